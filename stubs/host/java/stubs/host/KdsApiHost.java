/*
 * Stand-in for the shop's KDS API of KdsRestClient (http://<next_ip>:7996/kdsapi): a form POST
 * whose "action" says what is asked, signed with msg_sign (SHA-1 of the other fields sorted by
 * name, "k=v&...&key=<secret>"). It answers a KdsData (status/result 1 and msg "ok", else 0 and
 * the reason) from the BackOffice's state: cook and food (foods), item (changes an order),
 * prestock (stocks) and setstock, desklist_ext (foods, one row per desk), cate (cates).
 */
package stubs.host;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class KdsApiHost {
    private final BackOffice office;
    private final String secret;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private KdsApiHost(BackOffice office, String secret, HttpServer server) {
        this.office = office;
        this.secret = secret;
        this.server = server;
    }

    public static KdsApiHost start(BackOffice office, String host, int port, String secret) throws IOException {
        KdsApiHost api = new KdsApiHost(office, secret, HttpServer.create(new InetSocketAddress(host, port), 0));
        api.server.createContext("/kdsapi", api::handle);
        api.server.setExecutor(api.executor);
        api.server.start();
        return api;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = RestHost.form(new String(RestHost.readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        String action = p.getOrDefault("action", "");
        JsonObject reply = new JsonObject();
        reply.addProperty("action", action);
        String sign = p.remove("msg_sign");
        String error;
        try {
            error = sign != null && sign.equals(sign(p, secret)) ? answer(action, p, reply) : "签名错误";
        } catch (RuntimeException e) {
            error = "参数错误 " + e.getMessage();
        }
        reply.addProperty("status", error == null ? 1 : 0);
        reply.addProperty("result", error == null ? 1 : 0);
        reply.addProperty("msg", error == null ? "ok" : error);
        RestHost.send(ex, 200, reply);
    }

    /** Fills reply for action; null when done, else the reason it is refused. */
    private String answer(String action, Map<String, String> p, JsonObject reply) {
        switch (action) {
            case "cook":
                reply.add("foods", office.cook(p.get("dept"), p.get("desk")));
                return null;
            case "food":
                reply.add("foods", office.foodGroups(p.get("dept")));
                return null;
            case "desklist_ext":
                reply.add("foods", office.deskList(p.get("dept"), p.get("cate")));
                return null;
            case "cate":
                reply.add("cates", office.cates(p.get("dept")));
                return null;
            case "prestock":
                reply.add("stocks", office.preStock(p.get("date"), p.get("dept")));
                return null;
            case "setstock":
                return office.setStock(p.get("food"), p.get("state"), p.get("qty"));
            case "item":
                return office.item(p.get("orderid"), p.get("state"), p.get("qty"), p.get("share"));
            default:
                return "未知操作 " + action;
        }
    }

    /** Lower-case hex SHA-1 of "k1=v1&k2=v2&...&key=secret", the fields sorted by name. */
    static String sign(Map<String, String> fields, String secret) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(fields).entrySet()) {
            text.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        text.append("key=").append(secret);
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
