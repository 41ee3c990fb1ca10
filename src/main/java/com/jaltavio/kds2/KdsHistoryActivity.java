/*
 * Kitchen display back-office screen that uses one RecyclerView for several views: the
 * finished-dish list, the control filters, a log query by date and time range, a draggable dish
 * board and per-dish print settings. Buttons wired in onCreate choose a view, and each show method
 * replaces the layout manager and adapter and sets the title. Data comes from the shared DishMgr
 * instance, and every edit is written back with dishMgr.saveState or saveFilters. The year, month,
 * day, hour and minute fields are shared by the pickers and the query labels that loadLogs reads.
 * Clearing data and resetting the order sequence both go through confirm dialogs handled by
 * ClearHistoryCallback and ResetSeqCallback.
 */
package com.jaltavio.kds2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.KFilter;
import com.jaltavio.util.ActivityTracker;
import com.jaltavio.util.KdsCenter;
import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.callback.ItemDragAndSwipeCallback;
import com.chad.library.adapter.base.listener.OnItemDragListener;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import kitchen.model.KdsLog;

public class KdsHistoryActivity extends AppCompatActivity {

    public static final String TAG = ChefSelectDialog.class.getSimpleName();
    public Context context;

    /**
     * Default shared preferences, read for the board size and the disable_done flag, and edited by
     * ResetSeqCallback.
     */
    public SharedPreferences prefs;
    /**
     * Set from DishMgr.getInstance() in onCreate; the callbacks reach DishMgr through this public
     * field.
     */
    public DishMgr dishMgr;
    public FoodsPrintAdapter foodsPrintAdapter;
    /**
     * Created the first time showFoodPrint runs and removed by every other view method, so only
     * the print list gets this extra divider.
     */
    private DividerItemDecoration printDivider;
    public RecyclerView recyclerView;
    /**
     * Replaced on each showLeftList call; ClearHistoryCallback calls notifyDataSetChanged on it
     * after clearing.
     */
    public BaseQuickAdapter leftAdapter;
    public BaseQuickAdapter filterAdapter;
    public FoodsAdapter foodsAdapter ;

    public RelativeLayout layoutItems;
    public RelativeLayout layoutNum;

    /**
     * Position of the last print-setting row clicked, kept so that row can be redrawn when another
     * row is clicked.
     */
    public int printPosition = 0;

    /**
     * Picker state. month is kept 1-based (January = 1), while Calendar and DatePicker use 0-based
     * months, hence the +1 and -1 conversions.
     */
    public  int year;
    public  int month;
    public  int day;
    public  int hour;
    public  int minute;

    /**
     * Giving the layout to the AppCompatActivity constructor makes super.onCreate set the content
     * view, so onCreate can call findViewById right after it.
     */
    public KdsHistoryActivity() {
        super(R.layout.activity_kds_history);
    }

    /**
     * Saves the cached data through KdsUtils.saveXjkCaches before the screen closes.
     */
    private void onCloseClick(View arg0) {

        KdsUtils.saveXjkCaches();
        finish();
    }

    /**
     * Switches to the finished list before asking for confirmation, so leftAdapter is in place for
     * ClearHistoryCallback to refresh.
     */
    private void onDoneListClick(View arg0) {

        //隐藏日志查询条件
        findViewById(R.id.layout_datetime).setVisibility(View.GONE);

        showLeftList();

        KdsCenter.showConfirmDialog(KdsHistoryActivity.this, "清空菜品以及历史接单数据！", new ClearHistoryCallback(this));

    }


    /**
     * The query bar is shown first because loadLogs reads its date and time labels, which
     * showLogDateQuery fills with the current time and one hour earlier.
     */
    private void onLogListClick(View arg0) {

        KdsCenter.uploadLog("106", "日志查询");

        //显示日志查询条件
        showLogDateQuery();

        //显示日志列表，并默认当前小时的日志
        loadLogs();

    }

    private void onFoodListClick(View arg0) {

        KdsCenter.uploadLog("106", "菜品排序");

        //隐藏日志查询条件
        findViewById(R.id.layout_datetime).setVisibility(View.GONE);
        //显示菜品列表
        showFoodList();

    }
    private void onFoodPrintClick(View view) {
        KdsCenter.uploadLog("106", "菜品打印设置");
        //隐藏日志查询条件
        findViewById(R.id.layout_datetime).setVisibility(View.GONE);
        //显示菜品列表
        showFoodPrint();

    }

    /**
     * Gives the dialog the static staff list held by DishMgr; the dialog is shown over this
     * activity's fragment manager.
     */
    private void onResetChefClick(View view) {

        KdsCenter.uploadLog("106", "工号排序");

        ChefSelectDialog dialog = new ChefSelectDialog();
        dialog.setData("修改列表", DishMgr.staffList);

        dialog.show(getSupportFragmentManager(), "DialogFragment");


    }

    /**
     * Confirming runs ResetSeqCallback, which puts SEQ back to 1 in the default preferences.
     */
    private void onResetSeqClick(View view) {

        KdsCenter.uploadLog("106", "重置接单序号");
        KdsCenter.showConfirmDialog(KdsHistoryActivity.this, "重置接单序号！", new ResetSeqCallback(this));

    }


    /**
     * 排序右边列表显示
     */
    private void showFoodList() {

        // A stored size of 0, 1 or 2 gives 5, 6 or 7 spans, and any other value keeps 6. With a
        // HORIZONTAL GridLayoutManager the span count is the number of rows, so tiles fill each
        // column top to bottom.
        int nsize = prefs.getInt("tv_left_item_size", 1);
        int cols = 6; // 6 per row
        if (nsize == 0) {
            cols = 5;
        } else if (nsize == 1) {
            cols = 6;
        } else if (nsize == 2) {
            cols = 7;
        }

        recyclerView.setLayoutManager(new GridLayoutManager(this, cols, RecyclerView.HORIZONTAL, false));
        removePrintDivider();

        // Drag moves and removeDishAt change this same list object, and each then calls
        // dishMgr.saveState.
        final List<Dish> dishes = dishMgr.getPendingDishes();
        foodsAdapter = new FoodsAdapter(R.layout.kd_merge_item_80dp, dishes);

        // The touch helper must be attached to the RecyclerView and passed to enableDragItem, or
        // the tiles cannot be dragged.
        ItemDragAndSwipeCallback itemDragAndSwipeCallback = new ItemDragAndSwipeCallback(foodsAdapter);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemDragAndSwipeCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        foodsAdapter.enableDragItem(itemTouchHelper);


        foodsAdapter.setOnItemDragListener(new OnItemDragListener() {
            @Override
            public void onItemDragStart(RecyclerView.ViewHolder viewHolder, int pos) {
                BaseViewHolder holder = ((BaseViewHolder) viewHolder);
            }

            @Override
            public void onItemDragMoving(RecyclerView.ViewHolder source, int from, RecyclerView.ViewHolder target, int to) {
            }

            @Override
            public void onItemDragEnd(RecyclerView.ViewHolder viewHolder, int pos) {
                BaseViewHolder holder = ((BaseViewHolder) viewHolder);

                // Saving only when the drag ends stores the final order once, not at each
                // intermediate move.
                dishMgr.saveState();

            }
        });
        // Both listeners capture the list the adapter shows, so the click position indexes
        // straight into it.
        foodsAdapter.setOnItemClickListener((baseQuickAdapter, view, i) -> onFoodItemClick(dishes, baseQuickAdapter, view, i));

        foodsAdapter.setOnItemChildClickListener((baseQuickAdapter, view, i) -> onFoodChildClick(dishes, baseQuickAdapter, view, i));
        recyclerView.setAdapter(foodsAdapter);

        ((TextView) findViewById(R.id.title_text)).setText("修改菜品看板");
    }

    /**
     * Row for one KFilter showing its desk, food, command, value and timer. The delete button is
     * registered as a child click, which showFilterList routes to onFilterItemChildClick.
     */
    public class FilterAdapter extends BaseQuickAdapter<KFilter, BaseViewHolder> {
        public FilterAdapter(int layoutResId, @Nullable List<KFilter> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, KFilter item) {
            helper.addOnClickListener(R.id.jd_item_delete_button);

            helper.setText(R.id.jd_item_desknameTv, item.getDesk());
            helper.setText(R.id.jd_item_dishNameTv, item.getFood());
            helper.setText(R.id.jd_item_cmdTv, item.getCmd());
            helper.setText(R.id.jd_item_valueTv, item.getValue());
            helper.setText(R.id.jd_item_dotimerTv, item.getDoTimer());
        }
    }

    /**
     * Tile for the order board. The name and unit are shown, the count is blanked, and the memo
     * and recycler_view_kouw views are hidden. The stock label becomes a red delete button whose
     * clicks go to onFoodChildClick.
     */
    public static class FoodsAdapter extends BaseItemDraggableAdapter<Dish, BaseViewHolder> {
        public FoodsAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, Dish item) {
            helper.setText(R.id.jd_item_dishNameTv, item.getName());
            helper.setText(R.id.jd_item_dishCountTv, "");
            helper.setText(R.id.jd_item_dishUnitTv, item.getUnit());

            helper.setGone(R.id.jd_item_Tv, true);
            helper.setGone(R.id.jd_item_dishNameTv, true);
            helper.setGone(R.id.jd_item_dishCountTv, true);
            helper.setGone(R.id.jd_item_dishUnitTv, true);
            helper.setGone(R.id.jd_item_dishMemoTv, false);
            helper.setGone(R.id.recycler_view_kouw, false);

            helper.setGone(R.id.jd_item_dishStockTv, true);
            helper.setText(R.id.jd_item_dishStockTv,  "X删除");
            helper.setTextColor(R.id.jd_item_dishStockTv, Color.RED);
            helper.addOnClickListener(R.id.jd_item_dishStockTv);

        }
    }

    /**
     * Print-setting row. A print value of 0, 1 or -1 checks cl_checkBox_default,
     * cl_checkBox_print2 or cl_checkBox_noprint, and any other value leaves all three unchecked.
     * Clicks on the three boxes are handled in showFoodPrint.
     */
    public static class FoodsPrintAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {
        public FoodsPrintAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, Dish item) {
            helper.setText(R.id.cl_item_nameTv, item.getName());
            helper.setText(R.id.cl_item_dishUnitTv, item.getUnit());

            helper.addOnClickListener(R.id.cl_checkBox_default);
            helper.addOnClickListener(R.id.cl_checkBox_print2);
            helper.addOnClickListener(R.id.cl_checkBox_noprint);

            helper.setText(R.id.cl_item_ordTv, String.valueOf(item.getOrd()));

            helper.setChecked(R.id.cl_checkBox_default, item.getPrint() == 0);
            helper.setChecked(R.id.cl_checkBox_print2, item.getPrint() == 1);
            helper.setChecked(R.id.cl_checkBox_noprint, item.getPrint() == -1);

        }
    }
    /**
     * 左边列表显示
     */
    public final void showLeftList() {

        // One vertical span gives a plain single-column list.
        int cols = 1; // 1 per row
        recyclerView.setLayoutManager(new GridLayoutManager(this, cols, RecyclerView.VERTICAL, false));

        // onLeftItemClick looks the dish up by position through getDoneDish, so rows must keep the
        // order of getFinishedDishes.
        removePrintDivider();
        leftAdapter = new LeftAdapter(R.layout.kd_history_item, dishMgr.getFinishedDishes());
        leftAdapter.setOnItemClickListener((baseQuickAdapter, view, i) -> onLeftItemClick(baseQuickAdapter, view, i));
        recyclerView.setAdapter(leftAdapter);

        ((TextView) findViewById(R.id.title_text)).setText("已完成列表");

    }

    /**
     * 右边按过滤器显示
     */
    public final void showFilterList() {

        removePrintDivider();
        // The adapter holds the list from getFilters, and onFilterItemChildClick removes entries
        // from that list by index.
        filterAdapter = new FilterAdapter(R.layout.kd_filter_item, dishMgr.getFilters());

        filterAdapter.setOnItemChildClickListener((baseQuickAdapter, view, i) -> onFilterItemChildClick(baseQuickAdapter, view, i));

        recyclerView.setAdapter(filterAdapter);

        ((TextView) findViewById(R.id.title_text)).setText("控制过滤器");

    }

    /**
     * 显示日志查询的区域
     */
    public final void showLogDateQuery() {

        //显示日志查询条件
        findViewById(R.id.layout_datetime).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.title_text)).setText("日志查询");

        // Use the current date as the default date in the picker
        final Calendar c = Calendar.getInstance();
        // These overwrite any date or time picked earlier, so each time the query bar is reopened
        // it starts from now.
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH)+1;
        day = c.get(Calendar.DAY_OF_MONTH);
        hour = c.get(Calendar.HOUR_OF_DAY);
        minute = c.get(Calendar.MINUTE);

        ((TextView) findViewById(R.id.tv_his_log_date)).setText(String.format(Locale.CHINA, "%d-%02d-%02d", year, month, day));
        // Each time the bar is shown the listeners are set again; setOnClickListener replaces the
        // previous one instead of adding another.
        findViewById(R.id.tv_his_log_date).setOnClickListener(view -> onDateClick(view));

        ((TextView) findViewById(R.id.tv_his_log_time_end)).setText(String.format(Locale.CHINA, "%02d:%02d", hour, minute));
        findViewById(R.id.tv_his_log_time_end).setOnClickListener(view -> onEndTimeClick(view));

        // The begin time defaults to one hour before now, so 14:35 gives 13:35. During hour 0 that
        // would be negative, so 00:20 gives 00:00 instead.
        if (hour > 0)
            ((TextView) findViewById(R.id.tv_his_log_time_begin)).setText(String.format(Locale.CHINA, "%02d:%02d", hour-1, minute));
        else
            ((TextView) findViewById(R.id.tv_his_log_time_begin)).setText(String.format(Locale.CHINA, "%02d:%02d", hour, 0));

        findViewById(R.id.tv_his_log_time_begin).setOnClickListener(view -> onBeginTimeClick(view));

    }


    /**
     * Changes in the picker go straight into year, month and day through onDateSet. Pressing 设置
     * copies them to the date label and runs loadLogs again.
     */
    public void showDatePicker() {
        //实例化一个AlertDialog建造者
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //为确定按钮设置点击事件
        builder.setPositiveButton("设置", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // 当点击了确定按钮时
                TextView tv_showDate = findViewById(R.id.tv_his_log_date);
                tv_showDate.setText(String.format(Locale.CHINA, "%d-%02d-%02d", year, month, day));
                dialog.dismiss();

                loadLogs();
            }
        });

        //为取消按钮设置点击事件
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        // Set here because View.inflate below uses it as its context.
        context = this;
        //获取AlertDialog对象
        AlertDialog dialog = builder.create();

        View view = View.inflate(context, R.layout.alert_dialog_date, null);
        DatePicker main_datePicker = (DatePicker) view.findViewById(R.id.datePicker);

        dialog.setTitle("设置日期");
        dialog.setView(view);

        dialog.show();

        // init runs after show and turns the 1-based field back into a 0-based month, so a stored
        // month of 3 opens March.
        main_datePicker.init(year, month-1, day, (datePicker, i, i1, i2) -> onDateSet(datePicker, i, i1, i2));

    }

    /**
     * Used for both the begin and end labels; the caller passes the label to update. The picker
     * starts from the hour and minute fields, which hold the last picked or defaulted time, not
     * the text on the chosen label.
     */
    public void showTimePicker(TextView timeView) {
        //实例化一个AlertDialog建造者
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //为确定按钮设置点击事件
        builder.setPositiveButton("设置", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // 当点击了确定按钮时
                timeView.setText(String.format(Locale.CHINA, "%02d:%02d", hour, minute));
                dialog.dismiss();

                loadLogs();
            }
        });

        //为取消按钮设置点击事件
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });

        context = this;
        //获取AlertDialog对象
        AlertDialog dialog = builder.create();

        View view = View.inflate(context, R.layout.alert_dialog_time, null);

        TimePicker main_timePicker = view.findViewById(R.id.timePicker);

        main_timePicker.setCurrentHour(hour);
        main_timePicker.setCurrentMinute(minute);

        // 24-hour mode matches the HH:mm labels that loadLogs uses in the query.
        main_timePicker.setIs24HourView(true);

        main_timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()//发生更改时键入方法
        {
            // The parameters share the field names, so the fields are written through
            // KdsHistoryActivity.this. The label changes only when 设置 is pressed.
            @Override
            public void onTimeChanged(TimePicker view, int hour, int minute)
            {
                KdsHistoryActivity.this.hour = hour;
                KdsHistoryActivity.this.minute = minute;
            }
        });

        dialog.setTitle("设置时间");
        dialog.setView(view);

        dialog.show();

    }


    /********* 事件处理函数 ********/

    public final void onDateClick(View view) {

        showDatePicker();
    }

    public final void onEndTimeClick(View view) {

        showTimePicker(findViewById(R.id.tv_his_log_time_end));

    }

    public final void onBeginTimeClick(View view) {

        showTimePicker(findViewById(R.id.tv_his_log_time_begin));

    }


    /**
     * DatePicker gives a 0-based month, so picking March (2) stores month 3.
     */
    public final void onDateSet(DatePicker datePicker, int year, int month, int day) {

        this.year = year;
        this.month = month+1;
        this.day = day;

    }


    /**
     * Fills a new filter with the finished dish's desk and name and opens FilterDialog. If
     * getDoneDish returns null for that position, no dialog opens.
     */
    public final void onLeftItemClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {

        Dish dish = dishMgr.getDoneDish(i);
        if (dish == null)
            return;

        FilterDialog dlg = new FilterDialog();
        KFilter filter = new KFilter();
        filter.setDesk(dish.getDesk());
        filter.setFood(dish.getName());


        // FilterUpdateCallback receives the dialog's result and stores it in DishMgr.
        dlg.configure(filter,  new FilterUpdateCallback(this));
        dlg.show(getSupportFragmentManager(), "myDialogFragment");

    }


    /**
     * Removes a filter when its delete button is clicked. Positions outside the current list are
     * ignored, so a click that arrives after the list shrank cannot remove the wrong entry or
     * throw.
     */
    public final void onFilterItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int index) {

        if (index < 0 || index >= dishMgr.getFilters().size())
            return;

        dishMgr.getFilters().remove(index);

        // Redraws the whole list because removing an entry shifts the positions of every row after
        // it.
        filterAdapter.notifyDataSetChanged();

        dishMgr.saveFilters();
    }


    /*** 删除特定位置菜肴 ****/
    public final void  removeDishAt(List dishes, int index, DialogInterface dialog, int which) {

        dishes.remove(index);

        dishMgr.saveState();

        foodsAdapter.notifyDataSetChanged();

    }

    /*** 点击排序右边列表 ****/
    public final void onFoodChildClick(List dishes, BaseQuickAdapter baseQuickAdapter, View view, int index) {


        if (view.getId() == R.id.jd_item_dishStockTv) {
            // 删去菜品

            new AlertDialog.Builder(KdsHistoryActivity.this).setTitle( ((Dish)dishes.get(index)).getName())
                    .setMessage("确定删除此位置菜品？")
                    .setPositiveButton("确认", (dialog, which) -> removeDishAt(dishes, index, dialog, which))
                    .setNegativeButton("取消", null)
                    .show();


        }
    }

    /*** 点击排序右边列表 ****/
    public final void onFoodItemClick(List dishes, BaseQuickAdapter baseQuickAdapter, View view, int index) {

        // When disable_done is set in the preferences, the click returns immediately.
        boolean disable_done = prefs.getBoolean("disable_done", false);
        if (disable_done) 	// 禁止自动完成菜品
            return;

        Dish dish = (Dish) dishes.get(index);

    }


    /*******
     * 辅助函数区域开始
     **/

    /*** 加载日志内容到界面上 ****/
    public final void  loadLogs() {

        int cols = 1; // 1 per row
        // Each call replaces the adapter and layout with a fresh single-column list of the
        // matching logs.
        recyclerView.setLayoutManager(new GridLayoutManager(this, cols, RecyclerView.VERTICAL, false));

        removePrintDivider();
        String xdate = ((TextView) findViewById(R.id.tv_his_log_date)).getText().toString();
        String xtime_begin = ((TextView) findViewById(R.id.tv_his_log_time_begin)).getText().toString();
        String xtime_end = ((TextView) findViewById(R.id.tv_his_log_time_end)).getText().toString();

        // The range is built from the date label with the begin and end times, and the end gets
        // ":59". For example, 13:35 and 14:35 give "<date> 13:35" and "<date> 14:35:59", so the
        // end bound reaches the last second of that minute.
        List<KdsLog> logs = ActivityTracker.getDatabase().getLogQueries().selectDay(xdate + " " + xtime_begin, xdate + " " + xtime_end + ":59").executeAsList();

        LogsAdapter logsAdapter = new LogsAdapter(R.layout.kd_history_item, logs);
        recyclerView.setAdapter(logsAdapter);

    }

    /**
     * Log row with name, content, log time and tag. A state of 1 to 5 maps to 接单, 制作, 送单, 完成 or
     * 过期; null or any other value gives an empty label in front of the fs value.
     */
    public static class LogsAdapter extends BaseQuickAdapter<KdsLog, BaseViewHolder> {
        public LogsAdapter(int layoutResId, @Nullable List<KdsLog> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, KdsLog item) {
            helper.setText(R.id.jd_item_desknameTv, item.getName());
            helper.setText(R.id.jd_item_dishNameTv, item.getContent());

            helper.setText(R.id.jd_item_timeTv, item.getLogTime());

            String state = "";
            if  (item.getState() != null) {
                if (item.getState() == 1)
                    state = "接单";
                else if (item.getState() == 2)
                    state = "制作";
                else if (item.getState() == 3)
                    state = "送单";
                else if (item.getState() == 4)
                    state = "完成";
                else if (item.getState() == 5)
                    state = "过期";
            }
            helper.setText(R.id.jd_item_dishCountTv, state + " " + item.getFs());

            helper.setText(R.id.jd_item_dishStateTv , item.getTag());

        }
    }

    /**
     * Row for a finished dish: desk, name, quantity with unit, receive time with the done duration
     * in minutes, and the fs text.
     */
    public class LeftAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {
        public LeftAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, Dish item) {
            helper.setText(R.id.jd_item_desknameTv, item.getDesk());
            helper.setText(R.id.jd_item_dishNameTv, item.getName());

            String dottime = item.getDuration()+"分钟";
            if (!item.getQty2().equals("") && !item.getQty2().equals("0"))
                dottime += "   (" + item.getQty2() + " 条)";
            helper.setText(R.id.jd_item_timeTv , dottime);
            helper.setText(R.id.jd_item_dishCountTv, item.getQtyUnit());

            helper.setText(R.id.jd_item_timeTv, item.getReceiveTime() + " 用时" + item.getDoneDuration() + "分");

            helper.setText(R.id.jd_item_dishStateTv , item.getFsStr());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate, which inflates the layout given to the
        // constructor.
        setTheme(R.style.AppTheme_NoActionBar);

        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);



        // The same DishMgr instance that the three callbacks reach through this activity.
        this.dishMgr = DishMgr.getInstance();


        findViewById(R.id.bt_close).setOnClickListener(view -> onCloseClick(view));
        findViewById(R.id.bt_doneList).setOnClickListener(view -> onDoneListClick(view));
        // The query bar starts hidden; only the log view shows it.
        findViewById(R.id.layout_datetime).setVisibility(View.GONE);
        findViewById(R.id.bt_log_List).setOnClickListener(view -> onLogListClick(view));
        findViewById(R.id.bt_foodList).setOnClickListener(view -> onFoodListClick(view));
        findViewById(R.id.bt_foodPrint).setOnClickListener(view -> onFoodPrintClick(view));
        findViewById(R.id.bt_resetChef).setOnClickListener(view -> onResetChefClick(view));
        findViewById(R.id.bt_resetSeq).setOnClickListener(view -> onResetSeqClick(view));

        ((TextView) findViewById(R.id.time_text)).setText(KdsCenter.packageName + " " + KdsCenter.appVersion);

        layoutItems = (RelativeLayout)findViewById(R.id.layout_items);
        layoutNum = (RelativeLayout)findViewById(R.id.layout_num);

        // layout_items, layout_num and recycler_view_right are kept hidden, leaving the single
        // history RecyclerView for every view.
        layoutItems.setVisibility(View.INVISIBLE);
        layoutNum.setVisibility(View.INVISIBLE);


        findViewById(R.id.recycler_view_right).setVisibility(View.INVISIBLE);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_history);
        // Two permanent dividers, separate from the print-only printDivider that is added and
        // removed.
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL));

        // The finished list is the starting view.
        showLeftList();

        KdsCenter.uploadLog("200",  "启动:"+ this.getLocalClassName());

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onResume() {


        super.onResume();


    }


    /**
     * Does nothing until showFoodPrint has created the divider.
     */
    private void removePrintDivider() {
        if (printDivider != null)
            recyclerView.removeItemDecoration(printDivider);
    }

    /**
     * 菜品打印设置列表显示
     */
    public final void showFoodPrint() {
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1, RecyclerView.VERTICAL, false));
        // Removing the divider before adding it keeps at most one copy on the RecyclerView,
        // however many times this view is opened.
        removePrintDivider();
        if (printDivider == null)
            printDivider = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(printDivider);

        final List<Dish> dishes = dishMgr.getPendingDishes();
        foodsPrintAdapter = new FoodsPrintAdapter(R.layout.kd_food_print, dishes);

        foodsPrintAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int i) {
                // The dish is taken from the captured list by position and changed in place before
                // saveState.
                Dish dish = dishes.get(i);

                // Each box writes its own print code: default 0, print2 1, noprint -1. These match
                // the checks in FoodsPrintAdapter.convert, so a redraw shows exactly one box
                // checked.
                if (view.getId() == R.id.cl_checkBox_default){
                    dish.setPrint(0);
                }else if (view.getId() == R.id.cl_checkBox_print2){
                    dish.setPrint(1);
                }else if (view.getId() == R.id.cl_checkBox_noprint){
                    dish.setPrint(-1);
                }
                dishMgr.saveState();
                foodsPrintAdapter.notifyItemChanged(i);
                // Also redraws the row clicked before. For example, clicking row 4 after row 1
                // refreshes rows 4 and 1 and sets printPosition to 4.
                if(printPosition != i){
                    foodsPrintAdapter.notifyItemChanged(printPosition);
                    printPosition = i;
                }
            }

        });

        recyclerView.setAdapter(foodsPrintAdapter);

        ((TextView) findViewById(R.id.title_text)).setText("菜品打印设置");
    }


}
