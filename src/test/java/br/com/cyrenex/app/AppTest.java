/*
 * Robolectric tests that drive the real activities against a MockWebServer. Its dispatcher answers
 * by request path from the answers map, falls back to 200 with "[]", and records every path and
 * body. setUp resets the GeneratorState singleton, points ApiConfig.BASE_URL at the server and
 * makes ShadowMediaPlayer log each data source it prepares. Replies come back on OkHttp threads,
 * so tests poll with waitFor, which keeps idling the main looper so posted UI work runs.
 */
package br.com.cyrenex.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import br.com.cyrenex.app.auth.TokenStorage;
import br.com.cyrenex.app.generator.GeneratorState;
import br.com.cyrenex.app.models.AuthResponse;
import br.com.cyrenex.app.ui.LoginActivity;
import br.com.cyrenex.app.ui.MainActivity;
import br.com.cyrenex.app.ui.SignupActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The jobs through the activities, against a MockWebServer answering as stubs/server.py. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Login reply with token "tok"; replacing "tok" with null gives the reply of an unconfirmed
     * account.
     */
    private static final String SESSION = "{\"access_token\":\"tok\",\"user_id\":\"u1\",\"email\":\"a@b.c\",\"api_key\":\"key\"}";
    @Rule public final MockWebServer server = new MockWebServer();
    private final Map<String, MockResponse> answers = new ConcurrentHashMap<>(); // path -> answer over the defaults
    /**
     * Last request body per path; a later request to the same path overwrites it.
     */
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    /**
     * Thread-safe lists, because the dispatcher and media callbacks write from other threads while
     * the test reads.
     */
    private final List<String> paths = new CopyOnWriteArrayList<>();
    private final List<DataSource> played = new CopyOnWriteArrayList<>();
    private GeneratorState state;

    @Before
    public void setUp() throws Exception {
        // Clears the private static instance through reflection so each test starts with a fresh
        // GeneratorState.
        Field instance = GeneratorState.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        state = GeneratorState.get();
        profile("free", 10);
        // Key order matters: ana is row 0 and clara row 1 in the voice list. Ana costs 1 free or 0
        // paid, and clara 3 free or 2 paid.
        answers.put("/api/voices", json(200, "{\"ana\":{\"label\":\"Ana\",\"credits\":1,\"credits_paid\":0},"
                + "\"clara\":{\"label\":\"Clara\",\"premium\":true,\"credits\":3,\"credits_paid\":2}}"));
        // One stock track per list, plus one upload whose name has a space so that URL encoding is
        // exercised.
        answers.put("/api/tracks", json(200, "{\"intros\":[\"a.mp3\"],\"beds\":[\"b.mp3\"],"
                + "\"outros\":[\"c.mp3\"],\"user\":[\"meu som.mp3\"]}"));
        answers.put("/api/generate", json(200, "{\"cache_id\":\"c1\"}"));
        answers.put("/api/audio/c1", json(200, "RIFF-audio"));
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                paths.add(r.getPath());
                bodies.put(r.getPath(), r.getBody().readUtf8());
                // Unlisted paths get "[]", which serves as an empty history and as a plain success
                // for uploads.
                return answers.getOrDefault(r.getPath(), json(200, "[]"));
            }
        });
        // Drops the trailing slash, because every request path starts with one.
        ApiConfig.BASE_URL = server.url("").toString().replaceAll("/$", "");
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            // Giving every source a duration lets playback prepare, so each played URL lands in
            // played.
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
    }

    private void profile(String tier, int credits) {
        answers.put("/api/profile", json(200, "{\"tier\":\"" + tier + "\",\"credits\":" + credits + "}"));
    }

    private static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setBody(body);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 5 s and idles the main looper before each check, so
        // runOnUiThread work has run.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            if (condition.getAsBoolean()) return;
        }
        fail("timed out");
    }

    private static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(toast()));
    }

    /**
     * Text of the latest toast, or null if none was shown.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void setText(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private long count(String path) {
        return paths.stream().filter(path::equals).count();
    }

    private void assertLastPlayed(String path) {
        idle();
        // Compares the newest prepared source with the server URL for the given path.
        assertEquals(DataSource.toDataSource(server.url(path).toString()), played.get(played.size() - 1));
    }

    private static TokenStorage tokens() {
        // Reads the same preferences file the app writes, to check what was stored.
        return new TokenStorage(RuntimeEnvironment.getApplication());
    }

    private static void assertStarted(Activity a, Class<?> next) {
        assertEquals(next.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private SignupActivity signUp(String name, String password) {
        SignupActivity a = Robolectric.setupActivity(SignupActivity.class);
        setText(a, R.id.nameEdit, name);
        setText(a, R.id.emailEdit, "a@b.c");
        setText(a, R.id.passwordEdit, password);
        a.findViewById(R.id.signupBtn).performClick();
        return a;
    }

    @Test
    public void signUpChecksFieldsThenOpensMain() throws Exception {
        // An empty name is rejected before any request is made.
        signUp("", "segredo");
        assertEquals("Preencha todos os campos", toast());
        // Seven characters with the spaces, yet expected to fail the six-character rule, so the
        // spaces do not count.
        signUp("Ana", " 12345 ");
        assertEquals("Senha deve ter ao menos 6 caracteres", toast());
        // Neither rejected form reached the server.
        assertTrue(paths.isEmpty());
        // The error text of a 400 reply is shown as the toast.
        answers.put("/auth/signup", json(400, "{\"error\":\"Email já cadastrado\"}"));
        signUp("Ana", "segredo");
        waitForToast("Email já cadastrado");

        answers.put("/auth/signup", json(200, SESSION));
        SignupActivity a = signUp("Ana", "segredo");
        waitFor(a::isFinishing);
        assertStarted(a, MainActivity.class);
        // The sign-up body carries the name, which the login body does not.
        assertTrue(bodies.get("/auth/signup").contains("\"name\":\"Ana\""));
        assertEquals("tok", tokens().getAccessToken());
    }

    @Test
    public void signUpWithoutSessionAsksToConfirm() throws Exception {
        answers.put("/auth/signup", json(200, SESSION.replace("\"tok\"", "null")));
        SignupActivity a = signUp("Ana", "segredo");
        // The screen closes with a toast instead of opening MainActivity, and nothing is stored.
        waitFor(a::isFinishing);
        assertEquals("Conta criada! Verifique seu email para confirmar.", toast());
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNull(tokens().getAccessToken());
    }

    @Test
    public void signInChecksFieldsThenKeepsTokens() throws Exception {
        LoginActivity a = Robolectric.setupActivity(LoginActivity.class);
        // The link starts SignupActivity but leaves the login screen open.
        a.findViewById(R.id.signupLink).performClick();
        assertStarted(a, SignupActivity.class);
        setText(a, R.id.emailEdit, "a@b.c");
        // The password field is still empty at this point.
        a.findViewById(R.id.loginBtn).performClick();
        assertEquals("Preencha todos os campos", toast());
        assertTrue(paths.isEmpty());
        setText(a, R.id.passwordEdit, "errada");
        answers.put("/auth/login", json(400, "{\"error\":\"Email ou senha inválidos\"}"));
        a.findViewById(R.id.loginBtn).performClick();
        waitForToast("Email ou senha inválidos");
        // A failed login stores nothing.
        assertNull(tokens().getAccessToken());

        answers.put("/auth/login", json(200, SESSION));
        a.findViewById(R.id.loginBtn).performClick();
        waitFor(a::isFinishing);
        assertStarted(a, MainActivity.class);
        // The API key is stored along with the session.
        assertEquals("key", tokens().getApiKey());
    }

    /** Waits for voices, tracks and both profile loads. */
    private MainActivity signedIn() throws InterruptedException {
        // Stores the session before MainActivity starts, as a prior login would.
        tokens().save(new Gson().fromJson(SESSION, AuthResponse.class));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> count("/api/profile") == 2 && text(a, R.id.creditsText).length() > 0
                && state.voices.size() == 2 && !state.beds.isEmpty());
        // A short pause and a final idle let callbacks that land just after the condition run
        // before the test goes on.
        Thread.sleep(100);
        idle();
        return a;
    }

    private static void tab(MainActivity a, int item) {
        ((BottomNavigationView) a.findViewById(R.id.bottomNav)).setSelectedItemId(item);
    }

    @Test
    public void paidProfileFillsHeaderAccountTabAndVoiceCosts() throws Exception {
        // With a paid tier, ana's paid cost of 0 shows as "Grátis" and clara's as 2.
        profile("pro", 10);
        MainActivity a = signedIn();
        assertEquals("10", text(a, R.id.creditsText));
        assertEquals("Grátis", cost(a, 0));
        assertEquals("2", cost(a, 1));
        tab(a, R.id.nav_account);
        // Selecting a tab hides the generator view and shows the account view.
        assertEquals(View.GONE, a.findViewById(R.id.tabGenerator).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.tabAccount).getVisibility());
        assertEquals("PRO", text(a, R.id.accountPlanText));
        assertEquals("a@b.c", text(a, R.id.accountEmailText));
        assertEquals("10 créditos", text(a, R.id.accountCreditsText));
    }

    @Test
    public void upgradeOpensPricingAndLogoutClearsTokens() throws Exception {
        MainActivity a = signedIn();
        // The view argument is not needed, so null is passed.
        a.onUpgradeClick(null);
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://app.example/#pricing", view.getDataString());
        // Logout wipes storage, opens LoginActivity and finishes the main screen.
        a.onLogoutClick(null);
        assertNull(tokens().getAccessToken());
        assertStarted(a, LoginActivity.class);
        assertTrue(a.isFinishing());
    }

    @Test
    public void ftpSettingsKeptAndSpotDelivered() throws Exception {
        FakeFtpServer ftp = new FakeFtpServer();
        // Port 0 lets the fake server take any free port, which is read back below.
        ftp.setServerControlPort(0);
        ftp.addUserAccount(new UserAccount("spot", "senha", "/"));
        ftp.setFileSystem(new UnixFakeFileSystem());
        ftp.getFileSystem().add(new DirectoryEntry("/"));
        ftp.start();
        try {
            MainActivity a = signedIn();
            View send = a.findViewById(R.id.ftpSendBtn);
            // There is no cache id yet, so the check fails at once without a request.
            send.performClick();
            assertEquals("Gere um spot primeiro", toast());
            // Sets the cache id directly instead of generating a spot.
            state.ttsCacheId = "c1";
            send.performClick();
            // No FTP settings are saved, so FtpManager reports this on the main thread.
            waitForToast("Configure o FTP na aba Conta");

            tab(a, R.id.nav_account);
            // A host with a port, so the host:port parse is exercised.
            setText(a, R.id.ftpHostEdit, "127.0.0.1:" + ftp.getServerControlPort());
            setText(a, R.id.ftpUserEdit, "spot");
            setText(a, R.id.ftpPasswordEdit, "senha");
            a.findViewById(R.id.ftpSaveBtn).performClick();
            // Clearing the field and showing the tab again shows that onShown reloads the saved
            // password.
            setText(a, R.id.ftpPasswordEdit, "");
            tab(a, R.id.nav_account);
            assertEquals("senha", text(a, R.id.ftpPasswordEdit));
            send.performClick();
            waitForToast("Spot enviado por FTP");
            FileEntry file = (FileEntry) ftp.getFileSystem().getEntry("/c1.wav");
            // The uploaded file holds exactly the bytes the server sent for /api/audio/c1.
            assertArrayEquals("RIFF-audio".getBytes(), file.createInputStream().readAllBytes());
        } finally {
            ftp.stop();
        }
    }

    @Test
    public void historyRefreshesWhenShownAndTapPlays() throws Exception {
        MainActivity a = signedIn();
        tab(a, R.id.nav_history);
        // The first showing fetches once; the default "[]" leaves the list empty and the empty
        // text visible.
        waitFor(() -> count("/api/history") == 1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.historyEmptyText).getVisibility());
        answers.put("/api/history", json(200, "[{\"cache_id\":\"c2\",\"text\":\"Segundo\",\"created_at\":\"17/12\"},"
                + "{\"cache_id\":\"c1\",\"text\":\"Primeiro\",\"created_at\":\"16/12\"}]"));
        // Leaving the tab and coming back triggers a second fetch, which now returns two entries.
        tab(a, R.id.nav_account);
        tab(a, R.id.nav_history);
        ListView list = a.findViewById(R.id.historyList);
        waitFor(() -> list.getCount() == 2);
        assertEquals("17/12  Segundo", list.getItemAtPosition(0).toString());
        // Row 1 is the older entry, c1.
        shadowOf(list).performItemClick(1);
        assertLastPlayed("/api/audio/c1");
    }

    private static View row(Activity a, int listId, int position) {
        // Idling first lets the RecyclerView bind its rows, so the holder exists.
        idle();
        return ((RecyclerView) a.findViewById(listId)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String cost(Activity a, int position) {
        return ((TextView) row(a, R.id.voiceList, position).findViewById(R.id.voiceCost)).getText().toString();
    }

    @Test
    public void voicesListedSelectedAndPreviewed() throws Exception {
        MainActivity a = signedIn();
        // A free user sees clara's full cost of 3.
        assertEquals("3", cost(a, 1));
        row(a, R.id.voiceList, 1).performClick();
        assertEquals("clara", state.selectedVoiceId);
        assertEquals(View.VISIBLE, row(a, R.id.voiceList, 1).findViewById(R.id.voiceCheck).getVisibility());
        View preview = row(a, R.id.voiceList, 0).findViewById(R.id.voicePreviewBtn);
        preview.performClick();
        assertLastPlayed("/api/voices/ana/preview");
        // The assert expects no new source after a second tap on the same preview, so played stays
        // at one.
        preview.performClick();
        idle();
        assertEquals(1, played.size());
    }

    @Test
    public void bedPickerListsUserTracks() throws Exception {
        MainActivity a = signedIn();
        // These asserts rely on two rows for one intro track, which means each picker holds one
        // row besides its tracks. In the bed list that puts b.mp3 at row 1 and the upload at row
        // 2.
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.introList)).getAdapter().getItemCount());
        row(a, R.id.bedList, 2).performClick();
        assertEquals("meu som.mp3", state.selectedBed);
        assertTrue(state.isUserTrack);
        row(a, R.id.bedList, 1).performClick();
        assertFalse(state.isUserTrack);
        row(a, R.id.bedList, 2).findViewById(R.id.assetPreviewBtn).performClick();
        // The space in the track name is encoded as %20.
        assertLastPlayed("/api/tracks/meu%20som.mp3");
    }

    private static void pick(Activity a, Uri uri) {
        a.findViewById(R.id.uploadBtn).performClick();
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        // The picker intent must ask for audio files.
        assertEquals("audio/*", request.getType());
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void uploadSendsTechnicalNameAndReloadsTracks() throws Exception {
        MainActivity a = signedIn();
        // No display name is registered, so the file name comes from the last segment of the URI.
        Uri uri = Uri.parse("content://test/minha trilha.wav");
        shadowOf(a.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[]{1}));
        pick(a, uri);
        // A successful upload reloads the tracks, which makes the second /api/tracks request.
        waitFor(() -> count("/api/tracks") == 2);
        String body = bodies.get("/api/upload-trilha");
        // The multipart body holds the user id and a name with the space replaced and six random
        // characters before .wav.
        assertTrue(body, body.matches("(?s).*\"user_id\".*u1.*filename=\"minha_trilha_\\w{6}\\.wav\".*"));
        // An empty 413 reply should give a toast naming the status code.
        answers.put("/api/upload-trilha", json(413, ""));
        pick(a, uri);
        waitForToast("Falha no upload (413)");
    }

    @Test
    public void generatePlayAndNewSpot() throws Exception {
        MainActivity a = signedIn();
        setText(a, R.id.scriptEdit, "Oferta");
        // Picks clara (3 credits, with 10 available) and the outro at row 1, c.mp3.
        row(a, R.id.voiceList, 1).performClick();
        row(a, R.id.outroList, 1).performClick();
        // The profile served after generation reports 7, and the test waits for the header to show
        // it.
        profile("free", 7);
        a.findViewById(R.id.generateBtn).performClick();
        waitFor(() -> "c1".equals(state.ttsCacheId) && text(a, R.id.creditsText).equals("7"));
        // The body's keys come in insertion order; intro and bed are null and so are missing
        // between tier and outro.
        assertTrue(bodies.get("/api/generate").startsWith("{\"text\":\"Oferta\",\"text_mode\":\"comercial\","
                + "\"voice_id\":\"clara\",\"voice_style\":\"\",\"tier\":\"free\",\"outro\":\"c.mp3\""));
        a.findViewById(R.id.playResultBtn).performClick();
        assertLastPlayed("/api/audio/c1");

        // New spot clears the script, outro and cache id but keeps the chosen voice.
        a.findViewById(R.id.newSpotBtn).performClick();
        assertEquals("", text(a, R.id.scriptEdit));
        assertNull(state.selectedOutro);
        assertNull(state.ttsCacheId);
        assertEquals("clara", state.selectedVoiceId);
    }

    @Test
    public void generateChecksScriptVoiceAndCredits() throws Exception {
        // Two credits are fewer than clara's free cost of 3.
        profile("free", 2);
        MainActivity a = signedIn();
        View generate = a.findViewById(R.id.generateBtn);
        generate.performClick();
        assertEquals("Escreva o texto do spot", toast());
        setText(a, R.id.scriptEdit, "Oferta");
        generate.performClick();
        assertEquals("Escolha uma voz", toast());
        row(a, R.id.voiceList, 1).performClick();
        generate.performClick();
        assertEquals("Créditos insuficientes", toast());
        // None of the three refusals sent a request.
        assertEquals(0, count("/api/generate"));
    }
}
