/*
 * Shows a word-card study screen that pulls batches of up to ten cards from the server, filters
 * them by category, reads a card aloud and posts a mastery status for it. onCreate builds the view
 * tree once through content(), then loadCards fills cards and showCard renders the card at index.
 * The next button or a successful mastery save moves index forward. Past the last card, index
 * returns to zero and loadCards(true) requests a new batch that excludes every id in seenCardIds,
 * which only a category chip clears. applyImmersiveMode hides the views in studyChrome and the
 * system bars, then re-renders the card at larger sizes.
 */
package com.galvalor.android;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardStudyActivity extends Activity {
    private SessionManager session;
    private SpeechPlayer speech;
    /**
     * The current batch in server order, cleared and refilled by each successful load; showCard
     * reads it through index.
     */
    private final List<JSONObject> cards = new ArrayList<>();
    private LinearLayout chipHost, cardHost, pageRoot;
    private TextView progress;
    private Button immersiveButton, exitImmersiveButton;
    /**
     * An empty value means every category, and loadCards then sends no category parameter.
     */
    private String category = "";
    private int index;
    /**
     * LinkedHashSet drops duplicate ids and keeps first-seen order, so excludeIds lists each card
     * once. It grows across batches until a chip click clears it.
     */
    private final Set<Long> seenCardIds = new LinkedHashSet<>();
    /**
     * Views hidden in immersive mode; cardHost and the exit button are deliberately absent so the
     * card stays reachable.
     */
    private final List<View> studyChrome = new ArrayList<>();
    private boolean immersive;

    @Override public void onCreate(Bundle b) {
        // content() must run before loadCards, because loadCards writes straight into progress and
        // cardHost.
        super.onCreate(b); Ui.install(this); session = new SessionManager(this); speech = new SpeechPlayer(this); setContentView(content()); loadCards(false);
    }

    private View content() {
        // pageRoot is kept as a field so applyImmersiveMode can change its padding later.
        FrameLayout shell = new FrameLayout(this); ScrollView s = new ScrollView(this); pageRoot = Ui.column(this, 20); LinearLayout root = pageRoot;
        LinearLayout top = Ui.row(this); Button back = Ui.buttonWithIcon(this, "返回", R.drawable.ic_back, Color.WHITE, Ui.TEAL); back.setOnClickListener(v -> finish()); ImageView iconTile = Ui.iconTile(this, R.drawable.ic_cards, Ui.TEAL, Ui.MINT); TextView topTitle = Ui.title(this, "智能词卡");
        top.addView(back, new LinearLayout.LayoutParams(Ui.dp(this,88),LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(Ui.dp(this,40),Ui.dp(this,40)); iconLp.leftMargin = Ui.dp(this,12); top.addView(iconTile,iconLp);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1); titleLp.leftMargin = Ui.dp(this,10); top.addView(topTitle,titleLp);
        root.addView(top); studyChrome.add(top);
        immersiveButton = Ui.buttonWithIcon(this, "进入全屏沉浸学习", R.drawable.ic_spark, Ui.TEAL, Color.WHITE); immersiveButton.setOnClickListener(v -> applyImmersiveMode(!immersive)); Ui.add(root,immersiveButton,12); studyChrome.add(immersiveButton);
        TextView t = Ui.subtitle(this, "词卡、掌握状态与复习记录均从服务端同步"); Ui.add(root,t,5); studyChrome.add(t);
        // renderChips runs only after chipHost is assigned; its null guard covers any earlier
        // call.
        HorizontalScrollView hs = new HorizontalScrollView(this); hs.setHorizontalScrollBarEnabled(false); chipHost = Ui.row(this); renderChips(); hs.addView(chipHost); Ui.add(root,hs,16); studyChrome.add(hs);
        progress = Ui.text(this,"正在从服务端获取词卡...",13,Ui.MUTED); Ui.add(root,progress,12); studyChrome.add(progress);
        cardHost = new LinearLayout(this); cardHost.setOrientation(LinearLayout.VERTICAL); Ui.add(root,cardHost,10); s.addView(root);
        shell.addView(s,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        // The exit button sits on the FrameLayout shell above the scroll view, not inside
        // pageRoot, so it stays pinned at the top end while the rest of the header is hidden.
        exitImmersiveButton = Ui.outline(this,"退出"); exitImmersiveButton.setTextSize(11); exitImmersiveButton.setContentDescription("退出全屏沉浸学习"); exitImmersiveButton.setVisibility(View.GONE); exitImmersiveButton.setAlpha(.78f); exitImmersiveButton.setOnClickListener(v -> applyImmersiveMode(false));
        FrameLayout.LayoutParams exitLp = new FrameLayout.LayoutParams(Ui.dp(this,58),Ui.dp(this,38),Gravity.TOP | Gravity.END); exitLp.topMargin = Ui.dp(this,10); exitLp.rightMargin = Ui.dp(this,10); shell.addView(exitImmersiveButton, exitLp);
        return shell;
    }

    private void applyImmersiveMode(boolean enabled) {
        immersive = enabled;
        immersiveButton.setText(enabled ? "退出全屏沉浸学习" : "进入全屏沉浸学习");
        for (View v : studyChrome) v.setVisibility(enabled ? View.GONE : View.VISIBLE);
        exitImmersiveButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        // Padding shrinks from 20dp to 6dp so the immersive card can use nearly the whole screen.
        int pad = Ui.dp(this, enabled ? 6 : 20);
        pageRoot.setPadding(pad,pad,pad,pad);
        // API 30 and above use WindowInsetsController; older versions fall back to the system UI
        // visibility flags on the decor view.
        if (Build.VERSION.SDK_INT >= 30) {
            android.view.WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                if (enabled) {
                    controller.hide(android.view.WindowInsets.Type.statusBars() | android.view.WindowInsets.Type.navigationBars());
                    // Hidden bars come back briefly when the user swipes from an edge.
                    controller.setSystemBarsBehavior(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                } else {
                    controller.show(android.view.WindowInsets.Type.statusBars() | android.view.WindowInsets.Type.navigationBars());
                }
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(enabled ? (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) : View.SYSTEM_UI_FLAG_VISIBLE);
        }
        // Re-rendering switches font sizes and minimum height. It is skipped with no batch, since
        // showCard takes index modulo cards.size(), which would divide by zero.
        if (!cards.isEmpty()) showCard();
    }

    @Override public void onBackPressed() {
        // Back leaves immersive mode first, and only a second press closes the activity.
        if (immersive) {
            applyImmersiveMode(false);
            return;
        }
        super.onBackPressed();
    }

    private void addChip(LinearLayout h, String name, String value) {
        // The chip whose value equals the current category is drawn with inverted colours to mark
        // it as selected.
        Button c = Ui.button(this, name, value.equals(category) ? Ui.TEAL : Color.WHITE, value.equals(category) ? Color.WHITE : Ui.TEAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT); lp.rightMargin = Ui.dp(this,8); h.addView(c,lp);
        // Changing category resets position and exclusions, redraws the chips so the highlight
        // moves, and loads a fresh first batch.
        c.setOnClickListener(v -> { category = value; index=0; seenCardIds.clear(); renderChips(); loadCards(false); });
    }

    private void renderChips() {
        if (chipHost == null) return;
        chipHost.removeAllViews();
        addChip(chipHost,"全部",""); addChip(chipHost,"日常","daily"); addChip(chipHost,"商务","business"); addChip(chipHost,"旅行","travel"); addChip(chipHost,"科技","tech");
    }

    /**
     * rotate is true when fetching the batch after the last card; it changes the loading text and
     * enables exclusion. Example: category "travel", rotate, seen ids 3 and 7 gives
     * "cards?page=1&pageSize=10&category=travel&excludeIds=3,7".
     */
    private void loadCards(boolean rotate) {
        progress.setText("正在获取服务端词卡..."); showLoadingState(rotate);
        StringBuilder path = new StringBuilder("cards?page=1&pageSize=10");
        if (!category.isEmpty()) path.append("&category=").append(category);
        if (rotate && !seenCardIds.isEmpty()) path.append("&excludeIds=").append(joinSeenIds());
        ApiClient.request(this,"GET",path.toString(),null,session.token(),new ApiClient.Callback(){public void onSuccess(JSONObject d){
            // A missing "list" yields an empty batch, and entries that are not objects are
            // skipped.
            cards.clear(); JSONArray a=d.optJSONArray("list"); for(int i=0;a!=null&&i<a.length();i++){JSONObject c=a.optJSONObject(i); if(c!=null) cards.add(c);}
            // An empty batch shows the empty panel and leaves seenCardIds and index as they were.
            if(cards.isEmpty()){progress.setText("当前分类暂无词卡，换一个分类试试");showEmptyState();return;}
            // The id comes from "cardId", falling back to "id", and is 0 if neither exists;
            // joinSeenIds drops such zeros.
            for(JSONObject c:cards) seenCardIds.add(c.optLong("cardId",c.optLong("id")));
            showCard();
        }public void onError(String m){progress.setText("词卡加载失败，请检查服务器地址后重试");cardHost.removeAllViews();addRetry();toast(m);}});
    }

    private void showLoadingState(boolean rotate) {
        // In immersive mode the loading panel is stretched to the screen height minus 24dp,
        // matching the card's size there.
        cardHost.removeAllViews(); LinearLayout loading = Ui.softCard(this, Ui.MINT); loading.setGravity(Gravity.CENTER); if(immersive) loading.setMinimumHeight(getResources().getDisplayMetrics().heightPixels-Ui.dp(this,24));
        ImageView icon = Ui.iconTile(this,R.drawable.ic_cards,Ui.TEAL,Ui.MINT); loading.addView(icon,new LinearLayout.LayoutParams(Ui.dp(this,52),Ui.dp(this,52))); TextView t=Ui.text(this,rotate?"正在准备下一批词卡":"正在整理今日词卡",16,Ui.INK); t.setGravity(Gravity.CENTER); Ui.add(loading,t,12);
        // The panel fades in over 180ms from fully transparent.
        TextView sub=Ui.subtitle(this,"稍等片刻"); sub.setGravity(Gravity.CENTER); Ui.add(loading,sub,4); cardHost.addView(loading); loading.setAlpha(0); loading.animate().alpha(1f).setDuration(180).start();
    }

    private void showEmptyState() {
        cardHost.removeAllViews(); LinearLayout empty=Ui.softCard(this,Ui.BLUE_SOFT); empty.setGravity(Gravity.CENTER); ImageView icon=Ui.iconTile(this,R.drawable.ic_cards,Ui.BLUE,Ui.BLUE_SOFT); empty.addView(icon,new LinearLayout.LayoutParams(Ui.dp(this,48),Ui.dp(this,48))); TextView title=Ui.text(this,"当前分类暂无词卡",15,Ui.INK); title.setGravity(Gravity.CENTER); Ui.add(empty,title,10); cardHost.addView(empty);
    }

    private String joinSeenIds() {
        StringBuilder ids = new StringBuilder();
        for (Long id: seenCardIds) {
            // Null and non-positive ids are left out, and commas go only between kept ids: {0, 5,
            // 9} becomes "5,9".
            if (id == null || id <= 0) continue;
            if (ids.length() > 0) ids.append(',');
            ids.append(id);
        }
        return ids.toString();
    }

    /**
     * Retry reloads without rotation, so no ids are excluded and the first-batch loading text is
     * shown.
     */
    private void addRetry(){Button b=Ui.primary(this,"重新加载");b.setOnClickListener(v->loadCards(false));cardHost.addView(b);}

    private void showCard() {
        // Progress is one-based, so index 2 in a batch of 10 reads "3 / 10".
        cardHost.removeAllViews(); JSONObject c = cards.get(index % cards.size()); progress.setText("本批进度  "+(index+1)+" / "+cards.size()+"  ·  每批 10 张，完成后可换一批");
        LinearLayout card = Ui.softCard(this, Ui.MINT); if(immersive){int h=getResources().getDisplayMetrics().heightPixels;card.setMinimumHeight(h-Ui.dp(this,24));card.setGravity(Gravity.CENTER_VERTICAL);card.setPadding(Ui.dp(this,28),Ui.dp(this,30),Ui.dp(this,28),Ui.dp(this,30));}
        // The badge prefers a server-sent "masteryLabel" and otherwise maps "masteryStatus"
        // through masteryLabel.
        LinearLayout top = Ui.row(this); TextView m = Ui.badge(this,c.optString("masteryLabel",masteryLabel(c.optString("masteryStatus"))),Ui.TEAL,Color.WHITE); top.addView(m); TextView batch=Ui.badge(this,"智能复习批次",Ui.MUTED,Color.WHITE); LinearLayout.LayoutParams bl=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT); bl.leftMargin=Ui.dp(this,8); top.addView(batch,bl); card.addView(top);
        // Immersive mode enlarges every text, for example the word goes from 31 to 43.
        TextView word=Ui.text(this,c.optString("word"),immersive?43:31,Ui.INK); word.setGravity(Gravity.CENTER_HORIZONTAL); word.setTypeface(Typeface.create("sans-serif",Typeface.BOLD)); TextView ph=Ui.text(this,c.optString("phonetic",""),immersive?19:15,Ui.TEAL); ph.setGravity(Gravity.CENTER_HORIZONTAL); TextView mean=Ui.text(this,c.optString("meaning","结合语境理解"),immersive?25:19,Ui.INK); mean.setGravity(Gravity.CENTER_HORIZONTAL); TextView ex=Ui.text(this,c.optString("example",""),immersive?18:14,Ui.MUTED);
        // The example heading and text appear only when "example" is non-empty without trimming,
        // while the listen button below checks the trimmed value.
        card.addView(word); Ui.add(card,ph,7); Ui.add(card,mean,16); if(!c.optString("example").isEmpty()){Ui.add(card,Ui.subtitle(this,"例句"),18); Ui.add(card,ex,5);} Ui.add(card,Ui.subtitle(this,"学习提示 · "+c.optString("tips","结合例句造一个自己的句子。")),15); cardHost.addView(card);
        LinearLayout audio = Ui.row(this); Button listenWord = Ui.buttonWithIcon(this, "朗读单词", R.drawable.ic_speaker, Color.WHITE, Ui.TEAL); Button listenExample = Ui.buttonWithIcon(this, "朗读例句", R.drawable.ic_speaker, Color.WHITE, Ui.TEAL);
        audio.addView(listenWord,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1)); LinearLayout.LayoutParams exampleLp = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1); exampleLp.leftMargin=Ui.dp(this,8); audio.addView(listenExample,exampleLp); Ui.add(cardHost,audio,12);
        // A toast appears only when speak reports true.
        listenWord.setOnClickListener(v -> { if(speech.speak(c.optString("word"))) toast("正在朗读单词"); });
        listenExample.setEnabled(!c.optString("example").trim().isEmpty()); listenExample.setOnClickListener(v -> { if(speech.speak(c.optString("example"))) toast("正在朗读例句"); });

        LinearLayout actions=Ui.row(this); actions.setGravity(Gravity.CENTER); Button review=Ui.button(this,"不熟悉",Ui.AMBER_SOFT,Ui.AMBER); Button familiar=Ui.button(this,"熟悉",Ui.BLUE_SOFT,Ui.BLUE); Button mastered=Ui.button(this,"已掌握",Ui.TEAL,Color.WHITE); addAction(actions,review); addAction(actions,familiar); addAction(actions,mastered); Ui.add(cardHost,actions,13);
        // Each handler captures this card's object, so the saved status applies to the card shown
        // when it was built.
        review.setOnClickListener(v->saveMastery(c,"needReview")); familiar.setOnClickListener(v->saveMastery(c,"familiar")); mastered.setOnClickListener(v->saveMastery(c,"mastered"));
        // On the last card the label changes and a tap resets index to zero, then requests the
        // next batch with seen ids excluded.
        Button next=Ui.buttonWithIcon(this,index+1>=cards.size()?"换一批词卡":"下一张",R.drawable.ic_arrow,Color.WHITE,Ui.TEAL); next.setOnClickListener(v->{if(index+1>=cards.size()){index=0;loadCards(true);return;} index++;showCard();}); Ui.add(cardHost,next,10);
        // The new card area slides up 8dp while fading in over 180ms.
        cardHost.setAlpha(0); cardHost.setTranslationY(Ui.dp(this,8)); cardHost.animate().alpha(1).translationY(0).setDuration(180).start();
    }

    private void addAction(LinearLayout h, Button b) { LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1); lp.rightMargin=Ui.dp(this,6); h.addView(b,lp); }
    private void saveMastery(JSONObject c, String status) {
        // The id uses the same cardId or id fallback as loadCards. On success a short hint names
        // the status and the screen advances like the next button. On error the card stays, and a
        // JSON failure while building the body shows a fixed message.
        long id=c.optLong("cardId",c.optLong("id")); try { JSONObject body=new JSONObject().put("status",status); ApiClient.request(this,"POST","cards/"+id+"/mastery",body,session.token(),new ApiClient.Callback(){public void onSuccess(JSONObject d){String label="needReview".equals(status)?"已加入优先复习":"familiar".equals(status)?"已标记为熟悉":"mastered".equals(status)?"已标记为掌握":"学习状态已保存"; quietHint(label); int n=index+1; if(n>=cards.size()){index=0;loadCards(true);}else{index=n;showCard();}}public void onError(String m){toast(m);}});}catch(Exception e){toast("学习状态保存失败");}
    }
    private void toast(String s){Toast.makeText(this,s,Toast.LENGTH_LONG).show();}
    private void quietHint(String s){Toast.makeText(this,s,Toast.LENGTH_SHORT).show();}
    /**
     * Any unknown or empty status, including a card never rated, maps to the new-word label.
     */
    private String masteryLabel(String status){if("needReview".equals(status))return"优先复习";if("familiar".equals(status))return"已熟悉";if("mastered".equals(status))return"已掌握";return"新词待学";}

    /**
     * The speech player is released before the activity is torn down; the null check skips it if
     * it was never assigned.
     */
    @Override protected void onDestroy(){if(speech != null) speech.release();super.onDestroy();}
}
