/*
 * Stand-in for SmartTable (com.bin.david.form, not served by any registry here): a block of cells
 * drawn and clicked as one, rows firstRow..lastRow of columns firstCol..lastCol (KdsJDUtils merges
 * the category column with it). The merged cell shows its first cell's data.
 */
package com.bin.david.form.data;

public class CellRange {
    public final int firstRow;
    public final int lastRow;
    public final int firstCol;
    public final int lastCol;

    public CellRange(int firstRow, int lastRow, int firstCol, int lastCol) {
        this.firstRow = firstRow;
        this.lastRow = lastRow;
        this.firstCol = firstCol;
        this.lastCol = lastCol;
    }

    public boolean contains(int row, int col) {
        return row >= firstRow && row <= lastRow && col >= firstCol && col <= lastCol;
    }
}
