/*
 * Drives the dictionary screen against the local LearningServer after saving one registered
 * account. It submits an English word padded with spaces, then a Chinese meaning, then a word
 * absent from the word list, and each time waits until the expected result text appears among the
 * shown views.
 */
package com.galvalor.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;

public class DictionaryActivityTest extends ScreenTest {

    @Test public void translatesBothWaysAndShowsWhatIsNotFound() throws Exception {
        session.save(register("lee", "小李"), "lee", "", "小李");
        Activity dictionary = open(DictionaryActivity.class);
        type(dictionary, "输入英文或中文", "  Reservation ");
        click(dictionary, "翻译");
        await(() -> texts(dictionary).contains("英译中\n1.  预订\n2.  保留\n例句："));

        type(dictionary, "输入英文或中文", "预订");
        click(dictionary, "翻译");
        await(() -> texts(dictionary).contains("中译英\n1.  reservation\n按词义"));

        type(dictionary, "输入英文或中文", "zebra");
        click(dictionary, "翻译");
        await(() -> texts(dictionary).contains("词库中没有找到相关翻译"));
        // After a not-found answer, the translate button must be usable again.
        assertTrue(view(dictionary, "翻译").isEnabled());
    }
}
