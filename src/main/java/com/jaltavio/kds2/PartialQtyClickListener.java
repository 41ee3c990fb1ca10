/*
 * Click handler on the desk-foods screen. It gathers the dishes to send and, on the "desk" screen
 * with at least one selected, asks for a partial quantity of the first dish, passing the answer to
 * PartialQtyCallback.
 */
package com.jaltavio.kds2;

import android.view.View;

import com.jaltavio.util.KdsRestClient;

public class PartialQtyClickListener implements View.OnClickListener
{
    public final KdsRestClient.ApiInterface apiInterface;
    public final KdsJDDeskFoodsActivity activity;

    public PartialQtyClickListener(final KdsJDDeskFoodsActivity activity, final KdsRestClient.ApiInterface apiInterface)
    {
        this.activity = activity;
        this.apiInterface = apiInterface;
    }

    @Override
    public void onClick(View view)
    {
        activity.collectSendingDishes();

        // On any other screen type, or with nothing selected, the click does nothing beyond
        // collecting the dishes.
        if (activity.screenType.equals("desk") && activity.selectedDishes.size() > 0) {
            InputDialog dialog = new InputDialog(activity, activity.selectedDishes.get(0).getName()+" ，部分出品数量：", "", new PartialQtyCallback(this));

            dialog.show();
        }
    }
}
