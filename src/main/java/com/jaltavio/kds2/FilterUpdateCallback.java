/*
 * Takes the KFilter that FilterDialog returns after a finished dish row is tapped. It adds the
 * filter to DishMgr or updates it there, saves DishMgr state, and reports the refund and finished
 * dish counts to Sentry.
 */
package com.jaltavio.kds2;

import com.jaltavio.kds2.vo.KFilter;

import app.support.ResultCallback;
import io.sentry.Sentry;

public class FilterUpdateCallback implements ResultCallback {


    private final KdsHistoryActivity activity;

    public FilterUpdateCallback(KdsHistoryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(Object result) {

        if (result != null ) {
            //确定按钮则入列，否则不处理
            activity.dishMgr.addOrUpdateFilter((KFilter)result);
            activity.dishMgr.saveState();
            // setExtra attaches the counts to the message captured on the next line.
            Sentry.setExtra("updateFilter ：", "单据数：" + activity.dishMgr.getRefundDishes().size() + " 已完成数："+activity.dishMgr.getFinishedDishes().size());
            Sentry.captureMessage("KDS - 缓存日志");

        }

    }

    @Override
    public void error(Object result) {

    }
}
