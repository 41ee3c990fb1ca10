/*
 * Shows a long Toast on the activity carried by a SingleSendThread whose send failed.
 */
package com.jaltavio.kds2;

import android.widget.Toast;

public class SingleSendFailRunnable implements Runnable {
    private final SingleSendThread thread;

    public SingleSendFailRunnable(SingleSendThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        Toast.makeText(thread.activity, "送单失败，请检查网络！", Toast.LENGTH_LONG).show();
    }
}
