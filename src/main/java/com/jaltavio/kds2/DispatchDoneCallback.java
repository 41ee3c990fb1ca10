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
                        + " 传菜" + KdsDishTvActivity.getSourceDishes(activity).size() + "道")
                .show();
        KdsDishTvActivity.getSourceDishes(activity).clear();
        KdsDishTvActivity.setCurrentStaff(activity, null);
        KdsDishTvActivity.refreshAll(activity);
    }

    @Override
    public void error(Object o) {
    }
}
