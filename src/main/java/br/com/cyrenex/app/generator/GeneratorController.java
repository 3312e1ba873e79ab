/*
 * Drives the generation tab: it fills the voice list and the intro, bed and outro pickers from the
 * server and records every choice in the shared GeneratorState. The generate button posts those
 * choices and keeps the returned cache id. That cache id then feeds playback of the result and FTP
 * delivery, which downloads the audio and hands it to FtpManager. Replies arrive on OkHttp
 * threads, so each handler parses there and switches to the UI thread before touching state or
 * adapters. The owner supplies the file picker, the credit-refresh callback and the FtpManager
 * through setters.
 */
package br.com.cyrenex.app.generator;

import android.app.Activity;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.cyrenex.app.ApiConfig;
import br.com.cyrenex.app.R;
import br.com.cyrenex.app.auth.AuthManager;
import br.com.cyrenex.app.auth.TokenStorage;
import br.com.cyrenex.app.ftp.FtpManager;
import br.com.cyrenex.app.models.Voice;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import okio.Okio;

/** Aba Gerar: texto, voz, trilhas, upload de trilha própria, geração e entrega por FTP. */
public class GeneratorController {

    /**
     * Gson target for /api/tracks; each field name matches a JSON key, and user holds the
     * account's own uploads.
     */
    private static class TrackLists {
        List<String> intros, beds, outros, user;
    }

    private final Activity activity;
    private final TokenStorage tokens;
    /**
     * Process-wide singleton: values set here are seen by every other holder of
     * GeneratorState.get().
     */
    private final GeneratorState state = GeneratorState.get();
    private final PreviewPlayer player = new PreviewPlayer();
    private final UploadManager uploadManager = new UploadManager();

    private final EditText scriptEdit;
    private final RecyclerView voiceList;
    private VoiceAdapter voiceAdapter;
    private final AssetAdapter introAdapter, bedAdapter, outroAdapter;

    private Runnable filePickerLaunch;
    private Runnable onCreditsChanged;
    private FtpManager ftpManager;
    /**
     * Stays 0 until setCurrentCredits runs, so before the profile arrives generate refuses any
     * voice whose cost is positive.
     */
    private int currentCredits;

    public GeneratorController(Activity activity, TokenStorage tokens) {
        this.activity = activity;
        this.tokens   = tokens;

        scriptEdit = activity.findViewById(R.id.scriptEdit);
        voiceList  = activity.findViewById(R.id.voiceList);
        // The layout manager is set before buildVoiceAdapter attaches the first adapter, and later
        // rebuilds reuse it.
        voiceList.setLayoutManager(new LinearLayoutManager(activity));
        buildVoiceAdapter();

        introAdapter = picker(R.id.introList, track -> state.selectedIntro = track);
        bedAdapter   = picker(R.id.bedList, track -> {
            state.selectedBed = track;
            // Marks the bed as an upload only when it is in the user list, such as "meu som.mp3";
            // picking a stock bed or none sets it to false.
            state.isUserTrack = track != null && state.userTracks.contains(track);
        });
        outroAdapter = picker(R.id.outroList, track -> state.selectedOutro = track);

        // Runs whatever setFilePickerLaunch stored, so the owner must set it before the button can
        // be tapped; the picked file comes back through onFileSelected.
        activity.findViewById(R.id.uploadBtn).setOnClickListener(v -> filePickerLaunch.run());
        activity.findViewById(R.id.generateBtn).setOnClickListener(v -> generate());
        activity.findViewById(R.id.playResultBtn).setOnClickListener(v -> {
            // The result is streamed from the server by cache id, so there is nothing to play
            // before a successful generate.
            if (state.ttsCacheId == null) toast("Gere um spot primeiro");
            else player.toggle(ApiConfig.BASE_URL + "/api/audio/" + state.ttsCacheId, null);
        });
        activity.findViewById(R.id.ftpSendBtn).setOnClickListener(v -> sendFtp());
        activity.findViewById(R.id.newSpotBtn).setOnClickListener(v -> newSpot());

        // Both loads are asynchronous; the adapters start empty and are filled when the replies
        // arrive.
        loadVoices();
        loadTracks();
    }

    public void setFilePickerLaunch(Runnable launch)   { this.filePickerLaunch = launch; }
    public void setOnCreditsChanged(Runnable callback) { this.onCreditsChanged = callback; }
    public void setFtpManager(FtpManager ftpManager)   { this.ftpManager = ftpManager; }

    /** Called off the UI thread once the profile, and so the tier, is known. */
    public void setCurrentCredits(int credits) {
        activity.runOnUiThread(() -> {
            // Posted to the UI thread because it replaces the RecyclerView's adapter, and views
            // may only be changed there.
            currentCredits = credits;
            buildVoiceAdapter();
        });
    }

    public void onPause() {
        player.stop();
    }

    /** VoiceAdapter fixes paidUser when built, so a tier change needs a new one. */
    private void buildVoiceAdapter() {
        voiceAdapter = new VoiceAdapter(state.isPaidUser(), new VoiceAdapter.Listener() {
            @Override public void onVoiceSelected(String voiceId) {
                // The listener reads the voiceAdapter field at click time, so it updates whichever
                // adapter is current.
                state.selectedVoiceId = voiceId;
                voiceAdapter.setSelected(voiceId);
            }
            @Override public void onPreviewClicked(String voiceId) {
                player.toggle(ApiConfig.BASE_URL + "/api/voices/" + voiceId + "/preview", null);
            }
        });
        // Passing the saved map and selection keeps a rebuilt adapter showing the same voices and
        // check mark.
        voiceAdapter.setVoices(state.voices, state.selectedVoiceId);
        voiceList.setAdapter(voiceAdapter);
    }

    private void loadVoices() {
        get("/api/voices", body -> {
            // A LinkedHashMap keeps the server's key order when handing the voices to the adapter.
            Map<String, Voice> voices = AuthManager.parse(body,
                    new TypeToken<LinkedHashMap<String, Voice>>() {}.getType());
            activity.runOnUiThread(() -> {
                // The map is cleared and refilled in place on the UI thread, because other code
                // holds the same map through state.
                state.voices.clear();
                state.voices.putAll(voices);
                voiceAdapter.setVoices(state.voices, state.selectedVoiceId);
            });
        });
    }

    private AssetAdapter picker(int listId, Consumer<String> select) {
        RecyclerView list = activity.findViewById(listId);
        list.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        // A one-element array lets the listener, built in the same expression, reach the adapter
        // it belongs to.
        AssetAdapter[] adapter = new AssetAdapter[1];
        adapter[0] = new AssetAdapter(new AssetAdapter.Listener() {
            @Override public void onAssetSelected(@Nullable String track) {
                select.accept(track);
                adapter[0].setSelected(track);
            }
            @Override public void onPreviewClicked(String track) {
                // Track names are URL-encoded, so a space becomes %20 in the path.
                player.toggle(ApiConfig.BASE_URL + "/api/tracks/" + Uri.encode(track), null);
            }
        });
        list.setAdapter(adapter[0]);
        return adapter[0];
    }

    private void loadTracks() {
        get("/api/tracks", body -> {
            // Parsed on the OkHttp thread; state and adapters are then changed only on the UI
            // thread.
            TrackLists lists = AuthManager.parse(body, TrackLists.class);
            activity.runOnUiThread(() -> {
                state.intros = lists.intros;
                state.beds   = lists.beds;
                state.outros = lists.outros;
                state.userTracks = lists.user;
                // A copy, so appending the uploads leaves state.beds unchanged; stock beds come
                // first and the user's uploads after them.
                List<String> beds = new ArrayList<>(state.beds);
                beds.addAll(state.userTracks);
                introAdapter.setTracks(state.intros, state.selectedIntro);
                bedAdapter.setTracks(beds, state.selectedBed);
                outroAdapter.setTracks(state.outros, state.selectedOutro);
            });
        });
    }

    /** Reads the picked file and uploads it as "<name>_<6 chars>.<ext>". */
    public void onFileSelected(Uri uri) {
        // Fallback name, used when the provider reports no display name.
        String name = uri.getLastPathSegment();
        ContentResolver resolver = activity.getContentResolver();
        try (Cursor c = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) name = c.getString(0);
        }
        byte[] bytes;
        try (InputStream in = resolver.openInputStream(uri)) {
            bytes = Okio.buffer(Okio.source(in)).readByteArray();
        } catch (Exception e) {
            toast("Não foi possível ler o arquivo");
            return;
        }
        // For example, "minha trilha.wav" has its dot at index 12, giving base "minha_trilha", ext
        // "wav" and a name such as "minha_trilha_3f9a1c.wav". A name with no dot, or only a
        // leading one as in ".mp3", becomes the whole base, and ext defaults to mp3.
        int dot = name.lastIndexOf('.');
        String base = (dot > 0 ? name.substring(0, dot) : name).replaceAll("\\W+", "_");
        String ext  = dot > 0 ? name.substring(dot + 1).toLowerCase() : "mp3";
        String fileName = base + "_" + UUID.randomUUID().toString().substring(0, 6) + "." + ext;

        // Sends the stored API key and user id; a success reloads the track lists so the new
        // upload shows among the beds.
        uploadManager.upload(tokens.getApiKey(), tokens.getUserId(), fileName, bytes,
                resolver.getType(uri), new UploadManager.Callback() {
                    @Override public void onSuccess() { loadTracks(); }
                    @Override public void onError(String message) { toast(message); }
                });
    }

    private void generate() {
        String text = scriptEdit.getText().toString().trim();
        Voice voice = state.selectedVoice();
        if (text.isEmpty()) { toast("Escreva o texto do spot"); return; }
        if (voice == null)  { toast("Escolha uma voz"); return; }
        // The checks run in this order and stop at the first failure; for example, 2 credits
        // against a free-tier cost of 3 stops here and sends no request.
        if (currentCredits < voice.getCreditCost(state.isPaidUser())) {
            toast("Créditos insuficientes");
            return;
        }
        // Saved only after every check has passed.
        state.scriptText = text;

        // Insertion order fixes the JSON key order, and Gson drops null values, so an unset intro,
        // bed or outro is left out of the body.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("text", state.scriptText);
        body.put("text_mode", state.textMode);
        body.put("voice_id", state.selectedVoiceId);
        body.put("voice_style", state.voiceStyle);
        body.put("tier", state.apiTier());
        body.put("intro", state.selectedIntro);
        body.put("bed", state.selectedBed);
        body.put("outro", state.selectedOutro);
        body.put("is_user_track", state.isUserTrack);
        body.put("bed_offset", state.bedOffset);
        body.put("voice_gain_db", state.voiceGainDb);
        body.put("bed_gain_db", state.bedGainDb);
        body.put("duck_db", state.duckDb);
        body.put("pre_roll", state.preRollSec);
        body.put("post_roll", state.postRollSec);
        body.put("fade_in", state.fadeIn);
        body.put("fade_out", state.fadeOut);
        body.put("append_last", state.appendLast);

        // Authenticated POST; the reply's cache_id identifies the rendered spot for playback and
        // FTP.
        AuthManager.call("/api/generate", tokens.getAccessToken(), body, callback(json -> {
            String cacheId = AuthManager.<JsonObject>parse(json, JsonObject.class)
                    .get("cache_id").getAsString();
            activity.runOnUiThread(() -> {
                state.ttsCacheId = cacheId;
                toast("Spot gerado!");
                // Lets the owner refresh the credit display after a successful generation.
                onCreditsChanged.run();
            });
        }));
    }

    private void newSpot() {
        state.resetForNewSpot();
        scriptEdit.setText("");
        // Clears the check marks of the three track pickers; the voice list is not touched here.
        introAdapter.setSelected(null);
        bedAdapter.setSelected(null);
        outroAdapter.setSelected(null);
    }

    private void sendFtp() {
        if (state.ttsCacheId == null) { toast("Gere um spot primeiro"); return; }
        // Copied before the download so the FTP file name matches the audio, even if a new spot
        // resets state meanwhile. The bytes arrive on an OkHttp thread, and FtpManager then posts
        // its own result to the main thread.
        String cacheId = state.ttsCacheId;
        get("/api/audio/" + cacheId, bytes -> ftpManager.upload(cacheId + ".wav", bytes,
                new FtpManager.Callback() {
                    @Override public void onSuccess() { toast("Spot enviado por FTP"); }
                    @Override public void onError(String message) { toast(message); }
                }));
    }

    private void get(String path, Consumer<byte[]> onSuccess) {
        // Authenticated GET, used by every load in this class.
        AuthManager.call(path, tokens.getAccessToken(), null, callback(onSuccess));
    }

    /** Errors become a toast on the UI thread; success runs on OkHttp's thread. */
    private AuthManager.ResponseCallback callback(Consumer<byte[]> onSuccess) {
        // An exception thrown by onSuccess is caught inside AuthManager.call and shown as the
        // connection message.
        return new AuthManager.ResponseCallback() {
            @Override public void onSuccess(byte[] body) { onSuccess.accept(body); }
            @Override public void onError(String message) { toast(message); }
        };
    }

    private void toast(String message) {
        // Posted to the UI thread so that callers on OkHttp or upload threads can use it.
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
    }
}
