/*
 * Attaches a timed long-press detector to a view by replacing its touch listener; the given
 * handler runs the long-click callback once delayMillis has passed.
 */
package com.jaltavio.util;

import android.os.Handler;
import android.view.View;

/**
 * 长按事件工具
 * * @强制拦截长按后的所有touch事件有些需要长按松开后再点击
 * * @on长按进行处理使用过程中需要注意在长按过程中松开后的异常点击问题
 */
public class LongClickUtils {

    public static final String TAG = "LongClickUtils";

    public static void bindLongClick(Handler handler,View view,long delayMillis,View.OnLongClickListener longClickListener) {
        //设置触摸监听
        view.setOnTouchListener(new LongPressTouchListener(handler,delayMillis, longClickListener,view));
    }

}
