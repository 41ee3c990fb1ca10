/*
 * Stand-in for the native library libwhbstLib (System.loadLibrary("whbstLib") in MainActivity and
 * DishMgr), which no one can have here: a Robolectric shadow of every native method of bst.func,
 * compiled with the tests and the launcher only and registered in
 * src/test/resources/robolectric.properties (shadows=, instrumentedPackages=).
 * - The licence and key calls (AuthUID, AuthEnc, AuthDel, AuthKey, AuthDecrypt, AuthEncrypt,
 *   RegCode, legalFromJNI, SetAuthIP, InterfaceXML, RFCardKey1/2) stand for a licence server that
 *   always refuses: every one answers empty, which the callers treat as not authorised.
 * - nativeT and nativeCA are a TCP server on the given port. They block the calling thread (the
 *   callers loop on their own threads): "Listening success!" goes to onNotify once the port is
 *   bound, a failed bind is thrown (the callers report it as nativeT_ERR / nativeCA_ERR). One
 *   client at a time: what a client sends is handed to onData at each pause (or when it closes)
 *   and onData's result is written back as a line; ":qu" ends the server and the call returns.
 *   nativeT also answers ":orglist" (telling onNotify "CLIENTIP:<asker>"), ":foodlist" and ":info"
 *   with what SetOrgList, SetFoodList and SetDeviceInfo last kept, in UTF-8, and closes.
 * - nativeStartTcpClient connects, sends info, hands each received buffer to onData until the
 *   server closes, then returns.
 * - SerialfromJNI and MacFromJNI answer from the device Robolectric provides.
 */
package bst;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

@Implements(func.class)
public class ShadowFunc {
    /** A pause this long ends one buffer. */
    private static final int PAUSE_MS = 200;
    /** A client silent this long is closed, so that the next one is served. */
    private static final int IDLE_CLOSE_MS = 2000;
    private static final int CONNECT_TIMEOUT_MS = 10000;

    private static volatile String orgList = "[]";
    private static volatile String doneList = "[]";
    private static volatile String foodList = "[]";
    private static volatile String deviceInfo = "{}";

    // ---- the licence server: it always refuses ----

    @Implementation
    protected static byte[] AuthUID(String name, String pwd, String uid, String xml) {
        return new byte[0];
    }

    @Implementation
    protected static byte[] AuthEnc(String userInfo) {
        return new byte[0];
    }

    @Implementation
    protected static byte[] AuthDel(String filePath, String beginStr, String endStr) {
        return new byte[0];
    }

    @Implementation
    protected static String AuthDecrypt(String strSrc) {
        return "";
    }

    @Implementation
    protected static String AuthKey(String hostIP, String xml) {
        return "";
    }

    @Implementation
    protected static String AuthEncrypt(String t) {
        return "";
    }

    @Implementation
    protected static byte[] RegCode(String softkey, String sn) {
        return new byte[0];
    }

    @Implementation
    protected static String SetAuthIP(String strList) {
        return "";
    }

    @Implementation
    protected static byte[] InterfaceXML(String strList) {
        return new byte[0];
    }

    @Implementation
    protected static byte[] RFCardKey1() {
        return new byte[0];
    }

    @Implementation
    protected static byte[] RFCardKey2(byte[] key1) {
        return new byte[0];
    }

    @Implementation
    protected static byte[] legalFromJNI(String s) {
        return new byte[0];
    }

    // ---- the lists and the device info that the 9100 server answers with ----

    @Implementation
    protected static int SetOrgList(String list) {
        orgList = list;
        return 0;
    }

    @Implementation
    protected static int SetDoneList(String list) {
        doneList = list;
        return 0;
    }

    @Implementation
    protected static int SetFoodList(String list) {
        foodList = list;
        return 0;
    }

    @Implementation
    protected static String SetDeviceInfo(String info) {
        deviceInfo = info;
        return info;
    }

    // ---- the device ----

    @Implementation
    protected static String SerialfromJNI(Context context) {
        String serial = Build.SERIAL;
        if (serial == null || serial.isEmpty() || Build.UNKNOWN.equals(serial)) {
            serial = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return serial == null ? "" : serial;
    }

    @Implementation
    protected static String MacFromJNI() {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        return info == null || info.getMacAddress() == null ? "" : info.getMacAddress();
    }

    // ---- TCP ----

    @Implementation
    protected static void nativeT(int port, func.OnNativeListener callback) throws Exception {
        serve(port, callback, true);
    }

    @Implementation
    protected static void nativeCA(int port, func.OnNativeListener callback) throws Exception {
        serve(port, callback, false);
    }

    private static void serve(int port, func.OnNativeListener callback, boolean answersQueries) throws Exception {
        ServerSocket server = new ServerSocket();
        try {
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress("127.0.0.1", port)); // loopback only: the peer stand-in holds 127.0.0.2:9100
        } catch (IOException e) {
            server.close();
            throw new Exception("port " + port + ": " + e.getMessage(), e);
        }
        callback.onNotify("Listening success!");
        try (ServerSocket s = server) {
            boolean quit = false;
            while (!quit) {
                try (Socket client = s.accept()) {
                    quit = serveClient(client, callback, answersQueries);
                } catch (IOException e) {
                    // this client went away; serve the next one
                }
            }
        }
    }

    /** Serves one client until it closes or stays silent; true when it sent ":qu". */
    private static boolean serveClient(Socket client, func.OnNativeListener callback, boolean answersQueries)
            throws IOException {
        client.setSoTimeout(PAUSE_MS);
        InputStream in = client.getInputStream();
        OutputStream out = client.getOutputStream();
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int idle = 0;
        while (true) {
            int n;
            try {
                n = in.read(buf);
            } catch (SocketTimeoutException e) {
                n = 0;
            }
            if (n > 0) {
                pending.write(buf, 0, n);
                idle = 0;
                if (pending.size() > 64) continue;
                String command = new String(pending.toByteArray(), StandardCharsets.ISO_8859_1).trim();
                if (command.equals(":qu")) return true;
                String answer = answersQueries ? answer(command, client, callback) : null;
                if (answer != null) {
                    out.write(answer.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    return false;
                }
                continue;
            }
            if (pending.size() > 0) {
                int result = callback.onData(pending.toByteArray());
                pending.reset();
                try {
                    out.write((result + "\n").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                } catch (IOException e) {
                    // the sender did not wait for the reply
                }
            }
            if (n < 0 || ++idle * PAUSE_MS >= IDLE_CLOSE_MS) return false;
        }
    }

    /** The answer to a peer's query, or null when the text is not one. */
    private static String answer(String command, Socket client, func.OnNativeListener callback) {
        if (command.startsWith(":orglist")) {
            callback.onNotify("CLIENTIP:" + client.getInetAddress().getHostAddress());
            return orgList;
        }
        if (command.equals(":foodlist")) return foodList;
        if (command.equals(":info")) return deviceInfo;
        return null;
    }

    @Implementation
    protected static void nativeStartTcpClient(String ip, int port, String info, func.OnNativeListener callback)
            throws Exception {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
            callback.onNotify("Connected to " + ip + ":" + port);
            if (info != null && !info.isEmpty()) {
                socket.getOutputStream().write(info.getBytes(Charset.forName("GBK")));
                socket.getOutputStream().flush();
            }
            InputStream in = socket.getInputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                callback.onData(Arrays.copyOf(buf, n));
            }
            callback.onNotify("Disconnected from " + ip + ":" + port);
        }
    }
}
