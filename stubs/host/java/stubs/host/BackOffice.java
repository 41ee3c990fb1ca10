/*
 * Stand-in for the shop's back office behind pref next_ip: the state that the back-office REST
 * stand-ins (KdsApiHost on 7996, RestHost on 5000) and the BST POS stand-in (BstPosHost on 7990)
 * answer from. It is loaded from a data folder of JSON files (stubs/host/data: orders, food, desk,
 * cate, prestock, staff, shelflife, sellout, pos-tables) and changed in memory by the requests;
 * nothing is written back to the folder.
 */
package stubs.host;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BackOffice {
    /** Dish.Status names by ordinal: the app sends a state as its ordinal ("item" action), but see item(). */
    static final String[] STATES = {"NEW", "LEFT", "RIGHT", "SEND", "DONE", "INVALID", "DUPLICATE"};

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public final Path dir;
    private final Map<String, JsonElement> data = new HashMap<>();
    /** What the app posted or the POS was asked to record, by kind (log, delivery, precook, refund, waste). */
    private final Map<String, JsonArray> posted = new HashMap<>();
    private long nextId;

    private BackOffice(Path dir) {
        this.dir = dir;
    }

    /** Reads every *.json of dir; orders get their times from their "age" in minutes. */
    public static BackOffice load(Path dir) throws IOException {
        BackOffice office = new BackOffice(dir);
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.json")) {
            for (Path file : files) {
                String name = file.getFileName().toString().replaceAll("\\.json$", "");
                office.data.put(name, JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)));
            }
        }
        stampTimes(office.list("orders"));
        for (JsonElement o : office.list("orders")) {
            office.nextId = Math.max(office.nextId, o.getAsJsonObject().get("id").getAsLong());
        }
        return office;
    }

    /** Gives each dish with an "age" (minutes) its order time that long before now. */
    static void stampTimes(JsonArray dishes) {
        long now = System.currentTimeMillis();
        for (JsonElement e : dishes) {
            JsonObject o = e.getAsJsonObject();
            if (!o.has("age")) continue;
            long t = now - o.remove("age").getAsLong() * 60000L;
            o.addProperty("receive_time", t);
            o.addProperty("time_start", t);
            o.addProperty("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t)));
        }
    }

    /** The list kept under name (a data file's name), empty when there is none. */
    public synchronized JsonArray list(String name) {
        JsonElement e = data.get(name);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    /** A copy of what was recorded under kind. */
    public synchronized JsonArray posted(String kind) {
        return posted.containsKey(kind) ? posted.get(kind).deepCopy() : new JsonArray();
    }

    public synchronized void post(String kind, JsonElement entry) {
        posted.computeIfAbsent(kind, k -> new JsonArray()).add(entry);
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** True when dept is empty or one of its comma-separated parts is the item's dept or category code. */
    private boolean inDept(JsonObject o, String dept) {
        if (dept == null || dept.trim().isEmpty()) return true;
        String code = "";
        for (JsonElement c : list("cate")) {
            if (str(c.getAsJsonObject(), "name").equals(str(o, "cate"))) code = str(c.getAsJsonObject(), "code");
        }
        for (String part : dept.split(",")) {
            part = part.trim();
            if (!part.isEmpty() && (part.equals(str(o, "dept")) || part.equals(code))) return true;
        }
        return false;
    }

    /** The current orders of dept ("cook"), of one desk when desk is given. */
    public synchronized JsonArray cook(String dept, String desk) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list("orders")) {
            JsonObject o = e.getAsJsonObject();
            boolean atDesk = desk == null || desk.isEmpty() || desk.equals(str(o, "deskid")) || desk.equals(str(o, "desk"));
            if (atDesk && inDept(o, dept)) out.add(o.deepCopy());
        }
        return out;
    }

    /** The foods of dept as dish groups ("food"): no quantity yet, in the state of waiting orders. */
    public synchronized JsonArray foodGroups(String dept) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list("food")) {
            JsonObject f = e.getAsJsonObject();
            if (!inDept(f, dept)) continue;
            JsonObject g = new JsonObject();
            for (String key : new String[]{"gds", "name", "unit", "cate"}) g.addProperty(key, str(f, key));
            g.addProperty("qty", 0);
            g.addProperty("state", STATES[1]);
            g.addProperty("fs", 0);
            out.add(g);
        }
        return out;
    }

    /**
     * One row per desk ("desklist_ext"): the desk with the count and the first time of its open
     * orders of dept in the categories cates (codes, comma-separated; empty for all); fs -1 when
     * it has none.
     */
    public synchronized JsonArray deskList(String dept, String cates) {
        JsonArray out = new JsonArray();
        for (JsonElement d : list("desk")) {
            JsonObject desk = d.getAsJsonObject();
            JsonObject row = new JsonObject();
            row.addProperty("deskid", str(desk, "code"));
            row.addProperty("desk", str(desk, "name"));
            row.addProperty("cate", str(desk, "area"));
            row.addProperty("person", str(desk, "person"));
            row.addProperty("state", STATES[1]);
            int count = 0;
            JsonObject first = null;
            for (JsonElement e : list("orders")) {
                JsonObject o = e.getAsJsonObject();
                String state = str(o, "state");
                if (!str(o, "deskid").equals(str(desk, "code")) || state.equals("DONE") || state.equals("INVALID")) continue;
                if (!inDept(o, dept) || !inDept(o, cates)) continue;
                count++;
                if (first == null || o.get("receive_time").getAsLong() < first.get("receive_time").getAsLong()) first = o;
            }
            row.addProperty("qty", count);
            row.addProperty("fs", first == null ? -1 : first.get("fs").getAsInt());
            if (first != null) {
                for (String key : new String[]{"billid", "time", "receive_time", "time_start"}) row.add(key, first.get(key));
            }
            out.add(row);
        }
        return out;
    }

    /** The categories under parent ("" for all). */
    public synchronized JsonArray cates(String parent) {
        JsonArray out = new JsonArray();
        for (JsonElement c : list("cate")) {
            if (parent == null || parent.isEmpty() || parent.equals(str(c.getAsJsonObject(), "parentCode"))) out.add(c.deepCopy());
        }
        return out;
    }

    private JsonObject order(String id) {
        for (JsonElement e : list("orders")) {
            if (str(e.getAsJsonObject(), "id").equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    /**
     * Changes one order ("item"): its share, or its state: 1 is what the food boards
     * (KdsFoodsActivity, KdsDesksActivity) send for a served order, DONE; any other value is a
     * Dish.Status ordinal (the TAIRYO screens send RIGHT 2 and DONE 4). A qty below the order's
     * quantity splits that much off into a new order in the new state. Null when done, else the
     * reason.
     */
    public synchronized String item(String id, String state, String qty, String share) {
        JsonObject o = order(id == null ? "" : id);
        if (o == null) return "没有此菜品 " + id;
        if (share != null) {
            o.addProperty("share", Integer.parseInt(share));
            if (state == null) return null;
        }
        int s = state == null ? -1 : Integer.parseInt(state);
        if (s < 0 || s >= STATES.length) return "状态错误 " + state;
        String name = s == 1 ? "DONE" : STATES[s];
        float q = qty == null ? 0 : Float.parseFloat(qty);
        float have = o.get("qty").getAsFloat();
        if (q > 0 && q < have) {
            o.addProperty("qty", have - q);
            o = o.deepCopy();
            o.addProperty("id", ++nextId);
            o.addProperty("qty", q);
            list("orders").add(o);
        }
        o.addProperty("state", name);
        if (name.equals("RIGHT")) o.addProperty("doing_time", System.currentTimeMillis());
        if (name.equals("DONE")) o.addProperty("done_time", System.currentTimeMillis());
        return null;
    }

    /** Refunds qty (its size) of one order, for reason; the order goes when nothing is left. */
    public synchronized String refund(String id, String qty, String reason) {
        JsonObject o = order(id);
        if (o == null) return "没有此菜品 " + id;
        float q = Math.abs(Float.parseFloat(qty));
        float left = o.get("qty").getAsFloat() - q;
        if (left <= 0) list("orders").remove(o);
        o.addProperty("qty", Math.max(left, 0));
        o.addProperty("rtn_qty", q);
        JsonObject entry = o.deepCopy();
        entry.addProperty("reason", reason);
        post("refund", entry);
        return null;
    }

    /** The pre-stock plans of date (plans without a date are every day's) and of dept ("" for all). */
    public synchronized JsonArray preStock(String date, String dept) {
        JsonArray out = new JsonArray();
        for (JsonElement e : list("prestock")) {
            JsonObject p = e.getAsJsonObject();
            boolean day = !p.has("date") || str(p, "date").equals(date);
            if (day && (dept == null || dept.isEmpty() || dept.equals(str(p, "deptName")))) out.add(p.deepCopy());
        }
        return out;
    }

    /** Marks a pre-stock item ready (state 1) with the quantity stocked; a plan whose items are all ready gets stockState 1. */
    public synchronized String setStock(String food, String state, String qty) {
        for (JsonElement e : list("prestock")) {
            JsonObject plan = e.getAsJsonObject();
            for (JsonElement d : plan.getAsJsonArray("details")) {
                JsonObject item = d.getAsJsonObject();
                if (!str(item, "ID").equals(food)) continue;
                item.addProperty("ready", "1".equals(state));
                item.addProperty("sellQty", Math.round(Float.parseFloat(qty)));
                boolean all = true;
                for (JsonElement x : plan.getAsJsonArray("details")) all &= x.getAsJsonObject().get("ready").getAsBoolean();
                plan.addProperty("stockState", all ? 1 : 0);
                return null;
            }
        }
        return "没有此备货品 " + food;
    }

    /** The rows of a POS table (pos-tables.json), or null when there is no such table. */
    public synchronized JsonArray posTable(String table) {
        JsonElement tables = data.get("pos-tables");
        JsonElement rows = tables == null ? null : tables.getAsJsonObject().get(table);
        return rows == null ? null : rows.getAsJsonArray().deepCopy();
    }
}
