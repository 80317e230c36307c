/*
 * Builds the home screen in code and refreshes the nickname from the server. onCreate runs in a
 * fixed order: the palette is installed first because the Ui factories read its colours, the
 * session is opened before the views because the greeting starts from the saved nickname, and
 * loadProfile runs last because its callback writes to the greeting. The buttons start the card,
 * dictionary and settings screens. The dictionary screen gets the typed text as a "query" extra.
 * Logout clears the session and restarts the task at the login screen.
 */
package com.galvalor.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * 首页：问候语、词卡、查词典、设置与退出登录。打开时向服务端刷新昵称。
 */
public class MainActivity extends Activity {
    private SessionManager session;
    /**
     * Kept as a field so that the asynchronous profile callback can rewrite it.
     */
    private TextView greeting;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // This must precede content(), because Ui's colour fields are assigned in install.
        Ui.install(this);
        session = new SessionManager(this);
        setContentView(content());
        loadProfile();
    }

    private View content() {
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = Ui.column(this, 20);

        LinearLayout top = Ui.row(this);
        // Shows the cached nickname at once, before the server replies.
        greeting = Ui.title(this, greetingText(session.nickname()));
        // A width of 0 with weight 1 makes the greeting take whatever width is left beside the 96
        // dp logout button.
        top.addView(greeting, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button logout = Ui.outline(this, "退出登录");
        logout.setTextSize(12);
        logout.setOnClickListener(v -> logout());
        top.addView(logout, new LinearLayout.LayoutParams(Ui.dp(this, 96),
                LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(top);
        Ui.add(root, Ui.subtitle(this, "今天也来练几个单词吧"), 5);

        LinearLayout cards = Ui.softCard(this, Ui.MINT);
        cards.addView(Ui.section(this, "词卡学习"));
        Ui.add(cards, Ui.subtitle(this, "按分类学习单词，标记掌握程度后自动换下一张。"), 5);
        Button study = Ui.buttonWithIcon(this, "智能词卡", R.drawable.ic_cards, Ui.TEAL, Color.WHITE);
        study.setOnClickListener(v -> startActivity(new Intent(this, CardStudyActivity.class)));
        Ui.add(cards, study, 12);
        Ui.add(root, cards, 20);

        LinearLayout dictionary = Ui.card(this);
        dictionary.addView(Ui.section(this, "英语词典"));
        EditText word = Ui.input(this, "输入英文或中文");
        Button lookUp = Ui.buttonWithIcon(this, "查词典", R.drawable.ic_translate, Ui.TEAL,
                Color.WHITE);
        // The text is read when the button is clicked, not when the screen is built, and it may be
        // empty.
        lookUp.setOnClickListener(v -> startActivity(new Intent(this, DictionaryActivity.class)
                .putExtra("query", word.getText().toString())));
        Ui.add(dictionary, word, 12);
        Ui.add(dictionary, lookUp, 10);
        Ui.add(root, dictionary, 14);

        Button settings = Ui.outline(this, "系统设置");
        settings.setOnClickListener(v -> startActivity(new Intent(this, SettingsActivity.class)));
        Ui.add(root, settings, 14);
        scroll.addView(root);
        return scroll;
    }

    private void loadProfile() {
        ApiClient.request(this, "GET", "auth/profile", null, session.token(),
                new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject profile) {
                // If the reply lacks "nickname", the current name is kept, and it is saved again
                // unchanged.
                String nickname = profile.optString("nickname", session.nickname());
                session.updateNickname(nickname);
                greeting.setText(greetingText(nickname));
            }
            // onUnauthorized is not overridden, so a rejected token only shows a toast and the
            // greeting keeps the cached name.
            @Override public void onError(String message) { toast(message); }
        });
    }

    /** 只清空当前会话，本机账号列表保留，登录页会继续列出这些账号。 */
    private void logout() {
        // Cleared before login starts, so the login screen finds no active session.
        session.clear();
        Intent intent = new Intent(this, LoginActivity.class);
        // CLEAR_TASK with NEW_TASK drops this screen from the back stack, so Back after logout
        // cannot return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private String greetingText(String nickname) { return "你好，" + nickname; }

    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }
}
