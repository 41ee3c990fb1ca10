/*
 * Runs after the user confirms resetting the order sequence. It puts the SEQ value in the
 * activity's default preferences back to 1 and shows a done alert; the error branch is empty.
 */
package com.jaltavio.kds2;

import android.content.SharedPreferences;

import com.jaltavio.util.KdsCenter;

import app.support.ResultCallback;

/**
 * 重置接单序号
 */
public class ResetSeqCallback implements ResultCallback {

    private final KdsHistoryActivity activity;

    public ResetSeqCallback(KdsHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object result) {


        SharedPreferences prefs = activity.prefs;
        SharedPreferences.Editor sharedata = prefs.edit();
        sharedata.putInt("SEQ", 1);
        // apply writes to disk in the background; the new value is readable at once.
        sharedata.apply();


        KdsCenter.showAlert(activity, "已重置！");

    }

    @Override
    public void error(Object e) {

    }
}
