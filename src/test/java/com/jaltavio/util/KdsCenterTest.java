/*
 * Tests KdsCenter's static parsing, licence, file, client-list, print and download helpers with
 * Robolectric. await and Result are shared helpers: await idles the main looper while polling,
 * since work done on other threads reports back through it, and Result records the first
 * callback's outcome. KdsCenter holds static state (the cached clients, account, kdsNumber,
 * appKey, forward), so forgetClients runs after every test to drop the cached clients and the
 * account, and tests set the other fields they depend on.
 */
package com.jaltavio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import app.support.ResultCallback;

import com.jaltavio.kds2.KdsUtils;
import com.jaltavio.kds2.PrinterReceiver;
import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.KClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.host.BackOffice;
import stubs.host.RestHost;

@RunWith(RobolectricTestRunner.class)
public class KdsCenterTest {

    /** Runs the main looper until done, at most 10 s (work on other threads posts back to it). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 turns of 10 ms, about 10 s; each turn idles the main looper so callbacks
        // posted to it run.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** A callback that keeps what it was given, "ok:" or "err:" first. */
    static class Result implements ResultCallback {
        /**
         * Volatile because the callbacks run on other threads while await reads the value on the
         * test thread.
         */
        volatile String value;

        public void onSuccess(Object o) {
            value = "ok:" + o;
        }

        public void error(Object o) {
            value = "err:" + o;
        }
    }

    /** Forgets the client list held in memory, as a new process does; the state is static. */
    @After
    public void forgetClients() throws Exception {
        // Sets the private static field clients to null through reflection, so the next getClients
        // call reloads from the saved config.
        Field cache = KdsCenter.class.getDeclaredField("clients");
        cache.setAccessible(true);
        cache.set(null, null);
        KdsCenter.account = "";
    }

    @Test
    public void parseHelpersGiveZeroOnBadInput() {
        // Each bad input must give 0 and fail isFloat; "1,5" because a comma is not a decimal
        // point, and "NaN" because it must not parse as a number.
        for (String bad : new String[]{null, "", "abc", "1,5", "NaN"}) {
            assertEquals(0f, KdsCenter.parseFloatOrZero(bad), 0f);
            assertEquals(0, KdsCenter.parseIntOrZero(bad));
            assertEquals(0L, KdsCenter.parseLongOrZero(bad));
            assertFalse(bad, KdsCenter.isFloat(bad));
        }
        // The integer parsers reject a decimal instead of truncating it, so "1.5" gives 0, not 1.
        assertEquals(0, KdsCenter.parseIntOrZero("1.5"));
        assertEquals(0L, KdsCenter.parseLongOrZero("2.0"));
        assertEquals(1.5f, KdsCenter.parseFloatOrZero(" 1.5 "), 0f);
        assertEquals(7, KdsCenter.parseIntOrZero(" 7 "));
        // Beyond int range, so only the long parser can hold it.
        assertEquals(12345678901L, KdsCenter.parseLongOrZero("12345678901"));
        assertTrue(KdsCenter.isFloat("-.5") && KdsCenter.isFloat("2"));
        assertEquals("2", KdsCenter.formatNumber(2f));
        assertEquals("0.5", KdsCenter.formatNumber(0.5f));
        // Rounds to two decimals and drops trailing zeros: 1.256 gives "1.26" and 2 gives "2".
        assertEquals("1.26", KdsCenter.formatNumber(1.256f));
    }

    @Test
    public void licenceRefusalIsNeverOkAndWithdrawsTheLicence() {
        KClient saved = new KClient("D1", "K1", "", 1, "", "127.0.0.2");
        saved.setAll_notify(true);
        KdsCenter.saveConfig(Arrays.asList(saved));
        // what an earlier licence in this run left
        KdsCenter.kdsNumber = "2600";
        KdsCenter.appKey = "A";

        // An empty result maps to "", while a refusal text is returned as given and clears
        // kdsNumber.
        assertEquals("", KdsCenter.parseAuthResult(""));
        assertEquals("设备未授权", KdsCenter.parseAuthResult("设备未授权"));
        assertEquals("", KdsCenter.kdsNumber);
        KdsCenter.kdsNumber = "2600";
        String refusal = "{\"result\":\"账号已停用\",\"kds\":\"2601\",\"clients\":[{\"deviceid\":\"D2\",\"name\":\"K2\"}]}";
        // Returns the refusal text, clears kdsNumber and appKey, and stores the text in forward;
        // the kds number and clients carried in the reply are not taken.
        assertEquals("账号已停用", KdsCenter.parseConfig(refusal));
        assertEquals("", KdsCenter.kdsNumber + KdsCenter.appKey);
        assertEquals("账号已停用", KdsCenter.forward);
        assertEquals("", KdsCenter.refreshAuth());
        // a refusal does not replace the client list
        assertEquals(1, KdsCenter.getClients().size());
        assertEquals("D1", KdsCenter.getClients().get(0).getDeviceid());
    }

    /** J2: authorising through the licence stand-in ends refused, never licensed. */
    @Test
    public void authorizeWithDialogIsRefused() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KdsCenter.account = "888";
        Result result = new Result();
        KdsCenter.authorizeWithDialog(activity, "K1", "secret", result);
        await(() -> result.value != null);
        assertTrue(result.value, result.value.startsWith("err:"));
        assertNotEquals("OK", KdsCenter.forward);
        assertEquals("", KdsCenter.refreshAuth());
    }

    @Test
    public void internalFilesRoundTrip() {
        // A file that does not exist reads as an empty string.
        assertEquals("", KdsCenter.readInternalFile("absent.json"));
        assertTrue(KdsCenter.writeInternalFile("a.json", "菜品 1"));
        assertEquals("菜品 1", KdsCenter.readInternalFile("a.json"));
        assertTrue(KdsCenter.writeFileAtomic("a.json", "[2]"));
        assertEquals("[2]", KdsCenter.readInternalFile("a.json"));
        // writeFileAtomic leaves no a.json.tmp behind once it succeeds.
        assertFalse(new File(KdsCenter.internalDir(), "a.json.tmp").exists());
    }

    /** J6: the client list and its flags survive a restart. */
    @Test
    public void clientFlagsSurviveRestart() throws Exception {
        KClient c = new KClient("D1", "K1", "", 1, "", "127.0.0.2");
        c.setAll_follow(true);
        c.setSelect_send(true);
        c.getSelect_dish().add("鱼香肉丝");
        KdsCenter.saveConfig(Arrays.asList(c, new KClient("D2", "K2", "", 2, "", "127.0.0.3")));
        // Called directly to drop the cache, so getClients must read back what saveConfig stored.
        forgetClients();

        List<KClient> loaded = KdsCenter.getClients();
        assertEquals(2, loaded.size());
        KClient k1 = loaded.get(0);
        // all_notify was never set, so it must load as false.
        assertTrue(k1.isAll_follow() && k1.isSelect_send() && !k1.isAll_notify());
        assertEquals(Arrays.asList("鱼香肉丝"), k1.getSelect_dish());
    }

    /** A device without the print service app: Android's startService answers null for it. */
    public static class NoPrintService extends Activity {
        Intent ticket;

        @Override
        public ComponentName startService(Intent service) {
            ticket = service;
            // Null is what startService returns when no service matches the intent.
            return null;
        }
    }

    /** J15 + J9: a cook ticket with no print service installed comes back as a failure on PRINTER_RECEIVER. */
    @Test
    public void printWithoutPrintServiceAsksForReprint() {
        NoPrintService activity = Robolectric.buildActivity(NoPrintService.class).setup().get();
        // as MainActivity registers it
        ContextCompat.registerReceiver(activity, new PrinterReceiver(),
                new IntentFilter(PrinterReceiver.PRINTER_RECEIVER_ACTION), ContextCompat.RECEIVER_EXPORTED);
        Dish dish = new Dish("1001", "鱼香肉丝", 1f, "份", 0f);
        KdsUtils.printDishTicket(activity, KdsUtils.PRINT_COOK, dish);
        // Delivers the broadcast, after which the dish's isprint is -1.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.ticket.getStringExtra("text").contains("鱼香肉丝"));
        assertEquals(-1, dish.getIsprint());
    }

    /** J17: downloads from the back office; a missing file gives "404". */
    @Test
    public void downloadFileWritesLocallyOr404() throws Exception {
        int port;
        // Opens and closes a socket on port 0 to get a free port for the REST host.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        RestHost host = RestHost.start(BackOffice.load(Paths.get("stubs/host/data")), "127.0.0.1", port);
        String before = RestClient.baseUrl;
        // baseUrl is static, so the old value is restored in finally.
        RestClient.baseUrl = "http://127.0.0.1:" + port + "/"; // as MainActivity sets it from log_url
        try {
            Result found = new Result();
            Result missing = new Result();
            KdsCenter.downloadFile("template/PRN888Pos.tpl", "print.tmp", found);
            KdsCenter.downloadFile("template/PRN999Pos.tpl", "missing.tmp", missing);
            await(() -> found.value != null && missing.value != null);
            File local = new File(KdsCenter.downloadDir, "print.tmp");
            assertEquals("ok:" + local.getPath(), found.value);
            assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("stubs/host/data/files/template/PRN888Pos.tpl")),
                    Files.readAllBytes(local.toPath())));
            assertEquals("err:404", missing.value);
            // A 404 leaves no local file behind.
            assertFalse(new File(KdsCenter.downloadDir, "missing.tmp").exists());
        } finally {
            RestClient.baseUrl = before;
            host.stop();
        }
    }
}
