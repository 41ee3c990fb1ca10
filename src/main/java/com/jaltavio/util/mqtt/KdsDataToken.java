package com.jaltavio.util.mqtt;

import com.jaltavio.kds2.vo.KdsData;

import com.google.gson.reflect.TypeToken;

class KdsDataToken extends TypeToken<KdsData> {
    /**
     * This constructor solely used to capture the type
     */
    public KdsDataToken(KdsMqttClient client) {
        this.client = client;
    }

    public final KdsMqttClient client;
}
