package bst;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * BSTClient's connection to one POS host ("fbsmart" XML over TCP). send writes a request and
 * reads the reply, up to its closing tag, into the response buffer, which other threads may poll
 * through getResponse and isBusy while it fills. A failure leaves "err:" and the reason in it.
 * The timeout is in seconds.
 */
public class SocketClient {
    private static final String END_TAG = "</fbsmart>";
    private static SocketClient instance = null;

    private String host = "";
    private int port = 7990;
    private int timeout = 15;
    private String charset = "UTF-8";
    private volatile Socket socket;
    private volatile boolean busy = false;
    private volatile StringBuffer response;

    public static synchronized SocketClient getInstance() {
        if (instance == null) {
            instance = new SocketClient();
        }
        return instance;
    }

    public void setServer(String host, int port, int timeout) {
        this.host = host;
        this.port = port;
        this.timeout = timeout;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public StringBuffer getResponse() {
        return response;
    }

    public boolean isBusy() {
        return busy;
    }

    public String send(String request) {
        StringBuffer buffer = new StringBuffer();
        response = buffer;
        busy = true;
        try {
            Socket s = open();
            OutputStream out = s.getOutputStream();
            out.write(request.getBytes(charset));
            out.flush();
            Reader in = new InputStreamReader(s.getInputStream(), charset);
            char[] chars = new char[4096];
            int n;
            while ((n = in.read(chars)) > 0) {
                buffer.append(chars, 0, n);
                if (buffer.indexOf(END_TAG) >= 0) break;
            }
        } catch (IOException e) {
            if (buffer.length() == 0) buffer.append("err:").append(e.getMessage());
        } finally {
            close();
        }
        return buffer.toString();
    }

    /**
     * Sends the request and copies up to size bytes of the reply (the file) to out.
     */
    public void download(String request, OutputStream out, long size) throws IOException {
        busy = true;
        try {
            Socket s = open();
            OutputStream req = s.getOutputStream();
            req.write(request.getBytes(charset));
            req.flush();
            InputStream in = s.getInputStream();
            byte[] bytes = new byte[8192];
            long left = size;
            int n;
            while (left > 0 && (n = in.read(bytes, 0, (int) Math.min(bytes.length, left))) > 0) {
                out.write(bytes, 0, n);
                left -= n;
            }
        } finally {
            close();
        }
    }

    public void close() {
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        busy = false;
    }

    private Socket open() throws IOException {
        Socket s = new Socket();
        socket = s;
        try {
            s.connect(new InetSocketAddress(host, port), timeout * 1000);
        } catch (IOException e) {
            throw new IOException("connect failed: " + e.getMessage(), e);
        }
        s.setSoTimeout(timeout * 1000);
        return s;
    }
}
