/*
 * Hosts the three app tabs (generator, history and account) as sibling containers, with only one
 * visible at a time and switching driven by the bottom navigation bar. The generator, history and
 * account controllers all receive the token storage from the single AuthManager. The generator
 * controller also gets the audio picker and an FtpManager built on the same storage. The user
 * profile is reloaded on create, on every resume and whenever the generator reports a credit
 * change. Each reload copies tier and admin flags into the shared GeneratorState and shows the
 * credit count in the header and account views.
 */
package br.com.cyrenex.app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import br.com.cyrenex.app.R;
import br.com.cyrenex.app.auth.AuthManager;
import br.com.cyrenex.app.ftp.FtpManager;
import br.com.cyrenex.app.generator.GeneratorController;
import br.com.cyrenex.app.generator.GeneratorState;
import br.com.cyrenex.app.history.HistoryController;
import br.com.cyrenex.app.models.UserProfile;

import com.google.android.material.bottomnavigation.BottomNavigationView;

public class MainActivity extends AppCompatActivity {

    private AuthManager authManager;

    // Controllers das 3 abas
    private GeneratorController generatorController;
    private HistoryController historyController;
    private AccountController accountController;

    private TextView creditsText;

    // Containers de cada aba
    private View tabGenerator, tabHistory, tabAccount;

    // Seletor de ficheiro de áudio
    private final ActivityResultLauncher<String> pickAudio = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            uri -> {
                // A cancelled GetContent pick delivers a null uri, which is dropped. The
                // controller check covers a result arriving before onCreate has built the
                // generator controller.
                if (uri != null && generatorController != null) {
                    generatorController.onFileSelected(uri);
                }
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        authManager = new AuthManager(this);

        creditsText  = findViewById(R.id.creditsText);
        tabGenerator = findViewById(R.id.tabGenerator);
        tabHistory   = findViewById(R.id.tabHistory);
        tabAccount   = findViewById(R.id.tabAccount);

        // Navegação por bottom nav
        BottomNavigationView nav = findViewById(R.id.bottomNav);
        // The listener returns true so the tapped item is drawn as selected.
        nav.setOnItemSelectedListener(this::onTabSelected);

        // Instancia controllers
        generatorController = new GeneratorController(this, authManager.getTokenStorage());
        // The launcher belongs to the activity, so the controller only gets a Runnable that opens
        // the picker filtered to audio MIME types.
        generatorController.setFilePickerLaunch(() -> pickAudio.launch("audio/*"));
        // Passing loadProfile means any credit change the generator reports triggers a fresh
        // profile fetch rather than a local recount.
        generatorController.setOnCreditsChanged(this::loadProfile);

        historyController = new HistoryController(this, authManager.getTokenStorage());

        accountController = new AccountController(this, authManager.getTokenStorage());

        // Conecta FtpManager ao GeneratorController
        generatorController.setFtpManager(new FtpManager(authManager.getTokenStorage()));

        // Inicializa na aba Gerador
        showTab(tabGenerator);
        // On first start this runs twice, here and again from onResume, since the lifecycle always
        // goes through onResume after onCreate.
        loadProfile();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here picks up credit or plan changes made while the activity was in the
        // background.
        loadProfile();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the generator and history controllers are paused; the account controller has no
        // pause hook here.
        if (generatorController != null) generatorController.onPause();
        if (historyController  != null) historyController.onPause();
    }

    private boolean onTabSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_generator) {
            showTab(tabGenerator);
        } else if (id == R.id.nav_history) {
            showTab(tabHistory);
            // History and account refresh only when their tab is shown. The generator tab has no
            // such hook.
            if (historyController != null) historyController.onShown();
        } else if (id == R.id.nav_account) {
            showTab(tabAccount);
            if (accountController != null) accountController.onShown();
        }
        // Unknown item ids still return true but leave the visible tab unchanged.
        return true;
    }

    private void showTab(View active) {
        // Hiding all three before showing the chosen one keeps exactly one container visible,
        // whatever was shown before.
        tabGenerator.setVisibility(View.GONE);
        tabHistory.setVisibility(View.GONE);
        tabAccount.setVisibility(View.GONE);
        active.setVisibility(View.VISIBLE);
    }

    // ── Perfil + créditos ─────────────────────────────────────────────────────

    private void loadProfile() {
        authManager.loadProfile(new AuthManager.ProfileCallback() {
            @Override
            public void onSuccess(UserProfile profile) {
                // Popula GeneratorState com tier e isAdmin
                GeneratorState.get().userTier = profile.getTier();
                GeneratorState.get().isAdmin  = profile.isAdmin();
                if (generatorController != null)
                    generatorController.setCurrentCredits(profile.getCredits());

                // All view updates are posted to the UI thread.
                runOnUiThread(() -> {
                    creditsText.setText(String.valueOf(profile.getCredits()));
                    // Atualiza aba Conta
                    TextView planText = findViewById(R.id.accountPlanText);
                    TextView emailText = findViewById(R.id.accountEmailText);
                    // The null checks skip any account view that findViewById does not find in the
                    // current layout.
                    if (planText  != null) planText.setText(profile.getTier().toUpperCase());
                    if (emailText != null) emailText.setText(
                            authManager.getTokenStorage().getUserEmail());
                    TextView credText = findViewById(R.id.accountCreditsText);
                    if (credText != null) credText.setText(profile.getCredits() + " créditos");
                });
            }
            // Load errors are silently ignored, so the credits text keeps its previous value.
            @Override public void onError(String message) {}
        });
    }

    // ── Ações de clique ───────────────────────────────────────────────────────

    public void onLogoutClick(View v) {
        authManager.signOut();
        startActivity(new Intent(this, LoginActivity.class));
        // finishAffinity closes this task's activities, so pressing back from login cannot return
        // to the signed-out main screen.
        finishAffinity();
    }

    public void onUpgradeClick(View v) {
        // Opens the pricing page through ACTION_VIEW in whatever app handles the link.
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://app.example/#pricing")));
    }
}
