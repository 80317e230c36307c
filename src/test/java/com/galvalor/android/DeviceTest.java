/*
 * Drives PcmVoiceRecorder and GlassDialog directly under Robolectric. The first test records
 * briefly, then checks that stopping yields PCM bytes and that a second stop yields none. The
 * second test styles a fresh Dialog's window as a bottom sheet and reads its layout parameters
 * back.
 */
package com.galvalor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The two helpers that no screen calls yet, through their own calls. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @Test public void recorderCapturesPcmUntilStopped() throws Exception {
        PcmVoiceRecorder recorder = new PcmVoiceRecorder();
        recorder.start();
        assertTrue(recorder.isRecording());
        // The pause lets samples accumulate before stop, and the length check below depends on
        // that.
        Thread.sleep(50);
        PcmVoiceRecorder.Result result = recorder.stop();
        assertFalse(recorder.isRecording());
        assertTrue(result.pcm().length > 0);
        // A second stop, after recording has ended, is expected to return an empty result rather
        // than throw.
        assertEquals(0, recorder.stop().pcm().length);
    }

    @Test public void glassDialogStylesABottomSheet() {
        Window window = new Dialog(RuntimeEnvironment.getApplication()).getWindow();
        GlassDialog.style(window, true);
        WindowManager.LayoutParams params = window.getAttributes();
        assertEquals(R.style.GalvaLorDialogAnimation, params.windowAnimations);
        assertEquals(Gravity.BOTTOM, params.gravity);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
        // The dim amount is a float, so it is compared within a tolerance of 0.001.
        assertEquals(0.16f, params.dimAmount, 0.001f);
    }
}
