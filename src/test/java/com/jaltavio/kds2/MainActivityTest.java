/*
 * Robolectric tests that drive MainActivity through its buttons, key events and broadcasts, and
 * into the screens it opens, checking what each one shows or saves. setUp points RxJava's
 * computation scheduler at a TestScheduler, so the home screen's periodic ticker only runs when
 * tick() advances it. It also empties the DishMgr singleton and sets the test_disable_9100 and
 * test_disable_mqtt flags before any activity starts. tearDown undoes the process-wide state the
 * activity changes: the Rx handler, the default time zone, KdsCenter.brand, the saved clients,
 * PrintRouter.clients and forwarding. Some tests run local stub hosts (PeerHost, SntpHost,
 * SentryHost) and use KdsCenterTest.await to poll until background work shows its result.
 */
package com.jaltavio.kds2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bin.david.form.data.table.TableData;
import com.google.gson.JsonObject;
import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.KClient;
import com.jaltavio.util.ActivityTracker;
import com.jaltavio.util.KdsCenter;
import com.jaltavio.util.KdsCenterTest;
import com.jaltavio.util.NetworkUtil;
import com.jaltavio.util.ntp.SntpClient;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Queue;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import stubs.host.PeerHost;
import stubs.host.SentryHost;
import stubs.host.SntpHost;

/** The home screen as the program starts it and the screens reached from it (J1–J9, J18, J19, J36); its 10 s ticker runs on a test clock. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One JSON dish command for desk A01 with quantity 1 and fs 0. J5 replaces "fs":0 with "fs":42
     * to send the same dish again as done.
     */
    static final String DISH = "{\"fs\":0,\"desk\":\"A01\",\"name\":\"鱼\",\"qty\":1,\"unit\":\"份\"}";
    /**
     * Installed in setUp as the computation scheduler, so intervals that MainActivity creates run
     * on it and fire only when tick() moves its virtual time.
     */
    final TestScheduler ticker = new TestScheduler();
    /**
     * Captured when JUnit builds the test instance, which happens before start() runs, so tearDown
     * and J5 can restore the zone the JVM began with.
     */
    final TimeZone machineZone = TimeZone.getDefault(); // MainActivity moves the JVM's to China's
    /**
     * The application's default preferences, which MainActivity and the settings screens read;
     * each test edits them before starting a screen.
     */
    SharedPreferences prefs;

    @Before
    public void setUp() {
        // Sets Robolectric's SystemClock to the host's wall time, so code reading SystemClock
        // agrees with code reading System.currentTimeMillis.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // This must happen before start(): a scheduler fetched before the handler is set would
        // keep real time and the ticker would run outside tick().
        RxJavaPlugins.setComputationSchedulerHandler(s -> ticker);
        KdsUtils.loadXjkCaches();
        // Without the reset, dishes left by an earlier test would raise the pending count that J1
        // expects to be exactly 1.
        DishMgr.getInstance().reset(); // the engine is one per process
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes the flags synchronously, so they are in place when MainActivity reads
        // them. J8 sets the 9100 flag back to false to get the real listener.
        prefs.edit().putBoolean("test_disable_9100", true).putBoolean("test_disable_mqtt", true).commit();
    }

    @After
    public void tearDown() throws Exception {
        // Removes the scheduler handler, so later tests get RxJava's real computation scheduler.
        RxJavaPlugins.reset();
        TimeZone.setDefault(machineZone);
        // KdsCenter.brand, the saved clients and PrintRouter.clients are static and would
        // otherwise leak brand routing and client lists into the next test.
        KdsCenter.brand = "";
        new KdsCenterTest().forgetClients();
        PrintRouter.clients.clear();
        ForwardTask.getInstance().stopForwarding(); // MainActivity turned it on: it would save and send later tests' dishes
    }

    /**
     * setup() runs create, start, resume and visible. Each call builds a new MainActivity that
     * shares every singleton with the earlier ones.
     */
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Advances the virtual clock by whole seconds, then idles the main looper so work the ticker
     * posted to the UI thread has run before the caller asserts. tick(0) runs only actions that
     * are already due.
     */
    void tick(int seconds) {
        ticker.advanceTimeBy(seconds, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    /** The next activity started by a, past the permission request. */
    static Intent next(Activity a) {
        Intent i;
        // Skips started intents with no component, such as the permission request, and returns
        // null once no started activity is left.
        do i = shadowOf(a).getNextStartedActivity(); while (i != null && i.getComponent() == null);
        return i;
    }

    static String text(Activity a, int id) {
        // Throws ClassCastException if the view with that id is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** J1 */
    @Test
    public void homeScreenShowsClockStatusAndPendingBadge() {
        MainActivity a = start();
        // KDS_2_App.getInstance() must be the very application object Robolectric created, or
        // later lookups through it would use another context.
        assertSame(RuntimeEnvironment.getApplication(), KDS_2_App.getInstance());
        // A zero-length tick runs the ticker's first due emission, which fills in the clock, date
        // and network text.
        tick(0);
        assertTrue(text(a, R.id.time_text).matches("\\d\\d:\\d\\d"));
        assertTrue(text(a, R.id.date_text).matches("星期.\n\\d\\d月\\d\\d日"));
        assertEquals(NetworkUtil.getIpAddress(a), text(a, R.id.button_network));
        // statusText starts with the package name and the version name, each followed by a
        // newline, and the version view shows the same text.
        assertTrue(a.statusText.startsWith("com.jaltavio.kds2\n1.0.1205\n"));
        assertEquals(a.statusText, text(a, R.id.version_text));
        // With no dishes, the pending badge stays invisible.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.tv_main_text_num).getVisibility());
        DishMgr.getInstance().handleJsonCommand(DISH);
        // Twenty seconds cover two ticker periods of 10 s, so at least one refresh runs after the
        // dish arrived and the badge shows a count of 1.
        tick(20);
        assertEquals("单据 1", text(a, R.id.tv_main_text_num));
    }

    /** J2: the licence stand-in refuses; the work screens stay closed. */
    @Test
    public void licenceRefusalShowsAndGateHolds() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A fixed ANDROID_ID gives the authorization a known device id.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        // An account, key and device name are set so that onResume actually attempts
        // authorization.
        prefs.edit().putString("account", "888").putString("key", "k1").putString("device_name", "K1").commit();
        MainActivity a = start(); // onResume: authorize
        KdsCenterTest.await(() -> ShadowToast.showedToast("请先设置账号授权"));
        // Calls the same authenticate step directly instead of waiting for the ticker to see an
        // address.
        MainActivity.callAuthenticate(a); // as the ticker does once the device has an address
        KdsCenterTest.await(() -> ShadowToast.showedToast("请连接网络，设置账号授权"));
        assertTrue(text(a, R.id.version_text).contains("在线服务已过期！"));
        // While the gate is closed, clicking the client button only shows a toast and starts no
        // activity.
        a.clientButton.performClick();
        assertEquals("请先授权此设备", ShadowToast.getTextOfLatestToast());
        assertNull(next(a));

        // The second run repeats the refusal with an empty key, which gives a different first
        // toast.
        prefs.edit().putString("key", "").putString("reply", "bill").commit(); // a blank key opens no work screen
        a = start();
        KdsCenterTest.await(() -> ShadowToast.showedToast("请设置账号密码..."));
        a.clientButton.performClick();
        assertEquals("请先授权此设备", ShadowToast.getTextOfLatestToast());
        assertNull(next(a));
    }

    /** J3: bt_setup behind the settings password; a changed setting is read back on resume. */
    @Test
    public void settingsOpenWithPasswordAndAreReadOnResume() {
        // With setting_need_passwd on, the settings button opens an InputDialog instead of
        // starting SettingsActivity.
        prefs.edit().putBoolean("setting_need_passwd", true).commit();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = home.get();
        // The first attempt, 0000, is wrong. The second is 1205 followed by today's two-digit day
        // of month, for example 120507 on the 7th. Only this one opens settings.
        for (String typed : new String[]{"0000", "1205" + new SimpleDateFormat("dd").format(new Date())}) {
            a.settingsButton.performClick();
            type(typed);
        }
        Intent i = next(a);
        assertEquals(SettingsActivity.class.getName(), i.getComponent().getClassName());
        assertNull(next(a)); // the wrong password opened nothing

        // Setting the ListPreference writes reply to the shared preferences. pause and resume make
        // MainActivity read it again into replyMode.
        PreferenceFragmentCompat f = settings(i);
        ((ListPreference) f.findPreference("reply")).setValue("bill");
        home.pause().resume();
        assertEquals("bill", a.replyMode);

        // settings() builds a new SettingsActivity, so the fragment reflects the brand set here:
        // CONTROL shows send_target and hides reply.
        KdsCenter.brand = "CONTROL";
        f = settings(i);
        assertNotNull(f.findPreference("send_target"));
        assertNull(f.findPreference("reply"));
    }

    /** Types digits on the number pad of the open InputDialog and presses OK. */
    static void type(String digits) {
        // Works on whichever dialog Robolectric saw last, so the InputDialog must be the most
        // recently shown dialog.
        Dialog d = ShadowDialog.getLatestDialog();
        for (char c : digits.toCharArray()) {
            // Looks up the button id by resource name B plus the character. A character with no
            // such id gets id 0 and no button.
            d.findViewById(d.getContext().getResources().getIdentifier("B" + c, "id", d.getContext().getPackageName())).performClick();
        }
        d.findViewById(R.id.B_ok).performClick();
    }

    static PreferenceFragmentCompat settings(Intent i) {
        // Builds the activity from the intent MainActivity sent, so any extras it added are
        // present, and a new build each call picks up the current brand.
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
        return (PreferenceFragmentCompat) s.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /** J4: the brands that skip the licence gate open their screen (bt_client, Enter); the plain build stops at the gate. */
    @Test
    public void clientButtonRoutesByBrand() {
        Context app = RuntimeEnvironment.getApplication();
        prefs.edit().putString("reply", "list").putString("tairyo", "pre").commit();
        // Each row holds a brand and the screen it must open. The empty brand expects no screen,
        // because the plain build stops at the licence gate.
        String[][] routes = {{"SCREEN", ScreenMainActivity.class.getName()}, {"CONTROL", KdsControlActivity.class.getName()},
                {"TAIRYO", KdsJDDeskFoodsActivity.class.getName()}, {"", null}};
        for (String[] r : routes) {
            // the build's brand: the manifest's XJK_CUSTOM
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .applicationInfo.metaData.putString("XJK_CUSTOM", r[0]);
            MainActivity a = start();
            // Drops the intents started while starting up, so next() returns only what the click
            // or key opened.
            shadowOf(a).clearNextStartedActivities();
            // The TAIRYO route is reached with the Enter key rather than the button.
            if (r[0].equals("TAIRYO")) a.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            else a.clientButton.performClick();
            Intent i = next(a);
            // The brand is the assertion message, so a failure names the route that broke.
            assertEquals(r[0], r[1], i == null ? null : i.getComponent().getClassName());
        }
        // The last route, the empty brand, leaves the refusal toast as the latest one.
        assertEquals("请先授权此设备", ShadowToast.getTextOfLatestToast());
    }

    /** The screen that the home button opens, built from its Intent. */
    static <T extends Activity> T open(MainActivity a, int button, Class<T> screen) {
        // Asserts that the button's first started screen is the expected one, then starts it for
        // real from that intent.
        a.findViewById(button).performClick();
        Intent i = next(a);
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(screen, i).setup().get();
    }

    static void confirm() {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the looper so work posted by the button's callback has finished before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    /** J5: history: a done dish gets a timeout filter, the log of the hour is queried, SEQ reset, all cleared. */
    @Test
    public void historyFiltersQueriesLogsAndClears() throws Exception {
        MainActivity a = start();
        DishMgr mgr = DishMgr.getInstance();
        mgr.handleJsonCommand(DISH);
        // The second command, with fs 42, moves the same dish to the finished list, which the next
        // line reads.
        mgr.handleJsonCommand(DISH.replace("\"fs\":0", "\"fs\":42")); // done
        Dish done = mgr.getFinishedDishes().get(0);
        KdsUtils.printAndQueueDish(done); // as a work screen finishes it: uploaded, and so logged, then queued
        // Polls the log table until a row named after the done dish's string appears, which shows
        // the upload was logged.
        KdsCenterTest.await(() -> ActivityTracker.getDatabase().getLogQueries().selectDay("0", "9").executeAsList()
                .stream().anyMatch(l -> done.getDishString().equals(l.getName())));
        // SEQ is set to 7 so that the reset to 1 at the end can be seen.
        prefs.edit().putInt("SEQ", 7).commit();
        KdsHistoryActivity h = open(a, R.id.button_history, KdsHistoryActivity.class);
        // Clicking the first done row opens a FilterDialog. Idling commits its fragment
        // transaction, so the find by tag succeeds.
        h.recyclerView.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        FilterDialog f = (FilterDialog) h.getSupportFragmentManager().findFragmentByTag("myDialogFragment");
        f.valueView.setText("20");
        f.okButton.performClick();
        // The typed value 20 is saved as the filter for desk A01 and that dish name.
        assertEquals(20, mgr.findFilterValue("A01", "鱼"));

        TimeZone.setDefault(machineZone); // as SQLite's datetime('now', 'localtime') keeps it here
        h.findViewById(R.id.bt_log_List).performClick(); // this hour's log: the start, the finished dish, the query itself
        RecyclerView.Adapter logs = h.recyclerView.getAdapter();
        StringBuilder rows = new StringBuilder();
        // Creates and binds one holder per position, so every row's text is read, not only the
        // children laid out on screen.
        for (int i = 0; i < logs.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = logs.createViewHolder(h.recyclerView, logs.getItemViewType(i));
            logs.bindViewHolder(holder, i);
            View row = holder.itemView;
            rows.append(((TextView) row.findViewById(R.id.jd_item_desknameTv)).getText()).append('|')
                    .append(((TextView) row.findViewById(R.id.jd_item_dishNameTv)).getText()).append('\n');
        }
        // Rows are "desk|dish\n", so "A01|鱼 x1份|" is the finished dish. The rows are the message,
        // so a failure prints what was listed.
        assertTrue(rows.toString(), rows.toString().contains("A01|鱼 x1份|") && rows.toString().contains("日志查询"));
        h.findViewById(R.id.bt_resetSeq).performClick();
        confirm();
        // After the confirmed reset, SEQ reads 1.
        assertEquals(1, prefs.getInt("SEQ", 0));
        h.findViewById(R.id.bt_doneList).performClick();
        confirm();
        // Clearing empties both the engine's finished list and the screen's left adapter.
        assertTrue(mgr.getFinishedDishes().isEmpty());
        assertEquals(0, h.leftAdapter.getItemCount());
    }

    /** J6: client devices: flags change only once unlocked with the account key; deleting is refused by the licence library; save feeds PrintRouter. */
    @Test
    public void clientDevicesUnlockFlagAndSave() throws Exception {
        KdsCenter.saveConfig(new ArrayList<>(Arrays.asList(new KClient("D2", "K2", "", 2, "", "127.0.0.2"))));
        // The key set here, 1234, is also the password typed to unlock editing.
        prefs.edit().putString("account", "888").putString("key", "1234").commit();
        KdsClientActivity c = open(start(), R.id.button_server, KdsClientActivity.class);
        KdsCenterTest.await(() -> ShadowToast.showedToast("请先设置账号授权") && c.leftRecyclerView.getChildCount() == 1);
        // A click while locked must leave the flag unchanged.
        c.leftRecyclerView.getChildAt(0).findViewById(R.id.cl_checkBox_allsend).performClick();
        assertFalse(c.clients.get(0).isAll_send());
        c.findViewById(R.id.switch_setup).performClick();
        type("1234");
        assertTrue(c.unlocked);
        // After unlocking, the same click turns isAll_send on, which the saved copy shows at the
        // end.
        c.leftRecyclerView.getChildAt(0).findViewById(R.id.cl_checkBox_allsend).performClick();
        // The delete is confirmed, yet the client count stays 1 because the licence library
        // refuses the deletion.
        c.leftRecyclerView.getChildAt(0).performLongClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(1, c.clients.size());
        // Closing saves the list, and PrintRouter.clients receives the client with its flag on.
        c.findViewById(R.id.bt_close).performClick();
        assertEquals(1, PrintRouter.clients.size());
        assertTrue(PrintRouter.clients.get(0).isAll_send());
    }

    /** J7: bt_server: the echo server on the typed port, restarted by bt_wifi, stopped on close; the client probe reads a peer's ":info". */
    @Test
    public void echoServerOnTypedPortRestartsAndClientProbesPeer() throws Exception {
        MainActivity a = start();
        a.findViewById(R.id.bt_server).performClick();
        // Only create() runs first, so the port can be typed before start and resume open the
        // server.
        ActivityController<EchoServerActivity> c = Robolectric.buildActivity(EchoServerActivity.class, next(a)).create();
        EchoServerActivity e = c.get();
        e.portEdit.setText("9301");
        c.start().resume().visible();
        KdsCenterTest.await(() -> listening(9301));
        e.findViewById(R.id.bt_wifi).performClick();
        // Splitting on the phrase gives 3 parts when it appears twice: once from the first start
        // and once from the bt_wifi restart.
        KdsCenterTest.await(() -> e.logView.getText().toString().split("Listening success!").length == 3);
        try (Socket s = new Socket("127.0.0.1", 9301)) {
            // The bytes are GBK, and the log must show them decoded as the same two characters.
            s.getOutputStream().write("你好".getBytes("GBK"));
        }
        KdsCenterTest.await(() -> e.logView.getText().toString().contains("Data : 你好"));
        // Destroying the screen must close the listener, after which a connect to 9301 fails.
        c.pause().stop().destroy();
        KdsCenterTest.await(() -> !listening(9301));

        PeerHost peer = PeerHost.start(Paths.get("stubs/host/data/peer.json"), "127.0.0.2", 9100);
        try {
            // The saved client carries the peer's address, which the probe then polls.
            KdsCenter.saveConfig(new ArrayList<>(Arrays.asList(new KClient("peer-k2", "K2", "", 2, "", "127.0.0.2"))));
            prefs.edit().putString("account", "888").putString("key", "1234").commit();
            EchoClientActivity probe = Robolectric.buildActivity(EchoClientActivity.class).setup().get(); // KdsControlActivity's bt_client
            // Waits until the probe has a state for that address and the version read from its
            // info reply is non-empty.
            KdsCenterTest.await(() -> probe.lookupState("127.0.0.2") != null && !probe.lookupState("127.0.0.2").version.isEmpty());
            assertEquals("2600", probe.lookupState("127.0.0.2").version);
            assertTrue(probe.lookupState("127.0.0.2").infoLatency < EchoClientActivity.TIMEOUT_MS);
            // Clearing running ends the probe's loop. The finally block stops the peer even if an
            // assertion failed.
            probe.running = false;
        } finally {
            peer.stop();
        }
    }

    /** J36: item 5 of a work screen's power menu opens the day reports, read from the database. */
    @Test
    public void powerMenuOpensDayReportsFromDatabase() {
        Queue<Dish> done = new ConcurrentLinkedQueue<>();
        done.add(BackOfficeDataTest.dish(1, "宫保鸡丁", Dish.Status.DONE, 0, 3));
        // The done dish is saved through KdsUtils, so the report reads it from the database.
        KdsUtils.saveDishQueue(done);
        KdsMainActivity k = Robolectric.buildActivity(KdsMainActivity.class).setup().get(); // as the gate starts it
        k.findViewById(R.id.bt_switch_right).performClick();
        // Invokes the fifth menu entry directly. Idling runs the start that it posts.
        KdsUtils.getPowerMenu().invokeOnMenuListener(5);
        ShadowLooper.idleMainLooper();
        Intent i = shadowOf(k).getNextStartedActivity();
        KdsReportActivity r = Robolectric.buildActivity(KdsReportActivity.class, i).setup().get();
        assertEquals("本机接单明细:宫保鸡丁", cell(r, 2));
        // Each button switches the table. cell picks the column that holds the dish or chef name
        // in that table.
        r.findViewById(R.id.bt_allList).performClick();
        assertEquals("本机完成菜品汇总:宫保鸡丁", cell(r, 0));
        r.findViewById(R.id.bt_filterList).performClick();
        assertEquals("本机厨师完成汇总:张师傅", cell(r, 1));
    }

    /** The report's title and its first row's value in column col. */
    static String cell(KdsReportActivity r, int col) {
        TableData<?> t = r.table.getTableData();
        // Columns hold no row strings until fillColumns runs, so the data must be filled before
        // reading.
        t.fillColumns();
        // The result is the title, a colon and the value in row 0 of that column.
        return t.getTableName() + ":" + t.getColumns().get(col).getDataString(0);
    }

    static boolean listening(int port) {
        // Any TCP connect to localhost that succeeds counts as listening. The socket is closed
        // again at once.
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** J8: BACK then bt_close saves the dishes, stops the 9100 server and forwarding; the next start restores them. */
    @Test
    public void exitTwiceSavesAndStopsAndNextStartRestores() throws Exception {
        prefs.edit().putBoolean("test_disable_9100", false).commit();
        MainActivity a = start();
        KdsCenterTest.await(() -> listening(9100));
        DishMgr.getInstance().handleJsonCommand(DISH);
        // The first BACK only shows a warning toast. The app keeps running and forwarding stays
        // on.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("营业中退出可能会造成丢单，再按一次退出程序。", ShadowToast.getTextOfLatestToast());
        assertTrue(ForwardTask.getInstance().forwarding);
        a.findViewById(R.id.bt_close).performClick();
        assertEquals("正在退出", ShadowToast.getTextOfLatestToast());
        // After close, the forward thread is still alive but has stopped forwarding.
        assertTrue(ForwardTask.getInstance().isAlive() && !ForwardTask.getInstance().forwarding);
        KdsCenterTest.await(() -> !listening(9100));

        DishMgr.getInstance().getRefundDishes().clear(); // a new process starts empty
        start();
        // The new start loads the saved dish back into the refund list, and its dish string
        // matches the one sent.
        assertEquals("A01|鱼 x1份", DishMgr.getInstance().getRefundDishes().get(0).getDishString());
    }

    /** J9: the print service's failure report on MainActivity's receiver asks for a reprint. */
    @Test
    public void printFailureBroadcastAsksForReprint() {
        MainActivity a = start();
        Dish printed = new Dish();
        // The receiver marks lastPrintedDish, so the test gives it a fresh dish whose isprint
        // starts at 0.
        KdsUtils.lastPrintedDish = printed;
        Intent report = new Intent(PrinterReceiver.PRINTER_RECEIVER_ACTION);
        a.sendBroadcast(report.putExtra("info", "打印完成"));
        ShadowLooper.idleMainLooper();
        // A completion report leaves isprint at 0.
        assertEquals(0, printed.getIsprint());
        // The same intent is sent again, and putExtra replaces info with the failure text.
        a.sendBroadcast(report.putExtra("info", "打印机缺纸"));
        ShadowLooper.idleMainLooper();
        // A failure report sets isprint to -1 and shows the reprint toast.
        assertEquals(-1, printed.getIsprint());
        assertEquals("出品正常，打印失败，请补打", ShadowToast.getTextOfLatestToast());
    }

    /** J18: the time server says the device clock is 15 min off: bt_client is disabled. */
    @Test
    public void clockFarFromTimeServerDisablesClientButton() throws Exception {
        // 15 × 60000 = 900000 ms, the skew the SNTP host reports.
        long offset = 15 * 60000L;
        int port;
        // Binding port 0 lets the OS pick a free UDP port. The socket is closed so that SntpHost
        // can bind it.
        try (DatagramSocket s = new DatagramSocket(0)) {
            port = s.getLocalPort();
        }
        SntpHost host = SntpHost.start("127.0.0.1", port, offset);
        try {
            prefs.edit().putString("ntp_server", "127.0.0.1").putString("ntp_port", "" + port).commit();
            MainActivity a = start(); // onCreate: syncNtpTime
            // Waits until SntpClient's time is within 5 s of the host clock plus the offset, so
            // the sync has landed.
            KdsCenterTest.await(() -> Math.abs(SntpClient.now().getTime() - System.currentTimeMillis() - offset) < 5000);
            // The ticker has to run once to compare the two clocks and disable the button.
            tick(0);
            assertFalse(a.clientButton.isEnabled());
            assertEquals("设备时间错误", a.clientButton.getText().toString());
            assertEquals("时钟错误", KdsCenter.authCode);
        } finally {
            host.setOffset(0); // the clock is static: leave it right for later tests
            // A second request against the zeroed host resets SntpClient's static offset.
            SntpClient.requestTime("127.0.0.1", port, 2000);
            host.stop();
        }
    }

    /** J19: the crash log of the last run goes to Sentry (the stand-in at the manifest's DSN) on the next start and is removed. */
    @Test
    public void crashLogIsSentOnNextStart() throws Exception {
        // The log of the last run is written into downloadDir in GBK before the app starts.
        File log = new File(KdsCenter.downloadDir, "KDS_2.log");
        Files.write(log.toPath(), "[main] java.lang.IllegalStateException: 炸了".getBytes("GBK"));
        SentryHost sentry = SentryHost.start("127.0.0.1", 9000);
        try {
            start();
            // The file is already gone when start() returns, while the upload itself is awaited
            // below.
            assertFalse(log.exists());
            KdsCenterTest.await(() -> sentry.events().stream().anyMatch(e -> e.toString().contains("IllegalStateException: 炸了")));
            JsonObject crash = sentry.events().stream().filter(e -> e.toString().contains("炸了")).findFirst().get();
            // The event's formatted message carries the version name 1.0.1205.
            assertEquals("KDS2 LOG 1.0.1205", crash.getAsJsonObject("message").get("formatted").getAsString());
        } finally {
            sentry.stop();
        }
    }
}
