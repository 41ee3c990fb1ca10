/*
 * Hands a successful single send back to the activity, which then records and finishes that dish.
 */
package com.jaltavio.kds2;

public class SingleSendSuccessRunnable implements Runnable {
    private final SingleSendThread thread;

    public SingleSendSuccessRunnable(SingleSendThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        thread.activity.dispatchDish(thread.client, thread.dish);
    }
}
