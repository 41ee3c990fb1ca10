/*
 * Plain stand-in for the iFlytek MSC speech engine (com.iflytek.cloud, not served by any registry
 * here; see SpeechSynthesizer): told once a synthesizer has started, code 0 for success.
 */
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
