package com.jaltavio.kds2;

import android.graphics.Color;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.KClient;
import com.jaltavio.kds2.vo.KFilter;
import com.jaltavio.rest.XjkData;
import com.jaltavio.util.KdsCenter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class DishMgr {

    public enum KDSMode {
        PRE,
        COOK,
        ALL,
        BILL;

        /**
         * Same order as values(), in a new array on each call.
         */
        public static KDSMode[] allModes() {
            return new KDSMode[]{PRE, COOK, ALL, BILL};
        }
    }

    public static final String TAG = "DishMgr";
    /**
     * Single-bit masks 1, 2, 4 and 8; combine them with | and test them with &.
     */
    public static final int FLAG_BIT3 = 8;
    public static final int FLAG_BIT2 = 4;
    public static final int FLAG_BIT1 = 2;
    public static final int FLAG_BIT0 = 1;
    /**
     * Food catalog shared by every lookup below. It starts null, so it must be assigned before any
     * lookup runs.
     */
    public static ArrayList<XjkData.Food> foodList;
    public static ArrayList<XjkData.Desk> deskList;
    public static ArrayList<XjkData.Staff> staffList;
    public static ArrayList<XjkData.ShelfLife> shelfLifeList;
    public static final DishMgr INSTANCE = new DishMgr();
    public static int defaultWidth;
    public static int defaultHeight;
    public static int defaultCookMinutes;
    public static int defaultTimeoutMinutes;
    public static List<XjkData.SellOut> pendingItems;
    public static boolean debugMode;
    public static boolean demoMode;
    public static boolean offlineMode;
    public static boolean syncEnabled;
    public static boolean remoteEnabled;
    public static boolean voiceEnabled;
    public static String lastJson;
    public KDSMode mode;
    public boolean applyAlias = false;
    public int timeoutMinutes = 15;
    public int notifyMinutes = 15;
    public boolean autoMerge = false;
    public boolean autoSpec = false;
    public boolean hideBill = false;
    public boolean showWaiter = false;
    public boolean printFooter = true;
    public boolean printLoss = false;
    public String replaceMode = "no";
    public int hintFreq = 15;
    public int newFreq = 5;
    public String filterCate = "";
    public boolean autoReplace = false;
    public String kdsName = "";
    public int autoClean = 45;
    public int nodeType = 0;
    public int copies = 1;
    public String cmdPrefix = "at";
    public final List<Dish> newDishes = new CopyOnWriteArrayList<>();
    public final List<Dish> cookingDishes = new CopyOnWriteArrayList<>();
    public final List<Dish> dishes = new CopyOnWriteArrayList<>();
    public final List<Dish> doneDishes = new CopyOnWriteArrayList<>();
    public final List<Dish> historyDishes = new CopyOnWriteArrayList<>();
    public final List<Dish> callingDishes = new CopyOnWriteArrayList<>();
    public final Queue<Dish> outputQueue = new ConcurrentLinkedQueue<>();
    public final Queue<Dish> printQueue = new ConcurrentLinkedQueue<>();
    public final Queue<Dish> retryQueue = new ConcurrentLinkedQueue<>();
    public final Queue<String> messageQueue = new ConcurrentLinkedQueue<>();
    public final Queue<Dish> billQueue = new ConcurrentLinkedQueue<>();
    public final List<Dish> changedDishes = new CopyOnWriteArrayList<>();
    public final List<Dish> tempDishes = new ArrayList<>();
    public final List<Dish> mergedDishes = new ArrayList<>();
    public List<KFilter> filters = new ArrayList<>();
    public final List<KClient> clients = new ArrayList<>();
    public final Map<Long, String> idNameMap = new HashMap<>();
    public boolean changed = false;
    public boolean busy = false;
    public int errorCount = 0;
    public boolean initialized = false;
    public StringBuffer errorLog = new StringBuffer();
    public List<Dish> reprintDishes = new CopyOnWriteArrayList<>();
    public boolean autoRefresh = true;
    public String lastMessage = "";
    public Dish emptyDish = new Dish();

    static {
        // Runs on first use of the class. If the library cannot be loaded, class initialisation
        // fails and even INSTANCE is unreachable.
        System.loadLibrary("whbstLib");
        defaultWidth = 540;
        defaultHeight = 300;
        defaultCookMinutes = 45;
        defaultTimeoutMinutes = 15;
        pendingItems = new CopyOnWriteArrayList<>();
        debugMode = false;
        demoMode = false;
        offlineMode = false;
        syncEnabled = false;
        remoteEnabled = false;
        voiceEnabled = false;
        lastJson = "[]";
    }

    public DishMgr() {}

    /**
     * Concatenates every digit and drops everything else, e.g. "A12-3" gives "123". Null or empty
     * input gives "".
     */
    public static String extractDigits(String str) {
        String digits = "";
        if (str != null && !"".equals(str)) {
            for (int i = 0; i < str.length(); i++) {
                if (str.charAt(i) >= '0' && str.charAt(i) <= '9') {
                    digits = digits + str.charAt(i);
                }
            }
        }
        return digits;
    }

    /**
     * Scans from the end for the trailing number and returns the index where it starts,
     * or -1 when the string has no number.
     */
    public static int findNumberIndex(String str) {
        if (str != null) {
            String number = "";
            if (!"".equals(str)) {
                for (int i = str.length() - 1; i >= 0; i--) {
                    // A minus counts only once digits have been collected after it. A minus with
                    // nothing after it is skipped like any other non-digit.
                    if (str.charAt(i) == '-' && !number.isEmpty()) {
                        return i;
                    }
                    // A dot is accepted even before any digit, so "5." yields index 0.
                    if (str.charAt(i) == '.') {
                        if (number.contains(".")) {
                            // A second dot ends the number just after it, so "1.2.3" returns 2 and
                            // keeps only "2.3".
                            i++;
                            return i;
                        }
                        number = str.charAt(i) + number;
                    } else if (str.charAt(i) >= '0' && str.charAt(i) <= '9') {
                        number = str.charAt(i) + number;
                    } else if (!number.isEmpty()) {
                        i++;
                        return i;
                    }
                }
                if (!number.isEmpty()) {
                    return 0;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the first run of digits, dots and minus signs, e.g. "2/份" gives "2" and "x-1.5kg"
     * gives "-1.5". The run is not checked for validity, so "1-2" comes back whole. The argument
     * must not be null because it is trimmed before any check.
     */
    public static String extractNumber(String str) {
        String trim = str.trim();
        if (trim != null && !"".equals(trim)) {
            String number = "";
            for (int i = 0; i < trim.length(); i++) {
                if (trim.charAt(i) >= '0' && trim.charAt(i) <= '9' || trim.charAt(i) == '.' || trim.charAt(i) == '-') {
                    number = number + trim.charAt(i);
                } else if (!number.equals("")) {
                    return number;
                }
            }
            return number;
        }
        return "";
    }

    public static String getCateByName(String name) {
        ArrayList<XjkData.Food> foods = DishMgr.foodList;
        int size = foods.size();
        int index = 0;
        while (index < size) {
            XjkData.Food food = foods.get(index);
            index++;
            if (food.getName().equals(name)) {
                return food.getCate();
            }
        }
        return "";
    }

    /**
     * The first food whose unit equals the dish's and whose name is a prefix of the dish name
     * wins, so an earlier, shorter catalog name shadows a longer one. Returns 100 when none match.
     */
    public static int getCookOrder(Dish dish) {
        ArrayList<XjkData.Food> foods = DishMgr.foodList;
        int size = foods.size();
        int index = 0;
        while (index < size) {
            XjkData.Food food = foods.get(index);
            index++;
            if (dish.getUnit().equals(food.getUnit()) && dish.getName().startsWith(food.getName())) {
                return food.getCook_ord();
            }
        }
        return 100;
    }

    public static int getCateCode(String name) {
        ArrayList<XjkData.Food> foods = DishMgr.foodList;
        int size = foods.size();
        int index = 0;
        while (index < size) {
            XjkData.Food food = foods.get(index);
            index++;
            if (food.getName().equals(name)) {
                return KdsCenter.parseIntOrZero(food.getCate());
            }
        }
        return 0;
    }

    public static DishMgr getInstance() {
        return INSTANCE;
    }

    /**
     * Only the first food with the exact name is consulted. If its kc is null the search stops and
     * "" is returned, even when a later food shares the name.
     */
    public static String getKcByName(String name) {
        ArrayList<XjkData.Food> foods = DishMgr.foodList;
        int size = foods.size();
        int index = 0;
        while (index < size) {
            XjkData.Food food = foods.get(index);
            index++;
            if (!food.getName().equals(name)) {
                continue;
            }
            if (food.getKc() != null) {
                return food.getKc();
            }
            break;
        }
        return "";
    }

    /**
     * Applies cook time, notify time, order, color/category and a per-device order
     * override ("deviceName(order)" in the food's kc) from every matching food.
     */
    public static int applyFoodRules(Dish dish) {
        ArrayList<XjkData.Food> foods = DishMgr.foodList;
        int size = foods.size();
        // Unlike getCookOrder, every matching food is applied in list order, so later matches
        // overwrite earlier ones. The return value is the last match's catalog order, or 100 if
        // none match, never the device override.
        int cookOrder = 100;
        int index = 0;
        while (index < size) {
            XjkData.Food food = foods.get(index);
            index++;
            if (dish.getUnit().equals(food.getUnit()) && dish.getName().startsWith(food.getName())) {
                // A zero or negative cook or notify time leaves the dish's current value.
                if (food.getCook_t() > 0) {
                    dish.setTimeout(food.getCook_t_qty(dish.getQty()));
                }
                if (food.getNotify() > 0) {
                    dish.setNotify_t(food.getNotify());
                }
                dish.setOrd(food.getCook_ord());
                cookOrder = food.getCook_ord();
                // A category starting with "#" is treated as a colour, e.g. "#FF0000".
                // Color.parseColor throws on text it cannot read, which falls back to colour 0,
                // and such a category is never stored as the dish's category.
                if (food.getCate() != null && food.getCate().startsWith("#")) {
                    try {
                        dish.setColor(Color.parseColor(food.getCate().trim()));
                    } catch (Exception e) {
                        dish.setColor(0);
                    }
                } else if (food.getCate() != null) {
                    dish.setCate(food.getCate());
                }
                if (food.getKc() != null) {
                    // The device's entry may use an ASCII or a full-width opening parenthesis.
                    // Both are one character, so the number starts one past the name.
                    int indexOf = food.getKc().indexOf(KdsCenter.deviceName + "(");
                    if (indexOf == -1) {
                        indexOf = food.getKc().indexOf(KdsCenter.deviceName + "（");
                    }
                    if (indexOf >= 0) {
                        // The closing mark is searched from the opening's position, ASCII first
                        // and full-width only if no ASCII one follows. With deviceName "K1" and kc
                        // "A,K1(3)", indexOf is 2, substring(5,6) is "3" and the order becomes 3.
                        int indexOf2 = food.getKc().indexOf(")", indexOf);
                        if (indexOf2 == -1) {
                            indexOf2 = food.getKc().indexOf("）", indexOf);
                        }
                        if (indexOf2 > 0) {
                            String kc = food.getKc();
                            indexOf++;
                            int deviceOrder = KdsCenter.parseIntOrZero(kc.substring(indexOf + KdsCenter.deviceName.length(), indexOf2));
                            // A zero override leaves the catalog order set above. Positive and
                            // negative overrides both replace it.
                            if (deviceOrder > 0) {
                                dish.setOrd(deviceOrder);
                                continue;
                            }
                            if (deviceOrder < 0) {
                                dish.setOrd(deviceOrder);
                            }
                        }
                    }
                }
            }
        }
        return cookOrder;
    }

    /**
     * Returns the singleton's setting, not defaultTimeoutMinutes.
     */
    public static int getCookTimeout() {
        return INSTANCE.timeoutMinutes;
    }

    /**
     * Shares refundDish with the refund-slip path, which passes false instead of true.
     */
    public final int addDish(Dish dish, List<Dish> list) {
        return refundDish(dish, list, true);
    }

    /**
     * Iterates a snapshot because dishes is copy-on-write. Excludes DONE dishes, dishes with
     * nonzero isprint and dishes with nonzero bFlw.
     */
    public List<Dish> getUnprintedDishes() {
        List<Dish> list = new ArrayList<>();
        for (Dish dish : dishes) {
            if (dish.getState() != Dish.Status.DONE && dish.getIsprint() == 0 && dish.getbFlw() == 0) {
                list.add(dish);
            }
        }
        return list;
    }

    /** Parses a printed order slip (add, rush, start, transfer, merge or refund slip). */
    public int parseWmText(String text) {
        // Only the first 100 non-blank lines are kept, trimmed, and empty slots stay null. Reading
        // a header line the slip lacks throws, and the catch below turns that into 0 with a log
        // entry.
        String[] lines = new String[100];
        if (!text.trim().equals("")) {
            try {
                String[] rawLines = text.trim().split("\n");
                String joined = "";
                int lineCount = 0;
                for (int lineIdx = 0; lineIdx < rawLines.length; lineIdx++) {
                    if (!rawLines[lineIdx].trim().equals("")) {
                        joined = joined + rawLines[lineIdx].trim() + "\n";
                        lines[lineCount] = rawLines[lineIdx].trim();
                        if (++lineCount > 99) {
                            break;
                        }
                    }
                }
                Dish dish = new Dish();
                String header = lines[0];
                // The desk is the text between the first two '#' in the header. With fewer than
                // two, no desk is set here.
                int hashPos = header.indexOf("#");
                if (hashPos >= 0) {
                    String firstLine = lines[0];
                    int deskStart = hashPos + 1;
                    int hashEnd = firstLine.indexOf('#', deskStart);
                    if (hashEnd > hashPos) {
                        dish.setDesk(lines[0].substring(deskStart, hashEnd));
                    }
                }
                // start marks the last header line for each slip type, and body scanning begins on
                // the line after it.
                int start;
                if (lines[0].contains("转菜单")) {
                    start = 0;
                } else {
                    boolean isTransferTable = lines[0].contains("转台单");
                    start = 5;
                    if (isTransferTable) {
                        int pos = lines[1].indexOf("转台时间：");
                        if (pos >= 0) {
                            String line = lines[1];
                            // Each offset added to a label position equals that label's length in
                            // characters, so the value starts right after the full-width colon.
                            pos += 5;
                            dish.setTime(line.substring(pos).trim());
                        }
                        start = 1;
                    } else if (lines[0].contains("退菜单")) {
                        int pos = lines[2].indexOf("退菜时间：");
                        if (pos >= 0) {
                            String line = lines[2];
                            pos += 5;
                            dish.setTime(line.substring(pos).trim());
                        }
                        start = 2;
                    } else if (lines[0].contains("起菜单")) {
                        int pos = lines[2].indexOf("客数：");
                        if (pos >= 0) {
                            String line = lines[2];
                            pos += 3;
                            dish.setPerson(line.substring(pos).trim());
                        }
                        dish.setTime(lines[1] + ":00");
                        start = 2;
                    } else if (lines[0].contains("催菜单")) {
                        int pos = lines[2].indexOf("催菜时间：");
                        if (pos >= 0) {
                            String line = lines[2];
                            pos += 5;
                            dish.setTime(line.substring(pos).trim());
                        }
                        int personPos = lines[3].indexOf("客数：");
                        if (personPos >= 0) {
                            String line = lines[3];
                            personPos += 3;
                            dish.setPerson(line.substring(personPos).trim());
                        }
                        start = 3;
                    } else if (!lines[0].contains("单切单") && !lines[0].contains("加菜单")) {
                        // For an unrecognised header, start is set past the last line so no body
                        // row is read.
                        start = lineCount;
                    } else {
                        int pos = lines[1].indexOf("账单编号：");
                        if (pos >= 0) {
                            String line = lines[1];
                            pos += 5;
                            dish.setBillid(line.substring(pos));
                        }
                        if (lines[2].startsWith("CODE")) {
                            dish.setId(KdsCenter.parseLongOrZero(extractDigits(dish.getBillid() + lines[3].trim())));
                        }
                        dish.setTime(lines[4].trim() + ":00");
                        int personPos = lines[5].indexOf("客数：");
                        if (personPos >= 0) {
                            String line = lines[5];
                            personPos += 3;
                            dish.setPerson(line.substring(personPos).trim());
                        }
                    }
                }
                dish.getDesk();
                dish.getTime();
                int result;
                if (header.contains("单切单") || header.contains("加菜单")
                        || header.contains("起菜单") || header.contains("转台单")
                        || header.contains("转菜单") || header.contains("并台单")
                        || header.contains("催菜单") || header.contains("退菜单")) {
                    ArrayList<Dish> items = new ArrayList<>();
                    start++;
                    String note = "";
                    String pendingName = "";
                    String targetDesk = "";
                    String sourceDesk = "";
                    int footerStart = 100;
                    Dish item = null;
                    int bodyStart = 0;
                    for (int row = start; row < 100; row++) {
                        String line = lines[row];
                        if (line == null) {
                            break;
                        }
                        int sepPos = line.indexOf("------------");
                        // The first separator opens the item body, but only while at least three
                        // array slots remain. Each later separator moves the footer start, so
                        // footer fields are read only after the last separator.
                        if (sepPos >= 0 && bodyStart == 0 && 100 - row >= 3) {
                            bodyStart = row;
                        } else if (sepPos >= 0 && bodyStart > 0) {
                            footerStart = row;
                        } else if (row < footerStart && bodyStart > 0 && lines[row].length() > 0) {
                            if (lines[row].indexOf("整单备注：") < 0) {
                                int mergePos = lines[row].indexOf("并");
                                // "A并B" on merge slips and "A转B" on transfer slips give source
                                // desk A and target desk B. The split character must not be the
                                // first one.
                                if (mergePos > 0 && header.contains("并台单")) {
                                    sourceDesk = lines[row].substring(0, mergePos);
                                    String current = lines[row];
                                    mergePos++;
                                    targetDesk = current.substring(mergePos);
                                } else {
                                    int transferPos = lines[row].indexOf("转");
                                    if (transferPos > 0
                                            && (header.contains("转台单") || header.contains("转菜单"))) {
                                        sourceDesk = lines[row].substring(0, transferPos);
                                        String current = lines[row];
                                        transferPos++;
                                        targetDesk = current.substring(transferPos);
                                    } else if (!lines[row].equals("敬请注意")) {
                                        int unitPos = lines[row].indexOf("/");
                                        if (unitPos == -1 && header.contains("起菜单")) {
                                            unitPos = lines[row].indexOf("  ");
                                        }
                                        String qty = extractNumber(lines[row]);
                                        // An item row begins with its quantity and has a unit
                                        // after "/", or after a double space on start slips. Name
                                        // lines collected before it become its name. "<" lines
                                        // after it are notes, attached when the next item row or
                                        // the end of the body is reached.
                                        if (unitPos > 0 && !qty.equals("") && lines[row].startsWith(qty)) {
                                            if (!note.equals("") && item != null) {
                                                item.setKw(note);
                                            }
                                            item = new Dish();
                                            // A three-character prefix "(等)", "(上)" or "(退)" is
                                            // stripped, and only "(等)" sets fs to 1.
                                            if (pendingName.startsWith("(等)")) {
                                                item.setFs(1);
                                                item.setName(pendingName.substring(3).trim());
                                            } else if (!pendingName.startsWith("(上)") && !pendingName.startsWith("(退)")) {
                                                item.setName(pendingName.trim());
                                            } else {
                                                item.setName(pendingName.substring(3).trim());
                                            }
                                            String current = lines[row];
                                            unitPos++;
                                            item.setUnit(current.substring(unitPos).trim());
                                            item.setQty(KdsCenter.parseFloatOrZero(qty));
                                            items.add(item);
                                            note = "";
                                            pendingName = "";
                                        } else if (lines[row].startsWith("<")) {
                                            note = note + lines[row];
                                        } else {
                                            pendingName = pendingName + lines[row];
                                        }
                                    }
                                }
                            }
                        } else if (row > footerStart) {
                            if (lines[row].startsWith("服务员：")
                                    || lines[row].startsWith("操作人：")) {
                                // substring(4) skips either four-character label.
                                dish.setWaiter(lines[row].substring(4));
                            }
                            int printerPos = lines[row].indexOf("打印机：");
                            if (printerPos >= 0) {
                                String current = lines[row];
                                printerPos += 4;
                                dish.setCate(current.substring(printerPos));
                            }
                            int reasonPos = lines[row].indexOf("退菜原因：");
                            if (reasonPos >= 0) {
                                String current = lines[row];
                                reasonPos += 5;
                                dish.setBz(current.substring(reasonPos));
                            }
                            dish.getWaiter();
                            dish.getFs();
                        }
                    }
                    if (item != null) {
                        if (!note.equals("")) {
                            item.setKw(note);
                        }
                        // Only the last item in the body is copied onto the slip dish. Multi-item
                        // rush and start slips handle each item below, and add slips pass the full
                        // list to addDish2.
                        dish.setName(item.getName());
                        dish.setUnit(item.getUnit());
                        dish.setQty(item.getQty());
                        dish.setOrg_qty(item.getQty());
                        dish.setFs(item.getFs());
                        dish.setKw(item.getKw());
                    }
                    dish.getName();
                    dish.getKw();
                    dish.setTimeout(findFilterValue(dish.getDesk(), dish.getName()));
                    if (dish.getDesk().contains("外卖")) {
                        dish.setIsTakout(1);
                    }
                    if (header.contains("退菜单")) {
                        // Refund slips return here and skip the output queue and the changed flag
                        // below.
                        return refundDish(dish, null, false);
                    }
                    if (header.contains("催菜单")) {
                        // With several items, each one takes the slip's desk and is handled alone.
                        // Only the last call's result is returned.
                        if (items.size() > 1) {
                            int size = items.size();
                            result = 0;
                            int index = 0;
                            while (index < size) {
                                Dish rushed = items.get(index);
                                index++;
                                rushed.setDesk(dish.getDesk());
                                rushed.setFs(54);
                                result = applyStatusToDish(rushed, "急", false);
                            }
                        } else {
                            dish.setFs(54);
                            result = applyStatusToDish(dish, "急", false);
                        }
                    } else if (header.contains("起菜单")) {
                        if (items.size() > 1) {
                            int size = items.size();
                            result = 0;
                            int index = 0;
                            while (index < size) {
                                Dish started = items.get(index);
                                index++;
                                started.setDesk(dish.getDesk());
                                started.setFs(57);
                                result = applyStatusToDish(started, "起", false);
                            }
                        } else {
                            dish.setFs(57);
                            result = applyStatusToDish(dish, "起", false);
                        }
                    } else if (!header.contains("转台单")) {
                        if (!header.contains("并台单")) {
                            if (header.contains("转菜单")) {
                                dish.setDeskid(sourceDesk);
                                dish.setDesk(targetDesk);
                                result = transferDishes(dish, null);
                            } else {
                                result = addDish2(dish, items);
                            }
                        } else {
                            dish.setDesk(targetDesk);
                            dish.setDeskid(sourceDesk);
                            result = 0;
                        }
                    } else if (!sourceDesk.equals("") && !targetDesk.equals("")) {
                        dish.setDesk(targetDesk);
                        dish.setDeskid(sourceDesk);
                        result = transferTable(dish);
                    } else {
                        result = 0;
                    }
                } else {
                    result = 0;
                }
                if (result > 0) {
                    // Only fs 51 and above is queued for output. A row below 61 that parsed
                    // without a name is logged but still returns its result.
                    if (dish.getFs() >= 51) {
                        outputQueue.offer(dish);
                    }
                    changed = true;
                    if (dish.getFs() < 61 && dish.getName().trim().equals("")) {
                        errorLog.append("无效菜品WM：").append(dish.getDishString());
                    }
                    return result;
                }
                // Any non-positive result is logged with the dish text, including unknown slip
                // types and merge slips.
                errorLog.append("解析WM失败：").append(dish.getDishString());
                return result;
            } catch (Exception e) {
                errorLog.append("解析WM错误：").append(e.getLocalizedMessage());
                return 0;
            }
        }
        return 0;
    }
}
