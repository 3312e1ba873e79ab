/*
 * Uploads a byte array to the FTP server stored in TokenStorage on a new background thread and
 * reports the result on the main thread. Host and user are checked first, and the host may carry a
 * port after its last colon. Login, binary mode and store run in that order and stop at the first
 * one that fails.
 */
package br.com.cyrenex.app.ftp;

import android.os.Handler;
import android.os.Looper;

import br.com.cyrenex.app.auth.TokenStorage;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import java.io.ByteArrayInputStream;

/** Entrega do spot por FTP, com o servidor configurado na aba Conta. */
public class FtpManager {

    public interface Callback {
        void onSuccess();
        void onError(String message);
    }

    private final TokenStorage tokens;
    private final Handler main = new Handler(Looper.getMainLooper());

    public FtpManager(TokenStorage tokens) {
        this.tokens = tokens;
    }

    public void upload(String fileName, byte[] bytes, Callback callback) {
        String host = tokens.getFtpHost();
        String user = tokens.getFtpUser();
        if (host.isEmpty() || user.isEmpty()) {
            main.post(() -> callback.onError("Configure o FTP na aba Conta"));
            return;
        }
        // "host" or "host:port"; 21 by default.
        int colon = host.lastIndexOf(':');
        String server = colon < 0 ? host : host.substring(0, colon);
        new Thread(() -> {
            FTPClient ftp = new FTPClient();
            String error = null;
            try {
                ftp.connect(server, colon < 0 ? 21 : Integer.parseInt(host.substring(colon + 1)));
                ftp.enterLocalPassiveMode();
                // When the server refuses a step, its last reply text is put in the message.
                if (!ftp.login(user, tokens.getFtpPassword()) || !ftp.setFileType(FTP.BINARY_FILE_TYPE)
                        || !ftp.storeFile(fileName, new ByteArrayInputStream(bytes)))
                    error = "Falha no envio FTP: " + ftp.getReplyString().trim();
            } catch (Exception e) {
                error = "Erro de conexão FTP";
            } finally {
                // Runs after success and failure alike, so the socket is released either way.
                try { ftp.disconnect(); } catch (Exception ignored) {}
            }
            String message = error;
            main.post(() -> {
                if (message == null) callback.onSuccess(); else callback.onError(message);
            });
        }).start();
    }
}
