/*
 * Base for the kitchen display screens: it loads the display and print switches from preferences,
 * then runs a 5-second timer whose ticks, on the main thread, refresh the header, publish desk
 * info, queue and flush cook and done prints, rebuild the dish list through the subclass's
 * updateDisplay, announce queued dishes by speech and dialog, and play sounds. Digits typed by a
 * barcode scanner gather in keyBuffer, and ENTER resolves them to a staff card or an active dish,
 * which is handed to the abstract hooks. The DishMgr singleton's counter links the steps: anything
 * that sets it above zero makes the next tick re-sort, rebuild and play a sound. Since finish and
 * onDestroy use dishMgr and prefs, they rely on onCreate having run first.
 */
package com.jaltavio.kds2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.KClient;
import com.jaltavio.rest.XjkData;
import com.jaltavio.util.KdsCenter;
import com.jaltavio.util.TtsManager;
import com.jaltavio.util.mqtt.KdsMqttClient;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechSynthesizer;

import app.support.ResultCallback;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.Sentry;

import es.dmoral.toasty.Toasty;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses supply the screen layout and the four hooks at the end; everything else here is
 * shared by every screen.
 */
public abstract class BaseActivity extends AppCompatActivity {
    public static final String TAG = BaseActivity.class.getSimpleName();
    public SharedPreferences prefs;
    public DishMgr dishMgr = null;
    /**
     * Decremented once per tick. It is set to 2 when a dialog opens, so with speech off the dialog
     * closes two ticks later, about 10 seconds.
     */
    public int countdown = 0;//声音和对话框显示时间

    public boolean autoRight = false;
    /**
     * These switches keep their field values only until onCreate replaces them with the stored
     * preferences.
     */
    public boolean receivPrint = false;  //接口接收打印
    public boolean doingPrint = false;
    public boolean donePrint = true;
    public boolean unionDone = false;
    /**
     * Refreshed on ticks 1, 9, 17 and so on, which is every 40 seconds.
     */
    public int delayedCount = 0;
    /**
     * Written whenever the header shows an error or auth text instead of the shop code.
     */
    public String lastStatus = "";
    /**
     * Holds the interval subscription, captured in onSubscribe, so that onDestroy can stop the
     * ticks.
     */
    public Disposable disposable = null;

    /**
     * Replaced in onCreate; a stored value that is not a number parses to 0.
     */
    public int redTimeout = 15;
    public int yellowTimeout = 15;

    /**
     * Digits build up across key-down events and are cleared after every ENTER, whether or not it
     * matched.
     */
    public String keyBuffer = "";  //用于识别条码枪的缓冲

    @Override
    public void finish() {
        // Saves the dish state, logs the close with the screen's class name and stops the follow
        // sync.
        super.finish();
        dishMgr.saveState();
        KdsCenter.uploadLog("101", "关闭:" + getLocalClassName());
        FollowSyncThread.getInstance().stopFollow();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The scanner behaves like a keyboard. Digit keys are swallowed and buffered, and ENTER
        // ends a code; TAB and DEL key-downs are consumed so they never reach the views.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_TAB) {
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_DEL) {
                return true;   //当前页面不需要删除键
            } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
                //条码枪
                if (DishMgr.staffList != null && keyBuffer.length() > 2) {
                    for (XjkData.Staff staff : DishMgr.staffList) {
                        if (staff.getCard().equals(keyBuffer)) {
                            onStaffScanned(staff);
                            keyBuffer = "";
                            return true;
                        }
                    }
                }
                long dishId;
                // With front code "SC", a 12-digit code drops its last digit: "123456789012"
                // becomes dish id 12345678901. Any other code keeps only its digits.
                if (KdsCenter.frontSn.equals("SC") && keyBuffer.length() == 12) {
                    dishId = KdsCenter.parseLongOrZero(keyBuffer.substring(0, 11));
                } else {
                    dishId = KdsCenter.parseLongOrZero(keyBuffer.replaceAll("[^0-9]", ""));
                }
                // Zero means the buffer was empty or did not parse, so ENTER pressed alone gives
                // the invalid-code warning.
                if (dishId > 0) {
                    Dish dish = dishMgr.findActiveById(dishId);
                    // The dish must be active and not done or invalid; otherwise the scan is
                    // reported as not found.
                    if (dish != null && !dish.isDoneOrInvalid()) {
                        onDishScanned(dish);
                    } else {
                        Toasty.warning(this, "没有找到条码：" + keyBuffer, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toasty.warning(this, "无效的条码：" + keyBuffer, Toast.LENGTH_SHORT).show();
                }
                keyBuffer = "";
                return true;
            } else if ((keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
                    || (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9)) {
                char keyChar = (char) event.getUnicodeChar();
                // A zero or non-digit character from getUnicodeChar is still consumed but is not
                // added to the buffer.
                if (keyChar != 0 && Character.isDigit(keyChar)) {
                    keyBuffer += keyChar;
                }
                return true;
            } else {
                return super.dispatchKeyEvent(event);
            }
        }
        // Key-up events for digits and ENTER are consumed as well, so views never get a release
        // without its press.
        int keyCode = event.getKeyCode();
        if ((keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9)
                || (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9)
                || keyCode == KeyEvent.KEYCODE_ENTER) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onDestroy() {
        // Disposing the timer stops further ticks touching this screen; the manager's level is
        // then kept under "SEQ" and the speech engine is stopped and released.
        super.onDestroy();
        if (disposable != null) {
            disposable.dispose();
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("SEQ", dishMgr.getLevel());
        editor.apply();
        dishMgr.saveState();
        if (speechSynthesizer != null) {
            speechSynthesizer.stopSpeaking();
            speechSynthesizer.destroy();
        }
    }

    public final void refreshHeader() {
        // The date and time are drawn on two lines, for example "2024-05-01" above "14:30".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd\nHH:mm");
        String dt = sdf.format(new Date(System.currentTimeMillis()));
        ((TextView) findViewById(R.id.time_text)).setText(dt);

        int color = Color.parseColor("#fff0231e");
        String status;
        // Green with the shop code only when the follow sync has no error and authCode is empty;
        // otherwise the two texts are joined and shown in yellow.
        if (FollowSyncThread.getInstance().errorMessage.isEmpty() && KdsCenter.authCode.isEmpty()) {
            status = "IP:" + KdsCenter.shopCode;
            color = Color.parseColor("#ff44b54b");
        } else {
            status = FollowSyncThread.getInstance().errorMessage + KdsCenter.authCode;
            lastStatus = status;
            color = Color.parseColor("#fffdd666");
        }
        // The status view is the header's bt_network, beside time_text in every work-screen layout.
        if (statusText == null) statusText = findViewById(R.id.bt_network);
        statusText.setText(status);
        statusText.setTextColor(color);
    }

    /**
     * Print screens return their result text in the "info" extra, which is sent to the remote log.
     */
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent i) {
        super.onActivityResult(requestCode, resultCode, i);
        if (i != null && resultCode == RESULT_OK) {
            String info = i.getStringExtra("info");
            KdsCenter.uploadLog("打印", info);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies when the window is created.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        autoRight = prefs.getBoolean("auto_right", false);
        receivPrint = prefs.getBoolean("receiv_print", false);     //接口接收打印
        doingPrint = prefs.getBoolean("doing_print", false);
        donePrint = prefs.getBoolean("done_print", false);
        unionDone = prefs.getBoolean("union_done", false);

        redTimeout = KdsCenter.parseIntOrZero(prefs.getString("timeout_red", "15"));
        yellowTimeout = KdsCenter.parseIntOrZero(prefs.getString("timeout_yellow", "10"));
        // The number of times a message is spoken; 0 turns speech off, and the dialog then closes
        // by countdown.
        voiceOutCount = KdsCenter.parseIntOrZero(Objects.requireNonNull(prefs.getString("voice_out_count", "3")));
        // Full logging is on only when the stored level is exactly "full".
        fullLog = (prefs.getString("log_level", "").equals("full"));
        // These flags are static on DishMgr, so the last screen created sets them for every
        // screen.
        DishMgr.filterPaid = prefs.getBoolean("pass_print", false);
        DishMgr.hideTakeout = prefs.getBoolean("hide_takeout", false);
        DishMgr.debugEnabled = prefs.getBoolean("test_parse_mt2", false);
        DishMgr.autoPrint3 = prefs.getBoolean("hide_over_dish", false);

        // Speech engine start-up failures are reported through initListener as a toast.
        speechSynthesizer = SpeechSynthesizer.createSynthesizer(this, initListener);
        dishMgr = DishMgr.getInstance();

        // Read once here, so a changed category string reaches the desk broadcast only after the
        // screen is created again.
        final String cateStr = prefs.getString("cate_str", "");
        //定时器5秒执行，刷新时间
        Observable<Long> observable = Observable.interval(0, 5, TimeUnit.SECONDS);
        // The work is scheduled on the io scheduler and then moved to the main thread, so that
        // onNext can update views and show dialogs.
        observable.subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .filter(new Predicate<Long>() {
                    @Override
                    public boolean test(Long aLong) throws Exception {
                        return true;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable = d;
                    }

                    @Override
                    public void onNext(Long aLong) {
                        // Tick number modulo 2 equal to 1 refreshes the header every 10 seconds
                        // (ticks 1, 3, 5). Modulo 4 sends the desk list every 20 seconds (ticks 1,
                        // 5, 9). Modulo 20 reloads calling notices every 100 seconds (ticks 1,
                        // 21).
                        if (aLong % 2 == 1) {
                            refreshHeader();
                        }
                        if (aLong % 4 == 1) {
                            //发布桌台信息
                            KdsMqttClient.getInstance().publish("", ":desklist:" + KdsCenter.deviceName.trim() + "," + cateStr);
                        }
                        if (aLong % 20 == 1) {
                            dishMgr.loadCallingNotify();
                        }
                        // Interface printing or paid filtering queues every unprinted dish.
                        // Otherwise dishes are queued only when doing-print and the manager's auto
                        // print are both on; the flush below then sends whatever was queued.
                        if (receivPrint || DishMgr.filterPaid) {
                            for (Dish dish : dishMgr.getUnprintedDishes()) {
                                KdsUtils.queueDishPrint(BaseActivity.this, KdsUtils.PRINT_COOK, dish);
                            }
                        } else {
                            if (doingPrint && dishMgr.isAutoPrint()) {
                                for (Dish dish : dishMgr.getPendingPrintDishes()) {
                                    KdsUtils.queueDishPrint(BaseActivity.this, KdsUtils.PRINT_COOK, dish);
                                }
                            }
                        }
                        KdsUtils.flushPendingPrint(BaseActivity.this, KdsUtils.PRINT_COOK);
                        // Refund dishes whose fs is 9 are printed as done, finished and uploaded:
                        // under auto-print-all every such dish, and under auto-print-done only
                        // those whose bz contains "已出". Independently, printCookAlso reprints a
                        // cook ticket for any dish whose bz contains "已出".
                        if (dishMgr.isAutoPrintAll() || dishMgr.isAutoPrintDone()) {
                            boolean refreshFlag = false;
                            for (Dish dish : dishMgr.getRefundDishes()) {
                                if (dish.getFs() == 9 && dishMgr.isAutoPrintAll()) {
                                    KdsUtils.queueDishPrint(BaseActivity.this, KdsUtils.PRINT_DONE, dish);
                                    dishMgr.finishDish(dish);
                                    KdsCenter.uploadDish(dish);
                                    refreshFlag = true;
                                } else if (dish.getFs() == 9 && dishMgr.isAutoPrintDone() && dish.getBz().contains("已出")) {
                                    KdsUtils.queueDishPrint(BaseActivity.this, KdsUtils.PRINT_DONE, dish);
                                    dishMgr.finishDish(dish);
                                    KdsCenter.uploadDish(dish);
                                    refreshFlag = true;
                                }
                                if (KdsUtils.printCookAlso && (dish.getBz().contains("已出"))) {
                                    KdsUtils.printDishTicket(BaseActivity.this, KdsUtils.PRINT_COOK, dish);
                                }
                            }
                            // Bumping counter forces the re-sort, rebuild and sound further down in
                            // this tick.
                            if (refreshFlag) {
                                dishMgr.counter++;
                                dishMgr.rebuildDoneView();
                            }
                        }
                        // Flushed on every tick, so done tickets queued elsewhere go out within 5
                        // seconds.
                        KdsUtils.flushPendingPrint(BaseActivity.this, KdsUtils.PRINT_DONE);

                        // counter must still hold its value here. It is reset to 0 only after the
                        // sound below plays, so the rebuild and the sound both see the same count.
                        if (dishMgr.counter > 0) {
                            // A failed rebuild is reported to Sentry and the tick goes on to the
                            // notification and sound steps.
                            try {
                                dishMgr.getSortedDishes();
                                dishMgr.buildDisplayList();
                                updateDisplay(true);
                            } catch (Exception ex) {
                                Sentry.captureException(ex);
                            }
                        } else {
                            // With no new changes, the manager's dirty flag decides whether the
                            // subclass redraws.
                            updateDisplay(dishMgr.isDirty());
                        }
                        countdown--;
                        boolean flag = prefs.getBoolean("msgdlg", true);
                        boolean doSpeack = prefs.getBoolean("speak", true);
                        // The countdown closes the dialog only when speech is off or the voice
                        // count is 0; when speech plays, the speech callbacks close it.
                        if ((!doSpeack || voiceOutCount == 0) && flag && countdown <= 0) {
                            speaking = false;
                            if (dialog != null && !stateSaved) {
                                dialog.dismiss();
                                dialog = null;
                            }
                        }
                        String msg = "";
                        // The queue is drained until one dish produces a non-empty message, and
                        // not at all while speech is playing. A dish that addActiveDish rejects
                        // leaves msg empty, so the next one is polled. A message equal to
                        // lastSpoken still ends the loop, so that dish is dropped without being
                        // announced.
                        while (!speaking && msg != null && msg.equals("")) {
                            Dish d = KdsUtils.notifyQueue.poll();
                            if (d == null) {
                                // An empty queue clears lastSpoken, so the same text can be
                                // announced again later.
                                lastSpoken = "";
                                break;
                            }
                            if (KdsUtils.addActiveDish(d)) {
                                msg = KdsUtils.buildDishPage(d);
                            }
                            if (msg != null && !msg.equals("") && !msg.equals(lastSpoken)) {
                                // speaking is set before the asynchronous call. Both callbacks
                                // clear it and close the dialog on the UI thread, which frees the
                                // next tick to poll again.
                                if (voiceOutCount > 0 && doSpeack) {
                                    speaking = true;
                                    TtsManager.getInstance().speak(msg, "2", voiceOutCount, new ResultCallback() {
                                        @Override
                                        public void onSuccess(Object data) {
                                            speaking = false;
                                            runOnUiThread(() -> dismissDialog());
                                        }

                                        private void dismissDialog() {
                                            if (!stateSaved) {
                                                if (dialog != null) {
                                                    dialog.dismiss();
                                                    dialog = null;
                                                }
                                            }
                                        }

                                        @Override
                                        public void error(Object data) {
                                            speaking = false;
                                            runOnUiThread(() -> dismissDialog());
                                        }
                                    });
                                }
                                lastSpoken = msg;
                                // After onSaveInstanceState, showing a DialogFragment would throw
                                // IllegalStateException, so a toast is used instead; it is also
                                // used when dialogs are turned off.
                                if (!stateSaved && flag) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                        dialog = null;
                                    }
                                    dialog = new DishRFDialog();
                                    dialog.setup(d, 0, null);
                                    dialog.show(getSupportFragmentManager(), "DishDialogFragment");
                                    // Two ticks give about 10 seconds before the countdown can
                                    // close the dialog.
                                    countdown = 2;
                                } else {
                                    Toasty.warning(BaseActivity.this, "[" + d.getDesk() + "]  " + msg, 1, true).show();
                                }
                            }
                        }

                        // The sound is skipped while speech is playing so the two do not overlap.
                        // If playSound throws, counter is not reset, so the next tick rebuilds and
                        // tries the sound again.
                        if (dishMgr.counter > 0) {
                            try {
                                if (!(speaking)) {
                                    KdsCenter.playSound(dishMgr.counter, KdsCenter.sndState);
                                }
                                dishMgr.counter = 0;
                            } catch (Exception ex) {
                                Sentry.captureException(ex);
                            }
                        } else {
                            // With no changes, any ringtone still playing is stopped, on every
                            // such tick.
                            KdsCenter.stopRingtone();
                        }
                        if (aLong % 8 == 1) {
                            delayedCount = dishMgr.checkDelayedDishes();
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        // Once onError arrives the interval has ended, and no further ticks run
                        // for this screen.
                        SentryLogcatAdapter.e(TAG, "Interval : Error:" + t.getMessage());
                    }

                    @Override
                    public void onComplete() {
                        SentryLogcatAdapter.e(TAG, "Interval : onComplete！");
                    }
                });
        // A client goes into sendClients at most once if any of its three send flags is set; the
        // follow flag is checked on its own, so a client can be in both lists.
        List<KClient> allClients = KdsCenter.getClients();
        if (allClients != null) {
            for (KClient client : allClients) {
                if (client.isSelect_send()) {
                    sendClients.add(client);
                } else if (client.isAll_send()) {
                    sendClients.add(client);
                } else if (client.isAll_forward()) {
                    sendClients.add(client);
                }
                if (client.isAll_follow()) {
                    followClients.add(client);
                }
            }
        }
        KdsCenter.uploadLog("100", "启动:" + getLocalClassName() + ", " + dishMgr.getMode());
        // The follow thread reports a change count as an Integer. It is posted to the UI thread
        // and replaces counter, so the display redraws at once and the next tick rebuilds and
        // plays the sound.
        FollowSyncThread.getInstance().startFollow(dishMgr, new ResultCallback() {
            @Override
            public void onSuccess(Object data) {
                final int changes = (Integer) data;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dishMgr.counter = changes;
                        updateDisplay(true);
                    }
                });
            }

            @Override
            public void error(Object data) {
            }
        });
    }

    /**
     * The last announced text, compared so that the same message is not announced twice in a row.
     */
    public String lastSpoken = "";
    public String lastNotice = "";
    /**
     * Written by the speech callbacks and read by the timer tick.
     */
    public boolean speaking = false;
    /**
     * True from onSaveInstanceState until a restore or regained window focus, and while true no
     * dialog is shown or dismissed.
     */
    public boolean stateSaved = false;
    /**
     * Replaced in onCreate from the "voice_out_count" preference, which defaults to "3".
     */
    public int voiceOutCount = 2;


    @Override
    public void onPause() {
        super.onPause();
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {  //对应 onSaveInstanceState 方法和参数
        super.onRestoreInstanceState(savedInstanceState);
        // The state is active again, so dialogs may be used.
        stateSaved = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The system bars are hidden again on every resume, and the manager is fetched again if it
        // is not set.
        KdsCenter.hideSystemUi(this);
        if (dishMgr == null) {
            dishMgr = DishMgr.getInstance();
        }
    }

    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        stateSaved = true;
    }

    //全屏显示
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Sticky immersive mode keeps the bars hidden after a swipe; regaining focus also
            // marks the state as usable for dialogs again.
            int hideNav = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(hideNav);
            stateSaved = false;
        }
    }

    /**
     * Holds the current notification dialog, if any; each new message closes it before opening
     * another.
     */
    public DishRFDialog dialog = null;

    public String engineType = "cloud";

    // 在线合成发音人选择
    public String voiceName = "xiaoyan";

    // 合成通道
    public SpeechSynthesizer speechSynthesizer;

    // 缓冲进度
    public int mPercentForBuffering = 0;

    // 播放进度
    public int mPercentForPlaying = 0;

    public Vector<byte[]> audioChunks = new Vector<byte[]>();

    /**
     * Filled in onCreate from the configured clients according to their send and follow flags.
     */
    public ArrayList<KClient> sendClients = new ArrayList<>();
    public ArrayList<KClient> followClients = new ArrayList<>();

    public boolean fullLog = false;
    public boolean initialized = false;

    /**
     * Looked up once in refreshHeader and reused on later ticks.
     */
    public TextView statusText = null;

    public View headerView = null;
    public View rootView = null;

    /**
     * doFlip is true when the list was rebuilt or changes were reported, and otherwise it follows
     * the manager's dirty flag.
     */
    public abstract void updateDisplay(boolean doFlip);

    /**
     * Called only for an active dish that is neither done nor invalid.
     */
    public abstract void onDishScanned(Dish dish);

    public abstract void onDishChanged(Dish dish);

    /**
     * Called when the scanned digits exactly equal a staff card string.
     */
    public abstract void onStaffScanned(XjkData.Staff staff);

    /**
     * A non-zero init code shows a toast with the code; a zero code shows nothing.
     */
    public final InitListener initListener = new InitListener() {
        @Override
        public void onInit(int code) {
            if (code != 0) {
                // 初始化失败
                showToast("初始化失败,错误码：" + code + ",请点击网址https://www.xfyun.cn/document/error-code查询解决方案");
            }
        }
    };

    /**
     * Short toast used for speech engine start-up errors.
     */
    public final void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
