package com.jaltavio.kds2;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.jaltavio.kds2.vo.DeskSection;
import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.KdsData;
import com.jaltavio.rest.XjkData;
import com.jaltavio.util.KdsRestClient;
import com.jaltavio.util.KdsCenter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.gcssloop.widget.PagerGridLayoutManager;
import com.google.gson.Gson;
import com.skydoves.powerspinner.PowerSpinnerView;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.sentry.Sentry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class KdsDishTvActivity extends BaseActivity {

    public static String TAG = "KdsDishTvActivity";
    public BaseQuickAdapter billAdapter;
    public String colorScheme;
    public TextView bottomText;
    public TextView billTitleView;
    public Disposable timerDisposable;
    public PagerGridLayoutManager billPagerLayout;
    public PagerGridLayoutManager foodPagerLayout;
    public PagerGridLayoutManager itemPagerLayout;
    public ProgressBar loadingBar;
    public Dish selectedDish;
    public RelativeLayout billItemsLayout;
    public XjkData.Staff currentStaff;
    public PowerSpinnerView deskSpinner;
    public PowerSpinnerView deskSpinner2;
    public ImageView leftIcon;
    public ImageView rightIcon;
    public RecyclerView deskRecycler;
    public Dish currentDish;
    public RecyclerView foodRecycler;
    public RecyclerView billItemsRecycler;
    public RecyclerView cateRecycler;
    public RecyclerView notifyHistoryRecycler;
    public RecyclerView tvRecycler;
    public BaseQuickAdapter deskAdapter;
    public BaseQuickAdapter dishAdapter;
    public BaseQuickAdapter billAdapter3;
    public BaseQuickAdapter foodsAdapter;
    public String currentFilter;
    public BaseQuickAdapter tvAdapter;
    public Disposable kdsSubscription = null;
    public float pendingTotal = 0.0F;
    public int leftPageCols = 5;
    public int deskPageRows = 5;
    public int leftMaxPages = 7;
    public int leftPageRows = 6;
    public final List<Dish> allDishes = new ArrayList<>();
    public final List<Dish> dishList = new ArrayList<>();
    public List<Dish> allDishes2 = new ArrayList<>();
    public List<String> deskNames = new ArrayList<>();//桌名称
    public List<DeskSection> deskSections = new ArrayList<>();
    public ArrayList<Dish> deliveryDishes = new ArrayList<>();
    public int leftPageIndex = 0;
    public int leftPageCount = 0;
    public int hideCount = 0;
    public int allCount = 0;
    public int deskPageIndex = 0;
    public int deskPageCount = 0;
    public int notifyPageIndex = 0;
    public int notifyPageCount = 0;
    public int pageColumns = 5;
    public ViewType currentViewType = ViewType.LAST;
    public LeftViewType leftViewType = LeftViewType.LAST;
    /**
     * The dish cell height is 300 scaled by KdsCenter.scale, so a scale of 0.5 gives 150.
     */
    public final int dishItemHeight = Math.round(KdsCenter.scale * 300.0F);
    public boolean autoRefresh = false;
    public boolean cateFilterEnabled = false;
    public int deskItemLayout = R.layout.kd_bill_deskitem;
    public String sortItem = KdsUtils.TAG_ALL;
    /**
     * The default sort item is the all-items tag.
     */
    public boolean firstRefresh = true;

    // RightView Type
    public enum ViewType {LAST, HIDE, ALL, CURR, TAKE, DONE, DESK}
    // LeftView Type
    public enum LeftViewType {LAST, HIDE, DESK, BILL, FOOD, TV, DELIVERY, FULL_NOTIFY}

    private void startAutoRefresh(final String selectedDesk) {
        // Auto refresh only runs when the printer type is "at" and the REST base URL is an HTTP(S)
        // address. Any other setup leaves the screen without polling.
        if (!DishMgr.getInstance().getPrinterType().equals("at") || !KdsRestClient.baseUrl.startsWith("http")){
            return;
        }

        final KdsRestClient.ApiInterface apiInterface = KdsRestClient.getApi();
        String refreshSec = prefs.getString("auto_turn", "15");
        Objects.requireNonNull(refreshSec);

        // Polling starts 5 seconds after subscription and then repeats every "auto_turn" seconds,
        // with a default of 15. The HTTP calls run on the io scheduler, and results are delivered
        // on the main thread so applyKdsData can touch views.
        Observable.interval(5L, KdsCenter.parseIntOrZero(refreshSec), TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<Long, ObservableSource<KdsData>>() {
                    @Override
                    public ObservableSource<KdsData> apply(Long aLong) {
                        // The request is rebuilt on every tick, so each poll sends the current
                        // last desk key rather than the one from when polling started.
                        return apiInterface.kdsApi(KdsRestClient.deskListExtParams(selectedDesk, getLastDeskKey(KdsDishTvActivity.this)));
                    }
                })
                .retry(new Predicate<Throwable>() {
                    @Override
                    public boolean test(Throwable throwable) throws Exception {
                        message = "接口异常！" + throwable.getMessage();
                        return true;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<KdsData>() {
                    @Override
                    public void onNext(KdsData kdsData) {
                        new Gson().toJson(kdsData);
                        message = "";
                        applyKdsData(KdsDishTvActivity.this, kdsData);
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.getMessage();
                        Sentry.captureException(e);
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // The handle is kept so the polling can be disposed later. Without it the
                        // interval would outlive the activity.
                        kdsSubscription = d;
                    }
                });
    }

    /**
     * These accessors return the live lists, so changes made through them show up in the adapters
     * after a notify.
     */
    public static List getDeskNames(KdsDishTvActivity activity) {
        return activity.deskNames;
    }

    public static ArrayList getDeliveryDishes(KdsDishTvActivity activity) {
        return activity.deliveryDishes;
    }

    public static List getAllDishes(KdsDishTvActivity activity) {
        return activity.allDishes;
    }

    public static List getDeskSections(KdsDishTvActivity activity) {
        return activity.deskSections;
    }

    public static List getDishList(KdsDishTvActivity activity) {
        return activity.dishList;
    }

    public static List getAllDishes2(KdsDishTvActivity activity) {
        return activity.allDishes2;
    }

    public static LeftViewType getLeftViewType(KdsDishTvActivity activity) {
        return activity.leftViewType;
    }

    public static ProgressBar getLoadingBar(KdsDishTvActivity activity) {
        return activity.loadingBar;
    }

    public static ViewType getRightViewType(KdsDishTvActivity activity) {
        return activity.currentViewType;
    }

    public static ImageView getRightIcon(KdsDishTvActivity activity) {
        return activity.rightIcon;
    }

    public static TextView getBillTitleView(KdsDishTvActivity activity) {
        return activity.billTitleView;
    }

    public static int getNotifyPageCount(KdsDishTvActivity activity) {
        return activity.notifyPageCount;
    }

    public static String getTag() {
        return TAG;
    }

    public static int getNotifyPageIndex(KdsDishTvActivity activity) {
        return activity.notifyPageIndex;
    }

    public static ImageView getLeftIcon(KdsDishTvActivity activity) {
        return activity.leftIcon;
    }

    public static boolean isCateFilterEnabled(KdsDishTvActivity activity) {
        return activity.cateFilterEnabled;
    }

    public static String getSortItem(KdsDishTvActivity activity) {
        return activity.sortItem;
    }

    public static void setAllCount(KdsDishTvActivity activity, int allCount) {
        activity.allCount = allCount;
    }

    public static void setHideCount(KdsDishTvActivity activity, int hideCount) {
        activity.hideCount = hideCount;
    }

    public static void setCurrentStaff(KdsDishTvActivity activity, XjkData.Staff staff) {
        activity.currentStaff = staff;
    }

    public static void setDeskPageCount(KdsDishTvActivity activity, int deskPageCount) {
        activity.deskPageCount = deskPageCount;
    }

    public static void setDeskPageIndex(KdsDishTvActivity activity, int deskPageIndex) {
        activity.deskPageIndex = deskPageIndex;
    }

    public static void setTimerDisposable(KdsDishTvActivity activity, Disposable disposable) {
        activity.timerDisposable = disposable;
    }

    public static void setSelectedDish(KdsDishTvActivity activity, Dish dish) {
        activity.selectedDish = dish;
    }

    public static void setLeftPageCount(KdsDishTvActivity activity, int leftPageCount) {
        activity.leftPageCount = leftPageCount;
    }

    public static void setLeftPageIndex(KdsDishTvActivity activity, int leftPageIndex) {
        activity.leftPageIndex = leftPageIndex;
    }

    /**
     * Levels other than 0, 1 or 2 leave the current sizes unchanged. The TV layout never changes
     * deskPageRows or the desk item layout.
     */
    public final void applyZoomLevel(int level) {
        if (leftViewType == LeftViewType.TV) {
            if (level == 0) {
                leftMaxPages = 7;
                leftPageRows = 5;
            } else if (level == 1) {
                leftMaxPages = 9;
                leftPageRows = 6;
            } else if (level == 2) {
                leftMaxPages = 11;
                leftPageRows = 7;
            }
        } else {
            if (level == 0) {
                leftMaxPages = 6;
                leftPageRows = 5;
                deskPageRows = 5;
                deskItemLayout = R.layout.kd_bill_deskitem;
            } else if (level == 1) {
                leftMaxPages = 7;
                leftPageRows = 6;
                deskPageRows = 6;
                deskItemLayout = R.layout.kd_bill_deskitem;
            } else if (level == 2) {
                leftMaxPages = 8;
                leftPageRows = 7;
                deskPageRows = 7;
                deskItemLayout = R.layout.kd_bill_deskitem;
            }
        }

    }

    /**
     * Each action updates the shown dish for local display. It also sends a copy whose fs code
     * tells clients or the printer what happened.
     */
    public final void showDishActionDialog(final Dish dish) {
        final DishRFDialog dd = new DishRFDialog();
        dd.setup(dish, 1, new DialogCallbacks.ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                final String svalue = (String) result;
                // The copy gets a fresh receive time and is what gets sent. Changing it does not
                // alter the displayed dish.
                Dish change = new Dish(dish);
                change.newReceiveTime();
                switch (svalue) {
                    case "催":
                        dish.setFsStr("急");
                        change.setFs(54);
                        break;
                    case "起":
                        dish.setFsStr("起");
                        change.setFs(57);
                        break;
                    case "叫":
                        dish.setFsStr("叫");
                        change.setFs(51);
                        break;
                    // Whole-desk actions clear the copy's name, so the message refers to the desk
                    // rather than a single dish.
                    case "整桌催":
                        dishMgr.changeFsStr(dish.getDesk(), "叫", "急");
                        dishMgr.changeFsStr(dish.getDesk(), "起", "急");
                        dishMgr.changeFsStr(dish.getDesk(), "即", "急");
                        change.setName("");
                        change.setFs(64);
                        break;
                    case "整桌起":
                        dishMgr.changeFsStr(dish.getDesk(), "叫", "起");
                        change.setName("");
                        change.setFs(67);
                        break;
                    case "整桌等":
                        dishMgr.changeFsStr(dish.getDesk(), "即", "叫");
                        dishMgr.changeFsStr(dish.getDesk(), "起", "叫");
                        dishMgr.changeFsStr(dish.getDesk(), "急", "叫");
                        change.setName("");
                        change.setFs(61);
                        break;
                    case "完成":
                    {
                        // A partial serve needs a quantity strictly between 0 and the dish's
                        // quantity. Anything else, including 0, completes the whole dish.
                        if (dd.quantity > 0.0F && dd.quantity < dish.getQty()) { // 部分出品
                            new StringBuilder("部分出品：" + dish.getQty());
                            dish.getDesk();
                            dish.getName();
                            float partQty = dd.quantity;
                            dish.getUnit();
                            updateDishFlow(KdsDishTvActivity.this, dish, dd.quantity);
                        } else {
                            updateDishFlow(KdsDishTvActivity.this, dish, 0.0F);
                        }
                        dishMgr.rebuildDoneView();
                        applyViewType(KdsDishTvActivity.this, ViewType.LAST);
                    }
                    // Completion returns here, so it skips the log upload and the send to clients
                    // or printer below.
                    return;
                    case "起凉菜":
                        change.setFs(66);
                        change.setName("起凉菜");
                        break;
                    case "起热菜":
                        dishMgr.changeFsStr(dish.getDesk(), "叫", "起");
                        change.setFs(67);
                        change.setName("起热菜");
                        break;
                    case "起主食":
                        dishMgr.changeFsStr(dish.getDesk(), "叫", "起");
                        change.setFs(68);
                        change.setName("起主食");
                        break;
                    case "修改要求":
                        change.setFs(77);
                        // The modification mark expires 300000 ms, or 5 minutes, from now.
                        dish.setModify(System.currentTimeMillis() + 300000L);
                        break;
                    case "菜已上齐":
                        change.setName("");
                        change.setFs(62);
                        dishMgr.markDeskState(dish.getDesk(), Dish.Status.DONE);
                        break;
                    // The first display entry for this desk is rewritten in place and printed. Its
                    // name is cleared, and its remarks become one line per union item. Its
                    // quantity becomes the line count, so 3 items print as "3 道".
                    case "总单": // 打印总单
                        for (Dish x : dishMgr.getDisplayList()) {
                            if (x.getDesk().equals(dish.getDesk())) {
                                String kw = "";
                                int cnt = 0;
                                for (Dish p: x.getUnionsByOrd()) {
                                    kw += p.getName() + p.getKw() +"\t x " + p.getQtyUnit()+ "\n";
                                    cnt++;
                                }
                                x.setName("");
                                float qty = cnt;
                                x.setOrg_qty(qty);
                                x.setQty(qty);
                                x.setUnit("道");
                                x.setKw(kw);
                                KdsUtils.printBill(KdsDishTvActivity.this, x);
                                break;
                            }
                        }
                        break;
                    // An unrecognised result ends here without logging or sending anything.
                    default:
                        return;
                }

                dishMgr.rebuildDoneView();
                KdsCenter.uploadLog("201", svalue + " [" + dish.getDesk() + "]" + dish.getName() + "x" + dish.getQtyUnit());
                applyViewType(KdsDishTvActivity.this, ViewType.LAST);
                // With "device_ca_ta_call" on, the change goes to network clients on port 9100.
                // Otherwise it is printed and queued locally.
                if (prefs.getBoolean("device_ca_ta_call", false)) {
                    KdsCenter.sendDishToClients(change, 9100, false);
                } else {
                    KdsUtils.printAndQueueDish(change);
                }
            }

            @Override
            public void error(Object errorMessage) {

            }
        });

        dd.show(getSupportFragmentManager(), "DishDialogFragment");
    }

    /**
     * Rows and columns are read when this runs, so applyZoomLevel must come first for a new zoom
     * to show. The right grid uses leftPageRows for its row count.
     */
    public final void setupRightLayoutManager() {
        itemPagerLayout = new PagerGridLayoutManager(leftPageRows, pageColumns, 1, 1);
        // 设置滚动监听
        itemPagerLayout.setPageListener(new PagerGridLayoutManager.PageListener() {
            @Override
            public void onPageSizeChanged(int pageSize) {
                // Page count and index feed the totals text, which is refreshed on every page
                // change.
                setDeskPageCount(KdsDishTvActivity.this, pageSize);
                refreshTotalText(KdsDishTvActivity.this);
            }
            @Override
            public void onPageSelect(int pageIndex) {
                setDeskPageIndex(KdsDishTvActivity.this, pageIndex);
                refreshTotalText(KdsDishTvActivity.this);
            }
        });
        deskRecycler.setLayoutManager(itemPagerLayout);
        // 设置固定大小
        deskRecycler.setHasFixedSize(true);
    }

    public final void switchViewType(ViewType vt) {
        // In TV mode only the desk count and TV grid are refreshed, and the right-hand lists are
        // left untouched.
        if (leftViewType == LeftViewType.TV) {
            Objects.toString(leftViewType);
            Objects.toString(vt);
            refreshDeskCount();
            bottomText.setText("桌台: " + deskSections.size());
            if (tvAdapter != null) tvAdapter.notifyDataSetChanged();
            return;
        }
        // LAST restores the right view saved in preferences unless a desk is currently open. The
        // default of 2 is ALL's ordinal.
        if (vt == ViewType.LAST) {
            if (currentViewType != ViewType.DESK) {
                int tt = prefs.getInt("tv_right_view_type", 2);
                currentViewType = ViewType.values()[tt];
                Objects.toString(currentViewType);
            } else {
                Objects.toString(currentViewType);
            }
        } else {
            currentViewType = vt;
            // DONE is never persisted, so restoring LAST cannot land on the completed view.
            if (vt != ViewType.DONE) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("tv_right_view_type", currentViewType.ordinal());
                editor.apply();
                Objects.toString(currentViewType);
            } else {
                Objects.toString(currentViewType);
            }
        }

        // The desk list is rebuilt from scratch for every view type. The dish list is cleared
        // inside each case instead.
        allDishes.clear();
        // 按钮互斥，切换底色
        findViewById(R.id.title_items_all).setBackgroundColor(getResources().getColor(R.color.gray));
        findViewById(R.id.title_items_in).setBackgroundColor(getResources().getColor(R.color.gray));
        findViewById(R.id.title_items_takeout).setBackgroundColor(getResources().getColor(R.color.gray));
        findViewById(R.id.title_items_over).setBackgroundColor(getResources().getColor(R.color.gray));

        switch (currentViewType) {
            case ALL: {
                allDishes.addAll(dishMgr.getDisplayList());
                dishList.clear();
                dishList.addAll(dishMgr.getDisplayDishes());
                findViewById(R.id.title_items_all).setBackgroundColor(getResources().getColor(R.color.light_purple));
                billTitleView.setText("菜品 " + dishList.size());
            }
            break;

            case CURR: // 堂食
            {
                filterDishes("");
                dishList.clear();
                dishList.addAll(dishMgr.getDisplayDishes());
                findViewById(R.id.title_items_in).setBackgroundColor(getResources().getColor(R.color.light_purple));
                billTitleView.setText("菜品 " + dishList.size());
            }
            break;

            case TAKE: { // 外卖
                filterDishes("");
                dishList.clear();
                dishList.addAll(dishMgr.getTakeoutDishes());
                findViewById(R.id.title_items_takeout).setBackgroundColor(getResources().getColor(R.color.light_purple));
                billTitleView.setText("外卖 " + dishList.size());
            }
            break;

            case DONE: // done
            {
                // A desk counts as done only when every one of its union items is done.
                for (Dish dd: dishMgr.getDisplayList()) {
                    if (dd.getUnionItemSize() == dd.getDoneCount()) allDishes.add(dd);
                }
                dishList.clear();
                dishList.addAll(dishMgr.getFinishedDishes());
                findViewById(R.id.title_items_over).setBackgroundColor(getResources().getColor(R.color.light_purple));
                billTitleView.setText("已完成 " + dishList.size());
            }
            break;

            // dishList is replaced only when the selected desk is found in allDishes. Otherwise it
            // keeps its previous contents.
            case DESK: {
                filterDishes("");
                if (selectedDish != null) {
                    for (Dish dish : allDishes) {
                        if (selectedDish.getDesk().equals(dish.getDesk())) {
                            dishList.clear();
                            dishList.addAll(dish.getUnionsByOrd());
                            break;
                        }
                    }
                }
            }
            break;
        }

        // 排序
        Collections.sort(allDishes, new Comparator<Dish>() {
            @Override
            public int compare(Dish dt1, Dish dt2) {
                if (getCurrentDesk(KdsDishTvActivity.this).equals("sort1")) {
                    if (getRightViewType(KdsDishTvActivity.this) == ViewType.DONE) {
                        return (int) (KdsUtils.getDishTimeout(dt2) - KdsUtils.getDishTimeout(dt1));
                    } else {
                        return (int) (KdsUtils.getDishTimeout(dt1) - KdsUtils.getDishTimeout(dt2));
                    }
                } else return dt1.getDesk().compareTo(dt2.getDesk());
            }
        });

        if (currentViewType != ViewType.DESK && currentViewType != ViewType.DONE) {
            // 排序展示
            Collections.sort(dishList, new Comparator<Dish>() {
                @Override
                public int compare(Dish dt1, Dish dt2) {
                    if (dt1.getFs() == dt2.getFs()) {
                        return dt2.getDuration() - dt1.getDuration();
                    } else if (dt1.getFs() == 1) {
                        return 1;
                    } else if (dt2.getFs() == 1) {
                        return -1;
                    } else if (dt1.getFs() == 4) {
                        return -1;
                    } else if (dt2.getFs() == 4) {
                        return 1;
                    } else return dt2.getDuration() - dt1.getDuration();
                }
            });
        }

        if (deskAdapter != null) deskAdapter.notifyDataSetChanged();
        if (foodsAdapter != null) foodsAdapter.notifyDataSetChanged();
        if (billAdapter != null) {
            billAdapter.notifyDataSetChanged();
        }

        dishAdapter.notifyDataSetChanged();
        bottomText.setText("桌台: " + allDishes.size());
    }

    /**
     * The bill grid is sized from the current leftPageRows and pageColumns. Like the right grid,
     * it must be rebuilt after a zoom change.
     */
    public final void setupLeftLayoutManager() {
        billPagerLayout = new PagerGridLayoutManager(leftPageRows, pageColumns, 1);
        // 设置滚动监听
        billPagerLayout.setPageListener(new PagerGridLayoutManager.PageListener() {
            @Override
            public void onPageSizeChanged(int pageSize) {
                // Page callbacks only update counters and the totals text; they do not move the
                // list.
                setLeftPageCount(KdsDishTvActivity.this, pageSize);
                refreshTotalText(KdsDishTvActivity.this);
            }

            @Override
            public void onPageSelect(int pageIndex) {
                setLeftPageIndex(KdsDishTvActivity.this, pageIndex);
                refreshTotalText(KdsDishTvActivity.this);
            }
        });
        billItemsRecycler.setLayoutManager(billPagerLayout);
    }
}
