package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jaltavio.kds2.KdsUtils;
import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.util.KdsCenter;

import stubs.host.PeerHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.reactivex.Observable;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The glue the jobs rest on: ticket templates (J15), the peer/printer socket client (J12, J34), the crash log (J19). */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    @Test
    public void ticketTextFillsTemplateFields() throws Exception {
        // org_qty 5 and qty 2 are what give the ticket's remaining count of 3.
        Dish d = new Dish();
        d.setFs(4);
        d.setDesk("A01");
        d.setName("宫保鸡丁");
        d.setQty(2f);
        d.setOrg_qty(5f);
        d.setUnit("份");
        d.setKw("少辣");
        d.setBz("不要花生");
        d.setWaiter("小王");
        d.setTime("2024-05-01 12:00:00");
        KdsUtils.pendingPrintText = "";
        KdsUtils.queueDishPrint(RuntimeEnvironment.getApplication(), KdsUtils.PRINT_COOK, d); // built-in cookprn_lite.cpf
        String ticket = KdsUtils.pendingPrintText;
        assertEquals("急  A01\n宫保鸡丁  x2份\n少辣 不要花生\n还剩:3\n小王  2024-05-01 12:00:00", ticket.trim());
        // The equality below holds only if the second call appends nothing to pendingPrintText.
        KdsUtils.queueDishPrint(RuntimeEnvironment.getApplication(), KdsUtils.PRINT_COOK, d); // printed once only
        assertEquals(ticket, KdsUtils.pendingPrintText);

        // a downloaded template (print.tpl, GBK) takes the built-in one's place; unknown fields give ""
        Files.write(Paths.get(KdsCenter.downloadDir, "print.tpl"), "/ZHUOH/|/NOSUCH/|/Caipm/ 1/2".getBytes(Charset.forName("GBK")));
        // Raising receive_time by one lets the same dish print again, this time through the
        // downloaded template.
        d.setReceive_time(d.getReceive_time() + 1);
        KdsUtils.pendingPrintText = "";
        KdsUtils.queueDishPrint(RuntimeEnvironment.getApplication(), KdsUtils.PRINT_COOK, d);
        // Each /FIELD/ slot is replaced, the unknown one by nothing, while the literal text around
        // the slots, such as the bars and 1/2, passes through as written.
        assertEquals("A01||宫保鸡丁 1/2", KdsUtils.pendingPrintText);
    }

    @Test
    public void socketClientReachesPeerAndReportsFailures() throws Exception {
        PeerHost peer = PeerHost.start(Paths.get("stubs/host/data/peer.json"), "127.0.0.2", 9100);
        try {
            // :orglist asks the peer for its order list, which comes back as a JSON array of
            // objects.
            String list = Observable.wrap(KdsCenter.sendToPrinterRx("127.0.0.2", 9100, ":orglist")).blockingFirst();
            assertTrue(list, list.startsWith("[{") && list.endsWith("}]"));
            SocketClient.getInstance().configure("127.0.0.2", 9100, 2);
            assertTrue(SocketClient.getInstance().send("{\"id\":91,\"name\":\"拍黄瓜\",\"state\":\"LEFT\"}"));
            // Polls up to 100 × 20 ms, about 2 s, for the sent dish to join the peer's list, which
            // then holds 3 entries.
            for (int i = 0; i < 100 && peer.orgList().size() < 3; i++) Thread.sleep(20);
            assertEquals(3, peer.orgList().size());
        } finally {
            peer.stop();
        }
        // nothing listens on port 1: the request gives "err…", the plain send false
        assertTrue(Observable.wrap(KdsCenter.sendToPrinterRx("127.0.0.1", 1, ":info")).blockingFirst().startsWith("err"));
        SocketClient.getInstance().configure("127.0.0.1", 1, 2);
        assertFalse(SocketClient.getInstance().send(":qu"));
    }

    @Test
    public void uncaughtExceptionIsWrittenToCrashLog() throws Exception {
        // The thread dies of its own exception; join waits until it has ended, and with it the
        // uncaught-exception handling, before the GBK log is read.
        Thread t = new Thread(() -> {
            throw new IllegalStateException("炸了");
        }, "worker-1");
        t.start();
        t.join();
        String log = new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "KDS_2.log").toPath()), "GBK");
        assertTrue(log, log.contains("[worker-1]") && log.contains("IllegalStateException: 炸了"));
    }
}
