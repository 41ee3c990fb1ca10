/*
 * Runs a kitchen display screen with three parts: a paged grid of pending dishes, a right-hand
 * list that shows either takeout or finished dishes, and two popups, one for picking a quantity
 * and one listing single orders to finish. A tap on the grid calls collectItems, which fills
 * itemDishes with the orders behind a dish. NumButtonClick or a row's finish button then passes
 * each order to sendDish, which finishes it in dishMgr and prints. switchView then rebuilds the
 * dishMgr views and refreshes the lists and titles. The page listener writes pageIndex and
 * pageCount, and both the one-second timer and updateBottomTitles read them. onCreate must finish
 * wiring every view before its closing switchView call and the timer can touch them.
 */
package com.jaltavio.kds2;

import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.rest.XjkData;
import com.jaltavio.util.ConstraintBuilder;
import com.jaltavio.util.KdsCenter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.gcssloop.widget.PagerGridLayoutManager;
import com.gcssloop.widget.PagerGridSnapHelper;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import com.gcssloop.widget.PagerConfig;

public class KdsMergeActivity extends BaseActivity {

    /**
     * Modes passed to switchView and updateBottomTitles; ALL matches no case in switchView, so
     * only the common rebuild and refresh steps run for it.
     */
    public enum ViewType {
        ALL, CURR, DONE, WAIT, GRID5x4, GRID6x5;
    }

    /**
     * Binds one grid cell for a pending dish and nests a three-column list of that dish's kouw
     * strings inside the cell. Tapping a kouw opens the item popup filtered by that string.
     */
    public class FoodsAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {

        public FoodsAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, final Dish dish) {
            bindFoodRow(helper, dish);
            //KOUW
            RecyclerView recyclerView = helper.getView(R.id.recycler_view_kouw);
            // Each bind builds a new layout manager and adapter for the nested list, so a recycled
            // cell never shows the kouws of the dish it held before.
            recyclerView.setLayoutManager(new GridLayoutManager(mContext, 3, GridLayoutManager.VERTICAL, false));
            KouwsAdapter kouwsAdapter = new KouwsAdapter(R.layout.kd_kouw_item, dish.getKouws());
            kouwsAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    String kouwName = dish.getKouws().get(position);
                    // The click handler captures the dish from this bind, so the popup opens for
                    // the dish in this cell even after the cell is recycled.
                    selectedDish = dish;
                    showItemPopup(view, dish, kouwName);
                }
            });
            recyclerView.setAdapter(kouwsAdapter);
        }
    }

    /**
     * Rows of the right-hand list; switchView swaps its data between dishMgr's takeout and
     * finished lists with setNewData.
     */
    public class RightAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {

        public RightAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, final Dish dish) {
            KdsUtils.bindDishItem(KdsMergeActivity.this, dishMgr, helper, dish, 2);
        }
    }

    /**
     * Rows of the popup that lists single orders, each with its own finish button.
     */
    public class ItemAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {

        public ItemAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, final Dish dish) {
            // The finish button must be registered here, or the OnItemChildClickListener set in
            // onCreate never receives its clicks.
            helper.addOnClickListener(R.id.jd_item_finishTv);
            bindItemRow(helper, dish);
        }
    }

    public class KouwsAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
        public KouwsAdapter(int layoutResId, @Nullable List<String> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, final String item) {
            helper.setText(R.id.jd_item_NameTv, item);
        }
    }

    /**
     * The list from dishMgr.getPendingDishes() that the grid adapter holds; switchView only
     * notifies the adapter about it and never replaces it.
     */
    public List<Dish> foods;
    /**
     * Auto-paging runs only while this is 0.
     */
    public int timeoutSeconds;
    public int screenHeight;
    public int screenWidth;

    public ConstraintLayout historyLayout;
    public RecyclerView historyList;
    public BaseQuickAdapter foodsAdapter;

    public RelativeLayout numLayout;
    public RelativeLayout itemsLayout;

    public ConstraintBuilder popupHelper;

    public List<Dish> rightDishes;
    public RecyclerView rightList;
    public BaseQuickAdapter rightAdapter;

    public int spareCount;
    public Dish lastDish;

    /**
     * The dish whose cell or kouw was tapped last; each click handler sets it before opening a
     * popup.
     */
    public Dish selectedDish;
    public RecyclerView itemList;
    public BaseQuickAdapter itemsAdapter;
    /**
     * Filled by collectItems and read by ItemAdapter, the finish-button handler and
     * NumButtonClick; collectItems clears it first, so it only ever holds the orders of one dish.
     */
    public ArrayList<Dish> itemDishes = new ArrayList<>();
    /**
     * Quantity still to hand out while NumButtonClick walks itemDishes; it falls as each order is
     * sent.
     */
    public float selectedQty = 0;

    /**
     * Both popups open only while this is null.
     */
    public Disposable timerSubscription = null;
    private Disposable tickDisposable;
    /** The grid's page listener, given to each layout manager switchView installs. */
    public PagerGridLayoutManager.PageListener pageListener;
    public ProgressBar progressBar;
    /**
     * Both are written by the page listener and read by the timer and by updateBottomTitles;
     * pageIndex counts from 0.
     */
    public int pageCount =0;
    public int pageIndex=0;

    /**
     * Popup size in pixels, used by showItemPopup and showNumPopup to decide whether a popup fits
     * next to the tapped view.
     */
    public int popupWidth=360;
    public int popupHeight=300;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kds_foods);

        // A value that isn't a whole number (an emptied field) reads as 0; the default is "99".
        String timeout = prefs.getString("timeout_deskdish_first","99");
        Objects.requireNonNull(timeout);
        timeoutSeconds=KdsCenter.parseIntOrZero(timeout);
        String deviceName = prefs.getString("device_name", "");
        ((TextView) findViewById(R.id.title_text)).setText("档口：" + deviceName);

        dishMgr.setAutoPrint(true);
        dishMgr.setSuspended(false);
        dishMgr.setSimpleView(false);
        dishMgr.parseKdsMode("all");

        historyLayout = (ConstraintLayout)findViewById(R.id.cl_history);
        // Both are kept for the popup placement checks, which compare the tapped view's window
        // position against these sizes.
        screenWidth    = getResources().getDisplayMetrics().widthPixels;
        screenHeight   = getResources().getDisplayMetrics().heightPixels;
        PagerConfig.setShowLog(false);



        //中间大列表
        historyList =(RecyclerView)findViewById(R.id.recycler_view_history);
        historyList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        historyList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL));
        // Starts with a 5 by 4 paging grid, the same layout GRID5x4 installs later in switchView.
        PagerGridLayoutManager mPagerGridLayoutManager = new PagerGridLayoutManager(5, 4, 1);
        historyList.setLayoutManager(mPagerGridLayoutManager);
        PagerGridSnapHelper pagerGridSnapHelper = new PagerGridSnapHelper();
        // The snap helper makes a swipe settle on whole pages, so the index the page listener
        // reports matches a full page.
        pagerGridSnapHelper.attachToRecyclerView(historyList);
        // Paging rewrites only the counts (null): the right title stays with the right list.
        mPagerGridLayoutManager.setPageListener(pageListener = new PagerGridLayoutManager.PageListener() {
            @Override
            public void onPageSelect(int remainIndex) {
                pageIndex=remainIndex;
                updateBottomTitles(null);
            }
            @Override
            public void onPageSizeChanged(int totalCount) {
                pageCount=totalCount;
                updateBottomTitles(null);
            }
        });
        //数据获取
        foods = dishMgr.getPendingDishes();
        // Each cell uses the kd_merge_item layout, bound through bindFoodRow and the nested kouw
        // list.
        foodsAdapter = new FoodsAdapter(R.layout.kd_merge_item, foods);

        foodsAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Position indexes foods directly, because the adapter was built on that same
                // list.
                final Dish dish = foods.get(position);
                selectedDish = dish;
                //一份直接下单
                if (dish.getQty() == 1) {
                    collectItems(dish, null);
                    NumButtonClick(null);
                } else {
                    showNumPopup(view, dish);
                }
            }
        });
        foodsAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                final Dish dish = foods.get(position);
                selectedDish = dish;
                // Returns true only when the item popup opened, so an ignored long press is not
                // consumed.
                return  showItemPopup(view, dish, null);
            }
        });
        historyList.setAdapter(foodsAdapter);

        //右侧完成菜
        rightList = (RecyclerView) findViewById(R.id.recycler_view_right);
        rightList.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        rightList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // rightDishes has no value yet; the switchView(CURR) call near the end of onCreate gives
        // this adapter its takeout list.
        rightAdapter = new RightAdapter(R.layout.kd_food_right_item, rightDishes);

        rightAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View adapterView, int position) {
                final Dish dish = rightDishes.get(position);
                // A finished dish is only reprinted as a receipt; any other dish is finished, sent
                // and dropped from the list on screen.
                if (dish.getState() == Dish.Status.DONE) {
                    KdsUtils.printDishTicket(KdsMergeActivity.this, KdsUtils.PRINT_RECEIPT, dish);
                } else {
                    sendDish(dish);
                    (rightDishes).remove(dish);
                    rightAdapter.notifyDataSetChanged();
                    // Updates the right title with the takeout count, because an unfinished dish
                    // in this list comes from the takeout view.
                    updateBottomTitles(ViewType.CURR);
                }
                hidePanels();
            }
        });

        rightList.setAdapter(rightAdapter);

        //弹出层
        itemList = (RecyclerView) findViewById(R.id.recycler_view_items);
        itemList.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        itemList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        itemsAdapter = new ItemAdapter(R.layout.kd_cook_item, itemDishes);
        // Fires only for the finish button registered in ItemAdapter.convert, not for taps
        // elsewhere on the row.
        itemsAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                final Dish dish = itemDishes.get(position);
                sendDish(dish);
                // Rebuilds the done view right after finishing, so dishMgr's finished list
                // includes the dish before the panel or view changes.
                dishMgr.rebuildDoneView();
                itemDishes.remove(dish);
                itemsAdapter.notifyDataSetChanged();
                // Once the last order in the popup is sent, the popup closes and the grid and
                // takeout list are rebuilt with switchView(CURR).
                if (itemDishes.size() == 0) {
                    hidePanels();
                    switchView(ViewType.CURR);
                }
            }
        });
        itemList.setAdapter(itemsAdapter);

        itemsLayout = (RelativeLayout) findViewById(R.id.layout_items);
        numLayout = (RelativeLayout) findViewById(R.id.layout_num);

        // Both popups start hidden; from here on they only appear through showItemPopup and
        // showNumPopup.
        hidePanels();

        // These casts rely on switchView only ever installing PagerGridLayoutManager instances on
        // the grid.
        findViewById(R.id.bottom_desk1_text).setOnClickListener(v -> ((PagerGridLayoutManager) historyList.getLayoutManager()).prePage());
        findViewById(R.id.bottom_desk3_text).setOnClickListener(v -> ((PagerGridLayoutManager) historyList.getLayoutManager()).nextPage());
        findViewById(R.id.title_items).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemsLayout.setVisibility(View.INVISIBLE);
            }
        });

        // Any touch on the grid hides the item popup; returning false lets the RecyclerView still
        // scroll and deliver clicks.
        historyList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                event.obtain(event).toString();
                itemsLayout.setVisibility(View.INVISIBLE);
                return false;
            }
        });
        statusText = (TextView) findViewById(R.id.bt_network);
        statusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An alert opens only when a status message has been recorded; an empty lastStatus
                // ignores the tap.
                if (lastStatus.equals(""))
                    return;
                else
                    KdsCenter.showAlert(KdsMergeActivity.this, KdsMergeActivity.this.lastStatus);
            }
        });
        findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.bt_doing_List).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchView(ViewType.CURR);
            }
        });
        findViewById(R.id.bt_takeList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchView(ViewType.CURR);
            }
        });
        findViewById(R.id.bt_overList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchView(ViewType.DONE);
            }
        });
        findViewById(R.id.bt_grid5x5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchView(ViewType.GRID5x4);
            }
        });
        findViewById(R.id.bt_grid5x6).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchView(ViewType.GRID6x5);
            }
        });
        findViewById(R.id.bt_wait_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchView(ViewType.WAIT);
            }
        });

        // Loads the takeout list into the right adapter and sets the first titles; it needs every
        // view above to be wired.
        switchView(ViewType.CURR);

        progressBar = (ProgressBar)findViewById(R.id.progressBar);

        // Ticks once a second from tick 0; the ticks are produced on the io scheduler and handled
        // on the main thread, because the handler changes views.
        Observable.interval(0,1,TimeUnit.SECONDS).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new Observer<Long>() {
            @Override
            public void onSubscribe(Disposable d) {
                tickDisposable = d;
            }

            @Override
            public void onNext(Long aLong) {
                // Auto-paging needs a timeout of 0 and more than one page, so with one page, or a
                // parsed timeout such as the default 99, the countdown stays hidden.
                if (timeoutSeconds == 0 && pageCount>1) {
                    progressBar.setVisibility(View.VISIBLE);
                    // Progress runs 1 to 15 and the text counts down 14 to 0: tick 0 gives prog 1
                    // and text 14, tick 14 gives prog 15 and text 0, and tick 15 starts again at 1
                    // and turns the page.
                    int prog = (int) ((aLong % 15) + 1);
                    progressBar.setProgress(prog);
                    ((TextView) findViewById(R.id.progress_text)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.progress_text)).setText("" + (15 - prog));

                    // Fires on ticks 15, 30, 45 and so on; the aLong > 1 check keeps tick 0 from
                    // turning the page at start-up. On the last page it calls scrollToPage(0) instead of nextPage().
                    if (aLong > 1 && (aLong % 15) == 0) {
                        if (pageIndex < pageCount - 1) {
                            ((PagerGridLayoutManager) historyList.getLayoutManager()).nextPage();
                        } else {
                            ((PagerGridLayoutManager) historyList.getLayoutManager()).scrollToPage(0);
                        }
                    }
                } else {
                    // Hiding both views here keeps a countdown left from an earlier multi-page
                    // state off screen.
                    progressBar.setVisibility(View.INVISIBLE);
                    ((TextView) findViewById(R.id.progress_text)).setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
   }

    @Override
    public void onDestroy() {
        // Stops the interval, so no tick touches the views of a destroyed activity.
        if (tickDisposable != null) {
            tickDisposable.dispose();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDishScanned(Dish dish) { }

    @Override
    public void onDishChanged(Dish dish) {}

    @Override
    public void onStaffScanned(XjkData.Staff sta) {}

    /**
     * A new bill rebuilds everything through switchView(CURR), which also puts the takeout list
     * back on the right; otherwise both adapters only redraw their current lists.
     */
    @Override
    public void updateDisplay(boolean newbill) {
        if (newbill) {
            switchView(ViewType.CURR);
        } else {
            rightAdapter.notifyDataSetChanged();
            foodsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Finishes the dish in dishMgr, prints at most one ticket from the chain below, then always
     * calls printAndQueueDish.
     */
    private void sendDish(Dish dish) {
        dishMgr.finishDish(dish);
        // A dish with fs other than 9 prints a done ticket when donePrint is on. A dish with fs 9
        // prints an over-dish ticket when isAllPrint() holds, or when printing is enabled and its
        // quantity is below zero.
        if (donePrint && dish.getFs() != 9) {
            KdsUtils.printDishTicket(KdsMergeActivity.this, KdsUtils.PRINT_DONE, dish);
        } else if (dish.getFs() == 9 && dishMgr.isAllPrint()){
            KdsUtils.printDishTicket(KdsMergeActivity.this, KdsUtils.PRINT_OVER_DISH, dish);
        } else if (dish.getFs() == 9 && dishMgr.isPrintEnabled() && dish.getQty() < 0) {
            KdsUtils.printDishTicket(KdsMergeActivity.this, KdsUtils.PRINT_OVER_DISH, dish);
        }
        KdsUtils.printAndQueueDish(dish);
    }

    private void hidePanels() {
        numLayout.setVisibility(View.GONE);
        itemsLayout.setVisibility(View.GONE);
    }

    /**
     * Hands out the chosen quantity across the orders that collectItems put in itemDishes, then
     * rebuilds the view.
     */
    public void NumButtonClick(View view) {//只支持12个
        // Starts at 0, so a view whose id is none of B1 to B12 sends only orders with quantity 0
        // or less.
        selectedQty = 0;
        if (view != null) {
            if (view.getId() == R.id.B1) {
                selectedQty = 1;
            } else if (view.getId() == R.id.B2) {
                selectedQty = 2;
            } else if (view.getId() == R.id.B3) {
                selectedQty = 3;
            } else if (view.getId() == R.id.B4) {
                selectedQty = 4;
            } else if (view.getId() == R.id.B5) {
                selectedQty = 5;
            } else if (view.getId() == R.id.B6) {
                selectedQty = 6;
            } else if (view.getId() == R.id.B7) {
                selectedQty = 7;
            } else if (view.getId() == R.id.B8) {
                selectedQty = 8;
            } else if (view.getId() == R.id.B9) {
                selectedQty = 9;
            } else if (view.getId() == R.id.B10) {
                selectedQty = 10;
            } else if (view.getId() == R.id.B11) {
                selectedQty = 11;
            } else if (view.getId() == R.id.B12) {
                selectedQty = 12;
            }
        } else {
            // A null view means one portion; the single-portion path in the grid's click handler
            // uses this.
            selectedQty = 1;
        }
        numLayout.setVisibility(View.INVISIBLE);
        // Walks the orders in list order and sends each one that fits in what is left. With 3
        // chosen and quantities 2, 2 and 1, the first is sent (1 left), the second is skipped and
        // the third is sent (0 left).
        for (Dish bill : itemDishes) {
            if (selectedQty >= bill.getQty()) {
                selectedQty = selectedQty - bill.getQty();
                sendDish(bill);
            }
        }

        // The sent orders stay in itemDishes; switchView rebuilds dishMgr's views, and the next
        // collectItems clears the list.
        switchView(ViewType.CURR);
    }


    /**
     * Fills one row of the order popup: desk, kw and bz joined as the name, time waited with its
     * minutes suffix, and the quantity string.
     */
    public final void bindItemRow(BaseViewHolder holder, Dish dish) {
        holder.setText(R.id.jd_item_desknameTv, dish.getDesk());
        holder.setText(R.id.jd_item_dishNameTv, dish.getKw() + dish.getBz());
        int dur = dish.getDuration();
        String s = dur + "分钟";
        // qty2 is added in brackets only when it is neither empty nor "0".
        if (dish.getQty2().equals("") || dish.getQty2().equals("0")) {
        } else {
            String qty = dish.getQty2();
            s += "   (" + qty + " 条)";
        }
        holder.setText(R.id.jd_item_timeTv, s);

        holder.setText(R.id.jd_item_dishStateTv, "" + dish.getQtyStr());
    }

    /**
     * Fills a grid cell; fs 1 puts the desk in front of the name, and the cell's colours show the
     * dish's urgency.
     */
    private void bindFoodRow(BaseViewHolder holder, Dish dish) {

        if (dish.getFs() == 1) {
            holder.setText(R.id.jd_item_dishNameTv, dish.getDesk()+"- " + dish.getName());
        } else {
            holder.setText(R.id.jd_item_dishNameTv, dish.getName());
        }

        holder.setText(R.id.jd_item_dishCountTv, dish.getQtyStr());
        holder.setText(R.id.jd_item_dishUnitTv, dish.getUnit());

        // setGone(id, true) makes a view visible, so a dish with quantity above 0 shows its name,
        // count and unit, and any other dish hides them all.
        if (dish.getQty() > 0){
            holder.setGone(R.id.jd_item_Tv, true);
            holder.setGone(R.id.jd_item_dishNameTv, true);
            holder.setGone(R.id.jd_item_dishCountTv, true);
            holder.setGone(R.id.jd_item_dishUnitTv, true);
            // Colours are picked in order of priority: fs 1 is blue even when overdue, then
            // overdue is red, then a wait longer than yellowTimeout is yellow, and anything else
            // is light gray.
            if (dish.getFs() == 1) {
                holder.setBackgroundRes(R.id.jd_item_Tv, R.color.blue);
                holder.setTextColor(R.id.jd_item_dishNameTv, getResources().getColor(R.color.dark_brown));
                holder.setTextColor(R.id.jd_item_dishCountTv, getResources().getColor(R.color.dark_brown));
            } else if (dishMgr.isOverdue(dish)) {
                holder.setBackgroundRes(R.id.jd_item_Tv, R.color.red);
                holder.setTextColor(R.id.jd_item_dishNameTv, getResources().getColor(R.color.white));
                holder.setTextColor(R.id.jd_item_dishCountTv, getResources().getColor(R.color.white));
            } else if (dish.getDuration() > yellowTimeout) {
                holder.setBackgroundRes(R.id.jd_item_Tv, R.color.yellow);
                holder.setTextColor(R.id.jd_item_dishNameTv, getResources().getColor(R.color.dark_blue));
                holder.setTextColor(R.id.jd_item_dishCountTv, getResources().getColor(R.color.dark_blue));
            } else {
                holder.setBackgroundRes(R.id.jd_item_Tv, R.color.light_gray);
                holder.setTextColor(R.id.jd_item_dishNameTv, getResources().getColor(R.color.dark_blue));
                holder.setTextColor(R.id.jd_item_dishCountTv, getResources().getColor(R.color.dark_blue));
            }

            // The memo view is hidden in both branches.
            holder.setGone(R.id.jd_item_dishMemoTv, false);
        } else {
            holder.setGone(R.id.jd_item_dishMemoTv, false);
            holder.setGone(R.id.jd_item_Tv, false);
            holder.setGone(R.id.jd_item_dishNameTv, false);
            holder.setGone(R.id.jd_item_dishCountTv, false);
            holder.setGone(R.id.jd_item_dishUnitTv, false);
        }
    }

    /**
     * Rebuilds itemDishes with the open orders behind a dish, filtered by a kouw string when one
     * is given.
     */
    public void collectItems(Dish dish, String kouw){
        itemDishes.clear();
        String kw = "";
        int pos = -1;
        if (kouw!=null) {
            // kw is the text before " x", with a leading "[外]" marker skipped. "[外]spicy x2" gives
            // pos 0, xPos 8 and kw "spicy"; "spicy x2" gives pos -1, xPos 5 and kw "spicy".
            // Without " x" past position 0, kw stays empty.
            int xPos = kouw.indexOf(" x");
            pos = kouw.indexOf("[外]");
            if (pos >= 0 && xPos>pos) {
                kw = kouw.substring(pos + 3, xPos);
            } else if (xPos>0){
                kw = kouw.substring(0,xPos);
            }
        }
        // A dish with unions is a summary, so its open unions are collected; a dish without unions
        // is its own single order.
        if (dish.getUnionItemSize()>0) {
            for (Dish dish1:dish.getUnions()) {
                // Unions with fs 1 are never collected, and neither are DONE ones.
                if (dish1.getFs()==1) {
                } else if (dish1.getState() != Dish.Status.DONE) {
                    if (kouw==null){
                        itemDishes.add(dish1);
                    } else if (pos >=0 && dish1.getIsTakout()==1){
                        if (kw.equals(dish1.getKw())){
                            itemDishes.add(dish1);
                        }
                    } else if (kw.equals(dish1.getKw())) {
                        itemDishes.add(dish1);
                    }
                }
            }
        } else {
            // The dish is added even if it is DONE, because only unions are checked for state.
            itemDishes.add(dish);
        }
    }

    /**
     * Rebuilds dishMgr's done view and food summary, marks the chosen tab, loads the right list or
     * installs a grid layout for the mode, then refreshes the grid and the bottom titles.
     */
    public final void switchView(ViewType listCurr) {
        // Both rebuilds come first, so the finished, takeout and pending lists read below are up
        // to date.
        dishMgr.rebuildDoneView();
        dishMgr.rebuildFoodSummary(); // the grid shows getPendingDishes, the food summary
        // All six tab buttons are reset to the dark colour, and the switch then highlights the one
        // for the chosen mode.
        findViewById(R.id.bt_doing_List).setBackgroundColor(getResources().getColor(R.color.background_dark));
        findViewById(R.id.bt_wait_list).setBackgroundColor(getResources().getColor(R.color.background_dark));
        findViewById(R.id.bt_grid5x5).setBackgroundColor(getResources().getColor(R.color.background_dark));
        findViewById(R.id.bt_grid5x6).setBackgroundColor(getResources().getColor(R.color.background_dark));
        findViewById(R.id.bt_takeList).setBackgroundColor(getResources().getColor(R.color.background_dark));
        findViewById(R.id.bt_overList).setBackgroundColor(getResources().getColor(R.color.background_dark));
        hidePanels();
        switch (listCurr) {
            case CURR:
                // CURR and DONE only change the right list; the grid keeps the layout manager it
                // already has.
                if (listCurr==ViewType.CURR){
                    rightDishes = dishMgr.getTakeoutDishes();
                    rightAdapter.setNewData(rightDishes);
                    findViewById(R.id.bt_takeList).setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                }
                break;
            case DONE:
                rightList.setVisibility(View.VISIBLE);
                rightDishes = dishMgr.getFinishedDishes();
                rightAdapter.setNewData(rightDishes);
                findViewById(R.id.bt_overList).setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                break;
            case WAIT:
                // WAIT and GRID6x5 both install a 6 by 5 grid; each new manager gets the shared
                // pageListener, so the page fields keep updating after the swap.
                PagerGridLayoutManager pagerGridLayoutManager = new PagerGridLayoutManager(6, 5, 1);
                pagerGridLayoutManager.setPageListener(pageListener);
                historyList.setLayoutManager(pagerGridLayoutManager);
                findViewById(R.id.bt_wait_list).setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                break;
            case GRID5x4:
                findViewById(R.id.bt_grid5x5).setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                PagerGridLayoutManager mPagerGridLayoutManager = new PagerGridLayoutManager(5, 4, 1);
                mPagerGridLayoutManager.setPageListener(pageListener);
                historyList.setLayoutManager(mPagerGridLayoutManager);
                break;
            case GRID6x5:
                findViewById(R.id.bt_grid5x6).setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                PagerGridLayoutManager mPagerGridLayoutManager2 = new PagerGridLayoutManager(6, 5, 1);
                mPagerGridLayoutManager2.setPageListener(pageListener);
                historyList.setLayoutManager(mPagerGridLayoutManager2);
                break;
        }
        // The grid adapter keeps its list and is only redrawn, which picks up the rebuilt pending
        // dishes.
        foodsAdapter.notifyDataSetChanged();
        updateBottomTitles(listCurr);
    }

    /**
     * Enables the first total number buttons, so the popup never offers more than the dish's
     * quantity.
     */
    public void updateNumButtons(Float total){
        if (total>=12) {
            findViewById(R.id.B1).setEnabled(true);
            findViewById(R.id.B2).setEnabled(true);
            findViewById(R.id.B3).setEnabled(true);
            findViewById(R.id.B4).setEnabled(true);
            findViewById(R.id.B5).setEnabled(true);
            findViewById(R.id.B6).setEnabled(true);
            findViewById(R.id.B7).setEnabled(true);
            findViewById(R.id.B8).setEnabled(true);
            findViewById(R.id.B9).setEnabled(true);
            findViewById(R.id.B10).setEnabled(true);
            findViewById(R.id.B11).setEnabled(true);
            findViewById(R.id.B12).setEnabled(true);
            return;
        }
        findViewById(R.id.B1).setEnabled(false);
        findViewById(R.id.B2).setEnabled(false);
        findViewById(R.id.B3).setEnabled(false);
        findViewById(R.id.B4).setEnabled(false);
        findViewById(R.id.B5).setEnabled(false);
        findViewById(R.id.B6).setEnabled(false);
        findViewById(R.id.B7).setEnabled(false);
        findViewById(R.id.B8).setEnabled(false);
        findViewById(R.id.B9).setEnabled(false);
        findViewById(R.id.B10).setEnabled(false);
        findViewById(R.id.B11).setEnabled(false);
        findViewById(R.id.B12).setEnabled(false);
        // The cases fall through on purpose: 5 enables B5 down to B1, while 0, a value below 1
        // such as 0.5, or a negative total leaves all twelve disabled.
        switch (total.intValue()) {
            case 12:
                findViewById(R.id.B12).setEnabled(true);
            case 11:
                findViewById(R.id.B11).setEnabled(true);
            case 10:
                findViewById(R.id.B10).setEnabled(true);
            case 9:
                findViewById(R.id.B9).setEnabled(true);
            case 8:
                findViewById(R.id.B8).setEnabled(true);
            case 7:
                findViewById(R.id.B7).setEnabled(true);
            case 6:
                findViewById(R.id.B6).setEnabled(true);
            case 5:
                findViewById(R.id.B5).setEnabled(true);
            case 4:
                findViewById(R.id.B4).setEnabled(true);
            case 3:
                findViewById(R.id.B3).setEnabled(true);
            case 2:
                findViewById(R.id.B2).setEnabled(true);
            case 1:
                findViewById(R.id.B1).setEnabled(true);
                break;
            default:
                break;
        }
    }

    /**
     * The middle text always shows the active-dish count and the page; the right title changes
     * only for DONE or CURR, so a null argument leaves it as it is.
     */
    public final void updateBottomTitles(ViewType currentLayout) {
        //中间 总数
        String text = "";
        text += "总数：" + dishMgr.getActiveDishes().size();
        // pageIndex counts from 0, so the first of three pages shows as 1/3.
        text += "       页数：" + (pageIndex+1) + "/" + pageCount;
        ((TextView) findViewById(R.id.bottom_desk2_text)).setText(text);

        // Each right title counts the same dishMgr list that switchView loads for that mode.
        if (currentLayout == ViewType.DONE) {
            ((TextView) findViewById(R.id.bottom_right_title)).setText("已出品 [ " + dishMgr.getFinishedDishes().size() + " ]");
        } else if (currentLayout == ViewType.CURR) {
            ((TextView) findViewById(R.id.bottom_right_title)).setText("外卖 [ " + dishMgr.getTakeoutDishes().size() + " ]");
        }
    }

    /**
     * Places the order popup next to the tapped view and fills it through collectItems. It returns
     * true only when the popup is shown, which needs a quantity above 0 and a null
     * timerSubscription.
     */
    public boolean showItemPopup(View view, Dish dish, String kouw){
        int[] location = new int[2];
        view.getLocationInWindow(location);

        popupHelper = new ConstraintBuilder(historyLayout);
        ConstraintBuilder.ConstraintChain constraintChain = popupHelper.startChain();
        // The popup is pushed up when it would run past the bottom: with a screen height of 1080
        // and the view at y 900, 900 + 300 > 1080, so the top margin is 1080 - 300 = 780.
        if (location[1]+popupHeight>screenHeight){
            constraintChain.setTopMargin(R.id.layout_items,
                    screenHeight - popupHeight);
        } else{
            constraintChain.setTopMargin(R.id.layout_items, location[1]);
        }
        // If the popup doesn't fit to the right of the view, it goes to its left. With screen
        // width 1920 and a view at x 1700 that is 200 wide, 2260 > 1920, so the start margin is 1700
        // - 360 = 1340.
        if (location[0]+view.getWidth()+popupWidth>screenWidth){
            constraintChain.setStartMargin(R.id.layout_items,
                    location[0]-popupWidth);
        } else{
            constraintChain.setStartMargin(R.id.layout_items,
                    location[0] + view.getWidth() );
        }
        constraintChain.apply();//设置Magin
        // The number popup is hidden first, so only one popup is on screen at a time.
        if (dish.getQty() > 0 && timerSubscription == null) {
            numLayout.setVisibility(View.INVISIBLE);
            itemsLayout.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.title_items)).setText(dish.getName());
            collectItems(dish, kouw);
            itemsAdapter.notifyDataSetChanged();
        } else {
            itemsLayout.setVisibility(View.INVISIBLE);
            return false;
        }
        return true;
    }
    /**
     * Places the number popup the same way as the item popup, enables buttons up to the dish's
     * quantity, and collects all its open orders for NumButtonClick to hand out.
     */
    public void showNumPopup(View view, Dish dish){
        int[] location = new int[2];
        view.getLocationInWindow(location);

        popupHelper = new ConstraintBuilder(historyLayout);
        ConstraintBuilder.ConstraintChain constraintChain = popupHelper.startChain();
        if (location[1]+popupHeight>screenHeight){
            constraintChain.setTopMargin(R.id.layout_num,
                    screenHeight - popupHeight);
        } else{
            constraintChain.setTopMargin(R.id.layout_num, location[1]);
        }
        if (location[0]+view.getWidth()+popupWidth>screenWidth){
            constraintChain.setStartMargin(R.id.layout_num,
                    location[0]-popupWidth);
        } else{
            // On the right-hand side the popup starts 10 pixels inside the tapped view's right
            // edge.
            constraintChain.setStartMargin(R.id.layout_num,
                    location[0] + view.getWidth() - 10);
        }
        constraintChain.apply();//设置Magin

        // When the dish can't be split (quantity 0 or less) or timerSubscription is set, both
        // popups are hidden instead.
        if (dish.getQty() > 0 && timerSubscription == null) {
            updateNumButtons(dish.getQty());

            numLayout.setVisibility(View.VISIBLE);
            itemsLayout.setVisibility(View.INVISIBLE);

            // No kouw filter is passed, so NumButtonClick hands the chosen quantity out over every
            // open order of the dish.
            collectItems(dish, null);
        } else {
            hidePanels();
        }
    }
}
