/*
 * Shows a long Toast on the activity carried by a BatchSendThread whose batch send failed.
 */
package com.jaltavio.kds2;

import android.widget.Toast;

public class BatchSendFailRunnable implements Runnable {
    private final BatchSendThread thread;

    public BatchSendFailRunnable(BatchSendThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        Toast.makeText(thread.activity, "送单失败，请检查网络！", Toast.LENGTH_LONG).show();
    }
}
