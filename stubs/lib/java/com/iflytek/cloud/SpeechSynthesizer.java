/*
 * Plain stand-in for the iFlytek MSC speech engine (com.iflytek.cloud, not served by any registry
 * here): a cloud text-to-speech engine is not rebuilt. This synthesizer takes the parameters that
 * TtsManager sets and "synthesizes" a text into a raw 16 kHz 16-bit mono PCM file whose length
 * follows the text: per character a sine tone (letters and digits) or silence (anything else), as
 * long as the speed asks, as high as the pitch asks, as loud as the volume asks. On its own thread
 * it calls the listener on the main looper in the engine's order: onEvent 20001 (session id), per
 * character onEvent 21001 (the PCM piece, with tts_data_notify=1) and onBufferProgress, then, once
 * the whole file is in place, onCompleted (null, or the SpeechError of a failed write).
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SpeechSynthesizer {
    private static final int SAMPLE_RATE = 16000;
    private static final int ERROR_INVALID_PARAM = 1;
    private static final int ERROR_WRITE = 2;
    private static final int ERROR_DESTROYED = 3;

    private final Map<String, String> params = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Session session;
    private boolean destroyed;

    /** One synthesis; stopped sessions call back no more. */
    private static class Session {
        volatile boolean cancelled;
    }

    private SpeechSynthesizer() {
    }

    /** Null until SpeechUtility.createUtility has run; else a synthesizer that reports onInit(0). */
    public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        if (SpeechUtility.getUtility() == null) return null;
        SpeechSynthesizer synthesizer = new SpeechSynthesizer();
        if (listener != null) synthesizer.main.post(() -> listener.onInit(0));
        return synthesizer;
    }

    /** "params" with null clears every parameter; a null value clears one. */
    public synchronized boolean setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            params.clear();
        } else if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
        return true;
    }

    private int intParam(String key, int def) {
        try {
            return Math.max(0, Math.min(100, Integer.parseInt(params.get(key))));
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** Starts synthesizing text into the file uri; 0 when started, else an error code. */
    public synchronized int synthesizeToUri(String text, String uri, SynthesizerListener listener) {
        if (destroyed) return ERROR_DESTROYED;
        if (text == null || text.isEmpty() || uri == null || uri.isEmpty() || listener == null) {
            return ERROR_INVALID_PARAM;
        }
        stopSpeaking();
        Session s = new Session();
        session = s;
        int speed = intParam("speed", 50);
        int pitch = intParam("pitch", 50);
        int volume = intParam("volume", 50);
        boolean notifyData = "1".equals(params.get("tts_data_notify"));
        new Thread(() -> synthesize(s, text, new File(uri), speed, pitch, volume, notifyData, listener),
                "tts-synthesize").start();
        return 0;
    }

    private void post(Session s, Runnable callback) {
        main.post(() -> {
            if (!s.cancelled) callback.run();
        });
    }

    private void synthesize(Session s, String text, File file, int speed, int pitch, int volume,
                            boolean notifyData, SynthesizerListener listener) {
        Bundle begin = new Bundle();
        begin.putString("session_id", UUID.randomUUID().toString());
        post(s, () -> listener.onEvent(20001, 0, 0, begin));
        // speed 0..100: 400 ms .. 100 ms a character; pitch 0..100: 200 .. 600 Hz
        int samples = SAMPLE_RATE * (400 - 3 * speed) / 1000;
        double freq = 200 + 4 * pitch;
        double amplitude = 32767 * 0.8 * volume / 100;
        int[] chars = text.codePoints().toArray();
        File part = new File(file.getPath() + ".part");
        File dir = file.getAbsoluteFile().getParentFile();
        SpeechError error = null;
        try {
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
            try (FileOutputStream out = new FileOutputStream(part)) {
                for (int i = 0; i < chars.length && !s.cancelled; i++) {
                    boolean voiced = Character.isLetterOrDigit(chars[i]);
                    byte[] pcm = new byte[samples * 2];
                    for (int n = 0; n < samples * 4 / 5 && voiced; n++) {
                        short v = (short) (amplitude * Math.sin(2 * Math.PI * freq * n / SAMPLE_RATE));
                        pcm[2 * n] = (byte) v;
                        pcm[2 * n + 1] = (byte) (v >> 8);
                    }
                    out.write(pcm);
                    int done = i + 1;
                    if (notifyData) {
                        Bundle data = new Bundle();
                        data.putByteArray("buffer", pcm);
                        post(s, () -> listener.onEvent(21001, 0, 0, data));
                    }
                    post(s, () -> listener.onBufferProgress(done * 100 / chars.length, 0, done, null));
                }
            }
            if (s.cancelled) {
                part.delete();
                return;
            }
            if (!part.renameTo(file)) throw new IOException("cannot write " + file);
        } catch (IOException e) {
            part.delete();
            error = new SpeechError(ERROR_WRITE, "合成音频写入失败: " + e.getMessage());
        }
        SpeechError result = error;
        post(s, () -> listener.onCompleted(result));
    }

    /** Stops the running synthesis: its file is not written and its listener hears no more. */
    public synchronized void stopSpeaking() {
        if (session != null) session.cancelled = true;
        session = null;
    }

    public synchronized boolean destroy() {
        stopSpeaking();
        destroyed = true;
        return true;
    }
}
