package br.com.cyrenex.app.history;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import br.com.cyrenex.app.ApiConfig;
import br.com.cyrenex.app.R;
import br.com.cyrenex.app.auth.AuthManager;
import br.com.cyrenex.app.auth.TokenStorage;
import br.com.cyrenex.app.generator.PreviewPlayer;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/** Aba Histórico: spots gerados, do mais novo ao mais antigo; um toque toca o spot. */
public class HistoryController {

    private static class Entry {
        @SerializedName("cache_id") String cacheId;
        String text;
        @SerializedName("created_at") String createdAt;
    }

    private final Activity activity;
    private final TokenStorage tokens;
    private final PreviewPlayer player = new PreviewPlayer();
    private final ArrayAdapter<String> adapter;
    private final List<Entry> entries = new ArrayList<>();

    public HistoryController(Activity activity, TokenStorage tokens) {
        this.activity = activity;
        this.tokens   = tokens;
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        ListView list = activity.findViewById(R.id.historyList);
        list.setAdapter(adapter);
        list.setEmptyView(activity.findViewById(R.id.historyEmptyText));
        list.setOnItemClickListener((parent, view, position, id) -> player.toggle(
                ApiConfig.BASE_URL + "/api/audio/" + entries.get(position).cacheId, null));
    }

    public void onShown() {
        AuthManager.call("/api/history", tokens.getAccessToken(), null, new AuthManager.ResponseCallback() {
            @Override
            public void onSuccess(byte[] body) {
                Entry[] loaded = AuthManager.parse(body, Entry[].class);
                activity.runOnUiThread(() -> {
                    entries.clear();
                    adapter.clear();
                    for (Entry e : loaded) {
                        entries.add(e);
                        String start = e.text.length() > 40 ? e.text.substring(0, 40) + "…" : e.text;
                        adapter.add(e.createdAt + "  " + start);
                    }
                });
            }
            @Override
            public void onError(String message) {
                activity.runOnUiThread(() ->
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
            }
        });
    }

    public void onPause() {
        player.stop();
    }
}
