/*
 * Runs a full-screen display of dishes received by a TCP listener on port 9101. Each frame is
 * split on [CUT]: JSON arrays replace the grid of dishes, and JSON objects show one dish, register
 * the device or join a WiFi network. Array frames and shown single dishes are saved to an internal
 * file, and onResume redraws them when KdsCenter.forward is "OK". A five-second timer refreshes
 * the device label and pushes device info as JSON, and finish stops the listener.
 */
package com.jaltavio.kds2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import bst.TcpPoller;
import bst.func;

import com.jaltavio.kds2.holder.ButtonViewHolder;
import com.jaltavio.kds2.vo.Conf;
import com.jaltavio.util.KdsCenter;
import com.jaltavio.util.NetworkUtil;
import com.jaltavio.util.WifiHelper;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.gcssloop.widget.PagerGridLayoutManager;
import com.google.gson.Gson;

import app.support.ResultCallback;
import app.support.SocketClient;

import io.reactivex.disposables.Disposable;
import io.sentry.Sentry;
import io.sentry.android.core.SentryLogcatAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.Observer;

import com.google.gson.reflect.TypeToken;

public class ScreenMainActivity extends AppCompatActivity {

	/**
	 * Created and started by startServer from onCreate; finish halts it.
	 */
	private TcpPoller socketServer = null;
	private RecyclerView recyclerView;
	/**
	 * Holds the text of the last saved JSON frame, which loadSavedDishes reads back.
	 */
	private String imageFileName = "food.bmp";
	public ScrollView scrollView;
	public TextView logView;
	private ImageView backImage;
	/**
	 * Reused by the timer and the registration callback, each of which fills it and sends it as
	 * JSON through func.SetDeviceInfo.
	 */
	public Conf conf = new Conf();

	public String serverHost = "";
	public String deviceKey;
	public int pageIndex;
	private PagerGridLayoutManager pagerLayoutManager;
	/**
	 * These are only defaults; showDishes overwrites rows and columns from the dish count before
	 * building the layout manager.
	 */
	private int gridRows = 3;
	private int gridCols = 4;
	public TextView networkText;
	public EditText wifiNameEdit;
	public EditText wifiPasswordEdit;
	public String deviceName  = "";
	private SharedPreferences prefs;
	private BaseQuickAdapter showAdapter;

	/**
	 * This list is passed directly to ShowAdapter; it is replaced on the UI thread and followed by
	 * showDishes.
	 */
	private List<com.jaltavio.kds2.vo.Dish> dishes = new ArrayList<>();
	/**
	 * Kept so that onDestroy can stop the five-second timer.
	 */
	Disposable intervalDisposable = null;

	/**
	 * Chooses the disk cache strategy in ShowAdapter.convert: ALL when true, AUTOMATIC otherwise.
	 */
	private boolean preloadEnabled = false;
	/**
	 * Passing the layout to the super constructor lets AppCompatActivity inflate it, so onCreate
	 * needs no setContentView.
	 */
	public ScreenMainActivity() {
		super(R.layout.activity_kds_show);
	}
	/**
	 * After finishing, stops the listener and, on a new thread, connects to this device's own port
	 * 9101 and sends ":qu\n", which keeps the socket calls off the UI thread.
	 */
	@Override
	public void finish() {
		super.finish();
		socketServer.halt();
		new Thread(() -> {
			SocketClient.getInstance().connect("127.0.0.1", 9101, 10);
			try {
				SocketClient.getInstance().send(":qu\n");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setTheme must run before super.onCreate so the theme without an action bar is in force
		// when the window is built.
		setTheme(R.style.AppTheme_NoActionBar);
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		deviceName = prefs.getString("device_name","");
		recyclerView =  findViewById(R.id.recycler_view_show);
		// The grid stays hidden until showDishes has at least one dish.
		recyclerView.setVisibility(View.GONE);
		scrollView = findViewById(R.id.scroll_view);
		logView = findViewById(R.id.log_view);
		backImage = findViewById(R.id.imageView_back);
		networkText = findViewById(R.id.bt_network);
		// A long press on the network label silences the ringtone and closes the screen; returning
		// false leaves the long click unconsumed.
		networkText.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				KdsCenter.stopRingtone();
				finish();
				return false;
			}
		});

		findViewById(R.id.bt_wifi).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});
		// Emits ticks 0, 1, 2, … every five seconds, starting at once; observeOn delivers each
		// onNext on the main thread, so it may touch views.
		Observable.interval(0, 5, TimeUnit.SECONDS)
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(new Observer<Long>() {
					@Override
					public void onSubscribe(Disposable d) {
						intervalDisposable = d;
					}
					@Override
					public void onNext(Long value) {
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						Date date = new Date(System.currentTimeMillis());
						String datetime=formatter.format(date);
						// Re-read on every tick so a name saved by a register frame appears
						// without a restart.
						deviceName = prefs.getString("device_name","");
						String ip = NetworkUtil.getIpAddress(ScreenMainActivity.this);
						String netInfo = "";
						// The label reads name：ip, or deviceId：ip when no name is saved.
						if(deviceName.equals("")){
							netInfo = KdsCenter.deviceId + "："+ip;
						}else{
							netInfo = deviceName+"："+ip;
						}
						networkText.setText(netInfo);
						boolean iswify = NetworkUtil.isWifiConnected(ScreenMainActivity.this);
						// Green when on WiFi, red otherwise.
						if(iswify){
							networkText.setTextColor(Color.parseColor("#FF44B54B"));
						}else{
							networkText.setTextColor(Color.parseColor("#FFF0231E"));
						}
						conf.setDeviceid(KdsCenter.deviceId);
						conf.setAccount(KdsCenter.account);
						conf.setDevicename(deviceName);
						conf.setForward(KdsCenter.forward);
						// The conf field carries the current time, formatted yyyy-MM-dd HH:mm:ss.
						conf.setConf(datetime);
						SentryLogcatAdapter.e("KdsMainActivity","SetDeviceInfo :"+new Gson().toJson(conf));
						func.SetDeviceInfo(new Gson().toJson(conf));
                        // value%100==1 holds on ticks 1, 101, 201, …, that is 5 s after start and
                        // then every 500 s, which limits how often reconnection is tried.
                        if(value%100==1){
                            // With no network connection, switches WiFi on and adds and enables a
                            // fixed network profile.
                            if(!NetworkUtil.isConnected(ScreenMainActivity.this)){
                                WifiHelper wifiHelper = new WifiHelper(ScreenMainActivity.this);
                                wifiHelper.enableWifi();
                                wifiHelper.addAndEnableNetwork(wifiHelper.createConfiguration("eTag","WIFI_PASSWORD",3));

                            }
                        }
					}
					@Override
					public void onError(Throwable e) {
						// In RxJava, an error ends the interval, so the label stops refreshing
						// after this.
						SentryLogcatAdapter.e("KdsMainActivity","Interval : Error:"+e.getMessage());
					}
					@Override
					public void onComplete() {

					}
				});
		startServer();
	}

	/**
	 * Disposing stops the timer, whose ticks would otherwise keep updating this activity's views.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(intervalDisposable!=null){
			intervalDisposable.dispose();
		}
	}

	/**
	 * Only when KdsCenter.forward is "OK" are the setup panel hidden and the saved dishes redrawn;
	 * the device id is logged on every resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		KdsCenter.hideSystemUi(this);
		if(KdsCenter.forward.equals("OK")){
			findViewById(R.id.layout_comm).setVisibility(View.GONE);
			loadSavedDishes();
		}
		postLog(KdsCenter.deviceId);
	}
	/**
	 * Re-applies the immersive flags each time the window regains focus.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			hideNavigationBar();
		}
	}
	/**
	 * LAYOUT_STABLE with LAYOUT_HIDE_NAVIGATION lays content out as if the bars were absent, so it
	 * does not shift when a swipe briefly reveals them.
	 */
	private void hideNavigationBar() {
		Window window = getWindow();
		View decorView = window.getDecorView();
		// Hide both the navigation and status bar.
		decorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_LOW_PROFILE
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
				| View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
				| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY//黏性，滑动隐藏，过三两秒重新隐藏
		);
	}
	/**
	 * Glide's clearDiskCache must not run on the main thread. On the main looper it moves to a new
	 * thread and returns true before clearing finishes; on any other thread it clears before
	 * returning. It returns false only when an exception escapes the call made on the current
	 * thread.
	 */
	boolean clearImageCache(){
		try {
			//清除图片缓存
			if(Looper.myLooper() == Looper.getMainLooper()){
				new Thread(new Runnable() {
					@Override
					public void run() {
						Glide.get(ScreenMainActivity.this).clearDiskCache();

					}
				}).start();
			}else{
				Glide.get(this).clearDiskCache();
			}
			return true;
		}
		catch (Exception e){
			e.printStackTrace();
		}
		return false;
	}
	/**
	 * Builds a WPA-PSK profile that allows TKIP and CCMP. The SSID and key are wrapped in double
	 * quotes, as WifiConfiguration expects for plain text, so ssid Kitchen becomes "Kitchen";
	 * hiddenSSID allows joining a network that does not broadcast its name.
	 */
	private void connectWifi(String ssid, String passphrase) {
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration conf = new WifiConfiguration();
		conf.SSID = "\"" + ssid + "\"";
		conf.preSharedKey = "\"" + passphrase + "\"";
		conf.hiddenSSID = true;
		conf.status = WifiConfiguration.Status.ENABLED;
		conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		int netId = wifiManager.addNetwork(conf);
		// Passing true asks the system to connect to this network and disable the other configured
		// ones.
		wifiManager.enableNetwork(netId, true);
	}


	/**
	 * Fills the single-dish panel with the name, getPrc as the price, getBz as the memo and a
	 * 元/unit label. getDesk is loaded as an image only when it contains "http"; otherwise the
	 * background keeps its old image. skipMemoryCache makes each load skip Glide's memory cache,
	 * and when imagesaved is true a second request into the same view follows the first.
	 */
	public void showDish(com.jaltavio.kds2.vo.Dish dish, boolean imagesaved){
		TextView nametv = findViewById(R.id.tv_screen_name);
		nametv.setText(dish.getName());
		TextView pricetv = findViewById(R.id.tv_screen_price);
		pricetv.setText(dish.getPrc());
		TextView memotv = findViewById(R.id.tv_screen_memo);
		memotv.setText(dish.getBz());
		TextView unittv = findViewById(R.id.tv_screen_unit);
		unittv.setText("元/"+dish.getUnit());
		if(dish.getDesk().contains("http")){
			if(imagesaved){
				Glide.with(this).load(dish.getDesk())
						.skipMemoryCache(true)
						.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
						.into(backImage);
			}
			Glide.with(this).load(dish.getDesk())
					.skipMemoryCache(true)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.into(backImage);
		}
	}

	/**
	 * Restores what the last frame saved. Text starting with "{" is one dish, shown only if its
	 * name is non-empty; text starting with "[" replaces the grid when it holds at least one dish.
	 * Any other text leaves the screen as it is.
	 */
	private void loadSavedDishes(){
		String imagecontent = KdsCenter.readInternalFile(imageFileName);
		if(imagecontent.startsWith("{")){
			try {
				com.jaltavio.kds2.vo.Dish dish = new Gson().fromJson(imagecontent,new TypeToken<com.jaltavio.kds2.vo.Dish>() {}.getType());
				if(!dish.getName().equals("")){
					findViewById(R.id.layout_comm).setVisibility(View.GONE);
					showDish(dish,false);
				}
			} catch (Exception e) {
				// A bad saved object is reported to Sentry with the raw text attached, instead of
				// being thrown out of onResume.
				Sentry.setExtra("Dish", imagecontent);
				Sentry.captureException(e);
			}
		}
		else if(imagecontent.startsWith("[")){
			ArrayList<com.jaltavio.kds2.vo.Dish> dishList = new Gson().fromJson(imagecontent,new TypeToken<ArrayList<com.jaltavio.kds2.vo.Dish>>() {}.getType());
			if(dishList != null && dishList.size() > 0) {
				dishes.clear();
				dishes.addAll(dishList);
				showDishes();
			}
		}
	}
	/**
	 * Registers the frame handler with the TCP listener on port 9101 and starts it. onSuccess
	 * receives each frame as a String; error receives status messages such as "Listening success!"
	 * as well as failures.
	 */
	private void startServer() {
		socketServer = new TcpPoller(9101, 1, new ResultCallback() {
			@Override
			public void onSuccess(Object data) {
				String frame = (String) data;
				// One frame may carry several messages separated by the literal text [CUT]; e.g.
				// "[…][CUT]{…}" yields two parts, which are handled in order.
				String[] campos = frame.split("\\[CUT]");
				// Every part is logged, trimmed and prefixed with Data:, before any part is
				// parsed.
				if(campos.length>0){
					for(String cpos: campos){
						String mess = "Data:"+cpos.trim();
						postLog(mess);
					}
				}
				for (String content : campos) {
				content = content.trim();
				try{
					// An array replaces the whole grid. The half-second sleep blocks the calling
					// thread before the UI update is posted.
					if(content.startsWith("[")){
						ArrayList<com.jaltavio.kds2.vo.Dish> dishList = new Gson().fromJson(content,new TypeToken<ArrayList<com.jaltavio.kds2.vo.Dish>>() {}.getType());
						if(dishList != null && dishList.size() > 0) {
							try{
								Thread.sleep(500);
							}catch (InterruptedException e) {
								e.printStackTrace();
							}
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// the adapter's list changes on the UI thread, where it is drawn
									dishes.clear();
									dishes.addAll(dishList);
									showDishes();
								}
							});
						}
                        // The raw array text is saved even if it parses to an empty list;
                        // loadSavedDishes then leaves the screen unchanged.
                        KdsCenter.writeInternalFile(imageFileName,content);

					}
					else if(content.startsWith("{")){
						com.jaltavio.kds2.vo.Dish dish = new Gson().fromJson(content, com.jaltavio.kds2.vo.Dish.class);
						if(dish!=null){
							// getFs() 0 shows one dish, but only on model codes 2600 and 2602;
							// other models neither save nor show it.
							if(dish.getFs()==0){
								if(KdsCenter.modelCode.equals("2600")||KdsCenter.modelCode.equals("2602")){
									KdsCenter.writeInternalFile(imageFileName,content);
									// Clearing the disk cache here, and the memory cache on the UI
									// thread, makes showDish fetch the image afresh even when the
									// URL is the same.
									Glide.get(ScreenMainActivity.this).clearDiskCache();
									try {
										Thread.sleep(1000);
									}catch (InterruptedException e) {
										e.printStackTrace();
									}
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Glide.get(ScreenMainActivity.this).clearMemory();
											showDish(dish,true);
										}
									});
								}
							}
							else if(dish.getFs()==7){
								if(dish.getCate().equals("register")){
									SharedPreferences.Editor editor = prefs.edit();
									editor.putString("device_name", dish.getName());
									editor.putString("account", dish.getPrc());
									editor.putString("key", dish.getBz());
									// apply writes in the background, so the in-memory fields are
									// set directly and the steps below do not wait for the write.
									editor.apply();
									deviceName = dish.getName();
									KdsCenter.account = dish.getPrc();
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											// On success, the device info is pushed at once rather
											// than on the next tick, the setup panel is hidden and
											// the saved dishes are redrawn. On failure, the error
											// text is shown as a long toast.
											KdsCenter.authorizeWithDialog(ScreenMainActivity.this, deviceName, dish.getBz(), new ResultCallback() {
												@Override
												public void onSuccess(Object data) {
													conf.setDeviceid(KdsCenter.deviceId);
													conf.setAccount(KdsCenter.account);
													conf.setDevicename(deviceName);
													conf.setForward(KdsCenter.forward);
													func.SetDeviceInfo(new Gson().toJson(conf));
													findViewById(R.id.layout_comm).setVisibility(View.GONE);
													loadSavedDishes();
												}

												@Override
												public void error(Object errmsg) {
													Toast.makeText(ScreenMainActivity.this, (String)errmsg, Toast.LENGTH_LONG).show();
												}
											});
										}
									});

								}
								else if(dish.getCate().equals("wifi")){
									connectWifi(dish.getName(),dish.getBz());
								}
							}
							else if(dish.getFs()==1){
								// getFs() 1 re-reads the device name and the trimmed account from
								// preferences.
								deviceName = prefs.getString("device_name","");
								KdsCenter.account = prefs.getString("account","").trim();
								String key = prefs.getString("key", "").trim();
							}
						}
					}

				}
				catch (Exception e){

				}
				}

			}
			@Override
			public void error(Object errmsg) {
				// Every status is logged. "Listening success!" turns the label green with 地址: and
				// the IP, and any text containing nativeT_ERR turns it red with 故障: and the IP.
				final String msg = (String)errmsg;
				postLog(msg);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (msg.equals("Listening success!")) {
							String mess = "地址:" + NetworkUtil.getIpAddress(ScreenMainActivity.this);
							networkText.setText(mess);
							networkText.setTextColor(Color.parseColor("#FF44B54B"));
						}else if(msg.contains("nativeT_ERR")){
							String mess = "故障:" + NetworkUtil.getIpAddress(ScreenMainActivity.this);
							networkText.setText(mess);
							networkText.setTextColor(Color.parseColor("#FFF0231E"));
						}
					}
				});
			}
		});
		socketServer.start();
	}
	/**
	 * Callable from any thread, because the append is posted to the UI thread; messages containing
	 * 9100 are dropped.
	 */
	public void postLog(String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!msg.contains("9100")) {
					appendLog(msg);
				}
			}
		});
	}
	/**
	 * Must run on the UI thread; it scrolls to the bottom so the newest line stays in view.
	 */
	public void appendLog(String msg) {
		logView.append(msg);
		logView.append("\n");
		scrollView.fullScroll(View.FOCUS_DOWN);
	}

	/**
	 * Replaces the layout manager with a new paged grid of gridRows by gridCols, so each call
	 * picks up the sizes showDishes just set.
	 */
	private void setupGridLayoutManager() {
		pagerLayoutManager = new PagerGridLayoutManager(gridRows,gridCols, 1);
		pagerLayoutManager.setPageListener(new PagerGridLayoutManager.PageListener() {
			@Override
			public void onPageSelect(int index) {

			}

			@Override
			public void onPageSizeChanged(int index) {
			}
		});
		recyclerView.setLayoutManager(pagerLayoutManager);
	}
	/**
	 * Picks a grid that fits the dish count on one page up to 24 dishes: e.g. 5 dishes give 2×3, 9
	 * give 3×3 and 13 give 4×4. Above 20 the grid stays 4×6, and further dishes go to later pages.
	 * Each call builds a new adapter over the same dishes list.
	 */
	private void showDishes(){
		if(dishes.size()>0){
			recyclerView.setVisibility(View.VISIBLE);
			if(dishes.size()<=2){
				gridRows = 1;
				gridCols = 2;
			}else if(dishes.size()<=4){
				gridRows = 2;
				gridCols = 2;
			}else if(dishes.size()<=6){
				gridRows = 2;
				gridCols = 3;
			}else if(dishes.size()<=8){
				gridRows = 2;
				gridCols = 4;
			}else if(dishes.size()==9){
				gridRows = 3;
				gridCols = 3;
			} else if(dishes.size()<=12){
				gridRows = 3;
				gridCols = 4;
			} else if(dishes.size()<=16){
				gridRows = 4;
				gridCols = 4;
			}else if(dishes.size()<=20){
				gridRows = 4;
				gridCols = 5;
			}
			else{
				gridRows = 4;
				gridCols = 6;
			}
			setupGridLayoutManager();
			showAdapter = new ShowAdapter(R.layout.kd_food_show_item, dishes);
			recyclerView.setAdapter(showAdapter);
		}else{
			recyclerView.setVisibility(View.GONE);
		}

	}
	/**
	 * Binds one dish per grid cell from the shared dishes list.
	 */
	class ShowAdapter extends BaseQuickAdapter<com.jaltavio.kds2.vo.Dish, ButtonViewHolder> {
		ShowAdapter(int layoutResId, @Nullable List<com.jaltavio.kds2.vo.Dish> data) {
			super(layoutResId, data);
		}

		@Override
		protected void convert(ButtonViewHolder helper, com.jaltavio.kds2.vo.Dish item) {

			helper.setText(R.id.jd_item_dishNameTv,item.getName());
			helper.setText(R.id.jd_item_dishMemoTv,"");
			float price = KdsCenter.parseFloatOrZero(item.getPrc());
			helper.setText(R.id.jd_item_dishPriceTv,KdsCenter.formatNumber(price)+"/"+item.getUnit());
			ImageView imageView =  helper.getView(R.id.imageView_food);
			// A layout without imageView_food shows only the text fields.
			if(imageView==null) return;
			// getSn() picks the scale type: 0 gives FIT_CENTER, 2 gives FIT_XY, and 1 or any other
			// value gives CENTER_CROP.
			if(item.getSn()==0){
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}else if(item.getSn()==1){
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}else if(item.getSn()==2){
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			}else{
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			// Only getDesk values containing "http" are loaded; skipMemoryCache keeps a rebind
			// from reusing a bitmap held in memory.
			if(item.getDesk().contains("http")){
				if(imageView!=null){
					if(preloadEnabled){
						Glide.with(ScreenMainActivity.this).load(item.getDesk())
								.skipMemoryCache(true)
								.diskCacheStrategy(DiskCacheStrategy.ALL)
								.into(imageView);
					}else{
						Glide.with(ScreenMainActivity.this).load(item.getDesk())
								.skipMemoryCache(true)
								.diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
								.into(imageView);
					}
				}
			}


		}
	}
}
