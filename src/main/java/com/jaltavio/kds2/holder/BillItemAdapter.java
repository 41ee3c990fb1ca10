/*
 * Binds each Dish to one row of a bill list. It builds a display name from the dish name, its bz
 * and kw notes and a qty2 count suffix. Done or invalid dishes get strike-through, silver text and
 * a blank state. Other dishes show their state text in light purple when fs is 9 and dark blue
 * otherwise. The row holding DeskControlDialog.selectedDish is painted light gray.
 */
package com.jaltavio.kds2.holder;

import android.graphics.Color;

import androidx.annotation.Nullable;

import com.jaltavio.kds2.DeskControlDialog;
import com.jaltavio.kds2.KdsUtils;
import com.jaltavio.kds2.R;
import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.util.KdsCenter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class BillItemAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {
    public BillItemAdapter(int layoutResId, @Nullable List<Dish> data) {
        super(layoutResId, data);
    }

    @Override
    public void convert(BaseViewHolder helper, Dish d) {
        String dishName=d.getName();
        // bz, kw and qty2 must be non-null, since equals is called on them. Example: name "A", bz
        // "x", kw "", qty2 "2" gives "A,x   (2 条)". A qty2 of "0" or "" adds no suffix.
        if (!d.getBz().equals(""))
            dishName = dishName + "," + d.getBz();
        if (!d.getKw().equals(""))
            dishName = dishName + "," + d.getKw();
        if (!d.getQty2().equals("")&&!d.getQty2().equals("0")) dishName = dishName + "   (" + d.getQty2()+" 条)";
        helper.setText(R.id.jd_item_dishNameTv, dishName);
        helper.setText(R.id.jd_item_dishCountTv, d.getQtyUnit());
        // This starting value is always replaced by one of the two branches below.
        int sColor = R.color.dark_blue;
        KdsUtils.setStrikeThrough(d.isDoneOrInvalid(), helper.getView(R.id.jd_item_dishNameTv), helper.getView(R.id.jd_item_dishCountTv));
        if (d.isDoneOrInvalid()) {
            helper.setText(R.id.jd_item_dishStateTv, "");

            sColor = R.color.silver;
        } else {
            helper.setText(R.id.jd_item_dishStateTv, d.getFsStr());
            sColor = d.getFs() == 9 ? R.color.light_purple : R.color.dark_blue;
        }
        // The same chosen color is applied to the state, name and count texts, so the whole row
        // reads as one state.
        helper.setTextColor(R.id.jd_item_dishStateTv,KdsCenter.appContext.getResources().getColor(sColor));
        helper.setTextColor(R.id.jd_item_dishNameTv,KdsCenter.appContext.getResources().getColor(sColor));
        helper.setTextColor(R.id.jd_item_dishCountTv,KdsCenter.appContext.getResources().getColor(sColor));
        // Needs Dish.equals to match the selected dish. The else branch matters because recycled
        // rows would otherwise keep a gray background from an earlier binding.
        if(d.equals(DeskControlDialog.selectedDish)){
            helper.setBackgroundColor(R.id.jd_item_layout, Color.LTGRAY);
        } else {
            helper.setBackgroundColor(R.id.jd_item_layout, Color.WHITE);
        }
    }
}
