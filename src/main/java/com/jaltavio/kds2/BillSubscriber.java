/*
 * Runs after a partial-quantity update succeeds. It builds the text bill of the first selected
 * dish for the activity's printer, sends it to print through an intent, and then resets the
 * activity's sending state.
 */
package com.jaltavio.kds2;

import com.jaltavio.kds2.vo.KdsData;
import com.jaltavio.util.KdsCenter;

import io.reactivex.functions.Consumer;

public class BillSubscriber implements Consumer<KdsData> {
    public final PartialQtyCallback partialQtyCallback;

    public BillSubscriber(final PartialQtyCallback partialQtyCallback) {
        this.partialQtyCallback = partialQtyCallback;
    }

    @Override
    public void accept(KdsData response) throws Exception {
        // Only the first selected dish is printed, so selectedDishes must not be empty here.
        String ptainfos = partialQtyCallback.clickListener.activity.selectedDishes.get(0)
                .getTextBillString(partialQtyCallback.clickListener.activity.printerName);

        KdsCenter.printViaIntent(partialQtyCallback.clickListener.activity, ptainfos, 0);

        partialQtyCallback.clickListener.activity.resetSendingState();
    }
}
