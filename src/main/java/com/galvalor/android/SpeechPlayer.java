/*
 * Reads English text aloud through the platform TextToSpeech engine. speak keeps only the latest
 * text in pending: if the engine is ready it plays at once, otherwise onInit plays it once setup
 * finishes. onInit sets a US or generic English language, audio attributes, an error listener and
 * the highest-scoring local English voice. Any setup failure sets initFailed, so later speak calls
 * only show a message. release stops and shuts down the engine, after which this instance cannot
 * speak again.
 */
package com.galvalor.android;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.widget.Toast;

import java.util.Locale;
import java.util.Set;

/**
 * 显式绑定应用 Context，避免 Activity 销毁后 TTS 仍引用界面对象。
 * 优先选择本机高质量英文 voice；引擎不可用时向用户提示。
 */
final class SpeechPlayer implements TextToSpeech.OnInitListener {
    private final Context context;
    private final TextToSpeech engine;
    /**
     * Set only in onInit; before then, speak only stores the text.
     */
    private boolean ready;
    private boolean initFailed;
    /**
     * Holds a single text, so a newer speak call replaces one that has not played yet.
     */
    private String pending;

    SpeechPlayer(Context context) {
        this.context = context.getApplicationContext();
        engine = new TextToSpeech(this.context, this);
    }

    boolean speak(String value) {
        // Example: "  Hello \n  world " becomes "Hello world". Null or whitespace-only input
        // returns false.
        String text = value == null ? "" : value.replaceAll("\\s+", " ").trim();
        if (text.isEmpty()) return false;
        if (initFailed) {
            notifyUser("暂时无法朗读，请启用系统文字转语音服务并安装英文语音包。");
            return false;
        }
        pending = text;
        if (ready) playPending();
        // true means the text was accepted, even when playback waits for initialization.
        return true;
    }

    void stop() {
        pending = null;
        if (ready) engine.stop();
    }

    @Override public void onInit(int status) {
        ready = status == TextToSpeech.SUCCESS;
        if (!ready) {
            initFailed = true;
            notifyUser("系统语音引擎不可用，请在系统设置中安装或启用文字转语音服务。");
            return;
        }

        int language = engine.setLanguage(Locale.US);
        if (language == TextToSpeech.LANG_MISSING_DATA || language == TextToSpeech.LANG_NOT_SUPPORTED) {
            // Falls back from US English to plain English when US data is missing or unsupported.
            language = engine.setLanguage(Locale.ENGLISH);
        }
        if (language == TextToSpeech.LANG_MISSING_DATA || language == TextToSpeech.LANG_NOT_SUPPORTED) {
            ready = false;
            initFailed = true;
            notifyUser("缺少英文语音数据，请在系统文字转语音设置中下载英语语音包。");
            return;
        }

        engine.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        engine.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String utteranceId) { }
            @Override public void onDone(String utteranceId) { }

            @Override public void onError(String utteranceId) {
                // Playback errors only show a message; nothing is retried.
                notifyUser("语音播放失败，请检查媒体音量和语音引擎设置。");
            }

            @Override public void onError(String utteranceId, int errorCode) {
                onError(utteranceId);
            }
        });
        selectBestEnglishVoice();
        // 1.0 is the engine's normal rate, so speech comes out slightly slower.
        engine.setSpeechRate(0.91f);
        engine.setPitch(1.0f);
        // Plays anything requested before initialization finished.
        playPending();
    }

    private void selectBestEnglishVoice() {
        Set<Voice> voices = engine.getVoices();
        if (voices == null || voices.isEmpty()) return;
        Voice best = null;
        for (Voice voice : voices) {
            Locale locale = voice.getLocale();
            if (locale == null || !"en".equalsIgnoreCase(locale.getLanguage())) continue;
            if (voice.isNetworkConnectionRequired()) continue;
            // Voices that need a network connection are skipped. Because the comparison is strict,
            // ties keep the first voice seen.
            if (best == null || voiceScore(voice) > voiceScore(best)) best = voice;
        }
        if (best != null) engine.setVoice(best);
    }

    private int voiceScore(Voice voice) {
        // Example: quality 400 scores 4000, plus 500 for being local, 600 for a name containing
        // "neural" and 40 for a US locale, 5140 in total.
        int score = voice.getQuality() * 10;
        if (!voice.isNetworkConnectionRequired()) score += 500;
        Set<String> features = voice.getFeatures();
        if (features != null && features.contains("networkTts")) score += 80;
        String name = voice.getName() == null ? "" : voice.getName().toLowerCase(Locale.ROOT);
        if (name.contains("neural") || name.contains("natural") || name.contains("wavenet")) score += 600;
        if (name.contains("enhanced") || name.contains("premium") || name.contains("high")) score += 260;
        // getLocale is not null here, since selectBestEnglishVoice already dropped voices without
        // a locale.
        if ("US".equalsIgnoreCase(voice.getLocale().getCountry())) score += 40;
        return score;
    }

    private void playPending() {
        if (pending == null || pending.isEmpty()) return;
        String text = pending;
        // pending is cleared before speaking, so a later onInit or playPending call does not
        // replay the same text.
        pending = null;
        // Together with QUEUE_FLUSH this cuts off any current utterance, and each call gets its
        // own id from System.nanoTime.
        engine.stop();
        if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, "galvalor-" + System.nanoTime())
                == TextToSpeech.ERROR) {
            notifyUser("无法开始朗读，请检查媒体音量或重启语音引擎。");
        }
    }

    private void notifyUser(String message) {
        // Posted to the main looper because engine callbacks may arrive on other threads, and a
        // Toast must be shown from a looper thread.
        new Handler(Looper.getMainLooper()).post(() ->
                Toast.makeText(context, message, Toast.LENGTH_LONG).show());
    }

    void release() {
        pending = null;
        engine.stop();
        engine.shutdown();
    }
}
