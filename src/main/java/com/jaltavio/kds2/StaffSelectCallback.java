/*
 * Sets the staff object passed on success as the activity's current staff, then refreshes the
 * whole screen; the error path changes nothing.
 */
package com.jaltavio.kds2;

import app.support.ResultCallback;

import com.jaltavio.rest.XjkData;

class StaffSelectCallback implements ResultCallback {
    private final KdsDishTvActivity activity;

    StaffSelectCallback(KdsDishTvActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object o) {
        KdsDishTvActivity.setCurrentStaff(activity, (XjkData.Staff) o);
        KdsDishTvActivity.invokeRefreshAll(activity);
    }

    @Override
    public void error(Object o) {
    }
}
