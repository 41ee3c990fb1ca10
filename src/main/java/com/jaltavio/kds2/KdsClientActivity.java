/*
 * Lets an operator view and edit the routing flags of each device registered under the stored
 * account, and the dish filter list of one chosen device. reloadClients turns the account and key
 * saved in preferences into a device list through func.RegCode and KdsCenter and feeds it to the
 * left list; tapping a row shows that device's dish names on the right. Edits are applied only
 * after the unlock switch accepts the stored key. Closing or going back saves through
 * KdsCenter.saveConfig, then makes PrintRouter reload its clients.
 */
package com.jaltavio.kds2;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.support.ProgressTask;
import app.support.ResultCallback;

import bst.func;

import com.jaltavio.kds2.vo.KClient;
import com.jaltavio.util.KdsCenter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import es.dmoral.toasty.Toasty;

import io.sentry.Sentry;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class KdsClientActivity extends AppCompatActivity {

    /**
     * Null until the first reloadClients run; the same list is handed to leftAdapter, so the
     * checkbox handlers edit the very entries the adapter draws and that saveConfig later
     * receives.
     */
    public List<KClient> clients = null;
    /**
     * Written by the progress task's work step and read in its done step; an empty value there
     * means no account or key was stored.
     */
    public String message;
    public LeftAdapter leftAdapter;
    /**
     * Row highlighted last, kept so that a tap on another row redraws both the new and the old
     * row.
     */
    public int selectedPosition = 0;
    public RightAdapter rightAdapter;
    /**
     * Set by every tap or long press on the left list; convert compares it by reference to pick
     * the highlight colour, and the right list, the key display and the delete dialog act on it.
     */
    public KClient selectedClient = null;
    public RecyclerView leftRecyclerView;
    public RecyclerView rightRecyclerView;
    public SharedPreferences prefs;
    /**
     * Becomes true only when the unlock dialog input equals the stored key; every edit handler
     * checks it, and the save on exit depends on it.
     */
    public boolean unlocked = false;

    @Override
    public void onBackPressed() {
        // Unlocked, the in-memory client list is saved; locked, saveConfig gets null instead.
        // PrintRouter reloads afterwards in both cases.
        if (unlocked) {
            KdsCenter.saveConfig(clients);
        } else {
            KdsCenter.saveConfig(null);
        }
        PrintRouter.getInstance().loadClients();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kds_client);

        prefs = PreferenceManager.getDefaultSharedPreferences(KdsClientActivity.this);

        // A tap never sets the switch directly: the dialog result decides, and both the success
        // and error paths reset the switch to the unlocked flag.
        findViewById(R.id.switch_setup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new InputDialog(KdsClientActivity.this, " 输入解锁密码！", "", new ResultCallback() {
                    @Override
                    public void onSuccess(Object obj) {
                        String str = (String) obj;
                        // Compared against the same key preference that RegCode and AuthDel use.
                        if (prefs.getString("key", "").equals(str)) {
                            unlocked = true;
                            Toasty.info(KdsClientActivity.this, "接单机不要设置跟随！\n跟随只在电视模式中生效。").show();
                        } else {
                            unlocked = false;
                        }
                        ((SwitchCompat) findViewById(R.id.switch_setup)).setChecked(unlocked);
                    }

                    @Override
                    public void error(Object obj) {
                        ((SwitchCompat) findViewById(R.id.switch_setup)).setChecked(unlocked);
                    }
                }).show();
            }
        });

        leftRecyclerView = findViewById(R.id.recycler_view_left);
        GridLayoutManager leftGridlayoutManager = new GridLayoutManager(this, 1, RecyclerView.VERTICAL, false);
        leftRecyclerView.setLayoutManager(leftGridlayoutManager);
        leftRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        leftAdapter = new LeftAdapter(R.layout.kd_client_item, clients);
        leftAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // Selection moves on every child tap, even while locked; only the flag changes
                // below are gated.
                selectedClient = clients.get(position);

                if (unlocked) {
                    // Send-all, selective send and forward are mutually exclusive: toggling one
                    // clears the other two. For example, with selective send on, tapping send-all
                    // gives all_send true and select_send false. Follow and notify toggle on their
                    // own.
                    if (view.getId() == R.id.cl_checkBox_allsend) {
                        selectedClient.setAll_send(!selectedClient.isAll_send());
                        selectedClient.setSelect_send(false);
                        selectedClient.setAll_forward(false);
                    } else if (view.getId() == R.id.cl_checkBox_send) {
                        selectedClient.setSelect_send(!selectedClient.isSelect_send());
                        selectedClient.setAll_send(false);
                        selectedClient.setAll_forward(false);
                    } else if (view.getId() == R.id.cl_checkBox_forward) {
                        selectedClient.setAll_forward(!selectedClient.isAll_forward());
                        selectedClient.setAll_send(false);
                        selectedClient.setSelect_send(false);
                    } else if (view.getId() == R.id.cl_checkBox_follow) {
                        selectedClient.setAll_follow(!selectedClient.isAll_follow());
                    } else if (view.getId() == R.id.cl_checkBox_notify) {
                        selectedClient.setAll_notify(!selectedClient.isAll_notify());
                    }
                }
                // The tapped row redraws for its checkbox and highlight, and the old row too when
                // the selection changed.
                leftAdapter.notifyItemChanged(position);
                if (selectedPosition != position) {
                    leftAdapter.notifyItemChanged(selectedPosition);
                    selectedPosition = position;
                }
            }
        });

        leftAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {

                selectedClient = clients.get(position);
                // The right adapter gets the client's own select_dish list, so deletions on the
                // right change the client object that is later saved.
                rightAdapter.setNewData(selectedClient.getSelect_dish());
                leftAdapter.notifyItemChanged(position);
                if (selectedPosition != position) {
                    leftAdapter.notifyItemChanged(selectedPosition);
                    selectedPosition = position;
                }
            }
        });
        leftAdapter.setOnItemLongClickListener(new BaseQuickAdapter.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                selectedClient = clients.get(position);
                // Locked: the selection still moves but no dialog is shown.
                if (!unlocked) {
                    return false;
                }
                selectedClient.getName();
                AlertDialog.Builder ad = new AlertDialog.Builder(KdsClientActivity.this);
                ad.setTitle(selectedClient.getName());
                ad.setMessage("确定要删除这台设备么？");
                ad.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // Deletion needs both account and key stored; the list reloads only when
                        // AuthDel returns a non-empty byte array, otherwise the dialog just
                        // closes.
                        String account = prefs.getString("account", "").trim();
                        String key = prefs.getString("key", "").trim();
                        if (!account.equals("") && !key.equals("")
                                && func.AuthDel(selectedClient.getDeviceid(), account, key).length > 0) {
                            reloadClients();
                        }
                    }
                });
                ad.setNegativeButton("取消", null);
                ad.show();// 显示对话框
                return false;
            }
        });
        leftRecyclerView.setAdapter(leftAdapter);

        rightRecyclerView = findViewById(R.id.recycler_view_right);
        GridLayoutManager rightGridlayoutManager = new GridLayoutManager(this, 1, RecyclerView.VERTICAL, false);
        rightRecyclerView.setLayoutManager(rightGridlayoutManager);
        rightRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        rightRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL));

        // Starts empty and only gets data when a left row is tapped.
        rightAdapter = new RightAdapter(R.layout.kd_filter_item, new ArrayList<String>());
        rightRecyclerView.setAdapter(rightAdapter);

        rightAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                if (!unlocked) {
                    return;
                }
                // Removes from the selected client's list itself; a full refresh is used because
                // each row shows its index, so every row after the removed one needs a new number.
                selectedClient.getSelect_dish().remove(position);
                rightAdapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same save and PrintRouter reload as the back button, then the screen closes.
                if (unlocked) {
                    KdsCenter.saveConfig(clients);
                } else {
                    KdsCenter.saveConfig(null);
                }
                PrintRouter.getInstance().loadClients();
                finish();
            }
        });
        findViewById(R.id.bt_setup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With setting_need_passwd off the settings screen opens directly; otherwise a
                // masked dialog must match a code built from the app version.
                if (prefs.getBoolean("setting_need_passwd", false)) {
                    InputDialog id = new InputDialog(KdsClientActivity.this, " 输入设置密码！", "", new ResultCallback() {
                        @Override
                        public void onSuccess(Object obj) {
                            String str = (String) obj;
                            String aa = KdsCenter.appVersion;
                            // 设置密码：版本号末四位加当天日期
                            String bb = aa.substring(aa.length() - 4) + new SimpleDateFormat("dd").format(new Date());
                            // Example: with appVersion ending in "2105" on the 9th of the month,
                            // the expected input is "210509", since "dd" pads the day to two
                            // digits. A wrong code just closes the dialog.
                            if (str.equals(bb)) {
                                Intent intent = new Intent(KdsClientActivity.this, SettingsActivity.class);
                                KdsClientActivity.this.startActivity(intent);
                            }
                        }

                        @Override
                        public void error(Object obj) {

                        }
                    });
                    // Hides the typed characters in the dialog.
                    id.masked = true;
                    id.show();
                } else {
                    Intent intent = new Intent(KdsClientActivity.this, SettingsActivity.class);
                    KdsClientActivity.this.startActivity(intent);
                }
            }
        });
        ((TextView) findViewById(R.id.time_text)).setText(KdsCenter.packageName + "\n" + KdsCenter.appVersion);
        ((TextView) findViewById(R.id.time_text)).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Reveals the selected device's id and key, only while unlocked and after a row
                // has been tapped.
                if (selectedClient != null && unlocked) {
                    KdsCenter.showAlert(KdsClientActivity.this, selectedClient.getDeviceid() + "\n" + selectedClient.getKey());
                }
                return false;
            }
        });
        // Logs the start of this screen under code "100".
        KdsCenter.uploadLog("100", "启动:" + getLocalClassName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, such as coming back from settings, so a changed
        // account or key is fetched at once.
        reloadClients();
    }

    public void reloadClients() {

        new ProgressTask(this).show("等待", "...", new ProgressTask.ProgressCallback() {
            @Override
            public void onWork() {
                // Reset on each run, so a blank account or key leaves it empty and onDone shows
                // the toast asking for authorization.
                message = "";
                String account = prefs.getString("account", "").trim();
                String key = prefs.getString("key", "").trim();

                String value = "";
                // Both preferences must be non-blank; otherwise clients stays as it was and
                // nothing is fetched.
                if (!account.equals("") && !key.equals("")) {

                    byte[] result = func.RegCode(account, key);
                    try {
                        // If decoding fails, the error goes to Sentry and value stays empty, which
                        // is still passed to parseConfig.
                        value = new String(result, "UTF-8");
                    } catch (Exception e) {
                        Sentry.captureException(e);
                    }

                    // parseConfig returns the text shown in the toast; the client list and the
                    // selected dishes are then read back from KdsCenter after the new config has
                    // been parsed.
                    message = KdsCenter.parseConfig(value);
                    clients = KdsCenter.getClients();
                    KdsCenter.refreshSelectedDishes();
                    clients.size();
                }
            }

            @Override
            public void onDone() {
                if (message.equals("")) {
                    Toast.makeText(KdsClientActivity.this, "请先设置账号授权", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(KdsClientActivity.this, message, Toast.LENGTH_LONG).show();
                }
                // clients may now be a different list object from KdsCenter, so it is handed to
                // the adapter again instead of just notifying it.
                leftAdapter.setNewData(clients);
            }
        });
    }


    /**
     * Returns the first run of digits and dots in the trimmed text, or an empty string if there is
     * none. For "ab12.5cd7", 'a' and 'b' are skipped, "12.5" is collected and 'c' ends the run, so
     * the 7 is never reached. Dots count anywhere, so "1.2.3" comes back whole.
     */
    public static String extractNumber(String str) {
        str = str.trim();
        String str2 = "";
        if (!"".equals(str)) {
            for (int i = 0; i < str.length(); i++) {
                // 48 to 57 are the character codes of '0' to '9'.
                if ((str.charAt(i) >= 48 && str.charAt(i) <= 57) || str.charAt(i) == '.') {
                    str2 += str.charAt(i);
                } else if (!str2.equals("")) {
                    return str2;
                }
            }
        }
        return str2;
    }

    /**
     * Inner class because convert reads selectedClient and the activity's resources.
     */
    public class LeftAdapter extends BaseQuickAdapter<KClient, BaseViewHolder> {

        public LeftAdapter(int layoutResId, @Nullable List<KClient> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(@NonNull BaseViewHolder helper, KClient item) {
            // cl_item_liveTv is hidden for every row.
            helper.setGone(R.id.cl_item_liveTv, false);
            if (item != null) {
                // Registering the five checkboxes routes their taps to the child click listener
                // set in onCreate.
                helper.addOnClickListener(R.id.cl_checkBox_send);
                helper.addOnClickListener(R.id.cl_checkBox_allsend);
                helper.addOnClickListener(R.id.cl_checkBox_forward);
                helper.addOnClickListener(R.id.cl_checkBox_notify);
                helper.addOnClickListener(R.id.cl_checkBox_follow);

                helper.setText(R.id.cl_item_ordTv, String.valueOf(item.getOrd()));
                helper.setText(R.id.cl_item_dishStateTv, item.getClientip());
                // The row for this device shows its name in the accent colour with a suffix and
                // hides all five checkboxes, so its own flags cannot be toggled here.
                // getDeviceid() must not return null for any item.
                if (item.getDeviceid().equals(KdsCenter.deviceId)) {
                    helper.setTextColor(R.id.cl_item_nameTv, getResources().getColor(R.color.colorAccent));
                    helper.setTextColor(R.id.cl_item_dishStateTv, getResources().getColor(R.color.colorAccent));
                    helper.setText(R.id.cl_item_nameTv, item.getName() + " (本机)");
                    helper.setVisible(R.id.cl_checkBox_send, false);
                    helper.setVisible(R.id.cl_checkBox_allsend, false);
                    helper.setVisible(R.id.cl_checkBox_forward, false);
                    helper.setVisible(R.id.cl_checkBox_notify, false);

                    helper.setVisible(R.id.cl_checkBox_follow, false);
                } else {
                    helper.setText(R.id.cl_item_nameTv, item.getName());
                    helper.setVisible(R.id.cl_checkBox_send, true);
                    helper.setVisible(R.id.cl_checkBox_allsend, true);
                    helper.setVisible(R.id.cl_checkBox_forward, true);
                    helper.setVisible(R.id.cl_checkBox_notify, true);
                    helper.setVisible(R.id.cl_checkBox_follow, true);
                    // Checkbox state is set on every bind, so a recycled view never keeps another
                    // row's ticks.
                    helper.setChecked(R.id.cl_checkBox_send, item.isSelect_send());
                    helper.setChecked(R.id.cl_checkBox_allsend, item.isAll_send());
                    helper.setChecked(R.id.cl_checkBox_forward, item.isAll_forward());
                    helper.setChecked(R.id.cl_checkBox_notify, item.isAll_notify());

                    helper.setChecked(R.id.cl_checkBox_follow, item.isAll_follow());
                }
                // Reference comparison: after a reload that yields new KClient objects, no row is
                // highlighted until the next tap.
                if (item == selectedClient) {
                    helper.setBackgroundRes(R.id.cl_item_main, R.color.light_blue);
                } else {
                    helper.setBackgroundRes(R.id.cl_item_main, R.color.light_gray);
                }
            }
        }

        public void refreshItem(int position) {
            super.notifyItemChanged(position);
        }
    }

    /**
     * Static because it only draws strings and needs no activity state.
     */
    public static class RightAdapter extends BaseQuickAdapter<String, BaseViewHolder> {

        public RightAdapter(int layoutResId, @Nullable List<String> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder holder, String dishInfo) {
            // The label is the zero-based adapter position, so the first filter shows 0.
            holder.setText(R.id.jd_item_desknameTv, "" + holder.getPosition());
            holder.setText(R.id.jd_item_dishNameTv, dishInfo);
            // Delete button taps reach the right list's child click listener in onCreate.
            holder.addOnClickListener(R.id.jd_item_delete_button);
        }
    }
}
