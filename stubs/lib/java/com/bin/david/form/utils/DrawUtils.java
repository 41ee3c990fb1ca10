/*
 * Stand-in for SmartTable (com.bin.david.form, not served by any registry here): where to put a
 * text so that it sits centred in a cell, for the paint's alignment.
 */
package com.bin.david.form.utils;

import android.graphics.Paint;

public class DrawUtils {
    /** x for Canvas.drawText: the left edge, the middle or the right edge, by the paint's alignment. */
    public static float getTextCenterX(int left, int right, Paint paint) {
        Paint.Align align = paint.getTextAlign();
        if (align == Paint.Align.LEFT) return left;
        if (align == Paint.Align.RIGHT) return right;
        return (left + right) / 2f;
    }

    /** Baseline y that centres one line of text vertically on centerY. */
    public static float getTextCenterY(int centerY, Paint paint) {
        Paint.FontMetrics fm = paint.getFontMetrics();
        return centerY - (fm.ascent + fm.descent) / 2f;
    }
}
