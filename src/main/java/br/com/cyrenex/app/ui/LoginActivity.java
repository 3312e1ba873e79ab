/*
 * Login screen: it checks the two fields, calls AuthManager.signIn and, on success, opens
 * MainActivity and closes itself; a link opens the sign-up screen.
 */
package br.com.cyrenex.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.cyrenex.app.R;
import br.com.cyrenex.app.auth.AuthManager;
import br.com.cyrenex.app.models.AuthResponse;

public class LoginActivity extends AppCompatActivity {

    private AuthManager authManager;
    private EditText emailEdit, passwordEdit;
    private Button   loginBtn;
    private View     loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        authManager = new AuthManager(this);

        emailEdit    = findViewById(R.id.emailEdit);
        passwordEdit = findViewById(R.id.passwordEdit);
        loginBtn     = findViewById(R.id.loginBtn);
        loadingView  = findViewById(R.id.loadingView);

        findViewById(R.id.signupLink).setOnClickListener(
                v -> startActivity(new Intent(this, SignupActivity.class)));
        loginBtn.setOnClickListener(v -> doLogin());
    }

    private void doLogin() {
        String email    = emailEdit.getText().toString().trim();
        // The password is trimmed too, so leading or trailing spaces are not sent to the server.
        String password = passwordEdit.getText().toString().trim();

        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Preencha todos os campos", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabling the button while the request runs keeps a second sign-in from being sent.
        setLoading(true);
        authManager.signIn(email, password, new AuthManager.AuthCallback() {
            @Override
            public void onSuccess(AuthResponse response) {
                // AuthManager calls back on an OkHttp thread, so the view work is posted to the UI
                // thread.
                runOnUiThread(() -> {
                    setLoading(false);
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    // Finishing removes the login screen from the back stack.
                    finish();
                });
            }
            @Override
            public void onError(String message) {
                runOnUiThread(() -> {
                    setLoading(false);
                    Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    private void setLoading(boolean loading) {
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        loginBtn.setEnabled(!loading);
    }
}
