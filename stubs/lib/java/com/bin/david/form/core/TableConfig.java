/*
 * Stand-in for SmartTable (com.bin.david.form, not served by any registry here): what a SmartTable
 * shows (table title, column letters, row numbers), its styles, paddings, minimum width, whether
 * the title rows stay on top when it scrolls, its zoom and the paint the formats draw with.
 */
package com.bin.david.form.core;

import android.graphics.Color;
import android.graphics.Paint;

import com.bin.david.form.data.column.Column;
import com.bin.david.form.data.format.bg.ICellBackgroundFormat;
import com.bin.david.form.data.style.FontStyle;

public class TableConfig {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final FontStyle contentStyle = new FontStyle();
    private FontStyle columnTitleStyle = new FontStyle();
    private FontStyle tableTitleStyle = new FontStyle(24, Color.BLACK);
    private FontStyle countStyle = new FontStyle();
    private ICellBackgroundFormat<Column> columnTitleBackground;
    private boolean showTableTitle = true;
    private boolean showXSequence = true;
    private boolean showYSequence = true;
    private boolean fixedTitle;
    private int horizontalPadding = 10;
    /**
     * Fixed at 10 with no setter here, whereas the library's TableConfig lets callers change the
     * vertical padding through setVerticalPadding.
     */
    private final int verticalPadding = 10;
    private int columnTitleHorizontalPadding = 10;
    private int minTableWidth;
    private float zoom = 1f;

    public Paint getPaint() {
        return paint;
    }

    public FontStyle getContentStyle() {
        return contentStyle;
    }

    public FontStyle getColumnTitleStyle() {
        return columnTitleStyle;
    }

    /**
     * The setters here return nothing, while the library's return the TableConfig itself so that
     * calls can be chained.
     */
    public void setColumnTitleStyle(FontStyle style) {
        columnTitleStyle = style;
    }

    public FontStyle getTableTitleStyle() {
        return tableTitleStyle;
    }

    public void setTableTitleStyle(FontStyle style) {
        tableTitleStyle = style;
    }

    public FontStyle getCountStyle() {
        return countStyle;
    }

    public void setCountStyle(FontStyle style) {
        countStyle = style;
    }

    public void setColumnTitleBackground(ICellBackgroundFormat<Column> format) {
        columnTitleBackground = format;
    }

    /** The background of the column-title cells (null: none). */
    public ICellBackgroundFormat<Column> getColumnCellBackgroundFormat() {
        return columnTitleBackground;
    }

    public boolean isShowTableTitle() {
        return showTableTitle;
    }

    public void setShowTableTitle(boolean show) {
        showTableTitle = show;
    }

    public boolean isShowXSequence() {
        return showXSequence;
    }

    public void setShowXSequence(boolean show) {
        showXSequence = show;
    }

    public boolean isShowYSequence() {
        return showYSequence;
    }

    public void setShowYSequence(boolean show) {
        showYSequence = show;
    }

    public boolean isFixedTitle() {
        return fixedTitle;
    }

    public void setFixedTitle(boolean fixed) {
        fixedTitle = fixed;
    }

    public int getHorizontalPadding() {
        return horizontalPadding;
    }

    public void setHorizontalPadding(int padding) {
        horizontalPadding = padding;
    }

    public int getVerticalPadding() {
        return verticalPadding;
    }

    public int getColumnTitleHorizontalPadding() {
        return columnTitleHorizontalPadding;
    }

    public void setColumnTitleHorizontalPadding(int padding) {
        columnTitleHorizontalPadding = padding;
    }

    public int getMinTableWidth() {
        return minTableWidth;
    }

    public void setMinTableWidth(int width) {
        minTableWidth = width;
    }

    public float getZoom() {
        return zoom;
    }

    void setZoom(float zoom) {
        this.zoom = zoom;
    }
}
