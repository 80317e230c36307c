/*
 * Holds the shared colour palette and factories that build styled widgets in code. install must
 * run at the start of each Activity.onCreate, because the factories read mutable static colour
 * fields at the moment they build a view. A view keeps the colours it was built with, so
 * setDarkMode saves the choice and recreates the activity to rebuild every view. The choice lives
 * in private SharedPreferences and defaults to light. Sizes are given in dp and converted to
 * pixels through dp. Buttons, cards and inputs share the rounded background builder.
 */
package com.galvalor.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 各页面共用的配色与控件。install 按本机保存的选择切换浅色或深色配色，所以颜色是可变的静态值。
 */
public final class Ui {
    private static final String PREFS = "galvalor_ui";
    private static final String DARK_MODE = "dark_mode";

    /**
     * These are assigned only in install. Before the first call they hold Java's default 0, which
     * as an ARGB colour is fully transparent.
     */
    public static int INK, MUTED, PANEL, TEAL, MINT, BLUE, BLUE_SOFT, AMBER, AMBER_SOFT, RED;
    /**
     * Read only for the window and status bar, so it is not exposed.
     */
    private static int background;

    private Ui() {}

    /** 每个页面 onCreate 最先调用：选定配色并给窗口和状态栏上色。 */
    public static void install(Activity activity) {
        // Returns false, meaning light, when nothing has been saved.
        boolean dark = isDark(activity);
        // 深色：黑灰背景与面板，浅色文字，低饱和薄荷绿强调色；强调色和次要文字在白底上也保持可读。
        background = dark ? 0xFF111314 : 0xFFF3F6F5;
        INK = dark ? 0xFFE6EBE9 : 0xFF17212B;
        MUTED = dark ? 0xFF7F898C : 0xFF5B6670;
        PANEL = dark ? 0xFF1C1F21 : Color.WHITE;
        TEAL = dark ? 0xFF4E8A7C : 0xFF0F766E;
        MINT = dark ? 0xFF1A2623 : 0xFFDDF3EC;
        BLUE = dark ? 0xFF8FB0F0 : 0xFF1D4ED8;
        BLUE_SOFT = dark ? 0xFF1C2433 : 0xFFE3ECFD;
        AMBER = dark ? 0xFFE0A868 : 0xFFA14A08;
        AMBER_SOFT = dark ? 0xFF2E2418 : 0xFFFDF0DC;
        RED = dark ? 0xFFF08A80 : 0xFFC62828;
        // The window background and the status bar get the same colour, so the top of the screen
        // shows no seam.
        activity.getWindow().setBackgroundDrawable(new ColorDrawable(background));
        activity.getWindow().setStatusBarColor(background);
        // The light-status-bar flag draws dark status icons for the light background. Passing 0 in
        // dark mode clears it. This call replaces all system UI flags at once.
        activity.getWindow().getDecorView().setSystemUiVisibility(
                dark ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    public static boolean isDark(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(DARK_MODE, false);
    }

    /** 保存到本机后重建页面，新配色立即生效，重启应用后依然保留。 */
    public static void setDarkMode(Activity activity, boolean dark) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(DARK_MODE, dark).commit();
        // recreate runs onCreate again, which rebuilds the content with the new palette.
        activity.recreate();
    }

    public static int dp(Context context, int value) {
        // For example, 18 dp at density 2.75 gives 49.5, which rounds to 50 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static LinearLayout column(Context context, int paddingDp) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(context, paddingDp);
        layout.setPadding(pad, pad, pad, pad);
        return layout;
    }

    public static LinearLayout row(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }

    /**
     * PANEL is read at call time, so a card takes the palette that is current when it is built.
     */
    public static LinearLayout card(Context context) { return softCard(context, PANEL); }

    public static LinearLayout softCard(Context context, int color) {
        // A card gets 18 dp of padding, an 18 dp corner radius and no border, because stroke 0 is
        // passed.
        LinearLayout layout = column(context, 18);
        layout.setBackground(rounded(context, color, 0, 18));
        return layout;
    }

    /** 以整行宽度加入，并留出 topMarginDp 的上边距。 */
    public static void add(LinearLayout parent, View child, int topMarginDp) {
        // The full-width parameters replace any layout parameters the child already carries.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The margin is converted using the parent's context.
        params.topMargin = dp(parent.getContext(), topMarginDp);
        parent.addView(child, params);
    }

    public static TextView title(Context context, String text) {
        TextView view = text(context, text, 26, INK);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    public static TextView section(Context context, String text) {
        TextView view = text(context, text, 18, INK);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    public static TextView subtitle(Context context, String text) {
        return text(context, text, 13, MUTED);
    }

    public static TextView text(Context context, String text, int sizeSp, int color) {
        TextView view = new TextView(context);
        view.setText(text);
        // setTextSize with a plain number is interpreted as sp.
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        // Adds no fixed extra space and stretches lines by a factor of 1.15.
        view.setLineSpacing(0, 1.15f);
        return view;
    }

    public static TextView badge(Context context, String text, int textColor, int backgroundColor) {
        TextView view = text(context, text, 12, textColor);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setPadding(dp(context, 10), dp(context, 4), dp(context, 10), dp(context, 4));
        view.setBackground(rounded(context, backgroundColor, 0, 12));
        // 徽标按文字宽度显示，不随父布局拉满。
        view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return view;
    }

    public static EditText input(Context context, String hint) {
        EditText view = new EditText(context);
        view.setHint(hint);
        view.setTextSize(15);
        view.setTextColor(INK);
        view.setHintTextColor(MUTED);
        view.setPadding(dp(context, 14), dp(context, 12), dp(context, 14), dp(context, 12));
        // The input gets a PANEL fill with a 1 dp MUTED border and a 12 dp radius.
        view.setBackground(rounded(context, PANEL, MUTED, 12));
        return view;
    }

    public static Button button(Context context, String text, int backgroundColor, int textColor) {
        // Stroke 0 means no border, because rounded skips the stroke when the colour is 0.
        return button(context, text, backgroundColor, textColor, 0);
    }

    public static Button primary(Context context, String text) {
        return button(context, text, TEAL, Color.WHITE);
    }

    public static Button outline(Context context, String text) {
        // The outline style has a transparent fill, TEAL text and a 1 dp TEAL border.
        return button(context, text, Color.TRANSPARENT, TEAL, TEAL);
    }

    /** 图标放在文字前面，并染成文字颜色。 */
    public static Button buttonWithIcon(Context context, String text, int drawableId,
            int backgroundColor, int textColor) {
        Button button = button(context, text, backgroundColor, textColor);
        // Drawables loaded from one resource share state. mutate keeps this tint from changing
        // other uses of the same icon.
        Drawable icon = context.getDrawable(drawableId).mutate();
        icon.setTint(textColor);
        // setCompoundDrawablesRelative uses the drawable's current bounds, so the icon is sized to
        // 18 dp here.
        icon.setBounds(0, 0, dp(context, 18), dp(context, 18));
        // The relative start slot is on the left in left-to-right layouts and on the right in
        // right-to-left ones.
        button.setCompoundDrawablesRelative(icon, null, null, null);
        button.setCompoundDrawablePadding(dp(context, 8));
        return button;
    }

    public static ImageView iconTile(Context context, int drawableId, int tintColor,
            int backgroundColor) {
        ImageView view = new ImageView(context);
        view.setImageResource(drawableId);
        view.setColorFilter(tintColor);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int pad = dp(context, 9);
        view.setPadding(pad, pad, pad, pad);
        view.setBackground(rounded(context, backgroundColor, 0, 12));
        return view;
    }

    private static Button button(Context context, String text, int backgroundColor, int textColor,
            int strokeColor) {
        // 请求进行中页面会禁用按钮，禁用时整体变淡。
        Button button = new Button(context) {
            // Every button from these factories fades to 0.45 alpha while disabled and returns to
            // full opacity when enabled again.
            @Override public void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                setAlpha(enabled ? 1f : 0.45f);
            }
        };
        button.setText(text);
        // Keeps labels exactly as given instead of upper-casing them.
        button.setAllCaps(false);
        button.setTextSize(15);
        button.setTextColor(textColor);
        button.setGravity(Gravity.CENTER);
        // Gives every button a minimum height of 46 dp whatever its text.
        button.setMinHeight(dp(context, 46));
        button.setPadding(dp(context, 14), dp(context, 8), dp(context, 14), dp(context, 8));
        button.setBackground(rounded(context, backgroundColor, strokeColor, 14));
        return button;
    }

    private static GradientDrawable rounded(Context context, int color, int strokeColor,
            int radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(dp(context, radiusDp));
        // A stroke colour of 0 means no border, so fully transparent cannot be requested as a
        // border colour.
        if (strokeColor != 0) shape.setStroke(dp(context, 1), strokeColor);
        return shape;
    }
}
