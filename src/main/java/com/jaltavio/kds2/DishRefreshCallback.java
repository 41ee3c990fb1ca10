package com.jaltavio.kds2;

import app.support.ResultCallback;

class DishRefreshCallback implements ResultCallback {
    private final KdsDishTvActivity activity;
    DishRefreshCallback(final KdsDishTvActivity activity) { this.activity = activity; }
    @Override public void onSuccess(Object o) {
        KdsDishTvActivity.getDeskDishes(activity).clear();
        KdsDishTvActivity.selectSection(activity, (String) o);
        if (KdsDishTvActivity.getMainAdapter(activity) != null) KdsDishTvActivity.getMainAdapter(activity).notifyDataSetChanged();
    }
    @Override public void error(Object e) {}
}
