/*
 * Builds the registration form and submits it. register checks only that the username and password
 * are non-empty. It then disables the button and posts username, password and nickname to
 * auth/register without a token. On success it stores the returned token and identity, together
 * with the typed password, in SessionManager and replaces the task with MainActivity. On any
 * failure it restores the button and shows a toast. Further rules, such as password length, are
 * reported back by the server as an error message.
 */
package com.galvalor.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * 注册页。注册成功即保存会话并进入首页。
 */
public class RegisterActivity extends Activity {
    private SessionManager session;
    /**
     * These are fields because register reads them when the button is clicked.
     */
    private EditText usernameInput, passwordInput, nicknameInput;
    /**
     * Kept so that its enabled state and label can be switched while a request runs.
     */
    private Button registerButton;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.install(this);
        session = new SessionManager(this);
        setContentView(content());
    }

    private View content() {
        ScrollView scroll = new ScrollView(this);
        LinearLayout root = Ui.column(this, 20);

        LinearLayout top = Ui.row(this);
        Button back = Ui.buttonWithIcon(this, "返回", R.drawable.ic_back, Ui.PANEL, Ui.TEAL);
        back.setOnClickListener(v -> finish());
        top.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 88),
                LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        // The 12 dp gap separates the title from the 88 dp back button. Weight 1 lets the title
        // fill the rest of the row.
        titleLp.leftMargin = Ui.dp(this, 12);
        top.addView(Ui.title(this, "注册新账户"), titleLp);
        root.addView(top);
        Ui.add(root, Ui.subtitle(this, "注册后学习进度将与服务端同步"), 7);

        LinearLayout form = Ui.card(this);
        usernameInput = Ui.input(this, "用户名");
        passwordInput = Ui.input(this, "密码（至少 6 位）");
        // The password variation only masks input when combined with TYPE_CLASS_TEXT.
        passwordInput.setInputType(
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        nicknameInput = Ui.input(this, "昵称（可选）");
        registerButton = Ui.primary(this, "注册并登录");
        registerButton.setOnClickListener(v -> register());
        form.addView(usernameInput);
        Ui.add(form, passwordInput, 10);
        Ui.add(form, nicknameInput, 10);
        Ui.add(form, registerButton, 16);
        Ui.add(root, form, 20);
        scroll.addView(root);
        return scroll;
    }

    private void register() {
        String username = usernameInput.getText().toString().trim();
        // The password is sent as typed, like on the login screen.
        String password = passwordInput.getText().toString();
        // An empty nickname is still sent, as "".
        String nickname = nicknameInput.getText().toString().trim();
        // Only emptiness is checked here. A five-character password passes and is rejected by the
        // server's reply instead.
        if (username.isEmpty() || password.isEmpty()) {
            toast("请输入用户名和密码");
            return;
        }
        // The button stays disabled and relabelled until a callback runs. Ui's buttons also fade
        // to 0.45 alpha while disabled.
        registerButton.setEnabled(false);
        registerButton.setText("正在注册...");
        try {
            JSONObject body = new JSONObject().put("username", username)
                    .put("password", password).put("nickname", nickname);
            // Passing "" as the token means no Authorization header is sent.
            ApiClient.request(this, "POST", "auth/register", body, "", new ApiClient.Callback() {
                @Override public void onSuccess(JSONObject data) {
                    // Values from the reply win, and the typed ones fill in for missing keys. The
                    // typed password is stored with the session.
                    session.save(data.optString("token"), data.optString("username", username),
                            password, data.optString("nickname", nickname));
                    Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                    // After success, Back cannot return to registration or to the login screen
                    // below it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                @Override public void onError(String message) {
                    // Both the enabled state and the original label are restored. Tests find the
                    // button again by that label.
                    registerButton.setEnabled(true);
                    registerButton.setText("注册并登录");
                    toast(message);
                }
            });
        } catch (Exception error) {
            // If building the body throws, no request was sent and no callback will run, so the
            // button must be restored here.
            registerButton.setEnabled(true);
            registerButton.setText("注册并登录");
            toast("无法创建注册请求");
        }
    }

    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }
}
