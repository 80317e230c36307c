package com.galvalor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: opens the manifest's launcher activity on Robolectric, with the server
 * setting at -Dserver, and prints the texts that the screen shows. The README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new SessionManager(app).saveServerUrl(ApiUrl.normalize(System.getProperty("server", "")));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent()
                .getClassName()).asSubclass(Activity.class), launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("---- " + launch.getComponent().getShortClassName() + " ----");
        System.out.print(ScreenTest.texts(screen));
    }
}
