/*
 * Receives the quantity typed into the partial-quantity dialog. A positive value sends an item
 * update for the first selected dish with that quantity and the activity's target status, and a
 * success goes to BillSubscriber for printing. A non-positive value, or any error, resets the
 * activity's sending state.
 */
package com.jaltavio.kds2;

import app.support.ResultCallback;

import com.jaltavio.util.KdsCenter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class PartialQtyCallback implements ResultCallback
{
    public final PartialQtyClickListener clickListener;

    public PartialQtyCallback(final PartialQtyClickListener view)
    {
        this.clickListener = view;
    }


    @Override
    public void onSuccess(Object result)
    {
        int partialQty = KdsCenter.parseIntOrZero((String) result);

        // The request runs on an io thread and reports on the main thread. An error is routed to
        // error(), which clears the sending state.
        if (partialQty > 0)
            clickListener.apiInterface.kdsApi(clickListener.activity.buildItemParams(
                    clickListener.activity.selectedDishes.get(0).getId(),
                    partialQty,
                    clickListener.activity.targetStatus()))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BillSubscriber(this), this::error);
        else {
            clickListener.activity.resetSendingState();
        }
    }


    @Override
    public void error(Object e)
    {
        clickListener.activity.resetSendingState();
    }
}
