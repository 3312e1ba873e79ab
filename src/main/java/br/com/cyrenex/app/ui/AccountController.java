/*
 * Shows the FTP settings from TokenStorage in three text fields whenever the tab is shown, and
 * writes them back on save.
 */
package br.com.cyrenex.app.ui;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Toast;

import br.com.cyrenex.app.R;
import br.com.cyrenex.app.auth.TokenStorage;

/** Aba Conta: configurações de FTP (plano, email e créditos vêm do MainActivity). */
public class AccountController {

    private final TokenStorage tokens;
    private final EditText hostEdit, userEdit, passwordEdit;

    public AccountController(Activity activity, TokenStorage tokens) {
        this.tokens  = tokens;
        hostEdit     = activity.findViewById(R.id.ftpHostEdit);
        userEdit     = activity.findViewById(R.id.ftpUserEdit);
        passwordEdit = activity.findViewById(R.id.ftpPasswordEdit);
        activity.findViewById(R.id.ftpSaveBtn).setOnClickListener(v -> {
            // Host and user are trimmed, but the password is stored as typed. onShown overwrites
            // the fields with the saved values, so unsaved edits are lost each time the tab is
            // shown.
            tokens.saveFtp(hostEdit.getText().toString().trim(),
                    userEdit.getText().toString().trim(), passwordEdit.getText().toString());
            Toast.makeText(activity, "Configurações de FTP salvas", Toast.LENGTH_SHORT).show();
        });
    }

    public void onShown() {
        hostEdit.setText(tokens.getFtpHost());
        userEdit.setText(tokens.getFtpUser());
        passwordEdit.setText(tokens.getFtpPassword());
    }
}
