/*
 * Gson model of one voice entry. getCreditCost picks creditsPaid for a paid user and credits
 * otherwise, so a voice with credits 1 and credits_paid 0 costs 1 or 0.
 */
package br.com.cyrenex.app.models;

import com.google.gson.annotations.SerializedName;

public class Voice {

    /** Not in the JSON: the adapter injects the map key. */
    private String id;
    private String label;
    private String lang;
    private boolean premium;
    private int credits;
    @SerializedName("credits_paid") private int creditsPaid;

    public void setId(String id) { this.id = id; }
    public String getLabel()    { return label; }
    public String getLang()     { return lang; }
    public boolean isPremium()  { return premium; }

    public int getCreditCost(boolean paidUser) {
        return paidUser ? creditsPaid : credits;
    }
}
