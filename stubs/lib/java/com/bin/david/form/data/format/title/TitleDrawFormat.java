/*
 * Stand-in for SmartTable (com.bin.david.form, not served by any registry here): measures and
 * draws a column's title cell: the column-title background, then the name in the column-title
 * style, centred unless the column gives an alignment.
 */
package com.bin.david.form.data.format.title;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.bin.david.form.core.TableConfig;
import com.bin.david.form.data.column.Column;
import com.bin.david.form.data.format.bg.ICellBackgroundFormat;
import com.bin.david.form.data.style.FontStyle;
import com.bin.david.form.utils.DrawUtils;

public class TitleDrawFormat {

    public int measureWidth(Column column, TableConfig config) {
        Paint paint = config.getPaint();
        fillTitlePaint(paint, config);
        return (int) Math.ceil(paint.measureText(column.getColumnName()))
                + 2 * config.getColumnTitleHorizontalPadding();
    }

    public int measureHeight(TableConfig config) {
        Paint paint = config.getPaint();
        fillTitlePaint(paint, config);
        return (int) Math.ceil(paint.getFontSpacing()) + 2 * config.getVerticalPadding();
    }

    public void draw(Canvas c, Column column, Rect rect, TableConfig config) {
        Paint paint = config.getPaint();
        boolean isDrawBg = drawBackground(c, column, rect, config);
        fillTitlePaint(paint, config);
        ICellBackgroundFormat<Column> bg = config.getColumnCellBackgroundFormat();
        if (isDrawBg && bg.getTextColor(column) != 0) {
            paint.setColor(bg.getTextColor(column));
        }
        paint.setTextAlign(column.getTitleAlign() != null ? column.getTitleAlign() : Paint.Align.CENTER);
        c.drawText(column.getColumnName(), DrawUtils.getTextCenterX(rect.left, rect.right, paint),
                DrawUtils.getTextCenterY((rect.top + rect.bottom) / 2, paint), paint);
    }

    /** Fills the title cell with the column-title background; false when there is none. */
    public boolean drawBackground(Canvas c, Column column, Rect rect, TableConfig config) {
        ICellBackgroundFormat<Column> bg = config.getColumnCellBackgroundFormat();
        if (bg == null) return false;
        bg.drawBackground(c, rect, column, config.getPaint());
        return true;
    }

    private static void fillTitlePaint(Paint paint, TableConfig config) {
        FontStyle style = config.getColumnTitleStyle();
        style.fillPaint(paint);
        paint.setTextSize(style.getTextSize() * config.getZoom());
    }
}
