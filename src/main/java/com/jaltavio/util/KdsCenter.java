package com.jaltavio.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import app.support.ProgressTask;
import app.support.ResultCallback;
import app.support.SocketClient;

import bst.func;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jaltavio.kds2.DishMgr;
import com.jaltavio.kds2.KdsUtils;
import com.jaltavio.kds2.PrinterReceiver;
import com.jaltavio.kds2.vo.Cate;
import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.KClient;
import com.jaltavio.rest.XjkData;
import com.jaltavio.util.ntp.SntpClient;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.schedulers.Schedulers;
import io.sentry.Sentry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The app's central state and helpers: device and licence facts, parsing and file helpers, the
 * peer client list, dish and log uploads, printing through the print service app, downloads from
 * the back office and the clock sync.
 *
 * The licence service (the native bst.func calls AuthUID and RegCode) answers a JSON object:
 * {"result": "OK" or the service's message, "shop": shop name, "expire": days of service left,
 * "front": licensed POS type, "kds": product number (2600/2602 cook screen, 2601 food board),
 * "appkey": feature variant, "clients": [the account's devices as KClient]}. Only a JSON answer
 * whose result is "OK" licenses this device; any other answer is handed on as the message.
 *
 * The back office (backOfficeUrl) serves: config/&lt;deviceId&gt;.json (settings),
 * update/kds2&lt;channel&gt;.json ({"version", "apk", "note"}), apk/&lt;name&gt;, pcm/&lt;name&gt;.pcm
 * (GET, and POST multipart field "file" to upload), plus the paths the callers name
 * (template/...).
 */
public class KdsCenter {

    /** The print service app takes tickets by this Intent and answers on PRINTER_RECEIVER. */
    public static final String PRINT_SERVICE_ACTION = "com.jaltavio.print.PRINT_TICKET";
    public static final String PRINT_SERVICE_PACKAGE = "com.jaltavio.print";
    public static final String CLIENTS_FILE = "ClientList.json";
    /** Log code of dish records posted by uploadDish/uploadDishes. */
    public static final String LOG_CODE_DISHES = "210";
    public static final String DEVICE_TIME_ZONE = "Asia/Shanghai";
    public static final int DEFAULT_NTP_PORT = 123;
    /** Text sizes are designed for a screen this many dp wide. */
    public static final float REFERENCE_WIDTH_DP = 1280f;
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    // device and app
    public static Context appContext;
    public static String deviceId = "";
    public static String deviceName = "";
    public static String packageName = "";
    public static String appVersion = "";
    public static String modelCode = "";
    public static String brand = "";
    public static String downloadDir = "";
    public static String cloudHost = "";
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    public static float scale = 1f;
    public static String shopCode = "";
    public static String localIp = "";
    public static String authCode = "";

    // licence and account
    public static String account = "";
    public static String frontSn = "";
    public static String fallbackFront = "";
    public static String shopName = "";
    public static int expireDays = 0;
    public static String kdsNumber = "";
    public static String appKey = "";
    public static String forward = "";
    public static boolean printEnabled = false;
    private static long licensedUntil = 0;

    // printing, sound and speech
    public static String printStyle = "";
    public static String printTemplate = "";
    public static boolean soundEnabled = true;
    public static int sndState = 0;
    public static String ttsCacheUrl = "";
    public static String pcmUrl = "";

    private static List<KClient> clients = null;
    private static ToneGenerator toneGenerator = null;
    private static OkHttpClient httpClient = null;
    private static final Gson gson = new Gson();

    // ------------------------------------------------------------------ parsing

    /** True for a plain decimal number such as "2", "-1.5" or ".5". */
    public static boolean isFloat(String s) {
        return s != null && s.trim().matches("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)");
    }

    public static float parseFloatOrZero(String s) {
        return isFloat(s) ? Float.parseFloat(s.trim()) : 0f;
    }

    public static int parseIntOrZero(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static long parseLongOrZero(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    /** A quantity as shown: at most two decimals and no trailing zeros, e.g. 2.0 gives "2". */
    public static String formatNumber(float f) {
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(f);
    }

    /** The index of the first entry equal to s, or -1. */
    public static int indexOfObject(String s, String[] array) {
        if (array == null) return -1;
        for (int i = 0; i < array.length; i++) {
            if (array[i] != null && array[i].equals(s)) return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ files

    /** The app's private files folder, where the internal files live. */
    public static File internalDir() {
        return appContext != null ? appContext.getFilesDir() : new File(downloadDir);
    }

    /** The content of an internal file as UTF-8, or "" when it is absent or unreadable. */
    public static String readInternalFile(String name) {
        return readFile(new File(internalDir(), name), "UTF-8");
    }

    public static boolean writeInternalFile(String name, String content) {
        return writeFile(new File(internalDir(), name), content, "UTF-8");
    }

    /** Writes a sibling temporary file first and renames it over the target, so readers never see half a file. */
    public static boolean writeFileAtomic(String name, String content) {
        File target = new File(internalDir(), name);
        File tmp = new File(internalDir(), name + ".tmp");
        return writeFile(tmp, content, "UTF-8") && tmp.renameTo(target);
    }

    /** The content of the file at path read as GBK (downloaded templates, crash log), or "". */
    public static String readFileGbk(String path) {
        return readFile(new File(path), "GBK");
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /** Deletes what downloads left in dir: partial or renamed-later downloads (*.part, *.tmp) and APKs. */
    public static void deleteRecvFiles(String dir) {
        File[] files = new File(dir).listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isFile() && (f.getName().endsWith(".part") || f.getName().endsWith(".tmp") || f.getName().endsWith(".apk"))) {
                f.delete();
            }
        }
    }

    /**
     * A built-in label template from the assets (template/&lt;name&gt;); an empty name means the
     * label chosen in the settings (printTemplate, e.g. sf4030). "" when none is found.
     */
    public static String readPrintTemplate(Context context, String name) {
        String file = name.isEmpty() ? printTemplate + ".txt" : name;
        String template = readAsset(context, "template/" + file);
        return template.isEmpty() ? readAsset(context, "template/sf4030.txt") : template;
    }

    /**
     * A built-in ticket template from the assets; an empty style means the ticket style chosen in
     * the settings (printStyle, cookprn_&lt;style&gt;.cpf). Falls back to cookprn_lite.cpf.
     */
    public static String readPrintTemplateByStyle(Context context, String style) {
        String file = style.isEmpty() ? "cookprn_" + printStyle + ".cpf" : style;
        String template = readAsset(context, "template/" + file);
        return template.isEmpty() ? readAsset(context, "template/cookprn_lite.cpf") : template;
    }

    private static String readAsset(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            return new String(readAll(in), "UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    private static String readFile(File file, String charset) {
        if (!file.isFile()) return "";
        try (InputStream in = new FileInputStream(file)) {
            return new String(readAll(in), charset);
        } catch (IOException e) {
            return "";
        }
    }

    private static boolean writeFile(File file, String content, String charset) {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(charset));
            return true;
        } catch (IOException e) {
            Sentry.captureException(e);
            return false;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ device and app

    /** Fills the device and package facts: device id, model, package name and version. */
    public static void initAppInfo(Activity activity) {
        if (appContext == null) appContext = activity.getApplicationContext();
        packageName = activity.getPackageName();
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(packageName, 0);
            appVersion = info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            Sentry.captureException(e);
        }
        modelCode = Build.MODEL == null ? "" : Build.MODEL;
        String serial = null;
        try {
            serial = func.SerialfromJNI(activity);
        } catch (Throwable e) {
            // no native serial on this device
        }
        if (serial == null || serial.trim().isEmpty()) {
            try {
                serial = func.getAndroidId();
            } catch (Exception e) {
                Sentry.captureException(e);
            }
        }
        deviceId = serial == null ? "" : serial.trim();
    }

    /** True once the device id is known; the licence calls need it. */
    public static boolean hasDeviceSerial() {
        return deviceId != null && !deviceId.isEmpty();
    }

    /** Puts the device on the shop's time zone (UTC+8) when it is on another one. */
    public static void setAlarmTimeZone(Context context) {
        if (TimeZone.getDefault().getRawOffset() == TimeZone.getTimeZone(DEVICE_TIME_ZONE).getRawOffset()) return;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setTimeZone(DEVICE_TIME_ZONE);
    }

    @SuppressWarnings("deprecation")
    public static void hideSystemUi(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) view = activity.getWindow().getDecorView();
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** A text size designed for a REFERENCE_WIDTH_DP wide screen, scaled to this screen's width. */
    public static float scaleToScreen(int size) {
        if (screenWidth <= 0 || scale <= 0) return size;
        return size * (screenWidth / scale) / REFERENCE_WIDTH_DP;
    }

    /** dp to pixels. */
    public static int sScale(int dp) {
        return Math.round(dp * scale);
    }

    // ------------------------------------------------------------------ sound

    public static void initSoundPool() {
        try {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        } catch (RuntimeException e) {
            toneGenerator = null;
        }
    }

    /**
     * Sounds the alert for what DishMgr.handleJsonCommand reported (2 a new dish, 4 a changed
     * view, 8 a command taken). length is the alarm length setting in seconds; 0 gives one short
     * beep. stopRingtone ends a longer alarm.
     */
    public static void playSound(int event, int length) {
        if (!soundEnabled || toneGenerator == null) return;
        int tone = event == 2 ? ToneGenerator.TONE_PROP_BEEP2
                : event == 4 ? ToneGenerator.TONE_PROP_ACK : ToneGenerator.TONE_PROP_BEEP;
        toneGenerator.startTone(tone, length > 0 ? length * 1000 : 300);
    }

    public static void stopRingtone() {
        if (toneGenerator != null) toneGenerator.stopTone();
    }

    // ------------------------------------------------------------------ dialogs

    public static void showAlert(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("确定", null).show();
    }

    /** Asks to confirm message: OK calls onSuccess(message), cancel calls error(message). */
    public static void showConfirmDialog(Activity activity, final String message, final ResultCallback callback) {
        new AlertDialog.Builder(activity).setTitle("请确认").setMessage(message)
                .setPositiveButton("确定", (dialog, which) -> callback.onSuccess(message))
                .setNegativeButton("取消", (dialog, which) -> callback.error(message))
                .show();
    }

    // ------------------------------------------------------------------ licence and configuration

    /** What the licence service answered, when it is the service's JSON object. */
    static class LicenceReply {
        String result;
        String shop;
        int expire;
        String front;
        String kds;
        String appkey;
        List<KClient> clients;
    }

    static LicenceReply readLicenceReply(String answer) {
        if (answer == null || !answer.trim().startsWith("{")) return null;
        try {
            return gson.fromJson(answer.trim(), LicenceReply.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads the device authorisation answer (func.AuthUID): "OK" when the service licensed this
     * device, "" when nothing was answered, else the service's message. A refusal withdraws an
     * earlier licence.
     */
    public static String parseAuthResult(String answer) {
        if (answer == null || answer.trim().isEmpty()) return "";
        LicenceReply reply = readLicenceReply(answer);
        if (reply == null) {
            withdrawLicence(answer.trim());
            return answer.trim();
        }
        return applyLicence(reply);
    }

    /**
     * Reads the account configuration answer (func.RegCode) like parseAuthResult; when it is
     * "OK" its device list becomes the client list, keeping the flags saved for each device.
     */
    public static String parseConfig(String answer) {
        String result = parseAuthResult(answer);
        if (result.equals("OK")) {
            LicenceReply reply = readLicenceReply(answer);
            if (reply != null && reply.clients != null) {
                mergeClients(reply.clients);
            }
        }
        return result;
    }

    private static String applyLicence(LicenceReply reply) {
        String result = reply.result == null ? "" : reply.result.trim();
        if (!result.equals("OK")) {
            withdrawLicence(result);
            return result;
        }
        shopName = reply.shop == null ? "" : reply.shop;
        expireDays = reply.expire;
        if (reply.front != null && !reply.front.isEmpty()) frontSn = reply.front;
        kdsNumber = reply.kds == null ? "" : reply.kds;
        appKey = reply.appkey == null ? "" : reply.appkey;
        forward = "OK";
        licensedUntil = System.currentTimeMillis() + reply.expire * DAY_MS;
        return result;
    }

    private static void withdrawLicence(String message) {
        licensedUntil = 0;
        kdsNumber = "";
        appKey = "";
        forward = message;
    }

    /**
     * "OK" while the last licence the service gave in this run is still within its days (and
     * expireDays is brought up to date), else "" so that the caller asks the service again.
     */
    public static String refreshAuth() {
        long left = licensedUntil - System.currentTimeMillis();
        if (licensedUntil == 0 || left <= 0) return "";
        expireDays = (int) ((left + DAY_MS - 1) / DAY_MS);
        return "OK";
    }

    /**
     * Authorises this device under name with the account's key (device authorisation, then the
     * account configuration) behind a progress dialog. onSuccess("OK") when licensed, else
     * error(the message).
     */
    public static void authorizeWithDialog(Activity activity, final String name, final String key, final ResultCallback callback) {
        final String[] result = {""};
        new ProgressTask(activity).show("等待服务响应", "请等待...", new ProgressTask.ProgressCallback() {
            @Override
            public void onWork() {
                result[0] = authorize(activity, name, key);
            }

            @Override
            public void onDone() {
                buildConfJson();
                if (result[0].equals("OK")) {
                    callback.onSuccess(result[0]);
                } else {
                    callback.error(result[0].isEmpty() ? "请连接网络，设置账号授权" : result[0]);
                }
            }
        });
    }

    private static String authorize(Context context, String name, String key) {
        if (account.isEmpty() || key == null || key.isEmpty()) return "请设置账号密码。";
        if (name == null || name.isEmpty()) return "请设置设备名称...";
        String ip = NetworkUtil.getIpAddress(context);
        String msgInfo = Base64.encodeToString(name.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP) + "," + ip;
        String result = parseAuthResult(answerText(func.AuthUID(deviceId.trim(), account, key, msgInfo)));
        if (!result.equals("OK")) return result;
        deviceName = name;
        localIp = ip;
        return parseConfig(answerText(func.RegCode(account, key)));
    }

    private static String answerText(byte[] answer) {
        return answer == null ? "" : new String(answer, Charset.forName("UTF-8"));
    }

    /**
     * This device's description (vo.Conf fields: account, deviceid, devicename, custom = brand and
     * version, forward = licence state, conf = its IP, systemtime). It is handed to the native
     * server, which answers ":info" with it, and returned for the MQTT ":info:" reply.
     */
    public static String buildConfJson() {
        Map<String, Object> conf = new HashMap<>();
        conf.put("account", account);
        conf.put("deviceid", deviceId);
        conf.put("devicename", deviceName);
        conf.put("custom", brand + appVersion);
        conf.put("forward", forward);
        conf.put("conf", localIp.isEmpty() ? shopCode : localIp);
        conf.put("systemtime", System.currentTimeMillis());
        String json = gson.toJson(conf);
        try {
            func.SetDeviceInfo(json);
        } catch (Throwable e) {
            Sentry.captureException(e);
        }
        return json;
    }

    // ------------------------------------------------------------------ clients

    /**
     * The peer devices of the account with this device's flags for each (send, forward, follow,
     * notify, selected dishes). Loaded from CLIENTS_FILE until the licence service lists them;
     * empty, never null, when nothing is known.
     */
    public static synchronized List<KClient> getClients() {
        if (clients == null) {
            List<KClient> saved = null;
            try {
                saved = gson.fromJson(readInternalFile(CLIENTS_FILE), new TypeToken<List<KClient>>() {
                }.getType());
            } catch (Exception e) {
                Sentry.captureException(e);
            }
            clients = new CopyOnWriteArrayList<>(saved == null ? new ArrayList<KClient>() : saved);
        }
        return clients;
    }

    /** Saves list as the client list, or with null the current one, to CLIENTS_FILE. */
    public static synchronized void saveConfig(List<KClient> list) {
        if (list != null && list != clients) clients = new CopyOnWriteArrayList<>(list);
        writeInternalFile(CLIENTS_FILE, gson.toJson(getClients()));
    }

    private static synchronized void mergeClients(List<KClient> listed) {
        List<KClient> saved = getClients();
        for (KClient c : listed) {
            for (KClient old : saved) {
                if (old.getDeviceid() != null && old.getDeviceid().equals(c.getDeviceid())) {
                    c.setAll_send(old.isAll_send());
                    c.setSelect_send(old.isSelect_send());
                    c.setAll_forward(old.isAll_forward());
                    c.setAll_follow(old.isAll_follow());
                    c.setAll_notify(old.isAll_notify());
                    c.setFollow(old.isFollow());
                    c.setSelect_dish(old.getSelect_dish());
                    break;
                }
            }
        }
        clients = new CopyOnWriteArrayList<>(listed);
        saveConfig(null);
    }

    public static KClient findClientByName(String name) {
        for (KClient c : getClients()) {
            if (c.getName() != null && c.getName().trim().equals(name.trim())) return c;
        }
        return null;
    }

    /** The name of the client at ip, or "". */
    public static String findNameByIp(String ip) {
        if (ip == null || ip.isEmpty()) return "";
        for (KClient c : getClients()) {
            if (ip.equals(c.getClientip()) || ip.equals(c.getStoreip())) return c.getName();
        }
        return "";
    }

    /** Marks the client at ip, which has just connected to this device's port, as following it. */
    public static void setClientFollow(String ip) {
        for (KClient c : getClients()) {
            if (ip.equals(c.getClientip())) c.setFollow(true);
        }
    }

    /**
     * Adds to each client's selected dishes the foods whose kitchen list (Food.kc, e.g.
     * "K1(3),K2") names that client.
     */
    public static void refreshSelectedDishes() {
        List<XjkData.Food> foods = DishMgr.foodList;
        if (foods == null) return;
        for (XjkData.Food food : foods) {
            if (food.getKc() == null || food.getName() == null) continue;
            for (String station : food.getKc().split("[,，]")) {
                String stationName = station.replaceAll("[(（].*$", "").trim();
                if (stationName.isEmpty()) continue;
                for (KClient c : getClients()) {
                    if (stationName.equals(c.getName()) && !c.getSelect_dish().contains(food.getName())) {
                        c.getSelect_dish().add(food.getName());
                    }
                }
            }
        }
    }

    public static void clearSelectedDishes() {
        for (KClient c : getClients()) c.getSelect_dish().clear();
        saveConfig(null);
    }

    private static boolean isSelf(KClient c) {
        return c.getDeviceid() != null && c.getDeviceid().equals(deviceId);
    }

    /**
     * Sends dish (as JSON, source this device) on port to every client that gets notices
     * (all_notify), and with toSelf to this device's own listener too, off the calling thread.
     */
    public static void sendDishToClients(Dish dish, final int port, final boolean toSelf) {
        Dish copy = new Dish(dish);
        copy.setSrcIP(localIp);
        final String json = gson.toJson(copy);
        new Thread(() -> {
            if (toSelf) SocketClient.getInstance().send("127.0.0.1", port, json, "GBK", true);
            for (KClient c : getClients()) {
                if (!isSelf(c) && c.isAll_notify()) {
                    String reply = SocketClient.getInstance().send(c.getClientip(), port, json, "GBK", true);
                    if (reply.startsWith("err")) uploadLog("201", "通知[" + c.getName() + "]失败 " + dish.getDishString());
                }
            }
        }, "SendDishToClients").start();
    }

    /**
     * Drains outbound, the dishes whose state changed here: one sent to a client (dst set) goes
     * back to that client, one routed to this device is handed to notify, and the others go to
     * the clients that follow or get notices. Runs on the caller's (worker) thread.
     */
    public static void dispatchDishes(Queue<Dish> outbound, Queue<Dish> notify) {
        Dish dish;
        while ((dish = outbound.poll()) != null) {
            String dst = dish.getDst() == null ? "" : dish.getDst();
            if (!dst.isEmpty() && dst.equals(localIp)) {
                notify.offer(dish);
                continue;
            }
            Dish copy = new Dish(dish);
            copy.setSrcIP(localIp);
            String json = gson.toJson(copy) + "\n[CUT]\n";
            for (KClient c : getClients()) {
                boolean target = dst.isEmpty() ? (c.isAll_follow() || c.isAll_notify()) : dst.equals(c.getClientip());
                if (target && !isSelf(c)) {
                    String reply = SocketClient.getInstance().send(c.getClientip(), 9100, json, "GBK", true);
                    if (reply.startsWith("err")) uploadLog("201", "传送[" + c.getName() + "]失败 " + dish.getDishString());
                }
            }
        }
    }

    /** Sends cmd to ip:port and emits the reply, or "err…" when it fails. */
    public static ObservableSource<String> sendToPrinterRx(final String ip, final int port, final String cmd) {
        return Observable.fromCallable(() -> {
            String reply = SocketClient.getInstance().request(ip, port, cmd, "UTF-8", false);
            return reply == null ? "err: no reply" : reply;
        }).onErrorReturn(e -> "err:" + e.getMessage());
    }

    // ------------------------------------------------------------------ uploads to the back office

    /** Who is posting: the account's auth parameters plus this device's id and name. */
    public static Map<String, String> buildItemParams() {
        Map<String, String> params = new HashMap<>(RestClient.buildAuthParams(account, prefString("key", "")));
        params.put("deviceid", deviceId);
        params.put("devicename", deviceName);
        return params;
    }

    /** Posts a log line (code, text) to the back office in the background; failures are dropped. */
    public static void uploadLog(String code, String msg) {
        KdsUtils.saveDishLog(null, code, msg); // and the history's log list
        try {
            RestClient.getApi().postLog(buildItemParams(), new Cate(code, msg == null ? "" : msg, ""))
                    .subscribeOn(Schedulers.io())
                    .subscribe(reply -> { }, error -> { });
        } catch (Throwable e) {
            // no back office set
        }
    }

    /** Posts the dish's current record (state, times) to the back office. */
    public static void uploadDish(Dish dish) {
        if (dish == null) return;
        KdsUtils.saveDishLog(dish, LOG_CODE_DISHES, dish.getFsStr());
        postDishes(Collections.singletonList(dish));
    }

    /** Posts the dishes the back office has not had yet (isPost 0). */
    public static void uploadDishes(List<Dish> dishes) {
        List<Dish> pending = new ArrayList<>();
        for (Dish d : dishes) {
            if (d.getIsPost() == 0) pending.add(d);
        }
        if (!pending.isEmpty()) postDishes(pending);
    }

    private static void postDishes(final List<Dish> dishes) {
        try {
            RestClient.getApi().postLog(buildItemParams(), new Cate(LOG_CODE_DISHES, gson.toJson(dishes), ""))
                    .subscribeOn(Schedulers.io())
                    .subscribe(reply -> {
                        if (reply.getResult() == 1) {
                            for (Dish d : dishes) d.setIsPost(1);
                        }
                    }, error -> { });
        } catch (Throwable e) {
            // no back office set
        }
    }

    /** Reports the dish's state to the POS back office (kdsApi action "item"), when one is set. */
    public static void reportDishState(Dish dish) {
        if (KdsRestClient.baseUrl == null || KdsRestClient.baseUrl.isEmpty()) return;
        Map<String, String> params = new HashMap<>();
        params.put("action", "item");
        params.put("orderid", String.valueOf(dish.getId()));
        params.put("state", String.valueOf(dish.getState().ordinal()));
        if (dish.getQty() != null && dish.getQty() != 0) params.put("qty", String.valueOf(dish.getQty()));
        params.put("signtype", "sha1");
        params.put("nonce", String.valueOf(System.currentTimeMillis()));
        params.put("msg_sign", KdsRestClient.sign(params, KdsRestClient.secretKey));
        try {
            KdsRestClient.getApi().kdsApi(params).subscribeOn(Schedulers.io())
                    .subscribe(reply -> { }, error -> uploadLog("201", "状态上报失败 " + dish.getDishString()));
        } catch (Throwable e) {
            Sentry.captureException(e);
        }
    }

    // ------------------------------------------------------------------ printing

    /**
     * Hands the ticket text to the print service app (PRINT_SERVICE_ACTION, extras "text",
     * "type" = the printer route, e.g. KdsUtils.PRINT_COOK, and "reply"). The service answers on
     * PRINTER_RECEIVER with extra "info"; when it is not there that answer is given here.
     */
    public static void printViaIntent(Context context, String text, int type) {
        Intent intent = new Intent(PRINT_SERVICE_ACTION);
        intent.setPackage(PRINT_SERVICE_PACKAGE);
        intent.putExtra("text", text);
        intent.putExtra("type", type);
        intent.putExtra("reply", PrinterReceiver.PRINTER_RECEIVER_ACTION);
        ComponentName service = null;
        String failure = "打印服务未安装";
        try {
            service = context.startService(intent);
        } catch (RuntimeException e) {
            failure = "打印服务无法启动：" + e.getMessage();
        }
        if (service == null) {
            Intent result = new Intent(PrinterReceiver.PRINTER_RECEIVER_ACTION);
            result.setPackage(context.getPackageName());
            result.putExtra("info", failure);
            context.sendBroadcast(result);
        }
    }

    // ------------------------------------------------------------------ downloads

    static synchronized OkHttpClient httpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS).build();
        }
        return httpClient;
    }

    /**
     * The back office's base URL (ending in "/"): RestClient.baseUrl, else the host of pref
     * next_ip on port 5000 as MainActivity sets it; "" when neither is set.
     */
    public static String backOfficeUrl() {
        String url = RestClient.baseUrl;
        if (url != null && !url.trim().isEmpty()) return url.trim().endsWith("/") ? url.trim() : url.trim() + "/";
        String host = backOfficeHost();
        if (host.isEmpty()) return "";
        return "http://" + host + (host.contains(":") ? "/" : ":5000/");
    }

    /** The first line of pref next_ip (host or host:port), or "". */
    public static String backOfficeHost() {
        return prefString("next_ip", "").split("\n")[0].trim();
    }

    private static String prefString(String key, String def) {
        if (appContext == null) return def;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
        String value = prefs.getString(key, def);
        return value == null ? def : value;
    }

    /** Downloads url into file; null when done, "404" when the host has no such file, else the error. */
    private static String download(String url, File file) {
        Request request = new Request.Builder().url(url).build();
        File tmp = new File(file.getPath() + ".part");
        if (file.getParentFile() != null) file.getParentFile().mkdirs(); // e.g. TtsManager's msc/ on a new device
        try (Response response = httpClient().newCall(request).execute()) {
            if (response.code() == 404) return "404";
            if (!response.isSuccessful() || response.body() == null) return "HTTP " + response.code();
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            if (!tmp.renameTo(file)) return "rename failed: " + file;
            return null;
        } catch (Exception e) {
            tmp.delete();
            return e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }

    private static void downloadAsync(final String url, final File file, final ResultCallback callback) {
        new Thread(() -> {
            String error = url.startsWith("http") ? download(url, file) : "没有设置服务器地址";
            if (callback == null) return;
            if (error == null) callback.onSuccess(file.getPath());
            else callback.error(error);
        }, "Download").start();
    }

    /**
     * Downloads remote (a path under the back office) into local (a path, or a name in
     * downloadDir) in the background; onSuccess(the local path), or error("404") when the back
     * office has no such file, else error(the failure).
     */
    public static void downloadFile(String remote, String local, ResultCallback callback) {
        File file = local.startsWith("/") ? new File(local) : new File(downloadDir, local);
        downloadAsync(backOfficeUrl() + remote, file, callback);
    }

    /** Downloads the spoken segment name (pcm/&lt;name&gt;.pcm, or under pref pcm_download) to local. */
    public static void downloadPcm(String name, String local, ResultCallback callback) {
        String base = pcmUrl.isEmpty() ? backOfficeUrl() + "pcm/" : (pcmUrl.endsWith("/") ? pcmUrl : pcmUrl + "/");
        try {
            downloadAsync(base + URLEncoder.encode(name, "UTF-8").replace("+", "%20") + ".pcm", new File(local), callback);
        } catch (IOException e) {
            callback.error(e.getMessage());
        }
    }

    /** Uploads the audio file at path (multipart field "file") to pref pcm_upload or the back office's pcm/. */
    public static void uploadAudio(final String path, final ResultCallback callback) {
        final String url = ttsCacheUrl.isEmpty() ? backOfficeUrl() + "pcm/" : ttsCacheUrl;
        new Thread(() -> {
            File file = new File(path);
            if (!url.startsWith("http") || !file.isFile()) {
                callback.error("没有设置服务器地址或文件");
                return;
            }
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(),
                            RequestBody.create(MediaType.parse("application/octet-stream"), file))
                    .build();
            try (Response response = httpClient().newCall(new Request.Builder().url(url).post(body).build()).execute()) {
                if (response.isSuccessful()) callback.onSuccess(path);
                else callback.error("HTTP " + response.code());
            } catch (Exception e) {
                callback.error(e.getMessage());
            }
        }, "UploadAudio").start();
    }

    /** Downloads apk/&lt;apkName&gt; from the back office and opens the system installer with it. */
    public static void downloadAndInstallApp(Activity activity, String apkName) {
        installFrom(activity, backOfficeUrl(), apkName);
    }

    /** The same from the in-store host at ip (host or host:port, port 5000 by default). */
    public static void downloadFromHost(Activity activity, String ip, String apkName) {
        installFrom(activity, ip.isEmpty() ? "" : "http://" + ip + (ip.contains(":") ? "/" : ":5000/"), apkName);
    }

    private static void installFrom(final Activity activity, String base, String apkName) {
        String dir = cloudHost.isEmpty() || cloudHost.equals("null") ? downloadDir : cloudHost;
        final File apk = new File(dir, apkName);
        Toast.makeText(activity, "正在下载 " + apkName, Toast.LENGTH_SHORT).show();
        downloadAsync(base + "apk/" + apkName, apk, new ResultCallback() {
            @Override
            public void onSuccess(Object o) {
                activity.runOnUiThread(() -> installApk(activity, apk));
            }

            @Override
            public void error(Object o) {
                activity.runOnUiThread(() -> Toast.makeText(activity, "下载失败：" + o, Toast.LENGTH_LONG).show());
            }
        });
    }

    private static void installApk(Activity activity, File apk) {
        // The installer reads the APK by its file: URI, which needs the VM policy's URI check off.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    /**
     * Reads update/kds2&lt;channel&gt;.json from the back office; when its version is newer than
     * this one (or force), the APK it names is installed, after asking when alert. With alert the
     * outcome is shown either way.
     */
    public static void checkAppUpdate(final Activity activity, String channel, final boolean alert, final boolean force) {
        final String url = backOfficeUrl() + "update/kds2" + channel + ".json";
        new Thread(() -> {
            String message;
            try (Response response = httpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                Map<String, String> update = response.isSuccessful() && response.body() != null
                        ? gson.fromJson(response.body().string(), new TypeToken<Map<String, String>>() {
                        }.getType()) : null;
                String version = update == null ? null : update.get("version");
                final String apk = update == null ? null : update.get("apk");
                if (version == null || apk == null) {
                    message = "没有更新信息 (HTTP " + response.code() + ")";
                } else if (force || compareVersions(version, appVersion) > 0) {
                    final String note = "新版本 " + version + "\n" + (update.get("note") == null ? "" : update.get("note"));
                    activity.runOnUiThread(() -> {
                        if (!alert) {
                            downloadAndInstallApp(activity, apk);
                            return;
                        }
                        showConfirmDialog(activity, note, new ResultCallback() {
                            @Override
                            public void onSuccess(Object o) {
                                downloadAndInstallApp(activity, apk);
                            }

                            @Override
                            public void error(Object o) {
                            }
                        });
                    });
                    return;
                } else {
                    message = "已是最新版本 " + appVersion;
                }
            } catch (Exception e) {
                message = "检查更新失败：" + e.getMessage();
            }
            final String text = message;
            if (alert) activity.runOnUiThread(() -> Toast.makeText(activity, text, Toast.LENGTH_LONG).show());
        }, "CheckAppUpdate").start();
    }

    /** Compares dotted version numbers part by part, e.g. "2.10" is newer than "2.9". */
    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\D+");
        String[] pb = b.split("\\D+");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            long x = i < pa.length ? parseLongOrZero(pa[i]) : 0;
            long y = i < pb.length ? parseLongOrZero(pb[i]) : 0;
            if (x != y) return x > y ? 1 : -1;
        }
        return 0;
    }

    // ------------------------------------------------------------------ clock

    /**
     * Sets the SNTP clock from the time server of pref ntp_server (else the host of pref
     * next_ip), port pref ntp_port (123), in the background.
     */
    public static void syncNtpTime() {
        String server = prefString("ntp_server", "").trim();
        if (server.isEmpty()) server = backOfficeHost().replaceAll(":\\d+$", "");
        final String host = server;
        final int setPort = parseIntOrZero(prefString("ntp_port", String.valueOf(DEFAULT_NTP_PORT)));
        final int port = setPort > 0 ? setPort : DEFAULT_NTP_PORT;
        if (host.isEmpty()) return;
        new Thread(() -> {
            try {
                SntpClient.requestTime(host, port, 5000);
            } catch (IOException e) {
                uploadLog("101", "时钟同步失败：" + host + ":" + port + " " + e.getMessage());
            }
        }, "SntpSync").start();
    }
}
