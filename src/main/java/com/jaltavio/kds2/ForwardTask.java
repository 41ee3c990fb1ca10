/*
 * Runs one background thread that, every 300 ms while forwarding is on, empties the dish manager's
 * print queue and wait queue into JSON frames, each ending in "\n[CUT]\n", and pushes them to
 * other client devices over a socket on port 9100. getInstance creates and starts the thread once,
 * and setup must then attach the DishMgr and listener and switch forwarding on; until then each
 * pass only sleeps. Each client is sent to on the RxJava io scheduler. On success a log is posted
 * through the REST API. The loop does not wait for those sends, so lastError and the shared log
 * text are written from io threads. A pass with both queues empty only saves the urge queue.
 */
package com.jaltavio.kds2;

import com.jaltavio.kds2.vo.Cate;
import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.KClient;
import com.jaltavio.kds2.vo.KdsData;
import com.jaltavio.util.KdsCenter;
import com.jaltavio.util.RestClient;
import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import io.sentry.android.core.SentryLogcatAdapter;
import io.sentry.Sentry;

import io.reactivex.schedulers.Schedulers;

import app.support.ResultCallback;
import app.support.SocketClient;

public class ForwardTask extends Thread {
    /**
     * Set once by getInstance, which is synchronized, so two racing callers still get the same
     * started thread.
     */
    public static ForwardTask instance = null;
    /**
     * Loop condition for run; it is checked again right after each sleep, so clearing it ends the
     * thread without one more pass.
     */
    public boolean running = true;
    /**
     * Holds the message for the most recent client whose three send attempts all failed; an io
     * thread writes it, not the loop thread.
     */
    public String lastError = "";
    public ResultCallback listener = null;
    /**
     * Volatile because setup and stopForwarding run on other threads while run reads it every 300
     * ms tick.
     */
    public volatile boolean forwarding = false;
    public DishMgr dishMgr;

    /**
     * Lazily creates the thread and starts it exactly once; later calls return the same running
     * instance.
     */
    public synchronized static ForwardTask getInstance() {
        if (instance != null) return instance;
        instance = new ForwardTask();
        instance.start();
        return instance;
    }

    /**
     * Pauses work without ending the thread: the loop keeps sleeping and skipping until setup sets
     * the flag again.
     */
    public void stopForwarding() {
        forwarding = false;
    }

    /**
     * Listener and dishMgr are assigned before the volatile write to forwarding, so by the time
     * the loop sees forwarding true it also sees these two values.
     */
    public void setup(DishMgr d, ResultCallback l) {
        listener = l;
        this.dishMgr = d;
        forwarding = true;
    }

    @Override
    public void run() {
        super.run();
        while (running) {
            try {
                // An interrupt during this sleep throws InterruptedException, which the outer
                // catch reports to the listener before the loop goes on.
                Thread.sleep(300);
                if (!running) break;
                if (!forwarding) continue;
                KdsCenter.dispatchDishes(dishMgr.getOutboundQueue(), KdsUtils.notifyQueue);
                String sStr = "";
                Dish d;
                // Size check and poll are separate calls, so poll can still return null if another
                // thread empties the queue; the null check covers that. Each dish is stamped with
                // the local IP only while it is serialized, then cleared. Two dishes give
                // "{…}\n[CUT]\n{…}\n[CUT]\n".
                while (dishMgr.getPrintQueue2().size() > 0) {
                    d = dishMgr.getPrintQueue2().poll();
                    if (d != null) {
                        d.setbFwd(1);
                        d.setSrcIP(KdsCenter.localIp);
                        sStr = sStr + (new Gson()).toJson(d)+"\n[CUT]\n";
                        d.setSrcIP("");
                    }
                }
                StringBuilder logBuilder = new StringBuilder("传送：");
                String fStr = "";
                // Wait-queue dishes are serialized with bFwd 0 and only marked 1 afterwards, so
                // the sent JSON carries 0 while the object in memory ends as 1. Each dish also
                // adds a "desk|state|name x qty" line to the log text.
                while (dishMgr.getWaitQueue().size() > 0) {
                    d = dishMgr.getWaitQueue().poll();
                    if (d != null) {
                        d.setbFwd(0);
                        d.setSrcIP(KdsCenter.localIp);
                        fStr = fStr + (new Gson()).toJson(d)+"\n[CUT]\n";
                        d.setSrcIP("");
                        d.setbFwd(1);
                        logBuilder.append(d.getDesk()).append("|").append(d.getFsStr()).append("|").append(d.getName()).append("x").append(d.getQtyUnit()).append("\n");
                    }
                }
                // Idle tick: nothing goes to any client and the listener is not called; only the
                // urge queue is saved.
                if (sStr.equals("") && fStr.equals("")) {
                    KdsUtils.saveDishQueue(dishMgr.getUrgeQueue());
                    continue;
                }

                try {
                    RestClient.ApiInterface apiService = RestClient.getApi();
                    // sStr and fStr are reassigned in the loops above, so they are not effectively
                    // final; these copies let the anonymous classes below capture them.
                    String finalFStr1 = fStr;
                    String finalSStr1 = sStr;
                    Observable<KClient> observable = Observable.fromIterable(KdsCenter.getClients());

                    // Only clients with at least one of all_send, select_send or all_forward set
                    // go on to the send step; all others are dropped here.
                    observable.filter(new Predicate<KClient>() {
                        @Override
                        public boolean test(@NonNull KClient kClient) throws Exception {
                            return (kClient.isAll_send() || kClient.isSelect_send() || kClient.isAll_forward());
                        }
                    }).observeOn(Schedulers.io()).flatMap(new Function<KClient, ObservableSource<KdsData>>() {
                                @Override
                                public ObservableSource<KdsData> apply(@NonNull KClient t) throws Exception {
                                    String rst;
                                    try {
                                    // A client with both a send flag and all_forward gets the
                                    // print-queue payload in the same frame as a non-empty
                                    // wait-queue payload, and alone when the wait payload is
                                    // empty. The "{" check skips empty payloads.
                                    if ((t.isAll_send() || t.isSelect_send()) && finalFStr1.startsWith("{")) {
                                        String payload = t.isAll_forward() ? finalFStr1 + finalSStr1 : finalFStr1;
                                        // up to three attempts before giving up
                                        rst = SocketClient.getInstance().send(t.getClientip(), 9100, payload, "GBK", true);
                                        if (rst.startsWith("err")) {
                                            rst = SocketClient.getInstance().send(t.getClientip(), 9100, payload, "GBK", true);
                                        }
                                        if (rst.startsWith("err"))
                                            rst = SocketClient.getInstance().send(t.getClientip(), 9100, payload, "GBK", true);
                                        // After the third failure the client gets a placeholder
                                        // KdsData instead of an error, so the stream goes on and
                                        // onError is not called for plain send failures.
                                        if (rst.startsWith("err")) {
                                            lastError = "传送[" + t.getName() + "]失败";
                                            return Observable.just(new KdsData(t.getClientip() + " snd skip"));
                                        }
                                        // logBuilder is shared by all clients on this tick, so a
                                        // later client's log also holds the earlier clients'
                                        // success lines.
                                        logBuilder.append("传送：").append(t.getName()).append(t.getClientip()).append(" 成功");
                                        Cate cate = new Cate("207", logBuilder.toString(),"");
                                        return apiService.postLog(KdsCenter.buildItemParams(), cate);
                                    } else if (t.isAll_forward() && finalSStr1.startsWith("{")) {
                                        rst = SocketClient.getInstance().send(t.getClientip(), 9100, finalSStr1, "GBK", true);
                                        if (rst.startsWith("err")) {
                                            rst = SocketClient.getInstance().send(t.getClientip(), 9100, finalSStr1, "GBK", true);
                                        }
                                        if (rst.startsWith("err"))
                                            rst = SocketClient.getInstance().send(t.getClientip(), 9100, finalSStr1, "GBK", true);
                                        if (rst.startsWith("err")) {
                                            lastError = "转发[" + t.getName() + "]失败";
                                            return Observable.just(new KdsData(t.getClientip() + " fw skip"));
                                        }
                                        logBuilder.append("转发：").append(t.getName()).append(t.getClientip()).append(" 成功");
                                        Cate cate = new Cate("208", logBuilder.toString(),"");
                                        return apiService.postLog(KdsCenter.buildItemParams(), cate);
                                    }
                                    } catch (Exception e) {
                                        // Exceptions from the socket or the API call become an
                                        // error signal, held back until all clients finish and
                                        // then passed to onError.
                                        return Observable.error(e);
                                    }
                                    // Clients with nothing to send this tick end here. An example
                                    // is a send-only client on a tick that had only print-queue
                                    // dishes.
                                    return Observable.just(new KdsData(""));
                                }
                            }, true)

                            .subscribe(new Observer<KdsData>() {
                                @Override
                                public void onSubscribe(Disposable d) {

                                }

                                @Override
                                public void onNext(KdsData kdsData) {
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // Async failures are only logged and sent to Sentry; the
                                    // listener never hears of them.
                                    SentryLogcatAdapter.e("sysUtil", "转发日志Cloud : Error:" + e.getMessage());
                                    Sentry.captureException(e);
                                }

                                @Override
                                public void onComplete() {

                                }
                            });
                } catch (Throwable throwable) {
                    // Catches only synchronous failures while building the chain, such as getApi
                    // or getClients throwing. A throwable with a null message is dropped without
                    // calling the listener.
                    if (throwable.getMessage() != null) {
                        SentryLogcatAdapter.e("throwable", "" + throwable.getMessage());
                        if (listener != null) {
                            listener.error("ForwardTask:" + throwable.getMessage());
                        }
                    }
                }

                // Called as soon as the chain is subscribed, before any client send has finished,
                // so it does not mean delivery succeeded.
                if (listener != null) {
                    listener.onSuccess("");
                }
            } catch (Exception e) {
                // Any other exception on this pass goes to the listener, and the loop carries on
                // with the next tick.
                if (listener != null) {
                    listener.error("ForwardTask:" + e.getMessage());
                }
            }
        }
        // Reached only once running is false; clears forwarding so the stopped thread reports as
        // not forwarding.
        forwarding = false;
    }
}
