/*
 * Handles the chef picked in the dialog that DoneClickListener opens, and applies it to every item
 * that listener holds. For a LEFT lane, each item starts cooking; for any other lane, each item
 * gets the chef and is completed. The activity's dish manager views and all three lanes are then
 * rebuilt.
 */
package com.jaltavio.kds2;

import android.view.View;

import com.jaltavio.kds2.vo.Dish;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.List;

public class ChefSelectSubscriber implements Observer<String>
{
    public final DoneClickListener doneListener;

    public ChefSelectSubscriber(final DoneClickListener doneListener)
    {
        this.doneListener = doneListener;
    }

    @Override
    public void onSubscribe(Disposable disposable)
    {
    }

    @Override
    public void onNext(String chefName)
    {
        for (Dish ww : (List<Dish>) doneListener.items) {
            // LEFT items start cooking without a chef. Items of other statuses get the chef set
            // before completion.
            if (doneListener.status == Dish.Status.LEFT) {
                doneListener.activity.startCooking(ww);
            }
            else {
                ww.setChef(chefName);

                doneListener.activity.completeDish(ww);
            }
        }

        // The display is rebuilt in order: the done view first, then the sorted dishes, then the
        // display list. The lanes are refreshed last, so each lane reads the state the loop above
        // changed.
        doneListener.activity.dishMgr.rebuildDoneView();
        doneListener.activity.dishMgr.getSortedDishes();
        doneListener.activity.dishMgr.buildDisplayList();
        doneListener.activity.refreshLane(Dish.Status.LEFT);
        doneListener.activity.refreshLane(Dish.Status.RIGHT);
        doneListener.activity.refreshLane(Dish.Status.DONE);

        // The clients card is hidden once the action is applied.
        doneListener.activity.clientsCard.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onError(Throwable throwable)
    {
    }

    @Override
    public void onComplete()
    {
    }
}
