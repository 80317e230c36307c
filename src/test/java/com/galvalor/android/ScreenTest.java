/*
 * Base for screen tests. Before each test it starts a LearningServer on a free port, saves its
 * address as the app's server setting, and stops the server afterwards. Helpers open activities
 * through Robolectric, find shown TextViews by exact text or by hint, type into them and click
 * them. They wait by repeatedly idling the main looper, so work posted there by the screens runs
 * on the test thread. call turns one ApiClient request into a blocking return, and register builds
 * on it to create accounts.
 */
package com.galvalor.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.LearningServer;

/** Screens under Robolectric, talking through ApiClient to the stand-in server on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    protected LearningServer server;
    protected Context context;
    protected SessionManager session;

    @Before public void startServer() throws Exception {
        // Port 0 lets the system pick any free port; url() reports the port actually bound, which
        // is why the saved address is read from it.
        server = new LearningServer(0);
        context = RuntimeEnvironment.getApplication();
        session = new SessionManager(context);
        session.saveServerUrl(server.url());
    }

    @After public void stopServer() { server.stop(); }

    /** Runs the main looper until the condition holds, while ApiClient's thread waits on the server. */
    protected static void await(BooleanSupplier condition) {
        // The deadline is ten seconds, and the condition is checked after each idle, so a
        // condition that already holds returns after one idle without sleeping.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling runs the tasks queued on the main looper, so callbacks posted there take
            // effect before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** One request through ApiClient, as the screens make it; fails on the server's error. */
    protected JSONObject call(String method, String path, JSONObject body, String token) {
        // Single-element arrays let the anonymous callback store results that the await lambda and
        // the rest of this method can read, because captured locals must be effectively final.
        JSONObject[] answer = new JSONObject[1];
        String[] error = new String[1];
        ApiClient.request(context, method, path, body, token, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject data) { answer[0] = data; }
            @Override public void onError(String message) { error[0] = message; }
        });
        await(() -> answer[0] != null || error[0] != null);
        // An error takes precedence if both are set, and fail throws, so the return is reached
        // only with an answer.
        if (error[0] != null) fail(error[0]);
        return answer[0];
    }

    /** Registers an account on the server and returns its token. */
    protected String register(String username, String nickname) throws Exception {
        // Every test account gets the password secret1, which meets the server's six-character
        // minimum; the token is empty because registering needs none.
        return call("POST", "auth/register", new JSONObject().put("username", username)
                .put("password", "secret1").put("nickname", nickname), "").getString("token");
    }

    protected static <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    protected static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views are shown for the lookup helpers.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the screen that the activity started last. */
    protected static Activity follow(Activity from) throws Exception {
        // getNextStartedActivity consumes the recorded intent, unlike the peek in the await
        // overload below, so each started screen can be followed once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return open(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
                intent);
    }

    protected static void await(Activity from, Class<? extends Activity> started) {
        await(() -> {
            Intent next = shadowOf(from).peekNextStartedActivity();
            // Only the next recorded intent is checked; if a different screen was started first,
            // this wait cannot succeed and times out.
            return next != null && next.getComponent().getClassName().equals(started.getName());
        });
    }

    protected static String toast() { return String.valueOf(ShadowToast.getTextOfLatestToast()); }

    /** The shown view whose text is exactly this. */
    protected static <T extends TextView> T view(Activity activity, String text) {
        for (TextView view : shown(activity)) {
            // The first match in depth-first order from the decor view wins. Equality is exact, so
            // extra spaces or lines prevent a match.
            if (text.equals(view.getText().toString())) {
                @SuppressWarnings("unchecked") T found = (T) view;
                return found;
            }
        }
        throw new AssertionError("no view shows " + text + " in " + texts(activity));
    }

    protected static void click(Activity activity, String text) {
        view(activity, text).performClick();
    }

    protected static void type(Activity activity, String hint, String text) {
        for (TextView view : shown(activity)) {
            if (hint.equals(String.valueOf(view.getHint()))) { view.setText(text); return; }
        }
        throw new AssertionError("no field " + hint);
    }

    /** The texts of the screen's shown views, one a line; an empty field shows its [hint]. */
    protected static String texts(Activity activity) {
        StringBuilder out = new StringBuilder();
        for (TextView view : shown(activity)) {
            boolean hint = view.getText().length() == 0 && view.getHint() != null;
            out.append(hint ? "[" + view.getHint() + "]" : view.getText()).append('\n');
        }
        return out.toString();
    }

    private static List<TextView> shown(Activity activity) {
        List<TextView> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), found);
        return found;
    }

    private static void collect(View view, List<TextView> found) {
        // isShown also checks ancestors, so a hidden view is skipped together with its whole
        // subtree.
        if (!view.isShown()) return;
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), found);
        }
    }
}
