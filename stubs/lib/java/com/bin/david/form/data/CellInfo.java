/*
 * Stand-in for SmartTable (com.bin.david.form, not served by any registry here): what a draw
 * format is told about the cell it draws.
 */
package com.bin.david.form.data;

import com.bin.david.form.data.column.Column;

public class CellInfo<T> {
    /** The cell's value (for ArrayTableData the array element), or null for an empty cell. */
    public T data;
    public String value;
    public Column<T> column;
    public int col;
    public int row;
}
