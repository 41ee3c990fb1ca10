/*
 * Drives a kitchen display screen with two panels. The left panel can show a desk grid, bill
 * cards, a food grid, TV sections, a delivery grid or a full-screen notify list. The right panel
 * shows a dish list filtered as all, dine-in, takeout, done or a single desk. Dish data comes from
 * the inherited dishMgr, while desk lists arrive from an HTTP poll and from MQTT messages; both
 * paths end in handleKdsData, which caches the list and calls switchViewType. Serving a dish runs
 * handleChefDone, then handleDeliveryDone, then printDish for a partial quantity or onDishReceived
 * for a whole one, and these refresh both panels unless autoReturn is set. A one-second timer
 * turns pages, performs the delayed first loads and applies queued status changes, while the
 * adapters are built over shared lists (allDishes, dishList, allDishes2, billDishes) that are
 * cleared and refilled in place before notifyDataSetChanged.
 */
package com.jaltavio.kds2;
import android.graphics.Color;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltavio.kds2.holder.ButtonViewHolder;
import com.jaltavio.kds2.vo.DeskInfo;
import com.jaltavio.kds2.vo.DeskSection;
import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.FoodSection;
import com.jaltavio.kds2.vo.KdsData;
import com.jaltavio.rest.XjkData;
import com.jaltavio.util.ConstraintBuilder;
import com.jaltavio.util.KdsCenter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.gcssloop.widget.PagerGridLayoutManager;
import com.gcssloop.widget.PagerGridSnapHelper;
import com.skydoves.powerspinner.PowerSpinnerView;

import es.dmoral.toasty.Toasty;
import io.reactivex.disposables.Disposable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import app.support.ResultCallback;
import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.jaltavio.kds2.vo.DishCheck;
import com.jaltavio.util.KdsRestClient;
import com.jaltavio.util.TtsManager;
import com.jaltavio.util.mqtt.KdsMqttClient;
import com.skydoves.powerspinner.OnSpinnerItemSelectedListener;
import com.gcssloop.widget.PagerConfig;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.sentry.Sentry;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * KDS 菜品电视显示界面
 *
 * Screen whose left panel switches between desk, bill, food, TV, delivery and notify views. The
 * chosen mode is kept in prefs so it can be restored.
 */
public class KdsDishTvActivity extends BaseActivity {

    /**
     * 右侧视图类型
     */
    public enum ViewType {
        /**
         * LAST is a request rather than a state: switchViewType reads it as "restore the ordinal
         * saved under tv_right_view_type". That ordinal is stored, so reordering these constants
         * changes what a saved value restores to.
         */
        LAST,
        HIDE,
        ALL,
        CURR,
        TAKE,
        DONE,
        DESK;

        /**
         * Returns the constants in declaration order, the same order values() uses. switchViewType
         * indexes values() with the saved ordinal, whose default of 2 selects ALL.
         */
        public static ViewType[] allValues() {
            return new ViewType[]{LAST, HIDE, ALL, CURR, TAKE, DONE, DESK};
        }
    }

    /**
     * 左侧视图类型
     *
     * Ordinals are stored under "tv_left_view_type", so reordering or inserting constants changes
     * what a saved value restores to. LAST and HIDE are never stored.
     */
    public enum LeftViewType {
        /**
         * LAST asks applyLeftViewType to restore the saved mode, and HIDE blanks the left panel.
         * Neither is ever written to prefs.
         */
        LAST,
        HIDE,
        DESK,
        BILL,
        FOOD,
        TV,
        DELIVERY,
        FULL_NOTIFY;

        public static LeftViewType[] allValues() {
            return new LeftViewType[]{LAST, HIDE, DESK, BILL, FOOD, TV, DELIVERY, FULL_NOTIFY};
        }
    }

    public static String TAG = "KdsDishTvActivity";

    // ===== 订阅 =====
    public Disposable kdsSubscription = null;
    public Disposable timerSubscription;
    public Disposable itemsDisposable = null;
    /**
     * Set from the one-second timer's onSubscribe and disposed in onDestroy, which stops the
     * paging and queue processing.
     */
    public Disposable timerDisposable;

    // ===== 数量与列数 =====
    public float inputQty = 0.0F;
    /**
     * Total quantity of the dish the number pad was opened for. refreshPageButtons stores it and
     * the B12 "next ten" button reads it. inputQty above is the offset added to the ten quantity
     * buttons, so an inputQty of 10 labels them 11 to 20.
     */
    public float pendingTotal = 0.0F;
    /**
     * Column count the bill grid was last built with. setupBillLayout keeps the existing grid when
     * it is asked for 0 or this value, and a value of 9 selects the small 3x9 layout.
     */
    public int billColumns = 5;
    /**
     * Base column count for the bill grid in switchViewLayout. With the right pane shown it is
     * reduced by 1 plus the right column count, so 5 with two right columns gives 2.
     */
    public int columnCount = 5;
    /**
     * Full-width column count that switchViewLayout uses to derive columnCount3.
     */
    public int foodColumns = 7;
    /**
     * Column count of the 12-row pager that initDishRecycler builds for the TV sections.
     */
    public int columnCount2 = 6;
    /**
     * The timer auto-pages the right list through deskLayoutManager only when this equals 4.
     */
    public int viewMode = 1;                       // 视图模式
    public int leftPageCols = 5;
    /**
     * Set by applyZoomLevel together with leftPageRows and leftMaxPages.
     */
    public int deskPageRows = 5;
    public int leftMaxPages = 7;
    /**
     * Rows per page for the desk grid and the food grid. Pagers read this value only when they are
     * built, so a change needs a rebuild.
     */
    public int leftPageRows = 6;
    public int pageColumns = 5;
    /**
     * Read from timeout_deskdish_next (default 99). bindDishItem applies the interval check only
     * when this value is between 1 and 98, so the default turns the check off.
     */
    public int intervalTimeoutMinutes;

    // ===== 数据列表 =====
    public final List<Dish> allDishes = new ArrayList<>();
    /**
     * Backing list of the right pane's dishAdapter. allDishes, declared above, backs the desk and
     * bill grids. Both lists are cleared and refilled in place, so their adapters keep the same
     * list objects.
     */
    public final List<Dish> dishList = new ArrayList<>();
    /**
     * Backing list of foodsAdapter for the FOOD and DELIVERY views, filled from
     * dishMgr.getPendingDishes().
     */
    public List<Dish> allDishes2 = new ArrayList<>();
    /**
     * Category names for the delivery category strip. The first entry is always "全部", which
     * matches every category.
     */
    public List<String> deskNames = new ArrayList<>();
    /**
     * Rows for the "ys" TV adapter. buildDeskSections fills it with desk entries and, when a
     * cached list exists, with category headers.
     */
    public List<DeskSection> deskSections = new ArrayList<>();
    /**
     * Rows for DishTvAdapter: one header per unfinished desk followed by its LEFT or RIGHT items.
     */
    public List<FoodSection> foodSections = new ArrayList<>();
    /**
     * Dishes finished while delivery_check is on, waiting for a delivery staff member to confirm
     * them.
     */
    public ArrayList<Dish> deliveryDishes = new ArrayList<>();
    public final List<Dish> filteredDishes = new ArrayList<>();
    public final List<Dish> pendingDishes = new ArrayList<>();

    // ===== 分页与计数 =====
    public int lastPageCount = 0;      // 总页数（非 BILL 模式）
    public int lastPageIndex = 0;      // 当前页码（非 BILL 模式）
    /**
     * Written by the bill pager's listener. updateTotalText and the timer's page-turn read these
     * two counters.
     */
    public int billPageCount = 0;      // 账单总页数（BILL 模式）
    public int billPageIndex = 0;      // 账单当前页码（BILL 模式）

    public int currentPageIndex = 0;
    public int deskPageCount = 0;
    /**
     * Written by deskLayoutManager's onPageSizeChanged, so it holds the right pane's page count.
     * allCount holds that pager's selected page.
     */
    public int hideCount = 0;
    public int allCount = 0;
    /**
     * Written by the food pager (billLayoutManager) and shown by updateTotalText in every mode
     * except BILL.
     */
    public int leftPageIndex = 0;
    public int leftPageCount = 0;
    public int deskPageIndex = 0;
    public int notifyPageIndex = 0;
    public int notifyPageCount = 0;
    /**
     * Written by the TV pager's listener. In FULL_NOTIFY mode the timer also uses rightPageIndex
     * as the scroll position of the notify list.
     */
    public int rightPageIndex = 0, rightPageCount = 0;
    public int billPageIndex2 = 0;
    public int billPageCount2 = 0;
    public int deskPageCount2 = 0;
    public int pageIndex = 0;
    public int pageCount = 0;

    public int itemTextSize;
    /**
     * Read from timeout_deskdish_first (default 99). It is used only when it is between 1 and 98,
     * and the interval check also requires it to be positive.
     */
    public int firstTimeoutMinutes;
    /**
     * Items gathered by collectUnionDishes for the items popup and the number pad. billAdapter3
     * displays this list, and NumButtonClick and onAllServed serve from it in list order.
     */
    public ArrayList<Dish> billDishes = new ArrayList<>();
    /**
     * Set by switchViewLayout: foodColumns at full width, or a smaller value while the right pane
     * is shown.
     */
    public int columnCount3 = 5;

    /**
     * Desk list from the last "desk" or "desklist_ext" response, or null until one arrives. While
     * it is null, filterDishes keeps every matching dish and buildDeskSections falls back to
     * DishMgr.desks.
     */
    public List<Dish> cachedDishes = null;

    // ===== 状态枚举 =====
    public ViewType currentViewType = ViewType.LAST;
    /**
     * Starts as LAST so that the first applyLeftViewType(LAST) in onCreate restores the saved
     * mode. After that it holds the mode currently applied.
     */
    public LeftViewType leftViewType = LeftViewType.LAST;

    // ===== 当前状态 =====
    public String colorScheme;
    /**
     * Holds the desk_sort_mode pref. With "sort1", switchViewType orders desks by timeout; any
     * other value orders them by desk name.
     */
    public String currentDesk;
    public String currentFilter = KdsUtils.selectDeskMode;
    /**
     * Category filter sent with every HTTP poll, read from cate_str.
     */
    public String cateStr;
    public String deskText;
    public String cateText;
    /**
     * Compared with KdsUtils.pendingText when a food tile is tapped. A match opens the number pad;
     * any other value opens the items popup.
     */
    public String sortItem = KdsUtils.allFilter;
    public boolean firstRefresh = true;
    public String printStyle = KdsCenter.printStyle;

    // ===== 适配器 =====
    public BaseQuickAdapter cateAdapter;
    /**
     * Right pane adapter over dishList. Its item click opens a dialog, and its finish button goes
     * to onDishChildClick.
     */
    public BaseQuickAdapter dishAdapter;
    public BaseQuickAdapter deskAdapter;
    /**
     * Bill grid adapter over allDishes. setupBillLayout replaces it whenever the column count
     * changes.
     */
    public BaseQuickAdapter billAdapter;
    /**
     * Checklist adapter of the bill items popup. showBillItems builds a new one on each call.
     */
    public BaseQuickAdapter billAdapter2;
    /**
     * Items popup adapter over billDishes. It is created once in onCreate and refreshed after each
     * collectUnionDishes.
     */
    public BaseQuickAdapter billAdapter3;
    /**
     * onCreate sets this to the history strip adapter, and setupNotifyRecycler replaces it with
     * the full-screen notify adapter. updateDisplay refreshes whichever one it holds.
     */
    public BaseQuickAdapter foodAdapter;
    /**
     * Adapter of the TV view on deskRecycler: DishTvAdapter, or DeskTVSectionAdapter with printer
     * type "ys".
     */
    public BaseQuickAdapter tvAdapter;
    /**
     * Food grid adapter over allDishes2. setupFoodsAdapter uses its long-click listener to tell
     * the FOOD adapter apart from the DELIVERY one.
     */
    public BaseQuickAdapter foodsAdapter;
    public BaseQuickAdapter tkAdapter;
    public BaseQuickAdapter deliveryAdapter;

    // ===== 视图组件 =====
    public RecyclerView cateRecycler;
    /**
     * Right pane list. In FULL_NOTIFY mode setupNotifyRecycler gives it the notify adapter and a
     * single-column layout.
     */
    public RecyclerView dishListRecycler;
    /**
     * Shared by the desk grid and the TV view, so each of those views installs its own layout
     * manager and adapter.
     */
    public RecyclerView deskRecycler;
    public RecyclerView notifyHistoryRecycler;
    public RecyclerView billRecycler;
    public RecyclerView foodRecycler;
    public RecyclerView billItemsRecycler;
    public RecyclerView tvRecycler;
    public RecyclerView takeRecycler;
    public PowerSpinnerView deskSpinner;
    public PowerSpinnerView deskSpinner2;
    public TextView bottomText;
    public TextView billTitleView;
    /**
     * Root constraint layout. The items popup and the number pad are positioned inside it by
     * margins.
     */
    public ConstraintLayout billTvLayout;
    /**
     * The items popup (layout_items), shown by showItemsPopup.
     */
    public RelativeLayout deskPopupLayout;
    public RelativeLayout billItemsLayout;
    /**
     * The number pad popup (layout_num), shown by showDishPopup.
     */
    public RelativeLayout bottomLayout;
    public RelativeLayout actionPanel;
    public ProgressBar loadingBar;
    public ImageView leftIcon;
    public ImageView rightIcon;

    // ===== 布局管理器 =====
    public PagerGridLayoutManager billLayoutManager;
    /**
     * Right pane pager built by switchViewLayout, but only when right columns are above 0. The
     * timer uses it only in view mode 4.
     */
    public PagerGridLayoutManager deskLayoutManager;
    /**
     * Bill grid pager. The timer and the bottom arrows page through it in BILL mode.
     */
    public PagerGridLayoutManager billPagerLayout;
    /**
     * Assigned by both setupRightLayoutManager and initDishRecycler, so it is whichever pager
     * those two built last on deskRecycler. The timer auto-pages it while rightPageCount is above
     * 1.
     */
    public PagerGridLayoutManager itemPagerLayout;
    public PagerGridLayoutManager foodPagerLayout;
    public ConstraintBuilder deskHelper;
    /**
     * Created once in onCreate. setupBillLayout detaches it and attaches it again on every
     * rebuild.
     */
    public PagerGridSnapHelper billSnapHelper;

    // ===== 当前数据 =====
    public Dish selectedDish;
    /**
     * The dish the last collectUnionDishes call ran for. When a dish with the same name is served,
     * its stock is reduced by the served quantity.
     */
    public Dish currentDish;
    /**
     * Popup width and height, scaled by KdsCenter.scale. The popup placement code uses them to
     * keep popups on screen.
     */
    public final int dishItemWidth = Math.round(KdsCenter.scale * 360.0F);
    public final int dishItemHeight = Math.round(KdsCenter.scale * 300.0F);
    /**
     * From food_cate_filter. The category strip is shown only when this is set and the DELIVERY
     * view is active.
     */
    public boolean cateFilterEnabled = false;
    /**
     * Holds tv_show_notify_list. When set, the "ys" TV view also installs the notify list, a TV
     * layout forces two right columns, and the notify history strip stays hidden.
     */
    public boolean autoRefresh = false;
    /**
     * Read from tv_union_right, but only when union_item is set. isCallMode returns it, and the
     * spinner uses it to decide whether switching to TV resets the right pane.
     */
    public boolean hasPendingOrder = false;
    public XjkData.Staff currentStaff;
    public int deskItemLayout = R.layout.kd_bill_deskitem;
    /**
     * One-shot flag: the first window focus applies the saved right layout, and later focus
     * changes do nothing.
     */
    public boolean autoRefresh2 = true;
    /**
     * While true, printDish and onDishReceived skip their own refresh, so a batch can refresh once
     * at the end. onAllServed sets it around its loop.
     */
    public boolean autoReturn = false;
    public boolean stateFlag = false;
    // true while a quantity is being served across several bill dishes
    public boolean inBatchDone = false;
    /**
     * When nonzero, filterDishes drops desks whose union items are all done.
     */
    public int doneFilter;
    public int selectedPosition;
    /**
     * Right pane width in quarters of the screen, from 0 to 4, saved as tv_show_food.
     */
    public int rightColumnCount = 1;
    public int billItemLayout = R.layout.kd_bill_deskitem;
    // Either switch set keeps printBillTicket from printing.
    public boolean printDisabled = false;
    public boolean printSuspended = false;

    /**
     * 桌位延迟状态，键为 "桌号-名称"
     */
    public HashMap<String, DeskInfo.DelayStatus> delayStatusMap = new HashMap<>();

    /**
     * The static getters, setters and invoke* wrappers below let anonymous listeners reach fields
     * and private methods through an explicit instance. Each one only reads, writes or forwards a
     * single call, and some names differ from the method they forward to, so follow the call
     * itself.
     */
    public static void setAutoReturn(KdsDishTvActivity activity, boolean autoReturn) {
        activity.autoReturn = autoReturn;
    }

    public static void setCurrentViewType(KdsDishTvActivity activity, ViewType viewType) {
        activity.currentViewType = viewType;
    }

    public static void setAllCount(KdsDishTvActivity activity, int allCount) {
        activity.allCount = allCount;
    }

    /**
     * 绑定底部桌位颜色图例
     */
    private void bindDeskColors() {
        // A single Dish is reused for all four swatches, and only fs changes between them, because
        // getDishColorRes picks the color from fs and colorScheme. This must run after colorScheme
        // has been read.
        Dish dishColor = new Dish();

        // 已开台颜色
        dishColor.setFs(0);
        TextView openedText = findViewById(R.id.bottom_deskcolor_opened);
        openedText.setBackgroundColor(getResources().getColor(KdsUtils.getDishColorRes(dishColor, colorScheme)));
        openedText.setTextColor(getResources().getColor(KdsUtils.textColorRes));

        // 等待颜色
        dishColor.setFs(1);
        TextView waitText = findViewById(R.id.bottom_deskcolor_wait);
        waitText.setBackgroundColor(getResources().getColor(KdsUtils.getDishColorRes(dishColor, colorScheme)));
        waitText.setTextColor(getResources().getColor(KdsUtils.textColorRes));

        // 起菜颜色
        dishColor.setFs(7);
        TextView riseText = findViewById(R.id.bottom_deskcolor_rise);
        riseText.setBackgroundColor(getResources().getColor(KdsUtils.getDishColorRes(dishColor, colorScheme)));
        riseText.setTextColor(getResources().getColor(KdsUtils.textColorRes));

        // 催菜颜色
        dishColor.setFs(4);
        TextView hurryText = findViewById(R.id.bottom_deskcolor_hurry);
        hurryText.setBackgroundColor(getResources().getColor(KdsUtils.getDishColorRes(dishColor, colorScheme)));
        hurryText.setTextColor(getResources().getColor(KdsUtils.textColorRes));
    }

    public static void setHideCount(KdsDishTvActivity activity, int hideCount) {
        activity.hideCount = hideCount;
    }

    /**
     * 更新延迟状态，状态变化时加入通知队列
     * @param deskName 桌号
     * @param dishName 名称
     * @param status 延迟状态
     */
    private void updateDelayStatus(String deskName, String dishName, DeskInfo.DelayStatus status) {
        // The key joins desk and name with "-", so desk "A1" with name "12" gives "A1-12". The
        // ButtonViewHolder bindDishItem passes the bill id as the name.
        String key = deskName + "-" + dishName;
        // A key seen for the first time is only recorded. A notice is queued only when a status
        // change is seen across two binds of the same key.
        if (delayStatusMap.containsKey(key)) {
            DeskInfo.DelayStatus oldStatus = delayStatusMap.get(key);
            // A first timeout is announced only when it follows NORMAL. An interval timeout is
            // announced when it follows any other status. Repeated binds with an unchanged status
            // queue nothing.
            if (status == DeskInfo.DelayStatus.TIMEOUT_FIRST && oldStatus == DeskInfo.DelayStatus.NORMAL) {
                // 首次超时
                final Dish timeoutDish = new Dish();
                timeoutDish.setDesk(deskName);
                timeoutDish.setName("超时还未上菜");
                timeoutDish.setFs(55);
                // The notice is a new Dish carrying only desk, text and fs, placed on the shared
                // notifyQueue for whatever consumes it.
                KdsUtils.notifyQueue.offer(timeoutDish);
            } else if (status == DeskInfo.DelayStatus.TIMEOUT_INTERVAL && oldStatus != status) {
                // 间隔超时
                final Dish timeoutDish = new Dish();
                timeoutDish.setDesk(deskName);
                timeoutDish.setName("正在等待上菜");
                timeoutDish.setFs(55);
                KdsUtils.notifyQueue.offer(timeoutDish);
            }
        }
        delayStatusMap.put(key, status);
    }

    public static void invokeBindButtonItem(KdsDishTvActivity activity, ButtonViewHolder holder, Dish dish, int pos) {
        activity.bindDishItem(holder, dish, pos);
    }

    public static void invokeBindDishItem(KdsDishTvActivity activity, BaseViewHolder holder, Dish dish) {
        activity.bindDishItem(holder, dish);
    }

    public static void invokeOnDishReceived(KdsDishTvActivity activity, Dish dish) {
        activity.onDishReceived(dish);
    }

    public static void invokeUpdateDishQty(KdsDishTvActivity activity, Dish dish, float qty) {
        // Forwards to printDish, which serves the given partial quantity.
        activity.printDish(dish, qty);
    }

    public static int getViewMode(KdsDishTvActivity activity) {
        return activity.viewMode;
    }

    public static void invokeLoadDesks(KdsDishTvActivity activity) {
        // Forwards to buildDeskSections.
        activity.buildDeskSections();
    }

    public static int getDeskItemLayout(KdsDishTvActivity activity) {
        return activity.deskItemLayout;
    }

    public static void invokeLoadFoods(KdsDishTvActivity activity) {
        // Forwards to hidePopups, which closes all three popups.
        activity.hidePopups();
    }

    /**
     * 更新底部总数与页数文本
     */
    private void updateTotalText() {
        // The total always counts dishMgr's display list, whatever the mode. Example: 12 entries
        // on bill page index 1 of 3 shows "总数：12       页数：2/3".
        String totalText = "总数：" + dishMgr.getDisplayList().size();
        // BILL mode uses the bill page counters; every other left view uses the food pager's
        // counters.
        if (leftViewType == LeftViewType.BILL) {
            totalText += "       页数：" + (billPageIndex + 1) + "/" + billPageCount;
            ((TextView) findViewById(R.id.bottom_desk2_text)).setText(totalText);
        } else {
            totalText += "       页数：" + (leftPageIndex + 1) + "/" + leftPageCount;
            ((TextView) findViewById(R.id.bottom_desk2_text)).setText(totalText);
        }
    }

    public static int getBillPageIndex(KdsDishTvActivity activity) {
        return activity.billPageIndex;
    }

    public static void invokeReloadData(KdsDishTvActivity activity, boolean first, boolean second) {
        // Forwards to switchViewLayout(rotate, first).
        activity.switchViewLayout(first, second);
    }

    public static int getBillPageCount(KdsDishTvActivity activity) {
        return activity.billPageCount;
    }

    public static void invokeStartDishQty(KdsDishTvActivity activity, Dish dish, float qty) {
        // Forwards to handleChefDone, which is the start of the serve flow.
        activity.handleChefDone(dish, qty);
    }

    public static BaseQuickAdapter getFoodsAdapter(KdsDishTvActivity activity) {
        return activity.foodsAdapter;
    }

    public static void invokeOnKdsData(KdsDishTvActivity activity, KdsData data) {
        activity.handleKdsData(data);
    }

    public static String getCateStr(KdsDishTvActivity activity) {
        return activity.cateStr;
    }

    public static void invokeCompleteDishQty(KdsDishTvActivity activity, Dish dish, float qty) {
        // Forwards to handleDeliveryDone, the serve step that comes after chef selection.
        activity.handleDeliveryDone(dish, qty);
    }

    public static BaseQuickAdapter getFoodAdapter(KdsDishTvActivity activity) {
        return activity.foodAdapter;
    }

    public static void invokeHandleInput(KdsDishTvActivity activity, String text) {
        // Forwards to filterDishes, which appends matches to allDishes.
        activity.filterDishes(text);
    }

    public static XjkData.Staff getCurrentStaff(KdsDishTvActivity activity) {
        return activity.currentStaff;
    }

    public static void invokeShowPage(KdsDishTvActivity activity, int page) {
        // Forwards to applyZoomLevel.
        activity.applyZoomLevel(page);
    }

    public static BaseQuickAdapter getCateAdapter(KdsDishTvActivity activity) {
        return activity.cateAdapter;
    }

    public static void invokeShowDishDetail(KdsDishTvActivity activity, Dish dish) {
        activity.showDishActionDialog(dish);
    }

    public static int getDeskPageCount(KdsDishTvActivity activity) {
        return activity.deskPageCount;
    }

    public static void invokeRefreshDishList(KdsDishTvActivity activity, ViewType type) {
        // Forwards to switchViewType.
        activity.switchViewType(type);
    }

    public static int getCurrentPageIndex(KdsDishTvActivity activity) {
        return activity.currentPageIndex;
    }

    public static void invokeApplyLeftViewType(KdsDishTvActivity activity, LeftViewType type) {
        activity.applyLeftViewType(type);
    }

    public static String getCurrentDesk(KdsDishTvActivity activity) {
        return activity.currentDesk;
    }

    public static void invokeUpdateTotalText(KdsDishTvActivity activity) {
        activity.updateTotalText();
    }

    public static BaseQuickAdapter getDishAdapter(KdsDishTvActivity activity) {
        return activity.dishAdapter;
    }

    public static void invokeUpdateDishState(KdsDishTvActivity activity, Dish dish, boolean flag, int value) {
        // Forwards to showBillItems(dish, showAll, selectedPos).
        activity.showBillItems(dish, flag, value);
    }

    public static RecyclerView getDeskRecycler(KdsDishTvActivity activity) {
        return activity.deskRecycler;
    }

    public static void invokeRefreshAll(KdsDishTvActivity activity) {
        // Forwards to updateDeliveryText.
        activity.updateDeliveryText();
    }

    public static BaseQuickAdapter getBillAdapter(KdsDishTvActivity activity) {
        return activity.billAdapter;
    }

    public static ArrayList<Dish> getBillDishes(KdsDishTvActivity activity) {
        return activity.billDishes;
    }

    /**
     * Binds one food grid tile for FoodsAdapter. fs 1 tiles show the desk before the name, and
     * tiles with nothing left to serve are greyed and stripped down.
     */
    private void bindDishItem(BaseViewHolder holder, Dish dish) {
        if (dish.getFs() == 1) {
            holder.setText(R.id.jd_item_dishNameTv, dish.getDesk() + "- " + dish.getName());
        } else {
            holder.setText(R.id.jd_item_dishNameTv, dish.getName());
        }
        holder.setText(R.id.jd_item_dishCountTv, dish.getQtyStr());
        holder.setText(R.id.jd_item_dishUnitTv, dish.getUnit());
        // Background priority for a dish still to serve: fs 1 is blue, otherwise overdue is red,
        // then warning is yellow, and anything else is light gray.
        if (dish.getQty() > 0) {
            // setGone(id, true) shows a view and setGone(id, false) hides it, so this branch shows
            // the tile, name, count and unit.
            holder.setGone(R.id.jd_item_Tv, true);
            holder.setGone(R.id.jd_item_dishNameTv, true);
            holder.setGone(R.id.jd_item_dishCountTv, true);
            holder.setGone(R.id.jd_item_dishUnitTv, true);
            if (dish.getFs() == 1) {
                holder.setBackgroundRes(R.id.jd_item_Tv, R.color.blue);
                holder.setTextColor(R.id.jd_item_dishNameTv, getResources().getColor(R.color.dark_brown));
                holder.setTextColor(R.id.jd_item_dishCountTv, getResources().getColor(R.color.dark_brown));
                holder.setTextColor(R.id.jd_item_dishStockTv, getResources().getColor(R.color.md_amber_200));
            } else if (dishMgr.isOverdue(dish)) {
                holder.setBackgroundRes(R.id.jd_item_Tv, R.color.red);
                holder.setTextColor(R.id.jd_item_dishNameTv, getResources().getColor(R.color.white));
                holder.setTextColor(R.id.jd_item_dishCountTv, getResources().getColor(R.color.white));
                holder.setTextColor(R.id.jd_item_dishStockTv, getResources().getColor(R.color.md_amber_200));
            } else if (dishMgr.isWarning(dish)) {
                holder.setBackgroundRes(R.id.jd_item_Tv, R.color.yellow);
                holder.setTextColor(R.id.jd_item_dishNameTv, getResources().getColor(R.color.dark_blue));
                holder.setTextColor(R.id.jd_item_dishCountTv, getResources().getColor(R.color.dark_blue));
                holder.setTextColor(R.id.jd_item_dishStockTv, getResources().getColor(R.color.blue));
            } else {
                holder.setBackgroundRes(R.id.jd_item_Tv, R.color.light_gray);
                holder.setTextColor(R.id.jd_item_dishNameTv, getResources().getColor(R.color.dark_blue));
                holder.setTextColor(R.id.jd_item_dishCountTv, getResources().getColor(R.color.dark_blue));
                holder.setTextColor(R.id.jd_item_dishStockTv, getResources().getColor(R.color.blue));
            }
            holder.setGone(R.id.jd_item_dishMemoTv, false);
            holder.setGone(R.id.recycler_view_kouw, true);
        } else {
            // Nothing is left to serve, so the name, count, unit and kouw chips are hidden,
            // leaving a dark gray tile.
            holder.setGone(R.id.jd_item_dishMemoTv, false);
            holder.setGone(R.id.jd_item_Tv, true);
            holder.setBackgroundRes(R.id.jd_item_Tv, R.color.dark_gray);
            holder.setGone(R.id.jd_item_dishNameTv, false);
            holder.setGone(R.id.jd_item_dishCountTv, false);
            holder.setGone(R.id.jd_item_dishUnitTv, false);
            holder.setGone(R.id.recycler_view_kouw, false);
            holder.setTextColor(R.id.jd_item_dishNameTv, getResources().getColor(R.color.silver));
        }
        // With appKey "2022" the stock field is shown and filled from getStockStr.
        if (KdsCenter.appKey.equals("2022")) {
            holder.setGone(R.id.jd_item_dishStockTv, true);
            holder.setGone(R.id.jd_item_dishNameTv, true);
            holder.setText(R.id.jd_item_dishStockTv, dish.getStockStr());
        }
        final String stateStr = dish.getFsStr();
        // qty2 is parsed with parseFloatOrZero, so an empty or non-numeric value counts as 0 and
        // never shows the call badge.
        final float qty2 = KdsCenter.parseFloatOrZero(dish.getQty2());
        holder.setText(R.id.jd_item_dishStateTv, stateStr);
        // "预" and "自" states show as a badge. Otherwise a positive qty2 that differs from qty
        // shows "叫x<qty2>"; for example, qty 3 with qty2 "2" shows "叫x2". In every other case the
        // badge is hidden.
        if (stateStr.equals("预") || stateStr.equals("自")) {
            holder.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.colorPrimary);
            holder.setTextColor(R.id.jd_item_dishStateTv, -1);
            holder.setGone(R.id.jd_item_dishStateTv, true);
        } else if (qty2 > 0 && qty2 != dish.getQty().floatValue()) {
            holder.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.blue);
            holder.setTextColor(R.id.jd_item_dishStateTv, Color.WHITE);
            holder.setGone(R.id.jd_item_dishStateTv, true);
            holder.setText(R.id.jd_item_dishStateTv, "叫x" + dish.getQty2());
        } else {
            holder.setGone(R.id.jd_item_dishStateTv, false);
        }
    }

    public static BaseQuickAdapter getDeskAdapter(KdsDishTvActivity activity) {
        return activity.deskAdapter;
    }

    /**
     * Finishes a whole dish: it prints the tickets the configuration asks for, routes the dish or
     * finishes it locally, shows a toast, updates stock and refreshes the view.
     */
    private void onDishReceived(Dish dish) {
        // Branch order matters. Any dish with fs other than 9 prints a done ticket when
        // donePrint is set. For fs 9, auto print takes priority, so the negative-quantity
        // return ticket and the optional cook ticket print only when auto print is off.
        if (donePrint && dish.getFs() != 9) {
            KdsUtils.printDishTicket(this, KdsUtils.PRINT_DONE, dish);
        } else if (dish.getFs() == 9 && dishMgr.isAutoPrint()) {
            KdsUtils.printDishTicket(this, KdsUtils.PRINT_OVER_DISH, dish);
        } else if (dish.getFs() == 9 && dishMgr.isPrintEnabled() && dish.getQty() < 0) {
            KdsUtils.printDishTicket(this, KdsUtils.PRINT_OVER_DISH, dish);
            if (KdsUtils.printCookAlso) {
                KdsUtils.printDishTicket(this, KdsUtils.PRINT_COOK, dish);
            }
        }
        // When PrintRouter does not take the dish, it is finished in dishMgr and passed to
        // printAndQueueDish here. When PrintRouter does take it, neither step happens here.
        boolean dispatched = PrintRouter.getInstance().dispatchDish(this, dish);
        if (!dispatched) {
            dishMgr.finishDish(dish);
            KdsUtils.printAndQueueDish(dish);
        }
        // A printed dish whose kw or bz mentions "不做" refreshes both panes even when autoReturn is
        // set. It shows no toast, changes no stock and skips markDirty.
        if (dish.getIsprint() > 0 && (dish.getKw().contains("不做") || dish.getBz().contains("不做"))) {
            switchViewType(ViewType.LAST);
            applyLeftViewType(LeftViewType.LAST);
        } else {
            // fs 9 dishes get no toast and no stock change.
            if (dish.getFs() != 9) {
                Toasty.success(this, "[" + dish.getDesk() + "]  " + dish.getName() + " x " + dish.getQtyUnit(), 0, true).show();
                if (currentDish != null && currentDish.getName().equals(dish.getName())) {
                    // Only the dish named in the popup loses stock. For example, stock 10 with a
                    // served quantity of 3 leaves 7.
                    currentDish.setStock(currentDish.getStock() - dish.getQty());
                }
            }
            // Under autoReturn the batch caller refreshes once at the end, so this per-dish
            // refresh is skipped.
            if (!autoReturn) {
                dishMgr.markDirty();
                switchViewType(ViewType.LAST);
                applyLeftViewType(LeftViewType.LAST);
            }
        }
    }

    public static RelativeLayout getBottomLayout(KdsDishTvActivity activity) {
        return activity.bottomLayout;
    }

    public static RelativeLayout getBillItemsLayout(KdsDishTvActivity activity) {
        return activity.billItemsLayout;
    }

    /**
     * Starts the HTTP desk-list poll for the given desk name. It does nothing unless the printer
     * type is "at" and the base URL starts with "http".
     */
    private void startAutoRefresh(final String selectedDesk) {
        if (!DishMgr.getInstance().getPrinterType().equals("at") || !KdsRestClient.baseUrl.startsWith("http")){
            return;
        }

        final KdsRestClient.ApiInterface apiInterface = KdsRestClient.getApi();
        // The same "auto_turn" pref also sets the page-turn interval in onCreate's timer.
        String refreshSec = prefs.getString("auto_turn", "15");
        Objects.requireNonNull(refreshSec);

        // Polling starts 5 seconds after subscription and then repeats every "auto_turn" seconds,
        // with a default of 15. The HTTP calls run on the io scheduler, and results are delivered
        // on the main thread so handleKdsData can touch views.
        Observable.interval(5L, KdsCenter.parseIntOrZero(refreshSec), TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<Long, ObservableSource<KdsData>>() {
                    // Called on each interval tick on the io scheduler, and the returned request
                    // is merged into the stream.
                    @Override
                    public ObservableSource<KdsData> apply(Long aLong) {
                        // The request is rebuilt on every tick, so each poll sends the current
                        // category string rather than the one from when polling started.
                        return apiInterface.kdsApi(KdsRestClient.deskListExtParams(selectedDesk, getCateStr(KdsDishTvActivity.this)));
                    }
                })
                .retry(new Predicate<Throwable>() {
                    // Returning true retries every failure. retry resubscribes the whole chain, so
                    // the interval starts again with its 5-second delay. onError is reached only
                    // if this predicate throws.
                    @Override
                    public boolean test(Throwable throwable) throws Exception {
                        lastStatus = "接口异常！" + throwable.getMessage();
                        return true;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<KdsData>() {
                    @Override
                    public void onNext(KdsData kdsData) {
                        // Clearing lastStatus on success clears the error that the network button
                        // shows.
                        lastStatus = "";
                        invokeOnKdsData(KdsDishTvActivity.this, kdsData);
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Sentry.captureException(e);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Keeps the subscription so onDestroy can dispose it. retry resubscribes
                        // upstream only, so this runs once.
                        kdsSubscription = d;
                    }
                });
    }

    public static List getDeskNames(KdsDishTvActivity activity) {
        return activity.deskNames;
    }

    public static ArrayList getDeliveryDishes(KdsDishTvActivity activity) {
        return activity.deliveryDishes;
    }

    public static List getAllDishes(KdsDishTvActivity activity) {
        return activity.allDishes;
    }

    public static List getDeskSections(KdsDishTvActivity activity) {
        return activity.deskSections;
    }

    public static List getDishList(KdsDishTvActivity activity) {
        return activity.dishList;
    }

    public static List getAllDishes2(KdsDishTvActivity activity) {
        return activity.allDishes2;
    }

    public static LeftViewType getLeftViewType(KdsDishTvActivity activity) {
        return activity.leftViewType;
    }

    public static ProgressBar getLoadingBar(KdsDishTvActivity activity) {
        return activity.loadingBar;
    }

    public static ViewType getRightViewType(KdsDishTvActivity activity) {
        return activity.currentViewType;
    }

    public static ImageView getRightIcon(KdsDishTvActivity activity) {
        return activity.rightIcon;
    }

    public static TextView getBillTitleView(KdsDishTvActivity activity) {
        return activity.billTitleView;
    }

    public static int getNotifyPageCount(KdsDishTvActivity activity) {
        return activity.notifyPageCount;
    }

    public static String getTag() {
        return TAG;
    }

    public static int getNotifyPageIndex(KdsDishTvActivity activity) {
        return activity.notifyPageIndex;
    }

    public static ImageView getLeftIcon(KdsDishTvActivity activity) {
        return activity.leftIcon;
    }

    public static boolean isCateFilterEnabled(KdsDishTvActivity activity) {
        return activity.cateFilterEnabled;
    }

    public static String getSortItem(KdsDishTvActivity activity) {
        return activity.sortItem;
    }

    public static void setCurrentStaff(KdsDishTvActivity activity, XjkData.Staff staff) {
        activity.currentStaff = staff;
    }

    public static void setDeskPageCount(KdsDishTvActivity activity, int deskPageCount) {
        activity.deskPageCount = deskPageCount;
    }

    public static void setDeskPageIndex(KdsDishTvActivity activity, int deskPageIndex) {
        activity.deskPageIndex = deskPageIndex;
    }

    public static void setTimerDisposable(KdsDishTvActivity activity, Disposable disposable) {
        activity.timerDisposable = disposable;
    }

    public static void setSelectedDish(KdsDishTvActivity activity, Dish dish) {
        activity.selectedDish = dish;
    }

    public static void setLeftPageCount(KdsDishTvActivity activity, int leftPageCount) {
        activity.leftPageCount = leftPageCount;
    }

    public static void setLeftPageIndex(KdsDishTvActivity activity, int leftPageIndex) {
        activity.leftPageIndex = leftPageIndex;
    }

    public static void setBillPageIndex(KdsDishTvActivity activity, int billPageIndex) {
        activity.billPageIndex = billPageIndex;
    }

    public static void setBillPageCount(KdsDishTvActivity activity, int billPageCount) {
        activity.billPageCount = billPageCount;
    }

    public static int getRightPageIndex(KdsDishTvActivity activity) {
        return activity.rightPageIndex;
    }

    public static void setRightPageIndex(KdsDishTvActivity activity, int rightPageIndex) {
        activity.rightPageIndex = rightPageIndex;
    }

    public static int getRightPageCount(KdsDishTvActivity activity) {
        return activity.rightPageCount;
    }

    public static void setRightPageCount(KdsDishTvActivity activity, int rightPageCount) {
        activity.rightPageCount = rightPageCount;
    }

    public static int getAllCount(KdsDishTvActivity activity) {
        return activity.allCount;
    }

    public static int getHideCount(KdsDishTvActivity activity) {
        return activity.hideCount;
    }

    public static boolean isCallMode(KdsDishTvActivity activity) {
        return activity.hasPendingOrder;
    }

    public static RelativeLayout getDeskPopupLayout(KdsDishTvActivity activity) {
        return activity.deskPopupLayout;
    }

    public static BaseQuickAdapter getBillAdapter3(KdsDishTvActivity activity) {
        return activity.billAdapter3;
    }

    public static RecyclerView getDishListRecycler(KdsDishTvActivity activity) {
        return activity.dishListRecycler;
    }

    /**
     * Sets page sizes by zoom level 0, 1 or 2; any other level changes nothing. Example: level 1
     * in TV mode gives 9 and 6, and outside TV it gives 7, 6 and 6. Pagers read these values only
     * when built, so the spinner listener calls switchViewLayout after this.
     */
    public final void applyZoomLevel(int level) {
        // The TV view has its own size table and leaves deskPageRows and deskItemLayout unchanged.
        if (leftViewType == LeftViewType.TV) {
            if (level == 0) {
                leftMaxPages = 7;
                leftPageRows = 5;
            } else if (level == 1) {
                leftMaxPages = 9;
                leftPageRows = 6;
            } else if (level == 2) {
                leftMaxPages = 11;
                leftPageRows = 7;
            }
        } else {
            if (level == 0) {
                leftMaxPages = 6;
                leftPageRows = 5;
                deskPageRows = 5;
                deskItemLayout = R.layout.kd_bill_deskitem;
            } else if (level == 1) {
                leftMaxPages = 7;
                leftPageRows = 6;
                deskPageRows = 6;
                deskItemLayout = R.layout.kd_bill_deskitem;
            } else if (level == 2) {
                leftMaxPages = 8;
                leftPageRows = 7;
                deskPageRows = 7;
                deskItemLayout = R.layout.kd_bill_deskitem;
            }
        }

    }

    /**
     * Opens the dish action dialog in mode 1 and applies the chosen action string. Every action
     * except "完成" and unknown strings then rebuilds, logs, refreshes and sends a change record.
     */
    public final void showDishActionDialog(final Dish dish) {
        final DishRFDialog dd = new DishRFDialog();
        dd.setup(dish, 1, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                // change is a copy of the dish with a new receive time. It carries the action's fs
                // code to the clients or the print queue, while the displayed dish only gets a new
                // fsStr locally.
                final String svalue = (String) result;
                Dish change = new Dish(dish);
                change.newReceiveTime();
                switch (svalue) {
                    case "催":
                        dish.setFsStr("急");
                        change.setFs(54);
                        break;
                    case "起":
                        dish.setFsStr("起");
                        change.setFs(57);
                        break;
                    case "叫":
                        dish.setFsStr("叫");
                        change.setFs(51);
                        break;
                    case "整桌催":
                        // Desk-wide actions rewrite fsStr on every dish of the desk through
                        // changeFsStr and clear the name on change, so the record refers to the
                        // whole desk.
                        dishMgr.changeFsStr(dish.getDesk(), "叫", "急");
                        dishMgr.changeFsStr(dish.getDesk(), "起", "急");
                        dishMgr.changeFsStr(dish.getDesk(), "即", "急");
                        change.setName("");
                        change.setFs(64);
                        break;
                    case "整桌起":
                        dishMgr.changeFsStr(dish.getDesk(), "叫", "起");
                        change.setName("");
                        change.setFs(67);
                        break;
                    case "整桌等":
                        dishMgr.changeFsStr(dish.getDesk(), "即", "叫");
                        dishMgr.changeFsStr(dish.getDesk(), "起", "叫");
                        dishMgr.changeFsStr(dish.getDesk(), "急", "叫");
                        change.setName("");
                        change.setFs(61);
                        break;
                    // Serving returns early, so it skips the log, the broadcast and the shared
                    // refresh below. It does its own rebuild and refresh instead.
                    case "完成":
                    {
                        // A dialog quantity strictly between 0 and the dish quantity serves only
                        // that amount; anything else serves the whole dish. Example: qty 5 with
                        // dialog 2 serves 2, while dialog 0 or 5 serves all 5.
                        if (dd.quantity > 0.0F && dd.quantity < dish.getQty()) { // 部分出品
                            new StringBuilder("部分出品：" + dish.getQty());
                            invokeStartDishQty(KdsDishTvActivity.this, dish, dd.quantity);
                        } else {
                            invokeStartDishQty(KdsDishTvActivity.this, dish, 0.0F);
                        }
                        dishMgr.rebuildDoneView();
                        invokeRefreshDishList(KdsDishTvActivity.this, ViewType.LAST);
                    }
                    return;
                    case "起凉菜":
                        change.setFs(66);
                        change.setName("起凉菜");
                        break;
                    case "起热菜":
                        dishMgr.changeFsStr(dish.getDesk(), "叫", "起");
                        change.setFs(67);
                        change.setName("起热菜");
                        break;
                    case "起主食":
                        dishMgr.changeFsStr(dish.getDesk(), "叫", "起");
                        change.setFs(68);
                        change.setName("起主食");
                        break;
                    case "修改要求":
                        change.setFs(77);
                        // Sets modify to 5 minutes (300000 ms) after now.
                        dish.setModify(System.currentTimeMillis() + 300000L);
                        break;
                    case "菜已上齐":
                        change.setName("");
                        change.setFs(62);
                        // Marks every dish of the desk DONE in dishMgr in addition to sending
                        // change.
                        dishMgr.markDeskState(dish.getDesk(), Dish.Status.DONE);
                        break;
                    // A copy of the first display entry for this desk is rewritten and printed, so
                    // the entry shown stays as it is. Its name is cleared, and its remarks become
                    // one line per union item. Its quantity becomes the line count, so 3 items
                    // print as "3 道".
                    case "总单": // 打印总单
                        for (Dish x : dishMgr.getDisplayList()) {
                            if (x.getDesk().equals(dish.getDesk())) {
                                String kw = "";
                                int cnt = 0;
                                for (Dish p: x.getUnionsByOrd()) {
                                    kw += p.getName() + p.getKw() +"\t x " + p.getQtyUnit()+ "\n";
                                    cnt++;
                                }
                                x = new Dish(x);
                                x.setName("");
                                float qty = cnt;
                                x.setOrg_qty(qty);
                                x.setQty(qty);
                                x.setUnit("道");
                                x.setKw(kw);
                                KdsUtils.printBill(KdsDishTvActivity.this, x);
                                break;
                            }
                        }
                        break;
                    // An unknown action does nothing: no log, refresh or broadcast.
                    default:
                        return;
                }

                // Every action that reached break ends here. With device_ca_ta_call set, change is
                // sent to clients; otherwise it goes to printAndQueueDish.
                dishMgr.rebuildDoneView();
                KdsCenter.uploadLog("201", svalue + " [" + dish.getDesk() + "]" + dish.getName() + "x" + dish.getQtyUnit());
                invokeRefreshDishList(KdsDishTvActivity.this, ViewType.LAST);
                if (prefs.getBoolean("device_ca_ta_call", false)) {
                    KdsCenter.sendDishToClients(change, 9100, false);
                } else {
                    KdsUtils.printAndQueueDish(change);
                }
            }

            @Override
            public void error(Object errorMessage) {

            }
        });

        dd.show(getSupportFragmentManager(), "DishDialogFragment");
    }

    /**
     * Builds a pager of leftPageRows by pageColumns for the desk grid. Its listener writes
     * deskPageCount and deskPageIndex.
     */
    public final void setupRightLayoutManager() {
        itemPagerLayout = new PagerGridLayoutManager(leftPageRows, pageColumns, 1, 1);
        // 设置滚动监听
        itemPagerLayout.setPageListener(new PagerGridLayoutManager.PageListener() {
            @Override
            public void onPageSizeChanged(int pageSize) {
                setDeskPageCount(KdsDishTvActivity.this, pageSize);
                invokeUpdateTotalText(KdsDishTvActivity.this);
            }
            @Override
            public void onPageSelect(int pageIndex) {
                setDeskPageIndex(KdsDishTvActivity.this, pageIndex);
                invokeUpdateTotalText(KdsDishTvActivity.this);
            }
        });
        // This replaces whatever layout manager deskRecycler had. The TV view uses the same
        // recycler and field, so the last builder wins.
        deskRecycler.setLayoutManager(itemPagerLayout);
        // 设置固定大小
        deskRecycler.setHasFixedSize(true);
    }

    /**
     * Recomputes the right pane (dishList) and the desk/bill source list (allDishes) for a view
     * type, sorts both and notifies the adapters.
     */
    public final void switchViewType(ViewType vt) {
        // In TV mode only the desk sections are rebuilt. dishList, allDishes and the tab colors
        // stay as they were.
        if (leftViewType == LeftViewType.TV) {
            buildDeskSections();
            bottomText.setText("桌台: " + deskSections.size());
            if (tvAdapter != null) tvAdapter.notifyDataSetChanged();
            return;
        }
        if (vt == ViewType.LAST) {
            // Passing LAST while a single desk is open keeps the DESK view; otherwise the saved
            // type is restored.
            if (currentViewType != ViewType.DESK) {
                int tt = prefs.getInt("tv_right_view_type", 2);
                currentViewType = ViewType.values()[tt];
            }
        } else {
            currentViewType = vt;
            // DONE is never saved, so a later LAST or a restart returns to the previous tab
            // instead of the done list.
            if (vt != ViewType.DONE) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("tv_right_view_type", currentViewType.ordinal());
                editor.apply();
            }
        }

        // Every case below refills allDishes after this clear. ALL and DONE read the display list
        // directly, while CURR, TAKE and DESK go through filterDishes("").
        allDishes.clear();
        // 按钮互斥，切换底色
        findViewById(R.id.title_items_all).setBackgroundColor(getResources().getColor(R.color.gray));
        findViewById(R.id.title_items_in).setBackgroundColor(getResources().getColor(R.color.gray));
        findViewById(R.id.title_items_takeout).setBackgroundColor(getResources().getColor(R.color.gray));
        findViewById(R.id.title_items_over).setBackgroundColor(getResources().getColor(R.color.gray));

        switch (currentViewType) {
            case ALL: {
                // Only this case leaves allDishes unfiltered by the cached desk list.
                allDishes.addAll(dishMgr.getDisplayList());
                dishList.clear();
                dishList.addAll(dishMgr.getDisplayDishes());
                findViewById(R.id.title_items_all).setBackgroundColor(getResources().getColor(R.color.light_purple));
                billTitleView.setText("菜品 " + dishList.size());
            }
            break;

            case CURR: // 堂食
            {
                filterDishes("");
                dishList.clear();
                dishList.addAll(dishMgr.getDisplayDishes());
                findViewById(R.id.title_items_in).setBackgroundColor(getResources().getColor(R.color.light_purple));
                billTitleView.setText("菜品 " + dishList.size());
            }
            break;

            case TAKE: { // 外卖
                filterDishes("");
                dishList.clear();
                dishList.addAll(dishMgr.getTakeoutDishes());
                findViewById(R.id.title_items_takeout).setBackgroundColor(getResources().getColor(R.color.light_purple));
                billTitleView.setText("外卖 " + dishList.size());
            }
            break;

            case DONE: // done
            {
                for (Dish dd: dishMgr.getDisplayList()) {
                    // A desk counts as done when its done count equals its union item count. For
                    // example, 4 of 4 is added, while 3 of 4 is not.
                    if (dd.getUnionItemSize() == dd.getDoneCount()) allDishes.add(dd);
                }
                dishList.clear();
                dishList.addAll(dishMgr.getFinishedDishes());
                findViewById(R.id.title_items_over).setBackgroundColor(getResources().getColor(R.color.light_purple));
                billTitleView.setText("已完成 " + dishList.size());
            }
            break;

            case DESK: {
                filterDishes("");
                // dishList is replaced only if the selected desk is still in allDishes. Otherwise
                // it keeps its previous contents.
                if (selectedDish != null) {
                    for (Dish dish : allDishes) {
                        if (selectedDish.getDesk().equals(dish.getDesk())) {
                            dishList.clear();
                            dishList.addAll(dish.getUnionsByOrd());
                            break;
                        }
                    }
                }
            }
            break;
        }

        // 排序
        Collections.sort(allDishes, new Comparator<Dish>() {
            @Override
            public int compare(Dish dt1, Dish dt2) {
                // With "sort1", desks sort by KdsUtils.getDishTimeout, descending in the DONE view
                // and ascending elsewhere. Any other mode sorts by desk name as a string, so "10"
                // comes before "2".
                if (getCurrentDesk(KdsDishTvActivity.this).equals("sort1")) {
                    if (getRightViewType(KdsDishTvActivity.this) == ViewType.DONE) {
                        return (int) (KdsUtils.getDishTimeout(dt2) - KdsUtils.getDishTimeout(dt1));
                    } else {
                        return (int) (KdsUtils.getDishTimeout(dt1) - KdsUtils.getDishTimeout(dt2));
                    }
                } else return dt1.getDesk().compareTo(dt2.getDesk());
            }
        });

        // DESK keeps the desk's ordinal order and DONE keeps the finished order, so only the other
        // views re-sort dishList.
        if (currentViewType != ViewType.DESK && currentViewType != ViewType.DONE) {
            // 排序展示
            Collections.sort(dishList, new Comparator<Dish>() {
                @Override
                public int compare(Dish dt1, Dish dt2) {
                    // fs 1 sinks to the end and fs 4 rises to the front, and ties fall back to the
                    // longest duration first. Example: fs 4 with duration 2 comes before fs 0 with
                    // duration 10.
                    if (dt1.getFs() == dt2.getFs()) {
                        return dt2.getDuration() - dt1.getDuration();
                    } else if (dt1.getFs() == 1) {
                        return 1;
                    } else if (dt2.getFs() == 1) {
                        return -1;
                    } else if (dt1.getFs() == 4) {
                        return -1;
                    } else if (dt2.getFs() == 4) {
                        return 1;
                    } else return dt2.getDuration() - dt1.getDuration();
                }
            });
        }

        // deskAdapter, foodsAdapter and billAdapter may not exist yet, but dishAdapter is created
        // in onCreate before any call here.
        if (deskAdapter != null) deskAdapter.notifyDataSetChanged();
        if (foodsAdapter != null) foodsAdapter.notifyDataSetChanged();
        if (billAdapter != null) {
            billAdapter.notifyDataSetChanged();
        }

        dishAdapter.notifyDataSetChanged();
        bottomText.setText("桌台: " + allDishes.size());
    }

    /**
     * The food grid is sized from the current leftPageRows and pageColumns. Like the right grid,
     * it must be rebuilt after a zoom change.
     */
    public final void setupLeftLayoutManager() {
        billLayoutManager = new PagerGridLayoutManager(leftPageRows, pageColumns, 1);
        // 设置滚动监听
        billLayoutManager.setPageListener(new PagerGridLayoutManager.PageListener() {
            @Override
            public void onPageSizeChanged(int pageSize) {
                // These counters feed updateTotalText outside BILL mode, and the bottom arrows
                // page this same manager.
                setLeftPageCount(KdsDishTvActivity.this, pageSize);
                invokeUpdateTotalText(KdsDishTvActivity.this);
            }

            @Override
            public void onPageSelect(int pageIndex) {
                setLeftPageIndex(KdsDishTvActivity.this, pageIndex);
                invokeUpdateTotalText(KdsDishTvActivity.this);
            }
        });
        foodRecycler.setLayoutManager(billLayoutManager);
    }

    /**
     * Applies a left mode: it shows the matching recycler and bottom arrows, builds that mode's
     * adapter, syncs the spinner and the delivery panel, and updates the total text.
     */
    public final void applyLeftViewType(LeftViewType type) {
        // HIDE is not saved, and it matches none of the apply branches below, so only
        // updateTotalText runs after it.
        if (type == LeftViewType.HIDE) {
            findViewById(R.id.toggleButton_desk).setBackgroundResource(R.color.gray);
            findViewById(R.id.toggleButton_bill).setBackgroundResource(R.color.gray);
            findViewById(R.id.toggleButton_food).setBackgroundResource(R.color.gray);
            deskRecycler.setVisibility(View.GONE);
            foodRecycler.setVisibility(View.GONE);
            billRecycler.setVisibility(View.GONE);
            findViewById(R.id.bottom_desk1_text).setVisibility(View.GONE);
            findViewById(R.id.bottom_desk2_text).setVisibility(View.GONE);
            findViewById(R.id.bottom_desk3_text).setVisibility(View.GONE);
            leftViewType = LeftViewType.HIDE;
        } else if (type == LeftViewType.LAST) {
            // 恢復上次模式
            String intentViewType = prefs.getString("tv_view_type", "");
            // A non-empty tv_view_type string wins over the saved ordinal. "i1" to "i4" map to
            // BILL, FOOD, TV and DELIVERY, and any other non-empty value gives DESK.
            if (!intentViewType.equals("")) {
                switch (intentViewType) {
                    case "i1":
                        leftViewType = LeftViewType.BILL;
                        break;
                    case "i2":
                        leftViewType = LeftViewType.FOOD;
                        break;
                    case "i3":
                        leftViewType = LeftViewType.TV;
                        break;
                    case "i4":
                        leftViewType = LeftViewType.DELIVERY;
                        break;
                    default:
                        leftViewType = LeftViewType.DESK;
                        break;
                }
            } else {
                // The saved ordinal is never LAST or HIDE, because only the branch below writes
                // it.
                int savedOrdinal = prefs.getInt("tv_left_view_type", 2); // 預設 DESK
                leftViewType = LeftViewType.values()[savedOrdinal];
            }
        } else {
            if (leftViewType != type) {
                leftViewType = type;
            }
            // 保存當前模式
            SharedPreferences.Editor editor = prefs.edit();
            // Removing tv_view_type makes later LAST calls use the ordinal saved here.
            editor.remove("tv_view_type");
            editor.putInt("tv_left_view_type", leftViewType.ordinal());
            editor.apply();
        }

        // 應用視圖
        if (leftViewType == LeftViewType.DESK) {
            // DESK and BILL parse the "bill" mode into dishMgr, FOOD and DELIVERY clear the mode,
            // and TV and FULL_NOTIFY leave it as it is.
            dishMgr.parseKdsMode("bill");
            findViewById(R.id.toggleButton_desk).setBackgroundResource(R.color.light_purple);
            findViewById(R.id.toggleButton_bill).setBackgroundResource(R.color.gray);
            findViewById(R.id.toggleButton_food).setBackgroundResource(R.color.gray);
            deskRecycler.setVisibility(View.VISIBLE);
            foodRecycler.setVisibility(View.GONE);
            billRecycler.setVisibility(View.GONE);
            findViewById(R.id.bottom_desk1_text).setVisibility(View.GONE);
            findViewById(R.id.bottom_desk2_text).setVisibility(View.GONE);
            findViewById(R.id.bottom_desk3_text).setVisibility(View.GONE);
            setupDeskAdapter();
            // The spinner index follows the mode: 0 DESK, 1 BILL, 2 FOOD, 3 TV, 4 DELIVERY, 5
            // notify.
            deskSpinner.selectItemByIndex(0);
            updateDeliveryPanel(false);
        } else if (leftViewType == LeftViewType.BILL) {
            dishMgr.parseKdsMode("bill");
            findViewById(R.id.toggleButton_food).setBackgroundResource(R.color.gray);
            findViewById(R.id.toggleButton_bill).setBackgroundResource(R.color.light_purple);
            findViewById(R.id.toggleButton_desk).setBackgroundResource(R.color.gray);
            deskRecycler.setVisibility(View.GONE);
            foodRecycler.setVisibility(View.GONE);
            billRecycler.setVisibility(View.VISIBLE);
            findViewById(R.id.bottom_desk1_text).setVisibility(View.VISIBLE);
            findViewById(R.id.bottom_desk2_text).setVisibility(View.VISIBLE);
            findViewById(R.id.bottom_desk3_text).setVisibility(View.VISIBLE);
            setupBillLayout(0);
            deskSpinner.selectItemByIndex(1);
            updateDeliveryPanel(false);
        } else if (leftViewType == LeftViewType.FOOD) {
            dishMgr.clearMode();
            findViewById(R.id.toggleButton_food).setBackgroundResource(R.color.light_purple);
            findViewById(R.id.toggleButton_bill).setBackgroundResource(R.color.gray);
            findViewById(R.id.toggleButton_desk).setBackgroundResource(R.color.gray);
            deskRecycler.setVisibility(View.GONE);
            foodRecycler.setVisibility(View.VISIBLE);
            billRecycler.setVisibility(View.GONE);
            findViewById(R.id.bottom_desk1_text).setVisibility(View.VISIBLE);
            findViewById(R.id.bottom_desk2_text).setVisibility(View.VISIBLE);
            findViewById(R.id.bottom_desk3_text).setVisibility(View.VISIBLE);
            setupFoodsAdapter();
            updateDeliveryPanel(false);
            deskSpinner.selectItemByIndex(2);
        } else if (leftViewType == LeftViewType.DELIVERY) {
            // DELIVERY reuses foodRecycler with its own sorted adapter and turns on the category
            // strip.
            dishMgr.clearMode();
            deskRecycler.setVisibility(View.GONE);
            foodRecycler.setVisibility(View.VISIBLE);
            billRecycler.setVisibility(View.GONE);
            findViewById(R.id.bottom_desk1_text).setVisibility(View.VISIBLE);
            findViewById(R.id.bottom_desk2_text).setVisibility(View.VISIBLE);
            findViewById(R.id.bottom_desk3_text).setVisibility(View.VISIBLE);
            sortAndShowFoods();
            updateDeliveryPanel(true);
            deskSpinner.selectItemByIndex(4);
        } else if (leftViewType == LeftViewType.TV) {
            // TV reuses deskRecycler, and initDishRecycler installs its own pager and adapter
            // there.
            deskRecycler.setVisibility(View.VISIBLE);
            foodRecycler.setVisibility(View.GONE);
            billRecycler.setVisibility(View.GONE);
            findViewById(R.id.bottom_desk1_text).setVisibility(View.GONE);
            findViewById(R.id.bottom_desk2_text).setVisibility(View.GONE);
            findViewById(R.id.bottom_desk3_text).setVisibility(View.GONE);
            initDishRecycler();
            deskSpinner.selectItemByIndex(3);
            updateDeliveryPanel(false);
        } else if (leftViewType == LeftViewType.FULL_NOTIFY) {
            // FULL_NOTIFY hides every left recycler and puts the notify list into
            // dishListRecycler.
            deskRecycler.setVisibility(View.GONE);
            foodRecycler.setVisibility(View.GONE);
            billRecycler.setVisibility(View.GONE);
            findViewById(R.id.bottom_desk1_text).setVisibility(View.GONE);
            findViewById(R.id.bottom_desk2_text).setVisibility(View.GONE);
            findViewById(R.id.bottom_desk3_text).setVisibility(View.GONE);
            deskSpinner.selectItemByIndex(5);// 選中通知項
            setupNotifyRecycler();
            updateDeliveryPanel(false);
        }
        // Runs for every type, including HIDE, so the page text always reflects the counters for
        // the new mode.
        updateTotalText();
    }
    /**
     * Labels the ten quantity buttons inputQty+1 to inputQty+10 and enables only those quantities
     * that do not exceed total.
     */
    public void refreshPageButtons(Float total){
        pendingTotal = total;
        // "##.##" drops trailing zeros, so 11.0 shows as "11" and 11.5 as "11.5".
        NumberFormat df = new DecimalFormat("##.##");
        ((TextView) findViewById(R.id.B1)).setText(df.format(inputQty + 1));
        ((TextView) findViewById(R.id.B2)).setText(df.format(inputQty + 2));
        ((TextView) findViewById(R.id.B3)).setText(df.format(inputQty + 3));
        ((TextView) findViewById(R.id.B4)).setText(df.format(inputQty + 4));
        ((TextView) findViewById(R.id.B5)).setText(df.format(inputQty + 5));
        ((TextView) findViewById(R.id.B6)).setText(df.format(inputQty + 6));
        ((TextView) findViewById(R.id.B7)).setText(df.format(inputQty + 7));
        ((TextView) findViewById(R.id.B8)).setText(df.format(inputQty + 8));
        ((TextView) findViewById(R.id.B9)).setText(df.format(inputQty + 9));
        ((TextView) findViewById(R.id.B10)).setText(df.format(inputQty + 10));
        // When at least ten more units remain, all ten buttons are enabled. Example: inputQty 10
        // with total 25 enables 11 to 20.
        if(total>=inputQty+10){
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
        }else{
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
            // diff is truncated toward zero. Example: total 13.5 with inputQty 10 gives 3, which
            // enables B1 to B3 (11 to 13). A diff of 0 or less enables nothing.
            int diff = (int)(total - inputQty);
            // 依剩餘數量啟用對應的按鈕（逐級向下）
            switch (diff){
                // Each case falls through to the lower ones, so entering at case n enables buttons
                // n down to 1.
                case 10: findViewById(R.id.B10).setEnabled(true);
                case 9:  findViewById(R.id.B9).setEnabled(true);
                case 8:  findViewById(R.id.B8).setEnabled(true);
                case 7:  findViewById(R.id.B7).setEnabled(true);
                case 6:  findViewById(R.id.B6).setEnabled(true);
                case 5:  findViewById(R.id.B5).setEnabled(true);
                case 4:  findViewById(R.id.B4).setEnabled(true);
                case 3:  findViewById(R.id.B3).setEnabled(true);
                case 2:  findViewById(R.id.B2).setEnabled(true);
                case 1:  findViewById(R.id.B1).setEnabled(true);
                    break;
            }
        }
    }



    /**
     * Opens the bill items popup as a checklist of the desk's unfinished items and wires its OK
     * button to serve the checked ones. If no item qualifies, the popup stays closed.
     */
    public final void showBillItems(Dish dish, boolean showAll, int selectedPos) {
        ArrayList<DishCheck> dcs = new ArrayList<>();
        if (dish.getUnionItemSize() > 0) {
            List<Dish> unions = dish.getUnionsByOrd();
            // i counts every union in getUnionsByOrd order, including skipped ones, so selectedPos
            // refers to that list. BillAdapter passes row positions from the same order.
            for (int i = 0; i < unions.size(); i++) {
                Dish b = unions.get(i);
                // Finished, invalid and fs 9 items are left out of the checklist.
                if (b.isDoneOrInvalid() || b.getFs() == 9) continue;
                // showAll checks every item, and selectedPos checks only that row. The bill card
                // click passes -1, which leaves everything unchecked.
                if (showAll || i == selectedPos) {
                    dcs.add(new DishCheck(b, true));
                } else {
                    dcs.add(new DishCheck(b, false));
                }
            }
            if (!dcs.isEmpty()) {
                // 更新按鈕文字，顯示勾選數量
                if (showAll)
                    ((Button) findViewById(R.id.button_billitems_ok)).setText("出品 [ " + dcs.size() + " ]");
                else
                    ((Button) findViewById(R.id.button_billitems_ok)).setText("出品 [ " + "1" + " ]");
                // A new adapter is built on each call. The click listener below closes over dcs,
                // which is this adapter's list.
                billAdapter2 = new ClientBillItemAdapter(R.layout.kd_bill_clientitem, dcs);
                billAdapter2.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
                    @Override
                    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                        DishCheck dtc = dcs.get(position);
                        if (view.getId() == R.id.jd_item_check) {
                            dtc.setChecked(!dtc.isChecked());
                            // 統計勾選數量並更新按鈕
                            int checkedCount = 0;
                            for (DishCheck item : dcs) {
                                if (item.isChecked()) {
                                    checkedCount++;
                                }
                            }
                            ((Button) findViewById(R.id.button_billitems_ok)).setText("出品 [ " + checkedCount + " ]");
                        } else if (view.getId() == R.id.jd_item_dishNameTv) {
                            KdsDishTvActivity.invokeShowDishDetail(KdsDishTvActivity.this, dtc.getDish());
                        }
                        // This refreshes the bill grid's billAdapter after a checkbox toggle or a
                        // name tap.
                        KdsDishTvActivity.getBillAdapter(KdsDishTvActivity.this).notifyDataSetChanged();
                    }
                });
                // The title counts every union, including items left out of the checklist.
                String title = "台号:" + dish.getDesk() + "  菜品:" + dish.getUnions().size();
                ((TextView) findViewById(R.id.title_billitems)).setText(title);
                billItemsRecycler.setAdapter(billAdapter2);
                billItemsLayout.setVisibility(View.VISIBLE);

                findViewById(R.id.button_billitems_ok).setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("SuspiciousIndentation")
                    @Override
                    public void onClick(View view) {
                        // dcs is never empty here because of the check above, so the guard is a
                        // no-op.
                        if (dcs.isEmpty()) {
                            return;
                        }
                        SharedPreferences prefs = KdsDishTvActivity.this.prefs;

                        // With disable_done set, the OK button does nothing.
                        boolean isReadOnly = prefs.getBoolean("disable_done", false);
                        if (isReadOnly) return;

                        String msg = "";
                        // When PrintRouter has clients, checked items go through onDishReceived and a
                        // "送单" event instead of being marked done and printed here.
                        if(PrintRouter.getInstance().hasClients()){
                            for (DishCheck dc : dcs) {
                                if (dc.isChecked()) {
                                    msg += dc.getDish().getDishString();
                                    KdsDishTvActivity.invokeOnDishReceived(KdsDishTvActivity.this, dc.getDish());
                                }
                            }
                            KdsCenter.uploadLog("201", "送单["+dish.getDesk()+"] "+msg);
                            dishMgr.rebuildDoneView();

                            KdsDishTvActivity.invokeApplyLeftViewType(KdsDishTvActivity.this, LeftViewType.LAST);
                            KdsDishTvActivity.getBillItemsLayout(KdsDishTvActivity.this).setVisibility(View.INVISIBLE);
                            FollowSyncThread.getInstance().resetCrcs();
                            return;
                        }
                        // cc counts served items and later becomes the summary quantity. Example:
                        // 3 checked items print as "3 道".
                        int cc = 0;

                        for (DishCheck dc : dcs) {
                            if (dc.isChecked()) {
                                // Each item is marked done before it is printed. The rebuildDoneView()
                                // further down then shows the new state.
                                dishMgr.finishDish(dc.getDish());
                                Dish d = dc.getDish();
                                String oneKW = "";
                                if (!d.getKw().isEmpty()) oneKW += "[" + d.getKw() + "]";

                                // The remark line is "[kw]" plus bz. If bz contains a phone-tail
                                // marker, only the bz text before the marker is kept, and that
                                // text is then cut again at "顾客需要" or "环保单".
                                String tmpString = oneKW + d.getBz();
                                int idx = d.getBz().indexOf("食客手机尾号");
                                if (idx == -1) idx = d.getBz().indexOf("收餐人隐私号");
                                if (idx >= 0) {
                                    tmpString = d.getBz().substring(0, idx);
                                }
                                idx = tmpString.indexOf("顾客需要");
                                if (idx == -1) idx = tmpString.indexOf("环保单");
                                if (idx >= 0) {
                                    tmpString = tmpString.substring(0, idx);
                                }
                                // Each line is name, kw, trimmed remark, a tab and "x" quantity,
                                // followed by a newline.
                                msg += dc.getDish().getName() + dc.getDish().getKw() + tmpString + "\t x " + dc.getDish().getQtyUnit() + "\n";
                                KdsUtils.printAndQueueDish(dc.getDish());
                                cc++;
                            }
                        }
                        // The desk entry passed in is changed directly, not copied: its name is
                        // cleared and its quantity, unit and kw become the summary.
                        dish.setName("");
                        dish.setOrg_qty(1.0f * cc);
                        dish.setQty(1.0f * cc);
                        dish.setUnit("道");
                        dish.setKw(msg);
                        // The summary ticket prints only when donePrint is set. The per-item
                        // printAndQueueDish calls above run regardless.
                        if (donePrint) KdsUtils.printBill(KdsDishTvActivity.this, dish);

                        KdsCenter.uploadLog("201", "按单出品["+dish.getDesk()+"] "+msg);

                        // Both paths end with the same rebuild, restore of the left mode, closing
                        // of the popup and CRC reset.
                        dishMgr.rebuildDoneView();
                        KdsDishTvActivity.invokeApplyLeftViewType(KdsDishTvActivity.this, LeftViewType.LAST);
                        KdsDishTvActivity.getBillItemsLayout(KdsDishTvActivity.this).setVisibility(View.INVISIBLE);
                        FollowSyncThread.getInstance().resetCrcs();
                    }
                });
            }
        }
    }

    /**
     * Builds or reuses the bill grid pager and BillAdapter over allDishes for a column count. A
     * count of 0 means "keep the current columns".
     */
    public final void setupBillLayout(int columnCount) {
        // re-use existing layout builder
        if (billPagerLayout != null && billAdapter != null && (columnCount == 0 || columnCount == billColumns)) {
            billAdapter.notifyDataSetChanged();
            return;
        }

        // Example: switchViewLayout passes 5-(1+2)=2 for two right columns, which becomes the new
        // billColumns.
        if (columnCount > 0) {
            billColumns = columnCount;
        }
        // Nine columns select three rows of the small desk and item layouts. Any other count uses
        // two rows of the normal layouts. deskItemLayout is the row layout for each card's items.
        if (billColumns == 9) {
            billPagerLayout = new PagerGridLayoutManager(3, 9, 1, 1);
            billAdapter = new BillAdapter(R.layout.kd_bill_desk_small, allDishes);
            deskItemLayout = R.layout.kd_bill_deskitem_small;
        } else {
            billPagerLayout = new PagerGridLayoutManager(2, billColumns, 1, 1);
            billAdapter = new BillAdapter(R.layout.kd_bill_desk, allDishes);
            deskItemLayout = R.layout.kd_bill_deskitem;
        }
        // SnapHelper.attachToRecyclerView throws if the RecyclerView already has a fling listener.
        // Clearing it lets this method rebuild the layout on the same recycler. The helper is
        // detached first so that it attaches again below.
        billSnapHelper.attachToRecyclerView(null);
        billRecycler.setOnFlingListener(null);
        billRecycler.setLayoutManager(billPagerLayout);
        billRecycler.setHasFixedSize(true);
        billSnapHelper.attachToRecyclerView(billRecycler);
        // Positions index allDishes directly, which is valid because billAdapter is built over
        // that same list.
        billAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, final int position) {
                Dish item = (Dish) getAllDishes(KdsDishTvActivity.this).get(position);
                getTag();
                // Tapping the desk name opens the popup with every item checked.
                if ( view.getId() == R.id.jd_item_desknameTv) {
                    invokeUpdateDishState(KdsDishTvActivity.this, item, true, 0);
                }
            }
        });

        // Tapping elsewhere on a card opens the popup with nothing checked (selectedPos -1).
        billAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, final int position) {
                Dish item = (Dish) getAllDishes(KdsDishTvActivity.this).get(position);
                getTag();
                invokeUpdateDishState(KdsDishTvActivity.this, item, false, -1);
            }
        });

        billRecycler.setAdapter(billAdapter);
        // onPageSelect's argument is stored as the bill page index and onPageSizeChanged's as the
        // bill page count.
        billPagerLayout.setPageListener(new PagerGridLayoutManager.PageListener() {

            @Override
            public void onPageSelect(int row) {
                setBillPageIndex(KdsDishTvActivity.this, row);
                invokeUpdateTotalText(KdsDishTvActivity.this);
            }

            @Override
            public void onPageSizeChanged(int column) {
                setBillPageCount(KdsDishTvActivity.this, column);
                invokeUpdateTotalText(KdsDishTvActivity.this);
            }
        });
    }

    /**
     * Shows the category strip for DELIVERY when category filtering is on, and hides it otherwise.
     */
    public final void updateDeliveryPanel(boolean toShow) {
        if (toShow && cateFilterEnabled) {
            findViewById(R.id.layout_delivery).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_delivery_view).setVisibility(View.GONE);
            // Resetting selectedCate to "全部" shows every category until the user taps another one.
            KdsShelfLifeActivity.selectedCate = "全部";
            deskNames.clear();
            deskNames.add("全部");
            // Categories come from DishMgr.foodList. Empty, null and repeated categories are
            // skipped, so each one appears once after "全部".
            ArrayList<XjkData.Food> fooditems = DishMgr.foodList;
            if (fooditems != null) {
                for (XjkData.Food item : fooditems) {
                    if (item.getCate() != null && !item.getCate().isEmpty()) {
                        if (!deskNames.contains(item.getCate())) {
                            deskNames.add(item.getCate());
                        }
                    }
                }
            }
            cateAdapter = new KdsShelfLifeActivity.CatesAdapter(R.layout.kd_cate_item2,deskNames);
            // The tap refills allDishes2 with pending dishes that have a positive quantity and
            // match the chosen category, or with all of them for "全部". The grid's sort order is
            // not reapplied.
            cateAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, final int position) {
                    KdsCenter.hideKeyboard(KdsDishTvActivity.this);
                    KdsShelfLifeActivity.selectedCate = (String) getDeskNames(KdsDishTvActivity.this).get(position);
                    getAllDishes2(KdsDishTvActivity.this).clear();
                    for (Dish DMItem : dishMgr.getPendingDishes()) {
                        if (DMItem.getQty() > 0 &&
                                (KdsShelfLifeActivity.selectedCate.equals("全部")
                                        || KdsShelfLifeActivity.selectedCate.equals(DMItem.getCate()))
                        ) {
                            getAllDishes2(KdsDishTvActivity.this).add(DMItem);
                        }
                    }
                    // The food grid's adapter (FOOD and DELIVERY both build foodsAdapter on this
                    // list) must be told it changed.
                    getFoodsAdapter(KdsDishTvActivity.this).notifyDataSetChanged();
                }
            });
            cateRecycler.setAdapter(cateAdapter);
        }else {
            // The layout is hidden for every call except DELIVERY with filtering on.
            findViewById(R.id.layout_delivery).setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the delivery strip: the staff title, the list of pending deliveries and the count
     * on the confirm button.
     */
    public final void updateDeliveryText() {
        StringBuilder sb = new StringBuilder();
        for (Dish item : deliveryDishes) {
            sb.append(item.getName());
            sb.append("x");
            sb.append(item.getQtyUnit());
            sb.append(", ");
        }
        // With no staff picked, the title is just "传菜：".
        String title = "传菜：";
        if (currentStaff != null) {
            title = title + currentStaff.getName();
        }
        ((TextView) findViewById(R.id.textview_delivery_name)).setText(title) ;
        ((TextView) findViewById(R.id.textview_delivery_list)).setText(sb.toString()) ;
        ((Button) findViewById(R.id.button_delivery_confirm)).setText("确认传菜" + deliveryDishes.size() + "道") ;
    }

    /**
     * Serves the chosen quantity across the pending bill dishes; B11 and B12 page the
     * quantity buttons by ten instead.
     */
    public void NumButtonClick(View view) {
        // A null view serves 1 without adding inputQty. The food grid uses this for
        // single-quantity dishes.
        float qty = 1.0F;
        // B1 to B10 give 1 to 10 plus inputQty, so B3 at inputQty 10 serves 13. Any other unknown
        // id gives 0 plus inputQty.
        if (view != null) {
            if (view.getId() != R.id.B1) {
                if (view.getId() == R.id.B2) {
                    qty = 2.0F;
                } else if (view.getId() == R.id.B3) {
                    qty = 3.0F;
                } else if (view.getId() == R.id.B4) {
                    qty = 4.0F;
                } else if (view.getId() == R.id.B5) {
                    qty = 5.0F;
                } else if (view.getId() == R.id.B6) {
                    qty = 6.0F;
                } else if (view.getId() == R.id.B7) {
                    qty = 7.0F;
                } else if (view.getId() == R.id.B8) {
                    qty = 8.0F;
                } else if (view.getId() == R.id.B9) {
                    qty = 9.0F;
                } else if (view.getId() == R.id.B10) {
                    qty = 10.0F;
                } else if (view.getId() == R.id.B11) {
                    if (inputQty >= 10.0F) {
                        inputQty = inputQty - 10.0F;
                    }
                    refreshPageButtons(pendingTotal);
                    return;
                } else if (view.getId() == R.id.B12) {
                    float total = pendingTotal;
                    if (total > inputQty + 10.0F) {
                        inputQty = inputQty + 10.0F;
                    }
                    refreshPageButtons(total);
                    return;
                } else {
                    // Unknown ids fall through to qty 0 before inputQty is added.
                    qty = 0.0F;
                }
            }
            qty += inputQty;
        }
        // The log line starts with the requested total, and each served item is then appended to
        // it.
        StringBuilder sb = new StringBuilder("数量出品：" + qty);
        hidePopups();
        // Marks the batch for the duration of the loop and is cleared right after it.
        inBatchDone = true;
        for (Dish item : billDishes) {
            // Return (fs 9) items are confirmed through onDishReceived and use none of the
            // quantity.
            if (item.getFs() == 9) {
                sb.append(",退单确认[");
                sb.append(item.getDesk());
                sb.append("]");
                sb.append(item.getName());
                sb.append("x");
                sb.append(item.getQtyUnit());
                onDishReceived(item);
                continue;
            }
            // Items are served whole while qty covers them, and the remainder is served partly.
            // Example: items of 2, 3 and 4 with qty 4 serve 2 in full and 2 of 3, then stop,
            // leaving the third untouched.
            if (qty >= item.getQty()) {
                qty -= item.getQty();
                sb.append(",[");
                sb.append(item.getDesk());
                sb.append("]");
                sb.append(item.getName());
                sb.append("x");
                sb.append(item.getQtyUnit());
                handleChefDone(item, 0.0F);
            } else {
                // The partial branch passes the remaining qty to handleChefDone and then sets it
                // to 0, which ends the loop below.
                sb.append(",部分出[");
                sb.append(item.getDesk());
                sb.append("]");
                sb.append(item.getName());
                sb.append("x");
                sb.append(qty);
                sb.append(item.getUnit());
                handleChefDone(item, qty);
                qty = 0.0F;
            }
            // The loop also stops after an exact match. For example, qty 2 against an item of 2
            // leaves 0.
            if (qty == 0.0F) {
                break;
            }
        }
        inBatchDone = false;
        KdsCenter.uploadLog("201", sb.toString());
        // The batch ends with one restore of the left mode, a markDirty and a right-pane refresh.
        applyLeftViewType(LeftViewType.LAST);
        dishMgr.markDirty();
        switchViewType(ViewType.LAST);
    }

    /**
     * Builds the desk grid: a fresh pager, a DeskAdapter over allDishes in the layout chosen by
     * colorScheme, and click listeners.
     */
    public final void setupDeskAdapter() {
        setupRightLayoutManager();
        // "color1" uses the lite item layout and "color2" the second layout; any other scheme,
        // including the "color0" default, uses the standard one.
        if (colorScheme.equals("color1")) {
            deskAdapter = new DeskAdapter(R.layout.kd_desk_item_lite, allDishes);
        } else if (colorScheme.equals("color2")) {
            deskAdapter = new DeskAdapter(R.layout.kd_desk_item2,allDishes);
        } else {
            deskAdapter = new DeskAdapter(R.layout.kd_desk_item,allDishes);
        }

        // Tapping a desk shows its union dishes in the right pane as the DESK view and titles it
        // "桌台:<desk>  菜品:<done>/<total>". Later LAST refreshes keep that view.
        deskAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, final int position) {
                Dish item = (Dish) getAllDishes(KdsDishTvActivity.this).get(position);
                getDishList(KdsDishTvActivity.this).clear();
                getDishList(KdsDishTvActivity.this).addAll(item.getUnionsByOrd());
                setCurrentViewType(KdsDishTvActivity.this, ViewType.DESK);
                getDishAdapter(KdsDishTvActivity.this).notifyDataSetChanged();
                setSelectedDish(KdsDishTvActivity.this, item);
                getBillTitleView(KdsDishTvActivity.this).setText("桌台"+":"+item.getDesk() + "  菜品:"+item.getDoneCount()+"/"+item.getUnionItemSize());
            }
        });

        // The desk-name child click does exactly what the item click does.
        deskAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, final int position) {
                Dish item = (Dish) getAllDishes(KdsDishTvActivity.this).get(position);
                getDishList(KdsDishTvActivity.this).clear();
                getDishList(KdsDishTvActivity.this).addAll(item.getUnionsByOrd());
                setCurrentViewType(KdsDishTvActivity.this, ViewType.DESK);
                getDishAdapter(KdsDishTvActivity.this).notifyDataSetChanged();
                setSelectedDish(KdsDishTvActivity.this, item);
                getBillTitleView(KdsDishTvActivity.this).setText("桌台"+":"+item.getDesk() + "  菜品:"+item.getDoneCount()+"/"+item.getUnionItemSize());
            }
        });

        deskRecycler.setAdapter(deskAdapter);
    }

    public final void setupFoodsAdapter() {
        // While foodsAdapter is the food view's own adapter (the delivery one has no long-click
        // listener), this only reloads the pending dishes into it. Listeners and the layout
        // manager are kept.
        if (foodsAdapter != null && foodsAdapter.getOnItemLongClickListener() != null) {
            // allDishes2 is refilled in place because foodsAdapter is bound to this list object.
            allDishes2.clear();
            allDishes2.addAll(dishMgr.getPendingDishes());
            foodsAdapter.notifyDataSetChanged();
            return;
        }
        // The full build runs when no adapter exists yet, or when the current one came from
        // sortAndShowFoods.
        setupLeftLayoutManager();
        allDishes2.clear();
        allDishes2.addAll(dishMgr.getPendingDishes());
        foodsAdapter = new FoodsAdapter(R.layout.kd_merge_item,allDishes2);
        foodsAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, final int position) {
                if (prefs.getBoolean("disable_done", false)) {
                    return;
                }
                Dish item = (Dish) getAllDishes2(KdsDishTvActivity.this).get(position);
                getTag();
                // Except for one brand value, a dish with a quantity of exactly 1 is served at
                // once. collectUnionDishes fills billDishes, and NumButtonClick(null) serves 1
                // from it.
                if (!KdsCenter.brand.equals("Huarui") && item.getQty().floatValue() == 1.0F) {
                    // just finish it
                    collectUnionDishes(item, null);
                    NumButtonClick(null);
                } else {
                    // Otherwise sortItem chooses between the number pad and the items popup.
                    if (getSortItem(KdsDishTvActivity.this).equals(KdsUtils.pendingText)) {
                        showDishPopup(view, item) ;
                    } else {
                        showItemsPopup(view, item, null);
                    }
                }
            }
        });
        foodsAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, final int position) {
                Dish item = (Dish) getAllDishes2(KdsDishTvActivity.this).get(position);
                return showItemsPopup(view, item, null);
            }
        });
        foodRecycler.setAdapter(foodsAdapter);
    }

    /**
     * Places the items popup beside the clicked view and shows it for the dish.
     * Returns false when the dish has nothing left to serve or items are still loading.
     */
    public boolean showItemsPopup(View v, Dish selectedDish, String selectedDesk) {
        // getLocationInWindow gives the tapped tile's top-left corner, and the popup is placed
        // from that.
        int[] viewPos = new int[2];
        v.getLocationInWindow(viewPos);

        deskHelper = new ConstraintBuilder(billTvLayout);
        ConstraintBuilder.ConstraintChain chain = deskHelper.startChain();
        // Example: with a screen height of 1080, a popup height of 300 and a tile top at 900, the
        // popup is moved up to 780 so that it fits.
        if (viewPos[1] + dishItemHeight > KdsCenter.screenHeight) {
            chain.setTopMargin(R.id.layout_items
                    , KdsCenter.screenHeight - dishItemHeight);

        } else {
            chain.setTopMargin(R.id.layout_items
                    , viewPos[1]);
        }

        // If the popup would overflow on the right, it is placed to the left of the tile;
        // otherwise it opens at the tile's right edge.
        if (viewPos[0] + v.getWidth() + dishItemWidth > KdsCenter.screenWidth) {

            chain.setStartMargin(R.id.layout_items
                    , viewPos[0] - dishItemWidth);

        } else {
            chain.setStartMargin(R.id.layout_items
                    , viewPos[0] + v.getWidth());
        }

        chain.apply();
        // Nothing left to serve, or a pending itemsDisposable, hides the popup and returns false.
        // The long-click listener returns this value.
        if (selectedDish.getQty() <= 0 || itemsDisposable != null) {
            deskPopupLayout.setVisibility(View.INVISIBLE);

            if (KdsCenter.appKey.equals("2022")) {
                KdsUtils.editDishStock(this, selectedDish);
            }
            return false;
        }

        // The number pad is hidden so that only one popup shows.
        bottomLayout.setVisibility(View.INVISIBLE);
        deskPopupLayout.setVisibility(View.VISIBLE);
        // update view
        ((TextView) findViewById(R.id.title_items))
                .setText(selectedDish.getName() + "  " + selectedDish.getQtyUnit());

        // billDishes must be filled before the notify, and the buttons below act on it.
        collectUnionDishes(selectedDish, selectedDesk);
        billAdapter3.notifyDataSetChanged();
        KdsDishTvActivity activity = this;
        // The buttons are rebound on each open, so they always act on the dish currently shown.
        findViewById(R.id.button_items_all_done).setOnClickListener(
                (View v2) -> activity.onAllServed(selectedDish, v2));
        findViewById(R.id.button_items_num_done).setOnClickListener(
                (View v2) -> activity.inputServeQty(selectedDish,v2));

        if (KdsCenter.appKey.equals("2022")) {
            ((TextView) findViewById(R.id.food_set_stock_button)).setText("设置 => " + selectedDish.getStockStr());
            findViewById(R.id.food_set_stock_button).setVisibility(View.VISIBLE);
            findViewById(R.id.food_set_stock_button).setOnClickListener(
                    (View v2) -> activity.onEditStock(selectedDish,v2));
        }

        return true;
    }

    /**
     * Builds the DELIVERY grid: pending dishes with a positive quantity, sorted, in a new
     * FoodsAdapter whose tap opens the dish in the right pane and in the items popup.
     */
    public final void sortAndShowFoods() {
        // A new pager is built every time, so a zoom change takes effect here.
        setupLeftLayoutManager();

        allDishes2.clear();
        List<Dish> pendingDishes = dishMgr.getPendingDishes();
        for (Dish pendingDish : pendingDishes) {
            if (pendingDish.getQty() > 0) {
                allDishes2.add(pendingDish);
            }
        }

        // 状态 1 排最后，状态 4 排最前，其余按开始时间
        Collections.sort(allDishes2, new Comparator<Dish>() {
            @Override
            public int compare(Dish o1, Dish o2) {
                if (o1.getFs() == o2.getFs()) {
                    return (int) (o1.getTime_start() - o2.getTime_start());
                }
                if (o1.getFs() == 1) {
                    return 1;
                }
                if (o2.getFs() == 1) {
                    return -1;
                }
                if (o1.getFs() == 4) {
                    return -1;
                }
                if (o2.getFs() == 4) {
                    return 1;
                }
                return (int) (o1.getTime_start() - o2.getTime_start());
            }
        });

        // This adapter has no long-click listener, which is how setupFoodsAdapter knows to rebuild
        // it.
        foodsAdapter = new FoodsAdapter(R.layout.kd_merge_item, allDishes2);
        foodsAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view2, int pos) {
                // The right pane lists the dish's open units and then every finished dish with the
                // same name and unit.
                Dish selected = (Dish) getAllDishes2(KdsDishTvActivity.this).get(pos);

                getDishList(KdsDishTvActivity.this).clear();
                getDishList(KdsDishTvActivity.this).addAll(selected.getUnionsByOrd());
                List<Dish> doneDishes = dishMgr.getFinishedDishes();
                for (Dish doneDish : doneDishes) {
                    if (doneDish.getName().equals(selected.getName()) && doneDish.getUnit().equals(selected.getUnit())) {
                        getDishList(KdsDishTvActivity.this).add(doneDish);
                    }
                }
                setCurrentViewType(KdsDishTvActivity.this, ViewType.DESK);
                getDishAdapter(KdsDishTvActivity.this).notifyDataSetChanged();

                setSelectedDish(KdsDishTvActivity.this, selected);
                getBillTitleView(KdsDishTvActivity.this).setText(selected.getName() + "  数量:" + selected.getDoneCount() + "/" + selected.getUnionItemSize());
                showItemsPopup(view2, selected, null);
            }

        });

        foodRecycler.setAdapter(foodsAdapter);
    }

    /**
     * 初始化叫号通知列表：单列 GridLayoutManager + NotifyAdapter，白色背景。
     */
    public final void setupNotifyRecycler() {
        RecyclerView.LayoutManager dishLayoutManager = new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false);
        dishListRecycler.setLayoutManager(dishLayoutManager);

        // foodAdapter is reassigned, so updateDisplay's foodAdapter refresh now targets this
        // full-screen list.
        foodAdapter = new KdsUtils.NotifyAdapter(R.layout.kd_notify_item_tv, KdsUtils.activeDishes);

        dishListRecycler.setAdapter(foodAdapter);
        if (notifyHistoryRecycler != null) notifyHistoryRecycler.setVisibility(View.GONE);
        dishListRecycler.setBackgroundColor(Color.WHITE);
    }

    /**
     * Positions the number pad beside the tapped tile and opens it for the dish, or closes every
     * popup if nothing is left to serve.
     */
    public void showDishPopup(final View v, final Dish dish) {
        int[] location = new int[2];
        v.getLocationInWindow(location);

        deskHelper = new ConstraintBuilder(billTvLayout);
        ConstraintBuilder.ConstraintChain chain = deskHelper.startChain();
        if ((location[1] + dishItemHeight) > KdsCenter.screenHeight) {
            chain.setTopMargin(R.id.layout_num, KdsCenter.screenHeight - dishItemHeight);
        } else {
            chain.setTopMargin(R.id.layout_num, location[1]);
        }

        if ((location[0] + v.getWidth() + dishItemWidth) > KdsCenter.screenWidth) {
            chain.setStartMargin(R.id.layout_num, location[0] - dishItemWidth);
        } else {
            // The pad overlaps the tile's right edge by 6 pixels.
            chain.setStartMargin(R.id.layout_num, location[0] + v.getWidth() - 6);
        }

        chain.apply();

        if (dish.getQty() > 0 && itemsDisposable == null) {
            // Resetting inputQty makes the buttons start at 1 for each new dish.
            inputQty = 0;
            refreshPageButtons(dish.getQty());
            bottomLayout.setVisibility(View.VISIBLE);
            deskPopupLayout.setVisibility(View.INVISIBLE);
            // billDishes is filled here, and the pad buttons later serve from it.
            collectUnionDishes(dish, null);
        } else {
            hidePopups();
        }
    }

    /**
     * 初始化右侧列表：非 "ys" 类型时用 PagerGridLayoutManager 分页显示 DishTvAdapter，
     * 否则显示按桌台分组的 DeskTVSectionAdapter。
     */
    public final void initDishRecycler() {
        // Any printer type other than "ys" gets a paged list of per-desk food sections. "ys" gets
        // the desk section grid.
        if (!dishMgr.getPrinterType().equals("ys")) {
            // The page listener feeds rightPageIndex and rightPageCount, which the timer uses to
            // auto-page this grid.
            itemPagerLayout = new PagerGridLayoutManager(12, columnCount2, 1, 0);
            itemPagerLayout.setPageListener(new PagerGridLayoutManager.PageListener() {
                @Override
                public void onPageSelect(int totalPageCount) {
                    setRightPageIndex(KdsDishTvActivity.this, totalPageCount);
                    invokeUpdateTotalText(KdsDishTvActivity.this);
                }

                @Override
                public void onPageSizeChanged(int pageCount) {
                    setRightPageCount(KdsDishTvActivity.this, pageCount);
                    invokeUpdateTotalText(KdsDishTvActivity.this);
                }
            });
            deskRecycler.setLayoutManager(itemPagerLayout);
            deskRecycler.setHasFixedSize(true);
            // foodSections must be built before the adapter is created over it.
            buildFoodSections();
            tvAdapter = new DishTvAdapter(R.layout.kd_dish_tv_item, R.layout.kd_dish_tv_item_head,foodSections);

            deskRecycler.setAdapter(tvAdapter);

        } else {

            // With tv_show_notify_list set, the right pane also becomes the notify list.
            if (autoRefresh) {
                setupNotifyRecycler();
            }
            //ys
            setupRightLayoutManager();
            // The item and child click listeners are empty, so taps on TV desks do nothing.
            tvAdapter = new DeskTVSectionAdapter(R.layout.kd_desk_item2, R.layout.kd_desk_item_head, deskSections);
            tvAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int pos) {
                }

            });

            tvAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
                @Override
                public void onItemChildClick(BaseQuickAdapter adapter, View view, int pos) {
                }

            });
            deskRecycler.setAdapter(tvAdapter);
        }

    }

    /**
     * 绑定单个菜品项（DishItem）的 UI：
     * 根据 Dish 状态显示不同颜色和超时标记，并更新桌台延时状态。
     */
    public final void bindDishItem(final ButtonViewHolder holder, Dish item, int position) {
        // Binds a desk tile: it colors the tile by state, shows the duration and guest count, and
        // flags first and interval timeouts.
        holder.setText(R.id.jd_item_dishStateTv, dishMgr.getStatusLabel(item));
        int itemColor = KdsUtils.getDishColorRes(item, colorScheme);
        holder.setTextColor(R.id.jd_item_desknameTv, getResources().getColor(KdsUtils.textColorRes));
        holder.setTextColor(R.id.jd_item_dishStateTv, getResources().getColor(itemColor));
        holder.setBackgroundOrTint(R.id.jd_item_desknameTv, getResources().getColor(itemColor));
        holder.setTextColor(R.id.jd_item_peopleTv, getResources().getColor(KdsUtils.textColorRes));
        holder.setTextColor(R.id.jd_item_progressTv, getResources().getColor(KdsUtils.textColorRes));

        int timeColor;
        int fs = item.getFs();
        // fs -1 marks an empty-desk placeholder from buildDeskSections, which shows no time or
        // guest count.
        if (fs == -1) {
            holder.setGone(R.id.jd_item_timeTv, false);
            holder.setGone(R.id.jd_item_peopleTv, false);
        } else {
            holder.setGone(R.id.jd_item_timeTv, true);
            holder.setGone(R.id.jd_item_peopleTv, true);
        }
        // A guest count of "0" or "" shows nothing; any other value shows "<n>人".
        if (!item.getPerson().equals("0") && !item.getPerson().equals("")) {
            holder.setText(R.id.jd_item_peopleTv, item.getPerson() + "人");
        } else {
            holder.setText(R.id.jd_item_peopleTv, "");
        }

        holder.setText(R.id.jd_item_timeTv, item.getDurationTime());
        // A desk with every union done shows green with no time, whatever its fs.
        if (item.getUnionItemSize() > 0 && item.getDoneCount() >= item.getUnionItemSize()) {
            holder.setText(R.id.jd_item_timeTv, "");
            timeColor = R.color.md_green_A700;
            holder.setGone(R.id.jd_item_timeout, false);
        } else if (fs == 1) {
            // fs 1, and any fs other than 0 and 7, resets the desk's delay status to NORMAL
            // without a timeout icon.
            timeColor = R.color.transparent;
            holder.setGone(R.id.jd_item_timeout, false);
            updateDelayStatus(item.getDesk(), item.getBillid(), DeskInfo.DelayStatus.NORMAL);
        } else if (fs != 0 && fs != 7) {
            timeColor = R.color.transparent;
            holder.setGone(R.id.jd_item_timeout, false);
            updateDelayStatus(item.getDesk(), item.getBillid(), DeskInfo.DelayStatus.NORMAL);
        } else if (item.getUnionItemSize() > 0 && item.getDoneCount() == 0 && item.getDuration() > firstTimeoutMinutes && firstTimeoutMinutes > 0 && firstTimeoutMinutes < 99) {
            // First timeout: nothing is done yet and the duration has passed firstTimeoutMinutes.
            // Example: a limit of 20 with 25 minutes elapsed shows red and timeout1.
            timeColor = R.color.red;
            holder.setGone(R.id.jd_item_timeout, true);
            holder.setImageResource(R.id.jd_item_timeout, R.drawable.timeout1);
            updateDelayStatus(item.getDesk(), item.getBillid(), DeskInfo.DelayStatus.TIMEOUT_FIRST);
        } else if (item.getDoneCount() > 0 && item.getDurationDone() > intervalTimeoutMinutes && firstTimeoutMinutes > 0 && intervalTimeoutMinutes > 0 && intervalTimeoutMinutes < 99) {
            // Interval timeout: something is done and the time since the last done has passed
            // intervalTimeoutMinutes. A limit of 99 or more, or 0, disables it.
            timeColor = R.color.light_purple;
            holder.setGone(R.id.jd_item_timeout, true);
            holder.setImageResource(R.id.jd_item_timeout, R.drawable.timeout2);
            updateDelayStatus(item.getDesk(), item.getBillid(), DeskInfo.DelayStatus.TIMEOUT_INTERVAL);
        } else {
            timeColor = R.color.md_green_A700;
            holder.setGone(R.id.jd_item_timeout, false);
        }

        // "color1" shows the bare guest number and gray state text. Only the default scheme paints
        // the time background with timeColor.
        if (colorScheme.equals("color1")) {
            holder.setTextColor(R.id.jd_item_timeTv, getResources().getColor(KdsUtils.textColorRes));
            holder.setTextColor(R.id.jd_item_dishStateTv, Color.GRAY);
            if (!item.getPerson().equals("0") && !item.getPerson().equals("")) {
                holder.setText(R.id.jd_item_peopleTv, item.getPerson());
            } else {
                holder.setText(R.id.jd_item_peopleTv, "");
            }
        } else if (colorScheme.equals("color2")) {
            holder.setTextColor(R.id.jd_item_timeTv, Color.DKGRAY);
        } else {
            holder.setBackgroundColor(R.id.jd_item_timeTv, getResources().getColor(timeColor));
        }
    }

    /**
     * 出菜：更新数量，按配置打印，分发菜品并提示，必要时刷新视图。
     */
    public final void printDish(Dish dish, float inputQty) {
        // The fs before serving is kept, because dispatch must see the dish's original state.
        int lastFs = dish.getFs();
        // serveQty returns the served portion as putDish. Its quantities are what the tickets, the
        // toast and the stock change use.
        Dish putDish = dishMgr.serveQty(dish, inputQty);
        // With donePrint, every state except 9 prints a DONE ticket. State 9 prints an over-dish
        // ticket when all-print is set, or when printing is enabled and the quantity is negative.
        // In that last case a cook ticket is also printed if printCookAlso is set.
        if (donePrint && dish.getFs() != 9) {
            KdsUtils.printDishTicket(this, KdsUtils.PRINT_DONE, putDish);
        } else {
            if (dish.getFs() == 9 && dishMgr.isAllPrint()) {
                KdsUtils.printDishTicket(this, KdsUtils.PRINT_OVER_DISH, putDish);
            } else if (dish.getFs() == 9 && dishMgr.isPrintEnabled() && dish.getQty() < 0) {
                KdsUtils.printDishTicket(this, KdsUtils.PRINT_OVER_DISH, putDish);
                if (KdsUtils.printCookAlso) KdsUtils.printDishTicket(this, KdsUtils.PRINT_COOK, dish);
            }
        }

        // putTotal holds putDish's status after serving, and it is restored if PrintRouter does
        // not take the dish.
        int putTotal = putDish.getFs();
        // 分发时使用出菜前的状态，分发失败则恢复
        putDish.setFs(lastFs);

        boolean isOk = PrintRouter.getInstance().dispatchDish(this, putDish);
        if (!isOk) {
            putDish.setFs(putTotal);
            KdsUtils.printAndQueueDish(putDish);
        }
        // The toast shows the served quantity and what remains, for example "[A1]  Soup x 2份 1份"
        // for a 3-portion dish served 2 at a time, in the formats of getQtyUnit and
        // getRemainQtyUnit.
        if(dish.getFs()!=9)Toasty.success(this, "[" + dish.getDesk() + "]" + "  " + dish.getName() + " x " + putDish.getQtyUnit() + " " + putDish.getRemainQtyUnit(), 0, true).show();
        // Stock is reduced by the served portion, not by the dish's full quantity.
        if(dish.getFs()!=9 && currentDish != null && currentDish.getName().equals(dish.getName())) currentDish.setStock(currentDish.getStock() - putDish.getQty());

        // Under autoReturn the batch caller does this refresh once.
        if(!autoReturn) {
            dishMgr.rebuildDoneView();
            switchViewType(ViewType.LAST);
            applyLeftViewType(LeftViewType.LAST);
        }
    }

    /**
     * Rebuilds foodSections from dishMgr's sorted display list.
     */
    public void buildFoodSections() {
        foodSections.clear();
        List<Dish> unfinished = dishMgr.sortDisplayList();
        for (int indx = 0; indx < unfinished.size(); indx++) {
            Dish dish = unfinished.get(indx);
            // Fully done desks are skipped. Other desks get a header even when none of their items
            // is LEFT or RIGHT.
            if (dish.isAllDone()) continue;
            FoodSection headSection = new FoodSection(true, dish.getDesk());
            foodSections.add(headSection);

            for (Dish item : dish.getUnions()) {
                if ((item.getState() == Dish.Status.LEFT || item.getState() == Dish.Status.RIGHT)) {
                    foodSections.add(new FoodSection(item));
                }
            }

        }
    }

    /**
     * The timeout swatches become GONE, while the other legend items stay INVISIBLE and keep their
     * space.
     */
    public final void hideDeskColorLegend() {
        ((TextView) findViewById(R.id.bottom_deskcolor_opened)).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.bottom_deskcolor_wait)).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.bottom_deskcolor_rise)).setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.bottom_deskcolor_hurry)).setVisibility(View.INVISIBLE);
        findViewById(R.id.bottom_deskcolor_empty).setVisibility(View.INVISIBLE);
        findViewById(R.id.bottom_deskcolor_timeout1).setVisibility(View.GONE);
        findViewById(R.id.bottom_deskcolor_timeout2).setVisibility(View.GONE);
    }

    /**
     * 隐藏所有弹出布局。
     */
    public final void hidePopups() {
        bottomLayout.setVisibility(View.GONE);
        deskPopupLayout.setVisibility(View.GONE);
        billItemsLayout.setVisibility(View.GONE);

    }

    /**
     * 处理菜品项（DishItem）子控件的点击事件：
     * 完成按钮对已完成或无效的菜品补打印，否则标记完成。
     */
    public final void onDishChildClick(BaseQuickAdapter adapter, View view, int pos) {
        // Popups are closed on any child tap before the button is checked.
        hidePopups();

        final Dish dish = dishList.get(pos);

        if (view.getId() == R.id.jd_item_finishTv) {
            if (!prefs.getBoolean("disable_done", false)) {
                // Done or invalid dishes get a reprinted receipt, and any other dish is served
                // whole through handleChefDone.
                if (dish.isDoneOrInvalid()) {//补打印完成标签
                    KdsCenter.uploadLog("201", "补打印: " + dish.getDishString());
                    KdsUtils.printDishTicket(KdsDishTvActivity.this, KdsUtils.PRINT_RECEIPT, dish);

                } else {
                    handleChefDone(dish, 0);
                }
            }
        }

    }

    public final boolean onRecyclerTouch(View v, MotionEvent event) {
        if (v instanceof RecyclerView) {
            hidePopups();
        }
        // Returning false leaves the touch to the recycler, so scrolling still works after the
        // popups close.
        return false;
    }

    public final void onCommitStaffClick(View v) {
        // Sends the pending deliveries with the picked staff, and DispatchDoneCallback handles the
        // reply. With no staff picked, only a toast appears.
        if (currentStaff != null) {

            KdsUtils.postDeliveryAssignment(currentStaff, deliveryDishes, new DispatchDoneCallback(this));

        } else
            Toasty.info(KdsDishTvActivity.this, "未选择传菜员").show();

    }

    public final void onSearchDeskClick(View v) {
        // DishRefreshCallback receives the entered desk text.
        InputDialog sendSmsDialog = new InputDialog(this, "查找桌台", "", new DishRefreshCallback(this));
        sendSmsDialog.show();
    }

    public final void onSwitchResult(Object text) {
        // "隐藏已出菜品" rebuilds the done view and refreshes both panes. Any other menu choice cycles
        // the right pane width.
        if (text.equals("隐藏已出菜品")){
            dishMgr.rebuildDoneView();
            switchViewType(ViewType.LAST);
            applyLeftViewType(LeftViewType.LAST);
        }else {
            switchViewLayout(true, false);
        }
    }

    public final void onSwitchRightClick(View view) {
        KdsDishTvActivity activity = this;
        KdsUtils.showPowerMenu(this, findViewById(R.id.bt_switch_right), selected -> activity.onSwitchResult(selected));
    }

    public final void onDelaysClick(View view) {
        // Lists dishMgr's held dishes, and the callback does nothing with the result.
        DelaysDialog sendSmsDialog = new DelaysDialog();
        sendSmsDialog.setData(dishMgr.getHoldDishes(), new EmptyCallback(KdsDishTvActivity.this));
        sendSmsDialog.show(getSupportFragmentManager(), "DialogFragment");
    }

    public final void onFoodTabClick(View view) {
        applyLeftViewType(LeftViewType.FOOD);
    }

    public final void onDeliveryTabClick(View view) {
        applyLeftViewType(LeftViewType.DELIVERY);
    }

    public final void onBillTabClick(View view) {
        applyLeftViewType(KdsDishTvActivity.LeftViewType.BILL);
    }

    public final void onChefClick(View v) {
        ChefSelectDialog sendSmsDialog = new ChefSelectDialog();

        // The staff picked here becomes currentStaff through StaffSelectCallback.
        sendSmsDialog.collectStaffs("选择传菜员", DishMgr.staffList, new StaffSelectCallback(this));
        sendSmsDialog.show(KdsDishTvActivity.this.getSupportFragmentManager(), "DialogFragment");
    }

    /**
     * Right pane adapter: it shows the finish button unless disable_done is set and binds the rest
     * through KdsUtils.bindDishItem.
     */
    public class DishAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {
        public DishAdapter(int layoutResId, @Nullable List<Dish> list) {
            super(layoutResId, list);
        }

        @Override
        public void convert(BaseViewHolder holder, Dish dish) {
            if (!prefs.getBoolean("disable_done", false)) {
                holder.setGone(R.id.jd_item_finishTv, true);
            } else {
                holder.setGone(R.id.jd_item_finishTv, false);
            }
            holder.setGone(R.id.jd_item_dishStateTv, false);
            BaseActivity activity = KdsDishTvActivity.this;
            KdsUtils.bindDishItem(activity, activity.dishMgr, holder, dish, 0);
            // The finish button is registered for child clicks, which onDishChildClick handles.
            holder.addOnClickListener(R.id.jd_item_finishTv);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView to take effect.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_kds_dishtv);

        // A missing pref uses "99", and parseIntOrZero turns non-numeric text into 0. Both values
        // disable the timeout checks.
        firstTimeoutMinutes = KdsCenter.parseIntOrZero(Objects.requireNonNull(prefs.getString("timeout_deskdish_first", "99")));
        intervalTimeoutMinutes = KdsCenter.parseIntOrZero(Objects.requireNonNull(prefs.getString("timeout_deskdish_next", "99")));

        String deviceName = prefs.getString("device_name", "");
        TextView titleText= findViewById(R.id.title_text);
        titleText.setText("档口：" + deviceName);

        bottomText = findViewById(R.id.bottom_text);
        headerView = findViewById(R.id.cl_kdsbilltv);
        billTitleView= findViewById(R.id.bottom_right_title);

        // colorScheme must be read before bindDeskColors and before any adapter is chosen.
        colorScheme=prefs.getString("desk_color_mode","color0");
        currentDesk=prefs.getString("desk_sort_mode","sort0");
        cateStr = prefs.getString("cate_str", "");

        bindDeskColors();
        // Auto print is switched on every time this screen starts.
        dishMgr.setAutoPrint(true);
        // Suspended and simple views follow tv_union_right only when union_item is set; otherwise
        // they keep their current dishMgr state.
        if(prefs.getBoolean("union_item",false)){
            hasPendingOrder=prefs.getBoolean("tv_union_right",false);
            dishMgr.setSuspended(hasPendingOrder);
            dishMgr.setSimpleView(hasPendingOrder);
        }
        currentFilter=prefs.getString("union_done_type",KdsUtils.selectDeskMode);

        // headerView must be a ConstraintLayout in activity_kds_dishtv, or this cast throws
        // ClassCastException.
        billTvLayout = (ConstraintLayout)headerView;

        PagerConfig.setShowLog(true);
        autoRefresh=prefs.getBoolean("tv_show_notify_list",false);
        deskRecycler = findViewById(R.id.recycler_view_desk);
        // With delivery_check off, the delivery layout is hidden; with it on, the category strip
        // is hidden instead.
        if (!prefs.getBoolean("delivery_check",false)){
            findViewById(R.id.layout_delivery).setVisibility(View.GONE);
        }else {
            RecyclerView recyclerView= findViewById(R.id.recycler_view_cates);
            recyclerView.setVisibility(View.GONE);
        }
        dishListRecycler = findViewById(R.id.recycler_view_union);

        // Snaps the right pane to whole pages when paged.
        PagerGridSnapHelper pagerGridSnapHelper = new PagerGridSnapHelper();
        pagerGridSnapHelper.attachToRecyclerView(dishListRecycler);

        // autoTurnSec is captured by the timer below, and 0 turns page-turning off.
        int autoTurnSec = KdsCenter.parseIntOrZero(Objects.requireNonNull(prefs.getString("auto_turn", "15")));//自动翻页秒数

        dishListRecycler.setHasFixedSize(true);
        // dishAdapter must exist before any switchViewType call, which notifies it without a null
        // check.
        dishAdapter = new DishAdapter(R.layout.kd_food_right_item, dishList);
        dishAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Any tap first closes the popups.
                KdsDishTvActivity.invokeLoadFoods(KdsDishTvActivity.this);
                Dish dish = (Dish) KdsDishTvActivity.getDishList(KdsDishTvActivity.this).get(position);
                // Done or invalid dishes open the done-dish dialog. Any other dish goes to
                // showDishActionDialog. With disable_done set, neither path runs.
                if (prefs.getBoolean("disable_done", false)) return;
                if (dish.isDoneOrInvalid()) {
                    DishRFDialog dialogFragment = new DishRFDialog();
                    dialogFragment.setup(dish, 3, new ResultCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            // Arrow cases do not fall through, and unmatched results run no case
                            // but are still logged below.
                            switch ((String) result) {
                                case "补打" -> KdsUtils.printDishTicket(KdsDishTvActivity.this, KdsUtils.PRINT_RECEIPT, dish);
                                case "总单" -> {
                                    int i = 0;
                                    String res = "";
                                    // Only the first display-list entry for this desk is used. Its
                                    // union dishes are joined one per line, and then a copy of
                                    // that entry has its name, quantities, unit and kw replaced
                                    // before printing. Example: two union dishes give qty 2, unit
                                    // "道", and a two-line kw.
                                    for (Dish d2 : dishMgr.getDisplayList()) {
                                        if (d2.getDesk().equals(dish.getDesk())) {
                                            for (Dish d3 : d2.getUnionsByOrd()) {
                                                res += d3.getName() + d3.getKw() + "\t x " + d3.getQtyUnit() + "\n";
                                                i++;
                                            }
                                            d2 = new Dish(d2);
                                            d2.setName("");
                                            d2.setOrg_qty((float) i);
                                            d2.setQty((float) i);
                                            d2.setUnit("道");
                                            d2.setKw(res);
                                            KdsUtils.printBill(KdsDishTvActivity.this, d2);
                                            break;
                                        }
                                    }
                                }
                                case "撤回" -> {
                                    // Undo is refused once the dish has been done for
                                    // DishMgr.dishSeq minutes or longer, or when its state is not
                                    // DONE. Both refusals return before the log line.
                                    if (dish.getDurationDone() >= DishMgr.dishSeq) {
                                        Toasty.info(KdsDishTvActivity.this, "超过" + DishMgr.dishSeq + "分钟无法撤回！").show();
                                        return;
                                    }
                                    if (dish.getState() != Dish.Status.DONE) {
                                        Toasty.info(KdsDishTvActivity.this, "不能撤回此单据！").show();
                                        return;
                                    }
                                    dishMgr.restoreDone(dish);
                                    KdsUtils.forgetPrintedTime(dish);
                                    KdsDishTvActivity.invokeRefreshDishList(KdsDishTvActivity.this, ViewType.LAST);
                                    // A dish with bFlw 1 also sends a copy with fs 47 and bFwd 0
                                    // on dishMgr's outbound queue.
                                    if (dish.getbFlw() == 1) {
                                        Dish dish2 = new Dish(dish);
                                        dish2.setFs(47);
                                        dish2.setbFwd(0);
                                        dishMgr.getOutboundQueue().offer(dish2);
                                    }
                                    // With delivery_check on, the undone dish leaves the pending
                                    // delivery list and the strip is redrawn.
                                    if (prefs.getBoolean("delivery_check", false)) {
                                        KdsDishTvActivity.getDeliveryDishes(KdsDishTvActivity.this).remove(dish);
                                        KdsDishTvActivity.invokeRefreshAll(KdsDishTvActivity.this);
                                    }
                                }
                            }
                            KdsCenter.uploadLog("201", result + ": " + dish.getDishString());
                        }

                        @Override
                        public void error(Object result) {
                        }
                    });
                    dialogFragment.show(getSupportFragmentManager(), "DishDialogFragment");
                } else {
                    KdsDishTvActivity.invokeShowDishDetail(KdsDishTvActivity.this,dish);
                }
            }
        });
        dishAdapter.setOnItemChildClickListener(this::onDishChildClick);
        dishListRecycler.setAdapter(dishAdapter);

        // Tapping the network status shows lastStatus and authCode, unless both are empty.
        statusText= findViewById(R.id.bt_network);
        statusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lastStatus.equals("")&& KdsCenter.authCode.equals("")) return;
                Toasty.error(KdsDishTvActivity.this,lastStatus + "|" + KdsCenter.authCode, 1, true).show();
            }
        });

        cateRecycler = findViewById(R.id.recycler_view_cates);
        // One horizontal row of category chips.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 1, RecyclerView.HORIZONTAL, false);
        cateRecycler.setLayoutManager(layoutManager);
        cateFilterEnabled=prefs.getBoolean("food_cate_filter",false);

        foodRecycler = findViewById(R.id.recycler_view_foods);
        // Add decoration for dividers between list items
        foodRecycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        foodRecycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL));
        PagerGridSnapHelper pagerGridSnapHelper1=new PagerGridSnapHelper();
        pagerGridSnapHelper1.attachToRecyclerView(foodRecycler);

        // Touching the food grid closes the popups and then lets the scroll go on.
        foodRecycler.setOnTouchListener((v, event) -> onRecyclerTouch(v, event));

        billRecycler = findViewById(R.id.recycler_view_bill);
        // Attached to billRecycler only in setupBillLayout.
        billSnapHelper = new PagerGridSnapHelper();

        billItemsRecycler = findViewById(R.id.recycler_view_billitems);
        GridLayoutManager layoutManager3 = new GridLayoutManager(this, 1, RecyclerView.VERTICAL, false);
        billItemsRecycler.setLayoutManager(layoutManager3);
        billItemsRecycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        billItemsLayout = findViewById(R.id.layout_billitems);
        // The bill items popup starts hidden, and tapping its title hides it again.
        billItemsLayout.setVisibility(View.INVISIBLE);
        findViewById(R.id.title_billitems).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KdsDishTvActivity.getBillItemsLayout(KdsDishTvActivity.this).setVisibility(View.INVISIBLE);
            }
        });

        RecyclerView recyclerView3 = findViewById(R.id.recycler_view_items);
        GridLayoutManager layoutManager4 = new GridLayoutManager(this, 1, RecyclerView.VERTICAL, false);
        recyclerView3.setLayoutManager(layoutManager4);
        recyclerView3.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // The items popup list is bound to billDishes, so collectUnionDishes only needs to notify
        // it.
        billAdapter3 = new ItemAdapter(R.layout.kd_cook_item, billDishes);
        billAdapter3.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // With disable_done set, both child taps are ignored.
                if (prefs.getBoolean("disable_done", false)) return;
                Dish dish = KdsDishTvActivity.getBillDishes(KdsDishTvActivity.this).get(position);
                // The finish button serves the item whole, removes it from the popup list, and
                // closes all popups once the list is empty.
                if (view.getId() == R.id.jd_item_finishTv) {
                    KdsDishTvActivity.invokeStartDishQty(KdsDishTvActivity.this, dish, 0.0F);
                    KdsDishTvActivity.getBillDishes(KdsDishTvActivity.this).remove(dish);
                    KdsDishTvActivity.getBillAdapter3(KdsDishTvActivity.this).notifyDataSetChanged();
                    if (KdsDishTvActivity.getBillDishes(KdsDishTvActivity.this).size() == 0) KdsDishTvActivity.invokeLoadFoods(KdsDishTvActivity.this);
                } else if (view.getId() == R.id.jd_item_dishNameTv) {
                    InputDialog dialog = new InputDialog(KdsDishTvActivity.this, dish.getName() + " 出品数量", "", new ResultCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            // Non-numeric input parses to 0 and is ignored, while a positive value
                            // is served partly and closes the popups.
                            float qty = KdsCenter.parseFloatOrZero((String) result);
                            if (qty > 0) {
                                KdsDishTvActivity.invokeStartDishQty(KdsDishTvActivity.this, dish, qty);
                                KdsDishTvActivity.invokeLoadFoods(KdsDishTvActivity.this);
                            }
                        }

                        @Override
                        public void error(Object result) {
                        }
                    });
                    dialog.show();
                }
            }
        });
        recyclerView3.setAdapter(billAdapter3);
        deskPopupLayout = findViewById(R.id.layout_items);
        bottomLayout = findViewById(R.id.layout_num);
        // Must come after deskPopupLayout and bottomLayout are found, because it sets the
        // visibility of both.
        hidePopups();
        findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.title_items_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KdsDishTvActivity.invokeRefreshDishList(KdsDishTvActivity.this, ViewType.ALL);
            }
        });
        findViewById(R.id.title_items_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KdsDishTvActivity.invokeRefreshDishList(KdsDishTvActivity.this, ViewType.CURR);
            }
        });

        findViewById(R.id.title_items_takeout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KdsDishTvActivity.invokeRefreshDishList(KdsDishTvActivity.this, ViewType.TAKE);
            }
        });

        findViewById(R.id.title_items_over).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KdsDishTvActivity.invokeRefreshDishList(KdsDishTvActivity.this, ViewType.DONE);
            }
        });

        findViewById(R.id.title_items_search).setOnClickListener(v -> onSearchDeskClick(v));
        findViewById(R.id.title_items_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing leaves the done view for the saved tab and then calls switchViewLayout
                // with first=true, which resets the right columns to 0 and hides the right pane.
                if (KdsDishTvActivity.getRightViewType(KdsDishTvActivity.this)==ViewType.DONE)KdsDishTvActivity.invokeRefreshDishList(KdsDishTvActivity.this, ViewType.LAST);
                KdsDishTvActivity.invokeReloadData(KdsDishTvActivity.this,false,true);
            }
        });
        // The close button is hidden when the scaled screen height is under 600.
        if (KdsCenter.screenHeight/KdsCenter.scale<600) findViewById(R.id.title_items_close).setVisibility(View.GONE);
        findViewById(R.id.bt_switch_right).setOnClickListener(v -> onSwitchRightClick(v));

        findViewById(R.id.time_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // Tapping the clock cycles the right pane width through 0 to 4.
               KdsDishTvActivity.invokeReloadData(KdsDishTvActivity.this,true,false);
            }
        });
        findViewById(R.id.bottom_desk1_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // BILL mode pages the bill grid. Other modes page the food pager, once
                // foodsAdapter exists.
                if (KdsDishTvActivity.getLeftViewType(KdsDishTvActivity.this) == LeftViewType.BILL && billPagerLayout != null) {
                    billPagerLayout.prePage();
                    return;
                }
                if (KdsDishTvActivity.getFoodsAdapter(KdsDishTvActivity.this)==null) return;
                // 上一页
                billLayoutManager.prePage();
            }
        });
        findViewById(R.id.bottom_desk3_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (KdsDishTvActivity.getLeftViewType(KdsDishTvActivity.this) == LeftViewType.BILL && billPagerLayout != null) {
                    billPagerLayout.nextPage();
                    return;
                }
                if (KdsDishTvActivity.getFoodsAdapter(KdsDishTvActivity.this)==null) return;
                // 下一页
                billLayoutManager.nextPage();
            }
        });
        leftIcon = findViewById(R.id.title_img_speak);
        rightIcon = findViewById(R.id.title_img_msgdlg);
        // The icons start from the prefs, and each tap flips its pref and redraws the icon.
        if (prefs.getBoolean("speak",true)) {
            leftIcon.setImageResource(R.drawable.icon_48_speak);
        }else {
            leftIcon.setImageResource(R.drawable.icon_48_speak_grey);
        }
        if (prefs.getBoolean("msgdlg",true)) {
            rightIcon.setImageResource(R.drawable.icon_48_msgdlg);
        }else {
            rightIcon.setImageResource(R.drawable.icon_48_msgdlg_grey);
        }
        rightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("msgdlg",!prefs.getBoolean("msgdlg",true));
                editor.apply();
                if (prefs.getBoolean("msgdlg",true)) {
                    KdsDishTvActivity.getRightIcon(KdsDishTvActivity.this).setImageResource(R.drawable.icon_48_msgdlg);
                }else {
                    KdsDishTvActivity.getRightIcon(KdsDishTvActivity.this).setImageResource(R.drawable.icon_48_msgdlg_grey);
                }
            }
        });
        leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("speak",!prefs.getBoolean("speak",true));
                editor.apply();
                if (prefs.getBoolean("speak",true)) {
                    KdsDishTvActivity.getLeftIcon(KdsDishTvActivity.this).setImageResource(R.drawable.icon_48_speak);
                }else {
                    KdsDishTvActivity.getLeftIcon(KdsDishTvActivity.this).setImageResource(R.drawable.icon_48_speak_grey);
                }
            }
        });
        findViewById(R.id.title_items_delay).setOnClickListener(v -> onDelaysClick(v));

        deskSpinner= findViewById(R.id.spinner_select_view_type);
        deskSpinner.setOnSpinnerItemSelectedListener(new OnSpinnerItemSelectedListener<String>() {
            @Override
            public void onItemSelected(int oldIndex, @Nullable String oldItem, int newIndex, String newItem) {
                // Re-selecting the same index does nothing. Indices 0 to 4 map to DESK, BILL,
                // FOOD, TV and DELIVERY, and any other index has no handler here.
                if (oldIndex==newIndex){
                    return;
                }
                if (newIndex == 0) {
                    KdsDishTvActivity.invokeApplyLeftViewType(KdsDishTvActivity.this, LeftViewType.DESK);
                    return;
                }
                if (newIndex == 1) {
                    KdsDishTvActivity.invokeApplyLeftViewType(KdsDishTvActivity.this, LeftViewType.BILL);
                    dishMgr.parseKdsMode("bill");
                    return;
                }
                if (newIndex == 2) {
                    KdsDishTvActivity.invokeApplyLeftViewType(KdsDishTvActivity.this, LeftViewType.FOOD);
                    return;
                }
                if (newIndex == 3) {
                    // Switching to TV outside call mode resets the right pane to 0 columns,
                    // because first=true is passed. In call mode the saved width is kept.
                    KdsDishTvActivity.invokeReloadData(KdsDishTvActivity.this,false,!KdsDishTvActivity.isCallMode(KdsDishTvActivity.this));
                    KdsDishTvActivity.invokeApplyLeftViewType(KdsDishTvActivity.this, LeftViewType.TV);
                    return;
                }
                if (newIndex == 4) {
                    KdsDishTvActivity.invokeApplyLeftViewType(KdsDishTvActivity.this, LeftViewType.DELIVERY); // 配送视图
                }
            }
        });
        // Restores the saved left mode before zoom is applied.
        applyLeftViewType(LeftViewType.LAST);
        deskSpinner2= findViewById(R.id.spinner_select_item_size);
        // Zoom defaults to level 1. The grids built just above keep their old sizes until the next
        // rebuild.
        int zoomLevel = prefs.getInt("tv_left_item_size",1);
        applyZoomLevel(zoomLevel);
        deskSpinner2.selectItemByIndex(zoomLevel);
        deskSpinner2.setOnSpinnerItemSelectedListener(new OnSpinnerItemSelectedListener<String>() {
            @Override
            public void onItemSelected(int oldIndex, @Nullable String oldItem, int newIndex, String newItem) {
                if (oldIndex==newIndex){
                    return;
                }
                // Applies the new zoom, saves it, and rebuilds through switchViewLayout so the
                // pagers pick up the new sizes.
                KdsDishTvActivity.invokeShowPage(KdsDishTvActivity.this, newIndex);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("tv_left_item_size",newIndex);
                editor.apply();
                KdsDishTvActivity.invokeReloadData(KdsDishTvActivity.this,false,!KdsDishTvActivity.isCallMode(KdsDishTvActivity.this));
            }
        });
        // For one brand value, extra shortcut buttons for the food, delivery and bill views are
        // shown if the layout has them.
        if (KdsCenter.brand.equals("Corvana")){
            if (findViewById(R.id.bt_board)!=null){
                findViewById(R.id.bt_board).setVisibility(View.VISIBLE);
                findViewById(R.id.bt_board).setOnClickListener(v -> onFoodTabClick(v));
            }
            if (findViewById(R.id.bt_quick)!=null){
                findViewById(R.id.bt_quick).setVisibility(View.VISIBLE);
                findViewById(R.id.bt_quick).setOnClickListener(v -> onDeliveryTabClick(v));
            }
            if (findViewById(R.id.bt_bill)!=null){
                findViewById(R.id.bt_bill).setVisibility(View.VISIBLE);
                findViewById(R.id.bt_bill).setOnClickListener(v -> onBillTabClick(v));
            }
        }
        // Delivery confirmation starts with an empty list, and the staff name and confirm button
        // are wired.
        if (prefs.getBoolean("delivery_check",false)){
            deliveryDishes.clear();
            updateDeliveryText();
            TextView staffName = findViewById(R.id.textview_delivery_name);
            staffName.setOnClickListener(v -> onChefClick(v));
            Button commit = findViewById(R.id.button_delivery_confirm);
            commit.setOnClickListener(v -> onCommitStaffClick(v));
        }
        findViewById(R.id.title_items).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KdsDishTvActivity.getDeskPopupLayout(KdsDishTvActivity.this).setVisibility(View.INVISIBLE);
            }
        });

        notifyHistoryRecycler = findViewById(R.id.recycler_view_notify_history);
        GridLayoutManager layoutManager2 = new GridLayoutManager(this, 1, RecyclerView.HORIZONTAL, false);
        notifyHistoryRecycler.setLayoutManager(layoutManager2);
        // foodAdapter first holds the history strip adapter, which shares KdsUtils.activeDishes
        // with the notify list.
        foodAdapter = new KdsBillTvActivity.HistoryAdapter(R.layout.kd_notify_item, KdsUtils.activeDishes);
        notifyHistoryRecycler.setAdapter(foodAdapter);

        // With filterPaid set, togglePassPrint runs and the welcome speech is skipped.
        if (DishMgr.filterPaid){
            KdsUtils.togglePassPrint(this);
        }else{
            // The welcome speech is skipped on recreation, where savedInstanceState is not null,
            // and when voiceOutCount is not positive.
            if (voiceOutCount > 0 && savedInstanceState==null){
                TtsManager.getInstance().speak("欢迎使用厨房显示屏", "1", 1, null);
            }
        }
        // The device name is passed as the desk parameter of the poll.
        startAutoRefresh(deviceName);

        // 设置消息监听器
        // 监听
        KdsMqttClient.getInstance().setMessageListener(new ResultCallback() {
            private void handleData(Object data) {
                if (data instanceof KdsData) {
                    KdsDishTvActivity.invokeOnKdsData(KdsDishTvActivity.this,(KdsData) data);
                }
            }

            @Override
            public void onSuccess(Object data) {
                // Messages can arrive off the main thread, and handleKdsData touches views, so it
                // is posted to the UI thread.
                runOnUiThread(() -> handleData(data));
            }

            @Override
            public void error(Object o) {

            }
        });
        loadingBar = findViewById(R.id.progressBar);

        // 每秒执行的Rx定时器
        Observable.interval(0L, 1L, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Observer<Long>() {
                // Runs once a second on the main thread, with ticks counting up from 0.
                @Override
                public void onNext(Long ticks) {
                    // The first right-pane refresh waits 2 seconds, and the desk sections are
                    // first built at 5 seconds.
                    if (ticks == 2){
                        KdsDishTvActivity.invokeRefreshDishList(KdsDishTvActivity.this, ViewType.LAST);
                    }
                    if (ticks==5)KdsDishTvActivity.invokeLoadDesks(KdsDishTvActivity.this);
                    // With printer type "acw", notify dishes are checked at ticks 10, 40, 70 and
                    // so on, every 30 seconds.
                    if (ticks%30==10){
                        if (dishMgr.getPrinterType().equals("acw")){
                            KdsUtils.checkNotifyDishes();
                        }
                    }

                    // The bar and countdown stay hidden unless one of the paging cases below
                    // applies.
                    int loadingbarVisibility=View.INVISIBLE;
                    if (autoTurnSec>0){
                        KdsDishTvActivity.getLoadingBar(KdsDishTvActivity.this).setMax(autoTurnSec);
                        // Countdown example: autoTurnSec 15 at tick 20 gives 20%15=5, so the
                        // progress is 6 and the text is "9".
                        String count = ""+( autoTurnSec-(int)(ticks%autoTurnSec+1));// 倒计时
                        // The right pane is paged only in view mode 4 with more than one page. It
                        // wraps to page 0 after the last page.
                        if (KdsDishTvActivity.getHideCount(KdsDishTvActivity.this) > 1 && KdsDishTvActivity.getViewMode(KdsDishTvActivity.this)==4) {
                            KdsDishTvActivity.getLoadingBar(KdsDishTvActivity.this).setProgress((int) (ticks % autoTurnSec+1));
                            TextView progressText = findViewById(R.id.progress_text);
                            progressText.setText(count);

                            // Pages turn when ticks is a multiple of autoTurnSec after tick 1, for
                            // example at 15 and 30.
                            if (ticks>1&&(int)(ticks%autoTurnSec)==0){
                                if (KdsDishTvActivity.getAllCount(KdsDishTvActivity.this) < KdsDishTvActivity.getHideCount(KdsDishTvActivity.this) - 1) {
                                    deskLayoutManager.nextPage();
                                } else {
                                    deskLayoutManager.scrollToPage(0);
                                }
                            }
                            loadingbarVisibility=View.VISIBLE;
                        }
                        // Only one of the left pagers auto-turns per tick: TV first, then bill,
                        // then the notify list.
                        if (KdsDishTvActivity.getRightPageCount(KdsDishTvActivity.this) > 1) {
                            KdsDishTvActivity.getLoadingBar(KdsDishTvActivity.this).setProgress((int) (ticks % autoTurnSec+1));
                            TextView progressText = findViewById(R.id.progress_text);
                            progressText.setText(count);

                            if (ticks>1&&(int)(ticks%autoTurnSec)==0){
                                if (KdsDishTvActivity.getRightPageIndex(KdsDishTvActivity.this) < KdsDishTvActivity.getRightPageCount(KdsDishTvActivity.this)-1) {
                                    itemPagerLayout.nextPage();
                                } else {
                                    itemPagerLayout.scrollToPage(0);
                                }
                            }
                            loadingbarVisibility=View.VISIBLE;
                        } else if (KdsDishTvActivity.getBillPageCount(KdsDishTvActivity.this) > 1) {
                            KdsDishTvActivity.getLoadingBar(KdsDishTvActivity.this).setProgress((int) (ticks % autoTurnSec+1));
                            TextView progressText = findViewById(R.id.progress_text);
                            progressText.setText(count);

                            if (ticks>1&&(int)(ticks%autoTurnSec)==0){
                                if (KdsDishTvActivity.getBillPageIndex(KdsDishTvActivity.this) < KdsDishTvActivity.getBillPageCount(KdsDishTvActivity.this)-1) {
                                    billPagerLayout.nextPage();
                                } else {
                                    billPagerLayout.scrollToPage(0);
                                }
                            }
                            loadingbarVisibility=View.VISIBLE;
                        }else if (KdsDishTvActivity.getLeftViewType(KdsDishTvActivity.this) == LeftViewType.FULL_NOTIFY) {
                            List <Dish> notifyList=KdsUtils.activeDishes;
                            // The notify list scrolls only when it holds more than 7 entries.
                            if (notifyList.size()>7) {
                                KdsDishTvActivity.getLoadingBar(KdsDishTvActivity.this).setProgress((int) (ticks % autoTurnSec + 1));
                                TextView progressText = findViewById(R.id.progress_text);
                                progressText.setText(count);

                                if (ticks > 1 && (int) (ticks % autoTurnSec) == 0) {
                                    // Steps through the list by 7, then to the last entry, then
                                    // back to 0. Example with 10 entries: 0, 7, 9, 0.
                                    if (KdsDishTvActivity.getRightPageIndex(KdsDishTvActivity.this) < notifyList.size() - 7) {
                                        KdsDishTvActivity.setRightPageIndex(KdsDishTvActivity.this, KdsDishTvActivity.getRightPageIndex(KdsDishTvActivity.this)+7);
                                    } else if (KdsDishTvActivity.getRightPageIndex(KdsDishTvActivity.this) >= notifyList.size()- 1) {
                                        KdsDishTvActivity.setRightPageIndex(KdsDishTvActivity.this, 0);
                                    } else {
                                        KdsDishTvActivity.setRightPageIndex(KdsDishTvActivity.this, notifyList.size() - 1);
                                    }
                                    KdsDishTvActivity.getDishListRecycler(KdsDishTvActivity.this).smoothScrollToPosition(KdsDishTvActivity.getRightPageIndex(KdsDishTvActivity.this));
                                }
                                loadingbarVisibility = View.VISIBLE;
                            }
                        }
                    }
                    KdsDishTvActivity.getLoadingBar(KdsDishTvActivity.this).setVisibility(loadingbarVisibility);
                    findViewById(R.id.progress_text).setVisibility(loadingbarVisibility);

                    // At most one queued status change is applied per second.
                    Dish dish = KdsUtils.pendingSaveQueue.poll();
                    if (dish != null){
                        // fs 42 and 43 mark the dish DONE, except in billing mode. The view is
                        // rebuilt only when the status actually changed.
                        if (dish.getFs() == 42 || dish.getFs() == 43){
                            if (!dishMgr.billingMode && dishMgr.updateDishStatus(dish, Dish.Status.DONE)){
                                dishMgr.rebuildDoneView();
                            }
                        }else {
                            // fs 54, 57 and 51 set a single dish's fsStr. fs 64, 67 and 61 rewrite
                            // the whole desk the same way the desk-wide dialog actions do.
                            if (dish.getFs() == 54){
                                dishMgr.applyStatusToDish(dish,"急",false);
                            }else if (dish.getFs() == 57){
                                dishMgr.applyStatusToDish(dish,"起",false);
                            }else if (dish.getFs() == 51){
                                dishMgr.applyStatusToDish(dish,"叫",false);
                            }else if (dish.getFs() == 64){
                                dishMgr.changeFsStr(dish.getDesk(),"叫","急");
                                dishMgr.changeFsStr(dish.getDesk(),"起","急");
                                dishMgr.changeFsStr(dish.getDesk(),"即","急");
                            }else if (dish.getFs() == 67){
                                dishMgr.changeFsStr(dish.getDesk(),"叫","起");
                            }else if (dish.getFs() == 61){
                                dishMgr.changeFsStr(dish.getDesk(),"急","叫");
                                dishMgr.changeFsStr(dish.getDesk(),"起","叫");
                                dishMgr.changeFsStr(dish.getDesk(),"即","叫");
                            }
                            // Every other fs value, including ones not listed above, still
                            // rebuilds the done view and reaches onDishChanged.
                            dishMgr.rebuildDoneView();
                            onDishChanged(dish);
                        }
                    }
                }

                @Override
                public void onSubscribe(Disposable d) {
                        // Hands the timer's disposable to setTimerDisposable, so the activity
                        // keeps a handle to it.
                        KdsDishTvActivity.setTimerDisposable(KdsDishTvActivity.this, d);
                }
                @Override public void onComplete() {}
                @Override public void onError(Throwable e) {}
            });


    }

    @Override
    public void onDestroy() {
        // Stops the poll and the timer so they no longer call into this activity. The MQTT
        // listener and page listeners are cleared for the same reason.
        super.onDestroy();
        if(kdsSubscription != null){
            kdsSubscription.dispose();
        }
        if(timerDisposable != null) {
            timerDisposable.dispose();
        }
        KdsMqttClient.getInstance().setMessageListener(null);
        if(billLayoutManager != null){
            billLayoutManager.setPageListener(null);
        }
        if(itemPagerLayout != null){
            itemPagerLayout.setPageListener(null);
        }
        if(billPagerLayout != null){
            billPagerLayout.setPageListener(null);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Applies the saved right-pane width on first focus without rotating or resetting it.
        if(hasFocus) {
            if(autoRefresh2){
                autoRefresh2 = false;
                switchViewLayout(false,false);
            }
        }
    }

    /**
     * With chef_done set, fs 9 dishes and an empty staff list skip the dialog and go straight to
     * the delivery step. After a chef is picked, the flow goes on through invokeCompleteDishQty to
     * handleDeliveryDone. Cancelling the dialog leaves the dish untouched.
     */
    public final void handleChefDone(final Dish dish, final float f) {
        // 做完后提示选择厨师
        if(prefs.getBoolean("chef_done",false)){
            // Return (fs 9) dishes never ask for a chef.
            if(dish.getFs() == 9){
                handleDeliveryDone(dish,f);
                return;
            }
            // The dialog appears only when DishMgr.staffList has entries. An empty or null list
            // goes straight to delivery.
            if(DishMgr.staffList != null && DishMgr.staffList.size()!=0 ) {
                // 显示选择厨师对话框
                ChefSelectDialog dialog = new ChefSelectDialog();
                dialog.collectStaffs(dish.getDesk()+"["+dish.getName()+"] 选择厨师", DishMgr.staffList, new ResultCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        // The picked chef's name is stored on the dish before serving continues.
                        XjkData.Staff staff = (XjkData.Staff) data;
                        dish.setChef(staff.getName());
                        KdsDishTvActivity.invokeCompleteDishQty(KdsDishTvActivity.this, dish, f);
                    }

                    @Override
                    public void error(Object data) {
                    }
                });
                dialog.show(getSupportFragmentManager(), "DialogFragment");
                return;
            }
        }
        handleDeliveryDone(dish,f);
    }

    /**
     * Second serve step: it queues the dish for delivery confirmation, optionally asks for
     * delivery staff, and then serves a partial or whole quantity.
     */
    public final void handleDeliveryDone(final Dish dish, final float f) {
        // The dish is added to deliveryDishes before any dialog, so it stays listed even if the
        // dialog below is cancelled.
        if(prefs.getBoolean("delivery_check",false)){
            deliveryDishes.add(dish);
            updateDeliveryText();
        }
        // 做完后提示选择传菜
        if(prefs.getBoolean("delivery_done",false)){
            // Return (fs 9) dishes skip the staff dialog: a nonzero f serves that quantity, and 0
            // confirms the whole dish.
            if(dish.getFs() == 9){
                if(f != 0.0f){
                    printDish(dish,f);
                    return;
                }
                onDishReceived(dish);
                return;
            }
            // As with the chef step, an empty or null staff list serves without asking.
            if (DishMgr.staffList != null && DishMgr.staffList.size() != 0) {
                // 显示选择传菜对话框
                ChefSelectDialog dialog = new ChefSelectDialog();
                dialog.collectStaffs(dish.getDesk() + "[" + dish.getName() + "] 选择传菜", DishMgr.staffList, new ResultCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        XjkData.Staff staff = (XjkData.Staff) data;
                        dish.setDelivery(staff.getName());
                        // f of 0 means "serve the whole dish", and any other value is a partial
                        // quantity for printDish.
                        if(f != 0){
                            KdsDishTvActivity.invokeUpdateDishQty(KdsDishTvActivity.this, dish, f);
                           return;
                        }
                        KdsDishTvActivity.invokeOnDishReceived(KdsDishTvActivity.this, dish);
                    }

                    @Override
                    public void error(Object data) {
                    }
                });
                dialog.show(getSupportFragmentManager(), "DialogFragment");
                return;
            }
        }
        if(f != 0){
            printDish(dish,f);
            return;
        }
        onDishReceived(dish);
    }
    /**
     * Prints a compact bill ticket through the print intent, but only for one brand value and when
     * neither print switch is set.
     */
    public void printBillTicket(Dish dish) {
        if (KdsCenter.brand.equals("Huarui") && !printDisabled && !printSuspended) {
            // The desk is cleared on the dish passed in. onAllServed passes a copy for this
            // reason.
            dish.setDesk("");
            String price = dish.getTextBillString(KdsCenter.readPrintTemplateByStyle(this, "cookprn_min.cpf"));
            KdsCenter.printViaIntent(this, price,0);
        }
    }
    @Override
    public void updateDisplay(boolean full){
        // A full update rebuilds the done view and reapplies both panes.
        if(full){
            dishMgr.rebuildDoneView();
            // For two listed account values an open done view stays open. Otherwise LAST returns
            // to the saved tab, because DONE is never saved.
            if(currentViewType == ViewType.DONE && (KdsCenter.account.equals("9306116") || KdsCenter.account.equals("5801431"))){
                switchViewType(ViewType.DONE);
            }else {
                switchViewType(ViewType.LAST);
            }
            applyLeftViewType(LeftViewType.LAST);
        }else {
            // A light update only redraws the existing adapters.
            dishAdapter.notifyDataSetChanged();
            if (billAdapter != null)
                billAdapter.notifyDataSetChanged();
            if (deskAdapter != null)
                deskAdapter.notifyDataSetChanged();
            if (tvAdapter != null)
                tvAdapter.notifyDataSetChanged();
            // The food grid is redrawn only while it has entries.
            if (foodsAdapter != null && allDishes2.size() > 0) {
                foodsAdapter.notifyDataSetChanged();
            }

            // The hold badge shows "暂缓<n>" while any dish is held.
            if (dishMgr.getHoldDishes().size() > 0) {
                ((TextView) findViewById(R.id.title_items_delay)).setText("暂缓" + dishMgr.getHoldDishes().size());
                ((TextView) findViewById(R.id.title_items_delay)).setVisibility(View.VISIBLE);
            } else {
                ((TextView) findViewById(R.id.title_items_delay)).setVisibility(View.GONE);
            }
        }
        boolean showmsg = prefs.getBoolean("msgdlg",true);


        List<Dish> dishes =KdsUtils.activeDishes;
        // The history strip shows only with active notices, msgdlg on and the notify list not
        // taking the right pane.
        if(dishes.size() > 0 && showmsg && !autoRefresh){
            notifyHistoryRecycler.setVisibility(View.VISIBLE);
        }else{
            notifyHistoryRecycler.setVisibility(View.INVISIBLE);
        }

        if(dishes.size() > 0){
            // Expired notices are removed before the lists redraw.
            KdsUtils.expireActiveDishes();
            foodAdapter.notifyDataSetChanged();
            // The full-screen notify adapter is redrawn separately when it is a different object
            // from foodAdapter.
            if (dishListRecycler.getAdapter() instanceof KdsUtils.NotifyAdapter && dishListRecycler.getAdapter() != foodAdapter) {
                dishListRecycler.getAdapter().notifyDataSetChanged();
            }
            if (notifyHistoryRecycler.getAdapter() != foodAdapter) {
                notifyHistoryRecycler.getAdapter().notifyDataSetChanged();
            }
        }
    }


    @Override
    public void onDishChanged(Dish dish) {
    }
    /**
     * Serves every item in billDishes, then prints a summary ticket and refreshes once.
     */
    public final void onAllServed(Dish dish, View view){
        deskPopupLayout.setVisibility(View.INVISIBLE);
        // autoReturn suppresses the per-item refresh. Serves that wait on a chef or delivery
        // dialog finish after this is reset, so they refresh on their own.
        autoReturn = true;
        StringBuilder sb = new StringBuilder("全部出品：");
        // The copy is taken before serving, so the summary ticket sees the dish as it was.
        Dish dish2 = new Dish(dish);
        for (Dish item : billDishes) {
            if (item.getFs() == 9) {
                sb.append(",退单确认[" + item.getDesk() + "]" + item.getName() + "x" + item.getQtyUnit());
                onDishReceived(item);
            } else {
                sb.append(",[" + item.getDesk() + "]" + item.getName() + "x" + item.getQtyUnit());

                // Each item is served whole through the chef/delivery flow.
                handleChefDone(item,0.0f);
            }
        }
        autoReturn = false;
        KdsCenter.uploadLog("201", sb.toString());
        printBillTicket(dish2);
        applyLeftViewType(LeftViewType.LAST);
        dishMgr.rebuildDoneView();
        switchViewType(ViewType.LAST);

    }
    public final void inputServeQty(Dish dish, View view){
        // QtyConfirmCallback receives the typed quantity for this dish.
        new InputDialog(this, "出品数量", "", new QtyConfirmCallback(this, dish)).show();
    }
    public final void onEditStock(Dish dish,View view){
        deskPopupLayout.setVisibility(View.INVISIBLE);
        KdsUtils.editDishStock(this, dish);
    }
    @Override
    public void onStaffScanned(XjkData.Staff staff){
        if(prefs.getBoolean("delivery_check",false)){
            if(staff.isDelivery()){
                // Scanning the same staff object again while deliveries are pending confirms them.
                // Scanning anyone else selects that staff member.
                if(currentStaff == staff && deliveryDishes.size() > 0){
                    findViewById(R.id.button_delivery_confirm).performClick();
                }else {
                    currentStaff = staff;
                    updateDeliveryText();
                }
            }
        }
    }

    /**
     * Sets the right pane width in quarters, sizes its pager, recomputes the left column count and
     * rebuilds the current left view. rotate cycles the width, and first resets it to 0.
     */
    public final void switchViewLayout(boolean rotate,boolean first) {
        int width = 0;
        int height = 0;
        boolean auto = false;
        // The saved width is the starting point for both the rotate and the no-change cases.
        rightColumnCount = prefs.getInt("tv_show_food", 0);
        auto = prefs.getBoolean("auto_right", false);

        RelativeLayout relativeLayout = findViewById(R.id.layout_right_pad);
        ViewGroup.LayoutParams layoutParams = relativeLayout.getLayoutParams();
        if(first){
            rightColumnCount = 0;
        }else if(rotate){
            // Rotating steps 0 to 4 and then wraps to 0.
            if(rightColumnCount < 4 ){
                rightColumnCount++;
            }else{
                rightColumnCount = 0;
            }
        }
        // A TV screen with the notify list never has 0 columns and is forced to 2. FULL_NOTIFY is
        // always forced to 4.
        if(autoRefresh && leftViewType == LeftViewType.TV && rightColumnCount == 0) {
            rightColumnCount = 2;
        }else if(leftViewType == LeftViewType.FULL_NOTIFY){
            rightColumnCount = 4;
        }
        SharedPreferences.Editor sp = prefs.edit();
        sp.putInt("tv_show_food",rightColumnCount);
        sp.apply();

        if(rotate || first){
            Toast.makeText(this, "切换布局" + rightColumnCount, Toast.LENGTH_SHORT).show();
        }



        if(rightColumnCount > 0){

            // Example: a screen width of 1920 with 2 columns gives (1850/4=462)*2+70=994 pixels.
            width = (KdsCenter.screenWidth - 70)/4*rightColumnCount+70;
            height = KdsCenter.screenWidth;

            layoutParams.width = width;
            relativeLayout.setLayoutParams(layoutParams);
            // Nine rows by the column count. The listener stores the page index in allCount and
            // the page count in hideCount.
            deskLayoutManager = new PagerGridLayoutManager(
                    9, rightColumnCount, 1);
            dishListRecycler.setLayoutManager(deskLayoutManager);
            deskLayoutManager.setPageListener(new PagerGridLayoutManager.PageListener() {
                @Override
                public void onPageSelect(int i) {
                    KdsDishTvActivity.setAllCount(KdsDishTvActivity.this,i);
                }
                @Override
                public void onPageSizeChanged(int i) {
                    KdsDishTvActivity.setHideCount(KdsDishTvActivity.this,i);
                }
            });
            dishAdapter.notifyDataSetChanged();

            relativeLayout.setVisibility(View.VISIBLE);
            // Example: foodColumns 7 with 2 right columns gives 2*7/4+1=4.
            columnCount3 = (4-rightColumnCount)*foodColumns/4 + 1;

        }else {
            relativeLayout.setVisibility(View.GONE);
            columnCount3 = foodColumns;
        }

        if(columnCount3 > 0 ) {

            if(leftViewType == LeftViewType.DESK) {
                setupRightLayoutManager();
                deskAdapter.notifyDataSetChanged();
            }else if(leftViewType == LeftViewType.FOOD) {
                setupLeftLayoutManager();
                foodsAdapter.notifyDataSetChanged();
            }else if(leftViewType == LeftViewType.TV){
                initDishRecycler();
            }else if(leftViewType == LeftViewType.BILL){
                // Bill columns start from columnCount. Seven becomes 9 for three listed account
                // values; otherwise the right pane takes 1 plus its width. Example: 5 with 1 right
                // column gives 3, and a result of 0 keeps the current grid.
                int columns = columnCount;
                if (columnCount == 7 && (KdsCenter.account.equals("5412165") || KdsCenter.account.equals("5006183") || KdsCenter.account.equals("5801431"))) {
                    columns = 9;
                }else if(rightColumnCount > 0){
                    columns-=(1+rightColumnCount);
                }
                setupBillLayout(columns);
            }else if(leftViewType == LeftViewType.DELIVERY) {
                setupLeftLayoutManager();
                foodsAdapter.notifyDataSetChanged();
            }

            // The left mode is reapplied after the rebuild so that visibility, adapters and
            // counters match.
            applyLeftViewType(LeftViewType.LAST);

        }else{
            applyLeftViewType(LeftViewType.HIDE);
        }

    }
    /**
     * Stores a desk list from the poll or MQTT and refreshes the right pane, which re-filters
     * against it.
     */
    public final void handleKdsData(KdsData data) {
        if (data.getAction().equals("desk")) {
            cachedDishes = data.getFoods();
        } else if (data.getAction().equals("desklist_ext")) {
            cachedDishes = data.getFoods();
            // desklist_ext lists are sorted by deskid, and fs -1 desks release their calling
            // entries. A list with fewer than two entries sets the error text but is still cached.
            if(cachedDishes != null && cachedDishes.size() > 1){
                Collections.sort(cachedDishes, new Comparator<Dish>() {
                    @Override
                    public int compare(Dish o1, Dish o2) {
                        return o1.getDeskid().compareTo(o2.getDeskid());
                    }
                });
                for (Dish dish: cachedDishes){
                    if(dish.getFs() == -1){
                        dishMgr.removeCalling(dish);
                    }
                }
            }else{
                lastStatus = "接口异常！没有桌台";
            }
        }
        // Any other action only refreshes, with the cache unchanged.
        switchViewType(ViewType.LAST);
    }

    /**
     * With no cached list, each known desk gets its first live dish, or a placeholder with fs -1.
     * Names sort as strings, so "10" comes before "2". If desks is null too, the old sections
     * are left as they are.
     */
    public final void buildDeskSections() {
        if (cachedDishes == null) {
            if (DishMgr.desks != null) {
                deskSections.clear();
                nextDesk:
                for (XjkData.Desk desk : DishMgr.desks) {
                    for (Dish dish : dishMgr.getDisplayList()) {
                        if (dish.getDesk().equals(desk.getName())) {
                            deskSections.add(new DeskSection(dish));
                            continue nextDesk;
                        }
                    }
                    // 没有菜品的桌台显示为空桌
                    Dish emptyDish = new Dish();
                    emptyDish.setDesk(desk.getName());
                    emptyDish.setFs(-1);
                    deskSections.add(new DeskSection(emptyDish));
                }
                Collections.sort(deskSections, new Comparator<DeskSection>() {
                    @Override
                    public int compare(DeskSection o1, DeskSection o2) {
                        return o1.getDish().getDesk().compareTo(o2.getDish().getDesk());
                    }
                });
            }
        } else {
            deskSections.clear();
            String cate = "";
            for (Dish dish : cachedDishes) {
                // A header is added each time the category changes from the previous dish, so
                // interleaved categories produce repeated headers.
                if (!cate.equals(dish.getCate())) {
                    cate = dish.getCate();
                    deskSections.add(new DeskSection(true, cate));
                }
                // 同一桌台有当前菜品时优先显示当前菜品
                boolean found = false;
                // A desk that dishMgr still displays shows its live entry instead of the cached
                // one.
                for (Dish current : dishMgr.getDisplayList()) {
                    if (current.getDesk().equals(dish.getDesk())) {
                        deskSections.add(new DeskSection(current));
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    deskSections.add(new DeskSection(dish));
                }
                // Desks listed as fs -1 release their calling entries here too.
                if (dish.getFs() == -1) {
                    dishMgr.removeCalling(dish);
                }
            }
        }
    }

    /**
     * Matches are appended, so the caller must clear allDishes first. Because && binds
     * tighter than ||, a dish is skipped when its desk lacks a non-empty keyword, or when
     * doneFilter is set and every union item is done.
     */
    public final void filterDishes(String keyword) {
        for (Dish dish : dishMgr.getDisplayList()) {
            if (!keyword.isEmpty() && !dish.getDesk().contains(keyword)
                    || doneFilter != 0 && dish.getUnionItemSize() <= dish.getDoneCount()) {
                continue;
            }
            // With a cached list, a dish is kept only if its desk appears there. Only the first
            // matching entry is checked. With printer type "at", that entry must not be fs -1.
            if (cachedDishes != null) {
                for (Dish listed : cachedDishes) {
                    if (listed.getDesk().equals(dish.getDesk())) {
                        if (!(dishMgr.getPrinterType().equals("at") && listed.getFs() == -1)) {
                            allDishes.add(dish);
                        }
                        break;
                    }
                }
                continue;
            }
            allDishes.add(dish);
        }
    }

    /**
     * Fills billDishes with the dish's unfinished units, optionally narrowed to one kouw label,
     * and makes the dish currentDish.
     */
    public void collectUnionDishes(Dish dish,String flagStr) {
        String pName = "";
        int takeoutPos = -1;
        int countPos = -1;
        // The label is read as "[外]<kw> x<n>" or "<kw> x<n>". Example: "[外]少辣 x2" gives pName "少辣"
        // and limits the list to takeout items.
        if(flagStr != null) {
            countPos = flagStr.indexOf(" x");
            takeoutPos = flagStr.indexOf("[外]");
            if(takeoutPos>=0 && countPos > takeoutPos){
                pName = flagStr.substring(takeoutPos+3,countPos);
            }else if(countPos > 0){
                pName = flagStr.substring(0,countPos);
            }
        }
        // billDishes is cleared in place because billAdapter3 is bound to it.
        billDishes.clear();
        currentDish = dish;
        if (dish.getUnionItemSize() > 0) {
            for (Dish item : dish.getUnions()) {
                // Done or invalid units are always skipped.
                if (item.isDoneOrInvalid()) {

                } else if (flagStr == null) {
                    billDishes.add(item);
                } else if(takeoutPos>=0 && item.getIsTakout() == 1){
                    if(pName.equals(item.getKw())) {
                        billDishes.add(item);
                    }
                }else if(pName.equals(item.getKw())){
                    // Without " x" in the label, pName stays "" and only units with an empty kw
                    // match.
                    billDishes.add(item);
                }
            }
        } else {
            // A dish with no unions is served as itself.
            billDishes.add(dish);
        }
    }
    @Override
    public void onDishScanned(Dish dish){
        // A scanned dish is served whole through the chef/delivery flow.
        handleChefDone(dish, 0.0f);
    }

    /**
     * TV desk sections for printer type "ys": category headers and desk tiles with a progress bar.
     */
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

            // The progress text and bar show only for desks with unions, for example "3/8".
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

            // State colors, time and timeout flags come from the shared tile binder.
            invokeBindButtonItem(KdsDishTvActivity.this, s,dish,0);

            // An empty fsStr gives the state field a dark background, and any other value a light
            // one.
            String state = dish.getFsStr();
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
            // The finish button is hidden while disable_done is set.
            if(!prefs.getBoolean("disable_done", false)) {
                baseViewHolder.setGone(R.id.jd_item_finishTv, true);
            }
            else
                baseViewHolder.setGone(R.id.jd_item_finishTv, false);

            baseViewHolder.setGone(R.id.jd_item_dishStateTv, false);

            KdsUtils.bindDishItem(KdsDishTvActivity.this, dishMgr, baseViewHolder, foodSection.getDish(), 0);

            baseViewHolder.addOnClickListener(R.id.jd_item_finishTv);
        }

        @Override
        public void convertHead(BaseViewHolder baseViewHolder, FoodSection foodSection) {
            baseViewHolder.setText(R.id.kd_head_text, foodSection.header);
        }
    }

    /**
     * Desk grid tiles: desk name, progress, state from the shared binder, and the first dish name
     * from findDeskDishName.
     */
    public class DeskAdapter extends BaseQuickAdapter<Dish, ButtonViewHolder> {
        public DeskAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(final ButtonViewHolder s, final Dish dish) {
            s.addOnClickListener(R.id.jd_item_desknameTv);

            s.setText(R.id.jd_item_desknameTv, dish.getDesk());

            // Progress reads "done/total" once anything is done, and only "total" before that.
            // Example: "3/8", or "8".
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

            invokeBindButtonItem(KdsDishTvActivity.this, s,dish,0);

            // An empty name leaves the state text that the binder set.
            String state = KdsUtils.findDeskDishName(dish);
            if(!state.equals("")) {
                s.setText(R.id.jd_item_dishStateTv, state);
                s.setTextColor(R.id.jd_item_dishStateTv, 0xFF444444);
            }
        }
    }


    /**
     * Rows of one desk card in the bill grid.
     */
    public class BillItemAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {
        public BillItemAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(final BaseViewHolder helper, final Dish item) {

            // The name is followed by bz, kw and, when qty2 is neither "" nor "0", "(<qty2> 条)".
            String  name = item.getName();

            if(!item.getBz().equals("")) {
                name+=","+item.getBz();
            }

            if(!item.getKw().equals("")) {
                name+=","+item.getKw();
            }
            if (!item.getQty2().equals(""))
            {
                if(!item.getQty2().equals("0")) {
                    name += "   (" +item.getQty2() + " 条)";
                }
            }
            helper.setText(R.id.jd_item_dishNameTv, name);
            helper.setText(R.id.jd_item_dishCountTv, item.getQtyUnit());

            // A nonzero dish color makes the name bold in that color, and 0 means plain black.
            if(item.getColor() != 0) {
                helper.setTextColor(R.id.jd_item_dishNameTv, item.getColor());
                helper.setTypeface(R.id.jd_item_dishNameTv, Typeface.DEFAULT_BOLD);
            }else {
                helper.setTextColor(R.id.jd_item_dishNameTv, Color.BLACK);
                helper.setTypeface(R.id.jd_item_dishNameTv, Typeface.DEFAULT);
            }

            // Done or invalid rows are struck through and shown in silver with no state.
            KdsUtils.setStrikeThrough(item.isDoneOrInvalid(), helper.getView(R.id.jd_item_dishNameTv), helper.getView(R.id.jd_item_dishCountTv));
            if(item.isDoneOrInvalid()) {
                helper.setText(R.id.jd_item_dishStateTv, "");

                helper.setTextColor(R.id.jd_item_dishStateTv, getResources().getColor(R.color.silver));
                helper.setTextColor(R.id.jd_item_dishNameTv, getResources().getColor(R.color.silver));
                helper.setTextColor(R.id.jd_item_dishCountTv, getResources().getColor(R.color.silver));
            }else {
                helper.setText(R.id.jd_item_dishStateTv, item.getFsStr());

                int color = R.color.red;
                // Return (fs 9) rows show purple text and keep the red state background.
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
                        // "即" hides the state text. It and any unlisted state use dark blue.
                        if(fs.equals("即"))
                            helper.setText(R.id.jd_item_dishStateTv, "");
                        color = R.color.dark_blue;
                    }
                }

                helper.setBackgroundColor(R.id.jd_item_dishStateTv, getResources().getColor(color));
                helper.setTextColor(R.id.jd_item_dishStateTv, Color.WHITE);
            }


            // A negative durationNew adds a blue border to the name.
            if(item.getDurationNew() < 0) {
                helper.setBackgroundRes(R.id.jd_item_dishNameTv, R.drawable.border_blue_button);
            }else {
                helper.setBackgroundRes(R.id.jd_item_dishNameTv, R.color.transparent);
            }

        }
    }

    /**
     * Rows of the items popup, with finish and name taps registered for child clicks.
     */
    public class ItemAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {
        public ItemAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(final BaseViewHolder helper, final Dish item) {
            helper.addOnClickListener(R.id.jd_item_finishTv);
            helper.addOnClickListener(R.id.jd_item_dishNameTv);

            helper.setText(R.id.jd_item_desknameTv, item.getDesk());
            String name = item.getKw() + item.getBz() + "x" + item.getQtyUnit();
            helper.setText(R.id.jd_item_dishNameTv, name);
            String time = item.getDuration() + "分钟";

            // A positive order duration replaces the dish duration in the time text.
            if(item.getOrderDuration() > 0)
                time = item.getOrderDuration() + "分钟";

            if (!item.getQty2().isEmpty() && !item.getQty2().equals("0"))
            {
                time += "   (" +item.getQty2() + " 条)";
            }

            helper.setText(R.id.jd_item_timeTv, time);

            String fs = item.getFsStr();
            helper.setText(R.id.jd_item_dishState2Tv, fs);

            // Unlisted states keep dark gray, and "即" is blanked like in the bill rows.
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

            // Return (fs 9) rows are purple, named "退单 ..." and get a "取消" button instead of "完成".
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
                helper.setText(R.id.jd_item_finishTv, "完成");
            }

        }
    }

    /**
     * Desk cards of the bill grid, each with a nested list of its units in getUnionsByOrd order.
     */
    public class BillAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {

        public BillAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(final BaseViewHolder helper, final Dish dish) {
            RecyclerView recyclerView = helper.getView(R.id.recycler_view_deskitem);
            // A new layout manager and adapter are set on every bind, so the nested list always
            // matches the current dish.
            recyclerView.setLayoutManager(new GridLayoutManager(mContext, 1, GridLayoutManager.VERTICAL, false));

            final List<Dish> unions = dish.getUnionsByOrd();

            // The row layout comes from deskItemLayout, which setupBillLayout sets to match the
            // card size.
            BillItemAdapter adapter = new BillItemAdapter(getDeskItemLayout(KdsDishTvActivity.this),unions) ;

            adapter.setOnItemClickListener(new OnItemClickListener(){
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

                    // Positions past the list end are ignored.
                    if(position >= unions.size()) return;

                    Dish clickDish = unions.get(position);

                    // A unit with quantity above 1 goes to showDishActionDialog instead of being updated
                    // at once; a quantity of 1 or less, or a null entry, updates that row of the
                    // parent dish directly.
                    if(clickDish != null && clickDish.getQty() > 1.0f) {

                        invokeShowDishDetail(KdsDishTvActivity.this, clickDish);
                    }
                    else
                        invokeUpdateDishState(KdsDishTvActivity.this, dish, false, position);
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
            // The time shows the dish duration in minutes.
            helper.setText(R.id.jd_item_timeTv, dish.getDuration()+"分钟");

            String remark = "";

            // qty2 other than "" or "0" adds "(<qty2> 条/只)" before bz in the memo.
            if (!dish.getQty2().isEmpty()){
                if(!dish.getQty2().equals("0")) {
                    remark = "(" + dish.getQty2() + " 条/只)";
                }
            }
            helper.setText(R.id.jd_item_memoTv, remark + " " + dish.getBz());

            // A durationNew under 30000 shows the time in blue, and anything else in dark gray.
            if(dish.getDurationNew() < 30000)
                helper.setTextColor(R.id.jd_item_timeTv, Color.BLUE);
            else
                helper.setTextColor(R.id.jd_item_timeTv, Color.DKGRAY);

            // "退" also turns the time purple. Unlisted states stay green.
            String fs = dish.getFsStr();
            helper.setText(R.id.jd_item_dishStateTv, fs);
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

    /**
     * Kouw chip names, trimmed before display.
     */
    public static class KouwsAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

        public KouwsAdapter(int layoutResId, @Nullable List<String> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(final BaseViewHolder helper, final String name) {
            helper.setText(R.id.jd_item_NameTv, name.trim());
        }
    }

    /**
     * Food grid tiles: the tile binder plus a two-column list of kouw chips.
     */
    public class FoodsAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {

        public FoodsAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(final BaseViewHolder helper, final Dish foodDish) {
            invokeBindDishItem(KdsDishTvActivity.this,helper,foodDish);
            helper.setTextColor(R.id.jd_item_dishCountTv, getResources().getColor(R.color.dark_brown));

            RecyclerView recyclerView = helper.getView(R.id.recycler_view_kouw);

            // Dishes without kouws hide the chip list.
            if(foodDish.getKouws().isEmpty())
                recyclerView.setVisibility(View.GONE);
            else {
                recyclerView.setVisibility(View.VISIBLE);
                recyclerView.setLayoutManager(new GridLayoutManager(mContext, 2, GridLayoutManager.VERTICAL, false));

                BaseQuickAdapter adapter = new KouwsAdapter(R.layout.kd_kouw_item, foodDish.getKouws());
                adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {

                    @Override
                    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                        // A chip tap opens the items popup limited to units with that kouw.
                        String item_name = foodDish.getKouws().get(position);

                        item_name = foodDish.getKouws().get(position);
                        showItemsPopup(view, foodDish, item_name);
                    }
                });

                recyclerView.setAdapter(adapter);

            }

            // The "more" marker shows once there are 3 or more chips.
            helper.setGone(R.id.jd_item_kouw_more, foodDish.getKouws().size() >= 3);

        }
    }

    /**
     * Checklist rows of the bill items popup. The checkbox shows the quantity as its text and
     * reflects DishCheck.isChecked.
     */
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

            if(dish1.getQty2().equals("") || dish1.getQty2().equals("0")) {
                helper.setText(R.id.jd_item_dishNameTv, name);
            }
            else{
                name += "   (" +dish1.getQty2() + " 条)";
                helper.setText(R.id.jd_item_dishNameTv, name);
            }

            helper.setText(R.id.jd_item_dishStateTv, dish1.getFsStr());

            // The check control's text is the quantity with its unit, for example "2份".
            helper.setText(R.id.jd_item_check, dish1.getQtyUnit());


            // Both the check and the name are child clicks that showBillItems' listener handles.
            helper.setChecked(R.id.jd_item_check, dish.isChecked());

            helper.addOnClickListener(R.id.jd_item_check);
            helper.addOnClickListener(R.id.jd_item_dishNameTv);
        }
    }
}
