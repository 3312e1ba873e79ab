/*
 * Keeps the login session (token, user id, email, API key) and the FTP server settings in one
 * private SharedPreferences file. Session getters return null when a value is absent, and FTP
 * getters return an empty string, which FtpManager treats as not configured. clear wipes both
 * groups at once.
 */
package br.com.cyrenex.app.auth;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.cyrenex.app.models.AuthResponse;

/** Sessão do usuário e configurações de FTP, em SharedPreferences. */
public class TokenStorage {

    private final SharedPreferences prefs;

    public TokenStorage(Context context) {
        prefs = context.getSharedPreferences("cyrenex_auth", Context.MODE_PRIVATE);
    }

    /**
     * apply writes to disk asynchronously but updates the in-memory values at once, so the getters
     * see the new session immediately.
     */
    public void save(AuthResponse r) {
        prefs.edit()
                .putString("access_token", r.getAccessToken())
                .putString("user_id", r.getUserId())
                .putString("email", r.getEmail())
                .putString("api_key", r.getApiKey())
                .apply();
    }

    public String getAccessToken() { return prefs.getString("access_token", null); }
    public String getUserId()      { return prefs.getString("user_id", null); }
    public String getUserEmail()   { return prefs.getString("email", null); }
    public String getApiKey()      { return prefs.getString("api_key", null); }

    public void saveFtp(String host, String user, String password) {
        prefs.edit()
                .putString("ftp_host", host)
                .putString("ftp_user", user)
                .putString("ftp_password", password)
                .apply();
    }

    public String getFtpHost()     { return prefs.getString("ftp_host", ""); }
    public String getFtpUser()     { return prefs.getString("ftp_user", ""); }
    public String getFtpPassword() { return prefs.getString("ftp_password", ""); }

    /**
     * Removes the FTP settings too, because they share the file with the session.
     */
    public void clear() {
        prefs.edit().clear().apply();
    }
}
