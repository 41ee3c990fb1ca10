/*
 * Click handler for a lane's done button. It asks for a chef name on the main thread and hands the
 * choice to ChefSelectSubscriber, which reads this listener's items, status and activity.
 */
package com.jaltavio.kds2;

import android.view.View;

import io.reactivex.android.schedulers.AndroidSchedulers;

import com.jaltavio.kds2.vo.Dish;

import java.util.List;

public class DoneClickListener implements View.OnClickListener
{
    public final KdsMainActivity activity;
    public final List items;
    public final Dish.Status status;

    public DoneClickListener(final KdsMainActivity activity, final List items, final Dish.Status status)
    {
        this.activity = activity;
        this.items = items;
        this.status = status;
    }

    @Override
    public void onClick(View view)
    {
        // An empty item list or the "disable_done" preference makes the click do nothing.
        if (items.size () == 0)
            return;

        if (activity.appPrefs.getBoolean("disable_done", false))
            return;

        // The flag is true for every status except LEFT and is passed to the chef dialog
        // unchanged.
        boolean bFakeDone = (status != Dish.Status.LEFT);

        KdsUtils.askChefName(activity, "选择出品厨师", bFakeDone)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ChefSelectSubscriber(this));
    }
}
