package com.jaltavio.kds2;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.FoodSection;
import com.jaltavio.rest.XjkData;
import com.jaltavio.util.ConstraintBuilder;
import com.jaltavio.util.KdsCenter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.gcssloop.widget.PagerGridLayoutManager;
import com.gcssloop.widget.PagerGridSnapHelper;
import com.skydoves.powerspinner.PowerSpinnerView;
import io.reactivex.disposables.Disposable;
import java.util.ArrayList;
import java.util.List;

public class KdsDishTvActivity extends BaseActivity {

    public enum ViewType {
        LAST,HIDE,ALL,CURR,TAKE,DONE,DESK;
    };
    public enum LeftViewType {
        LAST,HIDE,DESK,BILL,FOOD,TV,DELIVERY,FULL_NOTIFY,
    }
    public static String TAG = KdsDishTvActivity.class.getSimpleName();

    public BaseQuickAdapter billAdapter;
    public BaseQuickAdapter billAdapter2;
    public BaseQuickAdapter cateAdapter;
    public RelativeLayout bottomLayout;
    public PagerGridLayoutManager billPagerLayout;
    public PagerGridSnapHelper billSnapHelper;
    public RelativeLayout deskPopupLayout;
    public ConstraintLayout billTvLayout;
    public ConstraintBuilder deskHelper;
    public XjkData.Staff currentStaff;
    public PowerSpinnerView deskSpinner2;
    public RecyclerView deskRecycler;
    public Dish currentDish;
    public RecyclerView billRecycler;
    public RecyclerView takeRecycler;
    public RecyclerView foodRecycler;
    public RecyclerView billItemsRecycler;
    public RecyclerView cateRecycler;
    public BaseQuickAdapter deskAdapter;
    public BaseQuickAdapter billAdapter3;
    public BaseQuickAdapter foodsAdapter;
    public String colorScheme;
    public String currentDesk;
    public float inputQty = 0;
    public float pendingTotal = 0;
    public int billColumns = 5;
    public int columnCount = 5;
    public final List<Dish> allDishes = new ArrayList<Dish>();
    public List<Dish> allDishes2 = new ArrayList<Dish>();
    public List<String> deskNames = new ArrayList<>();
    public List<FoodSection> foodSections = new ArrayList<>();
    public ArrayList<Dish> deliveryDishes = new ArrayList<>();
    public int billPageCount2 = 0;
    public ArrayList<Dish> billDishes = new ArrayList<Dish>();
    public int columnCount3 = 5;
    public List<Dish> cachedDishes = null;
    public Disposable itemsDisposable = null;
    /**
     * Item sizes scale with KdsCenter.scale. For example, a scale of 1.5 gives 540 by 450.
     */
    public final int dishItemWidth = Math.round(360*KdsCenter.scale);
    public final int dishItemHeight = Math.round(300*KdsCenter.scale);
    public boolean cateFilterEnabled = false;
    public int deskItemLayout = R.layout.kd_bill_deskitem;
    public String currentFilter = KdsUtils.selectDeskMode;
    public boolean autoRefresh2 = true;
    // true while a quantity is being served across several bill dishes
    public boolean inBatchDone = false;

    public final void setupBillLayout(int columnCount) {
        // re-use existing layout builder
        if (billPagerLayout != null && billAdapter != null && (columnCount == 0 || columnCount == billColumns)) {
            billAdapter.notifyDataSetChanged();
            return;
        }

        if (columnCount > 0) {
            billColumns = columnCount;
        }
        // Nine columns switches to the small item layouts and 3 rows per page. Any other count
        // uses 2 rows.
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
        // Clearing it lets this method rebuild the layout on the same recycler.
        billRecycler.setOnFlingListener(null);
        billRecycler.setLayoutManager(billPagerLayout);
        billRecycler.setHasFixedSize(true);
        billSnapHelper.attachToRecyclerView(billRecycler);
        billAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, final int position) {
                // The position indexes the desk dish list, so that list must be the one backing
                // billAdapter.
                Dish item = (Dish) getDeskDishes(KdsDishTvActivity.this).get(position);
                getTag();
                view.getId();
                item.getName();
                // Only a tap on the desk name acts here. It passes true and 0, where a whole-row
                // tap passes false and -1.
                if ( view.getId() == R.id.jd_item_desknameTv) {
                    updateDishRow(KdsDishTvActivity.this, item, true, 0);
                }
            }
        });

        billAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, final int position) {
                Dish item = (Dish) getDeskDishes(KdsDishTvActivity.this).get(position);
                getTag();
                view.getId();
                item.getName();
                updateDishRow(KdsDishTvActivity.this, item, false, -1);
            }
        });

        billRecycler.setAdapter(billAdapter);
        // Either page change refreshes the total text so it follows the visible page.
        billPagerLayout.y(new PagerGridLayoutManager.b_2() {

            @Override
            public void a(int row) {
                setLeftPageRow(KdsDishTvActivity.this, row);
                refreshTotalText(KdsDishTvActivity.this);
            }

            @Override
            public void b(int column) {
                setMiddlePageCol(KdsDishTvActivity.this, column);
                refreshTotalText(KdsDishTvActivity.this);
            }
        });
    }

    public final void updateDeliveryPanel(boolean toShow) {
        if (toShow && cateFilterEnabled) {
            findViewById(R.id.layout_delivery).setVisibility(View.VISIBLE);
            findViewById(R.id.layout_delivery_view).setVisibility(View.GONE);
            KdsShelfLifeActivity.selectedCate = "全部";
            // The first entry matches every dish. After it come the distinct non-empty categories
            // in the order they first appear in the food list. A null food list leaves only that
            // entry.
            deskNames.clear();
            deskNames.add("全部");
            ArrayList<XjkData.Food> fooditems = DishMgr.foodList;
            if (fooditems != null) {
                for (XjkData.Food item : fooditems) {
                    item.getName();
                    item.getCate();
                    if (item.getCate() != null && !item.getCate().isEmpty()) {
                        if (!deskNames.contains(item.getCate())) {
                            deskNames.add(item.getCate());
                        }
                    }
                }
            }
            cateAdapter = new KdsShelfLifeActivity.CatesAdapter(R.layout.kd_cate_item2,deskNames);
            cateAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, final int position) {
                    String name = (String) getDeskNames(KdsDishTvActivity.this).get(position);
                    KdsCenter.hideKeyboard(KdsDishTvActivity.this);
                    KdsShelfLifeActivity.selectedCate = (String) getDeskNames(KdsDishTvActivity.this).get(position);
                    getAllDishes(KdsDishTvActivity.this).clear();
                    for (Dish DMItem : dishMgr.getPendingDishes()) {
                        // Only dishes with a quantity left are listed, either all of them or those
                        // of the chosen category.
                        if (DMItem.getQty() > 0 &&
                                (KdsShelfLifeActivity.selectedCate.equals("全部")
                                        || KdsShelfLifeActivity.selectedCate.equals(DMItem.getCate()))
                        ) {
                            getAllDishes(KdsDishTvActivity.this).add(DMItem);
                        }
                    }
                    // Both adapters share this list, so both must be told it changed.
                    getHideAdapter(KdsDishTvActivity.this).notifyDataSetChanged();
                    getTvAdapter(KdsDishTvActivity.this).notifyDataSetChanged();
                }
            });
            cateRecycler.setAdapter(cateAdapter);
        }else {
            findViewById(R.id.layout_delivery).setVisibility(View.GONE);
        }
    }

    public final void updateDeliveryText() {
        StringBuilder sb = new StringBuilder();
        for (Dish item : deliveryDishes) {
            sb.append(item.getName());
            sb.append("x");
            sb.append(item.getQtyUnit());
            // The separator is also added after the last item, so the list text ends with ", ".
            sb.append(", ");
        }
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
        float qty = 1.0F;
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
                    // Steps back one page of ten and never goes below zero. The quantity buttons
                    // are relabelled and nothing is served.
                    if (inputQty >= 10.0F) {
                        inputQty = inputQty - 10.0F;
                    }
                    refreshPageButtons(pendingTotal);
                    return;
                } else if (view.getId() == R.id.B12) {
                    float total = pendingTotal;
                    // Steps forward only while a further ten remain. With pendingTotal 25 and
                    // inputQty 10 it moves to 20. With 20 and 10 it stays at 10.
                    if (total > inputQty + 10.0F) {
                        inputQty = inputQty + 10.0F;
                    }
                    refreshPageButtons(total);
                    return;
                } else {
                    qty = 0.0F;
                }
            }
            // The page offset applies only to a real button press. A null view (the
            // single-quantity shortcut) serves exactly 1. For example, with inputQty 10, B3 serves
            // 13.
            qty += inputQty;
            view.getId();
        }
        StringBuilder sb = new StringBuilder("数量出品：" + qty);
        // The popups are hidden before serving, so the list refresh below is not covered.
        hidePopups();
        inBatchDone = true;
        for (Dish item : billDishes) {
            // Dishes with fs 9 are confirmed as cancelled and use none of the quantity. They also
            // skip the early break below, so every such dish before the quantity runs out is still
            // confirmed.
            if (item.getFs() == 9) {
                sb.append(",退单确认[");
                sb.append(item.getDesk());
                sb.append("]");
                sb.append(item.getName());
                sb.append("x");
                sb.append(item.getQtyUnit());
                confirmCancelDish(item);
                continue;
            }
            // Dishes are served in list order. Each one is finished in full while the quantity
            // covers it, and the first one it does not cover gets the remainder. For example, 5
            // over dishes of 3 and 4 finishes the first and serves 2 of the second.
            if (qty >= item.getQty()) {
                qty -= item.getQty();
                sb.append(",[");
                sb.append(item.getDesk());
                sb.append("]");
                sb.append(item.getName());
                sb.append("x");
                sb.append(item.getQtyUnit());
                finishDish(item, 0.0F);
            } else {
                sb.append(",部分出[");
                sb.append(item.getDesk());
                sb.append("]");
                sb.append(item.getName());
                sb.append("x");
                sb.append(qty);
                sb.append(item.getUnit());
                finishDish(item, qty);
                qty = 0.0F;
            }
            // Once the quantity is used up, later dishes stay pending.
            if (qty == 0.0F) {
                break;
            }
        }
        inBatchDone = false;
        KdsCenter.uploadLog("201", sb.toString());
        applyLeftViewType(LeftViewType.LAST);
        dishMgr.markDirty();
        refreshDishList(ViewType.LAST);
    }

    public final void setupDeskAdapter() {
        setupRightLayoutManager();
        // colorScheme must be set before this call, because equals is called on it.
        if (colorScheme.equals("color1")) {
            deskAdapter = new DeskAdapter(R.layout.kd_desk_item_lite, allDishes);
        } else if (colorScheme.equals("color2")) {
            deskAdapter = new DeskAdapter(R.layout.kd_desk_item2,allDishes);
        } else {
            deskAdapter = new DeskAdapter(R.layout.kd_desk_item,allDishes);
        }

        deskAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, final int position) {
                Dish item = (Dish) getDeskDishes(KdsDishTvActivity.this).get(position);
                view.getId();
                item.getName();
                getRightDishes(KdsDishTvActivity.this).clear();
                // Item and child clicks do the same thing. They show the dish's union items in
                // order in the DESK view, with done and total counts in the header.
                getRightDishes(KdsDishTvActivity.this).addAll(item.getUnionsByOrd());
                setViewType(KdsDishTvActivity.this, ViewType.DESK);
                getTakeAdapter(KdsDishTvActivity.this).notifyDataSetChanged();
                setSelectedDish(KdsDishTvActivity.this, item);
                getRightCountText(KdsDishTvActivity.this).setText("桌台"+":"+item.getDesk() + "  菜品:"+item.getDoneCount()+"/"+item.getUnionItemSize());
            }
        });

        deskAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, final int position) {
                Dish item = (Dish) getDeskDishes(KdsDishTvActivity.this).get(position);
                view.getId();
                item.getName();
                getRightDishes(KdsDishTvActivity.this).clear();
                getRightDishes(KdsDishTvActivity.this).addAll(item.getUnionsByOrd());
                setViewType(KdsDishTvActivity.this, ViewType.DESK);
                getTakeAdapter(KdsDishTvActivity.this).notifyDataSetChanged();
                setSelectedDish(KdsDishTvActivity.this, item);
                getRightCountText(KdsDishTvActivity.this).setText("桌台"+":"+item.getDesk() + "  菜品:"+item.getDoneCount()+"/"+item.getUnionItemSize());
            }
        });

        deskRecycler.setAdapter(deskAdapter);
    }

    public final void setupFoodsAdapter() {
        // After the first call this only reloads the pending dishes into the existing adapter.
        // Listeners and the layout manager are kept.
        if (foodsAdapter != null) {
            allDishes2.clear();
            allDishes2.addAll(dishMgr.getPendingDishes());
            foodsAdapter.notifyDataSetChanged();
            return;
        }
        setupLeftLayoutManager();
        allDishes2.clear();
        allDishes2.addAll(dishMgr.getPendingDishes());
        foodsAdapter = new FoodsAdapter(R.layout.kd_merge_item,allDishes2);
        foodsAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, final int position) {
                // When the disable_done preference is set, a tap does nothing. A long press still
                // opens the items popup.
                if (prefs.getBoolean("disable_done", false)) {
                    return;
                }
                Dish item = (Dish) getAllDishes(KdsDishTvActivity.this).get(position);
                getTag();
                item.getName();
                // A dish with a quantity of exactly 1 is finished at once, except for the one
                // brand value excluded here. NumButtonClick(null) serves exactly one unit.
                if (!KdsCenter.brand.equals("Huarui") && item.getQty().floatValue() == 1.0F) {
                    // just finish it
                    fillBillDishes(item, null);
                    NumButtonClick(null);
                } else {
                    if (getSortKey(KdsDishTvActivity.this).equals(KdsUtils.pendingText)) {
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
                Dish item = (Dish) getAllDishes(KdsDishTvActivity.this).get(position);
                // A false result leaves the long press unconsumed.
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
        int[] viewPos = new int[2];
        v.getLocationInWindow(viewPos);

        String desc = selectedDish.getName();

        deskHelper = new ConstraintBuilder(billTvLayout);
        ConstraintBuilder.ConstraintChain chain = deskHelper.edit();
        // Keeps the popup on screen vertically. If it would run past the bottom, it is pinned so
        // its bottom edge meets the screen edge. For example, with height 300 and screenHeight
        // 1080, a view at y 900 gives a top of 780.
        if (viewPos[1] + dishItemHeight > KdsCenter.screenHeight) {
            chain.setTop(R.id.layout_items
                    , KdsCenter.screenHeight - dishItemHeight);

        } else {
            chain.setTop(R.id.layout_items
                    , viewPos[1]);
        }

        // The popup opens to the right of the view and flips to its left when it would overflow.
        // For example, a view at x 1700 with width 200, a popup width of 360 and a screen width of
        // 1920 gives 2260 > 1920, so left is 1340.
        if (viewPos[0] + v.getWidth() + dishItemWidth > KdsCenter.screenWidth) {

            chain.setLeft(R.id.layout_items
                    , viewPos[0] - dishItemWidth);

        } else {
            chain.setLeft(R.id.layout_items
                    , viewPos[0] + v.getWidth());
        }

        // Placement is applied even when the popup is then hidden below.
        chain.apply();
        if (selectedDish.getQty() <= 0 || itemsDisposable != null) {
            deskPopupLayout.setVisibility(View.INVISIBLE);

            if (KdsCenter.appKey.equals("2022")) {
                KdsUtils.editDishStock(this, selectedDish);
            }
            return false;
        }

        bottomLayout.setVisibility(View.INVISIBLE);
        deskPopupLayout.setVisibility(View.VISIBLE);
        // update view
        ((TextView) findViewById(R.id.title_items))
                .setText(selectedDish.getName() + "  " + selectedDish.getQtyUnit());

        fillBillDishes(selectedDish, selectedDesk);
        billAdapter3.notifyDataSetChanged();
        KdsDishTvActivity activity = this;
        // The buttons are rebound on every call so they act on the dish shown now, not one from an
        // earlier popup.
        findViewById(R.id.button_items_all_done).setOnClickListener(
                (View v2) -> activity.onAllDoneClick(selectedDish, v2));
        findViewById(R.id.button_items_num_done).setOnClickListener(
                (View v2) -> activity.onNumDoneClick(selectedDish,v2));

        if (KdsCenter.appKey.equals("2022")) {
            ((TextView) findViewById(R.id.food_set_stock_button)).setText("设置 => " + selectedDish.getStockStr());
            findViewById(R.id.food_set_stock_button).setVisibility(View.VISIBLE);
            findViewById(R.id.food_set_stock_button).setOnClickListener(
                    (View v2) -> activity.onSetStockClick(selectedDish,v2));
        }

        return true;
    }

}
