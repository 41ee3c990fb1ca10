/*
 * Stand-in for a peer KDS device or kitchen printer on TCP 9100 (PrintRouter, ForwardTask,
 * KdsMainActivity's PRE dispatch, KdsCooperationActivity, KdsControlActivity, FollowSyncThread,
 * EchoClientActivity). It binds its own address (127.0.0.2 by default, since the app's own 9100
 * server is on 127.0.0.1) and keeps every message it receives (received()). One message per
 * connection, ended by the sender closing its side or pausing: ":orglist" and ":foodlist" answer
 * its lists and ":info" its device info (JSON, from peer.json); dish JSON records ("[CUT]"
 * separated, GBK) go into its order list (a DONE one leaves it) and get "ok", or "err:" and the
 * reason when one is not JSON; any other text (a ticket) gets "ok"; ":qu" gets no answer.
 */
package stubs.host;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PeerHost {
    private static final int PAUSE_MS = 300;

    private final ServerSocket server;
    private final JsonObject info;
    private final JsonArray orgList;
    private final JsonArray foodList;
    private final List<String> received = new CopyOnWriteArrayList<>();

    private PeerHost(ServerSocket server, JsonObject peer) {
        this.server = server;
        this.info = peer.getAsJsonObject("info");
        this.orgList = peer.getAsJsonArray("orglist");
        this.foodList = peer.getAsJsonArray("foodlist");
        BackOffice.stampTimes(orgList);
    }

    /** Listens on host:port with the device info and lists of peerFile (peer.json). */
    public static PeerHost start(Path peerFile, String host, int port) throws IOException {
        JsonObject peer = JsonParser.parseString(new String(Files.readAllBytes(peerFile), StandardCharsets.UTF_8)).getAsJsonObject();
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(host, port));
        PeerHost p = new PeerHost(socket, peer);
        Thread accept = new Thread(p::accept, "PeerHost");
        accept.setDaemon(true);
        accept.start();
        return p;
    }

    public void stop() throws IOException {
        server.close();
    }

    /** The messages received so far, in order, as text. */
    public List<String> received() {
        return new ArrayList<>(received);
    }

    /** A copy of the peer's current order list. */
    public synchronized JsonArray orgList() {
        return orgList.deepCopy();
    }

    private void accept() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                serve(client);
            } catch (IOException e) {
                // the sender went away, or stop()
            }
        }
    }

    private void serve(Socket client) throws IOException {
        client.setSoTimeout(PAUSE_MS);
        InputStream in = client.getInputStream();
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            int n;
            try {
                n = in.read(buf);
            } catch (SocketTimeoutException e) {
                if (message.size() > 0) break;
                continue;
            }
            if (n < 0) break;
            message.write(buf, 0, n);
        }
        String text = message.toString(Charset.forName("GBK")).trim();
        if (text.isEmpty()) return;
        received.add(text);
        String reply = answer(text);
        if (reply != null) {
            client.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
            client.getOutputStream().flush();
        }
    }

    private synchronized String answer(String text) {
        if (text.startsWith(":orglist")) return BackOffice.GSON.toJson(orgList);
        if (text.startsWith(":foodlist")) return BackOffice.GSON.toJson(foodList);
        if (text.startsWith(":info")) return BackOffice.GSON.toJson(info);
        if (text.startsWith(":qu")) return null;
        if (!text.startsWith("{")) return "ok";
        for (String record : text.split("\\[CUT]")) {
            if (record.trim().isEmpty()) continue;
            JsonObject dish;
            try {
                dish = JsonParser.parseString(record).getAsJsonObject();
            } catch (RuntimeException e) {
                return "err:" + e.getMessage();
            }
            take(dish);
        }
        return "ok";
    }

    /** Puts the dish in the order list in place of the one with its id; a DONE dish leaves it. */
    private void take(JsonObject dish) {
        for (int i = 0; i < orgList.size(); i++) {
            if (BackOffice.str(orgList.get(i).getAsJsonObject(), "id").equals(BackOffice.str(dish, "id"))) {
                orgList.remove(i);
                break;
            }
        }
        if (!BackOffice.str(dish, "state").equals("DONE")) orgList.add(dish);
    }
}
