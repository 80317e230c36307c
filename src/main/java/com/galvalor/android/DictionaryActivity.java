/*
 * Builds a scrollable translation screen that posts the typed text to the backend's
 * dictionary/translate endpoint with the session token, then rebuilds a result card from the JSON
 * reply. content() assembles the views once in onCreate and keeps the results card in a field, so
 * translate() and its callbacks can replace the card's children. A "query" intent extra prefills
 * the input and starts a translation once the screen is built. Each request disables the translate
 * button until success, an error or a failure to build the request re-enables it.
 */
package com.galvalor.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dictionary page. Translation and direction detection are requested from the backend.
 */
public class DictionaryActivity extends Activity {
    /**
     * Created in onCreate before content() runs, so the token is ready for any translation that a
     * query extra starts.
     */
    private SessionManager session;
    /**
     * Results card shared between content() and the request callbacks; each translate call clears
     * it and shows a status line, which the reply then replaces.
     */
    private LinearLayout results;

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
        Button back = Ui.buttonWithIcon(this, "返回", R.drawable.ic_back,
                Ui.PANEL, Ui.TEAL);
        back.setOnClickListener(view -> finish());
        // The back button has a fixed 88 dp width; the title takes the rest of the row through
        // zero base width and weight 1.
        top.addView(back, new LinearLayout.LayoutParams(Ui.dp(this, 88),
                LinearLayout.LayoutParams.WRAP_CONTENT));
        TextView title = Ui.title(this, "英语词典");
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        titleParams.leftMargin = Ui.dp(this, 12);
        top.addView(title, titleParams);
        root.addView(top);
        Ui.add(root, Ui.subtitle(this, "支持英汉双向翻译，中文可获得最多三种自然英文表达"), 7);

        LinearLayout search = Ui.softCard(this, Ui.BLUE_SOFT);
        EditText input = Ui.input(this, "输入英文或中文");
        input.setMinLines(3);
        input.setGravity(Gravity.TOP);
        Button translate = Ui.buttonWithIcon(this, "翻译", R.drawable.ic_translate, Ui.TEAL,
                android.graphics.Color.WHITE);
        search.addView(input);
        Ui.add(search, translate, 12);
        Ui.add(root, search, 18);

        results = Ui.card(this);
        results.addView(Ui.subtitle(this, "翻译结果会显示在这里"));
        root.addView(results);

        // An optional "query" extra lets another screen open this page with text already filled
        // in; a null or blank value leaves the form empty.
        String initial = getIntent().getStringExtra("query");
        if (initial != null && !initial.isBlank()) {
            input.setText(initial);
            // Posting queues the translation on the UI thread, so it runs after onCreate has
            // finished building and installing the screen.
            input.post(() -> translate(initial, translate));
        }
        translate.setOnClickListener(view ->
                translate(input.getText().toString(), translate));

        scroll.addView(root);
        return scroll;
    }

    /**
     * Blank text is ignored, so tapping the button on an empty field does nothing; otherwise the
     * trimmed text is sent, so "  hello " is posted as "hello".
     */
    private void translate(String text, Button button) {
        if (text.trim().isEmpty()) return;
        // Disabled to prevent overlapping requests; every outcome below enables it again.
        button.setEnabled(false);
        results.removeAllViews();
        results.addView(Ui.subtitle(this, "正在查找自然表达..."));
        try {
            JSONObject body = new JSONObject().put("text", text.trim());
            ApiClient.request(this, "POST", "dictionary/translate", body,
                    session.token(), new ApiClient.Callback() {
                        @Override public void onSuccess(JSONObject data) {
                            button.setEnabled(true);
                            results.removeAllViews();
                            // Only the exact direction value "zh-en" is labelled
                            // Chinese-to-English; any other or missing value shows the
                            // English-to-Chinese badge.
                            results.addView(Ui.badge(DictionaryActivity.this,
                                    "zh-en".equals(data.optString("direction"))
                                            ? "中译英" : "英译中", Ui.TEAL, Ui.MINT));
                            JSONArray list = data.optJSONArray("translations");
                            // A missing translations array skips the loop; entries are numbered
                            // from 1, so three items show as 1., 2. and 3.
                            for (int i = 0; list != null && i < list.length(); i++) {
                                LinearLayout row = Ui.softCard(DictionaryActivity.this, Ui.PANEL);
                                row.addView(Ui.text(DictionaryActivity.this,
                                        (i + 1) + ".  " + list.optString(i), 17, Ui.INK));
                                Ui.add(results, row, 9);
                            }
                            // The note is always appended, so a reply without one adds an empty
                            // subtitle.
                            Ui.add(results, Ui.subtitle(DictionaryActivity.this,
                                    data.optString("note")), 12);
                        }

                        @Override public void onError(String message) {
                            button.setEnabled(true);
                            results.removeAllViews();
                            results.addView(Ui.text(DictionaryActivity.this, message, 14, Ui.RED));
                        }
                    });
        } catch (Exception ignored) {
            // Reached when building the JSON or starting the request throws; the card keeps its
            // searching message and only a toast reports the failure.
            button.setEnabled(true);
            Toast.makeText(this,
                    "翻译请求失败", Toast.LENGTH_SHORT).show();
        }
    }
}
