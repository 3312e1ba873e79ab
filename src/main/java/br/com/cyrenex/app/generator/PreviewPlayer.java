/*
 * Plays one remote audio URL at a time through a single MediaPlayer. toggle either stops the
 * current preview or starts a new one, and stop releases the player. The two fields are shared:
 * currentUrl records which URL the player belongs to, and stop clears both. For that reason the
 * completion and error listeners read currentUrl before they call stop.
 */
package br.com.cyrenex.app.generator;

import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;

import androidx.annotation.Nullable;

/**
 * Reprodutor para previews de voz e trilha.
 *
 * Uso:
 *   previewPlayer.toggle(url, new PreviewPlayer.Callback() { ... });
 *   previewPlayer.stop();
 */
public class PreviewPlayer {

    private static final String TAG = "PreviewPlayer";

    public interface Callback {
        void onStarted(String url);
        void onStopped(String url);
        void onError(String url);
    }

    @Nullable
    private MediaPlayer player;
    @Nullable
    private String currentUrl;

    /**
     * Se a URL já estiver tocando, para. Senão, para qualquer coisa que esteja
     * tocando e começa a tocar esta URL.
     */
    public void toggle(String url, @Nullable Callback callback) {
        if (url == null) return;

        // A second toggle of the same URL stops it only while it is actually playing; during async
        // preparation isPlaying is false, so the call falls through and restarts preparation from
        // scratch.
        if (url.equals(currentUrl) && player != null && player.isPlaying()) {
            stop();
            if (callback != null) callback.onStopped(url);
            return;
        }

        // The previous player is released first, so only one preview exists at a time.
        stop();
        currentUrl = url;

        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build());
            player.setDataSource(url);
            player.setOnPreparedListener(mp -> {
                mp.start();
                if (callback != null) callback.onStarted(url);
            });
            player.setOnCompletionListener(mp -> {
                // Read before stop, which sets currentUrl to null.
                String stopped = currentUrl;
                stop();
                if (callback != null) callback.onStopped(stopped);
            });
            player.setOnErrorListener((mp, what, extra) -> {
                Log.e(TAG, "preview error what=" + what + " extra=" + extra);
                String stopped = currentUrl;
                stop();
                if (callback != null) callback.onError(stopped);
                // Returning true marks the error as handled, so MediaPlayer does not also fire the
                // completion listener.
                return true;
            });
            player.prepareAsync();
        } catch (Exception e) {
            Log.e(TAG, "toggle error", e);
            if (callback != null) callback.onError(url);
        }
    }

    public void stop() {
        if (player != null) {
            try {
                if (player.isPlaying()) player.stop();
            } catch (Exception ignored) {}
            player.release();
            player = null;
        }
        currentUrl = null;
    }
}
