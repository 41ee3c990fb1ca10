/*
 * Checks the clock sync: an SNTP host on a free UDP port answers 15 minutes ahead, and the
 * settings point ntp_server and ntp_port at it. After syncNtpTime, SntpClient.now() must run that
 * far ahead. A second responder echoes the request back, which must make requestTime throw on the
 * mode field while the clock keeps its offset.
 */
package com.jaltavio.util.ntp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.preference.PreferenceManager;

import com.jaltavio.util.KdsCenter;
import com.jaltavio.util.KdsCenterTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

import stubs.host.SntpHost;

@RunWith(RobolectricTestRunner.class)
public class SntpClientTest {
    static final long OFFSET = 15 * 60000L;

    static void assertOffset() {
        assertEquals(System.currentTimeMillis() + OFFSET, SntpClient.now().getTime(), 1000);
    }

    /** J18: syncNtpTime sets the clock from the time server of the settings; a bad reply leaves it as it was. */
    @Test
    public void syncTakesServerOffsetAndRejectsBadReply() throws Exception {
        // Binding port 0 lets the system pick a free port; the socket is then closed so the host
        // can bind that port.
        int port;
        try (DatagramSocket s = new DatagramSocket(0)) {
            port = s.getLocalPort();
        }
        SntpHost host = SntpHost.start("127.0.0.1", port, OFFSET);
        // a responder that echoes the request: mode 3 (client) is no server reply
        DatagramSocket echo = new DatagramSocket(0);
        // Answers one datagram only, with the request itself, still marked mode 3, which the
        // client must reject.
        new Thread(() -> {
            try {
                DatagramPacket p = new DatagramPacket(new byte[48], 48);
                echo.receive(p);
                echo.send(p);
            } catch (Exception e) {
                // closed
            }
        }).start();
        try {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("ntp_server", "127.0.0.1").putString("ntp_port", "" + port).commit();
            KdsCenter.syncNtpTime();
            KdsCenterTest.await(SntpClient::isInitialized);
            assertOffset();

            InvalidNtpServerResponseException e = assertThrows(InvalidNtpServerResponseException.class,
                    () -> SntpClient.requestTime("127.0.0.1", echo.getLocalPort(), 2000));
            assertEquals("mode", e.property);
            assertTrue(e.expectedValue == 4 && e.actualValue == 3);
            assertOffset();
        } finally {
            // With the offset at 0, the direct request below puts the static clock back on real
            // time.
            host.setOffset(0); // the clock is static: leave it right for later tests
            SntpClient.requestTime("127.0.0.1", port, 2000);
            host.stop();
            echo.close();
        }
    }
}
