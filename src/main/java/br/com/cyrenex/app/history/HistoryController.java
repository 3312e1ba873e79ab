/*
 * Fills the history list from /api/history each time the tab is shown and plays a spot from the
 * server when its row is tapped. Rows are Entry objects parsed by Gson and shown through their
 * toString, in the order the server sends them.
 */
package br.com.cyrenex.app.history;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import br.com.cyrenex.app.ApiConfig;
import br.com.cyrenex.app.R;
import br.com.cyrenex.app.auth.AuthManager;
import br.com.cyrenex.app.auth.TokenStorage;
import br.com.cyrenex.app.generator.PreviewPlayer;

import com.google.gson.annotations.SerializedName;

/** Aba Histórico: spots gerados, do mais novo ao mais antigo; um toque toca o spot. */
public class HistoryController {

    private static class Entry {
        @SerializedName("cache_id") String cacheId;
        String text;
        @SerializedName("created_at") String createdAt;

        /**
         * For example, created_at "17/12" with text "Segundo" gives "17/12  Segundo"; a text
         * longer than 40 characters is cut to 40 plus an ellipsis.
         */
        @Override public String toString() {
            return createdAt + "  " + (text.length() > 40 ? text.substring(0, 40) + "…" : text);
        }
    }

    private final Activity activity;
    private final TokenStorage tokens;
    private final PreviewPlayer player = new PreviewPlayer();
    private final ArrayAdapter<Entry> adapter;

    public HistoryController(Activity activity, TokenStorage tokens) {
        this.activity = activity;
        this.tokens   = tokens;
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        ListView list = activity.findViewById(R.id.historyList);
        list.setAdapter(adapter);
        // The empty text shows whenever the adapter has no rows, including before the first load.
        list.setEmptyView(activity.findViewById(R.id.historyEmptyText));
        list.setOnItemClickListener((parent, view, position, id) -> player.toggle(
                ApiConfig.BASE_URL + "/api/audio/" + adapter.getItem(position).cacheId, null));
    }

    public void onShown() {
        AuthManager.call("/api/history", tokens.getAccessToken(), null, new AuthManager.ResponseCallback() {
            @Override
            public void onSuccess(byte[] body) {
                Entry[] loaded = AuthManager.parse(body, Entry[].class);
                activity.runOnUiThread(() -> {
                    adapter.clear();
                    adapter.addAll(loaded);
                });
            }
            // Errors are ignored, so the list keeps its previous rows.
            @Override public void onError(String message) {}
        });
    }

    public void onPause() {
        player.stop();
    }
}
