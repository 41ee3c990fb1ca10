/*
 * Singleton thread that, while connected, calls func.nativeT on the current port every three
 * seconds. It forwards each buffer, decoded as GB18030 and untrimmed, to the current callback, and
 * sends notifications and exceptions to its error method. connect sets both the port and the
 * callback; startListening keeps the current port, which is 9100 unless connect changed it.
 * disconnect clears the callback, stops further attempts and sends ":qu\n" to the local port in
 * use. The callback is copied to a local before each use, because disconnect may clear it from
 * another thread.
 */
package bst;

import app.support.ResultCallback;
import app.support.SocketClient;

import io.sentry.Sentry;

import java.io.UnsupportedEncodingException;

public class TcpReader extends Thread {

    private final int protocolVersion = 1;
    /**
     * Used when startListening is called without an earlier connect; a port change applies from
     * the next attempt.
     */
    private int port = 9100;
    private volatile boolean running = true;
    private volatile ResultCallback callback = null;
    private volatile boolean connected = false;
    private static TcpReader instance = null;

    public static synchronized TcpReader getInstance() {
        if (instance == null) {
            instance = new TcpReader();
            instance.start();
        }
        return instance;
    }

    public void halt() {
        running = false;
    }

    public void connect(int portNum, ResultCallback callback) {
        this.callback = callback;
        port = portNum;
        connected = true;
    }

    public void startListening(ResultCallback callback) {
        this.callback = callback;
        connected = true;
    }

    public void disconnect() {
        callback = null;
        connected = false;
        // The port is copied before the thread starts, so a later connect to another port does not
        // redirect this quit message.
        final int quitPort = port;
        new Thread() {
            @Override
            public void run() {
                SocketClient.getInstance().connect("127.0.0.1", quitPort, 10);
                try {
                    SocketClient.getInstance().send(":qu\n");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }.start();

    }

    public void run() {
        super.run();
        while (running) {
            try {
                // The sleep comes first, so an attempt starts at least three seconds after connect
                // or startListening.
                sleep(3000);
                if (running && connected) {
                    func.nativeT(port, new func.OnNativeListener() {
                        @Override
                        public int onData(byte[] buffer) {
                            String response = "";
                            try {
                                // If decoding fails, an empty string is still forwarded to
                                // onSuccess.
                                response = new String(buffer, "GB18030");
                            } catch (UnsupportedEncodingException e) {
                                Sentry.captureException(e);
                            }
                            ResultCallback cb = callback;
                            if (cb != null) {
                                cb.onSuccess(response);
                            }
                            return 0;
                        }

                        @Override
                        public int onNotify(String msg) {
                            ResultCallback cb = callback;
                            if (cb != null) {
                                cb.error(msg);
                            }
                            return 0;
                        }
                    });
                }
            } catch (Exception e) {
                // Unlike DishListener, exceptions here go only to the callback, with the
                // nativeT_ERR: prefix, not to Sentry.
                ResultCallback cb = callback;
                if (cb != null)
                    cb.error("nativeT_ERR:" + e.getMessage());
            }
        }
    }

}
