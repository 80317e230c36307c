/*
 * Static helper that restyles a dialog Window in place with a transparent background, a custom
 * animation, a light dim and, on API 31 and later, a background blur. With bottomSheet the window
 * is pinned to the bottom at full width; otherwise it is centred and sized to its content.
 */
package com.galvalor.android;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

/** Applies a translucent, animated glass treatment to framework dialogs. */
final class GlassDialog {
    private GlassDialog() {}

    static void style(Window window, boolean bottomSheet) {
        // A null window is ignored, so callers need not check first.
        if (window == null) return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setWindowAnimations(R.style.GalvaLorDialogAnimation);
        window.setGravity(bottomSheet ? Gravity.BOTTOM : Gravity.CENTER);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = bottomSheet ? WindowManager.LayoutParams.MATCH_PARENT
                : WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.dimAmount = 0.16f;
        if (Build.VERSION.SDK_INT >= 31) {
            window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
            params.setBlurBehindRadius(22);
        }
        // The attribute changes only take effect once the edited object is written back here.
        window.setAttributes(params);
    }
}
