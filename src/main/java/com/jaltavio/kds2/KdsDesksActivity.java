/*
 * Drives a kitchen display that polls a REST API and shows unfinished dishes as counts grouped by
 * gds and state, with dishes whose fs is 1 listed separately on the right. The first poll asks for
 * action "food", and its reply seeds groupedDishes. Later polls ask for "cook"; that reply is
 * stored in data and merged into those groups by refreshDishLists. Tapping a group opens a number
 * pane that finishes items in turn through NumButtonClick, and long-pressing opens a per-item list
 * with its own finish button. Both paths send action "item" with state 1 and print a bill for each
 * item the server accepts. numDisposable, set while a batch finish runs, blocks popups and
 * polling; refreshTicks holds polling back while a popup is open.
 */
package com.jaltavio.kds2;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.KdsData;
import com.jaltavio.util.ConstraintBuilder;
import com.jaltavio.util.KdsCenter;
import com.jaltavio.util.KdsRestClient;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import io.reactivex.disposables.Disposable;
import io.sentry.Sentry;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observer;
import io.reactivex.Observable;

/**
 * All lists, popups and the poll loop share this activity's fields, and every view change happens
 * on the main thread.
 */
public class KdsDesksActivity extends AppCompatActivity {
    /**
     * Latest "cook" reply; null until the first one arrives, and group clicks open no popup until
     * then.
     */
    public KdsData data;
    public Dish clickedDish;
    /**
     * Dish whose item request is in flight in NumButtonClick, so the map step can tell which dish
     * a reply belongs to.
     */
    public Dish currentDish;
    /**
     * Items whose fs is 1, rebuilt on every refresh and backing rightAdapter; they are never
     * merged into groups.
     */
    public ArrayList<Dish> specialDishes = new ArrayList<>();
    public BaseQuickAdapter rightAdapter;
    public BaseQuickAdapter historyAdapter;

    /**
     * Number pane and per-item pane; they are positioned next to the touched cell and hidden on
     * any list touch or after a long wait.
     */
    public RelativeLayout numLayout;
    public RelativeLayout itemsLayout;
    /**
     * Rebuilt on every click or long press, so each popup placement starts from a fresh constraint
     * chain on historyLayout.
     */
    public ConstraintBuilder popupHelper;
    public ConstraintLayout historyLayout;

    /**
     * Passing the layout here lets the AndroidX base activity inflate it during super.onCreate, so
     * findViewById works right after that call.
     */
    public KdsDesksActivity(){
        super(R.layout.activity_kds_history);
    }
    /**
     * Holds the polling subscription so onDestroy can stop the timer.
     */
    public Disposable timerDisposable = null;
    /**
     * Non-null only while a batch finish from NumButtonClick is running; clicks, long presses and
     * the poll filter all check it.
     */
    public Disposable numDisposable = null;

    public static long toMillis(Date date) {
        return date.getTime();
    }

    /**
     * Parses with the device's default locale and time zone, and a new formatter is built on each
     * call. A string that does not match the pattern throws ParseException.
     */
    public static Date parseDate(String strDate, String pattern) throws ParseException {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        Date date = formatter.parse(strDate);
        return date;
    }

    /**
     * Converts a date string to epoch milliseconds; mergeDish uses it to work out how long an
     * order has waited.
     */
    public static long parseMillis(String strDate, String pattern) throws ParseException {
        Date date = parseDate(strDate, pattern);
        if (date == null) {
            return 0;
        }
        return toMillis(date);
    }

    /**
     * Binds dish counts for both the grouped grid and the special-dish list through bindFoodItem.
     */
    public class LeftAdapter extends BaseQuickAdapter<Dish,BaseViewHolder> {
        public LeftAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, Dish item) {
            bindFoodItem(helper, item);
        }
    }

    /**
     * Binds single cook items in the long-press pane; the finish button's clicks go to the
     * child-click listener set in onCreate.
     */
    public class ItemAdapter extends BaseQuickAdapter<Dish,BaseViewHolder> {
        public ItemAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, Dish item) {
            // Registering the child id is what makes taps on the finish text reach
            // onItemChildClick.
            helper.addOnClickListener(R.id.jd_item_finishTv);
            bindCookItem(helper, item);
        }
    }

    /**
     * Hides name and count for qty 0 or less, so a group that nothing currently matches shows as
     * an empty cell.
     */
    private void bindFoodItem(BaseViewHolder helper, Dish item) {
        // Special dishes carry the desk name in front, since each one stands for a single order
        // rather than a group.
        if (item.getFs() == 1) {
            helper.setText(R.id.jd_item_dishNameTv, item.getDesk() + "- " + item.getName());
        } else {
            helper.setText(R.id.jd_item_dishNameTv, item.getName());
        }
        helper.setText(R.id.jd_item_dishCountTv, item.getQtyStr());
        // setGone with true makes the view visible, and false makes it gone.
        if (item.getQty() > 0) {
            helper.setGone(R.id.jd_item_dishNameTv, true);
            helper.setGone(R.id.jd_item_dishCountTv, true);
            // 是否需要变色
            if (dishMgr.isOverdue(item) && item.getFs() != 1){
                // An overdue dish that isn't special turns red; special dishes are always blue,
                // and the overdue check never applies to them.
                helper.setBackgroundRes(R.id.jd_item_dishNameTv, R.color.red);
                helper.setBackgroundRes(R.id.jd_item_dishCountTv, R.color.red);
                helper.setTextColor(R.id.jd_item_dishNameTv, getResources().getColor(R.color.white));
                helper.setTextColor(R.id.jd_item_dishCountTv, getResources().getColor(R.color.white));
            } else if (item.getFs() == 1) {
                helper.setBackgroundRes(R.id.jd_item_dishNameTv, R.color.blue);
                helper.setBackgroundRes(R.id.jd_item_dishCountTv, R.color.blue);
                helper.setTextColor(R.id.jd_item_dishNameTv, getResources().getColor(R.color.dark_brown));
                helper.setTextColor(R.id.jd_item_dishCountTv, getResources().getColor(R.color.dark_brown));
            } else {
                // Resource 0 clears the background, which undoes colours a recycled holder may
                // have kept from an earlier item.
                helper.setBackgroundRes(R.id.jd_item_dishNameTv, 0);
                helper.setBackgroundRes(R.id.jd_item_dishCountTv, 0);
                helper.setTextColor(R.id.jd_item_dishNameTv, getResources().getColor(R.color.dark_gray));
                helper.setTextColor(R.id.jd_item_dishCountTv, getResources().getColor(R.color.dark_gray));
            }
        } else {
            helper.setGone(R.id.jd_item_dishNameTv, false);
            helper.setGone(R.id.jd_item_dishCountTv, false);
        }
    }

    /**
     * Fills one row of the per-item pane with desk, name, waiting minutes and qty text.
     */
    public final void bindCookItem(BaseViewHolder helper, Dish item) {
        helper.setText(R.id.jd_item_desknameTv, item.getDesk());
        helper.setText(R.id.jd_item_dishNameTv, item.getName());
        String duration = item.getOrderDuration() + "分钟";
        // The extra count is appended only when qty2 is neither empty nor "0"; for example, qty2
        // "3" and 12 minutes give "12分钟   (3 条)".
        if (!item.getQty2().equals("") && !item.getQty2().equals("0")) {
            duration += "   (" + item.getQty2() + " 条)";
        }
        helper.setText(R.id.jd_item_timeTv, duration);
        helper.setText(R.id.jd_item_dishStateTv, item.getQtyStr());
    }

    /**
     * The nonce is the current time in milliseconds; the "food" action fetches the list that seeds
     * the groups.
     */
    public final Map<String, String> buildFoodParams(String deviceName) {
        long ts = System.currentTimeMillis();
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("signtype", "sha1");
        paramsMap.put("nonce", String.valueOf(ts));
        paramsMap.put("action", "food");
        paramsMap.put("dept", deviceName);
        // The signature is computed over the map as filled so far, so msg_sign must be the last
        // entry put, after every other parameter.
        paramsMap.put("msg_sign", KdsRestClient.sign(paramsMap, KdsRestClient.secretKey));
        return paramsMap;
    }

    /**
     * Same as buildFoodParams except the action is "cook", which is used for every poll after the
     * groups exist.
     */
    public final Map<String, String> buildCookParams(String deviceName) {
        long ts = System.currentTimeMillis();
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("signtype", "sha1");
        paramsMap.put("nonce", String.valueOf(ts));
        paramsMap.put("action", "cook");
        paramsMap.put("dept", deviceName);
        paramsMap.put("msg_sign", KdsRestClient.sign(paramsMap, KdsRestClient.secretKey));
        return paramsMap;
    }

    /**
     * Marks one order id with the given state; both finish paths pass state 1.
     */
    public final Map<String, String> buildItemParams(long orderid, float q, int state) {
        long ts = System.currentTimeMillis();
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("action", "item");
        paramsMap.put("orderid", String.valueOf(orderid));
        paramsMap.put("state", String.valueOf(state));
        // A qty of 0 leaves the qty parameter out of the request and out of the signed map.
        if (q != 0) {
            paramsMap.put("qty", String.valueOf(q));
        }
        paramsMap.put("signtype", "sha1");
        paramsMap.put("nonce", String.valueOf(ts));
        paramsMap.put("msg_sign", KdsRestClient.sign(paramsMap, KdsRestClient.secretKey));
        return paramsMap;
    }

    public RecyclerView historyList;
    public RecyclerView itemsList;
    public BaseQuickAdapter itemAdapter;

    /**
     * Stays null until the first "food" reply; flatMap checks for null to decide between a "food"
     * and a "cook" request.
     */
    public ArrayList<Dish> groupedDishes = null;
    /**
     * Backs itemAdapter and is the input list that NumButtonClick walks; clicks refill it with
     * objects taken straight from data's foods.
     */
    public ArrayList<Dish> cookItems = new ArrayList<>();
    /**
     * Number chosen in the pane; each accepted item lowers it by that item's qty, so later items
     * must fit in what remains.
     */
    public float enteredQty = 0;
    /**
     * Counts poll ticks while a popup is open, and its value also sets a minimum tick index for
     * polling in the filter.
     */
    public int refreshTicks = 0;
    /**
     * Loaded from preferences in onCreate; the red default is 15 and the yellow default is 10.
     */
    public int redTimeout = 15;
    public int yellowTimeout = 15;
    public String ip;
    public EditText inputFirst;
    public EditText inputSecond;
    public SharedPreferences prefs;
    public DishMgr dishMgr;
    public String deviceName;
    /**
     * Bill template passed to getTextBillString when an accepted item is printed.
     */
    public String printTemplate;

    /**
     * Groups are reused and only their counts, waiting times and unions are reset, so each
     * refresh re-adds from scratch instead of piling onto the last counts. A group that nothing
     * matches keeps qty 0, and bindFoodItem then hides its text.
     */
    public void refreshDishLists(){
        // 清空数据
        for (Dish d: groupedDishes){
            // Counts go back to zero before the merge below; without this each poll would add on
            // top of the previous totals.
            d.setQty(0f);
            d.setTime_start(System.currentTimeMillis());
            d.clearUnion();
        }
        specialDishes.clear();

        // Raw order items from the last "cook" reply; each one is skipped, set aside as special,
        // or merged.
        ArrayList<Dish> allDishes = data.getFoods();
        for (Dish item: allDishes ){
            // Items marked DONE locally by NumButtonClick are skipped here as well, so they leave
            // the counts before the next poll.
            if (item.getState() == Dish.Status.DONE){
                // 已经完成的菜品，不计入显示列表
                continue;
            }

            if (item.getFs() == 1) {
                // 特殊菜品
                specialDishes.add(item);
                continue;
            }

            // merge to grouped dishes
            mergeDish(item);
        }
        historyAdapter.notifyDataSetChanged();
        rightAdapter.notifyDataSetChanged();
    }

    /**
     * Adds src to the first group with the same gds and state, and tracks the longest wait among
     * the merged items. It returns false and adds nothing when no group matches, so an item whose
     * gds was not in the "food" seed is not shown.
     */
    public final boolean mergeDish(final Dish src) {
        for(Dish d1 : groupedDishes) {
            if (d1.getGds().equals(src.getGds()) && d1.getState() == src.getState()
                    && d1.getFs() != 1) {
                // union qty
                d1.setQty(d1.getQty() + src.getQty());
                // union orderids of this gd
                d1.addUnionItem(src, src.getQty());

                try {
                    long createTime = parseMillis(src.getTime(), "yyyy-MM-dd HH:mm:ss");
                    // Minutes since the order time, rounded down; for example, created 10:00:00
                    // and now 10:25:30 gives 25.
                    int duration = (int)((System.currentTimeMillis() - createTime)/1000/60);
                    // Keeps the largest wait. refreshDishLists does not reset duration, so the
                    // value stays at the largest seen since the group was created. A time that
                    // fails to parse leaves it as it was.
                    if (d1.getDuration() == 0 || d1.getDuration() < duration) {
                        d1.setDuration(duration);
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
     * Groups like mergeDish but creates a new group, copied from src, when none matches; it
     * returns true on merge and false on creation.
     */
    public final boolean addDish(final Dish src) {
        for(Dish d1 : groupedDishes) {
            if (d1.getGds().equals(src.getGds()) && d1.getState() == src.getState()
                    && d1.getFs() != 1) {
                // union qty
                d1.setQty(d1.getQty() + src.getQty());
                // union orderids of this gd
                d1.addUnionItem(src, src.getQty());
                return true;
            }
        }

        Dish copy = new Dish(src);
        // The new group records src as its first union item, so the copy's own qty already counts
        // it and it is not added twice.
        copy.addUnionItem(src, src.getQty());
        groupedDishes.add(copy);
        return false;
    }

    // 菜品数量不超过输入的数量
    public final boolean isWithinQty(Dish checkedDish) throws Exception{
        // Compares against the remaining enteredQty, which shrinks as items finish. For example,
        // tapping 3 with items of qty 2 and 2 finishes only the first, because 2 > 1 afterwards.
        return checkedDish.getQty() <= enteredQty;
    }

    /**
     * Rebuilds every group from scratch out of data's unfinished items using addDish; only the
     * left adapter is told to redraw.
     */
    public void rebuildGroupedDishes(){
        groupedDishes.clear();
        // 把所有制作状态的菜统计一下
        ArrayList<Dish> allDishes = data.getFoods();
        for (Dish item: allDishes ){
            if (item.getState() != Dish.Status.DONE){
                addDish(item);
            }
        }

        historyAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate, which inflates the layout given to the
        // constructor.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        historyLayout = (ConstraintLayout)findViewById(R.id.cl_history);
        // Preference
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ip = prefs.getString("next_ip", "192.168.0.123");
        deviceName = prefs.getString("device_name", "");
        // The print template is read once here and reused for every bill this screen prints.
        printTemplate = KdsCenter.readPrintTemplateByStyle(KdsDesksActivity.this, "cookprnJD.cpf");

        // 获取最新的数值（修改设置后）
        redTimeout = Integer.valueOf(prefs.getString("timeout_red", "15"));
        // Integer.valueOf throws NumberFormatException if either preference holds text that isn't
        // a whole number.
        yellowTimeout = Integer.valueOf(prefs.getString("timeout_yellow", "10"));
        TextView titleText = (TextView)findViewById(R.id.title_text);
        titleText.setText("档口：" + deviceName);

        dishMgr = DishMgr.getInstance();

        final KdsRestClient.ApiInterface apiInterface = KdsRestClient.getApi();
        findViewById(R.id.layout_toolbar).setVisibility(View.INVISIBLE);
        historyList = (RecyclerView)findViewById(R.id.recycler_view_history);
        // The group grid has eight columns and scrolls vertically.
        historyList.setLayoutManager(new GridLayoutManager(this, 8, GridLayoutManager.VERTICAL, false));
        historyList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // groupedDishes is still null here; the adapter receives its list through setNewData when
        // the "food" reply arrives.
        historyAdapter = new LeftAdapter(R.layout.kd_food_item, groupedDishes);
        historyAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Uses the window position of the tapped cell to place the number pane beside it.
                final Dish d = groupedDishes.get(position);
                clickedDish = d;
                int[] pos = new int[2];
                view.getLocationInWindow(pos);

                popupHelper = new ConstraintBuilder(historyLayout);
                ConstraintBuilder.ConstraintChain chain = popupHelper.startChain();
                // 位置区分左右
                if (pos[1]+view.getHeight() > 700){
                    // If the cell's bottom edge is past 700 px, the pane goes 180 px above its
                    // top; for example, top 650 and height 80 give 730, so the top margin is 470.
                    chain.setTopMargin(R.id.layout_num, pos[1]-180);
                } else {
                    chain.setTopMargin(R.id.layout_num, pos[1] + 20);
                }
                // Cells whose right edge is past 1000 px get the pane at their left edge, and the
                // others get it 20 px inside their right edge.
                if (pos[0]+view.getWidth() > 1000){
                    chain.setStartMargin(R.id.layout_num, pos[0]);
                } else {
                    chain.setStartMargin(R.id.layout_num, pos[0]+view.getWidth()-20);
                }
                chain.apply();

                // The pane opens only for a non-empty group, with no batch running and cook data
                // loaded; in every other case both popups are hidden.
                if (d.getQty() > 0 && numDisposable == null && data != null) {
                    numLayout.setVisibility(View.VISIBLE);
                    itemsLayout.setVisibility(View.INVISIBLE);

                    // 填充cookItems数据
                    cookItems.clear();
                    // The group's own object is not sent; the raw unfinished, non-special items
                    // with the same gds are collected so each order id can be finished separately.
                    ArrayList<Dish> foodItems = data.getFoods();
                    for (Dish d1: foodItems) {
                        if (d1.getGds().equals(d.getGds()) && d1.getFs() != 1
                                && d1.getState() != Dish.Status.DONE) {
                            cookItems.add(d1);
                        }
                    }
                } else {
                    numLayout.setVisibility(View.INVISIBLE);
                    itemsLayout.setVisibility(View.INVISIBLE);
                }
            }
        });
        historyAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                // A long press opens the per-item pane instead, filled the same way as for a
                // click, and redraws itemAdapter because that pane shows the list.
                final Dish d = groupedDishes.get(position);
                clickedDish = d;
                int[] pos = new int[2];
                view.getLocationInWindow(pos);

                popupHelper = new ConstraintBuilder(historyLayout);
                ConstraintBuilder.ConstraintChain chain = popupHelper.startChain();
                // 位置区分左右
                if (pos[1]+view.getHeight() > 700){
                    chain.setTopMargin(R.id.layout_items, pos[1]-180);
                } else {
                    chain.setTopMargin(R.id.layout_items, pos[1]);
                }
                if (pos[0]+view.getWidth() > 1000){
                    chain.setStartMargin(R.id.layout_items, pos[0]);
                } else {
                    chain.setStartMargin(R.id.layout_items, pos[0]+view.getWidth());
                }
                chain.apply();

                if (d.getQty() > 0 && numDisposable == null && data != null){
                    numLayout.setVisibility(View.INVISIBLE);
                    itemsLayout.setVisibility(View.VISIBLE);

                    TextView titleItems = (TextView)findViewById(R.id.title_items);
                    titleItems.setText(d.getName());
                    // 填充cookItems数据
                    cookItems.clear();
                    ArrayList<Dish> foodItems = data.getFoods();
                    for (Dish d1: foodItems) {
                        if (d1.getGds().equals(d.getGds()) && d1.getFs() != 1
                                && d1.getState() != Dish.Status.DONE) {
                            cookItems.add(d1);
                        }
                    }

                    itemAdapter.notifyDataSetChanged();
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
                itemsLayout.setVisibility(View.INVISIBLE);
                // When the pane can't open, the press is left unconsumed.
                return false;
            }
        });
        historyList.setAdapter(historyAdapter);
        historyList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch on the list hides both popups first; returning false lets scrolling
                // and the item's click or long press go on and reopen one.
                MotionEvent.obtain(event);
                numLayout.setVisibility(View.INVISIBLE);
                itemsLayout.setVisibility(View.INVISIBLE);
                return false;
            }
        });


        itemsList = (RecyclerView)findViewById(R.id.recycler_view_items);
        itemsList.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        itemsList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // Backed by cookItems, so clearing and refilling that list changes what this pane shows.
        itemAdapter = new ItemAdapter(R.layout.kd_cook_item, cookItems);
        itemAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                final Dish clicked = cookItems.get(position);

                // Finish button of a single cook item: sends state 1 with its qty, and on a status 1 reply
                // prints its bill and drops it from the pane. Its count in the left list changes
                // only when a later poll refreshes the data.
                apiInterface.kdsApi(buildItemParams(
                        clicked.getId(), clicked.getQty(),1))
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<KdsData>() {
                            @Override
                            public void accept(KdsData data) throws Exception {
                                // Any status other than 1 is treated as refused: the item stays in
                                // the pane and nothing prints.
                                if (data.getStatus() != 1) {
                                    return;
                                }
                                String billStr = clicked.getTextBillString(printTemplate);
                                // 打印小票
                                KdsCenter.printViaIntent(KdsDesksActivity.this, billStr, 0);

                                // Removed by object identity, so position changes from earlier
                                // removals don't matter.
                                cookItems.remove(clicked);
                                itemAdapter.notifyDataSetChanged();
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable e) throws Exception {
                                Sentry.captureException(e);
                            }
                        });
            }
        });

        itemsList.setAdapter(itemAdapter);
        // Both popup layouts are looked up after the listeners above are set; the listeners read
        // them only when events arrive later.
        itemsLayout = (RelativeLayout)findViewById(R.id.layout_items);
        numLayout = (RelativeLayout)findViewById(R.id.layout_num);
        itemsLayout.setVisibility(View.INVISIBLE);
        numLayout.setVisibility(View.INVISIBLE);

        // Finishing the activity leads to onDestroy, which stops polling.
        findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KdsDesksActivity.this.finish();
            }
        });

        RecyclerView rightList = (RecyclerView)findViewById(R.id.recycler_view_right);
        rightList.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        rightList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // The special list uses the same binding as the groups but is backed by specialDishes.
        rightAdapter = new LeftAdapter(R.layout.kd_food_item, specialDishes);
        rightAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                Dish d = specialDishes.get(position);
                clickedDish = d;
                int[] pos = new int[2];
                view.getLocationInWindow(pos);

                popupHelper = new ConstraintBuilder(historyLayout);
                ConstraintBuilder.ConstraintChain chain = popupHelper.startChain();
                // 位置区分左右
                if (pos[1]+view.getHeight() > 700){
                    chain.setTopMargin(R.id.layout_num, pos[1]-180);
                } else {
                    chain.setTopMargin(R.id.layout_num, pos[1]);
                }
                if (pos[0]+view.getWidth() > 1000){
                    // 右边的layout往左移动
                    chain.setStartMargin(R.id.layout_num, pos[0]-240);
                } else {
                    // 右边的layout往右移动
                    chain.setStartMargin(R.id.layout_num, pos[0]+view.getWidth()-20);
                }
                chain.apply();

                // Unlike group clicks, there is no data check here, because specialDishes is
                // filled only after a "cook" reply.
                if (d.getQty() > 0 && numDisposable == null) {
                    numLayout.setVisibility(View.VISIBLE);
                    itemsLayout.setVisibility(View.INVISIBLE);

                    // 填充cookItems数据
                    cookItems.clear();
                    // A special dish is itself one order item, so it alone becomes the batch for
                    // NumButtonClick.
                    cookItems.add(d);
                } else {
                    numLayout.setVisibility(View.INVISIBLE);
                    itemsLayout.setVisibility(View.INVISIBLE);
                }
            }
        });
        rightAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                Dish d = specialDishes.get(position);
                clickedDish = d;
                int[] pos = new int[2];
                view.getLocationInWindow(pos);

                popupHelper = new ConstraintBuilder(historyLayout);
                ConstraintBuilder.ConstraintChain chain = popupHelper.startChain();
                // 位置区分左右
                if (pos[1]+view.getHeight() > 700){
                    chain.setTopMargin(R.id.layout_items, pos[1]-180);
                } else {
                    chain.setTopMargin(R.id.layout_items, pos[1]);
                }
                if (pos[0]+view.getWidth() > 1000){
                    // 右边的layout往左移动
                    chain.setStartMargin(R.id.layout_items, pos[0]-240);
                } else {
                    // 右边的layout往右移动
                    chain.setStartMargin(R.id.layout_items, pos[0]+view.getWidth());
                }
                chain.apply();

                if (d.getQty() > 0 && numDisposable == null) {
                    numLayout.setVisibility(View.INVISIBLE);
                    itemsLayout.setVisibility(View.VISIBLE);

                    TextView titleItems = (TextView)findViewById(R.id.title_items);
                    titleItems.setText(d.getName());
                    // 填充cookItems数据
                    cookItems.clear();
                    // The per-item pane then shows just this dish and its finish button.
                    cookItems.add(d);
                    itemAdapter.notifyDataSetChanged();
                    return true;
                }
                itemsLayout.setVisibility(View.INVISIBLE);
                return false;
            }
        });
        rightList.setAdapter(rightAdapter);
        rightList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                MotionEvent.obtain(event);
                numLayout.setVisibility(View.INVISIBLE);
                itemsLayout.setVisibility(View.INVISIBLE);
                return false;
            }
        });

        TextView tv = (TextView)findViewById(R.id.time_text);
        // Shows package and version until the first reply replaces them with the clock.
        tv.setText(KdsCenter.packageName + "\n" + KdsCenter.appVersion);

        // START REQUEST
        Observable.interval(0, 1, TimeUnit.SECONDS).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .filter(new Predicate<Long>() {
                    @Override
                    public boolean test(final Long aLong) throws Exception {
                        // The filter runs on an io thread for each one-second tick; ticks that
                        // fail it send no request.
                        boolean shouldDelay = true;
                        if (itemsLayout.getVisibility() == View.VISIBLE
                                || numLayout.getVisibility() == View.VISIBLE) {
                            // While a popup is open, each tick counts up and is skipped; at 15
                            // ticks the count resets and the popups close, so a forgotten popup
                            // can't block refresh for good.
                            refreshTicks++;
                            if (refreshTicks < 15) {
                                // 弹出框显示中，暂不刷新
                                shouldDelay = false;
                            } else {
                                // 超时重新来过
                                refreshTicks = 0;
                                // View visibility must change on the main thread, so hiding is
                                // posted there from this background tick.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        numLayout.setVisibility(View.INVISIBLE);
                                        itemsLayout.setVisibility(View.INVISIBLE);
                                    }
                                });
                            }
                        } else if(refreshTicks > 3){
                            // After popups close, a count left above 3 is cleared.
                            refreshTicks = 0;
                        }

                        // A tick index below refreshTicks × 10 is skipped; since the counter is
                        // reset on each reply, this mostly affects the first ticks after start or
                        // resubscription.
                        if (aLong < refreshTicks * 10 || !shouldDelay){
                            return false;
                        }

                        // No poll runs during a batch finish, so a refresh can't replace data
                        // while items are being marked DONE.
                        if (numDisposable != null){
                            // 如果有正在进行的点击数量对话框，不刷新
                            return false;
                        }

                        // 取余数
                        return (aLong % 7 == 0);
                    }
                })
                .flatMap(new Function<Long, io.reactivex.ObservableSource<KdsData>>() {
                    @Override
                    public io.reactivex.ObservableSource<KdsData> apply(Long aLong) {
                        // Tick 0 is the first poll after subscribing, and setting the counter
                        // holds ticks below 10 back until a reply arrives.
                        if (aLong == 0) {
                            // first time
                            refreshTicks = 1;
                        }
                        // Until a "food" reply has set groupedDishes, every poll asks for "food"
                        // again.
                        if (groupedDishes == null) {
                            // 第一次刷新
                            return apiInterface.kdsApi(buildFoodParams(deviceName));
                        } else {
                            // 定时刷新
                            return apiInterface.kdsApi(buildCookParams(deviceName));
                        }
                    }
                })
                .retry()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer<KdsData>() {
                    @Override
                    public void onNext(KdsData value) {
                        // Every reply clears the tick counter, so the next poll follows the
                        // seven-tick rhythm.
                        refreshTicks = 0;
                        long t = System.currentTimeMillis();
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd    HH:mm");
                        Date timeDate = new Date(t);
                        String timeText = format.format(timeDate);
                        TextView tv = (TextView)findViewById(R.id.time_text);
                        tv.setText(timeText);

                        // Replies with any other action only update the clock.
                        if (value.getAction().equals("food")) {
                            // 初始化合并数据
                            groupedDishes = value.getFoods();
                            // The reply's own list becomes the groups and the adapter's backing
                            // list, so later merges change these same objects.
                            historyAdapter.setNewData(groupedDishes);
                            historyAdapter.notifyDataSetChanged();
                        } else if(value.getAction().equals("cook")) {
                            // Storing data is what lets group clicks open popups and
                            // refreshDishLists find items.
                            data = value;
                            refreshDishLists();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failures upstream never reach here, because retry() without limit
                        // resubscribes and restarts the tick count from 0.
                        Sentry.captureException(e);
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onSubscribe(Disposable disposable) {
                        // This disposable covers the whole chain across retries, so disposing it
                        // in onDestroy stops polling.
                        timerDisposable = disposable;
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both subscriptions are disposed so no callback touches views after the activity is gone.
        if (timerDisposable != null){
            timerDisposable.dispose();
        }
        if (numDisposable != null){
            numDisposable.dispose();
        }
    }

    @Override
    public void onResume() {
        // System UI is hidden again on every resume, not only on first start.
        super.onResume();

        // Hide UI
        KdsCenter.hideSystemUi(KdsDesksActivity.this);
    }

    /**
     * Maps the tapped button to a count from 1 to 12 and finishes the cookItems that fit within
     * it. Any other view id leaves the count at 0, so only items with qty 0 or less pass.
     */
    public void NumButtonClick(View v)
    {
        // Reset first so a value left from an earlier batch can't carry over.
        enteredQty = 0.0f;
        if (v.getId() == R.id.B1)
        { enteredQty = 1.0f; }
        else if (v.getId() == R.id.B2)
        { enteredQty = 2.0f; }
        else if (v.getId() == R.id.B3)
        { enteredQty = 3.0f; }
        else if (v.getId() == R.id.B4)
        { enteredQty = 4.0f; }
        else if (v.getId() == R.id.B5)
        { enteredQty = 5.0f; }
        else if (v.getId() == R.id.B6)
        { enteredQty = 6.0f; }
        else if (v.getId() == R.id.B7)
        { enteredQty = 7.0f; }
        else if (v.getId() == R.id.B8)
        { enteredQty = 8.0f; }
        else if (v.getId() == R.id.B9)
        { enteredQty = 9.0f; }
        else if (v.getId() == R.id.B10)
        { enteredQty = 10.0f; }
        else if (v.getId() == R.id.B11)
        { enteredQty = 11.0f; }
        else if (v.getId() == R.id.B12)
        { enteredQty = 12.0f; }
        // Hide numbers pane
        numLayout.setVisibility(View.INVISIBLE);


        // The list is iterated on the main thread; filtering moves to an io thread, and the
        // observer runs on the main thread.
        final KdsRestClient.ApiInterface apiInterface = KdsRestClient.getApi();
        // Sends state 1 for each cook item, in turn, whose qty fits within what is left of the
        // number tapped, then prints each one the server accepts. numDisposable is set on subscribe and cleared in
        // onError or onComplete. While it is set, list clicks open no popup and polling is
        // skipped.
        Observable.fromIterable(cookItems).observeOn(io.reactivex.schedulers.Schedulers.io()).subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .filter(new Predicate<Dish>() {
                    @Override
                    public boolean test(Dish dish) throws Exception {
                        // This first pass runs on the unreduced count, so it only drops items that
                        // exceed the whole number tapped.
                        return isWithinQty(dish);
                    }
                })
                .concatMap(new Function<Dish, io.reactivex.ObservableSource<KdsData>>() {
                    @Override
                    public io.reactivex.ObservableSource<KdsData> apply(Dish dish) throws Exception {
                        // concatMap reaches the next item only after the previous reply is mapped,
                        // so this second check sees enteredQty already reduced.
                        if (!isWithinQty(dish)) {
                            return Observable.empty();
                        }

                        // 当前点击菜
                        currentDish = dish;
                        return apiInterface.kdsApi(buildItemParams(
                                dish.getId(), dish.getQty(),1));
                    }
                })
                .map(new Function<KdsData, Dish>() {
                    // The response carries no dish. The dish handled here is the one concatMap last
                    // stored in currentDish.
                    @Override
                    public Dish apply(KdsData data) throws Exception {
                        // Only an accepted reply for a dish not yet DONE takes effect, so the same
                        // dish is never counted down or printed twice.
                        if (data.getStatus() == 1 && currentDish != null &&
                                currentDish.getState() != Dish.Status.DONE){
                            // Lowering the remaining count here is what makes the recheck in
                            // concatMap skip items that no longer fit.
                            enteredQty -= currentDish.getQty();
                            // Marking the shared object DONE removes it from the counts when
                            // refreshDishLists runs at completion, before the next poll confirms
                            // it.
                            currentDish.setState(Dish.Status.DONE);
                            String billStr = currentDish.getTextBillString(printTemplate);

                            KdsCenter.printViaIntent(KdsDesksActivity.this, billStr, 0);
                        }
                        // The dish is passed on whether or not the server accepted it; onNext
                        // ignores it.
                        return currentDish;
                    }
                })
                .subscribeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new Observer<Dish>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Setting this at subscription blocks popups and polling for the whole
                        // batch.
                        numDisposable = d;
                    }

                    @Override
                    public void onNext(Dish dish) {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Sentry.captureException(e);
                        // Clearing on error lets clicks and polling resume; items already finished
                        // stay marked DONE.
                        numDisposable = null;
                    }

                    @Override
                    public void onComplete() {
                        // Counts are redrawn before the flag is cleared, so no poll slips in
                        // between.
                        refreshDishLists();
                        numDisposable = null;
                    }
                });
    }
}
