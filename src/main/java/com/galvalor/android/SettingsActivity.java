/*
 * Builds the settings screen in code as a scroll view with four cards: a dark-mode switch, the
 * server URL field, account switching and phone binding. Account actions go through
 * SessionManager. Switching first checks the saved token with a profile request, and only then
 * commits it and restarts into MainActivity. Adding an account stores and clears the current login
 * before opening LoginActivity. Removals and expired tokens edit the saved list and call recreate,
 * which rebuilds every card from the preferences, while phone binding sends its requests with the
 * active token.
 */
package com.galvalor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 设置页：主题、服务器地址、多账号切换与手机号绑定。
 */
public class SettingsActivity extends Activity {
    private SessionManager session;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.install(this);
        // The session must exist before content() runs, because the cards read the server URL,
        // nickname and username while they are built.
        session = new SessionManager(this);
        setContentView(content());
    }

    private ScrollView content() {
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = Ui.column(this, 20);

        LinearLayout top = Ui.row(this);
        Button back = Ui.buttonWithIcon(this, "返回", R.drawable.ic_back, Ui.PANEL, Ui.TEAL);
        back.setOnClickListener(v -> finish());
        top.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 86),
                LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout titleBox = new LinearLayout(this);
        titleBox.setOrientation(LinearLayout.VERTICAL);
        titleBox.addView(Ui.title(this, "系统设置"));
        Ui.add(titleBox, Ui.subtitle(this, "外观、服务器与账户安全"), 2);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        titleLp.leftMargin = Ui.dp(this, 12);
        top.addView(titleBox, titleLp);
        root.addView(top);

        LinearLayout appearance = Ui.card(this);
        appearance.addView(Ui.section(this, "显示与外观"));
        Ui.add(appearance, Ui.subtitle(this, "深色模式采用黑灰背景与低饱和薄荷绿强调色。"), 5);
        Switch theme = new Switch(this);
        theme.setText("深色模式");
        theme.setTextColor(Ui.INK);
        theme.setTextSize(15);
        // setChecked runs before the listener is attached, so setting the initial state does not
        // trigger a theme change.
        theme.setChecked(Ui.isDark(this));
        theme.setPadding(Ui.dp(this, 4), Ui.dp(this, 8), Ui.dp(this, 4), Ui.dp(this, 8));
        theme.setOnCheckedChangeListener((button, checked) -> {
            // The comparison skips setDarkMode when the requested state already matches the
            // current one.
            if (checked != Ui.isDark(this)) Ui.setDarkMode(this, checked);
        });
        Ui.add(appearance, theme, 12);
        Ui.add(root, appearance, 20);

        LinearLayout connection = Ui.card(this);
        connection.addView(Ui.section(this, "系统与服务器"));
        EditText server = Ui.input(this, "例如 http://192.168.x.x:8080/api/");
        // Shows the stored value, which is the default URL when nothing has been saved.
        server.setText(session.serverUrl());
        Button saveServer = Ui.primary(this, "保存服务器地址");
        saveServer.setOnClickListener(v -> {
            // saveServerUrl uses apply, so later reads in this process see the normalized value at
            // once, even before it reaches disk.
            session.saveServerUrl(ApiUrl.normalize(server.getText().toString()));
            toast("服务器地址已保存");
        });
        Ui.add(connection, server, 12);
        Ui.add(connection, saveServer, 10);
        Ui.add(root, connection, 14);

        LinearLayout accounts = Ui.card(this);
        accounts.addView(Ui.section(this, "账户切换"));
        // The text is fixed when the card is built; after a switch or removal it changes only when
        // the activity is recreated or reopened.
        Ui.add(accounts, Ui.subtitle(this,
                "当前账号 · " + session.nickname() + "（" + session.username() + "）"), 5);
        Button switchAccount = Ui.primary(this, "切换账号");
        Button addAccount = Ui.outline(this, "添加其他账号");
        Button manage = Ui.outline(this, "管理本机账号");
        switchAccount.setOnClickListener(v -> showAccountPicker());
        addAccount.setOnClickListener(v -> {
            // 打开登录页前把当前账号存入本机列表并清空激活会话。
            session.prepareForAccountAddition();
            // prepareForAccountAddition commits synchronously, so LoginActivity starts with the
            // active keys already cleared.
            openLogin();
        });
        manage.setOnClickListener(v -> showAccountManager());
        Ui.add(accounts, switchAccount, 12);
        Ui.add(accounts, addAccount, 8);
        Ui.add(accounts, manage, 8);
        Ui.add(root, accounts, 14);

        LinearLayout phoneCard = Ui.card(this);
        phoneCard.addView(Ui.section(this, "绑定手机号"));
        Ui.add(phoneCard, Ui.subtitle(this, "同一个手机号可以绑定多个学习账号。"), 5);
        EditText phone = Ui.input(this, "11 位手机号");
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        EditText code = Ui.input(this, "6 位验证码");
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        Button send = Ui.outline(this, "获取验证码");
        Button bind = Ui.primary(this, "确认绑定");
        send.setOnClickListener(v -> sendBindCode(phone, send));
        bind.setOnClickListener(v -> bindPhone(phone, code, bind));
        Ui.add(phoneCard, phone, 12);
        Ui.add(phoneCard, code, 8);
        Ui.add(phoneCard, send, 8);
        Ui.add(phoneCard, bind, 8);
        Ui.add(root, phoneCard, 14);
        scroll.addView(root);
        return scroll;
    }

    private void showAccountPicker() {
        List<SessionManager.SavedAccount> rows = session.accounts();
        // The saved list normally includes the current account, so one row or none means there is
        // nothing to switch to.
        if (rows.size() <= 1) {
            toast("你还没有添加其他账号");
            return;
        }
        String[] labels = new String[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            // Labels follow list order, which puts the most recently saved or switched account
            // first, and the current one gets a marker. For example, nickname "Kai" and username
            // "kai01" give "Kai · kai01".
            labels[i] = rows.get(i).nickname + " · " + rows.get(i).username
                    + (rows.get(i).username.equals(session.username()) ? "（当前）" : "");
        }
        new AlertDialog.Builder(this).setTitle("选择账号")
                .setItems(labels, (d, which) -> validateAndSwitch(rows.get(which)))
                .setNegativeButton("取消", null).show();
    }

    /** 以已保存 token 请求资料，确认后再一次性更新本机登录态。 */
    private void validateAndSwitch(SessionManager.SavedAccount target) {
        // Picking the current account makes no request.
        if (target.username.equals(session.username())) {
            toast("已经是当前账号");
            return;
        }
        // The profile is fetched with the target's own token, not the active one, so a success
        // shows that this token still works.
        ApiClient.request(this, "GET", "auth/profile", null, target.token,
                new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject profile) {
                // Values from the profile win, and any field missing from the response falls back
                // to the saved one. switchTo commits synchronously before openMain, so
                // MainActivity reads the new login.
                session.switchTo(new SessionManager.SavedAccount(profile.optLong("userId", target.userId),
                        profile.optString("username", target.username),
                        profile.optString("nickname", target.nickname), target.token));
                openMain();
            }
            @Override public void onUnauthorized(String message) {
                // Only a rejected token removes the saved record. recreate then rebuilds the cards
                // from the updated list.
                session.forget(target.username);
                toast("该账号登录已过期，请重新添加");
                recreate();
            }
            // Other errors leave both the active login and the saved list unchanged.
            @Override public void onError(String message) { toast(message); }
        });
    }

    private void showAccountManager() {
        // The active account is left out, so it cannot be removed from this dialog.
        List<SessionManager.SavedAccount> rows = new ArrayList<>();
        for (SessionManager.SavedAccount account : session.accounts()) {
            if (!account.username.equals(session.username())) rows.add(account);
        }
        if (rows.isEmpty()) {
            toast("没有可移除的其他账号");
            return;
        }
        String[] labels = new String[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            labels[i] = "移除 " + rows.get(i).nickname + " · " + rows.get(i).username;
        }
        new AlertDialog.Builder(this).setTitle("管理本机账号")
                .setItems(labels, (d, which) -> {
                    session.forget(rows.get(which).username);
                    toast("已移除本机记录");
                    recreate();
                }).setNegativeButton("取消", null).show();
    }

    private void sendBindCode(EditText phone, Button button) {
        String value = phone.getText().toString().trim();
        // Accepts 11 digits that start with 1 followed by 3 to 9. For example, 13812345678 passes,
        // while 12812345678 and any 10-digit number fail.
        if (!value.matches("^1[3-9]\\d{9}$")) {
            phone.setError("请输入正确手机号");
            return;
        }
        // The button stays disabled until a response or error arrives, so a second request cannot
        // start while one is in flight.
        button.setEnabled(false);
        ApiClient.request(this, "POST", "auth/phone/bind/code", json("phone", value),
                session.token(), new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject data) {
                button.setEnabled(true);
                // When the reply carries devCode, its value is shown in the toast instead of the
                // generic message.
                toast(data.has("devCode") ? "本地测试验证码：" + data.optString("devCode") : "验证码已发送");
            }
            @Override public void onError(String message) { button.setEnabled(true); toast(message); }
        });
    }

    private void bindPhone(EditText phone, EditText code, Button button) {
        // The phone and code are sent trimmed but not checked locally; the server's answer decides
        // whether binding succeeds.
        button.setEnabled(false);
        ApiClient.request(this, "POST", "auth/phone/bind",
                json("phone", phone.getText().toString().trim(), "code", code.getText().toString().trim()),
                session.token(), new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject data) {
                button.setEnabled(true);
                toast("手机号绑定成功：" + data.optString("phone"));
            }
            @Override public void onError(String message) { button.setEnabled(true); toast(message); }
        });
    }

    /**
     * Reads the arguments as key, value pairs, so json("phone", "13812345678", "code", "123456")
     * gives two fields. An odd count makes the last lookup throw, and any exception yields an
     * empty object.
     */
    private JSONObject json(Object... values) {
        try {
            JSONObject result = new JSONObject();
            for (int i = 0; i < values.length; i += 2) result.put(String.valueOf(values[i]), values[i + 1]);
            return result;
        } catch (Exception e) { return new JSONObject(); }
    }

    private void openLogin() {
        Intent i = new Intent(this, LoginActivity.class);
        // Clearing the task removes this screen and everything behind it, so Back cannot return to
        // screens built for the previous login.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    private void openMain() {
        // Same task reset as openLogin, so the main screen starts fresh under the switched
        // account.
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    private void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }
}
