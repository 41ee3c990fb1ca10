package com.jaltavio.util.mqtt;

import static com.jaltavio.util.KdsCenterTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import androidx.preference.PreferenceManager;

import app.support.ResultCallback;

import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.MqttGlobalPublishFilter;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt5.Mqtt5BlockingClient;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;
import com.jaltavio.kds2.DishMgr;
import com.jaltavio.kds2.MainActivity;
import com.jaltavio.kds2.vo.KdsData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import stubs.host.Hosts;

/** J14: the desk's MQTT topics on the broker of pref next_ip (Mosquitto on 127.0.0.1:1883), as MainActivity subscribes them. */
@RunWith(RobolectricTestRunner.class)
public class KdsMqttClientTest {
    Mqtt5BlockingClient control;
    Mqtt5BlockingClient.Mqtt5Publishes inbox;

    /** The next message the controller gets, "topic payload", or "" after ms. */
    String next(long ms) throws Exception {
        Optional<Mqtt5Publish> m = inbox.receive(ms, TimeUnit.MILLISECONDS);
        return m.map(p -> p.getTopic() + " " + new String(p.getPayloadAsBytes())).orElse("");
    }

    /** Publishes msg to topic as another device would, until a reply comes (the desk may still be subscribing). */
    String ask(String topic, String msg) throws Exception {
        for (int i = 0; i < 20; i++) {
            control.publishWith().topic(topic).qos(MqttQos.AT_LEAST_ONCE).payload(msg.getBytes()).send();
            String reply = next(500);
            if (!reply.isEmpty()) return reply;
        }
        return "";
    }

    @Test
    public void deskTopicsAnswerFeedTheEngineAndTheListener() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("next_ip", "127.0.0.1").putString("log_url", "http://127.0.0.1:5000/")
                .putString("account", "888").putString("device_name", "K1").commit();
        KdsMqttClient.instance = new KdsMqttClient(); // made on first use, from the settings of then
        Hosts hosts = Hosts.start();
        control = MqttClient.builder().useMqttVersion5().identifier("control").serverHost("127.0.0.1").buildBlocking();
        control.connect();
        inbox = control.publishes(MqttGlobalPublishFilter.ALL);
        control.subscribeWith().topicFilter("kd888/C1/#").send();
        control.subscribeWith().topicFilter("kd888/cmd").send();
        try {
            ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
            await(() -> DishMgr.staffList != null && !DishMgr.staffList.isEmpty()); // back-office lists fetched
            DishMgr mgr = DishMgr.getInstance();
            mgr.getRefundDishes().clear();

            // a controller asks for the order list (in a new process, before any screen has pushed one)
            assertTrue(ask("kd888/K1/cmd", ":orglist:C1").startsWith("kd888/C1/orglist ["));
            String info = ask("kd888/K1/cmd", ":info:C1");
            assertTrue(info, info.startsWith("kd888/C1/cmd {") && info.contains("\"account\":\"888\""));

            control.publishWith().topic("kd888/K1/cmd").payload("{\"fs\":0,\"desk\":\"A08\",\"name\":\"鱼\",\"qty\":1,\"unit\":\"份\"}".getBytes()).send();
            await(() -> mgr.getRefundDishes().size() == 1 && mgr.counter == 2);

            List<Object> heard = new CopyOnWriteArrayList<>();
            KdsMqttClient.getInstance().setMessageListener(new ResultCallback() { // as the TV screens do
                public void onSuccess(Object o) { heard.add(o); }
                public void error(Object o) { }
            });
            control.publishWith().topic("kd888/K1/cmd").payload(":desklist:{\"result\":1,\"info\":\"A08\"}".getBytes()).send();
            control.publishWith().topic("kd888/K1/cmd").payload("{\"conf\":\"127.0.0.3\"}".getBytes()).send();
            control.publishWith().topic("kd888/K1/orglist").payload("[{\"desk\":\"A05\",\"name\":\"汤\",\"qty\":1}]".getBytes()).send();
            await(() -> heard.size() == 3);
            assertEquals("A08", ((KdsData) heard.get(0)).getInfo());
            assertEquals("{\"conf\":\"127.0.0.3\"}", heard.get(1));
            assertEquals("orglist", heard.get(2));
            assertEquals("汤", mgr.getRefundDishes().get(0).getName());
            assertEquals(1, mgr.getRefundDishes().size());

            KdsMqttClient.getInstance().publish("", ":desklist:K1,热菜"); // BaseActivity's request for desk data
            assertEquals("kd888/cmd :desklist:K1,热菜", next(5000));

            // the device is renamed in the settings: back on the home screen it answers on the new desk's topics
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("device_name", "K2").commit();
            home.pause().resume();
            assertTrue(ask("kd888/K2/cmd", ":info:C1").startsWith("kd888/C1/cmd {"));
        } finally {
            KdsMqttClient.getInstance().setMessageListener(null);
            control.disconnect();
            hosts.stop();
        }
    }
}
