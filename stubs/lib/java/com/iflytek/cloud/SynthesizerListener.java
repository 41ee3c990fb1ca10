/*
 * Plain stand-in for the iFlytek MSC speech engine (com.iflytek.cloud, not served by any registry
 * here; see SpeechSynthesizer): the callbacks of a synthesis session. onEvent carries event 20001
 * (Bundle "session_id") at the start and, with the parameter tts_data_notify=1, event 21001 (Bundle
 * "buffer": the PCM bytes just made) for each piece.
 */
package com.iflytek.cloud;

import android.os.Bundle;

public interface SynthesizerListener {
    void onSpeakBegin();

    void onSpeakPaused();

    void onSpeakResumed();

    void onBufferProgress(int percent, int beginPos, int endPos, String info);

    void onSpeakProgress(int percent, int beginPos, int endPos);

    void onCompleted(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
