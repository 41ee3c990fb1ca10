/*
 * Plain stand-in for the iFlytek MSC speech engine (com.iflytek.cloud, not served by any registry
 * here; see SpeechSynthesizer): the engine's start-up with "key=value,..." parameters. Without an
 * appid no utility is made, and then no synthesizer either. The proxy parameters are not needed:
 * this engine makes its sound on the device.
 */
package com.iflytek.cloud;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class SpeechUtility {
    private static SpeechUtility utility;

    private SpeechUtility() {
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        Map<String, String> map = new HashMap<>();
        for (String pair : params == null ? new String[0] : params.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        String appid = map.get("appid");
        if (appid == null || appid.isEmpty()) return null;
        utility = new SpeechUtility();
        return utility;
    }

    static synchronized SpeechUtility getUtility() {
        return utility;
    }
}
