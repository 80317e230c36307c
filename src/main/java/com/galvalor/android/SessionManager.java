/*
 * Keeps the active login (token, username, nickname, user id) and a JSON list of saved accounts in
 * one private SharedPreferences file, along with the server URL. The constructor drops any stored
 * password and runs two migrations before anything else reads the file. Login, switching and
 * account addition each rewrite the active keys and the saved list together in a single commit.
 * Every rewrite of the list goes through mergedAccounts, which puts the given account first and
 * drops any other row with the same username.
 */
package com.galvalor.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 本机会话仓库：保存服务地址和多个学习账号。
 * SharedPreferences.commit 保持同步，账户切换时不会在写入完成前继续读取旧登录态。
 */
public final class SessionManager {
    private static final String PREFS = "galvalor_session";
    private static final String ACCOUNTS = "saved_accounts";
    private static final String DEFAULT_SERVER_URL = "https://learning-server.example/api/";
    private final SharedPreferences prefs;

    public SessionManager(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // A leftover password key is removed on every construction, and no method here writes one
        // back; save and prepareForAccountAddition remove it as well.
        if (prefs.contains("password")) prefs.edit().remove("password").apply();
        // Both migrations run on every construction and do nothing once their condition no longer
        // holds.
        migrateDefaultServerUrl();
        migrateCurrentSession();
    }

    /**
     * Logged in means only that a non-empty token is stored; the token is not checked against the
     * server here.
     */
    public boolean isLoggedIn() { return !prefs.getString("token", "").isEmpty(); }
    public String token() { return prefs.getString("token", ""); }
    public String username() { return prefs.getString("username", ""); }
    public String nickname() { return prefs.getString("nickname", ""); }
    public String serverUrl() { return prefs.getString("server_url", DEFAULT_SERVER_URL); }

    public void save(String token, String username, String password, String nickname) {
        save(token, username, password, nickname, 0L);
    }

    /**
     * The password argument is not stored; the key is removed instead. mergedAccounts reads the
     * list before the commit, so saving B over a list [A, B] yields [B, A] with B's fresh token.
     */
    public synchronized void save(String token, String username, String password, String nickname,
            long userId) {
        SavedAccount account = new SavedAccount(userId, username, nickname, token);
        prefs.edit()
                .putString("token", token)
                .putString("username", username)
                .remove("password")
                .putString("nickname", nickname)
                .putLong("user_id", userId)
                .putString(ACCOUNTS, accountsJson(mergedAccounts(account)))
                .commit();
    }

    /**
     * Only the active nickname changes; the matching row in the saved list keeps its old nickname
     * until the next save or switchTo.
     */
    public void updateNickname(String nickname) {
        prefs.edit().putString("nickname", nickname).apply();
    }

    public void saveServerUrl(String value) { prefs.edit().putString("server_url", value).apply(); }
    public long userId() { return prefs.getLong("user_id", 0L); }

    private void migrateDefaultServerUrl() {
        String savedUrl = prefs.getString("server_url", "").trim();
        if (savedUrl.isEmpty() || savedUrl.contains("10.0.2.2")) {
            prefs.edit().putString("server_url", DEFAULT_SERVER_URL).apply();
        }
    }

    /**
     * Rows that are not objects or that have an empty token are skipped, a missing userId reads as
     * 0 and missing strings read as empty. If the stored text is not a JSON array, the result is
     * empty.
     */
    public List<SavedAccount> accounts() {
        List<SavedAccount> result = new ArrayList<>();
        try {
            JSONArray rows = new JSONArray(prefs.getString(ACCOUNTS, "[]"));
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                String token = row.optString("token");
                if (!token.isEmpty()) {
                    result.add(new SavedAccount(row.optLong("userId"), row.optString("username"),
                            row.optString("nickname"), token));
                }
            }
        } catch (Exception ignored) { }
        return result;
    }

    /**
     * Uses the same single-commit rewrite as save, so the active keys and the list order change
     * together, with the chosen account moved to the front.
     */
    public synchronized void switchTo(SavedAccount account) {
        prefs.edit()
                .putString("token", account.token)
                .putString("username", account.username)
                .putString("nickname", account.nickname)
                .putLong("user_id", account.userId)
                .putString(ACCOUNTS, accountsJson(mergedAccounts(account)))
                .commit();
    }

    /**
     * Removes every saved row with that username and commits; the active session keys are left
     * untouched even if they belong to that user.
     */
    public void forget(String username) {
        List<SavedAccount> kept = new ArrayList<>();
        for (SavedAccount account : accounts()) {
            if (!account.username.equals(username)) kept.add(account);
        }
        writeAccounts(kept);
    }

    /**
     * Only the active session keys are removed; the saved list and server URL survive. apply
     * writes to disk asynchronously.
     */
    public void clear() {
        prefs.edit()
                .remove("token")
                .remove("username")
                .remove("password")
                .remove("nickname")
                .remove("user_id")
                .apply();
    }

    /** 把当前登录账号存入本机账号列表，然后清空激活会话，以便登录其他账号。 */
    public synchronized void prepareForAccountAddition() {
        String token = token();
        String username = username();
        SharedPreferences.Editor editor = prefs.edit();
        // The current login is merged into the list only when both token and username are set.
        if (!token.isEmpty() && !username.isEmpty()) {
            SavedAccount current = new SavedAccount(userId(), username, nickname(), token);
            editor.putString(ACCOUNTS, accountsJson(mergedAccounts(current)));
        }
        // The list update and the removal of the active keys share one editor, so a single
        // synchronous commit applies both.
        editor.remove("token").remove("username").remove("password")
                .remove("nickname").remove("user_id")
                .commit();
    }

    private void remember(SavedAccount current) {
        if (current.token.isEmpty() || current.username.isEmpty()) return;
        writeAccounts(mergedAccounts(current));
    }

    /**
     * Example: current C with list [A, C, B] gives [C, A, B]. A current account with an empty
     * token or username is not added, but it still filters out rows that share its username.
     */
    private List<SavedAccount> mergedAccounts(SavedAccount current) {
        List<SavedAccount> rows = new ArrayList<>();
        if (!current.token.isEmpty() && !current.username.isEmpty()) rows.add(current);
        for (SavedAccount account : accounts()) if (!account.username.equals(current.username)) rows.add(account);
        return rows;
    }

    /**
     * 当前登录会话尚未出现在本机账号列表中时，补写一条本机账号记录。
     * 不在这里缓存密码。
     */
    private void migrateCurrentSession() {
        String token = prefs.getString("token", "");
        String username = prefs.getString("username", "");
        if (token.isEmpty() || username.isEmpty()) return;
        for (SavedAccount account : accounts()) {
            // An existing row for this username is left as it is, even if its token differs from
            // the active one.
            if (account.username.equals(username)) return;
        }
        // A missing nickname falls back to the username.
        remember(new SavedAccount(prefs.getLong("user_id", 0L), username,
                prefs.getString("nickname", username), token));
    }

    /**
     * commit is synchronous, so an accounts() call right after returns the written list.
     */
    private void writeAccounts(List<SavedAccount> accounts) {
        prefs.edit().putString(ACCOUNTS, accountsJson(accounts)).commit();
    }

    private String accountsJson(List<SavedAccount> accounts) {
        JSONArray rows = new JSONArray();
        try {
            for (SavedAccount account : accounts) {
                rows.put(new JSONObject()
                        .put("userId", account.userId)
                        .put("username", account.username)
                        .put("nickname", account.nickname)
                        .put("token", account.token));
            }
        } catch (Exception ignored) { }
        // If building a row throws, the rows already added are still returned and the rest are
        // dropped.
        return rows.toString();
    }

    /**
     * An immutable snapshot of one saved login. The constructor turns a null username or token
     * into an empty string and a null or empty nickname into the username, so callers can compare
     * and display fields without null checks.
     */
    public static final class SavedAccount {
        public final long userId;
        public final String username;
        public final String nickname;
        public final String token;

        SavedAccount(long userId, String username, String nickname, String token) {
            this.userId = userId;
            this.username = username == null ? "" : username;
            this.nickname = nickname == null || nickname.isEmpty() ? this.username : nickname;
            this.token = token == null ? "" : token;
        }
    }
}
