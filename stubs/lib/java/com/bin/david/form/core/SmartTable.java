/*
 * Stand-in for SmartTable (com.bin.david.form, not served by any registry here): a View that draws
 * a TableData as a grid (table title, column letters, column titles, row numbers, the cells through
 * their columns' draw formats, merged ranges and the count row), scrolls by dragging with fixed
 * columns and, if asked, fixed titles, zooms by pinching within setZoom's bounds, and reports a tap
 * on a cell to the TableData's OnItemClickListener.
 */
package com.bin.david.form.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.bin.david.form.data.CellInfo;
import com.bin.david.form.data.CellRange;
import com.bin.david.form.data.column.Column;
import com.bin.david.form.data.style.FontStyle;
import com.bin.david.form.data.style.LineStyle;
import com.bin.david.form.data.table.TableData;
import com.bin.david.form.utils.DrawUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class SmartTable extends View {
    private final TableConfig config = new TableConfig();
    private TableData tableData;
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaler;
    private boolean zoomEnabled;
    private float maxZoom = 1f;
    private float minZoom = 1f;
    private int offsetX;
    private int offsetY;

    // the layout, from measureTable()
    private int[] colWidths = new int[0];
    private int[] rowHeights = new int[0];
    private int fixedCount;
    private int fixedWidth;
    private int tableTitleHeight;
    private int xSeqHeight;
    private int titleHeight;
    private int countHeight;
    private int ySeqWidth;
    private int contentWidth;
    private int contentHeight;

    public SmartTable(Context context) {
        this(context, null);
    }

    public SmartTable(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            // Only dragging scrolls: with no fling handler the table stops as soon as the finger
            // lifts, whereas the library's SmartTable keeps scrolling after a quick swipe.
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                offsetX += (int) dx;
                offsetY += (int) dy;
                invalidate();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                clickAt(e.getX(), e.getY());
                return true;
            }
        });
        scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                config.setZoom(clampZoom(config.getZoom() * detector.getScaleFactor()));
                requestLayout();
                invalidate();
                return true;
            }
        });
    }

    public TableConfig getConfig() {
        return config;
    }

    /** Turns pinch zoom on or off; the zoom stays within minZoom..maxZoom. */
    public void setZoom(boolean zoom, float maxZoom, float minZoom) {
        this.zoomEnabled = zoom;
        this.maxZoom = maxZoom;
        this.minZoom = minZoom;
        config.setZoom(clampZoom(config.getZoom()));
        notifyDataChanged();
    }

    public TableData getTableData() {
        return tableData;
    }

    public void setTableData(TableData tableData) {
        this.tableData = tableData;
        notifyDataChanged();
    }

    /** Re-reads the data (rows, arrays, titles) and redraws. */
    public void notifyDataChanged() {
        // Nothing is parsed here; the data is re-read on the UI thread at the next measure and
        // draw, whereas the library parses and measures it on a worker thread and then posts a
        // redraw.
        requestLayout();
        invalidate();
    }

    private float clampZoom(float zoom) {
        return zoomEnabled ? Math.max(minZoom, Math.min(maxZoom, zoom)) : 1f;
    }

    private Paint resetPaint() {
        Paint paint = config.getPaint();
        paint.reset();
        paint.setAntiAlias(true);
        return paint;
    }

    private int textHeight(FontStyle style) {
        Paint paint = resetPaint();
        paint.setTextSize(style.getTextSize() * config.getZoom());
        return (int) Math.ceil(paint.getFontSpacing()) + 2 * config.getVerticalPadding();
    }

    private int textWidth(String text, FontStyle style) {
        Paint paint = resetPaint();
        paint.setTextSize(style.getTextSize() * config.getZoom());
        return (int) Math.ceil(paint.measureText(text)) + 2 * config.getHorizontalPadding();
    }

    @SuppressWarnings("unchecked")
    private void measureTable() {
        if (tableData == null) {
            colWidths = new int[0];
            rowHeights = new int[0];
            contentWidth = contentHeight = 0;
            return;
        }
        tableData.fillColumns();
        List<Column> columns = tableData.getColumns();
        int rows = tableData.getLineSize();
        colWidths = new int[columns.size()];
        rowHeights = new int[rows];
        for (int c = 0; c < columns.size(); c++) {
            Column column = columns.get(c);
            resetPaint();
            int width = tableData.getTitleDrawFormat().measureWidth(column, config);
            for (int r = 0; r < rows; r++) {
                resetPaint();
                width = Math.max(width, column.getDrawFormat().measureWidth(column, r, config));
                resetPaint();
                rowHeights[r] = Math.max(rowHeights[r], column.getDrawFormat().measureHeight(column, r, config));
            }
            colWidths[c] = Math.max(width, tableData.getMinWidth());
        }
        resetPaint();
        titleHeight = tableData.getTitleDrawFormat().measureHeight(config);
        tableTitleHeight = config.isShowTableTitle() ? textHeight(config.getTableTitleStyle()) : 0;
        xSeqHeight = config.isShowXSequence() ? textHeight(config.getContentStyle()) : 0;
        countHeight = tableData.isShowCount() ? textHeight(config.getCountStyle()) : 0;
        ySeqWidth = 0;
        if (config.isShowYSequence()) {
            for (int p = 1; p <= rows + 1; p++) {
                ySeqWidth = Math.max(ySeqWidth, textWidth(ySequence(p), config.getContentStyle()));
            }
        }
        int width = ySeqWidth;
        for (int w : colWidths) width += w;
        if (width < config.getMinTableWidth() && colWidths.length > 0) {
            int extra = config.getMinTableWidth() - width;
            for (int c = 0; c < colWidths.length; c++) colWidths[c] += extra / colWidths.length;
            colWidths[colWidths.length - 1] += extra % colWidths.length;
            width = config.getMinTableWidth();
        }
        fixedCount = 0;
        fixedWidth = 0;
        while (fixedCount < columns.size() && columns.get(fixedCount).isFixed()) {
            fixedWidth += colWidths[fixedCount++];
        }
        int height = headerHeight() + countHeight;
        for (int h : rowHeights) height += h;
        contentWidth = width;
        contentHeight = height;
    }

    private int headerHeight() {
        return tableTitleHeight + xSeqHeight + titleHeight;
    }

    private String ySequence(int position) {
        return tableData.getYSequenceFormat().format(position);
    }

    private static String letters(int index) {
        String s = "";
        for (int i = index + 1; i > 0; i = (i - 1) / 26) s = (char) ('A' + (i - 1) % 26) + s;
        return s;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureTable();
        setMeasuredDimension(
                resolveSize(contentWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(contentHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    private void clampOffsets() {
        int viewW = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewH = getHeight() - getPaddingTop() - getPaddingBottom();
        offsetX = Math.max(0, Math.min(offsetX, contentWidth - viewW));
        offsetY = Math.max(0, Math.min(offsetY, contentHeight - viewH));
    }

    /** Left edge of column c on screen: fixed columns ignore the sideways scroll. */
    private int columnLeft(int c) {
        int x = getPaddingLeft() + ySeqWidth;
        for (int i = 0; i < c; i++) x += colWidths[i];
        return c < fixedCount ? x : x - offsetX;
    }

    private int spanWidth(int from, int to) {
        int w = 0;
        for (int i = from; i <= to && i < colWidths.length; i++) w += colWidths[i];
        return w;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (tableData == null) return;
        measureTable();
        clampOffsets();
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getWidth() - getPaddingRight();
        int bottom = getHeight() - getPaddingBottom();
        int headTop = top - (config.isFixedTitle() ? 0 : offsetY);
        int bodyTop = top + headerHeight() - offsetY;
        int fixedRight = left + ySeqWidth + fixedWidth;
        int n = colWidths.length;

        canvas.save();
        canvas.clipRect(left, Math.max(top, headTop + headerHeight()), right, bottom);
        canvas.save();
        canvas.clipRect(fixedRight, top, right, bottom);
        for (int c = fixedCount; c < n; c++) drawBodyColumn(canvas, c, bodyTop);
        canvas.restore();
        for (int c = 0; c < fixedCount; c++) drawBodyColumn(canvas, c, bodyTop);
        if (ySeqWidth > 0) {
            int y = bodyTop;
            for (int r = 0; r < rowHeights.length; r++) {
                drawTextCell(canvas, ySequence(r + 2), new Rect(left, y, left + ySeqWidth, y + rowHeights[r]),
                        config.getContentStyle());
                y += rowHeights[r];
            }
            if (countHeight > 0) drawTextCell(canvas, "", new Rect(left, y, left + ySeqWidth, y + countHeight),
                    config.getCountStyle());
        }
        canvas.restore();

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        if (tableTitleHeight > 0) {
            Rect rect = new Rect(left, headTop, Math.min(right, left + contentWidth), headTop + tableTitleHeight);
            drawCentred(canvas, tableData.getTableName(), rect, config.getTableTitleStyle());
        }
        int seqTop = headTop + tableTitleHeight;
        int titleTop = seqTop + xSeqHeight;
        canvas.save();
        canvas.clipRect(fixedRight, top, right, bottom);
        for (int c = fixedCount; c < n; c++) drawHeaderColumn(canvas, c, seqTop, titleTop);
        canvas.restore();
        for (int c = 0; c < fixedCount; c++) drawHeaderColumn(canvas, c, seqTop, titleTop);
        if (ySeqWidth > 0) {
            if (xSeqHeight > 0) drawTextCell(canvas, "", new Rect(left, seqTop, left + ySeqWidth, titleTop),
                    config.getContentStyle());
            drawTextCell(canvas, ySequence(1), new Rect(left, titleTop, left + ySeqWidth, titleTop + titleHeight),
                    config.getContentStyle());
        }
        canvas.restore();
    }

    private void drawHeaderColumn(Canvas canvas, int c, int seqTop, int titleTop) {
        int x = columnLeft(c);
        if (xSeqHeight > 0) {
            drawTextCell(canvas, letters(c), new Rect(x, seqTop, x + colWidths[c], titleTop), config.getContentStyle());
        }
        Rect rect = new Rect(x, titleTop, x + colWidths[c], titleTop + titleHeight);
        resetPaint();
        tableData.getTitleDrawFormat().draw(canvas, (Column) tableData.getColumns().get(c), new Rect(rect), config);
        drawBorder(canvas, rect);
    }

    @SuppressWarnings("unchecked")
    private void drawBodyColumn(Canvas canvas, int c, int bodyTop) {
        Column column = (Column) tableData.getColumns().get(c);
        int x = columnLeft(c);
        int y = bodyTop;
        for (int r = 0; r < rowHeights.length; r++) {
            CellRange range = tableData.findRange(r, c);
            int lastRow = r;
            int width = colWidths[c];
            if (range != null) {
                if (range.firstRow != r || range.firstCol != c) {
                    y += rowHeights[r];
                    continue;
                }
                lastRow = Math.min(range.lastRow, rowHeights.length - 1);
                width = spanWidth(c, range.lastCol);
            }
            int height = 0;
            for (int i = r; i <= lastRow; i++) height += rowHeights[i];
            Rect rect = new Rect(x, y, x + width, y + height);
            if (canvas.quickReject(rect.left, rect.top, rect.right, rect.bottom, Canvas.EdgeType.BW)) {
                y += rowHeights[r];
                continue;
            }
            CellInfo info = new CellInfo();
            info.data = r < column.getDatas().size() ? column.getDatas().get(r) : null;
            info.value = column.getDataString(r);
            info.column = column;
            info.col = c;
            info.row = r;
            resetPaint();
            column.getDrawFormat().draw(canvas, new Rect(rect), info, config);
            drawBorder(canvas, rect);
            y += rowHeights[r];
        }
        if (countHeight > 0) {
            String total = column.isAutoCount() ? sum(column.getDatas()) : "";
            drawTextCell(canvas, total, new Rect(x, y, x + colWidths[c], y + countHeight), config.getCountStyle());
        }
    }

    /** Sum of a column's numbers (numbers, or texts that read as numbers), without trailing zeros. */
    private static String sum(List<?> values) {
        BigDecimal total = BigDecimal.ZERO;
        for (Object v : values) {
            if (v == null) continue;
            try {
                total = total.add(new BigDecimal(v.toString().trim()));
            } catch (NumberFormatException e) {
                // not a number: left out of the count
            }
        }
        return total.setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    private void drawTextCell(Canvas canvas, String text, Rect rect, FontStyle style) {
        drawCentred(canvas, text, rect, style);
        drawBorder(canvas, rect);
    }

    private void drawCentred(Canvas canvas, String text, Rect rect, FontStyle style) {
        Paint paint = resetPaint();
        style.fillPaint(paint);
        paint.setTextSize(style.getTextSize() * config.getZoom());
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text == null ? "" : text, DrawUtils.getTextCenterX(rect.left, rect.right, paint),
                DrawUtils.getTextCenterY(rect.centerY(), paint), paint);
    }

    private void drawBorder(Canvas canvas, Rect rect) {
        Paint paint = resetPaint();
        LineStyle.fillPaint(paint);
        canvas.drawRect(rect, paint);
    }

    /**
     * Every event is consumed and the parent is never asked not to intercept, whereas the
     * library's SmartTable keeps its parent from taking over its drags.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (zoomEnabled) scaler.onTouchEvent(event);
        gestures.onTouchEvent(event);
        return true;
    }

    /** Finds the data cell under (px, py), the first cell of its merged range, and tells the listener. */
    @SuppressWarnings("unchecked")
    private void clickAt(float px, float py) {
        if (tableData == null || tableData.getOnItemClickListener() == null) return;
        int top = getPaddingTop();
        if (config.isFixedTitle() && py < top + headerHeight()) return;
        float y = py - (top + headerHeight() - offsetY);
        int row = 0;
        while (row < rowHeights.length && y >= rowHeights[row]) y -= rowHeights[row++];
        if (y < 0 || row >= rowHeights.length) return;
        int fixedRight = getPaddingLeft() + ySeqWidth + fixedWidth;
        float x = px - getPaddingLeft() - ySeqWidth + (px < fixedRight ? 0 : offsetX);
        if (x < 0) return;
        int col = 0;
        while (col < colWidths.length && x >= colWidths[col]) x -= colWidths[col++];
        if (col >= colWidths.length) return;
        CellRange range = tableData.findRange(row, col);
        if (range != null) {
            row = range.firstRow;
            col = range.firstCol;
        }
        Column column = (Column) tableData.getColumns().get(col);
        Object data = row < column.getDatas().size() ? column.getDatas().get(row) : null;
        tableData.getOnItemClickListener().onClick(column, column.getDataString(row), data, col, row);
    }
}
