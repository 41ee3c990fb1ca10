/*
 * Shows today's pre-stock plan as a horizontal row of department cards, each holding a vertical
 * list of food items, and keeps it current by polling the server. A one-second Rx interval
 * increments tickCounter on an io thread and lets a tick through once the counter reaches
 * refreshInterval. Each tick that passes fetches the signed prestock request, and the main-thread
 * observer swaps the result into stockList and resets the counter to 0. Confirming an item's
 * quantity in its dialog posts a setstock request through updateStock, and a failed save sets the
 * counter to refreshInterval so that the next tick reloads the list.
 */
package com.jaltavio.kds2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bst.BSTClient;

import com.jaltavio.kds2.vo.KdsData;
import com.jaltavio.kds2.vo.PreStock;
import com.jaltavio.util.KdsCenter;
import com.jaltavio.util.KdsRestClient;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.support.ResultCallback;

import es.dmoral.toasty.Toasty;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class KdsJDPreStockActivity extends AppCompatActivity {
    /**
     * Seconds between polls, static so it is shared by every instance.
     */
    public static int refreshInterval = 30;
    public RecyclerView recyclerView;
    public PreStockAdapter adapter;
    public SharedPreferences preferences;
    /**
     * Set to the tapped card's stock by the item click listener.
     */
    public PreStock selectedStock = null;
    public int retryCount = 0;
    /**
     * Seconds since the last successful load. It is read and written under a lock on the activity,
     * because the poll filter runs on an io thread while the observer and save callbacks change it
     * too.
     */
    public int tickCounter = 0;
    public boolean paused = false;
    /**
     * The same list instance backs the adapter, so loads clear and refill it in place rather than
     * replacing it.
     */
    public List<PreStock> stockList = new ArrayList();

    /**
     * Binds one PreStock per card. It keeps only a weak reference to the activity for the quantity
     * dialogs opened from its rows.
     */
    public static class PreStockAdapter extends BaseQuickAdapter<PreStock, BaseViewHolder> {
        public WeakReference<KdsJDPreStockActivity> activityRef;

        public PreStockAdapter(KdsJDPreStockActivity activity, int layoutResId, @Nullable List<PreStock> data) {
            super(layoutResId, data);

            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void convert(BaseViewHolder helper, PreStock item) {
            if (item != null) {
                helper.setText(R.id.jd_item_deptNameTv, item.getDeptName());
                // The expected count is dinner plus lunch people, e.g. 20 and 15 show "预计 35".
                helper.setText(R.id.jd_item_ppleTv, "预计 " + (item.getPpleDinner() + item.getPpleLunch()));
                helper.setText(R.id.jd_item_MemoTv, item.getMemo());

                // A stock state of 1 tints the card light blue; any other value tints it gray.
                if (item.getStockState() == 1) {
                    helper.setBackgroundRes(R.id.jd_item_Tv, R.color.light_blue);
                }
                else {
                    helper.setBackgroundRes(R.id.jd_item_Tv, R.color.light_gray);
                }

                RecyclerView foodsView = helper.getView(R.id.recycler_view_food);

                // A new layout manager and FoodAdapter are created on every bind, so the nested
                // list always shows the current card's details.
                foodsView.setLayoutManager(new GridLayoutManager(mContext, 1, LinearLayoutManager.VERTICAL, false));

                BaseQuickAdapter adapter = new FoodAdapter(R.layout.kd_jd_prestock_doc_item, item.getDetails());

                adapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
                    @Override
                    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                        // The position indexes the details of the card captured at bind time.
                        // Clicks on the count view reach this listener as well, but they match no
                        // case and are ignored.
                        PreStock.Item thisItem = item.getDetails().get(position);

                        switch (view.getId()){
                            // 完成就是按下确认数量
                            case R.id.jd_item_finishTv:
                                // The dialog is prefilled with the planned total of dinner plus
                                // lunch quantity.
                                InputDialog dialog = new InputDialog(activityRef.get(), thisItem.getFoodName()+" 实际备货数", "" + (thisItem.getPDinnerQty() + thisItem.getPLunchQty()),
                                        new ResultCallback() {
                                    @Override
                                    public void onSuccess(Object obj) {
                                        float actQty = KdsCenter.parseFloatOrZero((String) obj);
                                        // Only a positive quantity is saved, with state 1. Zero or
                                        // less closes the dialog with no request.
                                        if (actQty > 0) {
                                            activityRef.get().updateStock("" + thisItem.getID(), actQty, 1);
                                        }
                                    }

                                    @Override
                                    public void error(Object e) {

                                    }
                                });

                                dialog.show();

                                break;
                        }
                    }
                });

                foodsView.setAdapter(adapter);
            }
         }
    }

    /**
     * Binds one food row. The number shown is the 1-based position. A ready item shows its sold
     * quantity in gray with "修改", and any other item shows its planned dinner plus lunch total in
     * black with "完成".
     */
    public static class FoodAdapter extends BaseQuickAdapter<PreStock.Item, BaseViewHolder> {
        public FoodAdapter(int layoutResId, @Nullable List<PreStock.Item> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(BaseViewHolder helper, PreStock.Item item) {
            helper.setText(R.id.jd_item_dishStateTv, String.valueOf(helper.getLayoutPosition() + 1));
            helper.setText(R.id.jd_item_dishNameTv, item.getFoodName());
            if (item.isReady()) {
                helper.setText(R.id.jd_item_finishTv, "修改");
                helper.setTextColor(R.id.jd_item_dishNameTv, Color.GRAY);
                helper.setTextColor(R.id.jd_item_dishCountTv, Color.GRAY);
                helper.setText(R.id.jd_item_dishCountTv, String.valueOf(item.getSellQty()));
            }
            else {
                helper.setText(R.id.jd_item_finishTv, "完成");
                helper.setTextColor(R.id.jd_item_dishNameTv, Color.BLACK);
                helper.setTextColor(R.id.jd_item_dishCountTv, Color.BLACK);
                helper.setText(R.id.jd_item_dishCountTv, String.valueOf(item.getPDinnerQty() + item.getPLunchQty()));
            }

            helper.addOnClickListener(R.id.jd_item_dishCountTv);
            helper.addOnClickListener(R.id.jd_item_finishTv);

        }
    }

    /**
     * Returns the first run of digits and dots. For "ab12.5kg3", the letters before the digits are
     * skipped, "12.5" is collected, and 'k' ends the run, so "12.5" is returned. Text with no
     * digit or dot gives "". Dots are accepted anywhere, so "1.2.3" comes back whole.
     */
    public static String parseLeadingNumber(String text) {
        text = text.trim();

        if (text == null || "".equals(text)) {
            return "";
        }

        String numberString = "";

        for (int i = 0; i < text.length(); i++) {
            if ((text.charAt(i) >= '0' && text.charAt(i) <= '9') || text.charAt(i) == '.') {
                numberString += text.charAt(i);
            }
            else {
                if (!numberString.equals(""))
                    return numberString;
            }
        }

        return numberString;
    }

    /**
     * The tick value is ignored. Params are built fresh on each call, so every request carries a
     * new nonce and signature.
     */
    private Observable<KdsData> fetchStock(KdsRestClient.ApiInterface apiService, Long x) throws Exception {
        Observable<KdsData> tt = apiService.kdsApi(buildPreStockParams());

        return tt;
    }

    /**
     * Queries "prestocklist" rows for today's date through BSTClient. A parsed list replaces
     * stockList's contents, and a null parse leaves the current list showing.
     */
    public void loadPreStockList() {
        SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd");
        Date qdt = new Date(System.currentTimeMillis());
        String queryDate = formater.format(qdt);

        new BSTClient(this).queryRows("prestocklist", queryDate, "", new ResultCallback() {
            @Override
            public void onSuccess(Object obj) {
                String jsonString = (String) obj;
                List<PreStock> preStocks = null;
                String xx = "";

                preStocks = new Gson().fromJson(jsonString, new TypeToken<List<PreStock>>() {
                }.getType());

                if (preStocks != null) {
                    xx = new Gson().toJson(preStocks);
                    stockList.clear();
                    stockList.addAll(preStocks);
                    adapter.notifyDataSetChanged(); // 通知数据变化
                }
            }

            @Override
            public void error(Object obj) {
            }
        });
    }

    /**
     * Holds the poll subscription from onSubscribe so onDestroy can stop it.
     */
    public Disposable disposable_ = null;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Passing the layout to the superclass has it inflated during super.onCreate, so findViewById
     * works right after that call.
     */
    public KdsJDPreStockActivity() {
        super(R.layout.activity_jd_prestock);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the views inflated there.
        setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_left);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.HORIZONTAL));
        adapter = new PreStockAdapter(this, R.layout.kd_jd_prestock_doc, stockList);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                PreStock item = stockList.get(position);

                selectedStock = item;

            }
        });

        recyclerView.setAdapter(adapter);
        findViewById(R.id.bt_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.bt_setup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(KdsJDPreStockActivity.this, SettingsActivity.class);

                startActivity(i);
            }
        });

        KdsRestClient.ApiInterface apiService = KdsRestClient.getApi();

        // Starts one below the interval. With 30, tick 0 raises the counter to 30 but fails the
        // aLong > 0 test, and tick 1 raises it to 31 and passes, so the first fetch comes about
        // one second after start.
        tickCounter = refreshInterval - 1;
        Observable.interval(0, 1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .filter(new Predicate<Long>() {
                    @Override
                    public boolean test(@NonNull Long aLong) {
                        synchronized (KdsJDPreStockActivity.this) {
                            tickCounter++;

                            // Once past the threshold, every tick passes until a successful onNext
                            // resets the counter, so each second without a result sends another
                            // request.
                            return tickCounter >= refreshInterval && aLong > 0;
                        }
                    }
                })
                .flatMap(x -> fetchStock(apiService, x))
                .retry()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<KdsData>() {
                    @Override
                    public void onNext(@NonNull KdsData data) {
                        // Shows the time of the last successful refresh.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-d  HH:mm");
                        String sysTimeStr = sdf.format(new Date(System.currentTimeMillis()));
                        ((TextView) findViewById(R.id.time_text)).setText(sysTimeStr);
                        synchronized (KdsJDPreStockActivity.this) {
                            tickCounter = 0;
                        }

                        // A response without stocks leaves the current list and adapter untouched.
                        if (data.getStocks() != null) {
                            stockList.clear();
                            stockList.addAll(data.getStocks());
                            adapter.setNewData(stockList); // 通知数据变化

                        }
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {

                        Toasty.error(KdsJDPreStockActivity.this, e.getMessage()).show();
                    }

                    @Override
                    public void onSubscribe(@NonNull Disposable disposable) {
                        // Stored so onDestroy can dispose of the subscription and stop the
                        // polling.
                        disposable_ = disposable;
                    }

                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing of the subscription stops the interval and any request in flight from reaching
        // this activity after it is destroyed.
        Disposable disp = disposable_;

        if (disp != null)
            disp.dispose();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Requests today's stock for every department, with an empty dept, and a nonce from the
     * current milliseconds.
     */
    public final Map<String, String> buildPreStockParams() {
        Map<String, String> params;
        String httpNonce = String.valueOf(System.currentTimeMillis());

        params = new HashMap<String, String>();

        Date qdt = new Date(System.currentTimeMillis());
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
        String queryDate = fmt.format(qdt);

        params.put("action", "prestock");
        params.put("date", queryDate);
        params.put("dept", "");
        params.put("signtype", "sha1");
        params.put("nonce", httpNonce);
        // The signature is computed over the map before msg_sign is added, so it must stay the
        // last entry put. A field added after it would not be covered by the signature.
        params.put("msg_sign", KdsRestClient.sign(params, KdsRestClient.secretKey));

        return params;
    }

    /**
     * Sends the food code, the action as the state, and the quantity as a float string, e.g. 12
     * becomes "12.0". It is signed the same way as buildPreStockParams.
     */
    public final Map<String, String> buildSetStockParams(String foodCode, float qty, int action) {
        Map<String, String> params;
        String httpNonce = String.valueOf(System.currentTimeMillis());

        params = new HashMap<String, String>();

        params.put("action", "setstock");
        params.put("food", foodCode);
        params.put("state", String.valueOf(action));
        params.put("qty",  String.valueOf(qty));
        params.put("signtype", "sha1");
        params.put("nonce", httpNonce);
        params.put("msg_sign", KdsRestClient.sign(params, KdsRestClient.secretKey));

        return params;
    }

    /**
     * Asynchronous call. Transport failures and HTTP errors show an error and schedule a list
     * reload, and a body with non-zero status schedules a list reload.
     */
    public void updateStock(String foodCode, float qty, int action) {
        Map<String, String> actParams = buildSetStockParams(foodCode, qty, action);
        KdsRestClient.ApiInterface apiService = KdsRestClient.getApi();

        Call acCall = apiService.callKdsApi(actParams);
        Callback<KdsData> onAccept = new Callback<KdsData>() {
            @Override
            public void onResponse(Call<KdsData> call, Response<KdsData> response) {
                if (!response.isSuccessful()) {
                    Toasty.error(KdsJDPreStockActivity.this, "保存失败 " + response.code()).show();
                    synchronized (KdsJDPreStockActivity.this) {
                        // Setting the counter to the interval makes the next tick pass the filter,
                        // so the list reloads within about a second instead of waiting out the
                        // interval.
                        tickCounter = refreshInterval;
                    }
                }
                else {
                    KdsData responseObj = response.body();

                    // A null body or a status of 0 leaves the polling schedule unchanged.
                    if (responseObj != null) {
                        if (responseObj.getStatus() != 0) {
                            synchronized (KdsJDPreStockActivity.this) {
                                tickCounter = refreshInterval;
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<KdsData> call, Throwable t) {
                Toasty.error(KdsJDPreStockActivity.this, "保存失败").show();
                synchronized (KdsJDPreStockActivity.this) {
                    tickCounter = refreshInterval;
                }
            }
        };

        acCall.enqueue(onAccept);
    }
}
