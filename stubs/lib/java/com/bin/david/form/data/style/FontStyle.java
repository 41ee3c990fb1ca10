/*
 * Stand-in for SmartTable (com.bin.david.form, not served by any registry here): a text size (px)
 * and colour for the table's titles, cells and count row. The default size is shared by every
 * table and read when a cell is drawn.
 */
package com.bin.david.form.data.style;

import android.graphics.Color;
import android.graphics.Paint;

public class FontStyle {
    private static int defaultTextSize = 16;
    private static final int DEFAULT_TEXT_COLOR = Color.BLACK;

    private final int textSize;
    private final int textColor;

    /** The default style: its size follows setDefaultTextSize. */
    public FontStyle() {
        this(0, DEFAULT_TEXT_COLOR);
    }

    public FontStyle(int textSize, int textColor) {
        this.textSize = textSize;
        this.textColor = textColor;
    }

    public static void setDefaultTextSize(int size) {
        defaultTextSize = size;
    }

    public int getTextSize() {
        return textSize > 0 ? textSize : defaultTextSize;
    }

    public void fillPaint(Paint paint) {
        paint.setColor(textColor);
        paint.setTextSize(getTextSize());
        paint.setStyle(Paint.Style.FILL);
    }
}
