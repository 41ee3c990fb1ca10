/*
 * Shows a grid of desk rows for a kitchen display and lets staff send per-desk or per-dish
 * commands to another terminal chosen in a spinner. A shared countdown field drives a polling
 * stream. Every second the stream lowers it, and when it reaches zero the stream asks the chosen
 * client for its list over a socket on port 9100. A JSON array reply reloads DishMgr and redraws
 * the grid. An "err" reply switches to the MQTT path. The directPrint flag set by each poll
 * decides how sendDishToClient delivers commands: by direct socket or by MQTT publish. onStart
 * authorizes and fills the client spinner, which sets client. onResume starts the stream and
 * installs the MQTT listener, and onPause removes that listener.
 */
package com.jaltavio.kds2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.KClient;
import com.jaltavio.util.NetworkUtil;
import com.jaltavio.util.KdsCenter;
import com.jaltavio.util.mqtt.KdsMqttClient;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.gcssloop.widget.PagerGridLayoutManager;
import com.google.gson.Gson;
import com.skydoves.powerspinner.OnSpinnerItemSelectedListener;
import com.skydoves.powerspinner.PowerSpinnerView;

import es.dmoral.toasty.Toasty;

import io.reactivex.functions.Predicate;
import io.reactivex.functions.Function;

import app.support.ResultCallback;
import app.support.SocketClient;

import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.UndeliverableException;
import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.Sentry;

import java.io.IOException;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.annotation.Nullable;

import listener.ViewClickListener;

import io.reactivex.plugins.RxJavaPlugins;

import io.reactivex.ObservableSource;
import io.reactivex.Observable;
import io.reactivex.Observer;

import com.google.gson.reflect.TypeToken;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.schedulers.Schedulers;

public class KdsControlActivity extends AppCompatActivity {
    public static final String EMPTY = "";

    /**
     * The polling subscription, stored by onSubscribe. startCountdown only builds a stream while
     * this is null. onDestroy disposes it but does not clear it.
     */
    public Disposable disposable = null;
    public DishMgr dishMgr = null;
    public String deviceName;
    public BaseQuickAdapter adapter;
    public RecyclerView recyclerView ;
    public TextView bottomText;
    public int timeoutFirst, timeoutNext;
    /**
     * Seconds between polls. It is also the maximum of the timer progress bar, and it is reread on
     * every onResume.
     */
    public int autoTurn;
    /**
     * An empty value sends commands to the selected client only. Otherwise it is a list of client
     * names separated by ASCII or full-width commas, or "全部" for every other client.
     */
    public String sendTarget;
    public View billLayout = null;
    public TextView networkButton = null;
    /**
     * Starts false and is set true at most once, so the app update check inside the polling stream
     * runs at most once per activity instance.
     */
    public boolean online = false;
    /**
     * Set true when a poll returns a JSON array and false when it returns "err". While true,
     * commands go straight to the client's socket; otherwise they go through MQTT.
     */
    public boolean directPrint = false;
    public PowerSpinnerView spinnerAux;
    public PagerGridLayoutManager pagerLayoutManager;
    public int dishCountMin = 4, dishCountMax = 6;
    public String colorMode;
    public SharedPreferences prefs;
    /**
     * The same list object is handed to the adapter, and applyViewType clears and refills it in
     * place, so the adapter and this field always refer to one list.
     */
    public List<Dish> dishes = new ArrayList<>();
    /**
     * Grid column count. onCreate replaces it with 3, 4 or 5 for large, normal or small; any other
     * stored size leaves 9.
     */
    public int itemSpan = 9;
    public ViewType viewType = ViewType.CURR;
    /**
     * Despite its name, this spinner lists client names, and its selection is saved under
     * "control_client".
     */
    public PowerSpinnerView itemSizeSpinner;
    public ProgressBar updateProgressBar, timerProgressBar;
    /**
     * Seconds left before the next poll. The timer thread lowers it, and UI handlers reset it.
     * Setting it to 0 makes the next tick poll, because the filter lowers it to -1 and lets the
     * tick through.
     */
    public int countdown = 3;
    /**
     * The terminal being controlled and polled. It stays null until a saved or selected name
     * matches a known client, and both polling and sending skip their network work while it is
     * null.
     */
    public KClient client;


    public enum ViewType {
        ALL, CURR, DONE, DESK;
        /**
         * Returns the constants in declared order. applyViewType only acts on CURR.
         */
        public static ViewType[] asArray(){
            return new ViewType[]{ALL, CURR, DONE,DESK};
        }
    }

    /**
     * Fills one grid cell. The state colour from KdsUtils paints the cell background. The time
     * cell depends on fs: 7 or 68 show getDurationMin, a negative fs shows "--", and any other fs
     * shows getOrderDuration2 when time_start equals receive_time, otherwise getDurationMin. For
     * example, fs 12 with equal times shows the getOrderDuration2 value plus "m".
     */
    private void bindDishView(BaseViewHolder holder, Dish item, int position) {
        holder.setText(R.id.jd_item_dishStateTv, item.getFsStr());

        int color = KdsUtils.getDishColorRes(item,colorMode);
        holder.setTextColor(R.id.jd_item_desknameTv, getResources().getColor(KdsUtils.textColorRes));
        holder.setTextColor(R.id.jd_item_dishStateTv, getResources().getColor(color));
        holder.setBackgroundColor(R.id.jd_item_layout, getResources().getColor(color));
        holder.setBackgroundColor(R.id.jd_item_progressTv, getResources().getColor(KdsUtils.backgroundColorRes));
        holder.setText(R.id.jd_item_peopleTv, item.getPerson() +"人");




        String orderDuration = item.getDurationMin();
        if (item.getFs() == 7 || item.getFs() == 68) {
            holder.setText(R.id.jd_item_timeTv, orderDuration + "m");
        } else {
            if (item.getFs() >= 0) {
                if (item.getTime_start() == item.getReceive_time()) {
                    holder.setText(R.id.jd_item_timeTv, item.getOrderDuration2() + "m");
                } else {
                    holder.setText(R.id.jd_item_timeTv, orderDuration + "m");
                }
            } else {
                holder.setText(R.id.jd_item_timeTv, "--");
            }
        }
        // These run after the state colour was applied, so the state text ends up in textColorRes.
        // The state colour remains only on the item background.
        holder.setTextColor(R.id.jd_item_timeTv, getResources().getColor(KdsUtils.textColorRes));
        holder.setTextColor(R.id.jd_item_dishStateTv, getResources().getColor(KdsUtils.textColorRes));
    }

    /**
     * Finishes one dish in the shared manager, records it through KdsUtils.addActiveDish and shows
     * a success toast with its name and quantity unit.
     */
    private void finishDish(Dish dishNext) {
        dishMgr.finishDish(dishNext);
        KdsUtils.addActiveDish(dishNext);
        Toasty.success(KdsControlActivity.this, dishNext.getName() + " x " + dishNext.getQtyUnit(), Toast.LENGTH_SHORT, true).show();

    }

    /**
     * Maps a size choice to a dish count range: 0 gives 3–5, 1 gives 4–6 and 2 gives 5–7. Any
     * other value leaves the previous range.
     */
    private void setDishRange(int val) {
        if (val == 0) {
            dishCountMin = 3;
            dishCountMax = 5;
        } else if (val == 1) {
            dishCountMin = 4;
            dishCountMax = 6;
        } else if (val ==2) {
            dishCountMin = 5;
            dishCountMax = 7;
        }
    }
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kds_control);


        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        timeoutFirst = KdsCenter.parseIntOrZero(prefs.getString("timeout_deskdish_first", "99"));
        timeoutNext = KdsCenter.parseIntOrZero(prefs.getString("timeout_deskdish_next", "99"));
        autoTurn = KdsCenter.parseIntOrZero(prefs.getString("auto_turn", "10"));
        deviceName = prefs.getString("device_name", "");
        sendTarget = prefs.getString("send_target", EMPTY);

        TextView tvTitle = findViewById(R.id.title_text);
        tvTitle.setText(deviceName + "");

        bottomText = findViewById(R.id.bottom_text);
        billLayout = findViewById(R.id.cl_kdsbilltv);
        colorMode = prefs.getString("desk_color_mode", "color0");

        String itemSize = prefs.getString("desk_item_size", "normal");
        if (itemSize.equals("large")) {
            itemSpan = 3;
        } else if (itemSize.equals("normal")) {
            itemSpan = 4;
        } else if (itemSize.equals("small")) {
            itemSpan = 5;
        }

        dishMgr = DishMgr.getInstance();
        // MainActivity sends a CONTROL device here from onCreate, so its onResume never sets these
        DishMgr.maxDuration = KdsCenter.parseIntOrZero(prefs.getString("timeout_recover", "300"));
        DishMgr.callingMaxDuration = KdsCenter.parseIntOrZero(prefs.getString("timeout_recover_wait", "420"));


        // DishMgr comes from getInstance, so these flags and the "bill" mode are applied to the
        // shared instance each time this screen is created.
        dishMgr.setAutoPrint(true);
        dishMgr.setSuspended(false);
        dishMgr.setSimpleView(false);


        dishMgr.parseKdsMode("bill");

        dishMgr.rebuildDoneView();

        updateProgressBar = (ProgressBar) findViewById(R.id.progressBar_update);
        timerProgressBar = (ProgressBar) findViewById(R.id.progressBar_timer);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_bill);
        // Uses a fixed column grid with itemSpan columns, which is decided from desk_item_size
        // just above.
        recyclerView.setLayoutManager(new GridLayoutManager(this, itemSpan, GridLayoutManager.VERTICAL, false));

        adapter = new DeskAdapter(R.layout.kd_desk_item_control, dishes);

        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                Dish item = dishes.get(position);

            }
        });


        // Fires only for views registered in DeskAdapter.convert, which here is the desk name
        // text. Tapping a desk name opens the control dialog for that row.
        adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(final BaseQuickAdapter adapter, View view, int position) {

                Dish dishClicked = dishes.get(position);

                DeskControlDialog deskControlDialog = new DeskControlDialog();
                deskControlDialog.setData(dishClicked, 1,new DeskControlDialog.DeskActionListener() {
                    @Override
                    public void onAction(Dish item, String actionString, float count) {
                        Dish dishNext = new Dish();

                        if (item != null) {
                            dishNext = new Dish(item);
                        }

                        dishNext.setDesk(dishClicked.getDesk());

                        // Single-dish actions only relabel the clicked row locally. The code that
                        // the receiver sees travels in dishNext.
                        if (actionString.equals("催")) {
                            dishClicked.setFsStr("急");
                            dishNext.setFs(54);

                        } else if (actionString.equals("起")) {
                            dishClicked.setFsStr("起");
                            dishNext.setFs(57);

                        } else if (actionString.equals("叫")) {
                            dishClicked.setFsStr("叫");
                            dishNext.setFs(51);

                        } else if (actionString.equals("整桌催")) {
                            // Whole-desk actions relabel every matching dish of the desk in the
                            // manager and blank the name, so the message carries only the desk and
                            // the code.
                            dishMgr.changeFsStr(dishClicked.getDesk(), "叫", "急");
                            dishMgr.changeFsStr(dishClicked.getDesk(), "起", "急");
                            dishMgr.changeFsStr(dishClicked.getDesk(), "即", "急");

                            dishNext.setName("");
                            dishNext.setFs(64);
                        } else if (actionString.equals("整桌起")) {
                            dishMgr.changeFsStr(dishClicked.getDesk(), "叫", "起");
                            dishNext.setName("");
                            dishNext.setFs(67);
                        } else if (actionString.equals("整桌等")) {
                            dishMgr.changeFsStr(dishClicked.getDesk(), "即", "叫");
                            dishMgr.changeFsStr(dishClicked.getDesk(), "起", "叫");
                            dishMgr.changeFsStr(dishClicked.getDesk(), "急", "叫");
                            dishNext.setName("");
                            dishNext.setFs(61);
                        } else if (actionString.equals("菜已上齐")) {
                            dishNext.setName("");
                            dishNext.setFs(62);
                            // Every dish grouped under the clicked row is finished locally before
                            // the desk-wide code is sent.
                            for (Dish dish : dishClicked.getUnions()
                                 ) {
                                dishMgr.finishDish(dish);
                                KdsUtils.addActiveDish(dish);

                            }
                        } else if (actionString.equals("完成")) {

                            // Partial completion needs a count strictly between 0 and the picked
                            // dish's quantity. For example, with qty 3 and count 2, a dish with qty 2 and
                            // fs 43 is recorded and sent, and nothing is finished locally. A count
                            // of 0 or 3 finishes the whole dish instead.
                            if(count>0&&count<item.getQty()){
                                dishNext.setQty(count);
                                dishNext.setFs(43);//部分完成
                                KdsUtils.addActiveDish(dishNext);
                            }else{
                                if (item != null) dishNext = item; // the row's own dish is finished, not a copy
                                dishMgr.finishDish(dishNext);
                                KdsUtils.addActiveDish(dishNext);
                            }
                        } else if (actionString.equals("起凉菜")) {
                            dishNext.setFs(66);
                            dishNext.setName("起凉菜");
                        } else if (actionString.equals("起热菜")) {
                            dishNext.setFs(67);
                            dishNext.setName("起热菜");
                        } else if (actionString.equals("起主食")) {
                            dishNext.setFs(68);
                            dishNext.setName("起主食");
                        } else if (actionString.equals("修改要求")) {
                            // This uses the dialog's static selectedDish rather than the item
                            // passed to onAction, and it sends a copy of it.
                            if(DeskControlDialog.selectedDish != null){
                                dishNext = new Dish(DeskControlDialog.selectedDish);
                                dishNext.setFs(77);
                            }else{
                                return;
                            }

                        } else {
                            return;
                        }


                        // Redraws the local done view first and then routes the command. An empty
                        // target sends it to the selected client, and sendDishToClient returns at
                        // once when that client is null.
                        dishMgr.rebuildDoneView();
                        if(sendTarget.isEmpty()) {
                            sendDishToClient(client, dishNext);
                        }else{
                            //发给目标终端
                            for (KClient c : KdsCenter.getClients()) {
                                // Clients are matched by whole name against the comma-separated
                                // target. This device is always skipped, even
                                // when the target is "全部".
                                if (!c.getName().equals(KdsCenter.deviceName) && (isTargetName(c.getName())||sendTarget.equals("全部"))) {
                                    sendDishToClient(c, dishNext);
                                }
                            }
                        }
                        // Makes the next poll come about five seconds after any sent command,
                        // whatever was left of the count.
                        countdown = 5;
                    }
                });
                deskControlDialog.show(getSupportFragmentManager(), "DishDialogFragment");

            }
        });

        recyclerView.setAdapter(adapter);
        adapter.setUpFetchEnable(true);
        adapter.setUpFetchListener(new BaseQuickAdapter.UpFetchListener() {
            @Override
            public void onUpFetch() {

            }
        });



        // Shows the auth code alert when one is set. It then asks the selected client over MQTT
        // for its list, the same ":orglist" request the poll sends over the socket, with this
        // device's name appended. The update bar shown here is hidden by the MQTT listener or by a
        // successful poll.
        networkButton = findViewById(R.id.bt_network);
        networkButton.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                if(!KdsCenter.authCode.equals("")){
                    KdsCenter.showAlert(KdsControlActivity.this, KdsCenter.authCode);
                }
                if(client== null){
                    //client_not_found
                    return;
                }

                KdsMqttClient.getInstance().publish(client.getName().trim(),":orglist:" + deviceName.trim());
                updateProgressBar.setVisibility(View.VISIBLE);
            }
        });

        findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        itemSizeSpinner = (PowerSpinnerView) findViewById(R.id.spinner_select_item_size);
        itemSizeSpinner.setOnSpinnerItemSelectedListener(new OnSpinnerItemSelectedListener<String>() {
            @Override
            public void onItemSelected(int oldIndex, @Nullable String oldItem, int newIndex, String newText) {
                // Choosing the same entry again does nothing. A new choice is saved so that
                // populateClientSpinner preselects it after the next authorization.
                if(newIndex == oldIndex){
                    return;
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("control_client", newText);
                editor.apply();
                client = KdsCenter.findClientByName(newText);

                // 立即刷新
                countdown = 0;
            }
        });

        findViewById(R.id.bt_setup).setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                Intent intent = new Intent(KdsControlActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.bt_client).setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                Intent intent = new Intent(KdsControlActivity.this, EchoClientActivity.class);
                startActivity(intent);
            }
        });

        // This handler is global for the whole process, not only for this activity. Errors that
        // RxJava cannot deliver to a subscriber end up in handleError.
        RxJavaPlugins.setErrorHandler(error -> handleError(error));

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the polling stream so its callbacks no longer touch this activity's views.
        if (disposable != null) {
            disposable.dispose();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Clears the listener so MQTT messages that arrive while paused no longer drive this
        // screen.
        KdsMqttClient.getInstance().setMessageListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        autoTurn =  KdsCenter.parseIntOrZero(prefs.getString("auto_turn", "10"));
        timerProgressBar.setMax(autoTurn);
        colorMode = prefs.getString("desk_color_mode", "color0");
        deviceName = prefs.getString("device_name", "");
        sendTarget = prefs.getString("send_target", EMPTY);
        startCountdown("");

        if (deviceName.trim().equals("")) {
            Toasty.info(this, "请先设置名称", Toast.LENGTH_SHORT, true).show();
        } else {
            if (! KdsMqttClient.getInstance().isConnected()) {
                KdsMqttClient.getInstance().subscribeDesk(deviceName.trim());
            }
        }

        KdsMqttClient.getInstance().setMessageListener(new ResultCallback() {
            // Any MQTT message triggers this. It ignores the payload, rebuilds the grid from
            // DishMgr, restarts the full countdown and hides the update bar. It goes through
            // runOnUiThread because it changes views.
            private void showCurrent() {
                applyViewType(ViewType.CURR);
                countdown = autoTurn;
                updateProgressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onSuccess(final Object o) {
                runOnUiThread(() -> showCurrent());
            }

            @Override
            public void error(Object obj) {

            }
        });


    }


    @Override
    public void onStart() {
        super.onStart();


        deviceName = prefs.getString("device_name", "");

        KdsCenter.account = prefs.getString("account", "").trim();
        String key = prefs.getString("key", "").trim();

        String deviceId = KdsCenter.deviceId;
        String imei = KdsCenter.account;
        if (KdsCenter.account.equals("")) {
            findViewById(R.id.bt_setup).performClick();
        } else {
            if(!KdsCenter.hasDeviceSerial()){
                return;
            }
            Sentry.setTag("Account",KdsCenter.account+"_"+deviceName +"_"+ KdsCenter.brand+ KdsCenter.frontSn);
            KdsCenter.authorizeWithDialog(this, deviceName, key, new ResultCallback() {
                @Override
                public void onSuccess(Object o) {
                    KdsCenter.deviceName = deviceName;
                    KdsCenter.buildConfJson();
                    populateClientSpinner();

                }

                @Override
                public void error(Object obj) {
                    // The error callback is expected to carry a String message. Any other type
                    // would fail this cast.
                    String msg = (String) obj;
                    Toast.makeText(KdsControlActivity.this, msg, Toast.LENGTH_LONG).show();

                }
            });
        }


    }


    /**
     * Builds the polling stream once. The interval emits first after 3 s and then every second, on
     * its own background scheduler. The filter lowers countdown and passes a tick only at zero or
     * below. flatMap then resets countdown and queries the client. With autoTurn 10, ticks lower
     * the count from 10 to 0, the tenth tick polls, and the timer bar shows autoTurn minus
     * countdown, from 0 up to 10. The text parameter is not read.
     */
    public final void startCountdown(String text) {

        // If a stream already exists, this keeps it running instead of adding a second one. This
        // is why repeated onResume calls are harmless.
        if (disposable != null) {

        } else {
            Observable
                    .interval(3, 1, TimeUnit.SECONDS) //延迟3秒执行，之后每秒一次
                    .filter(new Predicate<Long>() {
                        @Override
                        public boolean test(Long aLong) throws Exception  {
                            countdown = countdown - 1;//每秒减一

                            timerProgressBar.setProgress(autoTurn - countdown);// 顺时针进度条
                            if (countdown <= 0) {

                                return true;
                            } else {
                                return false;

                            }
                        }
                    })
                    .flatMap(new Function<Long, ObservableSource<String>>() {
                                 @Override
                                 public ObservableSource<String> apply(Long aLong) {

                                     // 重置计数器，准备刷新
                                     countdown = autoTurn;
                                     // flatMap runs off the main thread, so view changes are
                                     // posted to it.
                                     runOnUiThread(() -> updateProgressBar.setVisibility(View.VISIBLE));
                                     // The update check needs the online flag still false, a tick
                                     // index above 2 and an available network. With the starting
                                     // countdown of 3 and nothing resetting it, the first poll
                                     // arrives at index 2, so the check waits for a later poll.
                                     if (online == false && aLong > 2 && NetworkUtil.isNetworkAvailable(KdsControlActivity.this)) {
                                         boolean showAlert = KdsCenter.brand.equals("SCREEN");
                                         online = true;

                                         runOnUiThread(() -> KdsCenter.checkAppUpdate(KdsControlActivity.this, KdsCenter.brand, showAlert, false));
                                     }


                                     // Polls the client directly only when it has an IP. With no
                                     // client or no IP it emits an empty string, which only
                                     // refreshes the clock in onNext.
                                     if(client != null){
                                         if(!client.getClientip().equals("")){
                                             //有ip
                                             return KdsCenter.sendToPrinterRx(client.getClientip(), 9100, ":orglist");

                                         }else{
                                             //无ip
                                             return Observable.just("");
                                         }

                                     }else {
                                         //找不到控制端
                                         return Observable.just("");
                                     }

                                 }
                             }
                    )
                    .retry()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<String>() {

                        // Runs on the main thread for each poll result. Every result updates the
                        // clock. A result starting with "err" switches to MQTT mode and
                        // re-requests the list there. A result starting with "[" is parsed as the
                        // dish list. Any other text leaves the update bar as it is.
                        public void onNext(String s) {
                            String str_time = new SimpleDateFormat("yyyy-MM-dd\nHH:mm").format(new Date(System.currentTimeMillis()));
                            TextView clock = (TextView) findViewById(R.id.time_text);
                            clock.setText(str_time);


                            if (s.startsWith("err")) {
                                directPrint = false;

                                networkButton.setTextColor(Color.parseColor("#fff0231e"));
                                networkButton.setText("移动网络");
                                KdsMqttClient.getInstance().publish(client.getName().trim(), ":orglist:" + deviceName.trim());
                                Drawable drawable = getResources().getDrawable(R.drawable.icon_refresh);
                                networkButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                                networkButton.setCompoundDrawablePadding(4);

                                return;
                            } else if (s.startsWith("[")) {
                                directPrint = true;
                                networkButton.setText(client.getClientip());
                                networkButton.setTextColor(Color.parseColor("#ff44b54b"));
                                networkButton.setCompoundDrawablesWithIntrinsicBounds(null, null,null, null);

                                Gson gson = new Gson();
                                // A TypeToken is needed so Gson builds a list of Dish objects
                                // rather than untyped maps.
                                ArrayList<Dish> dishes = gson.fromJson(s, new TypeToken<ArrayList<Dish>>(){}.getType());
                                if (dishes != null) {


                                    // The manager is reset before the new list is added, so the
                                    // grid reflects only the latest reply. If parsing yields null,
                                    // the old data stays and is only redrawn.
                                    dishMgr.reset();
                                    dishMgr.getRefundDishes().addAll(dishes);

                                }

                                dishMgr.rebuildDoneView();
                                applyViewType(ViewType.CURR);
                                updateProgressBar.setVisibility(View.INVISIBLE);
                            }



                        }

                        public void onError(Throwable e) {
                            SentryLogcatAdapter.e("get_desks", Thread.currentThread().getName() + "-----" + "ERR:" + e.getMessage());
                            networkButton.setTextColor(Color.parseColor("#fff0231e"));
                        }

                        public void onSubscribe(Disposable d) {
                            // Storing the subscription here is what makes later startCountdown
                            // calls skip building another stream.
                            disposable = d;
                        }

                        public void onComplete() {
                        }
                    });
        }
    }

    /**
     * Sorts errors that RxJava could not deliver. An UndeliverableException is first unwrapped to
     * its cause, with a toast. IO and socket errors show a toast and stop there. Interruptions are
     * dropped. NullPointerException, IllegalArgumentException and IllegalStateException go to the
     * thread's uncaught exception handler. Any other error is dropped without notice.
     */
    public final void handleError(Throwable error) throws Exception {
        if(error instanceof UndeliverableException){
            error = error.getCause();
            runOnUiThread(() -> Toast.makeText(this, "数据异常", Toast.LENGTH_SHORT).show());
        }
        if (error instanceof IOException || error instanceof SocketException) {
            // fine, irrelevant network problem or API that throws on cancellation
            runOnUiThread(() -> Toast.makeText(this, "IO数据异常", Toast.LENGTH_SHORT).show());
            return;
        }
        if (error instanceof InterruptedException) {
            // fine, some blocking code was interrupted by a dispose call
            return;
        }
        if ((error instanceof NullPointerException) || (error instanceof IllegalArgumentException)) {
            // that's likely a bug in the application
            Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
            return;
        }
        if (error instanceof IllegalStateException) {
            // that's a bug in RxJava or in a custom operator
            Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), error);
            return;
        }

    }

    /**
     * Lists a blank entry at index 0 followed by every client except this device. If the saved
     * name matches a client, that entry is selected, client is set and countdown is zeroed so
     * polling starts on the next tick. With clients [this device, A, B] and "B" saved, the list is
     * ["", A, B] and index 2 is selected. When two clients share a name, the last one wins. With
     * no match, the blank entry is selected.
     */
    public final void populateClientSpinner() {
        List<String> aux = new ArrayList<>();
        aux.add("");
        int index = 0;
        String auxString = prefs.getString("control_client", "");

        for (KClient c : KdsCenter.getClients()) {
            if (!c.getName().equals(KdsCenter.deviceName)) {
                aux.add(c.getName());
                if(auxString.equals(c.getName())){
                    index = aux.size() -1;
                    client = c;
                    countdown = 0;
                }
            }
        }

        itemSizeSpinner.setItems(aux);

        if(!aux.isEmpty()) {
            if(index < aux.size()){
                itemSizeSpinner.selectItemByIndex(index);
            }

        }
    }


/**
 * Splits on either an ASCII or a full-width comma and compares trimmed whole names. For example, a
 * target of "A， B" matches "B" but not "AB".
 */
private boolean isTargetName(String name) {
    for (String t : sendTarget.split("[,，]")) {
        if (t.trim().equals(name.trim())) {
            return true;
        }
    }
    return false;
}

/**
 * Stamps the dish's doing time and uploads it before sending. The JSON is made with bFwd forced to
 * 0, and bFwd and isprint are then put back, so the caller's Dish keeps those fields. The
 * transport follows the directPrint flag from the last poll.
 */
public final void sendDishToClient(final KClient client1, final Dish ds) {
    if (client1 == null) {
        return;
    }

    String clientIp = client1.getClientip();



    ds.setDoing_time(System.currentTimeMillis());
    KdsCenter.uploadDish(ds);
    int isprint = ds.getIsprint();
    int bFwd = ds.getbFwd();
    ds.setbFwd(0);
    final String json = new Gson().toJson(ds);
    ds.setbFwd(bFwd);
    ds.setIsprint(isprint);

    if(directPrint){
        // The direct send runs on a new thread because socket I/O cannot run on the main thread.
        // Only a failed send reports to the user.
        new Thread() {
            public void run() {
                boolean sent;
                // SocketClient is one shared instance that is reconfigured for each send. Holding
                // the class lock keeps another send from changing its target or charset between
                // configure and send.
                synchronized (SocketClient.class) {
                    SocketClient.getInstance().configure(clientIp, 9100, 10);
                    SocketClient.getInstance().setCharset("GBK");
                    sent = SocketClient.getInstance().send(json);
                }
                if (sent) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                        }
                    });

                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(KdsControlActivity.this, "呼叫失败，请检查网络！", Toast.LENGTH_LONG).show();

                        }
                    });

                }
            }
        }.start();
    }else{
        SocketClient.getInstance().configure(clientIp, 9100, 10);
        String passThrough = json;
        // In MQTT mode, the topic is the client's trimmed name and the payload is the same JSON.
        KdsMqttClient.getInstance().publish(client1.getName().trim(), passThrough);
    }



}
    /**
     * Only CURR refills the list. It takes the manager's display list and sorts it by desk id as
     * strings, so "10" sorts before "9". Every type still hands the list to the adapter and
     * updates the desk count at the bottom.
     */
    public final void applyViewType(ViewType type) {
        viewType = type;

        switch (viewType) {
            case CURR:
                dishes.clear();
                dishes.addAll(dishMgr.getDisplayList());
                Collections.sort(dishes, new Comparator<Dish>(){
                    public int compare(Dish s1, Dish s2) {
                        return s1.getDeskid().compareTo(s2.getDeskid());
                    }
                });
                break;
        }
        adapter.setNewData(dishes);

        bottomText.setText("桌台: "+dishes.size());
    }



    /**
     * Grid adapter for desk rows. It registers the desk name as the child-click target that opens
     * the control dialog. When the layout has a progress bar, it shows how many of the desk's
     * grouped dishes are done.
     */
    public class DeskAdapter extends BaseQuickAdapter<Dish, BaseViewHolder> {
        public DeskAdapter(int layoutResId, List<Dish> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(final BaseViewHolder helper, final Dish item) {

            helper.addOnClickListener(R.id.jd_item_desknameTv);


            helper.setText(R.id.jd_item_desknameTv, item.getDesk());

            ProgressBar progress_dish = helper.getView(R.id.progress_dish);

            if (progress_dish != null) {
                progress_dish.setMax(item.getUnionItemSize());
                progress_dish.setProgress(item.getDoneCount());
            }
            // The position argument is passed as 0 because bindDishView does not use it.
            bindDishView(helper, item, 0);
        }
    }

}
