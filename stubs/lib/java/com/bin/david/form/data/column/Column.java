/*
 * Stand-in for SmartTable (com.bin.david.form, not served by any registry here): one column of the
 * table, named by its title and filled from the field (or getter) fieldName of each row object.
 * autoCount adds the column's numbers into the count row; a fixed column stays put when the table
 * scrolls sideways.
 */
package com.bin.david.form.data.column;

import android.graphics.Paint;

import com.bin.david.form.data.format.draw.TextDrawFormat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class Column<T> {
    private String columnName;
    private final String fieldName;
    private final TextDrawFormat<T> drawFormat;
    private boolean fixed;
    private boolean autoCount;
    private Paint.Align titleAlign;
    private List<T> datas = new ArrayList<>();

    public Column(String columnName, String fieldName) {
        this(columnName, fieldName, new TextDrawFormat<>());
    }

    public Column(String columnName, String fieldName, TextDrawFormat<T> drawFormat) {
        this.columnName = columnName;
        this.fieldName = fieldName;
        this.drawFormat = drawFormat;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public boolean isAutoCount() {
        return autoCount;
    }

    public void setAutoCount(boolean autoCount) {
        this.autoCount = autoCount;
    }

    /** Null: the title format centres the title. */
    public Paint.Align getTitleAlign() {
        return titleAlign;
    }

    public TextDrawFormat<T> getDrawFormat() {
        return drawFormat;
    }

    /** The column's values, one a row. */
    public List<T> getDatas() {
        return datas;
    }

    public void setDatas(List<T> datas) {
        this.datas = datas;
    }

    public String getDataString(int row) {
        T value = row < datas.size() ? datas.get(row) : null;
        return value == null ? "" : value.toString();
    }

    /** Reads this column's value from a row object: its getter, else its field. */
    @SuppressWarnings("unchecked")
    public void fillFromRows(List<?> rows) {
        List<T> values = new ArrayList<>();
        String getter = "get" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
        for (Object row : rows) {
            Object value = null;
            if (row != null) {
                try {
                    Method m = row.getClass().getMethod(getter);
                    value = m.invoke(row);
                } catch (ReflectiveOperationException e) {
                    value = readField(row);
                }
            }
            values.add((T) value);
        }
        datas = values;
    }

    private Object readField(Object row) {
        for (Class<?> c = row.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f.get(row);
            } catch (ReflectiveOperationException e) {
                // not declared here: look in the superclass
            }
        }
        return null;
    }
}
