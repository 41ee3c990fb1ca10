/*
 * Result callback that keeps the TV activity reference but does nothing on success or on error.
 */
package com.jaltavio.kds2;

import app.support.ResultCallback;

class EmptyCallback implements ResultCallback {
    private final KdsDishTvActivity activity;

    EmptyCallback(KdsDishTvActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object o) {
    }

    @Override
    public void error(Object o) {
    }
}
