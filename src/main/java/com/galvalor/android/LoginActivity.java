/*
 * Login screen that goes straight to MainActivity when SessionManager already holds a session.
 * Otherwise it offers three routes: tapping a saved account, which checks that account's stored
 * token against auth/profile; username and password through auth/login; and phone verification.
 * The phone route chains three calls: request a code, verify it to get a login ticket and a list
 * of accounts, then send the ticket with the chosen userId to receive a token. Each password or
 * phone success saves the session, and a saved-account success switches to it, before openMain
 * clears the task and starts MainActivity.
 */
package com.galvalor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    private SessionManager session;
    /**
     * Kept as fields because login() reads them outside content(), which creates them.
     */
    private EditText usernameInput, passwordInput;
    private Button loginButton;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.install(this);
        session = new SessionManager(this);
        // Returns before setContentView, so a logged-in user never sees this layout.
        if (session.isLoggedIn()) { openMain(); return; }
        setContentView(content());
    }

    private View content() {
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = Ui.column(this, 24);
        root.setPadding(Ui.dp(this, 24), Ui.dp(this, 58), Ui.dp(this, 24), Ui.dp(this, 32));

        // The saved-accounts card appears only when the device holds at least one account, and it
        // is added first with no top margin.
        if (!session.accounts().isEmpty()) {
            LinearLayout saved = Ui.softCard(this, Ui.MINT);
            saved.addView(Ui.section(this, "本机已登录账号"));
            Ui.add(saved, Ui.subtitle(this, "选择账号可直接进入，登录失效时会要求重新验证。"), 5);
            for (SessionManager.SavedAccount account : session.accounts()) {
                Button quick = Ui.outline(this, account.nickname + "  ·  " + account.username);
                // Each button passes itself, so quickLogin can show progress and then restore or
                // replace its label.
                quick.setOnClickListener(v -> quickLogin(account, quick));
                Ui.add(saved, quick, 9);
            }
            Ui.add(root, saved, 0);
        }

        root.addView(Ui.badge(this, "E-QUICK ENGLISH", Ui.TEAL, Ui.MINT));
        Ui.add(root, Ui.title(this, "把英语练成\n每天的自然反应"), 18);
        Ui.add(root, Ui.text(this, "词卡、速测、口语与学习进度，全部从服务端实时同步。",
                15, Ui.MUTED), 10);

        LinearLayout form = Ui.card(this);
        form.addView(Ui.section(this, "登录学习账户"));
        LinearLayout modeRow = Ui.row(this);
        Button authModeToggle = Ui.outline(this, "验证码登录");
        authModeToggle.setTextSize(12);
        // A zero-width spacer with weight 1 pushes the 104 dp toggle to the right edge of the row.
        modeRow.addView(new View(this), new LinearLayout.LayoutParams(0,
                1, 1));
        modeRow.addView(authModeToggle, new LinearLayout.LayoutParams(
                Ui.dp(this, 104), LinearLayout.LayoutParams.WRAP_CONTENT));
        Ui.add(form, modeRow, 6);
        usernameInput = Ui.input(this, "用户名");
        passwordInput = Ui.input(this, "密码（至少 6 位）");
        passwordInput.setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        loginButton = Ui.primary(this, "登录并开始学习");
        Button register = Ui.outline(this, "注册新账户");
        LinearLayout passwordMode = new LinearLayout(this);
        passwordMode.setOrientation(LinearLayout.VERTICAL);
        Ui.add(passwordMode, usernameInput, 0);
        Ui.add(passwordMode, passwordInput, 10);
        Ui.add(passwordMode, loginButton, 16);
        Ui.add(passwordMode, register, 10);
        Ui.add(form, passwordMode, 10);
        Ui.add(root, form, 28);

        loginButton.setOnClickListener(v -> login());
        register.setOnClickListener(v -> startActivity(new Intent(this, RegisterActivity.class)));

        LinearLayout phoneBox = new LinearLayout(this);
        phoneBox.setOrientation(LinearLayout.VERTICAL);
        phoneBox.addView(Ui.section(this, "手机验证码登录"));
        Ui.add(phoneBox, Ui.subtitle(this, "验证后可从该手机号绑定的多个账号中选择登录。"), 5);
        EditText phone = Ui.input(this, "11 位手机号");
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        EditText code = Ui.input(this, "6 位验证码");
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        Button sendCode = Ui.outline(this, "获取验证码");
        Button phoneLogin = Ui.primary(this, "验证并选择账号");
        Ui.add(phoneBox, phone, 12); Ui.add(phoneBox, code, 8);
        Ui.add(phoneBox, sendCode, 8); Ui.add(phoneBox, phoneLogin, 8);
        // The phone form starts hidden, which makes password login the default mode.
        Ui.add(form, phoneBox, 10); phoneBox.setVisibility(View.GONE);
        authModeToggle.setOnClickListener(v -> {
            // The phone box's visibility is the only mode state. If it was hidden, the toggle
            // shows it, hides the password form and relabels itself for password login; if it was
            // shown, the reverse happens.
            boolean phoneActive = phoneBox.getVisibility() != View.VISIBLE;
            phoneBox.setVisibility(phoneActive ? View.VISIBLE : View.GONE);
            passwordMode.setVisibility(phoneActive ? View.GONE : View.VISIBLE);
            authModeToggle.setText(phoneActive ? "密码登录" : "验证码登录");
        });
        sendCode.setOnClickListener(v -> sendPhoneCode(phone, sendCode));
        phoneLogin.setOnClickListener(v -> verifyPhone(phone, code, phoneLogin));
        scroll.addView(root);
        return scroll;
    }

    private void login() {
        String username = usernameInput.getText().toString().trim();
        // The username is trimmed, but the password is sent exactly as typed, so spaces count.
        String password = passwordInput.getText().toString();
        if (username.isEmpty() || password.isEmpty()) {
            toast("请输入用户名和密码");
            return;
        }
        loginButton.setEnabled(false);
        loginButton.setText("正在登录...");
        try {
            JSONObject body = new JSONObject()
                    .put("username", username).put("password", password);
            ApiClient.request(this, "POST", "auth/login", body, "",
                    new ApiClient.Callback() {
                        @Override public void onSuccess(JSONObject data) {
                            JSONObject profile = data.optJSONObject("profile");
                            // The nickname falls back from the top-level field to profile.nickname
                            // and then to the typed username; a reply with neither stores the
                            // username as the nickname.
                            String nickname = data.optString("nickname", "").trim();
                            if (nickname.isEmpty() && profile != null) {
                                nickname = profile.optString("nickname", "").trim();
                            }
                            if (nickname.isEmpty()) nickname = username;
                            // userId likewise prefers the top-level value, then the profile's
                            // value, and becomes 0 when both are missing.
                            long userId = data.optLong("userId", profile == null ? 0
                                    : profile.optLong("userId"));
                            session.save(data.optString("token"), username,
                                    password, nickname, userId);
                            // The button is not re-enabled on success because openMain clears this
                            // task.
                            openMain();
                        }
                        @Override public void onError(String message) {
                            loginButton.setEnabled(true);
                            loginButton.setText("登录并开始学习");
                            toast(message);
                        }
                    });
        } catch (Exception error) {
            loginButton.setEnabled(true);
            loginButton.setText("登录并开始学习");
            toast("无法创建登录请求");
        }
    }

    private void sendPhoneCode(EditText phone, Button button) {
        String value = phone.getText().toString().trim();
        // Accepts only 11 digits that start with 1 followed by a digit from 3 to 9, such as
        // 13812345678. Anything else marks the field with an error and sends nothing.
        if (!value.matches("^1[3-9]\\d{9}$")) {
            phone.setError("请输入正确手机号"); return;
        }
        button.setEnabled(false);
        try {
            ApiClient.request(this, "POST", "auth/phone/login/code",
                    new JSONObject().put("phone", value), "", new ApiClient.Callback() {
                @Override public void onSuccess(JSONObject data) {
                    // When the reply carries devCode, its value is shown in the toast; otherwise a
                    // generic sent message appears. The button stays disabled after a successful
                    // send.
                    toast(data.has("devCode")
                            ? "本地测试验证码：" + data.optString("devCode") : "验证码已发送");
                }
                @Override public void onError(String message) { button.setEnabled(true); toast(message); }
            });
        } catch (Exception error) { button.setEnabled(true); toast("无法发送验证码"); }
    }

    private void verifyPhone(EditText phone, EditText code, Button button) {
        // There is no local format check here; the server judges the phone and code, and the
        // button is re-enabled on every outcome.
        button.setEnabled(false);
        try {
            JSONObject body = new JSONObject()
                    .put("phone", phone.getText().toString().trim()).put("code", code.getText().toString().trim());
            ApiClient.request(this, "POST", "auth/phone/login/verify", body, "",
                    new ApiClient.Callback() {
                        @Override public void onSuccess(JSONObject data) {
                            button.setEnabled(true);
                            // The login ticket from this step is what auth/phone/login/select
                            // later exchanges for a token.
                            showPhoneAccounts(data.optString("loginTicket"), data.optJSONArray("accounts"));
                        }
                        @Override public void onError(String message) { button.setEnabled(true); toast(message); }
                    });
        } catch (Exception error) { button.setEnabled(true); toast("验证码校验失败"); }
    }

    private void showPhoneAccounts(String ticket, JSONArray accounts) {
        // A missing accounts array gives an empty list, so the dialog shows only its title and
        // cancel button.
        String[] labels = new String[accounts == null ? 0 : accounts.length()];
        for (int i = 0; i < labels.length; i++) {
            JSONObject row = accounts.optJSONObject(i);
            // Each label is the nickname, or the username when the nickname key is absent,
            // followed by the username.
            labels[i] = row.optString("nickname", row.optString("username")) + " · " + row.optString("username");
        }
        new AlertDialog.Builder(this).setTitle("选择登录账号")
                .setItems(labels, (dialog, which) -> {
                    // which is the tapped item's index, and it matches the account's position in
                    // the array the labels were built from.
                    JSONObject row = accounts.optJSONObject(which);
                    try {
                        JSONObject body = new JSONObject().put("loginTicket", ticket).put("userId", row.optLong("userId"));
                        ApiClient.request(this, "POST", "auth/phone/login/select", body, "", new ApiClient.Callback() {
                            @Override public void onSuccess(JSONObject data) {
                                // A phone login saves an empty password, since none was entered.
                                session.save(data.optString("token"), data.optString("username"), "",
                                        data.optString("nickname"), data.optLong("userId"));
                                openMain();
                            }
                            @Override public void onError(String message) { toast(message); }
                        });
                    } catch (Exception error) { toast("无法选择账号"); }
                }).setNegativeButton("取消", null).show();
    }

    /**
     * Checks a saved account by calling auth/profile with its stored token; the original label is
     * kept so it can be restored after an ordinary error.
     */
    private void quickLogin(SessionManager.SavedAccount account, Button button) {
        CharSequence label = button.getText();
        button.setEnabled(false); button.setText("正在验证...");
        ApiClient.request(this, "GET", "auth/profile", null, account.token, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject profile) {
                // Profile fields refresh the saved entry but fall back to the stored values when
                // absent, and the stored token is kept unchanged.
                session.switchTo(new SessionManager.SavedAccount(profile.optLong("userId", account.userId),
                        profile.optString("username", account.username),
                        profile.optString("nickname", account.nickname), account.token));
                openMain();
            }
            @Override public void onUnauthorized(String message) {
                // A rejected token removes the saved account from this device, and the button
                // stays disabled.
                session.forget(account.username); button.setText(account.nickname + " · 登录已过期");
                toast("该账号登录已过期，请使用密码重新登录。");
            }
            @Override public void onError(String message) {
                button.setEnabled(true); button.setText(label);
                toast(message);
            }
        });
    }

    private void openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK leaves MainActivity as the only activity in the task,
        // so Back does not return to this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
    private void toast(String message) {
        // All messages on this screen, including server error text, use long toasts.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
