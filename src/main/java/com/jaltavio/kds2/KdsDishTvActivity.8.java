package com.jaltavio.kds2;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltavio.kds2.holder.ButtonViewHolder;
import com.jaltavio.kds2.vo.DeskSection;
import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.DishCheck;
import com.jaltavio.kds2.vo.FoodSection;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import java.util.List;

public class KdsDishTvActivity extends BaseActivity {

    public float inputQty = 0;

    /**
     * Default number of columns.
     */
    public int columnCount = 5;
    public int billPageCount2 = 0;

    public String currentDesk;

    public TextView bottomText;
    public TextView billTitleView;
    /**
     * Starts at LAST until another view type is chosen.
     */
    public ViewType currentViewType = ViewType.LAST;

    public class DeskTVSectionAdapter extends BaseSectionQuickAdapter<DeskSection, ButtonViewHolder> {
        public DeskTVSectionAdapter(int layoutResId, int sectionHeadResId, List<DeskSection> data) {
            super(layoutResId, sectionHeadResId, data);
        }

        @Override
        public void convertHead(ButtonViewHolder buttonViewHolder, DeskSection deskSection) {
            buttonViewHolder.setText(R.id.kd_head_text, deskSection.header);
        }

        @Override
        public void convert(ButtonViewHolder s, DeskSection item) {

            Dish dish = item.getDish();
            s.addOnClickListener(R.id.jd_item_desknameTv);
            s.setText(R.id.jd_item_desknameTv, dish.getDesk());

            // In this adapter library the boolean of setGone means visible, so the progress text
            // and bar show only for a dish with union items and are collapsed otherwise; both
            // branches set them because row holders are reused.
            if(dish.getUnionItemSize()> 0){
                s.setGone(R.id.jd_item_progressTv, true);
                s.setGone(R.id.progress_dish, true);

                s.setText(R.id.jd_item_progressTv, dish.getDoneCount() + "/" + dish.getUnionItemSize());

                ProgressBar progressBar = s.getView(R.id.progress_dish);
                if (progressBar != null){
                    progressBar.setMax(dish.getUnionItemSize());
                    progressBar.setProgress(dish.getDoneCount());
                }
            }
            else {
                s.setGone(R.id.jd_item_progressTv, false);
                s.setGone(R.id.progress_dish, false);
            }

            bindDishButton(KdsDishTvActivity.this, s,dish,0);

            String state = dish.getFsStr();
            // An empty state string gives the dark background, any state the light one; getFsStr
            // must not return null.
            if(state.equals(""))
            {
                s.setBackgroundColor(R.id.jd_item_dishStateTv, 0xFF444444);
            }
            else{
                s.setBackgroundColor(R.id.jd_item_dishStateTv, 0xFFCCCCCC);
            }
        }
    }

    public class DishTvAdapter extends BaseSectionQuickAdapter<FoodSection, BaseViewHolder> {

        public DishTvAdapter(int layoutResId, int sectionHeadResId, List<FoodSection> data) {
            super(layoutResId, sectionHeadResId, data);
        }

        @Override
        public void convert(@NonNull BaseViewHolder baseViewHolder, FoodSection foodSection) {
            // The finish button shows unless the "disable_done" preference is on; it defaults to
            // off.
            if(!prefs.getBoolean("disable_done", false)) {
                baseViewHolder.setGone(R.id.jd_item_finishTv, true);
            }
            else
                baseViewHolder.setGone(R.id.jd_item_finishTv, false);

            baseViewHolder.setGone(R.id.jd_item_dishStateTv, false);

            KdsUtils.bindDishItem(KdsDishTvActivity.this, dishManager, baseViewHolder, foodSection.getDish(), 0);

            baseViewHolder.addOnClickListener(R.id.jd_item_finishTv);
        }

        @Override
        public void convertHead(BaseViewHolder baseViewHolder, FoodSection foodSection) {
            baseViewHolder.setText(R.id.kd_head_text, foodSection.header);
        }
    }

    public class DeskAdapter extends BaseQuickAdapter<Dish, ButtonViewHolder> {
        public DeskAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(final ButtonViewHolder s, final Dish dish) {
            s.addOnClickListener(R.id.jd_item_desknameTv);

            s.setText(R.id.jd_item_desknameTv, dish.getDesk());

            // The done count is shown only once something is done: 2 done of 5 reads "2/5", none
            // done reads "5", and no union items gives an empty label.
            String prefix = dish.getDoneCount() > 0 ? dish.getDoneCount() + "/" : "";
            if(dish.getUnionItemSize()> 0)
                s.setText(R.id.jd_item_progressTv, prefix + dish.getUnionItemSize());
            else
                s.setText(R.id.jd_item_progressTv, "");

            ProgressBar progressBar = s.getView(R.id.progress_dish);
            if (progressBar != null){
                progressBar.setMax(dish.getUnionItemSize());
                progressBar.setProgress(dish.getDoneCount());
            }

            bindDishButton(KdsDishTvActivity.this, s,dish,0);

            String state = KdsUtils.findDeskDishName(dish);
            if(!state.equals("")) {
                s.setText(R.id.jd_item_dishStateTv, state);
                s.setTextColor(R.id.jd_item_dishStateTv, 0xFF444444);
            }
        }
    }


    public class BillItemAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {
        public BillItemAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(final BaseViewHolder helper, final Dish item) {

            String  name = item.getName();

            // getBz, getKw and getQty2 must not return null, since equals is called on them
            // directly.
            if(!item.getBz().equals("")) {
                name+=","+item.getBz();
            }

            if(!item.getKw().equals("")) {
                name+=","+item.getKw();
            }
            // Same rule as elsewhere: an empty or "0" piece count adds nothing, "2" adds "   (2
            // 条)".
            if (!item.getQty2().equals(""))
            {
                if(!item.getQty2().equals("0")) {
                    name += "   (" +item.getQty2() + " 条)";
                }
            }
            helper.setText(R.id.jd_item_dishNameTv, name);
            helper.setText(R.id.jd_item_dishCountTv, item.getQtyUnit());

            // A colour of 0 means no item colour, so the name falls back to black regular text;
            // both branches set colour and typeface because holders are reused.
            if(item.getColor() != 0) {
                helper.setTextColor(R.id.jd_item_dishNameTv, item.getColor());
                helper.setTypeface(R.id.jd_item_dishNameTv, Typeface.DEFAULT_BOLD);
            }else {
                helper.setTextColor(R.id.jd_item_dishNameTv, Color.BLACK);
                helper.setTypeface(R.id.jd_item_dishNameTv, Typeface.DEFAULT);
            }

            // Done or invalid items lose their state label and are struck through and greyed.
            if(item.isDoneOrInvalid()) {
                helper.setText(R.id.jd_item_dishStateTv, "");
                ((TextView)helper.getView(R.id.jd_item_dishNameTv)).getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                ((TextView)helper.getView(R.id.jd_item_dishCountTv)).getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);

                helper.setTextColor(R.id.jd_item_dishStateTv, getResources().getColor(R.color.silver));
                helper.setTextColor(R.id.jd_item_dishNameTv, getResources().getColor(R.color.silver));
                helper.setTextColor(R.id.jd_item_dishCountTv, getResources().getColor(R.color.silver));
            }else {
                helper.setText(R.id.jd_item_dishStateTv, item.getFsStr());

                int color = R.color.red;
                // Code 9 is the state ItemAdapter calls isTuidan; it colours the name and count
                // purple and skips the label lookup, so the state background keeps the red
                // default.
                if(item.getFs() == 9) {
                    helper.setTextColor(R.id.jd_item_dishNameTv, getResources().getColor(R.color.light_purple));
                    helper.setTextColor(R.id.jd_item_dishCountTv, getResources().getColor(R.color.light_purple));
                }
                else {
                    String fs = item.getFsStr();

                    if (fs.equals("叫"))
                        color = R.color.blue;
                    else if (fs.equals("预"))
                        color = R.color.colorPrimary;
                    else if(fs.equals("加"))
                        color = R.color.orange;
                    else if(fs.equals("急"))
                        color = R.color.red;
                    else if(fs.equals("起"))
                        color = R.color.brown_light;
                    else {
                        // The "即" state shows no label text but still gets the dark blue
                        // background, as does any label not listed above.
                        if(fs.equals("即"))
                            helper.setText(R.id.jd_item_dishStateTv, "");
                        color = R.color.dark_blue;
                    }
                }

                helper.setBackgroundColor(R.id.jd_item_dishStateTv, getResources().getColor(color));
                helper.setTextColor(R.id.jd_item_dishStateTv, Color.WHITE);
            }


            // A negative new duration marks the name with a blue border; other values clear the
            // background.
            if(item.getDurationNew() < 0) {
                helper.setBackgroundRes(R.id.jd_item_dishNameTv, R.drawable.border_blue_button);
            }else {
                helper.setBackgroundRes(R.id.jd_item_dishNameTv, R.color.transparent);
            }

        }
    }

    public class ItemAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {
        public ItemAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(final BaseViewHolder helper, final Dish item) {
            helper.addOnClickListener(R.id.jd_item_finishTv);
            helper.addOnClickListener(R.id.jd_item_dishNameTv);

            helper.setText(R.id.jd_item_desknameTv, item.getDesk());
            // The name is built as kw, then bz, then "x" and the quantity with unit, with no
            // separators between kw and bz.
            String name = item.getKw() + item.getBz() + "x" + item.getQtyUnit();
            helper.setText(R.id.jd_item_dishNameTv, name);
            String time = item.getDuration() + "分钟";

            // A positive order duration replaces the plain duration, e.g. duration 12 and order
            // duration 7 shows "7分钟".
            if(item.getOrderDuration() > 0)
                time = item.getOrderDuration() + "分钟";

            // The piece count is added only when present and not "0", e.g. "3" appends "   (3 条)".
            if (!item.getQty2().isEmpty() && !item.getQty2().equals("0"))
            {
                time += "   (" +item.getQty2() + " 条)";
            }

            helper.setText(R.id.jd_item_timeTv, time);

            String fs = item.getFsStr();
            helper.setText(R.id.jd_item_dishState2Tv, fs);

            // Dark gray is kept for unlisted states; "即" only clears the text and keeps this gray.
            int color = R.color.dark_gray;
            if (fs.equals("叫"))
                color = R.color.blue;
            else if (fs.equals("预"))
                color = R.color.colorPrimary;
            else if(fs.equals("加"))
                color = R.color.orange;
            else if(fs.equals("急"))
                color = R.color.red;
            else if(fs.equals("起"))
                color = R.color.brown_light;
            else if(fs.equals("即"))
                helper.setText(R.id.jd_item_dishState2Tv, "");
            helper.setBackgroundColor(R.id.jd_item_dishState2Tv, getResources().getColor(color));
            helper.setTextColor(R.id.jd_item_dishState2Tv, Color.WHITE);

            helper.setGone(R.id.jd_item_dishStateTv, false);

            // For code 9 the whole row turns purple, the finish button reads "取消" instead of "完成",
            // and the name is rebuilt with a "退单" prefix and no quantity.
            boolean isTuidan = item.getFs() == 9;
            if (isTuidan) {
                helper.setBackgroundRes(R.id.jd_item_desknameTv, R.color.light_purple);
                helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.light_purple);
                helper.setBackgroundRes(R.id.jd_item_timeTv, R.color.light_purple);
                helper.setBackgroundRes(R.id.jd_item_dishNameTv, R.color.light_purple);
                helper.setText(R.id.jd_item_finishTv, "取消");

                name = "退单 " + item.getKw() + item.getBz();
                helper.setText(R.id.jd_item_dishNameTv, name);
            }
            else {
                helper.setBackgroundRes(R.id.jd_item_desknameTv, R.color.light_gray);
                helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.light_gray);
                helper.setBackgroundRes(R.id.jd_item_timeTv, R.color.light_gray);
                // The button text is set in both branches so a reused row never keeps the other
                // label.
                helper.setText(R.id.jd_item_finishTv, "完成");
            }

        }
    }

    public class BillAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {

        public BillAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(final BaseViewHolder helper, final Dish dish) {
            // The nested list and its adapter are rebuilt on every bind, so clicks always refer to
            // this dish's union items.
            RecyclerView recyclerView = helper.getView(R.id.recycler_view_deskitem);
            recyclerView.setLayoutManager(new GridLayoutManager(mContext, 1, GridLayoutManager.VERTICAL, false));

            final List<Dish> unions = dish.getUnionsByOrd();

            BillItemAdapter adapter = new BillItemAdapter(getItemLayoutId(KdsDishTvActivity.this),unions) ;

            adapter.setOnItemClickListener(new OnItemClickListener(){
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

                    String tag = TAG;

                    // The click handler holds the list from this bind, so a position past its end
                    // is dropped instead of throwing.
                    if(position >= unions.size()) return;

                    Dish clickDish = unions.get(position);

                    // A unit with quantity above 1 goes to onDishSelected instead of being updated
                    // at once; a quantity of 1 or less, or a null entry, updates that row of the
                    // parent dish directly.
                    if(clickDish != null && clickDish.getQty() > 1.0f) {

                        onDishSelected(KdsDishTvActivity.this, clickDish);
                    }
                    else
                        updateDishRow(KdsDishTvActivity.this, dish, false, position);
                }
            });

            recyclerView.setAdapter(adapter);

            helper.addOnClickListener(R.id.jd_item_desknameTv);
                if(dish.getUnionItemSize() > 1) {
                    helper.setText(R.id.jd_item_desknameTv, dish.getDesk());
                }
                else {
                    helper.setText(R.id.jd_item_desknameTv, dish.getDesk());
                }
            helper.setText(R.id.jd_item_timeTv, dish.getDuration()+"分钟");

            String remark = "";

            // The piece count goes into the memo only when present and not "0", ahead of the
            // remark text.
            if (!dish.getQty2().isEmpty()){
                if(!dish.getQty2().equals("0")) {
                    remark = "(" + dish.getQty2() + " 条/只)";
                }
            }
            helper.setText(R.id.jd_item_memoTv, remark + " " + dish.getBz());

            // A new duration under 30000 shows the time in blue; "退" below overrides this with
            // purple.
            if(dish.getDurationNew() < 30000)
                helper.setTextColor(R.id.jd_item_timeTv, Color.BLUE);
            else
                helper.setTextColor(R.id.jd_item_timeTv, Color.DKGRAY);

            String fs = dish.getFsStr();
            helper.setText(R.id.jd_item_dishStateTv, fs);
            // Green is kept for any state not listed, including an empty one.
            int color = R.color.green;
            if (fs.equals("叫"))
                color = R.color.blue;
            else if (fs.equals("预"))
                color = R.color.colorPrimary;
            else if(fs.equals("加"))
                color = R.color.orange;
            else if(fs.equals("急"))
                color = R.color.red;
            else if(fs.equals("起"))
                color = R.color.brown_light;
            else if(fs.equals("退")) {
                color = R.color.light_purple;
                helper.setTextColor(R.id.jd_item_timeTv, getResources().getColor(R.color.light_purple));
            }

            helper.setTextColor(R.id.jd_item_dishStateTv, getResources().getColor(color));

            helper.setText(R.id.jd_item_peopleTv, dish.getPerson() + "人");

        }
    }

    public static class KouwsAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

        public KouwsAdapter(int layoutResId, @Nullable List<String> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(final BaseViewHolder helper, final String name) {
            // Kouw names are trimmed so padding from the source does not shift the label.
            helper.setText(R.id.jd_item_NameTv, name.trim());
        }
    }

    public class FoodsAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {

        public FoodsAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(final BaseViewHolder helper, final Dish foodDish) {
            bindDishText(KdsDishTvActivity.this,helper,foodDish);
            helper.setTextColor(R.id.jd_item_dishCountTv, getResources().getColor(R.color.dark_brown));

            RecyclerView recyclerView = helper.getView(R.id.recycler_view_kouw);

            // The nested kouw list is hidden when the dish has none, so no adapter is built for
            // it.
            if(foodDish.getKouws().isEmpty())
                recyclerView.setVisibility(View.GONE);
            else {
                recyclerView.setVisibility(View.VISIBLE);
                // Kouws are laid out two per row.
                recyclerView.setLayoutManager(new GridLayoutManager(mContext, 2, GridLayoutManager.VERTICAL, false));

                BaseQuickAdapter adapter = new KouwsAdapter(R.layout.kd_kouw_item, foodDish.getKouws());
                adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {

                    @Override
                    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                        String item_name = foodDish.getKouws().get(position);

                        item_name = foodDish.getKouws().get(position);
                        showItemsPopup(view, foodDish, item_name);
                    }
                });

                recyclerView.setAdapter(adapter);

            }

            // The "more" marker shows once there are 3 or more kouws.
            helper.setGone(R.id.jd_item_kouw_more, foodDish.getKouws().size() >= 3);

        }
    }

    public static class ClientBillItemAdapter extends BaseQuickAdapter<DishCheck, BaseViewHolder> {

        public ClientBillItemAdapter(int layoutResId, @Nullable List<DishCheck> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(final BaseViewHolder helper, final DishCheck dish) {

            Dish dish1 = dish.getDish();
            String name = dish1.getName();
            if(!dish1.getBz().equals("")) {
                name +=","+dish1.getBz();
            }

            // An empty or "0" piece count leaves the name as is; otherwise "   (n 条)" is appended.
            if(dish1.getQty2().equals("") || dish1.getQty2().equals("0")) {
                helper.setText(R.id.jd_item_dishNameTv, name);
            }
            else{
                name += "   (" +dish1.getQty2() + " 条)";
                helper.setText(R.id.jd_item_dishNameTv, name);
            }

            helper.setText(R.id.jd_item_dishStateTv, dish1.getFsStr());

            // The quantity with unit is the checkbox's label, and the tick comes from the
            // DishCheck, not the dish.
            helper.setText(R.id.jd_item_check, dish1.getQtyUnit());


            helper.setChecked(R.id.jd_item_check, dish.isChecked());

            helper.addOnClickListener(R.id.jd_item_check);
            helper.addOnClickListener(R.id.jd_item_dishNameTv);
        }
    }

}
