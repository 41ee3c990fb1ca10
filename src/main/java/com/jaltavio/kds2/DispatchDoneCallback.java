/*
 * After a successful delivery, shows a toast with the current staff name and the number of
 * delivery dishes, then clears both and refreshes the whole screen; errors are ignored.
 */
package com.jaltavio.kds2;

import app.support.ResultCallback;

class DispatchDoneCallback implements ResultCallback {
    private final KdsDishTvActivity activity;

    DispatchDoneCallback(KdsDishTvActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object o) {
        es.dmoral.toasty.Toasty
                .info(activity, KdsDishTvActivity.getCurrentStaff(activity).getName()
                        + " 传菜" + KdsDishTvActivity.getDeliveryDishes(activity).size() + "道")
                .show();
        // Cleared only after the toast has read the name and the count that these two lines reset.
        KdsDishTvActivity.getDeliveryDishes(activity).clear();
        KdsDishTvActivity.setCurrentStaff(activity, null);
        KdsDishTvActivity.invokeRefreshAll(activity);
    }

    @Override
    public void error(Object o) {
    }
}
