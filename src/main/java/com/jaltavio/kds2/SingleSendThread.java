/*
 * Sends one JSON string on a background thread through the shared SocketClient. It then posts
 * either dispatchDish or a failure toast to the UI thread.
 */
package com.jaltavio.kds2;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.KClient;

import app.support.SocketClient;

/**
 * 单个发送子线程
 */
class SingleSendThread extends Thread {
    final KdsBillActivity activity;
    final String json;
    final KClient client;
    final Dish dish;

    public SingleSendThread(KdsBillActivity activity, String json, KClient c, Dish dish) {
        this.activity = activity;
        this.json = json;
        this.client = c;
        this.dish = dish;
    }

    public void run() {
        // The result of send alone picks the runnable. Both runnables run on the UI thread because
        // they touch views.
        if (SocketClient.getInstance().send(json))
            activity.runOnUiThread(new SingleSendSuccessRunnable(this));
        else
            activity.runOnUiThread(new SingleSendFailRunnable(this));

    }
}
