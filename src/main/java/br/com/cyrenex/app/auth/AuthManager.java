/*
 * Sends JSON requests to the server at ApiConfig.BASE_URL and hands the raw reply to callbacks,
 * with sign-up, login and profile loading built on top. Every request goes through the static call
 * method, which picks GET or POST, adds a bearer token when one is given and turns failures into
 * an error string. authenticate and loadProfile parse the bytes with Gson, and authenticate stores
 * sessions in the TokenStorage owned by the instance. Other screens use the static call and parse
 * directly, sharing one OkHttpClient and one Gson.
 */
package br.com.cyrenex.app.auth;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import br.com.cyrenex.app.ApiConfig;
import br.com.cyrenex.app.models.AuthResponse;
import br.com.cyrenex.app.models.UserProfile;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Cadastro, login e perfil. Os callbacks chegam na thread do OkHttp. */
public class AuthManager {

    /**
     * Result of sign-up or login; onSuccess receives the parsed reply even when it carries no
     * access token.
     */
    public interface AuthCallback {
        void onSuccess(AuthResponse response);
        void onError(String message);
    }

    public interface ProfileCallback {
        void onSuccess(UserProfile profile);
        void onError(String message);
    }

    /**
     * Low-level result of call: the raw body bytes of a 2xx reply, or a message meant to be shown
     * to the user.
     */
    public interface ResponseCallback {
        void onSuccess(byte[] body);
        void onError(String message);
    }

    /**
     * Shown for network failures and for any reply that cannot be read or parsed.
     */
    private static final String CONNECTION_ERROR = "Erro de conexão com o servidor";
    /**
     * Shared by all instances and by the static call, so every request goes through one client and
     * its connection pool.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final Gson gson = new Gson();

    private final TokenStorage tokenStorage;

    public AuthManager(Context context) {
        tokenStorage = new TokenStorage(context);
    }

    public TokenStorage getTokenStorage() {
        return tokenStorage;
    }

    public void signUp(String email, String password, String name, AuthCallback callback) {
        authenticate("/auth/signup", email, password, name, callback);
    }

    public void signIn(String email, String password, AuthCallback callback) {
        authenticate("/auth/login", email, password, null, callback);
    }

    private void authenticate(String path, String email, String password, @Nullable String name,
                              AuthCallback callback) {
        Map<String, String> body = new HashMap<>();
        body.put("email", email);
        body.put("password", password);
        // signIn passes a null name, and Gson skips null map values by default, so the login body
        // holds only email and password.
        body.put("name", name);
        call(path, null, body, new ResponseCallback() {
            @Override
            public void onSuccess(byte[] json) {
                // This runs inside the try of call's onResponse, so a parse failure or a null
                // reply turns into onError with CONNECTION_ERROR.
                AuthResponse response = parse(json, AuthResponse.class);
                // Without a token, as for an account awaiting confirmation, nothing is written and
                // storage keeps whatever it held.
                if (response.getAccessToken() != null) tokenStorage.save(response);
                callback.onSuccess(response);
            }
            @Override public void onError(String message) { callback.onError(message); }
        });
    }

    public void signOut() {
        tokenStorage.clear();
    }

    public void loadProfile(ProfileCallback callback) {
        // Sends the stored token; when none is stored, the request goes without an Authorization
        // header.
        call("/api/profile", tokenStorage.getAccessToken(), null, new ResponseCallback() {
            @Override
            public void onSuccess(byte[] json) {
                callback.onSuccess(parse(json, UserProfile.class));
            }
            @Override public void onError(String message) { callback.onError(message); }
        });
    }

    /**
     * Decodes the bytes as UTF-8 before Gson reads them; type can be a Class or a TypeToken type
     * for generic maps.
     */
    public static <T> T parse(byte[] json, Type type) {
        return gson.fromJson(new String(json, StandardCharsets.UTF_8), type);
    }

    /** GET when body is null, else POST of body as JSON. */
    public static void call(String path, @Nullable String token, @Nullable Object body,
                            ResponseCallback callback) {
        Request.Builder request = new Request.Builder().url(ApiConfig.BASE_URL + path);
        if (token != null) request.header("Authorization", "Bearer " + token);
        // A non-null body switches the builder from its default GET to POST, serialized with the
        // shared Gson.
        if (body != null) request.post(RequestBody.create(gson.toJson(body),
                MediaType.get("application/json; charset=utf-8")));

        // enqueue returns at once, and both callbacks below run on an OkHttp worker thread rather
        // than the UI thread.
        client.newCall(request.build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                callback.onError(CONNECTION_ERROR);
            }

            /** A server error gives its "error" text; anything unreadable, the connection message. */
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // try-with-resources closes the response whichever branch is taken.
                try (Response r = response) {
                    byte[] bytes = r.body().bytes();
                    // For example, a 400 reply with {"error":"Email já cadastrado"} passes that
                    // text to onError. A body without the key, or one that is not JSON, throws and
                    // ends in the catch.
                    if (r.isSuccessful()) callback.onSuccess(bytes);
                    else callback.onError(AuthManager.<JsonObject>parse(bytes, JsonObject.class)
                            .get("error").getAsString());
                } catch (IOException | RuntimeException e) {
                    // Also catches exceptions thrown by the callback's own onSuccess, because it
                    // runs inside the try.
                    callback.onError(CONNECTION_ERROR);
                }
            }
        });
    }
}
