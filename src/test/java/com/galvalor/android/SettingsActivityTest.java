/*
 * Tests the settings screen with two accounts saved on the device and registered on the local
 * server before each test, the second one active. The cases cover saving a server address typed
 * loosely, switching through the account chooser (including an expired token and an unreachable
 * server), adding and removing accounts, and dark mode across recreation and reopening.
 */
package com.galvalor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsActivityTest extends ScreenTest {
    private String annToken;

    /** Two accounts on this device: bob, then ann, who is active. */
    @Before public void twoAccounts() throws Exception {
        // The chooser tests below expect the account saved here at item 1 of the dialog, shown as
        // nickname and username.
        session.save(register("bob", "鲍勃"), "bob", "", "鲍勃", 1);
        annToken = register("ann", "安");
        session.save(annToken, "ann", "", "安", 2);
    }

    private static ShadowAlertDialog dialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test public void savesTheServerAddress() {
        Activity settings = open(SettingsActivity.class);
        String port = server.url().replaceAll(".*:(\\d+)/api/", "$1");
        // The typed value has surrounding spaces, no scheme and no trailing slash, yet the
        // assertion below expects the server's exact URL to be saved.
        type(settings, "例如 http://192.168.x.x:8080/api/", " 127.0.0.1:" + port + "/api ");
        click(settings, "保存服务器地址");
        assertEquals("服务器地址已保存", toast());
        assertEquals(server.url(), session.serverUrl());
    }

    @Test public void switchesToAnotherSavedAccount() {
        Activity settings = open(SettingsActivity.class);
        click(settings, "切换账号");
        assertEquals("鲍勃 · bob", dialog().getItems()[1].toString());
        dialog().clickOnItem(1);
        await(settings, MainActivity.class);
        assertEquals("bob", session.username());
        // The account just switched to is expected at the head of the saved list.
        assertEquals("bob", session.accounts().get(0).username);
    }

    @Test public void anExpiredAccountIsForgottenOnSwitch() {
        // The server never issued this token, so any request made with it gets a 401.
        session.save("expired-token", "cal", "", "卡尔", 3);
        session.switchTo(session.accounts().get(1));
        Activity settings = open(SettingsActivity.class);
        click(settings, "切换账号");
        dialog().clickOnItem(1);
        await(() -> toast().equals("该账号登录已过期，请重新添加"));
        // The expired account is dropped, leaving two, and the active account is unchanged.
        assertEquals(2, session.accounts().size());
        assertEquals("ann", session.username());
    }

    @Test public void anUnreachableServerKeepsTheAccountOnSwitch() {
        // With the server stopped the request cannot connect, and unlike the expired case both
        // saved accounts remain.
        server.stop();
        Activity settings = open(SettingsActivity.class);
        click(settings, "切换账号");
        dialog().clickOnItem(1);
        await(() -> toast().equals("无法连接服务器，请检查服务器地址和网络"));
        assertEquals(2, session.accounts().size());
        assertEquals("ann", session.username());
    }

    @Test public void addingAnAccountKeepsTheCurrentOneAndOpensLogin() throws Exception {
        Activity settings = open(SettingsActivity.class);
        click(settings, "添加其他账号");
        // Adding an account logs the session out but keeps the saved accounts, and the login
        // screen then lists them; view throws if either entry is missing.
        assertFalse(session.isLoggedIn());
        Activity login = follow(settings);
        view(login, "安  ·  ann");
        view(login, "鲍勃  ·  bob");
    }

    @Test public void removesAnotherAccountButNotTheCurrentOne() {
        Activity settings = open(SettingsActivity.class);
        click(settings, "管理本机账号");
        // The dialog offers only one item because the active account is not removable.
        assertEquals(1, dialog().getItems().length);
        dialog().clickOnItem(0);
        assertEquals("已移除本机记录", toast());
        assertEquals(1, session.accounts().size());
        assertEquals("ann", session.accounts().get(0).username);
        click(settings, "管理本机账号");
        // Once only the active account remains, a toast is shown instead of a dialog.
        assertEquals("没有可移除的其他账号", toast());
    }

    @Test public void darkModeAppliesAndSurvivesReopening() {
        ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class).setup();
        Switch dark = view(controller.get(), "深色模式");
        int light = windowColor(controller.get());
        dark.setChecked(true);
        // the switch recreates the screen in the dark palette
        shadowOf(Looper.getMainLooper()).idle();
        // The switch found before the toggle still belongs to the old activity, so a different
        // activity in the controller shows that the screen was rebuilt.
        assertTrue(controller.get() != dark.getContext());
        int darkColor = windowColor(controller.get());
        assertTrue(darkColor != light);
        controller.destroy();

        SettingsActivity reopened = open(SettingsActivity.class);
        Switch again = view(reopened, "深色模式");
        assertTrue(again.isChecked());
        assertEquals(darkColor, windowColor(reopened));
        assertEquals(Ui.INK, again.getCurrentTextColor());
        again.setChecked(false);
        assertFalse(Ui.isDark(reopened));
        // Unchecking is expected to restore the light palette, so a screen opened afterwards has
        // the colour read at the start.
        assertEquals(light, windowColor(open(SettingsActivity.class)));
    }

    private static int windowColor(Activity activity) {
        // The decor view background must be a ColorDrawable; any other drawable makes the cast
        // fail the test.
        return ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor();
    }
}
