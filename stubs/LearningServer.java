/*
 * Stand-in for the app's learning server, the calls of shared/API.md on an in-memory store:
 * accounts, tokens, one-time phone codes, login tickets, phone bindings, per-user mastery, and the
 * word list words.tsv beside this file for cards and the dictionary. It sends no SMS: a code comes
 * back as devCode. It listens on 127.0.0.1 at the given port, under /api/.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LearningServer {
    private static final Set<String> STATUSES = Set.of("needReview", "familiar", "mastered");

    private static final class User {
        long id;
        String username, password, nickname, phone = "";
        final Map<Long, String> mastery = new HashMap<>();
    }

    private static final class Failure extends Exception {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    private final HttpServer server;
    /** cardId, category, word, phonetic, meaning, example, tips */
    private final List<String[]> words = new ArrayList<>();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    /** "purpose:phone" to the code sent last, removed once used. */
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> tickets = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public LearningServer(int port) throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                LearningServer.class.getResourceAsStream("/words.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isBlank() && !line.startsWith("#")) words.add(line.split("\t"));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** The address to save as the app's server setting. */
    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/"; }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        System.out.println("学习服务端已启动：" + new LearningServer(Integer.parseInt(args[0])).url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            String call = exchange.getRequestMethod() + " "
                    + exchange.getRequestURI().getPath().substring("/api/".length());
            answer = route(call, query(exchange.getRequestURI().getRawQuery()),
                    text.isBlank() ? new JSONObject() : new JSONObject(text), token);
        } catch (Failure failure) {
            status = failure.status;
            answer = message(failure.getMessage());
        } catch (JSONException | NumberFormatException error) {
            status = 400;
            answer = message("请求数据格式不正确");
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private JSONObject route(String call, Map<String, String> query, JSONObject body, String token)
            throws Failure, JSONException {
        switch (call) {
            case "POST auth/register": return register(body);
            case "POST auth/login": return login(body);
            case "GET auth/profile": return profile(user(token));
            case "POST auth/phone/login/code": return sendCode("login", body.optString("phone"));
            case "POST auth/phone/login/verify": return verify(body);
            case "POST auth/phone/login/select": return select(body);
            case "POST auth/phone/bind/code":
                user(token);
                return sendCode("bind", body.optString("phone"));
            case "POST auth/phone/bind": return bind(user(token), body);
            case "GET cards": return cards(user(token), query);
            case "POST dictionary/translate": return translate(body.optString("text").trim());
            default:
                if (call.matches("POST cards/[^/]+/mastery")) {
                    return mastery(user(token), call.split("/")[1], body.optString("status"));
                }
                throw new Failure(404, "接口不存在");
        }
    }

    private JSONObject register(JSONObject body) throws Failure, JSONException {
        String username = body.optString("username").trim();
        String password = body.optString("password");
        if (username.isEmpty()) throw new Failure(400, "用户名不能为空");
        if (password.length() < 6) throw new Failure(400, "密码至少需要 6 位");
        if (users.containsKey(username)) throw new Failure(409, "该用户名已被注册");
        User user = new User();
        user.id = users.size() + 1;
        user.username = username;
        user.password = password;
        String nickname = body.optString("nickname").trim();
        user.nickname = nickname.isEmpty() ? username : nickname;
        users.put(username, user);
        return new JSONObject().put("token", newToken(user)).put("username", username)
                .put("nickname", user.nickname);
    }

    private JSONObject login(JSONObject body) throws Failure, JSONException {
        User user = users.get(body.optString("username").trim());
        if (user == null || !user.password.equals(body.optString("password"))) {
            throw new Failure(401, "用户名或密码错误");
        }
        return new JSONObject().put("token", newToken(user)).put("userId", user.id)
                .put("nickname", user.nickname).put("profile", account(user));
    }

    private JSONObject profile(User user) throws JSONException {
        return account(user).put("phone", user.phone);
    }

    private JSONObject sendCode(String purpose, String phone) throws Failure, JSONException {
        if (!phone.matches("^1[3-9]\\d{9}$")) throw new Failure(400, "手机号格式不正确");
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(purpose + ":" + phone, code);
        return new JSONObject().put("devCode", code);
    }

    /** A code is good once, for the phone and purpose it was sent for. */
    private void useCode(String purpose, String phone, String code) throws Failure {
        String key = purpose + ":" + phone;
        if (code.isEmpty() || !code.equals(codes.get(key))) throw new Failure(400, "验证码错误或已失效");
        codes.remove(key);
    }

    private JSONObject verify(JSONObject body) throws Failure, JSONException {
        String phone = body.optString("phone");
        useCode("login", phone, body.optString("code"));
        JSONArray accounts = new JSONArray();
        for (User user : users.values()) if (user.phone.equals(phone)) accounts.put(account(user));
        if (accounts.length() == 0) throw new Failure(404, "该手机号尚未绑定学习账号");
        String ticket = UUID.randomUUID().toString();
        tickets.put(ticket, phone);
        return new JSONObject().put("loginTicket", ticket).put("accounts", accounts);
    }

    private JSONObject select(JSONObject body) throws Failure, JSONException {
        String phone = tickets.get(body.optString("loginTicket"));
        if (phone == null) throw new Failure(400, "登录凭证无效，请重新验证");
        long userId = body.optLong("userId");
        for (User user : users.values()) {
            if (user.id == userId && user.phone.equals(phone)) {
                tickets.remove(body.optString("loginTicket"));
                return account(user).put("token", newToken(user));
            }
        }
        throw new Failure(403, "该账号未绑定此手机号");
    }

    private JSONObject bind(User user, JSONObject body) throws Failure, JSONException {
        String phone = body.optString("phone");
        useCode("bind", phone, body.optString("code"));
        user.phone = phone;
        return new JSONObject().put("phone", phone);
    }

    private JSONObject cards(User user, Map<String, String> query) throws JSONException {
        int page = Integer.parseInt(query.getOrDefault("page", "1"));
        int pageSize = Integer.parseInt(query.getOrDefault("pageSize", "10"));
        String category = query.getOrDefault("category", "");
        Set<Long> excluded = new HashSet<>();
        for (String id : query.getOrDefault("excludeIds", "").split(",")) {
            if (!id.isBlank()) excluded.add(Long.parseLong(id.trim()));
        }
        List<JSONObject> matches = new ArrayList<>();
        for (String[] row : words) {
            long id = Long.parseLong(row[0]);
            if (excluded.contains(id) || !(category.isEmpty() || category.equals(row[1]))) continue;
            matches.add(new JSONObject().put("cardId", id).put("category", row[1])
                    .put("word", row[2]).put("phonetic", row[3]).put("meaning", row[4])
                    .put("example", row[5]).put("tips", row[6])
                    .put("masteryStatus", user.mastery.getOrDefault(id, "new")));
        }
        int from = Math.min(matches.size(), Math.max(0, (page - 1) * pageSize));
        return new JSONObject().put("total", matches.size()).put("list",
                new JSONArray(matches.subList(from, Math.min(matches.size(), from + pageSize))));
    }

    private JSONObject mastery(User user, String cardId, String status) throws Failure, JSONException {
        if (words.stream().noneMatch(row -> row[0].equals(cardId))) {
            throw new Failure(404, "词卡不存在");
        }
        if (!STATUSES.contains(status)) throw new Failure(400, "未知的学习状态");
        long id = Long.parseLong(cardId);
        user.mastery.put(id, status);
        return new JSONObject().put("cardId", id).put("status", status);
    }

    /** English is looked up by its word, Chinese by the meanings that contain it. */
    private JSONObject translate(String text) throws Failure, JSONException {
        if (text.isEmpty()) throw new Failure(400, "请输入要翻译的内容");
        boolean chinese = text.codePoints().anyMatch(c ->
                Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN);
        JSONArray translations = new JSONArray();
        String note = "";
        for (String[] row : words) {
            if (chinese && row[4].contains(text) && translations.length() < 3) {
                translations.put(row[2]);
                note = "按词义在词库中匹配到的英文单词";
            } else if (!chinese && row[2].equalsIgnoreCase(text)) {
                for (String meaning : row[4].split("；")) {
                    if (translations.length() < 3) translations.put(meaning);
                }
                note = "例句：" + row[5];
            }
        }
        if (translations.length() == 0) throw new Failure(404, "词库中没有找到相关翻译");
        return new JSONObject().put("direction", chinese ? "zh-en" : "en-zh")
                .put("translations", translations).put("note", note);
    }

    private User user(String token) throws Failure {
        User user = tokens.get(token);
        if (user == null) throw new Failure(401, "登录已失效，请重新登录");
        return user;
    }

    private String newToken(User user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return token;
    }

    private static JSONObject account(User user) throws JSONException {
        return new JSONObject().put("userId", user.id).put("username", user.username)
                .put("nickname", user.nickname);
    }

    private static JSONObject message(String text) {
        try {
            return new JSONObject().put("message", text);
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }
}
