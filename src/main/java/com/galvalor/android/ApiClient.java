/*
 * Sends one JSON HTTP request per call on a new background thread and hands the outcome to the
 * caller on the main thread. request builds the full URL from the address saved in SessionManager
 * plus the path, then runs call, which does the blocking exchange and turns any non-2xx reply into
 * a ServerError carrying the status and the server's message. read drains whichever response
 * stream applies into a UTF-8 string. The catch blocks sort failures into a 401 case, other server
 * errors, network failures and bodies that are not JSON.
 */
package com.galvalor.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 学习服务端的 JSON 请求。请求在后台线程发出，两个回调都回到主线程。
 */
public final class ApiClient {
    /**
     * Exactly one of these runs for each normal outcome, and each runs on the main thread, so
     * implementations may touch views directly.
     */
    public interface Callback {
        void onSuccess(JSONObject data);
        void onError(String message);
        /** 服务端以 401 拒绝请求时调用；未覆盖时同 onError。 */
        default void onUnauthorized(String message) { onError(message); }
    }

    private ApiClient() {}

    /** path 接在服务器地址之后，例如 "auth/login"；token 非空时以 Bearer 方式携带。 */
    public static void request(Context context, String method, String path, JSONObject body,
            String token, Callback callback) {
        String url = new SessionManager(context).serverUrl() + path;
        // The handler is created here so that worker results can be posted back to the main
        // looper.
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                // ServerError is itself an IOException, so its catch must come before the
                // IOException one, or server messages would be replaced by the connection message.
                JSONObject data = call(url, method, body, token);
                main.post(() -> callback.onSuccess(data));
            } catch (ServerError error) {
                main.post(() -> {
                    // A 401 goes to onUnauthorized, which falls back to onError unless the
                    // callback overrides it.
                    if (error.status == 401) callback.onUnauthorized(error.getMessage());
                    else callback.onError(error.getMessage());
                });
            } catch (IOException error) {
                // This covers failed connects, timeouts and malformed URLs. The fixed text hides
                // their detail.
                main.post(() -> callback.onError("无法连接服务器，请检查服务器地址和网络"));
            } catch (JSONException error) {
                // A non-JSON body ends up here, such as an HTML error page or an empty body,
                // because read returns "" and new JSONObject("") throws.
                main.post(() -> callback.onError("服务器返回的数据无法识别"));
            }
        }, "galvalor-api").start();
    }

    private static JSONObject call(String url, String method, JSONObject body, String token)
            throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            // The timeouts are in milliseconds: 10 s to connect and 20 s to read.
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            connection.setRequestProperty("Accept", "application/json");
            // An empty token is treated as no token, so callers such as registration can pass ""
            // to send no Authorization header.
            if (token != null && !token.isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            // Only requests with a body, such as POST, open the output stream. GET callers pass
            // null.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            // getResponseCode sends the request if needed and blocks until the status line
            // arrives.
            int status = connection.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            // Non-2xx replies are read from the error stream, which can be null. Parsing happens
            // before the status check, so a 502 with an HTML page raises JSONException, not
            // ServerError.
            JSONObject data = new JSONObject(read(ok ? connection.getInputStream()
                    : connection.getErrorStream()));
            // A 500 whose JSON lacks "message" becomes ServerError(500, "请求失败（500）").
            if (ok) return data;
            // 服务端在非 2xx 时以 message 说明原因。
            throw new ServerError(status, data.optString("message", "请求失败（" + status + "）"));
        } finally {
            // The connection is released on success and on every thrown path.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // A missing stream reads as an empty string.
        if (in == null) return "";
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The loop stops when read returns -1 at end of stream.
            for (int n; (n = stream.read(buffer)) > 0; ) out.write(buffer, 0, n);
            // Decoding happens only after all bytes are collected, so a multi-byte character split
            // across two 4096-byte reads stays intact.
            return out.toString("UTF-8");
        }
    }

    /**
     * Carries the HTTP status so that request can tell 401 apart from other rejections. Extending
     * IOException lets call declare it under its existing throws clause.
     */
    private static final class ServerError extends IOException {
        final int status;
        ServerError(int status, String message) { super(message); this.status = status; }
    }
}
