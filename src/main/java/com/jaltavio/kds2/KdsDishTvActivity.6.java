package com.jaltavio.kds2;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import config.RuntimeSwitch;
import app.support.ResultCallback;
import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.FoodSection;
import com.jaltavio.kds2.vo.KdsData;
import com.jaltavio.rest.XjkData;
import com.jaltavio.util.ConstraintBuilder;
import com.jaltavio.util.KdsCenter;
import com.jaltavio.util.TtsManager;
import com.jaltavio.util.mqtt.KdsMqttClient;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.gcssloop.widget.PagerGridLayoutManager;
import com.gcssloop.widget.PagerGridSnapHelper;
import com.skydoves.powerspinner.OnSpinnerItemSelectedListener;
import com.skydoves.powerspinner.PowerSpinnerView;

import es.dmoral.toasty.Toasty;
import io.reactivex.disposables.Disposable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import m8.n_2;

import z5.g0_2;
import z5.z_2;

public class KdsDishTvActivity extends BaseActivity {
    public String cateStr;
    public BaseQuickAdapter foodAdapter;
    public TextView bottomText;
    public TextView billTitleView;
    public int firstTimeoutMinutes;
    public int deskPageCount;
    public RelativeLayout bottomLayout;
    public Disposable timerSubscription;
    public PagerGridLayoutManager deskLayoutManager;
    public PagerGridLayoutManager billLayoutManager;
    public PagerGridLayoutManager billPagerLayout;
    public PagerGridLayoutManager itemPagerLayout;
    public PagerGridSnapHelper billSnapHelper;
    public ProgressBar loadingBar;
    public Dish currentDish;
    public RelativeLayout deskPopupLayout;
    public RelativeLayout billItemsLayout;
    public ConstraintLayout billTvLayout;
    public ConstraintBuilder deskHelper;
    public XjkData.Staff currentStaff;
    public PowerSpinnerView deskSpinner;
    public PowerSpinnerView deskSpinner2;
    public ImageView leftIcon;
    public ImageView rightIcon;
    public RecyclerView deskRecycler;
    public Dish selectedDish;
    public RecyclerView billRecycler;
    public RecyclerView dishListRecycler;
    public RecyclerView foodRecycler;
    public RecyclerView billItemsRecycler;
    public RecyclerView notifyHistoryRecycler;
    public RecyclerView cateRecycler;
    public BaseQuickAdapter dishAdapter;
    public BaseQuickAdapter billAdapter3;
    public String colorScheme;
    public String currentDesk;
    public Disposable kdsSubscription = null;
    public float inputQty = 0.0F;
    public float pendingTotal = 0.0F;
    public int foodColumns = 7;
    public final List<Dish> dishList = new ArrayList<>();
    public List<Dish> allDishes2 = new ArrayList<>();
    public List<FoodSection> foodSections = new ArrayList<>();
    public ArrayList<Dish> deliveryDishes = new ArrayList<>();
    public int billPageIndex = 0;
    public int billPageCount = 0;
    public int billPageCount2 = 0;
    public int billPageIndex2 = 0;
    public int currentPageIndex = 0;
    public int deskPageCount2 = 0;
    public int hideCount = 0;
    public int allCount = 0;
    public ArrayList<Dish> billDishes = new ArrayList<>();
    public ViewType currentViewType = ViewType.LAST;
    public boolean cateFilterEnabled = false;
    public boolean autoRefresh = false;
    public boolean hasPendingOrder = false;
    public String currentFilter = KdsUtils.selectDeskMode;
    public boolean autoReturn = false;

    public enum ViewType {//当前查看明细类型
        LAST, HIDE, ALL, CURR, TAKE, DONE, DESK
    }

    public enum LeftViewType {//左屏类型
        LAST, HIDE, DESK, BILL, FOOD, TV, DELIVERY, FULL_NOTIFY
    }

    public class DishAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {
        public DishAdapter(int layoutResId, @Nullable List<Dish> list) {
            super(layoutResId, list);
        }

        @Override
        public void convert(BaseViewHolder holder, Dish dish) {
            // The finish button's visibility follows disable_done. The click handlers also return
            // early when it is set, so hiding the button alone is not what blocks finishing.
            if (!prefs.getBoolean("disable_done", false)) {
                holder.setGone(R.id.jd_item_finishTv, true);
            } else {
                holder.setGone(R.id.jd_item_finishTv, false);
            }
            holder.setGone(R.id.jd_item_dishStateTv, false);
            BaseActivity activity = KdsDishTvActivity.this;
            KdsUtils.bindDishItem(activity, activity.dishMgr, holder, dish, 0);
            // Registers the finish button as a child view, so its taps reach onDishChildClick and
            // not the item click listener.
            holder.addOnClickListener(R.id.jd_item_finishTv);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView, or the inflated views
        // would not pick it up.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        // Keeps the display awake for as long as this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_kds_dishtv);

        // Both timeouts fall back to "99" when the key is absent. requireNonNull only guards the
        // nullable return type, since a non-null default is given.
        firstTimeoutMinutes = KdsCenter.parseIntOrZero(Objects.requireNonNull(prefs.getString("timeout_deskdish_first", "99")));
        deskPageCount = KdsCenter.parseIntOrZero(Objects.requireNonNull(prefs.getString("timeout_deskdish_next", "99")));

        String deviceName = prefs.getString("device_name", "");
        TextView titleText= findViewById(R.id.title_text);
        titleText.setText("档口：" + deviceName);

        bottomText = findViewById(R.id.bottom_text);
        contentRoot = findViewById(R.id.cl_kdsbilltv);
        billTitleView= findViewById(R.id.bottom_right_title);

        colorScheme=prefs.getString("desk_color_mode","color0");
        currentDesk=prefs.getString("desk_sort_mode","sort0");
        cateStr = prefs.getString("cate_str", "");

        bindDeskColors();
        dishMgr.setAutoPrint(true);
        // tv_union_right is only read when union_item is on. Otherwise hasPendingOrder stays false
        // and the suspended and simple-view flags are left as they were.
        if(prefs.getBoolean("union_item",false)){
            hasPendingOrder=prefs.getBoolean("tv_union_right",false);
            dishMgr.setSuspended(hasPendingOrder);
            dishMgr.setSimpleView(hasPendingOrder);
        }
        currentFilter=prefs.getString("union_done_type",KdsUtils.selectDeskMode);

        // contentRoot must be a ConstraintLayout in activity_kds_dishtv, or this cast throws
        // ClassCastException.
        billTvLayout = (ConstraintLayout)contentRoot;

        RuntimeSwitch.setEnabled(true);
        autoRefresh=prefs.getBoolean("tv_show_notify_list",false);
        deskRecycler = findViewById(R.id.recycler_view_desk);
        // With delivery checking off, the delivery panel is removed. With it on, the category
        // strip is hidden instead, so the two never show together.
        if (!prefs.getBoolean("delivery_check",false)){
            findViewById(R.id.layout_delivery).setVisibility(View.GONE);
        }else {
            RecyclerView recyclerView= findViewById(R.id.recycler_view_cates);
            recyclerView.setVisibility(View.GONE);
        }
        dishListRecycler = findViewById(R.id.recycler_view_union);

        PagerGridSnapHelper pagerGridSnapHelper = new PagerGridSnapHelper();
        pagerGridSnapHelper.attachToRecyclerView(dishListRecycler);

        // Seconds per auto page turn, default 15. Zero or a negative value turns off all paging
        // and the countdown in the timer below.
        int autoTurnSec = KdsCenter.parseIntOrZero(Objects.requireNonNull(prefs.getString("auto_turn", "15")));//自动翻页秒数

        dishListRecycler.setHasFixedSize(true);
        dishAdapter = new DishAdapter(R.layout.kd_food_right_item, dishList);
        dishAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                KdsDishTvActivity.refreshFoodViews(KdsDishTvActivity.this);
                Dish dish = (Dish) KdsDishTvActivity.getRightDishes(KdsDishTvActivity.this).get(position);
                view.toString();
                dish.getName();
                // Done or invalid dishes open the action dialog. Any other dish goes to
                // onDishSelected. With disable_done set, neither path runs.
                if (prefs.getBoolean("disable_done", false)) return;
                if (dish.isDoneOrInvalid()) {
                    DishRFDialog dialogFragment = new DishRFDialog();
                    dialogFragment.setup(dish, 3, new ResultCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            // Arrow cases do not fall through. Any result other than the three
                            // listed still reaches the upload log below.
                            switch ((String) result) {
                                case "补打" -> KdsUtils.printDishTicket(KdsDishTvActivity.this, KdsUtils.PRINT_RECEIPT, dish);
                                case "总单" -> {
                                    int i = 0;
                                    String res = "";
                                    // Only the first display-list entry for this desk is used. Its
                                    // union dishes are joined one per line, and then that same
                                    // entry has its name, quantities, unit and kw replaced before
                                    // printing. Example: two union dishes give qty 2, unit "道",
                                    // and a two-line kw.
                                    for (Dish d2 : dishMgr.getDisplayList()) {
                                        if (d2.getDesk().equals(dish.getDesk())) {
                                            for (Dish d3 : d2.getUnionsByOrd()) {
                                                res += d3.getName() + d3.getKw() + "\t x " + d3.getQtyUnit() + "\n";
                                                i++;
                                            }
                                            d2.setName("");
                                            d2.setOrg_qty(i);
                                            d2.setQty(i);
                                            d2.setUnit("道");
                                            d2.setKw(res);
                                            KdsUtils.printBill(KdsDishTvActivity.this, d2);
                                            break;
                                        }
                                    }
                                }
                                case "撤回" -> {
                                    // A dish is refused once it has been done for DishMgr.dishSeq
                                    // minutes or more. The same value is shown in the message.
                                    if (dish.getDurationDone() >= DishMgr.dishSeq) {
                                        Toasty.y(KdsDishTvActivity.this, "超过" + DishMgr.dishSeq + "分钟无法撤回！").show();
                                        return;
                                    }
                                    // Only DONE can be withdrawn. Other terminal states are
                                    // refused even when the time check passes.
                                    if (dish.getState() != Dish.Status.DONE) {
                                        Toasty.y(KdsDishTvActivity.this, "不能撤回此单据！").show();
                                        return;
                                    }
                                    // The done state is restored before the printed time is
                                    // forgotten and the view is reset to LAST, so the list
                                    // rebuilds with the dish back in it.
                                    dishMgr.restoreDone(dish);
                                    KdsUtils.forgetPrintedTime(dish);
                                    KdsDishTvActivity.switchViewType(KdsDishTvActivity.this, ViewType.LAST);
                                    // When getbFlw() is 1, a copy is queued on the outbound queue
                                    // with fs 47 and bFwd 0. The copy is used so the restored dish
                                    // itself is left unchanged.
                                    if (dish.getbFlw() == 1) {
                                        Dish dish2 = new Dish(dish);
                                        dish2.setFs(47);
                                        dish2.setbFwd(0);
                                        dishMgr.getOutboundQueue().offer(dish2);
                                    }
                                    // In delivery mode the withdrawn dish is also dropped from the
                                    // source list and every view is refreshed.
                                    if (prefs.getBoolean("delivery_check", false)) {
                                        KdsDishTvActivity.getSourceDishes(KdsDishTvActivity.this).remove(dish);
                                        KdsDishTvActivity.refreshAll(KdsDishTvActivity.this);
                                    }
                                }
                            }
                            // The two rejections in 撤回 return before this line, so they are never
                            // logged.
                            KdsCenter.uploadLog("201", result + ": " + dish.getDishString());
                        }

                        @Override
                        public void error(Object result) {
                        }
                    });
                    dialogFragment.show(getSupportFragmentManager(), "DishDialogFragment");
                } else {
                    KdsDishTvActivity.onDishSelected(KdsDishTvActivity.this,dish);
                }
            }
        });
        dishAdapter.setOnItemChildClickListener(this::onDishChildClick);
        dishListRecycler.setAdapter(dishAdapter);

        networkView= findViewById(R.id.bt_network);
        networkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is shown when both the network info and the auth code are empty.
                if (networkInfo.equals("")&& KdsCenter.authCode.equals("")) return;
                Toasty.u(KdsDishTvActivity.this,networkInfo + "|" + KdsCenter.authCode, 1, true).show();
            }
        });

        cateRecycler = findViewById(R.id.recycler_view_cates);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 1, RecyclerView.HORIZONTAL, false);
        cateRecycler.setLayoutManager(layoutManager);
        cateFilterEnabled=prefs.getBoolean("food_cate_filter",false);

        foodRecycler = findViewById(R.id.recycler_view_foods);
        // Add decoration for dividers between list items
        foodRecycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        foodRecycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL));
        PagerGridSnapHelper pagerGridSnapHelper1=new PagerGridSnapHelper();
        pagerGridSnapHelper1.attachToRecyclerView(foodRecycler);

        foodRecycler.setOnTouchListener((v, event) -> onRecyclerTouch(v, event));

        billRecycler = findViewById(R.id.recycler_view_bill);
        billSnapHelper = new PagerGridSnapHelper();

        billRecycler.isHardwareAccelerated();
        billItemsRecycler = findViewById(R.id.recycler_view_billitems);
        GridLayoutManager layoutManager3 = new GridLayoutManager(this, 1, RecyclerView.VERTICAL, false);
        billItemsRecycler.setLayoutManager(layoutManager3);
        billItemsRecycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        billItemsLayout = findViewById(R.id.layout_billitems);
        billItemsLayout.setVisibility(View.INVISIBLE);
        findViewById(R.id.title_billitems).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KdsDishTvActivity.getRightPanel(KdsDishTvActivity.this).setVisibility(View.INVISIBLE);
            }
        });

        dishListRecycler.isHardwareAccelerated();
        RecyclerView recyclerView3 = findViewById(R.id.recycler_view_items);
        GridLayoutManager layoutManager4 = new GridLayoutManager(this, 1, RecyclerView.VERTICAL, false);
        recyclerView3.setLayoutManager(layoutManager4);
        recyclerView3.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        billAdapter3 = new ItemAdapter(R.layout.kd_cook_item, billDishes);
        billAdapter3.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                if (prefs.getBoolean("disable_done", false)) return;
                // Position indexes the bill dish list that backs billAdapter3, so the list must
                // not change between layout and click.
                Dish dish = (Dish) KdsDishTvActivity.getBillDishes(KdsDishTvActivity.this).get(position);
                dish.getName();
                if (view.getId() == R.id.jd_item_finishTv) {
                    // Finishing passes 0 as the quantity, unlike the name tap, which passes an
                    // entered amount.
                    KdsDishTvActivity.updateDishFlow(KdsDishTvActivity.this, dish, 0.0F);
                    KdsDishTvActivity.getBillDishes(KdsDishTvActivity.this).remove(dish);
                    KdsDishTvActivity.getDoneAdapter(KdsDishTvActivity.this).notifyDataSetChanged();
                    // When the last bill item is removed, the food views are refreshed so the
                    // emptied panel is redrawn.
                    if (KdsDishTvActivity.getBillDishes(KdsDishTvActivity.this).size() == 0) KdsDishTvActivity.refreshFoodViews(KdsDishTvActivity.this);
                } else if (view.getId() == R.id.jd_item_dishNameTv) {
                    NumberEnterDialog dialog = new NumberEnterDialog(KdsDishTvActivity.this, dish.getName() + " 出品数量", "", new ResultCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            float qty = KdsCenter.parseFloatOrZero((String) result);
                            // Only a positive parsed quantity is applied. Zero and negative values
                            // close the dialog without any change.
                            if (qty > 0) {
                                KdsDishTvActivity.updateDishFlow(KdsDishTvActivity.this, dish, qty);
                                KdsDishTvActivity.refreshFoodViews(KdsDishTvActivity.this);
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
                KdsDishTvActivity.switchViewType(KdsDishTvActivity.this, ViewType.ALL);
            }
        });
        findViewById(R.id.title_items_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KdsDishTvActivity.switchViewType(KdsDishTvActivity.this, ViewType.CURR);
            }
        });

        findViewById(R.id.title_items_takeout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KdsDishTvActivity.switchViewType(KdsDishTvActivity.this, ViewType.TAKE);
            }
        });

        findViewById(R.id.title_items_over).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KdsDishTvActivity.switchViewType(KdsDishTvActivity.this, ViewType.DONE);
            }
        });

        findViewById(R.id.title_items_search).setOnClickListener(v -> onSearchDeskClick(v));
        findViewById(R.id.title_items_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing from the DONE view first returns the right side to LAST, so the next
                // opening does not start on done dishes.
                if (KdsDishTvActivity.getRightViewType(KdsDishTvActivity.this)==ViewType.DONE)KdsDishTvActivity.switchViewType(KdsDishTvActivity.this, ViewType.LAST);
                KdsDishTvActivity.setPagerState(KdsDishTvActivity.this,false,true);
            }
        });
        // Hides the close button on short screens. Example: 1080 / 2.0 = 540, which is under 600,
        // so the button is hidden.
        if (KdsCenter.screenHeight/KdsCenter.scale<600) findViewById(R.id.title_items_close).setVisibility(View.GONE);
        findViewById(R.id.bt_switch_right).setOnClickListener(v -> onSwitchRightClick(v));

        findViewById(R.id.time_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               KdsDishTvActivity.setPagerState(KdsDishTvActivity.this,true,false);
            }
        });
        findViewById(R.id.bottom_desk1_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In BILL view the bill pager takes the page buttons. Otherwise the hide adapter
                // must exist before billLayoutManager is touched.
                if (KdsDishTvActivity.getLeftViewType(KdsDishTvActivity.this) == LeftViewType.BILL && billPagerLayout != null) {
                    billPagerLayout.A();
                    return;
                }
                if (KdsDishTvActivity.getHideAdapter(KdsDishTvActivity.this)==null) return;
                // 上一页
                billLayoutManager.A();
            }
        });
        findViewById(R.id.bottom_desk3_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same routing as the previous-page button: the bill pager first, then the hide
                // list only when its adapter exists.
                if (KdsDishTvActivity.getLeftViewType(KdsDishTvActivity.this) == LeftViewType.BILL && billPagerLayout != null) {
                    billPagerLayout.z();
                    return;
                }
                if (KdsDishTvActivity.getHideAdapter(KdsDishTvActivity.this)==null) return;
                // 下一页
                billLayoutManager.z();
            }
        });
        leftIcon = findViewById(R.id.title_img_speak);
        rightIcon = findViewById(R.id.title_img_msgdlg);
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
                // apply() updates the in-memory preferences at once, so the read right after it
                // already sees the flipped value.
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
                // Same toggle pattern as msgdlg: flip, apply, then pick the icon from the new
                // value.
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
            public void onItemSelected(int oldIndex, @n_2 String oldItem, int newIndex, String newItem) {
                // Re-selecting the current entry does nothing. Indexes 0 to 4 map to DESK, BILL,
                // FOOD, TV and DELIVERY, so the spinner entries must stay in that order.
                if (oldIndex==newIndex){
                    return;
                }
                if (newIndex == 0) {
                    KdsDishTvActivity.switchLeftView(KdsDishTvActivity.this, LeftViewType.DESK);
                    return;
                }
                if (newIndex == 1) {
                    KdsDishTvActivity.switchLeftView(KdsDishTvActivity.this, LeftViewType.BILL);
                    // The bill view also switches dishMgr into "bill" mode. The other views leave
                    // its mode as it is.
                    dishMgr.parseKdsMode("bill");
                    return;
                }
                if (newIndex == 2) {
                    KdsDishTvActivity.switchLeftView(KdsDishTvActivity.this, LeftViewType.FOOD);
                    return;
                }
                if (newIndex == 3) {
                    // The pager state is set before switching to TV, so the TV view starts with
                    // call-mode paging already decided.
                    KdsDishTvActivity.setPagerState(KdsDishTvActivity.this,false,!KdsDishTvActivity.isCallMode(KdsDishTvActivity.this));
                    KdsDishTvActivity.switchLeftView(KdsDishTvActivity.this, LeftViewType.TV);
                    return;
                }
                if (newIndex == 4) {
                    KdsDishTvActivity.switchLeftView(KdsDishTvActivity.this, LeftViewType.DELIVERY); // 配送视图
                }
            }
        });
        applyLeftViewType(LeftViewType.LAST);
        deskSpinner2= findViewById(R.id.spinner_select_item_size);
        // The stored item size is applied before the listener is attached. The listener then saves
        // each new choice under the same key.
        int zoomLevel = prefs.getInt("tv_left_item_size",1);
        applyZoomLevel(zoomLevel);
        deskSpinner2.x(zoomLevel);
        deskSpinner2.setOnSpinnerItemSelectedListener(new OnSpinnerItemSelectedListener<String>() {
            @Override
            public void onItemSelected(int oldIndex, @n_2 String oldItem, int newIndex, String newItem) {
                if (oldIndex==newIndex){
                    return;
                }
                KdsDishTvActivity.showPage(KdsDishTvActivity.this, newIndex);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("tv_left_item_size",newIndex);
                editor.apply();
                KdsDishTvActivity.setPagerState(KdsDishTvActivity.this,false,!KdsDishTvActivity.isCallMode(KdsDishTvActivity.this));
            }
        });
        // The extra tab buttons are only wired for this brand value, and only if the layout has
        // them.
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
                KdsDishTvActivity.getLeftPanel(KdsDishTvActivity.this).setVisibility(View.INVISIBLE);
            }
        });

        notifyHistoryRecycler = findViewById(R.id.recycler_view_notify_history);
        GridLayoutManager layoutManager2 = new GridLayoutManager(this, 1, RecyclerView.HORIZONTAL, false);
        notifyHistoryRecycler.setLayoutManager(layoutManager2);
        // The history adapter shares KdsUtils.activeDishes with the FULL_NOTIFY paging in the
        // timer, so both always see the same list.
        foodAdapter = new KdsBillTvActivity.HistoryAdapter(R.layout.kd_notify_item, KdsUtils.activeDishes);
        notifyHistoryRecycler.setAdapter(foodAdapter);

        if (DishMgr.filterPaid){
            KdsUtils.togglePassPrint(this);
        }else{
            // The welcome speech is skipped on recreation, where savedInstanceState is not null,
            // and when launchCount is not positive.
            if (launchCount > 0 && savedInstanceState==null){
                TtsManager.getInstance().speak("欢迎使用厨房显示屏", "1", 1, null);
            }
        }
        startAutoRefresh(deviceName);

        // 设置消息监听器
        // 监听
        KdsMqttClient.getInstance().setMessageListener(new ResultCallback() {
            private void handleData(Object data) {
                // Only KdsData payloads are applied. Any other object is dropped without notice,
                // and errors are ignored.
                if (data instanceof KdsData) {
                    KdsDishTvActivity.applyKdsData(KdsDishTvActivity.this,(KdsData) data);
                }
            }

            @Override
            public void onSuccess(Object data) {
                // Messages can arrive off the main thread, and applyKdsData touches views, so it
                // is posted to the UI thread.
                runOnUiThread(() -> handleData(data));
            }

            @Override
            public void error(Object o) {

            }
        });
        loadingBar = findViewById(R.id.progressBar);

        // 每秒执行的Rx定时器
        z_2.interval(0L, 1L, TimeUnit.SECONDS)
            .subscribeOn(l6.b_2.d())
            .observeOn(c6.b_2.c())
            .subscribe(new g0_2<Long>() {
                @Override
                public void onNext(Long ticks) {
                    // ticks counts from 0, once per second. Tick 2 resets the right side to LAST
                    // and tick 5 refreshes the desks, each only once. The "acw" notify check runs
                    // at ticks 10, 40, 70 and so on.
                    if (ticks == 2){
                        KdsDishTvActivity.switchViewType(KdsDishTvActivity.this, ViewType.LAST);
                    }
                    if (ticks==5)KdsDishTvActivity.refreshDeskViews(KdsDishTvActivity.this);
                    if (ticks%30==10){
                        if (dishMgr.getPrinterType().equals("acw")){
                            KdsUtils.checkNotifyDishes();
                        }
                    }

                    // The bar stays hidden unless a branch below is actually paging during this
                    // tick.
                    int loadingbarVisibility=View.INVISIBLE;
                    // The autoTurnSec > 0 guard also keeps the modulo below from dividing by zero.
                    if (autoTurnSec>0){
                        KdsDishTvActivity.getLoadingBar(KdsDishTvActivity.this).setMax(autoTurnSec);
                        // With autoTurnSec = 15: tick 0 shows progress 1 and "14", tick 14 shows
                        // 15 and "0", and tick 15 wraps to 1 and "14" and turns the page.
                        String count = ""+( autoTurnSec-(int)(ticks%autoTurnSec+1));// 倒计时
                        // Desk paging only runs in view mode 4 with more than one page. It is not
                        // part of the else-if chain below, so it can share a tick with one of
                        // those branches.
                        if (KdsDishTvActivity.getLeftPageCount(KdsDishTvActivity.this) > 1 && KdsDishTvActivity.getViewMode(KdsDishTvActivity.this)==4) {
                            KdsDishTvActivity.getLoadingBar(KdsDishTvActivity.this).setProgress((int) (ticks % autoTurnSec+1));
                            TextView progressText = findViewById(R.id.progress_text);
                            progressText.setText(count);

                            // ticks > 1 stops a page turn at tick 0, which would otherwise match
                            // every modulus.
                            if (ticks>1&&(int)(ticks%autoTurnSec)==0){
                                if (KdsDishTvActivity.getRightPageCount(KdsDishTvActivity.this) < KdsDishTvActivity.getLeftPageCount(KdsDishTvActivity.this) - 1) {
                                    deskLayoutManager.z();
                                } else {
                                    deskLayoutManager.B(0);
                                }
                            }
                            loadingbarVisibility=View.VISIBLE;
                        }
                        // Take, bill and notify paging are mutually exclusive, tried in that
                        // order.
                        if (KdsDishTvActivity.getTakeCount(KdsDishTvActivity.this) > 1) {
                            KdsDishTvActivity.getLoadingBar(KdsDishTvActivity.this).setProgress((int) (ticks % autoTurnSec+1));
                            TextView progressText = findViewById(R.id.progress_text);
                            progressText.setText(count);

                            if (ticks>1&&(int)(ticks%autoTurnSec)==0){
                                if (KdsDishTvActivity.getRightPageRow(KdsDishTvActivity.this) < KdsDishTvActivity.getTakeCount(KdsDishTvActivity.this)-1) {
                                    itemPagerLayout.z();
                                } else {
                                    itemPagerLayout.B(0);
                                }
                            }
                            loadingbarVisibility=View.VISIBLE;
                        } else if (KdsDishTvActivity.getBillPageCount(KdsDishTvActivity.this) > 1) {
                            KdsDishTvActivity.getLoadingBar(KdsDishTvActivity.this).setProgress((int) (ticks % autoTurnSec+1));
                            TextView progressText = findViewById(R.id.progress_text);
                            progressText.setText(count);

                            if (ticks>1&&(int)(ticks%autoTurnSec)==0){
                                if (KdsDishTvActivity.getBillPageIndex(KdsDishTvActivity.this) < KdsDishTvActivity.getBillPageCount(KdsDishTvActivity.this)-1) {
                                    billPagerLayout.z();
                                } else {
                                    billPagerLayout.B(0);
                                }
                            }
                            loadingbarVisibility=View.VISIBLE;
                        }else if (KdsDishTvActivity.getLeftViewType(KdsDishTvActivity.this) == LeftViewType.FULL_NOTIFY) {
                            List <Dish> notifyList=KdsUtils.activeDishes;
                            // The notify list pages in steps of 7 rows. Example: with 20 rows, the
                            // top row goes 0, 7, 14, then 19 so the last page is full, then back
                            // to 0.
                            if (notifyList.size()>7) {
                                KdsDishTvActivity.getLoadingBar(KdsDishTvActivity.this).setProgress((int) (ticks % autoTurnSec + 1));
                                TextView progressText = findViewById(R.id.progress_text);
                                progressText.setText(count);

                                if (ticks > 1 && (int) (ticks % autoTurnSec) == 0) {
                                    if (KdsDishTvActivity.getRightPageRow(KdsDishTvActivity.this) < notifyList.size() - 7) {
                                        KdsDishTvActivity.setRightPageRow(KdsDishTvActivity.this, KdsDishTvActivity.getRightPageRow(KdsDishTvActivity.this)+7);
                                    } else if (KdsDishTvActivity.getRightPageRow(KdsDishTvActivity.this) >= notifyList.size()- 1) {
                                        KdsDishTvActivity.setRightPageRow(KdsDishTvActivity.this, 0);
                                    } else {
                                        KdsDishTvActivity.setRightPageRow(KdsDishTvActivity.this, notifyList.size() - 1);
                                    }
                                    KdsDishTvActivity.getFoodRecycler(KdsDishTvActivity.this).smoothScrollToPosition(KdsDishTvActivity.getRightPageRow(KdsDishTvActivity.this));
                                }
                                loadingbarVisibility = View.VISIBLE;
                            }
                        }
                    }
                    KdsDishTvActivity.getLoadingBar(KdsDishTvActivity.this).setVisibility(loadingbarVisibility);
                    findViewById(R.id.progress_text).setVisibility(loadingbarVisibility);

                    // At most one queued dish is handled per second, so a burst of saves drains
                    // one per tick.
                    Dish dish = KdsUtils.pendingSaveQueue.poll();
                    if (dish != null){
                        // fs 42 and 43 mark the dish DONE, but not in billing mode. The done view
                        // is only rebuilt when the status update reports a change.
                        if (dish.getFs() == 42 || dish.getFs() == 43){
                            if (!dishMgr.billingMode && dishMgr.updateDishStatus(dish, Dish.Status.DONE)){
                                dishMgr.rebuildDoneView();
                            }
                        }else {
                            if (dish.getFs() == 54){
                                dishMgr.applyStatusToDish(dish,"急",false);
                            }else if (dish.getFs() == 57){
                                dishMgr.applyStatusToDish(dish,"起",false);
                            }else if (dish.getFs() == 51){
                                dishMgr.applyStatusToDish(dish,"叫",false);
                            }else if (dish.getFs() == 64){
                                // fs 64, 67 and 61 rewrite status strings for the whole desk, not
                                // just this dish.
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
                            // rebuilds the done view and reaches onDishSent.
                            dishMgr.rebuildDoneView();
                            onDishSent(dish);
                        }
                    }
                }

                @Override
                public void onSubscribe(Disposable d) {
                        // Hands the timer's disposable to setTimerSubscription, so the activity
                        // keeps a handle to it.
                        KdsDishTvActivity.setTimerSubscription(KdsDishTvActivity.this, d);
                }
                @Override public void onComplete() {}
                @Override public void onError(Throwable e) {}
            });


    }

}
