/*
 * Stand-in for the back-office REST service of RestClient and KdsCenter's downloads (pref log_url,
 * or http://<next_ip>:5000/): GET staff, desk, food, shelflife, sellout answer an XjkData from the
 * BackOffice's lists; POST log, delivery, precook (JSON bodies) are kept and answered with a
 * KdsData, and GET of the same path reads them back. Any other GET is a file of the data folder's
 * files/ (template/PRN<account>Pos.tpl, template/SL<account>Label.txt, update/kds2<channel>.json,
 * apk/<name>, pcm/<name>.pcm, config/<deviceId>.json) or one uploaded to pcm/ (multipart "file").
 */
package stubs.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RestHost {
    /** Path of each list and its key in XjkData. */
    private static final Map<String, String> LISTS = Map.of("staff", "staff", "desk", "desk", "food", "food",
            "shelflife", "shelfLife", "sellout", "sellout");
    private static final List<String> POSTS = Arrays.asList("log", "delivery", "precook");

    private final BackOffice office;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** Files uploaded (pcm/<name>) or put, by path. */
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();

    private RestHost(BackOffice office, HttpServer server) {
        this.office = office;
        this.server = server;
    }

    public static RestHost start(BackOffice office, String host, int port) throws IOException {
        RestHost rest = new RestHost(office, HttpServer.create(new InetSocketAddress(host, port), 0));
        rest.server.createContext("/", rest::handle);
        rest.server.setExecutor(rest.executor);
        rest.server.start();
        return rest;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** A file uploaded (or put) under path, or null. */
    public byte[] uploaded(String path) {
        return uploads.get(path);
    }

    /** Serves bytes under path from now on, before the data folder's file of that path. */
    public void put(String path, byte[] bytes) {
        uploads.put(path, bytes);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        byte[] body = readAll(ex.getRequestBody());
        try {
            if (ex.getRequestMethod().equals("POST") && POSTS.contains(path)) {
                JsonObject entry = new JsonObject();
                entry.add("params", BackOffice.GSON.toJsonTree(form(ex.getRequestURI().getRawQuery())));
                entry.add("body", JsonParser.parseString(new String(body, StandardCharsets.UTF_8)));
                office.post(path, entry);
                JsonObject reply = new JsonObject();
                reply.addProperty("status", 1);
                reply.addProperty("result", 1);
                reply.addProperty("msg", "ok");
                reply.addProperty("action", path);
                reply.addProperty("info", String.valueOf(office.posted(path).size()));
                send(ex, 200, reply);
            } else if (ex.getRequestMethod().equals("POST") && path.startsWith("pcm")) {
                upload(ex, body);
            } else if (LISTS.containsKey(path)) {
                JsonObject reply = new JsonObject();
                reply.addProperty("result", 1);
                reply.addProperty("msg", "ok");
                reply.add(LISTS.get(path), office.list(path).deepCopy());
                send(ex, 200, reply);
            } else if (POSTS.contains(path)) {
                send(ex, 200, office.posted(path));
            } else {
                file(ex, path);
            }
        } catch (RuntimeException e) {
            JsonObject reply = new JsonObject();
            reply.addProperty("status", 0);
            reply.addProperty("result", 0);
            reply.addProperty("msg", String.valueOf(e.getMessage()));
            send(ex, 400, reply);
        }
    }

    private void file(HttpExchange ex, String path) throws IOException {
        byte[] bytes = uploads.get(path);
        Path root = office.dir.resolve("files").normalize();
        Path file = root.resolve(path).normalize();
        if (bytes == null && file.startsWith(root) && Files.isRegularFile(file)) bytes = Files.readAllBytes(file);
        if (bytes == null) {
            send(ex, 404, "text/plain", ("no such file: " + path).getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "application/octet-stream", bytes);
        }
    }

    /** Keeps the part "file" of a multipart body under pcm/<its file name>. */
    private void upload(HttpExchange ex, byte[] body) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int at = text.indexOf("filename=\"");
        int start = text.indexOf("\r\n\r\n", at);
        int end = text.indexOf("\r\n--" + type.replaceFirst(".*boundary=", ""), start);
        if (!type.contains("boundary=") || at < 0 || start < 0 || end < 0) {
            send(ex, 400, "text/plain", "no file part".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = text.substring(at + 10, text.indexOf('"', at + 10));
        name = new String(name.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        uploads.put("pcm/" + name, Arrays.copyOfRange(body, start + 4, end));
        JsonObject reply = new JsonObject();
        reply.addProperty("result", 1);
        reply.addProperty("msg", "pcm/" + name);
        send(ex, 200, reply);
    }

    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            return is.readAllBytes();
        }
    }

    /** The fields of a form body or query string ("a=1&b=2"), decoded. */
    static Map<String, String> form(String text) {
        Map<String, String> fields = new HashMap<>();
        if (text == null || text.isEmpty()) return fields;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }

    static void send(HttpExchange ex, int code, JsonElement json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", BackOffice.GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
