package com.jaltavio.util.mqtt;

import com.jaltavio.kds2.vo.Dish;

import java.util.ArrayList;

import com.google.gson.reflect.TypeToken;

class DishListToken extends TypeToken<ArrayList<Dish>> {
    /**
     * This constructor solely used to capture the type
     */
    public DishListToken(KdsMqttClient client) {
        this.client = client;
    }

    public final KdsMqttClient client;
}
