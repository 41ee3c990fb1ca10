/*
 * Runs a kitchen stock screen that pages pending foods in a grid and lets staff serve them. A tap
 * serves an item at once or opens a number pad, and the chosen quantity is then printed and
 * queued. A one-second RxJava timer does the first layout at tick 3, refills the food list from
 * the catalogue when it is empty, and auto-pages the dish grid every 15 seconds. Layout width,
 * left and right view choices, item size and the speak and message toggles persist in shared
 * preferences. updateLayout rebuilds the paging layout managers, whose page listeners keep the
 * page fields and the bottom counter current. Taps go through loadUnionDishes, which fills
 * selectedDishes, before NumButtonClick serves them.
 */
package com.jaltavio.kds2;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.DishCheck;
import com.jaltavio.rest.XjkData;
import com.jaltavio.util.ConstraintBuilder;
import com.jaltavio.util.KdsCenter;
import com.jaltavio.util.TtsManager;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.gcssloop.widget.PagerGridLayoutManager;
import com.gcssloop.widget.PagerGridSnapHelper;
import com.skydoves.powerspinner.OnSpinnerItemSelectedListener;
import com.skydoves.powerspinner.PowerSpinnerView;

import es.dmoral.toasty.Toasty;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class KdsStockTvActivity extends BaseActivity {

    /**
     * Log tag; getTag reads this same static field, so reassigning TAG also changes what getTag
     * returns.
     */
    public static String TAG = "KdsDishTvActivity";
    public static String getTag() { return TAG; }

    public TextView bottomText;

    /**
     * Replaced each time updateLayout runs and null until the first run, which is why the pager
     * buttons and onDestroy check for null before using them.
     */
    public PagerGridLayoutManager dishLayoutManager;
    public PagerGridLayoutManager billLayoutManager;
    public PagerGridLayoutManager foodLayoutManager;

    /**
     * Disposed in onDestroy when it is set.
     */
    public Disposable delayDisposable = null;

    /**
     * Column count of the dish and food grids. updateLayout derives it from baseColumns and the
     * union pad width, and a value of zero or less hides the whole left side.
     */
    public int deskCount = 5;

    public RecyclerView dishRecycler, billRecycler, unionRecycler, foodRecycler;
    public RecyclerView itemsRecycler;
    public BaseQuickAdapter dishAdapter;
    public BaseQuickAdapter foodAdapter;

    /**
     * Page counts and zero-based current pages. The page listeners write them; updateBottomText
     * and the timer read them.
     */
    public int dishPageCount, dishPage = 0;
    public int foodPageCount, foodPage = 0;
    public int billPageCount, billPage = 0;

    public ImageView speakImage;
    public ImageView msgImage;

    public PowerSpinnerView viewTypeSpinner;
    public PowerSpinnerView itemSizeSpinner;

    /**
     * Dishes that the next NumButtonClick serves, in list order; loadUnionDishes clears and
     * refills it on every selection.
     */
    public final ArrayList<Dish> selectedDishes = new ArrayList<Dish>();
    /**
     * Shared list that backs foodAdapter. The timer clears and refills this same list object, so
     * the adapter always sees its changes.
     */
    public final List<Dish> foods = DishMgr.getInstance().getPendingDishes();

    // 项目右列表
    public RelativeLayout itemsLayout;
    public RelativeLayout billItemsLayout;
    public RelativeLayout numPadLayout;
    /**
     * Offset added to every number pad label, moved in steps of ten by B11 and B12; with numBase
     * 10, B3 means 13.
     */
    public float numBase = 0;
    /**
     * Full quantity of the dish the pad was opened for; it caps how far B12 can page up and which
     * buttons are enabled.
     */
    public float selectedQty = 0;
    public ConstraintLayout billRootLayout;
    /**
     * Rebuilt for every popup so its constraints apply to billRootLayout at the tapped item's
     * position.
     */
    public ConstraintBuilder popupHelper;
    public ProgressBar progressBar;
    public Disposable timerDisposable;
    /**
     * Popup size used only for edge checks when placing the item and number popups.
     */
    public int popupWidth = 360;
    public int popupHeight = 300;

    // 当前编辑的菜品
    public Dish currentDish;
    public Dish focusDish;
    /**
     * While non-null, showItemPopup goes straight to stock editing and showNumPopup just closes
     * the panels.
     */
    public Disposable pendingDisposable = null;
    /**
     * Read once in onCreate from string preferences, with the text 99 used when a preference is
     * missing.
     */
    public int firstTimeoutSeconds;
    public int nextTimeoutSeconds;

    /**
     * Right-side view mode. Its ordinal is stored under tv_right_view_type, so reordering the
     * constants changes what saved values mean.
     */
    public enum ViewType {
        LAST, HIDE, ALL, CURR, TAKE, DONE, DESK
    }
    /**
     * Grid size chosen with the item-size spinner; pageItemCount is the first
     * PagerGridLayoutManager argument and baseColumns sets the column count in updateLayout.
     */
    public int baseColumns = 5;
    public int pageItemCount = 9;

    /**
     * Only sets the two fields, so a caller must run updateLayout to apply them. An index outside
     * 0–2 keeps the previous values; index 2 gives 6 columns and 10.
     */
    private void applyItemSize(int spinnerIndex) {
        // 0 小, 1 中, 2 大
        if (spinnerIndex == 0) {
            baseColumns = 4;
            pageItemCount = 8;
        } else if (spinnerIndex == 1) {
            baseColumns = 5;
            pageItemCount = 9;
        } else if (spinnerIndex == 2) {
            baseColumns = 6;
            pageItemCount = 10;
        }
    }

    /**
     * Left-side view. LAST and HIDE act only as commands to setLeftViewType; DESK, BILL and FOOD
     * are the values it saves under tv_left_view_type.
     */
    public enum LeftViewType {
        LAST, HIDE, DESK, BILL, FOOD
    }

    /**
     * Both start as LAST so the first setViewType or setLeftViewType call loads the saved choice.
     */
    public ViewType viewType = ViewType.LAST;
    public LeftViewType leftViewType = LeftViewType.LAST;

    /**
     * Shows the total and a 1-based page number; foodPage 0 of 3 pages reads 页数：1/3. BILL uses the
     * refund dishes and bill paging, and every other view, DESK included, shows the food list
     * counts. The dish page listeners also trigger it, but dish pages never appear in this text.
     */
    private void updateBottomText() {
        String s ;
        if (leftViewType == LeftViewType.BILL) {
            s  = "总数：" + dishMgr.getRefundDishes().size();
            s += "       页数：" + (billPage + 1) + "/" + billPageCount;
        } else {
            s  = "总数：" + foods.size();
            s += "       页数：" + (foodPage + 1) + "/" + foodPageCount;
        }
        TextView text2 = (TextView) findViewById(R.id.bottom_desk2_text);
        text2.setText(s);
    }

    /**
     * Binds foods to a FoodsAdapter. A single tap serves or opens the pad, a long tap opens the
     * item popup, and touching the list closes any open panel.
     */
    private void setupFoodList() {
        foodAdapter = new FoodsAdapter(R.layout.kd_stocktv_item, foods);
        foodAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The disable_done preference blocks serving by tap; long taps still open the item
                // popup.
                if (prefs.getBoolean("disable_done", false)) return;
                Dish dish = foods.get(position);
                // A quantity of exactly 1 skips the pad: the dish, or its open union children, is
                // selected and NumButtonClick(null) serves one portion.
                if (dish.getQty() == 1) {
                    loadUnionDishes(dish, null);
                    NumButtonClick(null);
                } else {
                    // Other quantities open the pad; showNumPopup only closes the panels when the
                    // quantity is zero or less.
                    showNumPopup(view, dish);
                }
            }
        });
        foodAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                Dish dish = foods.get(position);
                // The return value tells the list whether the long press was consumed; it is false
                // when the popup falls back to stock editing.
                return showItemPopup(view, dish, null);
            }
        });
        foodRecycler.setAdapter(foodAdapter);

        // Returning false lets the RecyclerView still scroll and deliver clicks after the panels
        // are hidden.
        foodRecycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v instanceof RecyclerView) {
                    hidePanels();
                }
                return false;
            }
        });

    }

    /**
     * Sets the union pad width and the left grid columns, saves the pad column count, builds new
     * paging managers for the dish and food grids, and then restores the saved left view. reset
     * forces 0 pad columns. lr cycles the count 0→1→2→3→4→0. Otherwise auto_right turns a hidden
     * pad (0) into 1 column.
     */
    private void updateLayout(boolean lr, boolean reset) {
        int newcols = prefs.getInt("tv_show_food", 0);
        boolean hidefoods = prefs.getBoolean("auto_right", false);

        RelativeLayout unionLayout = (RelativeLayout) findViewById(R.id.layout_right_pad);
        ViewGroup.LayoutParams unionParams = unionLayout.getLayoutParams();

        if (reset) {
            newcols = 0;
        } else if (lr) {
            // At 4 the count wraps to 0, which hides the pad.
            newcols = (newcols < 4) ? newcols + 1 : 0;
        } else if (hidefoods && newcols == 0) {
            newcols = 1;
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("tv_show_food", newcols);
        editor.apply();

        if (newcols > 0) {
            // 固定 70px，加上每列 (屏宽 - 70) / 4
            int newWidth = 70 + (KdsCenter.screenWidth - 70) / 4 * newcols;
            // 70 pixels plus a quarter of the remaining width per column, with the division done
            // before the multiply; a screen 1990 wide with 2 columns gives 70 + 480 × 2 = 1030.
            unionParams.width = newWidth;
            unionLayout.setLayoutParams(unionParams);
            // The union pad grid uses 9 as its first argument and one column per pad column.
            unionRecycler.setLayoutManager(
                    new PagerGridLayoutManager(9, newcols, PagerGridLayoutManager.HORIZONTAL));
            unionLayout.setVisibility(View.VISIBLE);
            // Wider pads leave fewer grid columns. With baseColumns 5 and 1 pad column, 3 × 5 / 4
            // + 1 = 4; with 4 pad columns the result is 1.
            deskCount = (4 - newcols) * baseColumns / 4 + 1;
        } else {
            // 隐藏连带菜单，恢复主列
            unionLayout.setVisibility(View.GONE);
            deskCount = baseColumns;
        }
        // Both grids get managers of the same size, so the dish and food views page alike; each
        // listener writes only its own page fields.
        if (deskCount > 0) {
            dishLayoutManager = new PagerGridLayoutManager(
                    pageItemCount, deskCount, PagerGridLayoutManager.HORIZONTAL);
            dishRecycler.setLayoutManager(dishLayoutManager);
            dishLayoutManager.setPageListener(new PagerGridLayoutManager.PageListener() {
                @Override
                public void onPageSelect(int pageIndex)
                {
                    dishPage = pageIndex;
                    updateBottomText();
                }
                @Override
                public void onPageSizeChanged(int totalPage)
                {
                    dishPageCount = totalPage;
                    updateBottomText();
                }
            });

            foodLayoutManager = new PagerGridLayoutManager(
                    pageItemCount, deskCount, PagerGridLayoutManager.HORIZONTAL);
            foodLayoutManager.setPageListener(new PagerGridLayoutManager.PageListener() {
                @Override
                public void onPageSelect(int pageIndex)
                {
                    foodPage = pageIndex;
                    updateBottomText();
                }
                @Override
                public void onPageSizeChanged(int totalPage)
                {
                    foodPageCount = totalPage;
                    updateBottomText();
                }
            });
            foodRecycler.setLayoutManager(foodLayoutManager);

            // Re-applies the saved left view so that visibility matches the new layout.
            setLeftViewType(LeftViewType.LAST);
        } else {
            setLeftViewType(LeftViewType.HIDE);
        }

    }

    /**
     * Builds the screen: it reads timeouts and the device name, finds views, wires buttons and
     * spinners, applies the saved item size and starts the one-second timer. The dish and food
     * grids get their layout managers only when updateLayout first runs, at timer tick 3 or on an
     * item-size change.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle item) {
        // 设置应用程序主题，必须在 super.onCreate() 之前调用
        setTheme(R.style.AppTheme_NoActionBar);

        super.onCreate(item);
        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_kds_stocktv);

        // Parsed once here; later changes to these preferences take effect only on the next
        // create.
        firstTimeoutSeconds = KdsCenter.parseIntOrZero(
                prefs.getString("timeout_deskdish_first", "99"));
        nextTimeoutSeconds = KdsCenter.parseIntOrZero(
                prefs.getString("timeout_deskdish_next", "99"));

        String devicename = prefs.getString("device_name", "");
        TextView text = (TextView) findViewById(R.id.title_text);
        text.setText("档口：" + devicename);

        bottomText = (TextView) findViewById(R.id.bottom_text);

        rootView = findViewById(R.id.cl_kdsbilltv);
        // Auto-print is turned on in the shared manager, and the done view is rebuilt before any
        // list attaches.
        dishMgr.setAutoPrint(true);
        dishMgr.rebuildDoneView();

        billRootLayout = (ConstraintLayout) findViewById(R.id.cl_kdsbilltv);

        com.gcssloop.widget.PagerConfig.setShowLog(false);

        dishRecycler = (RecyclerView) findViewById(R.id.recycler_view_desk);

        unionRecycler = (RecyclerView) findViewById(R.id.recycler_view_union);
        PagerGridSnapHelper unionSnap = new PagerGridSnapHelper();
        unionSnap.attachToRecyclerView(unionRecycler);

        statusText = (TextView) findViewById(R.id.bt_network);
        statusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When both the last status and the auth code are empty there is nothing to show;
                // otherwise both appear in one long error toast, joined by |.
                if (lastStatus.equals("") && KdsCenter.authCode.equals(""))
                {
                    return;
                }
                Toasty.error(KdsStockTvActivity.this, lastStatus +
                                "|" + KdsCenter.authCode,
                        Toast.LENGTH_LONG, true)
                        .show();
            }
        });

        foodRecycler = (RecyclerView) findViewById(R.id.recycler_view_foods);
        PagerGridSnapHelper foodsSnap = new PagerGridSnapHelper();
        foodsSnap.attachToRecyclerView(foodRecycler);
        // foodRecycler must be found before setupFoodList attaches the adapter and touch listener
        // to it.
        setupFoodList();
        // 结账单
        billRecycler = (RecyclerView) findViewById(R.id.recycler_view_bill);

        billItemsLayout = (RelativeLayout) findViewById(R.id.layout_billitems);
        // Set to INVISIBLE here; hidePanels below then makes it GONE.
        billItemsLayout.setVisibility(View.INVISIBLE);

        RecyclerView itemsRecyclerView = (RecyclerView) findViewById(R.id.recycler_view_items);

        itemsLayout = (RelativeLayout) findViewById(R.id.layout_items);

        numPadLayout = (RelativeLayout) findViewById(R.id.layout_num);

        // Runs after the pad, items and bill-items layouts are found, because hidePanels uses all
        // three.
        hidePanels();

        findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.title_items_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setViewType(ViewType.ALL);
            }
        });

        findViewById(R.id.title_items_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setViewType(ViewType.CURR);
            }
        });

        findViewById(R.id.title_items_takeout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setViewType(ViewType.TAKE);
            }
        });

        findViewById(R.id.title_items_over).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setViewType(ViewType.DONE);
            }
        });

        findViewById(R.id.title_items_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing from DONE goes back to the saved right view, and updateLayout with reset
                // hides the union pad and rebuilds the grids.
                if (viewType == ViewType.DONE) setViewType(ViewType.LAST);
                updateLayout(false, true);
            }
        });

        findViewById(R.id.bottom_desk1_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the bill view the bill manager pages when it exists; otherwise, and in every
                // other view, the food grid pages.
                if (leftViewType == LeftViewType.BILL) {
                    if (billLayoutManager != null) { billLayoutManager.prePage(); return; }
                }
                if (foodLayoutManager != null) foodLayoutManager.prePage();
            }
        });

        findViewById(R.id.bottom_desk3_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (leftViewType == LeftViewType.BILL) {
                    if (billLayoutManager != null) { billLayoutManager.nextPage(); return; }
                }
                if (foodLayoutManager != null) foodLayoutManager.nextPage();
            }
        });

        speakImage = (ImageView) findViewById(R.id.title_img_speak);
        msgImage = (ImageView) findViewById(R.id.title_img_msgdlg);
        if (prefs.getBoolean("speak", true)) {
            speakImage.setImageResource(R.drawable.icon_48_speak);
        } else {
            speakImage.setImageResource(R.drawable.icon_48_speak_grey);
        }
        if (prefs.getBoolean("msgdlg", true)) {
            msgImage.setImageResource(R.drawable.icon_48_msgdlg);
        } else {
            msgImage.setImageResource(R.drawable.icon_48_msgdlg_grey);
        }
        msgImage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                SharedPreferences.Editor editor = prefs.edit();
                // Flips the stored flag and reads it back to pick the icon; apply() updates the
                // in-memory preferences at once, so the read sees the new value.
                editor.putBoolean("msgdlg", !prefs.getBoolean("msgdlg", true));
                editor.apply();
                if (prefs.getBoolean("msgdlg", true)) {
                    msgImage.setImageResource(R.drawable.icon_48_msgdlg);
                } else {
                    msgImage.setImageResource(R.drawable.icon_48_msgdlg_grey);
                }
            }
        });
        speakImage.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("speak", !prefs.getBoolean("speak", true));
                editor.apply();
                if (prefs.getBoolean("speak", true)) {
                    speakImage.setImageResource(R.drawable.icon_48_speak);
                } else {
                    speakImage.setImageResource(R.drawable.icon_48_speak_grey);
                }
            }
        });

        findViewById(R.id.title_items_delay).setOnClickListener(v -> showDelayDialog(v));

        viewTypeSpinner = (PowerSpinnerView) findViewById(R.id.spinner_select_view_type);
        viewTypeSpinner.setOnSpinnerItemSelectedListener(new OnSpinnerItemSelectedListener<String>() {
            @Override
            public void onItemSelected(int oldIndex, @Nullable String oldItem, int newIndex, String newItem) {
                // Indexes 0, 1 and 2 map to DESK, BILL and FOOD, the same indexes setLeftViewType
                // selects; reselecting the same index does nothing.
                if (oldIndex == newIndex) return;

                if (newIndex == 0) {
                    setLeftViewType(LeftViewType.DESK);
                } else if (newIndex == 1) {
                    setLeftViewType(LeftViewType.BILL);
                } else if (newIndex == 2) {
                    setLeftViewType(LeftViewType.FOOD);
                }
            }
        });
        itemSizeSpinner = (PowerSpinnerView) findViewById(R.id.spinner_select_item_size);
        // Default 1 is medium. It is applied before the listener below is attached, so this first
        // selection neither saves nor relayouts.
        int sizeIndex = prefs.getInt("tv_left_item_size", 1); // 0 小, 1 中, 2 大
        applyItemSize(sizeIndex);
        itemSizeSpinner.selectItemByIndex(sizeIndex);
        itemSizeSpinner.setOnSpinnerItemSelectedListener((OnSpinnerItemSelectedListener<String>) (oldIndex, oldItem, newIndex, newItem) -> {
            if (oldIndex == newIndex) return;
            applyItemSize(newIndex);
            SharedPreferences.Editor se = prefs.edit();
            se.putInt("tv_left_item_size", newIndex);
            se.apply();
            // reset true hides the union pad and rebuilds both grids at the new size.
            updateLayout(false, true);
        });

        new SimpleDateFormat("MM月dd日  HH时mm分").format(new Date(
                System.currentTimeMillis()));

        // Greets only on a fresh start with no saved state and only when voice output is counted
        // above zero.
        if (voiceOutCount > 0 && item == null ) {
            TtsManager.getInstance().speak("欢迎使用厨房显示屏", "1", 1, null);
        }

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Emits ticks 0, 1, 2… once a second on the main thread, so onNext may touch views; the
        // Disposable from onSubscribe is disposed in onDestroy.
        Observable.interval(0, 1, TimeUnit.SECONDS) // 每秒触发一次
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
            .subscribe(new Observer<Long>() {

                @Override
                public void onSubscribe(Disposable d) {
                    timerDisposable = d;
                }

                // 列表为空时从菜品资料加载
                void setupFoodsData() {
                    // Clears the list, then adds one Dish per catalogue food built from its name,
                    // unit and delay; a null catalogue leaves the list empty.
                    foods.clear();
                    ArrayList<XjkData.Food> foodList = DishMgr.foodList;
                    if (foodList == null) return;
                    for (XjkData.Food food : foodList) {
                        foods.add(new Dish(
                                "", food.getName(), 0.0F, food.getUnit(), food.getDelay()));
                    }
                }

                @Override
                public void onNext(Long seconds) {
                    // Runs once, about three seconds in. setLeftViewType(FOOD) saves FOOD first,
                    // so the LAST restore inside updateLayout keeps the food view.
                    if (seconds == 3) {
                        setLeftViewType(LeftViewType.FOOD);
                        updateLayout(false, true);
                    }
                    // Checked on every tick, so a catalogue that arrives late still fills the
                    // list.
                    if (foods.size() == 0) {
                        setupFoodsData();
                    }
                    // Only the dish grid auto-pages, on a 15-second cycle. At tick 29, 29 % 15 + 1
                    // = 15 fills the bar and the countdown shows 0; at tick 30 the grid moves one
                    // page, or wraps back to page 0 from the last page.
                    if (dishPageCount > 1) {
                        int step = 1;
                        int wait = 15;
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress((int) (seconds % wait + step));
                        ((TextView) findViewById(R.id.progress_text)).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.progress_text)).setText(
                                "" + (wait - (int) (seconds % wait + step)));
                        // seconds > 1 stops a page turn at tick 0, where 0 % 15 is also 0.
                        if (seconds > 1 && seconds % wait == 0) {
                            if (dishPage < dishPageCount - 1) {
                                dishLayoutManager.nextPage();
                            } else {
                                dishLayoutManager.scrollToPage(0);
                            }
                        }
                    } else {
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

    /**
     * Stops the timer so ticks no longer touch views after destroy, and detaches the page
     * listeners from any managers built so far.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (delayDisposable != null) delayDisposable.dispose();
        if (timerDisposable != null) timerDisposable.dispose();
        if (foodLayoutManager != null) foodLayoutManager.setPageListener(null);
        if (dishLayoutManager != null) dishLayoutManager.setPageListener(null);
        if (billLayoutManager != null) billLayoutManager.setPageListener(null);
    }

    /**
     * A scanned dish is served in full without going through the selection or the pad, and then
     * both the done view and the right view refresh.
     */
    @Override
    public void onDishScanned(Dish dish) {
        confirmDish(dish);
        dishMgr.rebuildDoneView();
        setViewType(ViewType.LAST);
    }

    @Override
    public void onDishChanged(Dish dish) {
    }

    @Override
    public void onStaffScanned(XjkData.Staff staff) {
    }

    /**
     * Closes the number pad, item popup and bill item panel; hidePanels uses all three views, so
     * each must already be found.
     */
    private void hidePanels() {
        numPadLayout.setVisibility(View.GONE);
        itemsLayout.setVisibility(View.GONE);
        billItemsLayout.setVisibility(View.GONE);
    }

    /**
     * Finishes the dish in full. A non-refund dish prints a done ticket only when donePrint is
     * set. A refund (fs 9) prints an over ticket when all-print is on, or when printing is enabled
     * and the quantity is negative.
     */
    private void confirmDish(Dish dish) {
        // The dish is finished in the manager before any ticket prints.
        dishMgr.finishDish(dish);
        if (donePrint && dish.getFs() != 9) {
            KdsUtils.printDishTicket(KdsStockTvActivity.this, KdsUtils.PRINT_DONE, dish);
        } else if (dish.getFs() == 9 && dishMgr.isAllPrint()) {
            KdsUtils.printDishTicket(KdsStockTvActivity.this, KdsUtils.PRINT_OVER_DISH, dish);
        } else if (dish.getFs() == 9 && dishMgr.isPrintEnabled() &&
                dish.getQty() < 0) {
            KdsUtils.printDishTicket(KdsStockTvActivity.this, KdsUtils.PRINT_OVER_DISH, dish);
        }
        // Runs for every dish, whichever ticket branch ran above.
        KdsUtils.printAndQueueDish(dish);
        // 报完成消息
        if (dish.getFs() != 9) {
            // Refunds (fs 9) get neither a success toast nor a stock deduction.
            Toasty.success(this, "[" + dish.getDesk() + "]  " + dish.getName()
                    + " x " + dish.getQtyUnit(), Toast.LENGTH_SHORT, true).show();
            // 同步扣减当前菜品的库存
            if (currentDish != null && currentDish.getName().equals(dish.getName())) {
                // Names must match; current stock 10 with a served quantity of 3 leaves 7.
                currentDish.setStock(currentDish.getStock() - dish.getQty());
            }
        }
    }

    /**
     * Serves only selectQty of the dish. serveQty returns the served portion, which is used for
     * the tickets, the queue and the toast, while the refund and quantity tests still read the
     * original dish. The toast shows both the served and the remaining quantity.
     */
    private void confirmPartialDish(Dish dish, float selectQty) {
        Dish spec = dishMgr.serveQty(dish, selectQty);
        if (donePrint && dish.getFs() != 9) {
            KdsUtils.printDishTicket(KdsStockTvActivity.this, KdsUtils.PRINT_DONE, spec);
        } else if (dish.getFs() == 9 && dishMgr.isAllPrint()) {
            KdsUtils.printDishTicket(KdsStockTvActivity.this, KdsUtils.PRINT_OVER_DISH, spec);
        } else if (dish.getFs() == 9 && dishMgr.isPrintEnabled() &&
                dish.getQty() < 0) {
            KdsUtils.printDishTicket(KdsStockTvActivity.this, KdsUtils.PRINT_OVER_DISH, spec);
        }
        KdsUtils.printAndQueueDish(spec);
        // 报完成消息
        if (dish.getFs() != 9) {
            Toasty.success(this, "[" + dish.getDesk() + "]  " + dish.getName() + " x " + spec.getQtyUnit() + " " + spec.getRemainQtyUnit(),
                    Toast.LENGTH_SHORT, true).show();
            // 同步扣减当前菜品的库存
            if (currentDish != null && currentDish.getName().equals(dish.getName())) {
                // Deducts selectQty rather than the dish's full quantity.
                currentDish.setStock(currentDish.getStock() - selectQty);
            }
        }
    }

    /**
     * Turns a pad press into a quantity and serves selectedDishes in order. B1–B10 mean n +
     * numBase, B11 and B12 page the pad down or up by ten without serving anything, a null view
     * means 1, and any other view uses numBase itself.
     */
    public void NumButtonClick(View v) {
        // 没有按钮时按 1 份处理
        float selectQty = 1;
        // 获取当前切换的菜品数量，对应按钮的数字
        if (v != null) {
            if (v.getId() == R.id.B1) {
                selectQty = 1 + numBase;
            } else if (v.getId() == R.id.B2) {
                selectQty = 2 + numBase;
            } else if (v.getId() == R.id.B3) {
                selectQty = 3 + numBase;
            } else if (v.getId() == R.id.B4) {
                selectQty = 4 + numBase;
            } else if (v.getId() == R.id.B5) {
                selectQty = 5 + numBase;
            } else if (v.getId() == R.id.B6) {
                selectQty = 6 + numBase;
            } else if (v.getId() == R.id.B7) {
                selectQty = 7 + numBase;
            } else if (v.getId() == R.id.B8) {
                selectQty = 8 + numBase;
            } else if (v.getId() == R.id.B9) {
                selectQty = 9 + numBase;
            } else if (v.getId() == R.id.B10) {
                selectQty = 10 + numBase;
            } else if (v.getId() == R.id.B11) {
                // Pages back only when a full page lies below; a base of 10 returns to 0.
                if (numBase >= 10) { numBase -= 10; }
                updateNumButtons(selectedQty);
                return;
            } else if (v.getId() == R.id.B12) {
                // Pages forward only when the total lies past the next page start; a total of 23
                // with base 10 moves to 20, where only B1–B3 (21–23) are enabled.
                if (selectedQty > numBase + 10) { numBase += 10; }
                updateNumButtons(selectedQty);
                return;
            } else {
                selectQty = numBase;
            }
        }

        // 数字编辑完之后，执行菜品完成逻辑
        hidePanels();

        // Quantity still to hand out. Picking 5 over dishes of 3 and 4 serves the first in full (2
        // left), splits 2 off the second, then stops.
        float remainQty = selectQty;

        for (Dish dish : selectedDishes) {
            // 退菜总是全部退
            if (dish.getFs() == 9) {
                confirmDish(dish);
                continue;
            }
            // An equal quantity serves in full and leaves 0, which ends the loop below.
            if (remainQty >= dish.getQty()) {
                // 数量足够，直接出
                remainQty -= dish.getQty();
                confirmDish(dish);
            } else {
                // 数量不足，需要拆单后再出
                confirmPartialDish(dish, remainQty);
                remainQty = 0;
            }
            if (remainQty == 0) break;
        }

        // All views are restored and the done view is rebuilt only after every selected dish has
        // been handled.
        setLeftViewType(LeftViewType.LAST);
        dishMgr.rebuildDoneView();
        setViewType(ViewType.LAST);
    }

    /**
     * Shows the held dishes in a dialog, with a DelaysCallback bound to this activity.
     */
    public final void showDelayDialog(View view) {
        DelaysDialog delaysDialog = new DelaysDialog();
        delaysDialog.setData(dishMgr.getHoldDishes(), new DelaysCallback(this));
        delaysDialog.show(getSupportFragmentManager(), "DialogFragment");
    }

    /**
     * Hides the item popup before handing the dish to stock editing.
     */
    public final void onStockButtonClick(Dish dish, View view) {
        itemsLayout.setVisibility(View.INVISIBLE);
        KdsUtils.editDishStock(this, dish);
    }

    /**
     * Fills selectedDishes. A dish with no union items selects itself. A set dish selects its
     * union children that are not fs 1 and not done or invalid; with an itemName, a child is kept
     * only when its kw equals a key parsed from the name. The key is the text before " x", or the
     * text between "[外]" and " x" when "[外]" comes first.
     */
    public void loadUnionDishes(Dish dish, String itemName) {
        selectedDishes.clear();
        String k = "";
        int k1 = -1;
        if (itemName != null) {
            int k2 = itemName.indexOf(" x");
            k1 = itemName.indexOf("[外]");
            if (k1 >= 0 && k2 > k1) {
                // "[外]" is 3 chars long, so "[外]Rice x2" gives k1 0, k2 7 and key "Rice".
                k = itemName.substring(k1 + 3, k2);
            } else if (k2 > 0) {
                k = itemName.substring(0, k2);
            }
        }
        // Kept even when no child is selected, so stock edits and deductions target the set dish
        // itself.
        currentDish = dish; // 储存主菜单
        if (dish.getUnionItemSize() > 0) {
            // 套餐主菜单，编辑子栏内的项目
            for (Dish udish : dish.getUnions()) {
                // fs 1 children never join the selection.
                if (udish.getFs() == 1) continue;
                if (udish.isDoneOrInvalid()) continue;
                if (itemName == null) {
                    selectedDishes.add(udish);
                } else if (k1 >= 0 && udish.getIsTakout() == 1) {
                    // 如果主列被选中 外卖，则筛选子列中的外卖
                    if (k.equals(udish.getKw())) selectedDishes.add(udish);
                } else {
                    // Either branch adds a child only when its kw equals the parsed key.
                    if (k.equals(udish.getKw())) selectedDishes.add(udish);
                }
            }
        } else {
            selectedDishes.add(dish);
        }
    }

    /**
     * LAST reloads the saved right view unless DESK is showing. DONE neither saves nor sets
     * viewType, so only the redraw happens. Any other value is set and saved. The food list
     * redraws in every case.
     */
    public final void setViewType(ViewType view) {
        if (view == ViewType.LAST) {
            if (viewType == ViewType.DESK) {
                // 桌台界面始终打开
            } else {
                // A missing preference gives ordinal 2, which is ALL.
                viewType = ViewType.values()[prefs.getInt("tv_right_view_type", 2)];
            }
        } else if (view == ViewType.DONE) {
            // 不保存记录
        } else {
            viewType = view;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("tv_right_view_type", viewType.ordinal());
            editor.apply();
        }
        foodAdapter.notifyDataSetChanged();
    }

    /**
     * HIDE hides every left list and the pager labels and leaves leftViewType as HIDE. LAST loads
     * the saved ordinal. DESK, BILL and FOOD are saved. The list, pager labels and spinner index
     * then follow leftViewType, and the bottom text refreshes.
     */
    public final void setLeftViewType(LeftViewType view) {
        leftViewType = view;
        if (view == LeftViewType.HIDE) {
            // 隐藏左边窗口
            dishRecycler.setVisibility(View.GONE);
            foodRecycler.setVisibility(View.GONE);
            billRecycler.setVisibility(View.GONE);
            findViewById(R.id.bottom_desk1_text).setVisibility(View.GONE);
            findViewById(R.id.bottom_desk2_text).setVisibility(View.GONE);
            findViewById(R.id.bottom_desk3_text).setVisibility(View.GONE);
        } else if (view == LeftViewType.LAST) {
            // 恢复上次左侧显示的内容
            // KdsDishTvActivity keeps its own views (TV, DELIVERY, FULL_NOTIFY) under the same key:
            // those show the default, DESK.
            int saved = prefs.getInt("tv_left_view_type", 2);
            // With ordinals LAST 0 … FOOD 4, a saved 7 is out of range and falls back to 2 (DESK).
            leftViewType = LeftViewType.values()[saved < LeftViewType.values().length ? saved : 2];
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("tv_left_view_type", leftViewType.ordinal());
            editor.apply();
        }

        if (leftViewType == LeftViewType.DESK) {
            dishRecycler.setVisibility(View.VISIBLE);
            foodRecycler.setVisibility(View.GONE);
            billRecycler.setVisibility(View.GONE);
            findViewById(R.id.bottom_desk1_text).setVisibility(View.GONE);
            findViewById(R.id.bottom_desk2_text).setVisibility(View.GONE);
            findViewById(R.id.bottom_desk3_text).setVisibility(View.GONE);
            viewTypeSpinner.selectItemByIndex(0);
        } else if (leftViewType == LeftViewType.BILL) {
            dishRecycler.setVisibility(View.GONE);
            foodRecycler.setVisibility(View.GONE);
            billRecycler.setVisibility(View.VISIBLE);
            findViewById(R.id.bottom_desk1_text).setVisibility(View.VISIBLE);
            findViewById(R.id.bottom_desk2_text).setVisibility(View.VISIBLE);
            findViewById(R.id.bottom_desk3_text).setVisibility(View.VISIBLE);
            viewTypeSpinner.selectItemByIndex(1);
        } else if (leftViewType == LeftViewType.FOOD) {
            // The food summary is rebuilt before the list is shown and redrawn.
            dishMgr.rebuildFoodSummary();
            dishRecycler.setVisibility(View.GONE);
            foodRecycler.setVisibility(View.VISIBLE);
            billRecycler.setVisibility(View.GONE);
            findViewById(R.id.bottom_desk1_text).setVisibility(View.VISIBLE);
            findViewById(R.id.bottom_desk2_text).setVisibility(View.VISIBLE);
            findViewById(R.id.bottom_desk3_text).setVisibility(View.VISIBLE);
            foodAdapter.notifyDataSetChanged();
            viewTypeSpinner.selectItemByIndex(2);
        }
        // Runs in every case, HIDE included, so the counter matches the page fields.
        updateBottomText();
    }

    /**
     * When enabled, rebuilds the done view and restores both views. Otherwise only the hold label
     * changes: 3 held dishes show 暂缓3, and none hides the label.
     */
    @Override
    public void updateDisplay(boolean isEnabled) {
        if (isEnabled) {
            dishMgr.rebuildDoneView();
            setViewType(ViewType.LAST);
            setLeftViewType(LeftViewType.LAST);
        } else if (dishMgr.getHoldDishes().size() > 0) {
            ((TextView) findViewById(R.id.title_items_delay)).setText("暂缓" + dishMgr.getHoldDishes().size());
            ((TextView) findViewById(R.id.title_items_delay)).setVisibility(View.VISIBLE);
        } else {
            ((TextView) findViewById(R.id.title_items_delay)).setVisibility(View.GONE);
        }
    }

    /**
     * Labels B1–B10 as numBase + 1 … numBase + 10 and enables only the buttons not above f. A
     * total at or past the page end enables all ten; a total at or below numBase enables none.
     */
    public void updateNumButtons(Float f) {
        selectedQty = f;
        // "##.##" drops trailing zeros, so 11.0 shows as 11 and 2.5 as 2.5.
        DecimalFormat df = new DecimalFormat("##.##");
        ((TextView) findViewById(R.id.B1)).setText(df.format(1 + numBase));
        ((TextView) findViewById(R.id.B2)).setText(df.format(2 + numBase));
        ((TextView) findViewById(R.id.B3)).setText(df.format(3 + numBase));
        ((TextView) findViewById(R.id.B4)).setText(df.format(4 + numBase));
        ((TextView) findViewById(R.id.B5)).setText(df.format(5 + numBase));
        ((TextView) findViewById(R.id.B6)).setText(df.format(6 + numBase));
        ((TextView) findViewById(R.id.B7)).setText(df.format(7 + numBase));
        ((TextView) findViewById(R.id.B8)).setText(df.format(8 + numBase));
        ((TextView) findViewById(R.id.B9)).setText(df.format(9 + numBase));
        ((TextView) findViewById(R.id.B10)).setText(df.format(10 + numBase));

        if (f >= 10 + numBase) {
            findViewById(R.id.B10).setEnabled(true);
            findViewById(R.id.B9).setEnabled(true);
            findViewById(R.id.B8).setEnabled(true);
            findViewById(R.id.B7).setEnabled(true);
            findViewById(R.id.B6).setEnabled(true);
            findViewById(R.id.B5).setEnabled(true);
            findViewById(R.id.B4).setEnabled(true);
            findViewById(R.id.B3).setEnabled(true);
            findViewById(R.id.B2).setEnabled(true);
            findViewById(R.id.B1).setEnabled(true);
        } else {
            findViewById(R.id.B10).setEnabled(false);
            findViewById(R.id.B9).setEnabled(false);
            findViewById(R.id.B8).setEnabled(false);
            findViewById(R.id.B7).setEnabled(false);
            findViewById(R.id.B6).setEnabled(false);
            findViewById(R.id.B5).setEnabled(false);
            findViewById(R.id.B4).setEnabled(false);
            findViewById(R.id.B3).setEnabled(false);
            findViewById(R.id.B2).setEnabled(false);
            findViewById(R.id.B1).setEnabled(false);
            // The cast truncates: f 3.5 with base 0 gives 3, and the fall-through then enables B3,
            // B2 and B1.
            int base = (int) (f - numBase);
            switch (base) {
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
            default:
                break;
            }
        }
    }

    /**
     * Places the item popup beside the tapped item, moving it up to fit the bottom edge and to the
     * left when the right edge would overflow. A quantity of zero or less, or a pending
     * disposable, goes straight to stock editing and returns false. Otherwise it shows the panel,
     * selects the dishes and binds the stock button.
     */
    public boolean showItemPopup(View itemView, Dish dish, String itemName)
    {
        int[] location = new int[2];
        itemView.getLocationInWindow(location);

        // Create a new Helper instance
        popupHelper = new ConstraintBuilder(billRootLayout);

        // Create a ConstraintChain
        ConstraintBuilder.ConstraintChain chain = popupHelper.startChain();
        // Screen height 1080 with the item at y 900 gives 900 + 300 > 1080, so the top margin
        // becomes 780.
        if (location[1] + popupHeight > KdsCenter.screenHeight) {
            // 总是弹出在最底部
            chain.setTopMargin(R.id.layout_items, KdsCenter.screenHeight - popupHeight);
        } else {
            chain.setTopMargin(R.id.layout_items, location[1]);
        }
        // The left placement uses location[0] - popupWidth, which can be negative for an item near
        // the left edge.
        if (location[0] + itemView.getWidth() + popupWidth > KdsCenter.screenWidth) {
            // 宽度不够时，把窗口显示在 item 左侧
            chain.setStartMargin(R.id.layout_items, location[0] - popupWidth);
        } else {
            // 把窗口显示在 item 右侧
            chain.setStartMargin(R.id.layout_items, location[0] + itemView.getWidth());
        }

        // Apply all changes to the layout
        chain.apply();

        // Layout constraints are applied before this check, so the stock path also moves the
        // popup.
        if (dish.getQty() <= 0 || pendingDisposable != null) {
            itemsLayout.setVisibility(View.INVISIBLE);
            KdsUtils.editDishStock(this, dish);
            return false;
        }
        numPadLayout.setVisibility(View.INVISIBLE);
        itemsLayout.setVisibility(View.VISIBLE);

        final TextView textView = (TextView) findViewById(R.id.title_items);
        textView.setText(dish.getName());

        loadUnionDishes(dish, itemName);

        if (dish.getQty() > 0) {
            ((TextView) findViewById(R.id.food_set_stock_button)).setText("设置 => " + dish.getStockStr());
            ((TextView) findViewById(R.id.food_set_stock_button)).setVisibility(View.VISIBLE);
        }
        // Rebound on every popup so the button edits the dish last tapped.
        findViewById(R.id.food_set_stock_button).setOnClickListener(v -> onStockButtonClick(dish, v));

        return true;
    }

    /**
     * Same placement as showItemPopup, but 10 pixels closer on the right-hand side. It resets the
     * pad to start at 1, sizes it to the dish quantity and selects the dish or its open union
     * children.
     */
    public void showNumPopup(View itemView, Dish dish)
    {
        int[] location = new int[2];
        itemView.getLocationInWindow(location);

        // Create a new Helper instance
        popupHelper = new ConstraintBuilder(billRootLayout);

        // Create a ConstraintChain
        ConstraintBuilder.ConstraintChain chain = popupHelper.startChain();
        if (location[1] + popupHeight > KdsCenter.screenHeight) {
            // 总是弹出在最底部
            chain.setTopMargin(R.id.layout_num, KdsCenter.screenHeight - popupHeight);
        } else {
            chain.setTopMargin(R.id.layout_num, location[1]);
        }
        if (location[0] + itemView.getWidth() + popupWidth > KdsCenter.screenWidth) {
            // 宽度不够时，把窗口显示在 item 左侧
            chain.setStartMargin(R.id.layout_num, location[0] - popupWidth);
        } else {
            // 把窗口显示在 item 右侧
            chain.setStartMargin(R.id.layout_num, location[0] + itemView.getWidth() - 10);
        }

        // Apply all changes to the layout
        chain.apply();

        if (dish.getQty() <= 0 || pendingDisposable != null) {
            hidePanels();
            return;
        }
        // numBase must be 0 before updateNumButtons so the labels start at 1.
        numBase = 0;
        updateNumButtons(dish.getQty());
        numPadLayout.setVisibility(View.VISIBLE);
        itemsLayout.setVisibility(View.INVISIBLE);

        // With itemName null, every open union child, or the dish itself, is selected.
        loadUnionDishes(dish, null);
    }

    // 菜品列表适配器
    public class FoodsAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {
        public FoodsAdapter(int layoutId, @Nullable List<Dish> data) {
            super(layoutId, data);
        }
        @Override
        public void convert(BaseViewHolder helper, Dish item) {
            // Row binding is done in bindFoodItem, so it can use dishMgr and the activity's
            // resources.
            bindFoodItem(helper, item);
        }
    }

    /**
     * Binds one food row. Rows with a positive quantity show name, count and unit, with the tile
     * colored by state: fs 1 blue, overdue red, warning yellow, otherwise light gray. Rows with
     * zero or less hide count and unit on a gray tile. The state badge is filled in last.
     */
    private void bindFoodItem(BaseViewHolder helper, Dish item) {
        // fs 1 rows put the desk before the name.
        if (item.getFs() == 1) {
            helper.setText(R.id.jd_item_dishNameTv,
                           item.getDesk() + "- " + item.getName());
        } else {
            helper.setText(R.id.jd_item_dishNameTv, item.getName());
        }
        helper.setText(R.id.jd_item_dishCountTv, item.getQtyStr());
        helper.setText(R.id.jd_item_dishUnitTv, item.getUnit());

        // With BaseViewHolder.setGone, true means visible and false means GONE.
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
        } else {
            helper.setGone(R.id.jd_item_dishMemoTv, false);
            helper.setGone(R.id.jd_item_Tv, true);
            helper.setBackgroundRes(R.id.jd_item_Tv, R.color.light_gray);
            helper.setGone(R.id.jd_item_dishNameTv, false);
            helper.setGone(R.id.jd_item_dishCountTv, false);
            helper.setGone(R.id.jd_item_dishUnitTv, false);
        }
        // Shown for every row after the branches, which undoes the name hide from the
        // zero-quantity branch.
        helper.setGone(R.id.jd_item_dishStockTv, true);
        helper.setGone(R.id.jd_item_dishNameTv, true);
        helper.setText(R.id.jd_item_dishStockTv, item.getStockStr());

        String state1 = item.getFsStr();
        // A 预 or 自 state wins. Otherwise a positive qty2 that differs from the quantity replaces
        // the badge text; qty 3 with qty2 "2" shows 叫x2.
        float num2 = KdsCenter.parseFloatOrZero(item.getQty2());
        helper.setText(R.id.jd_item_dishStateTv, state1);
        if (state1.equals("预") || state1.equals("自")) {
            helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.colorPrimary);
            helper.setTextColor(R.id.jd_item_dishStateTv, 0xffffffff);
            helper.setGone(R.id.jd_item_dishStateTv, true);
        } else if (num2 > 0 && num2 != item.getQty()) {
            helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.blue);
            helper.setTextColor(R.id.jd_item_dishStateTv, 0xffffffff);
            helper.setGone(R.id.jd_item_dishStateTv, true);
            helper.setText(R.id.jd_item_dishStateTv, "叫x" + item.getQty2());
        } else {
            helper.setGone(R.id.jd_item_dishStateTv, false);
        }
    }

    /**
     * Binds bill check rows: name plus remark, a qty2 count when qty2 is neither "" nor "0", state
     * text, quantity with unit, and a checkbox whose clicks go to the adapter's child-click
     * listener.
     */
    public static class ClientBillItemAdapter extends BaseQuickAdapter<DishCheck, BaseViewHolder> {
        public ClientBillItemAdapter(int layoutResId, @Nullable List<DishCheck> checks) {
            super(layoutResId, checks);
        }

        @Override
        public void convert(BaseViewHolder helper, DishCheck item) {
            Dish dish = item.getDish();
            String name = dish.getName();
            String bz = dish.getBz();

            // A non-empty remark is appended after a comma: "Soup" with remark "hot" shows
            // "Soup,hot".
            if (!bz.equals("")) {
                name += "," + bz;
            }
            if (dish.getQty2().equals("") || dish.getQty2().equals("0")) {
                helper.setText(R.id.jd_item_dishNameTv, name);
            } else {
                helper.setText(R.id.jd_item_dishNameTv, name + "   (" + dish.getQty2() + " 条)");
            }
            helper.setText(R.id.jd_item_dishStateTv, dish.getFsStr());
            helper.setText(R.id.jd_item_check, dish.getQtyUnit());
            helper.setChecked(R.id.jd_item_check, item.isChecked());
            helper.addOnClickListener(R.id.jd_item_check);
        }
    }
}
