/*
 * Turns a menu action into a toggle of the kouw list on the given activity, which also saves the
 * choice.
 */
package com.jaltavio.kds2;

import support.ActionCallback;

public class KouwToggleListener implements ActionCallback {
    public final KdsDumplingsActivity activity;

    public KouwToggleListener(final KdsDumplingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAction(Object value) {
        activity.setKouwShown(!activity.kouwShown);
    }
}
