/*
 * Runs the app's start-up jobs against local hosts started for each test. Each test saves its
 * peers with KdsCenter.saveConfig and sets its preferences before start() builds MainActivity, so
 * the jobs read them at creation. Dishes are then fed either as raw text over TCP through send()
 * or straight into the shared DishMgr through handleJsonCommand. Because the jobs run on their own
 * threads, each result is polled with await: peer receipts, back-office posts, dish states, toasts
 * or started services. stopHosts undoes what outlives a test: the home screen's ticker,
 * forwarding, the hosts and the saved peer list.
 */
package com.jaltavio.kds2;

import static com.jaltavio.util.KdsCenterTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import android.os.SystemClock;
import android.util.Base64;
import android.view.View;

import androidx.preference.PreferenceManager;

import androidx.recyclerview.widget.RecyclerView;

import app.support.ResultCallback;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.KClient;
import com.jaltavio.util.KdsCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import stubs.host.Hosts;

/**
 * Jobs that run from the program's start, with the stand-ins of stubs/host on 127.0.0.1: MainActivity's
 * listeners on 9100/5006, ForwardTask, PrintRouter, FollowSyncThread (J10-J13), the print queue (J15),
 * the print template and the update check (J17).
 */
@RunWith(RobolectricTestRunner.class)
public class StartedJobsTest {
    Hosts hosts;
    /**
     * The process-wide DishMgr, whose dish lists and counter outlive a single test; start() resets
     * the parts these tests check.
     */
    DishMgr mgr = DishMgr.getInstance();
    /**
     * Set only by start(), so stopHosts can dispose the ticker of the screen this test built.
     */
    ActivityController<MainActivity> home;

    @Before
    public void startHosts() throws Exception {
        // Aligns Robolectric's SystemClock with the wall clock, so times read from SystemClock and
        // from System.currentTimeMillis agree.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        hosts = Hosts.start();
        // log_url sends log posts to the back office on port 5000; the test_disable_mqtt flag is
        // set before any MainActivity reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("log_url", "http://127.0.0.1:5000/").putBoolean("test_disable_mqtt", true).commit();
    }

    @After
    public void stopHosts() throws Exception {
        // what the process's end stops on a device: the 10 s ticker (on the real clock here, it would save the engine in later tests) and the forwarding
        if (home != null) home.get().disposable.dispose();
        // ForwardTask is a singleton that MainActivity starts, so its forwarding would otherwise
        // carry on into the next test.
        ForwardTask.getInstance().stopForwarding();
        hosts.stop();
        // The client list is persisted, so saving an empty one keeps this test's peers out of
        // later tests.
        KdsCenter.saveConfig(new ArrayList<>());
    }

    /** A peer device at 127.0.0.2 (PeerHost), as the client screen saves it (the name in Base64, as listed). */
    static KClient peer(String name) {
        return new KClient("D" + name, Base64.encodeToString(name.getBytes(), Base64.NO_WRAP), "", 1, "", "127.0.0.2");
    }

    ActivityController<MainActivity> start() {
        // Cleared before MainActivity is built so list indexes and the counter start at zero.
        mgr.getRefundDishes().clear(); // what an earlier test left
        mgr.counter = 0;
        return home = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Sends text to host:port in GB18030 as a POS does, retrying until the listener is up; the reply line. */
    static String send(String host, int port, String text) throws Exception {
        // Only ConnectException is retried: attempts 0 to 50 each sleep 200 ms, about 10 s in all,
        // and attempt 51 rethrows; other I/O errors propagate at once.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket(host, port)) {
                OutputStream out = s.getOutputStream();
                // The listeners decode GB18030, so the Chinese names only survive if they are
                // encoded the same way.
                out.write(text.getBytes(Charset.forName("GB18030")));
                out.flush();
                InputStream in = s.getInputStream();
                StringBuilder reply = new StringBuilder();
                // Reads byte by byte up to a newline or end of stream and casts each byte to a
                // char, so only single-byte replies such as "0" come back intact.
                for (int c; (c = in.read()) >= 0 && c != '\n'; ) reply.append((char) c);
                return reply.toString();
            } catch (java.net.ConnectException e) {
                if (i > 50) throw e;
                Thread.sleep(200);
            }
        }
    }

    @Test
    public void posTextOn9100BecomesDishes() throws Exception {
        start();
        // Two tickets joined by [CUT]: a JSON dish for A09, then a printed kitchen ticket from
        // which the desk is taken from "T1[A08]" and the quantity from "数量:2份". They are added in
        // arrival order, so A09 is at index 0.
        String reply = send("127.0.0.1", 9100, "{\"fs\":0,\"desk\":\"A09\",\"name\":\"蟹\",\"qty\":1,\"unit\":\"份\"}[CUT]"
                + "热菜\n2024-05-01 12:00:00 CNo:1\n即\nT1[A08]\n服务员:张三\n宫保鸡丁\n数量:2份\n人数:4");
        assertEquals("0", reply);
        assertEquals(2, mgr.getRefundDishes().size());
        assertEquals("A09|蟹 x1份", mgr.getRefundDishes().get(0).getDishString());
        assertEquals("A08|宫保鸡丁 x2份", mgr.getRefundDishes().get(1).getDishString());
        // One count per added dish, so two tickets give 2.
        assertEquals(2, mgr.counter); // what the screens' tickers refresh on (the home badge: MainActivityTest)
    }

    @Test
    public void callButtonLinesGoToClientsAndJsonToSaveQueue() throws Exception {
        // Set before start() so MainActivity reads it when it opens the 5006 listener.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("device_ca_ta_call", true).commit();
        KClient k2 = peer("K2");
        // With all_notify set, K2 is expected to receive the fs 64 message for the urged desk.
        k2.setAll_notify(true);
        KdsCenter.saveConfig(Arrays.asList(k2));
        start();
        mgr.handleJsonCommand("{\"fs\":0,\"desk\":\"A03\",\"name\":\"鱼\",\"qty\":1,\"unit\":\"份\"}");
        assertEquals("0", send("127.0.0.1", 5006, "A03 催菜"));
        // to the peer, and to this device's own 9100 listener: the desk's dishes are urged
        await(() -> hosts.peer.received().stream().anyMatch(m -> m.contains("\"fs\":64") && m.contains("A03")));
        // The same line also reaches this device's own dish for A03, whose fs becomes 4.
        await(() -> mgr.getRefundDishes().get(0).getFs() == 4);
        // pendingSaveQueue is static, so it is cleared for poll() to return the dish from the next
        // line and not an earlier entry.
        KdsUtils.pendingSaveQueue.clear();
        send("127.0.0.1", 5006, "{\"desk\":\"A03\",\"name\":\"鱼\",\"state\":\"DONE\"}");
        // No await here: the assertion relies on the listener queuing the dish before it writes
        // its reply.
        assertEquals("鱼", KdsUtils.pendingSaveQueue.poll().getName());
    }

    @Test
    public void forwardTaskAndPrintRouterSendDishesToPeers() throws Exception {
        KClient k1 = peer("热菜"), k2 = peer("主食"), k3 = peer("凉菜");
        k1.setAll_forward(true);
        k2.setSelect_send(true);
        k2.getSelect_dish().add("米饭");
        k3.setSelect_send(true);
        KdsCenter.saveConfig(Arrays.asList(k1, k2, k3));
        MainActivity main = start().get();
        mgr.handleJsonCommand("{\"fs\":0,\"desk\":\"A08\",\"name\":\"米饭\",\"qty\":1,\"unit\":\"碗\"}");
        mgr.handleJsonCommand("{\"fs\":0,\"desk\":\"A08\",\"name\":\"鱼\",\"qty\":1,\"unit\":\"份\"}");
        // fs 54 on the already received 鱼 is the urge that ForwardTask passes on, marked with bFwd
        // 1.
        mgr.handleJsonCommand("{\"fs\":54,\"desk\":\"A08\",\"name\":\"鱼\",\"qty\":1,\"unit\":\"份\"}");
        // ForwardTask (set up by MainActivity) forwards the urged dish to 热菜 and logs it
        await(() -> hosts.peer.received().stream().anyMatch(m -> m.contains("\"fs\":54") && m.contains("\"bFwd\":1")));
        await(() -> hosts.office.posted("log").toString().contains("转发：热菜127.0.0.2 成功"));

        // PrintRouter keeps its own copy of the clients, so it is reloaded to see the list saved
        // above.
        PrintRouter.getInstance().loadClients(); // as the client screen's save does
        Dish rice = mgr.getRefundDishes().get(0), fish = mgr.getRefundDishes().get(1);
        // dispatchDish returns true both when a peer lists the dish and when it opens the picker
        // dialog.
        assertTrue(PrintRouter.getInstance().dispatchDish(main, rice)); // 主食 lists it
        await(() -> rice.getState() == Dish.Status.DONE);
        assertEquals("送单：主食 打印：0", ShadowToast.getTextOfLatestToast());
        assertTrue(PrintRouter.getInstance().dispatchDish(main, fish)); // nobody lists it: the user picks
        ShadowLooper.idleMainLooper();
        KClientSelectDialog dialog = (KClientSelectDialog) main.getSupportFragmentManager().findFragmentByTag("DialogFragment");
        RecyclerView list = dialog.getView().findViewById(R.id.recycler_view_dishs);
        // Robolectric gives the dialog's RecyclerView no size, and until it is measured and laid
        // out, findViewHolderForAdapterPosition finds no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 600);
        // Position 1 is the row for 凉菜, as the toast below confirms.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        await(() -> fish.getState() == Dish.Status.DONE);
        assertEquals("送单：凉菜 打印：0", ShadowToast.getTextOfLatestToast());
        assertEquals("127.0.0.2", fish.getDst());
        // The pick is stored in k3's select_dish, so the next 鱼 is routed without a dialog.
        assertTrue(k3.getSelect_dish().contains("鱼")); // routed there next time
    }

    @Test
    public void forwardTaskSendsToEveryPeerWhenTheLogPostFails() throws Exception {
        KClient k1 = peer("热菜"), k2 = peer("凉菜");
        k1.setAll_forward(true);
        k2.setAll_forward(true);
        KdsCenter.saveConfig(Arrays.asList(k1, k2));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("log_url", "http://127.0.0.1:5999/").commit(); // nothing listens: the log post after 热菜 fails
        start();
        mgr.handleJsonCommand("{\"fs\":0,\"desk\":\"A08\",\"name\":\"鱼\",\"qty\":1,\"unit\":\"份\"}");
        mgr.handleJsonCommand("{\"fs\":54,\"desk\":\"A08\",\"name\":\"鱼\",\"qty\":1,\"unit\":\"份\"}");
        // Two fs 54 messages means the failed log post did not stop forwarding to the second peer.
        await(() -> hosts.peer.received().stream().filter(m -> m.contains("\"fs\":54")).count() == 2);
    }

    @Test
    public void forwardTaskSendsBothQueuesToAPeerThatSendsAndForwards() throws Exception {
        KClient k1 = peer("热菜");
        k1.setAll_send(true);
        k1.setAll_forward(true);
        KdsCenter.saveConfig(Arrays.asList(k1));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("reply", "pre").commit(); // serve mode: a refund goes to the bill queue
        start();
        mgr.handleJsonCommand("{\"fs\":0,\"desk\":\"A08\",\"name\":\"鱼\",\"qty\":1,\"unit\":\"份\"}");
        // A negative qty with fs 59 is the refund. Because k1 has both all_send and all_forward,
        // the refund from the bill queue and the forwarded urge must both reach it.
        mgr.handleJsonCommand("{\"fs\":59,\"desk\":\"A08\",\"name\":\"蟹\",\"qty\":-1,\"unit\":\"份\"}");
        mgr.handleJsonCommand("{\"fs\":54,\"desk\":\"A08\",\"name\":\"鱼\",\"qty\":1,\"unit\":\"份\"}");
        await(() -> hosts.peer.received().stream().anyMatch(m -> m.contains("\"fs\":59") && m.contains("蟹")));
        await(() -> hosts.peer.received().stream().anyMatch(m -> m.contains("\"fs\":54") && m.contains("\"bFwd\":1")));
    }

    @Test
    public void followThreadMergesPeerListsWhenTheyChange() throws Exception {
        KClient k2 = peer("K2");
        k2.setAll_follow(true);
        KdsCenter.saveConfig(Arrays.asList(k2));
        start();
        List<Object> found = new CopyOnWriteArrayList<>();
        // The callback receives the number of dishes merged from the followed peer, 2 on the first
        // pass.
        FollowSyncThread.getInstance().startFollow(mgr, new ResultCallback() { // as BaseActivity does
            public void onSuccess(Object o) { found.add(o); }
            public void error(Object o) { }
        });
        try {
            await(() -> found.size() == 1);
            assertEquals(2, found.get(0));
            assertEquals("A05|鱼香肉丝 x1份,A05|米饭 x3碗", names(mgr.getRefundDishes()));
            // bFlw 1 marks a dish merged from a followed peer.
            assertEquals(1, mgr.getRefundDishes().get(0).getbFlw());
            assertEquals(2, mgr.getPendingDishes().size());
            // The lists are unchanged, so the CRC matches and no second callback arrives.
            Thread.sleep(2500); // unchanged lists: same CRC, nothing merged
            assertEquals(1, found.size());
            // Adding a dish on the peer changes its list, so the next pass merges the third dish.
            send("127.0.0.2", 9100, "{\"id\":103,\"desk\":\"A05\",\"name\":\"汤\",\"qty\":1,\"unit\":\"碗\",\"state\":\"LEFT\"}");
            await(() -> found.size() == 2);
            assertEquals("A05|鱼香肉丝 x1份,A05|米饭 x3碗,A05|汤 x1碗", names(mgr.getRefundDishes()));
        } finally {
            // Stopped in finally so the follow thread does not keep polling into later tests after
            // a failed assertion.
            FollowSyncThread.getInstance().stopFollow();
        }
    }

    static String names(List<Dish> dishes) {
        // getDishString is desk|name x qty unit, for example "A05|米饭 x3碗".
        return dishes.stream().map(Dish::getDishString).collect(Collectors.joining(","));
    }

    @Test
    public void queuedTicketsGoToThePrintServiceAsOneJob() {
        MainActivity main = start().get();
        Dish fish = new Dish("", "鱼", 1f, "份", 0f), crab = new Dish("", "蟹", 1f, "份", 0f);
        // Crab's receive time is one later than fish's so the flushed text lists fish first, as
        // the regex requires.
        crab.setReceive_time(fish.getReceive_time() + 1);
        // pendingPrintText is static, so it is emptied to hold only these two tickets.
        KdsUtils.pendingPrintText = "";
        KdsUtils.queueDishPrint(main, KdsUtils.PRINT_DONE, fish); // as a work screen's tick queues them
        KdsUtils.queueDishPrint(main, KdsUtils.PRINT_DONE, crab);
        KdsUtils.flushPendingPrint(main, KdsUtils.PRINT_DONE);
        Intent job = shadowOf(main).getNextStartedService();
        assertEquals(KdsCenter.PRINT_SERVICE_ACTION, job.getAction());
        assertEquals(KdsUtils.PRINT_DONE, job.getIntExtra("type", 0));
        assertTrue(job.getStringExtra("text").matches("(?s).*鱼.*蟹.*"));
        // A flush with nothing queued starts no service.
        KdsUtils.flushPendingPrint(main, KdsUtils.PRINT_DONE);
        assertNull(shadowOf(main).getNextStartedService());
    }

    @Test
    public void printTemplateIsKeptOnlyWithDishFieldsAndUpdatesAreOffered() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("account", "888").commit();
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        File tpl = new File(KdsCenter.downloadDir, "print.tpl"), tmp = new File(KdsCenter.downloadDir, "print.tmp");
        byte[] served = Files.readAllBytes(Paths.get("stubs/host/data/files/template/PRN888Pos.tpl"));
        await(tpl::isFile);
        assertArrayEquals(served, Files.readAllBytes(tpl.toPath()));
        // The file is replaced with text that has no dish fields. Once downloaded again to
        // print.tmp (9 bytes, the length of "no fields"), it must leave print.tpl unchanged.
        hosts.rest.put("template/PRN888Pos.tpl", "no fields".getBytes());
        // Resuming the screen starts the template download again.
        controller.pause().resume(); // downloaded again, and not kept
        await(() -> tmp.length() == 9);
        assertArrayEquals(served, Files.readAllBytes(tpl.toPath()));

        // Removes onCreate's permission request so the next started activity can only be the
        // installer.
        shadowOf(main).clearNextStartedActivities(); // onCreate's permission request
        main.findViewById(R.id.version_text).performLongClick(); // the BETA channel's update check
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("新版本 99.0.0"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(main).peekNextStartedActivity() != null); // the installer, with the downloaded APK
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/host/data/files/apk/kds2.apk")),
                Files.readAllBytes(Paths.get(install.getData().getPath())));
    }
}
