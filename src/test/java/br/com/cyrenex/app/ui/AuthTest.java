package br.com.cyrenex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import br.com.cyrenex.app.R;
import br.com.cyrenex.app.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AuthTest extends ServerTest {

    private static final String SESSION =
            "{\"access_token\":\"tok\",\"user_id\":\"u1\",\"email\":\"a@b.c\",\"api_key\":\"key\"}";

    private static void fill(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private SignupActivity signup(String name, String email, String password) {
        Activity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.signupLink).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        SignupActivity a = Robolectric.buildActivity(SignupActivity.class, next).setup().get();
        fill(a, R.id.nameEdit, name);
        fill(a, R.id.emailEdit, email);
        fill(a, R.id.passwordEdit, password);
        a.findViewById(R.id.signupBtn).performClick();
        return a;
    }

    private LoginActivity login(String email, String password) {
        LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
        fill(a, R.id.emailEdit, email);
        fill(a, R.id.passwordEdit, password);
        a.findViewById(R.id.loginBtn).performClick();
        return a;
    }

    @Test
    public void signUpOpensMainWithSession() throws Exception {
        answers.put("/auth/signup", json(200, SESSION));
        SignupActivity a = signup("Ana", "a@b.c", "segredo");
        waitFor(a::isFinishing);
        assertEquals(MainActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(requests.get(0).getBody().readUtf8().contains("\"name\":\"Ana\""));
        assertEquals("tok", tokens().getAccessToken());
    }

    @Test
    public void signUpWithoutSessionAsksToConfirm() throws Exception {
        answers.put("/auth/signup", json(200, SESSION.replace("\"tok\"", "null")));
        SignupActivity a = signup("Ana", "a@b.c", "segredo");
        waitFor(a::isFinishing);
        assertEquals("Conta criada! Verifique seu email para confirmar.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(tokens().getAccessToken());
    }

    @Test
    public void signUpChecksFieldsAndShowsServerError() throws Exception {
        signup("", "a@b.c", "segredo");
        assertEquals("Preencha todos os campos", ShadowToast.getTextOfLatestToast());
        signup("Ana", "a@b.c", " 12345 ");
        assertEquals("Senha deve ter ao menos 6 caracteres", ShadowToast.getTextOfLatestToast());
        assertTrue(requests.isEmpty());

        answers.put("/auth/signup", json(400, "{\"error\":\"Email já cadastrado\"}"));
        signup("Ana", "a@b.c", "segredo");
        waitFor(() -> "Email já cadastrado".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signInKeepsTokensAndOpensMain() throws Exception {
        answers.put("/auth/login", json(200, SESSION));
        LoginActivity a = login("a@b.c", "segredo");
        waitFor(a::isFinishing);
        assertEquals(MainActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("key", tokens().getApiKey());
        assertEquals("u1", tokens().getUserId());
    }

    @Test
    public void signInChecksFieldsAndShowsServerError() throws Exception {
        login("a@b.c", "");
        assertEquals("Preencha todos os campos", ShadowToast.getTextOfLatestToast());
        assertTrue(requests.isEmpty());

        answers.put("/auth/login", json(400, "{\"error\":\"Email ou senha inválidos\"}"));
        LoginActivity a = login("a@b.c", "errada");
        waitFor(() -> "Email ou senha inválidos".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(tokens().getAccessToken());
        assertTrue(a.findViewById(R.id.loginBtn).isEnabled());
    }
}
