/*
 * Lets a kitchen user pick a food item from a shelf-life catalog, print a chosen number of labels
 * for it, and browse a print history split into labels still within their shelf life and expired
 * ones. The catalog comes from DishMgr.shelfLifeList, or from the server through fetchShelfLife,
 * and is filtered by category buttons or search text into the foods list that backs the grid.
 * Printing renders each copy through a template, sends the joined text with
 * KdsCenter.printViaIntent, appends each copy to history and writes history to
 * ShelfLifeHistory.json. History is loaded on creation, keeping the last 7 days, and saved again
 * on destroy. A daily print counter is kept in preferences and reset when the date changes.
 */
package com.jaltavio.kds2;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bst.func;

import com.jaltavio.rest.XjkData;
import com.jaltavio.util.KdsCenter;
import com.jaltavio.util.RestClient;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;

import es.dmoral.toasty.Toasty;

import app.support.ConfigTemplate;
import app.support.ResultCallback;

import io.reactivex.disposables.Disposable;
import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.Sentry;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observer;
import com.google.gson.reflect.TypeToken;
import io.reactivex.schedulers.Schedulers;

/**
 * 小标签模版文件：shelflife.txt
 */
public class KdsShelfLifeActivity extends AppCompatActivity {

    public static final String TAG ="KdsShelfLifeActivity";
    public SharedPreferences prefs;

    /**
     * Static, so it is shared by every instance. printLabels sends "USB打印" jobs with PRINT_EXTRA
     * and any other value with PRINT_COOK. onCreate sets it to "KDS默认" on each creation.
     */
    public static String printer = "";
    /**
     * Static so the static CatesAdapter can read it to highlight the selected category. "全部" means
     * no category filter.
     */
    public static String selectedCate="全部";
    /**
     * Number of columns in the foods grid.
     */
    public int spanCount = 3;

    /**
     * Element 0 is always "全部". The rest are the distinct non-empty categories, in the order they
     * are first seen.
     */
    public final List<String> cates = new ArrayList<>();
    /**
     * Backing list of foodsAdapter. Filters clear and refill this same list and then notify the
     * adapter, so it must not be replaced with a new list object.
     */
    public final List<XjkData.ShelfLife> foods = new ArrayList<>();
    /**
     * Every label printed or loaded. The history adapter shows a filtered copy built by
     * filterHistory, not this list itself.
     */
    public final List<XjkData.ShelfLife> history = new ArrayList<>();
    public EditText searchEdit;
    /**
     * Holds the fetchShelfLife subscription so onDestroy can dispose it.
     */
    public Disposable disposable;
    public RecyclerView foodsRecycler;
    public BaseQuickAdapter catesAdapter;
    public BaseQuickAdapter historyAdapter;
    public BaseQuickAdapter foodsAdapter;
    public Disposable subscription = null;

    /**
     * Last history tab shown: true for expired, false for still valid. It is set by
     * refreshHistoryList and reused after printing so the same tab is redrawn.
     */
    public static boolean expiredMode = false;

    /**
     * Labels printed today, stored as shelf_print_seq next to shelf_print_date. It is incremented
     * once per copy before rendering, so PRNSEQ on the first label of a day is 1.
     */
    public int printSeq=1;
    /**
     * Responsible person printed in the USER field. It is loaded from the "device_user" preference
     * and defaults to "请选择".
     */
    public String user="";

    /**
     * Grid cell for one catalog item, showing its name, unit and formatted shelf life.
     */
    public static class FoodsAdapter extends BaseQuickAdapter<XjkData.ShelfLife, BaseViewHolder> {

        public FoodsAdapter(int layoutResId, @Nullable List<XjkData.ShelfLife> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder viewHolder, XjkData.ShelfLife item) {
            viewHolder.setText(R.id.jd_item_dishNameTv, item.getName());
            if (null!=item.getUnit()) {
                viewHolder.setText(R.id.jd_item_dishUnitTv, item.getUnit());
            }
           // A shelf life of 1 or less leaves the cell blank. For example, 2.3 shows as "2小时30分钟".
           if (item.getShelf_life()>1) {
               viewHolder.setText(R.id.jd_item_dish_ShelfLife, formatShelfLife(item.getShelf_life()));
           } else {
               viewHolder.setText(R.id.jd_item_dish_ShelfLife,"");
           }
       }


        // 1 , 1.3 ,  0.15  float 转时间
        public static String formatShelfLife(float shelfLife) {
            // 定义DecimalFormat对象，保留小数点后两位
            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            // 使用DecimalFormat对象格式化浮点数值
            String formattedShelfLife = decimalFormat.format(shelfLife);

            // The digits after the point count as minutes, not as a decimal fraction. 2 becomes
            // "2.00" and then "2小时". 1.3 becomes "1.30" and then "1小时30分钟". 0.15 becomes
            // "0小时15分钟".
            if (formattedShelfLife.contains(".00")) {
                return formattedShelfLife.replace(".00", "小时");
            } else {
                return formattedShelfLife.replace(".", "小时") + "分钟";
            }
        }
    }

    /**
     * Horizontal strip of category names. Only the entry equal to selectedCate gets the grey
     * border.
     */
    public static class CatesAdapter extends BaseQuickAdapter<String, BaseViewHolder>{

        public CatesAdapter(int layoutResId, @Nullable List<String> data) {
            super(layoutResId, data);
       }

        @Override
        public void convert(BaseViewHolder viewHolder, String item) {

            viewHolder.setText(R.id.jd_item_NameTv, item.trim());
            // Compares the untrimmed item, although the text shown is trimmed.
            if ( item.equals(selectedCate)) {
                viewHolder.setBackgroundRes(R.id.jd_item_NameTv, R.drawable.border_grey_button);
            } else {
                viewHolder.setBackgroundRes(R.id.jd_item_NameTv, R.color.transparent);
            }
        }
    }

    /**
     * Row of the print history showing print time, name, quantity with unit, and shelf life.
     */
    public static class HistoryAdapter extends BaseQuickAdapter<XjkData.ShelfLife, BaseViewHolder>{

        public HistoryAdapter(int layoutResId, @Nullable List<XjkData.ShelfLife> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(@NonNull BaseViewHolder viewHolder, XjkData.ShelfLife item) {
            String timeStr = item.getPrint_time();
            // print_time is stored as "yyyy-MM-dd HH:mm:ss". Keeping 16 characters drops the
            // seconds.
            if (timeStr.length()>16) timeStr = timeStr.substring(0,16);
            viewHolder.setText(R.id.sl_item_print_timeTv, timeStr);
            viewHolder.setText(R.id.sl_item_foodNameTv, item.getName());
            if (null!=item.getUnit() && !item.getUnit().equals("")) {
                // The unit is attached directly after the quantity. With no unit, only the
                // quantity is shown.
                viewHolder.setText(R.id.sl_item_food_UnitTv, item.getQty() + item.getUnit());
            } else {
                viewHolder.setText(R.id.sl_item_food_UnitTv, "" + item.getQty());
            }
            // Shows the raw number in hours, so 1.5 shows as "1.5小时" and 2 as "2小时".
            viewHolder.setText(R.id.sl_item_expireTv,  new DecimalFormat("##.##").format(item.getShelf_life()) + "小时");

       }
    }

    /**
     * Only redraws. The static refreshFoods(activity) instead rebuilds the adapter through
     * setupFoodsList.
     */
    private void refreshFoods() {

        this.foodsAdapter.notifyDataSetChanged();
    }

    /**
     * Builds a new FoodsAdapter over the same foods list and attaches it to foodsRecycler.
     * foodsRecycler must already be assigned.
     */
    private void setupFoodsList(){
        // 创建菜品列表适配器
        this.foodsAdapter = new FoodsAdapter(R.layout.kd_shelf_life_item, foods);
        this.foodsAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            // 选择菜品
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // When the "disable_done" preference is true, tapping an item does nothing.
                if (getPrefs(KdsShelfLifeActivity.this).getBoolean("disable_done", false)) return;

                // Uses a new ShelfLife built from the tapped entry, so setSeq and setPrint_time in
                // printLabels act on that object and not on the catalog entry.
                XjkData.ShelfLife sl = new XjkData.ShelfLife(foods.get(position));
                String sName = sl.getName();
                InputDialog fd = new InputDialog(KdsShelfLifeActivity.this, sName + " 打印数量", "1", false, new ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        // A quantity of 0 or less, including text that parses to 0, prints
                        // nothing.
                        int qty = KdsCenter.parseIntOrZero((String)result);
                        if ( qty > 0) {
                            printLabels(sl, qty);
                            // Re-filters history with the current tab so the new labels appear if
                            // they belong there.
                            refreshHistory(KdsShelfLifeActivity.this, isExpiredMode());
                        }
                    }
                    @Override
                    public void error(Object error) {}
                });
                fd.show();
                // Clearing the search fires afterTextChanged, which refills foods with the whole
                // catalog. This happens while the dialog is already showing.
                searchEdit.setText("");
                KdsCenter.hideKeyboard(KdsShelfLifeActivity.this);
            }
        });

        this.foodsRecycler.setAdapter(this.foodsAdapter);
    }

    /**
     * Replaces the adapter's data with a filtered copy of history. Labels added to history appear
     * only after this runs again.
     */
    private void refreshHistoryList(boolean mode) {
        ArrayList<XjkData.ShelfLife> list = filterHistory(mode);
        this.historyAdapter.setNewData(list);
        expiredMode = mode;
    }

    public static int getPrintSeq(KdsShelfLifeActivity activity) {
        return activity.printSeq;
    }

    public static BaseQuickAdapter getCatesAdapter(KdsShelfLifeActivity activity) {
        return activity.catesAdapter;
    }

    public static EditText getSearchEdit(KdsShelfLifeActivity activity) {
        return activity.searchEdit;
    }

    public static BaseQuickAdapter getFoodsAdapter(KdsShelfLifeActivity activity) {
        return activity.foodsAdapter;
    }

    public static List getCates(KdsShelfLifeActivity activity) {
        return activity.cates;
    }

    public static List getFoods(KdsShelfLifeActivity activity) {
        return activity.foods;
    }

    public static String getUser(KdsShelfLifeActivity activity) {
        return activity.user;
    }
    public static SharedPreferences getPrefs(KdsShelfLifeActivity activity) {
        return activity.prefs;
    }

    public static void setUser(KdsShelfLifeActivity activity, String value) {
        activity.user = value;
    }

    /**
     * Rebuilds the foods adapter instead of just notifying it, which also reattaches the item
     * click handler.
     */
    public static void refreshFoods(KdsShelfLifeActivity activity) {
        activity.setupFoodsList();
    }

    public static void refreshHistory(KdsShelfLifeActivity activity, boolean b) {
        activity.refreshHistoryList(b);
    }

    public static boolean isExpiredMode(){
        return expiredMode;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies when the window is built.
        this.setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        // 屏幕长亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_kds_shelf_life);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Date date = new Date();
        @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String nowDate = format.format(date);

        // The stored counter is kept only if it was written today. Otherwise it restarts at 0 and
        // today's date is saved, so the first print of a day gets 1.
        if ( nowDate.equals( this.prefs.getString("shelf_print_date","") )) {
            printSeq = this.prefs.getInt("shelf_print_seq",0);
        } else {
            // 非当天数据，要清空打印序号
            printSeq = 0;
            SharedPreferences.Editor editor = this.prefs.edit();
            editor.putString("shelf_print_date", nowDate);
            editor.putInt("shelf_print_seq", printSeq);
            editor.apply();
        }

        // 查询标签输入框
        searchEdit = findViewById(R.id.search_edit);

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //s:变化前的字符串; start：字符串开始位置; count：变化前的字符串大小；after:变化后的大小
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //s:变化后的字符串; start：字符串开始位置; before：变化前的字符串大小；count:变化后的大小
            }

            @Override
            public void afterTextChanged(Editable s) {
                //s:变化后的字符串
                String str = s.toString();
                // Searches by name substring across the whole catalog. The selected category is
                // ignored, and the match is case-sensitive.
                if(DishMgr.shelfLifeList  != null){
                    foods.clear();
                    for(XjkData.ShelfLife sl : DishMgr.shelfLifeList){
                        if(sl.getName().contains(str)){
                            foods.add(sl);
                        }
                    }
                    foodsAdapter.notifyDataSetChanged();
                }
            }
        });

        // 设置产品资料列表
        foods.clear();
        // Restarts the category list with "全部" and resets the static selection, which may still
        // hold a value from an earlier instance.
        cates.clear();
        selectedCate = "全部";
        cates.add("全部");

        if(DishMgr.shelfLifeList  != null) {
            for (XjkData.ShelfLife sl : DishMgr.shelfLifeList) {
                String name = sl.getName();
                foods.add(sl);
                // Items with a null or empty category appear only under "全部".
                if (null != sl.getCate() && !sl.getCate().equals("")) {
                    if (! cates.contains(sl.getCate()) ) {
                        cates.add(sl.getCate());
                    }
                }
            }
        }

        // 默认显示菜品大类列表“全部”

        // 先设置菜品大类列表
        RecyclerView catesRecycler = findViewById(R.id.recycler_view_cates);
        // A one-row horizontal grid, so the categories scroll sideways.
        catesRecycler.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false));

        this.catesAdapter = new CatesAdapter(R.layout.kd_cate_item, cates);
        this.catesAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

                // The search is cleared before filtering. Clearing fires the watcher, which
                // refills foods with everything, so doing it after the category filter would undo
                // that filter.
                searchEdit.setText("");
                KdsCenter.hideKeyboard(KdsShelfLifeActivity.this);

                selectedCate = cates.get(position);
                if(DishMgr.shelfLifeList != null) {
                    foods.clear();
                    for (XjkData.ShelfLife sl : DishMgr.shelfLifeList) {
                        // "全部" keeps every item. Any other selection keeps items whose category
                        // equals it exactly.
                        if (selectedCate.equals("全部") || selectedCate.equals(sl.getCate()) ) {
                            foods.add(sl);
                        }
                    }
                    foodsAdapter.notifyDataSetChanged();
                }
                // Redraws the strip so the highlight moves to the new selection.
                catesAdapter.notifyDataSetChanged();
            }
        });
        catesRecycler.setAdapter(catesAdapter);

        // 创建菜品列表适配器
        this.foodsRecycler = findViewById(R.id.recycler_view_foods);
        this.foodsRecycler.setLayoutManager(new GridLayoutManager(this, spanCount, GridLayoutManager.VERTICAL, false));
        // Must run after foodsRecycler is assigned above.
        setupFoodsList();

        // 加载打印历史数据
        loadHistory();

        findViewById(R.id.text_validity_period).setOnClickListener(this::onValidityClick);
        findViewById(R.id.text_expired).setOnClickListener(this::onExpiredClick);

        RecyclerView historyRecycler = findViewById(R.id.recycler_view_history);
        historyRecycler.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));

        // The adapter starts with the full history list, but refreshHistoryList below replaces it
        // with the valid-only copy straight away.
        this.historyAdapter = new HistoryAdapter(R.layout.kd_shelflife_history_item, history);

        historyRecycler.setAdapter(this.historyAdapter);

        // Needs historyAdapter to exist, so it must come after the line above.
        refreshHistoryList(false); // 显示有效期内的数据

        findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 设置责任人
        TextView textView = findViewById(R.id.select_user_labeltv);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a staff list, no picker is shown and only an error toast appears.
                if (null == DishMgr.staffList) {
                    Toasty.error(KdsShelfLifeActivity.this, "负责人列表为空").show();
                } else {

                    ChefSelectDialog csd = new ChefSelectDialog();
                    csd.collectStaffs("选择责任人", DishMgr.staffList, new ResultCallback() {
                        @Override
                        public void onSuccess(Object result) {
                            XjkData.Staff staff = (XjkData.Staff)result;
                            // The chosen name is stored under "device_user" so the next onCreate
                            // restores it.
                            user = staff.getName();
                            SharedPreferences.Editor editor = getPrefs(KdsShelfLifeActivity.this).edit();
                            editor.putString("device_user", getUser(KdsShelfLifeActivity.this));
                            editor.apply();
                            TextView textView = findViewById(R.id.select_user_labeltv);
                            textView.setText(getUser(KdsShelfLifeActivity.this));
                        }
                        @Override
                        public void error(Object error) {
                        }
                    });

                    csd.show(KdsShelfLifeActivity.this.getSupportFragmentManager(), "DialogFragment");
                }
            }
        });
        user = this.prefs.getString("device_user", "请选择");
        textView = findViewById(R.id.select_user_labeltv);
        textView.setText(user);

        // 选择打印机
        findViewById(R.id.select_print_labeltv).setOnClickListener(this::showPrinterDialog);
        printer = "KDS默认";
        textView = findViewById(R.id.select_print_labeltv);
        textView.setText(printer);
        // 下载在线模版
        KdsCenter.downloadFile("template/SL"+KdsCenter.account+"Label.txt", "shelflife.tmp", new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                String test = KdsCenter.readFileGbk(KdsCenter.downloadDir+"/shelflife.tmp");
                // The file is accepted only if it contains a "/NAME/" or "/Caipm/" placeholder. If
                // the rename fails, any earlier shelflife.txt stays.
                if (test.contains("/NAME/") || test.contains("/Caipm/")) {
                    File file = new File(KdsCenter.downloadDir+"/shelflife.tmp");
                    if (file.renameTo(new File(KdsCenter.downloadDir+"/shelflife.txt"))) {
                        KdsCenter.uploadLog("100", "更新在线模版 - SL"+KdsCenter.account+"Label.txt");
                    }
                }
            }
            @Override
            public void error(Object error) {
                // The error value is cast to String. A "404" means no template exists for this
                // account, so the local copy is deleted and printLabels falls back to
                // readPrintTemplate. Other errors keep the existing file.
                if (((String) error).equals("404")) {
                    if (func.fileIsExists(KdsCenter.downloadDir+"/shelflife.txt")) {
                        KdsCenter.deleteFile(KdsCenter.downloadDir+"/shelflife.txt");
                        KdsCenter.uploadLog("100", "删除在线模版 - shelflife.txt");
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // History is written again so labels from this session survive.
        saveHistory();
        if(disposable != null) disposable.dispose();
    }

    private void showPrinterDialog(View v) {
        final String[] items = new String[]{"USB打印","KDS默认"};

        new AlertDialog.Builder(this).setTitle("请选择打印方式").setItems(items,
                (dialog, which) -> {
                    printer = items[which];
                    TextView textView = findViewById(R.id.select_print_labeltv);
                    textView.setText(printer);
                    // Stored under "shelft_printer". onCreate does not read it back.
                    this.prefs.edit().putString("shelft_printer",printer).apply();
                }).setNegativeButton("取消", null).show();
    }

    /**
     * Shows labels still within their shelf life and moves the highlight to the validity tab.
     */
    private void onValidityClick(View v) {
        refreshHistoryList(false);
        findViewById(R.id.text_validity_period).setBackgroundResource(R.drawable.border_grey_button);
        findViewById(R.id.text_expired).setBackgroundResource(R.color.transparent);

    }

    /**
     * Shows expired labels and moves the highlight to the expired tab.
     */
    private void onExpiredClick(View v) {
        refreshHistoryList(true);
        findViewById(R.id.text_validity_period).setBackgroundResource(R.color.transparent);
        findViewById(R.id.text_expired).setBackgroundResource(R.drawable.border_grey_button);
    }

    /**
     * Returns 1 plus the largest seq among today's history labels with the same name, or 1 if
     * there are none. For example, if today holds copies with seq 1 and 2, the result is 3. Each
     * copy in printLabels is added to history before the next copy is numbered, so a batch of
     * three on a fresh day gets 1, 2 and 3.
     */
    public int nextPrintSeq(XjkData.ShelfLife label) {
        String datePiece = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        int seq = 1;
        for (XjkData.ShelfLife item: history) {
            if (item.getPrint_time().startsWith(datePiece) && item.getName().equals(label.getName())) {
                if (item.getSeq() >= seq) seq = item.getSeq() + 1;
            }
        }
        return seq;
    }

    public void loadHistory() {
        Gson gson = new Gson();
        String json = KdsCenter.readInternalFile("ShelfLifeHistory.json");
        // An empty file leaves history unchanged.
        if (json.equals("")) return;
        try {
            ArrayList<XjkData.ShelfLife> list = gson.fromJson(json, new TypeToken<ArrayList<XjkData.ShelfLife>>(){}.getType());

            // Cleared only after the JSON parsed. If a later date fails to parse, the labels read
            // before it stay and the rest are lost.
            history.clear();

            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

            for(XjkData.ShelfLife item : list) {
                Date outTime = format.parse(item.getPrint_time());
                if (null == outTime ) continue;

                Date now = new Date();
                // Whole days by integer division. An age of 6 days 23 hours gives 6 and is kept,
                // while exactly 7 days is dropped.
                long diffDays = (now.getTime() - outTime.getTime()) / ( 1000L * 60 * 60 * 24);
                if (diffDays < 7) history.add(item); // 只加载最近7天内的历史数据
            }
        } catch (Exception e) {
            // 加载异常，将数据保存到日志中
            Sentry.setExtra("ShelfLife", json);
            Sentry.captureException(e);
        }
    }

    /**
     * Overwrites the file with the whole in-memory history. Pruning to 7 days happens only on the
     * next load.
     */
    public void saveHistory() {
        try {
            Gson gson = new Gson();
            String json = gson.toJson(history);
            KdsCenter.writeInternalFile("ShelfLifeHistory.json", json);
        } catch (Exception e) {
            Sentry.clearBreadcrumbs();
            Sentry.captureException(e);
        }
    }

    /**
     * flag true returns labels whose age in hours exceeds shelf_life. flag false returns the rest.
     * For example, a label printed 90 minutes ago has an age of 1.5, so with shelf_life 2 it is
     * still valid, and with 1 it is expired.
     */
    public ArrayList<XjkData.ShelfLife> filterHistory(boolean flag) {
        ArrayList<XjkData.ShelfLife> newData = new ArrayList<>();
        Date outTime;
        @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

        for (XjkData.ShelfLife item : history) {
            try {
                outTime = format.parse(item.getPrint_time());

                if (null == outTime ) continue;

                Date now = new Date();
                float diffHours = (now.getTime() - outTime.getTime()) / (1 * 60 * 60 * 1000f);

                if (diffHours > item.getShelf_life() && flag) {
                    newData.add(item);
                } else if (diffHours <= item.getShelf_life() && !flag) {
                    newData.add(item);
                }
            } catch( ParseException pe){
                // Labels whose print time cannot be parsed are left out of both tabs.
                continue;
            }
        }
        return newData;
    }

    /**
     * Prints sum copies of lbl as one job. Each copy gets its own counter value, same-day seq and
     * print time.
     */
    public void printLabels(XjkData.ShelfLife lbl, int sum) {
        StringBuilder s = new StringBuilder();
        KdsShelfLifeActivity self = this;
        int num = sum;
        for (int i = 0; i < num; i++) {
            XjkData.ShelfLife label = new XjkData.ShelfLife(lbl);
            printSeq++;
            // The counter is saved after every copy, so an interrupted batch still keeps the
            // count.
            this.prefs.edit().putInt("shelf_print_seq",printSeq).apply();

            label.setSeq(self.nextPrintSeq(label));
            String fileTemplatePath = KdsCenter.downloadDir + "/shelflife.txt";
            String template;
            // A downloaded shelflife.txt takes precedence over the built-in template. This check
            // is repeated for each copy.
            if (func.fileIsExists( fileTemplatePath )) {
                template = KdsCenter.readFileGbk( fileTemplatePath );
            } else {
                template = KdsCenter.readPrintTemplate(self, "");
            }
            // Rendering happens before print_time is set. PRNTTIME and the other time fields read
            // the clock themselves.
            s.append(self.renderLabel(label , template));
            // 写打印时间
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            Date now = new Date();
            // The time is set before the copy joins history, so nextPrintSeq for the next copy
            // sees today's date on it.
            label.setPrint_time(format.format(now));
            // 保存到内存，准备写入内部文件
            history.add(label);
        }

        KdsUtils.lastPrintedDish = null;
        // 按选择的打印方式打印
        if (printer.equals("USB打印")) {
            KdsCenter.printViaIntent(this, s.toString(), KdsUtils.PRINT_EXTRA);
        } else {
            KdsCenter.printViaIntent(this, s.toString(), KdsUtils.PRINT_COOK);
        }
        this.saveHistory();
    }

    /**
     * ConfigTemplate calls GetValue for each placeholder while expanding. Field names match
     * regardless of case, and unknown names expand to an empty string.
     */
    public String renderLabel(XjkData.ShelfLife label , String sTemplate) {

        ConfigTemplate ctpl = new ConfigTemplate(sTemplate);
        ctpl.expandScan(0, new ConfigTemplate.ValueProvider() {
            @SuppressLint("SimpleDateFormat")
            @Override
            public String GetValue(String sFieldName, String sExpandChar, int nTime) {
                String fieldName = sFieldName.toUpperCase();

                if (fieldName.equals("SHOPNAME")) {
                    return KdsCenter.shopName;
                } else if (fieldName.equals("NAME")) {
                    return label.getName();
                } else if (fieldName.equals("USER")) {
                    return getUser(KdsShelfLifeActivity.this);

                } else if (fieldName.equals("UNIT")) {
                    return label.getUnit();
                } else if (fieldName.equals("STORAGE")) {
                    return label.getStorage();
                } else if (fieldName.equals("CHEF")) {
                    // CHEF and UID always expand to empty text.
                    return "";
                } else if (fieldName.equals("SEQ")) {  // 返回产品在同一天的打印次序
                    return "" + label.getSeq();
                } else if (fieldName.equals("PRNSEQ")) {  // 返回打印号
                    // The daily counter as it stands after this copy's increment.
                    return getPrintSeq(KdsShelfLifeActivity.this)  + "";
                } else if (fieldName.equals("QTY")) {
                    DecimalFormat df = new DecimalFormat("##.##");
                    return df.format(label.getQty());
                } else if (fieldName.equals("UID")) {
                    return "";
                } else if (fieldName.equals("PRNTTIME")) {
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                    Date outTime = new Date();
                    return format.format(outTime);
                } else if (fieldName.equals("OPTIMALTIME")) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

                    // 获取当前日期和时间
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date());

                    // optimal_time is added as whole days. The fraction is dropped, so 2.9 adds 2
                    // days.
                    int leftDays =(int) label.getOptimal_time();
                    calendar.add(Calendar.DATE, leftDays); // 加上天数

                    return format.format(calendar.getTime());

                } else if (fieldName.equals("EXPIRATIONTIME")) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                    // 获取当前日期和时间
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date());
                    // shelf_life is added as whole days here, unlike ENDTIME, which reads it as
                    // hours.
                    int leftDays =(int) label.getShelf_life(); // 失效天数
                    calendar.add(Calendar.DATE, leftDays); // 加上失效天数
                    return format.format(calendar.getTime());

                } else if (fieldName.equals("ENDTIME")) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                    // 获取当前日期和时间
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date());
                    // Reads shelf_life as hours and minutes. For 1.3, the whole part gives 1 hour.
                    // The rest, 0.29999995 as a float, times 100 rounds to 30 minutes. The result
                    // is now plus 1 hour 30 minutes.
                    int leftHour = (int) label.getShelf_life();
                    float right = label.getShelf_life() - leftHour;
                    // 小数部分表示分钟
                    int min = Math.round(right * 100);

                    calendar.add(Calendar.HOUR, leftHour); // 加上小时
                    calendar.add(Calendar.MINUTE, min); // 加上分钟

                    return format.format(calendar.getTime());
                } else if (fieldName.equals("EXPIRATION")) {

                    // Same text as the grid cell, for example "1小时30分钟".
                    return FoodsAdapter.formatShelfLife(label.getShelf_life());


                }

                return "";
            }

        });
        return ctpl.getResult();
    }

    /**
     * Asks the server for the catalog on an io thread and handles the reply on the main thread. It
     * fills foods and cates directly and does not change DishMgr.shelfLifeList, which search and
     * category clicks still refill from.
     */
    public void fetchShelfLife(String query) {
        RestClient.getApi().getShelfLife(RestClient.buildAuthParams(KdsCenter.account, query))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<XjkData>() {
            @Override
            public void onNext(XjkData xjkData) {
                int result = xjkData.getResult();
                // Only a result of 1 is treated as success. Any other value leaves the lists as
                // they are.
                if (result == 1) {
                    foods.clear();
                    cates.clear();
                    cates.add("全部");

                    if (xjkData.getShelfLife() != null) {
                        for (XjkData.ShelfLife item : xjkData.getShelfLife()) {
                            foods.add(item);
                            // 收集菜品组的菜品大类
                            if (null != item.getCate() && !item.getCate().equals("")) {
                                if (!cates.contains(item.getCate())) {
                                    cates.add(item.getCate());
                                }
                            }
                        }
                        // Rebuilds the foods adapter around the refilled list.
                        refreshFoods(KdsShelfLifeActivity.this);
                    }
                    catesAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Throwable e) {
                // 连接失败, 异常信息...
                SentryLogcatAdapter.e("sysUtil", "XjkData : Error:" + e.getMessage());
                // 失败后刷新一次菜品列表
                refreshFoods(KdsShelfLifeActivity.this);
            }

            @Override
            public void onSubscribe(Disposable d) {
                // Kept so onDestroy can dispose the request if the screen closes first.
                disposable = d;
            }

            @Override
            public void onComplete() {
            }
        });
    }
}
