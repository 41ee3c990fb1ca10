/*
 * Runs a local kdsapi host on 7996 over the back-office data with key k1, then points
 * KdsRestClient's static baseUrl and secretKey at it. It checks in turn that signed desk-list and
 * category calls decode, that a dish state sent through KdsCenter reaches the office's orders, and
 * that a call signed with another key gets status 0. The finally block clears both static fields
 * and stops the host, because they outlive the test.
 */
package com.jaltavio.util;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonElement;
import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.KdsData;

import stubs.host.BackOffice;
import stubs.host.KdsApiHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

/** The shop's kdsapi (KdsApiHost on 7996, which checks msg_sign): requests signed with secretKey, replies as KdsData. */
@RunWith(RobolectricTestRunner.class)
public class KdsRestClientTest {
    @Test
    public void signedActionsRoundTripAndAWrongKeyIsRefused() throws Exception {
        BackOffice office = BackOffice.load(Paths.get("stubs/host/data"));
        KdsApiHost host = KdsApiHost.start(office, "127.0.0.1", 7996, "k1");
        try {
            KdsRestClient.baseUrl = "http://127.0.0.1:7996/";
            KdsRestClient.secretKey = "k1";
            // An empty second argument asks for all categories, and the reply's foods carry one
            // row per desk.
            KdsData desks = KdsRestClient.getApi().callKdsApi(KdsRestClient.deskListExtParams("K1", "")).execute().body();
            assertEquals(1, desks.getStatus());
            Dish a02 = desks.getFoods().get(1); // K1's open orders at A02: one, 鱼香肉丝 (拍黄瓜 is K2's)
            assertEquals("A02", a02.getDeskid());
            assertEquals(1f, a02.getQty(), 0);
            assertEquals("B1002", a02.getBillid());
            assertEquals("小炒", KdsRestClient.getApi().kdsApi(KdsRestClient.cateParams("01")).blockingFirst().getCates().get(0).getName());

            Dish served = new Dish();
            served.setId(3);
            served.setState(Dish.Status.DONE);
            KdsCenter.reportDishState(served);
            String state = "";
            // Polls up to 200 times, 25 ms apart (about 5 s), so the state is awaited rather than
            // assumed present when reportDishState returns.
            for (int i = 0; i < 200 && !state.equals("DONE"); i++, Thread.sleep(25)) {
                for (JsonElement o : office.cook("", "A02")) {
                    if (o.getAsJsonObject().get("id").getAsInt() == 3) state = o.getAsJsonObject().get("state").getAsString();
                }
            }
            assertEquals("DONE", state);

            // The host still expects k1, so a call signed from here on fails its signature check.
            KdsRestClient.secretKey = "k2";
            KdsData refused = KdsRestClient.getApi().callKdsApi(KdsRestClient.cateParams("")).execute().body();
            assertEquals(0, refused.getStatus());
            assertEquals("签名错误", refused.getMsg());
        } finally {
            KdsRestClient.baseUrl = KdsRestClient.secretKey = "";
            host.stop();
        }
    }
}
