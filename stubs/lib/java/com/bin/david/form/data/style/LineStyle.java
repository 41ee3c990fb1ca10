/*
 * Stand-in for SmartTable (com.bin.david.form, not served by any registry here): colour and width
 * of the grid lines, shared by every table.
 */
package com.bin.david.form.data.style;

import android.graphics.Color;
import android.graphics.Paint;

public class LineStyle {
    private static int defaultLineColor = Color.LTGRAY;
    private static float defaultLineSize = 1f;

    public static void setDefaultLineColor(int color) {
        defaultLineColor = color;
    }

    public static void setDefaultLineSize(float size) {
        defaultLineSize = size;
    }

    public static void fillPaint(Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(defaultLineColor);
        paint.setStrokeWidth(defaultLineSize);
    }
}
