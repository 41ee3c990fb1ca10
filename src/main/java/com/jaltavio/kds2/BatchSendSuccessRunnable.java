/*
 * Hands a successful batch send back to the activity, which then records and finishes the sent
 * dish.
 */
package com.jaltavio.kds2;

public class BatchSendSuccessRunnable implements Runnable {
    private final BatchSendThread thread;

    public BatchSendSuccessRunnable(BatchSendThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        thread.activity.dispatchDish(thread.client, thread.dish);
    }
}
