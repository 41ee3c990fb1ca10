/*
 * Drives a screen that lists desk entries from dishMgr in a paged grid, hands pending dishes out
 * to four cook lists and lets a user finish a desk's items from a pop-up panel. onCreate wires
 * every RecyclerView and button, then starts a one-second RxJava timer on the main thread whose
 * ticks auto-page billRecycler and call dispatchDishes every sixth second. dispatchDishes moves
 * pending entries into the cook lists in turn, at most two per list, tags them with a dst and
 * sends them as JSON to the first of sendClients. setViewType refills the shared billDishes list
 * and may install a new layout manager and adapter, whose page listener keeps pageIndex and
 * pageCount current.
 */
package com.jaltavio.kds2;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

/**
 * Every view and list field is assigned in onCreate before setViewType or the timer reads it;
 * adapters hold the list fields themselves, so those lists are mutated in place rather than
 * reassigned.
 */
public class KdsCooperationActivity extends BaseActivity {

    /**
     * Backing list of the DeskAdapter on billRecycler; setViewType clears and refills this same
     * instance, and the click listeners index into it by adapter position.
     */
    public List<Dish> billDishes = new ArrayList<>();
    public List<Dish> spareDishes = new ArrayList<>();
    /**
     * Each cook list is rebuilt by fillCookList from dishMgr.getDoingDishes() entries whose dst
     * equals the matching cookNTarget, and dispatchDishes treats a size of 2 as full.
     */
    public List<Dish> cook1Dishes = new ArrayList<>();
    public List<Dish> cook2Dishes = new ArrayList<>();
    public List<Dish> cook3Dishes = new ArrayList<>();
    public List<Dish> cook4Dishes = new ArrayList<>();

    public RecyclerView billRecycler;

    public RecyclerView cook1Recycler;

    public RecyclerView cook2Recycler;
    public RecyclerView cook3Recycler;
    public RecyclerView cook4Recycler;
    public RecyclerView clientsRecycler;

    public RelativeLayout clientsLayout;

    /**
     * Replaced by showDeskList and showDishList; setViewType tests whether it is a DeskAdapter to
     * decide whether the desk grid must be reinstalled, and notifies it after every refill.
     */
    public BaseQuickAdapter mainAdapter;

    public BaseQuickAdapter spareAdapter;

    public BaseQuickAdapter cook1Adapter;

    public BaseQuickAdapter cook2Adapter;
    public BaseQuickAdapter cook3Adapter;
    public BaseQuickAdapter cook4Adapter;
    public BaseQuickAdapter clientAdapter;

    /**
     * Selects which entries setViewType puts on billRecycler and which button is highlighted: CURR
     * and DONE split desks by done count, WAIT shows every desk, ALL switches to the pending-dish
     * grid.
     */
    public enum ViewType {
	    ALL, CURR, DONE, WAIT;
	    
	    ViewType() {}
    }

    public ProgressBar progressBar;
    /**
     * Parsed from the preference in onCreate; the timer auto-pages only while this is 0.
     */
    public int timeoutSeconds;
    /**
     * Written only by the page listener of whichever PagerGridLayoutManager is installed; the
     * timer reads both to choose between nextPage and a return to page 0.
     */
    public int pageCount = 0;
    public int pageIndex = 0;

    /**
     * Compared with Dish.getDst() in fillCookList and written to dst in dispatchDishes, so a dish
     * shows in a cook list only when both use the same string.
     */
    public String cook1Target = "cook1";
    public String cook2Target = "cook2";
    public String cook3Target = "cook3";
    public String cook4Target = "cook4";

    public int reservedCount = 0;
    /**
     * Round-robin position for dispatchDishes; it grows by one per handled pending entry and is
     * never reset, so the rotation carries over from one dispatch to the next.
     */
    public int dishCounter = 0;
    /**
     * Divisor that maps dishCounter to a switch case in dispatchDishes; with 2, the remainder
     * alternates between 0 (cook1) and 1 (cook2).
     */
    public int routeModulus = 2;

    /**
     * Set in onSubscribe and disposed in onDestroy; it stays null until the timer subscribes.
     */
    public Disposable timerDisposable = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kds_cooperation);

        // Auto-paging depends on this preference becoming 0 after parseIntOrZero.
        String to = prefs.getString("timeout_deskdish_first", "99");
        // A null here throws NullPointerException before parsing.
        Objects.requireNonNull(to);
        timeoutSeconds = KdsCenter.parseIntOrZero(to);

        // Shown after the title prefix; with no name stored only the prefix appears.
        String device = prefs.getString("device_name","");

        ((TextView) findViewById(R.id.title_text)).setText("档口：" + device);

        // dishMgr is configured and its views rebuilt before any list below is filled, because
        // setViewType(CURR) and fillCookList read getDisplayList() and getDoingDishes() straight
        // away.
        dishMgr.setAutoPrint(false);
        dishMgr.setSuspended(false);
        dishMgr.setSimpleView(false);
        dishMgr.parseKdsMode("bill");
        dishMgr.rebuildDoneView();
        dishMgr.rebuildFoodSummary(); // the pending dishes dispatchDishes hands out
        // Turns off the pager library's logging.
        com.gcssloop.widget.PagerConfig.setShowLog(false);

        billRecycler = (RecyclerView) findViewById(R.id.recycler_view_bill);

        // Desk grid of 1 by 5 items per page; onCreate installs it directly, so the first
        // setViewType(CURR) finds a DeskAdapter and only refills billDishes.
        PagerGridLayoutManager pagerLayoutManager = new PagerGridLayoutManager(1, 5, 1);

        billRecycler.setLayoutManager(pagerLayoutManager);
        // The adapter is given billDishes itself, so later clear and addAll calls in setViewType
        // change what it shows once it is notified.
        mainAdapter = new DeskAdapter(R.layout.kd_bill_desk, billDishes);
        // Only a tap on the desk name is handled; it opens the panel with every open item checked
        // (isAll true, index ignored).
        mainAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {

                final Dish layoutDish = billDishes.get(position);

                switch (view.getId()) {
                    case R.id.jd_item_desknameTv:

                        showClientDishes(layoutDish, true,0);

                        break;

                }
            }
        });
        billRecycler.setAdapter(mainAdapter);
        // Makes flings stop on whole pages, so pageIndex matches what is on screen.
        PagerGridSnapHelper pageSnapHelper = new PagerGridSnapHelper();
        pageSnapHelper.attachToRecyclerView(billRecycler);

        // Keeps pageIndex and pageCount in step with this manager and redraws the page text;
        // showDeskList and showDishList attach the same listener to their own managers.
        pagerLayoutManager.setPageListener(new PagerGridLayoutManager.PageListener() {
            @Override
            public void onPageSelect(int index) {
                // 当前页
                pageIndex = index;
                updatePageIndicator();
            }

            @Override
            public void onPageSizeChanged(int index) {
                // 总页数
                pageCount = index;
                updatePageIndicator();
            }
        });

        cook1Recycler = (RecyclerView) findViewById(R.id.recycler_view_cook1);

        // Each cook list is a single vertical column with dividers, bound through RightAdapter and
        // bindDeskItem.
        cook1Recycler.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        cook1Recycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        cook1Adapter = new RightAdapter(R.layout.kd_bill_right_item, cook1Dishes);
        cook1Adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {

                final Dish layoutDish = cook1Dishes.get(position);

            }
        });
        cook1Recycler.setAdapter(cook1Adapter);

        cook2Recycler = (RecyclerView) findViewById(R.id.recycler_view_cook2);

        cook2Recycler.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        cook2Recycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        cook2Adapter = new RightAdapter(R.layout.kd_bill_right_item, cook2Dishes);
        cook2Adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {

                final Dish layoutDish = cook2Dishes.get(position);

            }
        });
        cook2Recycler.setAdapter(cook2Adapter);

        cook3Recycler = (RecyclerView) findViewById(R.id.recycler_view_cook3);

        cook3Recycler.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        cook3Recycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        cook3Adapter = new RightAdapter(R.layout.kd_bill_right_item, cook3Dishes);
        cook3Adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {

                final Dish layoutDish = cook3Dishes.get(position);

            }
        });
        cook3Recycler.setAdapter(cook3Adapter);

        cook4Recycler = (RecyclerView) findViewById(R.id.recycler_view_cook4);

        cook4Recycler.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        cook4Recycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        cook4Adapter = new RightAdapter(R.layout.kd_bill_right_item, cook4Dishes);
        cook4Adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {

                final Dish layoutDish = cook4Dishes.get(position);

            }
        });
        cook4Recycler.setAdapter(cook4Adapter);

        // Its adapter is set in showClientDishes each time the panel opens.
        clientsRecycler = (RecyclerView) findViewById(R.id.recycler_view_clients);

        clientsRecycler.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        clientsRecycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        clientsLayout = (RelativeLayout) findViewById(R.id.layout_clients);
        // The item panel starts hidden and is shown only by showClientDishes.
        clientsLayout.setVisibility(View.INVISIBLE);

        // These buttons act on the manager currently installed on billRecycler, including those
        // installed later by showDeskList or showDishList.
        findViewById(R.id.bottom_desk1_text).setOnClickListener(v -> {
            ((PagerGridLayoutManager) billRecycler.getLayoutManager()).prePage();
        });

        findViewById(R.id.bottom_desk3_text).setOnClickListener(v -> {
            ((PagerGridLayoutManager) billRecycler.getLayoutManager()).nextPage();
        });

        // Tapping the panel title closes it without finishing anything.
        findViewById(R.id.title_clients).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clientsLayout.setVisibility(View.INVISIBLE);
            }
        });

        // Any touch on the desk grid closes the panel; returning false leaves the event to the
        // RecyclerView, so scrolling and item taps still work.
        billRecycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                MotionEvent ev = MotionEvent.obtain(event);

                clientsLayout.setVisibility(View.INVISIBLE);

                return false;
            }
        });

        statusText = (TextView) findViewById(R.id.bt_network);
        statusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no status message stored there is nothing to show, so the tap is ignored.
                if (lastStatus.equals("")) return;

                KdsCenter.showAlert(KdsCooperationActivity.this, lastStatus);

            }
        });

        findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Each of these four buttons calls setViewType, which also redraws the highlight and
        // closes the panel.
        findViewById(R.id.bt_doing_List).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setViewType(ViewType.CURR);
            }
        });

        findViewById(R.id.bt_overList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setViewType(ViewType.DONE);
            }
        });

        findViewById(R.id.bt_allList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setViewType(ViewType.ALL);
            }
        });

        findViewById(R.id.bt_wait_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setViewType(ViewType.WAIT);
            }
        });

        // Must run after mainAdapter, the cook adapters and clientsLayout exist, since setViewType
        // notifies them and hides the panel.
        setViewType(ViewType.CURR);

        // Assigned before the timer starts, since onNext touches it on every tick.
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // One-second ticks starting at 0, delivered on the main thread. They drive both
        // auto-paging and dispatch. Auto-paging acts on the manager currently installed on
        // billRecycler, including those installed later by showDeskList or showDishList.
        Observable.interval(0, 1, TimeUnit.SECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept so onDestroy can stop the ticks.
                        timerDisposable = d;
                    }

                    @Override
                    public void onNext(Long tick) {
                        // 每 15 秒自动翻页
                        if (timeoutSeconds == 0 && pageCount > 1) {
                            // The bar moves through 1 to 15 and the text counts down: tick 0 gives
                            // progress 1 and text 14, tick 14 gives progress 15 and text 0.
                            progressBar.setVisibility(View.VISIBLE);
                            progressBar.setProgress((int) ((tick % 15) + 1));

                            ((TextView) findViewById(R.id.progress_text)).setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.progress_text)).setText((15 - (int) ((tick % 15) + 1)) + "");

                            // Flips at ticks 15, 30, 45 and so on; tick 0 also satisfies the
                            // modulo but is excluded by tick > 1.
                            if (tick > 1 && ((tick % 15)) == 0) {
                                // On the last page, where pageIndex is pageCount - 1, scrollToPage(0) is
                                // called instead of nextPage(). Example: pageCount 3 and pageIndex 2 take
                                // the else branch.
                                PagerGridLayoutManager currentManager = (PagerGridLayoutManager) billRecycler.getLayoutManager();
                                if (pageIndex < pageCount - 1) {
                                    currentManager.nextPage();
                                } else {
                                    currentManager.scrollToPage(0);
                                }
                            }
                        } else {
                            // When auto-paging is off or there is only one page, the bar and
                            // countdown are hidden, but the tick still goes on to the dispatch
                            // check.
                            progressBar.setVisibility(View.INVISIBLE);

                            ((TextView) findViewById(R.id.progress_text)).setVisibility(View.INVISIBLE);
                        }

                        // 每 6 秒分配一次菜品
                        if (tick > 1 && ((tick % 6)) == 0) {
                            // Runs at ticks 6, 12, 18 and so on, whether or not the paging branch
                            // ran.
                            dispatchDishes();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }

                });

        // Shows dishes already marked as doing for each cook before the first dispatch.
        fillCookList(cook1Adapter, cook1Dishes, cook1Target);
        fillCookList(cook2Adapter, cook2Dishes, cook2Target);
        fillCookList(cook3Adapter, cook3Dishes, cook3Target);
        fillCookList(cook4Adapter, cook4Dishes, cook4Target);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops paging and dispatching once the screen is gone.
        if (timerDisposable != null) timerDisposable.dispose();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDishChanged(Dish layoutDish) {

    }

    @Override
    public void onDishScanned(Dish dish) {

    }

    @Override
    public void updateDisplay(boolean reload) {
        // With reload, the desks and the pending dishes are rebuilt from the orders and the
        // current-desk list is shown again; otherwise the existing lists are only redrawn.
        if (reload) {
            // Same order as onCreate: rebuild dishMgr's views, then refill billDishes through
            // setViewType.
            dishMgr.rebuildDoneView();
            dishMgr.rebuildFoodSummary();
            setViewType(ViewType.CURR);
        } else {
            // Redraws cook lists and desk grid without refiltering billDishes, so desk membership
            // in CURR or DONE stays as it was until a reload or a view switch.
            cook1Adapter.notifyDataSetChanged();
            cook2Adapter.notifyDataSetChanged();
            cook3Adapter.notifyDataSetChanged();
            cook4Adapter.notifyDataSetChanged();
            mainAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStaffScanned(XjkData.Staff staff) {
    }

    /**
     * Binds a cook-list row. The state branch decides which fields are set: DONE rows and 急 or 退
     * rows return early, while other rows fall through to the overdue colouring at the end.
     */
    private void bindDeskItem(BaseViewHolder helper, Dish item, int type) {

        // With more than one union item the combined string replaces the desk name at a smaller
        // size.
        if (item.getUnionItemSize() > 1) {
            helper.setText(R.id.jd_item_desknameTv, item.getUnionItemStr());
            ((TextView) helper.getView(R.id.jd_item_desknameTv)).setTextSize(14);
        } else {
            helper.setText(R.id.jd_item_desknameTv, item.getDesk());
            ((TextView) helper.getView(R.id.jd_item_desknameTv)).setTextSize(20);
        }
        helper.setText(R.id.jd_item_dishNameTv, item.getName());

        // Example: duration 12, qty2 "3" and bz "abc" give "12分钟   (3 条)   abc"; a qty2 of "" or
        // "0" adds nothing.
        String ss = item.getDuration()+"分钟";
        if (!item.getQty2().equals("") && !item.getQty2().equals("0")) ss += "   (" + item.getQty2() + " 条)"; // 条数
        ss += "   " + item.getBz(); // 备注
        helper.setText(R.id.jd_item_timeTv, ss);

        helper.setText(R.id.jd_item_dishCountTv, item.getQtyUnit());
        // getDurationNew() below 30000 paints the quantity blue, otherwise dark grey.
        if (item.getDurationNew() < 30000) {
            helper.setTextColor(R.id.jd_item_dishCountTv, Color.BLUE);
        } else {
            helper.setTextColor(R.id.jd_item_dishCountTv, Color.DKGRAY);
        }

        if (item.getState() == Dish.Status.LEFT) {
            helper.setText(R.id.jd_item_finishTv, "制作");
        } else if (item.getState() == Dish.Status.RIGHT) {
            helper.setText(R.id.jd_item_finishTv, "完成");
        } else if (item.getState() == Dish.Status.DONE) {
            // DONE rows get silver fields, lose the state badge and show receive time with done
            // duration, then return before the sn and colour steps.
            helper.setText(R.id.jd_item_finishTv, "补打");

            helper.setBackgroundRes(R.id.jd_item_desknameTv, R.color.silver);
            helper.setBackgroundRes(R.id.jd_item_dishNameTv, R.color.silver);
            helper.setBackgroundRes(R.id.jd_item_dishCountTv, R.color.silver);
            helper.setBackgroundRes(R.id.jd_item_timeTv, R.color.silver);

            // setGone(id, false) sets the view to GONE, removing its space from the row.
            helper.setGone(R.id.jd_item_dishStateTv, false);
            helper.setText(R.id.jd_item_timeTv, item.getReceiveTime()+" 用时"+item.getDoneDuration()+"分");
            return;
        }
        helper.setText(R.id.jd_item_numberTv, item.getSn() + "");
        // For rows that are not DONE the finish label is removed from the layout.
        helper.setGone(R.id.jd_item_finishTv, false);

        // The badge text from getFsStr() selects the colour below; an unmatched value leaves the
        // badge colour as it was and goes on to the overdue check.
        String ips = item.getFsStr();
        helper.setText(R.id.jd_item_dishStateTv, ips);

        if (ips.equals("即")) { // 即時菜

            helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.green);

        } else if (ips.equals("叫")) { // 叫起

            helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.blue);

        } else if (ips.equals("加")) { // 追加

            helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.orange);

        } else if (ips.equals("急")) { // 急燒菜

            // 急 paints the whole row red and returns, so the overdue, yellow and grey colouring
            // below cannot overwrite it.
            helper.setBackgroundRes(R.id.jd_item_numberTv, R.color.red);
            helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.red);
            helper.setBackgroundRes(R.id.jd_item_desknameTv, R.color.red);
            helper.setBackgroundRes(R.id.jd_item_dishNameTv, R.color.red);
            helper.setBackgroundRes(R.id.jd_item_dishCountTv, R.color.red);
            helper.setBackgroundRes(R.id.jd_item_timeTv, R.color.red);
            return;

        } else if (ips.equals("起")) { // 起菜

            helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.brown_light);

        } else if (ips.equals("退")) { // 退桌菜

            // 退 paints the row in the egg colour, relabels the finish text and returns for the
            // same reason.
            helper.setBackgroundRes(R.id.jd_item_numberTv, R.color.egg);
            helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.egg);
            helper.setBackgroundRes(R.id.jd_item_desknameTv, R.color.egg);
            helper.setBackgroundRes(R.id.jd_item_dishNameTv, R.color.egg);
            helper.setBackgroundRes(R.id.jd_item_dishCountTv, R.color.egg);
            helper.setBackgroundRes(R.id.jd_item_timeTv, R.color.egg);

            helper.setText(R.id.jd_item_finishTv, "取消");
            return;

        }

        // Overdue, as dishMgr judges it, wins over the yellowTimeout check; an fs of 1 is exempt
        // from both and gets the plain grey.
        if (dishMgr.isOverdue(item) && item.getFs() != 1) {
            helper.setBackgroundRes(R.id.jd_item_numberTv, R.color.red);
            helper.setBackgroundRes(R.id.jd_item_desknameTv, R.color.red);
            helper.setBackgroundRes(R.id.jd_item_dishNameTv, R.color.red);
            helper.setBackgroundRes(R.id.jd_item_dishCountTv, R.color.red);
            helper.setBackgroundRes(R.id.jd_item_timeTv, R.color.red);
        } else if (item.getDuration() > yellowTimeout && item.getFs() != 1) { // 超时等待
            helper.setBackgroundRes(R.id.jd_item_numberTv, R.color.yellow);
            helper.setBackgroundRes(R.id.jd_item_desknameTv, R.color.yellow);
            helper.setBackgroundRes(R.id.jd_item_dishNameTv, R.color.yellow);
            helper.setBackgroundRes(R.id.jd_item_dishCountTv, R.color.yellow);
            helper.setBackgroundRes(R.id.jd_item_timeTv, R.color.yellow);
        } else {
            // This branch resets all five backgrounds, clearing red or yellow left on a reused
            // holder.
            helper.setBackgroundRes(R.id.jd_item_numberTv, R.color.light_gray);
            helper.setBackgroundRes(R.id.jd_item_desknameTv, R.color.light_gray);
            helper.setBackgroundRes(R.id.jd_item_dishNameTv, R.color.light_gray);
            helper.setBackgroundRes(R.id.jd_item_dishCountTv, R.color.light_gray);
            helper.setBackgroundRes(R.id.jd_item_timeTv, R.color.light_gray);
        }
    }

    private void updatePageIndicator() {
        // pageIndex is zero-based, so index 1 of 3 pages shows "2/3".
        String ss = (pageIndex + 1) + "/" + pageCount;
        ((TextView) findViewById(R.id.bottom_desk2_text)).setText(ss);
    }

    /**
     * Opens the item panel for a desk entry. isAll checks every listed item; otherwise only the
     * item at dishIndex in getUnionsOrderByTime() starts checked. The OK button then finishes,
     * prints and queues the checked items and prints one ticket.
     */
    private void showClientDishes(Dish layoutDish, boolean isAll, int dishIndex) {
        final List<DishCheck> dateList = new ArrayList<>();
        // Entries without union items open nothing.
        if (layoutDish.getUnionItemSize() > 0) {

            // i counts every union item, skipped ones included, so dishIndex must be a position in
            // getUnionsOrderByTime(), which is what LeftAdapter reports from DeskAdapter. Example:
            // items [A done, B, C] with dishIndex 2 list B unchecked and C checked.
            for (int i = 0; i < layoutDish.getUnionsOrderByTime().size(); i++) {
                Dish subDish = layoutDish.getUnionsOrderByTime().get(i);

                // DONE items and items with fs 9 are left out of the panel and so cannot be
                // finished again here.
                if (subDish.getState() == Dish.Status.DONE || subDish.getFs() == 9) continue;

                if (isAll || i == dishIndex) {
                    DishCheck check = new DishCheck(subDish, true);
                    dateList.add(check);
                } else {
                    DishCheck check = new DishCheck(subDish, false);
                    dateList.add(check);
                }
            }

            // If every item was skipped the panel stays closed.
            if (dateList.size() == 0) return;

            // The OK label shows the checked count: all listed items for isAll, otherwise the
            // pre-checked ones, 0 or 1.
            if (isAll) {
                ((Button) findViewById(R.id.button_clients_ok)).setText("出品 [ " + dateList.size() + " ]");
            } else {
                int selected = 0;
                for (DishCheck dc : dateList) {
                    if (dc.isChecked()) selected++;
                }
                ((Button) findViewById(R.id.button_clients_ok)).setText("出品 [ " + selected + " ]");
            }

            // A fresh adapter over this call's dateList is built on each opening, so no check
            // state carries over between openings.
            clientAdapter = new DeskItemAdapter(R.layout.kd_bill_clientitem, dateList);

            // The listener closes over this dateList; a tap on the checkbox toggles it and
            // recounts the label.
            clientAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
                @Override
                public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {

                    DishCheck check = dateList.get(position);
                    Dish subDish = check.getDish();

                    switch (view.getId()) {
                        case R.id.jd_item_check:
                            check.setChecked(!check.isChecked());
                            int checkedCount = 0;
                            for (DishCheck dc : dateList) {
                                if (dc.isChecked()) checkedCount++;
                            }
                            ((Button) findViewById(R.id.button_clients_ok)).setText("出品 [ " + checkedCount + " ]");
                            break;
                    }

                    // Sits outside the switch, so any registered child click redraws the panel.
                    clientAdapter.notifyDataSetChanged();

                }
            });

            // The title counts all union items, done ones included, so it can exceed the OK count:
            // three items with one done show 菜品:3 beside 出品 [ 2 ].
            int sum = layoutDish.getUnions().size();
            String sss = "台号:" + layoutDish.getDesk() + "  菜品:" + sum;
            ((TextView) findViewById(R.id.title_clients)).setText(sss);

            clientsRecycler.setAdapter(clientAdapter);

            clientsLayout.setVisibility(View.VISIBLE);

            // Setting the listener again replaces the one from the previous opening, so OK acts on
            // the current desk and dateList.
            findViewById(R.id.button_clients_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (dateList.size() == 0) return;

                    int count = 0;
                    String docName = "";
                    for (DishCheck dc : dateList) {
                        if (dc.isChecked()) {
                            // Each checked item is finished in dishMgr, added to the ticket text
                            // as name and bz, a tab-x separator and its quantity with unit, then
                            // printed and queued on its own.
                            dishMgr.finishDish(dc.getDish());

                            docName += dc.getDish().getName()+dc.getDish().getBz();
                            docName += "\t x ";
                            docName += dc.getDish().getQtyUnit();
                            docName += "\n";

                            KdsUtils.printAndQueueDish(dc.getDish());
                            count++;
                        }
                    }

                    // With nothing checked no ticket is printed and the panel stays open.
                    if (count == 0) return;

                    // The ticket is a copy of the desk row without its items: empty name, qty
                    // equal to the number of checked items, unit "道", and kw holding the built
                    // lines. Example: two checked items give qty 2 and two lines in kw. The desk
                    // row stays as it is.
                    Dish ticket = new Dish(layoutDish);
                    ticket.clearUnion();
                    ticket.setName("");
                    ticket.setQty((float) count);
                    ticket.setUnit("道");
                    ticket.setKw(docName);

                    KdsUtils.printDishTicket(KdsCooperationActivity.this, KdsUtils.PRINT_DONE, ticket);

                    // Rebuilds the done view after finishing, then setViewType(CURR) refills
                    // billDishes, so a desk whose items are now all done drops out of the current
                    // list.
                    dishMgr.rebuildDoneView();
                    setViewType(ViewType.CURR);

                    clientsLayout.setVisibility(View.INVISIBLE);

                }
            });

        }
    }

    /**
     * Sends the dish, or each of its union items, to the client as JSON through SocketClient.
     * With no client (none configured) nothing is sent.
     */
    private void sendToPrinter(KClient client, Dish layoutDish) {
        if (client == null) return;

        // Connects on the calling thread, which is the main thread when reached from
        // dispatchDishes on a tick; port 9100 and 10 are passed to SocketClient as they are.
        SocketClient.getInstance().connect(client.getClientip(), 9100, 10);

        // With union items each one is marked and sent separately; the entry itself is neither
        // marked nor sent in this branch.
        if (layoutDish.getUnionItemSize() > 0) {
            String[] json = new String[layoutDish.getUnionItemSize()];
            for (int i = 0; i < layoutDish.getUnionItemSize(); i++) {
                Dish dish = layoutDish.getUnions().get(i);
                // Each union item becomes RIGHT and gets the current time as doing_time before
                // serializing, so the JSON carries the new state.
                dish.setState(Dish.Status.RIGHT);
                dish.setDoing_time(System.currentTimeMillis());
                int isprint = dish.getIsprint();
                // isprint is swapped to PRINT_COOK only while serializing and then restored. The
                // sent JSON carries the flag, while the local dish keeps its own value.
                if (doingPrint) dish.setIsprint(KdsUtils.PRINT_COOK);
                json[i] = new Gson().toJson(dish);
                dish.setIsprint(isprint);
            }

            // All JSON strings are built before the thread starts, so the worker only sends
            // strings and does not touch the Dish objects.
            new Thread() {
                public void run() {
                    // Every string is sent even after a failure; one or more failures give a
                    // single toast naming the client ip.
                    boolean result = true;
                    for (int i = 0; i < json.length; i++) {
                        if (!SocketClient.getInstance().send(json[i])) result = false;
                    }

                    final boolean ok = result;

                    if (ok) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(KdsCooperationActivity.this, "送单失败，请检查网络！" + client.getClientip(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }.start();

        } else {
            // Without union items the entry itself is marked RIGHT, timed and sent as one JSON
            // string.
            layoutDish.setState(Dish.Status.RIGHT);
            layoutDish.setDoing_time(System.currentTimeMillis());
            int isprint = layoutDish.getIsprint();
            if (doingPrint) layoutDish.setIsprint(KdsUtils.PRINT_COOK);
            String json = new Gson().toJson(layoutDish);
            layoutDish.setIsprint(isprint);

            new Thread() {
                public void run() {
                    final boolean ok = SocketClient.getInstance().send(json);

                    if (ok) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(KdsCooperationActivity.this, "送单失败，请检查网络！" + client.getClientip(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }.start();

        }

    }

    public final void dispatchDishes() {
        // Only the first of sendClients is used; with none, client stays null and dishes are still
        // assigned locally, just not sent.
        KClient client = null;
        if (sendClients.size() > 0) client = sendClients.get(0);

        // Iterate over a copy, so the loop is unaffected if completeDish alters the pending list.
        List<Dish> dishes = new ArrayList<>(dishMgr.getPendingDishes());
        for (Dish layoutDish : dishes) {
            // Only foods still waiting with something ordered are handed out: one already given to
            // a cook (RIGHT) is not sent again, nor a food with nothing ordered.
            if (layoutDish.getState() != Dish.Status.LEFT || layoutDish.getQty() <= 0) continue;

            // 按轮转序号把菜品分给各厨师，每人最多 2 道
            switch (dishCounter % routeModulus) {
                // Remainder 1 routes to cook2 if it holds fewer than 2. Example with both lists
                // empty and dishCounter 0: pending A, B, C, D go to cook1, cook2, cook1, cook2,
                // and the check below stops the loop after D.
                case 1:
                    if (cook2Dishes.size() < 2) {
                        dishMgr.completeDish(layoutDish);
                        layoutDish.setDst(cook2Target);
                        cook2Dishes.add(layoutDish);
                        sendToPrinter(client, layoutDish);

                    }
                    break;

                // The entry is completed in dishMgr, tagged with cook1Target and added here, so
                // the size check counts it for later entries in this same pass.
                case 0:
                    if (cook1Dishes.size() < 2) {
                        dishMgr.completeDish(layoutDish);
                        layoutDish.setDst(cook1Target);
                        cook1Dishes.add(layoutDish);
                        sendToPrinter(client, layoutDish);
                    }
                    break;

                // Remainders 2 and 3 route to cook3 and cook4 under the same limit of 2.
                case 2:
                    if (cook3Dishes.size() < 2) {
                        dishMgr.completeDish(layoutDish);
                        layoutDish.setDst(cook3Target);
                        cook3Dishes.add(layoutDish);
                    }
                    break;

                case 3:
                    if (cook4Dishes.size() < 2) {
                        dishMgr.completeDish(layoutDish);
                        layoutDish.setDst(cook4Target);
                        cook4Dishes.add(layoutDish);
                    }
                    break;
            }

            // The cook goes on the summary entry's order dishes too, so it outlives a rebuild.
            if (layoutDish.getState() == Dish.Status.RIGHT) for (Dish d : layoutDish.getUnions()) d.setDst(layoutDish.getDst());

            // Once cook1 and cook2 each hold 2 the scan stops, and dishCounter is not advanced for
            // the entry that filled them.
            if (cook1Dishes.size() >= 2 && cook2Dishes.size() >= 2) {
                break;
            }

            // Entries skipped by the continue above do not advance the counter, but one whose cook
            // was full does, so the next entry tries the other cook. Example: cook1 holding 2,
            // cook2 holding 1, counter 0: A stays pending, counter becomes 1, B goes to cook2.
            dishCounter++;
        }

        // The in-pass additions are replaced by a rebuild from dishMgr.getDoingDishes(), so what
        // each cook list finally shows depends on dishMgr and the dst values set above.
        fillCookList(cook1Adapter, cook1Dishes, cook1Target);
        fillCookList(cook2Adapter, cook2Dishes, cook2Target);
        fillCookList(cook3Adapter, cook3Dishes, cook3Target);
        fillCookList(cook4Adapter, cook4Dishes, cook4Target);

    }

    /**
     * Binds a cell of the pending-dish grid shown for ALL. Compared with bindDeskItem it adds
     * person count, kw, amt and the 转台/换台 highlight, and colours the whole row through jd_itemly.
     */
    public final void bindDishItem(BaseViewHolder helper, Dish item, int type) {

        // With several union items the person count is cleared; with one it shows getPerson()
        // followed by 人.
        if (item.getUnionItemSize() > 1) {
            helper.setText(R.id.jd_item_desknameTv, item.getUnionItemStr());
            ((TextView) helper.getView(R.id.jd_item_desknameTv)).setTextSize(14);
            helper.setText(R.id.jd_item_peopleNumTv, "");
        } else {
            helper.setText(R.id.jd_item_desknameTv, item.getDesk());
            ((TextView) helper.getView(R.id.jd_item_desknameTv)).setTextSize(20);
            helper.setText(R.id.jd_item_peopleNumTv, item.getPerson() + "人");
        }
        // kw is appended straight after the name with no separator.
        helper.setText(R.id.jd_item_dishNameTv, item.getName() + item.getKw());

        // Built like bindDeskItem's line, plus amt after ¥ when amt is not empty.
        String ss = item.getDuration() + "分钟";
        if (!item.getQty2().equals("") && !item.getQty2().equals("0")) ss += "   (" + item.getQty2() + " 条)"; // 条数
        if (!item.getAmt().equals("")) ss += "  ¥" + item.getAmt(); // 餐费
        ss += "  " + item.getBz(); // 备注
        // 最多显示 30 个字符
        if (ss.length() > 30) {
            // Only the displayed text is cut to its first 30 chars; ss itself keeps its full
            // length for the contains checks below.
            helper.setText(R.id.jd_item_timeTv, ss.substring(0, 30));
        } else {
            helper.setText(R.id.jd_item_timeTv, ss);
        }

        helper.setText(R.id.jd_item_dishCountTv, item.getQtyUnit());
        if (item.getDurationNew() < 30000) {
            helper.setTextColor(R.id.jd_item_dishCountTv, Color.BLUE);
        } else {
            helper.setTextColor(R.id.jd_item_dishCountTv, Color.DKGRAY);
        }

        // 备注含转台/换台时高亮台号
        if (!ss.contains("转台") && !ss.contains("换台")) {
            // Because ss is not truncated, a 转台 or 换台 in bz past the 30th char still turns the
            // desk name blue.
            helper.setBackgroundRes(R.id.jd_item_desknameTv, R.color.transparent);
        } else {
            helper.setBackgroundRes(R.id.jd_item_desknameTv, R.color.blue);
        }

        helper.setText(R.id.jd_item_numberTv, String.valueOf(item.getSn()));

        if (item.getState() == Dish.Status.LEFT) {
            helper.setText(R.id.jd_item_finishTv, "制作");
        } else if (item.getState() == Dish.Status.RIGHT) {
            helper.setText(R.id.jd_item_finishTv, "完成");
        } else if (item.getState() == Dish.Status.DONE) {
            // DONE rows get a silver row, an invisible badge that keeps its space and the receive
            // time line, then return before the badge colours.
            helper.setText(R.id.jd_item_finishTv, "补打");

            helper.setBackgroundRes(R.id.jd_itemly, R.color.silver);

            helper.setVisible(R.id.jd_item_dishStateTv, false);
            helper.setText(R.id.jd_item_timeTv, item.getReceiveTime() + " 用时" + item.getDoneDuration() + "分");
            return;
        }

        // An fs string matching none of the branches falls through to the overdue colouring with
        // no badge colour set.
        String ips = item.getFsStr();
        helper.setText(R.id.jd_item_dishStateTv, ips);

        if (ips.equals("即")) { // 即時菜

            helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.green);

        } else if (ips.equals("叫")) { // 叫起

            helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.blue);

        } else if (ips.equals("预")) {

            helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.colorPrimary);

        } else if (ips.equals("加")) { // 追加

            helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.orange);

        } else if (ips.equals("急")) { // 急燒菜

            // 急 colours the row light red and returns before the overdue check can recolour it.
            helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.red);
            helper.setBackgroundRes(R.id.jd_itemly, R.color.light_red);
            return;

        } else if (ips.equals("起")) { // 起菜

            helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.brown_light);

        } else if (ips.equals("退")) { // 退桌菜

            helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.light_purple);
            helper.setBackgroundRes(R.id.jd_itemly, R.color.light_purple);
            // The cancel label is set only for a quantity of 0 or more; a negative quantity keeps
            // the label chosen by state.
            if (item.getQty() >= 0) {
                helper.setText(R.id.jd_item_finishTv, "取消");
            }
            return;

        }

        // Same precedence as bindDeskItem: overdue, then yellowTimeout, then grey, with an fs of 1
        // never coloured red or yellow.
        if (dishMgr.isOverdue(item) && item.getFs() != 1) {
            helper.setBackgroundRes(R.id.jd_itemly, R.color.light_red);
        } else if (item.getDuration() > yellowTimeout && item.getFs() != 1) { // 超时等待
            helper.setBackgroundRes(R.id.jd_itemly, R.color.yellow);
        } else {
            helper.setBackgroundRes(R.id.jd_itemly, R.color.light_gray);
        }
        // Rows that reach the end hide the finish label but keep its space.
        helper.setVisible(R.id.jd_item_finishTv, false);
    }

    /**
     * Rebuilds billDishes for the chosen view and highlights its button. ALL and WAIT install a new
     * layout manager and adapter, and CURR and DONE do so when the desk adapter is not installed.
     */
    public final void setViewType(ViewType type) {
        // Cleared first so each view starts from an empty list; adapters bound to billDishes see
        // the change once notified at the end.
        billDishes.clear();

        findViewById(R.id.bt_doing_List).setBackgroundColor(getResources().getColor(R.color.background_dark));
        findViewById(R.id.bt_wait_list).setBackgroundColor(getResources().getColor(R.color.background_dark));
        findViewById(R.id.bt_allList).setBackgroundColor(getResources().getColor(R.color.background_dark));
        findViewById(R.id.bt_overList).setBackgroundColor(getResources().getColor(R.color.background_dark));

        switch (type) {
            case ALL:
                // showDishList binds its adapter to dishMgr.getPendingDishes(), so the ALL
                // grid shows pending dishes rather than this list.
                billDishes.addAll(dishMgr.getDisplayList());
                findViewById(R.id.bt_allList).setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                // Installs the 7 by 3 pending-dish grid on every ALL selection.
                showDishList();
                break;

            case CURR:
                // 仍有未完成菜品的台
                for (Dish dish : dishMgr.getDisplayList()) {
                    // A desk goes to CURR while it has more union items than done ones; example: 3
                    // items with 2 done is current, 3 with 3 is done.
                    if (dish.getUnionItemSize() > dish.getDoneCount()) {
                        billDishes.add(dish);
                    }
                }
                findViewById(R.id.bt_doing_List).setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                // The desk grid is rebuilt only when ALL had replaced it, so switching between
                // CURR and DONE keeps the same layout manager.
                if (!(mainAdapter instanceof DeskAdapter)) showDeskList();
                break;

            case DONE:
                // Only redraws the cook lists; their contents are not rebuilt here.
                cook1Adapter.notifyDataSetChanged();
                cook2Adapter.notifyDataSetChanged();
                cook3Adapter.notifyDataSetChanged();
                cook4Adapter.notifyDataSetChanged();
                // 菜品已全部完成的台
                for (Dish dish : dishMgr.getDisplayList()) {
                    // An entry with no union items and no done count also lands here, since 0
                    // equals 0.
                    if (dish.getUnionItemSize() == dish.getDoneCount()) {
                        billDishes.add(dish);
                    }
                }
                findViewById(R.id.bt_overList).setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                if (!(mainAdapter instanceof DeskAdapter)) showDeskList();
                break;

            case WAIT:
                // WAIT lists every entry of getDisplayList() and always installs a new desk grid,
                // which starts again at the first page.
                billDishes.addAll(dishMgr.getDisplayList());
                findViewById(R.id.bt_wait_list).setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                showDeskList();
                break;
        }

        // mainAdapter here is whichever adapter the case above left installed.
        mainAdapter.notifyDataSetChanged();
        clientsLayout.setVisibility(View.INVISIBLE);
    }

    public final void showDeskList() {
        // A new manager is built on each call, so its page listener has to be attached again
        // below.
        PagerGridLayoutManager layoutManager = new PagerGridLayoutManager(1, 5, 1);
        billRecycler.setLayoutManager(layoutManager);

        // Bound to billDishes, so callers fill that list and then notify the adapter.
        mainAdapter = new DeskAdapter(R.layout.kd_bill_desk, billDishes);
        mainAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {

                final Dish layoutDish = billDishes.get(position);

                switch (view.getId()) {
                    case R.id.jd_item_desknameTv:

                        showClientDishes(layoutDish, true, 0);

                        break;

                }
            }
        });
        billRecycler.setAdapter(mainAdapter);

        // Same page listener as in onCreate, attached to the new manager.
        layoutManager.setPageListener(new PagerGridLayoutManager.PageListener() {
            @Override
            public void onPageSelect(int index) {
                // 当前页
                pageIndex = index;
                updatePageIndicator();
            }

            @Override
            public void onPageSizeChanged(int index) {
                // 总页数
                pageCount = index;
                updatePageIndicator();
            }
        });
    }

    public final void fillCookList(BaseQuickAdapter adapter, List<Dish> list, String target) {
        // The caller's list is cleared and refilled in place because the adapter holds that list.
        list.clear();
        for (Dish dish : dishMgr.getDoingDishes()) {
            // Only dishes whose dst equals the target string exactly are listed.
            if (dish.getDst().equals(target)) {
                list.add(dish);
            }
        }
        adapter.notifyDataSetChanged();
    }

    public final void showDishList() {
        // 7 by 3 cells per page, so 22 pending dishes make 2 pages (21 + 1).
        PagerGridLayoutManager layoutManager = new PagerGridLayoutManager(7, 3, 1);
        billRecycler.setLayoutManager(layoutManager);

        // The adapter holds dishMgr.getPendingDishes() directly, not billDishes, so this grid
        // reflects dishMgr's pending list.
        mainAdapter = new DishListAdapter(R.layout.kd_grid_item2, dishMgr.getPendingDishes());
        mainAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {

                // The position is looked up in dishMgr, and a null result does nothing.
                final Dish layoutDish = dishMgr.getPendingDish(position);
                if (layoutDish == null) return;

            }
        });
        billRecycler.setAdapter(mainAdapter);

        layoutManager.setPageListener(new PagerGridLayoutManager.PageListener() {
            @Override
            public void onPageSelect(int index) {
                // 当前页
                pageIndex = index;
                updatePageIndicator();
            }

            @Override
            public void onPageSizeChanged(int index) {
                // 总页数
                pageCount = index;
                updatePageIndicator();
            }
        });
    }

    /**
     * Rows of one desk's items inside a DeskAdapter cell.
     */
    public class LeftAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {

        public LeftAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, Dish item) {

            helper.setText(R.id.jd_item_dishNameTv, item.getName());
            helper.setText(R.id.jd_item_dishCountTv, item.getQtyUnit());

            // Default colour, kept for items still waiting.
            int res = R.color.dark_blue;

            TextView nameTv = helper.getView(R.id.jd_item_dishNameTv);
            // DONE items are struck through.
            KdsUtils.setStrikeThrough(item.getState() == Dish.Status.DONE, nameTv, helper.getView(R.id.jd_item_dishCountTv));
            // Typefaces are reset to normal on every bind because holders are reused; only waiting
            // items are made bold again below.
            nameTv.setTypeface(null, Typeface.NORMAL);
            ((TextView) helper.getView(R.id.jd_item_dishStateTv)).setTypeface(null, Typeface.NORMAL);

            // DONE: blank badge, silver; RIGHT: a tick mark, dark grey; any other state: the fs
            // string in bold dark blue, or light purple when fs is 9.
            if (item.getState() == Dish.Status.DONE) {
                helper.setText(R.id.jd_item_dishStateTv, "");

                res = R.color.silver;
            } else if (item.getState() == Dish.Status.RIGHT) {
                helper.setText(R.id.jd_item_dishStateTv, "✔");

                res = R.color.dark_gray;
            } else {
                helper.setText(R.id.jd_item_dishStateTv, item.getFsStr());

                ((TextView) helper.getView(R.id.jd_item_dishNameTv)).setTypeface(null, Typeface.BOLD);
                ((TextView) helper.getView(R.id.jd_item_dishStateTv)).setTypeface(null, Typeface.BOLD);

                if (item.getFs() == 9) {
                    res = R.color.light_purple;
                }

            }

            // The same colour goes to badge, name and quantity.
            helper.setTextColor(R.id.jd_item_dishStateTv, getResources().getColor(res));
            helper.setTextColor(R.id.jd_item_dishNameTv, getResources().getColor(res));
            helper.setTextColor(R.id.jd_item_dishCountTv, getResources().getColor(res));

        }
    }

    /**
     * Rows of the item panel; each wraps a Dish with its checked flag.
     */
    public class DeskItemAdapter extends BaseQuickAdapter<DishCheck, BaseViewHolder> {

        public DeskItemAdapter(int layoutResId, @Nullable List<DishCheck> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, DishCheck item) {

            Dish dish = item.getDish();

            String dishName = dish.getName();
            // bz is joined with a comma only when not empty; example: name A, bz B and qty2 "2"
            // give "A,B   (2 条)".
            if (!dish.getBz().equals("")) {
                dishName += "," + dish.getBz();
            }

            if (!dish.getQty2().equals("") && !dish.getQty2().equals("0"))
                dishName += "   (" + dish.getQty2() + " 条)"; // 条数

            helper.setText(R.id.jd_item_dishNameTv, dishName);

            helper.setText(R.id.jd_item_dishStateTv, dish.getFsStr());
            // The checkbox text carries quantity and unit, and its checked state comes from
            // DishCheck, so a toggle in showClientDishes shows after notifyDataSetChanged.
            helper.setText(R.id.jd_item_check, dish.getQtyUnit());
            helper.setChecked(R.id.jd_item_check, item.isChecked());

            // Registering the checkbox is what routes its taps to the child click listener set in
            // showClientDishes.
            helper.addOnClickListener(R.id.jd_item_check);
        }
    }

    /**
     * Cells of the pending-dish grid.
     */
    public class DishListAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {

        public DishListAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, Dish item) {

            helper.addOnClickListener(R.id.jd_item_finishTv);  // item中点击的控件，Id必须放在此处
            helper.addOnClickListener(R.id.jd_item_dishNameTv);  // item中点击的控件，Id必须放在此处

            // Binding is done by bindDishItem after the clickable ids are registered.
            bindDishItem(helper, item, 1);
        }
    }

    /**
     * Rows of the four cook lists.
     */
    public class RightAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {

        public RightAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, Dish item) {

            helper.addOnClickListener(R.id.jd_item_finishTv);  // item中点击的控件，Id必须放在此处

            bindDeskItem(helper, item, 2);
        }
    }

    /**
     * Cells of the desk grid; each holds its own nested list of the desk's items.
     */
    public class DeskAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {

        public DeskAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, Dish item) {

            // A new layout manager and LeftAdapter are created on every bind, so a reused holder
            // shows the current desk's items.
            RecyclerView recyclerView = helper.getView(R.id.recycler_view_deskitem);
            LinearLayoutManager layoutManager = new GridLayoutManager(mContext, 1, GridLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);

            // Bound to getUnionsOrderByTime(), the same ordering showClientDishes indexes, so a
            // tapped position selects the matching item.
            final LeftAdapter childItemAdapter = new LeftAdapter(R.layout.kd_bill_deskitem, item.getUnionsOrderByTime());
            // Tapping an item row opens the panel with only that item pre-checked.
            childItemAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    showClientDishes(item, false,position);
                }
            });

            recyclerView.setAdapter(childItemAdapter);

            // Registers the desk name so the mainAdapter child click listener receives its taps.
            helper.addOnClickListener(R.id.jd_item_desknameTv);
            if (item.getUnionItemSize() > 1) {
                helper.setText(R.id.jd_item_desknameTv, item.getDesk());
            } else {
                helper.setText(R.id.jd_item_desknameTv, item.getDesk());
            }

            // Same text as bindDeskItem's time line, but here the time text itself is coloured by
            // getDurationNew().
            String ss = item.getDuration()+"分钟";
            if (!item.getQty2().equals("") && !item.getQty2().equals("0")) ss += "   (" + item.getQty2() + " 条)"; // 条数
            ss += "   " + item.getBz(); // 备注
            helper.setText(R.id.jd_item_timeTv, ss);
            if (item.getDurationNew() < 30000) {
                helper.setTextColor(R.id.jd_item_timeTv, Color.BLUE);
            } else {
                helper.setTextColor(R.id.jd_item_timeTv, Color.DKGRAY);
            }

            String ips = item.getFsStr();
            helper.setText(R.id.jd_item_dishStateTv, ips);

            // The badge colour starts at green, which 即 and any unmatched value keep.
            int res = R.color.green;

            if (ips.equals("即")) {

            } else if (ips.equals("叫")) {
                res = R.color.blue;
            } else if (ips.equals("预")) {
                res = R.color.colorPrimary;
            } else if (ips.equals("加")) { // 追加
                res = R.color.orange;
            } else if (ips.equals("急")) { // 急燒菜
                res = R.color.red;
            } else if (ips.equals("起")) { // 起菜
                res = R.color.brown_light;
            } else if (ips.equals("退")) { // 退桌菜
                res = R.color.light_purple;

                // 退 also turns the time text purple, replacing the colour set above from
                // getDurationNew().
                helper.setTextColor(R.id.jd_item_timeTv, getResources().getColor(R.color.light_purple));
            }

            helper.setTextColor(R.id.jd_item_dishStateTv, getResources().getColor(res));

            // Person count followed by 人.
            helper.setText(R.id.jd_item_peopleTv, item.getPerson() +"人");

        }
    }


}
