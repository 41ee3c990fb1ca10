/*
 * Runs the long-click callback stored on a LongPressTouchListener and passes it that listener's
 * view; a null callback does nothing.
 */
package com.jaltavio.util;

import android.view.View;

class LongPressRunnable implements Runnable {

    private final LongPressTouchListener touchListener;

    LongPressRunnable(LongPressTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public void run() {
        //执行自己的长按逻辑
        View.OnLongClickListener listener = touchListener.listener;
        if (listener != null) {
            listener.onLongClick(touchListener.view);
        }
    }
}
