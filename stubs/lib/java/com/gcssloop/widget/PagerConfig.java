/*
 * Stands in for PagerGridLayoutManager's PagerConfig (library not served): the log switch that
 * the pager screens turn off before they set up their pagers.
 */
package com.gcssloop.widget;

public class PagerConfig {
    static boolean showLog = false;

    public static void setShowLog(boolean showLog) {
        PagerConfig.showLog = showLog;
    }
}
