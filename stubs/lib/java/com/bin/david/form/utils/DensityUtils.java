/*
 * Stand-in for SmartTable (com.bin.david.form, not served by any registry here): dp to pixels with
 * the display density, as KdsJDUtils sizes its table cells.
 */
package com.bin.david.form.utils;

import android.content.Context;

public class DensityUtils {
    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
