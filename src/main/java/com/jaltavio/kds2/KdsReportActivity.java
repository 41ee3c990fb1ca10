/*
 * Shows one of three daily kitchen reports for this device in a SmartTable: an itemised order
 * list, a per-dish total or a per-chef total. Three buttons set reportType and call refreshTable,
 * which onResume also posts so the table is built once the view has a width. refreshTable turns
 * dateMillis into a yyyy-MM-dd day and runs the matching query for that day on the database from
 * ActivityTracker. It then hands the rows to a TableData whose Column objects pick values by field
 * name. For the chef report, the rows are first copied into ChefSummary objects, which also get
 * each chef's card number from DishMgr.staffList.
 */
package com.jaltavio.kds2;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bin.david.form.core.SmartTable;
import com.bin.david.form.data.column.Column;
import com.bin.david.form.data.format.sequence.NumberSequenceFormat;
import com.bin.david.form.data.style.FontStyle;
import com.bin.david.form.data.style.LineStyle;
import com.bin.david.form.data.table.TableData;
import com.jaltavio.kds2.data.GroupByChef;
import com.jaltavio.rest.XjkData;
import com.jaltavio.util.ActivityTracker;
import com.jaltavio.util.KdsCenter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class KdsReportActivity extends AppCompatActivity {

    public static final String TAG = "KdsReportActivity";
    /**
     * Chooses which report refreshTable builds: the bt_doneList button selects ITEMS, bt_allList
     * selects NAME and bt_filterList selects CHEF.
     */
    public enum Report {
      ITEMS, NAME, CHEF
    };
    /**
     * Starts as ITEMS, so the first refresh posted from onResume shows the itemised list.
     */
    public Report reportType = Report.ITEMS;
    public SmartTable table;
    /**
     * Set when the activity object is built. refreshTable formats it as the day to query, while
     * the date labels in onCreate format the current time instead.
     */
    public long dateMillis = System.currentTimeMillis();

    /**
     * Passing the layout to the superclass lets super.onCreate inflate it, which is why the
     * findViewById calls in onCreate come after that call.
     */
    public KdsReportActivity() {
        super(R.layout.activity_kds_report);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate inflates the layout, so the views are created with this theme.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);

        table = findViewById(R.id.table);
        table.setVisibility(View.VISIBLE);
        findViewById(R.id.bt_close).setOnClickListener(this:: onCloseClick);

        findViewById(R.id.bt_doneList).setOnClickListener(this::onDoneListClick);
        findViewById(R.id.bt_filterList).setOnClickListener(this::onFilterListClick);
        findViewById(R.id.bt_allList).setOnClickListener(this::onAllListClick);
        KdsCenter.uploadLog("200", "启动:" + this.getLocalClassName());

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        String sday = sdf.format(new Date());

        TextView tv = findViewById(R.id.bt_date);
        tv.setText("查询日期\n" + sday);

        tv = findViewById(R.id.time_text);
        tv.setText(sday);
    }

    private void onCloseClick(View v) {
      finish();
    }

    private void onDoneListClick(View v) {
      this.reportType = Report.ITEMS;
      refreshTable();
    }

    private void onFilterListClick(View v) {
      reportType = Report.CHEF;
      refreshTable();
    }

    private void onAllListClick(View v) {
      reportType = Report.NAME;
      refreshTable();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreate and on every return to the screen, so the table always shows the
        // current database contents for the selected report. Posted so the table has its width.
        table.post(this::refreshTable);
    }

    public final void refreshTable() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        String sday = sdf.format(new Date(dateMillis));

        table.setZoom(true, 1.0F, .5F);
        table.getConfig().setShowXSequence(false);
        table.getConfig().setColumnTitleStyle(new FontStyle(22, Color.BLACK));
        table.getConfig().setHorizontalPadding(10);
        table.getConfig().setFixedTitle(true);
        table.getConfig().setTableTitleStyle(new FontStyle(32, Color.DKGRAY));
        table.setPadding(0, 0, 0, 0);
        // FontStyle and LineStyle defaults are static, so these calls change the defaults for
        // every table built afterwards. The item report lowers the text size again to 18 before
        // setting its data.
        FontStyle.setDefaultTextSize(20);
        LineStyle.setDefaultLineColor(Color.DKGRAY);
        LineStyle.setDefaultLineSize(1.f);
        table.getConfig().setCountStyle(new FontStyle(22, Color.BLACK));

        if (reportType == Report.ITEMS) {
            AppDatabase db = ActivityTracker.getDatabase();
            // Bounds are strings: the "yyyy-MM-dd" day, and the same day with " 24:00:00"
            // appended, as in the other reports.
            List itemList = db.getQueries().selectDay(sday, sday + " 24:00:00")
                    .executeAsList();
            // The second argument of each Column is the field read from each row object; the first
            // is the header text.
            Column<String> tv1 = new Column<>("桌台", "desk");
            Column<String> tv2 = new Column<>("名称", "name");
            Column<String> tv3 = new Column<>("数量", "qty");
            Column<String> tv4 = new Column<>("编号", "unit");
            Column<String> tv5 = new Column<>("要求", "kw");
            Column<String> tv6 = new Column<>("下单时间", "time");
            Column<String> tv7 = new Column<>("厨师", "chef");
            table.getConfig().setShowYSequence(false);
            // getWidth is only non-zero once layout has run, which the posted call from onResume
            // waits for. The table is made at least the view width minus 80 pixels.
            table.getConfig().setMinTableWidth(table.getWidth() - 80);
            // Columns appear in the order passed, so the time column comes first, followed by
            // desk, name, qty, unit, kw and chef.
            TableData tableData = new TableData("本机接单明细", itemList,
                    tv6, tv1, tv2, tv3, tv4, tv5, tv7);
            // With the count row shown, each autoCount column gets a total at the bottom; in this
            // report only the quantity is summed.
            tableData.setShowCount(true);
            tv3.setAutoCount(true);
            FontStyle.setDefaultTextSize(18);
            table.setTableData(tableData);
        } else if (reportType == Report.NAME) {
            AppDatabase db = ActivityTracker.getDatabase();
            List itemList = db.getQueries()
                    .groupByName(sday, sday + " 24:00:00")
                    .executeAsList();
            Column<String> tv1 = new Column<>("菜品", "name");
            Column<String> tv2 = new Column<>("单位", "unit");
            Column<Integer> tv3 = new Column<>("数量", "count");
            Column<Double> tv4 = new Column<>("单价", "max");
            Column<Double> tv5 = new Column<>("金额", "sum");
            TableData tableData = new TableData("本机完成菜品汇总", itemList, tv1, tv2, tv3, tv4, tv5);
            // Unlike the item list, this report shows the row-number column, formatted below.
            table.getConfig().setShowYSequence(true);
            table.getConfig().setMinTableWidth(table.getWidth() - 80);
            tableData.setShowCount(true);
            tv3.setAutoCount(true);
            tv5.setAutoCount(true);
            tableData.setYSequenceFormat(
                    new NumberSequenceFormat() {
                        // First sequence cell stays blank, the rest are numbered from 1
                        public String format(Integer position) {
                            if (position ==  1) return "";
                            else return position - 1 + "";
                        }
                    });
            table.setTableData(tableData);
        } else if (reportType == Report.CHEF) {
            AppDatabase db = ActivityTracker.getDatabase();
            // The grouped rows are copied into ChefSummary so that each row can also carry a card
            // number taken from the staff list.
            List<GroupByChef> items = db.getQueries()
                    .groupByChef(sday, sday + " 24:00:00")
                    .executeAsList();
            List<ChefSummary> items2 = new ArrayList<>();
            for (GroupByChef it : items) {
                ChefSummary c = new ChefSummary();
                c.chef = it.getChef();
                // Stays empty when no staff member has this chef's name.
                c.card_no = "";
                c.qty = it.getCount();
                c.amt = it.getSum();
                // The first staff entry whose name equals the chef's supplies the card number; any
                // later entry with the same name is ignored.
                for (XjkData.Staff k : DishMgr.staffList) {
                    if (it.getChef().equals(k.getName())) {
                        c.card_no = k.getCard();
                        break;
                    }
                }
                items2.add(c);
            }

            Column<String> tv1 = new Column<>("工号", "card_no");
            Column<String> tv2 = new Column<>("姓名", "chef");
            Column<Integer> tv3 = new Column<>("数量", "qty");
            Column<Double> tv4 = new Column<>("金额", "amt");
            table.getConfig().setShowYSequence(true);
            table.getConfig().setMinTableWidth(table.getWidth() - 80);
            TableData tableData = new TableData("本机厨师完成汇总", items2, tv1, tv2, tv3, tv4);
            table.getConfig().setShowYSequence(true);
            table.getConfig().setMinTableWidth(table.getWidth() - 80);
            tableData.setShowCount(true);
            tv3.setAutoCount(true);
            tv4.setAutoCount(true);
            tableData.setYSequenceFormat(new NumberSequenceFormat() {
                // Same numbering as the dish summary: position 1 gives an empty cell and position
                // 3 gives "2".
                public String format(Integer position) {
                    if (position ==  1) return "";
                    else return position - 1 + "";
                }
            });
            table.setTableData(tableData);

        }
    }

    // Field names are read by the table columns
    public static class ChefSummary {
        public String chef;
        public String card_no;
        /**
         * qty takes the group's count and amt its sum; both columns are auto-counted into the
         * totals row.
         */
        public Long qty;
        public Double amt;
    }
}
