/*
 * Rebuilds the TV screen from a fetched string: stored dishes are cleared first so handleInput
 * does not add them twice, then the desk list redraws if it exists; errors are ignored.
 */
package com.jaltavio.kds2;

import app.support.ResultCallback;

class DishRefreshCallback implements ResultCallback {
    private final KdsDishTvActivity activity;
    DishRefreshCallback(final KdsDishTvActivity activity) { this.activity = activity; }
    @Override public void onSuccess(Object o) {
        KdsDishTvActivity.getAllDishes(activity).clear();
        KdsDishTvActivity.invokeHandleInput(activity, (String) o);
        if (KdsDishTvActivity.getDeskAdapter(activity) != null) KdsDishTvActivity.getDeskAdapter(activity).notifyDataSetChanged();
    }
    @Override public void error(Object e) {}
}
