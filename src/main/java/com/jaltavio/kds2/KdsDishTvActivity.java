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
import io.reactivex.disposables.b_2;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * KDS 菜品电视显示界面
 */
public class KdsDishTvActivity extends BaseActivity {

    /**
     * 右侧视图类型
     */
    public enum ViewType {
        LAST,
        HIDE,
        ALL,
        CURR,
        TAKE,
        DONE,
        DESK;

        /**
         * This array lists the constants by hand in declaration order. A new constant must be
         * added here too, or callers of allValues will not see it. Each call returns a fresh
         * array.
         */
        public static ViewType[] allValues() {
            return new ViewType[]{LAST, HIDE, ALL, CURR, TAKE, DONE, DESK};
        }
    }

    /**
     * 左侧视图类型
     */
    public enum LeftViewType {
        LAST,
        HIDE,
        DESK,
        BILL,
        FOOD,
        TV,
        DELIVERY,
        FULL_NOTIFY;

        /**
         * This array is kept by hand like ViewType.allValues, so it must list every constant in
         * declaration order.
         */
        public static LeftViewType[] allValues() {
            return new LeftViewType[]{LAST, HIDE, DESK, BILL, FOOD, TV, DELIVERY, FULL_NOTIFY};
        }
    }

    public static String TAG = "KdsDishTvActivity";

    // ===== 订阅 =====
    public b_2 kdsSubscription = null;
    public b_2 timerSubscription;
    public b_2 itemsDisposable = null;

    // ===== 数量与列数 =====
    public float inputQty = 0.0F;
    public float pendingTotal = 0.0F;
    public int billColumns = 5;
    public int columnCount = 5;
    public int foodColumns = 7;
    public int columnCount2 = 6;
    public int viewMode = 1;                       // 视图模式

    // ===== 数据列表 =====
    public final List<Dish> allDishes = new ArrayList<>();
    public final List<Dish> dishList = new ArrayList<>();
    public List<Dish> allDishes2 = new ArrayList<>();
    public List<String> deskNames = new ArrayList<>();
    public List<DeskSection> deskSections = new ArrayList<>();
    public List<FoodSection> foodSections = new ArrayList<>();
    public ArrayList<Dish> deliveryDishes = new ArrayList<>();

    // ===== 分页与计数 =====
    public int lastPageCount = 0;      // 总页数（非 BILL 模式）
    public int lastPageIndex = 0;      // 当前页码（非 BILL 模式）
    public int billPageCount = 0;      // 账单总页数（BILL 模式）
    public int billPageIndex = 0;      // 账单当前页码（BILL 模式）

    public int currentPageIndex = 0;
    public int deskPageCount = 0;
    public int hideCount = 0;
    public int allCount = 0;

    public int itemTextSize;
    public int firstTimeoutMinutes;
    public ArrayList<Dish> billDishes = new ArrayList<>();
    public int columnCount3 = 5;

    public List<Dish> cachedDishes = null;

    // ===== 状态枚举 =====
    public ViewType currentViewType = ViewType.LAST;
    public LeftViewType leftViewType = LeftViewType.LAST;

    // ===== 当前状态 =====
    public String colorScheme;
    public String currentDesk;
    /**
     * This copies KdsUtils.selectDeskMode once, when the activity is created. Later changes to
     * that field are not seen.
     */
    public String currentFilter = KdsUtils.selectDeskMode;
    public String cateStr;

    // ===== 适配器 =====
    public BaseQuickAdapter cateAdapter;
    public BaseQuickAdapter dishAdapter;
    public BaseQuickAdapter deskAdapter;
    public BaseQuickAdapter billAdapter;
    public BaseQuickAdapter billAdapter2;
    public BaseQuickAdapter billAdapter3;
    public BaseQuickAdapter foodAdapter;
    public BaseQuickAdapter tvAdapter;
    public BaseQuickAdapter foodsAdapter;

    // ===== 视图组件 =====
    public RecyclerView cateRecycler;
    public RecyclerView dishListRecycler;
    public RecyclerView deskRecycler;
    public RecyclerView notifyHistoryRecycler;
    public RecyclerView billRecycler;
    public RecyclerView foodRecycler;
    public RecyclerView billItemsRecycler;
    public PowerSpinnerView deskSpinner;
    public PowerSpinnerView deskSpinner2;
    public TextView bottomText;
    public TextView billTitleView;
    public ConstraintLayout billTvLayout;
    public RelativeLayout deskPopupLayout;
    public RelativeLayout billItemsLayout;
    public RelativeLayout bottomLayout;
    public ProgressBar loadingBar;
    public ImageView leftIcon;
    public ImageView rightIcon;

    // ===== 布局管理器 =====
    public PagerGridLayoutManager billLayoutManager;
    public PagerGridLayoutManager deskLayoutManager;
    public PagerGridLayoutManager billPagerLayout;
    public PagerGridLayoutManager itemPagerLayout;
    public ConstraintBuilder deskHelper;
    public PagerGridSnapHelper billSnapHelper;

    // ===== 当前数据 =====
    public Dish selectedDish;
    public Dish currentDish;
    /**
     * The item size is fixed when the activity object is built, from KdsCenter.scale at that
     * moment. A scale of 1.5 gives 540 by 450 pixels, and later scale changes do not resize it.
     */
    public final int dishItemWidth = Math.round(KdsCenter.scale * 360.0F);
    public final int dishItemHeight = Math.round(KdsCenter.scale * 300.0F);
    public boolean cateFilterEnabled = false;
    public boolean autoRefresh = false;
    public boolean hasPendingOrder = false;
    public XjkData.Staff currentStaff;
    public int deskItemLayout = R.layout.kd_bill_deskitem;
    public boolean autoRefresh2 = true;
    public boolean autoReturn = false;

    /**
     * 桌位延迟状态，键为 "桌号-名称"
     */
    public HashMap<String, DeskInfo.DelayStatus> delayStatusMap = new HashMap<>();

    /**
     * These static helpers read, write or call members on the given activity for other classes.
     * None of them checks the activity for null.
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
        // One Dish is reused for all four legend entries. Each colour is looked up right after its
        // fs is set, so the set and lookup calls must stay paired in this order.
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
        // The key joins desk and dish name with "-", so desk "A1" and dish "Fish" give "A1-Fish".
        // The first time a key is seen, only its status is stored and no notification is queued,
        // because a transition needs a previous status.
        String key = deskName + "-" + dishName;
        if (delayStatusMap.containsKey(key)) {
            DeskInfo.DelayStatus oldStatus = delayStatusMap.get(key);
            // TIMEOUT_FIRST notifies only when coming straight from NORMAL; reaching it from any
            // other status stays silent. TIMEOUT_INTERVAL notifies on any change into it, whatever
            // the old status was. A repeated status never notifies twice.
            if (status == DeskInfo.DelayStatus.TIMEOUT_FIRST && oldStatus == DeskInfo.DelayStatus.NORMAL) {
                // 首次超时
                final Dish timeoutDish = new Dish();
                timeoutDish.setDesk(deskName);
                timeoutDish.setName("超时还未上菜");
                // Both timeout notices carry fs 55 and only a desk and a text, no quantity.
                // Whatever consumes notifyQueue sees them as ordinary Dish objects.
                timeoutDish.setFs(55);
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
        // The status is written on every call, including the first, so the next call can compare
        // against it. Entries are never removed here, so the map grows with every desk and dish
        // pair seen.
        delayStatusMap.put(key, status);
    }

    public static void invokeBindButtonItem(KdsDishTvActivity activity, ButtonViewHolder holder, Dish dish, int pos) {
        activity.bindButtonItem(holder, dish, pos);
    }

    public static void invokeBindDishItem(KdsDishTvActivity activity, BaseViewHolder holder, Dish dish) {
        activity.bindDishItem(holder, dish);
    }

    public static void invokeOnDishReceived(KdsDishTvActivity activity, Dish dish) {
        activity.onDishReceived(dish);
    }

    public static void invokeUpdateDishQty(KdsDishTvActivity activity, Dish dish, float qty) {
        activity.updateDishQty(dish, qty);
    }

    public static int getViewMode(KdsDishTvActivity activity) {
        return activity.viewMode;
    }

    public static void invokeLoadDesks(KdsDishTvActivity activity) {
        activity.loadDesks();
    }

    public static int getDeskItemLayout(KdsDishTvActivity activity) {
        return activity.deskItemLayout;
    }

    public static void invokeLoadFoods(KdsDishTvActivity activity) {
        activity.loadFoods();
    }

    /**
     * 更新底部总数与页数文本
     */
    private void updateTotalText() {
        // The total counts every dish held by DishManager, not only the current page. Page indexes
        // are zero-based, so index 0 of 3 pages reads "1/3". A zero page count reads "1/0".
        String totalText = "总数：" + DishManager.getActiveDishes().size();
        // BILL mode uses the bill page counters; every other left view uses the last-page
        // counters.
        if (leftViewType == LeftViewType.BILL) {
            totalText += "       页数：" + (billPageIndex + 1) + "/" + billPageCount;
            ((TextView) findViewById(R.id.bottom_desk2_text)).setText(totalText);
        } else {
            totalText += "       页数：" + (lastPageIndex + 1) + "/" + lastPageCount;
            ((TextView) findViewById(R.id.bottom_desk2_text)).setText(totalText);
        }
    }

    public static int getBillPageIndex(KdsDishTvActivity activity) {
        return activity.billPageIndex;
    }

    public static void invokeReloadData(KdsDishTvActivity activity, boolean first, boolean second) {
        activity.reloadData(first, second);
    }

    public static int getBillPageCount(KdsDishTvActivity activity) {
        return activity.billPageCount;
    }

    public static void invokeStartDishQty(KdsDishTvActivity activity, Dish dish, float qty) {
        activity.startDishQty(dish, qty);
    }

    public static BaseQuickAdapter getFoodsAdapter(KdsDishTvActivity activity) {
        return activity.foodsAdapter;
    }

    public static void invokeOnKdsData(KdsDishTvActivity activity, KdsData data) {
        activity.onKdsData(data);
    }

    public static String getCateStr(KdsDishTvActivity activity) {
        return activity.cateStr;
    }

    public static void invokeCompleteDishQty(KdsDishTvActivity activity, Dish dish, float qty) {
        activity.completeDishQty(dish, qty);
    }

    public static BaseQuickAdapter getFoodAdapter(KdsDishTvActivity activity) {
        return activity.foodAdapter;
    }

    public static void invokeHandleInput(KdsDishTvActivity activity, String text) {
        activity.handleInput(text);
    }

    public static XjkData.Staff getCurrentStaff(KdsDishTvActivity activity) {
        return activity.currentStaff;
    }

    public static void invokeShowPage(KdsDishTvActivity activity, int page) {
        activity.showPage(page);
    }

    public static BaseQuickAdapter getCateAdapter(KdsDishTvActivity activity) {
        return activity.cateAdapter;
    }

    public static void invokeShowDishDetail(KdsDishTvActivity activity, Dish dish) {
        activity.showDishDetail(dish);
    }

    public static int getDeskPageCount(KdsDishTvActivity activity) {
        return activity.deskPageCount;
    }

    public static void invokeRefreshDishList(KdsDishTvActivity activity, ViewType type) {
        activity.refreshDishList(type);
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
        activity.updateDishState(dish, flag, value);
    }

    public static RecyclerView getDeskRecycler(KdsDishTvActivity activity) {
        return activity.deskRecycler;
    }

    public static void invokeRefreshAll(KdsDishTvActivity activity) {
        activity.refreshAll();
    }

    public static BaseQuickAdapter getBillAdapter(KdsDishTvActivity activity) {
        return activity.billAdapter;
    }

    public static ArrayList getBillDishes(KdsDishTvActivity activity) {
        return activity.billDishes;
    }

    /**
     * Dishes with fs 1 show the desk before the name, as "desk- name". All other dishes show the
     * name alone.
     */
    private void bindDishItem(BaseViewHolder holder, Dish dish) {
        if (dish.getFs() == 1) {
            holder.setText(R.id.jd_item_dishNameTv, dish.getDesk() + "- " + dish.getName());
        } else {
            holder.setText(R.id.jd_item_dishNameTv, dish.getName());
        }
        holder.setText(R.id.jd_item_dishCountTv, dish.getQtyStr());
        holder.setText(R.id.jd_item_dishUnitTv, dish.getUnit());
        // In this adapter setGone(id, true) shows the view and false hides it. A positive quantity
        // shows the full row, and zero or less leaves a greyed row with the name in silver.
        // getQty() is unboxed here, so a null quantity throws.
        if (dish.getQty() > 0) {
            holder.setGone(R.id.jd_item_Tv, true);
            holder.setGone(R.id.jd_item_dishNameTv, true);
            holder.setGone(R.id.jd_item_dishCountTv, true);
            holder.setGone(R.id.jd_item_dishUnitTv, true);
            // Colour priority is fixed: fs 1 wins over timeout, and timeout wins over warning.
            if (dish.getFs() == 1) {
                holder.setBackgroundRes(R.id.jd_item_Tv, R.color.blue);
                holder.setTextColor(R.id.jd_item_dishNameTv, getResources().getColor(R.color.dark_brown));
                holder.setTextColor(R.id.jd_item_dishCountTv, getResources().getColor(R.color.dark_brown));
                holder.setTextColor(R.id.jd_item_dishStockTv, getResources().getColor(R.color.md_amber_200));
            } else if (DishManager.isOverdue(dish)) {
                holder.setBackgroundRes(R.id.jd_item_Tv, R.color.red);
                holder.setTextColor(R.id.jd_item_dishNameTv, getResources().getColor(R.color.white));
                holder.setTextColor(R.id.jd_item_dishCountTv, getResources().getColor(R.color.white));
                holder.setTextColor(R.id.jd_item_dishStockTv, getResources().getColor(R.color.md_amber_200));
            } else if (DishManager.isWarning(dish)) {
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
            holder.setGone(R.id.jd_item_dishMemoTv, false);
            holder.setGone(R.id.jd_item_Tv, true);
            holder.setBackgroundRes(R.id.jd_item_Tv, R.color.dark_gray);
            holder.setGone(R.id.jd_item_dishNameTv, false);
            holder.setGone(R.id.jd_item_dishCountTv, false);
            holder.setGone(R.id.jd_item_dishUnitTv, false);
            holder.setGone(R.id.recycler_view_kouw, false);
            holder.setTextColor(R.id.jd_item_dishNameTv, getResources().getColor(R.color.silver));
        }
        // Only for appKey "2022" is the stock line shown, and the name is shown again.
        if (KdsCenter.appKey.equals("2022")) {
            holder.setGone(R.id.jd_item_dishStockTv, true);
            holder.setGone(R.id.jd_item_dishNameTv, true);
            holder.setText(R.id.jd_item_dishStockTv, dish.getStockStr());
        }
        final String stateStr = dish.getFsStr();
        final float qty2 = KdsCenter.parseFloatOrZero(dish.getQty2());
        holder.setText(R.id.jd_item_dishStateTv, stateStr);
        // The "预" and "自" badge takes precedence over the called quantity. The called badge
        // appears only when qty2 is positive and differs from qty. For example, qty 3 with qty2
        // "2" shows "叫x2", while qty2 "3" hides the badge.
        if (stateStr.equals("预") || stateStr.equals("自")) {
            holder.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.colorPrimary);
            // -1 is the int for opaque white, the same colour as Color.WHITE below.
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
     * This handles one incoming dish in four steps: print tickets, route or store the dish, show a
     * toast, then refresh the views.
     */
    private void onDishReceived(Dish dish) {
        // Branch order matters. Any dish with fs other than 9 prints a done ticket when
        // printEnabled is set. For fs 9, auto print takes priority, so the negative-quantity
        // return ticket and the optional cook ticket print only when auto print is off.
        if (printEnabled && dish.getFs() != 9) {
            KdsUtils.printDishTicket(this, KdsUtils.PRINT_DONE, dish);
        } else if (dish.getFs() == 9 && DishManager.isAutoPrint()) {
            KdsUtils.printDishTicket(this, KdsUtils.PRINT_OVER_DISH, dish);
        } else if (dish.getFs() == 9 && DishManager.isPrintEnabled() && dish.getQty() < 0) {
            KdsUtils.printDishTicket(this, KdsUtils.PRINT_OVER_DISH, dish);
            if (KdsUtils.printCookAlso) {
                KdsUtils.printDishTicket(this, KdsUtils.PRINT_COOK, dish);
            }
        }
        // When the router accepts the dish, it is neither saved through DishManager nor queued
        // here. Only an undispatched dish is stored locally.
        boolean dispatched = PrintRouter.getInstance().dispatchDish(this, dish);
        if (!dispatched) {
            DishManager.finishDish(dish);
            KdsUtils.printAndQueueDish(dish);
        }
        // A printed dish whose kw or bz mentions "不做" refreshes both panes even when autoReturn is
        // set. It shows no toast, changes no stock and skips markDirty.
        if (dish.getIsprint() > 0 && (dish.getKw().contains("不做") || dish.getBz().contains("不做"))) {
            refreshDishList(ViewType.LAST);
            applyLeftViewType(LeftViewType.LAST);
        } else {
            if (dish.getFs() != 9) {
                Toasty.Q(this, "[" + dish.getDesk() + "]  " + dish.getName() + " x " + dish.getQtyUnit(), 0, true).show();
                // The stock shown for the selected dish drops by the received quantity when the
                // names match. For example, stock 10 and qty 3 give 7. The match needs currentDish
                // to have a non-null name.
                if (currentDish != null && currentDish.getName().equals(dish.getName())) {
                    currentDish.setStock(currentDish.getStock() - dish.getQty());
                }
            }
            // With autoReturn set, ordinary arrivals update neither the lists nor DishManager
            // listeners.
            if (!autoReturn) {
                DishManager.markDirty();
                refreshDishList(ViewType.LAST);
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
}
