/*
 * Stand-in for SmartTable (com.bin.david.form, not served by any registry here): what a SmartTable
 * shows: a title, the row objects and the columns read from them, merged cell ranges, the title
 * and row-number formats, the count row, and the listener told of a click on a cell.
 */
package com.bin.david.form.data.table;

import com.bin.david.form.data.CellRange;
import com.bin.david.form.data.column.Column;
import com.bin.david.form.data.format.sequence.NumberSequenceFormat;
import com.bin.david.form.data.format.title.TitleDrawFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableData<T> {

    public interface OnItemClickListener<T> {
        void onClick(Column column, String value, T t, int col, int row);
    }

    private final String tableName;
    private final List<T> rows;
    private final List<Column> columns;
    private List<CellRange> userCellRange = new ArrayList<>();
    private TitleDrawFormat titleDrawFormat = new TitleDrawFormat();
    private NumberSequenceFormat ySequenceFormat = new NumberSequenceFormat();
    private OnItemClickListener onItemClickListener;
    private boolean showCount;
    private int minWidth;

    public TableData(String tableName, List<T> rows, Column... columns) {
        this(tableName, rows, Arrays.asList(columns));
    }

    protected TableData(String tableName, List<T> rows, List<Column> columns) {
        this.tableName = tableName;
        this.rows = rows;
        this.columns = columns;
    }

    public String getTableName() {
        return tableName;
    }

    public List<Column> getColumns() {
        return columns;
    }

    /** Reads each column's values from the rows; called before every layout. */
    public void fillColumns() {
        for (Column column : columns) {
            column.fillFromRows(rows == null ? new ArrayList<>() : rows);
        }
    }

    /** Number of data rows: the longest column. */
    public int getLineSize() {
        int n = 0;
        for (Column column : columns) n = Math.max(n, column.getDatas().size());
        return n;
    }

    public void setTitleNames(String[] names) {
        for (int i = 0; i < names.length && i < columns.size(); i++) {
            columns.get(i).setColumnName(names[i]);
        }
    }

    public List<CellRange> getUserCellRange() {
        return userCellRange;
    }

    public void setUserCellRange(List<CellRange> ranges) {
        userCellRange = ranges == null ? new ArrayList<>() : ranges;
    }

    /** The merged range holding the cell, or null. */
    public CellRange findRange(int row, int col) {
        for (CellRange range : userCellRange) {
            if (range.contains(row, col)) return range;
        }
        return null;
    }

    public TitleDrawFormat getTitleDrawFormat() {
        return titleDrawFormat;
    }

    public void setTitleDrawFormat(TitleDrawFormat format) {
        titleDrawFormat = format;
    }

    public NumberSequenceFormat getYSequenceFormat() {
        return ySequenceFormat;
    }

    public void setYSequenceFormat(NumberSequenceFormat format) {
        ySequenceFormat = format;
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public boolean isShowCount() {
        return showCount;
    }

    public void setShowCount(boolean showCount) {
        this.showCount = showCount;
    }

    /** Least width of a column, in px. */
    public int getMinWidth() {
        return minWidth;
    }

    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }
}
