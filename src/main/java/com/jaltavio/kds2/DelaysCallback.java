/*
 * Result callback that the stock screen hands to the delays dialog; it keeps the activity, and
 * both its success and error handlers do nothing.
 */
package com.jaltavio.kds2;

import app.support.ResultCallback;

public class DelaysCallback implements ResultCallback {

    public final KdsStockTvActivity activity;

    public DelaysCallback(final KdsStockTvActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object result) {

    }

    @Override
    public void error(Object errorInfo) {

    }
}
