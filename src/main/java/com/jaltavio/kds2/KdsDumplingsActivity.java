/*
 * Runs a kitchen display screen with a paged production grid on the right and a left column that
 * shows the waiting queue, the finished dishes or refund dishes grouped by kouw. Dish lists come
 * from the inherited dishMgr. Taps and long presses call assignToPot, completeDish, splitAndFinish
 * or the order panel; each path then rebuilds the manager's lists and calls refreshCounters so the
 * adapters and header counts stay in step. Outside simple mode, dishes are paired with numbered
 * pots kept in potList, which is loaded from and saved to potList.json. The pot count,
 * merge-finish behaviour and kouw view are read from preferences in onCreate and written back when
 * the user changes them.
 */
package com.jaltavio.kds2;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.skydoves.powerspinner.OnSpinnerItemSelectedListener;
import com.skydoves.powerspinner.PowerSpinnerView;

import com.gcssloop.widget.PagerConfig;

import es.dmoral.toasty.Toasty;

import io.sentry.Sentry;

import listener.ChildClickListener;

import app.support.ResultCallback;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import androidx.annotation.Nullable;

/**
 * Uses prefs, dishMgr, statusText, lastStatus, donePrint, doingPrint and yellowTimeout without
 * declaring them, so they are inherited from BaseActivity or its ancestors.
 */
public class KdsDumplingsActivity extends BaseActivity {
    public DishAdapter dishAdapter;

    /**
     * The production grid; applyPotSize replaces its layout manager whenever the pot count
     * changes.
     */
    public RecyclerView rightRecycler;


    public ConstraintLayout mainLayout;
    public ConstraintBuilder mainHelper;
    public RelativeLayout spareLayout;
    /**
     * A floating panel over the production grid that lists the orders of a merged dish. It is
     * hidden by any touch on the grid, by a tap on its title, or when onUnionAction finds the dish
     * fully handled.
     */
    public RelativeLayout clientsLayout;
    public RecyclerView leftRecycler;
    public RecyclerView clientsRecycler;
    /**
     * showUnionClients builds a new adapter on each call; onUnionAction refreshes whichever
     * instance was built last.
     */
    public BaseQuickAdapter clientsAdapter;
    public PowerSpinnerView potSpinner;

    /**
     * Decides how finishing a merged dish is handled: KdsUtils.pendingText asks for a quantity,
     * KdsUtils.selectDeskMode opens the per-order panel, and any other value finishes the whole
     * dish. onCreate overwrites it from the union_done_type preference.
     */
    public String unionDoneType = KdsUtils.selectDeskMode;
    public TextView leftLabel;
    public TextView rightLabel;
    /**
     * Page counts and zero-based current pages for the waiting, finished and production lists.
     * Their PageListener callbacks set them and refreshPageLabels shows them.
     */
    public int leftPageCount = 0;
    public int overPageCount = 0;
    public int rightPageCount = 0;
    public int leftPage = 0;
    public int overPage = 0;
    public int rightPage = 0;
    /**
     * Set by a PRE-mode long press on a production tile's finish button.
     */
    public Dish selectedDish = null;
    /**
     * When checked, the left column shows finished dishes from overAdapter instead of the waiting
     * queue. refreshCounters, refreshPageLabels and the left page buttons all branch on this
     * state.
     */
    public Switch leftSwitch;
    public BaseQuickAdapter overAdapter;
    public BaseQuickAdapter leftAdapter;
    /** The clients a PRE dish can be sent to (the panel of a long press on its finish button). */
    public BaseQuickAdapter waitAdapter = new KdsMainActivity.ClientAdapter(R.layout.kd_cook_item, sendClients);
    public BaseQuickAdapter extraAdapter;

    // Kitchenware (锅) data model
    public int itemsPerPage = 12;      // Number of usable kitchenware positions
    /**
     * Each pot is a Dish: cate is the pot number, sn is the dish number it is reserved for (-1
     * when free), a non-empty expt marks it unusable, and name, qty and unions hold its contents.
     */
    public ArrayList<Dish> potList = new ArrayList<>();  // Kitchenware states
    public PagerGridLayoutManager leftLayoutManager;
    public PagerGridLayoutManager rightLayoutManager;
    public PagerGridLayoutManager overLayoutManager;
    /**
     * Refund dishes grouped by getKw. buildUnionList clears and refills this same list, so
     * unionAdapter, which was built over it, sees the new content after a notify.
     */
    public ArrayList<Dish> unionList = new ArrayList<>();
    public BaseQuickAdapter unionAdapter;
    /**
     * True while the left recycler shows the grouped kouw list; applyPotSize reads it to choose
     * two or three production columns.
     */
    public boolean kouwShown = false;

    // Simple mode skips kitchenware
    public boolean simpleMode = true;

    /**
     * Builds every list and listener, then applies the saved preferences. The order matters:
     * refreshCounters near the end dereferences leftSwitch and overAdapter, and applyPotSize
     * creates the rightLayoutManager that the right page buttons use.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so that it applies to the
        // inflated views.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_kds_dumplings);

        // Falls back to selectDeskMode when the preference has never been saved.
        String type = prefs.getString("union_done_type", KdsUtils.selectDeskMode);
        unionDoneType = type;

        PagerConfig.setShowLog(false);
        /* Left queue */
        leftRecycler = findViewById(R.id.recycler_view_left);
        // The waiting queue pages six rows by one column.
        leftLayoutManager = new PagerGridLayoutManager(6, 1, 1);
        leftRecycler.setLayoutManager(leftLayoutManager);
        PagerGridSnapHelper pageSnapHelper = new PagerGridSnapHelper();
        pageSnapHelper.attachToRecyclerView(leftRecycler);
        // Keeps leftPage and leftPageCount current so the bottom-left label reads, for example,
        // "2/3" on the second of three pages.
        leftLayoutManager.setPageListener(new PagerGridLayoutManager.PageListener() {
            @Override
            public void onPageSelect(int pageIndex) {
                leftPage = pageIndex;
                refreshPageLabels();
            }

            @Override
            public void onPageSizeChanged(int totalPage) {
                leftPageCount = totalPage;
                refreshPageLabels();
            }
        });

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(KdsDumplingsActivity.this, DividerItemDecoration.VERTICAL);
        leftRecycler.addItemDecoration(dividerItemDecoration);
        leftAdapter = new LeftAdapter(R.layout.kd_grid_item2, dishMgr.getSortedDishes());
        leftAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {

                // Maps the tapped position to a dish through getDishAt2; if no dish is returned,
                // the handler does nothing.
                Dish dish = dishMgr.getDishAt2(position);
                if (dish == null) return;

                int vid = view.getId();
                // A tap on the finish button sends the dish into the pot already recorded in its
                // qty2 via assignToPot. The waiting and production counters are then refreshed,
                // because the dish leaves one list and joins the other.
                if (vid == R.id.jd_item_finishTv) {
                    if (dish.getUnionItemSize() > 1) {
                        assignToPot(dish);
                    } else {
                        assignToPot(dish);
                    }
                    refreshCounters(Dish.Status.LEFT);
                    refreshCounters(Dish.Status.RIGHT);
                }
            }
        });

        leftAdapter.setOnItemChildLongClickListener(new BaseQuickAdapter.OnItemChildLongClickListener() {
            @Override
            public boolean onItemChildLongClick(BaseQuickAdapter adapter, View view, int position) {
                Dish dish = dishMgr.getDishAt2(position);
                if (dish == null) return true;

                int vid = view.getId();
                // A long press lets the cook choose the pot by number instead of relying on the
                // automatic assignment.
                if (vid == R.id.jd_item_finishTv) {
                    InputDialog ned = new InputDialog(KdsDumplingsActivity.this, dish.getName() + " 制作，输入锅号：", "", new ResultCallback() {
                        @Override
                        public void onSuccess(Object obj) {
                            String slot = (String) obj;
                            Dish pot = findPot(slot);
                            // Refuses a number that matches no pot, a pot whose expt marks it
                            // unusable, or a pot number above itemsPerPage. With nine pots in use,
                            // entering 10 is refused even though potList holds twelve pots.
                            if (pot == null || !pot.getExpt().equals("") || KdsCenter.parseIntOrZero(slot) > itemsPerPage) {
                                Toasty.info(KdsDumplingsActivity.this, "锅号不可用！" + slot, Toast.LENGTH_SHORT, true).show();
                                return;
                            }
                            // A pot whose name is set already holds a dish.
                            if (!pot.getName().equals("")) {
                                Toasty.info(KdsDumplingsActivity.this, "请选择空闲锅号！" + slot, Toast.LENGTH_SHORT, true).show();
                                return;
                            }
                            // Reserves the pot first, with the dish's qty2 set to the pot number
                            // and the pot's sn set to the dish number, because assignToPot reads
                            // qty2. assignPotNumbers then reconciles the other waiting dishes with
                            // the new reservation.
                            dish.setQty2(pot.getCate());
                            pot.setSn(dish.getSn());
                            assignToPot(dish);
                            assignPotNumbers();
                            leftAdapter.notifyDataSetChanged();
                        }

                        @Override
                        public void error(Object obj) {
                        }
                    });
                    ned.show();
                }
                return true;
            }
        });

        leftRecycler.setAdapter(leftAdapter);

        mainLayout = findViewById(R.id.cl_kds_main);

        /* Right queue */
        rightRecycler = findViewById(R.id.recycler_view_right);

        // Pots are loaded only outside simple mode. In simple mode the waiting queue is hidden,
        // the manager prints automatically, and the production grid snaps page by page.
        if (!simpleMode) {
            loadPotList();
        } else {
            dishMgr.setAutoPrint(true);
            leftRecycler.setVisibility(View.GONE);
            PagerGridSnapHelper rightSnapHelper = new PagerGridSnapHelper();
            rightSnapHelper.attachToRecyclerView(rightRecycler);
        }
        // The production grid is backed by the manager's display list, so later buildDisplayList
        // calls followed by notifyDataSetChanged update it.
        dishAdapter = new DishAdapter(R.layout.kd_grid_item_fast, dishMgr.buildDisplayList());
        dishAdapter.setOnItemChildClickListener(new ChildClickListener() {
            @Override
            public void onChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Maps production positions to dishes through getHistoryDish; if no dish is found,
                // the handler does nothing.
                Dish dish = dishMgr.getHistoryDish(position);
                if (dish == null) return;

                int vid = view.getId();
                if (vid == R.id.jd_item_finishTv) {
                    // A merged dish (more than one order) is split only while the manager is
                    // merging. The saved unionDoneType then chooses between quantity entry, the
                    // per-order panel, or finishing everything at once.
                    if (dishMgr.isMerging() && dish.getUnionItemSize() > 1) {
                        if (unionDoneType.equals(KdsUtils.pendingText)) {
                            splitAndFinish(dish, Dish.Status.RIGHT);
                        } else if (unionDoneType.equals(KdsUtils.selectDeskMode)) {
                            showUnionClients(dish, Dish.Status.RIGHT);
                        } else {
                            completeDish(dish);
                            refreshCounters(Dish.Status.RIGHT);
                            refreshCounters(Dish.Status.DONE);
                        }
                    } else {
                        completeDish(dish);
                        refreshCounters(Dish.Status.RIGHT);
                        refreshCounters(Dish.Status.DONE);
                    }
                }
            }
        });

        dishAdapter.setOnItemChildLongClickListener(new BaseQuickAdapter.OnItemChildLongClickListener() {
            @Override
            public boolean onItemChildLongClick(BaseQuickAdapter adapter, View view, int position) {
                Dish dish = dishMgr.getHistoryDish(position);
                if (dish == null) return true;

                int vid = view.getId();
                // A long press on the state badge runs the same finish logic as a tap on the
                // finish button.
                if (vid == R.id.jd_item_dishStateTv) {
                    if (dishMgr.isMerging() && dish.getUnionItemSize() > 1) {
                        if (unionDoneType.equals(KdsUtils.pendingText)) {
                            splitAndFinish(dish, Dish.Status.RIGHT);
                        } else if (unionDoneType.equals(KdsUtils.selectDeskMode)) {
                            showUnionClients(dish, Dish.Status.RIGHT);
                        } else {
                            completeDish(dish);
                            refreshCounters(Dish.Status.RIGHT);
                            refreshCounters(Dish.Status.DONE);
                        }
                    } else {
                        completeDish(dish);
                        refreshCounters(Dish.Status.RIGHT);
                        refreshCounters(Dish.Status.DONE);
                    }
                } else if (vid == R.id.jd_item_finishTv) {
                    // In PRE mode, a long press on the finish button opens the panel of send
                    // targets (waitAdapter) for a dish with positive quantity. A dish with zero or
                    // negative quantity only hides the panel.
                    if (dishMgr.getMode() == DishMgr.KDSMode.PRE) {
                        selectedDish = dish;

                        int[] pos = new int[2];
                        view.getLocationInWindow(pos);
                        if (dish.getQty() > 0) {
                            clientsRecycler.setAdapter(waitAdapter);
                            clientsLayout.setVisibility(View.VISIBLE);
                            ((TextView) findViewById(R.id.title_clients)).setText(dish.getName() + " " + dish.getUnionItemSize() + "单");
                            waitAdapter.notifyDataSetChanged();
                        } else {
                            clientsLayout.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                return true;
            }
        });

        rightRecycler.setAdapter(dishAdapter);
        // Any touch on the production grid hides the order panel. Returning false leaves the touch
        // to the RecyclerView, so scrolling still works.
        rightRecycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                MotionEvent curEvent = MotionEvent.obtain(event);
                clientsLayout.setVisibility(View.INVISIBLE);
                return false;
            }
        });
        // Pot count selector
        potSpinner = (PowerSpinnerView) findViewById(R.id.spinner_select_pot_size);
        final PowerSpinnerView spinner = potSpinner;

        spinner.setOnSpinnerItemSelectedListener(new OnSpinnerItemSelectedListener<String>() {
            @Override
            public void onItemSelected(int oldIndex, @Nullable String oldItem, int newIndex, String newItem) {
                // Reselecting the current entry is ignored. Otherwise the grid is resized and the
                // index is stored, so onCreate can read it back from tv_left_pot_size.
                if (oldIndex == newIndex) return;
                applyPotSize(newIndex);

                SharedPreferences.Editor edt = prefs.edit();
                edt.putInt("tv_left_pot_size", newIndex);
                edt.apply();
            }
        });


        TextView clientsTitle = (TextView) findViewById(R.id.title_clients);
        clientsTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clientsLayout.setVisibility(View.INVISIBLE);
            }
        });

        RecyclerView mRecyclerView = findViewById(R.id.recycler_view_over);


        // The finished list pages ten rows by one column.
        overLayoutManager = new PagerGridLayoutManager(10, 1, 1);
        mRecyclerView.setLayoutManager(overLayoutManager);
        PagerGridSnapHelper overSnapHelper = new PagerGridSnapHelper();
        overSnapHelper.attachToRecyclerView(mRecyclerView);
        overLayoutManager.setPageListener(new PagerGridLayoutManager.PageListener() {
            @Override
            public void onPageSelect(int pageIndex) {
                overPage = pageIndex;
                refreshPageLabels();
            }

            @Override
            public void onPageSizeChanged(int totalPage) {
                overPageCount = totalPage;
                refreshPageLabels();
            }
        });

        // Finished tiles react only to the finish button, which reprints a receipt through
        // onLeftItemClick.
        overAdapter = new OverAdapter(R.layout.kd_grid_item2, dishMgr.getFinishedDishes());
        overAdapter.setOnItemChildClickListener((adapter, view, position) -> KdsDumplingsActivity.this.onLeftItemClick(adapter, view, position));

        mRecyclerView.setAdapter(overAdapter);

        statusText = (TextView) findViewById(R.id.bt_network);
        statusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty lastStatus means there is nothing to report, so no toast is shown.
                if (lastStatus.equals("")) return;
                Toasty.error(KdsDumplingsActivity.this, lastStatus, Toast.LENGTH_LONG, true).show();
            }
        });
        clientsRecycler = findViewById(R.id.recycler_view_clients);
        // Shows the panel's orders in a single vertical column.
        clientsRecycler.setLayoutManager(new GridLayoutManager(KdsDumplingsActivity.this, 1, GridLayoutManager.VERTICAL, false));
        DividerItemDecoration decoration = new DividerItemDecoration(this,
                DividerItemDecoration.VERTICAL);
        clientsRecycler.addItemDecoration(decoration);

        clientsLayout = findViewById(R.id.layout_clients);
        // Stays hidden until a dish opens it.
        clientsLayout.setVisibility(View.INVISIBLE);

        // Close the screen
        View closeButton = findViewById(R.id.bt_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops any alert sound and saves the configuration before closing; onDestroy then
                // saves the pots.
                KdsCenter.stopRingtone();
                KdsCenter.saveConfig(null);
                finish();
            }
        });

        // Left queue toggle switch
        leftSwitch = findViewById(R.id.switch_left);
        leftSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When checked, the finished list is shown and the left header is grayed. When
                // unchecked, the finished list is hidden and the waiting recycler is shown only if
                // the kouw list is on or pots are in use.
                if (isChecked) {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mRecyclerView.setAdapter(overAdapter);
                    leftRecycler.setVisibility(View.INVISIBLE);
                    refreshCounters(Dish.Status.DONE);
                    KdsDumplingsActivity.this.findViewById(R.id.textView_left).setBackgroundColor(Color.parseColor("#ff999999"));
                } else {
                    mRecyclerView.setVisibility(View.INVISIBLE);
                    KdsDumplingsActivity.this.leftRecycler.setVisibility((kouwShown || !simpleMode) ? View.VISIBLE : View.GONE);
                    KdsDumplingsActivity.this.findViewById(R.id.textView_left).setBackgroundColor(Color.parseColor("#bbcccccc"));
                }
                // Switches the bottom-left label between the finished list's pages and the waiting
                // queue's pages.
                refreshPageLabels();
            }
        });

        View textView_left = KdsDumplingsActivity.this.findViewById(R.id.textView_left);
        textView_left.setOnClickListener(view -> KdsDumplingsActivity.this.onLeftTextClick(view));

        View bottom_right1_text = KdsDumplingsActivity.this.findViewById(R.id.bottom_right1_text);
        bottom_right1_text.setOnClickListener(view -> KdsDumplingsActivity.this.onRightPrev(view));

        View bottom_right3_text = KdsDumplingsActivity.this.findViewById(R.id.bottom_right3_text);
        bottom_right3_text.setOnClickListener(view -> KdsDumplingsActivity.this.onRightNext(view));

        View bottom_left1_text = KdsDumplingsActivity.this.findViewById(R.id.bottom_left1_text);
        bottom_left1_text.setOnClickListener(view -> KdsDumplingsActivity.this.onLeftPrev(view));

        View bottom_left3_text = KdsDumplingsActivity.this.findViewById(R.id.bottom_left3_text);
        bottom_left3_text.setOnClickListener(view -> KdsDumplingsActivity.this.onLeftNext(view));

        // First counts, taken once leftSwitch and overAdapter, which refreshCounters reads, have
        // been assigned.
        refreshCounters(Dish.Status.RIGHT);
        refreshCounters(Dish.Status.LEFT);

        // Restores the kouw list before applyPotSize runs, because applyPotSize reads kouwShown to
        // choose two or three columns.
        boolean fastShowKouw = prefs.getInt("fast_show_kouw", 0) == 1;
        setKouwShown(fastShowKouw);

        findViewById(R.id.bt_switch_right).setOnClickListener(view -> KdsDumplingsActivity.this.onSwitchRight(view));

        // Defaults to index 1, which is nine tiles per page. The index is applied directly and
        // then shown in the spinner.
        int potSize = prefs.getInt("tv_left_pot_size", 1);
        applyPotSize(potSize);
        spinner.selectItemByIndex(potSize);

        if (DishMgr.filterPaid)
            KdsUtils.togglePassPrint(this);
    }

    /**
     * The pots are written out on every destroy, after the base teardown.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        savePotList();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Finishes a scanned dish with its tickets and then rebuilds the done list; the counters are
     * not refreshed here.
     */
    @Override
    public void onDishScanned(Dish item) {
        completeDish(item);
        dishMgr.rebuildDoneView();
    }


    /**
     * Called with new data. If the finished list is showing, performClick first flips the switch
     * and runs its listener, returning the left column to the waiting queue.
     */
    @Override
    public void updateDisplay(boolean imed_pre) {
        if (leftSwitch.isChecked())
            leftSwitch.performClick();

        if (imed_pre) {
            // In simple mode every waiting dish is moved on at once through the manager's
            // completeDish, so no tickets are printed by this class. The loop runs over a copy, so
            // changes the manager makes to its sorted list cannot disturb it.
            if (simpleMode) {
                ArrayList<Dish> tmpList = new ArrayList<>(dishMgr.getSortedDishes());
                for (Dish itm : tmpList)
                    dishMgr.completeDish(itm);
            } else {
                // With pots in use, waiting dishes are matched to free pots instead.
                assignPotNumbers();
            }
            // Sync done list and the production grid after all updates
            dishMgr.rebuildDoneView();
            dishMgr.buildDisplayList();
            refreshCounters(Dish.Status.LEFT);
            refreshCounters(Dish.Status.RIGHT);
        }
        if (kouwShown) {
            // Posted to the UI thread so the adapter is touched there whatever thread calls
            // updateDisplay; in this class kouwShown only turns true through showKouwUnion, which
            // creates unionAdapter.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    buildUnionList();
                    unionAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onDishChanged(Dish dish) {
    }

    @Override
    public void onStaffScanned(XjkData.Staff staff) {
    }


    /**
     * Persists the choice as fast_show_kouw (1 or 0) and then shows or hides the grouped list in
     * the left recycler.
     */
    public void setKouwShown(boolean fastShowKouw) {
        kouwShown = fastShowKouw;
        SharedPreferences.Editor edt = prefs.edit();
        if (fastShowKouw) {
            showKouwUnion();
            edt.putInt("fast_show_kouw", 1);
        } else {
            leftRecycler.setVisibility(android.view.View.GONE);
            edt.putInt("fast_show_kouw", 0);
        }
        edt.apply();
    }

    /**
     * Replaces the left recycler's adapter with a new KouwUnionAdapter over a freshly built
     * unionList. Tapping a group asks how many portions to finish, and those portions are
     * completed rather than sent to pots.
     */
    public void showKouwUnion() {
        kouwShown = true;
        leftRecycler.setVisibility(View.VISIBLE);
        buildUnionList();
        unionAdapter = new KouwUnionAdapter(R.layout.kd_merge_item, unionList);
        unionAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                Dish dish = unionList.get(position);
                splitAndFinish(dish, Dish.Status.DONE);
            }
        });
        leftRecycler.setAdapter(unionAdapter);
    }

    /**
     * Refreshes one header count. LEFT applies only while the waiting queue is showing, DONE only
     * while the finished list is showing, and RIGHT always applies once dishAdapter exists. In PRE
     * mode both left cases show the finished count under the "已配" label.
     */
    public void refreshCounters(Dish.Status type) {
        if (type == Dish.Status.LEFT && !leftSwitch.isChecked()) {
            if (dishMgr.getMode() == DishMgr.KDSMode.PRE) {
                ((TextView) findViewById(R.id.textView_left)).setText("已配(" + overAdapter.getItemCount() + ")");
            } else {
                leftAdapter.notifyDataSetChanged();
                ((TextView) findViewById(R.id.textView_left)).setText("等待(" + leftAdapter.getItemCount() + ")");
            }
        } else if (type == Dish.Status.DONE && leftSwitch.isChecked()) {
            overAdapter.notifyDataSetChanged();
            if (dishMgr.getMode() == DishMgr.KDSMode.PRE) {
                ((TextView) findViewById(R.id.textView_left)).setText("已配(" + overAdapter.getItemCount() + ")");
            } else {
                ((TextView) findViewById(R.id.textView_left)).setText("已完成(" + overAdapter.getItemCount() + ")");
            }
        } else if (type == Dish.Status.RIGHT) {
            if (dishAdapter != null) {
                dishAdapter.notifyDataSetChanged();
                ((TextView) findViewById(R.id.textView_right)).setText("制作(" + dishAdapter.getItemCount() + ")");
            }
        }
    }

    /**
     * Runs two passes over the waiting dishes. The first keeps each dish's qty2 pot number
     * consistent with the pots: a dish with no pot picks up a usable pot already reserved with its
     * sn, and a dish loses a pot number that is unusable or occupied. The second pass gives each
     * dish still without a pot the first usable pot whose sn is -1. For example, with itemsPerPage
     * 6 and all pots free, dish 5 gets pot "1" (pot sn becomes 5), and dish 7 then skips pot 1 and
     * gets pot "2".
     */
    public final void assignPotNumbers() {
        for (Dish item : dishMgr.getSortedDishes()) { // Reconcile pot numbers already given to dishes
            for (Dish pot : potList) {
                // A pot is usable when its expt is empty and its number is within itemsPerPage, so
                // pot "7" is skipped while only six pots are in use.
                if (pot.getExpt().equals("") && KdsCenter.parseIntOrZero(pot.getCate()) <= itemsPerPage) {
                    // Pair already-serial dish to exact same sn pot
                    if (pot.getSn() >= 0 && pot.getSn() == item.getSn() && item.getQty2().equals("")) {
                        item.setQty2(pot.getCate());
                        continue;
                    }
                    if (pot.getCate().equals(item.getQty2()) && !pot.getName().equals("") && pot.getSn() >= 0) {
                        item.setQty2("");
                    }
                    continue;
                }
                // Pot is not usable, release it from the dish
                if (pot.getCate().equals(item.getQty2())) {
                    item.setQty2("");
                }
            }
        }
        // Runs after the reconciliation pass so that dishes that just lost a pot can be given a
        // free one here.
        for (Dish item : dishMgr.getSortedDishes()) { // Give a free pot to dishes without one
            for (Dish pot : potList) {
                if (pot.getExpt().equals("") && KdsCenter.parseIntOrZero(pot.getCate()) <= itemsPerPage && pot.getSn() == -1
                        && item.getQty2().equals("")) {
                    item.setQty2(pot.getCate());
                    pot.setSn(item.getSn());
                    // Stops after the first free pot, so each dish takes at most one pot, and
                    // setting the pot's sn keeps the next dish from taking the same pot.
                    break;
                }
            }
        }
    }

    /**
     * Groups the manager's refund dishes by their getKw value and skips dishes whose value is
     * empty. A group starts as a copy of its first dish, renamed to the kouw value, and each later
     * match adds its quantity and joins the union. For example, two dishes with the same kouw and
     * quantities 2 and 3 form one entry whose unions hold both dishes with those quantities.
     */
    public void buildUnionList() {
        unionList.clear();
        for (Dish item : dishMgr.getRefundDishes()) {
            String kw = item.getKw();
            if (kw.equals("")) continue;
            boolean flagFound = false;
            for (Dish tmp : unionList) {
                // Matches on the group's name, because each new group is named after its kouw
                // value.
                if (kw.equals(tmp.getName())) {
                    tmp.setQty(tmp.getQty() + item.getQty());
                    tmp.addUnionItem(item, item.getQty());
                    flagFound = true;
                    break;
                }
            }
            if (!flagFound) {
                Dish newItem = new Dish(item);
                newItem.setName(kw);
                newItem.addUnionItem(item, item.getQty());
                unionList.add(newItem);
            }
        }
    }

    /**
     * Asks how many portions to finish and then walks the dish's orders, taking each order that
     * still fits in the remaining count. For example, an entry of 3 over orders of 2, 2 and 1
     * takes the first (1 left), skips the second (2 > 1) and takes the third (0 left). With LEFT
     * the taken orders go to pots; otherwise they are completed.
     */
    public final void splitAndFinish(Dish fdish, Dish.Status typeAction) {
        final Dish dish = fdish;
        InputDialog ned = new InputDialog(KdsDumplingsActivity.this, dish.getName() + " 出几份？", "", new ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                float inQty = KdsCenter.parseFloatOrZero((String) obj);
                // Input that parses to zero or less closes the dialog without changing anything.
                if (inQty <= 0) return;
                for (Dish pdish : dish.getUnions()) {
                    if (pdish.getQty() > inQty) continue;
                    inQty -= pdish.getQty();
                    if (typeAction == Dish.Status.LEFT) {
                        assignToPot(pdish);
                    } else {
                        completeDish(pdish);
                    }
                }
                // Rebuilds the manager's lists and then refreshes all three counters, the same
                // sequence used by onUnionAction and finishSingleDish.
                dishMgr.rebuildDoneView();
                dishMgr.getSortedDishes();
                dishMgr.buildDisplayList();
                refreshCounters(Dish.Status.LEFT);
                refreshCounters(Dish.Status.RIGHT);
                refreshCounters(Dish.Status.DONE);
            }

            @Override
            public void error(Object reason) {
            }
        });
        ned.show();
    }

    /**
     * Sends every order held by the pot back to the waiting state, then empties the pot. Setting
     * sn to -1 marks it free for assignPotNumbers.
     */
    public final void clearDish(Dish dish) {
        for (Dish item3 : dish.getUnions()) {
            dishMgr.markDishLeft(item3);
        }
        dish.setSn(-1);
        dish.setName("");
        dish.setUnit("");
        dish.setQty(0f);
        dish.clearUnion();
    }

    /**
     * Returns the first pot whose number equals the given text, or null when none matches.
     */
    public final Dish findPot(String number) {
        for (Dish pot : potList) {
            if (pot.getCate().equals(number))
                return pot;
        }
        return null;
    }

    /**
     * Fills the order panel. A merged dish lists its orders, oldest first, under a title with the
     * dish name and order count; a single dish lists only itself. Tapping an order's child view
     * runs onUnionAction for that order with the given target status.
     */
    public final void showUnionClients(Dish fdish, Dish.Status typeAction) {
        if (fdish.getUnionItemSize() > 1) {
            final Dish dish = fdish;
            final Dish.Status doneType = typeAction;
            final List<Dish> union = dish.getUnionsOrderByTime();
            clientsAdapter = new KdsMainActivity.ItemAdapter(R.layout.kd_cook_item, union);
            ((KdsMainActivity.ItemAdapter) clientsAdapter).setStatus(typeAction);
            clientsAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
                @Override
                public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                    Dish clientDish = union.get(position);
                    onUnionAction(dish, clientDish, doneType);
                }
            });
            ((TextView) findViewById(R.id.title_clients)).setText(dish.getName() + " " + dish.getUnionItemSize() + "单");
        } else {
            List<Dish> list = new ArrayList<Dish>();
            list.add(fdish);
            clientsAdapter = new KdsMainActivity.ItemAdapter(R.layout.kd_cook_item, list);
            ((KdsMainActivity.ItemAdapter) clientsAdapter).setStatus(typeAction);
            final Dish dish = fdish;
            final Dish.Status doneType = typeAction;
            final List<Dish> union = list;
            clientsAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
                @Override
                public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                    Dish clientDish = union.get(position);
                    onUnionAction(dish, clientDish, doneType);
                }
            });
            ((TextView) findViewById(R.id.title_clients)).setText("" + dish.getName());
        }
        // The panel is attached and shown only after the adapter and title are ready.
        clientsRecycler.setAdapter(clientsAdapter);
        clientsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Sends one order of a merged dish to a pot (LEFT) or completes it, and then refreshes every
     * list and counter.
     */
    public final void onUnionAction(Dish pDish, Dish dish, Dish.Status typeAction) {
        if (typeAction == Dish.Status.LEFT)
            assignToPot(dish);
        else
            completeDish(dish);
        dishMgr.rebuildDoneView();
        dishMgr.getSortedDishes();
        dishMgr.buildDisplayList();
        refreshCounters(Dish.Status.LEFT);
        refreshCounters(Dish.Status.RIGHT);
        refreshCounters(Dish.Status.DONE);
        // The panel closes once the parent dish is entirely in production after a LEFT action, or
        // entirely done. Otherwise its rows are redrawn so the handled order shows its new state.
        if (typeAction == Dish.Status.LEFT && pDish.isAllRight()) {
            clientsLayout.setVisibility(View.INVISIBLE);
        } else {
            if (pDish.isAllDone()) {
                clientsLayout.setVisibility(View.INVISIBLE);
            } else {
                clientsAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Index 0, 1 or 2 selects 6, 9 or 12 tiles per page. This value is also the highest usable pot
     * number, so shrinking it makes pots above the limit unusable in assignPotNumbers and the
     * long-press check.
     */
    public final void applyPotSize(int idx) {
        if (simpleMode) {
            if (idx == 0) {
                itemsPerPage = 6;
            } else if (idx == 1) {
                itemsPerPage = 9;
            } else if (idx == 2) {
                itemsPerPage = 12;
            }
            // The kouw list takes part of the screen, so the production grid drops to two columns;
            // 12 tiles then page as six rows of two.
            int column = kouwShown ? 2 : 3;
            // A new layout manager needs its own page listener, otherwise rightPage and
            // rightPageCount would stop updating.
            rightLayoutManager = new PagerGridLayoutManager(itemsPerPage, column, 1);// Right queue layout
            rightRecycler.setLayoutManager(rightLayoutManager);
            rightLayoutManager.setPageListener(new PagerGridLayoutManager.PageListener() {
                @Override
                public void onPageSelect(int pageIndex) {
                    rightPage = pageIndex;
                    refreshPageLabels();
                }

                @Override
                public void onPageSizeChanged(int totalPage) {
                    rightPageCount = totalPage;
                    refreshPageLabels();
                }
            });
            dishAdapter.notifyDataSetChanged();
        } else {
            if (idx == 0) {
                itemsPerPage = 6;
                rightRecycler.setLayoutManager(new GridLayoutManager(KdsDumplingsActivity.this, 3, GridLayoutManager.VERTICAL, false));
            } else if (idx == 1) {
                itemsPerPage = 9;
                rightRecycler.setLayoutManager(new GridLayoutManager(KdsDumplingsActivity.this, 3, GridLayoutManager.VERTICAL, false));
            } else if (idx == 2) {
                itemsPerPage = 12;
                rightRecycler.setLayoutManager(new GridLayoutManager(KdsDumplingsActivity.this, 4, GridLayoutManager.VERTICAL, false));
            }
        }
    }

    /**
     * Page indexes are zero-based, so index 1 of 3 pages reads "2/3". The left label follows
     * whichever list the switch is showing.
     */
    private void refreshPageLabels() {
        String rightTot = (rightPage + 1) + "/" + rightPageCount;
        ((TextView) findViewById(R.id.bottom_right2_text)).setText(rightTot);
        if (leftSwitch.isChecked()) {
            rightTot = (overPage + 1) + "/" + overPageCount;
            ((TextView) findViewById(R.id.bottom_left2_text)).setText(rightTot);
        } else {
            rightTot = (leftPage + 1) + "/" + leftPageCount;
            ((TextView) findViewById(R.id.bottom_left2_text)).setText(rightTot);
        }
    }

    /** Fills a dish tile of the left, right and done queues */
    private void bindDishTile(BaseViewHolder helper, Dish item, int listType) {
        // A merged dish shows its orders' joined desks in smaller text and no person count.
        if (item.getUnionItemSize() > 1) {
            helper.setText(R.id.jd_item_desknameTv, item.getUnionItemStr());
            ((TextView) helper.getView(R.id.jd_item_desknameTv)).setTextSize(14);
            helper.setText(R.id.jd_item_peopleNumTv, "");
        } else {
            helper.setText(R.id.jd_item_desknameTv, item.getDesk());
            ((TextView) helper.getView(R.id.jd_item_desknameTv)).setTextSize(20);
            helper.setText(R.id.jd_item_peopleNumTv, item.getPerson() + "人");
        }
        helper.setText(R.id.jd_item_dishNameTv, item.getName() + item.getKw());
        String timeText;
        // Ready time is shown only for "预" or "自" dishes with a take time of at least 11
        // characters, dropping its first five characters. Every other dish shows the minutes it
        // has waited.
        if (!item.getFsStr().equals("预") && !item.getFsStr().equals("自") || item.getTake_time().length() < 11) {
            timeText = item.getDuration() + "分钟";
        } else {
            timeText = "[" + item.getTake_time().substring(5) + "]";
        }
        if (!item.getAmt().equals("")) {
            timeText = timeText + "  ¥" + item.getAmt();
        }
        // Only show the remark text in front of the customer's phone number
        int phoneIdx = item.getBz().indexOf("食客手机尾号");
        // When the remark contains either phone marker, only the text before the marker is shown.
        if (phoneIdx == -1) {
            phoneIdx = item.getBz().indexOf("收餐人隐私号");
        }
        if (phoneIdx >= 0) {
            timeText = timeText + " " + item.getBz().substring(0, phoneIdx);
        } else if (!item.getBz().isEmpty()) {
            timeText = timeText + " " + item.getBz();
        }
        // Only the first 30 characters are displayed; the checks below still see the full text.
        if (timeText.length() > 30) {
            helper.setText(R.id.jd_item_timeTv, timeText.substring(0, 30));
        } else {
            helper.setText(R.id.jd_item_timeTv, timeText);
        }
        if (item.getQty().floatValue() != 0) {
            helper.setText(R.id.jd_item_dishCountTv, "x " + item.getQtyUnit());
        } else {
            helper.setText(R.id.jd_item_dishCountTv, "");
        }
        // The quantity turns blue while getDurationNew is under 30000.
        if (item.getDurationNew() < 30000) {
            helper.setTextColor(R.id.jd_item_dishCountTv, Color.BLUE);
        } else {
            helper.setTextColor(R.id.jd_item_dishCountTv, Color.DKGRAY);
        }
        // Highlight the desk when the table was changed
        if (!timeText.contains("转台") && !timeText.contains("换台")) {
            // The desk is highlighted only when the text contains one of the two table-change
            // words.
            helper.setBackgroundRes(R.id.jd_item_desknameTv, R.color.transparent);
        } else {
            helper.setBackgroundRes(R.id.jd_item_desknameTv, R.color.blue);
        }
        if (item.getSn() > 0) {
            helper.setText(R.id.jd_item_numberTv, String.valueOf(item.getSn()));
        } else {
            helper.setText(R.id.jd_item_numberTv, "");
        }
        // The finish button's label follows the dish's state.
        if (item.getState() == Dish.Status.LEFT) {
            helper.setText(R.id.jd_item_finishTv, "制作");
        } else if (item.getState() == Dish.Status.RIGHT) {
            helper.setText(R.id.jd_item_finishTv, "完成");
        } else if (item.getState() == Dish.Status.DONE) {
            // Done tiles return early with a silver background and the receive time and cook time,
            // so the badge and border styling below never applies to them.
            helper.setText(R.id.jd_item_finishTv, "补打");
            helper.setBackgroundRes(R.id.jd_itemly, R.color.silver);
            helper.setVisible(R.id.jd_item_dishStateTv, false);
            helper.setText(R.id.jd_item_timeTv, item.getReceiveTime() + " 用时" + item.getDoneDuration() + "分");
            return;
        }
        String fsStr = item.getFsStr();
        helper.setText(R.id.jd_item_dishStateTv, fsStr);
        // Colours the badge by the kind of dish.
        if (fsStr.equals("即")) {
            helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.green);
        } else if (fsStr.equals("叫")) {
            helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.blue);
        } else if (fsStr.equals("预")) {
            helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.colorPrimary);
        } else if (fsStr.equals("加")) {
            helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.orange);
        } else if (fsStr.equals("急")) {
            helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.red);
            // An urgent dish keeps a red border and returns before the timeout check can replace
            // it.
            helper.setBackgroundRes(R.id.jd_itemly, R.drawable.border_radius_red);
            return;
        } else if (fsStr.equals("起")) {
            helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.brown_light);
        } else if (fsStr.equals("退")) {
            helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.light_purple);
            // A refund tile turns fully purple, and a non-negative quantity changes the button to
            // a cancel label; the timeout border is skipped.
            helper.setBackgroundRes(R.id.jd_itemly, R.color.light_purple);
            if (item.getQty() >= 0) {
                helper.setText(R.id.jd_item_finishTv, "取消");
            }
            return;
        } else {
            helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.gray);
        }
        // A red border marks overdue dishes and a yellow border marks those past yellowTimeout
        // minutes. Dishes with fs 1 always get the plain border.
        if (dishMgr.isOverdue(item) && item.getFs() != 1) {
            helper.setBackgroundRes(R.id.jd_itemly, R.drawable.border_radius_red);
        } else if (item.getDuration() > yellowTimeout && item.getFs() != 1) {
            helper.setBackgroundRes(R.id.jd_itemly, R.drawable.border_radius_yellow);
        } else {
            helper.setBackgroundRes(R.id.jd_itemly, R.drawable.border_radius);
        }
    }

    /** Fills a tile of the kouw union list */
    private void bindDishDetail(BaseViewHolder helper, Dish item) {
        // Dishes with fs 1 show their desk in front of the name.
        if (item.getFs() == 1) {
            helper.setText(R.id.jd_item_dishNameTv, item.getDesk() + "- " + item.getName());
        } else {
            helper.setText(R.id.jd_item_dishNameTv, item.getName());
        }
        helper.setText(R.id.jd_item_dishCountTv, item.getQtyStr());
        helper.setText(R.id.jd_item_dishUnitTv, item.getUnit());
        // BaseViewHolder.setGone shows the view when passed true and removes it when passed false.
        // A positive quantity therefore shows name, count and unit, while zero or less hides them
        // and shows the memo and nested list.
        if (item.getQty() > 0) {
            helper.setGone(R.id.jd_item_Tv, true);
            helper.setGone(R.id.jd_item_dishNameTv, true);
            helper.setGone(R.id.jd_item_dishCountTv, true);
            helper.setGone(R.id.jd_item_dishUnitTv, true);
            if (item.getFs() == 1) {
                helper.setBackgroundRes(R.id.jd_item_Tv, R.color.blue);
                helper.setTextColor(R.id.jd_item_dishNameTv, getResources().getColor(R.color.dark_brown));
                helper.setTextColor(R.id.jd_item_dishCountTv, getResources().getColor(R.color.dark_brown));
                helper.setTextColor(R.id.jd_item_dishStockTv, getResources().getColor(R.color.md_amber_200));
            } else if (dishMgr.isOverdue(item)) {
                helper.setBackgroundRes(R.id.jd_item_Tv, R.color.red);
                helper.setTextColor(R.id.jd_item_dishNameTv, getResources().getColor(R.color.white));
                helper.setTextColor(R.id.jd_item_dishCountTv, getResources().getColor(R.color.white));
                helper.setTextColor(R.id.jd_item_dishStockTv, getResources().getColor(R.color.md_amber_200));
            } else if (dishMgr.isWarning(item)) {
                helper.setBackgroundRes(R.id.jd_item_Tv, R.color.yellow);
                helper.setTextColor(R.id.jd_item_dishNameTv, getResources().getColor(R.color.dark_blue));
                helper.setTextColor(R.id.jd_item_dishCountTv, getResources().getColor(R.color.dark_blue));
                helper.setTextColor(R.id.jd_item_dishStockTv, getResources().getColor(R.color.blue));
            } else {
                helper.setBackgroundRes(R.id.jd_item_Tv, R.color.light_gray);
                helper.setTextColor(R.id.jd_item_dishNameTv, getResources().getColor(R.color.dark_blue));
                helper.setTextColor(R.id.jd_item_dishCountTv, getResources().getColor(R.color.dark_blue));
                helper.setTextColor(R.id.jd_item_dishStockTv, getResources().getColor(R.color.blue));
            }
            helper.setGone(R.id.jd_item_dishMemoTv, false);
            helper.setGone(R.id.recycler_view_kouw, true);
        } else {
            helper.setGone(R.id.jd_item_dishMemoTv, false);
            helper.setGone(R.id.jd_item_Tv, true);
            helper.setBackgroundRes(R.id.jd_item_Tv, R.color.dark_gray);
            helper.setGone(R.id.jd_item_dishNameTv, false);
            helper.setGone(R.id.jd_item_dishCountTv, false);
            helper.setGone(R.id.jd_item_dishUnitTv, false);
            helper.setGone(R.id.recycler_view_kouw, false);
            helper.setTextColor(R.id.jd_item_dishNameTv, getResources().getColor(R.color.silver));
        }
        // Only for this app key, the stock text is shown alongside the name.
        if (KdsCenter.appKey.equals("2022")) {
            helper.setGone(R.id.jd_item_dishStockTv, true);
            helper.setGone(R.id.jd_item_dishNameTv, true);
            helper.setText(R.id.jd_item_dishStockTv, item.getStockStr());
        }
        String fsStr = item.getFsStr();
        // qty2 holds the called quantity as text; an empty or unparsable value counts as no call.
        float calledQty = KdsCenter.parseFloatOrZero(item.getQty2());
        helper.setText(R.id.jd_item_dishStateTv, fsStr);
        // For dishes other than "预" or "自", the badge appears only when part of the dish was
        // called, for example quantity 5 with 2 called shows "叫x2". Otherwise it is hidden.
        if (!fsStr.equals("预") && !fsStr.equals("自")) {
            // Show the called quantity when only part of the dish was called
            if (calledQty > 0 && calledQty != item.getQty().floatValue()) {
                helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.blue);
                helper.setTextColor(R.id.jd_item_dishStateTv, Color.WHITE);
                helper.setGone(R.id.jd_item_dishStateTv, true);
                helper.setText(R.id.jd_item_dishStateTv, "叫x" + item.getQty2());
                return;
            }
            helper.setGone(R.id.jd_item_dishStateTv, false);
            return;
        }
        helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.colorPrimary);
        helper.setTextColor(R.id.jd_item_dishStateTv, Color.WHITE);
        helper.setGone(R.id.jd_item_dishStateTv, true);
    }

    /** Move finished dish to "done" and push to printer queue */
    private void completeDish(Dish dish) {
        // Picks at most one ticket. A dish with fs 9 prints an over-dish ticket when the manager
        // prints everything, or when printing is on and the quantity is negative. Any other dish
        // prints a done ticket only when donePrint is set.
        if (donePrint && dish.getFs() != 9) {
            KdsUtils.printDishTicket(this, KdsUtils.PRINT_DONE, dish);
        } else if (dish.getFs() == 9 && dishMgr.isAllPrint()) {
            KdsUtils.printDishTicket(this, KdsUtils.PRINT_OVER_DISH, dish);
        } else if (dish.getFs() == 9 && dishMgr.isPrintEnabled() && dish.getQty() < 0) {
            KdsUtils.printDishTicket(this, KdsUtils.PRINT_OVER_DISH, dish);
        }
        // The manager marks the dish finished before it is queued for printing.
        dishMgr.finishDish(dish);
        KdsUtils.printAndQueueDish(dish);
    }

    /**
     * Reprints the receipt of the finished dish at that position when its finish button is tapped.
     */
    private void onLeftItemClick(BaseQuickAdapter adapter, View view, int position) {
        Dish dish = dishMgr.getDoneDish(position);
        int vid = view.getId();
        if (vid == R.id.jd_item_finishTv) {
            KdsUtils.printDishTicket(KdsDumplingsActivity.this, KdsUtils.PRINT_RECEIPT, dish);
        }
    }

    /**
     * Finishes one dish, rebuilds all lists and counters, and confirms the desk, name and quantity
     * in a toast.
     */
    public void finishSingleDish(Dish dish) {
        completeDish(dish);
        dishMgr.rebuildDoneView();
        dishMgr.getSortedDishes();
        dishMgr.buildDisplayList();
        refreshCounters(Dish.Status.LEFT);
        refreshCounters(Dish.Status.RIGHT);
        refreshCounters(Dish.Status.DONE);
        Toasty.success(this, "[" + dish.getDesk() + "] " + dish.getName() + " x " + dish.getQtyUnit(), Toast.LENGTH_SHORT, true).show();
    }

    public final void onLeftTextClick(View view) {
        leftSwitch.performClick();
    }

    /**
     * rightLayoutManager is created by applyPotSize in simple mode.
     */
    private void onRightPrev(View view) {
        rightLayoutManager.prePage();
    }

    /**
     * Moves a waiting dish into production. Dishes with fs 9 only print an over-dish ticket under
     * the same rules as completeDish. Any other dish must already have a pot number in qty2, and
     * its quantity and orders are added to that pot. A missing or unknown pot shows a toast and
     * returns before the manager is told, so the dish stays waiting.
     */
    public final void assignToPot(Dish dish) {
        if (dishMgr.isAllPrint() && dish.getFs() == 9) {
            dish.setBz(dish.getBz());
            KdsUtils.printDishTicket(KdsDumplingsActivity.this, KdsUtils.PRINT_OVER_DISH, dish);
        } else if (dishMgr.isPrintEnabled() && dish.getFs() == 9 && dish.getQty() < 0) {
            dish.setBz(dish.getBz());
            KdsUtils.printDishTicket(KdsDumplingsActivity.this, KdsUtils.PRINT_OVER_DISH, dish);
        } else {
            if (dish.getQty2().equals("")) {
                Toasty.info(KdsDumplingsActivity.this, "没有空闲锅！", Toast.LENGTH_SHORT, true).show();
                return;
            }
            Dish pot = findPot(dish.getQty2());
            if (pot == null) {
                Toasty.info(KdsDumplingsActivity.this, "锅号错误！" + dish.getQty2(), Toast.LENGTH_SHORT, true).show();
                return;
            }

            pot.setName(dish.getName());
            pot.setUnit(dish.getUnit());
            // A merged dish adds each order separately, so the pot's union keeps every order and
            // its own quantity.
            if (dish.getUnionItemSize() > 0) {
                for (Dish item : dish.getUnions()) {
                    pot.setQty(pot.getQty() + item.getQty());
                    pot.addUnionItem(item, item.getQty());
                }
            } else {
                pot.setQty(pot.getQty() + dish.getQty());
                pot.addUnionItem(dish, dish.getQty());
            }
            // Restarts the pot's timer whenever a dish is added.
            pot.setDuration(0);
            // Cook tickets are printed only for orders that were still waiting, so orders already
            // in production are not printed again.
            if (doingPrint) {
                if (dish.getUnionItemSize() > 0) {
                    for (Dish item : dish.getUnions()) {
                        if (item.getState() == Dish.Status.LEFT)
                            KdsUtils.printDishTicket(KdsDumplingsActivity.this, KdsUtils.PRINT_COOK, item);
                    }
                } else {
                    KdsUtils.printDishTicket(KdsDumplingsActivity.this, KdsUtils.PRINT_COOK, dish);
                }
            }

        }
        // The manager moves the dish on only after its pot and tickets are handled.
        dishMgr.completeDish(dish);
        if (dish.getFs() == 9) {
            KdsUtils.printAndQueueDish(dish);
        }
    }

    /**
     * The left page buttons move whichever list the switch is showing.
     */
    private void onLeftPrev(View view) {
        if (leftSwitch.isChecked())
            overLayoutManager.prePage();
        else
            leftLayoutManager.prePage();
    }

    public final void onRightNext(View view) {
        rightLayoutManager.nextPage();
    }

    private void onLeftNext(View view) {
        if (leftSwitch.isChecked())
            overLayoutManager.nextPage();
        else
            leftLayoutManager.nextPage();
    }

    /**
     * Opens a menu anchored to the switch button; its action toggles the kouw list.
     */
    private void onSwitchRight(View view) {
        KdsUtils.showPowerMenu(KdsDumplingsActivity.this, findViewById(R.id.bt_switch_right), new KouwToggleListener(this));
    }


    /**
     * Saves the pots as JSON in potList.json. Every pot's unions are cleared first, so the saved
     * file holds pot numbers, reservations and contents without the order objects.
     */
    public void savePotList() {
        Gson gson = new Gson();
        for (Dish dish : potList) {
            dish.getUnions();
            dish.clearUnion();
        }
        String fileName = "potList.json";
        KdsCenter.writeInternalFile(fileName, gson.toJson(potList));
    }

    /**
     * Restores the pots from potList.json, rebuilding each pot's unions with recoverUnions. A file
     * that fails to parse is reported to Sentry along with its raw text.
     */
    public void loadPotList() {
        Gson gson = new Gson();
        String fileName = "potList.json";
        String jsonStr = KdsCenter.readInternalFile(fileName);
        if (!jsonStr.equals("")) {
            try {
                Type type = new TypeToken<ArrayList<Dish>>() {
                }.getType();
                ArrayList<Dish> list = gson.fromJson(jsonStr, type);
                potList.clear();
                for (Dish dish : list) {
                    dish.recoverUnions();
                    potList.add(dish);
                }
            } catch (Exception e) {
                Sentry.setExtra("potList", jsonStr);
                Sentry.captureException(e);
            }

        }
        // A list with fewer than nine pots, including an empty or missing file, is replaced by
        // twelve free pots numbered "1" to "12", each with sn -1 and an empty expt.
        if (potList.size() < 9) {
            potList.clear();
            for (int i = 0; i < 12; i++) {
                Dish itm = new Dish();
                itm.setCate(String.valueOf(i + 1));
                itm.setSn(-1);
                itm.setExpt("");
                potList.add(itm);
            }
        }
    }

    /**
     * Draws a pot tile: the button shows the pot number, the timer appears only while the pot
     * holds a dish, and the desk line shows the joined orders.
     */
    public class RightAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {
        public RightAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, Dish item) {
            helper.addOnClickListener(R.id.jd_item_finishTv);
            helper.addOnLongClickListener(R.id.jd_item_finishTv);
            helper.addOnLongClickListener(R.id.jd_item_dishStateTv);

            bindDishTile(helper, item, 2);
            if (item.getName().equals("")) {
                helper.setGone(R.id.jd_item_timeTv, false);
            } else {
                helper.setGone(R.id.jd_item_timeTv, true);
                helper.setText(R.id.jd_item_timeTv, item.getDuration2());
            }

            helper.setText(R.id.jd_item_finishTv, item.getCate());
            // A light gray background marks a pot that is usable and falls within the first
            // itemsPerPage positions; all others are silver.
            if (item.getExpt().equals("") && helper.getLayoutPosition() < itemsPerPage) {
                helper.setBackgroundRes(R.id.jd_itemly, R.color.light_gray);
            } else {
                helper.setBackgroundRes(R.id.jd_itemly, R.color.silver);
            }

            helper.setText(R.id.jd_item_desknameTv, item.getUnionItemStr());
            helper.setTextColor(R.id.jd_item_numberTv, Color.GRAY);
        }
    }

    /**
     * Draws a waiting dish and enlarges the state field to show its assigned pot number.
     */
    public class LeftAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {
        public LeftAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, Dish item) {
            helper.addOnClickListener(R.id.jd_item_finishTv);
            helper.addOnLongClickListener(R.id.jd_item_finishTv);
            helper.addOnClickListener(R.id.jd_item_dishNameTv);
            bindDishTile(helper, item, 1);
            TextView stateView = (TextView) helper.getView(R.id.jd_item_dishStateTv);
            stateView.setTextSize(28);
            helper.setText(R.id.jd_item_dishStateTv, item.getQty2());
            helper.setTextColor(R.id.jd_item_numberTv, Color.GRAY);
        }
    }

    /**
     * Draws production tiles and shrinks the text as more tiles share a page.
     */
    public class DishAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {
        public DishAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, Dish item) {
            helper.addOnClickListener(R.id.jd_item_finishTv);
            helper.addOnLongClickListener(R.id.jd_item_finishTv);
            helper.addOnLongClickListener(R.id.jd_item_dishStateTv);

            bindDishTile(helper, item, 2);
            helper.setBackgroundRes(R.id.jd_item_desknameTv, R.color.light_blue);
            // Text sizes shrink as more tiles share the page
            int itemDecDeskName = (itemsPerPage >> 1);
            int deskCodeLen = 0;
            if (item.getUnionItemSize() > 1) {
                itemDecDeskName += item.getUnionItemSize() * 2;
                deskCodeLen = 38 - itemDecDeskName;
            } else {
                deskCodeLen = item.getDesk().length() >= 4 ? 30 - itemDecDeskName : 38 - itemDecDeskName;
            }
            ((TextView) helper.getView(R.id.jd_item_desknameTv)).setTextSize(KdsCenter.scaleToScreen(deskCodeLen));
            deskCodeLen = 43 - itemsPerPage;
            ((TextView) helper.getView(R.id.jd_item_dishNameTv)).setTextSize(KdsCenter.scaleToScreen(deskCodeLen));

            deskCodeLen = 29 - itemsPerPage;
            ((TextView) helper.getView(R.id.jd_item_timeTv)).setTextSize(KdsCenter.scaleToScreen(deskCodeLen));
        }
    }

    /**
     * Draws a kouw group, with fonts reduced by itemsPerPage; with 12 tiles the name is 48 and the
     * count and unit are 38 before scaling.
     */
    public class KouwUnionAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {
        public KouwUnionAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, Dish item) {
            bindDishDetail(helper, item);

            ((TextView) helper.getView(R.id.jd_item_dishNameTv)).setTextSize(KdsCenter.scaleToScreen(60 - itemsPerPage));
            ((TextView) helper.getView(R.id.jd_item_dishCountTv)).setTextSize(KdsCenter.scaleToScreen(50 - itemsPerPage));
            ((TextView) helper.getView(R.id.jd_item_dishUnitTv)).setTextSize(KdsCenter.scaleToScreen(50 - itemsPerPage));
        }
    }

    /**
     * Draws a finished dish; only its finish button takes taps, which reprint the receipt.
     */
    public class OverAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {
        public OverAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, Dish item) {
            helper.addOnClickListener(R.id.jd_item_finishTv);
            bindDishTile(helper, item, 3);
        }
    }
}
