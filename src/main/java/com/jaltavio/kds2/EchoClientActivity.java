/*
 * Lists the known KDS clients and measures three latencies for each remote peer: an MQTT round
 * trip, a socket ":info" request on the LAN, and an InetAddress.isReachable check. loadClients,
 * run from onResume, reads the account and key from shared preferences, loads the client list
 * through KdsCenter, and builds one ClientStatus per remote peer, resolving each IP on its own
 * thread. The onStart ping thread starts an InfoFetcher and a ReachabilityPinger for each resolved
 * entry every round, while runServer publishes an MQTT info request that the onResume listener
 * times. Workers write results into the shared ClientStatus objects, and a per-second timer
 * redraws the list, whose rows find them by IP through lookupState.
 */
package com.jaltavio.kds2;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.support.ProgressTask;
import app.support.ResultCallback;
import app.support.SocketClient;

import bst.func;

import com.jaltavio.kds2.vo.Conf;
import com.jaltavio.kds2.vo.KClient;
import com.jaltavio.util.KdsCenter;
import com.jaltavio.util.mqtt.KdsMqttClient;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DefaultObserver;
import io.reactivex.observers.DisposableObserver;
import io.reactivex.schedulers.Schedulers;
import io.sentry.Sentry;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class EchoClientActivity extends LogServerActivity {
    public EditText ipEdit;
    public EditText messageEdit;
    public LeftAdapter leftAdapter;
    public RecyclerView leftList;
    /**
     * Stays null until loadClients finds an account and key and loads the list from KdsCenter.
     */
    public List<KClient> clients = null;
    /**
     * Row picked by the user; convert compares rows to it by identity to choose the highlight
     * colour.
     */
    public KClient selectedClient = null;
    public Thread pingThread = null;
    /**
     * Loop flag for the ping thread: onStart sets it before starting the thread and onStop clears
     * it.
     */
    public boolean running = false;
    public String deviceName;
    public SharedPreferences prefs;
    /**
     * Set by runServer just before publishing; the MQTT listener subtracts it to get the
     * round-trip time.
     */
    public long pingStartNanos;
    /**
     * Empty means no account or key was configured; onDone shows it as a toast otherwise.
     */
    public String authMessage;
    private Disposable redrawDisposable;
    /**
     * Start value for infoLatency and liveLatency; being at least TIMEOUT_MS, it shows as a
     * timeout until the first measurement.
     */
    public static final int UNSET_LATENCY = 100000;
    /**
     * Used both as the isReachable wait in milliseconds and as the latency value that marks a
     * timeout or failure.
     */
    public static final int TIMEOUT_MS = 5000;
    public static final long SCAN_BATCH_MS = 500;
    /**
     * One sleep per round; with SCAN_BATCH_MS at 500, a single 6000 ms sleep already ends the wait
     * loop.
     */
    public static final long SLEEP_MS = 6_000;

    public EchoClientActivity() {
        super(R.layout.activity_echo_client);
    }

    /**
     * Records the start time, then sends ":info:" plus this device's name to each peer's name as a
     * topic. Setting mqttLatency to TIMEOUT_MS makes the row show a timeout until the listener
     * overwrites it with the measured time.
     */
    @Override
    public void runServer() {
        getPort();
        pingStartNanos = System.nanoTime();

        for (ClientStatus state : clientStates) {
            KdsMqttClient.getInstance().publish(state.name.trim(), ":info:" + deviceName.trim());
            state.mqttLatency = TIMEOUT_MS;
        }
    }
    /**
     * onWork loads the account data and client list; onDone shows the outcome and rebuilds
     * clientStates and the adapter data.
     */
    public void loadClients(){
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ProgressTask locator = new ProgressTask(this);
        locator.show("等待", "...", new ProgressTask.ProgressCallback() {
            @Override
            public void onWork() {
                authMessage = "";
                String account = prefs.getString("account","").trim();
                String key = prefs.getString("key","").trim();
                // A missing account or key leaves authMessage empty and clients unchanged, so
                // onDone shows the prompt to set authorization.
                if(account.equals("") || key.equals("")) return;
                byte[] res = func.RegCode(account,key);
                String content="";
                // A decoding failure goes to Sentry and leaves content empty, which is still
                // passed to parseConfig.
                try{content = new String(res,"UTF-8");}catch (Exception e){Sentry.captureException(e);}
                authMessage =  KdsCenter.parseConfig(content);
                clients = KdsCenter.getClients();
                KdsCenter.refreshSelectedDishes();
                int n = clients.size();
            }
            @Override
            public void onDone() {
                if(authMessage.equals("")){
                    Toast.makeText(EchoClientActivity.this, "请先设置账号授权", Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(EchoClientActivity.this, authMessage, Toast.LENGTH_LONG).show();
                }
                leftAdapter.setNewData(clients);
                // Cleared before rebuilding so that running loadClients on each resume does not
                // add duplicate entries.
                synchronized (clientStates) { clientStates.clear(); }
                // no account configured yet: nothing to scan
                if (clients == null) return;
                for(KClient cl : clients){
                    // Entries for this device itself and for IPs starting with "10." get no status
                    // entry, so their rows show blank latency fields.
                    if(cl.getDeviceid().equals(KdsCenter.deviceId)) continue;
                    if(cl.getClientip().startsWith("10.")) continue;

                    ClientStatus r = new ClientStatus();
                    r.name = cl.getName();
                    r.ip = cl.getClientip();
                    r.port = 9100;
                    synchronized (clientStates) { clientStates.add(r); }
                    // Until this resolver fills in address, the ping thread skips the entry.
                    new Thread(new HostResolver(cl.getClientip(), 9100)).start();
                }
            }
        });
    }
    /**
     * Shared by the UI, the ping thread and the worker threads; onDone and the ping loop lock on
     * it, while the workers, lookupState and the adapter read it without the lock.
     */
    public final ArrayList<ClientStatus> clientStates = new ArrayList<>();
    /**
     * Latencies are in milliseconds. infoLatency -1 means the connection was refused, and a value
     * of at least TIMEOUT_MS means timeout or failure. mqttLatency 0 means no request was sent yet
     * and is shown blank.
     */
    public static class ClientStatus {
        public String name = "";
        public String ip = "";
        public InetAddress address = null;
        public int port = 9100;
        public String version = "";
        public long infoLatency = UNSET_LATENCY; // 默认一个很大的数表示未设置
        public long liveLatency = UNSET_LATENCY; // 同上
        public long mqttLatency = 0; // 等待
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ipEdit = findViewById(R.id.ip_edit);
        messageEdit = findViewById(R.id.message_edit);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        deviceName = prefs.getString("device_name", "");
        leftList = (RecyclerView) findViewById(R.id.recycler_view_left);
        leftList.setLayoutManager(new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false));
        leftList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        leftAdapter = new LeftAdapter(R.layout.kd_client_scan_item, clients);
        leftAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
                // The selection is the KClient object itself, so the highlight follows the object
                // in clients and not the position.
                selectedClient = clients.get(position);
                leftAdapter.notifyItemChanged(position);
            }
        });

        leftList.setAdapter(leftAdapter);
        // First tick after 3 s, then one each second; observeOn puts onNext on the main thread, so
        // the redraw picks up latencies written by worker threads without any posting of its own.
        Observable<Long> ob3 = Observable.interval(3, 1, TimeUnit.SECONDS).subscribeOn(Schedulers.computation()).observeOn(AndroidSchedulers.mainThread());
        redrawDisposable = ob3.subscribeWith(new DisposableObserver<Long>() {
            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Long aLong) {
                leftAdapter.notifyDataSetChanged();
            }

            @Override
            public void onComplete() {
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        loadClients();
        deviceName = prefs.getString("device_name", "");
        // Subscribes to this device's name only when the client is not connected yet.
        if(!KdsMqttClient.getInstance().isConnected()){
            KdsMqttClient.getInstance().subscribeDesk(deviceName.trim());
        }
        // Replies are JSON parsed into Conf. A parse failure leaves conf null and the message is
        // ignored. conf.getConf() is matched against ClientStatus.ip.
        KdsMqttClient.getInstance().setMessageListener(new ResultCallback() {
            @Override
            public void onSuccess(Object msg) {
                String ret = (String) msg;
                Conf conf = null;
                try {
                    conf = new Gson().fromJson(ret, Conf.class);
                } catch (Exception e) {
                }
                if (conf != null) {
                    String client = conf.getConf();
                    ClientStatus status = lookupState(client);
                    if (status != null) {
                        // Elapsed time since runServer published, in ms; for example, a reply
                        // arriving 120 ms after publishing stores 120.
                        status.mqttLatency = (System.nanoTime() - pingStartNanos) / 1_000_000;
                        // Version text is custom followed by forward, the same form InfoFetcher
                        // stores.
                        status.version = conf.getCustom() + conf.getForward();
                    }

                }
            }
            @Override
            public void error(Object msg) {

            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        pingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (running) {
                    // Holds the lock only while starting threads; the workers themselves run
                    // outside it.
                    synchronized (clientStates) {
                    for (int n = 0; n < clientStates.size(); n++) {
                        ClientStatus r = clientStates.get(n);
                        // Entries whose host has not resolved yet are skipped this round.
                        if (r.address != null) {
                            Thread t = new Thread(new InfoFetcher(r.address, r.port));
                            t.setName("Pinger80 " + r.ip + ":" + r.port);
                            t.start();
                            Thread t2 = new Thread(new ReachabilityPinger(r.address, r.port));
                            t2.setName("PingerAv " + r.ip + ":" + r.port);
                            t2.start();
                        }
                    }
                    }
                    // The wait loop runs once: after one SLEEP_MS sleep, i is 6000, which is not
                    // below 500, so a round repeats about every 6 s.
                    int i = 0;
                    while (i<SCAN_BATCH_MS) {
                        // An interrupt from onStop ends the thread here instead of waiting for the
                        // running check.
                        try { Thread.sleep(SLEEP_MS); i += SLEEP_MS; } catch (InterruptedException innerError) { return; }
                    }
                }
            }
        });
        running = true;
        pingThread.start();
    }

    @Override
    public void onStop() {
        running = false;
        // Interrupt wakes the thread from its sleep so it stops without waiting out the 6 s.
        if (pingThread != null) pingThread.interrupt();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Stops the per-second redraw timer so it no longer touches the adapter after the activity
        // is destroyed.
        if (redrawDisposable != null) redrawDisposable.dispose();
        super.onDestroy();
    }

    public class LeftAdapter extends BaseQuickAdapter<KClient, BaseViewHolder> {
        public LeftAdapter(int layoutResId, @Nullable List<KClient> data) {
            super(layoutResId, data);
        }

        @Override
        public void convert(@NonNull BaseViewHolder helper, KClient item) {
            if (item == null) return;
            helper.setText(R.id.cl_item_ordTv, String.valueOf(item.getOrd()));
            String state = item.getClientip();
            helper.setText(R.id.cl_item_dishStateTv, state);
            if (item.getDeviceid().equals(KdsCenter.deviceId)) {
                helper.setTextColor(R.id.cl_item_nameTv, getResources().getColor(R.color.silver));
                helper.setTextColor(R.id.cl_item_dishStateTv, getResources().getColor(R.color.silver));
                helper.setText(R.id.cl_item_nameTv, item.getName());
            } else {
                helper.setTextColor(R.id.cl_item_nameTv, getResources().getColor(R.color.dark_blue));
                helper.setTextColor(R.id.cl_item_dishStateTv, getResources().getColor(R.color.dark_blue));
                helper.setText(R.id.cl_item_nameTv, item.getName());
            }
            // Looked up by IP, so clients without an entry, such as this device, get blank latency
            // fields.
            ClientStatus r = lookupState(state);
            if (r != null) {
                // For example, 5000 set by runServer shows as a timeout, 0 is blank, and 37 shows
                // as 37ms.
                if (r.mqttLatency >= TIMEOUT_MS) {
                    helper.setText(R.id.cl_item_mqttTv, "移动网络 - 超时");
                    helper.setTextColor(R.id.cl_item_mqttTv, getResources().getColor(R.color.colorAccent));
                } else if (r.mqttLatency == 0) {
                    helper.setText(R.id.cl_item_mqttTv, "");
                } else {
                    helper.setText(R.id.cl_item_mqttTv, "移动网络  " + r.mqttLatency + "ms");
                    helper.setTextColor(R.id.cl_item_mqttTv, getResources().getColor(R.color.colorPrimaryDark));
                }
                // liveLatency starts at 100000, which is at least 5000, so the row shows a timeout
                // until the first reachability check finishes.
                if (r.liveLatency >= TIMEOUT_MS) {
                    helper.setText(R.id.cl_item_liveTv, "超时");
                    helper.setTextColor(R.id.cl_item_liveTv, getResources().getColor(R.color.colorAccent));
                } else {
                    helper.setText(R.id.cl_item_liveTv, r.liveLatency + "ms");
                    helper.setTextColor(R.id.cl_item_liveTv, getResources().getColor(R.color.colorPrimaryDark));
                }
                String s = r.version;
                if (!s.isEmpty()) s = " 版本 " + s; else s = " ";
                s += "  局域网 ";
                // -1 comes from a refused connection in InfoFetcher.
                if (r.infoLatency >= TIMEOUT_MS) {
                    helper.setText(R.id.cl_item_infoTv, s + "- 超时");
                } else if (r.infoLatency == -1) {
                    helper.setText(R.id.cl_item_infoTv, s + "- 拒绝");
                } else {
                    helper.setText(R.id.cl_item_infoTv, s + r.infoLatency + "ms");
                }
            } else {
                helper.setText(R.id.cl_item_mqttTv, "");
                helper.setText(R.id.cl_item_liveTv, "");
                helper.setText(R.id.cl_item_infoTv, "");
            }
            if (item == selectedClient)
                helper.setBackgroundRes(R.id.cl_item_main, R.color.light_blue);
            else
                helper.setBackgroundRes(R.id.cl_item_main, R.color.light_gray);
        }

        public void notifyItemAt(int index) {
            super.notifyItemChanged(index);
        }
    }

    /**
     * Sends ":info" to one peer over SocketClient and records the time and version in the matching
     * ClientStatus. An "err:" reply containing "refused" stores -1, and any other "err:" reply
     * stores TIMEOUT_MS. Other replies store the elapsed ms, which also covers the lookup and JSON
     * parse. Any exception is swallowed and the entry keeps its old values.
     */
    public class InfoFetcher implements Runnable {
        public final InetAddress address;
        public final int port;

        public InfoFetcher(InetAddress address, int port) {
            this.address = address;
            this.port = port;
        }

        @Override
        public void run() {
            long start = System.nanoTime();
            try {
                ClientStatus r = null;
                // Matches by both address and port; if no entry matches, the request is still sent
                // but nothing is recorded.
                for (int n = 0; n < clientStates.size(); n++) {
                    if (address.equals(clientStates.get(n).address) && clientStates.get(n).port == port) {
                        r = clientStates.get(n);
                        break;
                    }
                }
                String recvMsg = SocketClient.getInstance().request(address.getHostAddress(), port, ":info","UTF-8",true);
                if (recvMsg.startsWith("err:") && recvMsg.contains("refused")) {
                    if (r != null) r.infoLatency = -1;
                } else if (recvMsg.startsWith("err:")) {
                    if (r != null) r.infoLatency = TIMEOUT_MS;
                } else {
                    Conf conf = null;
                    try {
                        conf = new Gson().fromJson(recvMsg, Conf.class);
                    } catch (Exception e) {
                    }
                    long latency = (System.nanoTime()-start)/1_000_000;

                    if (r != null) {
                        r.infoLatency = latency;
                        if (conf != null) {
                            r.version = conf.getCustom() + conf.getForward();
                        }
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Times InetAddress.isReachable with a TIMEOUT_MS wait for every entry matching this address
     * and port. False or an IOException stores TIMEOUT_MS. Entries whose address is still null
     * throw when compared, and the outer catch skips them.
     */
    public class ReachabilityPinger implements Runnable {
        public final InetAddress address;
        public int port;

        public ReachabilityPinger(InetAddress address, int port) {
            this.address = address;
            this.port = port;
        }

        @Override
        public void run() {
            for (int n = 0; n < clientStates.size(); n++) {
                try {
                    ClientStatus r = clientStates.get(n);
                    if (r.address.equals(address) && r.port == port) {
                        long start = System.nanoTime();
                        try {
                            if (r.address.isReachable(TIMEOUT_MS)) {
                                long latency = (System.nanoTime() - start) / 1_000_000;
                                r = clientStates.get(n);
                                r.liveLatency = latency;
                                // set writes back the same object that was just changed.
                                clientStates.set(n, r);
                            } else {
                                r = clientStates.get(n);
                                r.liveLatency = TIMEOUT_MS;
                                clientStates.set(n, r);
                            }
                        } catch (IOException e) {
                            r = clientStates.get(n);
                            r.liveLatency = TIMEOUT_MS;
                            clientStates.set(n, r);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Resolves the host string once and stores the address in every entry with the same ip and
     * port. A failed lookup is ignored, leaving address null so the ping thread never probes that
     * entry.
     */
    public class HostResolver implements Runnable {
        public String host;
        public int port;

        public HostResolver(String host, int port) {
            this.host = host;
            this.port = port;
        }

        @Override
        public void run() {
            try {
                InetAddress address = InetAddress.getByName(host);
                for (int n = 0; n < clientStates.size(); n++) {
                    ClientStatus r = clientStates.get(n);
                    if (r.ip.equals(host)) {
                        if (r.port == port) {
                            r.address = address;
                            r.port = port;
                            clientStates.set(n, r);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns the first entry whose ip equals the argument, or null; both the adapter and the MQTT
     * listener find entries this way.
     */
    public final ClientStatus lookupState(String ip) {
        ClientStatus r = null;
        for (ClientStatus state : clientStates) {
            if (state.ip.equals(ip)) {
                r = state;
                break;
            }
        }
        return r;
    }


    /**
     * Runs the native TCP client for host, port and options, ignoring data and posting each
     * notification to the log. An exception is logged by its message, and the closing log line
     * follows whether the call returned or threw.
     */
    public class TcpClientTask extends WorkThread {
        public final String host;
        public final int port;
        public final String options;

        public TcpClientTask(String host, int port, String options) {
            this.host = host;
            this.port = port;
            this.options = options;
        }

        @Override
        public void doWork() {
            EchoClientActivity.this.postLog("Starting client");
            try {
                func.nativeStartTcpClient(this.host, this.port, this.options, new func.OnNativeListener() {
                    @Override
                    public int onData(byte[] bytes) {
                        return 0;
                    }

                    @Override
                    public int onNotify(String s) {
                        EchoClientActivity.this.postLog(s);
                        return 0;
                    }
                });
            } catch (Exception e) {
                EchoClientActivity.this.postLog(e.getMessage());
            }
            EchoClientActivity.this.postLog("Client terminated.");
        }
    }
}
