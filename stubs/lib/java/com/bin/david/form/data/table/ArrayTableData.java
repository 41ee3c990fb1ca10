/*
 * Stand-in for SmartTable (com.bin.david.form, not served by any registry here): a table over a
 * two-dimensional array indexed [column][row]. The columns read the caller's arrays directly, so
 * writing into them and calling SmartTable.notifyDataChanged shows the change.
 */
package com.bin.david.form.data.table;

import com.bin.david.form.data.column.Column;
import com.bin.david.form.data.format.draw.TextDrawFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArrayTableData<T> extends TableData<T> {
    private final T[][] data;

    private ArrayTableData(String tableName, List<Column> columns, T[][] data) {
        super(tableName, new ArrayList<>(), columns);
        this.data = data;
    }

    public static <T> ArrayTableData<T> create(String tableName, String[] titleNames, T[][] data,
                                               TextDrawFormat<T> drawFormat) {
        List<Column> columns = new ArrayList<>();
        for (int i = 0; i < data.length; i++) {
            columns.add(new Column<T>(i < titleNames.length ? titleNames[i] : "", null, drawFormat));
        }
        return new ArrayTableData<>(tableName, columns, data);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void fillColumns() {
        for (int i = 0; i < data.length; i++) {
            getColumns().get(i).setDatas(Arrays.asList(data[i]));
        }
    }
}
