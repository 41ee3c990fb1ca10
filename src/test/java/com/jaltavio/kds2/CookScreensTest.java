package com.jaltavio.kds2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.KClient;
import com.jaltavio.kds2.vo.KdsData;
import com.jaltavio.rest.XjkData;
import com.jaltavio.util.KdsCenter;
import com.jaltavio.util.KdsRestClient;
import com.jaltavio.util.mqtt.KdsMqttClient;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import stubs.host.BackOffice;
import stubs.host.KdsApiHost;
import stubs.host.PeerHost;

/**
 * J20-J23: the cook and expo screens, started by Intent as the licence gate would, with orders fed
 * through DishMgr.handleJsonCommand; the screens' tickers run on a test clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class CookScreensTest {
    final TestScheduler clock = new TestScheduler();
    final DishMgr mgr = DishMgr.getInstance();
    SharedPreferences prefs;

    @Before
    public void setUp() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // as MainActivity leaves them for the screen it opens
        KdsCenter.screenWidth = 1280;
        KdsCenter.screenHeight = 720;
        DishMgr.desks = new ArrayList<>();
        DishMgr.foodList = new ArrayList<>();
        DishMgr.staffList = new ArrayList<>();
        mgr.reset();
        KdsUtils.notifyQueue.clear();
        KdsUtils.activeDishes.clear();
    }

    @After
    public void tearDown() throws Exception {
        RxJavaPlugins.reset();
        Field api = KdsRestClient.class.getDeclaredField("api"); // androidCallbacks' API goes: the app's is built again
        api.setAccessible(true);
        api.set(null, null);
        KdsCenter.saveConfig(new ArrayList<>());
        PrintRouter.getInstance().loadClients();
        KdsCenter.authCode = "";
    }

    /** MainActivity's settings for these screens: mode from `reply`, unions from union_item, printer type, recall minutes. */
    void settings(String reply, boolean unionItem) {
        mgr.parseKdsMode(reply);
        mgr.setAutoPrint(false);
        mgr.setSuspended(unionItem);
        mgr.setSimpleView(false);
        mgr.loadPrinterType(prefs.getString("fronttype", "at"));
        DishMgr.dishSeq = KdsCenter.parseIntOrZero(prefs.getString("timeout_revert", "15"));
    }

    void tick(int seconds) {
        clock.advanceTimeBy(seconds, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Clicks a row (id 0) or a child view of it, as laid out on screen. */
    static void click(RecyclerView rv, int pos, int id) {
        View row = row(rv, pos);
        press(id == 0 ? row : row.findViewById(id));
    }

    <T extends Activity> T start(Class<T> screen) {
        T a = Robolectric.buildActivity(screen).setup().get();
        tick(3);
        return a;
    }

    int cmd(String desk, String name, float qty) {
        return mgr.handleJsonCommand("{\"fs\":0,\"desk\":\"" + desk + "\",\"name\":\"" + name
                + "\",\"qty\":" + qty + ",\"org_qty\":" + qty + ",\"unit\":\"份\"}");
    }

    /**
     * J20 cook lanes: a single dish's unit list starts that dish (not the union listed before),
     * completing asks the chef and prints the done ticket, the done lane's dialog recalls it; the
     * header stays readable with an auth code; closing stops the follow poll.
     */
    @Test
    public void mainStartsCompletesAndRecalls() {
        settings("", true);
        prefs.edit().putBoolean("chef_done", true).putBoolean("done_print", true).apply();
        DishMgr.staffList.add(new Gson().fromJson("{\"id\":1,\"name\":\"王师傅\"}", XjkData.Staff.class));
        cmd("A01", "宫保鸡丁", 1);
        cmd("A02", "宫保鸡丁", 1);
        cmd("A03", "米饭", 2);
        Dish rice = mgr.activeDishes2.get(2);
        KdsMainActivity screen = start(KdsMainActivity.class);
        assertEquals("等叫(2)", text(screen, R.id.textView_left));
        click(screen.leftRecyclerView, 0, R.id.jd_item_finishTv);   // the union's unit list
        screen.findViewById(R.id.title_clients).performClick();
        click(screen.leftRecyclerView, 1, R.id.jd_item_dishNameTv);  // the rice's
        press(screen.findViewById(R.id.button_clients_all));
        assertEquals(Dish.Status.RIGHT, rice.getState());
        assertEquals(Dish.Status.LEFT, mgr.activeDishes2.get(0).getState());

        click(screen.rightRecyclerView, 0, R.id.jd_item_finishTv);
        ChefSelectDialog chef = (ChefSelectDialog) screen.getSupportFragmentManager().findFragmentByTag("DialogFragment");
        click(chef.getDialog().findViewById(R.id.recycler_view_dishs), 0, 0);
        assertEquals("王师傅", mgr.getFinishedDishes().get(0).getChef());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("text").contains("米饭"));

        screen.leftSwitch.performClick();
        assertEquals("已完成(1)", text(screen, R.id.textView_left));
        click(screen.overRecyclerView, 0, 0);
        DishRFDialog done = (DishRFDialog) screen.getSupportFragmentManager().findFragmentByTag("DishDialogFragment");
        press(done.getDialog().findViewById(R.id.button_revert));
        assertEquals(Dish.Status.RIGHT, rice.getState());
        assertTrue(mgr.getFinishedDishes().isEmpty());

        KdsCenter.authCode = "设备未授权";
        tick(3);
        TextView status = screen.networkText;
        assertEquals("设备未授权", status.getText().toString());
        assertNotEquals(((ColorDrawable) screen.mainLayout.getBackground()).getColor(), status.getCurrentTextColor());
        screen.findViewById(R.id.bt_close).performClick();
        assertFalse(FollowSyncThread.getInstance().active);
    }

    /** J20/J21 desk summary (总单) from a done card, on the cook and TV screens: printed from the desk's shown dish, which stays as it was. */
    @Test
    public void deskSummaryLeavesTheShownDishAsItWas() {
        settings("", true);
        String t = ",\"receive_time\":" + System.currentTimeMillis();
        cmd("A03", "鱼", 1);
        mgr.handleJsonCommand("{\"fs\":0,\"desk\":\"A03\",\"name\":\"米饭\",\"qty\":2,\"unit\":\"份\"" + t + "}");
        mgr.handleJsonCommand("{\"fs\":0,\"desk\":\"A03\",\"name\":\"米饭\",\"qty\":2,\"unit\":\"份\"" + t + ",\"state\":\"DONE\"}");
        KdsMainActivity screen = start(KdsMainActivity.class);
        String shown = StartedJobsTest.names(mgr.getDisplayList()); // the desk's line, of its two dishes
        screen.leftSwitch.performClick();
        click(screen.overRecyclerView, 0, 0);
        DishRFDialog done = (DishRFDialog) screen.getSupportFragmentManager().findFragmentByTag("DishDialogFragment");
        press(done.getDialog().findViewById(R.id.button_bill));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("text").matches("(?s).*鱼.*米饭.*"));
        assertEquals(shown, StartedJobsTest.names(mgr.getDisplayList()));

        prefs.edit().putInt("tv_show_food", 2).apply(); // the TV board's right panel, of its dishes
        KdsDishTvActivity tv = start(KdsDishTvActivity.class);
        tv.onWindowFocusChanged(true); // the board takes focus: the panel shows
        press(tv.findViewById(R.id.title_items_over));
        click(tv.findViewById(R.id.recycler_view_union), 0, 0);
        done = (DishRFDialog) tv.getSupportFragmentManager().findFragmentByTag("DishDialogFragment");
        press(done.getDialog().findViewById(R.id.button_bill));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("text").contains("米饭"));
        assertEquals(shown, StartedJobsTest.names(mgr.getDisplayList()));
    }

    /** J20 delays: a food with a delay holds its dish (暂缓, the delays dialog) until the delay has passed; one without goes straight to the lane. */
    @Test
    public void delayedFoodIsHeldThenReleasedToTheLane() {
        settings("", false);
        DishMgr.foodList.add(new Gson().fromJson("{\"name\":\"酸菜鱼\",\"unit\":\"份\",\"delay\":2}", XjkData.Food.class));
        cmd("A01", "酸菜鱼", 1);
        cmd("A02", "米饭", 1);
        KdsMainActivity screen = start(KdsMainActivity.class);
        assertEquals("等叫(1) 暂缓1", text(screen, R.id.textView_left) + " " + text(screen, R.id.textView_delay));
        press(screen.findViewById(R.id.textView_delay));
        DelaysDialog delays = (DelaysDialog) screen.getSupportFragmentManager().findFragmentByTag("DialogFragment");
        assertEquals("A01", ((TextView) row(delays.getDialog().findViewById(R.id.recycler_view_dishs), 0).findViewById(R.id.jd_item_dishStateTv)).getText().toString());
        delays.dismiss();

        Dish fish = mgr.getHoldDishes().get(0);
        fish.setTime_start(fish.getTime_start() - 2 * 60_000); // its two minutes have passed
        mgr.saveState(); // as the home screen's 10 s ticker, below this screen, saves a changed engine
        tick(30);
        assertEquals("等叫(2)", text(screen, R.id.textView_left));
        assertEquals(View.GONE, screen.findViewById(R.id.textView_delay).getVisibility());
    }

    /** J20 PRE: a union of 1 + 2 portions, "配出几份？" 1 sends the portion that fits to the one client. */
    @Test
    public void mainPreDispatchSendsWhatFitsToThePeer() throws Exception {
        settings("pre", true);
        PeerHost peer = peer();
        try {
            cmd("A01", "宫保鸡丁", 1);
            cmd("A02", "宫保鸡丁", 2);
            KdsMainActivity screen = start(KdsMainActivity.class);
            assertEquals("配菜(1)", ((TextView) screen.findViewById(R.id.textView_right)).getText().toString());
            click(screen.rightRecyclerView, 0, R.id.jd_item_finishTv);
            InputDialog portions = (InputDialog) ShadowDialog.getLatestDialog();   // "配出几份？"
            press(portions.findViewById(R.id.B1));
            press(portions.findViewById(R.id.B_ok));
            await(() -> mgr.getFinishedDishes().size() == 1);
            List<String> got = peer.received();
            assertEquals(1, got.size());
            assertTrue(got.get(0).contains("\"desk\":\"A01\""));
            assertEquals("A01", mgr.getFinishedDishes().get(0).getDesk());
            assertEquals(Dish.Status.LEFT, mgr.activeDishes2.get(0).getState());   // A02's 2 wait
            assertFalse(ShadowToast.showedToast("没有找到条码："));
        } finally {
            peer.stop();
        }
    }

    /**
     * J22 desk board, printer type at: desks polled from the REST stand-in; an MQTT desk list of one
     * desk is shown (not "no desks"), its info's move into the first timeout is announced on the
     * next 5 s tick and kept in the history row; bt_setup's categories pre-check only the saved code.
     */
    @Test
    public void billTvShowsDesksAnnouncesTimeoutsAndChoosesCategories() throws Exception {
        prefs.edit().putString("device_name", "K1").putString("cate_str", "0101,").apply();
        settings("", false);   // printer type at
        KdsApiHost api = KdsApiHost.start(BackOffice.load(Paths.get("stubs/host/data")), "127.0.0.1", 7996, "k1");
        KdsRestClient.baseUrl = "http://127.0.0.1:7996/";
        KdsRestClient.secretKey = "k1";
        try {
            KdsBillTvActivity screen = start(KdsBillTvActivity.class);
            tick(2);
            assertEquals("桌台: 6", text(screen, R.id.bottom_text));   // 大厅 A01 A02, 包间 牡丹厅 芙蓉厅
            View a01 = row(screen.findViewById(R.id.recycler_view_bill), 1);
            assertEquals("A01", ((TextView) a01.findViewById(R.id.jd_item_desknameTv)).getText().toString());
            assertEquals("4人", ((TextView) a01.findViewById(R.id.jd_item_peopleTv)).getText().toString());

            KdsData one = new KdsData();   // another device's answer to ":desklist:" for desk A02
            one.setAction("desklist_ext");
            one.setFoods(new ArrayList<>(Arrays.asList(new Gson().fromJson("{\"deskid\":\"A02\",\"desk\":\"A02\",\"cate\":\"大厅\"}", Dish.class))));
            for (String delay : new String[]{"NORMAL", "TIMEOUT_FIRST"}) {
                one.setInfo("{\"name\":\"A02\",\"id\":\"A02\",\"delayStatus\":\"" + delay + "\"}");
                KdsMqttClient.getInstance().onMessageReceived(Mqtt5Publish.builder().topic("kd/K1/cmd")
                        .payload((":desklist:" + new Gson().toJson(one)).getBytes()).build());
            }
            assertEquals("桌台: 2", text(screen, R.id.bottom_text));
            assertEquals("", screen.lastStatus);
            tick(5);
            assertEquals("(0分钟) A02,超时还未上菜,", ((TextView) row(screen.notifyHistoryView, 0).findViewById(R.id.jd_item_NameTv)).getText().toString());

            androidCallbacks();
            press(screen.findViewById(R.id.bt_setup));
            await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            AlertDialog cates = (AlertDialog) ShadowDialog.getLatestDialog();
            SparseBooleanArray checked = cates.getListView().getCheckedItemPositions();
            assertFalse(checked.get(0));   // 01 热菜
            assertTrue(checked.get(3));    // 0101 小炒
            press(cates.getButton(AlertDialog.BUTTON_POSITIVE));
            assertEquals("0101,", prefs.getString("cate_str", ""));
        } finally {
            KdsRestClient.baseUrl = KdsRestClient.secretKey = "";
            api.stop();
        }
    }

    /**
     * J23 bill cards in serve mode "pre" (a TAIRYO build with `tairyo` pre): the line checked on a
     * desk's checklist goes to the client on 9100 (PeerHost) and, once sent, is finished.
     */
    @Test
    public void billPreSendsTheCheckedLineToTheClient() throws Exception {
        KdsCenter.brand = "TAIRYO";
        prefs.edit().putString("tairyo", "pre").apply();
        settings("", false);
        PeerHost peer = peer();
        try {
            cmd("A01", "宫保鸡丁", 1);
            cmd("A01", "米饭", 2);
            KdsBillActivity screen = start(KdsBillActivity.class);
            RecyclerView desks = screen.findViewById(R.id.recycler_view_bill);
            click(desks, 0, 0);
            assertEquals("台号:A01  菜品:2", text(screen, R.id.title_clients));
            click(screen.findViewById(R.id.recycler_view_clients), 0, R.id.jd_item_check);
            assertEquals("配菜 [ 1 ]", text(screen, R.id.button_clients_ok));
            press(screen.findViewById(R.id.button_clients_ok));
            await(() -> mgr.getFinishedDishes().size() == 1);
            assertEquals("宫保鸡丁", mgr.getFinishedDishes().get(0).getName());
            assertTrue(peer.received().get(0).contains("\"name\":\"宫保鸡丁\""));
            tick(7);   // the 5 s ticker's third tick
            assertEquals(1, desks.getAdapter().getItemCount());   // 米饭 still open
        } finally {
            KdsCenter.brand = "";
            peer.stop();
        }
    }

    /** J23 in serve mode "pre": a client marked all_send gets the checked line too. */
    @Test
    public void billPreSendsTheCheckedLineToAnAllSendClient() throws Exception {
        KdsCenter.brand = "TAIRYO";
        prefs.edit().putString("tairyo", "pre").apply();
        settings("", false);
        KClient client = new KClient("D1", "K1", "", 1, "", "127.0.0.2");
        client.setAll_send(true);
        KdsCenter.saveConfig(Arrays.asList(client));
        PeerHost peer = PeerHost.start(Paths.get("stubs/host/data/peer.json"), "127.0.0.2", 9100);
        try {
            cmd("A01", "宫保鸡丁", 1);
            cmd("A01", "米饭", 2);
            KdsBillActivity screen = start(KdsBillActivity.class);
            click(screen.findViewById(R.id.recycler_view_bill), 0, 0);
            click(screen.findViewById(R.id.recycler_view_clients), 0, R.id.jd_item_check);
            press(screen.findViewById(R.id.button_clients_ok));
            await(() -> mgr.getFinishedDishes().size() == 1);
            assertTrue(peer.received().get(0).contains("\"name\":\"宫保鸡丁\""));
        } finally {
            KdsCenter.brand = "";
            peer.stop();
        }
    }

    /**
     * J21 TV board, left view BILL: a desk card's checklist serves the checked line through
     * PrintRouter to the client on 9100 (PeerHost), which finishes it once sent.
     */
    @Test
    public void dishTvServesTheCheckedLineThroughPrintRouter() throws Exception {
        prefs.edit().putInt("tv_left_view_type", KdsDishTvActivity.LeftViewType.BILL.ordinal()).apply();
        settings("", false);
        PeerHost peer = peer();
        PrintRouter.getInstance().loadClients();   // as KdsClientActivity's save does
        try {
            cmd("A01", "宫保鸡丁", 1);
            cmd("A01", "米饭", 2);
            KdsDishTvActivity screen = start(KdsDishTvActivity.class);
            click(screen.findViewById(R.id.recycler_view_bill), 0, 0);
            assertEquals("台号:A01  菜品:2", text(screen, R.id.title_billitems));
            click(screen.findViewById(R.id.recycler_view_billitems), 1, R.id.jd_item_check);
            assertEquals("出品 [ 1 ]", text(screen, R.id.button_billitems_ok));
            press(screen.findViewById(R.id.button_billitems_ok));
            await(() -> mgr.getFinishedDishes().size() == 1);
            assertEquals("米饭", mgr.getFinishedDishes().get(0).getName());
            assertTrue(peer.received().get(0).contains("\"name\":\"米饭\""));
            tick(7);   // the 5 s ticker's third tick
        } finally {
            peer.stop();
        }
    }

    /** The one client this device sends to, a peer on 127.0.0.2:9100 (PeerHost). */
    static PeerHost peer() throws Exception {
        KClient client = new KClient("D1", "K1", "", 1, "", "127.0.0.2");
        client.setSelect_send(true);
        KdsCenter.saveConfig(Arrays.asList(client));
        return PeerHost.start(Paths.get("stubs/host/data/peer.json"), "127.0.0.2", 9100);
    }

    /** Retrofit hands enqueue replies to the main thread on Android (to OkHttp's thread on a JVM): the API so built. */
    static void androidCallbacks() throws Exception {
        Field api = KdsRestClient.class.getDeclaredField("api");
        api.setAccessible(true);
        KdsRestClient.getApi();
        api.set(null, new Retrofit.Builder().baseUrl(KdsRestClient.baseUrl).addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post).build().create(KdsRestClient.ApiInterface.class));
    }

    static View row(RecyclerView rv, int pos) {
        ShadowLooper.idleMainLooper();
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    static void press(View v) {
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
