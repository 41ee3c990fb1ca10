/*
 * Binds each Dish to one row of a delay list. It builds the name the same way as the bill rows:
 * name, then bz and kw joined by commas, then a qty2 suffix unless qty2 is "" or "0". The desk
 * goes in the state slot and the quantity in the count slot. All three texts are dark blue, with
 * no strike-through, state coloring or selection highlight.
 */
package com.jaltavio.kds2.holder;

import androidx.annotation.Nullable;

import com.jaltavio.kds2.R;
import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.util.KdsCenter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class DelayItemAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {
    public DelayItemAdapter(int layoutResId, @Nullable List<Dish> data) {
        super(layoutResId, data);
    }

    @Override
    public void convert(BaseViewHolder helper, Dish d) {
        String dishName=d.getName();
        if (!d.getBz().equals(""))
            dishName = dishName + "," + d.getBz();
        if (!d.getKw().equals(""))
            dishName = dishName + "," + d.getKw();
        if (!d.getQty2().equals("")&&!d.getQty2().equals("0")) dishName = dishName + "   (" + d.getQty2()+" 条)";
        helper.setText(R.id.jd_item_dishNameTv, dishName);
        helper.setText(R.id.jd_item_dishCountTv, d.getQtyUnit());
        helper.setText(R.id.jd_item_dishStateTv, d.getDesk());
        // Example: a duration of 15 gives "15分钟"; whether the view shows it depends on the setGone
        // call that follows.
        helper.setText(R.id.jd_item_dishDelayTv, d.getDuration()+"分钟");
        helper.setGone(R.id.jd_item_dishDelayTv, true);
        int sColor = R.color.dark_blue;
        helper.setTextColor(R.id.jd_item_dishStateTv,KdsCenter.appContext.getResources().getColor(sColor));
        helper.setTextColor(R.id.jd_item_dishNameTv,KdsCenter.appContext.getResources().getColor(sColor));
        helper.setTextColor(R.id.jd_item_dishCountTv,KdsCenter.appContext.getResources().getColor(sColor));
    }
}
