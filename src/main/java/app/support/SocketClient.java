package app.support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * The app's TCP client for peer KDS devices and printers. One shared instance: connect and
 * configure only remember the target (callers call them on the UI thread), and every send opens
 * its own connection, so each message reaches the peer as one piece. Timeouts are in seconds.
 */
public class SocketClient {
    private static SocketClient instance = null;

    private String host = "127.0.0.1";
    private int port = 9100;
    private int timeout = 10;
    private String charset = "GBK";

    public static synchronized SocketClient getInstance() {
        if (instance == null) {
            instance = new SocketClient();
        }
        return instance;
    }

    public void connect(String host, int port, int timeout) {
        configure(host, port, timeout);
    }

    public synchronized void configure(String ip, int port, int timeout) {
        this.host = ip;
        this.port = port;
        this.timeout = timeout;
    }

    public synchronized void setCharset(String charset) {
        this.charset = charset;
    }

    /**
     * Writes data to the configured target in the set charset. False when the peer cannot be
     * reached or the write fails.
     */
    public boolean send(String data) {
        String ip;
        int toPort;
        String cs;
        synchronized (this) {
            ip = host;
            toPort = port;
            cs = charset;
        }
        try (Socket socket = open(ip, toPort)) {
            OutputStream out = socket.getOutputStream();
            out.write(data.getBytes(cs));
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public String send(String ip, int port, String data, String charset, boolean firstReplyOnly) {
        return request(ip, port, data, charset, firstReplyOnly);
    }

    public String sendAndRead(String ip, int port, String data, String charset, boolean firstReplyOnly) {
        return request(ip, port, data, charset, firstReplyOnly);
    }

    /**
     * Sends data to ip:port, ends the sending side and returns the peer's reply decoded in the
     * same charset: with firstReplyOnly the first piece that arrives (a short answer such as "ok"
     * or ":info"), else everything until the peer closes (a list). A peer that closes without a
     * word gives "". A failure gives "err:" and the reason, unless part of a reply had come.
     */
    public String request(String ip, int port, String data, String charset, boolean firstReplyOnly) {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try {
            try (Socket socket = open(ip, port)) {
                OutputStream out = socket.getOutputStream();
                out.write(data.getBytes(charset));
                out.flush();
                socket.shutdownOutput();
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    reply.write(buffer, 0, n);
                    if (firstReplyOnly) break;
                }
            } catch (SocketTimeoutException e) {
                if (reply.size() == 0) throw e;
            }
            return reply.toString(charset);
        } catch (IOException e) {
            return "err:" + e.getMessage();
        }
    }

    private Socket open(String ip, int toPort) throws IOException {
        int millis;
        synchronized (this) {
            millis = timeout * 1000;
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(ip, toPort), millis);
            socket.setSoTimeout(millis);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }
}
