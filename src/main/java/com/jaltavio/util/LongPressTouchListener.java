/*
 * Turns raw touch events into a long press. A press schedules the callback after a delay, and the
 * callback is removed before it runs if the finger moves more than 50 pixels on either axis,
 * lifts, or the gesture is cancelled. Every event is consumed, so the view gets none of its own
 * clicks or long clicks.
 */
package com.jaltavio.util;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/***
 * touch事件解决 长按事件或者点击事件滑动后取消
 */
class LongPressTouchListener implements View.OnTouchListener  {

    //移动误差
    private int touchSlop = 50;
    //按住的当前位置
    private int downX, downY;
    //延迟时间 完成长按操作
    private final long delayMillis;

    //异步操作
    private final Handler handler;

    final View.OnLongClickListener listener;

    final View view;

    private Runnable longPressRunnable;

    public LongPressTouchListener(Handler handler,long delayMillis,View.OnLongClickListener listener,View view) {
        this.handler = handler;
        this.delayMillis = delayMillis;
        this.listener = listener;
        this.view = view;

        // One runnable per listener, so removeCallbacks on it cancels exactly what postDelayed
        // scheduled.
        this.longPressRunnable = new LongPressRunnable(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //清除之前的长按操作
                handler.removeCallbacks(longPressRunnable);
                //记录按住的坐标，为了比对移动距离
                downX = x;
                downY = y;
                //延时，准备去触发长按事件（长按定时结束后开始长按操作）
                handler.postDelayed(longPressRunnable, delayMillis);
                break;

            case MotionEvent.ACTION_MOVE:
                //比对移动坐标，如果超出一定范围取消长按
                if (Math.abs(downX - x) > touchSlop || Math.abs(downY - y) > touchSlop) {
                    handler.removeCallbacks(longPressRunnable);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                //取消长按操作
                handler.removeCallbacks(longPressRunnable);
                break;
        }
        return true;
    }
}
