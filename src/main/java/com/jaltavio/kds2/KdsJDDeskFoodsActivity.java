/*
 * Runs a kitchen display screen whose layout and request flow depend on the screenType preference
 * ("all", "food", "pre", "sushi" or "desk"). A one-second Rx interval set up in onCreate counts
 * refreshCount up to REFRESH_LIMIT and then polls with a signed parameter map. It asks for the
 * food list first while KdsJDUtils.sections is empty, then for cook data, which is split into the
 * shared KdsJDUtils lists and shown through the inner adapters. Taps mark dishes SEND or open the
 * item, number or union popups, which fill the shared selectedDishes list. NumButtonClick,
 * updateDishStatus and shareDishes then send one signed request per dish, print tickets and reset
 * refreshCount so the next tick reloads. A non-null requestDisposable holds back both polling and
 * the popups while a batch runs, and locked pauses polling.
 */
package com.jaltavio.kds2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.support.ResultCallback;

import bst.BSTClient;

import com.bin.david.form.core.SmartTable;
import com.jaltavio.kds2.vo.Cate;
import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.DishCheck;
import com.jaltavio.kds2.vo.FoodSection;
import com.jaltavio.kds2.vo.KdsData;
import com.jaltavio.util.ConstraintBuilder;
import com.jaltavio.util.KdsCenter;
import com.jaltavio.util.KdsRestClient;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.gcssloop.widget.PagerGridLayoutManager;
import com.gcssloop.widget.PagerGridSnapHelper;
import com.skydoves.powerspinner.OnSpinnerItemSelectedListener;
import com.skydoves.powerspinner.PowerSpinnerView;

import com.gcssloop.widget.PagerConfig;

import es.dmoral.toasty.Toasty;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.sentry.Sentry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Nearly all state sits in public mutable fields that the click listeners, the adapters' convert
 * methods and the Rx pipelines below read and write in turn.
 */
public class KdsJDDeskFoodsActivity extends AppCompatActivity {
    public static String TAG = "KdsJDDeskFoodsActivity";
    /**
     * Seconds between polls. The interval ticks once a second, and a poll is allowed once
     * refreshCount reaches this value, so setting refreshCount to it forces a poll on the next
     * unlocked tick. It is also the progress bar's maximum.
     */
    public static int REFRESH_LIMIT = 15;

    public Dish selectedDish;   // 发送请求的那一条
    public Dish focusDish;     // 当前点击的菜
    public String printerName;
    public String screenType;

    public int screenWidth;
    public int screenHeight;
    /**
     * Minutes; both defaults are replaced from preferences in onCreate. redTimeout turns a desk
     * card's header to the accent colour once its order duration reaches it.
     */
    public int redTimeout = REFRESH_LIMIT;
    public int yellowTimeout = REFRESH_LIMIT;
    /**
     * Pixel size assumed for the item and number popups when showItemPopup and showNumPopup clamp
     * them inside screenWidth and screenHeight.
     */
    public int popupWidth = 360;
    public int popupHeight = 300;

    public RelativeLayout itemsLayout;
    public RelativeLayout clientsLayout;
    public RelativeLayout numLayout;

    public RecyclerView rightRecycler;
    public RecyclerView historyRecycler;
    public RecyclerView itemsRecycler;
    public RecyclerView clientsRecycler;

    public BSTClient mClient;

    /**
     * sectionAdapter is rebuilt each time a section grid is set up and stays null on screens that
     * never call setupFoodGrid or setupSushiGrid; refreshGrids checks for that.
     */
    public SectionQuickAdapter sectionAdapter;
    public BaseQuickAdapter deskItemAdapter;
    public BaseQuickAdapter itemAdapter;
    public BaseQuickAdapter foodAdapter;
    public BaseQuickAdapter deskAdapter;
    public BaseQuickAdapter dishAdapter;

    public SharedPreferences prefs;
    public TextView paramText;
    public ConstraintLayout historyLayout;
    public ConstraintBuilder helper;
    public PagerGridLayoutManager pagerManager;
    public SmartTable deskTable;
    public String deviceName;
    public PowerSpinnerView sizeSpinner;
    public EditText inputEdit;
    /**
     * Quantity picked on the number pad. NumButtonClick sets it and lowers it by each finished
     * dish's quantity while its batch runs, so later dishes in the batch must fit in what is left.
     */
    public float inputQty = 0;
    public DishMgr dishMgr;

    /**
     * refreshDisposable holds the polling subscription. requestDisposable is non-null only while a
     * batch request is in flight; polling and the item and number popups wait for it to clear.
     */
    public Disposable refreshDisposable = null;
    public Disposable requestDisposable = null;
    /**
     * Last cook reply. It is null until the first cook poll returns, so selectUnionItems on a
     * grouped dish and the sort button both need a reply first.
     */
    public KdsData kdsData;

    /**
     * mergedDishes keeps one entry per gds and state, built by mergeSameDish. selectedDishes is
     * the working list that popups fill and batch requests consume, and itemAdapter shows it
     * directly. filteredDishes backs the right-hand list in all-list mode.
     */
    public ArrayList<FoodSection> allSections = new ArrayList<>();
    public ArrayList<FoodSection> sections = new ArrayList<>();
    public ArrayList<Dish> mergedDishes = new ArrayList<>();
    public ArrayList<Dish> selectedDishes = new ArrayList<>();
    public ArrayList<Dish> filteredDishes = new ArrayList<>();

    // 刷新进度
    public int refreshCount = 0;

    // 限制的菜系
    public String cateStr;
    /**
     * cateName is handed to KdsJDUtils.groupByCate when the food grid is regrouped; both it and
     * cateStr are loaded from preferences in onCreate.
     */
    public String cateName;
    public String cateAbbr = "";

    /**
     * When true, a tap on a food cell finishes the dish at once or through the number pad, and
     * bindDishHolder hides the per-row finish button. When false, a tap opens the item popup. It
     * is loaded from "done_print", default false.
     */
    public boolean donePrint = true;
    public int unionTimeout = 15; // 套餐超时限制

    // 大台号显示，二维数组
    public Dish[][] deskGrid = new Dish[9+1][15+1];
    /**
     * Column titles for the desk table. Index 0 is the category column; refreshDeskTable rewrites
     * indices 1 to 9 with a desk label. deskGrid above is indexed [column][row], with columns 1 to
     * 9 matching these titles and rows 0 to 15; column 0 is never filled.
     */
    public String[] deskTitles = new String[]{"类别", "1", "2", "3", "4", "5", "6","7","8","9"};
    // 前16位为排序用的菜名，最后一位为排序开关
    public String[] sortKeys = new String[]{"", "", "", "", "", "", "", "", "", "","", "", "", "", "","","0" };
    /**
     * locked pauses polling. On the all, food and desk screens hasSendingDish recomputes it every
     * tick from whether any pending dish is in SEND. On pre and sushi only the lock button changes
     * it.
     */
    public boolean locked = false;
    /**
     * These two flags choose what the right-hand list shows; switching either one on turns the
     * other off.
     */
    public boolean isForwardMode = false;
    public boolean allListMode = false;

    /**
     * Column counts set by applyColumnLayout from the size spinner. setupRightGrid and
     * setupFoodGrid size their grids from them.
     */
    public int leftColumns = 6;
    public int rightColumns = 7;

    /**
     * Toggles the forwarded-dish view. Turning it on shows the right list with
     * KdsJDUtils.forwardedDishes, leaves all-list mode and hides the desk filter text. Turning it
     * off hides the list.
     */
    public View.OnClickListener switchListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            isForwardMode = !isForwardMode;
            if (!isForwardMode) {
                rightRecycler.setVisibility(View.GONE);
            } else {
                rightRecycler.setVisibility(View.VISIBLE);
                allListMode = false;
                dishAdapter.setNewData(KdsJDUtils.forwardedDishes);
                paramText.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Maps spinner index 0, 1 or 2 to the column pairs 6/5, 7/6 and 8/7; any other index leaves
     * the current counts in place. The grid has to be rebuilt afterwards for the change to show.
     */
    private void applyColumnLayout(int index) {
        switch (index) {
            case 0:
                leftColumns = 6;
                rightColumns = 5;
                break;
            case 1:
                leftColumns = 7;
                rightColumns = 6;
                break;
            case 2:
                leftColumns = 8;
                rightColumns = 7;
                break;
        }
    }

    /**
     * Fills the clients popup with the group's members, ordered by id, that are still LEFT and
     * whose fs is not 9, each paired with a check flag. In batch mode every listed member starts
     * checked. Otherwise only the member at currentIndex in the full ordered union list starts
     * checked, so -1 checks none. A dish with no union items, or with none that qualify, opens
     * nothing.
     */
    private void showUnionPopup(Dish dish, boolean batch, final int currentIndex) {
        final ArrayList<DishCheck>  items = new ArrayList<>();
        if (dish.getUnionItemSize() > 0) {
            for (int i= 0; i < dish.getUnionsOrderById().size(); i++){
                Dish d = dish.getUnionsOrderById().get(i);
                if (d.getState() == Dish.Status.LEFT && d.getFs() !=9) {
                    if (batch || i == currentIndex) {
                        items.add(new DishCheck(d, true));
                    } else {
                        items.add(new DishCheck(d, false));
                    }
                }
            }
            if (items.size() == 0) {
                return;
            }
            String text = "";
            // The label follows screenType, and so does the status sent on OK: RIGHT on the pre
            // screen and DONE on the others.
            if (screenType.equals("pre")) {
                text = "配菜";
            } else {
                text = "出品";
            }
            // The bracketed count starts at the number of listed members in batch mode and at 1
            // otherwise; ticking a row replaces it with a fresh count.
            if (batch) {
                Button button = findViewById(R.id.button_clients_ok);
                button.setText(text + " [ " + items.size() + " ]");
            } else {
                Button button = findViewById(R.id.button_clients_ok);
                button.setText(text + " [ 1 ]");
            }
            final String foodStr = text;
            deskItemAdapter = new DeskItemAdapter(R.layout.kd_bill_clientitem, items);
            // Each tick toggles one row and then counts every checked row again, so the button
            // shows the current total. For example, three rows with two ticked read [ 2 ].
            deskItemAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
                @Override
                public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                    DishCheck dc = items.get(position);
                    if (view.getId() == R.id.jd_item_check) {
                        dc.setChecked(!dc.isChecked());
                        int count = 0;
                        for (DishCheck d: items) {
                            if (d.isChecked())
                                count++;
                        }
                        Button button = findViewById(R.id.button_clients_ok);
                        button.setText(foodStr + " [ " + count + " ]");
                    }
                    deskItemAdapter.notifyDataSetChanged();
                }
            });
            // Without a deskid only the desk name is shown. The dish count is the group's full
            // union size, not just the members listed in the popup.
            String desc;
            if (dish.getDeskid().equals("")) {
                desc = "台号:" +dish.getDesk()+ "  菜品:" + dish.getUnions().size();
            } else {
                desc = dish.getDesk()+"   台号:" +dish.getDeskid() + "   菜品:" + dish.getUnions().size();
            }
            ((TextView) findViewById(R.id.title_clients)).setText(desc);
            clientsRecycler.setAdapter(deskItemAdapter);
            clientsLayout.setVisibility(View.VISIBLE);

            // The OK listener is replaced every time the popup opens, so it acts on this call's
            // items and dish.
            findViewById(R.id.button_clients_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (items.size() == 0)
                        return;
                    selectedDishes.clear();
                    String desc = "";
                    // Checked members that are themselves groups are expanded into their union
                    // items before sending. Each checked row adds one name, bz and quantity line
                    // to the ticket text.
                    for (DishCheck check: items) {
                        if (check.isChecked()) {
                            dishMgr.finishDish(check.getDish());
                            if (check.getDish().getUnionItemSize() > 0) {
                                selectedDishes.addAll(check.getDish().getUnions());
                            } else {
                                selectedDishes.add(check.getDish());
                            }
                            desc = desc + check.getDish().getName() + check.getDish().getBz() + "\t x " + check.getDish().getQtyUnit() + "\n";
                        }
                    }

                    // This runs only if something was selected. The statuses are sent, and then
                    // the tapped group dish itself is overwritten with a blank name, the selected
                    // item count in 道 and the collected lines. It is then printed as one summary
                    // ticket.
                    if (selectedDishes.size() > 0) {
                        if (screenType.equals("pre")) {
                            updateDishStatus(selectedDishes, Dish.Status.RIGHT);
                        } else {
                            updateDishStatus(selectedDishes, Dish.Status.DONE);
                        }
                        deskAdapter.notifyDataSetChanged();

                        dish.setName("");
                        dish.setQty((float) selectedDishes.size());
                        dish.setUnit("道");
                        dish.setKw(desc);
                        KdsUtils.printDishTicket(KdsJDDeskFoodsActivity.this, KdsUtils.PRINT_DONE, dish);
                    }
                    // The done view is rebuilt and the popup hidden even when nothing was checked.
                    dishMgr.rebuildDoneView();
                    clientsLayout.setVisibility(View.INVISIBLE);
                }
            });
        }
    }

    /**
     * Adds a dish to mergedDishes. It folds the dish into the first entry with the same gds and
     * state, unless that entry's fs is 1. A merge raises that entry's quantity by the dish's
     * quantity, records the dish as a union item and returns true. Otherwise a copy of the dish
     * starts a new entry with the dish as its first union item, and false is returned.
     */
    private boolean mergeSameDish(Dish dish) {
        for (Dish d : mergedDishes) {
            if (d.getGds().equals(dish.getGds()) && d.getState() == dish.getState() && d.getFs() != 1) {
                d.setQty(d.getQty() + dish.getQty());
                d.addUnionItem(dish, dish.getQty());
                return true;
            }
        }
        Dish merged = new Dish(dish);
        merged.addUnionItem(dish, dish.getQty());
        mergedDishes.add(merged);
        return false;
    }

    /**
     * On the desk screen the desk column shows only the deskid. On other screens it shows the desk
     * name when deskid is empty and both otherwise. The finish button is hidden when donePrint is
     * set, and its label depends on whether this is the pre screen.
     */
    private void bindDishHolder(BaseViewHolder holder, Dish dish) {
        if (screenType.equals("desk")) {
            holder.setText(R.id.jd_item_desknameTv, dish.getDeskid());
        } else if (dish.getDeskid().equals("")) {
            holder.setText(R.id.jd_item_desknameTv, dish.getDesk());
        } else {
            holder.setText(R.id.jd_item_desknameTv, dish.getDesk() + "（" + dish.getDeskid() + "）");
        }
        holder.setText(R.id.jd_item_dishNameTv, dish.getBz());
        holder.setText(R.id.jd_item_timeTv, dish.getOrderDuration() + "分钟");
        holder.setText(R.id.jd_item_dishStateTv, dish.getQtyStr());
        holder.setGone(R.id.jd_item_finishTv, donePrint);
        if (screenType.equals("pre")) {
            holder.setText(R.id.jd_item_finishTv, "配菜");
            return;
        }
        holder.setText(R.id.jd_item_finishTv, "出品");
    }

    /**
     * Signed request for the food list. msg_sign is computed over the map as it stands, so every
     * other field must be in place before it is added. nonce is the current time in milliseconds.
     * fetchCookRequest passes an empty dept.
     */
    private Map<String, String> buildFoodParams(String dept) {
        long stamp = System.currentTimeMillis();
        HashMap<String, String> params = new HashMap<>();
        params.put("signtype", "sha1");
        params.put("nonce", String.valueOf(stamp));
        params.put("action", "food");
        params.put("dept", dept);
        params.put("msg_sign", KdsRestClient.sign(params, KdsRestClient.secretKey));
        return params;
    }

    /**
     * Signed request that sets one order line's state, given as a Dish.Status ordinal. qty is left
     * out of the map when it is exactly 0. As in the other builders, msg_sign has to be added
     * last.
     */
    public Map<String, String> buildItemParams(long orderId, float qty, int state) {
        long stamp = System.currentTimeMillis();
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "item");
        params.put("orderid", String.valueOf(orderId));
        params.put("state", String.valueOf(state));
        if (qty != 0.0F) {
            params.put("qty", String.valueOf(qty));
        }
        params.put("signtype", "sha1");
        params.put("nonce", String.valueOf(stamp));
        params.put("msg_sign", KdsRestClient.sign(params, KdsRestClient.secretKey));
        return params;
    }

    /**
     * Same shape as buildItemParams, but it carries a share value instead of a state; shareDishes
     * passes 1.
     */
    public final Map<String, String> buildShareParams(long orderId, float qty, int share) {
        long stamp = System.currentTimeMillis();
        HashMap<String, String> params = new HashMap<>();
        params.put("action", "item");
        params.put("orderid", String.valueOf(orderId));
        params.put("share", String.valueOf(share));
        if (qty != 0.0F) {
            params.put("qty", String.valueOf(qty));
        }
        params.put("signtype", "sha1");
        params.put("nonce", String.valueOf(stamp));
        params.put("msg_sign", KdsRestClient.sign(params, KdsRestClient.secretKey));
        return params;
    }

    /**
     * True when the dish fits within the remaining inputQty. For example, inputQty 3 admits a dish
     * of quantity 2 or 3 but not 4.
     */
    public final boolean hasEnoughQty(Dish dish) throws Exception {
        return dish.getQty() <= inputQty;
    }

    /**
     * Chooses the next poll. While KdsJDUtils.sections is empty on the all, food, pre or sushi
     * screen it asks for the food list. Otherwise it asks for cook data filtered by cateStr, and
     * by device name on the desk screen. The food reply fills sections and forces another poll, so
     * cook data follows a tick later.
     */
    public final ObservableSource<KdsData> fetchCookRequest(KdsRestClient.ApiInterface client, Long tick) throws Exception {
        if (KdsJDUtils.sections.size() == 0 && (screenType.equals("all") || screenType.equals("food")
                || screenType.equals("pre") || screenType.equals("sushi"))) {
            return client.kdsApi(buildFoodParams(""));
        }
        return client.kdsApi(buildCookParams(cateStr, deviceName));
    }

    /**
     * Clears the selection first. For a grouped dish (unionItemSize > 0) it then selects every
     * line in the last cook reply with the same gds that is still LEFT, which needs kdsData to be
     * set. An ungrouped dish is selected on its own.
     */
    public void selectUnionItems(Dish data) {
        selectedDishes.clear();
        if (data.getUnionItemSize() > 0) {
            for (Dish dish : kdsData.getFoods()) {
                if (dish.getGds().equals(data.getGds()) && dish.getState() == Dish.Status.LEFT) {
                    selectedDishes.add(dish);
                }
            }
            return;
        }
        selectedDishes.add(data);
    }

    /**
     * Loads the reason table and offers the reasons whose parent code equals cate0, or all of them
     * when cate0 is empty; the void and waste buttons pass "00" and "01". Picking a reason refunds
     * the dishes currently marked in the desk table, using that reason's code. A failed load shows
     * an error toast.
     */
    public final void showCancelReasonDialog(final String cate0) {
        mClient.queryTable("tuidyy", new ResultCallback() {
            @Override
            public void onSuccess(Object object) {
                ArrayList<Cate> list = new ArrayList<>();
                if (cate0.equals("")) {
                    list.addAll((ArrayList<Cate>) object);
                } else {
                    for (Cate c: (ArrayList<Cate>) object) {
                        if (c.getParentCode().equals(cate0)) {
                            list.add(c);
                        }
                    }
                }

                String[] items = new String[list.size()];
                int i = 0;
                for (Cate c: list) {
                    items[i++] = c.getName();
                }
                new AlertDialog.Builder(KdsJDDeskFoodsActivity.this)
                        .setTitle("请选择退单原因")
                        .setItems(items, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Cate c = list.get(which);
                                refundDishes(c.getCode());
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }

            @Override
            public void error(Object object) {
                Toasty.error(KdsJDDeskFoodsActivity.this, "" + object).show();
            }
        });
    }

    /**
     * Enables pad buttons B1 to Bn, where n is the integer part of qty, and all twelve buttons
     * from 12 up. Every button is first disabled. The switch then falls through from the highest
     * allowed button down to B2, and B1 is enabled after it. For example, 3.5 gives 3 and enables
     * B3, B2 and B1. Any quantity below 1 reaches default and leaves every button off.
     */
    public void setNumButtonsEnabled(Float qty) {
        if (qty >= 12) {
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
        // 逐级贯穿，只启用不超过数量的按钮
        switch (qty.intValue()) {
            // Quantity 1 skips the fall-through, so only B1 is enabled below.
            case 1:
                break;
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
                break;
            default:
                return;
        }
        findViewById(R.id.B1).setEnabled(true);
    }

    /**
     * Places the item popup beside the tapped view and lists the dishes it would finish. It
     * returns true when the popup is shown, so the long click is consumed. The popup opens only if
     * the dish has a positive quantity and no batch request is in flight. Otherwise it stays
     * hidden and false is returned.
     */
    public boolean showItemPopup(View view, Dish data) {
        int[] location = new int[2];
        view.getLocationInWindow(location);

        helper = new ConstraintBuilder(historyLayout);
        ConstraintBuilder.ConstraintChain chain = helper.startChain();
        // Vertical clamp. For example, with screenHeight 1080 and popupHeight 300, a view at y 900
        // would end at 1200, so the popup is pinned at 780 instead.
        if (location[1] + popupHeight > screenHeight) {
            chain.setTopMargin(R.id.layout_items, screenHeight - popupHeight);
        } else {
            chain.setTopMargin(R.id.layout_items, location[1]);
        }

        // The popup goes to the right of the view, or to its left when its right edge would pass
        // screenWidth.
        int mLeft = location[0] + view.getWidth();
        if (mLeft + popupWidth > screenWidth) {
            chain.setStartMargin(R.id.layout_items, location[0] - popupWidth);
        } else {
            chain.setStartMargin(R.id.layout_items, location[0]+ view.getWidth());
        }
        chain.apply();

        if (data.getQty() > 0 && requestDisposable == null) {
            numLayout.setVisibility(View.INVISIBLE);
            itemsLayout.setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.title_items)).setText(data.getName());

            // On the pre screen the popup lists the group's own union items. Elsewhere
            // selectUnionItems reloads the matching LEFT lines from the last cook reply.
            if (screenType.equals("pre")) {
                selectedDishes.clear();
                if (data.getUnionItemSize() > 0) {
                    selectedDishes.addAll(data.getUnions());
                } else {
                    selectedDishes.add(data);
                }
            } else {
                selectUnionItems(data);
            }
            itemAdapter.notifyDataSetChanged();
            return true;
        } else {
            itemsLayout.setVisibility(View.INVISIBLE);
        }
        return false;
    }

    /**
     * Uses the same placement as showItemPopup for the number pad, nudged 10 px left when it sits
     * on the right. When shown, the pad enables only buttons up to the dish's quantity and selects
     * the lines NumButtonClick will send. Otherwise both popups are hidden.
     */
    public void  showNumPopup(View view, Dish data) {
        int[] location = new int[2];
        view.getLocationInWindow(location);

        helper = new ConstraintBuilder(historyLayout);
        ConstraintBuilder.ConstraintChain chain = helper.startChain();
        if (location[1] + popupHeight > screenHeight) {
            chain.setTopMargin(R.id.layout_num, screenHeight - popupHeight);
        } else {
            chain.setTopMargin(R.id.layout_num, location[1]);
        }

        int mLeft = location[0] + view.getWidth();
        if (mLeft + popupWidth > screenWidth) {
            chain.setStartMargin(R.id.layout_num, location[0] - popupWidth);
        } else {
            chain.setStartMargin(R.id.layout_num, location[0]+ view.getWidth() - 10);
        }
        chain.apply();

        if (data.getQty() > 0 && requestDisposable == null) {
            setNumButtonsEnabled(data.getQty());
            numLayout.setVisibility(View.VISIBLE);
            itemsLayout.setVisibility(View.INVISIBLE);
            selectUnionItems(data);
        } else {
            numLayout.setVisibility(View.INVISIBLE);
            itemsLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Handles a pad button, whose id gives a quantity of 1 to 12, or a direct call with null,
     * which means 1. It then finishes the selected dishes one request at a time while their
     * quantities still fit in the remaining inputQty, and prints the successful lines as one
     * combined text.
     */
    public void NumButtonClick(View view) {
        inputQty = 0;
        if (view != null) {
            if (view.getId() == R.id.B1) {
                inputQty = 1;
            } else if (view.getId() == R.id.B2) {
                inputQty = 2;
            } else if (view.getId() == R.id.B3) {
                inputQty = 3;
            } else if (view.getId() == R.id.B4) {
                inputQty = 4;
            } else if (view.getId() == R.id.B5) {
                inputQty = 5;
            } else if (view.getId() == R.id.B6) {
                inputQty = 6;
            } else if (view.getId() == R.id.B7) {
                inputQty = 7;
            } else if (view.getId() == R.id.B8) {
                inputQty = 8;
            } else if (view.getId() == R.id.B9) {
                inputQty = 9;
            } else if (view.getId() == R.id.B10) {
                inputQty = 10;
            } else if (view.getId() == R.id.B11) {
                inputQty = 11;
            } else if (view.getId() == R.id.B12) {
                inputQty = 12;
            }
        } else {
           inputQty = 1;
        }
        // 对所有选中项发起请求
        numLayout.setVisibility(View.INVISIBLE);
        // Text is appended in the map step and read when the stream ends; StringBuffer's methods
        // are synchronized.
        final StringBuffer buffer = new StringBuffer();

        KdsRestClient.ApiInterface client = KdsRestClient.getApi();
        Observable.fromIterable(selectedDishes)
                .observeOn(Schedulers.io())
                .subscribeOn(AndroidSchedulers.mainThread())
                .filter(dish -> hasEnoughQty(dish))
                .concatMap(new Function<Dish, ObservableSource<KdsData>>() {
                    @Override
                    public ObservableSource<KdsData> apply(final Dish data) throws Exception {
                        // Checked again because earlier successes in the batch have lowered
                        // inputQty. For example, inputQty 3 with two dishes of quantity 2 sends
                        // the first, drops inputQty to 1 and skips the second.
                        if (!hasEnoughQty(data)) {
                            return Observable.empty();
                        }
                        selectedDish = data;
                        return client.kdsApi(buildItemParams(data.getId(), data.getQty(), targetStatus()));
                    }
                })
                .map(new Function<KdsData, Dish>() {
                    @Override
                    public Dish apply(KdsData kdsData) throws Exception {
                        // A success reply (status 1) lowers inputQty, marks the dish DONE locally
                        // and adds its ticket text. A dish already DONE is not counted twice.
                        if (kdsData.getStatus() == 1 && selectedDish != null && selectedDish.getState() != Dish.Status.DONE) {
                            inputQty -= selectedDish.getQty();
                            selectedDish.setState(Dish.Status.DONE);
                            buffer.append(selectedDish.getTextBillString(printerName));
                        }
                        return selectedDish;
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Dish>() {
                    @Override
                    public void onNext(Dish data) {
                    }
                    @Override
                    public void onComplete() {
                        requestDisposable = null;
                        KdsCenter.printViaIntent(KdsJDDeskFoodsActivity.this, buffer.toString(), 0);
                        KdsJDUtils.mergeByDesk(kdsData.getFoods(), Dish.Status.LEFT);
                        refreshGrids();
                        refreshCount = REFRESH_LIMIT;
                    }
                    @Override
                    public void onError(Throwable e) {
                        Sentry.captureException(e);
                        requestDisposable = null;
                        KdsCenter.printViaIntent(KdsJDDeskFoodsActivity.this, buffer.toString(), 0);
                    }
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Storing the disposable holds back polling and popups until the batch
                        // ends.
                        requestDisposable = d;
                    }
                });
    }

    /**
     * 所有选中项发起请求（处理状态）
     */
    public final void updateDishStatus(ArrayList<Dish> data, Dish.Status status) {
        // Successful dishes gathered here print together through printBill once the whole batch
        // ends, by success or error.
        final ArrayList<Dish> printList = new ArrayList<>();
        KdsRestClient.ApiInterface client = KdsRestClient.getApi();
        Observable.fromIterable(data)
                .observeOn(Schedulers.io())
                .subscribeOn(AndroidSchedulers.mainThread())
                .flatMap(new Function<Dish, ObservableSource<KdsData>>() {
                    @Override
                    public ObservableSource<KdsData> apply(final Dish data) throws Exception {
                        selectedDish = data;
                        // The target status is sent as its ordinal.
                        return client.kdsApi(buildItemParams(data.getId(), data.getQty(), status.ordinal()));
                    }
                }, (dish, reply) -> new Pair<>(dish, reply))
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Pair<Dish, KdsData>>() {
                    @Override
                    public void onNext(Pair<Dish, KdsData> reply) {
                        // each reply goes with the dish it was asked for
                        Dish selectedDish = reply.first;
                        KdsData data = reply.second;
                        // A success marks the dish DONE locally, adds it to dishMgr's finished
                        // list, which all-list mode shows, and queues it for the summary ticket.
                        if (data.getStatus() == 1 && selectedDish != null && selectedDish.getState() != Dish.Status.DONE) {
                            //数据在后端上的状态已经是DONE
                            selectedDish.setState(Dish.Status.DONE);
                            dishMgr.getFinishedDishes().add(selectedDish);

                            printList.add(selectedDish);
                            String bill= selectedDish.getTextBillString(printerName);
                        }
                    }
                    @Override
                    public void onComplete() {
                        requestDisposable = null;
                        printBill(printList); // 全部完成后，设置出单项
                        resetSendingState();
                    }
                    @Override
                    public void onError(Throwable e) {
                        Sentry.captureException(e);
                        requestDisposable = null;
                        printBill(printList);
                        resetSendingState();
                    }
                    @Override
                    public void onSubscribe(Disposable d) {
                        requestDisposable = d;
                    }
                });
    }

    /**
     * Status ordinal used when finishing from this screen: RIGHT on the pre screen and DONE on
     * every other screen type.
     */
    public final int targetStatus() {
       if (screenType.equals("pre")) {
            return Dish.Status.RIGHT.ordinal();
        } else if (screenType.equals("desk")){
            return Dish.Status.DONE.ordinal();
        } else if (screenType.equals("food") || screenType.equals("all")){
            return Dish.Status.DONE.ordinal();
        } else {
            return Dish.Status.DONE.ordinal();
        }
    }

    // 所有类别
    public void setupRightGrid() {
        // The paged grid's first two arguments come from the column settings; for example, spinner
        // index 1 gives 9 and 4.
        pagerManager = new PagerGridLayoutManager(leftColumns +2, rightColumns-2, 1);
        historyRecycler.setLayoutManager(pagerManager);
        pagerManager.setPageListener(new PagerGridLayoutManager.PageListener() {
            @Override
            public void onPageSelect(int page) {

            }

            @Override
            public void onPageSizeChanged(int page) {

            }
        });

        // The adapter reads KdsJDUtils.pendingDishes directly, so after the cook poll's
        // partitionByState only a notify is needed.
        foodAdapter = new DishAdapter(R.layout.kd_food_right_item, KdsJDUtils.pendingDishes);
        // A tap toggles a dish between LEFT and SEND and leaves other states alone. SEND dishes
        // are what the done-list button sends, and hasSendingDish treats them as a selection in
        // progress, which pauses polling.
        foodAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                Dish data = KdsJDUtils.pendingDishes.get(position);
                itemsLayout.setVisibility(View.INVISIBLE);
                // 点击切换选中状态
                if (data.getState() == Dish.Status.SEND) {
                    data.setState(Dish.Status.LEFT);
                } else if (data.getState() == Dish.Status.LEFT) {
                    data.setState(Dish.Status.SEND);
                }
                foodAdapter.notifyDataSetChanged();
            }
        });

        // The finish button sends only this dish as DONE.
        foodAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                final Dish dish = KdsJDUtils.pendingDishes.get(position);
                if (view.getId() == R.id.jd_item_finishTv){
                    selectedDishes.clear();
                    selectedDishes.add(dish);
                    if (selectedDishes.size() > 0)
                        updateDishStatus(selectedDishes, Dish.Status.DONE);
                }
                itemsLayout.setVisibility(View.INVISIBLE);
            }
        });

        // A long press records the dish as focusDish and opens the item popup next to the cell.
        foodAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                Dish data =  KdsJDUtils.pendingDishes.get(position);
                focusDish = data;
                // 显示弹出框
                return showItemPopup(view, data);
            }
        });

        historyRecycler.setAdapter(foodAdapter);
    }

    public void setupFoodGrid() {
        // Horizontal grid with rightColumns spans. The cell layout is picked to match leftColumns;
        // applyColumnLayout and the initial value only produce 6, 7 or 8, so one branch runs.
        historyRecycler.setLayoutManager(new GridLayoutManager(this, rightColumns, 0, false));
        if (leftColumns == 6) {
            sectionAdapter = new SectionQuickAdapter(R.layout.kd_jd_food_item_group, R.layout.kd_jd_food_head, sections);
        } else if (leftColumns == 7) {
            sectionAdapter = new SectionQuickAdapter(R.layout.kd_jd_food_item_group7, R.layout.kd_jd_food_head, sections);
        } else if (leftColumns == 8) {
            sectionAdapter = new SectionQuickAdapter(R.layout.kd_jd_food_item_group8, R.layout.kd_jd_food_head, sections);
        }
        // Header rows ignore taps. Without donePrint a tap opens the item popup. With donePrint, a
        // dish of quantity exactly 1 is finished at once through NumButtonClick(null), and a
        // larger one opens the number pad.
        sectionAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
           public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if (sections.get(position).isHeader)
                    return;
                Dish data = sections.get(position).getDish();
                focusDish = data;
                if (!donePrint) {
                    showItemPopup(view, data);
                } else {
                    if (data.getQty()==1.0f) {
                        selectUnionItems(data);
                        NumButtonClick(null);
                    } else {
                        showNumPopup(view, data);
                    }
                }
            }
        });

        sectionAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                if (sections.get(position).isHeader)
                    return false;
                Dish data = sections.get(position).getDish();
                focusDish = data;
                // 显示弹出框
                return showItemPopup(view, data);
            }
        });
        historyRecycler.setAdapter(sectionAdapter);
        historyRecycler.setAdapter(sectionAdapter);
        sectionAdapter.notifyDataSetChanged();
    }

    /**
     * Prints one summary ticket per bill. The caller's list is sorted by route in place. Each run
     * of consecutive dishes sharing a billid then becomes one ticket whose kw holds one line per
     * dish and whose qty is the line count. For example, A and B on bill 1 followed by C on bill 2
     * give two tickets, with qty 2 and 1. An empty list prints nothing.
     */
    public final void printBill(final ArrayList<Dish> printList) {
        StringBuilder buffer = new StringBuilder();
        Dish lastData = null;
        StringBuilder bills = new StringBuilder();

        Collections.sort(printList, new Comparator<Dish>() {
            @Override
            public int compare(Dish o1, Dish o2) {
                return o1.getRoute() - o2.getRoute();
            }
        });

        int qtys = 0;
        for (Dish auData : printList) {
            // A change of billid closes the previous run. That run's summary is built from its
            // last dish, and the line buffer and count start again.
            if (lastData != null && !auData.getBillid().equals(lastData.getBillid())) {
                // The summary is a copy of the last dish of the group with its name, qty, unit
                // and kw overwritten, so that dish keeps its own values.
                Dish summary = new Dish(lastData);
                summary.setOrg_qty(lastData.getOrg_qty());
                summary.setName("");
                summary.setQty((float) qtys);
                summary.setUnit("道");
                summary.setKw(bills.toString());
                buffer.append(summary.getTextBillString(
                        printerName));
                bills.setLength(0);
                qtys = 0;
            }

            bills.append(auData.getName());
            bills.append(auData.getBz());
            bills.append("\t x ");
            bills.append(auData.getQtyUnit());
            bills.append("\n");
            qtys++;
            lastData = auData;
        }
        if (lastData != null) { // 还有最后一个的内容需要处理
            Dish summary = new Dish(lastData);
            summary.setOrg_qty(lastData.getOrg_qty());
            summary.setName("");
            summary.setQty((float) qtys);
            summary.setUnit("道");
            summary.setKw(bills.toString());
            buffer.append(summary.getTextBillString(printerName));

            // All tickets go out as a single print job.
            KdsCenter.printViaIntent(KdsJDDeskFoodsActivity.this, buffer.toString(), 0);
        }
    }

    /**
     * On the sushi screen the sections sit in the right list as a six-span horizontal grid with
     * the widest cell layout. Taps behave as on the food grid.
     */
    public final void setupSushiGrid() {
        rightRecycler.setLayoutManager(new GridLayoutManager(this, 6, 0, false));
        sectionAdapter = new SectionQuickAdapter(R.layout.kd_jd_food_item_group8, R.layout.kd_jd_food_head, sections);

        sectionAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if (sections.get(position).isHeader)
                    return;
                Dish data = sections.get(position).getDish();
                focusDish = data;
                if (!donePrint) {
                    showItemPopup(view, data);
                } else {
                    if (data.getQty()==1.0f) {
                        selectUnionItems(data);
                        NumButtonClick(null);
                    } else {
                        showNumPopup(view, data);
                    }
                }
            }
        });

        sectionAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                if (sections.get(position).isHeader)
                    return false;
                Dish data = sections.get(position).getDish();
                focusDish = data;
                // 显示弹出框
                return showItemPopup(view, data);
            }
        });
        rightRecycler.setAdapter(sectionAdapter);
        sectionAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView for it to apply.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jd_desk_food);

        historyLayout = (ConstraintLayout) findViewById(R.id.cl_history);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        deviceName = prefs.getString("device_name", "");
        printerName = KdsCenter.readPrintTemplateByStyle(this, "");
        // parseInt throws if either timeout preference is not a whole number, while union_timeout
        // goes through parseIntOrZero instead.
        redTimeout = Integer.parseInt(prefs.getString("timeout_red", "15"));
        yellowTimeout = Integer.parseInt(prefs.getString("timeout_yellow", "10"));
        donePrint = prefs.getBoolean("done_print", false);
        // screenType decides the rest of the setup below and the behaviour of most handlers; the
        // stored default is "desk".
        screenType = prefs.getString("tairyo", "desk");
        cateStr = prefs.getString("cate_str", "");
        cateName = prefs.getString("cate_name", "");
        unionTimeout = KdsCenter.parseIntOrZero(prefs.getString("union_timeout", "15"));

        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;

        // The two timeouts are also copied into KdsJDUtils' static fields.
        dishMgr = new DishMgr(redTimeout, yellowTimeout);
        KdsJDUtils.overtimeMinutes = redTimeout;
        KdsJDUtils.defaultTextSize = yellowTimeout;
        KdsRestClient.ApiInterface client = KdsRestClient.getApi();
        // Starting at the limit lets the first poll go out on tick 1, since tick 0 is filtered
        // out.
        refreshCount = REFRESH_LIMIT;
        mClient = new BSTClient(this);
        KdsJDUtils.viewType = KdsJDUtils.ViewType.CURR;

        ((TextView) findViewById(R.id.title_text)).setText(KdsJDUtils.screenName(screenType) + "     档口:"+deviceName);
        findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        itemsLayout = (RelativeLayout) findViewById(R.id.layout_items);
        numLayout = (RelativeLayout) findViewById(R.id.layout_num);
        itemsLayout.setVisibility(View.INVISIBLE);
        numLayout.setVisibility(View.INVISIBLE);

        final ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar);
        bar.setMax(REFRESH_LIMIT);

        historyRecycler = (RecyclerView)findViewById(R.id.recycler_view_history);

        PagerConfig.setShowLog(false);

        PagerGridSnapHelper mPagerSnapHelper = new PagerGridSnapHelper();
        // Snaps the main grid one page at a time.
        mPagerSnapHelper.attachToRecyclerView(historyRecycler);

        clientsRecycler = (RecyclerView)findViewById(R.id.recycler_view_clients);
        clientsRecycler.setLayoutManager(new GridLayoutManager(this, 1, 1, false));
        clientsRecycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        clientsLayout = (RelativeLayout)findViewById(R.id.layout_clients);
        clientsLayout.setVisibility(View.INVISIBLE);

        findViewById(R.id.title_clients).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clientsLayout.setVisibility(View.INVISIBLE);
            }
        });

        // Any touch on the main grid hides the three popups. Returning false lets the recycler
        // still scroll and receive item clicks.
        historyRecycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                MotionEvent myEvent = MotionEvent.obtain(event);
                numLayout.setVisibility(View.INVISIBLE);
                itemsLayout.setVisibility(View.INVISIBLE);
                clientsLayout.setVisibility(View.INVISIBLE);
                return false;
            }
        });

        // 右侧列表
        rightRecycler = (RecyclerView)findViewById(R.id.recycler_view_right);
        // The right list is a ten-span horizontal grid that starts out showing
        // KdsJDUtils.specialDishes.
        rightRecycler.setLayoutManager(new GridLayoutManager(this, 10, 0, false));
        rightRecycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        dishAdapter = new DishAdapter(R.layout.kd_food_right_item, KdsJDUtils.specialDishes);
        dishAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

            }
        });

        dishAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                if (view.getId() == R.id.jd_item_finishTv) {
                    // In all-list mode the finish button does nothing. In forward mode it finishes
                    // the tapped forwarded dish.
                    if (allListMode) {

                    } else if (isForwardMode) {
                        Dish dish = KdsJDUtils.forwardedDishes.get(position);
                        // 更新状态
                        selectedDishes.clear();
                        selectedDishes.add(dish);
                        if (selectedDishes.size() > 0)
                            updateDishStatus(selectedDishes, Dish.Status.DONE);
                    }
                }
            }
        });
        rightRecycler.setAdapter(dishAdapter);

        sizeSpinner = (PowerSpinnerView) findViewById(R.id.spinner_select_item_size);
        // The saved size index (default 1) is applied before the spinner is set, so the grid built
        // below already uses it.
        int sizeIndex =  prefs.getInt("tv_left_item_size", 1);
        applyColumnLayout(sizeIndex);
        sizeSpinner.selectItemByIndex(sizeIndex);
        sizeSpinner.setOnSpinnerItemSelectedListener(new OnSpinnerItemSelectedListener<String>() {
            @Override
            public void onItemSelected(int oldIndex, @Nullable String oldItem, int newIndex, String newItem) {
                // Picking the current size again does nothing. A new size is saved and the grid
                // rebuilt for the all screen or the food layout.
                if (oldIndex == newIndex)
                    return;

                applyColumnLayout(newIndex);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("tv_left_item_size", newIndex);
                editor.apply();

                if (screenType.equals("all")) {
                    setupRightGrid();
                } else {
                    setupFoodGrid();
                }
            }
        });
        sizeSpinner.setVisibility(View.INVISIBLE);

        // Each screen type shows its own buttons and builds its own grid; only the all and food
        // screens show the size spinner.
        if (screenType.equals("all")) {
            findViewById(R.id.bt_sortList).setVisibility(View.GONE);
            findViewById(R.id.bt_share).setVisibility(View.GONE);
            rightRecycler.setVisibility(View.GONE);
            setupRightGrid();
            sizeSpinner.setVisibility(View.VISIBLE);
        } else if (screenType.equals("food")) {
            findViewById(R.id.bt_sortList).setVisibility(View.GONE);
            findViewById(R.id.bt_share).setVisibility(View.GONE);
            rightRecycler.setVisibility(View.GONE);
            setupFoodGrid();
            sizeSpinner.setVisibility(View.VISIBLE);
        } else if (screenType.equals("pre") || screenType.equals("sushi")) {
            findViewById(R.id.bt_sortList).setVisibility(View.VISIBLE);
            findViewById(R.id.bt_share).setVisibility(View.GONE);
            findViewById(R.id.bt_void).setVisibility(View.GONE);
            findViewById(R.id.bt_waste).setVisibility(View.GONE);
            rightRecycler.setVisibility(View.GONE);
            ((TextView)findViewById(R.id.bt_sortList)).setText("锁定");
            // On pre and sushi this button becomes a lock that toggles locked and pauses polling;
            // unlocking forces a poll on the next tick.
            findViewById(R.id.bt_sortList).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    locked = !locked;
                    if (locked) {
                        findViewById(R.id.bt_sortList).setBackgroundResource(R.color.colorAccent);
                    } else {
                        findViewById(R.id.bt_sortList).setBackgroundResource(R.color.dark_gray);
                        refreshCount = KdsJDDeskFoodsActivity.REFRESH_LIMIT;
                    }
                }
            });

            // Desk cards list KdsJDUtils.visibleDishes in a paged grid built with 2 and 4.
            deskAdapter = new DeskAdapter(R.layout.kd_bill_desk_tairyo, KdsJDUtils.visibleDishes);
            PagerGridLayoutManager layoutManager = new PagerGridLayoutManager(2, 2*2, 1);

            historyRecycler.setLayoutManager(layoutManager);
            historyRecycler.setAdapter(deskAdapter);
            deskAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
                @Override
                public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                    Dish data = KdsJDUtils.visibleDishes.get(position);
                    // The all-done button opens the union popup with every member checked; a plain
                    // tap on the card opens it with none checked.
                    if (view.getId() == R.id.jd_item_all_doneTv) {
                        showUnionPopup(data, true, 0);
                    }
                    itemsLayout.setVisibility(View.INVISIBLE);
                }
            });
            deskAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    Dish data = KdsJDUtils.visibleDishes.get(position);
                    showUnionPopup(data, false, -1);
                    itemsLayout.setVisibility(View.INVISIBLE);
                }
            });

            if (screenType.equals("sushi")) {
                rightRecycler.setVisibility(View.VISIBLE);
                setupSushiGrid();
            }
        } else if (screenType.equals("desk")) {
            // The desk screen polls with this fixed department list in place of the saved
            // cate_str.
            cateStr = "01,02,03,04,";
            deskTable = (SmartTable) findViewById(R.id.table);
            deskTable.setVisibility(View.VISIBLE);
            findViewById(R.id.bt_donepartList).setVisibility(View.VISIBLE);
            findViewById(R.id.bt_sortList).setVisibility(View.VISIBLE);
            findViewById(R.id.bt_share).setVisibility(View.VISIBLE);
            findViewById(R.id.bt_void).setVisibility(View.VISIBLE);
            findViewById(R.id.bt_waste).setVisibility(View.VISIBLE);
            // Share, void and waste act on the dishes marked SEND in the desk table, and
            // collectSendingDishes removes those dishes from the grid.
            findViewById(R.id.bt_share).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    collectSendingDishes();
                    if (selectedDishes.size() > 0)
                        shareDishes(selectedDishes, 1);
                }
            });
            findViewById(R.id.bt_void).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCancelReasonDialog("00");
                }
            });
            findViewById(R.id.bt_waste).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showCancelReasonDialog("01");
                }
            });
            // The table is bound to deskTitles and deskGrid, so refreshDeskTable only rewrites
            // those arrays and notifies.
            KdsJDUtils.setupTable(this, deskTable, deskTitles, deskGrid);
            rightRecycler.setVisibility(View.GONE);
            findViewById(R.id.bt_sortList).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Turning sorting on fills sortKeys with the names of unfinished dishes. Each
                    // name starts at its category's slot and takes the first empty slot, unless
                    // the name is already there. The flag becomes "1" only once a name is placed;
                    // if none is, it stays "0" and the next press tries again. Turning sorting off
                    // clears all sixteen slots.
                    if (sortKeys[16].equals("0")) {
                        // 按类别把未完成的菜名填入排序位
                        for (Dish dish : kdsData.getFoods()) {
                            if (dish.getState() != Dish.Status.DONE) {
                                for (int i = KdsJDUtils.categorySortKey(dish.getCate()); i < 16; i++) {
                                    if (sortKeys[i].equals("")) {
                                        sortKeys[i] = dish.getName();
                                        sortKeys[16] = "1";
                                        break;
                                    }
                                    if (sortKeys[i].equals(dish.getName())) {
                                        break;
                                    }
                                }
                            }
                        }
                        findViewById(R.id.bt_sortList).setBackgroundResource(R.color.custom_tairyo_ground);
                    } else {
                        for (int i = 0; i < 16; i++) {
                            sortKeys[i] = "";
                        }
                        sortKeys[16] = "0";
                        findViewById(R.id.bt_sortList).setBackgroundResource(R.color.dark_gray);
                    }
                    // In both cases a poll is forced, so the table is rebuilt on the next tick.
                    refreshCount = REFRESH_LIMIT;
                }
            });
        }

        paramText = (TextView) findViewById(R.id.top_right_param);
        // Lists the distinct desk(deskid) labels of finished dishes. Picking one shows only that
        // desk's finished dishes in the right list, matched on the same label.
        paramText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<String> list = new ArrayList<>();
                for (Dish d : dishMgr.getFinishedDishes()) {
                    String name = d.getDesk() + "(" + d.getDeskid() + ")";
                    if (!list.contains(name))
                        list.add(name);
                }
                final String[] names = list.toArray(new String[0]);
                new AlertDialog.Builder(KdsJDDeskFoodsActivity.this)
                        .setTitle("请选择台号")
                        .setItems(names, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String desk = names[which];
                                filteredDishes.clear();
                                for (Dish d : dishMgr.getFinishedDishes()) {
                                    String name = d.getDesk() + "(" + d.getDeskid() + ")";
                                    if (desk.equals(name))
                                        filteredDishes.add(d);
                                }
                                dishAdapter.setNewData(filteredDishes);
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });

        // Sends every SEND-marked dish as DONE. It takes them from the desk table on the desk
        // screen, from pendingDishes on the all screen, and from the section cells' union items on
        // sushi and food. Grouped dishes are expanded to their union items. On the pre screen no
        // branch runs.
        findViewById(R.id.bt_doneList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (screenType.equals("desk")) {
                    collectSendingDishes();
                    if (selectedDishes.size() > 0)
                        updateDishStatus(selectedDishes, Dish.Status.DONE);
                } else if (screenType.equals("all") ) {
                    selectedDishes.clear();
                    for (Dish d : KdsJDUtils.pendingDishes) {
                        if (d.getState() == Dish.Status.SEND) {
                            if (d.getUnionItemSize() > 0) {
                                selectedDishes.addAll(d.getUnions());
                            } else {
                                selectedDishes.add(d);
                            }
                        }
                    }
                    if (selectedDishes.size() > 0)
                        updateDishStatus(selectedDishes, Dish.Status.DONE);
                } else if (screenType.equals("sushi") || screenType.equals("food")) {
                    selectedDishes.clear();
                    for (FoodSection f : sections) {
                        if (f.isHeader)
                            continue;
                        Dish d = f.getDish();
                        for (Dish u : d.getUnionsOrderById()) {
                            if (u.getState() == Dish.Status.SEND) {
                                if (u.getUnionItemSize() > 0) {
                                    selectedDishes.addAll(u.getUnions());
                                } else {
                                    selectedDishes.add(u);
                                }
                            }
                        }
                    }
                    if (selectedDishes.size() > 0)
                        updateDishStatus(selectedDishes, Dish.Status.DONE);
                }
            }
        });

        findViewById(R.id.bt_donepartList).setOnClickListener(new com.jaltavio.kds2.PartialQtyClickListener(this, client));

        // Toggles all-list mode, which shows dishMgr's finished dishes in the right list and
        // leaves forward mode. It also flips KdsJDUtils.viewType between CURR and DONE, and that
        // branch sets the button's final background. The display list is then rebuilt from the
        // last cook reply when there is one.
        findViewById(R.id.bt_allList).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                allListMode = !allListMode;
                if (allListMode) {
                    isForwardMode = false;
                    rightRecycler.setVisibility(View.VISIBLE);
                    if (screenType.equals("desk"))
                        paramText.setVisibility(View.VISIBLE);
                    else
                        paramText.setVisibility(View.GONE);

                    filteredDishes.clear();
                    filteredDishes.addAll(dishMgr.getFinishedDishes());
                    dishAdapter.setNewData(filteredDishes);
                    findViewById(R.id.bt_allList).setBackgroundResource(R.color.custom_tairyo_ground);
                } else {
                    rightRecycler.setVisibility(View.GONE);
                    findViewById(R.id.bt_allList).setBackgroundResource(R.color.dark_gray);
                }

                // The sushi right list stays visible in either mode.
                if (screenType.equals("sushi"))
                    rightRecycler.setVisibility(View.VISIBLE);

                if (KdsJDUtils.viewType == KdsJDUtils.ViewType.DONE) {
                    KdsJDUtils.viewType = KdsJDUtils.ViewType.CURR;
                    findViewById(R.id.bt_allList).setBackgroundResource(R.color.dark_gray);
                } else {
                    KdsJDUtils.viewType = KdsJDUtils.ViewType.DONE;
                    findViewById(R.id.bt_allList).setBackgroundResource(R.color.custom_tairyo_ground);
                }
                // 切换视图，刷新表格
                if (kdsData != null && dishAdapter != null) {
                    KdsJDUtils.buildDisplayList(kdsData.getFoods(), null, unionTimeout, false);
                    dishAdapter.notifyDataSetChanged();
                }
            }
        });

        // Category picker. A category starts ticked when its code appears anywhere in the saved
        // cate_str text. The dialog does nothing until categories have been loaded.
        findViewById(R.id.title_img_setup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (KdsJDUtils.categories.size() == 0)
                    return;
                final String[] items = new String[KdsJDUtils.categories.size()];
                final boolean[] checkedItems = new boolean[KdsJDUtils.categories.size()];
                final String savedCate = prefs.getString("cate_str", "");
                for (int i = 0; i < KdsJDUtils.categories.size(); i++) {
                    items[i] = KdsJDUtils.categories.get(i).getCode() + KdsJDUtils.categories.get(i).getName();
                    checkedItems[i] = false;
                    if (savedCate.contains(KdsJDUtils.categories.get(i).getCode())) {
                        checkedItems[i] = true;
                    }
                }
                new AlertDialog.Builder(KdsJDDeskFoodsActivity.this)
                        .setTitle("请选择出品类别")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                StringBuilder build = new StringBuilder();
                                StringBuilder names = new StringBuilder();
                                for (i = 0; i < checkedItems.length; i++) {
                                    if (checkedItems[i]) {
                                        build.append(KdsJDUtils.categories.get(i).getCode() + ",");
                                        names.append(KdsJDUtils.categories.get(i).getName() + ",");
                                    }
                                }
                                // Saved as codes each followed by a comma, for example "01,03,".
                                // cateStr takes effect on the next poll, except on the desk
                                // screen, which keeps its fixed list.
                                if (!screenType.equals("desk")) {
                                    cateStr = build.toString();
                                }
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("cate_str", build.toString());
                                editor.putString("cate_name", names.toString());
                                editor.apply();
                            }
                        })
                        .setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                                checkedItems[i] = b;
                            }
                        })
                        .create()
                        .show();
            }
        });

        itemsRecycler = (RecyclerView)findViewById(R.id.recycler_view_items);
        itemsRecycler.setLayoutManager(new GridLayoutManager(this, 1, 1, false));
        itemsRecycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // itemAdapter shares the selectedDishes list, so any change to that list shows after
        // notifyDataSetChanged.
        itemAdapter = new ItemAdapter(R.layout.kd_cook_item, selectedDishes);
        itemAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                final Dish dish = selectedDishes.get(position);
                // Each row sends its own status request. Once a successful response arrives, the
                // row prints its own bill and leaves the list.
                client.kdsApi(KdsJDDeskFoodsActivity.this.buildItemParams(dish.getId(), dish.getQty(), targetStatus()))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<KdsData>() {
                            @Override
                            public void accept(KdsData kdsData) throws Exception {
                                if (kdsData.getStatus() != 1) {
                                    Toasty.error(KdsJDDeskFoodsActivity.this, "更新失败！").show();
                                    return;
                                }
                                // 打印
                                String bill = dish.getTextBillString(printerName);
                                KdsCenter.printViaIntent(KdsJDDeskFoodsActivity.this, bill, 0);
                                // 完成出菜
                                selectedDishes.remove(dish);
                                itemAdapter.notifyDataSetChanged();
                            }
                        }, e -> Toasty.error(KdsJDDeskFoodsActivity.this, "" + e.getMessage()).show());
            }
        });
        itemsRecycler.setAdapter(itemAdapter);
        // 定时轮询请求（刷新）
        final KdsJDDeskFoodsActivity activity = this;

        // Ticks once a second starting from 0. The filter runs each tick on the main thread. It
        // refreshes locked and, unless locked, advances refreshCount and the progress bar. It lets
        // the tick through only when the count has reached REFRESH_LIMIT, nothing is locked, the
        // tick is past 0 and no batch request is in flight.
        Observable.interval(0, 1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter(new Predicate<Long>() {
                    @Override
                    public boolean test(@NonNull Long aLong) {
                        // Called only for its side effect of refreshing locked before the checks
                        // below.
                        hasSendingDish();
                        // While no sections exist on the food and all screens, every tick may
                        // poll, so the food list is fetched first.
                        if (KdsJDUtils.sections.size() == 0 &&
                                (screenType.equals("food") ||
                                        screenType.equals("all"))) {
                            refreshCount = REFRESH_LIMIT;
                        }

                        // 发送菜品时，暂停自动刷新
                        if (locked) {
                            bar.setVisibility(View.INVISIBLE);
                        } else {
                            refreshCount++;
                            bar.setVisibility(View.VISIBLE);
                            bar.setProgress(refreshCount);
                            ((TextView) findViewById(R.id.progress_text)).setVisibility(View.VISIBLE);
                            // The countdown text stops changing once the count passes the limit,
                            // for example while polling is held back by a batch request.
                            if (refreshCount <= REFRESH_LIMIT) {
                                ((TextView) findViewById(R.id.progress_text)).setText("" + (REFRESH_LIMIT - refreshCount));
                            }
                        }
                        // For example, with the limit at 15, a count of 15 and no lock or request
                        // in flight lets tick 15 through, and the reply then sets the count back
                        // to 0.
                        return refreshCount >= REFRESH_LIMIT && !locked && aLong > 0 && requestDisposable == null;
                    }
                })
                .observeOn(Schedulers.io())
                .flatMap(tick ->  activity.fetchCookRequest(client, tick))
                .retry()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<KdsData>() {
                    @Override
                    public void onNext(@NonNull KdsData data) {
                        // Any reply resets the countdown and stamps the current time in the
                        // header.
                        refreshCount = 0;
                        bar.setVisibility(View.INVISIBLE);
                        ((TextView) findViewById(R.id.progress_text)).setText("" + (REFRESH_LIMIT - refreshCount));
                        SimpleDateFormat formatBuilder = new SimpleDateFormat("yyyy-M-d  HH:mm");
                        String timestamp = formatBuilder.format(new Date(System.currentTimeMillis()));
                        ((TextView)findViewById(R.id.time_text)).setText(timestamp);
                        // A food reply builds the shared sections and forces another poll, so cook
                        // data follows on the next tick.
                        if (data.getAction().equals("food")) {
                            KdsJDUtils.buildSections(data.getFoods());
                            refreshCount = REFRESH_LIMIT;
                        }

                        // A cook reply is kept in kdsData and split into the shared KdsJDUtils
                        // lists in the way each screen type displays them.
                        if (data.getAction().equals("cook")) {
                            kdsData = data;
                            switch (screenType) {
                                case "all": {
                                    KdsJDUtils.partitionByState(data.getFoods(), Dish.Status.LEFT);
                                    foodAdapter.notifyDataSetChanged();
                                    break;
                                }
                                case "pre": {
                                    KdsJDUtils.buildDisplayList(kdsData.getFoods(), null, unionTimeout, false);
                                    dishAdapter.setNewData(KdsJDUtils.visibleDishes);
                                    break;
                                }
                                case "desk": {
                                    // Desk: dishes are merged by desk with RIGHT, and the table is
                                    // rebuilt for the selected dish name. Once forwarded dishes
                                    // exist, the forward switch appears with their count.
                                    KdsJDUtils.mergeByDesk(data.getFoods(), Dish.Status.RIGHT);
                                    refreshDeskTable(KdsJDUtils.selectedDishName);
                                    if (KdsJDUtils.forwardedDishes.size() > 0) {
                                        if (!allListMode)
                                            dishAdapter.setNewData(KdsJDUtils.forwardedDishes);
                                        ((TextView) findViewById(R.id.switch_right_text_num)).setText("" + KdsJDUtils.forwardedDishes.size());
                                        setSwitchVisible(true);
                                    }
                                    break;
                                }
                                case "food": {
                                    KdsJDUtils.mergeByDesk(data.getFoods(), Dish.Status.LEFT);
                                    refreshGrids();
                                    break;
                                }
                                case "sushi": {
                                    // Sushi passes sections and a fixed 3 where pre passes null
                                    // and unionTimeout, so the right grid is refilled too.
                                    KdsJDUtils.buildDisplayList(kdsData.getFoods(), sections, 3, true);
                                    dishAdapter.setNewData(KdsJDUtils.visibleDishes);
                                    sectionAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Toasty.error(KdsJDDeskFoodsActivity.this, e.getMessage()).show();
                    }

                    @Override
                    public void onSubscribe(@NonNull Disposable d) {
                        refreshDisposable = d;
                    }
                });

        // Clears SEND marks left on pendingDishes, a static KdsJDUtils list that is not tied to
        // this activity.
        resetSendingState();

        // Manual refresh clears SEND marks and forces a poll on the next tick.
        findViewById(R.id.title_img_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetSendingState();

                refreshCount = REFRESH_LIMIT;
                bar.setVisibility(View.INVISIBLE);
                ((TextView) findViewById(R.id.progress_text)).setText("刷新中");
            }
        });

        // All three switch views share one toggle. They start hidden and are shown by the desk
        // cook reply once forwarded dishes exist.
        findViewById(R.id.switch_right).setOnClickListener(switchListener);
        findViewById(R.id.switch_right_text).setOnClickListener(switchListener);
        findViewById(R.id.switch_right_text_num).setOnClickListener(switchListener);
        setSwitchVisible(false);
    }

    // 无论成功失败都要还原当前发送状态
    public final void resetSendingState() {
        for (Dish d : KdsJDUtils.pendingDishes) {
            if (d.getState() == Dish.Status.SEND) {
                d.setState(Dish.Status.LEFT);
            }
        }
        // Also forces a poll on the next unlocked tick, so the screen reloads its state from the
        // server.
        refreshCount = REFRESH_LIMIT;
    }

    public final void setSwitchVisible(boolean b) {
        if (b) {
            findViewById(R.id.switch_right).setVisibility(View.VISIBLE);
            findViewById(R.id.switch_right_text).setVisibility(View.VISIBLE);
            findViewById(R.id.switch_right_text_num).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.switch_right).setVisibility(View.INVISIBLE);
            findViewById(R.id.switch_right_text).setVisibility(View.INVISIBLE);
            findViewById(R.id.switch_right_text_num).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Deletes each dish marked in the desk table with the given reason, one call per dish. Each
     * callback clears SEND marks and shows a toast, and a success also forces a poll.
     */
    public final void refundDishes(String reason) {
        collectSendingDishes();

        // 对所有选中项发起请求
        for (final Dish data : selectedDishes) {
            mClient.deleteDish(data, reason, new ResultCallback() {
                @Override
                public void onSuccess(Object object) {
                    resetSendingState();
                    Toasty.success(KdsJDDeskFoodsActivity.this, "[" + data.getDesk() + "]  " + data.getName() + " x " + data.getQtyUnit() + " 已退单！", 0, true)
                            .show();
                    refreshCount = REFRESH_LIMIT;
                }

                @Override
                public void error(Object object) {
                    resetSendingState();
                    Toasty.success(KdsJDDeskFoodsActivity.this, "退单失败！" + object, 0, true)
                            .show();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // dishMgr's state is saved and both Rx subscriptions are disposed, so polling stops once
        // the activity is gone.
        super.onDestroy();
        // 保存状态
        dishMgr.saveState();

        if (refreshDisposable != null)
            refreshDisposable.dispose();
        if (requestDisposable != null)
            requestDisposable.dispose();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Hides the system UI again each time the screen returns to the foreground.
        KdsCenter.hideSystemUi(this);
    }

    /**
     * Sends a share request for each dish, paired with its reply as in updateDishStatus, and
     * collects name x quantity for each success. The collected text appears in one toast when the
     * batch ends, with a success or failure note, and SEND marks are cleared.
     */
    public final void shareDishes(ArrayList<Dish> list, int share) {
        final StringBuffer buffer = new StringBuffer();
        KdsRestClient.ApiInterface client = KdsRestClient.getApi();
        Observable.fromIterable(list)
                .observeOn(Schedulers.io())
                .subscribeOn(AndroidSchedulers.mainThread())
                .flatMap(new Function<Dish, ObservableSource<KdsData>>() {
                    @Override
                    public ObservableSource<KdsData> apply(final Dish data) throws Exception {
                        selectedDish = data;
                        return client.kdsApi(buildShareParams(data.getId(), data.getQty(), share));
                    }
                }, (dish, reply) -> new Pair<>(dish, reply))
                .map(new Function<Pair<Dish, KdsData>, Dish>() {
                    @Override
                    public Dish apply(Pair<Dish, KdsData> reply) throws Exception {
                        // each reply goes with the dish it was asked for
                        Dish selectedDish = reply.first;
                        KdsData kdsData = reply.second;
                        if (kdsData.getStatus() == 1 && selectedDish != null) {
                            buffer.append(selectedDish.getName()).append("x")
                                    .append(selectedDish.getQtyUnit()).append("，");
                        }
                        return selectedDish;
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Dish>() {
                    @Override
                    public void onNext(Dish data) {
                    }
                    @Override
                    public void onComplete() {
                        requestDisposable = null;
                        buffer.append("\n已共享！");
                        Toasty.info(KdsJDDeskFoodsActivity.this, buffer.toString()).show();
                        resetSendingState();
                    }
                    @Override
                    public void onError(Throwable e) {
                        Sentry.captureException(e);
                        requestDisposable = null;
                        buffer.append("\n共享失败！").append(e.getMessage());
                        Toasty.info(KdsJDDeskFoodsActivity.this, buffer.toString()).show();
                        resetSendingState();
                    }
                    @Override
                    public void onSubscribe(Disposable d) {
                        requestDisposable = d;
                    }
                });
    }

    /**
     * Regroups sections by cateName and notifies both adapters; sectionAdapter is null on screens
     * that never built a section grid.
     */
    public void refreshGrids() {
        KdsJDUtils.groupByCate(sections, cateName);
        if (sectionAdapter != null)
            sectionAdapter.notifyDataSetChanged();
        dishAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the desk table from pendingDishes. Columns 1 to 9 each take one desk, titled with
     * its label, a space and six characters of the first placed dish's time string starting at
     * index 10. Rows 0 to 15 hold that desk's dishes. Only dishes whose cate contains cate are
     * placed, or all dishes when cate is empty. Desks beyond the ninth column get no cell.
     */
    public void refreshDeskTable(String cate) {
        for (int i = 1; i < deskTitles.length; ++i) {
            deskTitles[i] = "";
            for (int j = 0; j < 16; j++) {
                deskGrid[i][j] = null;
            }
        }
        for (Dish data : KdsJDUtils.pendingDishes) {
            final String desk;
            if (data.getDeskid().equals("")) {
                desk = data.getDesk();
            } else {
                // When this device's name contains the desk name and the desk name contains 铁板,
                // the desk name is left out and only (deskid) is shown.
                if (deviceName.contains(data.getDesk()) && data.getDesk().contains("铁板")) {
                    desk = "(" + data.getDeskid() + ")";
                } else {
                    desk = data.getDesk() + "(" + data.getDeskid() + ")";
                }
            }

            if (cate.equals("")|| data.getCate().contains(cate)) {
                // Sort mode: the row is the slot of the dish name in sortKeys, and a name without
                // a slot is not shown. DONE dishes are placed as well.
                if (!sortKeys[16].equals("0")) {
                    int i = KdsCenter.indexOfObject(data.getName(), sortKeys);
                    if (i == -1)
                        continue;

                    // 找到有相同台号的，依次填入
                    int j = 1;
                    for (; j < 10; j++) {
                        // Columns are matched on the label followed by a space, so a title for
                        // "A10" does not match desk "A1".
                        if (deskTitles[j].startsWith(desk + " ")) {
                            deskGrid[j][i] = data;
                            break;
                        } else if (deskTitles[j].equals("")) { // 没有，新起一列
                            deskTitles[j] = desk + " " + data.getTime().substring(10, 16);
                            deskGrid[j][i] = data;
                            break;
                        }
                    }
                } else {
                    // Normal mode skips DONE dishes and fills the first free row at or after the
                    // category's start row, or from row 0 when filtering by one category. For
                    // example, a start row of 4 with rows 4 and 5 taken lands in row 6. If rows up
                    // to 15 are full, the dish is not placed.
                    if (data.getState() != Dish.Status.DONE) {
                        int i = 0;
                        if (cate.equals("")) {
                            i = KdsJDUtils.categorySortKey(data.getCate());
                        }
                        // 找到有相同台号的，依次填入
                        int j = 1;
                        for (; j < 10; j++) {
                            if (deskTitles[j].startsWith(desk + " ")) {
                                for (; i < 16; i++) {
                                    if (deskGrid[j][i] == null) {
                                        deskGrid[j][i] = data;
                                        break;
                                    }
                                }
                                break;
                            } else if (deskTitles[j].equals("")) { // 没有，新起一列
                                deskTitles[j] = desk + " " + data.getTime().substring(10, 16);
                                deskGrid[j][i] = data;
                                break;
                            }
                        }
                    }
                }
            }
        }
        deskTable.getTableData().setTitleNames(deskTitles);
        deskTable.notifyDataChanged();
    }

    /**
     * Sets locked to whether any pending dish is marked SEND, so a selection in progress pauses
     * polling. On pre and sushi it returns false and leaves locked to the lock button.
     */
    public final boolean hasSendingDish() {
        if (screenType.equals("pre") || screenType.equals("sushi")){
            return false;
        } else {
            for (Dish dish : KdsJDUtils.pendingDishes) {
                if (dish.getState() == Dish.Status.SEND) {
                    locked = true;
                    return true;
                }
            }
        }
        locked = false;
        return false;
    }

    // 收集大台号表格中已选中的菜品，并从表格中移除
    public final List<Dish> collectSendingDishes() {
        // Scans columns 1 to 9 and rows 0 to 15, and a grouped cell adds its union items. The
        // returned list is the shared selectedDishes, so callers may use either.
        selectedDishes.clear();
        for (int i = 1; i < 10; i++) {
            for (int j = 0; j < 16; j++) {
                Dish dish = deskGrid[i][j];
                if (dish != null && dish.getState() == Dish.Status.SEND) {
                    if (deskGrid[i][j].getUnionItemSize() > 0) {
                        selectedDishes.addAll(deskGrid[i][j].getUnions());
                    } else {
                        selectedDishes.add(deskGrid[i][j]);
                    }
                    deskGrid[i][j] = null;
                }
            }
        }
        return selectedDishes;
    }

    /**
     * Signed cook request. dept is the comma-terminated category list, desk is sent only on the
     * desk screen, and custom carries the screen type. As elsewhere, msg_sign has to come last.
     */
    public final Map<String, String> buildCookParams(String dept, String desk) {
        long stamp = System.currentTimeMillis();
        HashMap<String, String> params = new HashMap<>();
        params.put("signtype", "sha1");
        params.put("nonce", String.valueOf(stamp));
        params.put("action", "cook");
        params.put("dept", dept);
        if (screenType.equals("desk")) {
            params.put("desk", desk);
        }
        params.put("custom", screenType);
        String sign = KdsRestClient.sign(params, KdsRestClient.secretKey);
        params.put("msg_sign", sign);
        return params;
    }

    /**
     * Opens the number pad at a fixed corner for the dishes marked in the desk table, so
     * NumButtonClick can finish part of them. With none marked it only shows a hint. Collecting
     * the dishes also removes them from the table grid.
     */
    private class PartialQtyClickListener implements View.OnClickListener {
        Activity context;
        KdsRestClient.ApiInterface client;
        public PartialQtyClickListener(Activity activity, KdsRestClient.ApiInterface client) {
            this.context = activity;
            this.client = client;
        }
        @Override
        public void onClick(View v) {
            // 在数量框中选择部分数量，如果没有选中菜品，不予响应
            collectSendingDishes();
            if (selectedDishes.size() == 0) {
                Toasty.success(context, "请先选中菜品！", 0, true)
                        .show();
                return;
            }
            helper = new ConstraintBuilder(historyLayout);
            ConstraintBuilder.ConstraintChain chain = helper.startChain();
            // Pinned 8 px from the top and the start rather than next to a cell.
            chain.setTopMargin(R.id.layout_num, 8);
            chain.setStartMargin(R.id.layout_num, 8);
            chain.apply();
            numLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cells for the right list and the all screen. bindDishItem fills the common parts, then each
     * screen type adjusts the desk label, the finish button and the background. On the all screen
     * a DONE dish keeps only the common binding, and SEND shows light blue.
     */
    public class DishAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {
        public DishAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder holder, Dish item) {
            // Defaults are set first because RecyclerView reuses holders across items.
            holder.setGone(R.id.jd_item_finishTv, true);
            holder.setGone(R.id.jd_item_dishStateTv, false);
            KdsUtils.bindDishItem(KdsJDDeskFoodsActivity.this, dishMgr, holder, item, 0);
            holder.addOnClickListener(R.id.jd_item_finishTv);
            holder.setText(R.id.jd_item_timeTv, item.getOrderDuration() + "分钟");
            if (screenType.equals("desk")) {
                String deskname = item.getDesk();
                if (!item.getDeskid().equals("")) {
                    deskname = deskname + "(" + item.getDeskid() + ")";
                }
                holder.setText(R.id.jd_item_desknameTv, deskname);
            } else if (screenType.equals("sushi")) {
                holder.setText(R.id.jd_item_desknameTv, "");
                holder.setText(R.id.jd_item_finishTv, item.getQtyStr());
                holder.setBackgroundRes(R.id.jd_itemly, R.color.light_gray);
                holder.setText(R.id.jd_item_timeTv, "");
                holder.setGone(R.id.jd_item_dishCountTv, false);
                holder.setGone(R.id.jd_item_dishStateTv, false);
            } else if (screenType.equals("all")) {
                if (item.getState() == Dish.Status.DONE)
                    return ;
                holder.setText(R.id.jd_item_finishTv, "出品");
                if (item.getState() == Dish.Status.SEND) {
                    holder.setBackgroundRes(R.id.jd_itemly, R.color.light_blue);
                } else {
                    holder.setBackgroundRes(R.id.jd_itemly, R.color.light_gray);
                }
            }
        }
    }

    /**
     * One card per desk group, with a nested list of its members ordered by id; tapping a member
     * that is not yet DONE opens the item popup. The time text is capped at 99 minutes, while the
     * red check uses the real duration.
     */
    public class DeskAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {
        public DeskAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder holder, Dish d) {
           RecyclerView recycler = (RecyclerView)holder.getView(R.id.recycler_view_deskitem);
            // A new layout manager and adapter are made on every bind because each card shows a
            // different member list.
            recycler.setLayoutManager(new LinearLayoutManager(mContext));
            BaseQuickAdapter clientsAdapter = new DeskDishAdapter(R.layout.kd_bill_deskitem_tairyo, d.getUnionsOrderById());
            clientsAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    Dish data = d.getUnionsOrderById().get(position);
                    if (data.getState() != Dish.Status.DONE) {
                        focusDish = data;
                        showItemPopup(view, data);
                    }
                }
            });
            recycler.setAdapter(clientsAdapter);

            holder.addOnClickListener(R.id.jd_item_desknameTv);
            holder.addOnClickListener(R.id.jd_item_all_doneTv);

            if (screenType.equals("sushi")) {
                holder.setText(R.id.jd_item_all_doneTv, "出品");
                holder.setGone(R.id.jd_item_doneTv, false);
            }

            String deskname = "";
            if (!d.getDeskid().equals("")) {
                deskname = d.getDesk() + " (" + d.getDeskid() + ")";
            } else {
                deskname = d.getDesk();
            }
            holder.setText(R.id.jd_item_desknameTv, deskname);
            int min = d.getOrderDuration();
            if (min > 99)
                min = 99;
            String dt = min + "分钟";
            holder.setText(R.id.jd_item_timeTv, dt);
            if (d.getOrderDuration() >= redTimeout) {
                holder.setBackgroundRes(R.id.jd_item_desknameTv, R.color.colorAccent);
                holder.setBackgroundRes(R.id.jd_item_all_doneTv, R.color.colorAccent);
                holder.setBackgroundRes(R.id.jd_item_doneTv, R.color.colorAccent);
            } else {
                holder.setBackgroundRes(R.id.jd_item_desknameTv, R.color.custom_tairyo_ground);
                holder.setBackgroundRes(R.id.jd_item_all_doneTv, R.color.custom_tairyo_ground);
                holder.setBackgroundRes(R.id.jd_item_doneTv, R.color.custom_tairyo_ground);
            }
            // Each fs label picks its own colour, with green as the fallback; the last label also
            // tints the time text.
            String state = d.getFsStr();
            holder.setText(R.id.jd_item_dishStateTv, state);
            int color = R.color.green;
            if (state.equals("即")) {
                color = R.color.green;
            } else if  (state.equals("叫")) {
                color = R.color.blue;
            } else if  (state.equals("预")) {
                color = R.color.colorPrimary;
            } else if  (state.equals("加")) {
                color = R.color.orange;
            } else if  (state.equals("急")) {
                color = R.color.red;
            } else if  (state.equals("起")) {
                color = R.color.brown_light;
            } else if  (state.equals("退")) {
                color = R.color.light_purple;
                holder.setTextColor(R.id.jd_item_timeTv, KdsJDDeskFoodsActivity.this.getResources().getColor(R.color.light_purple));
            }
            holder.setTextColor(R.id.jd_item_dishStateTv, KdsJDDeskFoodsActivity.this.getResources().getColor(color));
            holder.setText(R.id.jd_item_peopleTv, d.getPerson() + "人");
        }
    }

    /**
     * Rows of the item popup over selectedDishes; each row's finish button sends that row alone.
     */
    public class ItemAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {
        public ItemAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder holder, Dish item) {
            holder.addOnClickListener(R.id.jd_item_finishTv);
            bindDishHolder(holder, item);
        }
    }

    /**
     * Each dish cell embeds a four-span vertical grid of its union items ordered by id. Tapping a
     * seat toggles it between LEFT and SEND for the done-list button.
     */
    public class SectionQuickAdapter extends BaseSectionQuickAdapter<FoodSection, BaseViewHolder> {

        public SectionQuickAdapter(int layoutResId, int sectionHeadResId, List<FoodSection> data) {
            super(layoutResId, sectionHeadResId, data);
        }

        @Override
        public void convert(@NonNull final BaseViewHolder holder, FoodSection item) {
            final Dish dish = item.getDish();
            KdsJDUtils.bindDishItem(KdsJDDeskFoodsActivity.this, holder, dish);

            final List<Dish> unions = dish.getUnionsOrderById();
            RecyclerView recycler = (RecyclerView)holder.getView(R.id.recycler_view_kouw);

            // The count badge is drawn white on dark grey, both as opaque ARGB values.
            holder.setTextColor(R.id.jd_item_dishCountTv, 0xFFFFFFFF);
            holder.setBackgroundColor(R.id.jd_item_dishCountTv, 0xFF444444);

            GridLayoutManager layoutManager = new GridLayoutManager(mContext, 4, 1, false);
            recycler.setLayoutManager(layoutManager);

            final SeatAdapter rightAdapter = new SeatAdapter(R.layout.kd_kouw_item_group, unions);
            rightAdapter.setOnItemClickListener(
                    new BaseQuickAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                            final Dish data = unions.get(position);
                            if (data != null) {
                                // 点击切换选中状态
                                if (data.getState() == Dish.Status.SEND) {
                                    data.setState(Dish.Status.LEFT);
                                } else if (data.getState() == Dish.Status.LEFT) {
                                    data.setState(Dish.Status.SEND);
                                }
                                rightAdapter.notifyDataSetChanged();
                            }
                        }
                    });

            recycler.setAdapter(rightAdapter);
        }

        @Override
        public void convertHead(BaseViewHolder holder, FoodSection item) {
            holder.setText(R.id.kd_head_text, item.header);
        }
    }

    /**
     * Rows of the union popup. The name gains bz, kw and qty2 when those are set, with a qty2 of
     * "0" counted as unset, and the check box shows the quantity with its unit.
     */
    public class DeskItemAdapter extends BaseQuickAdapter<DishCheck, BaseViewHolder> {
        public DeskItemAdapter(int layoutResId, @Nullable List<DishCheck> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder holder, DishCheck check) {
            Dish d = check.getDish();
            String name = d.getName();
            if (!d.getBz().equals("")) {
                name = name + "," + d.getBz();
            }
            if (!d.getKw().equals("")) {
                name = name + "," + d.getKw();
            }
            if (!d.getQty2().equals("")&& !d.getQty2().equals("0")) {
                name = name + "   (" + d.getQty2() + " 条"+")";
            }
            holder.setText(R.id.jd_item_dishNameTv, name);
            holder.setText(R.id.jd_item_dishStateTv, d.getFsStr());
            holder.setText(R.id.jd_item_check, d.getQtyUnit());
            holder.setChecked(R.id.jd_item_check, check.isChecked());
            holder.addOnClickListener(R.id.jd_item_check);
        }
    }

    /**
     * Shows only each dish's quantity text.
     */
    public static class UnionItemCountAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {
        public UnionItemCountAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder holder, Dish item) {
            String text = item.getQtyStr();
            holder.setText(R.id.jd_item_NameTv, text);
        }
    }

    /**
     * Member rows on desk cards build the name the same way as the union popup. Lines no longer
     * LEFT are struck through in silver with no fs label. LEFT lines are coloured by fs: 9, 1 and
     * 4 each get their own colour and any other fs gets dark blue.
     */
    public class DeskDishAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {
        public DeskDishAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }
        @Override
        public void convert(BaseViewHolder holder, Dish d) {
            String name = d.getName();
            if (!d.getBz().equals("")) {
                name = name + "," + d.getBz();
            }
            if (!d.getKw().equals("")) {
                name = name + "," + d.getKw();
            }
            if (!d.getQty2().equals("")&& !d.getQty2().equals("0")) {
                name = name + "   (" + d.getQty2() + " 条"+")";
            }
            holder.setText(R.id.jd_item_dishNameTv, name);
            holder.setText(R.id.jd_item_dishCountTv, d.getQtyUnit());

            int color;
            KdsUtils.setStrikeThrough(d.getState() != Dish.Status.LEFT, holder.getView(R.id.jd_item_dishNameTv), holder.getView(R.id.jd_item_dishCountTv)); //中划线
            if (d.getState() != Dish.Status.LEFT) {
                holder.setText(R.id.jd_item_dishStateTv, "");
                color = R.color.silver;
            } else {
                holder.setText(R.id.jd_item_dishStateTv, KdsJDUtils.fsCodeLabel(d));
                if (d.getFs() == 9) {
                    color =  R.color.light_purple;
                } else if (d.getFs() == 1) {
                    color =  R.color.blue;
                } else if (d.getFs() == 4) {
                    color =  R.color.red;
                }else {
                    color =  R.color.dark_blue;
                }
            }
            holder.setTextColor(R.id.jd_item_dishStateTv, KdsJDDeskFoodsActivity.this.getResources().getColor(color));
            holder.setTextColor(R.id.jd_item_dishNameTv, KdsJDDeskFoodsActivity.this.getResources().getColor(color));
            holder.setTextColor(R.id.jd_item_dishCountTv, KdsJDDeskFoodsActivity.this.getResources().getColor(color));
        }
    }

    /**
     * Seat chips inside section cells. The quantity text is red once isOverdue holds and fs is not
     * 1, blue for fs 1 and dark grey otherwise, and a light blue background marks SEND.
     */
    public static class SeatAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {
        public SeatAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder holder, Dish item) {
            holder.setText(R.id.jd_item_NameTv, item.getQtyStr());
            holder.setText(R.id.jd_item_deskTv, KdsJDUtils.deskLabel(item));
            holder.setText(R.id.jd_item_stateTv, KdsJDUtils.fsDisplayText(item));

            if (KdsJDUtils.isOverdue(item) && item.getFs() !=1)
                holder.setTextColor(R.id.jd_item_NameTv, Color.RED);
            else if (item.getFs() == 1)
                holder.setTextColor(R.id.jd_item_NameTv, Color.BLUE);
            else
                holder.setTextColor(R.id.jd_item_NameTv, Color.DKGRAY);
            holder.setTextColor(R.id.jd_item_deskTv, Color.DKGRAY);
            holder.setTextColor(R.id.jd_item_stateTv, Color.RED);

            if (item.getState() == Dish.Status.SEND) {
                holder.setBackgroundRes(R.id.jd_item_NameTv, R.color.light_blue);
            } else {
                holder.setBackgroundRes(R.id.jd_item_NameTv, R.color.light_gray);
            }
        }
    }

    /**
     * Binds a dish with KdsJDUtils.bindDishItem and nothing else.
     */
    public class LeftAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {
        public LeftAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder holder, Dish item) {
            KdsJDUtils.bindDishItem(KdsJDDeskFoodsActivity.this, holder, item);
        }
    }
}
