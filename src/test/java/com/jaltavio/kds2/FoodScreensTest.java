package com.jaltavio.kds2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.KClient;
import com.jaltavio.util.KdsCenter;
import com.jaltavio.util.KdsRestClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;
import stubs.host.BackOffice;
import stubs.host.KdsApiHost;
import stubs.host.PeerHost;

/** J24-J27: the merge, dumplings, cooperation and foods screens, opened as the licence gate opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi") // a kitchen screen
public class FoodScreensTest {
    private final TestScheduler clock = new TestScheduler();
    private final DishMgr mgr = DishMgr.getInstance();
    /** What the screens' tickers threw (on a device: a crash). */
    private final List<Throwable> thrown = new ArrayList<>();

    @Before
    public void setUp() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // the screens' tickers run on this clock; io work runs where it is asked
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setErrorHandler(thrown::add);
        KdsUtils.loadXjkCaches();
        mgr.reset();
        DishMgr.maxDuration = 300; // as MainActivity sets them from its settings' defaults
        DishMgr.callingMaxDuration = 420;
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        assertEquals("[]", thrown.toString());
    }

    /** What TcpReader hands MainActivity: each command to the engine, the change count kept. */
    private void feed(String... commands) {
        for (String c : commands) mgr.counter = Math.max(mgr.counter, mgr.handleJsonCommand(c));
    }

    private static String dish(int id, String desk, String name, int qty, String more) {
        return "{\"fs\":0,\"id\":" + id + ",\"desk\":\"" + desk + "\",\"name\":\"" + name + "\",\"qty\":" + qty
                + ",\"org_qty\":" + qty + ",\"unit\":\"份\"" + more + "}";
    }

    private ActivityController<?> screen;

    /** Starts the screen as MainActivity's bt_client does, with these settings (true/false are switches). */
    private <T extends Activity> T open(Class<T> screen, String... prefs) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i < prefs.length; i += 2) {
            if (prefs[i + 1].matches("true|false")) e.putBoolean(prefs[i], Boolean.parseBoolean(prefs[i + 1]));
            else e.putString(prefs[i], prefs[i + 1]);
        }
        e.commit();
        ActivityController<T> c = Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup();
        this.screen = c;
        settle();
        return c.get();
    }

    private void tick(int seconds) {
        clock.advanceTimeBy(seconds, TimeUnit.SECONDS);
        settle();
    }

    /** Runs what the main thread has queued and lets a frame or two be drawn. */
    private static void settle() {
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    private static View cell(RecyclerView list, int position) {
        settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void mergeGridSendsByLabelAndNumberPadAndPages() {
        feed(dish(1, "A08", "鱼", 1, ",\"kw\":\"少辣\",\"qty2\":\"2\""), dish(2, "A09", "鱼", 2, ""));
        for (int i = 0; i < 20; i++) feed(dish(10 + i, "B01", "菜" + i, 1, ""));
        // an emptied 桌台首菜 setting reads as 0: pages turn by themselves
        KdsMergeActivity s = open(KdsMergeActivity.class, "reply", "food", "timeout_deskdish_first", "");
        View root = s.getWindow().getDecorView();
        tick(5);
        View fish = cell(s.historyList, 0);
        assertEquals("鱼 3", text(fish, R.id.jd_item_dishNameTv) + " " + text(fish, R.id.jd_item_dishCountTv));
        RecyclerView labels = fish.findViewById(R.id.recycler_view_kouw);
        assertEquals("少辣 x1", text(cell(labels, 0), R.id.jd_item_NameTv));

        cell(labels, 0).performClick(); // the label's single order
        settle();
        assertEquals(View.VISIBLE, s.itemsLayout.getVisibility());
        View order = cell(s.itemList, 0);
        assertEquals("A08 0分钟   (2 条)", text(order, R.id.jd_item_desknameTv) + " " + text(order, R.id.jd_item_timeTv));
        order.findViewById(R.id.jd_item_finishTv).performClick();
        assertEquals("2", text(cell(s.historyList, 0), R.id.jd_item_dishCountTv));

        cell(s.historyList, 0).performClick(); // 2 left: the number pad, up to B2
        assertTrue(s.findViewById(R.id.B2).isEnabled() && !s.findViewById(R.id.B3).isEnabled());
        s.findViewById(R.id.B2).performClick();
        assertEquals("A08,A09", mgr.getFinishedDishes().get(1).getDesk() + "," + mgr.getFinishedDishes().get(0).getDesk());

        s.findViewById(R.id.bt_overList).performClick();
        s.findViewById(R.id.bt_grid5x5).performClick();
        s.findViewById(R.id.bottom_desk3_text).performClick(); // next page of the new grid
        settle();
        assertEquals("已出品 [ 2 ]", text(root, R.id.bottom_right_title));
        assertEquals("总数：20       页数：2/2", text(root, R.id.bottom_desk2_text));
        tick(15);
        assertEquals("总数：20       页数：1/2", text(root, R.id.bottom_desk2_text));
    }

    @Test
    public void dumplingsFinishesThroughTheClientPanelAndTheKouwList() {
        mgr.setSuspended(true); // union_item and union_right on, as MainActivity.loadSettings sets them
        mgr.setSimpleView(true);
        feed(dish(1, "A08", "饺子", 1, ""), dish(2, "A09", "饺子", 2, ""), dish(3, "A10", "馄饨", 1, ",\"kw\":\"鲜肉\""));
        KdsDumplingsActivity s = open(KdsDumplingsActivity.class, "reply", "sj");
        View root = s.getWindow().getDecorView();
        tick(5);
        assertEquals("制作(2)", text(root, R.id.textView_right)); // straight into production
        View tile = cell(s.rightRecycler, 0);
        assertEquals("饺子 x 3份", text(tile, R.id.jd_item_dishNameTv) + " " + text(tile, R.id.jd_item_dishCountTv));

        tile.findViewById(R.id.jd_item_finishTv).performClick(); // union_done_type select_desk: one order at a time
        assertEquals("饺子 2单", text(root, R.id.title_clients));
        View a09 = cell(s.clientsRecycler, 1);
        assertEquals("A09", text(a09, R.id.jd_item_desknameTv));
        a09.findViewById(R.id.jd_item_finishTv).performClick();
        assertEquals("A09 饺子 DONE", mgr.getFinishedDishes().get(0).getDesk() + " " + mgr.getFinishedDishes().get(0).getName()
                + " " + mgr.getFinishedDishes().get(0).getState());

        s.findViewById(R.id.bt_switch_right).performClick(); // power menu, first item: the kouw list
        KdsUtils.getPowerMenu().invokeOnMenuListener(0);
        View kouw = cell(s.leftRecycler, 0);
        assertEquals("鲜肉 1", text(kouw, R.id.jd_item_dishNameTv) + " " + text(kouw, R.id.jd_item_dishCountTv));
        kouw.performClick(); // 出几份？ 1
        Dialog count = ShadowDialog.getLatestDialog();
        count.findViewById(R.id.B1).performClick();
        count.findViewById(R.id.B_ok).performClick();
        s.findViewById(R.id.textView_left).performClick(); // the done list
        assertEquals("已完成(2)", text(root, R.id.textView_left));

        tick(15); // the ticker goes on
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(s).getInt("fast_show_kouw", 0)); // kept for the next start
        s.findViewById(R.id.bt_close).performClick();
        assertTrue(s.isFinishing());
    }

    @Test
    public void cooperationDispatchesToTheFirstClientAndServesADesk() throws Exception {
        PeerHost peer = PeerHost.start(Paths.get("stubs/host/data/peer.json"), "127.0.0.2", 9100);
        KClient k1 = new KClient("D1", "K1", "", 1, "", "127.0.0.2");
        k1.setSelect_send(true);
        KdsCenter.saveConfig(Arrays.asList(k1));
        try {
            KdsCooperationActivity s = open(KdsCooperationActivity.class, "reply", "coop");
            View root = s.getWindow().getDecorView();
            feed(dish(1, "A08", "鱼", 1, ",\"billid\":\"B1\""), dish(2, "A08", "虾", 2, ",\"billid\":\"B1\""),
                    dish(3, "A09", "蟹", 1, ",\"billid\":\"B2\""));
            tick(5);
            View a08 = cell(s.billRecycler, 0);
            assertEquals("A08 虾", text(a08, R.id.jd_item_desknameTv) + " " + text(cell(a08.findViewById(R.id.recycler_view_deskitem), 1), R.id.jd_item_dishNameTv));
            tick(1); // 6 s: the first dispatch, to cook1 and cook2 in turn, each sent on to K1
            assertEquals("鱼", text(cell(s.cook1Recycler, 0), R.id.jd_item_dishNameTv));
            assertEquals("鱼蟹|虾", s.cook1Dishes.get(0).getName() + s.cook1Dishes.get(1).getName() + "|" + s.cook2Dishes.get(0).getName());
            for (int i = 0; i < 100 && peer.received().size() < 3; i++) Thread.sleep(20);
            assertEquals(3, peer.received().size());
            assertTrue(peer.received().get(0).contains("\"state\":\"RIGHT\""));

            a08.findViewById(R.id.jd_item_desknameTv).performClick(); // the desk's checklist, all checked
            assertEquals("出品 [ 2 ]", text(root, R.id.button_clients_ok));
            s.findViewById(R.id.button_clients_ok).performClick();
            String ticket = printed();
            assertTrue(ticket, ticket.contains("A08\n  x2道\n鱼\t x 1份\n虾\t x 2份"));
            assertEquals("A09", s.billDishes.get(0).getDesk()); // A08 served
            assertEquals(1, s.billDishes.size());

            feed(dish(4, "A09", "汤", 1, ",\"billid\":\"B2\""));
            tick(5); // 11 s: 汤 is pending
            screen.pause().stop().destroy(); // the ticker stops with the screen: 汤 is not sent at 12 s
            tick(6);
            Thread.sleep(300);
            assertEquals(3, peer.received().size());
        } finally {
            KdsCenter.saveConfig(new ArrayList<>());
            peer.stop();
        }
    }

    /** The 6 s dispatch's cooks keep their dishes when a new order rebuilds the food summary. */
    @Test
    public void cooperationCooksKeepTheirDishesWhenAnOrderArrives() throws Exception {
        PeerHost peer = CookScreensTest.peer(); // the client marked send, on 127.0.0.2:9100
        try {
            KdsCooperationActivity s = open(KdsCooperationActivity.class, "reply", "coop");
            feed(dish(1, "H11", "酸菜鱼", 1, ""), dish(2, "H11", "水煮牛肉", 2, ""), dish(3, "H12", "口水鸡", 1, ""), dish(4, "H12", "酸菜鱼", 1, ""));
            tick(6); // cook1: 酸菜鱼 x2 and 口水鸡; cook2: 水煮牛肉
            feed(dish(5, "H13", "米饭", 1, ""));
            tick(6);
            tick(6);
            assertEquals("酸菜鱼,口水鸡,酸菜鱼|水煮牛肉,米饭", s.cook1Dishes.stream().map(Dish::getName).collect(Collectors.joining(","))
                    + "|" + s.cook2Dishes.stream().map(Dish::getName).collect(Collectors.joining(",")));
        } finally {
            KdsCenter.saveConfig(new ArrayList<>());
            peer.stop();
        }
    }

    @Test
    public void cooperationWithoutClientsStillGivesCooksTheirDishes() {
        KdsCooperationActivity s = open(KdsCooperationActivity.class, "reply", "coop");
        feed(dish(1, "A08", "鱼", 1, ""));
        tick(12);
        assertEquals("鱼", s.cook1Dishes.get(0).getName());
    }

    @Test
    public void foodsBoardPollsTheApiAndServesByNumberPadAndItems() throws Exception {
        BackOffice office = BackOffice.load(Paths.get("stubs/host/data"));
        KdsApiHost api = KdsApiHost.start(office, "127.0.0.1", 7996, "");
        KdsRestClient.secretKey = ""; // the app's msg_sign key (nothing sets another)
        try {
            KdsFoodsActivity s = open(KdsFoodsActivity.class, "reply", "custom", "next_ip", "127.0.0.1", "done_print", "true");
            tick(1); // 0 s: "food", the groups
            tick(7); // 8 s: "cook", the orders in them
            View head = cell(s.historyRecycler, 0), fish = cell(s.historyRecycler, 2), rice = cell(s.historyRecycler, 7);
            assertEquals("热菜 鱼香肉丝 2 米饭 4", text(head, R.id.kd_head_text) + " " + text(fish, R.id.jd_item_dishNameTv) + " "
                    + text(fish, R.id.jd_item_dishCountTv) + " " + text(rice, R.id.jd_item_dishNameTv) + " " + text(rice, R.id.jd_item_dishCountTv));
            assertEquals("A02- 拍黄瓜", text(cell(s.findViewById(R.id.recycler_view_right), 0), R.id.jd_item_dishNameTv)); // called dishes on their own

            fish.performClick(); // 2 waiting: the number pad up to B2
            assertTrue(s.findViewById(R.id.B2).isEnabled() && !s.findViewById(R.id.B3).isEnabled());
            s.findViewById(R.id.B2).performClick();
            settle();
            assertTrue(printed().contains("鱼香肉丝"));

            cell(s.historyRecycler, 1).performLongClick(); // 宫保鸡丁's orders, one by one
            View order = cell(s.itemsRecycler, 0);
            assertEquals("A01", text(order, R.id.jd_item_desknameTv));
            order.findViewById(R.id.jd_item_finishTv).performClick();
            settle();
            assertTrue(printed().contains("宫保鸡丁"));

            tick(16); // the next polls: both served (item state=1)
            assertEquals(View.GONE, cell(s.historyRecycler, 2).findViewById(R.id.jd_item_dishCountTv).getVisibility());
            assertEquals(View.GONE, cell(s.historyRecycler, 1).findViewById(R.id.jd_item_dishCountTv).getVisibility());
        } finally {
            KdsRestClient.baseUrl = "";
            api.stop();
        }
    }

    @Test
    public void foodsOrderTheServerRefusesOrCannotReachStaysOpen() throws Exception {
        BackOffice office = BackOffice.load(Paths.get("stubs/host/data"));
        KdsApiHost api = KdsApiHost.start(office, "127.0.0.1", 7996, "");
        KdsRestClient.secretKey = "";
        try {
            KdsFoodsActivity s = open(KdsFoodsActivity.class, "reply", "custom", "next_ip", "127.0.0.1", "done_print", "true");
            tick(1);
            tick(7);
            cell(s.historyRecycler, 1).performLongClick(); // 宫保鸡丁's open order, A01 (order 1)
            office.refund("1", "1", "002"); // voided at the POS meanwhile: the server refuses it
            printed();
            cell(s.itemsRecycler, 0).findViewById(R.id.jd_item_finishTv).performClick();
            settle();
            assertEquals("", printed());
            api.stop(); // the back office is gone: the tap must not crash the screen
            cell(s.itemsRecycler, 0).findViewById(R.id.jd_item_finishTv).performClick();
            settle();
            assertEquals(1, s.itemsRecycler.getAdapter().getItemCount());
        } finally {
            KdsRestClient.baseUrl = "";
            api.stop();
        }
    }

    /** The text of the last ticket handed to the print service. */
    private static String printed() {
        Intent last = null;
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) last = i;
        return last == null ? "" : last.getStringExtra("text");
    }
}
