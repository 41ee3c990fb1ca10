/*
 * Handles the quantity entered for a dish on the TV screen: it starts that much of the activity's
 * bill dishes in list order, logs and prints the result, and switches the views to their latest
 * state. The bill dish list, the auto-return flag and the view refresh methods all belong to
 * KdsDishTvActivity.
 */
package com.jaltavio.kds2;

import android.view.View;

import app.support.ResultCallback;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.util.KdsCenter;

class QtyConfirmCallback implements ResultCallback {
    private final KdsDishTvActivity activity;
    private final Dish dish;
    QtyConfirmCallback(KdsDishTvActivity activity, Dish dish) { this.activity = activity; this.dish = dish; }

    @Override public void onSuccess(Object o) {
        KdsDishTvActivity.getDeskPopupLayout(activity).setVisibility(View.INVISIBLE);
        // Unparseable input becomes zero, and zero or less leaves only the popup hidden.
        float maxNumber = KdsCenter.parseFloatOrZero((String) o);
        if (maxNumber <= 0) return;
        KdsDishTvActivity.setAutoReturn(activity, true);
        StringBuilder buf = new StringBuilder("数量出品：" + maxNumber);
        // The printed copy keeps the dish's quantity unless the input is smaller; input above it
        // is not added.
        Dish currentDish = new Dish(dish);
        if (maxNumber < dish.getQty()) {
            currentDish.setQty(maxNumber);
        }
        KdsDishTvActivity.setAutoReturn(activity, true);
        // Entries with fs 9 are confirmed through onDishReceived without using any quantity.
        // Others consume the input in order: with 5 entered and dishes of 2 and 4, the first
        // starts in full (0.0F), 3 remain, the second starts 3 and the loop stops. Entries after
        // that point, fs 9 ones included, are left alone.
        for (Dish dish1 : KdsDishTvActivity.getBillDishes(activity)) {
            if (dish1.getFs() == 9) {
                buf.append(",退单确认[").append(dish1.getDesk()).append("]").append(dish1.getName()).append("x").append(dish1.getQtyUnit());
                KdsDishTvActivity.invokeOnDishReceived(activity, dish1);
            } else {
                if (maxNumber >= dish1.getQty()) {
                    maxNumber -= dish1.getQty();
                    buf.append(",[").append(dish1.getDesk()).append("]").append(dish1.getName()).append("x").append(dish1.getQtyUnit());
                    KdsDishTvActivity.invokeStartDishQty(activity, dish1, 0.0F);
                } else {
                    buf.append(",部分出[").append(dish1.getDesk()).append("]").append(dish1.getName()).append("x").append(maxNumber).append(dish1.getUnit());
                    KdsDishTvActivity.invokeStartDishQty(activity, dish1, maxNumber);
                    maxNumber = 0;
                }
                if (maxNumber == 0) break;
            }
        }
        // Auto-return stays on only while dishes are being started, and is cleared before the log,
        // print and view switch.
        KdsDishTvActivity.setAutoReturn(activity, false);
        KdsCenter.uploadLog("201", buf.toString());
        activity.printBillTicket(currentDish);
        KdsDishTvActivity.invokeApplyLeftViewType(activity, KdsDishTvActivity.LeftViewType.LAST);
        activity.dishMgr.rebuildDoneView();
        KdsDishTvActivity.invokeRefreshDishList(activity, KdsDishTvActivity.ViewType.LAST);
    }

    @Override public void error(Object e) {}
}
