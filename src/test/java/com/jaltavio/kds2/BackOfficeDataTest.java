package com.jaltavio.kds2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jaltavio.kds2.data.GroupByName;
import com.jaltavio.kds2.data.SelectDay;
import com.jaltavio.kds2.data.TimeoutDay;
import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.KdsData;
import com.jaltavio.rest.XjkData;
import com.jaltavio.util.ActivityTracker;
import com.jaltavio.util.KdsCenter;
import com.jaltavio.util.RestClient;

import app.support.ResultCallback;
import kitchen.model.KdsLog;
import stubs.host.BackOffice;
import stubs.host.RestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** J17 back-office lists and posts through RestClient against RestHost; the local database (reports, history log). */
@RunWith(RobolectricTestRunner.class)
public class BackOfficeDataTest {
    static class Reply implements ResultCallback {
        volatile Object ok, err;
        public void onSuccess(Object o) { ok = o; }
        public void error(Object o) { err = o; }

        /**
         * Gives up without failing after 400 × 25 ms, about 10 s, leaving both fields null so the
         * caller's assertion fails instead; returning this lets a call read ok or err straight
         * after.
         */
        Reply await() throws InterruptedException {
            for (int i = 0; i < 400 && ok == null && err == null; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(25);
            }
            return this;
        }
    }

    BackOffice office;
    RestHost rest;

    @Before
    public void startHost() throws Exception {
        office = BackOffice.load(Paths.get("stubs/host/data"));
        rest = RestHost.start(office, "127.0.0.1", 5000);
        // baseUrl is static, so the test that points it at another port must set it back
        // afterwards.
        RestClient.baseUrl = "http://127.0.0.1:5000/";
    }

    @After
    public void stopHost() {
        rest.stop();
    }

    @Test
    public void fetchXjkDataFillsListsAndCachesThemForOffline() throws Exception {
        // Clearing staffList first proves that this fetch filled it, not an earlier test.
        DishMgr.staffList = null;
        Reply r = new Reply();
        KdsUtils.fetchXjkData("key", r);
        // The reply string holds one digit for each of the four lists in the order the trailing
        // comment gives.
        assertEquals("3453", r.await().ok); // staff, desks, foods, shelf life
        assertTrue(DishMgr.staffList.get(2).isDelivery());
        assertEquals(1, DishMgr.desks.get(2).getCook_order());
        assertEquals(8, DishMgr.foodList.get(0).getCook_t());
        assertEquals(48f, DishMgr.shelfLifeList.get(0).getShelf_life(), 0);
        // The fetched lists are also written to internal files such as XjkStaff.json, and these
        // are what the offline fetch below reads back.
        assertTrue(KdsCenter.readInternalFile("XjkStaff.json").contains("王师傅"));

        // With the host stopped the fetch reports an error, yet staffList and foodList come back
        // filled from the cached files.
        rest.stop();
        DishMgr.staffList = null;
        DishMgr.foodList = null;
        Reply offline = new Reply();
        KdsUtils.fetchXjkData("key", offline);
        assertNotNull(offline.await().err);
        assertEquals("王师傅", DishMgr.staffList.get(1).getName());
        assertEquals(20, DishMgr.staffList.get(1).getOrd());
        assertEquals("麻婆豆腐", DishMgr.foodList.get(2).getName());
    }

    @Test
    public void fetchesThatTheBackOfficeRefusesReportOnlyTheError() throws Exception {
        // A one-route server on port 5001 that answers every path with result 0 and a message, as
        // a back office that refuses the account would.
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 5001), 0); // a back office that refuses the account
        refusing.createContext("/", ex -> {
            byte[] reply = "{\"result\":0,\"msg\":\"账号未授权\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        refusing.start();
        RestClient.baseUrl = "http://127.0.0.1:5001/";
        try {
            Reply lists = new Reply(), sellout = new Reply();
            // Both fetches run at once; each must report the server's msg as its error.
            KdsUtils.fetchXjkData("key", lists);
            KdsUtils.fetchSellOut("key", sellout);
            assertEquals("账号未授权", lists.await().err);
            assertEquals("账号未授权", sellout.await().err);
            // Waiting, then idling the looper once more, gives any late success callback the
            // chance to run, so the null checks prove neither request reported ok as well.
            Thread.sleep(500);
            ShadowLooper.idleMainLooper(); // the requests' ends
            assertNull(lists.ok);
            assertNull(sellout.ok);
        } finally {
            refusing.stop(0);
            RestClient.baseUrl = "http://127.0.0.1:5000/";
        }
    }

    @Test
    public void deliveryAssignmentPostsDishesWithDeviceParams() throws Exception {
        // account and deviceId are static and go out as the post's params, which are read back
        // from the office's delivery record.
        KdsCenter.account = "888";
        KdsCenter.deviceId = "dev1";
        XjkData.Staff runner = new Gson().fromJson("{\"id\":3,\"name\":\"李传菜\",\"delivery\":true}", XjkData.Staff.class);
        ArrayList<Dish> dishes = new ArrayList<>();
        // Only this dish's id and the runner's name are checked in what was posted.
        dishes.add(dish(7, "宫保鸡丁", Dish.Status.DONE, 0, 1));
        Reply r = new Reply();
        KdsUtils.postDeliveryAssignment(runner, dishes, r);
        assertEquals(1, ((KdsData) r.await().ok).getResult());
        JsonObject posted = office.posted("delivery").get(0).getAsJsonObject();
        assertEquals("888", posted.getAsJsonObject("params").get("account").getAsString());
        assertEquals("dev1", posted.getAsJsonObject("params").get("deviceid").getAsString());
        JsonObject sent = posted.getAsJsonArray("body").get(0).getAsJsonObject();
        assertEquals(7, sent.get("id").getAsInt());
        assertEquals("李传菜", sent.get("delivery").getAsString());
    }

    @Test
    public void savedDishesFeedDayReportsAndLogTableClears() {
        // dish() and the query bounds both use today's yyyy-MM-dd, so the test holds on any day.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        Dish late = dish(1, "宫保鸡丁", Dish.Status.DONE, 5, 10);
        Queue<Dish> q = new ConcurrentLinkedQueue<>();
        q.add(late);
        q.add(dish(2, "宫保鸡丁", Dish.Status.DONE, 0, 3));
        q.add(dish(3, "米饭", Dish.Status.LEFT, 0, 0));
        // The same Dish object is queued twice: the later save replaces its row, so the day has
        // three rows, not four.
        q.add(late); // saved again: replaces its row
        // saveDishQueue drains the queue as it saves, which the next assertion checks.
        KdsUtils.saveDishQueue(q);
        assertTrue(q.isEmpty());

        AppDatabase db = ActivityTracker.getDatabase();
        List<SelectDay> items = db.getQueries().selectDay(day, day + " 23:59:59").executeAsList();
        assertEquals(3, items.size());
        assertTrue(items.contains(new SelectDay("12:00:00", "A01", "宫保鸡丁", 1.0, "份", "少辣", "张师傅")));
        // The two 宫保鸡丁 rows have qty 1 and 2, total 3, and amounts 10 and 20, total 30, at price
        // 10; only one group comes back, so the LEFT 米饭 is left out.
        List<GroupByName> byName = db.getQueries().groupByName(day, day + " 24:00:00").executeAsList();
        assertEquals(new GroupByName("宫保鸡丁", "份", 3.0, 10.0, 30.0), byName.get(0));
        assertEquals(1, byName.size());
        assertEquals(1L, db.getQueries().groupByChef(day, day + " 24:00:00").executeAsList().get(0).getCount());
        // Only dish 1 has a nonzero timeout, 5, and it took 10 minutes, so it is the one row
        // listed, with dura 10.
        List<TimeoutDay> late1 = db.getQueries().timeoutDay(day, day + " 23:59:59").executeAsList();
        assertEquals(1, late1.size());
        assertEquals(Long.valueOf(10), late1.get(0).getDura());

        KdsUtils.saveDishLog(late, "完成", "张师傅");
        // A null dish is accepted: it records a clearing action with 全部 as its content.
        KdsUtils.saveDishLog(null, "清空", "全部");
        List<KdsLog> logs = db.getLogQueries().selectDay(day + " 00:00:00", day + " 23:59:59").executeAsList();
        // Only the last two rows belong to this test, so entries the device logged earlier today
        // don't shift the indexes.
        logs = logs.subList(logs.size() - 2, logs.size()); // after what the device logged itself today
        assertEquals(late.getDishString(), logs.get(0).getName());
        assertEquals(Long.valueOf(4), logs.get(0).getState());
        assertEquals("完成", logs.get(0).getTag());
        assertEquals("全部", logs.get(1).getContent());
        // deleteAll empties the log table, which the same day query then confirms.
        db.getLogQueries().deleteAll();
        assertTrue(db.getLogQueries().selectDay(day + " 00:00:00", day + " 23:59:59").executeAsList().isEmpty());
    }

    /** A dish at desk A01 ordered today at 12:00, done after minutes, priced 10 a portion. */
    static Dish dish(long id, String name, Dish.Status state, int timeout, int minutes) {
        Dish d = new Dish();
        d.setId(id);
        d.setName(name);
        d.setDesk("A01");
        d.setUnit("份");
        // qty equals the id and amt is 10 × id, so dish 2 has qty 2 and amount 20.
        d.setQty((float) id);
        d.setPrc("10");
        d.setAmt(String.valueOf(10 * id));
        d.setBz("少辣");
        d.setChef(id == 1 ? "张师傅" : "王师傅");
        d.setState(state);
        d.setTimeout(timeout);
        d.setTime(new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 12:00:00");
        // Done time is getTime_start, read after setTime, plus minutes × 60000 ms: 10 minutes adds
        // 600000.
        d.setDone_time(d.getTime_start() + minutes * 60000L);
        return d;
    }
}
