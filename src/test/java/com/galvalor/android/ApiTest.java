/*
 * Tests server address normalisation and how ApiClient maps failures to messages. One request is
 * sent with no token, one goes to a local HttpServer that answers with HTML, and one goes to the
 * same port after that server stops.
 */
package com.galvalor.android;

import static org.junit.Assert.assertEquals;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class ApiTest extends ScreenTest {

    @Test public void normalizesTheServerAddress() {
        assertEquals("http://192.168.1.5:8080/api/", ApiUrl.normalize(" 192.168.1.5:8080/api "));
        assertEquals("https://host/api/", ApiUrl.normalize("https://host/api/"));
        // an emptied setting falls back to the default at the next start
        session.saveServerUrl(ApiUrl.normalize("   "));
        assertEquals("https://learning-server.example/api/", new SessionManager(context).serverUrl());
    }

    /** The message each callback got, and whether it ran on the main thread. */
    private List<String> request() {
        List<String> got = new ArrayList<>();
        ApiClient.request(context, "GET", "auth/profile", null, "", new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject data) { got.add("success"); }
            @Override public void onError(String message) {
                // The " off main" suffix appears only when the callback runs off the main looper,
                // so a bare message also proves the thread.
                got.add(message + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off main"));
            }
        });
        // Blocks until one callback has recorded its result.
        await(() -> !got.isEmpty());
        return got;
    }

    @Test public void reportsServerMessagesUnreachableServersAndAnswersThatAreNotJson()
            throws Exception {
        // With an empty token the profile request is rejected with 401, which reaches onError
        // through the default onUnauthorized.
        assertEquals(List.of("登录已失效，请重新登录"), request());

        // Port 0 lets the system pick a free port on the loopback interface.
        HttpServer html = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        html.createContext("/", exchange -> {
            byte[] page = "<html>维护中</html>".getBytes("UTF-8");
            // The 502 comes with an HTML body, so parsing fails before the status is checked and
            // the "unreadable data" message results.
            exchange.sendResponseHeaders(502, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        html.start();
        session.saveServerUrl("http://127.0.0.1:" + html.getAddress().getPort() + "/api/");
        assertEquals(List.of("服务器返回的数据无法识别"), request());

        // Once the server is stopped, connecting to the same port fails and produces the
        // connection message.
        html.stop(0);
        assertEquals(List.of("无法连接服务器，请检查服务器地址和网络"), request());
    }
}
