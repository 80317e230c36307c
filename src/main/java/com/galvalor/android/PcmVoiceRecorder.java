/*
 * Records microphone audio on a background thread into an in-memory buffer until stop() is called.
 * start() sizes and checks the AudioRecord, then the worker copies each read into the shared
 * output stream for as long as the volatile recording flag stays true. stop() clears the flag,
 * stops the device, waits briefly for the worker, releases the device and returns the captured
 * bytes with the elapsed time. Each start is meant to be paired with a stop, which resets every
 * field.
 */
package com.galvalor.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;

/** Captures mono 16 kHz 16-bit PCM audio. */
final class PcmVoiceRecorder {
    /**
     * Holds the raw PCM bytes and the wall-clock time between start and stop; at 16 kHz, 16-bit
     * mono, one second is 32,000 bytes.
     */
    record Result(byte[] pcm, long durationMs) {}
    private static final int SAMPLE_RATE = 16_000;
    private AudioRecord recorder;
    private ByteArrayOutputStream output;
    /**
     * Volatile so the worker thread sees the write made in stop() and leaves its loop.
     */
    private volatile boolean recording;
    private long startedAt;
    private Thread worker;

    void start() throws IllegalStateException {
        int min = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (min <= 0) throw new IllegalStateException("设备不支持 16kHz 单声道录音");
        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION,
                SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(min * 2, 4096));
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release(); recorder = null;
            throw new IllegalStateException("麦克风初始化失败");
        }
        output = new ByteArrayOutputStream();
        recording = true; startedAt = System.currentTimeMillis();
        recorder.startRecording();
        worker = new Thread(() -> {
            byte[] buffer = new byte[2048];
            while (recording) {
                int read = recorder.read(buffer, 0, buffer.length);
                // Reads of zero or negative values, such as error codes, are skipped rather than
                // written.
                if (read > 0) output.write(buffer, 0, read);
            }
        }, "galvalor-pcm-recorder");
        worker.start();
    }

    Result stop() {
        recording = false;
        try { if (recorder != null) recorder.stop(); } catch (Exception ignored) {}
        // Waits at most 500 ms; if the worker has not finished by then, the bytes written so far
        // are still returned.
        try { if (worker != null) worker.join(500); }
        catch (InterruptedException error) { Thread.currentThread().interrupt(); }
        try { if (recorder != null) recorder.release(); } catch (Exception ignored) {}
        byte[] bytes = output == null ? new byte[0] : output.toByteArray();
        // A startedAt of 0 means start never set it, so the duration is 0 rather than the time
        // since the epoch.
        long duration = startedAt == 0 ? 0 : Math.max(0, System.currentTimeMillis() - startedAt);
        recorder = null; worker = null; output = null; startedAt = 0;
        return new Result(bytes, duration);
    }

    boolean isRecording() { return recording; }
}
