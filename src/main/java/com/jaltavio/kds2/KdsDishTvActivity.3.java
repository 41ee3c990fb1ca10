package com.jaltavio.kds2;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.DishCheck;
import com.jaltavio.util.ConstraintBuilder;
import com.jaltavio.util.KdsCenter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.skydoves.powerspinner.PowerSpinnerView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Screen whose left panel switches between desk, bill, food, TV, delivery and notify views. The
 * chosen mode is kept in prefs so it can be restored.
 */
public class KdsDishTvActivity extends BaseActivity {
    public static String TAG = "KdsDishTvActivity";
    public RecyclerView billRecycler, foodRecycler, deskRecycler;
    public PowerSpinnerView deskSpinner;
    public int firstTimeoutMinutes;

    public float inputQty = 0.0F;
    public float pendingTotal = 0.0F;

    public List<String> deskNames = new ArrayList<>();
    public RelativeLayout billItemsLayout;
    public RecyclerView billItemsRecycler;
    public BaseQuickAdapter billAdapter2;
    public Dish currentDish;
    public Dish selectedDish;
    public ConstraintBuilder deskHelper;
    public ArrayList<Dish> deliveryDishes = new ArrayList<>();
    public int billPageCount2 = 0;

    public ViewType currentViewType = ViewType.LAST;

    /**
     * Ordinals are stored under "tv_left_view_type", so reordering or inserting constants changes
     * what a saved value restores to. LAST and HIDE are never stored.
     */
    public enum LeftViewType {LAST, HIDE, DESK, BILL, FOOD, TV, DELIVERY, FULL_NOTIFY}

    public LeftViewType leftViewType = LeftViewType.LAST;
    public boolean stateFlag = false;

    /**
     * LAST restores the saved mode without writing prefs. HIDE hides every panel and is not saved,
     * so a later LAST brings back the mode from before hiding. Any other mode is saved before its
     * view is built. Every path ends with updateTotalText().
     */
    public final void applyLeftViewType(LeftViewType type) {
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
            // None of the view branches below matches HIDE, so only updateTotalText() runs after
            // this.
            leftViewType = LeftViewType.HIDE;
            Objects.toString(leftViewType);
        } else if (type == LeftViewType.LAST) {
            // 恢復上次模式
            String intentViewType = prefs.getString("tv_view_type", "");
            // The string key wins over the ordinal key. It is removed whenever a mode is chosen
            // directly, so from then on the ordinal decides.
            if (!intentViewType.equals("")) {
                // Any other non-empty value falls back to DESK.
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
                int savedOrdinal = prefs.getInt("tv_left_view_type", 2); // 預設 DESK
                // An ordinal outside the enum range throws ArrayIndexOutOfBoundsException. A
                // stored 0 (LAST) would match no view branch below.
                leftViewType = LeftViewType.values()[savedOrdinal];
            }
            Objects.toString(leftViewType);
        } else {
            if (leftViewType != type) {
                leftViewType = type;
            }
            // 保存當前模式
            SharedPreferences.Editor editor = prefs.edit();
            // Without this removal, the old string value would override the newly saved ordinal on
            // the next LAST.
            editor.remove("tv_view_type");
            editor.putInt("tv_left_view_type", leftViewType.ordinal());
            editor.apply();
            Objects.toString(leftViewType);
        }

        // 應用視圖
        if (leftViewType == LeftViewType.DESK) {
            dishManager.parseKdsMode("bill");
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
            deskSpinner.x(0);
            updateDeliveryPanel(false);
        } else if (leftViewType == LeftViewType.BILL) {
            dishManager.parseKdsMode("bill");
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
            deskSpinner.x(1);
            updateDeliveryPanel(false);
        } else if (leftViewType == LeftViewType.FOOD) {
            dishManager.clearMode();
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
            deskSpinner.x(2);
        } else if (leftViewType == LeftViewType.DELIVERY) {
            dishManager.clearMode();
            deskRecycler.setVisibility(View.GONE);
            foodRecycler.setVisibility(View.VISIBLE);
            billRecycler.setVisibility(View.GONE);
            findViewById(R.id.bottom_desk1_text).setVisibility(View.VISIBLE);
            findViewById(R.id.bottom_desk2_text).setVisibility(View.VISIBLE);
            findViewById(R.id.bottom_desk3_text).setVisibility(View.VISIBLE);
            sortAndShowFoods();
            updateDeliveryPanel(true);
            deskSpinner.x(4);
        } else if (leftViewType == LeftViewType.TV) {
            deskRecycler.setVisibility(View.VISIBLE);
            foodRecycler.setVisibility(View.GONE);
            billRecycler.setVisibility(View.GONE);
            findViewById(R.id.bottom_desk1_text).setVisibility(View.GONE);
            findViewById(R.id.bottom_desk2_text).setVisibility(View.GONE);
            findViewById(R.id.bottom_desk3_text).setVisibility(View.GONE);
            initDishRecycler();
            deskSpinner.x(3);
            updateDeliveryPanel(false);
        } else if (leftViewType == LeftViewType.FULL_NOTIFY) {
            deskRecycler.setVisibility(View.GONE);
            foodRecycler.setVisibility(View.GONE);
            billRecycler.setVisibility(View.GONE);
            findViewById(R.id.bottom_desk1_text).setVisibility(View.GONE);
            findViewById(R.id.bottom_desk2_text).setVisibility(View.GONE);
            findViewById(R.id.bottom_desk3_text).setVisibility(View.GONE);
            deskSpinner.x(5);// 選中通知項
            setupNotifyRecycler();
            updateDeliveryPanel(false);
        }
        updateTotalText();
    }
    /**
     * Labels ten quantity buttons inputQty+1 through inputQty+10 and enables only those not above
     * total. For example, inputQty 0 and total 3.9 enable B1 to B3, while B4 ("4") stays disabled.
     */
    public void refreshPageButtons(Float total){
        pendingTotal = total;
        // "##.##" prints at most two decimals and drops trailing zeros: 3 gives "3", 2.5 gives
        // "2.5".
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
            // The cast truncates toward zero, so a fractional remainder never enables the next
            // button. A zero or negative difference enables none.
            int diff = (int)(total - inputQty);
            // 依剩餘數量啟用對應的按鈕（逐級向下）
            switch (diff){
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
     * Shows the unserved sub-items of a combined dish so they can be served. selectedPos indexes
     * the full getUnionsByOrd() list, skipped items included, not the filtered list. If no item
     * qualifies, the panel is not shown and no listeners are replaced.
     */
    public final void showBillItems(Dish dish, boolean showAll, int selectedPos) {
        ArrayList<DishCheck> dcs = new ArrayList<>();
        if (dish.getUnionItemSize() > 0) {
            List<Dish> unions = dish.getUnionsByOrd();
            for (int i = 0; i < unions.size(); i++) {
                Dish b = unions.get(i);
                // Done or invalid items and items with getFs() == 9 are never offered.
                if (b.isDoneOrInvalid() || b.getFs() == 9) continue;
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
                billAdapter2 = new ClientBillItemAdapter(R.layout.kd_bill_clientitem, dcs);
                billAdapter2.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
                    @Override
                    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                        // position indexes dcs because the adapter is built on that same list.
                        DishCheck dtc = dcs.get(position);
                        dtc.getDish().getName();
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
                            KdsDishTvActivity.onDishSelected(KdsDishTvActivity.this, dtc.getDish());
                        }
                        KdsDishTvActivity.getBillAdapter(KdsDishTvActivity.this).notifyDataSetChanged();
                    }
                });
                // The count comes from getUnions(), so it includes the items filtered out above.
                String title = "台号:" + dish.getDesk() + "  菜品:" + dish.getUnions().size();
                ((TextView) findViewById(R.id.title_billitems)).setText(title);
                billItemsRecycler.setAdapter(billAdapter2);
                billItemsLayout.setVisibility(View.VISIBLE);

                // Registering again replaces the previous listener, so the button always acts on
                // the latest dcs and dish.
                findViewById(R.id.button_billitems_ok).setOnClickListener(new View.OnClickListener() {
                    @SuppressLint("SuspiciousIndentation")
                    @Override
                    public void onClick(View view) {
                        if (dcs.isEmpty()) {
                            return;
                        }
                        SharedPreferences prefs = KdsDishTvActivity.this.prefs;

                        boolean isReadOnly = prefs.getBoolean("disable_done", false);
                        // With "disable_done" set, nothing is marked, printed or sent.
                        if (isReadOnly) return;

                        String msg = "";
                        // When PrintRouter has clients, checked items go through handleDish and a
                        // "送单" event instead of being marked done and printed here.
                        if(PrintRouter.getInstance().hasClients()){
                            for (DishCheck dc : dcs) {
                                if (dc.isChecked()) {
                                    msg += dc.getDish().getDishString();
                                    KdsDishTvActivity.handleDish(KdsDishTvActivity.this, dc.getDish());
                                }
                            }
                            KdsCenter.uploadLog("201", "送单["+dish.getDesk()+"] "+msg);
                            dishManager.rebuildDoneView();

                            KdsDishTvActivity.switchLeftView(KdsDishTvActivity.this, LeftViewType.LAST);
                            KdsDishTvActivity.getRightPanel(KdsDishTvActivity.this).setVisibility(View.INVISIBLE);
                            PadFollowManager.getInstance().resetCrcs();
                            return;
                        }
                        int cc = 0;

                        for (DishCheck dc : dcs) {
                            if (dc.isChecked()) {
                                // Each item is marked done before it is printed. The rebuildDoneView()
                                // further down then shows the new state.
                                dishManager.finishDish(dc.getDish());
                                Dish d = dc.getDish();
                                String oneKW = "";
                                if (!d.getKw().isEmpty()) oneKW += "[" + d.getKw() + "]";

                                String tmpString = oneKW + d.getBz();
                                int idx = d.getBz().indexOf("食客手机尾号");
                                if (idx == -1) idx = d.getBz().indexOf("收餐人隐私号");
                                // Cuts the remark at the first phone-number marker found. In that
                                // case the result comes from getBz() alone, so the "[kw]" prefix
                                // is dropped. Example: "少辣食客手机尾号1234" becomes "少辣".
                                if (idx >= 0) {
                                    tmpString = d.getBz().substring(0, idx);
                                }
                                // Whatever is left is cut again at the first of the second pair of
                                // markers.
                                idx = tmpString.indexOf("顾客需要");
                                if (idx == -1) idx = tmpString.indexOf("环保单");
                                if (idx >= 0) {
                                    tmpString = tmpString.substring(0, idx);
                                }
                                msg += dc.getDish().getName() + dc.getDish().getKw() + tmpString + "\t x " + dc.getDish().getQtyUnit() + "\n";
                                KdsUtils.printAndQueueDish(dc.getDish());
                                cc++;
                            }
                        }
                        // The parent dish is overwritten here as the summary for printBill. Its
                        // name becomes empty, qty and org_qty equal the checked count, the unit is
                        // "道", and kw holds the item lines. Its original values for these fields
                        // are lost.
                        dish.setName("");
                        // For example, three checked items give qty 3.0 with unit "道".
                        dish.setOrg_qty(1.0f * cc);
                        dish.setQty(1.0f * cc);
                        dish.setUnit("道");
                        dish.setKw(msg);
                        if (autoPrint) KdsUtils.printBill(KdsDishTvActivity.this, dish);

                        KdsCenter.uploadLog("201", "按单出品["+dish.getDesk()+"] "+msg);

                        dishManager.rebuildDoneView();
                        KdsDishTvActivity.switchLeftView(KdsDishTvActivity.this, LeftViewType.LAST);
                        KdsDishTvActivity.getRightPanel(KdsDishTvActivity.this).setVisibility(View.INVISIBLE);
                        PadFollowManager.getInstance().resetCrcs();
                    }
                });
            }
        }
    }
}
