/*
 * Runs the start screen of a dish display app. onCreate loads preferences into static KdsCenter
 * and DishMgr settings, wires the buttons, and starts a 10-second main-thread timer that refreshes
 * the clock, network and status, and retries device authorization. It also starts the TCP and CA
 * listeners, which feed received dishes and JSON commands into the shared DishMgr. onResume
 * reloads settings, fetches remote config on a background thread, reauthorizes, and refreshes
 * print templates. The client button opens one of many display screens, chosen by brand, reply
 * mode and kdsNumber. Exit needs two presses within 2 seconds.
 */
package com.jaltavio.kds2;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.support.ProgressTask;
import app.support.ResultCallback;

import bst.BSTClient;
import bst.DishListener;
import bst.TcpReader;
import bst.func;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.util.KdsCenter;
import com.jaltavio.util.KdsRestClient;
import com.jaltavio.util.NetworkUtil;
import com.jaltavio.util.PostgresDatabase;
import com.jaltavio.util.RestClient;
import com.jaltavio.util.TtsManager;
import com.jaltavio.util.mqtt.KdsMqttClient;
import com.google.gson.Gson;

import es.dmoral.toasty.Toasty;

import com.jaltavio.util.ntp.SntpClient;

import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.UndeliverableException;
import io.sentry.Sentry;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import pub.devrel.easypermissions.EasyPermissions;

import io.reactivex.Observer;
import io.reactivex.Observable;

public class MainActivity extends AppCompatActivity {

   public static final int PERMISSION_REQUEST_CODE = 1010;
   public final String TAG = MainActivity.class.getSimpleName();
   public SharedPreferences prefs;
   public Button settingsButton;
   public Button clientButton;
   public TextView sampleText;
   /**
    * Holds the 10-second timer subscription from onCreate. It stays null when the CONTROL brand
    * returns early, which is why onDestroy checks for null.
    */
   public Disposable disposable = null;

   /**
    * Static, so the auto-start choice and the one-time auto click in checkClockAndOpen outlive a
    * recreated activity in the same process.
    */
   public static boolean autoStart = false;
   /**
    * Set once the client button has been clicked automatically. It is never cleared here, so
    * auto-open happens at most once per process.
    */
   public static boolean autoClickDone = false;
   public static boolean spareFlag = false;
   public boolean noWifi = false;
   public WifiManager wifiManager;
   /**
    * Counts consecutive empty replies from the native auth calls. The timer calls authenticate
    * while it is below 4, authorize from 4 to 9, and neither from 10 on. Any non-empty reply
    * resets it to 0.
    */
   public int retryCount = 0;
   /**
    * Counts error logs that mention parsing. Once it passes 26, the port listener stops uploading
    * errors and turns both log flags off.
    */
   public int parseCount = 0;
   public boolean useProxy = false;
   /**
    * Display mode, read from the reply preference, or from tairyo for that brand. The client
    * button maps it to a screen.
    */
   public String replyMode;
   public String deviceName;
   /**
    * Text result of the last auth call. Only "OK" lets the client button open the mode screens of
    * non-special brands, and the empty default counts as not authorized.
    */
   public String authResult = "";
   /**
    * Rebuilt by refreshStatus and shown in version_text. If it contains "错误" (error),
    * checkClockAndOpen does not auto-open.
    */
   public String statusText = "";
   /**
    * Marks the first press of the two-press exit in requestExit. A delayed task clears it 2
    * seconds later.
    */
   public boolean exiting = false;

   public final DishMgr dishMgr = DishMgr.getInstance();
   /**
    * Set from log_level in onResume. verboseLog uploads raw non-JSON port data, and fullLog
    * uploads JSON payloads.
    */
   public boolean verboseLog = false;
   public boolean fullLog = false;

   static {
      // Loads the native library once, when the class is initialized, before onCreate runs.
      System.loadLibrary("whbstLib");
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // Forwarding lets EasyPermissions call the @AfterPermissionGranted method once every
      // requested permission is granted.
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);

      // Forward results to EasyPermissions
      EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
   }

   @pub.devrel.easypermissions.AfterPermissionGranted(PERMISSION_REQUEST_CODE)
   private void methodRequiresPermission() {
         String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                 Manifest.permission.READ_PHONE_STATE,
                 Manifest.permission.RECEIVE_BOOT_COMPLETED};
         // On Android 13 (TIRAMISU) and later, slot 0 asks for READ_MEDIA_IMAGES instead of the
         // write-storage permission.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms[0] = Manifest.permission.READ_MEDIA_IMAGES;
         }
         // If all three are already held, nothing happens. Otherwise the system dialog is shown
         // with a note that the app needs device permissions to continue.
         if (EasyPermissions.hasPermissions(this, perms)) {
            // already granted
         } else {
            EasyPermissions.requestPermissions(this, "程序需要设备权限才能继续运行.\n", PERMISSION_REQUEST_CODE,
                    perms);
         }
   }


   @SuppressWarnings("deprecation")
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setTheme(R.style.AppTheme_NoActionBar);
      setContentView(R.layout.activity_main);

      // Uses the application context, so the WifiManager is not tied to this activity instance.
      wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
      try {
         // The brand comes from the XJK_CUSTOM manifest meta-data and is read before any
         // preference, because it decides which preference key holds the mode and which screens
         // the buttons open.
         ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
         KdsCenter.brand = appInfo.metaData.getString("XJK_CUSTOM");

      } catch (PackageManager.NameNotFoundException e) {
         Sentry.captureException(e);
      }
      String custom = KdsCenter.brand;

      prefs = PreferenceManager.getDefaultSharedPreferences(this);
      // TAIRYO devices keep their mode under tairyo with default desk. Every other brand uses
      // reply with default all.
      if (KdsCenter.brand.equals("TAIRYO")) { //如果对应品牌名称就默认带出不同的登陆选项
         replyMode = prefs.getString("tairyo", "desk");
      } else {
         replyMode = prefs.getString("reply", "all");
      }
      // Preference values cached on fields. onResume reads most of them again, so changes made in
      // SettingsActivity take effect on return.
      deviceName = prefs.getString("device_name", "");
      noWifi = prefs.getBoolean("no_wifi", false);
      autoStart = prefs.getBoolean("auto_start", false);
      useProxy = prefs.getBoolean("useproxy", false);
      String proxyIp = prefs.getString("next_ip", "");
      KdsCenter.account = prefs.getString("account", "").trim();
      KdsCenter.frontSn = prefs.getString("AUTH_FRONT_TYPE", "").trim();
      if (useProxy && proxyIp != null && !proxyIp.trim().equals("")) {
      }

      // A non-empty log_url replaces the REST base address. The config fetched in onResume may
      // overwrite it again.
      String logUrl = prefs.getString("log_url", ""); //动态后台地址更新
      if (!logUrl.equals("")) {
         RestClient.baseUrl = logUrl;
      }
      // When no preference is stored, both audio addresses keep their current KdsCenter values.
      KdsCenter.ttsCacheUrl = prefs.getString("pcm_upload", KdsCenter.ttsCacheUrl);
      KdsCenter.pcmUrl = prefs.getString("pcm_download", KdsCenter.pcmUrl);

      // Sets a global toast style: text size 24, with queued toasts.
      Toasty.Config config = Toasty.Config.getInstance()
              .setTextSize(24);
      config.allowQueue(true).apply();

      sampleText = (TextView) findViewById(R.id.sample_text);
      sampleText.setVisibility(View.GONE);

      settingsButton = (Button) findViewById(R.id.bt_setup);
      settingsButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // With setting_need_passwd set, settings open only after a masked password dialog;
            // otherwise they open at once.
            if (getPrefs(MainActivity.this).getBoolean("setting_need_passwd", false)) {
               InputDialog inputDialog = new InputDialog(MainActivity.this,
                       " 输入设置密码！", "", new ResultCallback() {
                  @Override
                  public void onSuccess(Object o) {
                     String result = (String) o;
                     // The expected text is the last four characters of appVersion followed by
                     // today's two-digit day of month. For example, a version ending in 1024 on
                     // the 7th expects 102407. A wrong entry just closes the dialog.
                     if(result.equals(KdsCenter.appVersion.substring(KdsCenter.appVersion.length() - 4) +
                              new SimpleDateFormat("dd").format(new Date()))) {
                        Toast.makeText(MainActivity.this, "正在打开设置...", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                        startActivity(intent);
                     }
                  }
                  @Override
                  public void error(Object o) {
                  }
               });
               inputDialog.masked = true;
               inputDialog.show();
               return;
            }
            Toast.makeText(MainActivity.this, "正在打开设置...", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
            startActivity(intent);
         }
      });

      clientButton = (Button) findViewById(R.id.bt_client);
      clientButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {

            String brand = KdsCenter.brand;
            // SCREEN and CONTROL open their fixed screens without checking the auth result.
            if (KdsCenter.brand.equals("SCREEN")) {
               Intent intent = new Intent(MainActivity.this, ScreenMainActivity.class);
               startActivity(intent);
               return;
            }else if (KdsCenter.brand.equals("CONTROL")) {
               Intent intent = new Intent(MainActivity.this, KdsControlActivity.class);
               startActivity(intent);
               return;
            } else if (KdsCenter.brand.equals("TAIRYO")) {
               replyMode = prefs.getString("tairyo", "desk");
               if (replyMode == null) replyMode = "desk";
               if (replyMode.equals("desk")) {
                  Intent intent = new Intent(MainActivity.this, KdsJDDeskFoodsActivity.class);
                  startActivity(intent);
               } else if (replyMode.equals("pre") || replyMode.equals("food")) {
                  Intent intent = new Intent(MainActivity.this, KdsJDDeskFoodsActivity.class);
                  startActivity(intent);
               } else if (replyMode.equals("all")) {
                  Intent intent = new Intent(MainActivity.this, KdsJDDeskFoodsActivity.class);
                  startActivity(intent);
               } else { // stock
                  Intent intent = new Intent(MainActivity.this, KdsJDDeskFoodsActivity.class);
                  startActivity(intent);
               }
               return;
            } else if (!authResult.equals("OK")) {
               if (NetworkUtil.isConnected(MainActivity.this))
                  Toasty.warning(MainActivity.this, "请先授权此设备").show();
               else
                  Toasty.warning(MainActivity.this, "请先连接网络").show();
               return;
            }
            // Mode-to-screen table. custom opens the foods screen only on kdsNumber 2601 and
            // otherwise falls through to the number checks at the end. list and tv share a screen.
            // An unknown mode opens the main screen for 2600 or 2602, the foods screen for 2601,
            // or else warns to set a valid account.
            if (replyMode.equals("custom") && KdsCenter.kdsNumber.equals("2601")) {
               Intent intent = new Intent(MainActivity.this, KdsFoodsActivity.class);
               startActivity(intent);
            } else if (replyMode.equals("bill")) {
               Intent intent = new Intent(MainActivity.this, KdsBillActivity.class);
               startActivity(intent);
            } else if (replyMode.equals("sj")) {
               Intent intent = new Intent(MainActivity.this, KdsDumplingsActivity.class);
               startActivity(intent);
            } else if (replyMode.equals("food")) {
               Intent intent = new Intent(MainActivity.this, KdsMergeActivity.class);
               startActivity(intent);
            } else if (replyMode.equals("list")) {
               Intent intent = new Intent(MainActivity.this, KdsDishTvActivity.class);
               startActivity(intent);
            } else if (replyMode.equals("coop")) {
               Intent intent = new Intent(MainActivity.this, KdsCooperationActivity.class);
               startActivity(intent);
            } else if (replyMode.equals("tv")) {
               Intent intent = new Intent(MainActivity.this, KdsDishTvActivity.class);
               startActivity(intent);
            } else if (replyMode.equals("stock")) {
               Intent intent = new Intent(MainActivity.this, KdsShelfLifeActivity.class);
               startActivity(intent);
            } else if (replyMode.equals("show")) {
               Intent intent = new Intent(MainActivity.this, ScreenMainActivity.class);
               startActivity(intent);
            } else if (replyMode.equals("desk")) {
               Intent intent = new Intent(MainActivity.this, KdsBillTvActivity.class);
               startActivity(intent);
            } else if (replyMode.equals("desks")) {
               Intent intent = new Intent(MainActivity.this, KdsDesksActivity.class);
               startActivity(intent);
            } else if (replyMode.equals("stocktv")) {
               Intent intent = new Intent(MainActivity.this, KdsStockTvActivity.class);
               startActivity(intent);
            } else if (KdsCenter.kdsNumber.equals("2600") || KdsCenter.kdsNumber.equals("2602")) {
               Intent intent = new Intent(MainActivity.this, KdsMainActivity.class);
               startActivity(intent);
            } else if (KdsCenter.kdsNumber.equals("2601")) {
               Intent intent = new Intent(MainActivity.this, KdsFoodsActivity.class);
               startActivity(intent);
            } else {
               Toasty.warning(MainActivity.this, "请先设置有效账号").show();
            }

         }
      });

      findViewById(R.id.bt_server).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // Opens the echo server screen with no authorization check.
            Intent intent = new Intent(MainActivity.this, EchoServerActivity.class);
            startActivity(intent);
         }
      });

      findViewById(R.id.button_network).setOnLongClickListener(new View.OnLongClickListener() {
         @Override
         public boolean onLongClick(View v) {
            // Tries the Ethernet settings action first. If it cannot be started, the wireless
            // settings page is opened instead, and a second failure is only reported to Sentry.
            try {
               Intent intent = new Intent("android.settings.ETHERNET_SETTINGS");
               intent.putExtra("extra_prefs_show_button_bar", true);
               startActivity(intent);
            } catch (Exception e) {
               try {
                  Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                  intent.putExtra("extra_prefs_show_button_bar", true);
                  startActivity(intent);
               } catch (Exception e1) {
                  Sentry.captureException(e1);
               }
            }
            return true;
         }
      });
      findViewById(R.id.button_network).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Both reachability checks run on a new thread. The result toast is posted back to the
            // main thread with runOnUiThread.
            new Thread() {
               @Override
               public void run() {
                  String message = "";
                  boolean internet = NetworkUtil.isInternetReachable();

                  if (internet) {
                     message = "互联网连接正常";
                  } else {
                     message = "互联网异常！";
                  }
                  boolean server = NetworkUtil.isServerReachable();
                  if (server) {
                     message += "\n服务连接正常";
                  } else {
                     message += "\n后台服务异常！";
                  }
                  final String finalMessage = message;
                  runOnUiThread(new Runnable() {
                     @Override
                     public void run() {
                        // If either check fails, the message contains "异常" (abnormal), which
                        // selects the error toast style.
                        if (finalMessage.contains("异常"))
                           Toasty.error(MainActivity.this, finalMessage, Toast.LENGTH_SHORT).show();
                        else
                           Toasty.success(MainActivity.this, finalMessage, Toast.LENGTH_SHORT).show();

                     }
                  });
               }
            }.start();

         }
      });

      findViewById(R.id.button_server).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            Intent intent = new Intent(MainActivity.this, KdsClientActivity.class);
            startActivity(intent);
         }
      });

      findViewById(R.id.button_history).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            Intent intent = new Intent(MainActivity.this, KdsHistoryActivity.class);
            startActivity(intent);
         }
      });

      findViewById(R.id.button_printer).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Clears the last printed dish, sends a test page, plays sound 2, then launches
            // another installed package by name, but only if it exists.
            KdsUtils.lastPrintedDish = null;
            KdsCenter.printViaIntent(MainActivity.this, "打印机测试\n\n\n", 0);
            KdsCenter.playSound(2,0 );
            Intent appIntent = getPackageManager().getLaunchIntentForPackage("com.bstext.lklpos");
            if (appIntent != null) startActivity(appIntent);
         }
      });
      findViewById(R.id.button_printer).setOnLongClickListener(new View.OnLongClickListener() {
         @Override
         public boolean onLongClick(View v) {
            // Long press opens the system sound settings.
            Intent intent = new Intent(Settings.ACTION_SOUND_SETTINGS);
            startActivity(intent);
            return true;
         }
      });
      findViewById(R.id.date_text).setOnLongClickListener(new View.OnLongClickListener() {
         @Override
         public boolean onLongClick(View v) {
            // Long press on the date is consumed and does nothing.
            return true;

         }
      });

      findViewById(R.id.time_text).setOnLongClickListener(new View.OnLongClickListener() {
         @Override
         public boolean onLongClick(View v) {
            Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
            startActivity(intent);

            return true;
         }
      });

      findViewById(R.id.time_text).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Speaks the current month, day, hour and minute through the TTS manager.
            String date = new SimpleDateFormat("MM月dd日  HH时mm分").format(new Date(System.currentTimeMillis()));
            TtsManager.getInstance().speak("现在时间" + date, "1", 1, null);
         }
      });

      findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            requestExit();
         }
      });
      findViewById(R.id.bt_close).setOnLongClickListener(new View.OnLongClickListener() {
         @Override
         public boolean onLongClick(View v) {
            Intent intent;
            // Long press asks the system to shut down with confirmation. Any failure to start that
            // intent is ignored.
            try {
               intent = new Intent("android.intent.action.ACTION_REQUEST_SHUTDOWN");
               intent.putExtra("android.intent.extra.KEY_CONFIRM", true);
               startActivity(intent);
            } catch (Exception e) {
            }
            return true;
         }
      });
      // The prestock button is shown and wired only for TAIRYO.
      if (KdsCenter.brand.equals("TAIRYO")) {
         findViewById(R.id.bt_prestock).setVisibility(View.VISIBLE);
         findViewById(R.id.bt_prestock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               Intent intent = new Intent(MainActivity.this, KdsJDPreStockActivity.class);
               startActivity(intent);
            }
         });
      } else {
         findViewById(R.id.bt_prestock).setVisibility(View.GONE);
      }
      KdsCenter.initAppInfo(this);

      methodRequiresPermission();

      KdsUtils.loadXjkCaches();

      // CONTROL opens its screen and finishes here, before the timer, listeners, NTP sync and
      // printer receiver are set up. onDestroy skips exitApp for this brand.
      if (KdsCenter.brand.equals("CONTROL")) {
         Intent intent = new Intent(MainActivity.this, KdsControlActivity.class);
         startActivity(intent);
         finish();
         return;
      }

      // Emits at once and then every 10 seconds, and each tick is handled on the main thread.
      // param is the tick index 0, 1, 2, …, so param > 1 means about 20 seconds after start.
      Observable.interval(0, 10, TimeUnit.SECONDS).subscribeOn(io.reactivex.schedulers.Schedulers.io())
              .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
              .subscribe(new Observer<Long>() {
                 @Override
                 public void onSubscribe(Disposable d) {
                    // Keeps the subscription so onDestroy can dispose of it.
                    setDisposable(MainActivity.this, d);
                 }

                 @Override
                 public void onNext(Long param) {
                    SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.CHINA);
                    SimpleDateFormat formatDate = new SimpleDateFormat("MM月dd日", Locale.CHINA);
                    long curMillis = System.currentTimeMillis();
                    Date curTime = new Date(curMillis);
                    String curDate = format.format(curTime);
                    ((TextView) findViewById(R.id.time_text)).setText(curDate);

                    // Argument 1 selects the Chinese weekday name, placed above the month and day.
                    curDate = getWeekdayName(1) + "\n" + formatDate.format(curTime);
                    ((TextView) findViewById(R.id.date_text)).setText(curDate);

                    // shopCode is refreshed from the current IP on every tick and shown on the
                    // network button.
                    KdsCenter.shopCode = NetworkUtil.getIpAddress(MainActivity.this);
                    ((Button) findViewById(R.id.button_network)).setText(KdsCenter.shopCode);
                    // authCode is reset on every tick, and each failing check then sets its own
                    // label. An empty value at the end colors the status green; anything else
                    // colors it red.
                    KdsCenter.authCode = "";
                    // With no_wifi set, Wi-Fi is switched off again on every tick it is found
                    // enabled.
                    if (noWifi && getWifiManager(MainActivity.this).isWifiEnabled()) {
                       getWifiManager(MainActivity.this).setWifiEnabled(false);
                    }
                    // The no-network warning starts at tick 2, so the first 20 seconds of startup
                    // stay quiet.
                    if (KdsCenter.shopCode == null || KdsCenter.shopCode.trim().equals("")
                            || !NetworkUtil.isConnected(MainActivity.this)) {
                       if (param > 1) {
                          KdsCenter.authCode = "没有网络";
                          Toasty.error(MainActivity.this, "请先连接网络", Toast.LENGTH_SHORT).show();
                       }
                    } else {
                       // Authorization runs only while the device name or IP differs from what the
                       // last successful authenticate stored. It runs on every tick while
                       // expireDays is zero or more. Otherwise it runs only on ticks 1, 31, 61, …,
                       // which is every 5 minutes.
                       if (KdsCenter.hasDeviceSerial() && NetworkUtil.isConnected(MainActivity.this)) {
                          if (!deviceName.equals(KdsCenter.deviceName) || !KdsCenter.shopCode.equals(KdsCenter.localIp)) {
                             if (KdsCenter.expireDays >= 0 || param % 30 == 1) {
                                deviceName = getPrefs(MainActivity.this).getString("device_name", "");
                                // Authenticate for retry counts 0 to 3, registration through
                                // authorize for 4 to 9, and no call at 10 or above.
                                if(getRetryCount(MainActivity.this) < 4) {
                                   callAuthenticate(MainActivity.this);
                                } else if(getRetryCount(MainActivity.this) < 10){
                                   callAuthorize(MainActivity.this);
                                }
                             }
                          }
                       }
                    }
                    // From tick 3 on, one update check runs at a time. The flag is set before the
                    // check starts, so later ticks skip it while it is pending. With auto_update
                    // off, no check is made.
                    if(!isUpdateChecking() && param > 2 && NetworkUtil.isConnected(MainActivity.this) &&
                            getPrefs(MainActivity.this).getBoolean("auto_update", true)){
                       boolean isScreen = KdsCenter.brand.equals("SCREEN");
                       setUpdateChecking(true); //before task
                       KdsCenter.checkAppUpdate(MainActivity.this, "", isScreen, false);
                    }
                    try {
                       // Integer division truncates toward zero, so a drift of 10 minutes 59
                       // seconds still counts as 10 and keeps the button enabled. At 11 minutes or
                       // more the button is disabled with a time-error label.
                       if (SntpClient.isInitialized()) {
                          Date date = SntpClient.now();
                          Date today = new Date();
                          long diffMinutes = (today.getTime() - date.getTime()) / 60000;
                          if (diffMinutes > 10 || diffMinutes < -10) {
                             getClientButton(MainActivity.this).setEnabled(false);
                             getClientButton(MainActivity.this).setText("设备时间错误");
                             KdsCenter.authCode = "时钟错误";
                          } else {
                             getClientButton(MainActivity.this).setEnabled(true);
                             getClientButton(MainActivity.this).setText("开始接单");
                          }
                       }
                    } catch (Exception e) {
                       Sentry.captureException(e);
                    }

                    // Rebuilds statusText before it is shown, so expiry, time zone and drift
                    // messages follow the current state.
                    MainActivity.callRefreshStatus(MainActivity.this);

                    ((TextView) findViewById(R.id.version_text)).setText(statusText);

                    if (KdsCenter.authCode.equals("")) {
                       ((TextView) findViewById(R.id.version_text)).
                               setTextColor(getResources().getColor(R.color.green));
                    } else {
                       ((TextView) findViewById(R.id.version_text)).
                               setTextColor(getResources().getColor(R.color.red));
                    }

                    // Shows the size of getRefundDishes as the badge count, and hides the badge
                    // when it is empty.
                    if(getDishMgr(MainActivity.this).getRefundDishes().size() > 0) {
                       findViewById(R.id.tv_main_text_num).setVisibility(View.VISIBLE);
                       ((TextView) findViewById(R.id.tv_main_text_num)).setText("单据 "
                               + getDishMgr(MainActivity.this).getRefundDishes().size());
                    } else {
                       findViewById(R.id.tv_main_text_num).setVisibility(View.INVISIBLE);
                    }

                    // Unsaved dish state is written, and its level is stored under SEQ, the key
                    // loadSettings reads back as the display count.
                    if(getDishMgr(MainActivity.this).isDirty()){
                       getDishMgr(MainActivity.this).saveState();
                       SharedPreferences.Editor editor = getPrefs(MainActivity.this).edit();
                       editor.putInt("SEQ", getDishMgr(MainActivity.this).getLevel());
                       editor.apply();
                    }
                    // Only the first tick runs the clock check and auto-open.
                    if(param == 0) {
                       callCheckClockAndOpen(MainActivity.this);
                    }
                 }

                 @Override
                 public void onError(Throwable e) {
                    // Timer errors are read and then dropped; no restart is attempted.
                    String msg = e.getMessage();

                 }

                 @Override
                 public void onComplete() {

                 }
              });

      try {
         // Any failure setting the alarm time zone is ignored.
         KdsCenter.setAlarmTimeZone(this);
      } catch (Exception e) {
      }
      // Screen size and density are stored for the display screens opened later.
      KdsCenter.screenWidth = getResources().getDisplayMetrics().widthPixels;
      KdsCenter.screenHeight = getResources().getDisplayMetrics().heightPixels;
      KdsCenter.scale = getResources().getDisplayMetrics().density;

      findViewById(R.id.version_text).setOnLongClickListener(new View.OnLongClickListener() {
         @Override
         public boolean onLongClick(View v) {
            // Long press on the status text runs an update check with BETA as the first argument.
            KdsCenter.checkAppUpdate(MainActivity.this, "BETA", true, false);
            return true;
         }
      });

      // The CA listener starts only with device_ca_ta_call set. The port listener starts unless
      // test_disable_9100 is set.
      if (prefs.getBoolean("device_ca_ta_call", false)) {
         startCaListener();
      }
      if (!prefs.getBoolean("test_disable_9100", false)) {
         startPortListener();

      }
      // Starts NTP sync. The drift checks use SntpClient only once it reports itself initialized.
      KdsCenter.syncNtpTime();
      // Connects the forwarding task to the same DishMgr singleton that the listeners fill.
      ForwardTask.getInstance().setup(DishMgr.getInstance(), null);

      IntentFilter intentFilter = new IntentFilter("com.jaltavio.PRINTER_RECEIVER");

      // The printer broadcast receiver is registered as exported, so broadcasts from other apps
      // reach it.
      ContextCompat.registerReceiver(this, new PrinterReceiver(), intentFilter, ContextCompat.RECEIVER_EXPORTED);
      // Installs a global RxJava handler. RxJava 2 sends errors that no subscriber can receive
      // here, instead of to its default, which goes through the thread's uncaught handler.
      io.reactivex.plugins.RxJavaPlugins.setErrorHandler(throwable -> handleException(throwable));
   }

   public final void startCaListener() {
      DishListener.getInstance().startListening(new ResultCallback() {
         private int errorCount = 0;

         @Override
         public void onSuccess(Object o) {
            // A received dish is sent to the clients with 9100, true and logged under code 506. A
            // null result is dropped.
            Dish dish = (Dish) o;
            if (dish != null) {
               KdsCenter.sendDishToClients(dish, 9100, true);
               KdsCenter.uploadLog("506", dish.getDishString());
            }
         }

         @Override
         public void error(Object o) {
            // Status strings arrive through error() and are handled on the main thread, because
            // they show toasts.
            String status = (String) o;
            runOnUiThread(() -> onListenStatus(status));
         }

         private void onListenStatus(String status) {
            // "Listening success!" resets the failure count. nativeCA_ERR statuses increment it
            // and are shown and logged. Other statuses are ignored.
            if (status.equals("Listening success!")) {
               errorCount = 0;
               KdsCenter.uploadLog("100", "CA服务已经启动！");

            } else if (status.contains("nativeCA_ERR")) {
               errorCount++;
               Toasty.error(MainActivity.this, status).show();
               KdsCenter.uploadLog("100", "CA服务启动失败！" + status);
            }
         }
      });
   }

   public final void startPortListener() {
      TcpReader.getInstance().startListening(new ResultCallback() {
         private int errorCount = 0;
         @Override
         public void onSuccess(Object o) {
            String str = ((String) o).trim();
            // A JSON-looking payload, one that starts with { and ends with } or [CUT], is uploaded
            // only under fullLog. Anything else is uploaded under verboseLog.
            if(str.startsWith("{") && (str.endsWith("}") || str.endsWith("[CUT]"))){
               if (getFullLog(MainActivity.this)) {
                  KdsCenter.uploadLog("200", str);
               }
            } else if (getVerboseLog(MainActivity.this)) {
               KdsCenter.uploadLog("200", str);
            }
            // One payload may hold several commands separated by [CUT]. For example,
            // "{a}[CUT]{b}[CUT]" splits into "{a}" and "{b}", because the trailing empty piece is
            // dropped. A payload of only "[CUT]" splits into nothing, so the else branch passes
            // the whole string.
            String[] commands = str.split("\\[CUT]");
            if (commands.length > 0){
               for(int i = 0; i < commands.length; i++) {
                  int prograssValue = getDishMgr(MainActivity.this).handleJsonCommand(commands[i].trim());
                  // counter keeps the highest progress value returned by any command so far.
                  if(prograssValue > getDishMgr(MainActivity.this).counter){
                     getDishMgr(MainActivity.this).counter = prograssValue;
                  }
               }
            }else {
               int prograssValue = getDishMgr(MainActivity.this).handleJsonCommand(str);
               if(prograssValue > getDishMgr(MainActivity.this).counter){
                  getDishMgr(MainActivity.this).counter = prograssValue;
               }
            }
            // Unfinished dishes are uploaded after every payload, whatever its content.
            KdsCenter.uploadDishes(getDishMgr(MainActivity.this).getUnfinishedDishes());

            if (getDishMgr(MainActivity.this).errorLog.length() > 0) {
               // Past 26 parse errors, the log flags are turned off and errors are no longer
               // uploaded. Before that, each error log is uploaded with code 100.
               if(getParseCount(MainActivity.this) > 26){
                  setFullLog(MainActivity.this, false);
                  setVerboseLog(MainActivity.this, false);
               }else {
                  KdsCenter.uploadLog("100", getDishMgr(MainActivity.this).errorLog.toString());
               }
               // Counts only when "解析" (parse) appears after the first character, since indexOf >
               // 0 excludes position 0.
               if(getDishMgr(MainActivity.this).errorLog.indexOf("解析") > 0 ){
                  setParseCount(MainActivity.this, getParseCount(MainActivity.this) + 1);
               }
               // Cleared so each payload reports only its own errors.
               getDishMgr(MainActivity.this).errorLog.setLength(0);
            }
         }

         @Override
         public void error(Object o) {
            String status = (String) o;
            runOnUiThread(() -> onListenStatus(status));

         }

         private void onListenStatus(String status) {
            // On success, authCode is cleared and the status turns green right away, without
            // waiting for the next tick.
            if (status.equals("Listening success!")) {
               errorCount = 0;
               KdsCenter.authCode = "";
               ((TextView) findViewById(R.id.version_text)).
                       setTextColor(getResources().getColor(R.color.green));
               Toasty.success(MainActivity.this, "设备已启动：" + KdsCenter.shopCode).show();
            } else if (status.startsWith("CLIENTIP:")) {
               KdsCenter.setClientFollow(status.substring(9).trim());
            } else if (status.contains("nativeT_ERR")) {
               errorCount++;
               KdsCenter.authCode = "[" + KdsCenter.shopCode + "]启动中 " + errorCount;
               KdsCenter.uploadLog("100", "端口未开启! " + KdsCenter.authCode);
            }
         }
      });
   }



   public String getWeekdayName(int language) {
      Calendar calendar = Calendar.getInstance();
      // Calendar.DAY_OF_WEEK is 1 for Sunday through 7 for Saturday. language 2 gives English
      // names and any other value gives Chinese. The final empty return is reached only for a day
      // outside 1 to 7.
      int weekNumber = calendar.get(Calendar.DAY_OF_WEEK);
      if (language == 2) {
         switch (weekNumber) {
            case 1:
               return "Sunday";

            case 2:
               return "Monday";

            case 3:
               return "Tuesdays";

            case 4:
               return "Wednesday";

            case 5:
               return "Thursday";

            case 6:
               return "Fridays";

            case 7:
               return "Saturday";
         }

      } else {
         switch (weekNumber) {
            case 1:
               return "星期日";

            case 2:
               return "星期一";

            case 3:
               return "星期二";

            case 4:
               return "星期三";

            case 5:
               return "星期四";

            case 6:
               return "星期五";

            case 7:
               return "星期六";
         }
      }

      return "";
   }

   public final void clearExiting() {
      exiting = false;
   }

   public final void authenticate() {
      final MainActivity activity = this;
      // Runs native device authentication in a ProgressTask. onWork builds the request and sets
      // authResult, and onDone updates the UI from it.
      new ProgressTask(activity).show("等待服务响应", "请等待...", new ProgressTask.ProgressCallback() {
         @Override
         public void onWork() {

            String password;
            String account;
            String deviceId;
            String deviceName;

            password = getPrefs(activity).getString("key", "");
            deviceId = KdsCenter.deviceId;
            deviceName = MainActivity.this.deviceName;
            account = KdsCenter.account;
            // A missing account, password or device name stops the work with a hint in authResult,
            // and retryCount is left unchanged.
            if (KdsCenter.account.equals("") || password.equals("")) {
               authResult = "请设置账号密码。";
               return;
            }
            if (MainActivity.this.deviceName.equals("")) {
               authResult = "请设置设备名称...";
               return;
            }
            String ipAddress = NetworkUtil.getIpAddress(MainActivity.this);
            String encoded = "";
            try {
               encoded = Base64.encodeToString(deviceName.getBytes("utf-8"), Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
               encoded = deviceName;
            }
//          要验证的信息
            String msgInfo = encoded + "," + ipAddress;
            String strInfo = "";
            byte[] result = func.AuthUID(KdsCenter.deviceId.trim(), KdsCenter.account, password, msgInfo);
            try {
               strInfo = new String(result, "UTF-8");
            } catch (Exception e) {
               Sentry.captureException(e);
            }
            // An empty reply increments retryCount, which moves the timer toward authorize after
            // four misses. Any reply resets it.
            if (!strInfo.equals("")) {
               setRetryCount(MainActivity.this,0); //收到后归零
            } else {
               setRetryCount(MainActivity.this, retryCount + 1);
            }
            authResult = KdsCenter.parseAuthResult(strInfo);

            // On success, the name and IP are stored in KdsCenter. The timer compares against them
            // and skips auth until either one changes.
            if (authResult.equals("OK")) {
               KdsCenter.deviceName = MainActivity.this.deviceName;
               KdsCenter.localIp = ipAddress;
            }
         }

         @Override
         public void onDone() {
            // The server button label reflects whether the print server was found reachable in
            // onResume.
            if (KdsCenter.printEnabled) {
               ((Button) findViewById(R.id.button_server)).setText("服务状态");
            } else {
               ((Button) findViewById(R.id.button_server)).setText("服务状态(离线)");
            }

            // Shows no toast for an "exper" result; it sets expireDays to -1 instead, which
            // refreshStatus then reports as expired.
            if (authResult.equals("")) {
               Toasty.warning(activity, "请连接网络，设置账号授权").show();
            } else if (!authResult.equals("OK")) {
               if (authResult.contains("exper")) {
                  KdsCenter.expireDays = -1;
               } else {
                  Toast.makeText(activity, authResult, Toast.LENGTH_SHORT).show();
               }
            }
            // The config JSON is rebuilt after every attempt, whatever the outcome.
            KdsCenter.buildConfJson();
         }
      });
   }

   public final void refreshStatus(){
      // The header uses the package name when no brand is set, and the brand otherwise.
      if(KdsCenter.brand.isEmpty()){
         statusText = KdsCenter.packageName + "\n" + KdsCenter.appVersion
                 + "\n" + KdsCenter.shopName;
      }else {
         statusText = KdsCenter.brand + "  KDS\n" + KdsCenter.appVersion
                 + "\n" + KdsCenter.shopName;
      }
      if (!KdsCenter.frontSn.isEmpty()) {
         statusText += " - " + KdsCenter.frontSn;
      }

      // Remaining days are shown only from 1 to 15. Zero or less shows expired, except for the six
      // account numbers listed here.
      if(KdsCenter.expireDays > 0 && KdsCenter.expireDays < 16){
         statusText += "\n\n在线服务期还剩 " + KdsCenter.expireDays + " 天";
      }else if(KdsCenter.expireDays <= 0 && !KdsCenter.account.equals("9303156")
              && !KdsCenter.account.equals("9304212") && !KdsCenter.account.equals("9306042")
              && !KdsCenter.account.equals("9305304") && !KdsCenter.account.equals("9303112")
              && !KdsCenter.account.equals("9302100")){
         statusText += "\n\n在线服务已过期！";
      }
      // The default zone must print as GMT+08:00 or contain +0800. Anything else appends a
      // time-zone error, which also blocks auto-open.
      String zone = TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
      if ((!zone.equals("GMT+08:00")) && (!zone.contains("+0800"))) {
         statusText += "\n设备时区错误：" + TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
      }
      try {
         if (SntpClient.isInitialized()) {
            Date date = SntpClient.now();
            Date today = new Date();
            // Positive drift means the device is ahead. Above 9 minutes it asks to set the clock
            // back, and below -9 to set it forward; both messages contain "错误". A drift of 2 to 9
            // minutes either way is only noted, and -1 to 1 adds nothing. For example, 5 minutes
            // ahead adds "屏幕时间快了 5 分钟".
            long diffMinutes = (today.getTime() - date.getTime()) / 60000;
            if (diffMinutes > 9) {
               statusText += "\n设备时间错误！请调慢 " + diffMinutes + " 分钟";
            } else if (diffMinutes < -9) {
               statusText += "\n设备时间错误！请调快 " + Math.abs(diffMinutes) + " 分钟";
            } else if (diffMinutes < -1) {
               statusText += "\n屏幕时间慢了 " + Math.abs(diffMinutes) + " 分钟";
            } else if (diffMinutes > 1) {
               statusText += "\n屏幕时间快了 " + diffMinutes + " 分钟";
            }
         }
      } catch (Exception e) {
         Sentry.captureException(e);
      }
   }


   public final void authorize() {
      // Tries KdsCenter.refreshAuth first. On "OK" it reloads the printer type, uses that type as
      // the fallback front when frontSn is empty, saves frontSn, and returns without a progress
      // dialog.
      if((authResult = KdsCenter.refreshAuth()).equals("OK")){
         dishMgr.loadPrinterType(prefs.getString("fronttype", "at"));
         if (KdsCenter.frontSn.isEmpty()) {
            KdsCenter.fallbackFront = dishMgr.getPrinterType().toUpperCase();
         }
         SharedPreferences.Editor editor = prefs.edit();
         editor.putString("AUTH_FRONT_TYPE", KdsCenter.frontSn); //可能更新
         editor.apply();
         return;
      }
      final MainActivity activity = this;
      new ProgressTask(activity).show("等待", "...", new ProgressTask.ProgressCallback() {
         @Override
         public void onWork() {
            String account;
            String password;
            String deviceId;
            String deviceName;
            password = getPrefs(activity).getString("key", "");
            deviceId = KdsCenter.deviceId;
            deviceName = MainActivity.this.deviceName;
            account = KdsCenter.account;
            // Stops with a hint when the account, password or device name is missing, as in
            // authenticate.
            if (KdsCenter.account.equals("") || password.equals("")) {
               authResult = "请设置账号密码...";
               return;
            }
            if (MainActivity.this.deviceName.equals("")) {
               authResult = "请设置设备名称...";
               return;
            }
            byte[] registerStatus;
            registerStatus = func.RegCode(KdsCenter.account, password);
            String strInfo = "";
            try {
               strInfo = new String(registerStatus, "UTF-8");
               // An empty registration reply increments retryCount, and a non-empty one resets it.
               if (strInfo.equals("")) {
                  setRetryCount(MainActivity.this, retryCount + 1);
               } else {
                  setRetryCount(MainActivity.this, 0); //收到后归零
               }
            } catch (Exception e) {
               Sentry.captureException(e);
            }
            // The reply goes through parseConfig, and its result becomes authResult for onDone.
            authResult = KdsCenter.parseConfig(strInfo);
         }

         @Override
         public void onDone() {
            // Same label logic as authenticate, but here an unreachable server is labeled as a
            // fault.
            if (KdsCenter.printEnabled) {
               ((Button) findViewById(R.id.button_server)).setText("服务状态");
            } else {
               ((Button) findViewById(R.id.button_server)).setText("服务状态(故障)");
            }
            if (authResult.equals("")) {
               Toasty.warning(activity, "请先设置账号授权").show();
            } else if (!authResult.equals("OK")) {
               // Unlike authenticate, an expired result here also shows a toast.
               if (authResult.contains("exper")) {
                  KdsCenter.expireDays = -1;
                  Toast.makeText(activity, "云端服务已过期", Toast.LENGTH_SHORT).show();
               } else {
                  Toast.makeText(activity, authResult, Toast.LENGTH_SHORT).show();
               }
            }
            KdsCenter.buildConfJson();
         }
      });
   }

   public final void checkClockAndOpen() {
      if (SntpClient.isInitialized()) {
         try {
            Date today = new Date();
            Date date = SntpClient.now();
            long diffMinutes = (today.getTime() - date.getTime()) / 60000;
            // A drift of more than 10 minutes stops here with a clock-error toast. If reading NTP
            // time fails, the failure is reported and opening continues.
            if (diffMinutes > 10 || diffMinutes < -10) {
               KdsCenter.authCode = "时钟错误";
               Toasty.error(this, "时钟错误").show();
               return;
            }
         } catch (Exception e) {
            Sentry.captureException(e);
         }
      }
      if (KdsCenter.brand.equals("SCREEN")) {
         Intent intent = new Intent(MainActivity.this, ScreenMainActivity.class);
         startActivity(intent);
      }else if (KdsCenter.brand.equals("CONTROL")) {
         Intent intent = new Intent(MainActivity.this, KdsControlActivity.class);
         startActivity(intent);
      } else if (!statusText.contains("错误") && !autoClickDone) {
         if ((replyMode.equals("show") || replyMode.equals("tv") || autoStart)) {
            autoClickDone = true;
            clientButton.performClick();
         }
      }
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // Stops the timer so it no longer touches views of this destroyed activity.
      if (disposable != null) {
         disposable.dispose();
      }
      // CONTROL finishes this activity right after launching its own screen, so exitApp is skipped
      // for that brand.
      if (!KdsCenter.brand.equals("CONTROL")) {
         KDS_2_App.getInstance().exitApp();
      }
   }

   /*
        * 监听实体按键
        */
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      switch (keyCode) {
         // Center and Enter keys act as the client button, then still go to the default handling.
         case 23:  // OK_out
         case 66:  // OK_in
            clientButton.performClick();
            break;
         // Back is consumed, so the default finish does not run; it goes through the two-press
         // exit instead.
         case 4:     // CANCEL
            requestExit();
            return true;
         case 20:    // DOWN
            break;

         // Key 176, the settings key, presses the settings button.
         case 176:   // SETTING
            settingsButton.performClick();
            break;

         default:
            break;
      }
      return super.onKeyDown(keyCode, event);
   }



   @Override
   public void onResume() {
      super.onResume();
      // Re-reads the preferences every time the screen returns, including after SettingsActivity.
      useProxy = prefs.getBoolean("useproxy", false);
      String proxyIp = prefs.getString("next_ip", "");
      // Reads reply for every brand. For TAIRYO, the client button re-reads tairyo before choosing
      // a screen.
      replyMode = prefs.getString("reply", "all");
      deviceName = prefs.getString("device_name", "");
      noWifi = prefs.getBoolean("no_wifi", false);

      String account = prefs.getString("account", "").trim();
      KdsCenter.printStyle = prefs.getString("print_content", "lite");
      KdsCenter.printTemplate = prefs.getString("print2_content", "sf4030");
      KdsCenter.soundEnabled = prefs.getBoolean("notify_alarm", true);
      KdsCenter.sndState = KdsCenter.parseIntOrZero(prefs.getString("notify_alarm_length","0"));
      // DishMgr durations are static and parsed from string preferences with the defaults shown.
      DishMgr.notifyMaxDuration = KdsCenter.parseIntOrZero(prefs.getString("timeout_call_notify", "60"));
      DishMgr.dishSeq = KdsCenter.parseIntOrZero(prefs.getString("timeout_revert", "15"));
      DishMgr.maxDuration = KdsCenter.parseIntOrZero(prefs.getString("timeout_recover", "300"));
      DishMgr.callingMaxDuration =  KdsCenter.parseIntOrZero(prefs.getString("timeout_recover_wait", "420"));
      KdsUtils.skipTakeout = prefs.getBoolean("takeout_not_print", false);
      KdsUtils.printCookAlso = prefs.getBoolean("void_print_done_second", false);
      KdsUtils.compactPageMode = prefs.getBoolean("speak_desk_only", false);
      DishMgr.getInstance().restoreState();
      String logMode = prefs.getString("log_level", "");
      // max enables both flags and full enables only verboseLog. Any other value leaves the flags
      // as they were, so a lower log_level takes effect only in a new activity instance or when
      // the parse-error limit clears them.
      if (logMode.equals("max")) {
         this.verboseLog = true;
         this.fullLog = true;
      } else if (logMode.equals("full")) {
         this.verboseLog = true;
         this.fullLog = false;
      }

      // Dishes are reset only when both the saved and the current account are non-empty and
      // differ, so the first setup does not trigger a reset.
      if (!account.isEmpty() && !KdsCenter.account.isEmpty() && !account.equals(KdsCenter.account)) {
         DishMgr.getInstance().reset();
         Toasty.info(this, "修改账号，请关闭程序重新启动！").show();
      }
      KdsCenter.account = account;
      Sentry.setTag("Account", KdsCenter.account + "_" + deviceName + "_" + replyMode);
      
      if (!proxyIp.trim().isEmpty() && (dishMgr.getPrinterType().equals("at") || dishMgr.getPrinterType().equals("tc"))) { //动态后台地址更新
         BSTClient.serverHost = proxyIp.split("\n")[0].trim();
         if(BSTClient.serverHost.contains(":")) {
            KdsRestClient.baseUrl = "http://" + proxyIp.split("\n")[0].trim() + "/";
         }else {
            KdsRestClient.baseUrl = "http://" + proxyIp.split("\n")[0].trim() + ":7996/";
         }
         PostgresDatabase.host = proxyIp.split("\n")[0].trim();
      } else {
         KdsRestClient.baseUrl = "";
         PostgresDatabase.host = "";
      }
      refreshStatus();
      ((TextView) findViewById(R.id.version_text)).setText(statusText);
      if(statusText.contains("错误")) {
         Toasty.error(MainActivity.this, statusText, Toast.LENGTH_SHORT).show();
      }
      // Reachability and the remote config fetch run on a new thread, off the main thread.
      new Thread() {
         public void run() {
            String json = "";
            try {
               KdsCenter.printEnabled = NetworkUtil.isServerReachable();
               // When the server is unreachable but a proxy is set, logging goes through the proxy
               // host on port 5000.
               if(!KdsCenter.printEnabled && useProxy && !proxyIp.trim().isEmpty()){
                  RestClient.baseUrl = "http://" + proxyIp.split("\n")[0].trim() + ":5000/";
               }
               Gson gson = new Gson();
               Type type = new com.google.gson.reflect.TypeToken<Map<String, String>>() {}.getType();
               json = NetworkUtil.fetchConfigJson();
               // Only a reply that starts with { is parsed, as a flat map of string to string.
               if(json.startsWith("{")) {
                  Map<String, String> map = gson.fromJson(json, type);
                  if (map != null) {
                     for (Map.Entry<String, String> entry : map.entrySet()) {
                        if (entry.getKey() == null || entry.getValue() == null) {
                           continue;
                        }
                        // Three keys update live addresses right away, even with an empty value.
                        if(entry.getKey().equals("pcm_upload")){
                           KdsCenter.ttsCacheUrl = entry.getValue();
                        }else if(entry.getKey().equals("pcm_download")){
                           KdsCenter.pcmUrl = entry.getValue();
                        }else if(entry.getKey().equals("log_url")) {
                           RestClient.baseUrl = entry.getValue();
                        }
                        // Non-empty entries are saved as preferences. device_stat_name is saved
                        // under device_name, so the device name is picked up on the next resume.
                        if (!entry.getKey().isEmpty() && !entry.getValue().isEmpty()) {
                           SharedPreferences.Editor editor = getPrefs(MainActivity.this).edit();
                           if(entry.getKey().equals("device_stat_name")) {
                              editor.putString("device_name", entry.getValue());
                           }else {
                              editor.putString(entry.getKey(), entry.getValue());
                           }
                           editor.apply();
                        }
                     }
                  }
               }
            } catch (Exception e) {
               // On failure, the raw reply is attached to the Sentry report.
               Sentry.setExtra("bst", json);
               Sentry.captureException(e);
            }
         }
      }.start();

      // Authorization runs on each resume only for devices with a serial.
      if (KdsCenter.hasDeviceSerial()) {
         authorize();
      }

      // A leftover crash log is sent to Sentry and then deleted, so each log is reported once.
      String logFile = KdsCenter.downloadDir + "/KDS_2.log";
      String errorStr = KdsCenter.readFileGbk(logFile);
      if (!errorStr.equals("")) {
         Sentry.setExtra("Crash", errorStr);
         Sentry.captureMessage("KDS2 LOG " + KdsCenter.appVersion);
         KdsCenter.deleteFile(logFile);
      }
      // Logs the version, brand, IPs, internal address and status on every resume.
      KdsCenter.uploadLog("100", "KDS主界面,v" + KdsCenter.appVersion + KdsCenter.brand + KdsCenter.frontSn +  ", IP: " + KdsCenter.shopCode + " - " + KdsCenter.localIp + ", 内网" + KdsRestClient.baseUrl + "\n" + statusText);
      loadSettings();
      // loadSettings has just reloaded the printer type from fronttype, so the internal addresses
      // set earlier are cleared again for types other than at and tc.
      if (!dishMgr.getPrinterType().equals("at")&& !dishMgr.getPrinterType().equals("tc")) {
         KdsRestClient.baseUrl = "";
         PostgresDatabase.host = "";
      }

      KdsUtils.fetchXjkData(prefs.getString("key",""), new ResultCallback(){
         @Override
         public void onSuccess(Object o) {
            KdsCenter.uploadLog("100", (String) o);
         }

         @Override
         public void error(Object o) {
            KdsCenter.uploadLog("101", (String) o);
            Toasty.error(MainActivity.this, (String) o).show();
         }
      });
      // Downloads the account's template to print.tmp. It is renamed to print.tpl only when it
      // contains the /NAME/ or /Caipm/ markers.
      KdsCenter.downloadFile("template/PRN" + KdsCenter.account + "Pos.tpl", "print.tmp", new ResultCallback(){
         @Override
         public void onSuccess(Object o) {
            String result = KdsCenter.readFileGbk(KdsCenter.downloadDir + "/print.tmp");
            if(result.contains("/NAME/") || result.contains("/Caipm/")){
               File newFile = new File(KdsCenter.downloadDir + "/print.tmp");
               if(newFile.renameTo(new File(KdsCenter.downloadDir + "/print.tpl"))){
                  KdsCenter.uploadLog("100", "更新在线模版 - PRN" + KdsCenter.account + "Pos.tpl");
               }
            }
         }

         @Override
         public void error(Object o) {
            // A 404 means there is no online template, so a stored print.tpl is deleted.
            if(((String) o).equals("404") && func.fileIsExists(KdsCenter.downloadDir + "/print.tpl")) {
               KdsCenter.deleteFile(KdsCenter.downloadDir + "/print.tpl");
               KdsCenter.uploadLog("100", "删除在线模版 - print.tpl");
            }
         }
      });

      // Subscribes to MQTT under the trimmed device name, unless test_disable_mqtt is set.
      if (!prefs.getBoolean("test_disable_mqtt", false)) {
         KdsMqttClient.getInstance().subscribeDesk(deviceName.trim());
      }
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // -1 is Activity.RESULT_OK. The print result info is logged only when data is present.
      if(data != null && resultCode == -1){ //RESULT_OK
         KdsCenter.uploadLog("打印", data.getStringExtra("info"));
      }
   }

   public final void loadSettings() {
      // Copies the display preferences into DishMgr. The preference keys map to setters by the
      // code below, not by matching names.
      boolean auto_right = prefs.getBoolean("auto_right", false);

      boolean union_item = prefs.getBoolean("union_item", false);
      int time_timeout = KdsCenter.parseIntOrZero(prefs.getString("timeout_red", "15"));

      int time_threshold = KdsCenter.parseIntOrZero(prefs.getString("timeout_yellow", "10"));

      dishMgr.setPollInterval(time_timeout);

      dishMgr.setThreshold(time_threshold);

      dishMgr.parseKdsMode(prefs.getString("reply", ""));

      // SEQ is written by the timer and by requestExit as the DishMgr level, and is read back here
      // as the display count.
      int lastSeq = prefs.getInt("SEQ", 1);
      dishMgr.setDisplayCount(lastSeq);
      dishMgr.setAutoPrint(auto_right);
      // union_item means suspended mode when auto_right is off, with union_right choosing the
      // simple view. When auto_right is on, union_item sets the simple view directly.
      if (!auto_right) {
         dishMgr.setSuspended(union_item);
         if (union_item) {
            boolean union_right = prefs.getBoolean("union_right", false);
            dishMgr.setSimpleView(union_right);
         }
      } else {
         dishMgr.setSimpleView(union_item);
      }

      dishMgr.setOrderType(prefs.getString("void_print_mode", "no"));

      int timeout_limit = KdsCenter.parseIntOrZero(prefs.getString("union_timeout", "15"));
      dishMgr.setTimeoutLimit(timeout_limit);
      int warn_time = KdsCenter.parseIntOrZero(prefs.getString("union_max", "5"));
      dishMgr.setWarnTime(warn_time);
      dishMgr.setKeyword(prefs.getString("union_max_except", ""));
      dishMgr.loadPrinterType(prefs.getString("fronttype", "at"));
      dishMgr.setMatchBz(prefs.getBoolean("not_union_with_bz", false));
      if (KdsCenter.frontSn.isEmpty()) {
         KdsCenter.fallbackFront = dishMgr.getPrinterType().toUpperCase();
      }

      // lastSeq is reused: timeout_invalid goes to setSequence and timeout_reserve to
      // setPrintWidth.
      lastSeq = KdsCenter.parseIntOrZero(prefs.getString("timeout_invalid", "0"));
      dishMgr.setSequence(lastSeq);
      lastSeq = KdsCenter.parseIntOrZero(prefs.getString("timeout_reserve", "30"));
      dishMgr.setPrintWidth(lastSeq);
      dishMgr.billingMode = prefs.getBoolean("disable_remote_done", false);
      dishMgr.lastBillId = prefs.getString("disable_remote_except", "");
      // The done view and the config JSON are rebuilt after all setters, so they see the new
      // values.
      dishMgr.rebuildDoneView();
      KdsCenter.buildConfJson();
   }

   /**
    * Empty handler with the public (View) signature that an android:onClick layout attribute
    * needs.
    */
   public void NumButtonClick(View view) {

   }

   private void handleException(Throwable throwable) throws Exception {

      // Unwraps RxJava's UndeliverableException to classify its cause.
      if (throwable instanceof UndeliverableException) {
         throwable = throwable.getCause();
      }
      // IO and socket errors show a toast on the main thread and are then reported below.
      if (throwable instanceof IOException || throwable instanceof SocketException) {
         runOnUiThread(() -> Toast.makeText(MainActivity.this, "IO数据异常", Toast.LENGTH_SHORT).show());
      }
      // Null-pointer, illegal-argument and illegal-state errors are handed to the thread's
      // uncaught handler before being reported to Sentry. All other errors are only reported.
      if (throwable instanceof NullPointerException || throwable instanceof IllegalArgumentException) {
         Thread.currentThread().getUncaughtExceptionHandler()
                 .uncaughtException(Thread.currentThread(), throwable);
         Sentry.captureException(throwable);
         return;
      }
      if (throwable instanceof IllegalStateException) {
         Thread.currentThread().getUncaughtExceptionHandler()
                 .uncaughtException(Thread.currentThread(), throwable);
         Sentry.captureException(throwable);
         return;
      }
      Sentry.captureException(throwable);
   }

   //对外方法----------
   public static boolean getFullLog(MainActivity mainActivity) {
      // These static accessors take the activity explicitly, so the timer and listener callbacks
      // reach its fields through them.
      return mainActivity.fullLog;
   }

   public static boolean getVerboseLog(MainActivity mainActivity) {
      return mainActivity.verboseLog;
   }

   public static Button getClientButton(MainActivity mainActivity) {
      return mainActivity.clientButton;
   }

   public static DishMgr getDishMgr(MainActivity mainActivity) {
      return mainActivity.dishMgr;
   }

   public static int getRetryCount(MainActivity mainActivity) {
      return mainActivity.retryCount;
   }

   public static int getParseCount(MainActivity mainActivity) {
      return mainActivity.parseCount;
   }

   public static SharedPreferences getPrefs(MainActivity mainActivity) {
      return mainActivity.prefs;
   }

   public static WifiManager getWifiManager(MainActivity mainActivity) {
      return mainActivity.wifiManager;
   }

   public static void setFullLog(MainActivity mainActivity, boolean fullLog) {
      mainActivity.fullLog = fullLog;
   }

   public static void setVerboseLog(MainActivity mainActivity, boolean verboseLog) {
      mainActivity.verboseLog = verboseLog;
   }

   public static void setDisposable(MainActivity mainActivity, Disposable disposable) {
      mainActivity.disposable = disposable;
   }

   public static void setRetryCount(MainActivity mainActivity, int retryCount) {
      mainActivity.retryCount = retryCount;
   }

   public static void setParseCount(MainActivity mainActivity, int parseCount) {
      mainActivity.parseCount = parseCount;
   }

   public static void callCheckClockAndOpen(MainActivity mainActivity) {
      mainActivity.checkClockAndOpen();
   }

   public static void callAuthorize(MainActivity mainActivity) {
      mainActivity.authorize();
   }

   public static void callRequestExit(MainActivity mainActivity) {
      mainActivity.requestExit();
   }

   public static void callAuthenticate(MainActivity mainActivity) {
      mainActivity.authenticate();
   }

   public static void callRefreshStatus(MainActivity mainActivity) {
      mainActivity.refreshStatus();
   }

   /**
    * Static, so it is shared across activity instances. The timer sets it before starting an
    * update check and skips new checks while it is true.
    */
   public static boolean updateChecking = false;

   public static boolean isUpdateChecking() {
      return updateChecking;
   }

   public static void setUpdateChecking(boolean updateChecking) {
      MainActivity.updateChecking = updateChecking;
   }

   public final void requestExit() {
            // A second press within 2 seconds disconnects the port reader, stops forwarding, saves
            // SEQ and the dish state, logs the dish counts, and finishes one second later.
            if(exiting) {
               TcpReader.getInstance().disconnect();
               ForwardTask.getInstance().stopForwarding();
               SharedPreferences.Editor editor = prefs.edit();
               editor.putInt("SEQ", dishMgr.getLevel());
               editor.apply();
               dishMgr.saveState();
               KdsCenter.uploadLog("101", "Kds关闭 - 单据：" + dishMgr.getRefundDishes().size() + " 已完成：" + dishMgr.getFinishedDishes().size());
               Toast.makeText(this, "正在退出", Toast.LENGTH_SHORT).show();
               new Handler().postDelayed(this::finish, 1000);
            }else {
               // The first press warns that exiting during service may lose orders, and arms exit
               // for 2 seconds.
               Toast.makeText(this, "营业中退出可能会造成丢单，再按一次退出程序。", Toast.LENGTH_SHORT).show();
               exiting = true;
               new Handler().postDelayed(()-> {
                  clearExiting();
               }, 2000);
            }
   }

}
