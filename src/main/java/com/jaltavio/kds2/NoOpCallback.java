/*
 * Result callback that ignores both success and error; neither method reads the stored activity.
 */
package com.jaltavio.kds2;

import app.support.ResultCallback;

public class NoOpCallback implements ResultCallback
{
    public final KdsMainActivity activity;

    public NoOpCallback(final KdsMainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object result)
    {
    }

    @Override
    public void error(Object e)
    {
    }
}
