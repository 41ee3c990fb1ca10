package com.jaltavio.kds2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.MqttGlobalPublishFilter;
import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient;
import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.KClient;
import com.jaltavio.util.KdsCenter;
import com.jaltavio.util.KdsRestClient;
import com.jaltavio.util.mqtt.KdsMqttClient;

import bst.BSTClient;
import io.reactivex.plugins.RxJavaPlugins;
import stubs.host.BackOffice;
import stubs.host.BstPosHost;
import stubs.host.KdsApiHost;
import stubs.host.PeerHost;
import stubs.host.RestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** The brand screens: TAIRYO (J32, J33), CONTROL (J34) and SCREEN (J35), started as bt_client starts them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp") // a kitchen tablet, landscape
public class BrandScreensTest {
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /** One message to a TCP port, GBK, and its whole reply. */
    static String send(int port, String text) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.getOutputStream().write(text.getBytes(Charset.forName("GBK")));
            s.shutdownOutput();
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @After
    public void leaveStateAsAtStart() {
        KdsCenter.brand = "";
        KdsCenter.account = "";
        KdsCenter.modelCode = "";
        KdsCenter.deviceId = "";
        KdsCenter.saveConfig(new ArrayList<>());
        KdsMqttClient.instance = new KdsMqttClient();
        RxJavaPlugins.reset();
        KdsRestClient.baseUrl = "";
        KdsRestClient.secretKey = "";
        DishMgr.maxDuration = DishMgr.callingMaxDuration = 0;
        BSTClient.serverHost = null;
        KdsJDUtils.selectedDishName = "";
        KdsJDUtils.sections.clear();
        KdsJDUtils.categories.clear();
        ForwardTask.getInstance().stopForwarding(); // the home screen of fromHome turned it on
    }

    /** What went to the print service since the last call, the tickets joined. */
    static String printed() {
        StringBuilder out = new StringBuilder();
        for (android.content.Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            out.append(i.getStringExtra("text"));
        }
        return out.toString();
    }

    /** Lets half a second of frames pass: new data gets laid out, and taps come apart. */
    static void frames() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
    }

    /** A finger tap at (x, y) px of a view. */
    static void tap(View view, float x, float y) {
        frames();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The order of the back office with that id, as "name qty state", or "" when it is gone. */
    static String order(BackOffice office, int id) {
        for (com.google.gson.JsonElement e : office.cook("", "")) {
            com.google.gson.JsonObject o = e.getAsJsonObject();
            if (o.get("id").getAsInt() == id) return o.get("name").getAsString() + " " + o.get("qty").getAsFloat() + " " + o.get("state").getAsString();
        }
        return "";
    }

    /** A TAIRYO device's home screen (brand: the manifest's XJK_CUSTOM; back office: pref next_ip) opens the screen of button. */
    static <T extends android.app.Activity> ActivityController<T> fromHome(int button, Class<T> screen, String nextIp) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putString("XJK_CUSTOM", "TAIRYO");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("next_ip", nextIp)
                .putBoolean("test_disable_9100", true).putBoolean("test_disable_mqtt", true).commit();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(button).performClick();
        home.disposable.dispose(); // its 10 s ticker, on the real clock here, stays out of later tests
        return Robolectric.buildActivity(screen, MainActivityTest.next(home)).setup();
    }

    @Test
    public void teppanDeskTableVoidsPartsAndFinishesDishes() throws Exception {
        // pref tairyo: desk, the default
        BackOffice office = BackOffice.load(Paths.get("stubs/host/data"));
        office.item("2", "2", "1", null); // the prep screen has passed on 1 of A01's 4 米饭 (order 7)
        office.item("2", "2", null, null); // and then the other 3
        KdsApiHost api = KdsApiHost.start(office, "127.0.0.1", 7996, "k1");
        BstPosHost pos = BstPosHost.start(office, "127.0.0.1", 7990);
        KdsRestClient.secretKey = "k1";
        BSTClient.serverHost = "127.0.0.1";
        try {
            ActivityController<KdsJDDeskFoodsActivity> started = fromHome(R.id.bt_client, KdsJDDeskFoodsActivity.class, "127.0.0.1");
            KdsJDDeskFoodsActivity screen = started.get();
            await(() -> screen.deskTitles[2].startsWith("牡丹厅(B01) ")); // the cook poll: a column per desk
            assertTrue(screen.deskTitles[1].startsWith("A01(A01) "));
            View table = screen.findViewById(R.id.table);
            // 类别 is 60 px wide, desks 230, the title row 60 px high and rows 40: 麻婆豆腐 is B01's 热菜 (row 0)
            tap(table, 60 + 230 + 115, 80);
            screen.findViewById(R.id.bt_void).performClick(); // reasons of parent 00 from the POS
            await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // 等待时间太长
            await(() -> order(office, 5).isEmpty());
            assertEquals("002", office.posted("refund").get(0).getAsJsonObject().get("reason").getAsString());

            tap(table, 60 + 115, 60 + 10 * 40 + 20); // A01's 米饭 (主食, row 10), shared
            screen.findViewById(R.id.bt_share).performClick();
            await(() -> ShadowToast.showedToast("米饭x3碗，米饭x1碗，\n已共享！"));

            tap(table, 30, 60 + 11 * 40); // the 主食 block of 类别: only staple dishes, from row 0
            tap(table, 60 + 115, 80); // A01's 米饭, 3 + 1
            screen.findViewById(R.id.bt_donepartList).performClick();
            android.app.Dialog input = ShadowDialog.getLatestDialog();
            input.findViewById(R.id.B2).performClick();
            input.findViewById(R.id.B_ok).performClick();
            await(() -> order(office, 2).equals("米饭 1.0 RIGHT")); // 2 of order 2 are served (order 8)
            assertEquals("米饭 2.0 DONE", order(office, 8));

            await(() -> screen.deskGrid[1][0] != null && screen.deskGrid[1][0].getQty() == 2); // polled again: 1 + 1
            tap(table, 60 + 115, 80);
            screen.findViewById(R.id.bt_doneList).performClick();
            await(() -> screen.deskTitles[1].isEmpty()); // both answered, and the next poll finds nothing left
            assertEquals("米饭 1.0 DONE", order(office, 7));
            assertEquals("米饭 1.0 DONE", order(office, 2));
            screen.findViewById(R.id.bt_allList).performClick(); // the done list
            RecyclerView done = screen.findViewById(R.id.recycler_view_right);
            await(() -> done.getAdapter().getItemCount() == 2);
            String ticket = printed();
            assertTrue(ticket, ticket.contains("x2道\n米饭\t x 1碗\n米饭\t x 1碗")); // the summary bill to the print service
            started.destroy(); // its poll stops
        } finally {
            api.stop();
            pos.stop();
        }
    }

    @Test
    public void prepCardsAndFoodGridServeTheirDishes() throws Exception {
        KdsCenter.brand = "TAIRYO";
        BackOffice office = BackOffice.load(Paths.get("stubs/host/data"));
        com.google.gson.JsonObject more = office.list("orders").get(2).getAsJsonObject().deepCopy();
        more.addProperty("id", 7);
        office.list("orders").add(more); // A02 has ordered 鱼香肉丝 twice: orders 3 and 7, 2 each
        KdsApiHost api = KdsApiHost.start(office, "127.0.0.1", 7996, "k1");
        KdsRestClient.secretKey = "k1";
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        try {
            prefs.edit().putString("tairyo", "pre").putString("next_ip", "127.0.0.1").commit(); // the prep screen: a card per desk
            ActivityController<KdsJDDeskFoodsActivity> started = Robolectric.buildActivity(KdsJDDeskFoodsActivity.class).setup();
            KdsJDDeskFoodsActivity screen = started.get();
            RecyclerView cards = screen.findViewById(R.id.recycler_view_history);
            await(() -> cards.getChildCount() > 0 && text(cards, 0, R.id.jd_item_desknameTv).equals("A01 (A01)"));
            cards.getChildAt(0).findViewById(R.id.jd_item_all_doneTv).performClick(); // the checklist, all ticked
            TextView ok = screen.findViewById(R.id.button_clients_ok);
            assertEquals("配菜 [ 2 ]", ok.getText().toString());
            ok.performClick();
            await(() -> order(office, 1).endsWith("RIGHT") && order(office, 2).endsWith("RIGHT")); // state 2: prepared
            String prep = printed();
            assertTrue(prep, prep.contains("宫保鸡丁") && prep.contains("米饭")); // and its ticket
            started.destroy();

            prefs.edit().putString("tairyo", "food").putBoolean("done_print", true).commit(); // the food grid with a pad
            started = Robolectric.buildActivity(KdsJDDeskFoodsActivity.class).setup();
            KdsJDDeskFoodsActivity food = started.get();
            RecyclerView grid = food.findViewById(R.id.recycler_view_history);
            await(() -> food.sections.size() > 1 && food.sections.get(1).getDish().getQty() == 4); // 热菜: 鱼香肉丝 x4
            grid.scrollToPosition(1); // each block is a screen wide here
            frames();
            grid.findViewHolderForAdapterPosition(1).itemView.performClick();
            food.findViewById(R.id.B4).performClick();
            StringBuilder bill = new StringBuilder();
            await(() -> bill.append(printed()).length() > 0);
            assertEquals(bill.toString(), 2, bill.toString().split("鱼香肉丝").length - 1); // a bill for each order
            assertEquals("鱼香肉丝 2.0 DONE", order(office, 3));
            assertEquals("鱼香肉丝 2.0 DONE", order(office, 7));

            int cold = food.sections.size() - 1; // 凉菜's 拍黄瓜, now last: its orders in the items pop-up
            grid.scrollToPosition(cold);
            frames();
            grid.findViewHolderForAdapterPosition(cold).itemView.performLongClick();
            RecyclerView items = food.findViewById(R.id.recycler_view_items);
            frames();
            api.stop(); // the back office is gone: the row stays and the screen says so
            items.getChildAt(0).findViewById(R.id.jd_item_finishTv).performClick();
            await(() -> ShadowToast.showedToast("Failed to connect to /127.0.0.1:7996"));
            assertEquals(1, items.getAdapter().getItemCount());
            started.destroy();
        } finally {
            api.stop();
        }
    }

    /** The text of view id inside item position of a RecyclerView. */
    static String text(View list, int position, int id) {
        return ((TextView) ((RecyclerView) list).getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void preStockPlanIsConfirmedPerFood() throws Exception {
        BackOffice office = BackOffice.load(Paths.get("stubs/host/data"));
        KdsApiHost api = KdsApiHost.start(office, "127.0.0.1", 7996, "k1");
        KdsRestClient.secretKey = "k1";
        try {
            ActivityController<KdsJDPreStockActivity> started = fromHome(R.id.bt_prestock, KdsJDPreStockActivity.class, "127.0.0.1");
            KdsJDPreStockActivity screen = started.get();
            RecyclerView plans = screen.findViewById(R.id.recycler_view_left);
            await(() -> plans.getChildCount() > 0); // the day's plans, a card per department, from the 30 s poll
            assertEquals("预计 140", text(plans, 0, R.id.jd_item_ppleTv));
            View foods = plans.getChildAt(0).findViewById(R.id.recycler_view_food);
            assertEquals("18", text(foods, 1, R.id.jd_item_dishCountTv)); // 卤牛肉: 8 lunch + 10 dinner
            ((RecyclerView) foods).getChildAt(1).findViewById(R.id.jd_item_finishTv).performClick();
            android.app.Dialog input = ShadowDialog.getLatestDialog();
            input.findViewById(R.id.B1).performClick();
            input.findViewById(R.id.B6).performClick();
            input.findViewById(R.id.B_ok).performClick(); // setstock 16, then the list is fetched again
            await(() -> text(plans.getChildAt(0).findViewById(R.id.recycler_view_food), 1, R.id.jd_item_finishTv).equals("修改"));
            assertEquals("16", text(plans.getChildAt(0).findViewById(R.id.recycler_view_food), 1, R.id.jd_item_dishCountTv));

            screen.findViewById(R.id.bt_setup).performClick();
            assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            started.destroy();
        } finally {
            api.stop();
        }
    }

    @Test
    public void tairyoScreensOpenWithABlankBackOfficeAddress() throws Exception {
        for (Class<? extends android.app.Activity> type : java.util.List.of(KdsJDDeskFoodsActivity.class, KdsJDPreStockActivity.class)) {
            boolean desk = type == KdsJDDeskFoodsActivity.class;
            ActivityController<? extends android.app.Activity> started = fromHome(desk ? R.id.bt_client : R.id.bt_prestock, type, ""); // localhost:7996, none there
            for (int i = 0; i < 100; i++) { // their first polls fail as a lost back office does
                ShadowLooper.idleMainLooper();
                Thread.sleep(25);
            }
            android.app.Activity screen = started.get();
            assertTrue(screen.findViewById(R.id.bt_close).isShown() && !screen.isFinishing());
            if (desk) assertTrue(((TextView) screen.findViewById(R.id.title_text)).getText().toString().contains("档口:"));
            started.destroy();
        }
    }

    /** Taps the first desk of the CONTROL grid and returns the opened DeskControlDialog's view. */
    static View openDesk(KdsControlActivity screen) {
        RecyclerView grid = screen.findViewById(R.id.recycler_view_bill);
        grid.getChildAt(0).findViewById(R.id.jd_item_desknameTv).performClick();
        ShadowLooper.idleMainLooper();
        return ((DeskControlDialog) screen.getSupportFragmentManager().findFragmentByTag("DishDialogFragment")).getView();
    }

    @Test
    public void controlPollsItsClientAndSendsDeskActions() throws Exception {
        KdsCenter.brand = "CONTROL";
        KdsCenter.deviceId = "dev1";
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("account", "888").putString("next_ip", "127.0.0.1")
                .putString("key", "k1").putString("device_name", "W1").putString("auto_turn", "2").putString("control_client", "K2").commit();
        KdsCenter.saveConfig(List.of(new KClient("peer-k2", "SzI=", "", 1, "", "127.0.0.2"))); // K2, as the licence service listed it before
        KdsUtils.loadXjkCaches(); // as MainActivity does at start
        KdsMqttClient.instance = new KdsMqttClient(); // its broker: the host of next_ip
        Mqtt5BlockingClient k2 = MqttClient.builder().useMqttVersion5().serverHost("127.0.0.1").buildBlocking();
        k2.connect();
        Mqtt5BlockingClient.Mqtt5Publishes toK2 = k2.publishes(MqttGlobalPublishFilter.ALL);
        k2.subscribeWith().topicFilter("kd888/K2/cmd").send();
        PeerHost peer = PeerHost.start(Paths.get("stubs/host/data/peer.json"), "127.0.0.2", 9100);
        try {
            ActivityController<KdsControlActivity> started = Robolectric.buildActivity(KdsControlActivity.class).setup();
            KdsControlActivity screen = started.get();
            await(() -> ShadowToast.showedToast("请连接网络，设置账号授权")); // the licence stand-in refuses
            screen.populateClientSpinner(); // what a licensed start goes on with: the test begins behind the gate
            TextView network = screen.findViewById(R.id.bt_network);
            await(() -> network.getText().toString().equals("127.0.0.2"));
            assertEquals(":orglist", peer.received().get(0));
            assertEquals("桌台: 1", ((TextView) screen.findViewById(R.id.bottom_text)).getText().toString()); // A05, one bill

            openDesk(screen).findViewById(R.id.button_hurry).performClick();
            await(() -> peer.received().size() == 2);
            Dish hurry = new com.google.gson.Gson().fromJson(peer.received().get(1), Dish.class);
            assertEquals(54, hurry.getFs());
            assertEquals("A05", hurry.getDesk());

            ((RecyclerView) openDesk(screen).findViewById(R.id.recycler_view_dishs)).getChildAt(0).performClick();
            ShadowLooper.idleMainLooper(); // DishRFDialog shows
            for (androidx.fragment.app.Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (f instanceof DishRFDialog) f.getView().findViewById(R.id.button_done).performClick();
            }
            Dish row = screen.dishMgr.getDisplayList().get(0); // its progress: 1 of 2 done
            assertEquals("1/2", row.getDoneCount() + "/" + row.getUnionItemSize());
            long done = DeskControlDialog.selectedDish.getId();
            await(() -> !peer.orgList().toString().contains("\"id\":" + done + ",")); // and left the client's list

            peer.stop(); // the client no longer answers on 9100: MQTT from now on
            await(() -> network.getText().toString().equals("移动网络"));
            assertEquals(":orglist:W1", new String(toK2.receive(10, TimeUnit.SECONDS).get().getPayloadAsBytes()));
            openDesk(screen).findViewById(R.id.button_allhurry).performClick();
            assertEquals(64, new com.google.gson.Gson().fromJson(new String(toK2.receive(10, TimeUnit.SECONDS).get()
                    .getPayloadAsBytes(), StandardCharsets.UTF_8), Dish.class).getFs());
            screen.findViewById(R.id.bt_client).performClick(); // the probe of each client
            assertEquals(EchoClientActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            started.destroy();
        } finally {
            peer.stop();
            k2.disconnect();
        }
    }

    @Test
    public void screenShowsWhatTheTcpListenerGets() throws Exception {
        KdsCenter.brand = "SCREEN";
        KdsCenter.modelCode = "2600"; // a 2600 display shows single dishes
        KdsCenter.deviceId = "dev1";
        RestHost images = RestHost.start(BackOffice.load(Paths.get("stubs/host/data")), "127.0.0.1", 5000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        images.put("img/1.png", png.toByteArray());
        // the screen's 5 s ticker rewrites bt_network with name and address: it moves only when told
        io.reactivex.schedulers.TestScheduler ticker = new io.reactivex.schedulers.TestScheduler();
        RxJavaPlugins.setComputationSchedulerHandler(s -> ticker);
        RxJavaPlugins.setIoSchedulerHandler(s -> io.reactivex.schedulers.Schedulers.trampoline());
        try {
            ActivityController<ScreenMainActivity> started = Robolectric.buildActivity(ScreenMainActivity.class).setup();
            ScreenMainActivity screen = started.get();
            ticker.triggerActions(); // its first tick: the device info
            TextView network = screen.findViewById(R.id.bt_network);
            await(() -> network.getText().toString().startsWith("地址:")); // the 9101 listener is up
            assertTrue(send(9101, ":info").contains("\"deviceid\":\"dev1\"")); // SetDeviceInfo

            send(9101, "[{\"name\":\"三文鱼\",\"prc\":\"38\",\"unit\":\"份\",\"sn\":1,\"desk\":\"http://127.0.0.1:5000/img/1.png\"},"
                    + "{\"name\":\"乌冬面\",\"prc\":\"22\",\"unit\":\"碗\",\"desk\":\"\"}]");
            RecyclerView grid = screen.findViewById(R.id.recycler_view_show);
            await(() -> grid.getChildCount() == 2);
            assertEquals("38/份", ((TextView) grid.getChildAt(0).findViewById(R.id.jd_item_dishPriceTv)).getText().toString());
            ImageView image = grid.getChildAt(0).findViewById(R.id.imageView_food);
            await(() -> image.getDrawable() != null); // fetched by Glide from the REST stand-in
            assertEquals(ImageView.ScaleType.CENTER_CROP, image.getScaleType());

            send(9101, "{\"fs\":0,\"name\":\"寿司拼盘\",\"prc\":\"88\",\"unit\":\"份\",\"desk\":\"\"}[CUT]\n");
            TextView name = screen.findViewById(R.id.tv_screen_name);
            await(() -> name.getText().toString().equals("寿司拼盘"));
            assertEquals("元/份", ((TextView) screen.findViewById(R.id.tv_screen_unit)).getText().toString());

            send(9101, "{\"fs\":7,\"cate\":\"wifi\",\"name\":\"KitchenNet\",\"bz\":\"12345678\"}[CUT]"
                    + "{\"fs\":7,\"cate\":\"register\",\"name\":\"S1\",\"prc\":\"888\",\"bz\":\"key1\"}[CUT]");
            WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
            assertEquals("\"KitchenNet\"", wifi.getConfiguredNetworks().get(0).SSID);
            await(() -> ShadowToast.showedToast("请连接网络，设置账号授权")); // the licence refuses
            assertEquals("key1", PreferenceManager.getDefaultSharedPreferences(screen).getString("key", ""));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_comm).getVisibility());

            network.performLongClick(); // closes the screen and its listener
            assertTrue(screen.isFinishing());
            await(() -> {
                try {
                    send(9101, ":info");
                    return false;
                } catch (IOException refused) {
                    return true;
                }
            });
            started.destroy();
        } finally {
            images.stop();
        }
    }
}
