/*
 * Runs a kitchen display screen that pages through desk orders, lets the cook pick dishes, and
 * either sends them to another station or finishes and prints them on this one. A tap on a card or
 * row opens the client panel through showClientSelect. In "pre" serve mode its OK button goes
 * through sendDishToClient to a SingleSendThread or BatchSendThread, whose success runnable calls
 * dispatchDish. Other modes finish the dishes locally and print a summary ticket. Every path ends
 * by rebuilding the done view and calling switchView, which refills deskList in place. currentPage
 * and pageCount, set by the pager listener, drive the page text and a one-second timer that can
 * auto-page.
 */
package com.jaltavio.kds2;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.DishCheck;
import com.jaltavio.kds2.vo.KClient;
import com.jaltavio.rest.XjkData;
import com.jaltavio.util.KdsCenter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.gcssloop.widget.PagerGridLayoutManager;
import com.gcssloop.widget.PagerGridSnapHelper;
import com.google.gson.Gson;

import app.support.SocketClient;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observer;
import io.reactivex.Observable;

public class KdsBillActivity extends BaseActivity {
    /**
     * Backing list of deskAdapter. switchView clears and refills this same instance, because
     * assigning a new list would leave the adapter showing the old one.
     */
    private List<Dish> deskList = new ArrayList<>();
    /**
     * Rows of foodsAdapter. Its click listener reads this list by adapter position, so the two
     * must stay in step.
     */
    private List<Dish> foodList = new ArrayList<>();

    private ProgressBar progressBar;
    /**
     * Parsed from the timeout_deskdish_first preference. The per-second timer shows its countdown
     * and turns pages only when this value is 0.
     */
    private int timeoutFirst;

    /**
     * Zero-based page index and total page count, set by the pager listener and read by
     * updatePageText and the auto-page timer.
     */
    private int pageCount=0;
    private int currentPage=0;

    private RecyclerView billRecycler;
    private RecyclerView unionRecycler;
    private RecyclerView clientsRecycler;
    private BaseQuickAdapter rightAdapter;
    private BaseQuickAdapter leftAdapter;
    private BaseQuickAdapter deskAdapter;
    private BaseQuickAdapter foodsAdapter;
    private BaseQuickAdapter clientAdapter;


    private RelativeLayout itemsLayout;
    private RelativeLayout clientsLayout;


    private int pendingCount;

    /**
     * Handle to the one-second interval. onDestroy disposes it so the ticks stop touching the
     * views.
     */
    private Disposable timerDisposable;

    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kds_bill);
        String timeoutStr = prefs.getString("timeout_deskdish_first", "99");
        // Throws NullPointerException if a null was stored under the key; the "99" default covers
        // a missing key.
        Objects.requireNonNull(timeoutStr);
        timeoutFirst=KdsCenter.parseIntOrZero(timeoutStr);

        String deviceName = prefs.getString("device_name", "");

        // TAIRYO builds read the serve mode from their own preference key. Both keys default to
        // "pre", which makes the panel's OK button send dishes rather than finish them locally.
        if(KdsCenter.brand.equals("TAIRYO")) {
            serveMode=prefs.getString("tairyo", "pre");
        }else{
            serveMode = prefs.getString("reply", "pre");
        }

        TextView deviceTv = findViewById(R.id.title_text);
        deviceTv.setText("档口："+deviceName);

        dishMgr.setAutoPrint(true);

        dishMgr.rebuildDoneView();

        itemsLayout=findViewById(R.id.layout_items);
        // The finished-dish strip stays hidden until switchView(DONE) shows it.
        itemsLayout.setVisibility(View.GONE);

        com.gcssloop.widget.PagerConfig.setShowLog(false);

        billRecycler = findViewById(R.id.recycler_view_bill);

        PagerGridSnapHelper pageSnapHelper = new PagerGridSnapHelper();
        pageSnapHelper.attachToRecyclerView(billRecycler);

        dishMgr.rebuildFoodSummary();

        foodList = dishMgr.getPendingDishes();

        PagerGridLayoutManager layoutManager = null;

        // Only TAIRYO builds create foodsAdapter, so other code checks it for null before use.
        if(KdsCenter.brand.equals("TAIRYO")) {
            deskAdapter = new DeskAdapter(R.layout.kd_bill_desk_tairyo, deskList);
            foodsAdapter = new FoodsAdapter(R.layout.kd_merge_item, foodList);
            if (serveMode.equals("pre")) {
                // In pre mode the pager shows desk cards, 2 rows by 5 columns per page, paging
                // horizontally.
                layoutManager = new PagerGridLayoutManager(2,5, 1);
                billRecycler.setLayoutManager(layoutManager);
                billRecycler.setAdapter(deskAdapter);
            }else{
                // Other TAIRYO modes page through the food summary instead, 5 by 7 cells per page.
                layoutManager = new PagerGridLayoutManager(5,7, 1);
                billRecycler.setLayoutManager(layoutManager);
                billRecycler.setAdapter(foodsAdapter);
            }

            foodsAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    Dish dish = foodList.get(position);
                    // An index of -1 matches no union, so the panel opens with nothing checked.
                    showClientSelect(dish,false,-1);

                }
            });


        }else{
            deskAdapter = new DeskAdapter(R.layout.kd_bill_desk, deskList);

            // Non-TAIRYO builds always show desk cards, whatever the serve mode.
            layoutManager = new PagerGridLayoutManager(2, 5, 1);
            billRecycler.setLayoutManager(layoutManager);

            billRecycler.setAdapter(deskAdapter);

        }

        // Only the all-done child is handled. more=true opens the panel with every open union of
        // that desk already checked.
        deskAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                Dish dish = deskList.get(position);
                int id = view.getId();
                if (id ==R.id.jd_item_all_doneTv) {
                    showClientSelect(dish, true, 0);
                }
            }
        });
        deskAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                Dish dish = deskList.get(position);
                // A tap on the card body opens the panel with nothing checked, because of index
                // -1.
                showClientSelect(dish,false,-1);

            }
        });





        // Every page change or page-count change refreshes the "n/m" label, and the auto-page
        // timer reads the same two fields.
        layoutManager.setPageListener(new PagerGridLayoutManager.PageListener() {
            @Override
            public void onPageSelect(int index) {
                currentPage=index;
                updatePageText();
            }

            @Override
            public void onPageSizeChanged(int size) {
                pageCount=size;
                updatePageText();

            }
        });


        unionRecycler = findViewById(R.id.recycler_view_union);
        // Lays out the finished-dish strip in 10 horizontal spans.
        unionRecycler.setLayoutManager(new GridLayoutManager(this, 10, RecyclerView.HORIZONTAL, false));
        unionRecycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        rightAdapter =new RightAdapter(R.layout.kd_food_right_item,dishMgr.getFinishedDishes());
        rightAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Prints a receipt for the done dish at the tapped position, then hides the strip
                // again.
                Dish dish = dishMgr.getDoneDish(position);
                String name=view.toString();
                name=dish.getName();
                KdsUtils.printDishTicket(KdsBillActivity.this,KdsUtils.PRINT_RECEIPT, dish);
                itemsLayout.setVisibility(View.GONE);

            }
        });


        unionRecycler.setAdapter(rightAdapter);

        clientsRecycler = findViewById(R.id.recycler_view_clients);
        clientsRecycler.setLayoutManager(new GridLayoutManager(this, 1, RecyclerView.VERTICAL, false));
        clientsRecycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        clientsLayout=findViewById(R.id.layout_clients);
        clientsLayout.setVisibility(View.INVISIBLE);

        View prevTv = findViewById(R.id.bottom_desk1_text);

        View nextTv = findViewById(R.id.bottom_desk3_text);
        // These final copies exist because layoutManager is assigned more than once, so it is not
        // effectively final and lambdas cannot capture it.
        final PagerGridLayoutManager finalLayoutManager1 = layoutManager;
        prevTv.setOnClickListener(v -> finalLayoutManager1.prePage());
        final PagerGridLayoutManager finalLayoutManager = layoutManager;
        nextTv.setOnClickListener(v -> finalLayoutManager.nextPage());
        View closeTv = findViewById(R.id.title_clients);
        closeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clientsLayout.setVisibility(View.INVISIBLE);
            }
        });

        // Any touch on the pager closes the client panel. Returning false leaves the event for
        // scrolling and item clicks.
        billRecycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                MotionEvent copy = MotionEvent.obtain(motionEvent);
                clientsLayout.setVisibility(View.INVISIBLE);
                return false;
            }
        });
        statusText = findViewById(R.id.bt_network);
        statusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The alert is shown only when there is a status message to show.
                if (lastStatus.equals("")) return;
                KdsCenter.showAlert(KdsBillActivity.this, lastStatus);
            }
        });
        findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.bt_doing_List).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                switchView(ViewType.CURR);

            }
        });
        findViewById(R.id.bt_overList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                switchView(ViewType.DONE);

            }
        });
        findViewById(R.id.bt_allList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                switchView(ViewType.ALL);

            }
        });
        findViewById(R.id.bt_wait_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                switchView(ViewType.WAIT);

            }
        });

        // Runs only after itemsLayout, rightAdapter and clientsLayout exist, because switchView
        // uses all three.
        switchView(ViewType.CURR);

        progressBar=findViewById(R.id.progressBar);
        final PagerGridLayoutManager finalLayoutManager2 = layoutManager;
        // The interval emits 0, 1, 2 … once a second. observeOn moves each tick to the main thread
        // so that onNext can touch views.
        Observable.interval(0, 1, TimeUnit.SECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    public void onNext(Long aLong) {
                        // The countdown hides itself when timeoutFirst is non-zero or when there
                        // is at most one page to turn.
                        if(timeoutFirst!=0 || pageCount<=1) {
                            progressBar.setVisibility(View.INVISIBLE);
                            TextView textView=findViewById(R.id.progress_text);
                            textView.setVisibility(View.INVISIBLE);
                        }else {
                            progressBar.setVisibility(View.VISIBLE);
                            // The progress runs 1..15 and the label counts down 14..0. Example: at
                            // tick 17, 17 % 15 + 1 = 3 gives progress 3 and label "12".
                            progressBar.setProgress((int) (aLong % 15 + 1));
                            TextView textView=findViewById(R.id.progress_text);
                            textView.setVisibility(View.VISIBLE);
                            textView.setText(""+(15 - (int) (aLong % 15 + 1)));
                            // Ticks 0 and 1 never turn the page, so the screen does not jump as
                            // soon as it opens.
                            if(aLong<=1)return;
                            // 自动翻页：每15秒切到下一页，末页后回到首页
                            if ((int) (aLong % 15) == 0 ) {
                                // On every 15th tick the pager moves to the next page, or wraps to
                                // page 0 from the last one. Example: at page index 2 of 3 it wraps
                                // to 0.
                                if (currentPage < pageCount - 1) {
                                    finalLayoutManager2.nextPage();
                                } else {
                                    finalLayoutManager2.scrollToPage(0);
                                }
                            }
                        }

                    }
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }

                    public void onSubscribe(Disposable d) {
                        timerDisposable = d;
                    }
                });
    }


    private void updatePageText(){
        // Shows a one-based page number. Example: currentPage 0 with pageCount 3 gives "1/3".
        String pageText = "" + (currentPage+1) + "/" + pageCount;
        TextView bottomDescTextView = findViewById(R.id.bottom_desk2_text);
        bottomDescTextView.setText(pageText);

    }

    enum ViewType {
        ALL, CURR,
        DONE,
        WAIT
    }
    /**
     * Rebuilds deskList from dishMgr.getDisplayList() for the chosen filter and highlights only
     * the matching button. It also always closes the client panel, so any open selection is
     * dropped.
     */
    private void switchView(ViewType type){
        deskList.clear();
        findViewById(R.id.bt_doing_List).setBackgroundColor(getResources().getColor(R.color.background_dark));
        findViewById(R.id.bt_wait_list).setBackgroundColor(getResources().getColor(R.color.background_dark));
        findViewById(R.id.bt_allList).setBackgroundColor(getResources().getColor(R.color.background_dark));
        findViewById(R.id.bt_overList).setBackgroundColor(getResources().getColor(R.color.background_dark));
        // Every case first decides whether the finished-dish strip is shown; only DONE shows it.
        switch (type){
            case ALL:
                itemsLayout.setVisibility(View.GONE);

                deskList.addAll(dishMgr.getDisplayList());
                findViewById(R.id.bt_allList).setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                break;
            case CURR:
                itemsLayout.setVisibility(View.GONE);
                for(Dish dish:dishMgr.getDisplayList()){
                    // A dish is current while it has more unions than done ones. Example: 3 unions
                    // with 1 done is shown; 3 with 3 done is not.
                    if(dish.getUnionItemSize()>dish.getDoneCount()){
                        deskList.add(dish);
                    }
                }
                findViewById(R.id.bt_doing_List).setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                break;
            case DONE:
                itemsLayout.setVisibility(View.VISIBLE);
                // The strip is refreshed here because it becomes visible only in this view.
                rightAdapter.notifyDataSetChanged();
                for(Dish dish:dishMgr.getDisplayList()){
                    // DONE needs an exact match of union size and done count. A dish with 0 unions
                    // and 0 done therefore lands here, not in CURR.
                    if(dish.getUnionItemSize()==dish.getDoneCount()){
                        deskList.add(dish);
                    }
                }
                findViewById(R.id.bt_overList).setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                break;
            case WAIT:
                itemsLayout.setVisibility(View.GONE);
                for(Dish dish:dishMgr.getDisplayList()){
                    // WAIT keeps only unfinished dishes whose fs is 1.
                    if(dish.getFs()==1 && dish.getUnionItemSize()>dish.getDoneCount()){
                        deskList.add(dish);
                    }
                }
                findViewById(R.id.bt_wait_list).setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                break;

        }

        // One notify is enough because the adapter holds deskList itself.
        deskAdapter.notifyDataSetChanged();
        clientsLayout.setVisibility(View.INVISIBLE);

    }

    /**
     * Binds one food-summary cell. A positive quantity shows the name, count, unit and nested seat
     * list; otherwise only a dark gray marker stays visible.
     */
    private void bindFoodItem(BaseViewHolder holder, Dish item) {
        if(item.getFs()==1){
            // Dishes with fs 1 get their desk as a prefix, for example "A3- name".
            holder.setText(R.id.jd_item_dishNameTv,item.getDesk()+"- "+item.getName());
        }else {
            holder.setText(R.id.jd_item_dishNameTv, item.getName());
        }
        holder.setText(R.id.jd_item_dishCountTv, item.getQtyStr());
        holder.setText(R.id.jd_item_dishUnitTv, item.getUnit());

        if(item.getQty()>0){
            holder.setGone(R.id.jd_item_Tv,true);
            holder.setGone(R.id.jd_item_dishNameTv,true);
            holder.setGone(R.id.jd_item_dishCountTv,true);
            holder.setGone(R.id.jd_item_dishUnitTv,true);
            // Color priority: fs 1 is always blue. Otherwise overdue gives red, then a duration
            // above yellowTimeout gives yellow, and anything else is light gray.
            if(item.getFs()==1){
                holder.setBackgroundRes(R.id.jd_item_Tv, R.color.blue);

                holder.setTextColor(R.id.jd_item_dishNameTv,getResources().getColor(R.color.dark_brown));
                holder.setTextColor(R.id.jd_item_dishCountTv,getResources().getColor(R.color.dark_brown));
            }else {
                if (dishMgr.isOverdue(item)) {
                    holder.setBackgroundRes(R.id.jd_item_Tv, R.color.red);
                    holder.setTextColor(R.id.jd_item_dishNameTv,getResources().getColor(R.color.white));
                    holder.setTextColor(R.id.jd_item_dishCountTv,getResources().getColor(R.color.white));
                } else if (item.getDuration() > yellowTimeout) {
                    holder.setBackgroundRes(R.id.jd_item_Tv, R.color.yellow);
                    holder.setTextColor(R.id.jd_item_dishNameTv,getResources().getColor(R.color.dark_blue));
                    holder.setTextColor(R.id.jd_item_dishCountTv,getResources().getColor(R.color.dark_blue));
                } else {
                    holder.setBackgroundRes(R.id.jd_item_Tv, R.color.light_gray);
                    holder.setTextColor(R.id.jd_item_dishNameTv,getResources().getColor(R.color.dark_blue));
                    holder.setTextColor(R.id.jd_item_dishCountTv,getResources().getColor(R.color.dark_blue));
                }

            }

            holder.setGone(R.id.jd_item_dishMemoTv,false);
            holder.setGone(R.id.recycler_view_kouw, true);
        }
        else{
            // A zero or negative quantity hides the text views and the nested list, leaving a gray
            // marker.
            holder.setGone(R.id.jd_item_dishMemoTv,false);
            holder.setGone(R.id.jd_item_Tv,true);
            holder.setBackgroundRes(R.id.jd_item_Tv, R.color.dark_gray);
            holder.setGone(R.id.jd_item_dishNameTv,false);
            holder.setGone(R.id.jd_item_dishCountTv,false);
            holder.setGone(R.id.jd_item_dishUnitTv,false);
            holder.setGone(R.id.recycler_view_kouw,false);
        }
    }

    /**
     * Binds the finished-dish strip. The dishes come from dishMgr.getFinishedDishes(), set up in
     * onCreate.
     */
    private class RightAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {
        public RightAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, Dish item) {
            KdsUtils.bindDishItem(KdsBillActivity.this, dishMgr, helper, item, 2);
        }
    }

    /**
     * Binds the dish rows nested inside a desk card.
     */
    private class LeftAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {

        public LeftAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder holder, Dish item) {
            String name = item.getName();
            // Builds the label from name, remark and taste, each joined with a comma. Example:
            // name "A", bz "B" and an empty kw give "A,B".
            if (!item.getBz().equals("")) {
                name += "," + item.getBz();
            }
            if (!item.getKw().equals("")) {
                name += "," + item.getKw();
            }
            // A non-empty qty2 other than "0" is appended in parentheses with the 条 unit.
            if(item.getQty2().equals("")||item.getQty2().equals("0")) {
                holder.setText(R.id.jd_item_dishNameTv, name);
            }else{
                holder.setText(R.id.jd_item_dishNameTv, name+"   ("+item.getQty2()+" 条)");
            }
            holder.setText(R.id.jd_item_dishCountTv, item.getQtyUnit());
            int colorId;

            // Done dishes are struck through and drawn in silver with no state label. Open dishes
            // with fs 9 are light purple, all others dark blue.
            KdsUtils.setStrikeThrough(item.getState() == Dish.Status.DONE, holder.getView(R.id.jd_item_dishNameTv), holder.getView(R.id.jd_item_dishCountTv));
            if (item.getState() == Dish.Status.DONE) {
                holder.setText(R.id.jd_item_dishStateTv, "");
                colorId = R.color.silver;
            } else {
                holder.setText(R.id.jd_item_dishStateTv, item.getFsStr());
                if (item.getFs() == 9) {
                    colorId = R.color.light_purple;
                } else {
                    colorId = R.color.dark_blue;
                }
            }
            holder.setTextColor(R.id.jd_item_dishStateTv, getResources().getColor(colorId));
            holder.setTextColor(R.id.jd_item_dishNameTv, getResources().getColor(colorId));
            holder.setTextColor(R.id.jd_item_dishCountTv, getResources().getColor(colorId));
        }
    }
    /**
     * Binds the client panel's check rows. Each row wraps a Dish together with its checked flag.
     */
    private class DeskItemAdapter extends BaseQuickAdapter<DishCheck, BaseViewHolder> {

        public DeskItemAdapter(int layoutResId, @Nullable List<DishCheck> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder holder, DishCheck dishCheck) {
            Dish item =dishCheck.getDish();
            String name = item.getName();
            if (!item.getBz().equals("")) {
                name += "," + item.getBz();
            }
            if (!item.getKw().equals("")) {
                name += "," + item.getKw();
            }

            if(item.getQty2().equals("")||item.getQty2().equals("0")) {
                holder.setText(R.id.jd_item_dishNameTv, name);
            }else{
                holder.setText(R.id.jd_item_dishNameTv, name+"   ("+item.getQty2()+" 条)");
            }
            holder.setText(R.id.jd_item_dishStateTv, item.getFsStr());
            holder.setText(R.id.jd_item_check,item.getQtyUnit());
            // The checkbox text shows the quantity with its unit, and its checked state mirrors
            // DishCheck, not the view's own state.
            holder.setChecked(R.id.jd_item_check,dishCheck.isChecked());

            // Sends checkbox taps to the panel's child-click listener, which toggles the flag and
            // rebinds the row.
            holder.addOnClickListener(R.id.jd_item_check);


        }
    }


    /**
     * Binds one desk card: a header with desk, time, fs label and head count, plus a nested list
     * of its unions.
     */
    private class DeskAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {

        public DeskAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder holder, Dish item) {
            RecyclerView leftRecycler = holder.getView(R.id.recycler_view_deskitem);
            // A new layout manager and LeftAdapter are made on each bind, since a recycled holder
            // may now show another desk.
            leftRecycler.setLayoutManager(new LinearLayoutManager(mContext));

            BaseQuickAdapter leftAdapter;

            if(KdsCenter.brand.equals("TAIRYO")) {
                leftAdapter = new LeftAdapter(R.layout.kd_bill_deskitem_tairyo, item.getUnionsOrderByTime());
            }else{
                leftAdapter = new LeftAdapter(R.layout.kd_bill_deskitem, item.getUnionsOrderByTime());
            }
            leftAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    // The position here is in time order, the same order showClientSelect uses for
                    // its index, so the tapped union is the one that starts checked.
                    showClientSelect(item,false,position);
                }
            });
            leftRecycler.setAdapter(leftAdapter);
            // Registering these children is what lets the activity's item-child listener receive
            // the taps.
            holder.addOnClickListener(R.id.jd_item_desknameTv);
            holder.addOnClickListener(R.id.jd_item_all_doneTv);

            if(item.getUnionItemSize()>1){
                holder.setText(R.id.jd_item_desknameTv,item.getDesk());
            }else
                holder.setText(R.id.jd_item_desknameTv,item.getDesk());
            if(item.getQty2().equals("")||item.getQty2().equals("0")) {
                holder.setText(R.id.jd_item_timeTv, item.getDuration() + "分钟" + "   " + item.getBz());
            }else{
                holder.setText(R.id.jd_item_timeTv, item.getDuration() + "分钟" + "   ("+item.getQty2()+" 条)" + "   " + item.getBz());
            }
            // Time text is blue while getDurationNew() is below 30000. Otherwise it is light gray
            // on TAIRYO builds and dark gray on others.
            if(item.getDurationNew()<30000) {
                holder.setTextColor(R.id.jd_item_timeTv, Color.BLUE);
            }else {
                if(KdsCenter.brand.equals("TAIRYO")) {
                    holder.setTextColor(R.id.jd_item_timeTv, Color.LTGRAY);
                }else{
                    holder.setTextColor(R.id.jd_item_timeTv, Color.DKGRAY);
                }
            }

            String fs=item.getFsStr();
            holder.setText(R.id.jd_item_dishStateTv, fs);

            int colorId;
            // Each known fs label has its own color, and unknown labels fall back to green.
            if(fs.equals("即")){
                colorId = R.color.green;
            }else if(fs.equals("叫")){
                colorId = R.color.blue;
            }else if(fs.equals("预")){
                colorId = R.color.colorPrimary;
            }else if(fs.equals("加")){
                colorId = R.color.orange;
            }else if(fs.equals("急")){
                colorId = R.color.red;
            }else if(fs.equals("起")){
                colorId = R.color.brown_light;
            }else if(fs.equals("退")){
                colorId = R.color.light_purple;
                // This label also recolors the time text to match.
                holder.setTextColor(R.id.jd_item_timeTv, getResources().getColor(R.color.light_purple));
            }else {
                colorId = R.color.green;
            }
            holder.setTextColor(R.id.jd_item_dishStateTv, getResources().getColor(colorId));

            holder.setText(R.id.jd_item_peopleTv, item.getPerson() + "人");

        }
    }

    /**
     * Binds the seat rows nested in a food-summary cell, one row per union in time order.
     */
    private static class SeatAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {

        public SeatAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder holder, Dish item) {
            holder.setText(R.id.jd_item_desknameTv, item.getDesk());
            holder.setText(R.id.jd_item_dishNameTv, item.getKw()+ item.getBz());
            if(item.getQty2().equals("")||item.getQty2().equals("0")) {
                holder.setText(R.id.jd_item_dishStateTv, item.getDuration() + "分钟");
            }else{
                holder.setText(R.id.jd_item_dishStateTv, item.getDuration() + "分钟   (" + item.getQty2() + " 条)");
            }
            holder.setText(R.id.jd_item_timeTv, item.getQtyUnit());

            // Rows with fs 9 are drawn light purple and get a different finish label and a name
            // prefix. All other rows are light gray.
            if(item.getFs()==9){
                holder.setBackgroundRes(R.id.jd_item_desknameTv, R.color.light_purple);
                holder.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.light_purple);
                holder.setBackgroundRes(R.id.jd_item_timeTv, R.color.light_purple);
                holder.setBackgroundRes(R.id.jd_item_dishNameTv, R.color.light_purple);
                holder.setText(R.id.jd_item_finishTv,"取消");
                holder.setText(R.id.jd_item_dishNameTv,"退单 "+item.getKw()+item.getBz());
            }else {
                holder.setBackgroundRes(R.id.jd_item_desknameTv, R.color.light_gray);
                holder.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.light_gray);
                holder.setBackgroundRes(R.id.jd_item_timeTv, R.color.light_gray);
                holder.setBackgroundRes(R.id.jd_item_dishNameTv, R.color.light_gray);
                holder.setText(R.id.jd_item_finishTv,"完成");
            }
            holder.setGone(R.id.jd_item_finishTv,false);

        }
    }




    @Override
    public void onStaffScanned(XjkData.Staff staff) {
    }

    @Override
    public void onDishChanged(Dish dish) {

    }

    @Override
    public void onDishScanned(Dish dish) {
        // A scanned dish is printed using the donePrint setting, and the view then resets to CURR.
        KdsUtils.dispatchPrint(this, dishMgr, dish, donePrint);
        dishMgr.rebuildDoneView();
        switchView(ViewType.CURR);

    }

    /**
     * Binds a flat desk row. Merged dishes with more than one union show the union string in 14sp;
     * a single dish shows its desk in 20sp.
     */
    private void bindDeskItem(BaseViewHolder holder, Dish item, int finalCount) {
        if(item.getUnionItemSize()>1){
            holder.setText(R.id.jd_item_desknameTv,item.getUnionItemStr());
            ((TextView)holder.getView(R.id.jd_item_desknameTv)).setTextSize(14);
        }
        else
        {holder.setText(R.id.jd_item_desknameTv,item.getDesk());
        ((TextView)holder.getView(R.id.jd_item_desknameTv)).setTextSize(20);}

        holder.setText(R.id.jd_item_dishNameTv, item.getName());
        if(item.getQty2().equals("")||item.getQty2().equals("0")) {
            holder.setText(R.id.jd_item_timeTv, item.getDuration() + "分钟" + "   " + item.getBz());
        }else{
            holder.setText(R.id.jd_item_timeTv, item.getDuration() + "分钟" + "   ("+item.getQty2()+" 条)" + "   " + item.getBz());
        }
        holder.setText(R.id.jd_item_dishCountTv, item.getQtyUnit());
        if(item.getDurationNew()<30000) {
            holder.setTextColor(R.id.jd_item_dishCountTv, Color.BLUE);
        }else {
                holder.setTextColor(R.id.jd_item_dishCountTv, Color.DKGRAY);
        }

        // Maps the dish state to the label on the finish button.
        if(item.getState()==Dish.Status.LEFT){
            holder.setText(R.id.jd_item_finishTv, "制作");
        }else if(item.getState()==Dish.Status.RIGHT){
            holder.setText(R.id.jd_item_finishTv, "完成");
        }else if(item.getState()==Dish.Status.INVALID){
            holder.setText(R.id.jd_item_finishTv, "过期");
        }else if(item.getState()==Dish.Status.DUPLICATE){
            holder.setText(R.id.jd_item_finishTv, "重单");
        }else if(item.getState()==Dish.Status.DONE){
            // Done rows turn silver and show the receive time and time taken, then return before
            // the fs coloring below.
            holder.setText(R.id.jd_item_finishTv, "补打");
            holder.setBackgroundRes(R.id.jd_item_desknameTv, R.color.silver);
            holder.setBackgroundRes(R.id.jd_item_dishNameTv, R.color.silver);
            holder.setBackgroundRes(R.id.jd_item_dishCountTv, R.color.silver);
            holder.setBackgroundRes(R.id.jd_item_timeTv, R.color.silver);

            holder.setGone(R.id.jd_item_dishStateTv,false);
            holder.setText(R.id.jd_item_timeTv, item.getReceiveTime() +" 用时" + item.getDoneDuration() + "分");
            return;
        }

        String fs=item.getFsStr();
        holder.setText(R.id.jd_item_dishStateTv, fs);
        if(fs.equals("即")){
            holder.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.green);
        }else if(fs.equals("叫")){
            holder.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.blue);
        }else if(fs.equals("加")){
            holder.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.orange);
        }else if(fs.equals("急")){
            // This label and the one below paint the whole row and return early, skipping the
            // overdue and yellow checks.
            holder.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.red);
            holder.setBackgroundRes(R.id.jd_item_desknameTv, R.color.red);
            holder.setBackgroundRes(R.id.jd_item_dishNameTv, R.color.red);
            holder.setBackgroundRes(R.id.jd_item_dishCountTv, R.color.red);
            holder.setBackgroundRes(R.id.jd_item_timeTv, R.color.red);
            return;
        }else if(fs.equals("起")){
            holder.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.brown_light);
        }else if(fs.equals("退")){
            holder.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.egg);
            holder.setBackgroundRes(R.id.jd_item_desknameTv, R.color.egg);
            holder.setBackgroundRes(R.id.jd_item_dishNameTv, R.color.egg);
            holder.setBackgroundRes(R.id.jd_item_dishCountTv, R.color.egg);
            holder.setBackgroundRes(R.id.jd_item_timeTv, R.color.egg);
            holder.setText(R.id.jd_item_finishTv, "取消");
            return;
        }
        // Overdue and yellow coloring never apply to fs 1 dishes, which stay light gray.
        if(dishMgr.isOverdue(item)&&item.getFs()!=1){
            holder.setBackgroundRes(R.id.jd_item_desknameTv, R.color.red);
            holder.setBackgroundRes(R.id.jd_item_dishNameTv, R.color.red);
            holder.setBackgroundRes(R.id.jd_item_dishCountTv, R.color.red);
            holder.setBackgroundRes(R.id.jd_item_timeTv, R.color.red);
        }else if(item.getDuration()>yellowTimeout&&item.getFs()!=1){
            holder.setBackgroundRes(R.id.jd_item_desknameTv, R.color.yellow);
            holder.setBackgroundRes(R.id.jd_item_dishNameTv, R.color.yellow);
            holder.setBackgroundRes(R.id.jd_item_dishCountTv, R.color.yellow);
            holder.setBackgroundRes(R.id.jd_item_timeTv, R.color.yellow);
        }else{
            holder.setBackgroundRes(R.id.jd_item_desknameTv, R.color.light_gray);
            holder.setBackgroundRes(R.id.jd_item_dishNameTv, R.color.light_gray);
            holder.setBackgroundRes(R.id.jd_item_dishCountTv, R.color.light_gray);
            holder.setBackgroundRes(R.id.jd_item_timeTv, R.color.light_gray);
        }



        holder.setGone(R.id.jd_item_dishStateTv,false);

        holder.setGone(R.id.jd_item_finishTv,false);

    }
    @Override
    public void updateDisplay(boolean refreshDisplay) {
        // true rebuilds the done view and deskList (showing CURR) and the food summary. false only
        // redraws the current lists.
        if(refreshDisplay){
            dishMgr.rebuildDoneView();
            switchView(ViewType.CURR);

            dishMgr.rebuildFoodSummary();

        }else {
            rightAdapter.notifyDataSetChanged();
            deskAdapter.notifyDataSetChanged();

        }
        // foodsAdapter exists only on TAIRYO builds.
        if(foodsAdapter!=null)foodsAdapter.notifyDataSetChanged();
    }
    /**
     * 送单成功后：记录客户端的菜品选择并完成菜品
     */
    public void dispatchDish(KClient c, Dish item) {

        // When this client has select_send and does not yet list the dish name, the name is
        // removed from every send client and given to this one. findClientForDish then routes
        // later dishes with that name here, unless an earlier client has all_send.
        if (!c.getSelect_dish().contains(item.getName()) &&c.isSelect_send()) {
            for (KClient c1 : sendClients) {
                c1.getSelect_dish().remove(item.getName());
            }
            c.getSelect_dish().add(item.getName());
        }

        // Cook tickets print only in PRE mode with doingPrint, only for dishes not already
        // cook-printed, and only when getFs() is not 9. A dish with unions prints each union
        // instead of itself.
        if(item.getUnionItemSize()>0) {
            for (Dish dish : item.getUnions()) {
                if (dishMgr.getMode() == DishMgr.KDSMode.PRE && doingPrint && dish.getIsprint() != KdsUtils.PRINT_COOK && dish.getFs() != 9) {
                    KdsUtils.printDishTicket(this, KdsUtils.PRINT_COOK, dish);
                }
            }
        }else{
            if (dishMgr.getMode() == DishMgr.KDSMode.PRE && doingPrint && item.getIsprint() != KdsUtils.PRINT_COOK && item.getFs() != 9) {
                KdsUtils.printDishTicket(this, KdsUtils.PRINT_COOK, item);
            }
        }
        // Records which client received the dish before it is finished.
        item.setDst(c.getClientip());

        // Finishing happens only here, after a successful send. A failed send only shows a toast.
        dishMgr.finishDish(item);
        dishMgr.rebuildDoneView();
        switchView(ViewType.CURR);

    }

    /**
     * 根据菜品名称查找已选择该菜品的客户端
     */
    public KClient findClientForDish(Dish dish) {
            // A client with all_send set ends the search and is returned at once, even if a later
            // client selected the name, so list order matters.
            for (KClient client : sendClients) {
                if (client.isAll_send()) {
                    return client;
                }
                if (client.getSelect_dish().contains(dish.getName())) {
                    return client;
                }
            }
        // With exactly one send client, that client is returned even though it neither selected
        // the name nor has all_send. Otherwise null means nobody claims the dish.
        if(sendClients.size()==1)return sendClients.get(0);
            return null;

    }

    /**
     * Read in onCreate from the tairyo or reply preference. "pre" means dishes are sent to
     * clients.
     */
    private String serveMode="";

    /**
     * Opens the client panel for a desk's unions. more=true checks every listed union; otherwise
     * only the union at time-ordered index is checked, and -1 checks none. A dish with no unions
     * opens nothing.
     */
    private void showClientSelect(Dish item,boolean more,int index) {
        final List<DishCheck> checks=new ArrayList<>();

        if(item.getUnionItemSize()>0)
        {
            for(int i=0;i<item.getUnionsOrderByTime().size();i++) {
                Dish dish=item.getUnionsOrderByTime().get(i);
                // Done unions and those with fs 9 are not offered. The index still counts them,
                // because i walks the full time-ordered list.
                if(dish.getState()==Dish.Status.DONE|| dish.getFs()==9)continue;
                // Example: with more=false and index=2, only the union at position 2 starts
                // checked, and none does if that union was skipped.
                if (!more && i != index) checks.add(new DishCheck(dish, false));
                else checks.add(new DishCheck(dish, true));
            }

            // When every union is done or has fs 9, the panel is not opened.
            if (checks.size() == 0) return;
            String title = "配菜";
            if (!serveMode.equals("pre")) title = "出品";

            final String finalTitle = title;
            int checkedCount=0;
            for(DishCheck dc:checks){
                if(dc.isChecked()) checkedCount++;
            }
            // The button shows the label and the number checked. With more=true every row is
            // checked, so that number is checks.size().
            if(more) ((Button)findViewById(R.id.button_clients_ok)).setText(title + " [ "+checks.size()+" ]");
            else((Button)findViewById(R.id.button_clients_ok)).setText(title + " [ "+checkedCount+" ]");

            clientAdapter = new DeskItemAdapter(R.layout.kd_bill_clientitem, checks);

            clientAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
                @Override
                public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                    DishCheck dishCheck = checks.get(position);
                    int id = view.getId();
                    if (id == R.id.jd_item_check) {
                        // Toggles the tapped row and recounts every checked row for the button
                        // text.
                        dishCheck.setChecked(!dishCheck.isChecked());
                        int count=0;
                        for(DishCheck dc:checks){
                            if(dc.isChecked()){
                                count++;
                            }
                        }
                            ((Button)findViewById(R.id.button_clients_ok)).setText(finalTitle + " [ "+count+" ]");
                        }

                    clientAdapter.notifyDataSetChanged();
                }
            });

            // The header counts all unions of the desk, including done ones left out of the list.
            String title1="台号:"+item.getDesk()+"  菜品:"+item.getUnions().size();
            ((TextView)findViewById(R.id.title_clients)).setText(title1);
            clientsRecycler.setAdapter(clientAdapter);
            clientsLayout.setVisibility(View.VISIBLE);


            // The listener is replaced on every call, so OK always acts on the checks list of the
            // latest panel.
            findViewById(R.id.button_clients_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checks.size() == 0) return;
                    // Pre mode sends each checked dish to its client. A dish with no client found
                    // is skipped, and nothing marks it.
                    if (serveMode.equals("pre")) {
                        for (DishCheck dish : checks) {
                            if (dish.isChecked()) {

                                KClient client = findClientForDish(dish.getDish());
                                if (client != null) {
                                    sendDishToClient(client, dish.getDish());
                                }
                            }
                        }

                    } else {
                        // Other modes finish each checked dish here, print and queue it, and build
                        // one text line per dish.
                        int i = 0;
                        String text = "";
                        for (DishCheck dish : checks) {
                            if (dish.isChecked()) {

                                dishMgr.finishDish(dish.getDish());
                                text=text+dish.getDish().getName()+dish.getDish().getBz()+"\t x "+dish.getDish().getQtyUnit()+"\n";

                                KdsUtils.printAndQueueDish(dish.getDish());
                                i++;
                            }
                        }
                        // The desk dish itself is rewritten into a summary ticket. Example: two
                        // checked dishes give an empty name, qty 2.0, unit 道 and kw holding both
                        // lines.
                        if (i > 0) {
                            item.setName("");
                            item.setQty((float) i);
                            item.setUnit("道");
                            item.setKw(text);
                            KdsUtils.printDishTicket(KdsBillActivity.this, KdsUtils.PRINT_DONE,item);
                            dishMgr.rebuildFoodSummary();
                            if(foodsAdapter!=null)foodsAdapter.notifyDataSetChanged();
                        }
                    }
                    // Rebuilds right away, before any send thread reports, so the panel closes on
                    // the refreshed CURR view.
                    dishMgr.rebuildDoneView();
                    switchView(ViewType.CURR);

                    clientsLayout.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Binds a food-summary cell with a nested seat list of its unions in time order.
     */
    private class FoodsAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {

        public FoodsAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder holder, Dish item) {
            bindFoodItem(holder, item);
            List<Dish> unions = item.getUnionsOrderByTime();
            // This local view is the cell's nested list, not the activity's clientsRecycler field.
            RecyclerView clientsRecycler = holder.getView(R.id.recycler_view_kouw);
            clientsRecycler.setLayoutManager(new GridLayoutManager(mContext, 1, RecyclerView.VERTICAL, false));

            BaseQuickAdapter finishAdapter = new SeatAdapter(R.layout.kd_cook_item, unions);
            finishAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

                }
            });
            clientsRecycler.setAdapter(finishAdapter);
        }
    }

    /**
     * Connects the shared SocketClient to the client on port 9100, then serializes the dish or
     * each of its unions and hands the JSON to a send thread. State changes and uploads happen
     * here on the calling thread, before the send starts.
     */
    private void sendDishToClient(KClient client, Dish dish) {
        SocketClient.getInstance().connect(client.getClientip(), 9100, 10);
        if (dish.getUnionItemSize() > 0) {
            Dish sendDish;
            // Assumes getUnionItemSize() equals getUnions().size(). Array slots follow getUnions()
            // order, not time order.
            String[] sendStr = new String[dish.getUnionItemSize()];

            for (int i = 0; i < dish.getUnionItemSize(); i++) {
                sendDish = dish.getUnions().get(i);
                // Each union is marked RIGHT with the current time and uploaded before it is
                // serialized, so the JSON carries the new state.
                sendDish.setState(Dish.Status.RIGHT);
                sendDish.setDoing_time(System.currentTimeMillis());
                KdsCenter.uploadDish(sendDish);
                int print = sendDish.getIsprint();
                // isprint and bFwd are changed only for the JSON and restored right after. The
                // local dish keeps its own values, while the client receives PRINT_COOK (when
                // doingPrint is set) and bFwd 0.
                if (doingPrint) {
                    sendDish.setIsprint(KdsUtils.PRINT_COOK);
                }
                int fwd = sendDish.getbFwd();
                sendDish.setbFwd(0);
                sendStr[i] = new Gson().toJson(sendDish);
                sendDish.setbFwd(fwd);
                sendDish.setIsprint(print);
            }

            // The thread carries the parent dish, so on success dispatchDish finishes the parent,
            // not each union.
            new BatchSendThread(this, sendStr, client, dish).start();
        } else {
            // A dish with no unions follows the same steps as a single JSON string.
            dish.setState(Dish.Status.RIGHT);
            dish.setDoing_time(System.currentTimeMillis());
            KdsCenter.uploadDish(dish);

            int print = dish.getIsprint();
            if (doingPrint) {
                dish.setIsprint(KdsUtils.PRINT_COOK);
            }
            int fwd = dish.getbFwd();
            dish.setbFwd(0);
            String s = new Gson().toJson(dish);
            dish.setbFwd(fwd);
            dish.setIsprint(print);
            new SingleSendThread(this, s, client, dish).start();
        }
    }

    @Override
    public void onDestroy() {
        // Stops the interval so that no tick reaches views after the activity is gone.
        if (timerDisposable != null) timerDisposable.dispose();
        super.onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
