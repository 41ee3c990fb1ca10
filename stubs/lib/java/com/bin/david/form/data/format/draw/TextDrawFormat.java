/*
 * Stand-in for SmartTable (com.bin.david.form, not served by any registry here): measures and
 * draws a cell as its value's text (lines split at '\n') in the default font style, centred.
 * KdsJDUtils overrides it to draw dishes.
 */
package com.bin.david.form.data.format.draw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.bin.david.form.core.TableConfig;
import com.bin.david.form.data.CellInfo;
import com.bin.david.form.data.column.Column;
import com.bin.david.form.data.style.FontStyle;

public class TextDrawFormat<T> {

    public int measureWidth(Column<T> column, int position, TableConfig config) {
        Paint paint = config.getPaint();
        fillContentPaint(paint, config);
        float width = 0;
        for (String line : column.getDataString(position).split("\n")) {
            width = Math.max(width, paint.measureText(line));
        }
        return (int) Math.ceil(width) + 2 * config.getHorizontalPadding();
    }

    public int measureHeight(Column<T> column, int position, TableConfig config) {
        Paint paint = config.getPaint();
        fillContentPaint(paint, config);
        int lines = column.getDataString(position).split("\n").length;
        return (int) Math.ceil(lines * paint.getFontSpacing()) + 2 * config.getVerticalPadding();
    }

    public void draw(Canvas c, Rect rect, CellInfo<T> cellInfo, TableConfig config) {
        Paint paint = config.getPaint();
        fillContentPaint(paint, config);
        paint.setTextAlign(Paint.Align.CENTER);
        drawText(c, cellInfo.value, rect, paint);
    }

    /** Draws the lines of value centred vertically in rect, placed sideways by the paint's alignment. */
    public void drawText(Canvas c, String value, Rect rect, Paint paint) {
        if (value == null) return;
        String[] lines = value.split("\n");
        Paint.FontMetrics fm = paint.getFontMetrics();
        float lineHeight = paint.getFontSpacing();
        float top = (rect.top + rect.bottom) / 2f - lineHeight * lines.length / 2f;
        float x = paint.getTextAlign() == Paint.Align.LEFT ? rect.left
                : paint.getTextAlign() == Paint.Align.RIGHT ? rect.right : (rect.left + rect.right) / 2f;
        for (int i = 0; i < lines.length; i++) {
            c.drawText(lines[i], x, top + i * lineHeight - fm.ascent, paint);
        }
    }

    private static void fillContentPaint(Paint paint, TableConfig config) {
        FontStyle style = config.getContentStyle();
        style.fillPaint(paint);
        paint.setTextSize(style.getTextSize() * config.getZoom());
    }
}
