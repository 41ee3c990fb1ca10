/*
 * Connects a device to an MQTT 5 broker through a HiveMQ Rx client held by the static instance,
 * and exchanges kitchen data on per-desk topics. subscribeDesk connects with credentials built
 * from the account and desk, then subscribes to that desk's cmd and orglist topics and sends each
 * incoming publish to onMessageReceived. That method answers requests, updates DishMgr, or passes
 * parsed data to the one messageListener. publish sends commands only while the connected flag,
 * which the connect and subscribe callbacks keep, is true.
 */
package com.jaltavio.util.mqtt;

import android.content.Context;
import android.os.Build;

import com.jaltavio.kds2.DishMgr;
import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.KdsData;
import com.jaltavio.util.KdsCenter;
import com.google.gson.Gson;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.exceptions.MqttClientStateException;

import io.reactivex.disposables.Disposable;
import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.Objects;

import com.hivemq.client.mqtt.mqtt5.Mqtt5RxClient;
import com.hivemq.client.mqtt.MqttClient;

import com.hivemq.client.mqtt.mqtt5.message.connect.connack.Mqtt5ConnAck;

import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5PublishResult;

import com.hivemq.client.rx.FlowableWithSingle;

import com.hivemq.client.mqtt.mqtt5.message.subscribe.suback.Mqtt5SubAck;

import io.reactivex.CompletableObserver;
import io.reactivex.Flowable;
import io.reactivex.Single;

import app.support.ResultCallback;

public class KdsMqttClient {
    /**
     * Set by onConnectSuccess and onComplete, and reset from the client's real state in onError;
     * publish sends nothing while it is false.
     */
    public boolean connected = false;
    /** The desk whose topics the open connection listens on. */
    public String subscribedDesk = "";
    /**
     * Within this class clientId, branchCode, deviceId, storeName and retryCount are only stored
     * and returned through the getters and setters; the connection itself uses KdsCenter values.
     */
    public String clientId;
    public String branchCode;
    public String deviceId;
    public String storeName;
    public boolean reconnecting;
    public int retryCount;
    public Mqtt5RxClient mqttClient;
    public ResultCallback messageListener = null;
    public Context appContext;
    /**
     * Built when the class is initialised, so the broker host is read from KdsCenter at that
     * moment and stays fixed afterwards.
     */
    public static KdsMqttClient instance = new KdsMqttClient();

    public KdsMqttClient() {
        // the broker runs on the shop's host, pref next_ip (as the time server); HiveMQ's default when unset
        String host = KdsCenter.backOfficeHost().replaceAll(":\\d+$", "");
        Mqtt5RxClient builder = MqttClient.builder()
                .identifier(KdsCenter.deviceId)
                .serverHost(host.isEmpty() ? "localhost" : host)
                .serverPort(1883)
                .useMqttVersion5()
                .buildRx();
        this.mqttClient = builder;
    }

    public static KdsMqttClient getInstance() {
        return instance;
    }

    public void subscribeDesk(String desk) {
        // On API level 21 or lower no connection is tried, and the device stays marked as not
        // connected.
        if (Build.VERSION.SDK_INT <= 21) {
            this.connected = false;
            return;
        }
        try {
            // For account "A1" and desk " 3 ", the trimmed username is "A1_3". The password is the
            // device id's bytes in the platform charset, and keep-alive is 60 seconds.
            Single con_basic = this.mqttClient.connectWith()
                    .simpleAuth()
                    .username(KdsCenter.account + "_" + desk.trim())
                    .password(KdsCenter.deviceId.getBytes())
                    .applySimpleAuth()
                    .keepAlive(60)
                    .applyConnect();

            // The topics become "kdA1/3/cmd" at QoS 1 and "kdA1/3/orglist" at QoS 2. Because of
            // andThen below, the subscribe is only sent after the connect succeeds.
            FlowableWithSingle basic = this.mqttClient.subscribePublishesWith()
                    .topicFilter("kd" + KdsCenter.account + "/" + desk.trim() + "/cmd")
                    .qos(MqttQos.AT_LEAST_ONCE)
                    .addSubscription()
                    .topicFilter("kd" + KdsCenter.account + "/" + desk.trim() + "/orglist")
                    .qos(MqttQos.EXACTLY_ONCE)
                    .applySubscription()
                    .applySubscribe();

            // Connect first, then listen on the desk's command and order-list topics
            con_basic.doOnSuccess(connAck -> { subscribedDesk = desk.trim(); onConnectSuccess((Mqtt5ConnAck) connAck); })
                    .doOnError(error -> ((Throwable) error).getMessage())
                    .ignoreElement()
                    .andThen(basic.doOnSingle(subAck -> Objects.toString(((Mqtt5SubAck) subAck).getReasonCodes()))
                            .doOnNext(publish -> {
                                try {
                                    // A failure on one message is caught and reported to Sentry,
                                    // so it does not end the subscription stream.
                                    onMessageReceived((Mqtt5Publish) publish);
                                } catch (Exception e) {
                                    Sentry.captureException(e);
                                }
                            })
                            .ignoreElements())
                    .subscribe(new CompletableObserver() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onComplete() {
                            KdsMqttClient.this.connected = true;
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A failed or dropped connection is no longer connected, so the next
                            // subscribeDesk connects again. A connect refused because the client
                            // is still connected for another desk (the device name was changed)
                            // closes that connection and connects for this desk.
                            KdsMqttClient.this.connected = mqttClient.getState().isConnected();
                            // subscribedDesk is only set on a successful connack, so comparing
                            // with it tells a desk change apart from a repeated call for the same
                            // desk, which does not reconnect.
                            if (e instanceof MqttClientStateException && connected && !desk.trim().equals(subscribedDesk)) {
                                // onErrorComplete makes the retry for the new desk run even if the
                                // disconnect itself fails.
                                mqttClient.disconnect().onErrorComplete().subscribe(() -> subscribeDesk(desk));
                            }
                        }
                    });

        }
        catch (Exception e) {
            // Only exceptions thrown while building the flows land here; asynchronous failures go
            // to onError above.
            e.printStackTrace();
        }
    }

    public String getBranchCode() {
        return this.branchCode;
    }

    public String getClientId() {
        return this.clientId;
    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public String getStoreName() {
        return this.storeName;
    }

    public boolean isConnected() {
        return this.connected;
    }

    public final void onConnectSuccess(Mqtt5ConnAck connAk) throws Exception {
        this.connected = true;
    }

    /**
     * The payload is decoded in the platform charset. The topic is matched by substring, and "cmd"
     * is checked first, so a topic containing both words is treated as a command.
     */
    public final void onMessageReceived(Mqtt5Publish publish) throws Exception {
        String str = new String(publish.getPayloadAsBytes());

        if (publish.getTopic().toString().contains("cmd")) {
            if (str.startsWith(":orglist:")) {
                // ":orglist:" is 9 characters, so ":orglist:7" gives desk "7", and
                // DishMgr.emptyJson is sent to "kd<account>/7/orglist".
                String dskId = str.substring(9);
                String topic = "kd" + KdsCenter.account + "/" + dskId + "/orglist";

                Flowable pbPublishRes = Flowable.just(Mqtt5Publish.builder()
                        .topic(topic)
                        .qos(MqttQos.AT_LEAST_ONCE)
                        .payload(DishMgr.emptyJson.getBytes())
                        .build());

                mqttClient.publish(pbPublishRes)
                        .doOnNext(pubAck -> {
                            String msg = new String(((Mqtt5PublishResult) pubAck).getPublish().getPayloadAsBytes());
                        })
                        .ignoreElements()
                        .subscribe();
            }
            else if (str.startsWith(":info:")) {
                // ":info:" is 6 characters; the rest is the desk id, and the config JSON is sent
                // to that desk's cmd topic.
                String dskId = str.substring(6);
                String topic = "kd" + KdsCenter.account + "/" + dskId + "/cmd";

                Flowable pbPublishRes = Flowable.just(Mqtt5Publish.builder()
                        .topic(topic)
                        .qos(MqttQos.AT_LEAST_ONCE)
                        .payload(KdsCenter.buildConfJson().getBytes())
                        .build());

                mqttClient.publish(pbPublishRes)
                        .doOnNext(pubAck -> {
                            String msg = new String(((Mqtt5PublishResult) pubAck).getPublish().getPayloadAsBytes());
                        })
                        .ignoreElements()
                        .subscribe();
            }
            else if (str.startsWith(":desklist:")) {
                // ":desklist:" is 10 characters; an empty remainder is ignored, and JSON that
                // fails to parse is reported with the raw text attached.
                String sreal = str.substring(10);
                if (!sreal.equals("")) {
                    try {
                        Gson g = new Gson();
                        KdsData kdsd = g.fromJson(sreal, new KdsDataToken(this).getType());
                        if (kdsd != null) {
                            if (messageListener != null) {
                                messageListener.onSuccess(kdsd);
                            }
                        }
                    }
                    catch (Exception e) {
                        Sentry.setExtra("desklist", sreal);
                        Sentry.captureException(e);
                    }
                }
            }
            else if (str.startsWith("{") && str.contains("conf")) {
                // This branch comes before the generic JSON command, so any object whose text
                // contains "conf" is passed raw to the listener and never reaches
                // handleJsonCommand.
                if (messageListener != null) {
                    messageListener.onSuccess(str);
                }
            }
            else if (str.startsWith("{") && str.endsWith("}")) {
                int newmax = DishMgr.getInstance().handleJsonCommand(str);
                // The counter only rises: with counter 10, a returned 7 leaves it at 10, and 12
                // raises it to 12.
                if (newmax > DishMgr.getInstance().counter) {
                    DishMgr.getInstance().counter = newmax;
                }
            }

        } else if (publish.getTopic().toString().contains("orglist")) {
            if (str.startsWith("[") && str.endsWith("]")) {
                // A parse error here is not caught in this method; it reaches the catch in
                // subscribeDesk's doOnNext and is reported to Sentry.
                Gson g = new Gson();
                ArrayList<Dish> dishes = g.fromJson(str, new DishListToken(this).getType());
                if (dishes != null) {
                    // The dish list is replaced only when parsing gives a list; the done view is
                    // rebuilt and the listener told "orglist" either way.
                    DishMgr.getInstance().reset();
                    DishMgr.getInstance().getRefundDishes().addAll(dishes);
                }

                DishMgr.getInstance().rebuildDoneView();
                if (messageListener != null) {
                    messageListener.onSuccess("orglist");

                }
            }
        }
    }

    public void publish(String dskId, String msg) {
        // Messages sent while not connected are dropped silently, not queued.
        if (!this.connected) {
            return;
        }
        String topic = "kd" + KdsCenter.account;
        // An empty dskId addresses the account-wide topic "kd<account>/cmd"; otherwise it is
        // "kd<account>/<dskId>/cmd". A null dskId throws here.
        if (dskId.equals("")) {
            topic = topic + "/cmd";
        }
        else {
            topic = topic + "/" + dskId + "/cmd";
        }

        Flowable pbPublishRes = Flowable.just(Mqtt5Publish.builder()
                .topic(topic)
                .qos(MqttQos.AT_LEAST_ONCE)
                .payload(msg.getBytes())
                .build());

        mqttClient.publish(pbPublishRes)
                .doOnNext(pubAck -> {
                    String msg1 = new String(((Mqtt5PublishResult) pubAck).getPublish().getPayloadAsBytes());
                })
                .ignoreElements()
                .subscribe(new CompletableObserver() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                });
    }

    /**
     * Only one listener is kept, and a new one replaces the old. It receives a KdsData, a raw
     * config JSON string, or the string "orglist".
     */
    public void setMessageListener(ResultCallback msgl) {
        this.messageListener = msgl;
    }

    public void setBranchCode(String branchCode) {
        this.branchCode = branchCode;
    }

    public void setClientId(String i) {
        this.clientId = i;
    }

    public void setDeviceId(String i) {
        this.deviceId = i;
    }

    public void setRetryCount(int i) {
        this.retryCount = i;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }
}
