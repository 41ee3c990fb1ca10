/*
 * Static helpers for a kitchen display. They keep a shared list of active dishes with repeat-print
 * sets and queues, pick colours and captions for dish rows, print dish tickets through KdsCenter,
 * and sync staff, desk, food, shelf-life and sell-out lists with the REST API while caching them
 * as JSON files. The print paths share cookPrintedTimes and donePrintedTimes, keyed by receive
 * time, so one ticket type prints once per dish until forgetPrintedTime clears it. A dish is
 * finished in dispatchPrint or checkNotifyDishes, which call DishMgr.finishDish and then
 * printAndQueueDish to upload it on a background thread. Fetched lists land in DishMgr's static
 * fields and in files that loadXjkCaches reads back when a request fails; several methods also
 * return results through static fields that callers read right after the call.
 */
package com.jaltavio.kds2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import bst.func;

import app.support.ResultCallback;
import support.ActionCallback;
import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.KdsData;
import com.jaltavio.rest.XjkData;
import com.jaltavio.util.ActivityTracker;
import com.jaltavio.util.KdsCenter;
import com.jaltavio.util.RestClient;
import com.jaltavio.util.TtsManager;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.skydoves.powermenu.MenuAnimation;
import com.skydoves.powermenu.OnMenuItemClickListener;
import com.skydoves.powermenu.PowerMenu;
import com.skydoves.powermenu.PowerMenuItem;

import es.dmoral.toasty.Toasty;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.sentry.Sentry;
import io.sentry.android.core.SentryLogcatAdapter;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public class KdsUtils {
    /**
     * Concurrent queue, so producers and a draining thread can share it without locks;
     * saveDishQueue drains whatever queue it is given by polling until it is empty.
     */
    public static final Queue<Dish> pendingSaveQueue = new ConcurrentLinkedQueue<>();
    //本次会话，已经打印地time表
    public static final Set<Long> cookPrintedTimes = new CopyOnWriteArraySet<>();
    /**
     * Receive times of dishes whose done ticket has already been sent. printDishTicket and
     * queueDishPrint treat Set.add returning false as a repeat and skip it, and forgetPrintedTime
     * removes the entry so the dish can print again.
     */
    public static final Set<Long> donePrintedTimes = new CopyOnWriteArraySet<>();
    //提醒
    public static final Queue<Dish> notifyQueue = new ConcurrentLinkedQueue<>();
    /**
     * Newest first, because addActiveDish inserts at index 0. Being copy-on-write, the for-each
     * loops below that remove entries walk a snapshot, so a removal inside the loop does not throw
     * and the loop still visits the rest of the snapshot.
     */
    public static final List<Dish> activeDishes = new CopyOnWriteArrayList<>();
    /**
     * Set by printBill, printDishTicket and queueDishPrint to the dish most recently sent or
     * queued for printing.
     */
    public static Dish lastPrintedDish = null;
    public static String selectDeskMode = "select_desk";
    public static String pendingText = "";
    public static String allFilter = "all";
    public static int printCount = 0;
    /**
     * Print type codes. The chosen code is also written to the dish with setIsprint, so later
     * calls compare getIsprint with it to detect a repeat.
     */
    public static int PRINT_DONE = 1;
    public static int PRINT_COOK = 2;
    public static int PRINT_RECEIPT = 3;
    public static int PRINT_OVER_DISH = 9;
    public static int PRINT_EXTRA = 11;
    public static int printType12 = 12;
    /**
     * Menu built by showPowerMenu; its click handler reaches it through getPowerMenu to dismiss
     * it.
     */
    public static PowerMenu powerMenu = null;
    /**
     * When true, printDishTicket picks the output by takeout flag instead of by print type:
     * takeout dishes go to output 2, all others to 1.
     */
    public static boolean takeoutRoute = false;
    /**
     * When true, printBill, printDishTicket and queueDishPrint return without printing any dish
     * whose getIsTakout is 1.
     */
    public static boolean skipTakeout = false;
    /**
     * Adds a cook ticket after the over-dish ticket in the negative-quantity branch of
     * dispatchPrint.
     */
    public static boolean printCookAlso = false;
    /**
     * Text collected by queueDishPrint and sent in one call by flushPendingPrint, which then
     * clears it.
     */
    public static String pendingPrintText = "";
    /**
     * Makes buildDishPage leave the dish name out of the captions it stores.
     */
    public static boolean compactPageMode = false;
    /**
     * Outputs of getDishColorRes: every call overwrites this field and the next two, so read them
     * straight after the call and before another dish is coloured.
     */
    public static int colorRes;
    public static int backgroundColorRes;
    public static int textColorRes;
    public static int warnColorRes;
    public static int spareCounter = 0;

    /**
     * Goes through the active dishes at o's desk. Entries with fs 51 or 1 are removed; when both
     * the entry and o have fs 61, the entry is kept and takes o's start time; every other entry at
     * that desk is removed. Example: entries at the desk with fs 61 and 57, and o with fs 61,
     * leave only the fs 61 entry, now carrying o's start time.
     */
    public static void cleanupDeskDishes(Dish o){
        for (Dish c : activeDishes){
            if (o.getDesk().equals(c.getDesk())){
                // The continue keeps an entry that was just removed from reaching the fs 61 test.
                if (c.getFs() == 51 || c.getFs() == 1){
                    activeDishes.remove(c);
                    continue;
                }
                if (c.getFs() == 61 && o.getFs() == 61){
                    c.setTime_start(o.getTime_start());
                }else{
                    activeDishes.remove(c);
                }
            }
        }
    }
    /* 删除 已打印菜品表
     */
    public static void forgetPrintedTime(Dish o){
        // Clearing both sets lets printDishTicket and queueDishPrint print this dish again, as a
        // cook ticket or as a done ticket.
        cookPrintedTimes.remove(o.getReceive_time());
        donePrintedTimes.remove(o.getReceive_time());
    }

    /**
     * Cold Observable: the input dialog is created and shown inside subscribe, so it opens anew
     * for every subscriber, and subscription has to happen on the UI thread. Confirmed text
     * becomes a Float through KdsCenter.parseFloatOrZero and is emitted once; a dialog error
     * becomes onError.
     */
    public static Observable<Float> askFloatInput(final Context context, final String title) {
        return Observable.create(new ObservableOnSubscribe<Float>() {
            @Override
            public void subscribe(final ObservableEmitter<Float> emitter) throws Exception {
                InputDialog inputDialog = new InputDialog(context, title, "", new ResultCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        Float val = KdsCenter.parseFloatOrZero((String) data);
                        emitter.onNext(val);
                        emitter.onComplete();
                    }

                    @Override
                    public void error(Object data) {
                        emitter.onError(new Throwable(""));
                        emitter.onComplete();
                    }
                });
                inputDialog.show();
            }
        });
    }

    /**
     * Emits a chef name picked from DishMgr.staffList. The dialog appears only when bChk is true
     * and the chef_done preference is on; otherwise a fixed string is emitted at once and the
     * stream completes with no UI. The context has to be a FragmentActivity, because the dialog is
     * shown through its support fragment manager.
     */
    public static Observable<String> askChefName(final Context context, final String title, final boolean bChk) {
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(final ObservableEmitter<String> emitter) throws Exception {
                boolean bChk2 = bChk;
                boolean bAsk = false;
                if (bChk2){
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    bAsk = prefs.getBoolean("chef_done", false);
                }else {
                    bAsk = false;
                }
                if (bAsk == false) {
                    emitter.onNext("");
                    emitter.onComplete();
                    return;
                }

                ChefSelectDialog chefSelectDialog = new ChefSelectDialog();
                chefSelectDialog.collectStaffs(title, DishMgr.staffList, new ResultCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        // The dialog hands back the chosen staff object; only its name is passed
                        // downstream.
                        XjkData.Staff v = (XjkData.Staff)data;
                        emitter.onNext(v.getName());
                        emitter.onComplete();
                    }

                    @Override
                    public void error(Object data) {
                        emitter.onError(new Throwable(""));
                        emitter.onComplete();
                    }
                });
                chefSelectDialog.show(((FragmentActivity)context).getSupportFragmentManager(), "DialogFragment");
            }
        });
    }

    /**
     * Writes one database row per dish, polling until the size reaches zero. A dish timeout of 0
     * falls back to DishMgr.getCookTimeout(): timeout 0 stores the cook timeout, while 300 stores
     * 300. A dish whose save throws has already been polled, so it is logged and not retried.
     */
    public static void saveDishQueue(final Queue<Dish> dishQueue){
            while(dishQueue.size() > 0) {
                // poll can still return null if another consumer empties the queue after the size
                // check, hence the null test.
                Dish o = dishQueue.poll();
                if (o != null) {
                    long timeout = (o.getTimeout() == 0)? DishMgr.getCookTimeout() : o.getTimeout();
                    long duration = o.getDoneDuration();
                    try {
                        // The first argument is 0L for every row. person, prc and amt text is
                        // turned into numbers by KdsCenter helpers, and the state is stored as its
                        // enum ordinal, so reordering Dish.Status changes what stored rows mean.
                        ActivityTracker.getDatabase().getQueries().save(0L, KdsCenter.deviceName, o.getId(), o.getBillid(), (long) o.getFs(), (long) o.getSn(),
                                o.getName(), o.getDeskid(), o.getDesk(), o.getWaiter(), (long) KdsCenter.parseIntOrZero(o.getPerson()), (double) o.getQty(), o.getUnit(), o.getCate(),
                                (double) KdsCenter.parseFloatOrZero(o.getPrc()), (double) KdsCenter.parseFloatOrZero(o.getAmt()), o.getTime(), o.getReceive_time(), o.getDoing_time(), o.getDone_time(),
                                o.getKw(), o.getBz(), (long) o.getState().ordinal(), (long) o.getOrd(), o.getChef(), timeout, o.getDelivery(), duration);

                    } catch (Exception ex) {
                        SentryLogcatAdapter.e("", ex.getMessage());
                    }
                }
            }
    }


    /**
     * Writes a log row through LogQueries. A null dish gives a row with zeros and a fixed text in
     * place of the dish fields, so events that have no dish can still be logged. Errors are logged
     * and swallowed.
     */
    public static void saveDishLog(final Dish o, final String label, final String v){
        try {
            Long id = 0L;
            if(o == null){
                ActivityTracker.getDatabase().getLogQueries().save(id,id, "", id, label, v);
            }else {
                ActivityTracker.getDatabase().getLogQueries().save(o.getReceive_time(), (long) o.getFs(), o.getDishString(), (long)o.getState().ordinal(), label, v);
            }
        }catch (Exception ex){
            SentryLogcatAdapter.e("", ex.getMessage());
        }
    }

    /**
     * Serializes DishMgr.pendingItems to SellOut.json, the file that loadXjkCaches reads back into
     * the same list.
     */
    public static void saveSellOutCache(){
        try {
            Gson gson = new Gson();
            String dishlistjson = gson.toJson(DishMgr.pendingItems);
            KdsCenter.writeInternalFile("SellOut.json", dishlistjson);
        } catch (Exception ex) {
            Sentry.clearBreadcrumbs();
            Sentry.captureException(ex);
        }
    }

    /**
     * Writes the four fetched lists to the file names that loadXjkCaches reads. A failure goes to
     * Sentry and stops the writes that come after it.
     */
    public static void saveXjkCaches(){
        try {
            Gson gson = new Gson();
            String dishlistjson = gson.toJson(DishMgr.foodList);
            KdsCenter.writeInternalFile("XjkFood.json", dishlistjson);
            String desklistjson = gson.toJson(DishMgr.desks);
            KdsCenter.writeInternalFile("XjkDesk.json", desklistjson);
            /* 给stafflist 定序 */
            int ord = 0;
            for (XjkData.Staff o : DishMgr.staffList) {
                ord += 10;
                o.setOrd(ord);
            }
            String staffjson = gson.toJson(DishMgr.staffList);
            KdsCenter.writeInternalFile("XjkStaff.json", staffjson);
            String shelfljson = gson.toJson(DishMgr.shelfLifeList);
            KdsCenter.writeInternalFile("XjkShelf.json", shelfljson);
        }catch (Exception ex){
            Sentry.clearBreadcrumbs();
            Sentry.captureException(ex);
        }
    }

    /**
     * Shows an input dialog filled with the current stock and stores the entered value only if it
     * parses to more than zero: 3.5 is stored, while 0, -2 or unparsable text leave the stock
     * unchanged. Cancelling does nothing.
     */
    public static void editDishStock(Context context, final Dish o){
        InputDialog inputDialog = new InputDialog(context, "" + o.getName(), "" + o.getStock(), new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                float stock = KdsCenter.parseFloatOrZero((String) data);
                if(stock > 0){
                    o.setStock(stock);
                }
            }

            @Override
            public void error(Object data) {
            }
        });
        inputDialog.show();
    }


    /**
     * Parses the yyyy-MM-dd HH:mm:ss form into epoch milliseconds and returns 0 when the text does
     * not parse.
     */
    public static long parseDefaultTime(String str){
        try {
            return parseTimeMillis(str, "yyyy-MM-dd HH:mm:ss");
        }catch(ParseException ex) {
            return 0;
        }
    }

    /**
     * Returns 0 when parsing yields no date; a ParseException is passed on to the caller.
     */
    public static long parseTimeMillis(String str, String pattern) throws ParseException {
        Date date = parseDate(str, pattern);
        if(date == null) return 0;
        return dateToMillis(date);
    }

    /**
     * Creates a new SimpleDateFormat on every call, so no formatter instance is shared between
     * threads; it uses the default locale and time zone.
     */
    public static Date parseDate(final String date, final String pattern) throws ParseException {
        SimpleDateFormat df = new SimpleDateFormat(pattern);
        return df.parse(date);
    }

    public static PowerMenu getPowerMenu(){
        return powerMenu;
    }

    /**
     * Adds o at the front of activeDishes and returns true. When repeat filtering applies and
     * finds a match, it returns false and adds nothing. Filtering runs for only one printer type
     * setting.
     */
    public static boolean addActiveDish(Dish o){
        String printerType = DishMgr.getInstance().getPrinterType();
        /* 菜品去重 */
        if(printerType.equals("")){
            for(Dish dish: activeDishes){
                // A match needs the same desk, a duration difference below 8, and either equal fs
                // or one of two pairs (existing 67 with new 57, existing 61 with new 51); the
                // existing name must also match the tested literal or equal o's name. Example:
                // existing duration 100 and new 95 give 5 < 8. The difference is not absolute, so
                // a new dish with the longer duration always passes this part of the test.
                if(dish.getDuration() - o.getDuration() < 8
                        && dish.getDesk().equals(o.getDesk())
                        && (dish.getFs() == o.getFs() ||
                        (dish.getFs() == 67 && o.getFs() == 57) ||
                        (dish.getFs() == 61 && o.getFs() == 51))
                        && (dish.getName().equals("") || dish.getName().equals(o.getName())) ){
                    return false;
                }
            }
        }
        // Inserting at 0 keeps the list newest first, so findDeskDishName and removeActiveDish hit
        // the newest match first.
        activeDishes.add(0, o);
        return true;
    }

    public static long dateToMillis(Date o){
        return o.getTime();
    }


    /**
     * Uploads the dish and reports its state on a new background thread, so the calling thread
     * does not wait on the network. A dish with union items is handled item by item, and the
     * parent itself is not uploaded. Each handled dish gets bFwd 0 and is offered to DishMgr's
     * outbound queue. The FollowSyncThread delay is requested right after start, without waiting
     * for the upload.
     */
    public static void printAndQueueDish(final Dish o){

        new Thread(){
            @Override
            public void run(){
                if (o.getUnionItemSize() > 0){
                    for(Dish union : o.getUnions()) {
                        KdsCenter.uploadDish(union);
                        KdsCenter.reportDishState(union);
                        union.setbFwd(0);
                        DishMgr.getInstance().getOutboundQueue().offer(union);
                    }
                }else{
                    KdsCenter.uploadDish(o);
                    KdsCenter.reportDishState(o);
                    o.setbFwd(0);
                    DishMgr.getInstance().getOutboundQueue().offer(o);
                }
            }
        }.start();
        FollowSyncThread.getInstance().delayNextRun(2);

    }

    /**
     * Fills one dish row of a list adapter. Text fields are set first. The INVALID, DUPLICATE and
     * DONE states, and two status-label cases, return early with their own look; all other rows
     * end with a row background chosen by fs, then the overdue check, then the warning check. A
     * recycled holder keeps whatever an earlier bind set unless it is overwritten, so a changed
     * branch must set every property it depends on.
     */
    public static void bindDishItem(Context context, DishMgr dishMgr, BaseViewHolder helper, final Dish o, int position){
        // With more than one union item, the desk column shows the union text with line breaks
        // turned into commas, so it fits on one line.
        if(o.getUnionItemSize() > 1){
            helper.setText(R.id.jd_item_desknameTv, o.getUnionItemStr().replace("\n", ","));

        }else{
            helper.setText(R.id.jd_item_desknameTv, o.getDesk());
        }

        if(o.getKw().isEmpty())
            helper.setText(R.id.jd_item_dishNameTv, o.getName());
        else
            helper.setText(R.id.jd_item_dishNameTv, o.getName()+","+o.getKw());

        helper.setText(R.id.jd_item_peopleNumTv, o.getPerson());

        String memo = "";

        // Quantity two is added to the memo when it is set and is not 0.
        if(!o.getQty2().equals("") && !o.getQty2().equals("0")){
            memo += "   ("+o.getQty2()+"";
        }
        //备注里去掉手机尾号等信息
        String bz = o.getBz();
        // Everything from the first marker phrase onward is cut off; the second phrase is searched
        // for only when the first is absent.
        int p = o.getBz().indexOf("食客手机尾号");
        if(p == -1) {
            p = o.getBz().indexOf("收餐人隐私号");
        }

        if(p >= 0) {
            bz = o.getBz().substring(0, p);
        }
        p = bz.indexOf("");
        if(p == -1){
            p = bz.indexOf("");
        }
        if(p >= 0){
            bz = bz.substring(0, p);
        }

        if(bz.equals(""))
            memo += "";
        else
            memo += " " + bz;

        if(memo.contains("") || memo.contains("")){
            helper.setBackgroundRes(R.id.jd_item_desknameTv, R.color.md_blue_200);
        } else{
            helper.setBackgroundRes(R.id.jd_item_desknameTv, R.color.transparent);
        }

        // Trimmed because the memo pieces above are joined with leading spaces.
        helper.setText(R.id.jd_item_memoTv, memo.trim());
        helper.setText(R.id.jd_item_timeTv, o.getDuration()+"");
        helper.setText(R.id.jd_item_snTv, ""  + o.getId());
        helper.setText(R.id.jd_item_dishCountTv, o.getQtyUnit());
        // getDurationNew is compared with 30 * 1000, so it is in milliseconds: 29,000 shows the
        // count in blue, and 30,000 or more in dark grey.
        if(o.getDurationNew() < 30/*过30秒,半分钟*/ * 1000) {
            helper.setTextColor(R.id.jd_item_dishCountTv, Color.BLUE);
        } else{
            helper.setTextColor(R.id.jd_item_dishCountTv, Color.DKGRAY);
        }
        if(o.getBz().contains("") || o.getKw().contains("")){
            helper.setGone(R.id.jd_item_dishStateTv, false);
            helper.setText(R.id.jd_item_finishTv, "");
        } else if(o.getState() == Dish.Status.LEFT){
            helper.setGone(R.id.jd_item_dishStateTv, true);
            helper.setText(R.id.jd_item_finishTv, "");
        } else if(o.getState() == Dish.Status.RIGHT){
            helper.setGone(R.id.jd_item_dishStateTv, true);
            helper.setText(R.id.jd_item_finishTv, "");

        }else {
            // These three states return before the status label and row colour steps, so the
            // silver background set here stays.
            if(o.getState() == Dish.Status.INVALID){

                helper.setGone(R.id.jd_item_dishStateTv, false);
                helper.setText(R.id.jd_item_finishTv, "");
                helper.setBackgroundRes(R.id.jd_itemly, R.color.setting_silver);
                return;
            }else if(o.getState() == Dish.Status.DUPLICATE){

                helper.setGone(R.id.jd_item_dishStateTv, false);
                helper.setText(R.id.jd_item_finishTv, "");
                helper.setBackgroundRes(R.id.jd_itemly, R.color.setting_silver);
                return;
            }else if(o.getState() == Dish.Status.DONE){

                helper.setGone(R.id.jd_item_dishStateTv, false);
                helper.setText(R.id.jd_item_finishTv, "");
                helper.setBackgroundRes(R.id.jd_itemly, R.color.silver);
                helper.setGone(R.id.jd_item_dishStateTv, false);

                // Done rows replace the elapsed time with the receive time plus the done duration.
                String disptime = o.getReceiveTime() + "" + o.getDoneDuration() + "";
                helper.setText(R.id.jd_item_timeTv, disptime);
                // An isprint of -1 replaces the memo with a fixed note shown in red.
                if (o.getIsprint() == -1) {
                    helper.setText(R.id.jd_item_memoTv, "");
                    helper.setTextColor(R.id.jd_item_memoTv, Color.RED);
                }
                return;
            }
        }

        // The status label from DishMgr picks the badge colour below; the first matching test
        // wins.
        String stateText = dishMgr.getStatusLabel(o);
        helper.setText(R.id.jd_item_dishStateTv, stateText);

        TextView textView =((TextView) helper.getView(R.id.jd_item_dishNameTv));
        // setFlags replaces all paint flags, so this clears any strike-through left on a recycled
        // view before one branch below may set it again.
        textView.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG);
        if(stateText.equals("")){
            helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.md_green_A700);
        }else if(stateText.equals("")){
            helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.blue);
        }else if(stateText.equals("") || stateText.equals("")){
            // For text in the yyyy-MM-dd HH:mm:ss shape, characters 5 to 9 give MM-dd and 11 to 15
            // give HH:mm, shown on two lines; shorter text shows everything from index 5.
            if(o.getTake_time().length() >= 16) {
                String disptime =  o.getTake_time().substring(5, 10) + "\n" + o.getTake_time().substring(11, 16);
                helper.setText(R.id.jd_item_timeTv, disptime);
            }else {
                helper.setText(R.id.jd_item_timeTv, o.getTake_time().substring(5));
            }
            helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.colorPrimary);
            helper.setTextColor(R.id.jd_item_dishStateTv, Color.WHITE);
        }else if(stateText.equals("")){
            helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.orange);
        } else if(stateText.equals("")) {
            helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.md_blue_50);
        } else if(stateText.equals("")) {
            helper.setBackgroundRes(R.id.jd_itemly, R.color.md_red_A400);
            helper.setTextColor(R.id.jd_item_dishStateTv, Color.WHITE);
            // Returns so that the red row background set here is not replaced by the fs-based
            // colours below.
            return;
        }else if(stateText.equals("")) {
            helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.brown_light);
        }else if(stateText.equals("")) {
            helper.setBackgroundRes(R.id.jd_item_dishStateTv, R.color.light_gray);
            helper.setBackgroundRes(R.id.jd_itemly, R.color.light_purple);
            helper.setText(R.id.jd_item_finishTv, "");
            // Replaces all paint flags with strike-through alone, which also drops anti-aliasing
            // for this row.
            textView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            return;
        }

        // Order matters: fs 1, 6 and 11 turn grey before the overdue check runs, so such a dish
        // never turns red, and overdue wins over warning.
        if(o.getFs() == 1 || o.getFs() == 6 || o.getFs() == 11) {
            helper.setBackgroundRes(R.id.jd_itemly, R.color.light_gray);
            helper.setTextColor(R.id.jd_item_dishNameTv, Color.DKGRAY);
        } else if(dishMgr.isOverdue(o)){
            //过期菜品背景变色
            helper.setBackgroundRes(R.id.jd_itemly, R.color.md_red_A200);
            helper.setTextColor(R.id.jd_item_dishNameTv, Color.WHITE);
        } else if(dishMgr.isWarning(o)){
            helper.setBackgroundRes(R.id.jd_itemly, R.color.yellow);
            helper.setTextColor(R.id.jd_item_dishNameTv, Color.DKGRAY);
        }else {
            helper.setBackgroundRes(R.id.jd_itemly, R.color.light_gray);
            helper.setTextColor(R.id.jd_item_dishNameTv, Color.DKGRAY);
        }
    }

    /**
     * Scans DishMgr's refund dish list once. A dish with fs 0, 3 or 4 that is overdue and not yet
     * notified gets notify_t 1, and a copy with fs 55 goes to notifyQueue. Separately, a dish is
     * finished, given a chef looked up by name, and passed to printAndQueueDish when fs is 1 and
     * its duration exceeds callingMaxDuration, or when any dish exceeds maxDuration. Returns true
     * if at least one dish was finished in this pass.
     */
    public static boolean checkNotifyDishes() {
        /* 快超时了提醒一下
        */
        boolean bRet = false;
        DishMgr dishMgr = DishMgr.getInstance();
        for(Dish d : dishMgr.getRefundDishes()){
            if(d.getNotify_t() == 0 && (d.getFs() == 4 ||
                    d.getFs() == 3 || d.getFs() == 0) && DishMgr.getInstance().isOverdue(d)) {
                d.setNotify_t(1);

                // A copy is queued so that changing its fs and bz leaves the dish still in the
                // list untouched.
                Dish o = new Dish(d);
                o.setFs(55);
                o.setBz("");
                notifyQueue.offer(o);
            }
            boolean bCall = (d.getFs() == 1 && d.getDuration() > DishMgr.callingMaxDuration);
            if(bCall || d.getDuration() > DishMgr.maxDuration){
                //超时自动完成
                d.setChef(DishMgr.getKcByName(d.getName()));
                dishMgr.finishDish(d);
                printAndQueueDish(d);
                bRet = true;
            }
        }
        return bRet;
    }


    /**
     * Does not change DishMgr.filterPaid: it announces the flag's current value by toast and
     * speech, updates the title view if one exists, and stores the value under pass_print. The
     * flag therefore has to hold the wanted value before this call.
     */
    public static void togglePassPrint(Activity activity){
        TextView header = activity.findViewById(R.id.title_text);
        if(DishMgr.filterPaid) {
            Toasty.info(activity, "开启直通打印，超时菜品不显示。").show();
            TtsManager.getInstance().speak("直通打印已开启", "1", TextToSpeech.QUEUE_ADD, null);
            if(Objects.nonNull(header))
                header.setText("" + KdsCenter.deviceName + "");
        }else {
            Toasty.info(activity, "直通打印已关闭。").show();
            TtsManager.getInstance().speak("直通打印已关闭", "1", TextToSpeech.QUEUE_ADD, null);
            if(Objects.nonNull(header))
                header.setText(""+KdsCenter.deviceName);
        }
        //write to SharedPreferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pass_print", DishMgr.filterPaid);
        editor.apply();
    }


    /**
     * Finishes the dish in DishMgr first, then takes at most one ticket branch, and in every case
     * uploads the dish through printAndQueueDish. A manual click prints a done ticket unless fs is
     * 9. For fs 9, an over-dish ticket prints when all-print is on, or when printing is enabled
     * and the quantity is negative; in that second case a cook ticket follows if printCookAlso is
     * set. Example: fs 9, qty -1, all-print off and printing enabled print an over-dish ticket.
     * The toast is skipped when activity is null.
     */
    public static void dispatchPrint(final Activity activity, DishMgr dishMgr, final Dish o, final boolean bclick){
        // if print needed
        dishMgr.finishDish(o);
        if(bclick && o.getFs() != 9){
            /* 手动点击，无论如何 都出票
            */
            printDishTicket(activity, PRINT_DONE, o);
        }else if(o.getFs() == 9 && dishMgr.isAllPrint()){

            printDishTicket(activity, PRINT_OVER_DISH, o);
        }else if(o.getFs() == 9 && dishMgr.isPrintEnabled() && o.getQty() < 0) {

            printDishTicket(activity, PRINT_OVER_DISH, o);
            if (printCookAlso){
                printDishTicket(activity, PRINT_COOK, o);
            }
        }
        printAndQueueDish(o);
        if(Objects.nonNull(activity)) {
            Toasty.success(activity, "[" + o.getDesk() + "]  " + o.getName() + ""+o.getQtyUnit(), Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * Returns the accent colour and also writes colorRes, textColorRes and backgroundColorRes,
     * which callers read after the call. Defaults are a green accent, white text and a transparent
     * background. The theme picks one of four rule sets; each is checked top to bottom with the
     * first match winning, and several rules match on an fs code as well as on the status text.
     */
    public static int getDishColorRes(final Dish o, String theme){
        String fsStr = o.getFsStr();
        colorRes = R.color.md_green_A700;
        textColorRes = R.color.white;
        backgroundColorRes = R.color.transparent;

        // Done dishes are matched on a substituted status text instead of their own, although the
        // fs-code rules can still match them.
        if(o.getState() == Dish.Status.DONE){
            fsStr = "";
        }

        if(theme.equals("color0")){
            if(fsStr.equals("")) {
                colorRes = R.color.md_green;
                textColorRes = R.color.white;
            }else if(fsStr.equals("") || o.getFs() == 61) {
                colorRes = R.color.blue;
            }else if(fsStr.equals("")){
                colorRes = R.color.colorPrimary;
            }else if(fsStr.equals("")){
                colorRes = R.color.orange;
            }else if(fsStr.equals("") || o.getFs() == 54){
                colorRes = R.color.red;
            } else if(o.getFs() == 66){
                colorRes = R.color.blue;
                backgroundColorRes = R.color.brown_light;
            } else if(o.getFs() == 68){
                colorRes = R.color.brown_light;
                backgroundColorRes = R.color.red;
            } else if(fsStr.equals("") || o.getFs() == 67){
                colorRes = R.color.brown_light;
                backgroundColorRes = R.color.brown_light;
            } else if(fsStr.equals("")){
                colorRes = R.color.light_purple;
            } else if(fsStr.contains("") || o.getFs() == 71){
                colorRes = R.color.blue;
            }else if(fsStr.contains("")){
                colorRes = R.color.dark_gray;
                textColorRes = R.color.btn_text_pressed;
            }
        }else if(theme.equals("color1")){
            if(fsStr.equals("")) {
                colorRes = R.color.green;
                textColorRes = R.color.dark_gray;
            }else if(fsStr.equals("") || o.getFs() == 61) {
                colorRes = R.color.red;
            }else if(fsStr.equals("")){
                colorRes = R.color.colorPrimary;
            }else if(fsStr.equals("")){
                colorRes = R.color.yellow;
                textColorRes = R.color.dark_gray;
            }else if(fsStr.equals("") || o.getFs() == 54){
                colorRes = R.color.yellow;
                textColorRes = R.color.dark_gray;
            } else if(o.getFs() == 66){
                colorRes = R.color.red;
                backgroundColorRes = R.color.md_green_700;
                textColorRes = R.color.dark_gray;
            } else if(o.getFs() == 68){
                colorRes = R.color.md_green_A700;
                backgroundColorRes = R.color.yellow;
                textColorRes = R.color.dark_gray;
            } else if(fsStr.equals("") || o.getFs() == 67){
                colorRes = R.color.md_green_A700;
                textColorRes = R.color.dark_gray;
            } else if(fsStr.equals("")){
                colorRes = R.color.light_purple;
            } else if(fsStr.contains("") || o.getFs() == 71){
                colorRes = R.color.blue;
            }else if(fsStr.contains("")){
                colorRes = R.color.dark_gray;
                textColorRes = R.color.btn_text_pressed;
            }
        }else if(theme.equals("color2")){
            if(fsStr.equals("")) {
                colorRes = R.color.md_green_A700;
                textColorRes = R.color.dark_gray;
            }else if(fsStr.equals("") || o.getFs() == 61) {
                colorRes = R.color.blue;
            }else if(fsStr.equals("")){
                colorRes = R.color.colorPrimary;
            }else if(fsStr.equals("")){
                colorRes = R.color.orange;
            }else if(fsStr.equals("") || o.getFs() == 54){
                colorRes = R.color.red;
            } else if(o.getFs() == 66){
                colorRes = R.color.blue;
                backgroundColorRes = R.color.brown_light;
            } else if(o.getFs() == 68){
                colorRes = R.color.md_green_A700;
                backgroundColorRes = R.color.md_green_A700;
                textColorRes = R.color.dark_gray;
            } else if(fsStr.equals("") || o.getFs() == 67){
                colorRes = R.color.md_green_A700;
                backgroundColorRes = R.color.md_green_A700;
                textColorRes = R.color.dark_gray;
            } else if(fsStr.equals("")){
                colorRes = R.color.light_purple;
            } else if(fsStr.contains("") || o.getFs() == 71){
                colorRes = R.color.blue;
            }else if(fsStr.contains("")){
                colorRes = R.color.dark_gray;
                textColorRes = R.color.btn_text_pressed;
            }
        }else {
            if(fsStr.equals("")) {
                colorRes = R.color.md_green_A700;
                textColorRes = R.color.dark_gray;
            }else if(fsStr.equals("") || o.getFs() == 61) {
                colorRes = R.color.blue;
            }else if(fsStr.equals("")){
                colorRes = R.color.colorPrimary;
            }else if(fsStr.equals("")){
                colorRes = R.color.orange;
            }else if(fsStr.equals("") || o.getFs() == 54){
                colorRes = R.color.red;
            }else if(fsStr.equals("") || o.getFs() == 67){
                colorRes = R.color.brown_light;
            }else if(fsStr.equals("")){
                colorRes = R.color.light_purple;
            }else if(fsStr.contains("") || o.getFs() == 71){
                colorRes = R.color.blue;
            }
        }


        return colorRes;
    }


    /**
     * Returns an absolute deadline in epoch milliseconds: the dish's time string, parsed as
     * yyyy-MM-dd HH:mm:ss, plus an offset chosen by status text. Offsets are 0, 10,000,000,
     * 20,000,000 or 50,000,000 ms, and 5,000,000 ms (about 83 minutes) for any other text, so a
     * start time T gives T + 5,000,000. If the time does not parse, the current time is used as
     * the start.
     */
    public static long getDishTimeout(Dish o){
        long expireTime = 0;
        String fsStr = o.getFsStr();

        if(fsStr.equals("")){
            expireTime = 0;
        }else if(fsStr.equals("")) {
            // These int products stay within int range (the largest is 50,000,000) before they are
            // widened to long.
            expireTime = 10000 * 1000;
        }else if(fsStr.equals("")) {
            expireTime = 20000 * 1000;
        }else if(fsStr.equals("")) {
            expireTime = 50000 * 1000;
        }else{
            expireTime = 5000 * 1000;
        }

        try {
            long startTime = KdsUtils.parseTimeMillis(o.getTime(), "yyyy-MM-dd HH:mm:ss");
            return startTime + expireTime;
        }catch(ParseException ex){
            return System.currentTimeMillis() + expireTime;
        }
    }
    /**
     * Runs the same tests, in the same order, as the fallback theme of getDishColorRes, but
     * returns the colour directly and touches no static field; the first rule and the no-match
     * case both give green.
     */
    public static int getDishFsColorRes(final Dish o){
        int blue = R.color.blue;

        String fsStr = o.getFsStr();

        if(fsStr.equals("")) {
            return R.color.green;
        }else if(fsStr.equals("") || o.getFs() == 61) {
            return blue;
        }else if(fsStr.equals("")){
            return R.color.colorPrimary;
        }else if(fsStr.equals("")){
            return R.color.orange;
        }else if(fsStr.equals("") || o.getFs() == 54){
            return R.color.red;
        }else if(fsStr.equals("") || o.getFs() == 67){
            return R.color.brown_light;
        }else if(fsStr.equals("")){
            return R.color.light_purple;
        }else if(fsStr.contains("") || o.getFs() == 71){
            return R.color.blue;
        }else{
            return R.color.green;
        }
    }


    /**
     * Returns the name of the first active dish at the same desk, newest first. If o is itself in
     * the list, its own name can come back. No match returns a fixed string.
     */
    public static String findDeskDishName(final Dish o) {
        //同桌存在另外一个菜，找到名称
        for (Dish c : activeDishes) {
            if (o.getDesk().equals(c.getDesk())) {
                return c.getName();
            }
        }
        return "";
    }

    /**
     * Uses the first sell-out entry whose food name equals the dish name, skipping entries with a
     * null name. A sold quantity of 0 and no matching entry each return a fixed string; otherwise
     * the quantity is formatted by KdsCenter.
     */
    public static String getSellOutQty(final Dish o){
        for(XjkData.SellOut v: DishMgr.pendingItems){
            if(v.getFoodName() != null && v.getFoodName().equals(o.getName())){
                if(v.getSoldQty() == 0){
                    return "";
                }
                return ""+KdsCenter.formatNumber(v.getSoldQty());
            }
        }
        return "";
    }


    /**
     * Builds the caption for a dish, chosen by fs code. For fs 54, 67, 64, 69, 51 and 57 the
     * caption is stored with setPage and reused whenever it already starts with the desk plus a
     * comma and space, so later changes to the name or to compactPageMode leave a stored caption
     * unchanged. Other codes rebuild the caption on every call. Codes 55, 66 and 68 return desk,
     * name and bz joined by commas without storing them, and codes not listed return the starting
     * value of s.
     */
    public static String buildDishPage(final Dish o){
        String s = "";
        if(o.getFs() == 54 || o.getFs() == 67 || o.getFs() == 64 || o.getFs() == 69 || o.getFs() == 51 || o.getFs() == 57){
            if(o.getPage().startsWith(o.getDesk()+", ")) return o.getPage();

            if(compactPageMode) {
                s = o.getDesk() + ", " + o.getFsStr();
            }else {
                s = o.getDesk() + ", " + o.getFsStr() + ", " + o.getName();
            }
            s = s.replace("","");

            o.setPage(s);

        }else if(o.getFs() == 3){
            s = o.getDesk()+""+o.getName();
            o.setPage(s);
        }else if(o.getFs() == 71) {
            s = o.getFsStr() + ", " + o.getDeskid() + "" + o.getDesk();
            o.setPage(s);
        }else if(o.getFs() == 72) {
            s = o.getFsStr() + ", " + o.getDeskid() + "" + o.getDesk();
            o.setPage(s);
        }else if(o.getFs() == 61){
            // The text depends on the printer type, compared the same way as in addActiveDish.
            if(DishMgr.getInstance().getPrinterType().equals(""))
                s = o.getDesk() + "";
            else
                s = o.getDesk() + "";
            o.setPage(s);
        }else if(o.getFs() == 59){
            s = o.getDesk() + "" + o.getName();
        }else if(o.getFs() == 55 || o.getFs() == 68 || o.getFs() == 66){
            return o.getDesk() + "," + o.getName() + "," + o.getBz();
        }else if(o.getFs() == 75){
            s = o.getDesk() + "" + o.getPerson() + "";
            o.setPage(s);
        }else if(o.getFs() == 77){
            s = o.getDesk() + "" + o.getBz();
            o.setPage(s);
        }
        return s;
    }

    /**
     * Fetches staff, desks, food and shelf life as four requests that concatWith runs one after
     * another on the io scheduler; each answer is handled on the main thread. An answer fills
     * whichever of its lists is non-null into DishMgr and rewrites every cache, and a count for
     * that list is added to the success text. A transport error switches to loadXjkCaches and ends
     * the chain.
     */
    public static void fetchXjkData(String appid, final ResultCallback callback){

        final StringBuilder buf = new StringBuilder();
        // Set once a request is answered with a failure, so the end reports no success as well.
        final boolean[] failed = {false};

        final RestClient.ApiInterface apiInterface = RestClient.getApi();
        apiInterface.getStaff(RestClient.buildAuthParams(KdsCenter.account,appid))
        .concatWith(apiInterface.getDesk(RestClient.buildAuthParams(KdsCenter.account,appid)))
        .concatWith(apiInterface.getFood(RestClient.buildAuthParams(KdsCenter.account,appid)))
        .concatWith(apiInterface.getShelfLife(RestClient.buildAuthParams(KdsCenter.account,appid)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<XjkData>() {
            @Override
            public void onSubscribe(Disposable d) {
            }
            @Override
            public void onNext(XjkData v) {
                // A failed answer is reported and skipped, and the failed flag blocks onSuccess at
                // the end; the next request in the chain still runs and its data is still applied.
                if (v.getResult() != 1) {
                    failed[0] = true;
                    if (callback != null) callback.error(v.getMsg());
                    return;
                }
                if(v.getStaff() !=null){
                    // Staff fetched again keep their earlier ord, matched by id, and newcomers get
                    // 10; the list is then sorted ascending. Example: earlier ords 10, 20 and 30
                    // plus one new staff put the newcomer among the 10s, in fetch order, since the
                    // sort is stable.
                    if(DishMgr.staffList != null) {
                        // 重复拉取到原先， 保存 ord字段
                        for (XjkData.Staff o : v.getStaff()) {
                            boolean bold = false;
                            for (XjkData.Staff j : DishMgr.staffList) {
                                if(j.getId() == o.getId()){
                                    o.setOrd(j.getOrd());
                                    bold = true;
                                    break;
                                }
                            }
                            if(!bold){
                                o.setOrd(10);
                            }
                        }
                        //排序
                        Collections.sort(v.getStaff(), (p1, p2) -> p1.getOrd() - p2.getOrd());
                    }
                    buf.append("").append(v.getStaff().size());
                    DishMgr.staffList = v.getStaff();
                }else if(v.getDesk() !=null){
                    DishMgr.desks = v.getDesk();
                    buf.append("").append(v.getDesk().size());
                }else if(v.getFood() !=null){
                    DishMgr.foodList = v.getFood();
                    KdsCenter.refreshSelectedDishes();
                    buf.append("").append(v.getFood().size());
                }else if(v.getShelfLife() != null){
                    DishMgr.shelfLifeList = v.getShelfLife();
                    buf.append("").append(v.getShelfLife().size());
                }
                // Runs after every answer, so caches of lists fetched earlier are rewritten each
                // time; saveXjkCaches also renumbers staff ord to 10, 20, 30 in the order just
                // sorted.
                saveXjkCaches();
            }

            @Override
            public void onError(Throwable e) {
                String msg = e.getMessage();
                // After logging, loadXjkCaches refills every list from the cache files, including
                // lists that earlier answers in this chain had already replaced, and then error is
                // reported.
                SentryLogcatAdapter.e("", "XjkData : Error:" + msg);

                /* load cache xjk*/
                loadXjkCaches();
                if (callback != null) callback.error(msg);
            }

            @Override
            public void onComplete() {
                // No onSuccess follows a failed answer, because error was already reported for it.
                if (callback != null && !failed[0]) callback.onSuccess(buf + "");
            }
        });
    }


    /**
     * Fetches sell-out items. A successful answer that carries a list replaces
     * DishMgr.pendingItems in place and rewrites SellOut.json. A transport error falls back to
     * loadXjkCaches, which also reloads the other cached lists.
     */
    public static void fetchSellOut(String appid, final ResultCallback callback){

        final StringBuilder buf = new StringBuilder();
        final boolean[] failed = {false};

        final RestClient.ApiInterface apiInterface = RestClient.getApi();
        apiInterface.getSellOut(RestClient.buildAuthParams(KdsCenter.account,appid)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<XjkData>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }
                    @Override
                    public void onNext(XjkData v) {
                        if (v.getResult() != 1) {
                            failed[0] = true;
                            if (callback != null) callback.error(v.getMsg());
                            return;
                        }
                        if(v.getSellout() != null){
                            // Cleared and refilled rather than reassigned, so any holder of this
                            // list sees the new items.
                            DishMgr.pendingItems.clear();
                            DishMgr.pendingItems.addAll(v.getSellout());
                            //update cache
                            saveSellOutCache();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        String msg = e.getMessage();
                        SentryLogcatAdapter.e("", "XjkData Sellout: Error:" + msg);

                        /* load cache xjk*/
                        loadXjkCaches();
                        if (callback != null) callback.error(msg);
                    }

                    @Override
                    public void onComplete() {
                        if (callback != null && !failed[0]) callback.onSuccess(buf + "");
                    }
                });
    }

    /**
     * Does nothing for a null staff. Otherwise it sets the staff name as delivery on every dish
     * before posting, so the dishes keep that name even if the request fails. Success means result
     * 1 and passes the whole response to the callback; otherwise msg goes to error.
     */
    public static void postDeliveryAssignment(final XjkData.Staff o, ArrayList<Dish> dishes, final ResultCallback callback){
        if(o == null) return;
        final RestClient.ApiInterface apiInterface = RestClient.getApi();

        for(Dish dish : dishes) {
            dish.setDelivery(o.getName());
        }

        apiInterface.postDelivery(KdsCenter.buildItemParams(), dishes).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<KdsData>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(KdsData v) {
                if( v.getResult() == 1) {
                    if (callback != null) {
                        callback.onSuccess(v);
                    }
                }else {
                    if(callback != null)
                        callback.error(v.getMsg());
                }
            }

            @Override
            public void onError(Throwable e) {
                String msg = e.getMessage();
                SentryLogcatAdapter.e("", "postDelivery : Error:" + msg);

                if (callback != null) {
                    callback.error(msg);
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }


    /**
     * Sets the staff name as chef on every dish and then posts them. Unlike
     * postDeliveryAssignment, success is read from status 1 and the error text from info.
     */
    public static void postPreCookAssignment(final XjkData.Staff o, ArrayList<Dish> dishes, final ResultCallback callback){
        final RestClient.ApiInterface apiInterface = RestClient.getApi();

        for(Dish dish : dishes) {
            dish.setChef(o.getName());
        }

        apiInterface.postPreCook(KdsCenter.buildItemParams(), dishes).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<KdsData>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(KdsData v) {
                if( v.getStatus() == 1) {
                    if (callback != null) {
                        callback.onSuccess(v);
                    }
                }else {
                    if(callback != null)
                        callback.error(v.getInfo());
                }
            }

            @Override
            public void onError(Throwable e) {
                String msg = e.getMessage();
                SentryLogcatAdapter.e("", "" + msg);

                if (callback != null) {
                    callback.error(msg);
                }
            }

            @Override
            public void onComplete() {
            }
        });
    }

    /**
     * Builds a new menu on every call and keeps it in powerMenu, so the click handler can dismiss
     * it. Positions 0 to 5 map to the six items in the order they are added, and the selected
     * state of position 4 comes from DishMgr.autoPrint3. Every click first shows the item title as
     * a toast, and the menu is dismissed after the action.
     */
    public static void showPowerMenu( final Activity activity, View anchor, final ActionCallback callback){
        powerMenu = new PowerMenu.Builder(activity).
                addItem(new PowerMenuItem("", false, R.drawable.ic_layout)).
                addItem(new PowerMenuItem("", false, R.drawable.ic_report)).
                addItem(new PowerMenuItem("", false, R.drawable.ic_users)).
                addItem(new PowerMenuItem("", false, R.drawable.ic_text)).
                addItem(new PowerMenuItem("隐藏已出菜品", DishMgr.autoPrint3, R.drawable.ic_printer)).
                addItem(new PowerMenuItem("", false, R.drawable.ic_report)).
                setAnimation(MenuAnimation.SHOWUP_TOP_LEFT).
                setMenuRadius(10).
                setMenuShadow(10).
                setWidth(380).
                setTextSize(16).
                setTextColor(ContextCompat.getColor(activity, R.color.md_grey_800)).
                setTextTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD)).
                setSelectedTextColor(Color.WHITE).
                setMenuColor(Color.WHITE).
                setSelectedMenuColor(ContextCompat.getColor(activity, R.color.colorAccent)).
                setOnMenuItemClickListener(new OnMenuItemClickListener<PowerMenuItem>() {
                    @Override
                    public void onItemClick(int position, PowerMenuItem item) {
                        Toast.makeText(activity, item.title, Toast.LENGTH_SHORT).show();
                        if(position == 0) {
                            KdsCenter.uploadLog("106", "");
                            if (callback != null) {
                                callback.onAction("");
                            }
                        }else if(position == 1) {
                            KdsCenter.uploadLog("106", "");
                            Intent intent = new Intent(activity, KdsSelloutActivity.class);
                            activity.startActivity(intent);
                        }else if(position == 2) {
                            KdsCenter.uploadLog("106", "菜单：操作员列表");
                            ChefSelectDialog chefSelectDialog = new ChefSelectDialog();
                            chefSelectDialog.collectStaffs("", DishMgr.staffList, null);
                            chefSelectDialog.show(((FragmentActivity)activity).getSupportFragmentManager(), "DialogFragment");
                        }else if(position == 3) {
                            KdsCenter.uploadLog("106", "菜单：打印有效期");
                            Intent intent = new Intent(activity, KdsShelfLifeActivity.class);
                            activity.startActivity(intent);
                        } else if(position == 4) {
                            // Toggling the hide option also clears filterPaid, and the new
                            // autoPrint3 value is stored under hide_over_dish.
                            DishMgr.filterPaid = false;
                            DishMgr.autoPrint3 = !DishMgr.autoPrint3;
                            //write to SharedPreferences
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("hide_over_dish", DishMgr.autoPrint3);
                            editor.apply();
                            if (callback != null) {
                                callback.onAction("隐藏已出菜品");
                            }
                        }else if(position == 5) {
                            KdsCenter.uploadLog("106", "");
                            DataReportDialog dataReportDialog = new DataReportDialog();
                            dataReportDialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "DialogFragment");
                        }
                        getPowerMenu().dismiss();
                    }
                }).build();
        powerMenu.showAsDropDown(anchor);
    }

    /**
     * Sends the text collected by queueDishPrint in one print call, with CRLF added, then clears
     * it; when nothing is queued nothing is sent. count is passed on as the print call's third
     * argument.
     */
    public static void flushPendingPrint(final Activity activity, int count){
        if(!pendingPrintText.isEmpty()) {
            KdsCenter.printViaIntent(activity, pendingPrintText + "\r\n", count);
            pendingPrintText = "";
        }
    }

    /**
     * Prints a bill from print.tpl in the download directory when that file exists (read as GBK),
     * otherwise from the built-in template for the style. It skips dishes already printed while
     * filterPaid is set, and takeout dishes while skipTakeout is set. Unlike printDishTicket, it
     * has no receive-time repeat check and always sends to output PRINT_DONE.
     */
    public static void printBill(Activity activity, Dish o){
        if(o.getIsprint() > 0 && DishMgr.filterPaid) return;
        if(o.getIsTakout() == 1 && skipTakeout) return;

        String tplFile = KdsCenter.downloadDir+"/print.tpl";

        final String style = "";
        // The file check runs on every print, so a print.tpl placed in the download directory
        // takes effect without a restart.
        String tpl = func.fileIsExists(tplFile)
                ? KdsCenter.readFileGbk(tplFile)
                : KdsCenter.readPrintTemplateByStyle(activity, style);

        String text = o.getTextBillString(tpl);
        o.setIsprint(PRINT_DONE);
        KdsUtils.lastPrintedDish = o;

        KdsCenter.printViaIntent(activity, text, PRINT_DONE);
    }



    /**
     * Prints one ticket and returns the output number used, or -1 when nothing was printed. The
     * checks run in order: already printed while filterPaid is on; already printed with a marker
     * in kw or bz; takeout while skipTakeout is on; then a repeat check by type. Cook and done
     * tickets are recorded by receive time before printing, so a second call of the same type for
     * the same dish is refused and logged.
     */
    public static int printDishTicket(Activity activity, int type, Dish dish){
        if(dish.getIsprint() > 0 && DishMgr.filterPaid) return -1;
        if(dish.getIsprint() > 0)
        {
            if(dish.getKw().contains("")
                    || dish.getBz().contains("")){
                return -1;
            }
        }
        if(dish.getIsTakout() == 1 && skipTakeout) return -1;

        final String style = type == PRINT_COOK && KdsCenter.printStyle.equals("order") ? "" : "";

        //防止回调重复打印
        if(type == PRINT_COOK){
            // Set.add returns false when the time is already present, and that refuses the repeat;
            // types other than cook and done have no such check.
            if(!cookPrintedTimes.add(dish.getReceive_time())){
                KdsCenter.uploadLog("302", "制作打印重复："+dish.getDishString());
                return -1;
            }
        }else if(type == PRINT_DONE){
            if(!donePrintedTimes.add(dish.getReceive_time())){
                KdsCenter.uploadLog("301", "完成打印重复："+dish.getDishString());
                return -1;
            }
        }

        String tplFile = KdsCenter.downloadDir+"/print.tpl";
        String tpl = func.fileIsExists(tplFile)
                ? KdsCenter.readFileGbk(tplFile)
                : KdsCenter.readPrintTemplateByStyle(activity, style);

        String text = "";
        // A dish with union items prints each item's text in turn and marks each item with this
        // type; the parent is marked below.
        if(dish.getUnionItemSize() > 0){
            for(Dish u: dish.getUnions()) {
                text += u.getTextBillString(tpl);
                u.setIsprint(type);
            }
        }else{
            text = dish.getTextBillString(tpl);
        }
        if(type == PRINT_RECEIPT) {
            text = text.replaceFirst("", "");
        }
        // Compared with the previous print type before setIsprint overwrites it, so only a reprint
        // of the same type gets this change.
        if (type == dish.getIsprint()){
            text = text.replaceFirst("", "");
        }
        dish.setIsprint(type);

        // Output routing: with takeoutRoute on, takeout dishes go to 2 and others to 1 whatever
        // the type. Output 1 then follows the dish's own print setting: 1 moves it to 2, and -1
        // stops printing and returns -1, after isprint and the printed-time set have already been
        // updated. Example: takeoutRoute off, type PRINT_DONE (1) and print setting 1 give output
        // 2.
        int dispType = type;
        if(KdsUtils.takeoutRoute) {
            if(dish.getIsTakout() == 1){
                dispType = 2;
            }else {
                dispType = 1;
            }
        }

        if(dispType == 1) {
            int ordPrint = dish.getPrint();
            if (ordPrint == 1){
                dispType = 2;
            }else if(ordPrint == -1) {
                return -1;
            }
        }
        lastPrintedDish = dish;
        KdsCenter.printViaIntent(activity, text, dispType);

        return dispType;
    }


    /**
     * Queues a ticket instead of printing it: the filled template is appended to pendingPrintText
     * for flushPendingPrint to send. It shares the takeout skip and the receive-time repeat check
     * with printDishTicket, but has no filterPaid check and no union handling.
     */
    public static void queueDishPrint(Context activity, int type, final Dish o){
        if(o.getIsTakout() == 1 && skipTakeout){
            return;
        }
        final String style = type == PRINT_COOK && KdsCenter.printStyle.equals("order") ? "" : "";

        //防止回调重复打印
        if(type == PRINT_COOK){
            if(!cookPrintedTimes.add(o.getReceive_time())){
                KdsCenter.uploadLog("302", "制作打印重复: "+o.getDishString());
                return;
            }
        }else if(type == PRINT_DONE){
            if(!donePrintedTimes.add(o.getReceive_time())){
                KdsCenter.uploadLog("301", "完成打印重复: "+o.getDishString());
                return;
            }
        }

        String tplFile = KdsCenter.downloadDir+"/print.tpl";
        String tpl = func.fileIsExists(tplFile)
                ? KdsCenter.readFileGbk(tplFile)
                : KdsCenter.readPrintTemplateByStyle(activity, style);

        final String format = o.getTextBillString(tpl);
        String text = format;
        if (type == PRINT_RECEIPT){
            text = text.replaceFirst("", "");
        }
        // The type is written to the dish when it is queued, before anything is actually printed.
        o.setIsprint(type);

        pendingPrintText += text;
        KdsUtils.lastPrintedDish = o;
    }


    /**
     * Restores the lists written by saveXjkCaches and saveSellOutCache. Each file is read and
     * parsed on its own, so one bad file still lets the other lists load; a parse failure goes to
     * Sentry with the raw JSON and leaves that list as it was. Sell-out items replace pendingItems
     * in place only when parsing returns a list.
     */
    public static void loadXjkCaches() {
        Gson gson = new Gson();
        String json = KdsCenter.readInternalFile("XjkFood.json");
        if(!json.equals("")) {
            try {
                Type type = new TypeToken<ArrayList<XjkData.Food>>() {}.getType();
                DishMgr.foodList = gson.fromJson(json, type);
            }catch(Exception ex){
                Sentry.setExtra("", json);
                Sentry.captureException(ex);
            }
        }
        json = KdsCenter.readInternalFile("XjkDesk.json");
        if(!json.equals("")) {
            try {
                Type type = new TypeToken<ArrayList<XjkData.Desk>>() {}.getType();
                DishMgr.desks = gson.fromJson(json, type);
            }catch (Exception ex){
                Sentry.setExtra("", json);
                Sentry.captureException(ex);
            }
        }
        json = KdsCenter.readInternalFile("XjkStaff.json");
        if(!json.equals("")) {
            try {
                Type type = new TypeToken<ArrayList<XjkData.Staff>>() {}.getType();
                DishMgr.staffList = gson.fromJson(json, type);
            }catch (Exception ex){
                Sentry.setExtra("XjkStaff", json);
                Sentry.captureException(ex);
            }
        }
        json = KdsCenter.readInternalFile("XjkShelf.json");
        if(!json.equals("")) {
            try {
                Type type = new TypeToken<ArrayList<XjkData.ShelfLife>>() {}.getType();
                DishMgr.shelfLifeList = gson.fromJson(json, type);
            }catch (Exception ex){
                Sentry.setExtra("XJK_ShelfLife", json);
                Sentry.captureException(ex);
            }
        }
        json = KdsCenter.readInternalFile("SellOut.json");
        if(!json.equals("")) {
            try {
                Type type = new TypeToken<ArrayList<XjkData.SellOut>>() {}.getType();
                ArrayList<XjkData.SellOut> buffer = gson.fromJson(json, type);
                if(buffer != null) {
                    DishMgr.pendingItems.clear();
                    DishMgr.pendingItems.addAll(buffer);
                }
            }catch(Exception ex){
                Sentry.setExtra("XJK_SellOut", json);
                Sentry.captureException(ex);
            }
        }

        /* 出错时 list 可能为NULL */
        if(DishMgr.foodList == null) DishMgr.foodList = new ArrayList<XjkData.Food>();
        if(DishMgr.desks == null) DishMgr.desks = new ArrayList<XjkData.Desk>();
        if(DishMgr.staffList == null) DishMgr.staffList = new ArrayList<XjkData.Staff>();
        if(DishMgr.shelfLifeList == null) DishMgr.shelfLifeList = new ArrayList<XjkData.ShelfLife>();
    }

    /* 删除同桌同名的第一个菜品 */
    public static void removeActiveDish(Dish o){
        // The search stops at the first match, newest first, so older dishes with the same desk
        // and name stay; with no match the list is left unchanged.
        Dish found = null;
        for (Dish c : activeDishes) {
            if (o.getName().equals(c.getName()) && o.getDesk().equals(c.getDesk())) {
                found = c;
                break;
            }
        }
        if (found != null) {
            activeDishes.remove(found);
        }
    }

    /* 按类型清除显示超时的菜品 */
    public static void expireActiveDishes(){
        // Removes active dishes whose getDuration exceeds a limit set by fs group: 180 for 51, 61
        // and 1; 40 for 57, 67 and 7; 30 for 54, 64 and 4; 60 for any other code. Example: an fs
        // 57 dish at 41 is removed, while an fs 51 dish at 41 stays. These are the same groups
        // NotifyAdapter colours.
        for (Dish o : activeDishes) {
            if (o.getFs() == 51 || o.getFs() == 61 || o.getFs() == 1) {
                if (o.getDuration() > 180) {
                    activeDishes.remove(o);
                }
            } else if (o.getFs() == 57 || o.getFs() == 67 || o.getFs() == 7) {
                if (o.getDuration() > 40) {
                    activeDishes.remove(o);
                }
            } else if (o.getFs() == 54 || o.getFs() == 64 || o.getFs() == 4) {
                if (o.getDuration() > 30) {
                    activeDishes.remove(o);
                }
            } else {
                if (o.getDuration() > 60) {
                    activeDishes.remove(o);
                }
            }
        }
    }


    /**
     * List adapter for notification rows: each row shows the elapsed duration followed by the
     * buildDishPage caption, with a text colour set by fs group.
     */
    public static class NotifyAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {

        public NotifyAdapter(int layoutResId, @Nullable List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, Dish o) {
            String str = "("+o.getDuration() + "";
            // buildDishPage may store the caption on the dish, so binding a row can also fill that
            // dish's page.
            String page = KdsUtils.buildDishPage(o);
            str += page;
            helper.setText(R.id.jd_item_NameTv, str);

            if(o.getFs() == 51 || o.getFs() == 61 || o.getFs() == 1) {
                helper.setTextColor(R.id.jd_item_NameTv, Color.RED);
            } else if(o.getFs() == 57 || o.getFs() == 67 || o.getFs() == 7) {
                helper.setTextColor(R.id.jd_item_NameTv, Color.BLUE);
            }else if(o.getFs() == 54 || o.getFs() == 64|| o.getFs() == 4) {
                helper.setTextColor(R.id.jd_item_NameTv, Color.MAGENTA);
            }else {
                helper.setTextColor(R.id.jd_item_NameTv, Color.BLACK);
            }
        }
    }

    /** Sets or clears the strike-through of each view, keeping its other paint flags. */
    public static void setStrikeThrough(boolean on, TextView... views) {
        for (TextView tv : views) {
            if (on) tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            else tv.setPaintFlags(tv.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }
}
