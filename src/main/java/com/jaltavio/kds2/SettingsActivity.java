/*
 * Settings screen that embeds a preference fragment and adds maintenance actions around it.
 * onCreate builds a title from values held in KdsCenter and wires buttons that check for updates,
 * download printer apps, or fetch the app from the host stored under next_ip. It also picks the
 * logo by brand. A background thread tests connectivity, adds the service-expiry state, shows the
 * result on the UI thread and uploads it as a log entry. The static fragments load preference XML
 * and hide entries depending on brand and KdsCenter.frontSn.
 */
package com.jaltavio.kds2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import com.jaltavio.util.KdsCenter;
import com.jaltavio.util.NetworkUtil;

public class SettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        // Replaces the settings container on each create; commit schedules the transaction instead
        // of running it at once.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.settings, new SettingsFragment())
                .commit();
        String titleString = "KDS " + KdsCenter.appVersion + "     屏幕:" + KdsCenter.screenWidth + "X" + KdsCenter.screenHeight + "      密度:"
                + getResources().getDisplayMetrics().densityDpi + "     地址:" + KdsCenter.shopCode;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar!= null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(titleString);
        }

        Button checkUpadteButton = findViewById(R.id.checkupdate);
        checkUpadteButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {

                // Short click; the long-click handler makes the same call with only the last
                // argument set to true.
                KdsCenter.checkAppUpdate(SettingsActivity.this, "BETA", true, false);
            }
        });
        // That handler returns true, so a long press is consumed and does not also fire the short
        // click.
        checkUpadteButton.setOnLongClickListener(this::onUpdateLongClick);

        Button installNetPrinter = findViewById(R.id.install_net_printer);
        installNetPrinter.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                KdsCenter.downloadAndInstallApp(SettingsActivity.this, "NetPrint0829.apk");
            }
        });
        Button installUsbPrinter = findViewById(R.id.install_usb_printer);
        installUsbPrinter.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                KdsCenter.downloadAndInstallApp(SettingsActivity.this, "extUsbPrint0821.apk");
            }
        });

        Button localupdate = findViewById(R.id.localupdate);
        localupdate.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SettingsActivity.this);
                // The host comes from the next_ip preference, which AdvSettingsFragment shows only
                // for the AT brand; with nothing stored the host is an empty string.
                String ip = sp.getString("next_ip", "");

                KdsCenter.downloadFromHost(SettingsActivity.this, ip.trim(), "kds2.apk");
            }
        });
        ImageView logoImageView = findViewById(R.id.imageView_logo);
        // Brand "Huarui" swaps in a custom logo; the view is made visible for every brand.
        if (KdsCenter.brand.equals("Huarui")) {
            logoImageView.setImageResource(R.drawable.icon_custom);
        }
        logoImageView.setVisibility(View.VISIBLE);

        // The checks run on a separate thread so onCreate does not wait for them; only the final
        // text goes back to the UI thread.
        Thread t = new Thread(){
            @Override
            public void run(){

                String netStatus;
                if (NetworkUtil.checkInternet()) {
                    netStatus = "互联网连接正常";
                } else {
                    netStatus = "互联网异常！";
                }
                if (NetworkUtil.checkBackendService()) {
                    netStatus += "\n服务连接正常";
                } else {
                    netStatus += "\n后台服务异常！";
                }

                // A count from 1 to 15 adds the days-left line, zero or less adds the expired
                // line, and 16 or more adds nothing. Example: 10 gives the days-left line, 20
                // gives no line.
                if (KdsCenter.expireDays > 0 && KdsCenter.expireDays < 16) {
                    netStatus += "\n在线服务期还剩 "+KdsCenter.expireDays+" 天";
                } else if (KdsCenter.expireDays <= 0) {
                    netStatus += "\n在线服务期已过期";
                }

                // Copied into a final local so the Runnable can capture it; the name shadows the
                // outer thread variable.
                final String t = netStatus;
                SettingsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView tv = findViewById(R.id.tv_internet_status);
                        tv.setText(t);
                        // The same status text is uploaded with code "100" every time this screen
                        // is created.
                        KdsCenter.uploadLog("100", "打开设置页面 - "+t);
                    }
                });

            }
        };
        t.start();

        // A long press on the status text opens EchoServerActivity.
        findViewById(R.id.tv_internet_status).setOnLongClickListener(this::onStatusLongClick);

        // The CONTROL brand hides the right-hand layout entirely.
        if (KdsCenter.brand.equals("CONTROL")) {
            findViewById(R.id.setting_layout_right).setVisibility(View.GONE);
        }

    }

    public final boolean onStatusLongClick(View view) {
        Intent i = new Intent(SettingsActivity.this, EchoServerActivity.class);
        startActivity(i);
        // Returning false leaves the long press unconsumed.
        return false;
    }

    public final boolean onUpdateLongClick(View view) {
        KdsCenter.checkAppUpdate(SettingsActivity.this, "BETA", true, true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes this activity directly and returns false after finish.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Chooses the XML by brand, then hides options; each lookup is null-checked because a key may
     * be absent from the loaded XML.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            if (KdsCenter.brand.equals("CONTROL")) {
                setPreferencesFromResource(R.xml.control_preferences, rootKey);
            } else {
                setPreferencesFromResource(R.xml.root_preferences, rootKey);
            }

            // The front type list is hidden for TAIRYO or whenever frontSn is non-empty; frontSn
            // must not be null because isEmpty is called on it.
            if (KdsCenter.brand.equals("TAIRYO") || !KdsCenter.frontSn.isEmpty()) {
                // 隐藏前台类型选项
                ListPreference frontList = findPreference("fronttype");
                if (frontList != null) {
                    frontList.setVisible(false);
                }

            }
            // TAIRYO hides print_content and reply, while every other brand hides the tairyo
            // option instead.
            if (KdsCenter.brand.equals("TAIRYO")) {
                // 去掉打印内容选项
                ListPreference frontList = findPreference("print_content");
                if (frontList != null) {
                    frontList.setVisible(false);
                }

                // 去掉回传选项
                frontList = findPreference("reply");
                if (frontList != null) {
                    frontList.setVisible(false);
                }
            } else {
                ListPreference frontList = findPreference("tairyo");
                if (frontList != null) {
                    frontList.setVisible(false);
                }

            }
        }
    }

    public static class DebugSettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // Loads the debug preferences with no brand filtering.
            setPreferencesFromResource(R.xml.debug_preferences, rootKey);
        }
    }

    public static class AdvSettingsFragment extends PreferenceFragmentCompat {


        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.adv_preferences, rootKey);

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Every brand except AT hides next_ip, the value the local update button reads.
            if (!KdsCenter.brand.equals("AT")) {
                // 隐藏下一位终端参数
                EditTextPreference nextIp = findPreference("next_ip");
                if (nextIp != null) {
                    nextIp.setVisible(false);
                }
            }
        }
    }

}
