/*
 * Plain stand-in for the iFlytek MSC speech engine (com.iflytek.cloud, not served by any registry
 * here; see SpeechSynthesizer): the engine's start-up with "key=value,..." parameters. Without an
 * appid no utility is made, and then no synthesizer either. The proxy parameters are kept but
 * unused: this engine makes its sound on the device.
 */
package com.iflytek.cloud;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class SpeechUtility {
    private static SpeechUtility utility;

    private final Context context;
    private final Map<String, String> params;

    private SpeechUtility(Context context, Map<String, String> params) {
        this.context = context;
        this.params = params;
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        Map<String, String> map = new HashMap<>();
        for (String pair : params == null ? new String[0] : params.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        String appid = map.get("appid");
        if (appid == null || appid.isEmpty()) return null;
        utility = new SpeechUtility(context.getApplicationContext(), map);
        return utility;
    }

    static synchronized SpeechUtility getUtility() {
        return utility;
    }
}
