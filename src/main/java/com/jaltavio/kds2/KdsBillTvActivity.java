/*
 * Shows every desk as a colored card in a sectioned grid, with a horizontal strip of active dish
 * notices beneath it. Cards come from one of two sources. When the printer type is "at" or "tc",
 * desk lists arrive as KdsData, from a timed REST poll and from MQTT pushes, and go through
 * applyDeskList. Otherwise loadDeskList rebuilds the cards from DishMgr.desks and the manager's
 * display list, and reruns on each MQTT message and each updateDisplay call. In both paths
 * deskSections is filled in place and setViewType refreshes the adapter. The poll timer and the
 * reply handler share countdown under the activity's monitor.
 */
package com.jaltavio.kds2;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bst.func;

import app.support.ResultCallback;

import com.jaltavio.kds2.vo.Cate;
import com.jaltavio.kds2.vo.DeskInfo;
import com.jaltavio.kds2.vo.DeskSection;
import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.KdsData;
import com.jaltavio.rest.XjkData;
import com.jaltavio.util.KdsCenter;
import com.jaltavio.util.KdsRestClient;
import com.jaltavio.util.TtsManager;
import com.jaltavio.util.mqtt.KdsMqttClient;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseSectionQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;
import com.skydoves.powerspinner.PowerSpinnerView;

import es.dmoral.toasty.Toasty;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import listener.ViewClickListener;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * KDS Bill TV — Visual display of all desks.
 *
 * Shows a grid of desk cards, grouped by category or sorted by desk.
 * Supports auto-polling.
 */
public class KdsBillTvActivity extends BaseActivity {
    /**
     * Comma-terminated category codes read from the "cate_str" preference. Each poll request reads
     * the current value, so a change made in the setup dialog applies to the next request.
     */
    public String cateStr;
    public String cateName;
    /**
     * Number of one-second ticks between polls, from "auto_turn" (default 15). It is also the
     * maximum of timerProgress.
     */
    public int autoTurn;
    public BaseQuickAdapter historyAdapter;
    /**
     * Set when the poll chain subscribes, and disposed in onDestroy. It stays null when
     * startPolling does not start a chain.
     */
    public Disposable disposable = null;
    public int defaultSpan = 7;
    /**
     * Divisor applied to the usable screen height to get the card height. onCreate sets it from
     * the "desk_item_size" preference.
     */
    public int itemWidthDivisor = 5;
    public TextView bottomText;
    /**
     * This exact list instance is handed to DeskSectionAdapter. Clearing and adding here changes
     * what the grid shows once notifyDataSetChanged runs.
     */
    public List<DeskSection> deskSections = new ArrayList();
    public List<Dish> dishes = new ArrayList();
    public PowerSpinnerView deskSpinner;
    /**
     * Grid span count, replaced in onCreate according to the item size setting.
     */
    public int columnCount = 9;
    public PowerSpinnerView itemSpinner;

    public List<Dish> fetchedDishes = null;
    public ViewType viewType = ViewType.CURR;
    public DeskSectionAdapter deskAdapter;
    /**
     * Both are parsed from preferences with a default of "99".
     */
    public int timeoutFirst;
    public int timeoutNext;
    public RecyclerView notifyHistoryView;
    public String sortMode;
    public String colorMode;
    public ProgressBar timerProgress;
    /**
     * One entry per desk and deskid pair, maintained by recordDishChange. It is kept sorted by
     * deskid and mirrored as JSON after each change.
     */
    public final List<Dish> dishHistory = new ArrayList<>();
    /**
     * Snapshot of the display list that updateDisplay diffs against to find desks whose state
     * changed.
     */
    public List<Dish> lastDishes = new ArrayList<>();
    /**
     * Last delay state seen per desk, keyed as "name-id". checkDelay uses it to raise a notice
     * only on a transition.
     */
    public final HashMap<String, DeskInfo.DelayStatus> delayStatusMap = new HashMap<>();
    /**
     * Ticks left before the next poll request. It starts at 3 and is then reset to autoTurn.
     * Access is guarded by synchronized on the activity.
     */
    public int countdown = 3;

    /**
     * Display mode / view type for the dish grid.
     */
    public enum ViewType{ALL, CURR, DONE, DESK}
    /**
     * Renders each active dish as "(N分钟) " followed by the page text from KdsUtils.buildDishPage.
     * It is bound to KdsUtils.activeDishes in onCreate.
     */
    public static class HistoryAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {
        public HistoryAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, Dish item) {
            String duration = "(" + item.getDuration() + "分钟) ";
            String name = duration + KdsUtils.buildDishPage(item);
            helper.setText(R.id.jd_item_NameTv, name);
        }

    }
    /**
     * Non-static, so item binding can reach the enclosing activity's convertDish. Header entries
     * go to convertHead and dish entries go to convert.
     */
    public class DeskSectionAdapter extends BaseSectionQuickAdapter<DeskSection, BaseViewHolder> {
        /**
         * A value of -1 or any non-positive value keeps the height from the inflated layout.
         */
        public int itemHeight = -1;
        public DeskSectionAdapter(int layoutResId, int sectionHeadResId, List<DeskSection> data) {
            super(layoutResId, sectionHeadResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, DeskSection item) {
            Dish dish = item.getDish();
            // Registers the desk name view as a child-click target for the listener set in
            // onCreate.
            helper.addOnClickListener(R.id.jd_item_desknameTv);
            helper.setText(R.id.jd_item_desknameTv, dish.getDesk());
            ProgressBar progress = helper.getView(R.id.progress_dish);
            // Only layouts that contain progress_dish get the done-versus-total bar.
            if (progress!=null) {
                progress.setMax(dish.getUnionItemSize());
                progress.setProgress(dish.getDoneCount());
            }
            bindDish(KdsBillTvActivity.this, helper, dish, 0);
        }

        @Override
        public void convertHead(BaseViewHolder helper, DeskSection item) {
            helper.setText(R.id.kd_head_text, item.header);
        }

        public void setItemHeight(int height) {
            itemHeight = height;
        }

        /**
         * Runs for every holder, so the fixed height also applies to header rows, not only desk
         * cards.
         */
        @Override
        public void onBindViewHolder(@NonNull BaseViewHolder helper, int positions) {
            super.onBindViewHolder(helper, positions);
            if (itemHeight > 0) {
                View itemView = helper.itemView;
                RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
                layoutParams.height = itemHeight;
                itemView.setLayoutParams(layoutParams);
            }
        }
    }


    /**
     * Static pass-throughs that the anonymous listeners and Rx operators below use to reach
     * activity members.
     */
    public static void handleDeskData(KdsBillTvActivity activity, KdsData kdsData) {
        activity.applyDeskList(kdsData);
    }

    public static void reloadDesks(KdsBillTvActivity activity) {
        activity.loadDeskList();
    }

    public static String getCateStr(KdsBillTvActivity activity) {
        return activity.cateStr;
    }

    public static String getSortMode(KdsBillTvActivity activity) {
        return activity.sortMode;
    }

    public static List getDeskSections(KdsBillTvActivity activity) {
        return activity.deskSections;
    }

    public static int getAutoTurn(KdsBillTvActivity activity) {
        return activity.autoTurn;
    }

    public static void setCateStr(KdsBillTvActivity activity, String str) {
        activity.cateStr = str;
    }

    public static void bindDish(KdsBillTvActivity activity, BaseViewHolder view, Dish dish, int span) {
        activity.convertDish(view, dish, span);
    }

    /**
     * Bind data to a single desk card.
     */
    public final void convertDish(BaseViewHolder helper, Dish item2, int span) {

        // Applies calling info and records history before any view is set. Because this runs on
        // every bind, history is updated whenever the grid rebinds.
        dishMgr.applyCallingInfo(item2);
        recordDishChange(item2);

        helper.setText(R.id.jd_item_dishStateTv, item2.getFsStr());
        //取配色
        int colorInt = KdsUtils.getDishColorRes(item2, colorMode);

        helper.setTextColor(R.id.jd_item_desknameTv, getResources().getColor(KdsUtils.textColorRes));
        helper.setTextColor(R.id.jd_item_dishStateTv, getResources().getColor(KdsUtils.textColorRes));
        helper.setBackgroundColor(R.id.jd_item_layout, getResources().getColor(colorInt));
        helper.setBackgroundColor(R.id.jd_item_progressTv, getResources().getColor(KdsUtils.backgroundColorRes));

        helper.setText(R.id.jd_item_peopleTv, item2.getPerson()+"人");

        String timeStr = item2.getDurationMin();
        // fs 7 or 68 shows the dish duration. Any other non-negative fs shows the order duration
        // when opening time equals receive time, and the dish duration otherwise. A negative fs,
        // such as the -1 placeholders from loadDeskList, shows "--".
        if (item2.getFs() == 7 || item2.getFs() == 68) {
            helper.setText(R.id.jd_item_timeTv, timeStr + "m");
        } else if (item2.getFs() >= 0) {
            // 开台时间等于点菜时间, 显示点菜时长
            if (item2.getTime_start() == item2.getReceive_time()) {
                helper.setText(R.id.jd_item_timeTv, item2.getOrderDuration2() + "m");
            } else {
                helper.setText(R.id.jd_item_timeTv, timeStr + "m");
            }
        } else {
            helper.setText(R.id.jd_item_timeTv, "--");
        }

        // In color2 mode the time and state text take the card color instead of the shared text
        // color. color2 also selects kd_custom_desk_item2 in onCreate.
        if (colorMode.equals("color2")) {
            helper.setTextColor(R.id.jd_item_timeTv, getResources().getColor(colorInt));
            helper.setTextColor(R.id.jd_item_dishStateTv, getResources().getColor(colorInt));
        } else {
            helper.setTextColor(R.id.jd_item_timeTv, getResources().getColor(KdsUtils.textColorRes));
            helper.setTextColor(R.id.jd_item_dishStateTv, getResources().getColor(KdsUtils.textColorRes));
        }

    }

    /**
     * Dish status changed notification.
     */
    @Override
    public void onDishScanned(Dish dish) {
        // Finishes and announces the dish, then refreshes the grid and the desk count.
        showDishNotice(dish);

        setViewType(ViewType.CURR);
    }

    /**
     * Manage notifications and ticket printing for dish status changes.
     *
     * @param dish The dish to notify about
     */
    public final void showDishNotice(Dish dish) {
        // The manager finishes the dish before the print decision below reads its fs and qty.
        dishMgr.finishDish(dish);

        // fs 9 never gets the done ticket. It gets an over-dish ticket when all-print is on, or,
        // when only printing is enabled, when qty is negative. Without donePrint, other
        // states print nothing here. printAndQueueDish runs in every case.
        if ((donePrint) && dish.getFs() != 9) {
            KdsUtils.printDishTicket(this, KdsUtils.PRINT_DONE, dish);
        } else if (dish.getFs() == 9 && dishMgr.isAllPrint()) {
            KdsUtils.printDishTicket(this, KdsUtils.PRINT_OVER_DISH, dish);
        } else if (dish.getFs() == 9 && dishMgr.isPrintEnabled()) {
            if (dish.getQty() < 0) {
                KdsUtils.printDishTicket(this, KdsUtils.PRINT_OVER_DISH, dish);
            }
        }
        KdsUtils.printAndQueueDish(dish);

        // Show Toast
        Toasty.success(this, dish.getName() + " x " + dish.getQtyUnit(), 0, true).show();
    }

    /**
     * Start auto-polling.
     */
    public final void startPolling(String deviceName) {
        // A chain starts only for printer type "at" with an http base URL. onCreate also calls
        // this for "tc", where nothing subscribes and disposable stays null.
        String modifiedUrl = KdsRestClient.baseUrl;
        if (DishMgr.getInstance().getPrinterType().equals("at") && modifiedUrl.startsWith("http")) {
            KdsRestClient.ApiInterface api = KdsRestClient.getApi();

            // Ticks start after 3 seconds and then come every second. With countdown at 3 and
            // autoTurn 15, ticks at 3s and 4s leave 2 and then 1. The tick at 5s reaches 0, resets
            // countdown to 15 and passes, so the first request goes out about 5 seconds after
            // start. If autoTurn is 0 or less, every tick passes.
            Observable.interval(3, 1, TimeUnit.SECONDS)
                    .filter(new Predicate<Long>() {
                        @Override
                        public boolean test(Long aLong) throws Exception {
                            synchronized (KdsBillTvActivity.this) {
                                countdown--;
                                timerProgress.setProgress(getAutoTurn(KdsBillTvActivity.this) - countdown);
                                if (countdown <= 0) {
                                    countdown = getAutoTurn(KdsBillTvActivity.this);
                                    return true;
                                }
                                return false;
                            }
                        }
                    })
                    .flatMap(new Function<Long, ObservableSource<KdsData>>() {
                        @Override
                        public ObservableSource<KdsData> apply(Long aLong) {
                            // The category string is read at request time, so each request uses
                            // the latest selection.
                            return api.kdsApi(KdsRestClient.deskListExtParams(deviceName, getCateStr(KdsBillTvActivity.this)));
                        }
                    })
                    .retry(new Predicate<Throwable>() {
                        @Override
                        public boolean test(Throwable throwable) throws Exception {
                            lastStatus = "接口通讯异常！" + throwable.getMessage();
                            return true;
                        }
                    })
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new Observer<KdsData>()
                    {
                        @Override
                        public void onSubscribe(Disposable d) {

                            disposable = d;

                        }
                        @Override
                        public void onComplete() {
                        }

                        @Override
                        public void onNext(KdsData value) {
                            // A successful reply clears lastStatus, so the status button shows
                            // nothing until the next failure.
                            handleDeskData(KdsBillTvActivity.this, value);
                            lastStatus = "";
                        }

                        @Override
                        public void onError(Throwable e) {
                            String errorMessage = e.getMessage();
                            KdsCenter.authCode = "服务异常！" + e.getMessage();
                        }
                    });
        }
    }

    /**
     * Reuses one Dish, setting fs to 0, 1, 7 and then 4, to color the four legend swatches with
     * the same lookup the cards use. colorMode must be set before this runs.
     */
    public final void initDeskColors() {
        Dish dish = new Dish();
        dish.setFs(0);
        TextView textView = findViewById(R.id.bottom_deskcolor_opened);
        textView.setBackgroundColor(getResources().getColor(KdsUtils.getDishColorRes(dish, colorMode)));
        textView.setTextColor(getResources().getColor(KdsUtils.textColorRes));
        dish.setFs(1);
        TextView textView2 = findViewById(R.id.bottom_deskcolor_wait);
        textView2.setBackgroundColor(getResources().getColor(KdsUtils.getDishColorRes(dish, colorMode)));
        textView2.setTextColor(getResources().getColor(KdsUtils.textColorRes));
        dish.setFs(7);
        TextView textView3 = findViewById(R.id.bottom_deskcolor_rise);
        textView3.setBackgroundColor(getResources().getColor(KdsUtils.getDishColorRes(dish, colorMode)));
        textView3.setTextColor(getResources().getColor(KdsUtils.textColorRes));
        dish.setFs(4);
        TextView textView4 = findViewById(R.id.bottom_deskcolor_hurry);
        textView4.setBackgroundColor(getResources().getColor(KdsUtils.getDishColorRes(dish, colorMode)));
        textView4.setTextColor(getResources().getColor(KdsUtils.textColorRes));
    }

    /**
     * A key seen for the first time is only recorded. A notice is queued for NORMAL to
     * TIMEOUT_FIRST, and for any change into TIMEOUT_INTERVAL. The sequence NORMAL, TIMEOUT_FIRST,
     * TIMEOUT_FIRST, TIMEOUT_INTERVAL queues two notices, on the second and the fourth call.
     */
    public final void checkDelay(String name, String id, DeskInfo.DelayStatus deskInfo) {
        String key = name + "-" + id;
        if (delayStatusMap.containsKey(key)) {
            DeskInfo.DelayStatus prev = delayStatusMap.get(key);
            if (deskInfo == DeskInfo.DelayStatus.TIMEOUT_FIRST && prev == DeskInfo.DelayStatus.NORMAL) {
                Dish dish = new Dish();
                dish.setDesk(name);
                dish.setName("超时还未上菜");
                dish.setFs(55);
                KdsUtils.notifyQueue.offer(dish);
            } else if (deskInfo == DeskInfo.DelayStatus.TIMEOUT_INTERVAL && prev != deskInfo) {
                Dish dish2 = new Dish();
                dish2.setDesk(name);
                dish2.setName("正在等待上菜");
                dish2.setFs(55);
                KdsUtils.notifyQueue.offer(dish2);
            }
        }
        delayStatusMap.put(key, deskInfo);
    }

    /**
     * Set the view type and refresh the display.
     */
    public final void setViewType(ViewType viewType1) {
        this.viewType = viewType1;
        switch(viewType1) {
            case DESK:
                break;
            case CURR:
                break;
            case DONE:
                break;
            case ALL:
                break;
        }
        // The count is deskSections.size() and includes header entries, so 5 desks in 2 categories
        // show as 7.
        deskAdapter.notifyDataSetChanged();
        bottomText.setText("桌台: " + deskSections.size());
    }

    public final void applyDeskList(KdsData kdsData) {
        // Replies with any other action are ignored entirely, and countdown is not reset for them.
        if (kdsData.getAction().equals("desklist_ext")) {
            fetchedDishes = kdsData.getFoods();
            // Gson returns null for null or empty JSON, which skips the delay check.
            DeskInfo deskInfo = new Gson().fromJson(kdsData.getInfo(), DeskInfo.class);
            // A reply that names a desk in its info carries that desk's delay state.
            if (deskInfo != null) checkDelay(deskInfo.getName(), deskInfo.getId(), deskInfo.getDelayStatus());

            // A null list or an empty one sets the "no desks" error text, though the sections are
            // still rebuilt below.
            if (fetchedDishes != null && fetchedDishes.size() > 0) {
                // Dishes are ordered by deskid. Category grouping below follows this order.
                Collections.sort(fetchedDishes, new Comparator<Dish>() {
                    @Override
                    public int compare(Dish o1, Dish o2) {
                        return o1.getDeskid().compareTo(o2.getDeskid());
                    }
                });
            } else {
                lastStatus = "接口异常！没有桌台";
            }

            // A header is added each time the category differs from the previous dish's. Deskids
            // A(hot), B(cold), C(hot) therefore give headers hot, cold, hot. Because cate starts
            // as "", leading dishes with an empty category get no header.
            deskSections.clear();
            String cate = "";
            if (fetchedDishes != null) {
                for (Dish dish : fetchedDishes) {
                    if (!cate.equals(dish.getCate())) {
                        cate = dish.getCate();
                        deskSections.add(new DeskSection(true, cate));
                    }
                    deskSections.add(new DeskSection(dish));

                    // Dishes with fs -1 are dropped from the manager's calling list.
                    if (dish.getFs() == -1) {
                        dishMgr.removeCalling(dish);
                    }
                }
            }
            setViewType(ViewType.CURR);
            // Taken under the same monitor as the poll filter. After any reply, MQTT pushes
            // included, the next request waits a full autoTurn.
            synchronized (this) {
                countdown = getAutoTurn(KdsBillTvActivity.this);
            }
        }
    }

    /**
     * Load desk list from local data.
     */
    public final void loadDeskList() {
        // When DishMgr.desks is null, the sections keep their old contents but are still refreshed
        // below.
        if (DishMgr.desks != null) {
            deskSections.clear();
            for (XjkData.Desk desk : DishMgr.desks) {
                boolean matchFound = false;
                // Only the first display-list dish whose desk name matches becomes the card. Its
                // page is overwritten with the desk code so it can be sorted by code.
                for (Dish dish : dishMgr.getDisplayList()) {
                    if (dish.getDesk().equals(desk.getName())) {
                        dish.setPage(desk.getCode());
                        deskSections.add(new DeskSection(dish));
                        matchFound = true;
                        break;
                    }
                }
                // Desks with no dish get a placeholder with fs -1, which convertDish shows with
                // "--" as the time.
                if (!matchFound) {
                    Dish dish = new Dish();
                    dish.setDesk(desk.getName());
                    dish.setPage(desk.getCode());
                    dish.setFs(-1);
                    deskSections.add(new DeskSection(dish));
                }
            }
            // "sort2" orders by desk code, and any other mode by desk name. This path adds no
            // header entries.
            Collections.sort(deskSections, new Comparator<DeskSection>() {
                @Override
                public int compare(DeskSection o1, DeskSection o2) {
                    if (getSortMode(KdsBillTvActivity.this).equals("sort2")) {
                        return o1.getDish().getPage().compareTo(o2.getDish().getPage());
                    } else {
                        return o1.getDish().getDesk().compareTo(o2.getDish().getDesk());
                    }
                }
            });
        }
        setViewType(ViewType.CURR);
    }

    /**
     * 记录菜品变更。
     *
     * @param dish 待检查的菜品
     */
    public final void recordDishChange(Dish dish) {
        // Entries match on both desk and deskid, and every matching entry is checked. A match is
        // updated when fs or the time string differs, or when fs is 7 and time_start differs.
        boolean isNewDish = true;
        boolean changed = false;
        for (Dish existingDish : dishHistory) {
            if (!existingDish.getDesk().equals(dish.getDesk())
                    || !existingDish.getDeskid().equals(dish.getDeskid())) {
                continue;
            }

            if (dish.getFs() != existingDish.getFs()
                    || !dish.getTime().equals(existingDish.getTime())
                    || (dish.getFs() == 7
                            && dish.getTime_start() != existingDish.getTime_start())) {
                existingDish.setFs(dish.getFs());
                existingDish.setTime(dish.getTime());
                existingDish.setTime_start(dish.getTime_start());
                changed = true;
            }
            isNewDish = false;
        }
        // The passed object itself is added, not a copy.
        if (isNewDish) {
            dishHistory.add(dish);
            changed = true;
        }

        // Only a real change re-sorts and re-serializes the list, so unchanged rebinds cost just
        // the scan. The same JSON goes to func.SetOrgList and to DishMgr.emptyJson.
        if (changed) {
            Collections.sort(dishHistory, new Comparator<Dish>() {
                @Override
                public int compare(Dish o1, Dish o2) {
                    return o1.getDeskid().compareTo(o2.getDeskid());
                }
            });

            String historyJson = new Gson().toJson(dishHistory);
            func.SetOrgList(historyJson);
            DishMgr.emptyJson = historyJson;
        }
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and setContentView so the no-action-bar theme applies to the
        // inflated layout.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_kds_billtv);

        // Read timeout config
        String timeoutFirstStr = prefs.getString("timeout_deskdish_first", "99");
        timeoutFirst = KdsCenter.parseIntOrZero(Objects.requireNonNull(timeoutFirstStr));
        String timeoutNextStr = prefs.getString("timeout_deskdish_next", "99");
        timeoutNext = KdsCenter.parseIntOrZero(Objects.requireNonNull(timeoutNextStr));

        // The poll filter counts one tick per second, so this value is in seconds.
        String autoTurnStr = prefs.getString("auto_turn", "15");
        autoTurn = KdsCenter.parseIntOrZero(Objects.requireNonNull(autoTurnStr));

        final String at_deviceName = prefs.getString("device_name", "");

        TextView toolbarTitleTv = findViewById(R.id.title_text);
        toolbarTitleTv.setText("档口：" + at_deviceName);

        bottomText = findViewById(R.id.bottom_text);
        rootView = findViewById(R.id.cl_kdsbilltv);

        timerProgress = findViewById(R.id.progress_timer);
        // Must follow the autoTurn parse. The bar fills as countdown falls.
        timerProgress.setMax(getAutoTurn(KdsBillTvActivity.this));

        sortMode = prefs.getString("desk_sort_mode", "sort0");
        colorMode = prefs.getString("desk_color_mode", "color0");

        // Runs after colorMode is read, because the legend colors depend on it.
        initDeskColors();
        // large gives 7 columns and divisor 9, normal gives 9 and 10, small gives 12 and 11. Any
        // other value keeps the field defaults of 9 and 5.
        String at_itemSize = prefs.getString("desk_item_size", "normal");
        if (at_itemSize.equals("large")) {
            columnCount = 7;
            itemWidthDivisor = 9;
        } else if (at_itemSize.equals("normal")) {
            columnCount = 9;
            itemWidthDivisor = 10;
        } else if (at_itemSize.equals("small")) {
            columnCount = 12;
            itemWidthDivisor = 11;
        }
        cateStr = prefs.getString("cate_str", "");
        cateName = prefs.getString("cate_name", "");

        dishMgr.setAutoPrint(true);
        dishMgr.setSuspended(false);
        dishMgr.setSimpleView(false);
        dishMgr.parseKdsMode("bill");
        DishMgr.initFlag5 = true;


        RecyclerView recyclerView = findViewById(R.id.recycler_view_bill);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, columnCount, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // Calculate card height from screen dimensions
        int itemWidth = (KdsCenter.screenHeight - KdsCenter.sScale(70)) / itemWidthDivisor;
        if (colorMode.equals("color2")) {
            deskAdapter = new DeskSectionAdapter(R.layout.kd_custom_desk_item2, R.layout.kd_desk_item_head, deskSections);
        } else {
            deskAdapter = new DeskSectionAdapter(R.layout.kd_custom_desk_item, R.layout.kd_desk_item_head, deskSections);
        }
        deskAdapter.setItemHeight(itemWidth);
        deskAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
            }
        });
        deskAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
            }
        });
        recyclerView.setAdapter(deskAdapter);

        notifyHistoryView = findViewById(R.id.recycler_view_notify_history);
        // A one-row horizontal grid, so notices scroll sideways.
        LinearLayoutManager layoutManager2 = new GridLayoutManager(this, 1, RecyclerView.HORIZONTAL, false);
        notifyHistoryView.setLayoutManager(layoutManager2);
        // The adapter is bound to KdsUtils.activeDishes itself, so updateDisplay only needs to
        // notify it.
        historyAdapter = new HistoryAdapter(R.layout.kd_notify_item, KdsUtils.activeDishes);
        notifyHistoryView.setAdapter(historyAdapter);


        // Error display button
        statusText = findViewById(R.id.bt_network);
        statusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (lastStatus.equals("")) {
                    return;
                }
                KdsCenter.showAlert(KdsBillTvActivity.this, lastStatus);
            }
        });

        findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Category filter settings button
        findViewById(R.id.bt_setup).setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                if (!KdsRestClient.baseUrl.startsWith("http")) {
                    return;
                }
                KdsRestClient.ApiInterface api = KdsRestClient.getApi();
                Call<KdsData> apiResponseCall = api.callKdsApi(KdsRestClient.cateParams(""));
                apiResponseCall.enqueue(new Callback<KdsData>() {
                    @Override
                    public void onResponse(Call<KdsData> call, Response<KdsData> response) {
                        if (!response.isSuccessful()) {
                            return;
                        }
                        KdsData kdsData = response.body();
                        if (kdsData == null || kdsData.getStatus() == 0) {
                            return;
                        }
                        final ArrayList<Cate> cates = kdsData.getCates();
                        final String[] items = new String[cates.size()];
                        final boolean[] checkedItems = new boolean[cates.size()];
                        // Reloads the saved selection before building the checked states.
                        setCateStr(KdsBillTvActivity.this, prefs.getString("cate_str", ""));
                        for (int i = 0; i < cates.size(); i++) {
                            items[i] = cates.get(i).getCode() + cates.get(i).getName();
                            checkedItems[i] = false;
                            // With cateStr "A,B," the test string is ",A,B,", which contains
                            // ",B,", so B starts checked.
                            if (("," + getCateStr(KdsBillTvActivity.this)).contains("," + cates.get(i).getCode() + ",")) {
                                checkedItems[i] = true;
                            }
                        }
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(KdsBillTvActivity.this);
                        alertBuilder.setTitle("请选择出品类别");
                        alertBuilder.setNegativeButton("取消", null);
                        // Every checked code is appended with a trailing comma, the same format
                        // the membership test expects. With none checked, an empty string is
                        // saved. Cancel changes nothing.
                        alertBuilder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                StringBuilder codes = new StringBuilder();
                                StringBuilder names = new StringBuilder();
                                for (int i2 = 0; i2 < checkedItems.length; i2++) {
                                    if (checkedItems[i2]) {
                                        codes.append(cates.get(i2).getCode() + ",");
                                        names.append(cates.get(i2).getName() + ",");
                                    }
                                }
                                setCateStr(KdsBillTvActivity.this, codes.toString());
                                SharedPreferences.Editor edit = prefs.edit();
                                edit.putString("cate_str", codes.toString());
                                edit.putString("cate_name", names.toString());
                                edit.apply();
                            }
                        });
                        // Writes into the same array that the positive button reads.
                        alertBuilder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                checkedItems[which] = isChecked;
                            }
                        });
                        AlertDialog alertDialog = alertBuilder.create();
                        alertDialog.show();
                    }

                    @Override
                    public void onFailure(Call<KdsData> call, Throwable t) {

                    }
                });

            }
        });


        // Welcome voice
        if (voiceOutCount > 0) TtsManager.getInstance().speak("欢迎使用厨房显示屏", "1", TextToSpeech.QUEUE_ADD, null);

        // DESKLIST mode — poll all desks
        if (DishMgr.getInstance().getPrinterType().equals("at") ||
                DishMgr.getInstance().getPrinterType().equals("tc")) {
            startPolling(at_deviceName);
            KdsMqttClient.getInstance().setMessageListener(new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    runOnUiThread(() -> {
                        if (result instanceof KdsData) {
                            KdsData kdsData = (KdsData) result;
                            handleDeskData(KdsBillTvActivity.this, kdsData);
                        }
                    });
                }

                @Override
                public void error(Object errorMsg) {

                }
            });
        } else {
            loadDeskList();
            KdsMqttClient.getInstance().setMessageListener(new ResultCallback() {
                @Override
                public void onSuccess(Object result) {
                    runOnUiThread(() -> reloadDesks(KdsBillTvActivity.this));
                }

                @Override
                public void error(Object errorMsg) {

                }
            });
        }
    }
    @Override
    public void onDestroy() {
        // Stops the poll chain and detaches the MQTT listener so later callbacks do not reach this
        // activity.
        super.onDestroy();
        Disposable subscription = disposable;
        if (subscription != null) {
            subscription.dispose();
        }
        KdsMqttClient.getInstance().setMessageListener(null);
    }

    @Override
    public void onStaffScanned(XjkData.Staff staff) {

    }

    @Override
    public void onDishChanged(Dish dish) {
    }

    @Override
    public void updateDisplay(boolean connected) {
        // After a rebuild, each display-list dish is matched to lastDishes by desk name. The state
        // is -1 when the desk is absent, its new fs when fs changed, and -2 when unchanged; -1 and
        // changed states are logged. With an empty lastDishes, every desk is logged.
        if (connected) {
            dishMgr.rebuildLists();
            setViewType(ViewType.CURR);
            StringBuilder logContent = new StringBuilder();
            for (Dish newDish: dishMgr.getDisplayList()) {
                int state = -1;
                for (Dish dish : this.lastDishes) {
                    if (dish.getDesk().equals(newDish.getDesk())) {
                        state = dish.getFs() != newDish.getFs() ? newDish.getFs() : -2;
                        break;
                    }
                }
                if (state >= -1) {
                    logContent.append(newDish.getDesk()).append(" | ").append(newDish.getBz()).append(" -> ").append(newDish.getFsStr()).append("\n");
                }
            }
            // The snapshot is replaced only when something was logged, and the text is uploaded
            // under "106".
            if (logContent.length() > 0) {
                this.lastDishes.clear();
                this.lastDishes.addAll(dishMgr.getDisplayList());

                KdsCenter.uploadLog("106", logContent.toString());
            }
        }
        // Outside "at" and "tc" modes the local desk list is rebuilt on every call, connected or
        // not.
        if (DishMgr.getInstance().getPrinterType().equals("at") || DishMgr.getInstance().getPrinterType().equals("tc")) {
        } else {
            loadDeskList();
        }

        // INVISIBLE keeps the strip's space in the layout while it has no notices.
        if (KdsUtils.activeDishes.size() > 0) {
            notifyHistoryView.setVisibility(View.VISIBLE);
            historyAdapter.notifyDataSetChanged();
        } else {
            notifyHistoryView.setVisibility(View.INVISIBLE);
        }
    }

}
