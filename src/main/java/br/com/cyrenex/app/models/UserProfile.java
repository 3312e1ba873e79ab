/*
 * Gson model of the profile reply; absent keys leave false, zero or null.
 */
package br.com.cyrenex.app.models;

import com.google.gson.annotations.SerializedName;

public class UserProfile {

    private String tier;
    @SerializedName("is_admin") private boolean isAdmin;
    private int credits;

    public String getTier()   { return tier; }
    public boolean isAdmin()  { return isAdmin; }
    public int getCredits()   { return credits; }
}
