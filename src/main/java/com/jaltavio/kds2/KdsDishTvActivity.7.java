package com.jaltavio.kds2;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import com.jaltavio.kds2.vo.DeskInfo;
import com.jaltavio.kds2.vo.DeskSection;
import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.KdsData;
import com.jaltavio.rest.XjkData;
import com.jaltavio.util.KdsCenter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.gcssloop.widget.PagerGridLayoutManager;
import com.google.gson.Gson;

import io.reactivex.disposables.Disposable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class KdsDishTvActivity extends BaseActivity {
    public BaseQuickAdapter billAdapter;
    public BaseQuickAdapter foodAdapter;
    public BaseQuickAdapter deliveryAdapter;
    public int doneFilter;
    public int selectedPosition;
    public Disposable timerSubscription;
    public PagerGridLayoutManager deskLayoutManager;
    public PagerGridLayoutManager billLayoutManager;
    public PagerGridLayoutManager billPagerLayout;
    public PagerGridLayoutManager itemPagerLayout;
    public RelativeLayout actionPanel;
    public Dish currentDish;
    public RecyclerView dishListRecycler;
    public RecyclerView notifyHistoryRecycler;
    public BaseQuickAdapter deskAdapter;
    public BaseQuickAdapter dishAdapter;
    public BaseQuickAdapter foodsAdapter;
    public String deskText;
    public BaseQuickAdapter tvAdapter;
    public String cateText;
    public Disposable kdsSubscription = null;
    public int columnCount = 5;
    public int foodColumns = 7;
    public int rightColumnCount = 1;
    public final List<Dish> filteredDishes = new ArrayList<>();
    public final List<Dish> pendingDishes = new ArrayList<>();
    public List<Dish> allDishes2 = new ArrayList<>();
    public List<DeskSection> deskSections = new ArrayList<>();
    public ArrayList<Dish> deliveryDishes = new ArrayList<>();
    public int pageIndex = 0;
    public int pageCount = 0;
    public ArrayList<Dish> billDishes = new ArrayList<>();
    public boolean autoRefresh = false;
    public int billItemLayout = R.layout.kd_bill_deskitem;
    public String printStyle = KdsUtils.defaultStyle;
    public boolean autoRefresh2 = true;

    public boolean autoReturn = false;

    public XjkData.Staff currentStaff;

    /**
     * Item size scales with the screen. For example, scale 1.5 gives 540×450.
     */
    public final int dishItemWidth = Math.round(KdsCenter.scale * 360);
    public final int dishItemHeight = Math.round(KdsCenter.scale * 300);



    public class DishAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {
        public DishAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }
        @Override
        public void convert(BaseViewHolder holder, Dish dish) {
            if(!prefs.getBoolean("disable_done", false)){
                holder.setGone(R.id.jd_item_finishTv, true);
            }else{
                holder.setGone(R.id.jd_item_finishTv, false);
            }
            holder.setGone(R.id.jd_item_dishStateTv, false);
            BaseActivity activity = KdsDishTvActivity.this;
            KdsUtils.bindDishItem(activity, activity.dishMgr, holder, dish, 0);
            holder.addOnClickListener(R.id.jd_item_finishTv);
        }
    }

    public enum ViewType {
        LAST,
        HIDE,
        ALL,
        CURR,
        TAKE,
        DONE,
        DESK
    }

    public enum LeftViewType {
        LAST,
        HIDE,
        DESK,
        BILL,
        FOOD,
        TV,

        DELIVERY,
        FULL_NOTIFY
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing here stops timer and data emissions from reaching a destroyed activity.
        if(kdsSubscription != null){
            kdsSubscription.dispose();
        }
        if(timerSubscription != null) {
            timerSubscription.dispose();
        }
        if(billLayoutManager != null){
            billLayoutManager.y(null);
        }
        if(itemPagerLayout != null){
            itemPagerLayout.y(null);
        }
        if(billPagerLayout != null){
            billPagerLayout.y(null);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) {
            // The flag is cleared on the first focus gain, so the layout is built once here. Later
            // focus changes leave it alone.
            if(autoRefresh2){
                autoRefresh2 = false;
                switchViewLayout(false,false);
            }
        }
    }

    public int columnCount3 = 5;
    public List<Dish> cachedDishes = null;

    public ViewType currentViewType = ViewType.LAST;
    public LeftViewType leftViewType = LeftViewType.LAST;
    public HashMap<String, DeskInfo.DelayStatus> delayStatusMap = new HashMap<>();
    public Disposable itemsDisposable = null;

    /**
     * With chef_done set, fs 9 dishes and an empty staff list skip the dialog and go straight to
     * the delivery step. After a chef is picked, the flow ends in updateDishCount and does not go
     * through handleDeliveryDone. Cancelling the dialog leaves the dish untouched.
     */
    public final void handleChefDone(final Dish dish, final float f) {
        // 做完后提示选择厨师
        if(prefs.getBoolean("delivery_check",false)){
            deliveryDishes.add(dish);
            updateDeliveryText();
        }
        if(prefs.getBoolean("chef_done",false)){
            if(dish.getFs() == 9){
                handleDeliveryDone(dish,f);
                return;
            }
            if(DishMgr.staffList != null && DishMgr.staffList.size()!=0 ) {
                // 显示选择厨师对话框
                ChefSelectDialog dialog = new ChefSelectDialog();
                dialog.collectStaffs(dish.getDesk()+"["+dish.getName()+"] 选择厨师", DishMgr.staffList, new Callbacks.ResultCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        XjkData.Staff staff = (XjkData.Staff) data;
                        dish.setChef(staff.getName());
                        KdsDishTvActivity.updateDishCount(KdsDishTvActivity.this, dish, f);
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
     * A nonzero f means a partial quantity, which goes to print or stock. A zero f marks the whole
     * dish as received.
     */
    public final void handleDeliveryDone(final Dish dish, final float f) {
        if(prefs.getBoolean("delivery_check",false)){
            deliveryDishes.add(dish);
            updateDeliveryText();
        }
        // 做完后提示选择传菜
        if(prefs.getBoolean("delivery_done",false)){
            if(dish.getFs() == 9){
                if(f != 0.0f){
                    printDish(dish,f);
                    return;
                }
                onDishReceived(dish);
                return;
            }
            if (DishMgr.staffList != null && DishMgr.staffList.size() != 0) {
                // 显示选择传菜对话框
                ChefSelectDialog dialog = new ChefSelectDialog();
                dialog.collectStaffs(dish.getDesk() + "[" + dish.getName() + "] 选择传菜", DishMgr.staffList, new Callbacks.ResultCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        XjkData.Staff staff = (XjkData.Staff) data;
                        dish.setDelivery(staff.getName());
                        if(f != 0){
                            KdsDishTvActivity.updateDishStock(KdsDishTvActivity.this, dish, f);
                           return;
                        }
                        KdsDishTvActivity.handleDish(KdsDishTvActivity.this, dish);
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
    public void printBillTicket(Dish dish) {
        if (KdsCenter.brand.equals("Huarui") && !printDisabled && !printSuspended) {
            // This clears the desk on the passed dish itself, which is why callers hand in a copy.
            dish.setDesk("");
            String price = dish.getTextBillString(KdsCenter.readPrintTemplateByStyle(this, "cookprn_min.cpf"));
            KdsCenter.printViaIntent(this, price,0);
        }
    }
    @Override
    public void refreshDishes(boolean full){
        if(full){
            dishMgr.rebuildDoneView();
            if(currentViewType == ViewType.DONE && (KdsCenter.account.equals("9306116") || KdsCenter.account.equals("5801431"))){
                refreshDishList(ViewType.DONE);
            }else {
                refreshDishList(ViewType.LAST);
            }
            applyLeftViewType(LeftViewType.LAST);
        }else {
            dishAdapter.notifyDataSetChanged();
            if (billAdapter != null)
                billAdapter.notifyDataSetChanged();
            if (deskAdapter != null)
                deskAdapter.notifyDataSetChanged();
            if (tvAdapter != null)
                tvAdapter.notifyDataSetChanged();
            if (foodsAdapter != null && allDishes2.size() > 0) {
                foodsAdapter.notifyDataSetChanged();
            }

            // The hold counter is hidden when nothing is on hold, so an empty title is never left
            // showing.
            if (dishMgr.getHoldDishes().size() > 0) {
                ((TextView) findViewById(R.id.title_items_delay)).setText("暂缓" + dishMgr.getHoldDishes().size());
                ((TextView) findViewById(R.id.title_items_delay)).setVisibility(View.VISIBLE);
            } else {
                ((TextView) findViewById(R.id.title_items_delay)).setVisibility(View.GONE);
            }
        }
        boolean showmsg = prefs.getBoolean("msgdlg",true);


        List<Dish> dishes =KdsUtils.activeDishes;
        // The history list shows only when there are active dishes, msgdlg is on (default true),
        // and autoRefresh is off.
        if(dishes.size() > 0 && showmsg && !autoRefresh){
            notifyHistoryRecycler.setVisibility(View.VISIBLE);
        }else{
            notifyHistoryRecycler.setVisibility(View.INVISIBLE);
        }

        if(dishes.size() > 0){
            KdsUtils.removeExpiredDishes();
            foodAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onDishChanged(Dish dish) {
        new Gson().z(dish);
    }
    /**
     * autoReturn is true only while the loop dispatches each item, so the handlers it calls can
     * tell they are part of a bulk serve.
     */
    public final void onAllServed(Dish dish, View view){
        actionPanel.setVisibility(View.INVISIBLE);
        autoReturn = true;
        StringBuilder sb = new StringBuilder("全部出品：");
        // The copy is taken before the loop. printBillTicket blanks the desk of what it receives,
        // so the original dish keeps its desk.
        Dish dish2 = new Dish(dish);
        for (Dish item : billDishes) {
            if (item.getFs() == 9) {
                sb.append(",退单确认[" + item.getDesk() + "]" + item.getName() + "x" + item.getQtyUnit());
                onDishReceived(item);
            } else {
                sb.append(",[" + item.getDesk() + "]" + item.getName() + "x" + item.getQtyUnit());

                handleChefDone(item,0.0f);
            }
        }
        autoReturn = false;
        KdsCenter.uploadLog("201", sb.toString());
        printBillTicket(dish2);
        applyLeftViewType(LeftViewType.LAST);
        dishMgr.rebuildDoneView();
        refreshDishList(ViewType.LAST);

    }
    public final void inputServeQty(Dish dish, View view){
        new InputDialog(this, "出品数量", "", new QtyConfirmCallback(this, dish)).show();
    }
    public final void onEditStock(Dish dish,View view){
        actionPanel.setVisibility(View.INVISIBLE);
        KdsUtils.editDishStock(this, dish);
    }
    @Override
    public void onStaffSelected(XjkData.Staff staff){
        if(prefs.getBoolean("delivery_check",false)){
            if(staff.isDelivery()){
                // Picking the same delivery staff again, by reference, while dishes are queued
                // confirms the delivery. Any other pick just selects the staff.
                if(currentStaff == staff && deliveryDishes.size() > 0){
                    findViewById(R.id.button_delivery_confirm).performClick();
                }else {
                    currentStaff = staff;
                    updateDeliveryText();
                }
            }
        }
    }

    public final void switchViewLayout(boolean rotate,boolean first) {
        int width = 0;
        int height = 0;
        boolean auto = false;
        rightColumnCount = prefs.getInt("tv_show_food", 0);
        auto = prefs.getBoolean("auto_right", false);

        RelativeLayout relativeLayout = findViewById(R.id.layout_right_pad);
        ViewGroup.LayoutParams layoutParams = relativeLayout.getLayoutParams();
        if(first){
            rightColumnCount = 0;
        }else if(rotate){
            // Each rotate cycles the right panel through 0..4 columns, wrapping from 4 back to 0.
            if(rightColumnCount < 4 ){
                rightColumnCount++;
            }else{
                rightColumnCount = 0;
            }
        }
        // These overrides run after the first/rotate handling, and the forced value is what gets
        // persisted below.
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

            // The width is split into four column slots after reserving 70 px. Integer division
            // happens before the multiply: with screenWidth 1920 and two columns, (1850/4)=462,
            // ×2=924, +70=994.
            width = (KdsCenter.screenWidth - 70)/4*rightColumnCount+70;
            height = KdsCenter.screenWidth;

            layoutParams.width = width;
            relativeLayout.setLayoutParams(layoutParams);
            deskLayoutManager = new PagerGridLayoutManager(
                    9, rightColumnCount, 1);
            dishListRecycler.setLayoutManager(deskLayoutManager);
            deskLayoutManager.y(new PagerGridLayoutManager.b_2() {
                @Override
                public void a(int i) {
                    KdsDishTvActivity.setAllCount(KdsDishTvActivity.this,i);
                    KdsDishTvActivity.getTag();
                }
                @Override
                public void b(int i) {
                    KdsDishTvActivity.setHideCount(KdsDishTvActivity.this,i);
                    KdsDishTvActivity.getTag();
                }
            });
            dishAdapter.notifyDataSetChanged();

            relativeLayout.setVisibility(View.VISIBLE);
            // Left food columns shrink in proportion to the right panel, with one column added
            // back. With foodColumns 7 and one right column: 3*7/4=5, +1=6. With four right
            // columns: 0+1=1, so this stays above zero whenever the panel is shown.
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
                int columns = columnCount;
                if (columnCount == 7 && (KdsCenter.account.equals("5412165") || KdsCenter.account.equals("5006183") || KdsCenter.account.equals("5801431"))) {
                    columns = 9;
                }else if(rightColumnCount > 0){
                    // Each right column takes one bill column, plus one more. For example,
                    // columnCount 5 with one right column gives 3.
                    columns-=(1+rightColumnCount);
                }
                setupBillLayout(columns);
            }else if(leftViewType == LeftViewType.DELIVERY) {
                setupLeftLayoutManager();
                foodsAdapter.notifyDataSetChanged();
            }

            applyLeftViewType(LeftViewType.LAST);

        }else{
            applyLeftViewType(LeftViewType.HIDE);
        }

    }
    /**
     * Only "desk" and "desklist_ext" replace cachedDishes. Any other action keeps the previous
     * list but still refreshes.
     */
    public final void handleKdsData(KdsData data) {
        if (data.getAction().equals("desk")) {
            cachedDishes = data.getFoods();
        } else if (data.getAction().equals("desklist_ext")) {
            cachedDishes = data.getFoods();
            // The sort needs non-null desk ids. A list with fewer than two entries sets the error
            // text, but it is still kept as cachedDishes.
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
                errorMessage = "接口异常！没有桌台";
            }
        }
        refreshDishList(ViewType.LAST);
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
                    for (Dish dish : dishMgr.getActiveDishes()) {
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
                // A header is added whenever cate differs from the previous entry. Headers
                // therefore follow list order, and a category that is not contiguous gets
                // repeated.
                if (!cate.equals(dish.getCate())) {
                    cate = dish.getCate();
                    deskSections.add(new DeskSection(true, cate));
                }
                // 同一桌台有当前菜品时优先显示当前菜品
                boolean found = false;
                for (Dish current : dishMgr.getActiveDishes()) {
                    if (current.getDesk().equals(dish.getDesk())) {
                        deskSections.add(new DeskSection(current));
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    deskSections.add(new DeskSection(dish));
                }
                if (dish.getFs() == -1) {
                    dishMgr.removeCalling(dish);
                }
            }
        }
    }

    /**
     * Matches are appended, so the caller must clear filteredDishes first. Because && binds
     * tighter than ||, a dish is skipped when its desk lacks a non-empty keyword, or when
     * doneFilter is set and every union item is done.
     */
    public final void filterDishes(String keyword) {
        for (Dish dish : dishMgr.getActiveDishes()) {
            if (!keyword.isEmpty() && !dish.getDesk().contains(keyword)
                    || doneFilter != 0 && dish.getUnionItemSize() <= dish.getDoneCount()) {
                continue;
            }
            // With a cached list, a dish is kept only if its desk appears there. Only the first
            // matching entry is checked. In mode "at", that entry must not be fs -1.
            if (cachedDishes != null) {
                for (Dish listed : cachedDishes) {
                    if (listed.getDesk().equals(dish.getDesk())) {
                        if (!(dishMgr.getMode().equals("at") && listed.getFs() == -1)) {
                            filteredDishes.add(dish);
                        }
                        break;
                    }
                }
                continue;
            }
            filteredDishes.add(dish);
        }
    }

    /**
     * The desk/name filter comes from flagStr. For "[外]ABC x2", the three-char marker is skipped
     * and the text before " x" gives "ABC". For "ABC x2", it also gives "ABC". A null flagStr
     * takes every open union item. If " x" is missing or at index 0, pName stays empty.
     */
    public void collectUnionDishes(Dish dish,String flagStr) {
        String pName = "";
        int takeoutPos = -1;
        int countPos = -1;
        if(flagStr != null) {
            countPos = flagStr.indexOf(" x");
            takeoutPos = flagStr.indexOf("[外]");
            if(takeoutPos>=0 && countPos > takeoutPos){
                pName = flagStr.substring(takeoutPos+3,countPos);
            }else if(countPos > 0){
                pName = flagStr.substring(0,countPos);
            }
        }
        billDishes.clear();
        currentDish = dish;
        if (dish.getUnionItemSize() > 0) {
            for (Dish item : dish.getUnions()) {
                // Done or invalid union items are never collected, whatever the flag.
                if (item.isDoneOrInvalid()) {

                } else if (flagStr == null) {
                    billDishes.add(item);
                } else if(takeoutPos>=0 && item.getIsTakout() == 1){
                    if(pName.equals(item.getKw())) {
                        billDishes.add(item);
                    }
                }else if(pName.equals(item.getKw())){
                    billDishes.add(item);
                }
            }
        } else {
            // A dish without unions is collected itself, with no done check or name filter.
            billDishes.add(dish);
        }
    }
    @Override
    public void onDishDone(Dish dish){
        handleChefDone(dish, 0.0f);
    }
}
