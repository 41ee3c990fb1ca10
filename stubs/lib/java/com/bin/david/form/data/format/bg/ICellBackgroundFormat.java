/*
 * Stand-in for SmartTable (com.bin.david.form, not served by any registry here): fills the
 * background of a cell and may give its text a colour (0 keeps the font style's colour).
 */
package com.bin.david.form.data.format.bg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public interface ICellBackgroundFormat<T> {
    void drawBackground(Canvas canvas, Rect rect, T t, Paint paint);

    int getTextColor(T t);
}
