package br.com.cyrenex.app.generator;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import br.com.cyrenex.app.ApiConfig;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Upload de arquivos de áudio para o servidor.
 *
 * Endpoint: POST /api/upload-trilha  (multipart/form-data), com timeout longo.
 */
public class UploadManager {

    private static final String TAG = "UploadManager";

    public interface Callback {
        void onSuccess();
        void onError(String message);
    }

    /**
     * callTimeout caps the whole call, including connect, upload and response, just above the 300
     * s read and write limits.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .writeTimeout(300, TimeUnit.SECONDS)
            .callTimeout(330, TimeUnit.SECONDS)
            .build();

    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Faz upload do arquivo para o servidor.
     *
     * @param apiKey    X-API-Key do usuário
     * @param userId    user_id do usuário
     * @param fileName  nome técnico final (ex: "firme_abc123.mp3")
     * @param bytes     conteúdo do arquivo
     * @param mimeType  MIME type (ex: "audio/mpeg", "audio/wav")
     * @param callback  callback na thread da UI
     */
    public void upload(String apiKey, String userId,
                       String fileName, byte[] bytes, String mimeType,
                       Callback callback) {

        // The whole file is held in memory. A null MIME type is sent as audio/mpeg.
        RequestBody fileBody = RequestBody.create(
                bytes,
                MediaType.parse(mimeType != null ? mimeType : "audio/mpeg")
        );

        MultipartBody multipart = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("user_id", userId)
                .addFormDataPart("file", fileName, fileBody)
                .build();

        Request request = new Request.Builder()
                .url(ApiConfig.BASE_URL + "/api/upload-trilha")
                .header("X-API-Key", apiKey)
                .post(multipart)
                .build();

        // Runs asynchronously and returns at once. OkHttp calls back on its own threads, so
        // results are posted to the main looper.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e(TAG, "upload failure", e);
                main.post(() -> callback.onError("Erro de conexão ao enviar arquivo"));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // Only the status matters. The body is never read.
                boolean ok = response.isSuccessful();
                // Closing frees the connection. The status code is still readable afterwards.
                response.close();
                if (ok) {
                    main.post(callback::onSuccess);
                } else {
                    // Any non-2xx status becomes an error, e.g. "Falha no upload (413)".
                    main.post(() -> callback.onError(
                            "Falha no upload (" + response.code() + ")"));
                }
            }
        });
    }
}
