/*
 * Stand-in for SmartTable (com.bin.david.form, not served by any registry here): a solid
 * background colour (an ARGB colour, not a resource id) for the column-title cells.
 */
package com.bin.david.form.data.format.bg;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.bin.david.form.data.column.Column;

public class BaseBackgroundFormat implements ICellBackgroundFormat<Column> {
    private final int backgroundColor;

    public BaseBackgroundFormat(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public void drawBackground(Canvas canvas, Rect rect, Column column, Paint paint) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        canvas.drawRect(rect, paint);
    }

    @Override
    public int getTextColor(Column column) {
        return 0;
    }
}
