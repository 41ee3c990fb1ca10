/*
 * Runs a kitchen display screen that polls a signed REST endpoint, groups pending dishes, and lets
 * staff mark them finished and print their bill text. A one-second interval set up in onCreate
 * first requests the "food" list, which becomes kdsFoods and the sectioned grid. After that it
 * requests "cook" data, which refreshDishLists folds into those groups or, for fs == 1 dishes,
 * into zuofanList. Tapping a row opens one of two popups placed beside it, and the count popup's
 * buttons call NumButtonClick, which sends one "item" request per selected dish in turn and prints
 * what succeeded. The fields are shared state: clickDisposable is non-null while that chain runs
 * and blocks popups and polling, and idleTicks couples popup visibility to the polling schedule.
 */
package com.jaltavio.kds2;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.FoodSection;
import com.jaltavio.kds2.vo.KdsData;
import com.jaltavio.util.ConstraintBuilder;
import com.jaltavio.util.KdsCenter;
import com.jaltavio.util.KdsRestClient;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.sentry.Sentry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class KdsFoodsActivity extends AppCompatActivity {
    /**
     * Holds the polling subscription made in onCreate; onDestroy disposes it to stop the interval
     * and any request in flight.
     */
    public Disposable timerDisposable = null;
    /**
     * Non-null only while a NumButtonClick chain runs; both popups refuse to open and the poll
     * filter emits nothing until onComplete or onError sets it back to null.
     */
    public Disposable clickDisposable = null;
    public String nextIp;
    public String deviceName;
    public String deptName;
    /**
     * Latest "cook" response; refreshDishLists and, for grouped rows, fillSelectedItems read its
     * dishes.
     */
    public KdsData kdsData;
    public RecyclerView historyRecycler;
    public RecyclerView itemsRecycler;
    public DishMgr dishMgr;
    /**
     * Backing list of historyAdapter: a header entry per category run followed by one entry per
     * kdsFoods group, rebuilt by buildSections.
     */
    public List<com.jaltavio.kds2.vo.FoodSection> sectionList = new ArrayList<>();
    public SectionQuickAdapter historyAdapter;
    public BaseQuickAdapter itemAdapter;
    public BaseQuickAdapter zuofanAdapter;
    /**
     * Dishes with fs == 1, shown one per row in recycler_view_right instead of being merged into
     * groups.
     */
    public ArrayList<Dish> zuofanList = new ArrayList<>();
    /**
     * Groups from the "food" response; stays null until that response arrives, and the poll uses
     * the null check to pick the food or the cook request.
     */
    public ArrayList<Dish> kdsFoods = null;
    /**
     * Backing list of itemAdapter and the input of NumButtonClick; filled by fillSelectedItems.
     */
    public ArrayList<Dish> selectedDishes = new ArrayList<>();
    /**
     * Dish whose request is currently in flight in NumButtonClick; the map step reads it to know
     * which dish a response belongs to.
     */
    public Dish selectedDish;
    /**
     * Remaining count chosen on the number popup; NumButtonClick lowers it by the qty of each dish
     * it finishes.
     */
    public float selected = 0;
    public RelativeLayout layout_items;
    public RelativeLayout layout_num;
    public SharedPreferences prefs;
    /**
     * isOverdue flags a group once one of its orders has waited at least this many minutes;
     * overwritten from preferences in onCreate.
     */
    public int redTimeout = 15;
    /**
     * Read from preferences and handed only to DishMgr.
     */
    public int yellowTimeout = 15;
    /**
     * When true, taps go through the count popup and popup rows show a finish view; when false,
     * taps only open the order list.
     */
    public boolean showPrintBtn = true;
    public ConstraintBuilder constraintBuilder;
    public EditText editFirst, editSecond;

    public int screenWidth;
    public int screenHeight;
    public ConstraintLayout rootLayout;
    public Dish clickedDish;
    /**
     * Pixel size used by showItemPopup and showNumPopup to keep a popup inside the screen.
     */
    public int popupWidth = 360;
    public int popupHeight = 300;


    /**
     * Passing the layout id here makes the base activity inflate it during super.onCreate, so
     * onCreate can call findViewById right away without setContentView.
     */
    public KdsFoodsActivity() {
        super(R.layout.activity_kds_history);
    }

    /**
     * Rebuilds the aggregated view from the latest "cook" data. The reset must come first: each
     * group's qty, memo, waiting time and union list are rebuilt from scratch, so skipping it
     * would add each refresh on top of the last.
     */
    public void refreshDishLists() {
        for (Dish food : kdsFoods) {
            food.setBz("");
            food.setQty(0.0F);
            food.setTime_start(System.currentTimeMillis());
            food.clearUnion();
        }
        // Rebuilt from scratch each refresh, unlike kdsFoods, whose group objects are reused.
        zuofanList.clear();
        for (Dish dish : kdsData.getFoods()) {
            // Finished dishes are left out of both lists and of every group's totals.
            if (dish.getState() == Dish.Status.DONE) {
                continue;
            }

            // fs == 1 dishes keep their own row; all others are added onto a matching group.
            if (dish.getFs() == 1) {
                zuofanList.add(dish);
            } else {
                mergeIntoGroup(dish);
            }
        }
        // sectionList isn't rebuilt here, so its order and headers stay as built from the last
        // "food" response.
        historyAdapter.notifyDataSetChanged();
        zuofanAdapter.notifyDataSetChanged();
    }

    /**
     * Adds a cook-data dish onto the first kdsFoods group with the same gds and state whose fs
     * isn't 1, raising the group's qty and recording the dish in its union list. Returns true on a
     * match; with no match nothing changes and false is returned.
     */
    private boolean mergeIntoGroup(Dish newDish) {
        for (Dish cook : kdsFoods) {
            if (cook.getGds().equals(newDish.getGds()) && cook.getState() == newDish.getState() && cook.getFs() != 1) {
                cook.setQty(cook.getQty() + newDish.getQty());
                cook.addUnionItem(newDish, newDish.getQty());
                try {
                    long time = parseTimeMillis(newDish.getTime(), "yyyy-MM-dd HH:mm:ss");
                    long diff = (System.currentTimeMillis() - time);
                    // Whole minutes the order has waited, so an order stamped 125 seconds ago
                    // gives 2.
                    int min = (int) (diff / 1000 / 60);
                    // The group keeps the longest wait among its orders: orders waiting 5 and then
                    // 12 minutes leave 12.
                    if (cook.getDuration() == 0 || cook.getDuration() < min) {
                        cook.setDuration(min);
                    }
                    // Each memo is appended once; a memo already contained in the group's text is
                    // skipped, including one that is only a substring of it, such as "spicy"
                    // within "extra spicy".
                    if (!newDish.getBz().equals("") && !cook.getBz().contains(newDish.getBz())) {
                        cook.addBz(newDish.getBz());
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Same match as mergeIntoGroup but with no time or memo handling; when nothing matches it
     * starts a new group copied from the dish, whose union holds the dish itself, and returns
     * false.
     */
    private boolean mergeOrAppend(Dish newDish) {
        for (Dish cook : kdsFoods) {
            if (cook.getGds().equals(newDish.getGds()) && cook.getState() == newDish.getState() && cook.getFs() != 1) {
                cook.setQty(cook.getQty() + newDish.getQty());
                cook.addUnionItem(newDish, newDish.getQty());
                return true;
            }
        }
        // no matching group yet: start a new one from this dish
        Dish newFood = new Dish(newDish);
        newFood.addUnionItem(newDish, newDish.getQty());
        kdsFoods.add(newFood);
        return false;
    }

    /**
     * Parses timeStr with the pattern and returns epoch milliseconds; a null Date maps to 0.
     */
    public static long parseTimeMillis(String timeStr, String fmt) throws ParseException {
        Date date = parseDate(timeStr, fmt);
        return date == null ? 0 : dateToMillis(date);
    }

    public static long dateToMillis(Date date) {
        return date.getTime();
    }

    /**
     * Builds a new SimpleDateFormat per call with the device's default locale and time zone, so
     * server times are read as local time; text not matching fmt throws ParseException.
     */
    public static Date parseDate(String timeStr, String fmt) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat(fmt);
        return sdf.parse(timeStr);
    }


    /**
     * Walks kdsFoods in its given order and adds a header whenever the category differs from the
     * previous dish's, so categories are grouped only if the list is already sorted: categories A,
     * A, B, A yield headers A, B and A. Because oldCate starts as "", a first dish with an empty
     * category gets no header.
     */
    public void buildSections() {
        sectionList.clear();
        String oldCate = "";
        for (Dish food : kdsFoods) {
            String gcate = food.getCate();
            if (!oldCate.equals(gcate)) {
                oldCate = gcate;
                sectionList.add(new com.jaltavio.kds2.vo.FoodSection(true, gcate));
            }
            sectionList.add(new com.jaltavio.kds2.vo.FoodSection(food));
        }
    }

    /**
     * Turns the pressed button into a count, then finishes dishes from selectedDishes one request
     * at a time until that count is used up, prints the bill text of the finished ones and
     * rebuilds the lists. A null view counts as 1, which the one-portion tap in onCreate relies
     * on; a view that is none of B1 to B12 leaves the count at 0.
     */
    public void NumButtonClick(View view) {
        selected = 0;
        if (view != null) {
            if (view.getId() == R.id.B1) selected = 1;
            else if (view.getId() == R.id.B2) selected = 2;
            else if (view.getId() == R.id.B3) selected = 3;
            else if (view.getId() == R.id.B4) selected = 4;
            else if (view.getId() == R.id.B5) selected = 5;
            else if (view.getId() == R.id.B6) selected = 6;
            else if (view.getId() == R.id.B7) selected = 7;
            else if (view.getId() == R.id.B8) selected = 8;
            else if (view.getId() == R.id.B9) selected = 9;
            else if (view.getId() == R.id.B10) selected = 10;
            else if (view.getId() == R.id.B11) selected = 11;
            else if (view.getId() == R.id.B12) selected = 12;
        } else {
            selected = 1;
        }
        // The popup closes before any request starts.
        layout_num.setVisibility(View.INVISIBLE);
        KdsRestClient.ApiInterface api = KdsRestClient.getApi();
        // Collects the bill text of every dish confirmed finished; printed once at the end,
        // whether the chain completes or fails.
        StringBuffer sb = new StringBuffer();
        Observable.fromIterable(selectedDishes)
                .observeOn(io.reactivex.schedulers.Schedulers.io()).subscribeOn(AndroidSchedulers.mainThread())
                .filter(new Predicate<Dish>() {
                    @Override
                    public boolean test(Dish rd) throws Exception {
                        // Drops dishes larger than the count as it stands when the filter runs.
                        return (rd.getQty() <= selected);
                    }
                })
                .concatMap(new Function<Dish, ObservableSource<KdsData>>() {
                    @Override
                    public ObservableSource<KdsData> apply(Dish rd) throws Exception {
                        // Checked again because concatMap maps the next dish only after the
                        // previous request has finished, when selected may already be lower.
                        // Example: count 5 with dishes of qty 2, 2 and 3 can all pass the filter,
                        // but the third sees 1 here and is skipped, so 4 portions are finished.
                        if (rd.getQty() > selected) {
                            return Observable.empty();
                        }
                        // concatMap keeps one request in flight, so the response that follows
                        // belongs to this dish.
                        selectedDish = rd;
                        return api.kdsApi(buildItemRequest(rd.getId(), rd.getQty(), 1));
                    }
                })
                .map(new Function<KdsData, Dish>() {
                    @Override
                    public Dish apply(KdsData kds) throws Exception {
                        // A status of 1 counts as success; any other status leaves the dish and
                        // the count unchanged.
                        if (kds.getStatus() == 1 && selectedDish != null) {
                            // A dish already marked DONE is not counted or printed twice.
                            if (selectedDish.getState() != Dish.Status.DONE) {
                                selected -= selectedDish.getQty();
                                selectedDish.setState(Dish.Status.DONE);
                                sb.append(selectedDish.getTextBillString(deptName));
                            }
                        }
                        return selectedDish;
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Dish>() {
                    @Override
                    public void onNext(Dish resDish) {
                    }


                    @Override
                    public void onError(Throwable throwable) {
                        // On failure the text collected so far is still printed, but the lists are
                        // not refreshed.
                        Sentry.captureException(throwable);
                        clickDisposable = null;
                        KdsCenter.printViaIntent(KdsFoodsActivity.this, sb.toString(), 0);
                    }

                    @Override
                    public void onComplete() {
                        // Clearing the handle lets popups open again and polling resume.
                        clickDisposable = null;
                        KdsCenter.printViaIntent(KdsFoodsActivity.this, sb.toString(), 0);
                        // Rebuilds both lists from kdsData without waiting for the next poll.
                        refreshDishLists();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Stored so the popups and the poll filter can see that a chain is
                        // running, and so onDestroy can cancel it.
                        clickDisposable = d;
                    }
                });
    }

    /**
     * Builds the signed parameters that set one order line to the given state; qty is sent only
     * when non-zero. msg_sign is computed over the map as filled so far, so it has to be the last
     * entry put, and anything added after it would be left out of the signature.
     */
    private Map<String, String> buildItemRequest(long id, float qty, int status) {
        long now = System.currentTimeMillis();
        Map<String, String> params = new HashMap<>();
        params.put("action", "item");
        params.put("orderid", String.valueOf(id));
        params.put("state", String.valueOf(status));
        if (qty != 0) params.put("qty", String.valueOf(qty));
        params.put("signtype", "sha1");
        // The current time in milliseconds is the nonce, so two requests built within the same
        // millisecond share one.
        params.put("nonce", String.valueOf(now));
        params.put("msg_sign", KdsRestClient.sign(params, KdsRestClient.secretKey));
        return params;
    }

    /**
     * Signed request for a department's full dish list; the poll sends it until kdsFoods is set.
     */
    private Map<String, String> buildFoodRequest(String deviceName) {
        long now = System.currentTimeMillis();
        Map<String, String> params = new HashMap<>();
        params.put("signtype", "sha1");
        params.put("nonce", String.valueOf(now));
        params.put("action", "food");
        params.put("dept", deviceName);
        params.put("msg_sign", KdsRestClient.sign(params, KdsRestClient.secretKey));
        return params;
    }

    /**
     * Signed request for current cook data; the poll sends it once kdsFoods exists, and its
     * response drives refreshDishLists.
     */
    private Map<String, String> buildCookRequest(String deviceName) {
        long now = System.currentTimeMillis();
        Map<String, String> params = new HashMap<>();
        params.put("signtype", "sha1");
        params.put("nonce", String.valueOf(now));
        params.put("action", "cook");
        params.put("dept", deviceName);
        params.put("msg_sign", KdsRestClient.sign(params, KdsRestClient.secretKey));
        return params;
    }

    /**
     * Renders sectionList: header entries show their category text, and content entries go through
     * the shared fillDishHolder renderer.
     */
    public class SectionQuickAdapter
            extends BaseSectionQuickAdapter<com.jaltavio.kds2.vo.FoodSection, BaseViewHolder> {

        public SectionQuickAdapter(int layoutResId, int sectionHeadResId, List<com.jaltavio.kds2.vo.FoodSection> data) {
            super(layoutResId, sectionHeadResId, data);
        }

        @Override
        public void convert(@NonNull BaseViewHolder helper, com.jaltavio.kds2.vo.FoodSection item) {
            fillDishHolder(helper, item.getDish());
        }

        @Override
        public void convertHead(BaseViewHolder helper, com.jaltavio.kds2.vo.FoodSection item) {
            helper.setText(R.id.kd_head_text, item.header);
        }
    }

    /**
     * Shared row renderer for grouped and fs == 1 dishes. Rows are recycled, so each branch for
     * qty above zero sets both background and text colour, while the qty 0 branch hides name,
     * count and memo instead.
     */
    private void fillDishHolder(BaseViewHolder holder, Dish dish) {
        if (dish.getFs() == 1) {
            // fs == 1 rows stand for single orders, so they are prefixed with the desk.
            String text = dish.getDesk() + "- " + dish.getName();
            holder.setText(R.id.jd_item_dishNameTv, text);
        } else {
            holder.setText(R.id.jd_item_dishNameTv, dish.getName());
        }
        holder.setText(R.id.jd_item_dishCountTv, dish.getQtyStr());
        // In this adapter library setGone(id, true) makes the view visible and false hides it.
        if (dish.getQty() > 0) {
            holder.setGone(R.id.jd_item_dishNameTv, true);
            holder.setGone(R.id.jd_item_dishCountTv, true);
            // Overdue colouring applies only to grouped rows; fs == 1 rows always get the blue
            // style.
            if (isOverdue(dish) && dish.getFs() != 1) {
                holder.setBackgroundRes(R.id.jd_item_dishNameTv, R.color.red);
                holder.setBackgroundRes(R.id.jd_item_dishCountTv, R.color.red);
                holder.setTextColor(R.id.jd_item_dishNameTv, getResources().getColor(R.color.white));
                holder.setTextColor(R.id.jd_item_dishCountTv, getResources().getColor(R.color.white));
            } else if (dish.getFs() == 1) {
                holder.setBackgroundRes(R.id.jd_item_dishNameTv, R.color.blue);
                holder.setBackgroundRes(R.id.jd_item_dishCountTv, R.color.blue);
                holder.setTextColor(R.id.jd_item_dishNameTv, getResources().getColor(R.color.dark_brown));
                holder.setTextColor(R.id.jd_item_dishCountTv, getResources().getColor(R.color.dark_brown));
            } else {
                // A background resource of 0 clears whatever a recycled row had before.
                holder.setBackgroundRes(R.id.jd_item_dishNameTv, 0);
                holder.setBackgroundRes(R.id.jd_item_dishCountTv, 0);
                holder.setTextColor(R.id.jd_item_dishNameTv, getResources().getColor(R.color.dark_blue));
                holder.setTextColor(R.id.jd_item_dishCountTv, getResources().getColor(R.color.dark_blue));
            }
            holder.setGone(R.id.jd_item_dishMemoTv, true);
            holder.setText(R.id.jd_item_dishMemoTv, dish.getBz());
        } else {
            holder.setGone(R.id.jd_item_dishMemoTv, false);

            holder.setGone(R.id.jd_item_dishNameTv, false);
            holder.setGone(R.id.jd_item_dishCountTv, false);
        }
    }

    /**
     * Rows of the item popup; each registers its finish view so taps reach the child-click
     * listener set in onCreate.
     */
    public class ItemAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {

        public ItemAdapter(int layoutId, @Nullable List<Dish> data) {
            super(layoutId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, Dish item) {
            helper.addOnClickListener(R.id.jd_item_finishTv);
            fillItemHolder(helper, item);
        }
    }

    /**
     * Shows desk, memo, the order's wait with a unit suffix, and qty2 when it is neither empty nor
     * "0"; the finish view is shown only while showPrintBtn is on.
     */
    private void fillItemHolder(BaseViewHolder holder, Dish dish) {
        holder.setText(R.id.jd_item_desknameTv, dish.getDesk());
        holder.setText(R.id.jd_item_dishNameTv, dish.getBz());
        String qtystr = dish.getOrderDuration() + "分钟";
        if (!dish.getQty2().equals("") && !dish.getQty2().equals("0")) {
            qtystr += "   (" + dish.getQty2() + " 条)";
        }
        holder.setText(R.id.jd_item_timeTv, qtystr);

        holder.setText(R.id.jd_item_dishStateTv, dish.getQtyStr());
        holder.setGone(R.id.jd_item_finishTv, showPrintBtn);
    }

    /**
     * Rows of zuofanList, drawn with the same renderer as grouped rows.
     */
    public class ZuofanAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {

        public ZuofanAdapter(int layoutId, @Nullable List<Dish> data) {
            super(layoutId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, Dish item) {
            fillDishHolder(helper, item);
        }
    }

    /**
     * With a positive timeout, the stored duration must exceed it strictly. Otherwise the dish is
     * overdue once one union order has waited at least redTimeout minutes, recomputed from its
     * time, or taken from its stored duration when the time can't be parsed. Example: redTimeout
     * 15 and an order placed 16 minutes ago give true; an empty union list gives false.
     */
    public boolean isOverdue(Dish dish) {
        if (dish.getTimeout() > 0) {
            return dish.getDuration() > dish.getTimeout();
        } else {
            for (Dish subDish : dish.getUnions()) {
                int duration = subDish.getDuration();
                try {
                    long time = parseTimeMillis(subDish.getTime(), "yyyy-MM-dd HH:mm:ss");
                    long diff = (System.currentTimeMillis() - time);
                    duration = (int) (diff / 1000 / 60);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (duration >= redTimeout) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Chooses what the popups act on. For a dish with union entries it collects every dish in the
     * latest cook data with the same gds that isn't fs == 1 or DONE, rather than using the union
     * list itself; a dish without union entries is taken alone, and kdsData is read only in the
     * first case.
     */
    public void fillSelectedItems(Dish dish) {
        selectedDishes.clear();
        if (dish.getUnionItemSize() > 0) {
            for (Dish subDish : kdsData.getFoods()) {
                if (subDish.getGds().equals(dish.getGds())
                        && subDish.getFs() != 1
                        && subDish.getState() != Dish.Status.DONE) {
                    selectedDishes.add(subDish);
                }
            }
        } else {
            selectedDishes.add(dish);
        }
    }

    /**
     * Enables buttons 1 through the whole part of qty: 3.5 enables B1 to B3, 12 or more enables
     * all twelve, and anything below 1 leaves all disabled.
     */
    public void updateNumButtons(Float qty) {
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
        // Everything is disabled first, so buttons left enabled by a larger earlier qty are
        // switched off.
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

        // fall through: enable every button from qty down to 1
        switch (qty.intValue()) {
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
            case 1:
                findViewById(R.id.B1).setEnabled(true);
        }
    }

    /**
     * Places layout_items beside the tapped view, then shows it only for a dish with qty above
     * zero while no finish chain runs. Returns whether it was shown, which the long-click
     * listeners pass on as the event being consumed.
     */
    public boolean showItemPopup(View view, Dish dish) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        constraintBuilder = new ConstraintBuilder(rootLayout);
        ConstraintBuilder.ConstraintChain chain = constraintBuilder.startChain();
        // Clamps vertically: with screenHeight 800, popupHeight 300 and the view at y 600, 900
        // overflows, so the top margin becomes 500.
        if (location[1] + popupHeight > screenHeight) {
            chain.setTopMargin(R.id.layout_items, screenHeight - popupHeight);
        } else {
            chain.setTopMargin(R.id.layout_items, location[1]);
        }
        // Goes to the right of the view, or to its left when the right side would run past the
        // screen width.
        if (location[0] + view.getWidth() + popupWidth > screenWidth) {
            chain.setStartMargin(R.id.layout_items, location[0] - popupWidth);
        } else {
            chain.setStartMargin(R.id.layout_items, location[0] + view.getWidth());
        }
        chain.apply();

        if (dish.getQty() > 0 && clickDisposable == null) {
            // The other popup is hidden so only one is open at a time.
            layout_num.setVisibility(View.INVISIBLE);
            layout_items.setVisibility(View.VISIBLE);
            TextView ttv = findViewById(R.id.title_items);
            ttv.setText(dish.getName());
            fillSelectedItems(dish);
            itemAdapter.notifyDataSetChanged();
            return true;
        } else {
            layout_items.setVisibility(View.INVISIBLE);
            return false;
        }
    }

    /**
     * Same placement as showItemPopup, but 10 pixels closer to the view on its right side. When
     * shown, it enables the count buttons up to the dish's qty and fills selectedDishes for
     * NumButtonClick.
     */
    public void showNumPopup(View view, Dish dish) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        constraintBuilder = new ConstraintBuilder(rootLayout);
        ConstraintBuilder.ConstraintChain chain = constraintBuilder.startChain();
        if (location[1] + popupHeight > screenHeight) {
            chain.setTopMargin(R.id.layout_num, screenHeight - popupHeight);
        } else {
            chain.setTopMargin(R.id.layout_num, location[1]);
        }
        if (location[0] + view.getWidth() + popupWidth > screenWidth) {
            chain.setStartMargin(R.id.layout_num, location[0] - popupWidth);
        } else {
            chain.setStartMargin(R.id.layout_num, location[0] + view.getWidth() - 10);
        }
        chain.apply();

        if (dish.getQty() > 0 && clickDisposable == null) {
            updateNumButtons(dish.getQty());
            layout_num.setVisibility(View.VISIBLE);
            layout_items.setVisibility(View.INVISIBLE);
            fillSelectedItems(dish);
        } else {
            layout_num.setVisibility(View.INVISIBLE);
            layout_items.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shared by the poll filter and its onNext: counts seconds while a popup is open and delays
     * the next poll.
     */
    public int idleTicks = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the layout inflated there uses it.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        rootLayout = findViewById(R.id.cl_history);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        nextIp = prefs.getString("next_ip", "192.168.0.123");
        deviceName = prefs.getString("device_name", "");
        deptName = KdsCenter.readPrintTemplateByStyle(this, "");
        // Timeouts are stored as strings; a value that isn't an integer makes Integer.valueOf
        // throw here.
        redTimeout = Integer.valueOf(prefs.getString("timeout_red", "15"));
        yellowTimeout = Integer.valueOf(prefs.getString("timeout_yellow", "10"));
        showPrintBtn = prefs.getBoolean("done_print", false);

        screenWidth = this.getResources().getDisplayMetrics().widthPixels;
        screenHeight = this.getResources().getDisplayMetrics().heightPixels;

        TextView tv = findViewById(R.id.title_text);
        tv.setText("档口：" + deviceName);

        dishMgr = new DishMgr(redTimeout, yellowTimeout);

        KdsRestClient.ApiInterface api = KdsRestClient.getApi();

        findViewById(R.id.layout_toolbar).setVisibility(View.INVISIBLE);

        historyRecycler = findViewById(R.id.recycler_view_history);
        // A horizontal grid with 13 rows: items fill each column top to bottom, and further
        // columns scroll sideways.
        historyRecycler.setLayoutManager(new GridLayoutManager(this,
                13, GridLayoutManager.HORIZONTAL, false));
        historyRecycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL));


        historyAdapter = new SectionQuickAdapter(R.layout.kd_food_item, R.layout.kd_food_head, sectionList);
        historyAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Header entries ignore taps.
                if (sectionList.get(position).isHeader) return;
                Dish clickDish = sectionList.get(position).getDish();
                clickedDish = clickDish;
                // Without the print flow a tap only lists the orders. With it, a group of exactly
                // one portion is finished at once, since NumButtonClick(null) uses a count of 1,
                // and larger groups open the count popup.
                if(!showPrintBtn) {
                    showItemPopup(view, clickDish);
                } else {
                    if(clickDish.getQty() == 1) {
                        fillSelectedItems(clickDish);
                        NumButtonClick(null);
                    } else {
                        showNumPopup(view, clickDish);
                    }
                }
            }
        });
        historyAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                if (sectionList.get(position).isHeader) return false;
                Dish clickDish = sectionList.get(position).getDish();
                clickedDish = clickDish;
                boolean result = showItemPopup(view, clickDish);
                return result;
            }
        });
        historyRecycler.setAdapter(historyAdapter);
        // Any touch on the grid closes both popups; returning false lets scrolling and item clicks
        // go on.
        historyRecycler.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                MotionEvent event = MotionEvent.obtain(motionEvent);
                layout_num.setVisibility(View.INVISIBLE);
                layout_items.setVisibility(View.INVISIBLE);
                return false;
            }
        });

        itemsRecycler = findViewById(R.id.recycler_view_items);
        itemsRecycler.setLayoutManager(new GridLayoutManager(this,
                1, GridLayoutManager.VERTICAL, false));
        itemsRecycler.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        itemAdapter = new ItemAdapter(R.layout.kd_cook_item, selectedDishes);
        // A popup row's finish view finishes that dish with its full qty; on status 1 its bill
        // text is printed and the row is removed from the popup.
        itemAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                StringBuffer sb = new StringBuffer();
                Dish dish = selectedDishes.get(position);
                api.kdsApi(buildItemRequest(dish.getId(), dish.getQty(), 1))
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<KdsData>() {
                            @Override
                            public void accept(KdsData resDish) throws Exception {
                                if (resDish.getStatus() != 1) return;
                                sb.append(dish.getTextBillString(deptName));
                                KdsCenter.printViaIntent(
                                        KdsFoodsActivity.this, sb.toString(), 0);

                                selectedDishes.remove(dish);
                                itemAdapter.notifyDataSetChanged();
                                return;
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                Sentry.captureException(throwable);
                            }
                        });
            }
        });
        itemsRecycler.setAdapter(itemAdapter);
        layout_items = findViewById(R.id.layout_items);
        layout_num = findViewById(R.id.layout_num);
        layout_items.setVisibility(View.INVISIBLE);
        layout_num.setVisibility(View.INVISIBLE);
        findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        RecyclerView zuofanView = findViewById(R.id.recycler_view_right);
        zuofanView.setLayoutManager(new GridLayoutManager(this,
                1, GridLayoutManager.VERTICAL, false));
        zuofanView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        zuofanAdapter = new ZuofanAdapter(R.layout.kd_food_item, zuofanList);
        zuofanAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            // Unlike the grid, this list has no one-portion shortcut: the count popup opens
            // whenever showPrintBtn is on.
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                Dish clickDish = zuofanList.get(position);
                clickedDish = clickDish;
                if (showPrintBtn) {
                    showNumPopup(view, clickDish);
                } else {
                    showItemPopup(view, clickDish);
                }
            }
        });
        zuofanAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                Dish clickDish = zuofanList.get(position);
                clickedDish = clickDish;
                boolean result = showItemPopup(view, clickDish);
                return result;
            }
        });
        zuofanView.setAdapter(zuofanAdapter);
        zuofanView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                MotionEvent event = MotionEvent.obtain(motionEvent);
                layout_num.setVisibility(View.INVISIBLE);
                layout_items.setVisibility(View.INVISIBLE);
                return false;
            }
        });

        TextView time = findViewById(R.id.time_text);
        // Shown until the first poll response replaces it with the clock.
        String timeStr = KdsCenter.packageName + "\n" + KdsCenter.appVersion;
        time.setText(timeStr);

        // Poll the server every 8 seconds while no popup is open; open popups are closed after 15 seconds
        Observable.interval(0, 1, TimeUnit.SECONDS).subscribeOn(io.reactivex.schedulers.Schedulers.io()).filter(new Predicate<Long>() {
            @Override
            public boolean test(Long count) throws Exception {
                // Runs on the io scheduler once a second; showPopup is true while neither popup is
                // visible. While one is open idleTicks counts up, and at 15 both popups are closed
                // on the UI thread and polling is allowed again.
                boolean showPopup = (layout_items.getVisibility() != View.VISIBLE && layout_num.getVisibility() != View.VISIBLE);
                if (showPopup) {
                    if(idleTicks>3) idleTicks = 0;
                } else {
                    if(++idleTicks >= 15) {
                        idleTicks = 0;
                        showPopup = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                layout_num.setVisibility(View.INVISIBLE);
                                layout_items.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                }
                // Emits only on counts divisible by 8, with no popup and no finish chain, and not
                // before count reaches idleTicks*10. Example: if idleTicks stays 1, counts 0 and 8
                // are below 10, so the next request goes out at 16.
                return (count >= idleTicks*10 && showPopup && clickDisposable==null && (count % 8) == 0);
            }
        }).flatMap(new Function<Long, ObservableSource<KdsData>>() {
            @Override
            public ObservableSource<KdsData> apply(Long aLong) {
                // The very first emission sets idleTicks to 1; onNext sets it back to 0 when the
                // response arrives.
                if(aLong == 0) idleTicks = 1;
                // The food list is requested until it has arrived once, and cook data after that.
                if (kdsFoods == null) {
                    return api.kdsApi(buildFoodRequest(deviceName));
                } else {
                    return api.kdsApi(buildCookRequest(deviceName));
                }
            }
        }).retry().observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<KdsData>() {

            @Override
            public void onError(Throwable throwable) {
                Sentry.captureException(throwable);
            }

            @Override
            public void onComplete() {
                ;
            }

            @Override
            public void onNext(KdsData data) {
                idleTicks = 0;

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d  HH:mm");
                String timeStr = sdf.format(new Date(System.currentTimeMillis()));
                TextView time = findViewById(R.id.time_text);
                time.setText(timeStr);
                // The response's action decides which state it updates.
                if (data.getAction().equals("food")) {
                    // A food response replaces the groups and rebuilds the sections; setNewData
                    // hands the rebuilt sectionList to the adapter.
                    kdsFoods =  data.getFoods();
                    buildSections();
                    historyAdapter.setNewData(sectionList);
                    historyAdapter.notifyDataSetChanged();
                } else if (data.getAction().equals("cook")) {
                    // Cook data is only requested once kdsFoods is set, so refreshDishLists can
                    // iterate the groups.
                    kdsData = data;
                    refreshDishLists();
                }
            }

            @Override
            public void onSubscribe(Disposable d) {
                timerDisposable = d;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplied on every resume.
        KdsCenter.hideSystemUi(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing stops the polling and any finish chain in flight, so their callbacks no longer
        // reach the destroyed views.
        if (timerDisposable != null) {
            timerDisposable.dispose();
        }
        if (clickDisposable != null) {
            clickDisposable.dispose();
        }
    }

    /**
     * Another list adapter that draws dishes with fillDishHolder.
     */
    public class LeftAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {

        public LeftAdapter(int layoutId, @Nullable List<Dish> data) {
            super(layoutId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, Dish item) {
            fillDishHolder(helper, item);
        }
    }
}
