/*
 * Runs one background polling loop that pulls the order list and the food list from every
 * follow-enabled client over sockets and merges them into the lists of a DishMgr. getInstance
 * creates and starts the single thread, but the loop does no fetching until startFollow has
 * supplied the DishMgr, the callback and the client list; stopFollow pauses the loop without
 * ending the thread. Each cycle starts one helper thread per client. These helpers write into the
 * shared orgDishes and foodDishes lists and into the change flags, while pendingFetches counts the
 * helpers still running. The loop waits for that count to reach zero before merging. CRC32 values
 * stored on each client tell whether a list's text differs from the last fetch, and the callback
 * gets a count code when the order list changed.
 */
package com.jaltavio.kds2;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.KClient;
import com.jaltavio.util.KdsCenter;
import com.google.gson.Gson;

import app.support.ResultCallback;
import app.support.SocketClient;

import io.sentry.Sentry;
import io.sentry.android.core.SentryLogcatAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

public class FollowSyncThread extends Thread {
    /**
     * Created and started lazily by getInstance. It is public static, so other code can read it
     * directly.
     */
    public static FollowSyncThread instance = null;
    public static String followTaskName = "FollowTask";
    /**
     * startFollow sets this to true when the printer type is "acw"; this class does not set it
     * back to false. It selects which merge branch runs when orgChanged is set.
     */
    public static boolean acwMode = false;

    public final int port = 5006;
    public final int interval = 1;
    public ResultCallback callback = null;
    public ArrayList<KClient> followClients = new ArrayList<>();
    /**
     * Incremented on the loop thread before each helper starts and decremented at the end of that
     * helper; the loop waits until it returns to zero.
     */
    public AtomicInteger pendingFetches = new AtomicInteger(0);

    /**
     * These three flags are cleared at the start of each cycle and are raised by helpers when a
     * fetched list's checksum differs from the one stored on the client.
     */
    public boolean orgChanged = false;
    public boolean orderListChanged = false;
    public boolean foodListChanged = false;
    public String errorMessage = "";
    /**
     * Epoch milliseconds. Until this time the loop skips fetching and does not call the callback;
     * delayNextRun sets it.
     */
    public long nextRunTime = 0;
    public boolean running = true;
    public boolean active;

    public DishMgr dishMgr;

    /**
     * Copy-on-write lists let helper threads add items while other threads iterate. All three are
     * emptied at the start of every fetch cycle.
     */
    public final List<Dish> orgDishes = new CopyOnWriteArrayList<>();
    public final List<Dish> filteredDishes = new CopyOnWriteArrayList<>();
    public final List<Dish> foodDishes = new CopyOnWriteArrayList<>();

    public FollowSyncThread() {
        callback = null;
        active = false;
    }
    /**
     * Synchronized, so concurrent first calls create and start only one thread.
     */
    public static synchronized FollowSyncThread getInstance(){
        if(instance == null){
            instance = new FollowSyncThread();
            instance.start();
        }
        return instance;
    }
    public void stopRunning(){
        running = false;
    }
    /**
     * With the stored order and done checksums set to zero, the next orglist fetch counts as
     * changed unless its CRC is itself zero. The food checksum is not reset here.
     */
    public void resetCrcs() {
        for (KClient client : followClients) {
            client.setOrgCrc32(0);
            client.setDoneCrc32(0);
        }
    }
    public void delayNextRun(int seconds) {
        // The product is computed in int before widening. For example, delayNextRun(5) at time T
        // gives nextRunTime = T + 5000.
        nextRunTime = System.currentTimeMillis() + seconds * 1000;
    }
    /**
     * Zeroes all three checksums on every known client so the first cycle treats their lists as
     * changed, then keeps only clients with isAll_follow. If KdsCenter returns null, followClients
     * stays empty and the loop idles.
     */
    public void startFollow(DishMgr mgr, ResultCallback cb) {
        active = true;
        callback = cb;
        dishMgr = mgr;
        if(mgr.getPrinterType().equals("acw")){
            acwMode = true;
        }
        // Cleared before rebuilding, so repeated calls do not add the same clients twice.
        followClients.clear();
        List<KClient> docs = KdsCenter.getClients();
        if (docs != null) {
            for (KClient doc : docs) {
                doc.setDoneCrc32(0);
                doc.setFoodCrc32(0);
                doc.setOrgCrc32(0);

                if (doc.isAll_follow()) {
                    followClients.add(doc);
                }
            }
        }
    }
    /**
     * The thread keeps running, but with active false each pass only sleeps 100 ms and goes around
     * again.
     */
    public void stopFollow() {
        callback = null;
        active = false;
    }

    @Override
    public void run() {
        super.run();

        // One pass is a 100 ms sleep, then about one second of ten 100 ms ticks that watch
        // cloudSyncEnabled, then a fetch cycle if clients exist and nextRunTime has passed.
        while (running) {
            try {
                sleep(100);
                if(!running){
                    return;
                }
                if(!active){
                    continue;
                }
                for (int i = 0; i < 10; i++) {
                    if (DishMgr.cloudSyncEnabled) {
                        // The static flag is cleared before pushLists runs, so a request raised
                        // during pushLists is handled on a later tick rather than lost.
                        DishMgr.cloudSyncEnabled = false;
                        dishMgr.pushLists();
                    }
                    sleep(100);
                }

                if (followClients.size() == 0) {
                    continue;
                }

                if (System.currentTimeMillis() < nextRunTime) {
                    continue;
                }

                // It is safe to reuse these lists here because the previous cycle waited for
                // pendingFetches to return to zero before merging.
                orgDishes.clear();
                filteredDishes.clear();
                foodDishes.clear();

                orgChanged = false;
                orderListChanged = false;
                foodListChanged = false;

                errorMessage = "";
                // One helper per client. The helpers run concurrently, so the order in which they
                // add dishes depends on which reply arrives first.
                for (KClient item : followClients) {
                    pendingFetches.incrementAndGet();
                    new Thread() {
                        @Override
                        public void run() {
                            // The counter is raised before each thread starts, so the wait
                            // loop sees every fetch that is still running.

                            Gson gson = new Gson();
                            String tag = getTaskName();
                            CRC32 crc = new CRC32();
                            // Port 9100, command ":orglist". A reply starting with "err" counts as
                            // a failure and one starting with "[" is parsed as a JSON array; any
                            // other reply is ignored.
                            String result = SocketClient.getInstance().request(item.getClientip(), 9100, ":orglist", "UTF-8", false);
                            String json = result;

                            if (result.startsWith("err")) {
                                errorMessage = "连接[" + item.getName() + "]失败";
                            } else if (result.startsWith("[")) {
                                crc.reset();
                                // The CRC covers the whole reply text, encoded with the platform's
                                // default charset.
                                crc.update(json.getBytes());

                                // Example: right after startFollow the stored value is 0, so a
                                // reply with a nonzero CRC sets orgChanged and stores the new
                                // value for the next comparison.
                                if (item.getOrgCrc32() != crc.getValue()) {
                                    orgChanged = true;
                                    item.setOrgCrc32(crc.getValue());
                                }

                                try {
                                    // If parsing fails, the error is logged and errorMessage is
                                    // set, but the food list is still fetched below.
                                    ArrayList<Dish> dishes = (ArrayList<Dish>) gson.fromJson(json, (new com.google.gson.reflect.TypeToken<ArrayList<Dish>>() {
                                    }).getType());
                                    if (dishes != null) {
                                        for (Dish dish : dishes) {
                                            // already marked as followed
                                            if (dish.getbFlw() == 1) {
                                                continue;
                                            }

                                            // Dishes that arrive with bFlw already 1 are skipped.
                                            // Every other dish gets bFwd, isPost and bFlw set to 1
                                            // before applyFoodRules runs.
                                            dish.setbFwd(1);
                                            dish.setIsPost(1);
                                            dish.setbFlw(1);
                                            DishMgr.applyFoodRules(dish);
                                            // A dish that has ord -1 after the rules are applied
                                            // is dropped.
                                            if (dish.getOrd() == -1) {
                                                continue;
                                            }
                                            // An fs 1 dish below callingMaxDuration is kept at
                                            // once. An fs 1 dish at or above that limit falls
                                            // through to the maxDuration test and is still kept if
                                            // it is below maxDuration.
                                            if (dish.getFs() == 1 && dish.getDuration() < DishMgr.callingMaxDuration) {
                                                orgDishes.add(dish);
                                                continue;
                                            }
                                            if (dish.getDuration() < DishMgr.maxDuration) {
                                                orgDishes.add(dish);
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    SentryLogcatAdapter.e(tag, "ERR :" + ex.getMessage() + "\n" + json);
                                    errorMessage = "[" + item.getName() + "]数据失败";
                                }
                            }

                            // The second request to the same client runs whatever the orglist
                            // outcome was.
                            result = SocketClient.getInstance().request(item.getClientip(), 9100, ":foodlist", "UTF-8", false);
                            json = result;
                            if (result.startsWith("err")) {
                                errorMessage = "=> " + item.getName() + " 故障";
                            } else if (result.startsWith("[")) {
                                crc.reset();
                                crc.update(json.getBytes());

                                if (item.getFoodCrc32() != crc.getValue()) {
                                    foodListChanged = true;
                                    item.setFoodCrc32(crc.getValue());
                                }

                                try {
                                    ArrayList<Dish> docs = (ArrayList<Dish>) gson.fromJson(json, (new com.google.gson.reflect.TypeToken<ArrayList<Dish>>() {
                                    }).getType());
                                    if (docs != null) {
                                        for (Dish kitem : docs) {
                                            // The lock makes the duplicate check and the add one
                                            // step across helpers. A dish is a duplicate when an
                                            // existing entry has the same name and the same unit,
                                            // so when two clients report the same name and unit,
                                            // only the first to arrive is kept.
                                            synchronized (foodDishes) {
                                            boolean exist = false;
                                            for (Dish dfd : foodDishes) {
                                                if (dfd.getName().equals(kitem.getName())) {
                                                    if (dfd.getUnit().equals( kitem.getUnit())) {
                                                        exist = true;
                                                    }

                                                }
                                            }
                                            if (!exist) {
                                                foodDishes.add(kitem);
                                            }
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                    SentryLogcatAdapter.e(tag, "ERR :" + ex.getMessage());
                                }
                            }
                            // Reached after both requests of this helper; it lets the wait loop
                            // below finish.
                            pendingFetches.getAndDecrement();
                        }
                    }.start();
                }
                // A fixed 500 ms pause, then a poll every 300 ms until every helper has counted
                // down.
                sleep(500);
                while (pendingFetches.get() > 0) {
                    sleep(300);
                }
                //============================== end of all threads ==============================================================

                if (orderListChanged) {
                    // Rebuilds the finished list, keeping only the dishes whose bFlw is 0;
                    // filteredDishes serves as scratch space for this.
                    for (Dish item: dishMgr.getFinishedDishes()) {
                        if (item.getbFlw() == 0) {
                            filteredDishes.add(item);
                        }
                    }

                    dishMgr.getFinishedDishes().clear();
                    dishMgr.getFinishedDishes().addAll(filteredDishes);
                }
                if (foodListChanged) {
                    // The pending list is replaced by the de-duplicated union of all clients' food
                    // lists, then the summary is rebuilt from it.
                    dishMgr.getPendingDishes().clear();
                    dishMgr.getPendingDishes().addAll(foodDishes);
                    dishMgr.rebuildFoodSummary();
                }
                if (orgChanged) {
                    // The code passed to the callback: 8 by default, and 2 when new dishes were
                    // found.
                    int foundCount = 8;
                    if(acwMode){
                        // In acw mode the refund list is only appended to. A fetched dish is added
                        // unless a refund or finished dish has the same receive_time and name.
                        for (Dish item: orgDishes) {
                            // 如果存在已完成对比项，就不显示……
                            boolean foundFw = false;
                            for (Dish fwd : dishMgr.getRefundDishes()) {
                                if (item.getReceive_time() == fwd.getReceive_time()) {
                                    if (item.getName().equals(fwd.getName())) {
                                        foundFw = true;
                                        break;
                                    }
                                }
                            }
                            for (Dish fwd : dishMgr.getFinishedDishes()) {
                                if (item.getReceive_time() == fwd.getReceive_time()) {

                                    if (item.getName().equals(fwd.getName())) {
                                        foundFw = true;
                                        break;
                                    }
                                }
                            }
                            if(!foundFw) {
                                dishMgr.getRefundDishes().add(item);
                                foundCount = 2;
                            }
                        }
                    }else{
                        // Outside acw mode the code is 2 when more dishes were fetched than the
                        // refund list currently holds. Then the refund dishes that have no
                        // finished sibling and have bFlw 0 are appended to the fetched ones, and
                        // the combined list replaces the refund list.
                        if (orgDishes.size() > dishMgr.getRefundDishes().size()) {
                            foundCount = 2;
                        }
                        for (Dish task:dishMgr.getRefundDishes()) {
                            if (dishMgr.hasFinishedSibling(task)) {
                                continue;
                            }

                            // 只显示目前状态是未跟踪的
                            if(task.getbFlw() == 0) {
                                orgDishes.add(task);
                            }
                        }
                        dishMgr.getRefundDishes().clear();
                        dishMgr.getRefundDishes().addAll(orgDishes);
                    }

                    // The done view is rebuilt here only while combining or merging.
                    if(dishMgr.isCombining() || dishMgr.isMerging()){
                        dishMgr.rebuildDoneView();
                    }
                    if (callback != null) {
                        // nextRunTime is checked again because delayNextRun may have been called
                        // while this cycle was fetching.
                        if (System.currentTimeMillis() >= nextRunTime) {
                            callback.onSuccess(foundCount);
                        }
                    }
                }
            } catch (Exception ex) {
                // Any exception in a pass, including an interrupted sleep, is reported and passed
                // to the callback, and the loop goes on while running is true.
                Sentry.captureException(ex);
                if (callback != null) {
                    callback.error("ERR:" + ex.getMessage());
                }
            }
        }
    }
    /**
     * A shared log tag used by the helper threads.
     */
    public static String getTaskName(){
        return followTaskName;
    }

    /**
     * These accessors return the thread's live lists, not copies.
     */
    public static List getOrgDishes(FollowSyncThread followSync) {
        return followSync.orgDishes;
    }

    public static List getFoodDishes(FollowSyncThread followSync) {
        return followSync.foodDishes;
    }
}
