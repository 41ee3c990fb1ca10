/*
 * Manages sell-out records for the kitchen. A food grid, filtered by category tab or by name
 * search, lets staff enter a remaining quantity for a dish. A side list shows the records in
 * DishMgr.pendingItems, either those sold out (quantity 0) or those with stock left (above 0).
 * Entering a quantity updates the record with the same name and unit, or adds a new one; it then
 * switches the side list to the matching tab and saves the cache through KdsUtils. loadData
 * reloads the records through PostgresDatabase when the printer type is "tc", and through
 * KdsUtils.fetchSellOut otherwise. The selected category, the shown tab and the printer name are
 * static fields shared with the static adapters, and the chosen responsible user and printer are
 * stored in shared preferences.
 */
package com.jaltavio.kds2;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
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

import app.support.ResultCallback;

import com.jaltavio.rest.XjkData;
import com.jaltavio.util.KdsCenter;
import com.jaltavio.util.PostgresDatabase;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import es.dmoral.toasty.Toasty;

import io.reactivex.disposables.Disposable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class KdsSelloutActivity extends AppCompatActivity {

  public static final String TAG = "KdsSelloutActivity";
  public SharedPreferences prefs;
  public EditText searchEdit;
  public RecyclerView foodsList;
  /**
   * Number of columns in the food grid.
   */
  public int spanCount = 3;
  /**
   * Static so that the static CatesAdapter can compare each tab against it to highlight the chosen
   * one; onCreate resets it to the all-categories entry.
   */
  public static String selectedCate;
  public Disposable disposable;
  /**
   * True while the sold-out tab is shown; refreshList and the KdsUtils fetch path redraw whichever
   * tab this names.
   */
  public static boolean showSellout = true;
  public static String printerName = "";
  public final List<String> cateNames = new ArrayList<>();
  /**
   * Backing list of the food grid. The filters clear and refill this same list and then notify
   * foodsAdapter.
   */
  public final List<XjkData.Food> foodItems = new ArrayList<>();
  /**
   * Backing list of the history adapter, refilled in place by filterSellOutRecords.
   */
  public final List<XjkData.SellOut> sellOutItems = new ArrayList<>();
  public Disposable pendingDisposable = null;
  public BaseQuickAdapter catesAdapter;
  public BaseQuickAdapter sellOutAdapter;
  public BaseQuickAdapter foodsAdapter;
  /**
   * One column for the history list.
   */
  public int historySpan = 1;
  public String deviceUser = "";

  public static class CatesAdapter extends BaseQuickAdapter<String, BaseViewHolder> {
    public CatesAdapter(int layoutResId, @Nullable List<String> data) {
      super(layoutResId, data);
    }

    @Override
    public void convert(BaseViewHolder viewHolder, String item) {
      viewHolder.setText(R.id.jd_item_NameTv, item.trim());
      // Compares against the static selection, so after a tab click the whole adapter is refreshed
      // to move the highlight.
      if (item.equals(getSelectedCate())) {
        viewHolder.setBackgroundRes(R.id.jd_item_NameTv, R.drawable.border_grey_button);
      } else {
        viewHolder.setBackgroundRes(R.id.jd_item_NameTv, R.color.transparent);
      }
    }
  }

  public static class SellOutAdapter extends BaseQuickAdapter<XjkData.SellOut, BaseViewHolder> {
    public SellOutAdapter(int layoutResId, @Nullable List<XjkData.SellOut> data) {
      super(layoutResId, data);
    }

    @Override
    public void convert(@NonNull BaseViewHolder helper, XjkData.SellOut item) {
      SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
      helper.setText(R.id.sl_item_print_timeTv, dateFormat.format(new Date(item.getBeginTime())));
      helper.setText(R.id.sl_item_foodNameTv, item.getFoodName());
      // A zero quantity shows the sold-out label. Any other quantity is shown as remaining, with
      // unit3 appended only when it is non-empty.
      if (item.getSoldQty() == 0) {
        helper.setText(R.id.sl_item_food_UnitTv, "沽清");
      } else if (item.getUnit3() == null || item.getUnit3().equals("")) {
        helper.setText(R.id.sl_item_food_UnitTv, "剩余 " + KdsCenter.formatNumber(item.getSoldQty()));
      } else {
        helper.setText(R.id.sl_item_food_UnitTv, "剩余 " + KdsCenter.formatNumber(item.getSoldQty()) + item.getUnit3());
      }
      helper.setText(R.id.sl_item_expireTv, item.getNote());
    }
  }

  public static class FoodsAdapter extends BaseQuickAdapter<XjkData.Food, BaseViewHolder> {
    public FoodsAdapter(int layoutResId, @Nullable List<XjkData.Food> data) {
      super(layoutResId, data);
    }

    @Override
    public void convert(BaseViewHolder viewHolder, XjkData.Food item) {
      viewHolder.setText(R.id.jd_item_dishNameTv, item.getName());
      if (item.getUnit() != null) viewHolder.setText(R.id.jd_item_dishUnitTv, item.getUnit());
      // Shelf-life text is cleared in every food cell.
      viewHolder.setText(R.id.jd_item_dish_ShelfLife, "");
    }
  }

  @Override
  @SuppressLint("ClickableViewAccessibility")
  public void onCreate(Bundle savedInstanceState) {
    setTheme(R.style.AppTheme_NoActionBar);
    super.onCreate(savedInstanceState);
    // Keeps the display on while this screen is open.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    setContentView(R.layout.activity_kds_sellout);

    prefs = PreferenceManager.getDefaultSharedPreferences(this);

    searchEdit = findViewById(R.id.search_edit);
    searchEdit.addTextChangedListener(
        new TextWatcher() {
          // Filters the full DishMgr.foodList by name substring and ignores the selected category.
          // An empty text matches every food, because contains("") is true.
          public void afterTextChanged(Editable text) {
            String filter = text.toString();
            if (DishMgr.foodList != null) {
              foodItems.clear();
              for (XjkData.Food it : DishMgr.foodList) {
                if (it.getName().contains(filter)) {
                  foodItems.add(it);
                }
              }
              foodsAdapter.notifyDataSetChanged();
            }
          }

          public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

          public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

    // The category strip starts with the all-categories entry, followed by each distinct non-empty
    // category in the order foods first use it; all foods are shown at first.
    foodItems.clear();
    cateNames.clear();
    selectedCate = "全部";
    cateNames.add("全部");

    if (DishMgr.foodList != null) {
      for (XjkData.Food it : DishMgr.foodList) {
        foodItems.add(it);
        if (it.getCate() != null && !it.getCate().equals("") && !cateNames.contains(it.getCate()))
          cateNames.add(it.getCate());
      }
    }

    RecyclerView recyclerView = findViewById(R.id.recycler_view_cates);
    // One row scrolling horizontally, so the categories sit in a single strip.
    recyclerView.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.HORIZONTAL, false));
    catesAdapter = new CatesAdapter(R.layout.kd_cate_item, cateNames);
    catesAdapter.setOnItemClickListener(
        new BaseQuickAdapter.OnItemClickListener() {
          @Override
          public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            // Clearing the search fires the TextWatcher, which refills every food. The category
            // filter below runs after it, so its result is what the grid shows.
            searchEdit.setText("");
            KdsCenter.hideKeyboard(KdsSelloutActivity.this);
            setSelectedCate(cateNames.get(position));
            if (DishMgr.foodList != null) {
              foodItems.clear();
              for (XjkData.Food it : DishMgr.foodList) {
                // The all-categories entry keeps every food; any other selection keeps only foods
                // whose category equals it.
                if (getSelectedCate().equals("全部") || getSelectedCate().equals(it.getCate())) {
                  foodItems.add(it);
                }
              }
              foodsAdapter.notifyDataSetChanged();
            }
            catesAdapter.notifyDataSetChanged();
          }
        });
    recyclerView.setAdapter(catesAdapter);

    foodsList = findViewById(R.id.recycler_view_foods);
    foodsList.setLayoutManager(
        new GridLayoutManager(this, spanCount, GridLayoutManager.VERTICAL, false));

    setupFoodsList();

    findViewById(R.id.text_sellout_list).setOnClickListener(this::onSelloutTabClick);
    findViewById(R.id.text_left_qty_list).setOnClickListener(this::onLeftQtyTabClick);

    RecyclerView rlv1 = findViewById(R.id.recycler_view_history);
    rlv1.setLayoutManager(
        new GridLayoutManager(this, historySpan, GridLayoutManager.VERTICAL, false));
    sellOutAdapter = new SellOutAdapter(R.layout.kd_shelflife_history_item, sellOutItems);
    rlv1.setAdapter(sellOutAdapter);

    findViewById(R.id.bt_close)
        .setOnClickListener(
            new View.OnClickListener() {
              public void onClick(View v) {
                finish();
              }
            });

    findViewById(R.id.select_user_labeltv)
        .setOnClickListener(
            new View.OnClickListener() {
              public void onClick(View v) {
                // Without a staff list there is nothing to pick, so an error toast is shown
                // instead of the dialog.
                if (DishMgr.staffList == null) {
                  Toasty.error(KdsSelloutActivity.this, "负责人列表为空").show();
                  return;
                }
                ChefSelectDialog d = new ChefSelectDialog();
                d.collectStaffs(
                    "选择责任人",
                    DishMgr.staffList,
                    new ResultCallback() {
                      // The chosen staff name becomes the device user. It is saved under
                      // device_user for later launches and replaces the label text.
                      public void onSuccess(Object acct) {
                        XjkData.Staff c = (XjkData.Staff) acct;
                        setDeviceUser(c.getName());
                        SharedPreferences.Editor edit = getPrefs().edit();
                        edit.putString("device_user", getDeviceUser());
                        edit.apply();
                        ((TextView) findViewById(R.id.select_user_labeltv)).setText(getDeviceUser());
                      }

                      public void error(Object msg) {}
                    });
                d.show(getSupportFragmentManager(), "DialogFragment");
              }
            });
    // Shows the saved user, or the prompt text when none has been saved.
    deviceUser = prefs.getString("device_user", "请选择");
    ((TextView) findViewById(R.id.select_user_labeltv)).setText(deviceUser);

    findViewById(R.id.select_print_labeltv).setOnClickListener(this::onPrinterClick);
    // The label starts at the second print option each time the screen is created.
    printerName = "KDS默认";
    ((TextView) findViewById(R.id.select_print_labeltv)).setText(printerName);

    // The same loadData runs again on each tap of the refresh label.
    loadData();
    findViewById(R.id.refresh_labeltv).setOnClickListener(this::onRefreshClick);
  }

  private void setupFoodsList() {
    foodsAdapter = new FoodsAdapter(R.layout.kd_shelf_life_item, foodItems);
    foodsAdapter.setOnItemClickListener(
        new BaseQuickAdapter.OnItemClickListener() {
          public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            SharedPreferences prefs = getPrefs();
            // When the disable_done preference is set, tapping a food does nothing.
            if (prefs.getBoolean("disable_done", false)) return;
            XjkData.Food f = foodItems.get(position);
            // An existing record with the same name and unit is edited in place. Otherwise a new
            // SellOut built from the food is used, and it is added to DishMgr.pendingItems only if
            // the dialog is confirmed.
            final XjkData.SellOut s1 = findRecordFor(f);
            final XjkData.SellOut s2 = s1 == null ? new XjkData.SellOut(f) : s1;
            boolean creatNew = s1 == null;
            InputDialog dlg =
                new InputDialog(
                    KdsSelloutActivity.this,
                    f.getName() + " 剩余数量",
                    "0",
                    new ResultCallback() {
                      public void onSuccess(Object result) {
                        String s = (String) result;
                        // The entered text becomes the remaining quantity and the start time is
                        // stamped as now. A quantity of 0 switches the side list to the sold-out
                        // tab, and any other quantity to the remaining tab.
                        float ft = KdsCenter.parseFloatOrZero(s);
                        s2.setSoldQty(ft);
                        s2.setBeginTime(System.currentTimeMillis());
                        if (creatNew) DishMgr.pendingItems.add(s2);
                        refreshSellOut(ft == 0);
                        // Saved after every confirmed entry, so the cache follows pendingItems.
                        KdsUtils.saveSellOutCache();
                      }

                      public void error(Object msg) {}
                    });
            dlg.clearMode = true;
            dlg.show();
            // Clearing the search resets the grid to the full food list through the TextWatcher.
            searchEdit.setText("");
            KdsCenter.hideKeyboard(KdsSelloutActivity.this);
          }
        });
    foodsList.setAdapter(foodsAdapter);
  }

  private void onSelloutTabClick(View view) {
    showSellOutList(true);
    findViewById(R.id.text_sellout_list).setBackgroundResource(R.drawable.border_grey_button);
    findViewById(R.id.text_left_qty_list).setBackgroundResource(R.color.transparent);
  }

  private void onLeftQtyTabClick(View view) {
    showSellOutList(false);
    findViewById(R.id.text_sellout_list).setBackgroundResource(R.color.transparent);
    findViewById(R.id.text_left_qty_list).setBackgroundResource(R.drawable.border_grey_button);
  }

  private void onPrinterClick(View view) {
    String[] plist = {"USB打印", "KDS默认"};
    new AlertDialog.Builder(this)
        .setTitle("请选择打印方式")
        .setItems(plist, (dialog, which) -> onPrinterSelected(plist, dialog, which))
        .setNegativeButton("取消", null)
        .show();
  }

  public final void onPrinterSelected(String[] plist, DialogInterface dlg, int which) {
    // which indexes plist, so the saved value is one of the two option strings.
    printerName = plist[which];
    ((TextView) findViewById(R.id.select_print_labeltv)).setText(printerName);
    prefs.edit().putString("shelft_printer", printerName).apply();
  }

  private void onRefreshClick(View view) {
    loadData();
  }

  public final void refreshList() {
    showSellOutList(showSellout);
  }

  /**
   * Callback from PostgresDatabase.loadSelloutItems. The list is rebuilt on the UI thread, because
   * Android views and their adapters must only be touched there.
   */
  public final void onRefreshRequested(Object result) {
    runOnUiThread(this::refreshList);
  }

  public final void loadData() {
    // The tc printer type reads records through PostgresDatabase, which this code only allows on
    // API 26 or later; older devices see a toast and the screen closes.
    if (DishMgr.getInstance().getPrinterType().equals("tc")) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Toasty.info(this, "[API < 26] 无法显示沽清").show();
                finish();
                return;
        }
      PostgresDatabase.loadSelloutItems(this::onRefreshRequested);
    } else {
      // Other printer types fetch through KdsUtils using the key preference (empty if unset), then
      // redraw whichever tab is currently shown.
      KdsUtils.fetchSellOut(
          prefs.getString("key", ""),
          new ResultCallback() {
            public void onSuccess(Object result) {
              refreshSellOut(isShowSellout());
            }

            public void error(Object msg) {}
          });
    }
  }

  public final void notifyFoodsChanged() {
    foodsAdapter.notifyDataSetChanged();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Saves the records again when the screen closes, and disposes the subscription if one was
    // set.
    KdsUtils.saveSellOutCache();
    if (disposable != null) disposable.dispose();
  }

  public static String getSelectedCate() {
    return selectedCate;
  }

  public static boolean isShowSellout() {
    return showSellout;
  }

  public static void setSelectedCate(String selectedCate) {
    KdsSelloutActivity.selectedCate = selectedCate;
  }

  public final void showSellOutList(boolean show) {
    // The list is filtered before the flag is updated, so afterwards the flag names the tab now
    // displayed.
    sellOutAdapter.setNewData(filterSellOutRecords(show));
    showSellout = show;
  }

  /**
   * A record matches only when both its name and unit equal the food's. A missing unit counts as
   * an empty one, so a food with no unit matches its earlier record.
   */
  public final XjkData.SellOut findSellOutRecord(XjkData.Food f) {
    // Scans pendingItems in order and returns the first match; records without a food name never
    // match. Returns null when nothing matches, which the food click treats as a new record.
    for (XjkData.SellOut sl : DishMgr.pendingItems) {
      if (sl.getFoodName() != null
          && sl.getFoodName().equals(f.getName())
          && (sl.getUnit3() == null ? "" : sl.getUnit3())
              .equals(f.getUnit() == null ? "" : f.getUnit())) {
        return sl;
      }
    }
    return null;
  }

  public List<XjkData.SellOut> filterSellOutRecords(boolean soldout) {
    sellOutItems.clear();
    for (XjkData.SellOut sl : DishMgr.pendingItems) {
      // Example: quantities 0, 3 and -1 give [0] for the sold-out tab and [3] for the remaining
      // tab; a negative quantity shows in neither.
      if (sl.getSoldQty() == 0 && soldout) {
        sellOutItems.add(sl);
      } else if (sl.getSoldQty() > 0 && !soldout) {
        sellOutItems.add(sl);
      }
    }
    // The same list object is returned on each call, and it is also the adapter's backing list.
    return sellOutItems;
  }

  private XjkData.SellOut findRecordFor(XjkData.Food f) {
    return findSellOutRecord(f);
  }

  private void refreshSellOut(boolean soldout) {
    showSellOutList(soldout);
  }

  private SharedPreferences getPrefs() {
    return prefs;
  }

  private void setDeviceUser(String deviceUser) {
    this.deviceUser = deviceUser;
  }

  private String getDeviceUser() {
    return deviceUser;
  }
}
