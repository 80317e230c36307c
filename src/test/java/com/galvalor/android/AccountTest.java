/*
 * Robolectric tests that drive the registration, login and home screens through the texts they
 * show. Views are found by hint or label, text is typed in and buttons are clicked. The checks
 * look at toasts, started activities and the saved session. Each test waits with await for replies
 * that arrive asynchronously, then follows started intents into the next screen.
 */
package com.galvalor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Register, the three ways to log in, and the main screen. */
public class AccountTest extends ScreenTest {

    /**
     * Starts from the login screen's registration link, waits for the jump to the home screen, and
     * checks the stored username and the greeting built from the nickname.
     */
    @Test public void registeringLandsOnMainWithNickname() throws Exception {
        Activity login = open(LoginActivity.class);
        click(login, "注册新账户");
        Activity register = follow(login);
        type(register, "用户名", "lily");
        type(register, "密码（至少 6 位）", "secret1");
        type(register, "昵称（可选）", "莉莉");
        click(register, "注册并登录");
        await(register, MainActivity.class);
        assertEquals("lily", session.username());
        Activity main = follow(register);
        await(() -> texts(main).contains("你好，莉莉"));
    }

    @Test public void registeringNeedsUsernameAndPasswordAndShowsServerErrors() throws Exception {
        Activity register = open(RegisterActivity.class);
        type(register, "用户名", "lily");
        // Only the username is filled in, so the local check fails, no request is sent and the
        // button stays enabled.
        click(register, "注册并登录");
        assertEquals("请输入用户名和密码", toast());
        assertTrue(view(register, "注册并登录").isEnabled());

        // "short" has five characters and passes the local check. The button is disabled and
        // relabelled at once, then restored when the server's error arrives.
        type(register, "密码（至少 6 位）", "short");
        click(register, "注册并登录");
        assertFalse(view(register, "正在注册...").isEnabled());
        await(() -> toast().equals("密码至少需要 6 位"));
        assertTrue(view(register, "注册并登录").isEnabled());
        // A failed registration starts no activity.
        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test public void passwordLoginShowsWrongPasswordThenOpensMain() throws Exception {
        // register returns the new account's token, which later tests pass to session.save.
        register("tom", "汤姆");
        Activity login = open(LoginActivity.class);
        type(login, "用户名", "tom");
        type(login, "密码（至少 6 位）", "wrong-one");
        click(login, "登录并开始学习");
        await(() -> toast().equals("用户名或密码错误"));

        type(login, "密码（至少 6 位）", "secret1");
        click(login, "登录并开始学习");
        await(login, MainActivity.class);
        assertEquals("汤姆", session.nickname());
        assertEquals(1L, session.userId());
    }

    @Test public void phoneLoginAfterBindingInSettings() throws Exception {
        // amy is registered but never bound to a phone number, so the account dialog further down
        // should list only ben.
        register("amy", "艾米");
        String token = register("ben", "阿本");
        // Logs ben in with an empty stored password, so the settings screen sends his token.
        session.save(token, "ben", "", "阿本");
        Activity settings = open(SettingsActivity.class);
        type(settings, "11 位手机号", "13800138000");
        click(settings, "获取验证码");
        await(() -> toast().startsWith("本地测试验证码："));
        // The code is read back from the toast text that follows the fixed prefix.
        type(settings, "6 位验证码", toast().substring("本地测试验证码：".length()));
        click(settings, "确认绑定");
        await(() -> toast().equals("手机号绑定成功：13800138000"));

        session.clear();
        Activity login = open(LoginActivity.class);
        click(login, "验证码登录");
        type(login, "11 位手机号", "13800138000");
        click(login, "获取验证码");
        await(() -> toast().startsWith("本地测试验证码："));
        String code = toast().substring("本地测试验证码：".length());
        // This picks a wrong code that always differs from the real one: if the real code is
        // "000000", "111111" is typed instead.
        type(login, "6 位验证码", "000000".equals(code) ? "111111" : "000000");
        click(login, "验证并选择账号");
        await(() -> toast().equals("验证码错误或已失效"));
        type(login, "6 位验证码", code);
        click(login, "验证并选择账号");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, dialog.getItems().length);
        // Each dialog item reads "nickname · username".
        assertEquals("阿本 · ben", dialog.getItems()[0].toString());
        dialog.clickOnItem(0);
        await(login, MainActivity.class);
        assertEquals("ben", session.username());
    }

    @Test public void savedAccountLogsInAndAnExpiredOneIsForgotten() throws Exception {
        // cat gets a real token and dog a token the server will not accept. clear ends only the
        // current session, so both stay listed on the login screen.
        session.save(register("cat", "小猫"), "cat", "", "小猫", 1);
        session.save("expired-token", "dog", "", "小狗", 2);
        session.clear();
        Activity login = open(LoginActivity.class);
        assertTrue(texts(login).contains("本机已登录账号"));

        // Buttons for saved accounts are labelled "nickname  ·  username", with two spaces on each
        // side of the dot.
        Button expired = view(login, "小狗  ·  dog");
        expired.performClick();
        await(() -> toast().equals("该账号登录已过期，请使用密码重新登录。"));
        // After the rejection the button is relabelled and dog's entry is dropped, leaving one
        // account.
        assertEquals("小狗 · 登录已过期", expired.getText().toString());
        assertEquals(1, session.accounts().size());

        click(login, "小猫  ·  cat");
        await(login, MainActivity.class);
        assertEquals("cat", session.username());
    }

    @Test public void mainOpensEachScreenAndLogsOut() throws Exception {
        session.save(register("eve", "伊芙"), "eve", "", "伊芙");
        Activity main = open(MainActivity.class);
        await(() -> texts(main).contains("你好，伊芙"));
        // getNextStartedActivity removes the intent it returns, so each check sees only the intent
        // from its own click.
        click(main, "智能词卡");
        assertEquals(CardStudyActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(main, "系统设置");
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        type(main, "输入英文或中文", "passport");
        click(main, "查词典");
        Activity dictionary = follow(main);
        // The dictionary screen receives "passport" as its query and lists the first sense as "1.
        // 护照".
        await(() -> texts(dictionary).contains("1.  护照"));

        click(main, "退出登录");
        // peekNextStartedActivity leaves the intent queued, so it is still there when follow(main)
        // runs.
        Intent next = shadowOf(main).peekNextStartedActivity();
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(session.isLoggedIn());
        Activity login = follow(main);
        // eve is still listed after logout because only the session was cleared.
        assertTrue(texts(login).contains("本机已登录账号"));
        view(login, "伊芙  ·  eve");
    }

    @Test public void mainShowsTheProfileError() {
        // An unknown token draws a 401 from the profile request. The home screen shows the
        // server's message through onError and keeps the cached nickname.
        session.save("unknown-token", "zoe", "", "佐伊");
        Activity main = open(MainActivity.class);
        await(() -> toast().equals("登录已失效，请重新登录"));
        assertTrue(texts(main).contains("你好，佐伊"));
    }
}
