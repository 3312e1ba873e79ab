/*
 * Feeds a RecyclerView with one fixed "none" row at position 0, followed by one card per track
 * name, so each track sits at its list index plus one. setTracks copies the names and the
 * selection, and onBindViewHolder compares each row against that selection to choose the
 * highlighted background. Taps are only reported to the Listener and nothing here changes the
 * selection, so the caller must call setSelected or setTracks for the highlight to move.
 */
package br.com.cyrenex.app.generator;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import br.com.cyrenex.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter para o picker de Trilha/BG / Intro/Vinheta / Encerramento.
 * Posição 0 = "Nenhuma"; posições seguintes = arquivos da lista.
 */
public class AssetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface Listener {
        /** @param track null para "Nenhuma" */
        void onAssetSelected(@Nullable String track);
        void onPreviewClicked(String track);
    }

    private static final int TYPE_NONE  = 0;
    private static final int TYPE_TRACK = 1;

    /**
     * A private copy filled by setTracks, so adding to or removing from the caller's list has no
     * effect here until setTracks runs again.
     */
    private final List<String> tracks    = new ArrayList<>();
    /**
     * Null means the none row is highlighted; a track matches only through exact, case-sensitive
     * equals.
     */
    private String             selected  = null;
    private final Listener     listener;

    public AssetAdapter(Listener listener) {
        this.listener = listener;
    }

    public void setTracks(List<String> tracks, @Nullable String selectedTrack) {
        this.tracks.clear();
        // A null list is treated as empty, which leaves only the none row.
        if (tracks != null) this.tracks.addAll(tracks);
        this.selected = selectedTrack;
        notifyDataSetChanged();
    }

    public void setSelected(@Nullable String track) {
        this.selected = track;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the none row; every other position maps to a track card.
        return position == 0 ? TYPE_NONE : TYPE_TRACK;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inf = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_NONE) {
            return new NoneHolder(inf.inflate(R.layout.item_asset_none, parent, false));
        }
        return new TrackHolder(inf.inflate(R.layout.item_asset_card, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof NoneHolder) {
            NoneHolder h = (NoneHolder) holder;
            // The none row is highlighted exactly when no track is selected, so a selection naming
            // a track that is not in the list highlights no row at all.
            boolean sel = selected == null;
            h.root.setBackgroundResource(sel ? R.drawable.bg_voice_card_selected
                                             : R.drawable.bg_voice_card);
            h.root.setOnClickListener(v -> {
                if (listener != null) listener.onAssetSelected(null);
            });

        } else {
            TrackHolder h = (TrackHolder) holder;
            String track  = tracks.get(position - 1); // -1 pelo item "Nenhuma"
            // equals is called on the track, so a null selection simply yields false for every
            // card.
            boolean sel   = track.equals(selected);

            h.name.setText(displayName(track));
            h.root.setBackgroundResource(sel ? R.drawable.bg_voice_card_selected
                                             : R.drawable.bg_voice_card);
            h.root.setOnClickListener(v -> {
                if (listener != null) listener.onAssetSelected(track);
            });
            h.previewBtn.setOnClickListener(v -> {
                if (listener != null) listener.onPreviewClicked(track);
            });
        }
    }

    /** Mostra nome sem extensão (.mp3/.wav) para exibição limpa. */
    private String displayName(String filename) {
        // Strips only a trailing .mp3 or .wav in any letter case: "Jingle.MP3" becomes "Jingle",
        // while "a.mp3.ogg" stays unchanged.
        return filename.replaceAll("(?i)\\.(mp3|wav)$", "");
    }

    @Override
    public int getItemCount() {
        // One extra row for the none item, so an empty or null track list still yields a count of
        // 1.
        return tracks.size() + 1;
    }

    // ── ViewHolders ───────────────────────────────────────────────────────────

    static class NoneHolder extends RecyclerView.ViewHolder {
        final View root;
        NoneHolder(@NonNull View v) {
            super(v);
            this.root = v.findViewById(R.id.assetNoneRoot);
        }
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        final View        root;
        final TextView    name;
        final ImageView   icon;
        final ImageButton previewBtn;
        TrackHolder(@NonNull View v) {
            super(v);
            this.root       = v.findViewById(R.id.assetCardRoot);
            this.name       = v.findViewById(R.id.assetName);
            this.icon       = v.findViewById(R.id.assetIcon);
            this.previewBtn = v.findViewById(R.id.assetPreviewBtn);
        }
    }
}
