/*
 * Singleton background thread that, while listening is on, calls func.nativeCA on port 5006 every
 * three seconds and turns each received buffer into a Dish. Buffers are decoded as GBK, trimmed
 * and logged. JSON objects are parsed and queued on KdsUtils.pendingSaveQueue; plain text is
 * matched against the keyword list to build a desk-and-action Dish for the current ResultCallback.
 * startListening and disconnect switch the attempts on and off, and disconnect also sends ":qu\n"
 * to the local port. halt ends the loop. The callback is volatile and copied into a local before
 * each use, because disconnect may clear it from another thread.
 */
package bst;

import com.jaltavio.kds2.KdsUtils;
import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.util.KdsCenter;
import com.google.gson.Gson;

import app.support.ResultCallback;
import app.support.SocketClient;

import io.sentry.Sentry;

import java.io.UnsupportedEncodingException;

public class DishListener extends Thread {

    private final int protocolVersion = 1;
    public final int port = 5006;
    private volatile boolean running = true;
    private volatile ResultCallback callback = null;
    private volatile boolean listening = false;
    /**
     * Set once by getInstance and never cleared here, so after halt the same stopped thread keeps
     * being returned.
     */
    private static DishListener instance = null;

    /**
     * The loop below takes the first keyword in this list order, not the earliest one in the text.
     * For "5号催菜暂停", 催菜 is listed before 暂停, so 催菜 is the one matched.
     */
    private String[] keywords = new String[]{"起菜", "起热菜", "起凉菜", "起冷菜", "起主食", "催菜",
            "暂停", "停菜", "呼叫结账", "呼叫服务", "菜已上齐", "起面点", "起果汁", "起果盘", "起刺身",
            "起面点", "催热菜", "起慢点", "停热菜"};

    /**
     * synchronized so that concurrent first calls create and start exactly one thread.
     */
    public static synchronized DishListener getInstance() {
        if (instance == null) {
            instance = new DishListener();
            instance.start();
        }
        return instance;
    }

    /**
     * Only stops the loop at its next check; a nativeCA call already under way is not interrupted
     * here.
     */
    public void halt() {
        running = false;
    }

    /**
     * Replaces any earlier callback, and takes effect on the loop's next three-second tick.
     */
    public void startListening(ResultCallback callback) {
        this.callback = callback;
        listening = true;
    }

    /**
     * Clearing callback first means data arriving after this point is dropped. The quit message is
     * sent from its own thread, so the caller does not wait for the connection.
     */
    public void disconnect() {
        callback = null;
        listening = false;
        new Thread() {
            @Override
            public void run() {
                SocketClient.getInstance().connect("127.0.0.1", port, 10);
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
                // The sleep comes before each attempt, so the first nativeCA call happens at least
                // three seconds after listening is enabled, and the next one three seconds after a
                // call returns or throws.
                sleep(3000);
                if (running && listening) {
                    // A new listener is built for each attempt. It reads the callback field at
                    // call time, so a callback changed mid-session is used at once.
                    func.nativeCA(port, new func.OnNativeListener() {
                        @Override
                        public int onData(byte[] buffer) {
                            String response = "";
                            try {
                                // trim lets endsWith("}") match despite trailing whitespace. If
                                // decoding fails, response stays "", no keyword matches, and no
                                // callback fires.
                                response = new String(buffer, "GBK").trim();
                            } catch (UnsupportedEncodingException e) {
                                Sentry.captureException(e);
                            }

                            KdsCenter.uploadLog("506", "onData:" + response);

                            // JSON objects bypass the callback: a parsed Dish with a non-null name
                            // goes onto the save queue, and anything that fails to parse is
                            // dropped.
                            if (response.startsWith("{") && response.endsWith("}")) {
                                try {
                                    Dish dish = new Gson().fromJson(response, Dish.class);
                                    if (dish != null && dish.getName() != null) {
                                        KdsUtils.pendingSaveQueue.offer(dish);
                                    }
                                } catch (Exception e) {
                                    // malformed JSON is ignored
                                }
                                return 0;
                            }
                            Dish dish = new Dish();
                            for (String keyword : keywords) {
                                int start = response.indexOf(keyword);
                                // The keyword must appear after index 0, and the trimmed text
                                // before it becomes the desk. For example, "12 催菜" gives desk
                                // "12", name "" and fs 64.
                                if (start > 0) {
                                    dish.setDesk(response.substring(0, start).trim());
                                    if (keyword.equals("催菜")) {
                                        dish.setName("");
                                        dish.setFs(64);
                                    } else if (keyword.equals("催热菜")) {
                                        dish.setName("催热菜");
                                        dish.setFs(64);
                                    } else if (keyword.equals("起菜")) {
                                        dish.setName("");
                                        dish.setFs(67);
                                    } else if (keyword.equals("起凉菜")
                                            || keyword.equals("起冷菜")) {
                                        dish.setFs(66);
                                        dish.setName(keyword);
                                    } else if (keyword.equals("起热菜")) {
                                        dish.setFs(67);
                                        dish.setName("起热菜");
                                    } else if (keyword.equals("起主食")) {
                                        dish.setFs(68);
                                        dish.setName("起主食");
                                    } else if (keyword.equals("暂停")
                                            || keyword.equals("停菜")) {
                                        dish.setName("");
                                        dish.setFs(61);
                                    } else if (keyword.equals("停热菜")) {
                                        dish.setName("停热菜");
                                        dish.setFs(61);
                                    } else if (keyword.equals("菜已上齐")) {
                                        dish.setName("");
                                        dish.setFs(62);
                                    } else if (keyword.equals("呼叫结账")) {
                                        dish.setName("");
                                        dish.setFs(62);
                                    } else {
                                        // Keywords without a branch of their own, such as 呼叫服务 or
                                        // 起果盘, get fs 55 with the keyword as the name.
                                        dish.setFs(55);
                                        dish.setName(keyword);
                                    }
                                    break;
                                }
                            }
                            ResultCallback cb = callback;
                            // A positive fs marks a match; every branch above sets a value from 55
                            // to 68.
                            if (cb != null && dish.getFs() > 0) {
                                cb.onSuccess(dish);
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
                // An exception from sleep or nativeCA goes to Sentry and, prefixed with
                // nativeCA_ERR:, to the callback; the loop then carries on to the next tick.
                Sentry.captureException(e);
                ResultCallback cb = callback;
                if (cb != null)
                    cb.error("nativeCA_ERR:" + e.getMessage());
            }
        }
    }

}
