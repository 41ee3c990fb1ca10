/*
 * Stand-in for the BST POS host of BSTClient ("fbsmart" XML over TCP, default port 7990): reads
 * one request up to "</fbsmart>", answers one "<fbsmart>" document and closes. It answers from
 * the BackOffice's state the commands the app sends: query (a table's rows as
 * <record f1 f2 f3/>, e.g. tuidyy, the refund reasons), deldish (refunds an order; the reply
 * carries <waiterid>) and htmcx "prestocklist" (the day's pre-stock plans as <row> elements).
 * A refusal is a <describe> text, which BSTClient hands on as the message.
 */
package stubs.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BstPosHost {
    private static final String END = "</fbsmart>";

    private final BackOffice office;
    private final ServerSocket server;

    private BstPosHost(BackOffice office, ServerSocket server) {
        this.office = office;
        this.server = server;
    }

    public static BstPosHost start(BackOffice office, String host, int port) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(host, port));
        BstPosHost pos = new BstPosHost(office, socket);
        Thread accept = new Thread(pos::accept, "BstPosHost");
        accept.setDaemon(true);
        accept.start();
        return pos;
    }

    public void stop() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread t = new Thread(() -> serve(client), "BstPosClient");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            s.setSoTimeout(15000);
            InputStream in = s.getInputStream();
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while (!request.toString(StandardCharsets.UTF_8).contains(END) && (n = in.read(buf)) > 0) {
                request.write(buf, 0, n);
            }
            s.getOutputStream().write(answer(request.toString(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
            s.getOutputStream().flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    private String answer(String request) {
        String cmd = find(request, "cmd='([^']*)'");
        String body;
        try {
            body = body(cmd, request);
        } catch (RuntimeException e) {
            body = describe("请求错误 " + e.getMessage());
        }
        return "<?xml version='1.0' encoding='UTF-8'?>\n<fbsmart cmd='" + cmd + "' seq='" + find(request, "seq='([^']*)'")
                + "'>" + body + END;
    }

    private String body(String cmd, String request) {
        if (cmd.equals("query")) {
            String table = find(request, "<table[^>]*>([^<]*)</table>");
            JsonArray rows = office.posTable(table);
            return rows == null ? describe("没有数据表 " + table) : data("record", rows);
        }
        if (cmd.equals("deldish")) {
            String error = office.refund(find(request, "<xiaofmxid>([^<]*)<"), find(request, "<qty>([^<]*)<"),
                    find(request, "<dishremark>([^<]*)<"));
            return error != null ? describe(error) : "<data><waiterid>" + find(request, "<waiterid>([^<]*)<")
                    + "</waiterid><consumeid>" + find(request, "<consumeid>([^<]*)<") + "</consumeid></data>";
        }
        // BSTClient writes the query's tag as "< file>...< /file>"
        String query = find(request, "<\\s*file>([^<]*)<\\s*/file>");
        if (cmd.equals("htmcx") && query.equals("prestocklist")) {
            return data("row", office.preStock(find(request, "<param1>([^<]*)<"), ""));
        }
        return describe("不支持的请求 " + cmd + " " + query);
    }

    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        return m.find() ? m.group(1).trim() : "";
    }

    /** BSTClient hands on the text between the describe tags as it stands, so it is not escaped. */
    private static String describe(String text) {
        return "<describe>" + text.replace("<", " ") + "</describe>";
    }

    private static String data(String tag, JsonArray rows) {
        StringBuilder out = new StringBuilder("<data>");
        for (JsonElement row : rows) element(tag, row.getAsJsonObject(), out);
        return out.append("</data>").toString();
    }

    /** A JSON object as an element: values become attributes, objects and arrays of objects child elements. */
    private static void element(String tag, JsonObject o, StringBuilder out) {
        StringBuilder children = new StringBuilder();
        out.append('<').append(tag);
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonArray()) {
                for (JsonElement x : v.getAsJsonArray()) element(e.getKey(), x.getAsJsonObject(), children);
            } else if (v.isJsonObject()) {
                element(e.getKey(), v.getAsJsonObject(), children);
            } else if (!v.isJsonNull()) {
                out.append(' ').append(e.getKey()).append("='").append(escape(v.getAsString())).append('\'');
            }
        }
        out.append(children.length() == 0 ? "/>" : ">" + children + "</" + tag + ">");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
    }
}
