/*
 * Plain stand-in for the iFlytek MSC speech engine (com.iflytek.cloud, not served by any registry
 * here; see SpeechSynthesizer): why a synthesis failed. The codes are this stand-in's own.
 */
package com.iflytek.cloud;

public class SpeechError {
    private final int errorCode;
    private final String description;

    public SpeechError(int errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }

    public String getPlainDescription(boolean withCode) {
        return withCode ? description + " (错误码:" + errorCode + ")" : description;
    }
}
