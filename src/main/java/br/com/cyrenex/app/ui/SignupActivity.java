/*
 * Collects name, email and password, rejects empty fields or passwords shorter than six
 * characters, and then calls AuthManager.signUp while a loading view covers the form. The outcome
 * depends on the response: with an access token it goes straight into MainActivity, otherwise it
 * tells the user to confirm by email and closes. Errors are shown as a toast and the form is
 * unlocked for another try.
 */
package br.com.cyrenex.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.cyrenex.app.R;
import br.com.cyrenex.app.auth.AuthManager;
import br.com.cyrenex.app.models.AuthResponse;

public class SignupActivity extends AppCompatActivity {

    private AuthManager authManager;
    private EditText nameEdit, emailEdit, passwordEdit;
    private Button   signupBtn;
    private LinearLayout loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        authManager = new AuthManager(this);

        nameEdit     = findViewById(R.id.nameEdit);
        emailEdit    = findViewById(R.id.emailEdit);
        passwordEdit = findViewById(R.id.passwordEdit);
        signupBtn    = findViewById(R.id.signupBtn);
        loadingView  = findViewById(R.id.loadingView);

        // The login link just finishes this screen, returning to whatever activity is below it in
        // the back stack.
        findViewById(R.id.loginLink).setOnClickListener(v -> finish());
        signupBtn.setOnClickListener(v -> doSignup());
    }

    private void doSignup() {
        String name     = nameEdit.getText().toString().trim();
        String email    = emailEdit.getText().toString().trim();
        // The password is trimmed like the other fields, so surrounding spaces do not count. For
        // example, "  abc12 " becomes "abc12", which has length 5 and is rejected below.
        String password = passwordEdit.getText().toString().trim();

        if (name.isEmpty() || email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, "Preencha todos os campos", Toast.LENGTH_SHORT).show();
            return;
        }
        if (password.length() < 6) {
            Toast.makeText(this, "Senha deve ter ao menos 6 caracteres", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabling the button while the request runs prevents a second signup from a double tap.
        setLoading(true);
        authManager.signUp(email, password, name, new AuthManager.AuthCallback() {
            @Override
            public void onSuccess(AuthResponse response) {
                // Both callbacks post to the UI thread before touching views.
                runOnUiThread(() -> {
                    setLoading(false);
                    // A non-null access token means the server opened a session at once. A null
                    // token means the account still awaits email confirmation.
                    if (response.getAccessToken() != null) {
                        // Auto-login
                        startActivity(new Intent(SignupActivity.this, MainActivity.class));
                        finish();
                    } else {
                        Toast.makeText(SignupActivity.this,
                            "Conta criada! Verifique seu email para confirmar.",
                            Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
            }
            @Override
            public void onError(String message) {
                runOnUiThread(() -> {
                    setLoading(false);
                    // The server or network message is shown unchanged, and the fields keep their
                    // contents so the user can correct them.
                    Toast.makeText(SignupActivity.this, message, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * setLoading(false) is called on every callback path, so the button is never left disabled
     * after a response.
     */
    private void setLoading(boolean loading) {
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        signupBtn.setEnabled(!loading);
    }
}
