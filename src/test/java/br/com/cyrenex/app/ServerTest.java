package br.com.cyrenex.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import br.com.cyrenex.app.auth.TokenStorage;
import br.com.cyrenex.app.generator.GeneratorState;
import br.com.cyrenex.app.models.AuthResponse;
import br.com.cyrenex.app.ui.MainActivity;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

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

/** MockWebServer answering as stubs/server.py; records requests and the URLs MediaPlayer plays. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    protected final MockWebServer server = new MockWebServer();
    protected final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    protected final List<DataSource> played = new CopyOnWriteArrayList<>();
    /** Path -> answer, over the defaults below. */
    protected final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    protected volatile String tier = "free";
    protected volatile int credits = 10;

    @Before
    public void startServer() throws Exception {
        Field instance = GeneratorState.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                requests.add(r);
                String path = r.getPath();
                if (answers.containsKey(path)) return answers.get(path);
                switch (path) {
                    case "/api/profile":
                        return json(200, "{\"tier\":\"" + tier + "\",\"is_admin\":false,\"credits\":" + credits + "}");
                    case "/api/voices":
                        return json(200, "{\"ana\":{\"label\":\"Ana\",\"lang\":\"pt-BR\",\"premium\":false,"
                                + "\"credits\":1,\"credits_paid\":0},\"clara\":{\"label\":\"Clara\",\"lang\":\"pt-BR\","
                                + "\"premium\":true,\"credits\":3,\"credits_paid\":2}}");
                    case "/api/tracks":
                        return json(200, "{\"intros\":[\"abre.mp3\"],\"beds\":[\"pop.mp3\"],\"outros\":[\"fim.mp3\"],"
                                + "\"user\":[\"meu som.mp3\"]}");
                    case "/api/generate":
                        credits -= 3;
                        return json(200, "{\"cache_id\":\"c1\"}");
                }
                return path.startsWith("/api/audio/") ? new MockResponse().setBody("RIFF-audio") : json(404, "{}");
            }
        });
        server.start();
        ApiConfig.BASE_URL = server.url("/").toString().replaceAll("/$", "");
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    protected static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setBody(body);
    }

    /** Runs the main looper until the condition holds, for up to 5 s. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
        }
        fail("timed out");
    }

    protected long count(String path) {
        return requests.stream().filter(r -> r.getPath().equals(path)).count();
    }

    protected static TokenStorage tokens() {
        return new TokenStorage(RuntimeEnvironment.getApplication());
    }

    /** A signed-in MainActivity with voices, tracks and profile loaded. */
    protected MainActivity signedIn() throws InterruptedException {
        tokens().save(new Gson().fromJson("{\"access_token\":\"tok\",\"user_id\":\"u1\","
                + "\"email\":\"a@b.c\",\"api_key\":\"key\"}", AuthResponse.class));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView header = activity.findViewById(R.id.creditsText);
        waitFor(() -> count("/api/profile") == 2 && header.length() > 0
                && GeneratorState.get().voices.size() == 2 && !GeneratorState.get().beds.isEmpty());
        Thread.sleep(100); // lets the second profile answer land
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
