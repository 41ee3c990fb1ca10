/*
 * Sends a batch of JSON strings on a background thread through the shared SocketClient, then
 * reports once on the UI thread. Success runs dispatchDish for the parent dish; any failed string
 * shows a toast instead.
 */
package com.jaltavio.kds2;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.KClient;

import app.support.SocketClient;

/**
 * 批量发送子线程
 */
class BatchSendThread extends Thread {
    final KdsBillActivity activity;
    final String[] ss;
    final KClient client;
    final Dish dish;

    public BatchSendThread(KdsBillActivity activity, String[] ss, KClient c, Dish dish) {
        this.activity = activity;
        this.ss = ss;
        this.client = c;
        this.dish = dish;
    }

    public void run() {
        boolean sendSuccess = true;
        // Every string is tried even after a failure, in array order, and one false send is enough
        // to take the failure path.
        for (int i = 0; i < ss.length; i++) {
            if (!SocketClient.getInstance().send(ss[i])) sendSuccess = false;
        }
        if (sendSuccess)
            activity.runOnUiThread(new BatchSendSuccessRunnable(this));
        else
            activity.runOnUiThread(new BatchSendFailRunnable(this));

    }
}
