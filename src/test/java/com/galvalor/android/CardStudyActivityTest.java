/*
 * Robolectric tests for the card study screen. Before each test, a new user "kim" is registered
 * and logged in, and the screen is opened once the first card shows. The tests cover category
 * chips, the batch progress counter, mastery marks that the server stores, loading a new batch,
 * and reading words and examples aloud through Robolectric's ShadowTextToSpeech.
 */
package com.galvalor.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

public class CardStudyActivityTest extends ScreenTest {
    private Activity cards;

    @Before public void openCards() throws Exception {
        session.save(register("kim", "小金"), "kim", "", "小金");
        cards = open(CardStudyActivity.class);
        await(() -> texts(cards).contains("breakfast"));
    }

    private void awaitCard(String word, String progress) {
        // The trailing newline ties the match to the end of a text. The progress text must show
        // both the position and the batch size.
        await(() -> texts(cards).contains(word + "\n")
                && texts(cards).contains("本批进度  " + progress + "  ·"));
    }

    @Test public void categoryChipsAndNextCard() {
        awaitCard("breakfast", "1 / 10");
        click(cards, "下一张");
        awaitCard("umbrella", "2 / 10");
        // Choosing the 商务 chip restarts at the first card of a 5-card batch.
        click(cards, "商务");
        awaitCard("meeting", "1 / 5");
        click(cards, "全部");
        awaitCard("breakfast", "1 / 10");
    }

    @Test public void masteryIsSavedAndTheNextBatchExcludesSeenCards() throws Exception {
        click(cards, "已掌握");
        await(() -> toast().equals("已标记为掌握"));
        awaitCard("umbrella", "2 / 10");
        click(cards, "不熟悉");
        await(() -> toast().equals("已加入优先复习"));
        // Asks the server directly for the first two cards to confirm that both marks were stored.
        JSONObject first = call("GET", "cards?page=1&pageSize=2", null, session.token());
        assertEquals("mastered", first.getJSONArray("list").getJSONObject(0).getString("masteryStatus"));
        assertEquals("needReview", first.getJSONArray("list").getJSONObject(1).getString("masteryStatus"));

        // Marking advanced to card 3, and this loop makes seven clicks, i from 2 to 8, reaching
        // card 10.
        for (int i = 2; i < 9; i++) click(cards, "下一张");
        awaitCard("budget", "10 / 10");
        click(cards, "换一批词卡");
        // The new batch starts with a card not seen in the first one.
        awaitCard("passport", "1 / 10");
    }

    @Test public void readsTheWordAloud() {
        // the device's speech engine has US English and finishes starting
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Simulates the speech engine finishing its start-up, which the screen waits for before it
        // can speak.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        click(cards, "朗读单词");
        assertEquals("breakfast", tts.getLastSpokenText());
        assertEquals("正在朗读单词", toast());
        click(cards, "朗读例句");
        assertEquals("I have breakfast at seven.", tts.getLastSpokenText());
    }
}
