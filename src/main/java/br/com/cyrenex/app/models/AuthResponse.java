/*
 * Gson model of the sign-up and login reply, stored whole by TokenStorage.save when it holds an
 * access token.
 */
package br.com.cyrenex.app.models;

import com.google.gson.annotations.SerializedName;

public class AuthResponse {

    /** Null when the account still awaits email confirmation. */
    @SerializedName("access_token") private String accessToken;
    @SerializedName("user_id") private String userId;
    private String email;
    @SerializedName("api_key") private String apiKey;

    public String getAccessToken() { return accessToken; }
    public String getUserId()      { return userId; }
    public String getEmail()       { return email; }
    public String getApiKey()      { return apiKey; }
}
