/*
 * Starts the stand-ins of the app's outside hosts over one data folder and runs until killed:
 * `mvn -B test-compile exec:exec@hosts` (PostgreSQL and Mosquitto are real servers, started by
 * stubs/start-services.sh). Tests start and stop them in-process with Hosts.start(...) / stop().
 * Options, each key=value (defaults): data=stubs/host/data, host=127.0.0.1 (REST, BST and SNTP),
 * kds=7996 (KdsApiHost), rest=5000 (RestHost), bst=7990 (BstPosHost), peer=127.0.0.2:9100
 * (PeerHost), ntp=1123 (SntpHost), offset=0 (SNTP clock offset in ms), secret= (msg_sign key),
 * sentry=9000 (SentryHost, the DSN's port).
 */
package stubs.host;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class Hosts {
    /** The options in force, defaults included. */
    public final Map<String, String> options;
    public final BackOffice office;
    public final KdsApiHost kdsApi;
    public final RestHost rest;
    public final BstPosHost bst;
    public final PeerHost peer;
    public final SntpHost sntp;
    public final SentryHost sentry;

    private Hosts(Map<String, String> options, BackOffice office, KdsApiHost kdsApi, RestHost rest, BstPosHost bst,
            PeerHost peer, SntpHost sntp, SentryHost sentry) {
        this.options = options;
        this.office = office;
        this.kdsApi = kdsApi;
        this.rest = rest;
        this.bst = bst;
        this.peer = peer;
        this.sntp = sntp;
        this.sentry = sentry;
    }

    /** Starts every stand-in with the given key=value options over the defaults. */
    public static Hosts start(String... options) throws IOException {
        Map<String, String> o = new HashMap<>(Map.of("data", "stubs/host/data", "host", "127.0.0.1", "kds", "7996",
                "rest", "5000", "bst", "7990", "peer", "127.0.0.2:9100", "ntp", "1123", "offset", "0", "secret", "", "sentry", "9000"));
        for (String option : options) {
            int eq = option.indexOf('=');
            if (eq < 0 || !o.containsKey(option.substring(0, eq))) throw new IllegalArgumentException("unknown option " + option);
            o.put(option.substring(0, eq), option.substring(eq + 1));
        }
        Path data = Paths.get(o.get("data"));
        String host = o.get("host");
        String[] peer = (o.get("peer") + ":9100").split(":");
        BackOffice office = BackOffice.load(data);
        return new Hosts(o, office,
                KdsApiHost.start(office, host, Integer.parseInt(o.get("kds")), o.get("secret")),
                RestHost.start(office, host, Integer.parseInt(o.get("rest"))),
                BstPosHost.start(office, host, Integer.parseInt(o.get("bst"))),
                PeerHost.start(data.resolve("peer.json"), peer[0], Integer.parseInt(peer[1])),
                SntpHost.start(host, Integer.parseInt(o.get("ntp")), Long.parseLong(o.get("offset"))),
                SentryHost.start(host, Integer.parseInt(o.get("sentry"))));
    }

    public void stop() throws IOException {
        kdsApi.stop();
        rest.stop();
        bst.stop();
        peer.stop();
        sntp.stop();
        sentry.stop();
    }

    public static void main(String[] args) throws Exception {
        Hosts hosts = start(args);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                hosts.stop();
            } catch (IOException e) {
                // exiting anyway
            }
        }));
        System.out.println("stand-in hosts up (KDS API, REST, BST POS, SNTP and Sentry on host; peer KDS; until killed): "
                + new TreeMap<>(hosts.options));
        Thread.currentThread().join();
    }
}
