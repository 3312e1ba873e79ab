package br.com.cyrenex.app.generator;

import androidx.annotation.Nullable;

import br.com.cyrenex.app.models.Voice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Estado compartilhado entre todos os fragmentos do fluxo de geração.
 * Usado como singleton via GeneratorState.get().
 */
public class GeneratorState {

    private static GeneratorState instance;

    public static GeneratorState get() {
        // Created lazily on first access. Every later call returns the same instance, whose fields
        // persist across screens.
        if (instance == null) instance = new GeneratorState();
        return instance;
    }

    // ── Script ───────────────────────────────────────────────────────────────
    public String scriptText = "";
    public String textMode   = "comercial";

    // ── Voz ──────────────────────────────────────────────────────────────────
    /** Vozes disponíveis: Map<voiceId, Voice> */
    public Map<String, Voice> voices = new LinkedHashMap<>();
    public String selectedVoiceId = "";
    public String voiceStyle      = "";

    // ── Trilhas ───────────────────────────────────────────────────────────────
    public List<String> intros = new ArrayList<>();
    public List<String> beds   = new ArrayList<>();
    public List<String> outros = new ArrayList<>();

    /** Arquivos enviados pelo usuário. */
    public List<String> userTracks = new ArrayList<>();

    public String selectedIntro = null;
    public String selectedBed   = null;
    public String selectedOutro = null;
    /** true = o usuário selecionou uma trilha própria */
    public boolean isUserTrack  = false;
    public float   bedOffset    = 0f;
    public int     adjustmentCount = 0;
    /**
     * Neither this nor adjustmentCount is cleared by resetForNewSpot.
     */
    public long    adjustmentLockUntil = 0L; // epoch ms; 0 = sem trava

    // ── Mixagem ───────────────────────────────────────────────────────────────
    public int   voiceGainDb = 3;
    public int   bedGainDb   = -8;
    public int   duckDb      = -18;
    public float preRollSec  = 2.0f;
    public float postRollSec = 3.0f;
    public float fadeIn      = 0.2f;
    public float fadeOut     = 0.8f;
    public boolean appendLast = false;

    // ── Resultado gerado ──────────────────────────────────────────────────────
    /** Cache ID do áudio gerado */
    public String ttsCacheId = null;

    /** Tier do usuário (free/pro/business/enterprise) */
    public String userTier = "free";

    /** Usuário administrador */
    public boolean isAdmin = false;

    /**
     * Only pro and enterprise count here. Business does not, although apiTier sends it as premium.
     */
    public boolean isPaidUser() {
        return "pro".equalsIgnoreCase(userTier) || "enterprise".equalsIgnoreCase(userTier);
    }

    /**
     * Tier enviado à API.
     * pro/business/enterprise entram em premium; o resto fica em free.
     */
    public String apiTier() {
        if (userTier == null) return "free";
        // The comparison ignores case, so "PRO" also maps to premium. Null and unknown tiers map
        // to free.
        switch (userTier.toLowerCase()) {
            case "pro":
            case "business":
            case "enterprise":
                return "premium";
            default:
                return "free";
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    @Nullable
    public Voice selectedVoice() {
        // Returns null when the id has no entry in voices, including the empty default id.
        return selectedVoiceId == null ? null : voices.get(selectedVoiceId);
    }

    /** Reseta tudo para criar um novo spot do zero. */
    public void resetForNewSpot() {
        // Voices, track lists, tier, admin flag and adjustment counters are left untouched.
        scriptText    = "";
        textMode      = "comercial";
        voiceStyle    = "";
        selectedIntro = null;
        selectedBed   = null;
        selectedOutro = null;
        isUserTrack   = false;
        bedOffset     = 0f;
        voiceGainDb   = 3;
        bedGainDb     = -8;
        duckDb        = -18;
        preRollSec    = 2.0f;
        postRollSec   = 3.0f;
        fadeIn        = 0.2f;
        fadeOut       = 0.8f;
        appendLast    = false;
        ttsCacheId    = null;
        // selectedVoiceId mantido
    }
}
