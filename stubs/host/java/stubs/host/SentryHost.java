/*
 * Stand-in for the Sentry service of the app's DSN (manifest meta-data io.sentry.dsn,
 * http://<key>@127.0.0.1:9000/1): the SDK POSTs envelopes to /api/<project>/envelope/ (gzip or
 * plain). Each envelope is split into its items; the events are kept, in order, and printed.
 */
package stubs.host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class SentryHost {
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final List<JsonObject> events = new CopyOnWriteArrayList<>();

    private SentryHost(HttpServer server) {
        this.server = server;
    }

    public static SentryHost start(String host, int port) throws IOException {
        SentryHost sentry = new SentryHost(HttpServer.create(new InetSocketAddress(host, port), 0));
        sentry.server.createContext("/api/", sentry::handle);
        sentry.server.setExecutor(sentry.executor);
        sentry.server.start();
        return sentry;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The events received so far, oldest first. */
    public List<JsonObject> events() {
        return events;
    }

    private void handle(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        byte[] body = in.readAllBytes();
        int code = 200;
        // Any path ending in /envelope/ is taken whatever its project id, and the DSN key is not
        // checked, unlike Sentry, which refuses a request without a valid key.
        if (ex.getRequestURI().getPath().endsWith("/envelope/")) {
            // header line, then items: a header line ({"type", "length"}) and its payload
            int pos = lineEnd(body, 0) + 1;
            while (pos < body.length) {
                int end = lineEnd(body, pos);
                JsonObject item = JsonParser.parseString(new String(body, pos, end - pos, StandardCharsets.UTF_8)).getAsJsonObject();
                pos = end + 1;
                end = item.has("length") ? Math.min(body.length, pos + item.get("length").getAsInt()) : lineEnd(body, pos);
                // Only event items are kept; transactions, sessions and attachments are read past
                // and dropped, whereas Sentry ingests them too.
                if (item.has("type") && item.get("type").getAsString().equals("event")) {
                    JsonObject event = JsonParser.parseString(new String(body, pos, end - pos, StandardCharsets.UTF_8)).getAsJsonObject();
                    events.add(event);
                    System.out.println("sentry event: " + event.get("message"));
                }
                pos = end + 1;
            }
        } else {
            code = 404;
        }
        byte[] reply = "{}".getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, reply.length);
        ex.getResponseBody().write(reply);
        ex.close();
    }

    private static int lineEnd(byte[] b, int from) {
        int i = from;
        while (i < b.length && b[i] != '\n') i++;
        return i;
    }
}
