/*
 * Lists voices in the map's iteration order, one card per key, and marks the card whose key equals
 * the selected id. setVoices keeps a reference to the caller's map but copies its keys into ids.
 * ids therefore fixes the row order and count, while the map supplies the details looked up for
 * each row. Taps only report ids to the Listener, so the caller must call setSelected to move the
 * highlight.
 */
package br.com.cyrenex.app.generator;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.com.cyrenex.app.R;
import br.com.cyrenex.app.models.Voice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Adapter de vozes para a lista de seleção de voz.
 */
public class VoiceAdapter extends RecyclerView.Adapter<VoiceAdapter.VoiceHolder> {

    public interface Listener {
        void onVoiceSelected(String voiceId);
        void onPreviewClicked(String voiceId);
    }

    private final List<String> ids      = new ArrayList<>();
    /**
     * Held by reference, not copied; if a key is missing at bind time, that row falls back to
     * showing its id.
     */
    private Map<String, Voice> voices;
    /**
     * Compared with equals against each key, so a null value here selects no card instead of
     * failing.
     */
    private String             selectedId = "";
    private final boolean      paidUser;
    private final Listener     listener;

    public VoiceAdapter(boolean paidUser, Listener listener) {
        this.paidUser  = paidUser;
        this.listener  = listener;
    }

    public void setVoices(Map<String, Voice> voices, String selectedId) {
        this.voices     = voices;
        this.ids.clear();
        // With a null map, ids stays empty and no rows are created, so onBindViewHolder never
        // reads the null map.
        if (voices != null) this.ids.addAll(voices.keySet());
        this.selectedId = selectedId;
        notifyDataSetChanged();
    }

    public void setSelected(String selectedId) {
        this.selectedId = selectedId;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VoiceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_voice_card, parent, false);
        return new VoiceHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VoiceHolder holder, int position) {
        String voiceId = ids.get(position);
        Voice v = voices.get(voiceId);
        // Injeta a chave do mapa como id da voz
        if (v != null) v.setId(voiceId);
        boolean sel = voiceId.equals(selectedId);

        // Falls back to the key as the label when the map has no Voice for it; the avatar below
        // uses the label's first character in upper case, or "?" for an empty label.
        String label = v != null ? v.getLabel() : voiceId;
        holder.label.setText(label);
        holder.lang.setText(v != null ? v.getLang() : "");

        // Letra inicial como avatar
        holder.avatar.setText(label.isEmpty() ? "?" : label.substring(0, 1).toUpperCase());

        boolean premium = v != null && v.isPremium();
        holder.premiumBadge.setVisibility(premium ? View.VISIBLE : View.GONE);

        // A missing Voice is shown as costing 1, and the paidUser flag is passed to getCreditCost.
        // A cost of 0 displays as "Grátis" instead of the number, so 0 shows Grátis and 3 shows 3.
        int cost = v != null ? v.getCreditCost(paidUser) : 1;
        holder.cost.setText(cost == 0 ? "Grátis" : String.valueOf(cost));

        holder.check.setVisibility(sel ? View.VISIBLE : View.GONE);
        holder.root.setBackgroundResource(sel
                ? R.drawable.bg_voice_card_selected
                : R.drawable.bg_voice_card);

        // Click listeners are replaced on every bind, so a recycled card reports the key it is
        // currently bound to rather than the one it had before.
        holder.root.setOnClickListener(x -> {
            if (listener != null) listener.onVoiceSelected(voiceId);
        });
        holder.previewBtn.setOnClickListener(x -> {
            if (listener != null) listener.onPreviewClicked(voiceId);
        });
    }

    @Override
    public int getItemCount() {
        return ids.size();
    }

    // ── ViewHolder ────────────────────────────────────────────────────────────

    static class VoiceHolder extends RecyclerView.ViewHolder {
        final View        root;
        final TextView    avatar;
        final TextView    label;
        final TextView    lang;
        final TextView    premiumBadge;
        final TextView    cost;
        final ImageView   check;
        final ImageButton previewBtn;

        VoiceHolder(@NonNull View v) {
            super(v);
            root         = v.findViewById(R.id.voiceCardRoot);
            avatar       = v.findViewById(R.id.voiceAvatar);
            label        = v.findViewById(R.id.voiceLabel);
            lang         = v.findViewById(R.id.voiceLang);
            premiumBadge = v.findViewById(R.id.voicePremiumBadge);
            cost         = v.findViewById(R.id.voiceCost);
            check        = v.findViewById(R.id.voiceCheck);
            previewBtn   = v.findViewById(R.id.voicePreviewBtn);
        }
    }
}
