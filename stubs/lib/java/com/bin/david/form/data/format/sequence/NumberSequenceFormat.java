/*
 * Stand-in for SmartTable (com.bin.david.form, not served by any registry here): the text of the
 * row-number column. Position 1 is the column-title row, data rows follow from 2; KdsReportActivity
 * overrides format to blank the first and number the data rows from 1.
 */
package com.bin.david.form.data.format.sequence;

public class NumberSequenceFormat {
    public String format(Integer position) {
        return String.valueOf(position);
    }
}
