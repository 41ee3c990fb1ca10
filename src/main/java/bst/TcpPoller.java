/*
 * Background thread that, every five seconds until halt, calls func.nativeT on its port and
 * forwards each buffer to its callback. Buffers are decoded as GBK and passed on untrimmed.
 * Notifications and exceptions go to the callback's error method. Unlike the singleton readers,
 * each instance keeps the port and callback given to its constructor.
 */
package bst;

import android.os.Handler;

import app.support.ResultCallback;

import io.sentry.Sentry;

import java.io.UnsupportedEncodingException;

public class TcpPoller extends Thread {
    private final int port;
    private final int readTimeout;
    private final Handler handler;
    private boolean running = true;
    private ResultCallback callback = null;

    public TcpPoller(int port, int readTimeout, ResultCallback callback) {
        this.port = port;
        this.readTimeout = readTimeout;
        // Bound to the constructing thread's Looper; the constructor throws if that thread has
        // none.
        handler = new Handler();
        this.callback = callback;
    }

    public void halt() {
        running = false;
    }

    @Override
    public void run() {
        super.run();
        while (running) {
            try {
                sleep(5000);
                if (running) {
                    func.nativeT(port, new func.OnNativeListener() {
                        @Override
                        public int onData(byte[] buffer) {
                            String response = "";
                            try {
                                // If decoding fails, an empty string is still forwarded to
                                // onSuccess.
                                response = new String(buffer, "GBK");
                            } catch (UnsupportedEncodingException e) {
                                Sentry.captureException(e);
                            }
                            if (callback != null) {
                                callback.onSuccess(response);
                            }
                            return 0;
                        }

                        @Override
                        public int onNotify(String msg) {
                            if (callback != null) {
                                callback.error(msg);
                            }
                            return 0;
                        }
                    });
                }
            } catch (Exception e) {
                // Exceptions are reported only to the callback, prefixed with nativeT_ERR:, and
                // polling continues after the next sleep.
                if (callback != null)
                    callback.error("nativeT_ERR:" + e.getMessage());
            }
        }
    }

}
