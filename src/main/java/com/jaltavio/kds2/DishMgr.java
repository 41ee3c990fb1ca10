package com.jaltavio.kds2;

import android.graphics.Color;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.Dish.Status;
import com.jaltavio.kds2.vo.KClient;
import com.jaltavio.kds2.vo.KFilter;
import com.jaltavio.rest.XjkData;
import com.jaltavio.util.KdsCenter;
import bst.func;
import io.sentry.Sentry;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Parses kitchen ticket text into Dish records. The dish lists are copy-on-write and the output
 * queue is concurrent, so they can be read while a ticket is parsed.
 */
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
    
    public static int dishSeq;   

    public int timeoutMinutes2 = 15;

    public boolean ready = false;
    public String lastBillId = "";
    public final List<Dish> activeDishes2 = new CopyOnWriteArrayList<>();
    public final List<Dish> finishedDishes = new CopyOnWriteArrayList<>();

    public boolean autoPrint = false;

    public boolean changed2 = false;
    public String lastTd = "";
    public int overtimeMinutes = 45;
    /**
     * 所有菜品
     * 外卖单等
     */
    final public List<Dish> dishListZ = new CopyOnWriteArrayList<Dish>(); // 原始订单 list0
    public final Queue<Dish> changeQueue = new ConcurrentLinkedQueue<Dish>();
    public final List<Dish> allDishes = new ArrayList<>();
    public static boolean cloudSyncEnabled;

    public static int callingMaxDuration;
    public static int maxDuration;
    public static int notifyMaxDuration;
    public boolean autoPrint2 = false;
    public boolean pickupMode=false;
    public static boolean filterPaid;

    public boolean enabled = true;
    public int alertMinutes = 15;
    public int warnMinutes = 5;
    public String atWord = "at";
    /**
     * The copy-on-write lists give every loop a snapshot, so dishes added or removed during a loop
     * are not seen by that loop.
     */
    public final List<Dish> activeDishes = new CopyOnWriteArrayList<>();
    public final List<Dish> allDishes2 = new CopyOnWriteArrayList<>();
    //外卖单列表
    public final List<Dish> takeoutDishes = new CopyOnWriteArrayList<Dish>();
    public boolean rebuilding=false; // 防止重复进入视图重建
    public int counter=0;
    public boolean strictMatch=true;
    public String note="";

    public static final int FLAG_4 = 4;
    public static final int FLAG_2 = 2;
    public static final int FLAG_1 = 1;
    public static ArrayList<XjkData.Desk> desks;
    public static boolean hideTakeout;
    public static boolean autoPrint3;
    public static boolean debugEnabled;
    public boolean autoRecall = false;
    public boolean autoStart = false;
    public boolean autoAdvance = false;
    public String orderType = "no";
    public boolean billingMode = false;
    public int sequence = 0;
    public int countR = 1;
    public final List<Dish> spareDishes = new CopyOnWriteArrayList<>();
    public boolean newDataFlag = false;
    public Dish tempDish = new Dish();

    public static ArrayList<XjkData.Food> foods;
    public static int globalCount;
    public boolean flagF = false;

    public static int seq;
    public boolean active = false;
    public String currentText = "";
    public String extraText = "";
    public final Queue<Dish> inputQueue = new ConcurrentLinkedQueue<>();
    public static boolean debugEnabled2;
    public static boolean cloudSyncEnabled2;
    public static boolean globalFlag;
    public boolean viewChanged = false;
    public boolean useOldParser = false;
    public boolean autoFs = false;


    public static String emptyJson = "[]";

    public static boolean initFlag5;
    public boolean optionFlag = false;
    public String noteText = "";
    public String tagText = "";
    public final Queue<Dish> pendingQueue = new ConcurrentLinkedQueue<>();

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

    public DishMgr(int timeout, int timeout2) {
        timeoutMinutes = timeout ;
        timeoutMinutes2 = timeout2;
        errorLog.append("KDS - DishMgr启动\n");
        // The first timeout is logged as the red threshold and the second as yellow.
        errorLog.append("timeout_red ：").append(timeout).append(" timeout_yellow：").append(timeout2);
    }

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

    public final int refundDish(Dish dish, List<Dish> items, boolean isNegative) {
        int ret = 8;
        if (items == null || items.size() <= 1) {// 单品
            // v is the refund amount as a positive figure when isNegative matches the sign of qty.
            // For example, qty -2 with isNegative true, or qty 2 with isNegative false, gives v =
            // 2, and qty and rtn_qty both become -2.
            float v = isNegative ? (0 - dish.getQty()) : dish.getQty();
            String u = dish.getUnit();
            dish.setQty(0 - v);
            dish.setRtn_qty(0 - v);
            // This is a refund of an already settled dish. The original is looked up by id first,
            // then by desk, name, quantity and unit. It returns 4 when the original is found and
            // moved to the finished list. It returns 8 otherwise, and nothing is queued in that
            // case.
            if (dish.getState() == Dish.Status.DONE) {
                Dish target = null;
                // 处理已结的退菜，找不到原单时不做处理
                long refundId = dish.getId();
                if (refundId > 0)
                    target = findById(refundId);
                if (target == null)
                    target = findCancelledDish(dish.getDesk(), dish.getName(),
                            v, u);
                if (target != null) {
                    lastTd = target.getTd();
                    target.setState(Dish.Status.DONE);
                    activeDishes2.remove(target);
                    finishedDishes.add(target);
                    rebuildDoneView();
                    changed = true;
                    if (dish.getbFwd() == 0) {
                        dish.setFs(59);
                        retryQueue.offer(dish);
                    }
                    return 4;
                }
                return 8;
            }
            if (refund("", dish.getDesk(), dish.getName(), v, u, dish.getBz(), dish.getSn())) {
                rebuildDoneView();
                if (dish.getbFwd() == 0) {
                    dish.setFs(59);
                    retryQueue.offer(dish);
                }
                changed = true;
                ret = 4;
            } else {// 未能直接退菜时，查找已出品的原单
                Dish same = this.findDoneDish(dish.getDesk(), dish.getName(), v, u);
                if (same != null) { // 存在已出品的原单时，生成一条更正记录
                    lastTd = dish.getTd();
                    Dish nd = new Dish(dish);
                    nd.setFs(9);
                    nd.setState(Dish.Status.RIGHT);
                    if (same.getKw().contains("不做") || same.getBz().contains("不做")) {
                        nd.setBz("不做 " + nd.getBz());
                    } else {
                        nd.setBz("*已出品* " + nd.getBz());
                    }
                    nd.setChef(same.getChef());
                    nd.setGds(same.getFinish());
                    nd.newReceiveTime();
                    nd.setFinish("");
                    nd.setOrg_qty(same.getOrg_qty());
                    nd.setId(same.getId());
                    // The correction record is shown only when display is enabled and the mode is
                    // not PRE. It is recorded either way.
                    if (!isNotDisplay() && KDSMode.PRE != mode) {
                        mergeUnionDish(nd);
                        activeDishes2.add(nd);
                    }
                    KdsUtils.addActiveDish(nd);
                    changed = true;
                    ret = 2;
                }
                // In PRE mode the same Dish object is offered to both billQueue and retryQueue.
                if (mode == KDSMode.PRE && dish.getbFwd() == 0) {
                    dish.setFs(59);
                    billQueue.offer(dish);// 加入结算单队列
                }
                if (dish.getbFwd() == 0) {
                    dish.setFs(59);
                    retryQueue.offer(dish);
                }
            }
        } else {// 是组合菜单
            // ret is overwritten item by item. It ends as the code of the last item that was
            // refunded or corrected, or 8 if none was.
            for (Dish dui : items) {
                float v = isNegative ? (0f - dui.getQty()) : dui.getQty();
                String u = dui.getUnit();
                Dish ywt = new Dish(dish);
                ywt.setName(dui.getName());
                ywt.setUnit(dui.getUnit());
                ywt.setQty(0 - v);
                ywt.setRtn_qty(0 - v);
                ywt.setSn(dui.getSn());
                this.parseRemark(ywt, dui.getKw());
                if (refund("",ywt.getDesk(), ywt.getName(), v, u,
                        ywt.getBz(), ywt.getSn()))
                {
                    rebuildDoneView();
                    ret = 4;
                    changed = true;
                } else {// 未能直接退菜时，查找已出品的原单
                    Dish same = this.findDoneDish(ywt.getDesk(), ywt.getName(),
                            v, u);
                    if (same != null) { // 存在已出品的原单时，生成一条更正记录
                        Dish nd = new Dish(ywt);
                        nd.setFs(9);
                        nd.setState(Dish.Status.RIGHT);
                        nd.setName(dui.getName() + "-" + dish.getBz());
                        if (same.getKw().contains("不做") || same.getBz().contains("不做")) {
                            nd.setBz("不做 " + nd.getBz());
                        } else {
                            nd.setBz("*已出品*");
                        }
                        nd.setChef(same.getChef());
                        nd.setGds(same.getFinish());
                        nd.newReceiveTime();
                        nd.setFinish("");
                        nd.setOrg_qty(same.getOrg_qty());
                        nd.setId(same.getId());
                        if (!isNotDisplay() && KDSMode.PRE != mode) {
                            mergeUnionDish(nd);
                            activeDishes2.add(nd);
                        }
                        KdsUtils.addActiveDish(nd);
                        changed = true;
                        ret = 2;
                    }
                    if (mode == KDSMode.PRE && ywt.getbFwd() == 0) {
                        ywt.setFs(59);
                        billQueue.offer(ywt);// 加入结算单队列
                    }
                }

                // Every combo item with bFwd 0 is queued for output, whatever the refund outcome.
                if (ywt.getbFwd() == 0) {
                    ywt.setFs(59);
                    retryQueue.offer(ywt);
                }
            }
        }
        return ret;
    }

    // 取得状态为RIGHT且未打印的菜
    public List<Dish> getPendingPrintDishes() {

        List<Dish> pending = new ArrayList<Dish>();
        // The copy-on-write iterator walks a snapshot, so concurrent adds or removes do not
        // disturb this scan.
        Iterator<Dish> dishes = this.activeDishes2.iterator();
        while (dishes.hasNext()) {
            Dish dish = dishes.next();
            if (dish.getState() == Dish.Status.RIGHT && dish.getIsprint() == 0
                    && dish.getbFlw() == 0) {
                pending.add(dish);
            }
        }
        return pending;
    }

    /**
     * 解析打印单据内容
     */
    public int parseReceipt(String receipt) {
        // Returns the result of addDish2, transferTable, markDishStatus or addDish. It returns 0 for
        // blank input, an unrecognised title or an exception.
        int x = 0;
        receipt.trim();
        if (receipt.trim().equals(""))
            return 0;
        try {
            String[] dat = receipt.trim().split("\n");
            String ids = "";
            ids += dat[0];

            String order_time = "";
            String person = "";
            String waiter = "";
            String sn = "";
            String cate = "";
            int cr = 0; // 分类行
            // The header scan stops at the first serial-number line, so lines after it are not
            // read here.
            for (int i = 0; i < dat.length; i++) {
                // 解析特征
                int fndp = dat[i].indexOf("流水号(");
                if (fndp >= 0) {
                    // The offset 4 skips "流水号(". For example, "流水号(123)" yields "123".
                    sn = dat[i].substring(fndp + 4).trim();
                    int ksn = sn.indexOf(')');
                    if (ksn > 0) {
                        sn = sn.substring(0, ksn);
                    }
                    break;
                }
                // A 加菜 or 开台 line marks where the item section may begin. The line before it is
                // taken as the category.
                if (dat[i].contains("加菜") || dat[i].contains("开台")) {
                    if (i > 0)
                        cate = dat[i - 1].trim();
                    cr = i;
                    continue;
                }
                fndp = dat[i].indexOf("人数:");
                if (fndp >= 0) {
                    person = extractNumber(dat[i].substring(fndp + 3).trim());
                }
                fndp = dat[i].indexOf("服务员:");
                if (fndp >= 0) {
                    waiter = dat[i].substring(fndp + 4).trim();
                }
                fndp = dat[i].indexOf("下单:");
                // The order time is the 18 characters after "下单:", so the line must reach fndp +
                // 21.
                if (fndp >= 0 && dat[i].length() >= fndp + 21) {
                    order_time = dat[i].substring(fndp + 3, fndp + 3 + 18)
                            .trim();
                }
            }

            Dish dish = new Dish();

            if (ids.contains("餐桌传菜单")) {
                String tm = dat[1];
                int fnp = tm.indexOf("餐桌:");
                if (fnp >= 0) {
                    tm = tm.substring(fnp + 3).trim();
                    int n = tm.lastIndexOf(' ');
                    if (n > 0)
                        dish.setDesk(tm.substring(0, n));
                    else
                        dish.setDesk(tm);
                }
                dish.setTime(order_time);
                dish.setWaiter(waiter);
                dish.setPerson(person);

                List<Dish> items = new ArrayList<Dish>();
                int cxh = 0;

                Dish pdish = null;
                // The first dashed line with at least 3 lines after it opens the item section, and
                // the next dashed line closes it. An item line ends in quantity then unit: "宫保鸡丁 2
                // 份" gives name 宫保鸡丁, qty 2, unit 份. Lines with no quantity attach to the previous
                // item, and each such line replaces its kw.
                for (int i = cr + 1; i < dat.length; i++) {
                    String strl = dat[i];
                    if (strl == null)
                        break;
                    String tst2 = strl.trim();
                    float in = 0;
                    String nm = "";
                    String unt = "";
                    if (!tst2.equals("")) {
                        // 解析哪一行开始就是点的菜
                        fnp = dat[i].indexOf("------------");
                        if (fnp >= 0 && cxh == 0 && (dat.length - i) >= 3) {
                            cxh = i;
                            continue;
                        }
                        if (fnp >= 0 && cxh > 0)
                            break; // 退出解析
                        if (cxh > 0 && dat[i].length() > 0) {
                            fnp = tst2.lastIndexOf(" ");
                            if (fnp > 0) {
                                unt = tst2.substring(fnp + 1);
                                String head = tst2.substring(0, fnp).trim();
                                int fct = head.lastIndexOf(" ");
                                if (fct > 0) {
                                    String tmpl = head.substring(fct + 1)
                                            .trim();
                                    // 解析数量
                                    in = KdsCenter.parseFloatOrZero(tmpl);
                                    nm = tst2.substring(0, fct).trim();
                                }
                            }
                            if (in != 0) {
                                pdish = new Dish();
                                pdish.setName(nm);
                                pdish.setUnit(unt);
                                pdish.setQty(in);
                                items.add(pdish);
                            } else if (pdish != null) {
                                // 解析明细
                                if (tst2.contains("***     等叫     ***"))
                                    pdish.setFs(1);
                                else
                                    pdish.setKw(tst2);
                            }

                        }
                    }
                }
                // The header dish takes the name, unit, qty and fs of the last parsed item only.
                // The full list goes to addDish2 in items.
                if (pdish != null) {
                    dish.setName(pdish.getName());
                    dish.setUnit(pdish.getUnit());
                    dish.setQty(pdish.getQty());
                    dish.setOrg_qty(pdish.getQty());
                    dish.setFs(pdish.getFs());
                }

                int tout = this.findFilterValue(dish.getDesk(), dish.getName());
                dish.setTimeout(tout);
                if (dish.getDesk().contains("外卖"))
                    dish.setIsTakout(1);// 标记为外卖
                x = this.addDish2(dish, items);
            } else if (ids.contains("换桌单")) {
                String dwh = "";
                String nwh = "";
                for (int i = 1; i < dat.length; i++) {
                    int fnp = dat[i].indexOf("操作员:");
                    if (fnp >= 0) {
                        waiter = dat[i].substring(fnp + 4).trim();
                        dish.setWaiter(waiter);
                    }
                    fnp = dat[i].indexOf("操作时间:");
                    if (fnp >= 0) {
                        order_time = dat[i].substring(fnp + 5).trim();
                        dish.setTime(order_time);
                    }
                    fnp = dat[i].indexOf("餐桌更换到");
                    if (fnp >= 0) {
                        dwh = dat[i].substring(0, fnp).trim();
                        nwh = dat[i].substring(fnp + 5).trim();
                    }
                }
                if (!dwh.equals("") && !nwh.equals("")) {
                    int fnp = dwh.indexOf(" ");
                    if (fnp > 0)
                        dwh = dwh.substring(fnp + 1);
                    fnp = nwh.indexOf(" ");
                    if (fnp > 0)
                        nwh = nwh.substring(fnp + 1);
                    fnp = nwh.indexOf("餐桌");
                    if (fnp > 0)
                        nwh = nwh.substring(0, fnp);
                    // The new table goes to desk and the old table to deskid.
                    dish.setDesk(nwh);
                    dish.setDeskid(dwh);
                    x = this.transferTable(dish);
                }

            } else if (!sn.equals("")) {
                // 其他单
                dish.setCate(cate);
                dish.setSn(KdsCenter.parseIntOrZero(sn));
                int pr = 0;
                int wtr = 0;
                for (int i = cr; i < dat.length; i++) {
                    int fnp = dat[i].indexOf("餐桌:");
                    if (fnp >= 0) {
                        String tms = dat[i].substring(fnp + 3).trim();
                        fnp = tms.lastIndexOf(' ');
                        if (fnp > 0)
                            dish.setDesk(tms.substring(0, fnp));
                        else
                            dish.setDesk(tms);
                        continue;
                    }
                    fnp = dat[i].indexOf("人数:");
                    if (fnp >= 0) {
                        dish.setPerson(extractNumber(dat[i].substring(fnp + 3)));
                        continue;
                    }
                    fnp = dat[i].indexOf("菜品:");
                    if (fnp >= 0) {
                        dish.setName(dat[i].substring(fnp + 3).trim());
                        continue;
                    }
                    fnp = dat[i].indexOf("数量:");
                    if (fnp >= 0) {
                        String nas = extractNumber(dat[i].substring(fnp + 3));
                        dish.setQty(KdsCenter.parseFloatOrZero(nas));
                        dish.setOrg_qty(dish.getQty());
                        fnp = dat[i].indexOf(nas);
                        dish.setUnit(dat[i].substring(fnp + nas.length())
                                .trim());
                        continue;
                    }
                    fnp = dat[i].indexOf("单价:");
                    if (fnp >= 0) {
                        dish.setPrc(extractNumber(dat[i].substring(fnp + 3)));
                        pr = i;
                        continue;
                    }
                    fnp = dat[i].indexOf("服务员:");
                    if (fnp >= 0) {
                        dish.setWaiter(dat[i].substring(fnp + 4).trim());
                        wtr = i;
                        continue;
                    }
                    fnp = dat[i].indexOf("下单:");
                    if (fnp >= 0 && dat[i].length() > fnp + 21) {
                        dish.setTime(dat[i].substring(fnp + 3, fnp + 3 + 18)
                                .trim());
                        continue;
                    }

                    // 剩下的就是厨房提示
                    if (i > pr && pr > 0 && wtr == 0) {
                        if (dat[i].contains("***     等叫     ***"))
                            dish.setFs(1);
                        else {
                            dish.setKw(dat[i].trim());
                            if (dat[i].contains("等叫"))
                                dish.setFs(1);
                            else if (dat[i].contains("急"))
                                dish.setFs(4);
                        }
                        continue;
                    }
                }
                x = this.addDish2(dish, null);
            } else if (ids.contains("单")) {
                // 催菜单、退菜单、叫起单
                String tm = dat[1].trim();
                int sp = tm.indexOf(" ");
                int dp = tm.indexOf("餐桌");
                if (sp > 0)
                    dish.setDeskid(tm.substring(0, sp));
                if (dp > sp)
                    dish.setDesk(tm.substring(sp + 1, dp));
                String nl = dat[2].trim();
                int ls = nl.lastIndexOf(" ");
                int lsl = nl.lastIndexOf("/");
                if (ls > 0)
                    dish.setName(nl.substring(0, ls));
                // A '/' in the name line takes precedence over the last space when cutting the
                // name.
                if (lsl > 0)
                    dish.setName(nl.substring(0, lsl));
                if (ls > 0) {
                    String qs = nl.substring(ls + 1);
                    String nas = extractNumber(qs);
                    dish.setQty(KdsCenter.parseFloatOrZero(nas));
                    dish.setOrg_qty(dish.getQty());
                    if (qs.contains("退"))
                        dish.setQty(0f - dish.getQty());
                    dish.setUnit(qs.substring(qs.indexOf(nas) + nas.length()).trim());
                }
                for (int i = 1; i < dat.length; i++) {
                    int fnp = dat[i].indexOf("退菜人:");
                    if (fnp >= 0) {
                        dish.setWaiter(dat[i].substring(fnp + 4).trim());
                        continue;
                    }
                    fnp = dat[i].indexOf("催菜人:");
                    if (fnp >= 0) {
                        dish.setWaiter(dat[i].substring(fnp + 4).trim());
                        continue;
                    }
                    fnp = dat[i].indexOf("叫起人:");
                    if (fnp >= 0) {
                        dish.setWaiter(dat[i].substring(fnp + 4).trim());
                        continue;
                    }
                    // These lines also contain "时间:", so they must be skipped before the generic
                    // match below, or they would overwrite the order time.
                    if (dat[i].indexOf("点菜时间:") >= 0 || dat[i].indexOf("等待时间:") >= 0)
                        continue;
                    fnp = dat[i].indexOf("时间:");
                    if (fnp >= 0) {
                        dish.setTime(dat[i].substring(fnp + 3).trim());
                        continue;
                    }
                    fnp = dat[i].indexOf("催菜次数:");
                    if (fnp >= 0) {
                        dish.setBz("催菜" + dat[i].substring(fnp + 5).trim());
                        continue;
                    }
                    fnp = dat[i].indexOf("退菜原因:");
                    if (fnp >= 0) {
                        dish.setBz("原因:" + dat[i].substring(fnp + 5).trim());
                    }
                }
                if (ids.contains("催菜单")) {
                    dish.setFs(54);
                    x = this.markDishStatus(dish, "急", false);
                } else if (ids.contains("退菜单")) {
                    // A return receipt leaves here directly, so it never reaches the output queue
                    // or the error log below.
                    return this.addDish(dish, null);
                } else if (ids.contains("叫起单")) {
                    dish.setFs(57);
                    x = this.markDishStatus(dish, "起", false);
                }
            }

            // Only dishes whose fs is at least 51 are queued for output. Both markers set above
            // (54 and 57) qualify.
            if (x > 0) {
                // 将菜品放入消息输出队列
                if (dish.getFs() >= 51)
                    this.outputQueue.offer(dish);
                this.changed = true;
                // 菜名为空时记录为无效菜品
                if(dish.getFs() < 61 && dish.getName().trim().isEmpty()){
                    this.errorLog.append("无效菜品YS：").append(dish.getDishString());
                }
                return x;
            }
            this.errorLog.append("解析YS失败：").append(dish.getDishString());
            return x;
        } catch (Exception e) {
            errorLog.append("解析YS错误：" + e.getLocalizedMessage());
            return 0;
        }
    }

 
    /**
     * 部分出菜
     */
    public Dish serveQty(Dish dish, float f) {
        // For a combined dish f is ignored: every sub-item is finished, whatever amount was asked
        // for.
        if(dish.getUnionItemSize()>0) {
            for(Dish ud:dish.getUnions()) {
                ud.setState(Dish.Status.DONE);  
                if(ud.getFs()!= 9 ) {
                    finishedDishes.add(0, ud);
                    ud.setFs(42);    
                }
                if(ud.getFs()==6) {
                    // Duration is read from the old done_time before the next step overwrites it.
                    ud.setDuration( (int) ud.getDone_time() );
                } 
                ud.setDone_time(System.currentTimeMillis());  
                activeDishes2.remove(ud); 
                changeQueue.offer(ud); 	 
            } 
            // 删除所有记录
            dishes.remove(dish);
            historyDishes.remove(dish);   
            dish.setDone_time(System.currentTimeMillis()); 
            dish.setState(Dish.Status.DONE);
            if(dish.getFs()!= 9 )
                dish.setFs(42); 
        
            changed=true;
            return dish;
        }   
        // Serving the whole remaining amount or more finishes the original itself and returns it,
        // not a copy.
        if(f>=dish.getQty()  ) { 
            finishDish(dish);  
            return dish;
        }
        
        // Partial serve splits the line: the copy carries the served amount and goes out as done,
        // while the original stays open with the rest. Example: qty 3, f 1 gives a copy of qty 1,
        // the original at qty 2, doing_qty raised by 1 and the note prefixed with "/已出1" plus the
        // unit.
        Dish dish2=new Dish(dish);
        dish2.setQty(f);
        dish2.setFinish("");
        dish2.newReceiveTime();
        
        dish.setDoing_qty( dish.getDoing_qty()+f);
        dish.setQty( dish.getQty()-f); 
        dish.setBz("/已出"+KdsCenter.formatNumber(f)+dish.getUnit()+" "+dish.getBz() );
        if(dish.getFs() == 6 ) {
            dish.setDuration( (int) dish.getDone_time() );
        } 
        dish.setDone_time(System.currentTimeMillis()); 
        if(dish.getFs()!=9 ) {
            finishedDishes.add(0, dish2);
            dish2.setFs(43);  
        }
        dish2.setState(Dish.Status.DONE);
        changeQueue.offer(dish2); 
        changed=true;
        return dish2;
    }
    
    
    /** 
     取出未完成的订单  
     */ 
    public Dish getDishAt(int i) {
        if(i<0 || i>=dishes.size() ) return null;
        return dishes.get(i);
    }
     
    /**
     * 解析
     * @param yst
     * @return
     */
    public int parseYstText(String yst){ 
        // At most 100 non-blank lines are kept; later lines are dropped, and the scan below stops
        // at the first empty slot.
        final String ystlines[] = new String[100];
        String setstr=yst.trim();	
        if(setstr.equals("")) {
            return 0;
        }
        try {
            int p=0 ,pst=0,pend;
            String Info="";
            String[] my_temp = setstr.trim().split("\n");
            for (int i = 0; i < my_temp.length; i++) {
                if(!my_temp[i].trim().equals("")) {
                    Info +=my_temp[i].trim()+"\n";
                    ystlines[p] = my_temp[i].trim();
                    p++;
                    if(p>99) {
                        break;
                    }
                }
            }
             
            final List<Dish> newDishes = new ArrayList<Dish>();
            // One Dish collects header fields for the whole text; each "下单:" line copies it, so
            // desk, waiter and person carry into every item after them.
            final Dish dish=new Dish();
            String ystname="";
            String ystqty="";
            String ystUnit="";
            String ystKw="";
            String ystYspm="";
            int ystmode=0;
            pend=100;
            int id=0;
            
            for(int i=0;i<100;i++){	
                if(ystlines[i]==null) {
                    break;
                }
                if((ystlines[i].contains("传菜单"))) { 
                    Info =ystlines[i]; // 新单号，传菜 
                    int posints = Info.indexOf("餐桌传菜单");  
                    if(posints >= 0) {
                        dish.setDesk( ystlines[i].substring(0, posints).trim() );
                    }  
                    ystname="";
                    ystqty="";
                    ystUnit="";
                    ystKw="";
                    ystYspm="";
                    pend=100;
                    ystmode=0;
                    pst=0;
                } 
/*				
菜品：香叶烤肉（不辣）
数量：1份  2260(时)
CODE:3820024.113
下单:2023/04/20 02:04:15 
*/				
                else if( (ystlines[i].contains("退菜单")
                        || ystlines[i].contains("催菜单")
                        || ystlines[i].contains("叫起单") 
                        || ystlines[i].contains("菜品换桌单")
                        )) {  
                    Info =ystlines[i]; // 新单号
                    
                    // 第三行：菜名/数量单位
                    int sp1=0;
                    String num="";
                    // The following lines are read by fixed offset; an index past the array end
                    // throws and the catch below returns 0.
                    if(ystlines[i+2]!=null) {
                        sp1=ystlines[i+2].indexOf("/");
                        if(sp1 == -1) {
                            sp1=ystlines[i+2].indexOf(" ");
                        }
                        if(sp1>0) {
                            dish.setName(ystlines[i+2].substring(0,sp1).trim());
                            num=ystlines[i+2].substring(sp1+1).trim();
                            String qty=extractNumber(num);
                            dish.setQty(KdsCenter.parseFloatOrZero(qty));
                            dish.setUnit(num.substring(num.indexOf(qty)+qty.length()).trim());
                            
                        }
                    }
                     
                    // 第二行：桌台
                    if(ystlines[i+1]!=null) {
                        sp1=ystlines[i+1].indexOf(" ");
                         
                        int sp2=ystlines[i+1].indexOf("要求退菜");
                        if(sp2==-1){
                            sp2=ystlines[i+1].indexOf("餐桌催菜");
                        }
                        if(sp2==-1){
                            sp2=ystlines[i+1].indexOf("餐桌叫起");
                        }
                        if(sp1 > 0 && sp2>sp1) { 
                            dish.setDesk(ystlines[i+1].substring(sp1,sp2).trim());
                        }  
                    }  
                } else if( (ystlines[i].startsWith("服务员:"))) {
                    dish.setWaiter(ystlines[i].substring(4).trim());
                } else if( (ystlines[i].startsWith("退菜人:")
                        || ystlines[i].startsWith("催菜人:")
                        || ystlines[i].startsWith("叫起人:")
                        || ystlines[i].startsWith("操作员:") 
                        ) ) {
                    dish.setWaiter(ystlines[i].substring(4).trim());
                } else if( (ystlines[i].startsWith("退菜原因:"))) {
                    dish.setKw(ystlines[i].substring(5).trim());
                } else if( (ystlines[i].startsWith("人数:"))) {
                    dish.setPerson(ystlines[i].substring(3).trim());
                } else if( (ystlines[i].startsWith("下单:"))) {
                    // A "下单:" line closes one item, which is built from the fields gathered since
                    // the last separator. A "[等叫]" or "[加快]" prefix sets fs and is cut from the
                    // name.
                    Dish dishX=new Dish(dish);
                    dishX.setTime(ystlines[i].substring(3).trim());
                    if(ystname.startsWith("[等叫]")) { 
                        dishX.setFs(1);
                        dishX.setName(ystname.substring(4).trim());
                    }else if(ystname.startsWith("[加快]")) {
                        dishX.setFs(4);
                        dishX.setName(ystname.substring(4).trim());
                    } else {
                        dishX.setName(ystname.trim());
                    }
 
                    dishX.setUnit(ystUnit);
                    dishX.setQty(KdsCenter.parseFloatOrZero(ystqty));
                    dishX.setKw( ystKw );
                    dishX.setId(KdsCenter.parseLongOrZero(extractDigits(ystYspm)));
                    dishX.setTimeout(findFilterValue(dishX.getDesk(),dishX.getName()));
                    if (dishX.getDesk().contains("外卖")) {
                        dishX.setIsTakout(1);
                    }
 
                    id = addDish2(dishX,null); 
                    // The template takes the last added name so the checks after the loop report
                    // that item.
                    dish.setName(dishX.getName());
                } else if( (ystlines[i].startsWith("退菜时间:")
                        || ystlines[i].startsWith("催菜时间:")
                        || ystlines[i].startsWith("叫起时间:")
                        ||ystlines[i].startsWith("操作时间:")
                        )) {
                    dish.setTime(ystlines[i].substring(5).trim());
                    if(Info.contains("退菜单")) {
                        // A refund returns at once with refundDish's result; lines after this one
                        // are not parsed.
                        return refundDish(dish,null,false);
                    } 
                    if(Info.contains("催菜单")) {
                        dish.setFs(54);
                        id = applyStatusToDish(dish,"急",false);
                    } else if(Info.contains("叫起单")) {
                        dish.setFs(57);
                        id = applyStatusToDish(dish,"起",false);
                    } else if(Info.contains("菜品换桌单")) {
                        ;
                    }
                } 

                // The first separator opens the item block, and only if at least 3 of the 100
                // slots remain; any later separator sets pend, closing the block.
                int plst=ystlines[i].indexOf("------------"); // 分割线
                if(pst==0) {
                    if(plst<0 || 100-i<3) {
                    }else {
                        pst=i;
                        continue;
                    }
                }
                if(plst>=0 && pst>0 ) {
                    pend=i;
                    continue;
                } 
                // 两条分割线之间是菜品明细
                if(i<pend && pst>0  ) { 
                    if(ystlines[i].length()<=0) {
                        continue;
                    } else if(  ystlines[i].startsWith("菜品:")) { 
                        // 等叫 非等叫
                        int pst1=ystlines[i].indexOf("数量:"); 									
                        if(pst1>=0) {	
                            ystname= ystlines[i].substring(3, pst1).trim();	
                            ystqty=extractNumber(ystlines[i].substring(pst1+3).trim());
                            ystUnit=ystlines[i].substring(pst1+3).trim().substring(ystqty.length()).trim();
                        }else {
                            ystname= ystlines[i].substring(3).trim();	
                            
                        }
                    } 
                    else if( ystlines[i].startsWith("CODE:")) {
                        ystYspm= ystlines[i].substring(5).trim();		
                         // After "CODE:", every following line in the block is added to the code
                         // rather than to the taste notes.
                         ystmode=1;
                    }else if(ystmode==1) {
                        ystYspm= ystYspm+ ystlines[i].trim();
                    }else {
                        ystKw= ystKw+ ystlines[i];
                    } 
                     
                }
            }
            
            // A non-zero id counts as success; only fs 51 and above also goes to outputQueue.
            if(id>0) {
                if(dish.getFs()>=51) {
                    outputQueue.offer(dish);
                }  
                changed=true;
                // An empty name is only logged, and the id is still returned.
                if(dish.getFs()<61 && dish.getName().trim().isEmpty() ) {
                    errorLog.append("无效菜品YST：").append(dish.getDishString());
                }
                return id;
            } else { 
                errorLog.append("解析YST失败：").append(dish.getDishString());
                return id;
            }
        } catch (final Exception e) {  
            errorLog.append("解析YST错误：").append(e.getLocalizedMessage()); 
            return 0;
        }
    } 


    public void finishDish(Dish dish) {
        // 组合菜品：逐个完成子菜品
        if(dish.getUnionItemSize()>0) {
        
                // Unlike serveQty, every sub-item goes to finishedDishes here, whatever its fs.
                for(Dish ud:dish.getUnions()) {
                    ud.setState(Dish.Status.DONE);
                    finishedDishes.add(0, ud);
                    if(ud.getFs()==6) {
                        ud.setDuration( (int) ud.getDone_time() );
                    } else  if(ud.getFs()==1) {
                        ud.setDuration(1);
                    }
                    if(ud.getFs()!=9) {
                        ud.setFs(42);  
                    }
                    ud.setDone_time(System.currentTimeMillis()); 
                    activeDishes2.remove(ud);  
                    changeQueue.offer(ud); 
                      
                }
                // 删除所有记录
                dishes.remove(dish);
                historyDishes.remove(dish);   
                dish.setDone_time(System.currentTimeMillis());
                dish.setState(Dish.Status.DONE);
                if(dish.getFs()!=9) {
                    dish.setFs(42);  
                }
            
        }else {
            if(dish.getFs()==6) {
                dish.setDuration( (int) dish.getDone_time() );
            } else  if(dish.getFs()==1) {
                dish.setDuration(1);
            }
            dish.setState(Dish.Status.DONE); 
            dish.setDone_time(System.currentTimeMillis()); 
            allDishes.remove(dish);
            historyDishes.remove(dish);
            dishListZ.remove(dish);
            activeDishes2.remove(dish); 
            // Newest finished dishes go to the front of finishedDishes.
            finishedDishes.add(0, dish); 
            if(dish.getFs()!=9) {
                dish.setFs(42); 
            }
            changeQueue.offer(dish); 	
        }  
        changed=true;
        markDirty(); 
    } // end finish dish
      
    
    public List<Dish> getActiveDishes() { 
        return dishes;
    }
    
    public int parseZrText(String zr) { 
        // This format keeps at most 64 non-blank lines.
        final String zrlines[] =new String[64];
        String setstr=zr.trim();
        if(setstr.isEmpty()) {
            return 0;
        }
        try { 
            String[] my_temp = setstr.trim().split("\n");
            String Info = "";
            int p=0 ;
            for (int i = 0; i < my_temp.length; i++) {
                if(!my_temp[i].trim().equals("")) {
                    zrlines[p] = my_temp[i].trim();
                    p++;
                    if(p>63) {
                        break;
                    }
                }
            }

            final Dish dish = new Dish();
            int icurroom=0;
            
            // 表头；p 记下菜品明细开始的行
            for(int i=0;i<64;i++) {
                if(zrlines[i]==null) {
                    break;
                }
                if((icurroom=zrlines[i].indexOf("人数："))>=0){
                    dish.setPerson(extractNumber( zrlines[i].substring(icurroom+3).trim())) ;
                } else if((icurroom=zrlines[i].indexOf("开单："))>=0){
                    ;
                } else if((icurroom=zrlines[i].indexOf("打印："))>=0){
                    // Slashes become dashes and seconds are added: "a/b/c hh:mm" becomes "a-b-c
                    // hh:mm:00".
                    dish.setTime(zrlines[i].substring(icurroom+3).trim().replaceAll("/", "-")+":00");
                } else if((icurroom=zrlines[i].indexOf("桌台："))>=0){
                    dish.setDesk(zrlines[i].substring(icurroom+3).trim());
                } else if((icurroom=zrlines[i].indexOf("餐厅："))>=0){
                    dish.setDeskid(zrlines[i].substring(icurroom+3).trim());
                } else if((icurroom=zrlines[i].indexOf("职员："))>=0){
                    dish.setWaiter( zrlines[i].substring(icurroom+3).trim());
                } else if(( zrlines[i].startsWith("[美团]"))){
                    dish.setDesk("美团" +zrlines[i].substring(4).trim());
                    dish.setIsTakout(1);
                } else if(( zrlines[i].startsWith("[饿了么]"))){
                    dish.setDesk("饿了么" +zrlines[i].substring(5).trim());
                    dish.setIsTakout(1);
                } else if(( zrlines[i].startsWith("饿了么流水号"))){
                    dish.setDesk("饿了么#" +zrlines[i].substring(7).trim());
                    dish.setIsTakout(1);
                } else if(( zrlines[i].startsWith("美团外卖流水号"))){
                    dish.setDesk("美团#" +zrlines[i].substring(8).trim());
                    dish.setIsTakout(1);
                } else {
                    if(zrlines[i].contains("后厨单")||zrlines[i].contains("移菜单")||zrlines[i].contains("起菜单")) {
                        Info = zrlines[i];
                    }
                    if(zrlines[i].startsWith("食品")) {
                        p=i;
                        break;
                    }
                }
            }
            
            int dishid=0;
            if( Info.contains("催菜单")||Info.contains("点菜")||Info.contains("后厨单")          
                    || Info.contains("退菜单")||Info.contains("移菜单") ||Info.contains("起菜单")||Info.contains("整体起菜")||Info.contains("等叫单")  
                    ) {   
                int pst=0;
                 
                String ystname="",ystUnit="",ystKw="",ystBz="";
                int pend=64;
                
                for(int i=p;i<64;i++){	
                    if(zrlines[i] == null) { 
                        break;
                    }
                    if(zrlines[i].trim().isEmpty()) { 
                        continue;
                    }
                    
                    int plst=zrlines[i].indexOf("------------"); // 分割线
                    
                    if(pst==0) {
                        if(plst<0 || 64-i<3) {
                            
                        }else {
                            pst=i;
                            continue;
                        }
                    }
                    
                    if(plst>=0 && pst>0 ) { 
                        pend=i;
                        continue;
                    } 
                    
                    if(  i==pend+1 ) {  
                        if( (icurroom = zrlines[i].indexOf("开单:") ) >= 0) { 
                            // This takes exactly 16 characters after "开单:"; a shorter line throws
                            // and is caught below.
                            dish.setTime(zrlines[i].substring(icurroom+3,icurroom+19).trim().replaceAll("/", "-")+":00");
                        } 
                    }else if(   i<pend && pst>0  ) {
                        if(zrlines[i].length()<=0) {
                            continue;
                        }
                        
                        String tmpstr=zrlines[i].trim();
                        
                        String tmpnum=extractNumber(tmpstr);
                        // 以数量开头的行：数量和单位
                        if(ystUnit.isEmpty() && tmpnum.isEmpty()==false && tmpstr.startsWith(tmpnum)  ) {
                            ystUnit=tmpstr.substring( tmpstr.indexOf(tmpnum)+ tmpnum.length() ).trim();
                            if(ystUnit.isEmpty()) {
                                ystUnit=".";
                            }
                            dish.setQty(KdsCenter.parseFloatOrZero(tmpnum));
                        }else {
                            // 已经有了
                            if(ystname.isEmpty() == false) {
                                // 分析标记
                                if( tmpstr.startsWith("即起"))  
                                    dish.setFs(0);
                                else if ( tmpstr.startsWith("等叫") ) 
                                    dish.setFs(1);
                                else if ( tmpstr.startsWith("等叫！") ) {
                                    dish.setFs(1);
                                }else if( tmpstr.startsWith("退菜原因:")) {  // 退菜
                                    dish.addBz(tmpstr.substring(5)); 
                                } else if( tmpstr.startsWith("原数量：")) {  // 改菜  
                                    dish.setAmt( tmpstr.substring(4)); 
                                } 
                                else if (tmpstr.startsWith("CODE:") && zrlines[i+1]!=null) {
                                    // The id is on the line after "CODE:", so i moves past that
                                    // line.
                                    i++;
                                    dish.setId(KdsCenter.parseLongOrZero(extractDigits(zrlines[i].trim())));
                                }else if ( tmpstr.startsWith("备注：") ) {
                                    if(tmpstr.contains("收餐人隐私号") || tmpstr.contains("需要附带餐具") || tmpstr.contains("依据餐量提供")) {
                                        ;
                                    } else if( tmpstr.contains("无需餐具")&& tmpstr.contains("手机号")   ) {
                                        ;
                                    }  else {
                                        ystBz= tmpstr.substring(3);	
                                    }
                                }else {
                                    ystKw =ystKw+ tmpstr;
                                }
                                
                            } else 
                                ystname= tmpstr;
                        }  
                    }else if(i>pend ){
                        if( (icurroom = zrlines[i].indexOf("开单:") ) >= 0) { 
                            dish.setTime(zrlines[i].substring(icurroom+3,icurroom+19).trim().replaceAll("/", "-")+":00");
                        } 	
                    }
                } 
                
                dish.setName(parseStatusPrefix(dish,ystname)); 
                dish.setAmt("");
                dish.setUnit(ystUnit);
                dish.setKw(ystKw);
                dish.addBz(ystBz);
                 
                dish.setDesk(dish.getDesk().replace("预订单", ""));
                dish.setTimeout(findFilterValue(dish.getDesk(),dish.getName())); 
                // Only the first matching keyword applies, so the order of these checks matters.
                if(  Info.contains("催菜") ) {
                    dish.setFs(54);
                    dishid = applyStatusToDish(dish,"急",false);
                } 
                else if(  Info.contains("改菜") ) { 
                    dish.setFs(78); 
                    dishid = updateQty(dish,false);
                } 
                else if(  Info.contains("起菜单") ) {
                    dish.setFs(57);
                    dishid = applyStatusToDish(dish,"起",false);
                } 
                else if( Info.contains("整体起菜") ) { 
                    dish.setFs(67);
                    dishid = updateFsStatus(dish,"叫","起");
                } 
                else if(  Info.contains("退菜") ) { 
                    return refundDish(dish,null,false);
                }
                else if( Info.contains("取消等叫单")  ) {
                    dish.setFs(50);
                    dishid = applyStatusToDish(dish,"即",false);
                }  else  if( Info.contains("转桌单")  ) {
                    ;
                } else
                    dishid = addDish2(dish,null);
            }
            
            if(dishid>0) {
                if(dish.getFs()>=51) {
                    outputQueue.offer(dish);
                } 
                changed=true;
                if(dish.getFs()<61 && dish.getName().trim().isEmpty() ) {
                    errorLog.append("无效菜品ZR：").append(dish.getDishString());
                }
                return dishid;
            } else { 
                errorLog.append("解析ZR失败：").append(dish.getDishString());
                return dishid;
            }
        } catch (final Exception e) {  
            errorLog.append("解析ZR错误：").append(e.getLocalizedMessage()); 
            return 0;
        }
    }


    // 完成同一桌台的所有菜品
    public boolean finishDeskDishes( Dish dish2) {
         
        boolean r=false;
        // Removing while iterating is allowed on a CopyOnWriteArrayList, because the loop walks a
        // snapshot taken when it began.
        for (Dish dish : activeDishes2) {
            if(dish.getDesk().equals( dish2.getDesk()) ) {
                dish.setState(Dish.Status.DONE);   
                // Only fs 9 dishes stay out of finishedDishes; all matching dishes still leave the
                // active lists.
                if(dish.getFs()!=9)     
                finishedDishes.add(0, dish);
                dish.setDone_time(System.currentTimeMillis()); 
                activeDishes2.remove(dish); 
                allDishes.remove(dish);
                r=true;
            }
        }
        
        // changed is overwritten, so it becomes false when no desk matches, even if it was set
        // earlier.
        changed=r; 
        return r;
    }	 
     
    public String getMessage(){return lastMessage;}
    
    public void markDirty() {
        // Static flag, shared by every DishMgr instance.
        cloudSyncEnabled=true; 
    }
    
    /**
     * Each calling entry binds to the first bill seen at its desk: an entry with an empty billid
     * takes dish2's billid here, and later dishes from another bill at the same desk are skipped.
     * Code 62 sets dish2's fs to -1, so the fs>=0 check stops any further entries from changing
     * it.
     */
    public void applyCallingInfo(Dish dish2) {
        for(Dish dish: callingDishes) {
            if(dish.getDesk().equals(dish2.getDesk()) && dish2.getFs()>=0 ){
                if(!dish.getBillid().equals("") && !dish.getBillid().equals(dish2.getBillid()))
                    continue;
                dish.setBillid(dish2.getBillid());
                if(dish.getFs()==67) {
                    dish2.setTime_start(dish.getTime_start());
                    dish2.setFsStr("起");
                }
                else if(dish.getFs()==66) {
                    dish2.setFs(66);
                }
                else if(dish.getFs()==68) {
                    dish2.setFs(68);
                }
                else if(dish.getFs()==64){
                    dish2.setFsStr("急");
                }
                else if(dish.getFs()==62){
                    dish2.setState(Status.DONE);
                    dish2.setFs(-1);
                }
                else if(dish.getFs()==61){
                    dish2.setFsStr("叫");
                }
            }
        }
    }
    
    /**
     * With an empty billid, dishes are matched by desk instead of bill. Returns 0 when nothing
     * matches.
     */
    public int maxBillDuration(Dish dish2) {
        int ret=0;
        for(Dish dish: activeDishes2) {
            if(dish2.getBillid().equals("")) {
                if(dish2.getDesk().equals(dish.getDesk()) && dish.getDuration()>ret)
                    ret=dish.getDuration();
            }
            else
            if(dish2.getBillid().equals(dish.getBillid()) && dish.getDuration()>ret)
                ret=dish.getDuration();
        }
        return ret;
    }
    
    public List<Dish> loadCallingNotify() {
        String str=KdsCenter.readInternalFile("callingNotify.json");
        if(!str.equals("")) {
            try {
                Gson g = new Gson();
                // callingDishes is replaced only when parsing gives a non-null list. Entries at or
                // above notifyMaxDuration are dropped. The returned list is the field itself.
                ArrayList<Dish> list = g.fromJson(str, new TypeToken<ArrayList<Dish>>() {
                }.getType());
                if (list != null) {
                    callingDishes.clear();
                    for (Dish d : list) {
                        if(d.getDuration()<notifyMaxDuration)
                            callingDishes.add(d);
                    }
                }
            }
            catch(Exception ex) {
                Sentry.setExtra("callingNotify",str);
                Sentry.captureException(ex);
            }
        }
        return callingDishes;
    }
    
    /**
     * Each file is read and parsed on its own, so a failure in one leaves the others loaded.
     */
    public final void loadState() {
        Gson g=new Gson();
        String str;
        {
            str = KdsCenter.readInternalFile("OrgList.json");
            if (!str.equals("")) {
                try {
                    ArrayList<Dish> list = g.fromJson(str, new TypeToken<ArrayList<Dish>>() {
                    }.getType());
                    activeDishes2.clear();
                    for (Dish dish : list) {
                        // An fs 1 dish older than callingMaxDuration is not dropped yet; it still
                        // falls through to the maxDuration check below.
                        if(dish.getFs()==1 && dish.getDuration()<callingMaxDuration) {
                            activeDishes2.add(dish);
                        }
                        else if(dish.getDuration()<maxDuration) {
                            activeDishes2.add(dish);
                        }
                    }
                } catch (Exception ex) {
                    Sentry.setExtra("Org", str);
                    Sentry.captureException(ex);
                }
            }
        }
        {
            str = KdsCenter.readInternalFile("DoneList.json");
            if (!str.equals("")) {
                try {
                    ArrayList<Dish> list = g.fromJson(str, new TypeToken<ArrayList<Dish>>() {
                    }.getType());
                    finishedDishes.clear();
                    for (Dish dish : list) {
                        if(dish.getFs()==1 && dish.getDuration()<callingMaxDuration) {
                            finishedDishes.add(dish);
                        }
                        else if(dish.getDuration()<maxDuration)
                            finishedDishes.add(dish);
                    }
                } catch (Exception ex) {
                    Sentry.setExtra("Done", str);
                    Sentry.captureException(ex);
                }
            }
        }
        {
            str = KdsCenter.readInternalFile("FilterList.json");
            if (!str.equals("")) {
                try {
                    filters = g.fromJson(str, new TypeToken<ArrayList<KFilter>>() {
                    }.getType());
                } catch (Exception ex) {
                    Sentry.setExtra("Filter", str);
                    Sentry.captureException(ex);
                }
            }
        }
        {
            str = KdsCenter.readInternalFile("Foods.json");
            if (!str.equals("")) {
                try {
                    ArrayList<Dish> list = g.fromJson(str, new TypeToken<ArrayList<Dish>>() {
                    }.getType());
                    allDishes2.clear();
                    allDishes2.addAll(list);
                } catch (Exception ex) {
                    Sentry.setExtra("Foods", str);
                    Sentry.captureException(ex);
                }
            }
        }
        {
            str = KdsCenter.readInternalFile("DelayList.json");
            if(!str.equals("")) {
                try {
                    ArrayList<Dish> list = g.fromJson(str, new TypeToken<ArrayList<Dish>>() {}.getType());
                    changedDishes.clear();
                    changedDishes.addAll(list);
                } catch (Exception ex) {
                    Sentry.setExtra("Delay", str);
                    Sentry.captureException(ex);
                }
            }
        }
        // State that was just loaded matches the files, so it is not dirty.
        changed=false;
    }
    
    public void saveState() {
        try {
            Gson g = new Gson();
            KdsCenter.writeInternalFile("OrgList.json", g.toJson(activeDishes2));
            KdsCenter.writeInternalFile("DoneList.json", g.toJson(finishedDishes));
            KdsCenter.writeInternalFile("FilterList.json", g.toJson(filters));
            List<Dish> tmpList=new ArrayList<Dish>();
            // Foods.json keeps only gds, name, unit, stock and the print setting, with qty 0. The
            // per-rebuild totals, qty2, fs and unions are rebuilt by rebuildFoodSummary and are
            // not saved.
            for(Dish d:allDishes2) {
                Dish dd=new Dish(d.getGds(),d.getName(),0.0F,d.getUnit(),d.getStock().floatValue());
                dd.setPrint(d.getPrint());
                tmpList.add(dd);
            }
            KdsCenter.writeInternalFile("Foods.json",  g.toJson(tmpList));
            KdsCenter.writeInternalFile("DelayList.json", g.toJson(changedDishes));
            // Reached only when every write succeeded. Otherwise changed keeps its value.
            changed = false;
        }
        catch(Exception ex) {
            Sentry.clearBreadcrumbs();
            Sentry.captureException(ex);
        }
    }
    
    public void rebuildLists() {

        // Guards against nested rebuilds. The finally block clears the flag even when the body
        // throws or returns early.
        if(rebuilding) return;
        rebuilding=true;
        try {
            this.markDirty();
            takeoutDishes.clear();
            activeDishes.clear();
            this.dishes.clear();
            for (Dish dish : activeDishes2) {
                if (filterPaid && isOverdue(dish))
                    continue;
                mergeDish(dish);
                if(dish.getState()!=Status.DONE)
                    mergeUnionDish(dish);
                if (dish.getIsTakout() == 1) {
                    takeoutDishes.add(dish);
                }
            }
            // 取最后一个非作废的合并项作为显示备注和状态
            for (Dish dish : activeDishes) {
                List<Dish> union = dish.getUnions();
                if (!union.isEmpty()) {
                    // Any union item with fs 9 or above is skipped, not only fs 9. If none
                    // qualifies, bz and fs keep the values from merging.
                    for (int i = union.size(); i-- > 0; ) {
                        Dish dd0 = dish.getUnions().get(i);
                        if (dd0.getFs() < 9) {
                            dish.setBz(dd0.getName());
                            dish.setFs(dd0.getFs());
                            break;
                        }
                    }
                }
            }
        }
        finally {
            rebuilding=false;
        }
    }
    
    public Dish findSameDish(Dish d0){
        for(Dish d:activeDishes2) {
            if (d.getName().equals(d0.getName()) && d.getDesk().equals(d0.getDesk()) &&
                    d.getUnit().equals(d0.getUnit()) &&
                    d.getOrg_qty().equals(d0.getOrg_qty())) {
                // Unlike the finders below, sn and org_qty must match exactly, with no wildcard.
                if(d0.getSn()==d.getSn() && d.getFs()!=9 && d.getState()!=Status.DONE) {
                    return d;
                }
            }
        }
        return null;
    }
    
    public Dish findMatchingDish(String desk,String name,float org_qty,String unit, int sn){
        // The first pass needs an exact quantity and the second accepts a larger one. sn 0 matches
        // any sn. A prefix match on the name is tried only when strictMatch is off and the name
        // has at least 2 characters.
        for(Dish d:activeDishes2) {
            if(d.getName().equals(name) && d.getDesk().equals(desk) &&
                    d.getUnit().equals(unit) && 
                    d.getQty()==org_qty &&
                    (sn==0 || sn==d.getSn()) && 
                    d.getFs()!=9 && d.getState()!=Status.DONE) {
                return d;
            }
        }
        
        for(Dish d:activeDishes2) {
            if (d.getName().equals(name) && d.getDesk().equals(desk) && d.getUnit().equals(unit) && 
                d.getQty()>=org_qty && 
                (sn==0 || sn==d.getSn()) && 
                d.getFs()!=9 && 
                d.getState()!=Status.DONE) {
                return d;
            }
        }
        
        if(name.length()>=2 && !this.strictMatch) {
            for(Dish d:activeDishes2) {
                if(d.getName().indexOf(name)==0 && 
                        d.getDesk().equals(desk) && d.getUnit().equals(unit) && 
                        d.getQty()>=org_qty &&
                        (sn==0 || sn==d.getSn()) && 
                        d.getFs()!=9 && d.getState()!=Status.DONE) {
                    return d;
                }
            }
        }
        
        return null;
    }
    
    public Dish findDishWithQty(String desk,String name,String unit, int sn){
        for(Dish d:activeDishes2) {
            if(d.getName().equals(name) && d.getDesk().equals(desk) && 
                    d.getUnit().equals(unit) && 
                    d.getQty()>0 && 
                    (sn==0 || sn==d.getSn()) && 
                    d.getFs()!=9 && d.getState()!=Status.DONE) {
                return d;
            }
        }
        for(Dish d:activeDishes2) {
            if (d.getName().equals(name) && d.getDesk().equals(desk) && d.getUnit().equals(unit) && 
                d.getQty()>0 && 
                (sn==0 || sn==d.getSn()) && 
                d.getFs()!=9 && d.getState()!=Status.DONE) {
                return d;
            }
        }
        if(name.length()>=2 && !this.strictMatch) {
            for(Dish d:activeDishes2) {
                if(d.getName().indexOf(name)==0 && d.getDesk().equals(desk) && d.getUnit().equals(unit) && 
                        d.getQty()>0 &&
                        (sn==0 || sn==d.getSn()) && 
                        d.getFs()!=9 && d.getState()!=Status.DONE) {
                    return d;
                }
            }
        }
        return null;
    }
    
    /**
     * Matches only fs 9 dishes that are not DONE.
     */
    public Dish findCancelledDish(String desk,String name,float cquantity,String unit) {
        Dish ret=null;
        for(Dish d:activeDishes2) {
            if(d.getName().equals(name) && d.getDesk().equals(desk) && d.getUnit().equals(unit) && 
                d.getQty()>=cquantity && 
                d.getFs()==9 &&
                d.getState()!=Status.DONE) {
                return d;
            }
        }
        if(name.length()>=2 && !this.strictMatch) {
            for(Dish d:activeDishes2) {
                if(d.getName().indexOf(name)==0 && 
                    d.getDesk().equals(desk) && d.getUnit().equals(unit) && 
                    d.getQty()>=cquantity &&
                    d.getFs()==9 &&
                    d.getState()!=Status.DONE) {
                    return d;
                }
            }
        }
        return ret;
    }
    
    public Dish findCallingDish(String desk,String name) {
        for(Dish d:activeDishes2) {
            if(d.getName().equals(name) && 
                d.getDesk().equals(desk) && 
                d.getFs()==1 && d.getState()!=Status.DONE) {
                return d;
            }
        }
        if(name.length()>=2 && !this.strictMatch) {
            for(Dish d:activeDishes2) {
                if(d.getName().indexOf(name)==0 && 
                    d.getDesk().equals(desk) && 
                    d.getFs()==1 && 
                    d.getState()!=Status.DONE) {
                    return d;
                }
            }
        }
        return null;
    }
    
    public void rebuildDoneView() {
        if(rebuilding) return;
        rebuilding=true;
        try {
            this.markDirty();
            takeoutDishes.clear();
            activeDishes.clear();
            this.dishes.clear();
            for (Dish dish : activeDishes2) {
                if (filterPaid && isOverdue(dish))
                    continue;
                mergeDish(dish);
                if(dish.getState()!=Status.DONE)
                    mergeUnionDish(dish);
                if (dish.getIsTakout() == 1) {
                    takeoutDishes.add(dish);
                }
            }
            for (Dish dish : finishedDishes) {
                mergeDish(dish);
            }
        }
        finally {
            rebuilding=false;
        }
    }

    public Dish findById(long id) {
        // Ids of zero or below are treated as not found.
        if(id<=0) return null;
        for(Dish d:activeDishes2) {
            if(d.getId()==id) {
                return d;
            }
        }
        return null;
    }

    public void rebuildAllDeskView(){
        if(rebuilding) return;
        rebuilding=true;
        try{
            activeDishes.clear();
            // With no history the display list is left empty. Otherwise a placeholder desk with
            // receive_time 0 is added first, then the history is merged into it.
            if(historyDishes.isEmpty()) return;
            Dish d=new Dish();
            d.setReceive_time(0L);
            d.setDesk("全部");
            activeDishes.add(d);
            for(Dish ddd:historyDishes){
                mergeDish(ddd);
            }
        }
        finally {
            rebuilding=false;
        }
    }

    public void rebuildFoodSummary() {
        for(Dish dish:allDishes2) {
            dish.setBz("");
            dish.setQty(0.0F);
            dish.setQty2("0");
            dish.clearUnion();
            dish.setFs(0);
        }
        takeoutDishes.clear();
        for(Dish d:this.activeDishes2) {
            if(d.getState()==Status.DONE) continue;
            if(d.getIsTakout()==1) {
                takeoutDishes.add(d);
                // When disabled, takeout dishes are still listed in takeoutDishes but left out of
                // the food summary.
                if(!this.enabled) continue;
            }
            // Dishes with fs 9 are skipped, and so are printed dishes whose kw or bz contains
            // "不做".
            if(d.getFs()==9 || 
                (d.getIsprint()>0 && (d.getKw().contains("不做") || d.getBz().contains("不做"))))
                continue;
            String alias=d.getName();
            // In "tc" mode a leading ">" or "> " is stripped so these dishes merge with the plain
            // name.
            if(atWord.equals("tc")){
                if(alias.startsWith("> ")){
                    alias=d.getName().substring(2);
                }
                else if(alias.startsWith(">")){
                    alias=d.getName().substring(1);
                }
            }
            boolean found=false;
            for (Dish dish : allDishes2) {
                if(alias.equals(dish.getName()) && d.getUnit().equals(dish.getUnit())) {
                    found=true;
                    // The first dish counted into an entry sets its times and fs. A later dish
                    // with a different fs resets the entry's fs to 0.
                    if(dish.getQty()==0) {
                        dish.setReceive_time(d.getReceive_time());
                        dish.setTime(d.getTime());
                        dish.setTime_start(d.getTime_start());
                        dish.setFs(d.getFs());
                    }
                    else {
                        if(dish.getFs()!=d.getFs()) {
                            dish.setFs(0);
                        }
                    }
                    if(d.getFs()!=9) {
                        dish.setQty(dish.getQty()+d.getQty());
                    }
                    if(d.getFs()==1) {
                        // qty2 adds up only fs 1 quantities and is shown with at most two
                        // decimals, e.g. 1.5 + 2.25 gives "3.75".
                        float qty2=KdsCenter.parseFloatOrZero(dish.getQty2());
                        qty2+=d.getQty();
                        DecimalFormat df=new DecimalFormat("##.##");
                        String str2=df.format(qty2);
                        dish.setQty2(str2);
                    }
                    dish.addUnionItem(d, d.getQty());
                    // The summary entry's print setting is copied back onto the source dish.
                    d.setPrint(dish.getPrint());
                    
                    break;
                }
            }
            if(!found) {
                Dish dish=new Dish(d);
                dish.setName(alias);
                dish.setCate(getCateByName(alias));
                dish.addUnionItem(d, d.getQty());
                allDishes2.add(dish);
                
            }
        }
        this.saveState();
    }
    
    // 加菜
    public final void addDish(Dish d, boolean bDo) {
        mergeUnionDish(d);
        String name= d.getName();
        if (bDo) {
            // 按接收时间顺序插入
            int ix = 0;
            for (; ix < activeDishes2.size(); ix++) {
                if (activeDishes2.get(ix).getReceive_time() <= d.getReceive_time())
                    continue;
                break;
            }
            if (ix < activeDishes2.size()) {
                activeDishes2.add(ix, d);
            } else {
                activeDishes2.add(d);
            }
        } else {
            activeDishes2.add(d);
        }
        // The active list is rewritten on every add. retryQueue only gets dishes with bFwd 0, and
        // no message is queued for fs 9.
        saveOrgList();
        if (d.getbFwd() == 0) {
            retryQueue.offer(d);
        }
        changeQueue.offer(d);
        if(d.getFs()!=9)
            messageQueue.offer(","+","+d.getName()+","+","+d.getQtyUnit());
    }


    public int getWarnMinutes() {
        return this.warnMinutes;
    }
    
    public boolean isPickupMode() {
        return pickupMode;
    }
    
    public boolean swapDesk(String bid1,String bid2) {
        boolean ret=false;
        for(Dish d:this.activeDishes2) {
            // Dishes whose bz already ends with "-换" are skipped, so a dish is swapped at most
            // once.
            if(d.getBz().endsWith("-换")) continue;
            if(d.getDesk().equals(bid1)) {
                d.setDesk(bid2);
                d.addBz("  "+bid1+"-换");
                ret=true;
            }
            else if(d.getDesk().equals(bid2)) {
                d.setDesk(bid1);
                d.addBz("  "+bid2+"-换");
                ret=true;
            }
            else continue;
            // The takeout flag follows the desk that the dish has moved to.
            if(isDeliveryPlatform(d.getDesk())){
                d.setIsTakout(1);
            }
            else{
                d.setIsTakout(0);
            }
        }
        return ret;
    }
    
    public int getAlertMinutes() {
        return this.alertMinutes;
    }

    public void saveFilters() {
        try {
            Gson g = new Gson();
            KdsCenter.writeInternalFile("FilterList.json", g.toJson(filters));
            changed = false;
        }
        catch(Exception ex) {
            Sentry.clearBreadcrumbs();
            Sentry.captureException(ex);
        }
    }
    
    public void saveOrgList() {
        // Written with writeFileAtomic, while saveState uses writeInternalFile for the same file.
        KdsCenter.writeFileAtomic("OrgList.json",new Gson().toJson(activeDishes2));
    }
    
    public List<Dish> getDisplayList() {
        return activeDishes;
    }
    
    /**
     * fs 11 dishes always use overtimeMinutes. Otherwise a positive per-dish notify_t replaces
     * timeoutMinutes2. The check is inclusive here but strict in isOverdue.
     */
    public boolean isWarning(Dish dish) {
        if(dish.getFs()==11)
            return dish.getDuration()>overtimeMinutes;
        else {
            if(dish.getNotify_t()>0)
                return dish.getDuration()>=dish.getNotify_t();
            return dish.getDuration()>=timeoutMinutes2;
        }
    }
    
    /**
     * A positive per-dish timeout replaces timeoutMinutes.
     */
    public boolean isOverdue(Dish dish) {
        if(dish.getFs()==11)
            return dish.getDuration()>overtimeMinutes;
        else {
            if(dish.getTimeout()>0)
                return dish.getDuration()>dish.getTimeout();
            return dish.getDuration()>timeoutMinutes;
        }
    }
    
    public boolean isDirty() {
        return changed;
    }
    
    public void setPickupMode(boolean pickup) {
        
        this.pickupMode=pickup;
        // Turning pickup on moves LEFT dishes to RIGHT, stamps doing_time and rebuilds the view.
        // Turning it off changes nothing else.
        if(pickupMode) {
            for(Dish d:activeDishes2) {
                if(d.getState()==Dish.Status.LEFT) {
                    d.setState(Dish.Status.RIGHT);
                    d.setDoing_time(System.currentTimeMillis());
                }
            }
            this.rebuildDoneView ();
        }
    }
    
    public void setAutoPrint(boolean val) {
        this.autoPrint2=val;
    }
    
    public boolean isAutoPrint() {
        return this.autoPrint2;
    }

    /**
     * Read-and-clear: each change is reported once.
     */
    public boolean consumeChanged() {
        boolean ret=this.changed2;
        changed2=false;
        return ret;
    }

    /**
     * Builds the display order as four blocks: fs 4 first, then other states, then fs 6, then fs 1
     * at the end, with DONE entries dropped. cou2 counts everything except fs 1, so it always
     * points just before the fs 1 block. Example: input A(fs 6), B(fs 0), C(fs 4), D(fs 1) gives
     * C, B, A, D.
     */
    public List<Dish> sortDisplayList() {
        List<Dish> sortedDishes=new ArrayList<Dish> ();
        int cou2=0;
        int six=0;
        int six2=0;
        for(Dish d:activeDishes) {
            if(d.getState()==Status.DONE) continue;
            if(d.getFs()==4) {
                sortedDishes.add(six,d);
                six++;
                six2++;
            }
            else if(d.getFs()==6) {
                sortedDishes.add(cou2, d);
            }
            else if(d.getFs()==1) {
                sortedDishes.add(d);
                continue;
            }
            else{
                sortedDishes.add(six2,d);
                six2++;
            }
            cou2++;
        }
        return sortedDishes;
    }

    public Dish findActiveDish(String desk, String name) {
        for(Dish d:activeDishes2) {
            if(d.getName().equals(name) && 
                    d.getDesk().equals(desk) && 
                    d.getFs()!=9 && d.getState()!=Status.DONE) {
                return d;
            }
        }
        if(name.length()>=2 && !this.strictMatch) {
            for(Dish d:activeDishes2) {
                if(d.getName().indexOf(name)==0 && 
                    d.getDesk().equals(desk)  && 
                    d.getFs()!=9 && d.getState()!=Status.DONE) {
                    return d;
                }
            }
        }
        return null;
    }
    
    public Queue<String> getPrintQueue() {
        return this.messageQueue;
    }

    public boolean hasFinishedSibling(Dish dish2) {
        // An empty finish value never counts as a match.
        if(dish2.getFinish().equals("")) return false;
        boolean ret=false;
        for(Dish dish: finishedDishes) {
            if (dish.getFinish().equals(dish2.getFinish())) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    public Dish findByDst(String dstr) {
        Dish ret=null;
        for(Dish dish:activeDishes2) {
            if(dish.getDst().equals(dstr)) {
                ret=dish;
                break;
            }
        }
        return ret;
    }

    public Dish findDoneDish(String desk, String name, float fVal, String unit) {
        for(Dish d:finishedDishes) {
            if(d.getName().equals(name) && d.getDesk().equals(desk) && d.getUnit().equals(unit) && 
                d.getQty()>=fVal && d.getFs()!=9) {
                return d;
            }
        }
        // A prefix match needs at least 3 characters here, where the active-list finders need 2.
        if(name.length()>=3 && !this.strictMatch) {
            for (Dish d : finishedDishes) {
                if (d.getName().indexOf(name) == 0 && d.getDesk().equals(desk) && d.getUnit().equals(unit) &&
                        d.getQty()>= fVal &&
                        d.getFs() != 9) {
                    return d;
                }
            }
        }
        return null;
    }

    public Dish findActiveById(long id) {
        if(id<=0) return null;
        Dish ret=null;
        for(Dish d:activeDishes2) {
            if(d.getState()!=Status.DONE && d.getState()!=Status.INVALID && d.getId()==id) {
                return d;
            }
        }
        return ret;
    }

    public boolean isDeskFree(Dish dish) {
        boolean ret=true;
        for(Dish d:this.activeDishes2) {
            // A desk counts as free when the only dishes left there have fs 9 or fs 1.
            if(!d.getDesk().equals(dish.getDesk()) || d.getFs()==9 || d.getFs()==1)
                continue;
            ret=false;
            break;
        }
        return ret;
    }

    public boolean restoreDone(Dish dish2) {
        if(dish2.getFs()==9) return false;
        boolean ret=false;
        // Only a DONE dish that is not already active is restored. The mode decides which side it
        // returns to, and it is moved out of finishedDishes.
        if(dish2.getState()==Status.DONE && !activeDishes2.contains(dish2)) {
            if(mode==DishMgr.KDSMode.PRE)
                dish2.setState(Status.LEFT);
            else
                dish2.setState(Status.RIGHT);
            if(KdsCenter.account.equals("9306116"))
                dish2.setbFwd(1);
            dish2.setFs(0);
            activeDishes2.add(dish2);
            this.historyDishes.add(dish2);
            finishedDishes.remove(dish2);
            changeQueue.offer(dish2);
            this.rebuildDoneView();
            changed = true;
            markDirty();
            ret=true;
        }
        return ret;
    }

    public List<Dish> getCallingDishes() {
        return callingDishes;
    }

    /**
     * Matching is by substring and case-sensitive, so "WM" must appear in upper case. msgSource
     * must not be null.
     */
    public boolean isDeliveryPlatform(String msgSource) {
        String[] arrJd = "WM,外卖,美团,饿了么,微信,抖音,外带,配送,自提,京东,餐道,支付宝,淘宝闪购".split(",");
        for (String arrJd1 : arrJd) {
            if (msgSource.contains(arrJd1)) {
                return true;
            }
        }
        return false;
    }

    public void changeFsStr(String desk, String oldFsStr, String newFsStr) {
        for (Dish dish : activeDishes2) {
            if (dish.getDesk().equals(desk) && dish.getFsStr().equals(oldFsStr)) {
                dish.setFsStr(newFsStr);
                // Leaving 叫 restarts the dish's clock from zero. A waiting dish is also completed
                // when autoPrint2 is on.
                if (oldFsStr.equals("叫") && !newFsStr.equals("叫")) {
                    dish.setDuration(0);
                } // 非叫菜后重新计时菜品超时时间
                if ((dish.getState() == Dish.Status.LEFT) && autoPrint2 && oldFsStr.equals("叫") && !newFsStr.equals("叫")) {
                    completeDish(dish);
                }
            }
        }
    }

    public boolean isCombining() {
        return autoRecall;
    }

    public void markDeskState(String desk, Dish.Status status) {
        // Iterates a snapshot of the copy-on-write list, so moving DONE dishes to finishedDishes
        // inside the loop does not disturb it.
        for (Dish dish : activeDishes2) {
            if (dish.getDesk().equals(desk)) {
                dish.setState(status);
                if (dish.getState() == Dish.Status.DONE) {
                    finishedDishes.add(dish);
                    activeDishes2.remove(dish);
                }
            }
        }
    }

    public List<Dish> getHoldDishes() {
        return changedDishes;
    }

    public boolean isMerging() {
        return autoAdvance;
    }

    public void updateFsStr(Dish dish, String fsStr) {
        if (dish.getFsStr().equals(fsStr)) { return; }
        // completeDish runs before setFsStr, so it still sees the old 叫 value.
        if (dish.getState() == Dish.Status.LEFT && autoPrint2 && dish.getFsStr().equals("叫")) {
            completeDish(dish);
        }
        dish.setFsStr(fsStr);
    }

    public Dish getDoneDish(int index) {
        // Returns null for any index outside finishedDishes rather than throwing.
        if (index >= 0 && index < finishedDishes.size()) {
            return finishedDishes.get(index);
        }
        return null;
    }

    public boolean isNewDataFlag() {
        return newDataFlag;
    }

    public void loadPrinterType(String tag) {
        // brand is checked before frontSn, and the first match wins. The values set here must
        // equal the atWord cases in handleJsonCommand, or every text line returns 0. An unknown
        // front falls back to tag.
        if (KdsCenter.brand.equals("CMM") || KdsCenter.frontSn.equals("CMM")) {
            this.atWord = "cmm";
            return;
        }
        if (KdsCenter.brand.equals("JD") || KdsCenter.brand.equals("TAIRYO") || KdsCenter.frontSn.equals("JD")) {
            this.atWord = "jd";
            return;
        }
        if (KdsCenter.frontSn.equals("TC")) {
            this.atWord = "tc";
            return;
        }
        if (KdsCenter.frontSn.equals("AT")) {
            this.atWord = "at";
            return;
        }
        if (KdsCenter.frontSn.equals("MT")) {
            this.atWord = "mt";
            return;
        }
        if (KdsCenter.frontSn.equals("EWH")) {
            this.atWord = "ewh";
            return;
        }
        if (KdsCenter.frontSn.equals("YS")) {
            this.atWord = "ys";
            return;
        }
        if (KdsCenter.frontSn.equals("NK")) {
            this.atWord = "nk";
            return;
        }
        if (KdsCenter.frontSn.equals("HLL")) {
            this.atWord = "hll";
            return;
        }
        if (KdsCenter.frontSn.equals("WM")) {
            this.atWord = "wm";
            return;
        }
        if (KdsCenter.frontSn.equals("SX")) {
            this.atWord = "sx";
            return;
        }
        if (KdsCenter.frontSn.equals("YST")) {
            this.atWord = "yst";
            return;
        }
        if (KdsCenter.frontSn.equals("NMS")) {
            this.atWord = "nms";
            return;
        }
        // SC maps to "shic", not "sc".
        if (KdsCenter.frontSn.equals("SC")) {
            this.atWord = "shic";
            return;
        }
        if (KdsCenter.frontSn.equals("MT2")) {
            this.atWord = "mt2";
            return;
        }
        if (KdsCenter.frontSn.equals("KRY")) {
            this.atWord = "kry";
            return;
        }
        if (KdsCenter.frontSn.equals("HB")) {
            this.atWord = "hb";
            return;
        }
        if (KdsCenter.frontSn.equals("ACW")) {
            this.atWord = "acw";
            return;
        }
        if (KdsCenter.frontSn.equals("SQB")) {
            this.atWord = "sqb";
            return;
        }
        if (KdsCenter.frontSn.equals("ZR")) {
            this.atWord = "zr";
            return;
        }
        if (KdsCenter.frontSn.equals("CW")) {
            this.atWord = "cw";
            return;
        }
        this.atWord = tag;
    }

    public List<Dish> getFinishedDishes() {
        return finishedDishes;
    }

    public boolean isAutoPrintAll() {
        return orderType.equals("auto_print_all");
    }

    public boolean updateDishFs(Dish incomingDish, String fsStr) {
        // Looks the dish up by id first, then by desk and name. Returns false when no dish is
        // found or the status is already fsStr.
        Dish existingDish = findById(incomingDish.getId());
        if (existingDish == null) {
            existingDish = findActiveDish(incomingDish.getDesk(), incomingDish.getName());
        }
        if (existingDish == null) {
            return false;
        }
        if (existingDish.getFsStr().equals(fsStr)) {
            return false;
        }
        if (autoPrint2 && existingDish.getFsStr().equals("叫")) {
            completeDish(existingDish);
        }
        existingDish.setFsStr(fsStr);
        return true;
    }

    public int getDoTimerByFood(String name) {
        for (KFilter filter : filters) {
            // Unlike findFilterValue, this needs an exact food name and ignores the desk. Returns
            // 0 when nothing matches.
            if (name.equals(filter.getFood())) {
                return KdsCenter.parseIntOrZero(filter.getDoTimer());
            }
        }
        return 0;
    }

    public boolean isAutoPrintDone() {
        return orderType.equals("auto_print_done");
    }

    /**
     * Any unrecognised condition selects ALL. The mode field is set as well as returned.
     */
    public KDSMode parseKdsMode(String incondition) {
        if (incondition.equals("pre")) {
            mode = KDSMode.PRE;
        } else if (incondition.equals("cook")) {
            mode = KDSMode.COOK;
        } else if (incondition.equals("bill")) {
            mode = KDSMode.BILL;
        } else {
            mode = KDSMode.ALL;
        }
        return mode;
    }


    /**
     * The first filter in list order wins. A filter with only food set matches that food at any
     * desk, one with only desk set matches any food at that desk, and one with both needs both.
     * Matching is by substring, so a filter with both fields empty matches every dish. Example:
     * desk "" with food "鱼" and value "20" gives 20 for "酸菜鱼" at any desk. With no match,
     * timeoutMinutes applies.
     */
    public int findFilterValue(String desk, String foodName) {
        for (KFilter filter : filters) {
            int value = KdsCenter.parseIntOrZero(filter.getValue());
            if ((filter.getDesk().isEmpty() && foodName.contains(filter.getFood())) ||
                    (filter.getFood().isEmpty() && desk.contains(filter.getDesk())) ||
                    (!filter.getFood().isEmpty() && desk.contains(filter.getDesk())
                            && !filter.getDesk().isEmpty() && foodName.contains(filter.getFood()))) {
                return value;
            }
        }
        return timeoutMinutes;
    }

    public boolean isPrintEnabled() {
        return !orderType.equals("no");
    }

    public void setMode(KDSMode get) {
        mode = get;
    }

    /**
     * Adds a dish to the grouped active view, merging it with an existing group for the same desk
     * and desk id. In BILL mode the bill id must match as well. Requires desks to be set, because
     * the loop over it throws on null. Returns true when merged or inserted before a later dish,
     * and false when rejected or appended at the end.
     */
    public final boolean mergeDish(Dish dish) {
        if (dish.getState() == Dish.Status.INVALID || dish.getState() == Dish.Status.DUPLICATE) {
            return false;
        }
        if (dish.getDuration() > 180 && dish.getState() == Dish.Status.DONE) {
            return false;
        }
        // Called dishes (fs 1) have their own age limit, callingMaxDuration. All others use
        // maxDuration.
        if (dish.getFs() == 1) {
            if (dish.getDuration() > callingMaxDuration) { return false; }
        } else {
            if (dish.getDuration() > maxDuration) { return false; }
        }
        if (hideTakeout) {
            if (dish.getIsTakout() == 1) { return false; }
        }
        if (autoPrint3) {
            if (dish.getState() == Dish.Status.DONE) { return false; }
        }
        for (XjkData.Desk desk : desks) {
            // A desk configured with cook_order -1 never shows its dishes here.
            if (desk.getCook_order() == -1 && dish.getDesk().equals(desk.getName())) { return false; }
        }
        for (Dish existing : activeDishes) {
            if (existing.getDesk().equals(dish.getDesk())
                    && existing.getDeskid().equals(dish.getDeskid())) {
                if (mode == KDSMode.BILL) {
                    if (!existing.getBillid().equals(dish.getBillid())) continue;
                }
                // The group qty counts merged records, one per dish, while the real quantity
                // travels with the union item.
                existing.setQty(existing.getQty() + 1.0f);
                existing.addUnionItem(dish, dish.getQty());
                // An incoming fs below 9 overwrites the group's fs, except that a group already
                // marked as called (fs 1) keeps it.
                if ((dish.getFs() < 9) && (existing.getFs() != 1)) { existing.setFs(dish.getFs()); }
                // The group keeps the latest done_time and the earliest receive_time of its
                // members.
                if (dish.getDone_time() > existing.getDone_time()) {
                    existing.setDone_time(dish.getDone_time());
                }
                if (dish.getReceive_time() < existing.getReceive_time()) {
                    existing.setReceive_time(dish.getReceive_time());
                }
                return true;
            }
        }
        Dish newDish = new Dish(dish);
        newDish.addUnionItem(dish, dish.getQty());
        for (int i = 0; i < activeDishes.size(); i++) {
            if (activeDishes.get(i).getReceive_time() > dish.getReceive_time()) {
                activeDishes.add(i, newDish);
                return true;
            }
        }
        activeDishes.add(newDish);
        return false;
    }

    public boolean isAllPrint() {
        return orderType.equals("all");
    }

    public void setChanged(boolean v) {
        this.changed = v;
    }

    /**
     * Keeps at most one calling entry per desk. fs 61/62 clear the desk's entry. A different fs
     * replaces it, except that an entry with fs 67 stays. The same fs again is ignored. The list
     * is saved to callingNotify.json after each addition.
     */
    public void addCallingDish(Dish dish) {
        try {
            // callingDishes is copy-on-write, so this loop runs over a snapshot and removing
            // inside it does not throw.
            for (Dish dish1 : callingDishes) {
                if (dish1.getDesk().equals(dish.getDesk())) {
                    if (dish.getFs() == 62 || dish.getFs() == 61) {
                        callingDishes.remove(dish1);
                    } else if (dish.getFs() != dish1.getFs()) {
                        // fs 为 67 的原有记录保留
                        if (dish1.getFs() != 67) {
                            callingDishes.remove(dish1);
                        }
                    } else {
                        return;
                    }
                }
            }
            dish.setTime_start(System.currentTimeMillis());
            callingDishes.add(dish);
            String orgJsonStr = new Gson().toJson(callingDishes);
            KdsCenter.writeInternalFile("callingNotify.json", orgJsonStr);
        } catch (Exception e) {
            // Any failure, including the file write, is reported and not thrown, so the entry may
            // be in memory but not on disk.
            Sentry.captureException(e);
        }
    }

    public List<Dish> getPendingDishes() {
        return allDishes2;
    }

    /**
     * Indexes getPendingDishes(); returns null when out of range, as getDoneDish does.
     */
    public Dish getPendingDish(int index) {
        if (index >= 0 && index < allDishes2.size()) {
            return allDishes2.get(index);
        }
        return null;
    }

    /**
     * The doing list that completeDish inserts into, as it stands (buildDisplayList rebuilds it).
     */
    public List<Dish> getDoingDishes() {
        return historyDishes;
    }

    /**
     * Leaves the "bill" mode set through parseKdsMode for ALL, the mode of an unrecognised reply.
     */
    public void clearMode() {
        setMode(KDSMode.ALL);
    }

    public boolean isNotDisplay() {
        return orderType.equals("not_display");
    }

    public void setMatchBz(boolean checked) {
        this.ready = checked;
    }

    /**
     * Groups the dish into dishes by compareUnion. The remark must also match when ready is true.
     * The group's qty is the sum of the members' quantities.
     */
    public final boolean mergeUnionDish(Dish dish) {
        for (Dish dish2 : dishes) {
            if (dish2.compareUnion(dish)) { //菜品名称值相同
                if (dish2.getBz().equals(dish.getBz()) || !this.ready) { //备注相同
                    if (dish2.getState() == dish.getState()) { //状态相同
                        // A called dish (fs 1) always merges. Otherwise warnMinutes caps the group
                        // quantity unless the unit appears in lastMessage, and alertMinutes caps
                        // the time gap. Example: with warnMinutes 5, a group already at qty 5
                        // starts a new group.
                        if (dish.getFs() == 1 || ((lastMessage.contains(dish2.getUnit()) || warnMinutes <= 0 || !(dish2.getQty() >= warnMinutes)) && (alertMinutes <= 0 || dish2.getDuration(dish) <= alertMinutes))) {
                            dish2.setQty(dish2.getQty() + dish.getQty()); //联合记录数量
                            dish2.addUnionItem(dish, dish.getQty());
                            // The member's uuid is set to the group's receive_time, which links
                            // the member to the group it joined.
                            dish.setUuid(dish2.getReceive_time());
                            return true; //菜品合并成功
                        }
                    }
                }
            }
        }
        Dish newUnionDish = new Dish(dish);
        newUnionDish.addUnionItem(dish, dish.getQty());
        for (int i2 = 0; i2 < dishes.size(); i2++) {
            if (dishes.get(i2).getReceive_time() > dish.getReceive_time()) {
                dishes.add(i2, newUnionDish);
                return true;
            }
        }
        dishes.add(newUnionDish);
        return false;  //新增菜品成功
    }

    public Queue<Dish> getOutboundQueue() {
        return retryQueue;
    }

    /**
     * Dispatches one incoming line. JSON objects are routed by their fs code, and anything else
     * goes to the text parser chosen by atWord. Returns 0 on a parse error, a repeated command or
     * an unknown format, 2 when a new dish is stored, 4 when an existing view changed, and 8 when
     * the command was taken without adding a dish.
     */
    public int handleJsonCommand(String trimmedCmd) {
        int handleJsonCommandResult;
        if (trimmedCmd.startsWith("{") && trimmedCmd.endsWith("}")) {
            try {
                Dish dish = new Gson().fromJson(trimmedCmd, Dish.class);
                // fs 30 only raises changed2 and stops here. None of the status or dish handling
                // below runs for it.
                if (dish.getFs() == 30) {
                    changed2 = true;
                    return 8;
                } else if (dish.getFs() >= 51) {
                    // A category code taken from the name replaces the fs sent in the JSON when it
                    // is 51 or more. Every branch below then sees that code, not the original one.
                    int fs = getCateCode(dish.getName());
                    if (fs >= 51) {
                        dish.setFs(fs);
                    }
                    // 同一接收时间的相同指令只处理一次
                    if (this.idNameMap.containsKey(dish.getReceive_time()) && this.idNameMap.get(dish.getReceive_time()).equals(dish.getFsStr() + dish.getName())) {
                        handleJsonCommandResult = 0;
                        return handleJsonCommandResult;
                    }
                    // The command is queued and then remembered under its receive_time, so a
                    // repeat with the same fsStr and name returns 0 before it is queued again.
                    this.outputQueue.offer(dish);
                    this.idNameMap.put(Long.valueOf(dish.getReceive_time()), dish.getFsStr() + dish.getName());
                    // Desk-wide calls are kept per desk for the desk's later dishes (applyCallingInfo).
                    if (dish.getFs() >= 61 && dish.getFs() <= 68 && dish.getFs() != 65) addCallingDish(dish);
                }
                if (dish.getFs() == 57) {
                    if (atWord.equals("jd")) {
                        KdsUtils.cleanupDeskDishes(dish);
                    }
                    return applyStatusToDish(dish, "起", false);
                }
                if (dish.getFs() == 54) {
                    return applyStatusToDish(dish, "急", false);
                }
                if (dish.getFs() == 51) {
                    return applyStatusToDish(dish, "叫", false);
                }
                if (dish.getFs() == 58) {
                    return applyStatusToDish(dish, "慢", false);
                }
                if (dish.getFs() == 56) {
                    return applyStatusToDish(dish, "停", false);
                }
                if (dish.getFs() == 65) {
                    // Every active status is moved to 停. Only the result of the last call (即) is
                    // returned.
                    updateFsStatus(dish, "急", "停");
                    updateFsStatus(dish, "慢", "停");
                    updateFsStatus(dish, "起", "停");
                    return updateFsStatus(dish, "即", "停");
                } else if (dish.getFs() == 60) {
                    return updateFsStatus(dish, "停", "即");
                } else if (dish.getFs() == 50) {
                    return applyStatusToDish(dish, "即", false);
                } else {
                    // fs 59 and 9 skip every branch below and go straight to addDish.
                    if (dish.getFs() != 59 && dish.getFs() != 9) {
                        if (dish.getFs() == 70) {
                            return transferDishes(dish, null);
                        } else if (dish.getFs() == 71) {
                            return transferTable(dish);
                        } else if (dish.getFs() == 72) {
                            if (mergeDesk(dish.getDeskid(), dish.getDesk())) {
                                rebuildDoneView();
                                changed = true;
                                return 4;
                            }
                        } else if (dish.getFs() == 66) {
                            changed = true;
                            return 4;
                        } else if (dish.getFs() == 67 || dish.getFs() == 68) {
                            changeFsStr(dish.getDesk(), "叫", "起");
                            changeFsStr(dish.getDesk(), "即", "起");
                            if (atWord.equals("jd")) {
                                KdsUtils.cleanupDeskDishes(dish);
                            }
                            rebuildDoneView();
                            changed = true;
                            return 4;
                        } else if (dish.getFs() == 62) {
                            markDeskState(dish.getDesk(), Dish.Status.DONE);
                            rebuildDoneView();
                            changed = true;
                            return 4;
                        } else if (dish.getFs() == 64) {
                            // 批量急起
                            changeFsStr(dish.getDesk(), "起", "急");
                            changeFsStr(dish.getDesk(), "即", "急");
                            changeFsStr(dish.getDesk(), "慢", "急");
                            // 叫 is turned into 起 last, so dishes that were on call end as 起 and
                            // are not pushed on to 急 by the earlier steps of this same command.
                            changeFsStr(dish.getDesk(), "叫", "起");
                            rebuildDoneView();
                            changed = true;
                            return 4;
                        } else if (dish.getFs() == 74) {
                            return updateDishStatus(dish, "", "急");
                        } else if (dish.getFs() == 75) {
                            return updatePersonForDesk(dish);
                        } else if (dish.getFs() == 77) {
                            return updateRemark(dish);
                        } else if (dish.getFs() == 61) {
                            // 批量叫起
                            changeFsStr(dish.getDesk(), "即", "叫");
                            changeFsStr(dish.getDesk(), "起", "叫");
                            changeFsStr(dish.getDesk(), "慢", "叫");
                            changeFsStr(dish.getDesk(), "急", "叫");
                            if (atWord.equals("jd")) {
                                KdsUtils.cleanupDeskDishes(dish);
                            }
                            rebuildDoneView();
                            changed = true;
                            return 4;
                        } else if (dish.getFs() == 69) {
                            changed = true;
                            return 4;
                        } else if (dish.getFs() == 55) {
                            return 4;
                        } else if (dish.getFs() == 49) {
                            if (cancelDish(dish)) {
                                rebuildDoneView();
                                changed = true;
                            }
                            return 8;
                        } else if (dish.getFs() == 47) {
                            cancelMatchingDish(dish);
                            return 8;
                        } else if (dish.getFs() == 42 || dish.getFs() == 43) {
                            String source = KdsCenter.findNameByIp(dish.getSrcIP());
                            // In billing mode a done mark counts only when the sender IP resolves
                            // to a name that appears in lastBillId. Otherwise it is dropped with
                            // 8.
                            if (billingMode && (source.isEmpty() || !lastBillId.contains(source))) return 8;
                            if (updateDishStatus(dish, Dish.Status.DONE)) {
                                rebuildDoneView();
                                changed = true;
                            }
                        } else if (dish.getFs() <= 20) {
                            if (dish.getFs() == 3) {
                                KdsUtils.notifyQueue.offer(dish);
                            }
                            if (autoStart) {
                                dish.setState(Dish.Status.RIGHT);
                                dish.setDoing_time(System.currentTimeMillis());
                            } else if (mode == KDSMode.BILL && autoPrint2 && dish.getState() == Dish.Status.LEFT) {
                                dish.setState(Dish.Status.RIGHT);
                                dish.setDoing_time(System.currentTimeMillis());
                            } else {
                                // In ALL or BILL mode a waiting dish starts automatically only
                                // when it is not a called dish (fs 1). BILL mode with autoPrint2
                                // is already handled above regardless of fs.
                                if ((mode == KDSMode.ALL || mode == KDSMode.BILL) && dish.getState() == Dish.Status.LEFT
                                        && autoPrint2 && dish.getFs() != 1) {
                                    dish.setState(Dish.Status.RIGHT);
                                    dish.setDoing_time(System.currentTimeMillis());
                                }
                            }
                            for (int i = 0; i < activeDishes2.size(); i++) {
                                Dish localDish = activeDishes2.get(i);
                                // A record counts as the same dish only when receive_time, desk,
                                // name, qty, unit and kw all match. A change in any of these adds
                                // a second dish instead.
                                if (localDish.getReceive_time() == dish.getReceive_time() && localDish.getDesk().equals(dish.getDesk())) {
                                    if (localDish.getName().equals(dish.getName()) && localDish.getQty().equals(dish.getQty()) && localDish.getUnit().equals(dish.getUnit())
                                            && localDish.getKw().equals(dish.getKw())) {
                                        localDish.setFinish(dish.getFinish());
                                        localDish.setDst(dish.getDst());
                                        localDish.setFs(dish.getFs());
                                        // DONE goes through finishDish and is not set directly, so
                                        // the dish leaves the active list the same way as
                                        // elsewhere.
                                        if (dish.getState() == Dish.Status.DONE) {
                                            finishDish(localDish);
                                        } else {
                                            localDish.setState(dish.getState());
                                        }
                                        if (dish.getbFwd() == 0) {
                                            localDish.setIsPost(0);
                                        }
                                        rebuildDoneView();
                                        changed = true;
                                        return 4;
                                    }
                                }
                            }
                            if (dish.getbFwd() == 0) {
                                dish.setIsPost(0);
                            }
                            // An empty name is only logged. The dish is still merged and stored
                            // below.
                            if (dish.getName().trim().equals("")) {
                                StringBuffer stringBuffer = errorLog;
                                stringBuffer.append("无效菜品：").append(trimmedCmd);
                            }
                            if (isDelayedDish(dish)) { // held until its food's delay
                                changedDishes.add(dish);
                                changed = true;
                                return 2;
                            }
                            mergeUnionDish(dish);
                            int i5 = 0;
                            // Finds the first dish received later. The new dish goes after all
                            // dishes with an equal receive_time, so arrival order is kept among
                            // ties.
                            while (true) {
                                if (i5 >= activeDishes2.size()) {
                                    break;
                                } else if (activeDishes2.get(i5).getReceive_time() > dish.getReceive_time()) {
                                    break;
                                } else {
                                    i5++;
                                }
                            }
                            if (i5 < activeDishes2.size()) {
                                activeDishes2.add(i5, dish);
                            } else {
                                activeDishes2.add(dish);
                            }
                            saveOrgList();
                            markDirty();
                            changed = true;
                            return 2;
                        }
                        return 8;
                    } else {
                        return addDish(dish, null);
                    }
                }
            } catch (Exception e) {
                StringBuffer stringBuffer2 = errorLog;
                stringBuffer2.append("解析错误：").append(e.getLocalizedMessage()).append(trimmedCmd);
                return 0;
            }
        } else if (atWord.equals("at")) {
            return parseOrderText(trimmedCmd);
        } else if (atWord.equals("tc")) {
            // If the ticket parser reads nothing and debug is on, the MT2 parser is tried too. Its
            // success clears errorLog, so errors from the first attempt are not reported.
            handleJsonCommandResult = parseTicket4(trimmedCmd);
            if (debugEnabled && handleJsonCommandResult == 0) {
                handleJsonCommandResult = parseMt2(trimmedCmd);
                if (handleJsonCommandResult > 0) {
                    errorLog.setLength(0);
                }
            }
            return handleJsonCommandResult;
        } else if (atWord.equals("jd")) {
            return parseOrderText3(trimmedCmd);
        } else if (atWord.equals("cmm")) {
            return parseTicket2(trimmedCmd);
        } else if (atWord.equals("mt")) {
            return parseMt2(trimmedCmd);
        } else if (atWord.equals("ewh")) {
            return parseEwhOrder(trimmedCmd);
        } else if (atWord.equals("ys")) {
            return parseReceipt(trimmedCmd);
        } else if (atWord.equals("nk")) {
            return parseOrderText5(trimmedCmd);
        } else if (atWord.equals("hll")) {
            return parseOrder(trimmedCmd);
        } else if (atWord.equals("wm")) {
            return parseWmText(trimmedCmd);
        } else if (atWord.equals("sx")) {
            return parseOrderText7(trimmedCmd);
        } else if (atWord.equals("yst")) {
            return parseYstText(trimmedCmd);
        } else if (atWord.equals("nms")) {
            return parseOrderText6(trimmedCmd);
        } else if (atWord.equals("shic")) {
            return parseTicket3(trimmedCmd);
        } else if (atWord.equals("mt2")) {
            return parseMt2(trimmedCmd);
        } else if (atWord.equals("kry")) {
            return parseOrderText4(trimmedCmd);
        } else if (atWord.equals("hb")) {
            return parseHbOrder(trimmedCmd);
        } else if (atWord.equals("acw")) {
            return parseTicket(trimmedCmd);
        } else if (atWord.equals("sqb")) {
            // applyAlias is switched on for this format and is never switched off in this method.
            this.applyAlias = true;
            return parseMt2(trimmedCmd);
        } else {
            if (atWord.equals("zr")) {
                return parseZrText(trimmedCmd);
            } else if (atWord.equals("cw")) {
                return parseOrderText2(trimmedCmd);
            } else {
                return 0;
            }
        }
    }

    public void setDisplayCount(int v) {
        // Values of 100 or more are accepted only while some dish is active or finished.
        if (activeDishes2.size() > 0 || finishedDishes.size() > 0 || v < 100) {
            countR = v;
        }
    }

    /**
     * Keeps historyDishes ordered as fs 4 dishes first, then the others, then called dishes (fs
     * 1). A called dish is always appended at the end.
     */
    public void insertSorted(Dish newDish) {
        int i = 0;
        while (true) {
            if (i < historyDishes.size()) {
                if (newDish.getFs() == 4 && historyDishes.get(i).getFs() != 4) {
                    historyDishes.add(i, newDish);
                    break;
                } else if (newDish.getFs() != 1 && historyDishes.get(i).getFs() == 1) {
                    historyDishes.add(i, newDish);
                    break;
                } else if (newDish.getFs() == 1) {
                    historyDishes.add(newDish);
                    break;
                } else {
                    i++;
                }
            } else {
                historyDishes.add(newDish);
                break;
            }
        }
    }

    public String getPrinterType() {
        return atWord;
    }

    /**
     * 解析ACW文本单据
     *
     * @param text
     * @return 大于0表示处理成功
     */
    public int parseTicket(String text) {
        text.trim();
        if(text.trim().isEmpty())
            return  0;
        try {
            String[] strs = text.trim().split("\n");
            Dish order = new Dish();
            String tkt1 = "", desk = "", deskid = "";
            int i, bdr = strs.length;
            boolean separatorFound = false;
            // The header pass takes person count, desk and remark, and records the first line
            // containing 单 as the ticket type.
            for(i = 0; i < strs.length; i++) {
                if(strs[i] == null)
                    break;
                if(strs[i].indexOf("就餐人数：") >= 0)
                    order.setPerson(extractNumber(strs[i + 1].trim()));
                else if(strs[i].indexOf("桌台：") >= 0 && i + 3 < strs.length) {
                    if(strs[i + 1].startsWith("-")) {
                        order.setDesk(strs[i + 1].substring(1).trim());
                    } else if(strs[i + 2].startsWith("-")) {
                        order.setDesk(strs[i + 2].substring(1).trim());
                    } else {
                        if(!strs[i + 1].trim().isEmpty())
                            order.setDesk(strs[i + 1].trim());
                        else if(!strs[i + 2].trim().isEmpty())
                            order.setDesk(strs[i + 2].trim());
                    }
                } else if(strs[i].indexOf("整单备注：") >= 0) {
                    order.addBz(strs[i].substring(strs[i].indexOf("整单备注：") + 5).trim());
                } else {
                    // A separator followed by 整单备注 does not end the header, so the whole-bill
                    // remark is still read.
                    if(strs[i].contains("---------------------") && !strs[i + 1].contains("整单备注")) {
                        separatorFound = true;
                        break;
                    } else {
                        if(strs[i].contains("单") && tkt1.isEmpty()) {
                            tkt1 = strs[i];
                        }
                    }
                }
            }
            // 没有找到分隔行时从头开始解析
            if(!separatorFound)
                i = 0;

            int ret = 0;
            // In a transfer ticket the source desk is at i+2, or i+1 when blank, with its first
            // character dropped. The target desk is at i+5, or i+4.
            if(tkt1.contains("转菜通知单") && strs.length > i + 9) {
                if(strs[i + 3].contains("转到")) {
                    String sr1 = strs[i + 2].trim();
                    if(sr1.isEmpty())
                        sr1 = strs[i + 1].trim();
                    else
                        sr1 = sr1.substring(1);
                    String sr2 = strs[i + 5].trim();
                    if(sr2.isEmpty())
                        sr2 = strs[i + 4].trim();
                    else
                        sr2 = sr2.substring(1);
                    deskid = sr1;
                    desk = sr2;
                }
                i += 5;
            }
            // This is a separate if, so a 转菜通知单 fails it, skips the merge branch and reaches the
            // dish branch below with i already advanced by 5.
            if(tkt1.contains("换台通知单") && strs.length > i + 9) {
                if(strs[i + 3].contains("换到")) {
                    String sr1 = strs[i + 2].trim();
                    if(sr1.isEmpty())
                        sr1 = strs[i + 1].trim();

                    String sr2 = strs[i + 5].trim();
                    if(sr2.isEmpty()) {
                        i += 4;
                        sr2 = strs[i].trim();
                    }

                    if(!(sr1.isEmpty() || sr2.isEmpty())) {
                        String deskStr = sr2;
                        String deksId = sr1;
                        order.setDesk(deskStr);
                        order.setDeskid(deksId);
                        ret = transferTable(order);
                    }
                }
            } else if(tkt1.contains("并台通知单")) {
                if(strs[i + 2].contains("并到")) {
                    desk = strs[i + 3].trim();
                    // A dash at position 0 is not a separator, so the whole line is kept.
                    int dashIdx = strs[i + 1].indexOf("-");
                    if(dashIdx > 0)
                        deskid = strs[i + 1].substring(dashIdx + 1).trim();
                    else
                        deskid = strs[i + 1].trim();
                }
                if(!deskid.isEmpty() && !desk.isEmpty()) {
                    if(mergeDesk(deskid, desk)) {
                        rebuildDoneView();
                    }
                    order.setDesk(desk);
                    order.setDeskid(deskid);
                    order.setFs(72);
                    ret = 2;
                }
            } else if(tkt1.contains("催菜单") || tkt1.contains("转菜通知单") || tkt1.contains("加菜单") || tkt1.contains("点菜单") || tkt1.contains("退菜单") || tkt1.contains("起菜单")) {
                List<Dish> nullDish = new ArrayList<>();
                String name = "", qtys = "", unit = "", kw = "", remark2 = "";
                // sameNamePoint is the first dashed line with at least three lines after it, and
                // bdr is the next dashed line seen once a name exists. Lines between them are dish
                // lines, and lines after bdr are footer fields.
                int sameNamePoint = 0, codeDesk = 0;
                String code = "";
                for(; i < strs.length; i++) {
                    if(strs[i] == null) {
                        break;
                    }
                    if(strs[i].indexOf("------------") >= 0) {
                        if(sameNamePoint == 0) {
                            if(strs.length - i >= 3) {
                                sameNamePoint = i;
                            }
                        } else {
                            if(!name.isEmpty()) {
                                bdr = i;
                            }
                        }
                    } else if(sameNamePoint > 0 && i < bdr && !strs[i].trim().isEmpty()) {
                        int markb = strs[i].indexOf("备注");
                        if(markb >= 0) {
                            remark2 = strs[i].substring(markb + 3).trim();
                        } else if(strs[i].indexOf("做法:") >= 0) {
                            int methodIdx = strs[i].indexOf("做法:");
                            int st = methodIdx + 3;
                            markb = strs[i].indexOf(' ', st);
                            // When a space follows, the text on both sides of it is joined without
                            // a space.
                            if(markb > methodIdx) {
                                kw = kw + " " + strs[i].substring(st, markb).trim() + strs[i].substring(markb + 1).trim();
                            } else {
                                kw = kw + " " + strs[i].substring(st).trim();
                            }
                        } else {
                            // The first non-empty dish line becomes the name. Later lines fill, in
                            // order, the quantity (first non-zero number), the unit, a 【 remark,
                            // or a method in parentheses, and anything else is appended to the
                            // remark. A line followed by a non-zero number instead closes the
                            // current dish and starts a new name.
                            String nuds = strs[i].trim();
                            if(!name.isEmpty()) {
                                if((qtys.isEmpty()) && KdsCenter.parseFloatOrZero(nuds) != 0) {
                                    qtys = nuds;
                                    nuds = name;
                                } else if(unit.isEmpty()) {
                                    unit = nuds;
                                    nuds = name;
                                } else if(nuds.contains("【")) {
                                    remark2 = nuds;
                                    nuds = name;
                                } else if(KdsCenter.parseFloatOrZero(strs[i + 1].trim()) != 0) {
                                    // 下一行是数量，当前菜品结束，本行为新菜名
                                    Dish dish = new Dish(order);
                                    parseNameAndRemark(dish, name, remark2);
                                    dish.setQty(KdsCenter.parseFloatOrZero(qtys));
                                    dish.setUnit(unit);
                                    dish.setKw(kw);
                                    nullDish.add(dish);
                                    remark2 = "";
                                    kw = "";
                                    qtys = "";
                                    unit = "";
                                } else if(nuds.contains("(")) {
                                    kw = nuds;
                                    nuds = name;
                                } else {
                                    remark2 += nuds;
                                    nuds = name;
                                }
                            }
                            name = nuds;
                        }
                    } else if(i > bdr) {
                        int mb = strs[i].indexOf("单号:");
                        if(mb >= 0) {
                            order.setBillid(strs[i].substring(mb + 3).trim());
                        } else if(strs[i].indexOf("操作员：") >= 0) {
                            // The operator name is two lines below its label, while time and
                            // serial number are one line below.
                            order.setWaiter(strs[i + 2].trim());
                        } else if(strs[i].indexOf("时间:") >= 0) {
                            order.setTime(strs[i + 1].trim());
                        } else if(strs[i].indexOf("流水号：") >= 0) {
                            code = strs[i + 1].trim();
                        } else if(strs[i].contains("原桌位:")) {
                            int idx = strs[i].lastIndexOf('-');
                            deskid = strs[i].substring(idx + 1).trim();
                        } else if(strs[i].startsWith("CODE:")) {
                            code = strs[i].substring(5).trim();
                            codeDesk = 1;
                        } else {
                            if(codeDesk == 1)
                                code += strs[i].trim();
                        }
                    }
                }
                // The last dish read is stored in order itself and is added to nullDish after the
                // ones split off earlier.
                parseNameAndRemark(order, name, remark2);
                order.setQty(KdsCenter.parseFloatOrZero(qtys));
                order.setUnit(unit);
                order.setKw(kw);
                if(!code.isEmpty())
                    order.setId(KdsCenter.parseLongOrZero(extractDigits(code)));
                nullDish.add(order);
                order.setDesk(order.getDesk().replace("预订单", ""));
                order.setTimeout(this.findFilterValue(order.getDesk(), order.getName()));
                // This match text has a trailing space after the stars.
                if(tkt1.contains("***催菜单*** ")) {
                    // One dish updates order directly. Otherwise each dish takes the desk of
                    // order, and ret keeps only the last call's result.
                    if(nullDish.size() <= 1) {
                        order.setFs(54);
                        ret = applyStatusToDish(order, "急", false);
                    } else {
                        for(Dish ds : nullDish) {
                            ds.setDesk(order.getDesk());
                            ds.setFs(54);
                            ret = applyStatusToDish(ds, "急", false);
                        }
                    }
                } else if(tkt1.contains("起菜单")) {
                    if(nullDish.size() <= 1) {
                        order.setFs(57);
                        ret = applyStatusToDish(order, "起", false);
                    } else {
                        for(Dish ds : nullDish) {
                            ds.setDesk(order.getDesk());
                            ds.setFs(57);
                            ret = applyStatusToDish(ds, "起", false);
                        }
                    }
                } else if(tkt1.contains("***退菜单***")) {
                    // A refund returns here, so none of the ret handling below runs.
                    return refundDish(order, nullDish, true);
                } else if(tkt1.contains("转菜通知单")) {
                    if(!deskid.isEmpty() && !desk.isEmpty()) {
                        order.setDesk(desk);
                        order.setDeskid(deskid);
                        ret = transferDishes(order, null);
                    }
                } else {
                    // An add ticket with fs 0 becomes fs 3 and is queued for notice and output
                    // before it is stored.
                    if(tkt1.contains("加菜单") && order.getFs() == 0) {
                        order.setFs(3);
                        KdsUtils.notifyQueue.offer(order);
                        outputQueue.offer(order);
                    }
                    ret = addDish2(order, null);
                }
            }

            if(ret > 0) {
                // Codes 51 and above are operation notices and also go to the output queue.
                if(order.getFs() >= 51) {
                    outputQueue.offer(order);
                }
                changed = true;
                if(order.getFs() < 61 && order.getName().trim().isEmpty())
                    errorLog.append("无效菜品ACW：").append(order.getDishString());
            } else {
                errorLog.append("解析ACW失败：").append(order.getDishString());
            }
            return ret;
        } catch(Exception e) {
            errorLog.append("解析ACW错误：").append(e.getLocalizedMessage());
        }
        return 0;
    }

    /**
     * Looks up by id when it is positive, otherwise by matching dish, then falls back to desk and
     * name. Returns false if nothing is found or the status is unchanged. Code 43 with DONE serves
     * only the given quantity.
     */
    public boolean updateDishStatus(Dish dishInput, Dish.Status newStatus) {
        Dish targetDish = null;
        if(dishInput.getId() > 0) {
            targetDish = findById(dishInput.getId());
        } else {
            targetDish = findSameDish(dishInput);
        }
        if(targetDish == null) {
            targetDish = findActiveDish(dishInput.getDesk(), dishInput.getName());
        }
        if(targetDish != null) {
            if(targetDish.getState() == newStatus) {
                return false;
            }
            if(dishInput.getFs() == 43 && newStatus == Dish.Status.DONE) {
                serveQty(targetDish, dishInput.getQty());
            } else if(newStatus == Dish.Status.DONE) {
                finishDish(targetDish);
            } else {
                targetDish.setState(newStatus);
            }
            return true;
        }
        return false;
    }

    /**
     * 把该桌台的所有菜品移到 targetDesk
     */
    public boolean moveDeskDishes(String originDesk, String targetDesk) {
        boolean modified = false;
        // Iterates a snapshot, so concurrent changes to activeDishes2 are not seen by this loop.
        for(Dish d : activeDishes2) {
            if(d.getDesk().equals(originDesk)) {
                d.setDesk(targetDesk);
                d.addBz("  " + originDesk + "-换台");
                d.setIsPost(0);
                if(isDeliveryPlatform(targetDesk)) {
                    d.setIsTakout(1);
                } else {
                    d.setIsTakout(0);
                }
                modified = true;
            }
        }
        return modified;
    }

    /**
     * acw mode differs for codes 0 and 1 and applies timeouts. Unknown codes are shown as their
     * number.
     */
    public String getStatusLabel(Dish order) {
        String label = "";
        String fe = "" + order.getFs();
        if(atWord.equals("acw")) {
            switch(order.getFs()) {
            case -1:
                break;
            case 0:
                label = "上";
                break;
            case 1:
                label = "等";
                break;
            case 3:
                label = "加";
                break;
            case 4:
                label = "急";
                break;
            case 6:
                label = "停";
                break;
            case 7:
                label = "起";
                break;
            case 8:
                label = "慢";
                break;
            case 9:
                label = "退";
                break;
            case 11:
                label = "预";
                break;
            case 12:
                label = "自";
                break;
            case 51:
                label = "等叫";
                break;
            case 54:
                label = "催菜";
                break;
            case 57:
                label = "起菜";
                break;
            case 59:
                label = "退";
                break;
            case 64:
                label = "整桌催菜";
                break;
            case 67:
                label = "整桌起菜";
                break;
            case 61:
                label = "等叫";
                break;
            case 71:
                label = "换台";
                break;
            default:
                label = fe;
                break;
            }
            // Timeout labels only replace 上 and 加. With timeoutMinutes 15 and a dish timeout of
            // 10, duration 12 gives 超 and 16 gives 终. With a dish timeout of 0 or at least 15,
            // only a duration over 15 gives 超.
            if(order.getFs() == 0 || order.getFs() == 3) {
                if(order.getTimeout() > 0 && this.timeoutMinutes > order.getTimeout()) {
                    if(order.getDuration() > this.timeoutMinutes) {
                        label = "终";
                    } else if(order.getDuration() > order.getTimeout()) {
                        label = "超";
                    }
                } else if(order.getDuration() > this.timeoutMinutes) {
                    label = "超";
                }
            }
            return label;
        } else {
            switch(order.getFs()) {
            case -1:
                return "";
            case 0:
                return "即";
            case 1:
                return "叫";
            case 3:
                return "加";
            case 4:
                return "急";
            case 6:
                return "停";
            case 7:
                return "起";
            case 8:
                return "慢";
            case 9:
                return "退";
            case 11:
                return "预";
            case 12:
                return "自";
            case 51:
                return "等叫";
            case 54:
                return "催菜";
            case 57:
                return "起菜";
            case 59:
                return "退";
            case 64:
                return "整桌催菜";
            case 67:
                return "整桌起菜";
            case 61:
                return "等叫";
            case 71:
                return "换台";
            default:
                return fe;
            }
        }
    }

    /**
     * 解析一条AT文本，并据此更新菜品或桌台状态
     * @param str AT文本
     * @return 处理结果，0 表示解析或处理失败
     */
    public int parseOrderText(String str)
    {
        Dish dish;
        float qty0=1.0f;
        Float qty1=1.0f;
        str = str.trim();
        // Blank or whitespace-only text skips parsing and returns 0.
        if (!str.trim().isEmpty()) {
            try {
                int rst = 4;
                int p4;
                String str0,str1;
                // Every later step reads fields by line position, so the line order of the text is
                // the format contract.
                String[] sp = str.trim().split("\n");
                String dishID = "0", dishBillID = "", dishSeqID = "", dishKW = "",dishBZ="";
                // 先提取编号、单号、序号、做法和备注，并清空这些行
                for (int i = 0; i < sp.length; i++) {
                    if (sp[i].contains("菜品编号")) {
                        dishID = extractNumber(sp[i]);
                        sp[i]="";
                        continue;
                    }
                    if (sp[i].contains("单号:")) {
                        p4 = sp[i].indexOf("单号:");
                        dishBillID = sp[i].substring(p4 + 3).trim();
                        sp[i]="";
                        continue;
                    }
                    if (sp[i].contains("序号:")) {
                        p4 = sp[i].indexOf("序号:");
                        dishSeqID = sp[i].substring(p4 + 3).trim();
                        sp[i]="";
                        continue;
                    }
                    if (sp[i].contains("做法:")) {
                        p4 = sp[i].indexOf("做法:");
                        if (i == 8 && (sp[i].contains("移到桌台") || sp[i].contains("换到了") || sp[i].contains(
                                "互换"))) {// 做法行里是移台/换台内容时，前面几行依次后移
                            sp[7] = sp[6];
                            sp[6] = sp[5];
                            sp[5] = sp[i].substring(p4 + 3).trim();
                        } else {
                            dishKW = sp[i].substring(p4 + 3).trim();
                            sp[i]="";
                        }
                        continue;
                    }
                    if (sp[i].contains("备注:")) {
                        p4 = sp[i].indexOf("备注:");
                        dishBZ = sp[i].substring(p4 + 3).trim();
                        sp[i]="";
                        continue;
                    }
                }
                
                dish = new Dish();
                try{
                    // If the number cannot be parsed, the dish keeps its default id.
                    dish.setId(KdsCenter.parseLongOrZero(dishID));
                }catch (Exception ex) {
                    // 编号无法解析时保留默认值
                }
                if(sp.length>=8&&sp[3].contains("换台")) {
                    p4=sp[6].indexOf(']')+1;
                    String str2=sp[6].substring(p4);
                    String sou=sp[6].substring(sp[6].indexOf('[')+1,sp[6].indexOf(']'));
                    String de=str2.substring(str2.indexOf('[')+1,str2.indexOf(']'));
                    // 互换时交换两个桌台，否则从原桌台换到目标桌台
                    if(sp[6].contains("互换") ? swapDesk(sou, de) : moveDeskDishes(sou, de)) {
                        rebuildDoneView();
                        dish.setDesk(de);dish.setDeskid(sou);dish.setFs(71);
                    }else rst=0;
                }
                else if(sp.length>=9&&sp[3].contains("退")) {//退菜
                    String dishn=sp[5].trim();
                    String desk=sp[2].substring(sp[2].indexOf('[')+1,sp[2].indexOf(']'));
                    str0="";str1="";
                    if(sp[6].contains("数量:")) {//有数量
                        String cac=extractNumber(sp[6]);
                        // Refund quantities are negative. For "数量:2份" this gives qty0 = -2.0 and
                        // unit "份". Without a quantity line, qty0 stays 1.0 and the unit and
                        // remark stay empty.
                        qty0=0.0f-Float.valueOf(cac);
                        int p5=sp[6].indexOf(cac)+cac.length();
                        str0=sp[6].substring(p5);
                        str1=sp[8].trim().substring(3);
                    }
                    if(refund(dishID, desk, dishn, qty0,str0, str1, 0)) {
                        rebuildDoneView();
                        dish.setName(dishn);dish.setDesk(desk);dish.setQty(qty0);dish.setUnit(str0);dish.setBz(str1);dish.setFs(59);
                    }else rst=0;
                }
                else if (sp.length >= 8 && sp[1].contains("CNo:")) {
                    dish.setCate(sp[0].trim());
                    String deskn=sp[3].substring(sp[3].indexOf('[') + 1, sp[3].indexOf(']')).trim();
                    if (deskn.isEmpty())
                        dish.setDesk(sp[3].trim());
                    else
                        dish.setDesk(deskn);
                    dish.setDeskid(sp[3].substring(0,sp[3].indexOf('[')).trim());
                    // A dish is marked as takeout only by those names appearing in the desk name.
                    if (dish.getDesk().contains("美团")|| dish.getDesk().contains("饿了么")) {
                        dish.setIsTakout(1);
                    }else 	dish.setIsTakout(0);
                    dish.setName(sp[5].trim());
                    dish.setFsStr(sp[2].trim());
                    if (sp[6].contains("数量:")) {
                        String cnt = extractNumber(sp[6]);
                        dish.setQty(KdsCenter.parseFloatOrZero(cnt));
                        dish.setOrg_qty(KdsCenter.parseFloatOrZero(cnt));
                        p4 = sp[6].indexOf(cnt)+cnt.length();
                        dish.setUnit(sp[6].substring(p4).trim());
                    }
                    else {
                        dish.setQty(qty1);
                        dish.setOrg_qty(qty1);
                        dish.setUnit(sp[6]);
                    }
                    if (sp[7].contains("人数:")) {
                        dish.setPerson(extractNumber(sp[7]));
                        if(sp.length>8&&!sp[8].trim().equals("")){
                            dish.setBz(sp[8].trim());
                        }
                    }
                    if (sp.length > 9 && sp[9].contains("价格:")) {
                        dish.setAmt(extractNumber(sp[9]));
                    }
                    dish.setKw(dishKW);
                    dish.setTimeout(findFilterValue(dish.getDesk(), dish.getName()));
                    dish.setId(KdsCenter.parseLongOrZero(dishID));
                    dish.setBillid(dishBillID);
                    dish.addBz(dishBZ);
                    dish.addBz(dishSeqID);
                    deskn = sp[1].trim();
                    // A '-' at index 2 means a two-digit year, so 17 characters ("yy-MM-dd
                    // HH:mm:ss") get "20" prepended to match the 19-character four-digit form.
                    if(deskn.indexOf('-')==2)
                        dish.setTime("20" + deskn.substring(0, 17));
                    else
                        dish.setTime(deskn.substring(0, 19));
                    if(sp[4].indexOf(':')>=0)
                        dish.setWaiter(sp[4].substring(sp[4].indexOf(':') + 1).trim());
                    else
                        dish.setWaiter(sp[4].trim());
                    if (sp[2].contains("起菜")){
                        dish.setFs(57);rst=applyStatusToDish(dish, "起", false);
                    }
                    else if (sp[2].contains("慢上")) {
                        dish.setFs(58);
                        if(updateDishFs(dish, "慢")) {
                            rebuildDoneView();
                        }
                        else rst=0;
                    }
                    else if (sp[2].contains("缓上")) {
                        dish.setFs(51);
                        if(updateDishFs(dish, "叫")){
                            rebuildDoneView();
                        }
                        else rst=0;
                    }
                    else if (sp[2].contains("移单")) {
                        p4=sp[5].indexOf("从桌台");int p5 = sp[5].indexOf("移到桌台");
                        if(p4>0&&p5>0) {
                            dish.setName(sp[5].substring(0,p4).trim());
                            str1=sp[5].substring(p4+3,p5).trim();
                            str0=sp[5].substring(p5+4).trim();
                            dish.setDesk(str0);
                            if(moveDish(dish, str1)) {
                                rebuildDoneView();
                                dish.setDesk(str0);dish.setDeskid(str1);dish.setFs(70);
                            }else rst=0;
                        }else rst=0;
                    }
                    else if (sp[2].contains("换台")) {
                        p4=sp[5].indexOf(']')+1;
                        str0=sp[5].substring(p4);
                        String sou=sp[5].substring(sp[5].indexOf('[')+1,sp[5].indexOf(']'));
                        String de=str0.substring(str0.indexOf('[')+1,str0.indexOf(']'));
                        // 互换时交换两个桌台，否则从原桌台换到目标桌台
                        if(sp[5].contains("互换") ? swapDesk(sou, de) : moveDeskDishes(sou, de)) {
                            rebuildDoneView();
                            dish.setDesk(de);dish.setDeskid(sou);dish.setFs(71);
                        }else rst=0;
                    }
                    else if (sp[2].contains("整桌起")) {
                        p4=sp[5].indexOf('[');int p5 = sp[5].indexOf(']');
                        deskn = sp[5].substring(p4 + 1, p5);
                        if(!deskn.isEmpty()) {
                            changeFsStr(deskn, "叫", "起");
                            changeFsStr(deskn, "即", "起");
                            rebuildDoneView();
                            dish.setDesk(deskn);dish.setFs(67);
                        }else  rst=0;
                        // The name is cleared so the output is a desk-level notice. The empty-name
                        // check below only logs when fs is below 7, so it is not triggered here.
                        dish.setName("");
                    }
                    else if (sp[2].contains("整桌催")) {
                        p4=sp[5].indexOf('[');int p5 = sp[5].indexOf(']');
                        deskn = sp[5].substring(p4 + 1, p5);
                        if(!deskn.isEmpty()) { 
                            changeFsStr(deskn, "叫", "急");
                            changeFsStr(deskn, "起", "急");
                            changeFsStr(deskn, "即", "急");
                            rebuildDoneView();
                            dish.setDesk(deskn);dish.setFs(64);
                        }else  rst=0;
                        dish.setName("");
                    }
                    else if (sp[2].contains("催")) {
                        dish.setFs(54);
                        rst=applyStatusToDish(dish, "急", false);
                    }
                    else if (sp[2].contains("菜已上齐")){
                        p4=sp[5].indexOf('[');int p5 = sp[5].indexOf(']');
                        deskn = sp[5].substring(p4 + 1, p5);
                        if(!deskn.isEmpty()) { 
                            markDeskState(deskn, Dish.Status.DONE);//整桌标记为完成
                            rebuildDoneView();
                            dish.setDesk(deskn);dish.setFs(62);
                        }else rst=0;

                    }else if(sp[2].contains("起热菜") ||sp[2].contains("起主食") ) {
                        p4=sp[5].indexOf('[');int p5 = sp[5].indexOf(']');
                        deskn = sp[5].substring(p4 + 1, p5);
                        if(!deskn.isEmpty()) { 
                            dish.setDesk(deskn);dish.setFs(67);dish.setName(sp[2].trim());
                        }else  rst=0;
                    }else if(sp[2].contains("起凉菜") ||sp[2].contains("起冷菜") ){
                        deskn = sp[5].substring(sp[5].indexOf('[') + 1, sp[5].indexOf(']'));
                        if (!deskn.isEmpty()) {
                            dish.setDesk(deskn); dish.setFs(55); dish.setName(sp[2].trim());
                        }else rst=0;
                    }else if(sp[2].contains("起凉备热")){
                        deskn = sp[5].substring(sp[5].indexOf('[') + 1, sp[5].indexOf(']'));
                        if (!deskn.isEmpty()) {
                            dish.setDesk(deskn); dish.setFs(55); dish.setName(sp[2].trim());
                        }else rst=0;
                    }else if(sp[2].contains("缓慢出菜")){
                        deskn = sp[5].substring(sp[5].indexOf('[') + 1, sp[5].indexOf(']'));
                        if (!deskn.isEmpty()) {
                            dish.setDesk(deskn); dish.setFs(55); dish.setName(sp[2].trim());
                        }else rst=0;
                    }else if(sp[2].contains("整桌叫") || sp[2].contains("暂停")) {
                        p4=sp[5].indexOf('[');int p5 = sp[5].indexOf(']');
                        deskn = sp[5].substring(p4 + 1, p5);
                        if(!deskn.isEmpty()) {
                            changeFsStr(deskn, "即", "叫");
                            changeFsStr(deskn, "起", "叫");
                            changeFsStr(deskn, "急", "叫");
                            rebuildDoneView();
                            dish.setDesk(deskn);dish.setFs(61);
                        }else {
                            rst=0;
                        }
                    }
                    else if(sp[2].contains("退")){
                        qty1=0-dish.getQty();
                        str0=dish.getUnit();
                        dish.setFs(59);
                        if(refund(dishID, dish.getDesk(), dish.getName(), qty1, str0, dish.getBz(), 0)) {
                            dish.setQty(qty1);
                            rebuildDoneView();
                        }else if(isPrintEnabled()&&findDoneDish(dish.getDesk(), dish.getName(), qty1,str0)!=null) {
                            Dish dd=new Dish(dish);//退菜菜品单独输出
                            dd.setQty(qty1);
                            outputQueue.offer(dd);
                            dish.setFs(9);dish.setState(Dish.Status.RIGHT);
                            dish.setName(dish.getName()+'-'+dish.getBz());
                            dish.setBz("");
                            mergeUnionDish(dish);
                            activeDishes2.add(dish);rst=2;
                        }else {
                            dish.setQty(qty1);rst=8;
                        }
                    }else if(sp[2].trim().equals("即")||sp[2].trim().equals("叫")||sp[2].trim().equals("加")||sp[2].trim().equals("急")) {
                        rst=addDish2(dish, null);
                    }else {
                        deskn = sp[5].substring(sp[5].indexOf('[') + 1, sp[5].indexOf(']'));
                        if (!deskn.isEmpty()) {
                            dish.setDesk(deskn); dish.setFs(55); dish.setName(sp[2].trim());
                        }else rst=0;
                    }

                } else if (sp.length >= 9 && sp[3].contains("整桌起")) {
                    String deskn = sp[6].substring(sp[6].indexOf('[') + 1, sp[6].indexOf(']'));
                    if(!deskn.isEmpty()) {
                        changeFsStr(deskn, "叫", "起");
                        changeFsStr(deskn, "即", "起");
                        rebuildDoneView();
                        dish.setDesk(deskn);dish.setFs(67);
                    }else  rst=0;
                } else if (sp.length >= 9 && sp[3].contains("整桌叫")) {
                    String deskn = sp[6].substring(sp[6].indexOf('[') + 1, sp[6].indexOf(']'));
                    if(!deskn.isEmpty()) {
                        changeFsStr(deskn, "即", "叫");
                        rebuildDoneView();
                        dish.setDesk(deskn);dish.setFs(61);
                    }else  rst=0;
                } else if (sp[3].contains("菜已上齐")) {
                    String deskn = sp[6].substring(sp[6].indexOf('[') + 1, sp[6].indexOf(']'));
                    if(!deskn.isEmpty()) {
                        markDeskState(deskn, Dish.Status.DONE);//整桌标记为完成
                        rebuildDoneView();
                        dish.setDesk(deskn);dish.setFs(62);
                    }else rst=0;

                } else if (sp.length >= 9 && sp[4].contains("[")) {
                    str0 = sp[6].trim();//名称
                    String deskn = sp[4].substring(sp[4].indexOf('[') + 1, sp[4].indexOf(']'));//台
                    dish.setDesk(deskn);dish.setName(str0);
                    if (sp[3].contains("催")){
                        dish.setFs(54);
                    }
                    else if (sp[3].contains("起")){
                        dish.setFs(57);
                    }
                    else if (sp[3].contains("慢上")){
                        dish.setFs(58);
                    }
                    else if (sp[3].contains("缓上")) {
                        dish.setFs(51);
                    }
                    // 先按编号查找，找不到再按桌台和菜名查找
                    Dish dishtemp=findById(KdsCenter.parseIntOrZero(dishID));
                    if(dishtemp==null) dishtemp=findActiveDish(deskn, str0);
                    if (dishtemp!=null&&sp[3].contains("催")) {
                        updateFsStr(dishtemp, "急");
                        rebuildDoneView();
                    }
                    else if (dishtemp!=null&&sp[3].contains("起")) {
                        updateFsStr(dishtemp, "起");
                        dishtemp.setDuration(0);
                        rebuildDoneView();
                    }
                    else if (dishtemp!=null&&sp[3].contains("慢上")) {
                        updateFsStr(dishtemp, "慢");
                        rebuildDoneView();
                    }
                    else if (dishtemp!=null&&sp[3].contains("缓上")) {
                        updateFsStr(dishtemp, "叫");
                        rebuildDoneView();
                    }else  rst=0;
                    
                } else  rst=0;
                // Any success sets the change flag, but only records with fs ≥ 51 are queued for
                // output. Codes: 4 default, 2 separate refund print, 8 unmatched refund, 0
                // failure.
                if(rst>0) {
                    if(dish.getFs()>=51)
                        outputQueue.offer(dish);
                    changed=true;
                    // An empty name on a low-fs record is logged, yet the result is still returned
                    // as success.
                    if(dish.getName().trim().isEmpty()&&dish.getFs()<7) {
                        errorLog.append("无效菜品AT："+dish.getDishString());
                    }
                    return rst;
                }else {
                    errorLog.append("解析AT失败："+dish.getDishString());
                    return 0;
                }
            } catch (Exception e2) {
                errorLog.append("解析AT错误："+e2.getLocalizedMessage());
            }
        }

        return 0;
    }
    public void setSequence(int s) {sequence=s;}

    /**
     * Finds the dish by id first, then by source desk and name. It gives it the desk of dishtemp
     * and appends " source-移单" to its remark. Returns false when nothing matches.
     */
    public  boolean moveDish(Dish dishtemp,String sou) {
        Dish dd;
        dd=findById(dishtemp.getId());
        if(dd==null) dd=findActiveDish(sou, dishtemp.getName());
        if(dd!=null) {
            dd.setDesk(dishtemp.getDesk());
            dd.addBz(" "+sou+"-移单");
            return true;
        }else {
            return false;
        }
    }

    /**
     * Parses one printed ticket and dispatches on its first kept line. Returns 0 for a blank
     * ticket, an unknown header, a failed step or any exception. The single-dish refund branches
     * return early, so they skip the queueing and logging at the end.
     */
    public int parseTicket2(String ticket) {
        String[] bzLines = new String[100];
        String[] lines;
        ticket = ticket.trim();
        if (!ticket.trim().equals("")) {
            try {

                lines = ticket.trim().split("\n");
                ticket = "";
                boolean foundTicket = false;
                int cnt = 0;
                for (int i = 0; i < lines.length; i++) {
                    // Lines shorter than 2 characters are dropped only until a line containing "单"
                    // is seen. After that, every non-blank line is kept. At most 100 lines are
                    // kept.
                    if (lines[i].length() >= 2 || foundTicket) {
                        if (!lines[i].trim().equals("")) {
                            ticket += lines[i].trim() + "\n";
                            if (lines[i].contains("单"))
                                foundTicket = true;
                            bzLines[cnt] = lines[i].trim();
                            cnt++;
                            if (cnt > 99)
                                break;
                        }
                    }
                }

                Dish d = new Dish();
                List<Dish> dishlist = new ArrayList<Dish>();

                // If no line was kept, this is null. The resulting exception is caught below, and
                // the method returns 0.
                String hdr = bzLines[0].trim();
                int resultCode = 4;

                if (hdr.contains("退菜通知")) {
                    d.setDesk(bzLines[1].trim());
                    String dishName = bzLines[3].trim();
                    int qtstart = dishName.indexOf("通知：【");
                    int qtend = dishName.indexOf("】退菜");

                    if (dishName.contains("整桌退菜")) {
                        if (!d.getDesk().equals("")) {
                            if (refundDishes(d.getDesk(), d.getBillid(),
                                    d.getBz())) {
                                rebuildDoneView();
                                d.setName("整桌退单");
                            } else
                                resultCode = 0;
                            d.setFs(69);
                        } else
                            resultCode = 0;
                    } else if (qtstart >= 0 && qtend > qtstart) {
                        d.setName(dishName.substring(qtstart + 4, qtend)
                                .trim());
                        String qty = extractNumber(dishName.substring(qtend));
                        d.setQty(KdsCenter.parseFloatOrZero(qty));
                        // 计算单位起始. 得到数量起始，然后偏移数量长度
                        d.setUnit(dishName.substring(
                                dishName.indexOf(qty) + qty.length()).trim());
                        // This bracket format passes false. The "(退)" format below passes true.
                        return refundDish(d, null, false);
                    } else {
                        qtstart = dishName.indexOf("通知：(退)");
                        qtend = dishName.indexOf("-");
                        int timestart = dishName.lastIndexOf(" ");

                        if (qtstart >= 0 && qtend > qtstart && timestart > qtend) {
                            // Skips the 6-character marker "通知：(退)". The name runs up to the first
                            // "-", and the text after the last space becomes the remark.
                            String nameText = dishName.substring(qtstart + 6, qtend)
                                    .trim();
                            // A comma after the first character splits off a flavour. For example,
                            // "鱼,微辣" gives the name "鱼" and the flavour "(微辣)".
                            int bznamep = nameText.lastIndexOf(",");
                            if (bznamep > 0) {
                                d.setName(nameText.substring(0, bznamep));
                                d.setKw("(" + nameText.substring(bznamep + 1)
                                        + ")");
                            } else {
                                d.setName(nameText);
                            }
                            String qty = extractNumber(dishName.substring(
                                    qtend, timestart));

                            d.setQty(KdsCenter.parseFloatOrZero(qty));
                            // 计算单位起始. 得到数量起始，然后偏移数量长度
                            d.setUnit(dishName.substring(dishName.indexOf(qty) + qty.length(), timestart).trim());
                            d.setBz(dishName.substring(timestart).trim());
                            return refundDish(d, null, true);
                        } else
                            resultCode = 0;
                    }
                } else if (hdr.contains("换台通知单")) {
                    // The source desk is taken from the first 【】 on this line, and the target desk
                    // from the next 【】 after it. A missing bracket throws, which returns 0.
                    int p1 = bzLines[2].indexOf("】") + 1;
                    String txt = bzLines[2].substring(p1);
                    String desk = bzLines[2].substring(
                            bzLines[2].indexOf("【") + 1,
                            bzLines[2].indexOf("】"));

                    String toDesk = txt.substring(txt.indexOf("【") + 1,
                            txt.indexOf("】"));
                    if (!desk.equals("") && !toDesk.equals("")) {
                        d.setDesk(toDesk);
                        d.setDeskid(desk);
                        resultCode = transferTable(d);
                    } else
                        resultCode = 0;
                } else if (hdr.contains("*移菜通知单")) {
                    String deskCode = "";
                    String toDeskCode = "";
                    Dish it = d;

                    // At this point cnt is still the number of kept lines, so "i > cnt" cannot
                    // hold until the separator line resets cnt. Only lines after the separator are
                    // read as dishes.
                    for (int i = 1; i < 100; i++) {
                        String s = bzLines[i];
                        if (s == null)
                            break;
                        if (s.contains("[CUT]"))
                            break;

                        s = bzLines[i].trim();
                        if (it.getName().equals("") && s.contains("--------------------")) {
                            // 分隔线之后为菜品行
                            cnt = i;
                        } else if (i > cnt) {
                            int i2 = i;

                            // 数量不在同一行时，与下一行合并
                            if (!s.contains(" ") && i2 + 1 < 100) {
                                s += " " + bzLines[i2 + 1];
                                i2 ++;
                            }

                            // 提取菜品信息
                            int p = s.lastIndexOf(' ');
                            if (p > 0) {
                                String qty = extractNumber(s.substring(p));

                                it.setQty(KdsCenter.parseFloatOrZero(qty));
                                // 计算单位起始. 得到数量起始，然后偏移数量长度
                                it.setUnit(s
                                        .substring(s.indexOf(qty) + qty.length())
                                        .trim());
                                it.setName(s.substring(0, p).trim());

                            }

                            // A line becomes a dish only with a name and a positive quantity.
                            // Otherwise the same object is reused for the next line.
                            if (!it.getName().equals("") && it.getQty() > 0) {
                                dishlist.add(it);
                                it = new Dish(d);
                            }
                            i = i2;

                        } else if (s.contains("原始桌台:")) {
                            // Skips the 5-character label. If nothing follows the label, the value
                            // is read from the next line.
                            deskCode = s.substring(s.indexOf("原始桌台:") + 5).trim();
                            if (deskCode.equals("")) {
                                deskCode = bzLines[i + 1].trim();
                            }
                        } else if (s.contains("操作人:"))
                            d.setWaiter(s.substring(s.indexOf("操作人:") + 4).trim());
                        else if (s.contains("目标桌台:")) {
                            toDeskCode = s.substring(s.indexOf("目标桌台:") + 5).trim();
                            if (toDeskCode.equals("")) {
                                toDeskCode = bzLines[i + 1].trim();
                            }
                        }
                    }
                    if (!deskCode.equals("") && !toDeskCode.equals("")) {
                        d.setDeskid(deskCode);
                        d.setDesk(toDeskCode);
                        resultCode = transferDishes(d, dishlist);
                    } else {
                        resultCode = 0;
                    }
                } else if (hdr.contains("已结账通知单")) {
                    d.setDesk(bzLines[1].trim());
                    if (!d.getDesk().equals("")) {
                        markDeskState(d.getDesk(), Dish.Status.DONE);
                        rebuildDoneView();
                        d.setFs(62);
                        resultCode = 4;
                    } else
                        resultCode = 0;
                } else if (hdr.contains("起菜通知单")) {
                    d.setDesk(bzLines[1].trim());
                    if (bzLines[3].contains("整桌起菜")) {
                        String dhd = bzLines[1].trim();
                        if (!dhd.equals("")) {
                            d.setDesk(dhd);
                            d.setFs(67);
                            resultCode = updateFsStatus(d, "叫", "起");
                        } else
                            resultCode = 0;

                    } else {
                        int qtstart = bzLines[3].indexOf("】");
                        d.setName(bzLines[3].substring(bzLines[3]
                                .indexOf("通知：【") + 4, qtstart));
                        d.setFs(57);
                        resultCode = markDishStatus(d, "起", false);
                    }
                } else if(hdr.contains("催菜通知单")) {
                    d.setDesk(bzLines[1].trim());
                    if (!bzLines[3].contains("整桌催菜")) {
                        int qtstart = bzLines[3].indexOf("】");
                        d.setName(bzLines[3].substring(bzLines[3].indexOf("【") + 1, qtstart));
                        String bz = bzLines[3].substring(qtstart + 1).replace("】", "").replace("【", "").trim();
                        
                        String qty = extractNumber(bz);
                        d.setQty(KdsCenter.parseFloatOrZero(qty));
                        // 计算单位起始. 得到数量起始，然后偏移数量长度
                        d.setUnit(bz.substring(bz.indexOf(qty) + qty.length()).trim());
                        d.setFs(54);
                        resultCode = applyStatusToDish(d, "急", false);
                    } else {
                        String desk = bzLines[1].trim();
                        if (!desk.equals("")) {
                            d.setDesk(desk);
                            d.setFs(64);
                            // Every status is raised to "急". Only the last call's result decides
                            // the return code.
                            updateFsStatus(d, "叫", "急");
                            updateFsStatus(d, "起", "急");
                            resultCode = updateFsStatus(d, "即", "急");
                        } else
                            resultCode = 0;
                    }
                } else if (hdr.contains("制作单") || hdr.contains("加单")) {
                    String date = new SimpleDateFormat("yyyy-MM-dd")
                    .format(new Date()); // 日期
                    Dish it = d;
                    // The first two kept lines are not part of the dish data.
                    for (int i = 2; i < 100; i++) {
                        String s = bzLines[i];
                        if (s == null)
                            break;
                        if (s.contains("[CUT]"))
                            break;

                        s = s.trim();
                        if (s.isEmpty())
                            continue;
                        if (it.getName().isEmpty() && bzLines[i].contains("--------------------"))
                            continue;
                        
                        // A repeated "制作单" header closes the current dish and starts a new one.
                        if (bzLines[i].startsWith("制作单") && !it.getName().equals("")) {
                            dishlist.add(it);
                            it = new Dish();
                            continue;
                        }

                        // The amount is cut off first, so the remaining text can still match the
                        // other labels.
                        int p = s.indexOf("金额:");
                        if (p >= 0) {
                            it.setAmt(s.substring(p + 3).trim());
                            s = s.substring(0, p);
                        }

                        p = s.indexOf("单号:");
                        if (p >= 0) {
                            it.setBillid(s.substring(p + 3).trim());
                        } else if (s.contains(date))
                            d.setTime(s);
                        else if (s.contains("送单人：")) {
                            it.setWaiter(s.substring(
                                    s.indexOf("送单人：") + 4).trim());
                            int pt = s.indexOf("送单人：");
                            // The first 19 characters are taken as a yyyy-MM-dd HH:mm:ss
                            // timestamp.
                            if (pt >= 18 && s.startsWith("20")) {
                                it.setTime(s.substring(0, 19));
                            }
                        } else if (s.contains("点菜员：")) {
                            it.setWaiter(s.substring(
                                    s.indexOf("点菜员：") + 4).trim());
                        } else if (s.contains("单号:")) {
                            it.setBillid(s.substring(
                                    s.indexOf("单号:") + 3)
                                    .trim());
                        } else if (s.contains("页码:")) {
                            // The name collected so far holds "name quantity-unit". It is split at
                            // the first space.
                            int tn = it.getName().indexOf(" ");
                            if (tn > 0) {
                                s = it.getName().substring(tn);
                                String qty = extractNumber(s);
                                it.setQty(KdsCenter.parseFloatOrZero(qty));
                                // 计算单位起始. 得到数量起始，然后偏移数量长度
                                it.setUnit(s.substring(s.indexOf(qty) + qty.length()).trim());
                                
                                it.setName(it.getName().substring(0, tn).trim());
                            }
                        } else if (s.contains("人)")) {
                            // 格式为桌台(人数人)
                            int pa = s.indexOf('(');
                            if (pa > 0) {
                                it.setDesk(s.substring(0, pa).trim());
                                it.setPerson(s.substring(pa + 1,s.indexOf("人)")));
                            }
                        } else if (it.getTime().isEmpty() && s.contains(":")
                                && s.contains("-")) {
                            // A line shorter than 19 characters throws here, and the whole ticket
                            // returns 0.
                            String tim = s.substring(0, 19);
                            it.setTime(tim.trim());
                        } else if (it.getDesk().isEmpty()
                                && !it.getWaiter().isEmpty()) {
                            // The first unclaimed line after the waiter is known becomes the desk.
                            it.setDesk(s);
                        } else if (s.contains("数量:")) {
                            String qty = extractNumber(s);
                            it.setQty(KdsCenter.parseFloatOrZero(qty));
                            // 计算单位起始. 得到数量起始，然后偏移数量长度
                            it.setUnit(s.substring(s.indexOf(qty) + qty.length()).trim());
                        } else if (bzLines[i].contains("配菜:")) {
                            int pt = s.indexOf("配菜:");
                            it.setKw(it.getKw() + "\n [配]" + s.substring(pt + 3).trim());
                        } else if (bzLines[i].contains("备注:")) {
                            it.addBz(" " + s.substring(s.indexOf("备注:") + 3).trim());
                        } else {
                            if (bzLines[i].contains("CODE:") && i < 100) {
                                i++;
                                it.setId(KdsCenter.parseLongOrZero(extractDigits(bzLines[i].trim())));
                                continue;
                            }
                            
                            // substring(4) drops the 4-character prefix. Urgent sets fs 4, and the
                            // wait markers set fs 1.
                            if (s.startsWith("(加急)")) {
                                it.setFs(4);
                                s = s.substring(4).trim();
                            } else if (s.startsWith("(等叫)")) {
                                it.setFs(1);
                                s = s.substring(4).trim();
                            } else if (s.contains("加急")) {
                                it.setFs(4);
                                s = s.replace("加急", "").trim();
                            } else if (s.contains("等叫")) {
                                it.setFs(1);
                                s = s.replace("等叫", "").trim();
                            } else if (s.contains("凉起热等")) {
                                it.setFs(1);
                                it.addBz("凉起热等 ");
                                s = s.replace("凉起热等", "").trim();
                            } else if (s.contains("补打不制作")) {
                                it.setFs(1);
                                it.addBz("补打不制作 ");
                                s = s.replace("补打不制作", "").trim();
                            }

                            // Dish text is parsed only once a desk is known and no name is set
                            // yet. Any later text goes to the remark.
                            if (it.getName().isEmpty() && !it.getDesk().isEmpty()) {
                                // 菜品行格式: 名称(口味) 数量单位
                                if (s.length() > 1) {
                                    p = s.lastIndexOf(' ');
                                    if (p > 0) {
                                        String qty = extractNumber(s.substring(p));
                                        it.setQty(KdsCenter.parseFloatOrZero(qty));
                                        // 计算单位起始. 得到数量起始，然后偏移数量长度
                                        it.setUnit(s.substring(s.indexOf(qty)
                                                + qty.length()).trim());
                                        s = s.substring(0, p);
                                    }
                                    p = s.lastIndexOf('(');
                                    // Requiring p > 0 keeps a line that starts with "(" entirely
                                    // in the name.
                                    if (p > 0) {
                                        it.setName(it.getName() + s.substring(0, p).trim());
                                        it.setKw(s.substring(p).trim());
                                    } else {
                                        it.setName(it.getName() + s.trim());
                                    }
                                }
                            } else {
                                it.addBz(s.trim());
                            }

                        }
                    }

                    // Adds the last dish unless a "制作单" line already added it.
                    if (!dishlist.contains(it))
                        dishlist.add(it);

                    resultCode = addDish2(d, dishlist);
                } else
                    resultCode = 0;

                if (resultCode <= 0) {
                    errorLog.append("解析CMM失败：").append(d.getDishString());
                } else {
                    // Only notices with fs 51 or above are queued for output and mark the data as
                    // changed.
                    if (d.getFs() >= 51) {
                        outputQueue.offer(d);
                        changed = true;
                    }
                    // Whole-table notices (fs 61 and up) carry no dish name, so they are exempt
                    // from this check.
                    if (d.getFs() < 61 && d.getName().trim().isEmpty()) {
                         errorLog.append("无效菜品CMM：").append(d.getDishString());
                    } else {
                        if (d.getName().contains("-----------")) {
                             errorLog.append("总单忽略!").append( d.getDishString());
                        }
                    }
                }
                return resultCode;
            } catch (Exception e) {
                errorLog.append("解析CMM错误：").append(e.getLocalizedMessage());
                return 0;
            }
        } else
            return 0;
    }

    public void setPollInterval(int seconds) {
        timeoutMinutes = seconds;
    }
    /**
     * Moves every active dish from srcDesk to destDesk, tags its remark and resets isPost to 0.
     * Returns false when no dish was on srcDesk.
     */
    public boolean mergeDesk(final String srcDesk, final String destDesk) {
        boolean found = false;
        for (Dish e : activeDishes2) {
            if (e.getDesk().equals(srcDesk)) {
                e.setDesk(destDesk);
                e.addBz("  " + srcDesk + "-并台");
                e.setIsPost(0);
                found = true;
            }
        }

        return found;
    }

    /**
     * Parses the text of a printed order and applies it to the dish lists.
     */
    public int parseOrderText2(String orderText) {
        // 将字符串按换行符分割成数组
        String[] lines = new String[64];
        // Blank text returns 0 without touching the lists or errorLog. Each kept line is trimmed,
        // which also strips a trailing carriage return. At most 64 non-blank lines fit in the
        // buffer; the rest are ignored.
        if (!orderText.trim().isEmpty()) {
            try {
                String[] cmd = orderText.trim().split("\n");
                int j = 0;
                for (String s : cmd) {
                    String cmdline = s;
                    if (!cmdline.trim().isEmpty()) {
                        lines[j] = cmdline.trim();
                        j++;
                        if (j > 63) {
                            break;
                        }
                    }
                }

                int count;
                Dish dish = new Dish();
                List<Dish> dishlist = new ArrayList<>();
                String desk1 = "";
                String cmd1 = "";
                String desk = "";
                int iHasXJ = 0;
                boolean bBuDa = false;
                // Without a header line the item scan starts after the last line read
                int start = j;
                // Header scan: each line is tested against the labels in a fixed order, and the
                // first match consumes the line. The numeric offsets skip the label plus one
                // separator, e.g. +3 on a line with a three-character label and colon.
                for (int i = 0; i < 64; i++) {
                    if (lines[i] == null) break;
                    // This label also matches inside the diner-count label when it has a
                    // full-width colon, so that form is handled here. The check below only sees
                    // the diner-count label with another separator, skipping its four characters
                    // plus one.
                    count = lines[i].indexOf("人数：");
                    if (count >= 0) {
                        dish.setPerson(extractNumber(lines[i].substring(count + 3).trim()));
                        continue;
                    } else {
                        // Any header line without the person-count label can set the reprint flag;
                        // it later prefixes every item name with "[补]".
                        if (lines[i].indexOf("补打") >= 0)
                            bBuDa = true;
                        count = lines[i].indexOf("就餐人数");
                        if (count >= 0) {
                            dish.setPerson(extractNumber(lines[i].substring(count + 5).trim()));
                            continue;
                        } else {
                            count = lines[i].indexOf("账单号：");
                            if (count < 0)
                                count = lines[i].indexOf("流水号:");
                            if (count < 0) {
                                count = lines[i].indexOf("订单号:");
                            }
                            if (count >= 0) {
                                dish.setBillid(lines[i].substring(count + 4).trim());
                                continue;
                            } else {
                                count = lines[i].indexOf("下单时间");
                                if (count >= 0) {
                                    String timeStr = lines[i].substring(count + 5).trim().replaceAll("/", "-");
                                    // A full "yyyy-MM-dd HH:mm:ss" stamp is 19 characters. A
                                    // shorter one such as "MM-dd HH:mm:ss" (14) gets the current
                                    // year prepended. Slashes were already turned into dashes so
                                    // both date styles end up the same.
                                    if (timeStr.length() < 18) {
                                        // 缺年份时补上当前年份
                                        dish.setTime(new SimpleDateFormat("yyyy-").format(new Date()) + timeStr);
                                    } else
                                        dish.setTime(timeStr);
                                    continue;
                                } else {
                                    //保留原始信息::不在此执行，留待转单指令时使用。
                                    count = lines[i].indexOf("原　台：");
                                    if (count < 0)
                                        count = lines[i].indexOf("原桌台");
                                    if (count >= 0) {
                                        desk = lines[i].substring(count + 4).trim();
                                        continue;
                                    }
                                    count = lines[i].indexOf("目标台：");
                                    if (count < 0)
                                        count = lines[i].indexOf("新桌台");
                                    if (count >= 0) {
                                        desk1 = lines[i].substring(count + 4).trim();
                                        continue;
                                    }
                                    count = lines[i].indexOf("桌台：");
                                    if (count < 0)
                                        count = lines[i].indexOf("桌台:");
                                    if (count < 0)
                                        count = lines[i].indexOf("桌号:");
                                    if (count < 0)
                                        count = lines[i].indexOf("桌号：");
                                    if (count >= 0) {
                                        dish.setDesk(lines[i].substring(count + 3).trim());

                                        // 有台转单的情况
                                        String desk0 = lines[i].substring(count + 3).trim();
                                        int searchzd = desk0.indexOf("转单");
                                        // A transfer marker inside the table text splits it into
                                        // source (before) and target (after). A marker at position
                                        // 0 is not treated as a split.
                                        if (searchzd > 0) {
                                            desk1 = desk0.substring(searchzd + 2).trim();
                                            desk = desk0.substring(0, searchzd);
                                        } else {
                                            desk = lines[i].substring(count + 3).trim();
                                        }
                                        continue;
                                    } else {
                                        count = lines[i].indexOf("餐厅：");
                                        if (count >= 0) {
                                            dish.setDeskid(lines[i].substring(count + 3).trim());
                                            continue;
                                        } else {
                                            count = lines[i].indexOf("服务员：");
                                            if (count < 0)
                                                count = lines[i].indexOf("服务员:");
                                            if (count < 0)
                                                count = lines[i].indexOf("操作人");
                                            if (count >= 0) {
                                                dish.setWaiter(lines[i].substring(count + 4).trim());
                                                continue;
                                            }
                                            // Takeout prefixes are dropped by length (4, 5, 6+1,
                                            // 7+1 characters), the platform name is put in front
                                            // of the desk text, and the dish is flagged as
                                            // takeout.
                                            if (lines[i].startsWith("[美团]")) {
                                                dish.setDesk("美团" + lines[i].substring(4).trim());
                                                dish.setIsTakout(1);
                                                continue;
                                            }
                                            if (lines[i].startsWith("[饿了么]")) {
                                                dish.setDesk("饿了么" + lines[i].substring(5).trim());
                                                dish.setIsTakout(1);
                                                continue;
                                            }
                                            if (lines[i].startsWith("饿了么流水号")) {
                                                dish.setDesk("饿了么#" + lines[i].substring(7).trim());
                                                dish.setIsTakout(1);
                                                continue;
                                            }
                                            if (lines[i].startsWith("美团外卖流水号")) {
                                                dish.setDesk("美团#" + lines[i].substring(8).trim());
                                                dish.setIsTakout(1);
                                                continue;
                                            }
                                            // Command detection: later tests overwrite earlier
                                            // ones, and a later matching line overwrites an
                                            // earlier one. Any line containing the refund word
                                            // becomes the refund command, including the
                                            // refund-slip title itself.
                                            if (lines[i].contains("分单") || lines[i].contains("转菜单") || lines[i].contains("换台单") || lines[i].contains("通知单") || lines[i].contains("退菜单")) {
                                                cmd1 = lines[i];
                                            }
                                            if (lines[i].contains("点菜单") || lines[i].contains("落单")) {
                                                cmd1 = "分单";
                                            }
                                            if (lines[i].contains("退菜")) {
                                                cmd1 = "退菜单";
                                            }
                                            if (lines[i].contains("桌台转单"))
                                            {
                                                cmd1 = "换台单";
                                            }
                                            if (lines[i].startsWith("备注：") || lines[i].startsWith("备注:")) {
                                                dish.addBz(lines[i].substring(3).trim());
                                            } else if (lines[i].contains("小计")) {
                                                iHasXJ = 1;
                                            }
                                            // The column header ends the header scan; items start
                                            // on the next line.
                                            if (lines[i].startsWith("品名") || lines[i].startsWith("商品名称")) {
                                                start = i + 1;
                                                break; // 开始是下一个点菜的开始标记，由此跳出第一循环：下一步
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                int result;
                // Only these command kinds parse items. Anything else yields 0 and is logged as a
                // parse failure.
                if (cmd1.contains("通知单") || cmd1.contains("换台单") || cmd1.contains("转菜单")
                        || cmd1.contains("分单") || cmd1.contains("退菜单") || cmd1.contains("等叫单")) {
                    String name = "";
                    String bz = "";
                    String kw = "";
                    String unit = "";
                    String dishamt = "";
                    String qty = "";
                    String sql;
                    int cc;

                    // 菜品区结束的行号
                    int a = 64;

                    for (int i = start; i < 64; i++)
                    {
                        if (lines[i] == null) {
                            break;
                        }

                        if (lines[i].startsWith("服务员")) {
                            dish.setWaiter(lines[i].substring(4).trim());
                            continue;
                        }

                        if (!lines[i].startsWith("打印时间") || name.isEmpty()) {
                            cc = lines[i].indexOf("------------"); // 重要：在菜单开始后是"品名	数量"，后面若有分隔符，就是小结，那么之后是小结的各数值
                            // A separator seen before any item name moves start to it instead of
                            // ending the block, as long as at least three buffer slots remain
                            // after it.
                            if (cc >= 0 && name.isEmpty() && 64 - i >= 3) {
                                start = i;
                                continue;
                            }
                            if (cc < 0 || start <= 0) {
                                if (i >= a || start <= 0 || lines[i].isEmpty()) {
                                    if (i > a) {
                                        int openIdx = lines[i].indexOf("开单:");
                                        if (openIdx >= 0) {
                                            // Reads the 16 characters after the label, e.g.
                                            // "yyyy/MM/dd HH:mm", and appends ":00". A shorter
                                            // line throws, which the catch below turns into a 0
                                            // result for the whole order.
                                            dish.setTime(lines[i].substring(openIdx + 3, openIdx + 19).trim().replaceAll("/", "-")
                                                    + ":00");
                                        }
                                    }
                                    continue;
                                }
                                sql = lines[i].trim();
                                // Item lines are split at the last space: the trailing token is
                                // taken as the amount (once per order) and then as the quantity.
                                j = sql.lastIndexOf(" ");

                                if (sql.startsWith("-")) {
                                    kw = kw + sql.substring(1);
                                } else if (sql.startsWith("备注")) {
                                    bz = bz + sql.substring(3);
                                } else if (sql.startsWith("[退菜原因")) {
                                    bz = bz + sql.substring(6);
                                } else if (sql.startsWith("打印时间") || sql.startsWith("服务员") || sql.startsWith("收银员") || sql.startsWith("打印机")) {
                                    //just ignored
                                } else {

                                    // dishamt stays set after its first success, so only the first
                                    // item line with a trailing number supplies the order amount.
                                    if (j > 0 && iHasXJ != 0 && dishamt.isEmpty()) {
                                        dishamt = extractNumber(sql.substring(j));
                                        if (!dishamt.isEmpty()) {
                                            dish.setAmt(dishamt);
                                            sql = sql.substring(0, j).trim();
                                            j = sql.lastIndexOf(" ");
                                        }
                                    }

                                    if (j > 0 && qty.isEmpty()) {
                                        String str = sql.substring(j);
                                        qty = extractNumber(str);
                                        // A new quantity while an earlier name already has a
                                        // quantity flushes that earlier item into dishlist and
                                        // resets the accumulators. Every item except the last goes
                                        // there; the last stays in dish.
                                        if (!qty.isEmpty() && !name.isEmpty() && dish.getQty() != 0) {
                                            Dish prevDish = new Dish();
                                            prevDish.setUnit(unit.trim());
                                            prevDish.setQty(dish.getQty());
                                            prevDish.setKw(kw);
                                            prevDish.setBz(bz);
                                            String prefixed = parseStatusPrefix(dish, name);
                                            if (bBuDa)
                                                prevDish.setName("[补]" + extractKeyword(dish, prefixed));
                                            else
                                                prevDish.setName(extractKeyword(dish, prefixed));
                                            dishlist.add(prevDish);
                                            dish.setQty(0f);
                                            name = "";
                                            bz = "";
                                            kw = "";
                                            unit = "";
                                        }
                                        // No number in the last token means the name continues on
                                        // the next line.
                                        if (qty.isEmpty()) {
                                            name = name + sql;
                                        } else {
                                            dish.setQty(KdsCenter.parseFloatOrZero(qty));
                                            name = name + sql.substring(0, j).trim();
                                            unit = str.substring(str.indexOf(qty) + qty.length());
                                            if (unit.startsWith("x") || unit.startsWith("#")) { // x或者#都可以作为名字与数量分隔符
                                                unit = unit.substring(1);
                                            }
                                            qty = "";
                                        }
                                    } else if (!name.isEmpty()) {
                                        String numberFromName = extractNumber(sql);
                                        // A bare line that starts with a number supplies the
                                        // quantity and unit for a name that has none yet.
                                        if (!numberFromName.isEmpty() && dish.getQty() == 0) {
                                            if (sql.startsWith(numberFromName)) {
                                                dish.setQty(KdsCenter.parseFloatOrZero(numberFromName));
                                                unit = sql.substring(sql.indexOf(numberFromName) + numberFromName.length());
                                                if (unit.startsWith("x") || unit.startsWith("#")) { // x或者#都可以作为名字与数量分隔符
                                                    unit = unit.substring(1);
                                                }
                                            }
                                        } else {
                                            name = name + sql;
                                        }
                                        qty = "";
                                    } else {
                                        name = name + sql;
                                    }
                                }
                                continue;
                            }
                            if (name.isEmpty()) {
                                continue;
                            }
                        }
                        a = i;
                    }

                    // 名称末尾的【...】或 [...] 归入口味
                    j = name.lastIndexOf("【");
                    if (j == -1) j = name.lastIndexOf(" [");
                    // Repeatedly moves trailing bracket groups from the name into kw, prepending
                    // them so their order is kept. j >= 2 stops a bracket at the very start from
                    // emptying the name.
                    while (j >= 2) {
                        kw = name.substring(j).trim() + kw;
                        name = name.substring(0, j).trim();
                        j = name.lastIndexOf("[");
                    }
                    j = name.indexOf('.');
                    // Drops a leading index such as "3." when the dot is within the first three
                    // characters. With no dot, j is -1 and substring(0) leaves the name unchanged.
                    if (j < 3) {
                        name = name.substring((j + 1));
                    }
                    String repairPrefix = bBuDa ? "[补]" : "";
                    dish.setName(repairPrefix + parseStatusPrefix(dish, name));
                    dish.setUnit(unit);
                    dish.setKw(kw);
                    dish.addBz(bz);
                    // A single-item order leaves dishlist empty, so that item travels only in
                    // dish.
                    if (!dishlist.isEmpty())
                        dishlist.add(dish);
                    dish.setDesk(dish.getDesk().replace("预订单", ""));

                    dish.setTimeout(findFilterValue(dish.getDesk(), dish.getName()));

                    if (cmd1.contains("催菜")) {
                        dish.setFs(54);
                        result = applyStatusToDish(dish, "急", false);
                    } else if (cmd1.contains("改菜")) {
                        dish.setFs(78);
                        result = updateQty(dish, false);
                    } else if (cmd1.contains("起菜单")) {
                        dish.setFs(57);
                        result = applyStatusToDish(dish, "起", false);
                    } else if (cmd1.contains("起菜通知单")) {
                        dish.setFs(67);
                        result = updateFsStatus(dish, "叫", "起");
                    } else {
                        if (cmd1.contains("退菜")) {
                            // Refunds return directly and bypass the queueing, changed flag and
                            // error logging below.
                            return refundDish(dish, dishlist, true);
                        } else {
                            if (cmd1.contains("取消等叫单")) {
                                dish.setFs(50);
                                result = applyStatusToDish(dish, "即", false);
                            } else {
                                if (cmd1.contains("换台")) {
                                    // A table change needs both source and target. desk carries
                                    // the target and deskid the source; otherwise the result is 0
                                    // and it is logged as a failure.
                                    if (desk.isEmpty() || desk1.isEmpty())
                                        result = 0;
                                    else {
                                        dish.setDesk(desk1);
                                        dish.setDeskid(desk);
                                        result = transferTable(dish);
                                    }
                                } else {
                                    if (cmd1.contains("转菜单")) {
                                        if (desk.isEmpty() || desk1.isEmpty())
                                            result = 0;
                                        else {
                                            dish.setDesk(desk1);
                                            dish.setDeskid(desk);
                                            result = transferDishes(dish, null);
                                        }
                                    } else {
                                        result = addDish2(dish, dishlist);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    result = 0;
                }

                if (result > 0) {
                    // Only dishes whose fs is 51 or above are queued for output. Any positive
                    // result sets changed.
                    if (dish.getFs() >= 51)
                        outputQueue.offer(dish);
                    changed = true;
                    // A blank name is logged but still counts as success.
                    if (dish.getFs() < 61 && dish.getName().trim().isEmpty()) {
                        errorLog.append("无效菜品CW：").append(dish.getDishString());
                    }
                    return result;
                }
                errorLog.append("解析失败CW：").append(dish.getDishString());
                return result;
            } catch (Exception e) {
                errorLog.append("解析CW错误：").append(e.getLocalizedMessage());
                return 0;
            }
        }
        return 0;
    }

    /**
     * Stores the value in overtimeMinutes, which defaults to 45.
     */
    public void setPrintWidth(int minutes) {
        this.overtimeMinutes = minutes;
    }

    /**
     * True when a food with a positive delay has the same unit and its name is a prefix of the
     * dish name, so suffixed variants also match. The dish unit must be non-null.
     */
    public final boolean isDelayedDish(Dish s) {
        for (XjkData.Food x : foodList) {
            if (x.getDelay() > 0 && s.getUnit().equals(x.getUnit())) {
                if (s.getName().startsWith(x.getName()))
                    return true;
            }
        }
        return false;
    }

    /**
     * 解析EWH订单
     * @param orderContent 订单内容
     * @return 处理结果，0表示无效订单
     */
    public int parseEwhOrder(String orderContent) {
        // Holds at most 255 non-blank lines. A longer ticket overruns the array, and the catch at
        // the end logs it and returns 0.
        String[] lines = new String[255];
        if (orderContent.trim().equals("")) {
            return  0;
        }
        String title;
        int fs = 0;
        try{
            String[] tmparr = orderContent.trim().split("\n");
            int index = 0;
            for (int i = 0; i < tmparr.length; i++) {
                if (!tmparr[i].trim().equals("")) {
                    tmparr[i].trim();
                    lines[index] = tmparr[i].trim();
                    index += 1;
                }
            }
            int textstartline = 0;
            Dish aDish = new Dish();
            title = lines[0].trim();
            int nowis = lines[0].indexOf("摊位"); // 摊位
            if (nowis >= 0) {
                aDish.setDesk(lines[0].substring(nowis + 2).trim());
            }
            for (int i = 1; i < index; i++) {
                if (lines[i] == null) {
                    index = i;
                    break;
                }
                if (textstartline == 0
                        && (lines[i].contains("--分类")
                        || lines[i].contains("催菜次数:")
                        || lines[i].contains("催单次数") == true
                        || lines[i].startsWith("("))) {
                    textstartline = i;
                    continue;
                }
                // A desk line reads "id-name" split at the first hyphen, e.g. "A01-大厅" gives
                // deskid A01 and desk 大厅. The i < 254 check keeps i+1 inside the array.
                if (lines[i].indexOf("台号:") >= 0 && i < 254 && lines[i+1].contains("-")) { // 桌位
                    int zhigaodian = lines[i+1].indexOf("-");
                    if (zhigaodian >= 0) {
                        aDish.setDeskid(lines[i+1].substring(0, zhigaodian).trim());
                        aDish.setDesk(lines[i+1].substring(zhigaodian+1).trim());
                    } else {
                        aDish.setDesk(lines[i+1].trim());
                    }
                    // Skips the desk line just consumed.
                    i++;

                }else {
                    // Until a desk is known, header lines are appended to the title, so dispatch
                    // keywords can come from lines after the first.
                    if (aDish.getDesk().isEmpty()) {
                        title = title + lines[i]; // 桌位确定前的行并入标题
                    }

                    if ((nowis = lines[i].indexOf("摊位")) >= 0) {
                        aDish.setDesk(lines[i].substring(nowis + 2).trim());
                    } else if (lines[i].indexOf("单号:") >= 0 && i < 254) {
                        aDish.setBillid(lines[i + 1].trim());
                        i++;
                    } else if (lines[i].indexOf("单号：") >= 0 && i < 254) {
                        aDish.setBillid(lines[i].substring(3).trim());
                        textstartline = i + 1;
                    } else {
                        // The first unclaimed line after the desk is known extends the desk name,
                        // and the item body starts after it.
                        if (textstartline == 0 && !aDish.getDesk().isEmpty()) {
                            aDish.setDesk(aDish.getDesk() + lines[i].trim());
                            textstartline = i + 1;
                        }
                        if ((nowis = lines[i].indexOf("时间：")) >= 0) {
                            aDish.setTime(lines[i].substring(nowis + 3).trim());
                        }
                        if ((nowis = lines[i].indexOf("人数：")) >= 0) {
                            int person = lines[i].indexOf(" ", nowis + 3);
                            if (person > nowis) {
                                aDish.setPerson(extractNumber(lines[i]
                                        .substring(nowis + 3, person).trim()));
                            } else {
                                aDish.setPerson(extractNumber(lines[i].substring(nowis + 3).trim()));
                            }
                        }
                        // This also matches lines already handled just above. When a further 人
                        // follows, the text between them overwrites the person count and the rest
                        // becomes the time. Waiter and CODE are read only from lines without 人数.
                        if ((nowis = lines[i].indexOf("人数")) >= 0) {
                            int person = lines[i].indexOf("人", 2+nowis);
                            if (person > 0) {
                                aDish.setPerson(lines[i].substring(nowis + 2, person).trim());
                                aDish.setTime(lines[i].substring(1 + person).trim());
                            }
                        } else {

                            // Both labels are four characters long, so nowis + 4 skips either one.
                            if ((nowis = lines[i].indexOf("服务员:")) >= 0
                                    || (nowis = lines[i].indexOf("点单员：")) >= 0) {
                                int person = lines[i].indexOf(" ", nowis + 4);
                                if (person > nowis) {
                                    aDish.setWaiter(lines[i].substring(nowis + 4, person).trim());
                                } else {
                                    aDish.setWaiter(lines[i].substring(nowis + 4).trim());
                                }
                            }
                            if ((nowis = lines[i].indexOf("CODE:")) >= 0) {
                                aDish.setId(KdsCenter.parseLongOrZero(lines[i].substring(nowis + 5).trim()));
                            }
                        }
                    }
                }
            }

            // Dispatch goes by keywords in the title and the first match wins, so reordering these
            // branches changes how mixed titles are handled.
            String QX = title;
            if (QX.contains("转桌")) {
                String desklh="";
                String deskto="";
                for (int i=1;i<index;i++)
                {
                    int nowis2;
                    // "X换桌到Y" gives deskid X and desk Y. If either is empty, fs stays 0 and the
                    // ticket is logged as failed.
                    if ((nowis2 = lines[i].indexOf("换桌到")) >= 0) {
                        desklh = lines[i].substring(0, nowis2).trim();
                        deskto = lines[i].substring(nowis2+3).trim();
                        break;
                    }
                }

                if(!desklh.equals("") && !deskto.equals(""))
                {
                    aDish.setDesk(deskto);
                    aDish.setDeskid(desklh);
                    fs = transferTable(aDish);

                }

            }else if (QX.contains("整桌催菜")) {
                // 该桌的叫、起、即菜品都改为急
                changeFsStr(aDish.getDesk(), "叫", "急");
                changeFsStr(aDish.getDesk(), "起", "急");
                changeFsStr(aDish.getDesk(), "即", "急");
                rebuildDoneView();
                aDish.setFs(64);
                fs = 4;
                changed = true;

                return fs;

            } else if (QX.contains("催菜单")) {
                for( int i=textstartline;i<index;i++)
                {
                    if((nowis=lines[i].indexOf("(催)"))>=0){
                      aDish.setName(lines[i].substring(nowis+3).trim());
                      // Quantity and unit come from the line after the marker. The text after the
                      // number becomes the unit.
                      String qtyStr = extractNumber(lines[i+1]);
                      aDish.setQty(KdsCenter.parseFloatOrZero(qtyStr));
                      aDish.setUnit(lines[i+1].substring(lines[i+1].indexOf(qtyStr)+qtyStr.length()).trim());
                      aDish.setFs(54);
                      fs = applyStatusToDish(aDish, "急", false);
                      break;
                    }
                }

            } else if (QX.contains("退菜单")) {
                for( int i=textstartline;i<index;i++)
                {
                    if((nowis=lines[i].indexOf("(退)"))>=0){
                        aDish.setName(lines[i].substring(nowis+3).trim());
                        String qtyStr = extractNumber(lines[i+1]);
                        // A refund is passed on as a negative quantity, e.g. "2份" gives qty -2 and
                        // unit 份. It returns directly without queueing or logging.
                        aDish.setQty(0-KdsCenter.parseFloatOrZero(qtyStr));
                        aDish.setUnit(lines[i+1].substring(lines[i+1].indexOf(qtyStr)+qtyStr.length()).trim());
                        return addDish(aDish,null);
                    }
                }
            }else if (QX.contains("配菜联") || QX.contains("配菜单") || QX.contains("加单") || QX.contains("分单??")) {
                List<Dish> subdishes = new ArrayList<Dish>();
                int startIndex = textstartline;
                int fsym=0;
                String unit = "";
                String note = "";
                Dish subdish = null;
                    String endText = "";
                    String cates = "";
                    float qty = 0;
                // Item parser. A name may span two lines, tracked by fsym. A later number line
                // gives qty and unit, and note lines set the remark. An item is flushed when a
                // category or waiter line arrives with a name and a non-zero qty, or when a third
                // text line starts a new item.
                while (startIndex < index) {
                    boolean isCategory = lines[startIndex].indexOf("--分类:") >= 0;
                    boolean isWaiter = lines[startIndex].indexOf("服务员:") >= 0;
                    String numStr = extractNumber(lines[startIndex]);
                    if(lines[startIndex].trim().isEmpty()){
                        startIndex++;
                        continue ;
                    } if(isCategory || isWaiter||lines[startIndex].contains("点单员")||lines[startIndex].contains("人数")) {
                        if (!endText.isEmpty()&&qty!=0){
                            subdish = new Dish();
                            subdish.setCate(cates);
                            subdish.setName(endText);
                            subdish.setUnit(unit);
                            subdish.setQty(qty);
                            subdish.setKw(note);
                            subdishes.add(subdish);
                            endText="";
                            unit="";
                            note="";
                            qty=0;
                        }if(isWaiter||lines[startIndex].contains("点单员")||lines[startIndex].contains("人数")){
                            //说明已结束
                            break;
                        }
                        // 分类行：记下分类名
                        cates= lines[startIndex].substring(5);
                        startIndex++;
                        continue;
                    }


                    if (lines[startIndex].contains("备注:")) {
                        note = 	lines[startIndex].replace("备注:", "").trim();
                    } else if(lines[startIndex].contains("-做法：")) {
                        note = 	lines[startIndex].replace("-做法：", "").trim();
                        // An empty 做法 label takes the following line as the note and consumes it.
                        if(note.isEmpty()){
                            startIndex++;
                            note =lines[startIndex].trim();
                        }
                    }
                    else if(lines[startIndex].contains("--口味:")) {
                        note = 	lines[startIndex].replace("--口味:", "").trim();
                    }
                    else  if (!endText.equals("")&& unit.equals("") && !numStr.equals("") ) {
                        qty=KdsCenter.parseFloatOrZero(numStr);
                        unit = lines[startIndex].substring(lines[startIndex].indexOf(numStr)+numStr.length()).trim();
                    }else if (endText.isEmpty() ){
                        endText=lines[startIndex];
                        fsym=0;
                        //下一行可能是菜名的后续
                    }else if (fsym==0 ){
                        endText=endText+lines[startIndex];
                        fsym++;
                    }else{
                        subdish = new Dish();
                        subdish.setCate(cates);
                        subdish.setName(endText);
                        subdish.setUnit(unit);
                        subdish.setQty(qty);
                        subdish.setKw(note);
                        subdishes.add(subdish);
                        endText=lines[startIndex];
                        unit="";
                        note="";
                        fsym=0;
                        qty=0;
                    }

                    startIndex++;
                }
                // Only the last flushed item is copied into aDish. The earlier ones reach addDish2
                // only through subdishes.
                if (subdish != null) {
                    aDish.setCate(subdish.getCate());
                    aDish.setName(subdish.getName());
                    aDish.setUnit(subdish.getUnit());
                    aDish.setQty(subdish.getQty());
                    aDish.setOrg_qty(subdish.getQty());
                    aDish.setKw(subdish.getKw());
                    parseRemark(aDish,"");
                }
                if (QX.contains("叫起")) {
                    aDish.setFs(51);
                    fs =applyStatusToDish(aDish, "叫", true);
                }  else if (QX.contains("起菜")) {
                    aDish.setFs(57);
                    fs =applyStatusToDish(aDish, "起", false);
                } else if (QX.contains("分单")) {
                    aDish.setFs(70);
                }else {

                    fs = addDish2(aDish,subdishes);
                }

            } else{
                fs=0;

            }

            // Only dishes with a status code of 51 or more are queued for output. Codes below 61
            // with a blank name are still accepted but logged.
            if (fs > 0) {
                if(aDish.getFs()>=51){
                    outputQueue.offer(aDish);
                }
                changed = true;
                // 日志记录
                if (aDish.getFs() < 61 && aDish.getName().trim().isEmpty()) {
                    errorLog.append("无效菜品EWH："+aDish.getDishString());
                }
            } else {
                errorLog.append("解析EWH失败："+aDish.getDishString());
            }

            return fs;
        }catch (Exception e) {
            errorLog.append("解析EWH错误："+  e.getLocalizedMessage());
            return 0;
        }
    }

    public  void setThreshold(int minutes) {
         timeoutMinutes2 = minutes;
    }

    /**
     * 标记重复菜品
     */
    public final boolean markDuplicate(Dish dish) {
        if (!activeDishes2.isEmpty()) {
            Dish lastActive = activeDishes2.get(activeDishes2.size() - 1);
            // Only the most recent active dish is compared. A repeat separated by another dish is
            // not caught.
            if (lastActive.compare(dish)
                    && lastActive.getDesk().equals(dish.getDesk())
                    && lastActive.getTime().equals(dish.getTime())
                    && lastActive.getBillid().equals(dish.getBillid())
                    && lastActive.getPage().equals(dish.getPage())
                    && lastActive.getSecond() <= 60) {
                // A duplicate goes straight to finishedDishes with DUPLICATE state.
                dish.setState(Dish.Status.DUPLICATE);
                finishedDishes.add(dish);
                return true;
            }
        }
        return false;
    }


    public List<KFilter> getFilters() {
        return filters;
    }

    /**
     * 解析HB订单
     */
    public  int parseHbOrder(String orderContent) {

        if (orderContent.trim().equals("")) {
            return 0;
        }
        int fs = 0;
        try{
            // Blank lines are kept here, so the fixed positions 0–3 count them. Fewer than four
            // lines throws and returns 0.
            String[] lines = orderContent.trim().split("\n");
            Dish aDish = new Dish();
            int nowis = 0;
            // A first line starting with 20 is taken as the time, and the next line as the
            // category.
            if (lines[0].trim().startsWith("20")) {
                aDish.setTime(lines[0].trim());
                aDish.setCate(lines[1].trim());
            }
            nowis = lines[2].indexOf("人");
            if (nowis > 0) {
                aDish.setPerson(lines[2].substring(0, nowis).trim());
            }
            String text = "";
            for (int i = 4; i < lines.length; i++) {
                if ((nowis = lines[i].indexOf("台号:")) >= 0) {
                    aDish.setDesk(lines[i].substring(3 + nowis).trim());
                }else if ((nowis = lines[i].indexOf("原因:")) >= 0) {
                    aDish.addBz(lines[i].substring(3 + nowis).trim());
                }
                else if (!aDish.getBz().contains(lines[i])){
                    if ((nowis = lines[i].indexOf("点菜:")) >= 0) {
                        aDish.setWaiter(lines[i].substring(3 + nowis).trim());
                        break;
                    }
                    String qty = extractNumber(lines[i]);
                    if (lines[i].startsWith(qty) && !qty.equals("")) {
                        aDish.setQty(KdsCenter.parseFloatOrZero(qty));
                        aDish.setOrg_qty(KdsCenter.parseFloatOrZero(qty));
                        aDish.setUnit(lines[i].substring(lines[i].indexOf(qty)+qty.length()).trim());
                    } else {
                        text = text + lines[i].trim();
                    }


                }

            }
            if (lines[3].contains("退")) {
                nowis = text.indexOf(' ');
                if (nowis > 0) {
                    aDish.setName(text.substring(0,nowis).trim());
                    String qty = extractNumber(text.substring(nowis+1));
                    aDish.setQty(KdsCenter.parseFloatOrZero(qty));
                    aDish.setUnit(text.substring(text.indexOf(qty)+qty.length()));
                    return refundDish(aDish, null, false); // 退菜
                }
            } else {
                if(lines[3].contains("叫"))
                    aDish.setFsStr("叫");
                else if(lines[3].contains("制"))
                    aDish.setFsStr("即");
                aDish.setName(text);
                fs = addDish2(aDish, null); // 添加菜品
            }

            if (fs > 0) {
                if(aDish.getFs()>=51){
                    outputQueue.offer(aDish);
                }
                changed = true;
                // 日志记录
                if (aDish.getFs() < 61 && aDish.getName().trim().equals("")) {
                    errorLog.append("无效菜品HB："+aDish.getDishString());
                }
            } else {
                errorLog.append("解析HB失败："+aDish.getDishString());
            }

            return fs;
        }catch (Exception e) {
            errorLog.append("解析HB错误："+  e.getLocalizedMessage());
            return 0;
        }
    }
    public void setSuspended(boolean suspended) {
        this.autoRecall = suspended;
    }
    /**
     * autoPrint is raised for the duration and restored in finally even if clearing throws.
     */
    public void reset() {
        autoPrint = true;
        try {
            changedDishes.clear();
            activeDishes2.clear();
            finishedDishes.clear();
            dishes.clear();
            activeDishes.clear();
            allDishes.clear();
            historyDishes.clear();
            allDishes2.clear();
            // State is saved after the dish lists are emptied and before the shared static lists
            // are cleared.
            saveState();
            // The static lists must already be assigned, since they are cleared without a null
            // check.
            staffList.clear();
            foodList.clear();
            desks.clear();
            // Persisted lists are replaced with empty JSON arrays.
            KdsCenter.writeInternalFile("potList.json","[]");
            KdsCenter.writeInternalFile("XjkStaff.json","[]");
            KdsCenter.writeInternalFile("XjkFood.json","[]");
            KdsCenter.writeInternalFile("XjkDesk.json","[]");
        } finally {
            autoPrint = false;
        }
    }
    public KDSMode getMode() {
        return mode;
    }
    
    
    // Parses an HLL ticket text and applies the resulting dish or desk action
    public int parseOrder(String orderStrOrig) {
        // Holds at most 16 non-blank lines, so slots 16 to 19 stay null. The later loops stop on
        // that null.
        String []lines = new String[20];
        int i3=-1;
        int i = 0;
        int lineNum = 0;
        int i2 =0;
        String orderStr = "";

        if(orderStrOrig.trim().isEmpty()) return 0;
        
        try {
            String []lines2 = orderStrOrig.trim().split("\n");
            lineNum = 0;
            for(String line:lines2) {
                if(line.trim().isEmpty()) continue;
                orderStr += line.trim() + "\n";
                lines[lineNum] = line.trim();
                // i3 ends as the index of the last line with a dine-in, takeaway or pickup
                // heading. The line above it is taken as the desk.
                if(line.contains("制作单-外卖") || line.contains("制作单-堂食") || line.contains("制作单-自提")){
                    i3 = lineNum;
                }
                lineNum++;
                if(lineNum>15) break;
            }
            
            Dish dish = new Dish();
            
            String orderType = lines[0];
            String deskid = "", desk="";
            for(i=0;i<lineNum-1;i++) {
                if(lines[i].equals("桌台:")) dish.setDesk(lines[i+1]);
                if(lines[i].equals("人数:")) {
                    dish.setPerson(lines[i+1]);
                    if(dish.getDesk().isEmpty()) dish.setDesk(lines[i-1]);
                }
                if(lines[i].equals("打印时间:")) dish.setTime(lines[i+1]);
                if(lines[i].equals("下单人:")) dish.setWaiter(lines[i+1]);
                if(lines[i].equals("账单号:")) dish.setBillid(lines[i+1]);
                
                if(lines[i].startsWith("-------------")) {
                    if(dish.getDesk().isEmpty()) dish.setDesk(lines[i-1]);
                }
                int i4 = lines[i].indexOf("换到");
                if(i4>0 && lines[i].startsWith("由桌台")) {
                    deskid = lines[i].substring(3, i4).trim();
                    desk = lines[i].substring(i4+2);
                }
                i4 = lines[i].indexOf("转到桌台");
                if(i4>0 && lines[i].startsWith("桌台")) {
                    deskid = lines[i].substring(2, i4).trim();
                    desk = lines[i].substring(i4+4);
                }
                i4 = lines[i].indexOf("】换到【");
                if(i4>0 && lines[i].startsWith("由桌台【")) {
                    deskid = lines[i].substring(4, i4).trim();
                    // The prefix "由桌台【" and the separator are 4 characters each. The trailing
                    // bracket is cut off.
                    desk = lines[i].substring(i4+4,lines[i].length()-1);
                }
                i4 = lines[i].indexOf("】并到【");
                if(i4>0 && lines[i].startsWith("由桌台【")) {
                    deskid = lines[i].substring(4, i4).trim();
                    desk = lines[i].substring(i4+4,lines[i].length()-1);
                }
                if(lines[i].startsWith("结账单")) {
                    orderType = lines[i];
                }
            }
            // i0 is the line holding the bill number and order time; the item table is read from
            // the line after it.
            int i0 = 2;
            if(i3>0) {
                dish.setDesk(lines[i3-1].trim());
                i = lines[i3].indexOf('-');
                if(i>0) dish.setCate(lines[i3].substring(0, i));
                orderType = lines[i3];
                for(int b=0;b<i3-1;b++) {
                    if(lines[b].startsWith("单注:")) dish.addBz(lines[b].substring(3).trim());
                    else dish.addBz(lines[b].trim());
                }
                i0=i3+2;
            }else if(lines[0].contains("转菜单")) {
                i = lines[1].indexOf('-');
                if(i>0) dish.setCate(lines[1].substring(0, i));
                String ct = lines[3].trim() +lines[4].trim();
                i = ct.indexOf("【《");
                int i1 = ct.indexOf("》】");
                i2 = ct.indexOf("转菜到");
                if(i>=0 && i2>i) {
                    deskid = ct.substring(i+2,i2).trim();
                    if(i1>i2) {
                        desk = ct.substring(i2+3,i1).trim();
                    }
                    else {
                        desk = ct.substring(i2+3).trim();
                    }
                }
                i0=4;
            }else if(lines[0].contains("《并台单》制作单")) {
                i = lines[1].indexOf('-');
                if(i>0) dish.setCate(lines[1].substring(0, i));
                i = lines[3].indexOf("单号:");
                if(i>=0) dish.setBillid(lines[3].substring(i+3).trim());
                String ct = lines[5].trim() + lines[6].trim();
                i = ct.indexOf("《");
                int i1 = ct.indexOf("》");
                i2 = ct.indexOf("并台到");
                if(i>=0 && i2>i) {
                    deskid = ct.substring(i+1,i2).trim();
                    if(i1>i2) {
                        desk = ct.substring(i2+3,i1).trim();
                    }
                    else {
                        desk = ct.substring(i2+3).trim();
                    }
                }
                i0= 6;
            }else if(lines[0].contains("换台单")) {
                i = lines[1].indexOf('-');
                if(i>0) dish.setCate(lines[1].substring(0, i));
                i = lines[3].indexOf("单号:");
                if(i>=0) dish.setBillid(lines[3].substring(i+3).trim());
                String ct = lines[5].trim() + lines[6].trim();
                i = ct.indexOf("《");
                int i1 = ct.indexOf("》");
                i2 = ct.indexOf("换台到");
                if(i>=0 && i2>i) {
                    deskid = ct.substring(i+1,i2).trim();
                    if(i1>i2) {
                        desk = ct.substring(i2+3,i1).trim();
                    }
                    else {
                        desk = ct.substring(i2+3).trim();
                    }
                }
                i0=6;
            }else if(lines[0].contains("退菜单")){
                i = lines[1].indexOf(' ');
                if(i>0) {
                    String tcls = lines[1].substring(i+1).trim();
                    dish.setDesk(lines[1].substring(0,i));
                    i = tcls.indexOf(' ');
                    if(i>0) {
                        dish.setCate(tcls.substring(0,i));
                    }
                }
                i0 = 3;
            }else if(lines[0].contains("叫起单")||lines[0].contains("《催菜单》制作单")){
                i = lines[1].indexOf("桌号:");
                i2 = lines[1].indexOf(' ',i);
                if(i2 > i && i >=0) {
                    String ct = lines[1].substring(i2+1).trim();
                    dish.setDesk(lines[1].substring(i+3,i2));
                    i = ct.indexOf(' ');
                    if (i>0) {
                        dish.setCate(ct.substring(0,i));
                    }
                }
            }else if (lines[0].contains("催叫单")){
                i = lines[1].indexOf("桌号:");
                i2 = lines[1].indexOf("人数:",i);
                if(i2>i && i>=0) {
                    dish.setDesk(lines[1].substring(i+3, i2).trim());
                    dish.setPerson(lines[1].substring(i2+3).trim());
                }
            }
            String ct = lines[i0];
            if(ct != null){
                i = ct.indexOf("单号:");
                i2 = lines[i0].indexOf("落单时间:");
                // Reuses i3 as the position of "人数:" on the bill line; its heading index is no
                // longer needed after this point.
                i3 = lines[i0].indexOf("人数:");
                if(i>=0 && i2>i) dish.setBillid(lines[i0].substring(i+3,i2).trim());
                else if(i3>0) dish.setBillid(lines[i0].substring(i+3,i3).trim());
                else if(i>=0) dish.setBillid(lines[i0].substring(i+3).trim());
                if(i2>=0 && i3>i2) dish.setTime(lines[i0].substring(i2+5,i3).trim());
                else if(i2>=0) dish.setTime(lines[i0].substring(i2+5).trim());
                if(i3 > 0) dish.setPerson(lines[i0].substring(i3+3).trim());
            }
            // The order time may sit on its own line after the bill line. In that case i0 moves
            // past it.
            i = i0+1;
            ct = lines[i];
            if(ct != null) {
                if(ct.startsWith("落单时间")) {
                    dish.setTime(lines[i].substring(5).trim());
                    i0=i;
                }
            }
            // A short time such as "12:30" is taken as today's time and becomes "yyyy-MM-dd
            // 12:30:00".
            if(!dish.getTime().isEmpty() && dish.getTime().length() < 7) {
                dish.setTime(new SimpleDateFormat("yyyy-MM-dd ").format(new Date()) + dish.getTime()+":00");
            }

            int result;
            // A checkout ticket with a desk closes the whole desk and returns straight away. It
            // skips outputQueue and errorLog.
            if(orderType.contains("结账单") || orderType.contains("结帐单")) {
                if(!dish.getDesk().isEmpty()) {
                    markDeskState(dish.getDesk(),Dish.Status.DONE);
                    rebuildDoneView();
                    dish.setFs(62);
                    changed = true;
                    return 4;
                }
                result = 0;
            }else if(orderType.contains("制作单") ||orderType.contains("转菜单") || orderType.contains("叫起单")||orderType.contains("起菜单")||orderType.contains("换台单") ||orderType.contains("并台单")||orderType.contains("催叫单")||orderType.contains("催菜单")||orderType.contains("退菜单")){
                i0++;
                Dish newDish = null;
                int tableEnd = 20;
                int tail = 0;
                float qty = 0;
                String unit2 = "";
                String lastName = "";
                List<Dish> restdish = new ArrayList<Dish>();
                // Item rows lie between the first dashed line, which sets tail, and a later dashed
                // line, which sets tableEnd. tail is set only when at least 3 slots remain.
                // tableEnd is set only once some name has been seen.
                for(i2 = i0;i2<20;i2++) {
                    ct = lines[i2];
                    if(ct == null) break;
                    if(lines[i2].startsWith("打印时间:")) break;
                    int tabpos = lines[i2].indexOf("------------");
                    if(tabpos >=0 && tail == 0 && 20-i2 >=3) tail = i2;
                    else if(tabpos >=0 && tail > 0) {
                        if(!dish.getName().isEmpty()||!lastName.isEmpty()) tableEnd = i2;
                    }else if(i2<tableEnd && tail >0 && (!lines[i2].isEmpty())) {
                        ct = lines[i2];
                        if(ct.equals("名称") || ct.equals("数量") || ct.equals("规格")) {
                            
                        }else if(ct.startsWith("[口味做法]")) {
                            dish.setKw(ct.substring(6));
                        }else if(ct.indexOf("部门:")>=0) {
                            dish.setCate(ct.substring(3).trim());
                        }else if(ct.indexOf("桌号:")>=0) {
                            
                        }else if(ct.trim().equals("暂缓上菜")) {
                            orderType = "暂缓上菜";
                        }else if(ct.trim().equals("等叫")) {
                            if(newDish != null) {
                                newDish.setFs(1);
                            }
                            orderType = orderType + ct;
                        }else {
                            // Splits from the right on spaces. "等叫 2 份 红烧肉" gives part1 "红烧肉" as
                            // the name, unit2 "份", qty 2 and part2 "等叫".
                            String part1;
                            String part2 = ct;
                            tabpos = ct.lastIndexOf(' ');
                            if(tabpos>0) {
                                part1 = ct.substring(tabpos+1).trim();
                                part2 = ct.substring(0,tabpos).trim();
                                tabpos = part2.lastIndexOf(' ');
                                if(tabpos>0) {
                                    unit2 = part2.substring(tabpos+1).trim();
                                    part2 = part2.substring(0,tabpos).trim();
                                    tabpos = part2.lastIndexOf(' ');
                                    if(tabpos>=0) {
                                        qty = KdsCenter.parseFloatOrZero(part2.substring(tabpos+1).trim());
                                        part2 = part2.substring(0,tabpos).trim();
                                    }else {
                                        qty = KdsCenter.parseFloatOrZero(part2.trim());
                                        part2 ="";
                                    }
                                }else {
                                    // With two tokens, a name token longer than 4 characters gives
                                    // up its first 3 as the unit. At exactly 4 characters the
                                    // whole token becomes the unit and the name stays empty, so no
                                    // item is created.
                                    if(KdsCenter.parseFloatOrZero(part2.trim())>0f && part1.length() > 3) {
                                        qty = KdsCenter.parseFloatOrZero(part2.trim());
                                        if(part1.length() > 4) {
                                            unit2 = part1.substring(0,3);
                                            part1 = part1.substring(3);
                                        }else{
                                            unit2= part1;
                                            part1 = "";
                                        }
                                        part2 = "";
                                    }else {
                                        String uni = extractNumber(part2);
                                        unit2 = part2.substring(uni.length()).trim();
                                        qty = KdsCenter.parseFloatOrZero(uni);
                                        part2 = "";
                                    }
                                }
                            }else {
                                // a line without spaces may carry the name of the previous quantity line
                                if(qty != 0 && lastName.isEmpty()) {
                                    lastName = ct.trim();
                                    part2 = "";
                                }
                                part1 = lastName;
                            }
                            // Only a line with both a quantity and a name starts a new item; qty
                            // is reset so it can't carry into the next one. Lines without these
                            // add to the latest item's kw, or fill the header dish field by field.
                            if(qty !=0 && !part1.isEmpty()) {
                                newDish = new Dish();
                                restdish.add(newDish);
                                newDish.setName(part1);
                                newDish.setUnit(unit2);
                                newDish.setQty(qty);
                                if(part2.contains("等叫")||orderType.contains("等叫")) {
                                    newDish.setFs(1);
                                }else if(part2.contains("加急")) {
                                    newDish.setFs(4);
                                }
                                qty = 0;
                            }else if(newDish != null) newDish.setKw(newDish.getKw()+part2);
                            else if(dish.getName().isEmpty()) dish.setName(part2);
                            else if(dish.getQty().floatValue() == 0f && KdsCenter.parseFloatOrZero(part2) != 0f) dish.setQty(KdsCenter.parseFloatOrZero(part2));
                            else if(dish.getUnit().isEmpty()) dish.setUnit(part2);
                            else if(KdsCenter.parseFloatOrZero(part2)!=0f && dish.getQty().floatValue()!=0f) dish.setAmt(part2);
                            else if((part2.startsWith("-")||part2.startsWith("["))&& dish.getUnit().contains("套")) {
                                dish.addBz(dish.getName());
                                dish.setQty(0f);
                                dish.setUnit("");
                                if(part2.startsWith("-")) dish.setName(part2.substring(1));
                                else dish.setName(part2);
                            }
                            else if(dish.getName().length() >= 6 && dish.getQty().floatValue() != 0f) dish.setName(dish.getName() + part2);
                            lastName = part1;
                        }
                    }else if(i2>tableEnd && dish.getWaiter().equals("")) {
                        int sp = lines[i2].indexOf(' ');
                        if(sp>0) dish.setWaiter(lines[i2].substring(0,sp));
                    }
                }
                // The header dish takes the values of the last item parsed. addDish2 receives
                // every item through restdish.
                if(newDish != null) {
                        dish.setName(newDish.getName());
                        dish.setUnit(newDish.getUnit());
                        dish.setQty(newDish.getQty());
                        dish.setOrg_qty(newDish.getQty());
                        dish.setFs(newDish.getFs());
                        dish.setKw(newDish.getKw());
                }
                
                // Both markers are 3 characters long. A gift marker is kept as a remark.
                if(dish.getName().startsWith("[退]")) {
                    dish.setName(dish.getName().substring(3));
                }else if(dish.getName().startsWith("[赠]")) {
                    dish.setName(dish.getName().substring(3));
                    dish.addBz("[赠]");
                }

                dish.setTimeout(findFilterValue(dish.getDesk(),dish.getName()));
                if(dish.getDesk().contains("外卖")) dish.setIsTakout(1);
                
                if (orderType.startsWith("等叫")) dish.setFs(1);
                // Refund tickets are queued and returned here. The result check below never runs
                // for them.
                if(orderType.contains("退菜单")) {
                    dish.setBz(dish.getKw());
                    dish.setKw("");
                    outputQueue.offer(dish);
                    return refundDish(dish,null,dish.getQty() < 0 );
                }
                if(orderType.contains("催叫单")) {
                            dish.setFs(74);
                            result = updateDishStatus(dish,"","急");
                }else if(orderType.contains("催菜单")) {
                            dish.setFs(54);
                            result = applyStatusToDish(dish,"急",false);
                }
                else if(orderType.contains("叫起单")||orderType.equals("起菜单")) {
                            if(!dish.getName().isEmpty()) {
                                dish.setFs(57);
                                result = applyStatusToDish(dish,"起",false);
                            }else if(!dish.getDesk().isEmpty()) {
                                this.changeFsStr(dish.getDesk(), "叫", "起");
                                rebuildDoneView();
                                dish.setFs(67);
                                result = 4;
                            }else result = 0;
                }else if(orderType.contains("转菜单")) {
                            dish.setDeskid(deskid);
                            dish.setDesk(desk);
                            result = transferDishes(dish,null);
                }else if(orderType.contains("换台单")) {
                            if(deskid.isEmpty() || desk.isEmpty()) result = 0;
                            else {
                                dish.setDesk(desk);
                                dish.setDeskid(deskid);
                                result = transferTable(dish);
                            }
                }else if(orderType.contains("并台单")) {
                            if(deskid.isEmpty()||desk.isEmpty()) result = 0;
                            else {
                                dish.setDesk(desk);
                                dish.setDeskid(deskid);
                                result = markDeskChanged(dish);
                            }
                }else if(orderType.contains("暂缓上菜")) {
                            dish.setFs(51);
                            result = applyStatusToDish(dish, "叫", false);
                }else {
                    result = addDish2(dish,restdish);
                }
            }else result = 0;

            // Only status actions, with fs 51 or more, are queued. An empty name is logged, but
            // the positive result is still returned.
            if(result > 0) {
                if(dish.getFs() >= 51) outputQueue.offer(dish);
                changed = true;
                if(dish.getFs() < 61 && dish.getName().trim().isEmpty()) {
                    this.errorLog.append("无效菜品HLL：").append(dish.getDishString());
                }
                return result;
            }
            this.errorLog.append("解析HLL失败：").append(dish.getDishString());
            return result;
        } catch (Exception e) {
            this.errorLog.append("解析HLL错误："+e.getLocalizedMessage());
            return 0;
        }
        
    }

    /**
     * Turning this on makes getSortedDishes read from dishes instead of activeDishes2.
     */
    public void setSimpleView(boolean simpleView) {
        this.autoAdvance = simpleView;
    }

    /**
     * Matches by id first, then by desk and name. Removes the match from activeDishes2 only;
     * dishes is left as is.
     */
    public boolean cancelDish(Dish dish) {
        Dish tmpDish = this.findById(dish.getId());
        if (tmpDish == null) {
            tmpDish = this.findActiveDish(dish.getDesk(), dish.getName());
        }
        if (tmpDish != null) {
            this.activeDishes2.remove(tmpDish);
            return true;
        }
        return false;
    }

    /**
     * Indexes the list built by the last getSortedDishes call; returns null when out of range.
     */
    public Dish getDishAt2(int pointIndex) {
        if (pointIndex < 0 || pointIndex >= this.allDishes.size()) {
            return null;
        }
        return this.allDishes.get(pointIndex);
    }

    /**
     * Returns the result of the applied action, or 0 when the text is empty, unrecognised or fails
     * to parse. Any exception, including a missing line, is logged and yields 0.
     */
    public int parseOrderText3(String pString) {
        // At most 64 non-blank lines are kept; later lines are dropped.
        String[] strings = new String[64];
        if (pString.trim().isEmpty()) {
            return 0;
        }
        try {
            int valid = 0;
            String[] ps = pString.trim().split("\n");
            for (int i = 0; i < ps.length; ++i) {
                if (ps[i].trim().isEmpty()) {
                    continue;
                }
                if (ps[i].trim().startsWith("重印")) {
                    // a reprint header restarts the collected lines
                    valid = 0;
                    continue;
                }
                strings[valid] = ps[i].trim();
                ++valid;
                if (valid > 63) break;
            }

            Dish head = new Dish(); // parse result
            // A first line longer than 12 characters is split at column 12, e.g.
            // "ABCDEFGHIJKLMN12" gives cate "ABCDEFGHIJKL" and deskid "MN12".
            int deskStartX = strings[0].length() > 12 ? 12 : 0;
            if (deskStartX > 0) {
                head.setCate(strings[0].substring(0, deskStartX).trim());
                head.setDeskid(strings[0].substring(deskStartX).trim());
            } else {
                head.setCate(strings[0].trim());
                head.setDeskid("");
            }
            String fs = strings[1].trim();
            int good_line = 2;
            // A second header line starting with "(" is joined to fs and moves the desk line down
            // by one.
            if (strings[2].startsWith("(")) {
                fs += strings[2].trim();
                good_line = 3;
            }
            if (fs.contains("取消单")) {
                head.setBz(strings[2].trim());
                good_line = 3;
            }
            String amStr = "";
            String pString2 = "";
            String desk = "";
            int x;
            // 40 is the code of '('. For "A12(4人)", desk is "A12" and person is "4". x > 0
            // requires text before the '('.
            if (strings[good_line].contains("人)") && (x = strings[good_line].indexOf(40)) > 0) {
                amStr = strings[good_line].substring(0, x).trim();
                head.setDesk(amStr);
                pString2 = strings[good_line].substring(x + 1, strings[good_line].indexOf("人)"));
                head.setPerson(pString2);
            }
            // The line after the desk line gives the waiter from its first 12 characters. A
            // shorter line throws, so the whole print is logged and returns 0.
            head.setWaiter(strings[++good_line].substring(0, 12).trim());
            head.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            int ret;
            if (fs.contains("转房总单")) {
                String sk = head.getDesk();
                String toDesk = "";
                // The first line holding "<desk>转" gives the target desk as the text after it.
                for (int n1 = good_line; n1 < 64; ++n1) {
                    if ((x = strings[n1].indexOf(sk + "转")) < 0)
                        continue;
                    toDesk = strings[n1].substring(x + sk.length() + 1).trim();
                    break;
                }
                // Deskid keeps the old desk so transferTable can find the dishes to move.
                if (!sk.isEmpty() && !toDesk.isEmpty()) {
                    head.setDesk(toDesk);
                    head.setDeskid(sk);
                    ret = transferTable(head);
                } else {
                    ret = 0;
                }
            } else if (fs.contains("总  单") || fs.contains("总单")) {
                // These checks run in this order, and the last two need more than 10 kept lines.
                if (fs.contains("(叫来)")) {
                    head.setFs(61);
                    head.setName("");
                    // All three statuses are moved, but only the last call's result becomes ret.
                    updateFsStatus(head, "急", "叫");
                    updateFsStatus(head, "起", "叫");
                    ret = updateFsStatus(head, "即", "叫");
                    KdsUtils.cleanupDeskDishes(head);
                } else if (fs.contains("起菜") && valid > 10) {
                    head.setFs(67);
                    ret = updateFsStatus(head, "叫", "起");
                    KdsUtils.cleanupDeskDishes(head);
                } else {
                    if (!fs.contains("叫起") || valid <= 10) {
                        return 0;
                    }
                    head.setFs(61);
                    updateFsStatus(head, "急", "叫");
                    updateFsStatus(head, "起", "叫");
                    ret = updateFsStatus(head, "即", "叫");
                }
            } else if (fs.contains("出品单") || fs.contains("加单") || fs.contains("叫起") || fs.contains("起菜")
                    || fs.contains("催单") || fs.contains("催菜") || fs.contains("追单") || fs.contains("追台")
                    || fs.contains("取消单") || fs.contains("分单")) {
                List<Dish> dishes = new ArrayList<>();
                Dish dish = null;
                // x3 is the first dashed separator's index, or 0 if none has been seen; x2 stays
                // 64 until the second one appears.
                int x2 = 64;
                int x3 = 0;
                int n1 = good_line;
                // dish lines sit between two dashed separators, remarks follow the second one
                while (n1 < 64 && strings[n1] != null) {
                    String str;
                    if ((str = strings[n1]).indexOf("------------") >= 0 && x3 == 0) {
                        // The first separator only counts when at least three slots remain after
                        // it.
                        if (64 - n1 >= 3) {
                            x3 = n1;
                        }
                    } else if (str.indexOf("------------") >= 0 && x3 > 0) {
                        x2 = n1;
                    } else if (x3 > 0 && n1 < x2 && !strings[n1].trim().equals("")) {
                        str = strings[n1].trim();
                        int x4 = str.indexOf(" ");
                        String dm = "";
                        String dq = "";
                        if (x4 > 0) {
                            dm = extractNumber(str.substring(0, x4));
                            // dm is the number taken from the first token and dq the rest of that
                            // token, which becomes the unit.
                            dq = str.substring(str.indexOf(dm) + dm.length(), x4).trim();
                        }
                        if ((x = str.indexOf("分单到")) > 0) {
                            amStr = str.substring(0, x);
                            desk = str.substring(x + 3).trim();
                            // Resetting x3 makes the next dashed line count as a first separator
                            // again.
                            x3 = 0;
                        } else if ((x = str.indexOf("下单时间")) >= 0) {
                            // order time line carries nothing to keep
                        } else if (KdsCenter.parseFloatOrZero(dm) != 0
                                && KdsCenter.parseFloatOrZero(str) == 0) { // dish name
                            // A dish line has a nonzero quantity in its first token and is not
                            // itself a number.
                            x = findNumberIndex(str) - 1;
                            dish = new Dish();
                            dish.setUnit(dq);
                            dish.setQty(KdsCenter.parseFloatOrZero(dm));
                            // When a number follows the first space and text comes after it, that
                            // text is the amount. Otherwise the name runs to the end of the line.
                            if (x > x4) {
                                if (str.substring(x + 1).trim().length() > 0) {
                                    dish.setAmt(str.substring(x + 1).trim());
                                } else
                                    x = str.length() - 1;
                            } else
                                x = str.length() - 1;
                            int kwPos;
                            // A '(' inside the name splits it into name and kw.
                            if ((kwPos = str.substring(x4, x + 1).indexOf(40)) > 0) {
                                dish.setName(str.substring(x4, x4 + kwPos).trim());
                                dish.setKw(str.substring(x4 + kwPos, x + 1).trim());
                            } else
                                dish.setName(str.substring(x4, x + 1).trim());
                            dishes.add(dish);
                        } else if (dish != null) {
                            // Lines without a quantity continue the last dish: a leading "("
                            // extends kw, anything else becomes a remark.
                            if (str.startsWith("(")) {
                                dish.setKw(dish.getKw() + str);
                            } else
                                dish.addBz(str);
                        }
                    } else if (n1 > x2) {
                        int end;
                        if ((x = strings[n1].indexOf("备注:")) >= 0) {
                            str = strings[n1].substring(x + 3).trim();
                            // A takeout tag in the remark replaces the desk with the tag text and
                            // marks takeout. Parsing continues on the text after ')'.
                            if ((x = str.indexOf("(美团")) >= 0 && (end = str.indexOf(")", x)) > 0) {
                                head.setDesk(str.substring(x + 1, end));
                                head.setIsTakout(1);
                                str = str.substring(end + 1);
                            }
                            if ((x = str.indexOf("(饿了么")) >= 0 && (end = str.indexOf(")", x)) > 0) {
                                head.setDesk(str.substring(x + 1, end));
                                head.setIsTakout(1);
                                str = str.substring(end + 1);
                            }
                            if ((x = str.indexOf("预约=")) >= 0 && (end = str.indexOf(";", x)) > 0) {
                                head.setFsStr("预");
                                head.setTake_time(str.substring(x + 3, end));
                                str = str.substring(end + 1);
                            }
                            head.addBz(str);
                        } else if ((x = strings[n1].indexOf("退单原因：")) >= 0) {
                            String bq = strings[n1].substring(x + 5);
                            head.addBz(" " + bq);
                        } else if ((x = strings[n1].indexOf("条码：")) >= 0) {
                            str = strings[n1].substring(x + 3).trim();
                            head.setId(KdsCenter.parseLongOrZero(str));
                        } else if (!strings[n1].contains(amStr)) {
                            head.addBz(strings[n1].trim());
                        }
                    }
                    ++n1;
                }
                // — Copy latest dish data onto the head
                if (dish != null) {
                    head.setName(dish.getName());
                    head.setUnit(dish.getUnit());
                    head.setQty(dish.getQty());
                    head.setOrg_qty(dish.getQty());
                    head.setAmt(dish.getAmt());
                    head.setBz(dish.getBz());
                    parseRemark(head, dish.getKw());
                }
                // The marker is removed before the filter lookup, so the timeout is looked up by
                // the plain desk.
                head.setDesk(head.getDesk().replace("预订单", ""));
                head.setTimeout(findFilterValue(head.getDesk(), head.getName()));
                if (head.getDesk().contains("外卖")) {
                    head.setIsTakout(1);
                }
                // — Process actions from the header.
                if (fs.contains("追单") || fs.contains("催单") || fs.contains("催菜")) {
                    head.setFs(54);
                    x = head.getName().indexOf("追单");
                    if (x > 0) {
                        head.setName(head.getName().substring(0, x));
                    }
                    ret = applyStatusToDish(head, "急", false);
                } else if (fs.contains("追台")) {
                    head.setFs(64);
                    head.setName("");
                    updateFsStatus(head, "叫", "急");
                    updateFsStatus(head, "起", "急");
                    ret = updateFsStatus(head, "即", "急");
                } else if (fs.contains("取消单")) {
                    // Returns straight away, skipping the output queue, the changed flag and the
                    // error log below.
                    return addDish(head, dishes);
                } else if (fs.contains("叫起")) {
                    head.setFs(51);
                    ret = applyStatusToDish(head, "叫", true);
                } else if (fs.contains("起菜")) {
                    head.setFs(57);
                    ret = applyStatusToDish(head, "起", false);
                    KdsUtils.cleanupDeskDishes(head);
                } else if (fs.contains("分单")) {
                    head.setDeskid(head.getDesk());
                    head.setDesk(desk);
                    ret = transferDishes(head, dishes);
                } else {
                    ret = addDish2(head, dishes);
                    // An fs of 1 after addDish2 queues an extra copy with fs 51 ahead of the head
                    // itself.
                    if (head.getFs() == 1) {
                        dish = new Dish(head);
                        dish.setFs(51);
                        outputQueue.offer(dish);
                    }
                }
            } else {
                ret = 0;
            }
            if (ret > 0) {
                // Only results with fs 51 or above reach the output queue.
                if (head.getFs() >= 51) {
                    outputQueue.offer(head);
                }
                changed = true;
                // A success with fs below 61 but no name is still returned, yet logged as an
                // invalid dish.
                if (head.getFs() < 61 && head.getName().trim().isEmpty()) {
                    errorLog.append("无效菜品JD：").append(head.getDishString());
                }
            } else {
                errorLog.append("解析JD失败：").append(head.getDishString());
            }
            return ret;
        } catch (Exception e) {
            errorLog.append("解析JD错误：").append(e.getLocalizedMessage());
            return 0;
        }
    }

    public void setKeyword(String keyword) {
        lastMessage = keyword;
    }

    /**
     * Removes every calling entry for the same desk. The copy-on-write list allows removing while
     * iterating, and the file is rewritten only when something was removed.
     */
    public void removeCalling(Dish dish) {
        boolean ron = false;
        for (Dish dish2 : callingDishes) {
            if (dish2.getDesk().equals(dish.getDesk())) {
                callingDishes.remove(dish2);
                ron = true;
            }
        }
        if (ron) {
            KdsCenter.writeInternalFile("callingNotify.json", new Gson().toJson(callingDishes));
        }
    }

    /**
     * PRE mode always gets an empty list. Otherwise LEFT dishes come out grouped as fs 4, then any
     * other fs, then fs 6, then fs 1, each group in list order.
     */
    public List<Dish> getSortedDishes() {
        allDishes.clear();

        if (mode == KDSMode.PRE) {
            return allDishes;
        }

        if (autoRecall || autoAdvance) {
            int leftC = 0;
            int rushingC = 0;
            int lastLeftPos = 0;

            for (Dish dish : dishes) {

                // — Only dishes still in the LEFT state are listed.
                if (dish.getState() != Dish.Status.LEFT)
                    continue;

                // — Sort by fs.
                if (dish.getFs() == 4) {
                    // For example, fs 2, 6, 4, 2 in that order gives [4, 2, 2, 6].
                    allDishes.add(leftC, dish);
                    leftC++;
                    lastLeftPos++;
                } else if (dish.getFs() == 6) {
                    allDishes.add(rushingC, dish);
                } else if (dish.getFs() == 1) {
                    allDishes.add(dish);
                    continue;
                } else {
                    allDishes.add(lastLeftPos, dish);
                    lastLeftPos++;
                }
                rushingC++;
            }
        } else {
            int leftC = 0;
            int heldC = 0;
            int startPos = 0;

            for (Dish dish : activeDishes2) {
                // With filterPaid set, overdue dishes are left out as well.
                if ((filterPaid && isOverdue(dish)) || dish.getState() != Dish.Status.LEFT) {
                    continue;
                }
                // — Sort by fs.
                if (dish.getFs() == 4) {
                    allDishes.add(leftC, dish);
                    leftC++;
                    startPos++;
                } else if (dish.getFs() == 6) {
                    allDishes.add(heldC, dish);
                } else if (dish.getFs() == 1) {
                    allDishes.add(dish);
                    continue;
                } else {
                    allDishes.add(startPos, dish);
                    startPos++;
                }
                heldC++;
            }
        }
        return allDishes;
    }

    /**
     * 解析订单文本（KRY）/美团/饿了么
     * 
     * @param str
     *            订单文本
     * @return 0 -失败单 8 -重单
     */
    public int parseOrderText4(String str) {
        // A null str throws here, outside the try, so it reaches the caller.
        if (str.trim().equals(""))
            return 0;
        try {
            int rs = 0;
            String[] lines = str.trim().split("\n");
            Dish dish = new Dish();
            List<Dish> dishlist = new ArrayList<>();
            String t = "";
            String name = "";
            String w = "";
            String z = "";
            int i = 0;
            // 菜品区的起始行
            int start = 0;
            int h, p, q;
            // The header pass stops at the "页码:" line. start is the last of the 原桌台, 目标桌台,
            // headcount or page lines seen, or 0 if none.
            for (; i < lines.length; i++) {
                if (lines[i] == null)
                    break;
                h = lines[i].indexOf("流水号:");
                if (h >= 0) {
                    dish.setBillid(extractNumber(lines[i].substring(h + 4)
                            .trim()));
                }
                h = lines[i].indexOf("人数:");
                if (h >= 0) {
                    dish.setPerson(extractNumber(lines[i].substring(h + 3)
                            .trim()));
                } else {
                    h = lines[i].indexOf("送达时间:");
                    if (h >= 0) {
                        t = lines[i].substring(h + 5).trim();
                        dish.setFsStr("预");
                    } else if (lines[i].indexOf("送达") > 0
                            && !lines[i].contains("立即")) {
                        // Needs "送达" past the first character. It joins the time from an earlier
                        // "送达时间:" line, so that line must come first.
                        dish.setTake_time(t + " " + lines[i].trim());
                    } else {
                        h = lines[i].indexOf("桌台号");
                        if (h >= 0) {
                            p = lines[i].lastIndexOf('-');
                            if (p > 0) {
                                dish.setDesk(lines[i].substring(p + 1).trim());
                                // The offset skips the three-character label plus one separator.
                                // The same applies to 原桌台 below; 目标桌台 uses 5.
                                dish.setDeskid(lines[i].substring(h + 4, p).trim());
                            } else {
                                dish.setDesk(lines[i].substring(h + 4).trim());
                            }
                        } else {
                            h = lines[i].indexOf("原桌台");
                            if (h >= 0) {
                                p = lines[i].lastIndexOf('-');
                                if (p > 0) {
                                    w = lines[i].substring(p + 1).trim();
                                } else {
                                    w = lines[i].substring(h + 4).trim();
                                }
                                start = i;
                            } else {
                                h = lines[i].indexOf("目标桌台");
                                if (h >= 0) {
                                    p = lines[i].lastIndexOf('-');
                                    if (p > 0) {
                                        z = lines[i].substring(p + 1).trim();
                                    } else {
                                        z = lines[i].substring(h + 5).trim();
                                    }
                                    start = i;
                                } else if (lines[i].contains("页码:")) {
                                    h = lines[i].indexOf("页码:");
                                    dish.setPage(lines[i].substring(h + 3).trim());
                                    // 从页码行继续解析
                                    start = i;
                                    break;
                                } else if (lines[i].startsWith("美团:")) {
                                    dish.setDesk("美团#"
                                            + lines[i].substring(3).trim());
                                    dish.setIsTakout(1);
                                } else if (lines[i].startsWith("饿了么:")) {
                                    dish.setDesk("饿了么#"
                                            + lines[i].substring(4).trim());
                                    dish.setIsTakout(1);
                                } else if (lines[i].startsWith("饿了么流水号")) {
                                    dish.setDesk("饿了么#"
                                            + lines[i].substring(7).trim());
                                    dish.setIsTakout(1);
                                } else if (lines[i].startsWith("美团外卖流水号")) {
                                    dish.setDesk("美团#"
                                            + lines[i].substring(8).trim());
                                    dish.setIsTakout(1);
                                } else {
                                    if (lines[i].contains("堂口单")
                                            || lines[i].contains("等叫单")
                                            || lines[i].contains("催菜单")
                                            || lines[i].contains("取消等叫单")
                                            || lines[i].contains("转台单")
                                            || lines[i].contains("移菜单")
                                            || lines[i].contains("起菜单")) {
                                        name = lines[i];
                                    }
                                    p = lines[i].indexOf("]转至[");
                                    if (p > 0) {
                                        h = lines[i].indexOf('-');
                                        if (h > 0) {
                                            w = lines[i].substring(h + 1, p).trim();
                                        }
                                        h = lines[i].lastIndexOf('-');
                                        q = lines[i].lastIndexOf(']');
                                        if (h > 0 && q > 0) {
                                            z = lines[i].substring(h + 1, q).trim();
                                        }
                                    } else {
                                        if (lines[i].indexOf("]移至[") > 0) {
                                            h = lines[i].indexOf('-');
                                            q = lines[i].indexOf("No");
                                            if (h > 0) {
                                                w = lines[i].substring(h + 1, q).trim();
                                            }
                                            h = lines[i].lastIndexOf('-');
                                            q = lines[i].lastIndexOf("No");
                                            if (h > 0 && q > 0) {
                                                z = lines[i].substring(h + 1, q).trim();
                                            }
                                        }
                                        if (lines[i].endsWith("人") && dish.getPerson().equals("")) {
                                            dish.setPerson(extractNumber(lines[i].trim()));
                                            // The headcount line is overwritten with dashes so
                                            // that the item pass, which starts here, takes it as
                                            // the opening separator.
                                            lines[i] = "------------";
                                            start = i;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            i = start;
            // 菜品区的结束行
            int end = lines.length;

            // If no order-type keyword appeared in the header, rs stays 0 and the text is logged
            // as a failure.
            if (name.contains("催菜单") || name.contains("转台单")
                    || name.contains("堂口单") || name.contains("起菜单")
                    || name.contains("移菜单") || name.contains("取消等叫单")
                    || name.contains("等叫单")) {
                String ts, kw, bz, unit;
                kw = ts = bz = unit = "";
                int j = 0;
                for (; i < lines.length; i++) {
                    if (lines[i] == null)
                        break;
                    if (lines[i].trim().equals(""))
                        continue;
                    h = lines[i].indexOf("------------");
                    // j marks the first dash separator that still has at least three lines after
                    // it. A later separator ends the item area only once an item name is held, so
                    // a separator right after the header does not end it.
                    if (h >= 0 && j == 0 && lines.length - i >= 3) {
                        j = i;
                    } else if (h >= 0 && j > 0) {
                        if (!ts.isEmpty()) {
                            end = i;
                        }
                    } else if (j > 0 && i < end) {
                        if (!lines[i].trim().startsWith("-------")) {
                            if (lines[i].contains("商品") && lines[i].contains("数量")
                                    || lines[i].trim().equals("商品")
                                    || lines[i].trim().equals("数量")) {
                                ts = unit = "";
                            } else if (lines[i].startsWith("整单备注：")
                                    || lines[i].startsWith("整单备注:")) {
                                String note = lines[i].substring(5).trim();
                                if (note.contains("收餐人隐私号")
                                        || note.contains("需要附带餐具")
                                        || note.contains("依据餐量提供")
                                        || (note.contains("无需餐具") && note.contains("手机号"))) {
                                    ts = unit = "";
                                } else {
                                    ts = unit = "";
                                    bz = note;
                                }
                                // Resetting j stops item parsing until another separator with
                                // three lines after it appears.
                                j = 0;
                            } else if (!(lines[i].startsWith("桌台:")
                                    || lines[i].startsWith("流水号:")
                                    || lines[i].startsWith("人数:"))) {
                                t = lines[i].trim();
                                if (t.startsWith("[移菜]")) {
                                    // "[移菜]" starts a new item. The item held so far is flushed
                                    // into dishlist with the quantity last parsed.
                                    if (!ts.isEmpty()) {
                                        Dish d2 = new Dish();
                                        d2.setName(parseStatusPrefix(dish, ts));
                                        d2.setUnit(unit.trim());
                                        d2.setQty(dish.getQty());
                                        d2.setKw(kw);
                                        d2.setBz(bz);
                                        dishlist.add(d2);
                                    }
                                    kw = unit = bz = "";
                                    ts = t;
                                    continue;
                                }
                                h = t.indexOf(".");
                                if (h >= 0 && ts.isEmpty()) {
                                    ts = t.substring(h + 1).trim();
                                    if (ts.startsWith("[退]")) {
                                        ts = ts.substring(3).trim();
                                        name += "退单";
                                    }
                                } else if (!ts.isEmpty() && unit.isEmpty()
                                        && !extractNumber(t).isEmpty()) {
                                    String isup = extractNumber(t);
                                    dish.setQty(KdsCenter.parseFloatOrZero(isup));
                                    h = t.indexOf("/");
                                    if (h > 0) {
                                        unit = t.substring(h + 1).trim();
                                    } else {
                                        unit = t.substring(
                                                t.indexOf(isup) + isup.length())
                                                .trim();
                                    }
                                } else if (t.startsWith("[备注:")) {
                                    // 备注可跨行，合并到含"]"的行为止
                                    while (i < lines.length) {
                                        bz += lines[i].trim();
                                        if (lines[i].contains("]")) {
                                            break;
                                        }
                                        i++;
                                    }
                                } else if (t.startsWith("-做法")) {
                                    kw += t.substring(4).trim();
                                } else if (t.startsWith("-备注")) {
                                    bz += t.substring(4).trim();
                                } else if (t.startsWith("[退]")) {
                                    ts = t.substring(3).trim();
                                    name += "退单";
                                } else if (t.startsWith("[赠送]")) {
                                    ts = t.substring(4).trim();
                                    bz += "[赠送]";
                                } else if (t.startsWith("[")) {
                                    // 做法可跨行，合并到含"]"的行为止
                                    while (i < lines.length) {
                                        kw += lines[i].trim();
                                        if (lines[i].contains("]")) {
                                            break;
                                        }
                                        i++;
                                    }
                                } else if (t.startsWith("--") && ts.startsWith("[套]")) {
                                    // The "[套]" set header moves into bz, and the "--" line
                                    // becomes the item.
                                    bz += ts + unit;
                                    ts = t.substring(2);
                                    unit = "";
                                } else if (t.startsWith("--") && ts.startsWith("退-[套]")) {
                                    bz += ts + unit;
                                    ts = t.substring(2);
                                    unit = "";
                                } else if (t.startsWith("退菜原因:")) {
                                    dish.addBz(t.substring(5).trim());
                                } else if (t.startsWith("退货理由:")) {
                                    dish.addBz(t.substring(5).trim());
                                } else if (t.equals("份") || t.equals("个")) {
                                    unit += t;
                                } else if (ts.getBytes().length < 16 && t.length() < 2) {
                                    unit += t;
                                } else {
                                    // 团购套餐名称转为备注
                                    if (ts.contains("美团") || ts.contains("抖音") || ts.contains("套餐") || ts.contains("人餐")) {
                                        // A group-buy set name goes to the order note, and item
                                        // text restarts with this line.
                                        if (ts.contains("人") || ts.contains("餐") || ts.contains("元")) {
                                            dish.addBz(ts);
                                            if (t.startsWith("-")) {
                                                t = t.substring(1);
                                            }
                                            ts = unit = "";
                                        }
                                    }
                                    ts += t;
                                    // Looks one line ahead. A following line of at most two
                                    // characters is consumed as the unit, and i skips past it.
                                    if (lines.length > i + 1 && lines[i + 1] != null && lines[i + 1].trim().length() <= 2) {
                                        unit += lines[++i].trim();
                                    }
                                }
                            }
                        }
                    } else if (i > end) {
                        h = lines[i].indexOf("开单:");
                        if (h >= 0) {
                            // Takes the 16 characters after "开单:", as in "yyyy/MM/dd HH:mm".
                            // Slashes become dashes and ":00" adds seconds. A shorter line throws,
                            // and the catch returns 0.
                            dish.setTime(lines[i].substring(h + 3, h + 19)
                                    .trim().replaceAll("/", "-") + ":00");
                        } else {
                            h = lines[i].indexOf("操作员");
                            if (h >= 0) {
                                dish.setWaiter(lines[i].substring(h + 4).trim());
                            } else {
                                h = lines[i].indexOf("打印时间");
                                if (h >= 0) {
                                    dish.setTime(lines[i].substring(h + 5)
                                            .trim().replaceAll("/", "-"));
                                } else {
                                    h = lines[i].indexOf("整单备注");
                                    if (h >= 0) {
                                        dish.addBz(lines[i].substring(h + 5)
                                                .trim());
                                    } else {
                                        h = lines[i].indexOf("退菜原因");
                                        if (h >= 0) {
                                            dish.addBz(lines[i].substring(h + 5)
                                                    .trim());
                                        } else if (lines[i].contains("原桌位:")) {
                                            p = lines[i].lastIndexOf('-');
                                            w = lines[i].substring(p + 1).trim();
                                        } else if (lines[i].contains("转桌位:")) {
                                            p = lines[i].lastIndexOf('-');
                                            z = lines[i].substring(p + 1).trim();
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                dish.setName(parseStatusPrefix(dish, ts));
                dish.setAmt("");
                dish.setUnit(unit);
                dish.setKw(kw);
                dish.addBz(bz);
                // The last item joins dishlist only when earlier items exist. A single-item order
                // stays in dish alone.
                if (dishlist.size() > 0) {
                    dishlist.add(dish);
                }
                dish.setDesk(dish.getDesk().replace("预订单", ""));
                dish.setTimeout(findFilterValue(dish.getDesk(), dish.getName()));
                // The checks run in this order. A "[退]" inside a 催菜单 or 起菜单 still takes that
                // branch, because "退单" is only tested afterwards.
                if (name.contains("催菜单")) {
                    dish.setFs(54);
                    rs = applyStatusToDish(dish, "急", false);
                } else if (name.contains("起菜单")) {
                    dish.setFs(57);
                    rs = applyStatusToDish(dish, "起", false);
                } else if (name.contains("退单")) {
                    // Returns at once, skipping the queueing, changed flag and error logging
                    // below.
                    return refundDish(dish, null, false);
                } else if (name.contains("取消等叫单")) {
                    dish.setFs(50);
                    rs = applyStatusToDish(dish, "即", false);
                } else if (name.contains("移菜单")) {
                    if (w.isEmpty() || z.isEmpty()) {
                        rs = 0;
                    } else {
                        dish.setDeskid(w);
                        dish.setDesk(z);
                        rs = transferDishes(dish, dishlist);
                    }
                } else if (name.contains("转台单")) {
                    if (w.isEmpty() || z.isEmpty()) {
                        rs = 0;
                    } else {
                        dish.setName("");
                        dish.setKw("");
                        dish.setDesk(z);
                        dish.setDeskid(w);
                        rs = transferTable(dish);
                    }
                } else {
                    // Orders of any other kind, and any type not tested above, are checked for
                    // duplicates. A duplicate returns 8.
                    if (markDuplicate(dish)) {
                        errorLog.append("收到重单："
                                + dish.getDishString());
                        rs = 8;
                    } else {
                        rs = addDish2(dish, null);
                    }
                }
            }
            if (rs > 0) {
                // Only fs of 51 or more goes to outputQueue.
                if (dish.getFs() >= 51) {
                    outputQueue.offer(dish);
                }
                changed = true;
                if (dish.getFs() < 61 && dish.getName().trim().isEmpty()) {
                    errorLog.append("无效菜品KRY：" + dish.getDishString());
                }
            } else {
                errorLog.append("解析失败：KRY" + dish.getDishString());
            }
            return rs;
        } catch (Exception e) {
            errorLog.append("解析错误：KRY" + e.getLocalizedMessage());
            return 0;
        }
    }

    public void setWarnTime(int min) {
        this.warnMinutes = min;
    }

    public final int addDish2(Dish dish,List<Dish> list) {
        
        // flagF marks every dish RIGHT. autoPrint2 does the same in BILL mode, and in other modes
        // for every dish except those with Fs 1.
        if(flagF){
            dish.setState(Dish.Status.RIGHT);
            dish.setDoing_time(System.currentTimeMillis());
            
        }else if(autoPrint2){
            if(mode == KDSMode.BILL){
                dish.setState(Dish.Status.RIGHT);
                dish.setDoing_time(System.currentTimeMillis());
            }else{
                if(dish.getFs()!=1){
                    dish.setState(Dish.Status.RIGHT);
                    dish.setDoing_time(System.currentTimeMillis());
                }
            }
            
        }
        if(KdsCenter.account.equals("9306116")){
            dish.setbFwd(1);
        }
        int applyFoodRules = applyFoodRules(dish);
        // A rule result of -1 returns 8 before the dish is listed or numbered. The state changes
        // above have already been applied.
        if(applyFoodRules==-1){return 8;}
        // A list of 0 or 1 entries is handled as a single dish. Otherwise each entry yields its
        // own copy of the dish, with its own receive time.
        if(list!=null&&list.size()>1){
            for(Dish d:list){
                Dish clone = new Dish(dish);
                clone.setName(d.getName());
                clone.setUnit(d.getUnit());
                clone.setQty(d.getQty());
                clone.setOrg_qty(d.getQty());
                clone.newReceiveTime();
                clone.setFs(d.getFs());
                this.parseRemark(clone, d.getKw());
                // The age cut-off applies only when sequence is above 30. Older dishes go straight
                // to finishedDishes as INVALID.
                if(this.sequence>30&&clone.getOrderDuration()>this.sequence){
                    clone.setState(Dish.Status.INVALID);
                    this.finishedDishes.add(clone);
                }else{
                    // A positive incoming sn is kept; otherwise the next countR value is used.
                    if (d.getSn() > 0) {
                        clone.setSn(d.getSn());
                    } else {
                        clone.setSn(countR++);
                    }
                    
                    if (isDelayedDish(clone)) changedDishes.add(clone); // held until its food's delay
                    else this.addDish(clone, false);
                }
            }
        }else{
            if(this.sequence>30&&dish.getOrderDuration()>this.sequence){
                dish.setState(Dish.Status.INVALID);
                this.finishedDishes.add(dish);
            }else{
                if (dish.getSn() == 0)
                    dish.setSn(countR++);
                if (isDelayedDish(dish)) changedDishes.add(dish); // held until its food's delay
                else addDish(dish, false);
            }
        }
        markDirty();	
        changed = true;
        return 2;
    }

    /**
     * 获取待发送队列
     */
    public Queue<Dish> getPrintQueue2() {
        return this.outputQueue;
    }

    /**
     * 解析备注字符串，设置菜品的动作标记和备注
     * 
     * @param result
     * @param kw
     */
    public final void parseRemark(Dish result, String kw) {
        // An empty kw is processed only in "ewh" mode, because that branch reads the dish name
        // rather than kw.
        if(!kw.isEmpty()||this.atWord.equals("ewh")){
            int k;
            if (this.atWord.equals("tc")) {
                // 已经有状态的菜品不改
                if (result.getFs() != 11 && result.getFs() != 12 && result.getFs() != 1) {
                    result.setFs(0);
                }

                // Only the first matching keyword applies.
                if (kw.contains("加急")) {
                    result.setFsStr("急");
                    kw = kw.replace("加急", "");
                } else if (kw.contains("叫起")) {
                    result.setFsStr("叫");
                    kw = kw.replace("叫起", "");
                } else if (kw.contains("等叫")) {
                    result.setFsStr("叫");
                    kw = kw.replace("等叫", "");
                } else if (kw.contains("慢起")) {
                    result.setFsStr("慢");
                    kw = kw.replace("慢起", "");
                } else if (kw.contains("即起")) {
                    result.setFsStr("即");
                    kw = kw.replace("即起", "");
                }

                k = kw.indexOf("做法：");
                // k + 3 skips the three-character "做法：" label. kw changes only when that label is
                // present.
                if (k >= 0) {
                    result.setKw(kw.substring(k + 3).trim());
                }
            } else if(this.atWord.equals("ewh")){
                String name = result.getName();
                if(name.contains("(待)")){
                    result.setFsStr("叫");			
                    name = name.replace("(待)", "");
                    
                }
                if(name.contains("(加)")){
                    name = name.replace("(加)", "");
                }
                if(name.contains("(催)")){
                    name = name.replace("(催)", "");
                }
                if(name.contains("(退)")){
                    name = name.replace("(退)", "");
                }
                // The name is kept as it was if stripping the tags leaves nothing.
                if(!name.equals("")){
                    result.setName(name);					
                }
            }else if (this.atWord.equals("ys")) {
                if (kw.contains("加急")) {
                    result.setFsStr("急");
                } else if (kw.contains("等叫")) {
                    result.setFsStr("叫");
                    result.setKw(kw.replace("等叫", ""));
                } else {
                    result.setKw(kw);
                }
            } else {
                if (kw.contains("加急")) {
                    result.setFsStr("急");
                } else if (kw.contains("(叫起)")) {
                    result.setFsStr("叫");
                    result.setKw(kw.replace("(叫起)", ""));
                } else if (kw.contains("(等叫)")) {
                    result.setFsStr("叫");
                    result.setKw(kw.replace("(等叫)", ""));
                } else if (kw.contains("(叫来)")) {
                    result.setFsStr("叫");
                    result.setKw(kw.replace("(叫来)", ""));
                } else if (kw.contains("慢起")) {
                    result.setFsStr("慢");
                } else {
                    result.setKw(kw);
                }			
            }	
        }			
    }

    /**
     * 设置超时提醒的分钟数
     * 
     * @param min
     */
    public void setTimeoutLimit(int min) {
        this.alertMinutes = min;
    }

    /**
     * 更新指定桌台所有菜品的动作标识
     * 
     * @param actionDish
     * @param actionStr
     */
    public void updateDeskStatus(Dish actionDish, String actionStr) {
        for (Dish item : this.activeDishes) {
            if (item.getDesk().equals(actionDish.getDesk())) {				
                // A held dish moves to Fs 7, and actionStr becomes "起". Later dishes on the same
                // desk in this loop then match none of the branches.
                if (item.getFs() == 1 && (actionStr.equals("急") || actionStr.equals("起"))) {
                    item.setFs(7);
                    actionStr = "起";
                } else if (actionStr.equals("急")) {
                    item.setFs(4);
                } else if (actionStr.equals("停")) {
                    item.setFs(1);
                } else if (actionStr.equals("慢")) {
                    item.setFs(1);
                } else if (actionStr.equals("叫")) {
                    item.setFs(1);
                }
            }
        }
    }

    /**
     * 获取退菜待处理列表
     */
    public List<Dish> getRefundDishes() {
        return this.activeDishes2;
    }

    /**
     * 解析 MT 电文消息，根据消息类型执行换台、并台、菜品增删改等操作
     * 
     * @param mt 电文内容
     * @return 2=新增菜品或换台并台，4=已更新现有菜品，8=菜品未处理，0=解析失败
     */
    public int parseOrderMessage(String mt) {
        mt.trim();
        if (!mt.trim().equals("")) {
            try {
                String[] part = mt.trim().split("\n");
                Dish dish = new Dish();
                String ticketLine = "";
                String extraLines = "";
                int i = 0;
                for (i = 0; i < part.length; i++) {
                    int k = part[i].indexOf("桌 名：");
                    if (k >= 0) {
                        dish.setDesk(part[i].substring(k + 4).trim());
                        break;
                    }
                    // Lines are appended to ticketLine with no separator until it contains "单".
                    // After that they go to extraLines, so the ticket type can be found across
                    // wrapped header lines.
                    if (ticketLine.contains("单")) {
                        extraLines += part[i].trim();
                    } else
                        ticketLine += part[i];

                    k = part[i].indexOf("流水号：");
                    // The serial number is used as the desk only when no "桌 名：" line came first.
                    if (k >= 0 && dish.getDesk().equals("")) {
                        dish.setDesk(part[i].substring(k + 4).trim());
                        break;
                    }
                    if (part[i].indexOf("【转菜单】") >= 0) {
                        break;
                    }
                }
                // 未找到单头结束行时从头解析
                if (i >= part.length) {
                    i = 0;
                }

                String origDesk = "";
                String targetDesk = "";
                // The scan stops at the column header line ("品名"). i is left pointing at it, so
                // body parsing begins on the next line.
                for (int j = i + 1; j < part.length; j++) {
                    int k = part[j].indexOf("品名");
                    if (k >= 0) {
                        i = j;
                        break;
                    }

                    k = part[j].indexOf("账单号");
                    if (k >= 0) {
                        dish.setBillid(part[j].substring(k + 4).trim());
                        i = j;
                    }
                    k = part[j].indexOf("账 单 号：");
                    if (k >= 0) {
                        dish.setBillid(part[j].substring(k + 4).trim());
                        i = j;
                    }
                    k = part[j].indexOf("下单时间");
                    if (k >= 0) {
                        String tempdate = part[j].substring(k + 5).trim();
                        String timeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                        if (tempdate.length() == 11) {
                            // An 11-character time such as "MM-dd HH:mm" is completed with the
                            // current year and seconds. The result is yyyy- + "MM-dd HH:mm" +
                            // ":ss", which is 19 characters.
                            dish.setTime(timeStr.substring(0, 5) + tempdate + timeStr.substring(16));
                        } else if (tempdate.length() == 19) {
                            dish.setTime(tempdate);
                        } else {
                            dish.setTime(timeStr);
                        }
                        i = j;
                    }
                    k = part[j].indexOf("消费人数");
                    if (k >= 0) {
                        // The value ends at the next space after the label. If there is no space,
                        // the rest of the line is taken.
                        int t = part[j].indexOf(" ", k + 5);
                        if (t > k) {
                            dish.setPerson(extractNumber(part[j].substring(k + 5, t).trim()));
                        } else
                            dish.setPerson(extractNumber(part[j].substring(k + 5).trim()));
                        i = j;
                    }
                    k = part[j].indexOf("服务员");
                    if (k >= 0) {
                        int t = part[j].indexOf(" ", k + 4);
                        if (t > k) {
                            dish.setWaiter(part[j].substring(k + 4, t).trim());
                        } else
                            dish.setWaiter(part[j].substring(k + 4).trim());
                        i = j;
                    }
                    k = part[j].indexOf("原 台：");
                    if (k >= 0) {
                        origDesk = part[j].substring(k + 4).trim();
                    }
                    k = part[j].indexOf("目标台：");
                    if (k >= 0) {
                        targetDesk = part[j].substring(k + 4).trim();
                    }
                }

                int b = 0;
                String remark = "";
                String name = "";
                int start = 0;
                String unit = "";
                String amt = "";
                // A table change or merge needs both the source and target desk. Without both, the
                // result is 0.
                if (ticketLine.contains("换台单")) {
                    if (origDesk.equals("") || targetDesk.equals("")) {
                        b = 0;
                    } else {
                        if (moveDeskDishes(origDesk, targetDesk)) {
                            rebuildDoneView();
                        }
                        dish.setDesk(targetDesk);
                        dish.setDeskid(origDesk);
                        dish.setFs(71);
                        b = 2;
                    }
                } else if (ticketLine.contains("并台单")) {
                    if (origDesk.equals("") || targetDesk.equals("")) {
                        b = 0;
                    } else {
                        if (mergeDesk(origDesk, targetDesk)) {
                            rebuildDoneView();
                        }
                        dish.setDesk(targetDesk);
                        dish.setDeskid(origDesk);
                        dish.setFs(72);
                        b = 2;
                    }
                } else if (ticketLine.contains("叫起整单")) {
                    if (dish.getDesk().equals("")) {
                        b = 0;
                    } else {
                        changeFsStr(dish.getDesk(), "叫", "起");
                        b = 4;
                        rebuildDoneView();
                        dish.setFs(67);
                    }
                } else if (ticketLine.contains("整桌催菜单")) {
                    if (dish.getDesk().equals("")) {
                        b = 0;
                    } else {
                        changeFsStr(dish.getDesk(), "叫", "急");
                        changeFsStr(dish.getDesk(), "起", "急");
                        changeFsStr(dish.getDesk(), "即", "急");
                        this.rebuildDoneView();
                        dish.setName("整桌催菜");
                        dish.setFs(64);
                        b = 4;
                    }

                } else if (ticketLine.contains("退菜整单")) {
                    if (dish.getDesk().equals("")) {
                        b = 0;
                    } else {
                        if (refundDishes(dish.getDesk(), dish.getBillid(), dish.getBz())) {
                            rebuildDoneView();
                            dish.setName("整桌退单");
                            b = 4;
                        } else {
                            b = 0;
                        }
                        dish.setFs(69);
                    }
                } else if (ticketLine.contains("催菜单") || ticketLine.contains("转菜单") || ticketLine.contains("加菜分单")
                        || ticketLine.contains("点菜分单") || ticketLine.contains("退菜单") || ticketLine.contains("叫起分单")) {

                    // 正文结束行，第二条分隔线之后为单尾
                    int endLine = part.length;
                    // Skips the column header line.
                    i++;
                    for (; i < part.length; i++) {
                        String temp = part[i];
                        if (temp == null)
                            break;
                        
                        // 取出订单正文
                        int k = temp.indexOf("------------");
                        // The first separator opens the body only if at least 3 lines follow it.
                        // Every later separator moves endLine, so the tail starts after the last
                        // one.
                        if (k >= 0 && start == 0 && ((part.length - i) >= 3)) {
                            start = i;
                        } else if (k >= 0 && start > 0) {
                            endLine = i;
                        } else if (start > 0 && i < endLine && part[i].contains("备注：")) {
                            k = part[i].indexOf("备注");
                            if (k >= 0) {
                                remark = part[i].substring(k + 3).trim();
                            }
                        } else if (start > 0 && i < endLine && !part[i].trim().equals("")) {
                            String temp2 = part[i].trim();
                            // Body lines are taken in order: the first non-empty line is the name,
                            // then the first nonzero number is the amount, then the first line
                            // containing a number gives qty and unit. Any further lines extend the
                            // name, or the remark once one exists.
                            if (name.equals("")) {
                                name = temp2;
                            } else if (amt.equals("") && KdsCenter.parseFloatOrZero(temp2) != 0.0f) {
                                amt = temp2;
                            } else if (unit.equals("") && !extractNumber(temp2).equals("")) {
                                String numberStr = extractNumber(temp2);
                                dish.setQty(KdsCenter.parseFloatOrZero(numberStr));
                                // The unit is whatever follows the number string. For example, if
                                // the number string is "2" in "2份", the unit is "份".
                                k = temp2.indexOf(numberStr) + numberStr.length();
                                unit = temp2.substring(k).trim();
                            } else {
                                if (remark.equals(""))
                                    name += temp2;
                                else
                                    remark += temp2;
                            }
                        } else if (i > endLine) { // 解析单尾部分
                            k = part[i].indexOf("整单备注：");
                            if (k >= 0) {
                                dish.addBz(" " + part[i].substring(k + 5));
                            }
                            k = part[i].indexOf("退菜原因：");
                            if (k >= 0) {
                                dish.addBz(" " + part[i].substring(k + 5));
                            }
                            k = part[i].indexOf("划菜码：");
                            if (k >= 0) {
                                dish.setId(KdsCenter.parseLongOrZero(part[i].substring(k + 3).trim()));
                            }
                        }
                    }

                    // A trailing parenthesised part is parsed as remark keywords. A name that
                    // starts with '(' is left whole.
                    int kwIndex = name.lastIndexOf('(');
                    if (kwIndex > 0) {
                        this.parseRemark(dish, name.substring(kwIndex).trim());
                        name = name.substring(0, kwIndex).trim();
                    }
                    int freeIndex = name.lastIndexOf('[');
                    String freeStr = "";
                    int freeIndex2 = name.lastIndexOf(']');
                    // A bracketed suffix is kept with its brackets as kw. For example, "X[Y]"
                    // becomes name "X" and kw "[Y]". This applies only when '[' is past index 0
                    // and ']' comes after it.
                    if (freeIndex2 > freeIndex && freeIndex > 0) {
                        freeStr = name.substring(freeIndex, freeIndex2 + 1).trim();
                        name = name.substring(0, freeIndex).trim();
                    }

                    dish.setName(name);
                    dish.setAmt(amt);
                    dish.setUnit(unit);
                    dish.setKw(freeStr);
                    dish.addBz(remark);
                    name = dish.getName();
                    freeStr = dish.getKw();

                    dish.setDesk(dish.getDesk().replace("预订单", ""));
                    dish.setTimeout(findFilterValue(dish.getDesk(), dish.getName()));
                    // 处理催菜 |退菜
                    if (ticketLine.contains("催菜单")) {
                        dish.setFs(54);
                        Dish item = findActiveDish(dish.getDesk(), dish.getName());
                        if (item != null) {
                            this.updateFsStr(item, "急");
                            rebuildDoneView();
                            b = 4;
                        } else {
                            b = 0;
                        }

                    } else if (ticketLine.contains("退菜单")) {
                        // Refund quantities are carried as negative values.
                        float tempqty = 0f - dish.getQty();
                        String tempunit = dish.getUnit();
                        dish.setFs(59);
                        if (!refund("",dish.getDesk(), dish.getName(), tempqty,
                                        tempunit, dish.getBz(),0)) {
                            if (isPrintEnabled() && findDoneDish(dish.getDesk(), dish.getName(), tempqty, tempunit) != null) {
                                Dish temp2 = new Dish(dish);
                                temp2.setQty(tempqty);
                                outputQueue.offer(temp2);
                                dish.setFs(9);
                                dish.setState(Dish.Status.RIGHT);
                                dish.setName(dish.getName() + "-" + dish.getBz());
                                dish.setBz("");
                                mergeUnionDish(dish);
                                this.activeDishes2.add(dish);
                                b = 2;
                            } else {
                                dish.setQty(tempqty);
                                b = 8;
                            }
                        } else {
                            dish.setQty(tempqty);
                            rebuildDoneView();
                            b = 4;
                        }
                    } else if (ticketLine.contains("叫起分单")) {
                        // The status that the ticket itself carried ("即" for none), before fs 57
                        // marks it as a call-up.
                        String ticketFsStr = dish.getFsStr();
                        dish.setFs(57);
                        Dish orgdish = findCallingDish(dish.getDesk(), dish.getName());
                        if (orgdish != null) {
                            if (ticketFsStr.equals("即"))
                                this.updateFsStr(orgdish, "起");
                            else
                                this.updateFsStr(orgdish, ticketFsStr);
                            orgdish.setDuration(0);
                            rebuildDoneView();
                            b = 4;
                        } else {
                            b = 0;
                        }
                    } else if (ticketLine.contains("转菜单")) {
                        dish.setFs(70);
                        Dish orgdish = findActiveDish(origDesk, dish.getName());
                        if (orgdish != null) {
                            orgdish.addBz("  " + origDesk + "-转台");
                            orgdish.setDeskid(origDesk);
                            orgdish.setDesk(targetDesk);
                            orgdish.setIsPost(0);
                            rebuildDoneView();
                            b = 4;
                        } else {
                            b = 0;
                        }

                    }else {
                        b = addDish2(dish,null);
                    }
                }else {
                    b = 0;
                }
                if(b>0){
                    // Only messages whose Fs ends up at 51 or above are queued for output. A
                    // result of 0 is logged as a parse failure.
                    if(dish.getFs()>=51){
                        outputQueue.offer(dish);
                    }					
                    changed = true;
                    if(dish.getFs()<61&&dish.getName().trim().equals(""))
                        this.errorLog.append("无效菜品MT：").append(dish.getDishString());
                    return b;
                }
                this.errorLog.append("解析MT失败：").append(dish.getDishString());
                return b;
            } catch (Exception ex) {
                this.errorLog.append("解析MT错误：").append(ex.getLocalizedMessage());
                return 0;
            }
        }
        return 0;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
        
    }

    /**
     * 将原台所有菜品转移到目标台
     * 
     * @param dish
     * @return
     */
    public final int transferTable(Dish dish) {
        int b = 0;
        // Returns 2 when dishes moved, otherwise 8. Fs is set to 71 in both cases.
        if (moveDeskDishes(dish.getDeskid(), dish.getDesk())) {
            rebuildDoneView();
            b = 2;
        } else {
            b = 8;
        }
        dish.setFs(71);
        return b;
    }

    /**
     * 获取历史记录中指定的菜品
     * @param index
     * @return
     */
    public Dish getHistoryDish(int index) {
        // Out-of-range indexes return null.
        if (index >= 0 && index < historyDishes.size()) {
            return historyDishes.get(index);
        }
        return null;
    }

     /**
      * Parses one ticket in two passes. The header pass reads desk, people, bill id, time, waiter
      * and the ticket kind (sign). The body pass reads the dish lines and then dispatches on sign.
      * Returns 0 for blank input, for an unknown or incomplete ticket, or on any exception.
      * Exceptions include indexing past the last line, which several lookahead branches can do;
      * the catch at the end logs these to errorLog. Otherwise it returns the handler's result, or
      * 2 for a merge and 4 for a call-up or a dish move.
      */
     public int parseMt2(String mt2) {
            mt2.trim();
            if (mt2.trim().isEmpty())
                return 0;
            try {
                final String[] lines = mt2.trim().split("\n");
                Dish dish = new Dish();
                List<Dish> addDishs = new ArrayList<Dish>();
                for (int i = 0; i < lines.length; i++) {
                    if (lines[i] == null)
                        break;
                    // After this every line is trimmed, with " : " collapsed to ":" and tabs
                    // turned into spaces. The startsWith and indexOf label checks below depend on
                    // that.
                    lines[i] = lines[i].replaceAll(" : ", ":").replaceAll("\t", "    ").trim();
                }
                String sign = "";
                String fromDesk = "";
                String toDesk = "";
                // k is the single line cursor shared by both passes. The body pass continues from
                // wherever the header pass leaves it.
                int k = 0;
                // linePos is the restart line for the body pass when the header pass ends without
                // finding a title row.
                int linePos = 0;
                int diffPrice = 0;
                int closeBill = 0;
                boolean mulDish = false;
                boolean bp = false;
                // startDish is 1 only when the header pass stopped on a "name + quantity" title
                // row. The 换桌单 pass below uses it to choose between 转菜单 and 换台单.
                int startDish;
                int c1, c2, c3;
                // 解析单头，直到品项标题行或单头结束
                while (true) {
                    // No title row was found, so rewind to linePos and let the body pass rescan
                    // from the last known header field.
                    if (k >= lines.length || lines[k] == null) {
                        k = linePos;
                        startDish = 0;
                        break;
                    }
                    // Desk sits between the two labels, and +3 skips the label and its colon. For
                    // "台号:A12 人数:4", c1=0 and c2=7, so desk is "A12" and person is "4".
                    if ((c1 = lines[k].indexOf("台号")) >= 0 && (c2 = lines[k].indexOf("人数")) > 0) {
                        dish.setDesk(lines[k].substring(c1 + 3, c2).trim());
                        dish.setPerson(lines[k].substring(c2 + 3).trim());
                    } else {
                        if (lines[k].indexOf("补打") >= 0) {
                            bp = true;
                        }
                        if ((c2 = lines[k].indexOf("人数:")) >= 0) {
                            dish.setPerson(extractNumber(lines[k].substring(c2 + 3).trim()));
                        } else if (lines[k].startsWith("转桌至新桌号")) {
                            toDesk = lines[k].substring(7).trim();
                            if (lines.length > k + 1 && !lines[k + 1].isEmpty()
                                    && !lines[k + 1].startsWith("--------")) {
                                toDesk = toDesk + lines[k + 1].trim();
                            }
                        } else if (lines[k].startsWith("原桌位:") || lines[k].startsWith("原桌台:")) {
                            // 下一行不是新字段时，桌号被折行
                            String text;
                            // A next line with no "桌" and no ":" is treated as the wrapped tail of
                            // the desk. This reads lines[k + 1] unchecked.
                            if (!lines[k + 1].contains("桌") && !lines[k + 1].contains(":")) {
                                text = lines[k] + lines[k + 1];
                            } else {
                                text = lines[k];
                            }
                            // The desk is the text after the last '-' ("原桌位:大厅-A05" gives "A05").
                            // With no dash, +4 skips the four-character label.
                            int c5 = text.lastIndexOf('-');
                            if (c5 > 0) {
                                fromDesk = text.substring(c5 + 1).trim();
                            } else {
                                fromDesk = text.substring(4).trim();
                            }
                        } else if (lines[k].startsWith("转桌位:") || lines[k].startsWith("转桌台:")) {
                            int c5 = lines[k].lastIndexOf('-');
                            if (c5 > 0) {
                                toDesk = lines[k].substring(c5 + 1).trim();
                            } else {
                                toDesk = lines[k].substring(4).trim();
                            }
                        } else if (lines[k].startsWith("原桌牌号:")) {
                            fromDesk = lines[k].substring(5).trim();
                        } else if (lines[k].startsWith("原台:")) {
                            fromDesk = lines[k].substring(3).trim();
                        } else if (lines[k].startsWith("换桌牌号:")) {
                            toDesk = lines[k].substring(5).trim();
                        } else if (lines[k].contains("原桌号:") || lines[k].contains("原桌号：")) {
                            fromDesk = lines[k].substring(4).trim();
                        } else if (lines[k].startsWith("新桌号:") || lines[k].startsWith("目标台:") || lines[k].startsWith("新桌号：")) {
                            toDesk = lines[k].substring(4).trim();
                        } else if (lines[k].startsWith("新桌台")) {
                            // c2 is -1 here, because the "人数:" test above failed. This is
                            // substring(3), just past the three-character label.
                            toDesk = lines[k].substring(c2 + 4).trim();
                        } else if (lines[k].startsWith("原桌台")) {
                            fromDesk = lines[k].substring(3).trim();
                        } else if (lines[k].startsWith("转到:")) {
                            toDesk = lines[k].substring(3).trim();
                        } else if (lines[k].startsWith("转到：")) {
                            toDesk = lines[k].substring(3).trim();
                        } else if (lines[k].startsWith("转到")) {
                            toDesk = lines[k].substring(2).trim();
                        } else if (lines[k].startsWith("单号：") || lines[k].startsWith("单号:")) {
                            dish.setBillid(lines[k].substring(3).trim());
                        } else if (lines[k].startsWith("时间：")) {
                            dish.setTime(lines[k].substring(3).trim());
                        } else {
                            if (lines[k].contains("数量") && lines[k].contains("价格")) {
                                diffPrice = 1;
                            }
                            // The first matching label wins through the chained assignments. A
                            // ticket or sequence number is used as the desk only when no desk is
                            // set yet.
                            if (((c1 = lines[k].indexOf("牌号:")) >= 0 ||
                                    (c1 = lines[k].indexOf("餐牌：")) >= 0 ||
                                    (c1 = lines[k].indexOf("序号：")) >= 0 ||
                                    (c1 = lines[k].indexOf("序号:")) >= 0) && dish.getDesk().isEmpty()) {
                                dish.setDesk(lines[k].substring(c1 + 3).trim());
                            } else if ((c1 = lines[k].indexOf("桌号:")) >= 0 || (c1 = lines[k].indexOf("桌台:")) >= 0 || (c1 = lines[k].indexOf("桌台：")) >= 0) {
                                if ((c2 = lines[k].lastIndexOf('-')) > 0) {
                                    dish.setDesk(lines[k].substring(c2 + 1).trim());
                                } else
                                    dish.setDesk(lines[k].substring(c1 + 3).trim());
                            } else if ((c1 = lines[k].indexOf("桌台号:")) >= 0 || (c1 = lines[k].indexOf("桌台号：")) >= 0) {
                                // "桌台号:" lines keep only the last space-separated token when there
                                // is one.
                                if ((c2 = lines[k].lastIndexOf(' ')) > 0) {
                                    dish.setDesk(lines[k].substring(c2 + 1).trim());
                                } else
                                    dish.setDesk(lines[k].substring(c1 + 4).trim());
                            } else if (((c1 = lines[k].indexOf("桌 名：")) >= 0 || (c1 = lines[k].indexOf("取餐号")) >= 0
                                    || (c1 = lines[k].indexOf("流水号")) >= 0) && dish.getDesk().isEmpty()) {
                                dish.setDesk(lines[k].substring(c1 + 4).trim());
                            } else {
                                if ((c1 = lines[k].indexOf("账单号")) >= 0) {
                                    dish.setBillid(lines[k].substring(c1 + 4).trim());
                                    // The body pass restarts after the bill-number line.
                                    linePos = k + 1;
                                }
                                if ((c1 = lines[k].indexOf("下单时间")) >= 0) {
                                    String temp = lines[k].substring(c1 + 5).trim();
                                    String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                                    // now is always 19 characters. An 11-character "MM-dd HH:mm"
                                    // gets the current "yyyy-" in front and ":ss" behind, giving
                                    // 5+11+3 = 19 characters. Any other length except 19 falls
                                    // back to the current time.
                                    if (temp.length() == 11)
                                        dish.setTime(now.substring(0, 5) + temp + now.substring(16));
                                    else if (temp.length() == 19)
                                        dish.setTime(temp);
                                    else
                                        dish.setTime(now);
                                    // The time line becomes the restart point only while linePos
                                    // is still near the top.
                                    if (linePos < 3)
                                        linePos = k;
                                }
                                if ((c1 = lines[k].indexOf("消费人数")) >= 0) {
                                    // The person count runs from after "消费人数" and its separator to
                                    // the next space, or to the end of the line.
                                    if ((c2 = lines[k].indexOf(' ', c1 + 5)) > c1)
                                        dish.setPerson(extractNumber(lines[k].substring(c1 + 5, c2).trim()));
                                    else
                                        dish.setPerson(extractNumber(lines[k].substring(c1 + 5).trim()));
                                    linePos = k;
                                }
                                if ((c1 = lines[k].indexOf("服务员")) >= 0) {
                                    if ((c2 = lines[k].indexOf(' ', c1 + 4)) > c1)
                                        dish.setWaiter(lines[k].substring(c1 + 4, c2).trim());
                                    else
                                        dish.setWaiter(lines[k].substring(c1 + 4).trim());
                                    linePos = k;
                                }
                                if ((c1 = lines[k].indexOf("原 台：")) >= 0) {
                                    fromDesk = lines[k].substring(c1 + 4).trim();
                                }
                                if ((c1 = lines[k].indexOf("目标台：")) >= 0) {
                                    toDesk = lines[k].substring(c1 + 4).trim();
                                }
                                // Lines containing "流水号：" take no further header processing.
                                if (lines[k].indexOf("流水号：") < 0) {
                                    // A single-line title row ends the header with k on it. The
                                    // body pass then sees the same row and sets yk.
                                    if ((lines[k].contains("品") && lines[k].contains("数量")) || (lines[k].contains("名称") && lines[k].contains("数量"))) {
                                        startDish = 1;
                                        break;
                                    }
                                    // A title split over two lines ("品项" then "数量"). The quantity
                                    // line is overwritten with dashes so the body pass reads it as
                                    // a separator and not as a dish.
                                    if (k > 1 && lines[k - 1].contains("品项") && lines[k].contains("数量")) {
                                        // 去除品名 数量标题
                                        lines[k] = "--------------";
                                        startDish = 1;
                                        break;
                                    }
                                    if ((c1 = lines[k].indexOf("来客:")) >= 0) {
                                        dish.setPerson(extractNumber(lines[k].substring(c1 + 3).trim()));
                                        linePos = k + 1;
                                    } else if (lines[k].startsWith("时间:")) {
                                        String v = lines[k].substring(3).trim();
                                        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                                        // A 5-character "HH:mm" gets the current "yyyy-MM-dd " and
                                        // ":ss", giving 11+5+3 = 19 characters.
                                        if (v.length() == 5)
                                            dish.setTime(now.substring(0, 11) + v + now.substring(16));
                                        else if (v.length() == 19)
                                            dish.setTime(v);
                                        else
                                            dish.setTime(now);
                                        if (linePos < 3)
                                            linePos = k;
                                    } else if (lines[k].startsWith("送达:")) {
                                        dish.addBz(lines[k].substring(3).trim());
                                    } else if (lines[k].startsWith("订单编号：")) {
                                        dish.setBillid(lines[k].substring(5).trim());
                                        // closeBill lets a later 备注： span the following lines. The
                                        // 总单 check only works if the sign line came before this
                                        // one.
                                        closeBill = 1;
                                        if (sign.startsWith("(总单)制作单"))
                                            mulDish = true;
                                    } else if ((c2 = lines[k].indexOf("桌号：")) >= 0) {
                                        dish.setDesk(lines[k].substring(c2 + 3).trim());
                                    } else if ((c2 = lines[k].indexOf("人数：")) >= 0) {
                                        dish.setPerson(extractNumber(lines[k].substring(c2 + 3).trim()));
                                    } else if ((c2 = lines[k].indexOf("取单号：")) >= 0 && dish.getDesk().isEmpty()) {
                                        dish.setDesk(lines[k].substring(c2 + 4).trim());
                                    } else if ((c2 = lines[k].indexOf("备注：")) >= 0) {
                                        dish.addBz(lines[k].substring(c2 + 3).trim());
                                        // The remark continues onto the next line unless that line
                                        // is a dashed separator.
                                        if (lines.length > k + 1 && !lines[k + 1].contains("-------"))
                                            dish.addBz(lines[k + 1].trim());
                                    } else {
                                        // A bare "数量" line ends the header with startDish 0. It is
                                        // blanked to dashes so the body pass does not read it as a
                                        // dish name.
                                        if (lines[k].equals("数量")) {
                                            lines[k] = "--------------";
                                            startDish = 0;
                                            break;
                                        }
                                        // "[A01]" / "换入" / "[B02]" on three lines gives fromDesk
                                        // A01 and toDesk B02. The k bounds keep both neighbour
                                        // reads in range.
                                        if (lines[k].equals("换入") && k > 2 && k < lines.length - 1) {
                                            if (lines[k - 1].trim().startsWith("[") && lines[k + 1].trim().startsWith("[")) {
                                                fromDesk = lines[k - 1].trim().substring(1, lines[k - 1].trim().length() - 1).trim();
                                                toDesk = lines[k + 1].trim().substring(1, lines[k + 1].trim().length() - 1).trim();
                                            }
                                            sign = "换台单";
                                            // Rewind so the body pass rescans from the last header
                                            // field.
                                            k = linePos;
                                            startDish = 0;
                                            break;
                                        }
                                        // For "[A01 (1)]移入[B02 (2)]": c1=5 and substring(1, 4) is
                                        // "A01". c2=8, so c2+4=12 and the target runs to c3-1=15,
                                        // giving "B02". The character just before each '(' is
                                        // dropped.
                                        if ((c2 = lines[k].indexOf("]移入[")) > 0 && lines[k].startsWith("[")) {
                                            c1 = lines[k].indexOf("(");
                                            c3 = lines[k].lastIndexOf("(");
                                            if (c1 > 1 && c3 > c2 + 4) {
                                                fromDesk = lines[k].substring(1, c1 - 1).trim();
                                                toDesk = lines[k].substring(c2 + 4, c3 - 1).trim();
                                            }
                                            sign = "转菜单";
                                            k = linePos;
                                            startDish = 0;
                                            break;
                                        }
                                        if ((c1 = lines[k].indexOf("牌号：")) >= 0) {
                                            String v = lines[k].substring(c1 + 3).trim();
                                            if ((c2 = v.lastIndexOf(' ')) > 0) {
                                                dish.setDesk(v.substring(c2 + 1).trim());
                                            } else
                                                dish.setDesk(v);
                                        } else if ((c1 = lines[k].indexOf("人员姓名：")) >= 0) {
                                            dish.setWaiter(lines[k].substring(c1 + 5).trim());
                                        } else {
                                            // Marker lines give the 追加单 kind only when no kind is
                                            // known yet.
                                            if (sign.isEmpty() && lines[k].equals("kds")) {
                                                sign = "【追加单】";
                                            }
                                            if (sign.isEmpty() && lines[k].equals("厨打小票")) {
                                                sign = "【追加单】";
                                            }
                                            if (sign.isEmpty()) {
                                                if (lines[k].contains("【退单】") || lines[k].contains("【退】")) {
                                                    sign = "退菜单";
                                                }
                                            }
                                            // 换桌标记
                                            c1 = lines[k].indexOf("注：");
                                            c2 = lines[k].indexOf(" ");
                                            c3 = lines[k].indexOf("换到");
                                            if (c1 >= 0 && c2 > 0 && c3 > c2) {
                                                fromDesk = lines[k].substring(c2, c3).trim();
                                                String tempDesk = lines[k].substring(c3 + 2).trim();
                                                c2 = tempDesk.indexOf(" ");
                                                if (c2 > 0) {
                                                    // 长行的目标桌号可能折行到下一行
                                                    if (lines[k].length() >= 16) {
                                                        toDesk = tempDesk.substring(c2).trim() + lines[k + 1].trim();
                                                    } else
                                                        toDesk = tempDesk.substring(c2).trim();
                                                } else {
                                                    // 目标桌号在后面的行
                                                    if (!lines[k + 1].trim().isEmpty())
                                                        toDesk = lines[k + 1].trim();
                                                    else if (lines.length > k + 2 && !lines[k + 2].trim().isEmpty())
                                                        toDesk = lines[k + 2].trim();
                                                }
                                                sign = "换台单";
                                            }
                                            // c2 is the first space of the line, unless the
                                            // 注：block above matched. In that case it has been
                                            // reused as a space index inside tempDesk. "换桌到 " is
                                            // four characters, but +3 keeps the space, which trim
                                            // then removes.
                                            if ((c2 > 0) && (c3 = lines[k].indexOf("换桌到 ")) > c2) {
                                                String temp = lines[k];
                                                if (lines.length > k + 1 && !lines[k + 1].isEmpty())
                                                    temp += lines[k + 1];
                                                // 去除-号
                                                fromDesk = temp.substring(0, c3).replaceAll("-", "").trim();
                                                toDesk = temp.substring(c3 + 3).replaceAll("-", "").trim();
                                                sign = "换台单";
                                            }

                                            // 退项单 overrides any kind set before. 厨打分单 takes its
                                            // kind from the first line of the ticket.
                                            if (lines[k].contains("退项单")) {
                                                sign = "退菜单";
                                            } else if (lines[k].contains("厨打分单")) {
                                                if (lines[0].contains("退菜")) {
                                                    sign = "退菜单";
                                                } else if (lines[0].contains("换台")) {
                                                    sign = "换台单";
                                                } else if (lines[0].contains("催菜")) {
                                                    sign = "催菜单";
                                                } else {
                                                    sign = "制作单";
                                                }
                                            } else if (sign.isEmpty() && (lines[k].contains("催菜单") || lines[k].contains("换台单") || lines[k].contains("并台单")
                                                    || lines[k].contains("转菜单") || lines[k].contains("叫起整单") || lines[k].contains("叫起分单")
                                                    || lines[k].contains("厨打单") || lines[k].contains("转桌单") || lines[k].contains("追加单")
                                                    || lines[k].contains("换桌") || lines[k].contains("点菜单") || lines[k].contains("加菜单")
                                                    || lines[k].contains("桌台更换单") || lines[k].contains("转台单") || lines[k].contains("换桌单")
                                                    || lines[k].contains("点菜分单") || lines[k].contains("加菜分单") || lines[k].contains("制作分单")
                                                    || lines[k].contains("制作单") || lines[k].contains("退菜单") || lines[k].contains("起菜单")
                                                    || lines[k].contains("后厨联") || lines[k].contains("后厨单") || lines[k].contains("退菜联"))) {
                                                sign = lines[k];
                                            } else if ((c1 = lines[k].indexOf("【")) >= 0) {
                                                // setBz replaces any earlier remark, and the
                                                // delivery-time words are stripped out.
                                                dish.setBz(lines[k].substring(c1).trim().replaceAll("立即送达/", "").replaceAll("送达", ""));
                                            } else if ((c1 = lines[k].indexOf("饿了么外卖")) >= 0) {
                                                dish.setDesk("饿了么" + lines[k].substring(c1 + 5).trim());
                                                dish.setIsTakout(1);
                                            } else if ((c1 = lines[k].indexOf("美团外卖")) >= 0) {
                                                if (lines[k].substring(c1 + 4).trim().isEmpty()) {
                                                    dish.setDesk("美团" + lines[k].substring(0, c1).trim());
                                                } else
                                                    dish.setDesk("美团" + lines[k].substring(c1 + 4).trim());
                                                dish.setIsTakout(1);
                                            } else if ((c1 = lines[k].indexOf("[美团]")) >= 0 && dish.getDesk().isEmpty()) {
                                                dish.setDesk("美团" + lines[k].substring(c1 + 4).trim());
                                                dish.setIsTakout(1);
                                            } else if ((c1 = lines[k].indexOf("[饿了么]")) >= 0 && dish.getDesk().isEmpty()) {
                                                dish.setDesk("饿了么" + lines[k].substring(c1 + 5).trim());
                                                dish.setIsTakout(1);
                                            } else if ((c1 = lines[k].indexOf("[自营外卖]")) >= 0 && dish.getDesk().isEmpty()) {
                                                dish.setDesk("外卖" + lines[k].substring(c1 + 6).trim());
                                                dish.setIsTakout(1);
                                                // When nothing follows the marker, the untrimmed
                                                // text before it is appended. "12号自营外卖" gives
                                                // "外卖12号".
                                                if (c1 > 0 && dish.getDesk().equals("外卖")) {
                                                    dish.setDesk(dish.getDesk() + lines[k].substring(0, c1));
                                                }
                                            } else if ((c1 = lines[k].indexOf("自营外卖")) >= 0 && dish.getDesk().isEmpty()) {
                                                dish.setDesk("外卖" + lines[k].substring(c1 + 4).trim());
                                                dish.setIsTakout(1);
                                                if (c1 > 0 && dish.getDesk().equals("外卖")) {
                                                    dish.setDesk(dish.getDesk() + lines[k].substring(0, c1));
                                                }
                                            } else if ((c1 = lines[k].indexOf("[淘宝闪购]")) >= 0 && dish.getDesk().isEmpty()) {
                                                dish.setDesk("淘宝" + lines[k].substring(c1 + 6).trim());
                                                dish.setIsTakout(1);
                                            } else if ((c1 = lines[k].indexOf("淘宝闪购")) >= 0 && dish.getDesk().isEmpty()) {
                                                dish.setDesk("淘宝" + lines[k].substring(c1 + 4).trim());
                                                dish.setIsTakout(1);
                                                if (c1 > 0 && dish.getDesk().equals("淘宝")) {
                                                    dish.setDesk(dish.getDesk() + lines[k].substring(0, c1));
                                                }
                                            } else if ((c1 = lines[k].indexOf("[京东外卖]")) >= 0 && dish.getDesk().isEmpty()) {
                                                dish.setDesk("京东" + lines[k].substring(c1 + 6).trim());
                                                dish.setIsTakout(1);
                                            } else if ((c1 = lines[k].indexOf("京东外卖")) >= 0 && dish.getDesk().isEmpty()) {
                                                dish.setDesk("京东" + lines[k].substring(c1 + 4).trim());
                                                dish.setIsTakout(1);
                                                if (c1 > 0 && dish.getDesk().equals("京东")) {
                                                    dish.setDesk(dish.getDesk() + lines[k].substring(0, c1));
                                                }
                                            } else if (dish.getIsTakout() == 1 && lines[k].contains("------------") && linePos < 3) {
                                                startDish = 0;
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    // 流水号：行不处理
                                }
                            }
                        }
                    }
                    k++;
                }
                // Lines after dishEnd are footer lines. It drops to a separator's index once a
                // dish with a quantity is closed by that separator.
                int dishEnd = lines.length;
                // Second attempt for 换桌单 over the remaining lines. The last matching line wins,
                // and a ticket with a dish title row becomes a dish move (转菜单) rather than a desk
                // change.
                if (sign.contains("换桌单") && (fromDesk.isEmpty() || toDesk.isEmpty())) {
                    // 桌号未取全时重新提取一次
                    for (int i = k; i < lines.length; i++) {
                        c2 = lines[i].indexOf(" ");
                        c3 = lines[i].indexOf("换桌到 ");
                        if (c2 > 0 && c3 > c2) {
                            String text = lines[i];
                            if (lines.length > i + 1 && !lines[i + 1].isEmpty())
                                text += lines[i + 1];
                            fromDesk = text.substring(0, c3).replaceAll("-", "").trim();
                            toDesk = text.substring(c3 + 3).replaceAll("-", "").trim();
                            if (startDish != 0)
                                sign = "转菜单";
                            else
                                sign = "换台单";
                        }
                    }
                }
                // The remaining lines are joined with no separator, so a "(A)的品项已换到(B)" split
                // across lines is still found.
                if (sign.contains("桌台更换单") && (fromDesk.isEmpty() || toDesk.isEmpty())) {
                    // 合并余下各行后提取原桌和新桌
                    StringBuilder builder = new StringBuilder();
                    for (int i = k; i < lines.length; i++) {
                        builder.append(lines[i].trim());
                    }
                    String text = builder.toString();
                    c1 = text.indexOf("(");
                    c2 = text.indexOf(")的品项已换到(", c1);
                    // ")的品项已换到(" is 8 characters, so start is the first character of the new desk.
                    // c1 > 0 rejects a '(' at position 0.
                    int start = c2 + 8;
                    c3 = text.indexOf(")", start);
                    if (c1 > 0 && c2 > c1 && c3 > c2) {
                        fromDesk = text.substring(c1 + 1, c2);
                        toDesk = text.substring(start, c3).trim();
                    } else {
                        c1 = text.indexOf("桌台(");
                        c2 = text.indexOf(")的品项已换到桌台(", c1);
                        // ")的品项已换到桌台(" is 10 characters. +3 at c1 skips "桌台(".
                        start = c2 + 10;
                        c3 = text.indexOf(")", start);
                        if (c1 > 0 && c2 > c1 && c3 > c2) {
                            fromDesk = text.substring(c1 + 3, c2);
                            toDesk = text.substring(start, c3).trim();
                        }
                    }
                }
                int res;
                if (sign.contains("换台单") || sign.contains("桌台更换单") || sign.contains("转台单") || sign.contains("换桌单")
                        || sign.contains("转桌单")) {
                    // Both desks are required, otherwise the ticket fails with 0. Only the last
                    // space-separated token of each is kept. Desk carries the new desk and deskid
                    // the old one.
                    if (!fromDesk.isEmpty() && !toDesk.isEmpty()) {
                        c1 = toDesk.lastIndexOf(' ');
                        if (c1 > 0) {
                            toDesk = toDesk.substring(c1 + 1).trim();
                        }
                        c2 = fromDesk.lastIndexOf(' ');
                        if (c2 > 0) {
                            fromDesk = fromDesk.substring(c2 + 1).trim();
                        }
                        dish.setDesk(toDesk);
                        dish.setDeskid(fromDesk);
                        res = transferTable(dish);
                    } else {
                        res = 0;
                    }
                } else if (sign.contains("并台单")) {
                    // Returns 2 whether or not mergeDesk reports a change. The view is rebuilt
                    // only on a change.
                    if (!fromDesk.equals("") && !toDesk.equals("")) {
                        if (mergeDesk(fromDesk, toDesk)) {
                            rebuildDoneView();
                        }
                        dish.setDesk(toDesk);
                        dish.setDeskid(fromDesk);
                        dish.setFs(72);
                        res = 2;
                    } else {
                        res = 0;
                    }
                } else if (sign.contains("叫起整单")) {
                    if (!dish.getDesk().isEmpty()) {
                        changeFsStr(dish.getDesk(), "叫", "起");
                        rebuildDoneView();
                        dish.setFs(67);
                        res = 4;
                    } else {
                        res = 0;
                    }
                } else if (sign.contains("催菜单") || sign.contains("转菜单") || sign.contains("叫起分单") || sign.contains("点菜分单")
                        || sign.contains("加菜分单") || sign.contains("制作分单") || sign.contains("制作单") || sign.contains("退菜单")
                        || sign.contains("起菜单") || sign.contains("后厨联") || sign.contains("后厨单") || sign.contains("厨打单")
                        || sign.contains("追加单") || sign.contains("点菜单") || sign.contains("加菜单") || sign.contains("换桌")
                        || sign.contains("退菜联")) {
                    // yk is the line where the dish section starts, and 0 means not found yet. For
                    // 厨打单 it starts at 0, so the first separator with room after it sets yk.
                    int yk = sign.contains("厨打单") ? 0 : k;
                    String dishName = "";
                    String kws = "";
                    String qtyString = "";
                    boolean showFullSize = false;
                    boolean amtStr = false;
                    boolean firstSize = false;
                    boolean unitColumn = false;
                    String sizeStr = "";
                    String bz = "";
                    for (; k < lines.length; k++) {
                        if (lines[k] == null)
                            break;
                        if ((c1 = lines[k].indexOf("下单时间")) >= 0) {
                            dish.setTime(lines[k].substring(c1 + 5).trim());
                            // A 16-character "yyyy-MM-dd HH:mm" is padded with the current ":ss".
                            if (dish.getTime().length() == 16) {
                                DateFormat format = new SimpleDateFormat(":ss");
                                Date date = new Date();
                                dish.setTime(dish.getTime() + format.format(date));
                            }
                        } else if ((c1 = lines[k].indexOf("打印时间:")) >= 0) {
                            if (dish.getTime().isEmpty())
                                dish.setTime(lines[k].substring(c1 + 5).trim());
                        } else if (lines[k].startsWith("订单编号:")) {
                            dish.setBillid(lines[k].substring(5).trim());
                            closeBill = 1;
                        } else if (lines[k].startsWith("订单号")) {
                            dish.setBillid(lines[k].substring(4).trim());
                        } else if (lines[k].startsWith("操作人")) {
                            dish.setWaiter(lines[k].substring(4).trim());
                        } else if (lines[k].equals("商品名称") || lines[k].equals("数量")) {
                            dishName = "";
                        } else if ((lines[k].contains("品") && lines[k].contains("数量"))
                                || (lines[k].contains("名称") && lines[k].contains("数量"))) {
                            dishName = "";
                            yk = k;
                        } else {
                            if ((c2 = lines[k].indexOf("备注：")) >= 0) {
                                dish.addBz(lines[k].substring(c2 + 3).trim());
                                // After an order-number line, the remark may wrap over two more
                                // lines. yk resets so the next separator restarts the dish
                                // section.
                                if (closeBill != 0) {
                                    // 整单备注后有可能换行
                                    if (lines.length > k + 1 && !lines[k + 1].contains("-------")) {
                                        dish.addBz(lines[k + 1].trim());
                                        if (lines.length > k + 2 && !lines[k + 2].contains("-------"))
                                            dish.addBz(lines[k + 2].trim());
                                    }
                                    yk = 0;
                                }
                                continue;
                            }
                            if ((c2 = lines[k].indexOf("[BARCODE:")) >= 0) {
                                // "[BARCODE:" is 9 characters. The number after it becomes the
                                // dish id.
                                dish.setId(KdsCenter.parseLongOrZero(extractNumber(lines[k].substring(c2 + 9))));
                                continue;
                            }
                            if ((c2 = lines[k].indexOf("[口味:")) >= 0) {
                                // A flavour tag adds a remark but does not skip the line, so the
                                // rest of the loop still reads it.
                                if ((c3 = lines[k].indexOf("]", c2 + 3)) > c2 + 3)
                                    dish.addBz(lines[k].substring(c2 + 4, c3).trim());
                                else
                                    dish.addBz(lines[k].substring(c2 + 4).trim());
                            }
                            c2 = lines[k].indexOf("------------");
                            // The first separator with at least two lines after it opens the dish
                            // section.
                            if (c2 >= 0 && yk == 0 && lines.length - k >= 3) {
                                yk = k;
                            } else if (c2 >= 0 && yk > 0) {
                                if (dish.getQty() == 0 && !qtyString.isEmpty())
                                    dish.setQty(KdsCenter.parseFloatOrZero(qtyString));
                                if (dishName.isEmpty())
                                    continue;
                                if (dish.getQty() != 0) {
                                    dishEnd = k;
                                    continue;
                                }
                                dish.addBz(dishName);
                                dishName = "";
                            } else if (yk <= 0 || k >= dishEnd || lines[k].trim().isEmpty()) {
                                // Only lines strictly past dishEnd are read as footer. Blank lines
                                // and lines before yk fall through unused.
                                if (k > dishEnd) {
                                    // 品项之后的单尾信息
                                    if (lines[k].contains("品") && lines[k].contains("数量")) {
                                        dishEnd = lines.length;
                                        dishName = "";
                                        sizeStr = "";
                                    } else if ((c2 = lines[k].indexOf("单号:")) >= 0) {
                                        dish.setBillid(lines[k].substring(c2 + 3).trim());
                                    } else if ((c2 = lines[k].indexOf("操作人:")) >= 0) {
                                        dish.setWaiter(lines[k].substring(c2 + 4).trim());
                                    } else if ((c2 = lines[k].indexOf("下单人:")) >= 0) {
                                        dish.setWaiter(lines[k].substring(c2 + 4).trim());
                                    } else if ((c2 = lines[k].indexOf("备注:")) >= 0) {
                                        dish.addBz(lines[k].substring(c2 + 3).trim());
                                    } else if ((c2 = lines[k].indexOf("整单备注")) >= 0) {
                                        dish.addBz(lines[k].substring(c2 + 5).trim());
                                    } else if ((c2 = lines[k].indexOf("时间:")) >= 0 && dish.getTime().isEmpty()) {
                                        dish.setTime(lines[k].substring(c2 + 3).trim());
                                    } else if ((c2 = lines[k].indexOf("退菜原因")) >= 0) {
                                        dish.addBz(lines[k].substring(c2 + 5).trim());
                                    } else {
                                        // A 注：…换到 footer line moves the dish from the desk before
                                        // "换到" to the ticket's own desk.
                                        c1 = lines[k].indexOf("注：");
                                        c2 = lines[k].indexOf(" ");
                                        c3 = lines[k].indexOf("换到");
                                        if (c1 >= 0 && c2 > 0 && c3 > c2) {
                                            fromDesk = lines[k].substring(c2, c3).trim();
                                            toDesk = dish.getDesk();
                                        }
                                    }
                                } else if ((c2 = lines[k].indexOf("打印时间:")) >= 0 && dish.getTime().isEmpty()) {
                                    dish.setTime(lines[k].substring(c2 + 5).trim());
                                }
                            } else if (lines[k].startsWith("就餐方式:")) {
                            } else if (lines[k].startsWith("人数:")) {
                                dish.setPerson(extractNumber(lines[k].substring(3).trim()));
                            } else if (lines[k].startsWith("退菜时间")) {
                                dish.setTime(lines[k].substring(5).trim());
                            } else if (lines[k].startsWith("商品") && lines[k].contains("数量")) {
                                dishName = "";
                            } else if ((c2 = lines[k].indexOf("备注信息")) >= 0) {
                                bz = lines[k].substring(c2 + 5).trim();
                                showFullSize = false;
                                amtStr = true;
                                firstSize = false;
                            } else if ((c2 = lines[k].indexOf("备注:")) >= 0) {
                                // Drops the text from the privacy-number label through "餐具" and
                                // keeps what is around it. "少辣 收餐人隐私号… 餐具3份" keeps "少辣 " and "3份".
                                String v = lines[k].substring(c2 + 3).trim();
                                int pos2 = v.indexOf("收餐人隐私号");
                                c3 = v.indexOf("餐具");
                                if (pos2 >= 0 && c3 > pos2) {
                                    if (pos2 > 0)
                                        bz = bz + v.substring(0, pos2);
                                    if (c3 > 0)
                                        bz = bz + v.substring(c3 + 2);
                                } else {
                                    bz = bz + v;
                                }
                                showFullSize = false;
                                amtStr = true;
                                firstSize = false;
                            } else if ((c2 = lines[k].indexOf("退菜原因")) >= 0) {
                                bz = lines[k].substring(c2 + 5).trim();
                                showFullSize = false;
                                amtStr = true;
                                firstSize = false;
                            } else if ((c2 = lines[k].indexOf("做法:")) >= 0) {
                                if ((c3 = lines[k].indexOf(' ', c2 + 3)) > c2)
                                    kws = kws + " " + lines[k].substring(c2 + 3, c3).trim() + lines[k].substring(c3 + 1).trim();
                                else
                                    kws = kws + " " + lines[k].substring(c2 + 3).trim();
                                showFullSize = false;
                                amtStr = false;
                                firstSize = true;
                            } else if ((c2 = lines[k].indexOf("规格:")) >= 0) {
                                if ((c3 = lines[k].indexOf(' ', c2 + 3)) > c2)
                                    bz = bz + " " + lines[k].substring(c2 + 3, c3).trim() + lines[k].substring(c3 + 1).trim();
                                else
                                    bz = bz + " " + lines[k].substring(c2 + 3).trim();
                                showFullSize = false;
                                amtStr = true;
                                firstSize = false;
                            } else if ((c2 = lines[k].indexOf("-加料:")) >= 0) {
                                kws = kws + lines[k].substring(c2 + 4).trim();
                                showFullSize = false;
                                amtStr = false;
                                firstSize = true;
                            } else {
                                String v = lines[k].trim();
                                if (v.equals("单位")) {
                                    // A bare "单位" header means quantity and unit come on separate
                                    // lines. See the unitColumn branch below.
                                    unitColumn = true;
                                    continue;
                                }
                                int posx = v.lastIndexOf("x");
                                // Multi-dish takeout layout: "name x2 unit". The number must
                                // follow the 'x' directly, or the unit offset lands wrong.
                                if (mulDish && dish.getIsTakout() == 1 && posx > 0 && !extractNumber(v.substring(posx)).isEmpty()) {
                                    String qty = extractNumber(v.substring(posx));
                                    if (dishName.isEmpty()) {
                                        dishName = v.substring(0, posx).trim();
                                        dish.setQty(KdsCenter.parseFloatOrZero(qty));
                                        continue;
                                    } else if (v.charAt(1) == '.') {
                                        // 新的一道菜开始，先保存上一道
                                        Dish d = new Dish(dish);
                                        if (bp)
                                            d.setName("[补]" + stripDishNumber(dishName));
                                        else
                                            d.setName(stripDishNumber(dishName));
                                        d.setUnit(sizeStr);
                                        d.addBz(bz);
                                        d.setKw(kws);
                                        addDishs.add(d);
                                        dish.setQty(KdsCenter.parseFloatOrZero(qty));
                                        sizeStr = v.substring(posx + 1 + qty.length()).trim();
                                        dishName = v.substring(2, posx).trim();
                                        bz = "";
                                        kws = "";
                                        continue;
                                    } else if (v.charAt(0) == '-') {
                                        if (dishName.charAt(0) == '-') {
                                            Dish d = new Dish(dish);
                                            if (bp)
                                                d.setName("[补]" + stripDishNumber(dishName));
                                            else
                                                d.setName(stripDishNumber(dishName));
                                            d.setUnit(sizeStr);
                                            d.addBz(bz);
                                            d.setKw(kws);
                                            addDishs.add(d);
                                        } else {
                                            bz = dishName + bz;
                                        }
                                        dish.setQty(KdsCenter.parseFloatOrZero(qty));
                                        sizeStr = v.substring(posx + 1 + qty.length()).trim();
                                        dishName = v.substring(0, posx).trim();
                                        continue;
                                    }
                                }

                                // A set-meal or channel title line becomes the remark prefix. The
                                // quantity and name reset, and showFullSize makes the next line
                                // the dish.
                                if ((v.contains("美团") || v.contains("抖音") || v.contains("套餐") || v.contains("人餐"))
                                        && (v.contains("人") || v.contains("餐") || v.contains("元"))) {
                                    // 套餐标题行作为备注，后续行为套餐内容
                                    if (v.startsWith("1.")) {
                                        bz = dishName + v.substring(2);
                                    } else
                                        bz = dishName + v;
                                    dish.setQty(0.0F);
                                    dishName = "";
                                    sizeStr = "";
                                    showFullSize = true;
                                    continue;
                                }
                                // Every branch except the last ends set-meal mode. A "(退)-" prefix
                                // is 4 characters. The line is then split as "name qty unit" on
                                // its last space.
                                if (showFullSize) {
                                    if (v.startsWith("(退)-")) {
                                        v = v.substring(4);
                                        showFullSize = false;
                                    } else if (v.startsWith("(")) {
                                        showFullSize = false;
                                    } else if (v.startsWith("-") || v.startsWith(".")) {
                                        v = v.substring(1);
                                        showFullSize = false;
                                    } else {
                                        if (KdsCenter.parseFloatOrZero(v) == 0)
                                            bz = bz + v;
                                        v = dishName;
                                    }
                                    posx = v.lastIndexOf(' ');
                                    if (posx > 0 && !extractNumber(v.substring(posx)).isEmpty()) {
                                        String qty = extractNumber(v.substring(posx));
                                        dish.setQty(KdsCenter.parseFloatOrZero(qty));
                                        sizeStr = v.substring(posx + 1 + qty.length()).trim();
                                        dishName = v.substring(0, posx).trim();
                                    } else
                                        dishName = v;
                                    continue;
                                }
                                // First line of a dish. The name and quantity are split on a tab,
                                // or else on the last space when that column holds a number.
                                if (dishName.isEmpty()) {
                                    posx = v.indexOf(9);
                                    int posy = v.lastIndexOf(' ');
                                    if (posx > 1) {
                                        dishName = v.substring(0, posx).trim();
                                        String temp = v.substring(posx).trim();
                                        String qty = extractNumber(temp);
                                        dish.setQty(KdsCenter.parseFloatOrZero(qty));
                                        sizeStr = temp.substring(temp.indexOf(qty) + qty.length()).trim();
                                    } else if (posy > 1 && !extractNumber(v.substring(posy)).isEmpty()) {
                                        dishName = v.substring(0, posy).trim();
                                        String temp = v.substring(posy).trim();
                                        int posz = dishName.lastIndexOf(' ');
                                        // 带价格列时，最后一列是金额，前一列是数量
                                        if (diffPrice != 0 && posz > 1 && !extractNumber(dishName.substring(posz)).isEmpty()) {
                                            qtyString = extractNumber(temp);
                                            String q1 = extractNumber(dishName.substring(posz));
                                            dish.setQty(KdsCenter.parseFloatOrZero(q1));
                                            sizeStr = dishName.substring(posz + 1 + q1.length()).trim();
                                            dishName = dishName.substring(0, posz).trim();
                                        } else {
                                            String qty = extractNumber(temp);
                                            dish.setQty(KdsCenter.parseFloatOrZero(qty));
                                            sizeStr = temp.substring(temp.indexOf(qty) + qty.length()).trim();
                                        }
                                    } else
                                        dishName = v;

                                    amtStr = false;
                                    firstSize = false;
                                } else if (qtyString.isEmpty() && KdsCenter.parseFloatOrZero(v) != 0) {
                                    qtyString = v;
                                } else if (v.startsWith("x") && KdsCenter.parseFloatOrZero(extractNumber(v)) != 0) {
                                    String qty = extractNumber(v);
                                    dish.setQty(KdsCenter.parseFloatOrZero(qty));
                                    sizeStr = v.substring(v.indexOf(qty) + qty.length()).trim();
                                } else if (dish.getQty() == 0 && sizeStr.isEmpty() && KdsCenter.parseFloatOrZero(extractNumber(v)) != 0) {
                                    String qty = extractNumber(v);
                                    dish.setQty(KdsCenter.parseFloatOrZero(qty));
                                    sizeStr = v.substring(v.indexOf(qty) + qty.length()).trim();
                                } else if (amtStr) {
                                    bz = bz + v;
                                } else if (firstSize) {
                                    kws = kws + v;
                                } else if (v.contains(" ") && v.contains("(") && v.contains(".")) {
                                    posx = v.lastIndexOf("X");
                                    if (posx == -1)
                                        posx = v.lastIndexOf(" ");
                                    if (posx == -1)
                                        posx = v.lastIndexOf(" ");
                                    String qty = "";
                                    if (posx > 0)
                                        qty = extractNumber(v.substring(posx + 1));
                                    if (!qty.isEmpty()) {
                                        // 新的一道菜开始，先保存上一道
                                        Dish d = new Dish(dish);
                                        if (bp)
                                            d.setName("[补]" + stripDishNumber(dishName));
                                        else
                                            d.setName(stripDishNumber(dishName));
                                        d.setUnit(sizeStr);
                                        d.addBz(bz);
                                        d.setKw(kws);
                                        addDishs.add(d);
                                        dish.setQty(KdsCenter.parseFloatOrZero(qty));
                                        sizeStr = v.substring(posx + 1 + qty.length()).trim();
                                        dishName = v.substring(0, posx).trim();
                                        bz = "";
                                        kws = "";
                                    }
                                } else if (unitColumn && !qtyString.isEmpty() && dish.getQty() == 0 && sizeStr.isEmpty()) {
                                    dish.setQty(KdsCenter.parseFloatOrZero(qtyString));
                                    qtyString = "";
                                    sizeStr = v;
                                    firstSize = true;
                                } else if (dishName.length() <= 3 && dishName.charAt(dishName.length() - 1) == '.') {
                                    dishName = v;
                                } else if (v.equals("!") || v.equals("%")) {
                                    continue;
                                } else if (v.length() == 1 && dish.getQty() > 9 && (sizeStr.isEmpty() || sizeStr.equals("/"))) {
                                    sizeStr = v;
                                } else
                                    dishName = dishName + v;
                            }
                        }
                    }
                    if (dishName.startsWith("(退)") && sign.contains("厨打单-单品")) {
                        sign = "厨打单-退菜";
                    }
                    // A leading "(x)" tag is cut from the name. Status tags are dropped, "等" means
                    // wait-for-call (fsStr 叫), and any other tag becomes a remark.
                    dishName = stripDishNumber(dishName);
                    c1 = dishName.indexOf('(');
                    c2 = dishName.indexOf(')');
                    String temp;
                    if (c1 == 0 && c2 > 0) {
                        temp = dishName.substring(c1 + 1, c2).trim();
                        dishName = dishName.substring(c2 + 1).trim();
                        // 避免和前面的（退）（催）等标记冲突
                        if (!(temp.equals("退") || temp.equals("催") || temp.equals("起") || temp.equals("转"))) {
                            if (temp.equals("等"))
                                dish.setFsStr("叫");
                            else
                                dish.addBz(temp);
                        }
                        if (dishName.startsWith("-"))
                            dishName = dishName.substring(1).trim();
                    } else if (c1 > 1 && c2 > c1 && dishName.substring(c1 + 1, c2).trim().equals("等叫")) {
                        dish.setFsStr("叫");
                        dishName = dishName.substring(0, c1).trim();
                    }
                    if (dishName.startsWith("【等叫】")) {
                        dishName = dishName.substring(4).trim();
                        dish.setFsStr("叫");
                    }
                    dish.setKw(kws);
                    // The alias is looked up on the bare name before the reprint prefix is added.
                    if (applyAlias) {
                        dishName = extractKeyword(dish, dishName);
                    }
                    if (bp)
                        dishName = "[补]" + dishName;
                    dish.setName(dishName.trim());
                    // qtyString is either the fallback quantity or, when a quantity is already
                    // set, the amount.
                    if (dish.getQty() == 0 && !qtyString.isEmpty())
                        dish.setQty(KdsCenter.parseFloatOrZero(qtyString));
                    else
                        dish.setAmt(qtyString);
                    dish.setUnit(sizeStr);
                    dish.addBz(bz);
                    // "预订单" is removed from the desk before the timeout lookup, so filters match
                    // the plain desk.
                    dish.setDesk(dish.getDesk().replace("预订单", ""));
                    dish.setTimeout(findFilterValue(dish.getDesk(), dish.getName()));
                    if (sign.contains("催菜单")) {
                        dish.setFs(54);
                        res = applyStatusToDish(dish, "急", false);
                    } else if (sign.contains("起菜单") || sign.contains("叫起分单")) {
                        dish.setFs(57);
                        res = applyStatusToDish(dish, "起", false);
                    } else if (sign.contains("退菜单") || sign.contains("退菜联")) {
                        // 去除退菜字样
                        if (dish.getName().startsWith("【退菜】"))
                            dish.setName(dish.getName().substring(4).trim());
                        // Refunds return here, so the success tail below does not run for them.
                        // They are queued for output unless the ticket is a reprint.
                        if (!lines[0].contains("*补打*")) {
                            outputQueue.offer(dish);
                        }
                        return refundDish(dish, null, dish.getQty() < 0);
                    } else if (sign.contains("退菜") && sign.contains("厨打单")) {
                        // 厨打单 refunds are queued even on a reprint.
                        outputQueue.offer(dish);
                        return refundDish(dish, null, dish.getQty() < 0);
                    } else if (sign.contains("转菜单") || sign.contains("换桌")) {
                        dish.setFs(70);
                        // The dish is found by source desk and name, then retargeted. setIsPost(0)
                        // clears its posted flag.
                        Dish existDish = findActiveDish(fromDesk, dish.getName());
                        if (existDish != null) {
                            existDish.addBz("  " + fromDesk + "-转台");
                            existDish.setDeskid(fromDesk);
                            existDish.setDesk(toDesk);
                            existDish.setIsPost(0);
                            rebuildDoneView();
                            res = 4;
                        } else {
                            res = 0;
                        }
                    } else {
                        // A reprint is skipped if it matches an active dish, or the last dish
                        // added, by compare, time, desk and quantity. tempDish covers a dish that
                        // is no longer in activeDishes2.
                        if (lines[0].contains("*补打*")) {
                            // 补打的单据已存在时不再重复添加
                            boolean exist = false;
                            Iterator<Dish> it = activeDishes2.iterator();
                            while (it.hasNext()) {
                                Dish d = it.next();
                                if (!d.compare(dish))
                                    continue;
                                if (d.getTime().equals(dish.getTime()) && d.getDesk().equals(dish.getDesk())
                                        && d.getQty().equals(dish.getQty())) {
                                    exist = true;
                                }
                            }
                            if (tempDish.compareNoFs(dish) && tempDish.getTime().equals(dish.getTime())
                                    && tempDish.getDesk().equals(dish.getDesk()) && tempDish.getQty().equals(dish.getQty())) {
                                exist = true;
                            }
                            if (!exist) {
                                tempDish = dish;
                                res = addDish2(dish, null);
                            } else
                                res = 0;
                        } else {
                            tempDish = dish;
                            // An empty addDishs means a single dish. In the multi-dish layout, the
                            // last dish joins the ones collected earlier.
                            if (!addDishs.isEmpty())
                                addDishs.add(dish);
                            res = addDish2(dish, addDishs);
                        }
                    }
                } else {
                    res = 0;
                }
                if (res > 0) {
                    // fs 51 or more goes to the output queue. A nameless dish below fs 61 is still
                    // accepted but logged.
                    if (dish.getFs() >= 51)
                        outputQueue.offer(dish);
                    changed = true;
                    if (dish.getFs() < 61 && dish.getName().trim().isEmpty()) {
                        errorLog.append("无效菜品MT2：" + dish.getDishString());
                    }
                    return res;
                }
                // Reached for unknown kinds, missing desks and failed handlers.
                errorLog.append("解析MT2失败：" + dish.getDishString());
                return res;
            } catch (Exception e) {
                errorLog.append("解析MT2错误：" + e.getLocalizedMessage());
                return 0;
            }
        }

    public String stripCustomerInfo(String origname) {
        // 去掉 【JD...】 部分
        int idx = origname.indexOf("\u3010JD");
        int idx2 = origname.indexOf("\u3011");
        // Only the first 】 in the name is used; if it comes before the 【JD marker, nothing is
        // removed.
        if (idx2 > idx && idx >= 0) {
            if (idx > 0) {
                origname = origname.substring(0, idx) + origname.substring(idx2 + 1);
            } else {
                origname = origname.substring(idx2 + 1);
            }
        }
        idx = origname.indexOf("\u3010\u5c3e\u53f7");
        idx2 = origname.indexOf("\u3011");
        if (idx2 > idx && idx >= 0) {
            // Everything from this marker to the end is dropped, but only when the first 】 in the
            // name lies after it.
            origname = origname.substring(0,idx);
        }
        idx = origname.indexOf("\u98df\u5ba2\u624b\u673a\u5c3e\u53f7"); // 食客手机尾号
        idx2 = origname.indexOf("\u9910\u5177"); // 餐具
        // This cut needs no closing bracket; if the marker is absent, the name is unchanged.
        if (idx >=0) origname = origname.substring(0,idx);
        return origname;
    }

    /**
     * 将同桌且状态为 from 的菜品改为状态 to。
     *
     * @param dish
     * @param from
     * @param to
     * @return 有菜品被更新时返回 4，否则返回 8
     */
    public int updateFsStatus(Dish dish, String from, String to) {
        int ret = 8;
        // 更新 activeDishes2 中的菜品状态
        for (Dish d0 : activeDishes2) {
            if (d0.getDesk().equals(dish.getDesk()) && d0.getFsStr().equals(from)) {
                d0.setFsStr(to);
                if (d0.getState() == Dish.Status.LEFT && autoPrint2 && from.equals("叫") && !to.equals("叫") ) {
                    completeDish(d0);
                }
                //如果原来是叫，重置计时
                if (from.equals("叫") && !to.equals("叫")) d0.setDuration(0);
                // 停的计时器不继续计时，转换为其他状态时恢复原计时
                if (to.equals("停")) {
                    // done_time holds the duration at pause; leaving 停 copies it back, so time
                    // spent paused is not counted.
                    d0.setDone_time(d0.getDuration());
                }
                if (from.equals("停") && !to.equals("停")) {
                    d0.setDuration((int) d0.getDone_time());
                }
                changed = true;
                ret = 4;
            }
        }
        // The view is rebuilt only when at least one dish matched.
        if (ret == 4) {
            rebuildDoneView();
        }
        return ret;
    }

    /**
     * 建立显示列表，根据mode的不同，选取不同的菜品。
     * PRE: 未完成（DONE 以外）的菜品；其他模式: 状态为 RIGHT 的菜品。
     * fs==4 的排在最前，fs==1 的排在最后。
     */
    public List<Dish> buildDisplayList() {
        // The same list instance is cleared and refilled on every call, so a list returned earlier
        // changes too.
        historyDishes.clear();
        int p1 = 0;
        if (this.mode == KDSMode.PRE) {
            if (autoRecall){
                int p3 = 0;
                int p2 = 0;
                // With autoRecall the whole dishes list is scanned and the filterPaid check is not
                // applied.
                for (Dish d : dishes) {
                    if (d.getState() == Dish.Status.DONE) continue;
                    if (d.getFs() == 4) {
                        // Insertion points keep four blocks, each in arrival order: fs 4 goes
                        // before p1, other values before p3, fs 6 before p2, and fs 1 is appended.
                        // For example, arrivals 6,2,4,1,2 give 4,2,2,6,1.
                        historyDishes.add(p1, d);
                        p1++;
                        p3++;
                    } else if (d.getFs() == 6) {
                        historyDishes.add(p2, d);
                    } else if (d.getFs() == 1) {
                        historyDishes.add(d);
                        // continue skips p2++, so appended fs 1 dishes never move the fs 6
                        // insertion point.
                        continue;
                    } else {
                        historyDishes.add(p3, d);
                        p3++;
                    }
                    p2++;
                }
            } else {
                int p3 = 0;
                int p2 = 0;
                for (Dish d : activeDishes2) {
                    if (!filterPaid || !isOverdue(d)) {
                        if (d.getState() != Dish.Status.DONE) {
                            if (d.getFs() == 4) {
                                historyDishes.add(p1, d);
                                p1++;
                                p3++;
                            } else if (d.getFs() == 6) {
                                historyDishes.add(p2, d);
                            } else if (d.getFs() == 1) {
                                historyDishes.add(d);
                                continue;
                            } else {
                                historyDishes.add(p3, d);
                                p3++;
                            }
                            p2++;
                        }
                    }
                }
            }
        } else if (autoAdvance){
            int p3 = 0;
            int p2 = 0;
            // Non-PRE modes show only RIGHT dishes; autoAdvance reads dishes instead of
            // activeDishes2, again without the paid filter.
            for (Dish d : dishes) {
                if (d.getState() == Dish.Status.RIGHT) {
                    if (d.getFs() == 4) {
                        historyDishes.add(p1, d);
                        p1++;
                        p3++;
                    } else if (d.getFs() == 6) {
                        historyDishes.add(p2, d);
                    } else if (d.getFs() == 1) {
                        historyDishes.add(d);
                        continue;
                    } else {
                        historyDishes.add(p3, d);
                        p3++;
                    }
                    p2++;
                }
            }
        } else {
            int p3 = 0;
            int p2 = 0;
            for (Dish d : activeDishes2) {
                if (!filterPaid || !isOverdue(d)) {
                    if (d.getState() == Dish.Status.RIGHT) {
                        if (d.getFs() == 4) {
                            historyDishes.add(p1, d);
                            p1++;
                            p3++;
                        } else if (d.getFs() == 6) {
                            historyDishes.add(p2, d);
                        } else if (d.getFs() == 1) {
                            historyDishes.add(d);
                            continue;
                        } else {
                            historyDishes.add(p3, d);
                            p3++;
                        }
                        p2++;
                    }
                }
            }
        }
        return historyDishes;
    }

    /**
     * Parses one printed kitchen ticket into a Dish and applies it as an add, refund, transfer,
     * start or urge. Returns that call's result, or 0 when the text is blank, the ticket type is
     * not handled, or parsing throws. The text must not be null, because the blank check sits
     * outside the try.
     */
    public int parseOrderText5(String text) {
        //--------------切分字符串-----------------------
        String lineres[]=new String[100];
        if(text.trim().isEmpty())return 0;
        int cntline=0;
        boolean dashbegin=false;
        try {
            text=text.trim();
            String [] originlines=text.split("\n");
            for (String s:originlines) {
                if(s.trim().isEmpty())continue;
                // This is tested on the raw line, before "- - " is rewritten to "----", so it
                // records the spaced-dash ticket layout. That layout changes where the header ends
                // and how names are cleaned.
                if(s.startsWith("- - "))dashbegin=true;
                // 替换全角冒号为半角冒号
                s=s.replace("：", ":").replace("====", "----").replace("- - ", "----").trim();
                lineres[cntline]=s;
                // At most 100 non-blank lines are kept, and the rest are dropped. Unused slots
                // stay null, which is what stops both scans.
                if(++cntline>99)break;
            }

            Dish d=new Dish();
            int typeret;
            String seatname="";
            String oldseatname="";
            String type=lineres[0];
            boolean takein=false;
            boolean convert=false;
            // 出现"桌名...人数"行的格式
            boolean hasDeskName=false;
            // 以分隔线结束头信息时，菜品解析从该行开始
            boolean dashEnd=false;
            int p=0;
            int pa=0;
            //-------------------读取头信息采集信息 --------------------
            int i=0;
            for(i=0;i<100;i++) {
                if(lineres[i]==null)break;
                if(lineres[i].startsWith("原桌位:") || lineres[i].startsWith("从桌台")||lineres[i].startsWith("原桌台:")||lineres[i].startsWith("原桌名:")||lineres[i].startsWith("原餐台")||lineres[i].startsWith("原桌号:")) {
                    oldseatname=lineres[i].substring(4).trim();
                }else if (lineres[i].contains("转桌位:") || lineres[i].contains("转桌台:") || lineres[i].contains("新餐台")|| lineres[i].contains("新桌名:")||lineres[i].startsWith("转桌号:")){
                    seatname=lineres[i].substring(4).trim();
                }else if (lineres[i].contains("转到桌台")){
                    seatname=lineres[i].substring(5).replace(']', ' ').replace('[', ' ').trim();
                }else if (lineres[i].startsWith("From Table:")){
                    oldseatname=lineres[i].substring(11).replace(']', ' ').replace('[', ' ').trim();
                }else if (lineres[i].startsWith("To Table:")){
                    seatname=lineres[i].substring(9).replace(']', ' ').replace('[', ' ').trim();
                }else if(lineres[i].indexOf("餐桌:")>=0){
                    // The desk value is on the following line, which is consumed here. If no line
                    // follows, setDesk gets null.
                    i++;
                    d.setDesk(lineres[i].trim());
                }else if ((p=lineres[i].indexOf("单号:"))>=0){
                    d.setBillid(lineres[i].substring(p+3).trim());
                }else if ((p=lineres[i].indexOf("订单号:"))>=0){
                    d.setBillid(lineres[i].substring(p+4).trim());
                }else if ((p=lineres[i].indexOf("单据类型:"))>=0){
                    type=lineres[i].substring(p+5).trim();
                }else if ((p=lineres[i].indexOf("桌台号:"))>=0){
                    d.setDesk(lineres[i].substring(p+4).trim());
                }else if (((p=lineres[i].indexOf("打印时间:"))>=0) || ((p=lineres[i].indexOf("下单时间:"))>=0)){
                    d.setTime(lineres[i].substring(p+5).trim());
                }else if ((p=lineres[i].indexOf("送达时间:"))>=0){
                    d.setFsStr("预");
                }else if (lineres[i].indexOf("配送时间")>=0){
                    int p1 = lineres[i].indexOf("【预定/");
                    int p2 = lineres[i].indexOf("】");
                    if(p1>0 && p2>p1) {
                        // For "配送时间【预定/12:30】" this gives "12:30". The same closing bracket index
                        // p2 is reused for the 【立即送达/ form.
                        d.setTake_time(lineres[i].substring(p1+4, p2));
                    }else {p1 = lineres[i].indexOf("【立即送达/");
                        if(p1>0 && p2>p1) {
                            d.setTake_time(lineres[i].substring(p1+6, p2));
                        }
                    }
                }else {
                    int nmpos=lineres[i].indexOf("人数");
                    // For a line like "桌名 A1 人数 4", the desk is the text between the label and 人数.
                    // This layout sets hasDeskName, which later changes where the dish area starts
                    // and how names are built.
                    if(lineres[i].startsWith("桌名") && nmpos>3) {
                        d.setDesk(lineres[i].substring(3,nmpos).trim());
                        d.setPerson(extractNumber(lineres[i].substring(nmpos+3).trim()));
                        hasDeskName=true;
                    }
                    if(lineres[i].startsWith("挂起单")) {
                        d.setFs(1);
                        type="制作单";
                    }
                    p=lineres[i].indexOf("点菜时间:");
                    if(lineres[i].startsWith("整单备注")) {
                        d.setBz(lineres[i].substring(5));
                    }else {
                        if(lineres[i].startsWith("点菜员:") && p>0) {
                            d.setWaiter(lineres[i].substring(4,p).trim());
                            d.setTime(lineres[i].substring(p+5).trim());
                            break;
                        }
                        if(lineres[i].contains("类型:厨房分单")) {
                            type="制作单";convert=true;
                        }
                        // "[退]" lines on a converted kitchen split, and "(退)" lines on a 退项单, skip
                        // header parsing and turn the ticket into a refund.
                        if((!convert || !lineres[i].startsWith("[退]")) && 
                            !(type.contains("退项单") && lineres[i].startsWith("(退)"))) {
                            if((p=lineres[i].indexOf("人数:"))>=0) {
                                d.setPerson(extractNumber(lineres[i].substring(p+3).trim()));
                            }else 
                            if((p=lineres[i].indexOf("人"))>0 && d.getPerson().isEmpty()) {
                                d.setPerson(extractNumber(lineres[i].substring(0,p).trim()));
                            }
                            else if ((p=(lineres[i].indexOf("桌台:")==-1?lineres[i].indexOf("台号:"):lineres[i].indexOf("桌台:")))>=0){
                                    d.setDesk(lineres[i].substring(p+3).trim());
                            }else if((pa=lineres[i].indexOf("桌号:"))>=0 && (p=lineres[i].indexOf("班别:"))>pa){
                                int p1=lineres[i].indexOf('-',pa+3);
                                if(p1>0)d.setDesk(lineres[i].substring(pa+3,p1).trim());
                                else d.setDesk(lineres[i].substring(pa+3,p).trim());
                            }else if(pa>=0){
                                int p1=lineres[i].lastIndexOf('-');
                                if(p1>0)d.setDesk(lineres[i].substring(p1+1).trim());
                                else d.setDesk(lineres[i].substring(pa+3).trim());
                            }else if((p=lineres[i].indexOf("单注:"))>=0){
                                d.setBz(lineres[i].substring(p+3).trim());
                                // This reads the next stored line. A null or out-of-range line
                                // throws, and the catch then returns 0.
                                if(!lineres[i+1].contains("-------"))d.addBz(lineres[i+1].trim());
                            }else if((p=lineres[i].indexOf("Order Time:"))>=0){
                                // This takes exactly 20 characters after the label. A shorter line
                                // throws and parsing returns 0.
                                d.setTime(lineres[i].substring(p+11, p+31).trim());
                            }else if(oldseatname.isEmpty()&& d.getDesk().isEmpty() && lineres[i].contains("-------")){
                                lineres[i]="";
                            }else {
                                if(lineres[i].startsWith("点菜员:") || lineres[i].startsWith("操作员:") || lineres[i].startsWith("退菜人:")){
                                    d.setWaiter(lineres[i].substring(4).trim());
                                }else if(lineres[i].startsWith("人数:")){
                                    d.setPerson(lineres[i].substring(3).trim());
                                }else if(lineres[i].startsWith("落单时间:") || lineres[i].startsWith("退菜时间:")){
                                    d.setTime(lineres[i].substring(5).trim());
                                }else if(lineres[i].startsWith("时间:")){
                                    d.setTime(lineres[i].substring(3).trim());
                                }else if(lineres[i].startsWith("备注:")){
                                    d.setBz(lineres[i].substring(3).trim());
                                }else if(lineres[i].startsWith("单注:")){
                                    d.setBz(lineres[i+1].trim());
                                }else if(lineres[i].startsWith("牌号") && d.getDesk().isEmpty()){
                                    d.setDesk(lineres[i].substring(3).trim());
                                }else if(lineres[i].startsWith("桌牌号") && d.getDesk().isEmpty()){
                                    d.setDesk(lineres[i].substring(4).trim());
                                }else if(lineres[i].startsWith("流水号") && d.getDesk().isEmpty()){
                                    d.setDesk(lineres[i].substring(4).trim());
                                }else if(lineres[i].startsWith("№")){
                                    // 忽略编号行
                                }else if(lineres[i].equals("Waiter:")){
                                    d.setWaiter(lineres[i+1]);
                                }else if(lineres[i].equals("TBL:")){
                                    d.setDesk(lineres[i+1]);
                                    takein=true;
                                }else if(lineres[i].equals("GST:")){
                                    d.setPerson(lineres[i+1]);
                                }else if(lineres[i].contains("Dine")){
                                    type="制作单";takein=true;
                                }else if(lineres[i].contains("[Return]")){
                                    type = "退 菜 单";takein=true;
                                }else if(lineres[i].contains("[Table Trans]")){
                                    type = "换台单";takein=true;
                                }
                                if(lineres[i].contains("后厨联")){
                                    type="制作单";
                                }

                                if((p=lineres[i].indexOf("美团外卖"))>=0){
                                    if(lineres[i].substring(p+4).trim().isEmpty()) {
                                        d.setDesk("美团"+lineres[i].substring(0, p).trim());
                                    }else
                                        d.setDesk("美团"+lineres[i].substring(p+4).trim());
                                    d.setIsTakout(1);
                                    if(d.getDesk().endsWith("----"))d.setDesk(d.getDesk().substring(0,d.getDesk().length()-4));
                                    // The platform line is blanked so the dish scan cannot read it
                                    // as a dish name.
                                    lineres[i]=" ";
                                }else if ((p=lineres[i].indexOf("[美团]"))>=0 && d.getDesk().isEmpty()){
                                        d.setDesk("美团"+lineres[i].substring(p+4).trim());
                                }else if ((p=lineres[i].indexOf("[自营外卖]"))>=0 && d.getDesk().isEmpty()){
                                        d.setDesk("外卖"+lineres[i].substring(p+6).trim());
                                        d.setIsTakout(1);
                                        lineres[i]=" ";
                                }else if ((p=lineres[i].indexOf("[淘宝闪购]"))>=0 && d.getDesk().isEmpty()){
                                        d.setDesk("淘宝"+lineres[i].substring(p+6).trim());
                                        d.setIsTakout(1);
                                        lineres[i]=" ";
                                }else if ((p=lineres[i].indexOf("淘宝闪购"))>=0 && d.getDesk().isEmpty()){
                                    if(lineres[i].substring(p+4).trim().isEmpty()) {
                                        d.setDesk("淘宝"+lineres[i].substring(0, p).trim());
                                    }else
                                        d.setDesk("淘宝"+lineres[i].substring(p+4).trim());
                                    d.setIsTakout(1);
                                    lineres[i]=" ";
                                }else if ((p=lineres[i].indexOf("京东外卖"))>=0 && d.getDesk().isEmpty()){
                                    if(lineres[i].substring(p+4).trim().isEmpty()) {
                                        d.setDesk("京东"+lineres[i].substring(0, p).trim());
                                    }else
                                        d.setDesk("京东"+lineres[i].substring(p+4).trim());
                                    d.setIsTakout(1);
                                    lineres[i]=" ";
                                }else if ((p=lineres[i].indexOf("订单号"))>=0){
                                        d.setBillid(lineres[i].substring(p+4).trim());
                                }else {
                                    p=lineres[i].indexOf("叫号");
                                    if (dashbegin && p>=0 && d.getDesk().isEmpty()){
                                        d.setDesk(lineres[i].substring(p+3).trim());
                                    }
                                    // In the spaced-dash layout, the first long separator after a
                                    // bill id ends the header. i stays on it so the dish scan
                                    // starts there.
                                    if(dashbegin && !d.getBillid().isEmpty() && lineres[i].startsWith("----------")) {
                                        dashEnd=true;
                                        break;
                                    }
                                }
                            }
                        }else type = "退 菜 单";
                    }
                }
            }
            if(!dashEnd) i=1;

            //-------------取菜品-----------------
            if(type.contains("加 菜 单") || type.contains("厨 打 单") || type.contains("加菜单") || type.contains("厨打单")|| type.contains("分单")|| type.contains("催菜") 
                    || type.contains("退 菜 单") || type.contains("后厨联") || type.contains("制作单") || type.contains("退菜单") 
                    || type.contains("转菜单")|| type.contains("转台单")|| type.contains("换台单")|| type.contains("起菜单")) {
                ArrayList<Dish> children = new ArrayList<Dish>();
                String bz="";
                Dish cd = null;
                // With no closing separator, every line after headi belongs to the dish area.
                int footi=100;
                // 菜品区开始的分隔线所在行
                int headi=0;
                // 套餐/团购行之后的续行处理
                boolean inset=false;
                String kw="";
                String foot="";
                for(;i<100;i++) {
                    if(lineres[i]==null)break;
                    if(lineres[i].startsWith("操作时间"))d.setTime(lineres[i].substring(5).trim());
                    else
                    if(lineres[i].contains("名称") && lineres[i].contains("数量")) {
                        foot="";
                    }
                    else
                    if((lineres[i].contains("菜品") && lineres[i].contains("数量"))) {
                        foot="";
                        // A column header in the 桌名 layout restarts the search for the separator
                        // that opens the dish area.
                        if(hasDeskName) headi=0;
                    }else if(i>1 && lineres[i-1].contains("品项") && lineres[i].contains("数量")) {
                        foot="";
                    }else {
                        if(lineres[i].startsWith("下单时间")){
                            d.setTime(lineres[i].substring(5).trim());
                            // A 16-character minute time gets ":00" seconds appended.
                            if(d.getTime().length()==16)d.setTime(d.getTime()+":00");
                            continue;
                        }
                        if(lineres[i].startsWith("下单人")){
                            d.setWaiter(lineres[i].substring(4).trim());
                            continue;
                        }
                        p=lineres[i].indexOf("------------");
                        if(headi==0) {
                            // A separator opens the dish area only if at least three buffer slots
                            // remain after it.
                            if(p>=0 && 100-i>=3) headi=i;
                            continue;
                        }
                        if(p>=0 && headi>0) {
                            // Each later separator moves footi, so lines after it are handled as
                            // footer.
                            footi=i;
                            continue;
                        }
                        if(i<footi && headi>0 && !lineres[i].isEmpty()) {
                            String [] cols=lineres[i].split("\t",-1);
                            // A tab row reads as name, quantity, then optional unit and method,
                            // and is accepted only when the quantity is above 0.
                            if(cols.length>=2 && KdsCenter.parseFloatOrZero(cols[1])>0) {
                                cd = new Dish();
                                cd.setName(stripPackingTags(cd,cols[0]));
                                cd.setQty(KdsCenter.parseFloatOrZero(cols[1]));
                                if (cols.length >=3) 
                                    cd.setUnit(cols[2].trim());
                                if (cols.length >=4) 
                                    cd.setKw(cols[3]);
                                children.add(cd);
                                kw="";
                                foot="";
                                continue;
                            }
                            String lcols=lineres[i].trim();
                            // A set-meal or voucher line is not a dish. Its text is kept as a
                            // note, and the following lines are read as set continuation.
                            if(!takein && !hasDeskName && (lcols.contains("美团")||lcols.contains("抖音")||
                                    lcols.contains("套餐")||lcols.contains("人餐"))&&(lcols.contains("人")||lcols.contains("餐")||lcols.contains("元"))) {
                                bz=foot+lcols;
                                d.setQty(0f);
                                foot="";
                                inset=true;
                                continue;
                            }
                            if(lineres[i].startsWith("做法:")) {
                                kw+=lineres[i].substring(3).trim();
                                // The next line is merged unless it is a separator, and it is
                                // skipped. Reading past the buffer throws into the catch.
                                String next=lineres[i+1];
                                if(next!=null && !next.startsWith("----")) {
                                    kw+=next;
                                    i=i+1;
                                }
                                continue;
                            }
                            if(lineres[i].startsWith("--口袋:")) {
                                bz+=lineres[i].substring(5);
                                continue;
                            }
                            if(lineres[i].startsWith("菜品备注:")) {
                                bz+=lineres[i].substring(5);
                                continue;
                            }
                            if(lineres[i].startsWith("---做法:")) {
                                kw+=lineres[i].substring(6);
                                continue;
                            }
                            if(lineres[i].startsWith("---备注:")) {
                                bz+=lineres[i].substring(6);
                                continue;
                            }
                            if(lineres[i].startsWith("-备注:")) {
                                bz+=lineres[i].substring(4);
                                continue;
                            }
                            if(lineres[i].startsWith("整单备注")) {
                                bz+=lineres[i].substring(5);
                                continue;
                            }
                            if(!hasDeskName && lineres[i].startsWith("(套)")) {
                                bz+=lineres[i].substring(3);
                                inset=true;
                                continue;
                            }
                            if(takein && lineres[i].startsWith("*") && !foot.isEmpty()) {
                                d.addBz(lineres[i].substring(1));
                                continue;
                            }
                            if(lineres[i].startsWith("留言(下单备注):")) {
                                bz+=lineres[i].substring(9);
                                continue;
                            }
                            if(lineres[i].equals("(等叫)")) {
                                d.setFs(1);
                                if(cd!=null)cd.setFs(1);
                                continue;
                            }
                            // 菜名可能跨多行，末尾为数量和单位
                            foot += lcols;
                            // The name may span lines, so text accumulates in foot until its last
                            // space, or closing bracket, is followed by a number. For "Tofu 2份",
                            // if extractNumber returns "2", the quantity is 2 and the unit is "份".
                            p=foot.lastIndexOf(" ");
                            if(p<=0)p=foot.lastIndexOf(")");
                            if(p<=0)p=foot.lastIndexOf("）");
                            if(p>0) {
                                p++;
                                String qtys=foot.substring(p);
                                String num=extractNumber(qtys);
                                if(!num.isEmpty()) {
                                    cd = new Dish();
                                    String name=foot.substring(0,p).trim();
                                    if(inset && name.startsWith("-"))name=name.substring(1);
                                    if(dashbegin) {
                                        cd.setName(stripPackingTags(cd,name));
                                        cd.setName(extractKeyword(cd,cd.getName()));
                                    }else if(hasDeskName) {
                                        cd.setName(stripPackingTags(cd,stripPackingTags(cd,name)));
                                    }else {
                                        cd.setName(stripPackingTags(cd,name));
                                    }
                                    cd.setQty(KdsCenter.parseFloatOrZero(num));
                                    cd.setUnit(qtys.substring(qtys.indexOf(num)+num.length()));
                                    children.add(cd);
                                    kw="";
                                    foot="";
                                }
                                continue;
                            }
                            if(inset) {
                                // Inside a set, a line without a quantity either starts the next
                                // item name, with its "(退)-", "-" or "*" prefix removed, or is
                                // added to the note.
                                if(lcols.startsWith("(退)-")) {
                                    foot=lcols.substring(4);
                                }else if(lcols.startsWith("(")) {
                                    foot=lcols;
                                }else {
                                    if(!lcols.startsWith("-") && !lcols.startsWith("*")) {
                                        bz+=lcols;
                                        continue;
                                    }
                                    foot=lcols.substring(1);
                                }
                                inset=false;
                            }
                            continue;
                        }
                        if(i>footi) {
                            if(lineres[i].startsWith("退菜原因:")) {
                                d.addBz(lineres[i].substring(5).trim());
                            }else if(lineres[i].startsWith("合计:")) {
                                d.setAmt(lineres[i+1].trim());
                            }else if(lineres[i].startsWith("CODE:")){
                                String s=lineres[i+1].trim();
                                int p1=s.indexOf('*');
                                int p2=s.indexOf('*',p1+1);
                                // "*123*" gives id 123. Anything outside the first two '*' is
                                // ignored.
                                if(p2>p1&&p1>=0)d.setId(KdsCenter.parseLongOrZero(s.substring(p1+1, p2)));
                            }else if(lineres[i].startsWith("备注：")||lineres[i].startsWith("备注:")){
                                String s=lineres[i].substring(3).trim();
                                int p1=s.indexOf("收餐人隐私号");
                                int p2=s.indexOf("餐具");
                                // The text from 收餐人隐私号 through 餐具 is dropped. "A收餐人隐私号x餐具B" leaves
                                // "AB" in the note.
                                if(p1>=0 && p2>p1) {
                                    if(p1>0)bz+=s.substring(0, p1);
                                    if(p2>0)bz+=s.substring(p2+2);
                                }else bz+=s;
                            }
                            if(dashbegin && !foot.isEmpty() && cd!=null) {
                                cd.setName(cd.getName()+foot);foot="";
                            }
                        }
                    }
                }
                // Only the last parsed dish is copied onto d. Every parsed dish is passed
                // separately in children.
                if(cd!=null) {
                    if(!kw.isEmpty())cd.setKw(kw);
                    if(!bz.isEmpty())cd.addBz(bz);
                    d.setUnit(cd.getUnit());
                    d.setQty(cd.getQty());
                    d.setOrg_qty(cd.getQty());
                    d.setFs(cd.getFs());
                    d.setKw(cd.getKw());
                    d.addBz(cd.getBz());
                    if(dashbegin) {
                        d.setName(extractKeyword(d,cd.getName()));
                    }else if(hasDeskName && !foot.isEmpty()) {
                        d.setName(cd.getName()+foot);
                    }else {
                        d.setName(cd.getName());
                    }
                    if(convert)applyDeskSettings(d);
                }
                if(takein && !foot.isEmpty()) {
                    d.setName(foot.replaceAll("\\(Void\\)", ""));
                }
                if(takein && d.getQty().floatValue()==0.0F) {
                    // On this layout, a ticket with no quantity counts as one portion.
                    d.setQty(1.0F);
                }
                d.setTimeout(findFilterValue(d.getDesk(), d.getName()));
                if(d.getDesk().contains("外卖"))d.setIsTakout(1);
                if(type.contains("退 菜 单") || type.contains("分单-退菜") ) {
                    // The refund is queued before refundDish runs and returns early. It stays
                    // queued even if refundDish throws, and it never sets changed.
                    outputQueue.offer(d);
                    return refundDish(d,null,true);
                }
                if(type.contains("退菜单")) {
                    outputQueue.offer(d);
                    if(hasDeskName)
                        return refundDish(d,null,true);
                    return refundDish(d,null,false);
                }
                if (type.contains("起菜单")){
                    d.setFs(57);
                    typeret=applyStatusToDish(d, "起",false);
                }else if (type.contains("转菜单")) {
                    d.setDeskid(oldseatname);
                    d.setDesk(seatname);
                    typeret=transferDishes(d,null);
                }else if (type.contains("转台单") || type.contains("换台单")) {
                    // A table change needs both the old and the new seat. Otherwise it returns 0
                    // and is logged as a failure.
                    if(!oldseatname.isEmpty()&&!seatname.isEmpty()) {
                        d.setDesk(seatname);
                        d.setDeskid(oldseatname);
                        typeret=transferTable(d);
                    }else typeret=0;
                }else if (type.contains("催菜")){
                    // With several urged dishes, each is marked separately, and typeret holds only
                    // the last child's result.
                    if(children.size()>1) {
                        typeret=0;
                        for(Dish child:children) {
                            child.setDesk(d.getDesk());
                            child.setFs(54);
                            typeret=applyStatusToDish(child, "急",false);
                        }
                    }else {
                        d.setFs(54);
                        typeret=applyStatusToDish(d, "急",false);
                    }
                }else {
                    typeret=addDish2(d,children);
                }
            }else {
                typeret=0;
            }
            if(typeret>0) {
                if(d.getFs()>=51)outputQueue.offer(d);
                changed=true;
                // A nameless dish below fs 61 is logged, but the success result is still returned.
                if(d.getFs()<61 && d.getName().trim().isEmpty()) {
                    errorLog.append("无效菜品NK：").append(d.getDishString());
                }
                return typeret;
            }
            errorLog.append("解析NK失败：").append(d.getDishString());
            return typeret;
        } catch (Exception e) {
            errorLog.append("解析NK错误：").append(e.getLocalizedMessage());
            return 0;
        }
    }


    /**
     * 恢复DishMgr的状态，记录恢复情况，并重新设置菜品分类
     */
    public void restoreState() {
        loadState();
        loadCallingNotify();
        String txt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
                    + " 恢复单据数：" + this.activeDishes2.size() + " 已完成数："
                    + this.finishedDishes.size()
                    + "  呼叫历史:" +callingDishes.size();
        errorLog.append(txt);
        // Every restored dish gets its category reassigned from its name.
        for (Dish dish : allDishes2){
            dish.setCate(getCateByName(dish.getName()));
        }
    }
    /**
     * 直接改变单据状态/设置某些状态标志
     * @param dishA 参考单据
     * @param oldS 老的单据状态要求
     * @param newS 新的单据状态
     * @return 4：有更新  8：无更新
     */
    public int updateDishStatus(Dish dishA, String oldS, String newS) {
        int ev = 8;
        // An empty cate in dishA or an empty oldS matches anything. The loop walks a
        // CopyOnWriteArrayList snapshot, so completeDish removing entries does not disturb it.
        for (Dish dishB : activeDishes2) {
            if (dishB.getDesk().equals(dishA.getDesk())
                    && (dishA.getCate().equals("") || dishB.getCate().equals(dishA.getCate()))
                    && (oldS.equals("") || dishB.getFsStr().equals(oldS))) {
                // fs 1 entries have their duration reset for any new status except "叫".
                if (dishB.getFs() == 1 && !newS.equals("叫"))
                    dishB.setDuration(0);
                dishB.setFsStr(newS);

                // A dish leaving "叫" is completed at once when autoPrint2 is on and it is in LEFT.
                if (dishB.getState() == Dish.Status.LEFT && autoPrint2 && oldS.equals("叫")&& !newS.equals("叫")) {
                    completeDish(dishB);
                }
                changed = true;
                ev = 4;
            }
        }
        if (ev == 4)
            rebuildDoneView();
        return ev;
    }
    /**
     * @return  队列
     */
    public Queue<Dish> getUrgeQueue() {
        // Returns the live queue itself, so callers consume the same instance.
        return changeQueue;
    }

    /**
     * 解析打印的单据文本
     * @param order  需要解析的订单
     * @return 0：无法解析，否则为处理结果
     */
    public int parseOrderText6(String order) {
        if(order.trim().equals(""))
            return 0;
        // There are 100 fixed slots. With fewer than three non-blank lines, txxt[1] or txxt[2]
        // stays null; the exception is caught below, logged, and 0 is returned.
        String [] txxt = new String[100];
        final int max = 100;
        int ev = 0;
        try {
            //去掉空行，最多保留100行
            String[] tmp = order.trim().split("\n");
            int s=0;
            String tss="";
            for (int i = 0; i < tmp.length; i++) {
                if(tmp[i].trim().equals(""))
                    continue;
                tss+=tmp[i].trim()+"\n";
                txxt[s]=tmp[i].trim();
                s++;
                if (s > max-1)
                    break;
            }
            //单据内容解析
            Dish t = new Dish();
            String title = txxt[0].trim();
            String desk = "";
            //第二行：桌号(n人)
            if(txxt[1].contains("人)")){
                int lf=txxt[1].indexOf('(');
                if(lf>0){
                    desk = txxt[1].substring(0, lf).trim();
                    t.setDesk(desk);
                    t.setPerson(txxt[1].substring(lf+1, txxt[1].indexOf("人)")));
                }
            }
            //第三行：服务员 ... 时间
            t.setWaiter(txxt[2].substring(0,12).trim());
            t.setTime(new SimpleDateFormat("yyyy-MM-dd").format(new Date())
                    + " " + txxt[2].substring(txxt[2].length()-11).trim());

            if (title.contains("点菜单") || title.contains("退菜单") 
                || title.contains("催菜单") || title.contains("叫起单") 
                || title.contains("转台通知单") || title.contains("起菜单") ) {
                String opt="";
                String name="";
                String count="";
                String unit="";
                String extra="";
                int first=0;
                int last=max;
                //菜品内容位于两条分隔线之间，之后是单号行
                for (int i = 2; i < max; i++) {
                    if (txxt[i] == null)
                        break;
                    if (txxt[i].indexOf("------------") >= 0
                            && first == 0  && 100-i >=3) {
                        first = i;
                        
                    }else if(txxt[i].indexOf("------------") >= 0
                            && first > 0) {
                        t.setName(name);
                        t.setQty(KdsCenter.parseFloatOrZero(count));
                        t.setUnit(unit);
                        t.setKw(opt);
                        last = i;
                    }else if (first > 0 && i < last) {
                        String str = txxt[i];
                        if (str.trim().equals(""))
                            continue;
                        if (str.trim().startsWith("退菜原因：")) {
                            t.addBz(str.trim().substring(5).trim());
                        } else if (str.trim().startsWith("做法")) {
                            opt=str.trim();
                        } else if (str.trim().startsWith("原台：")) {
                            desk =str.trim().substring(3).trim();
                        } else if (str.trim().startsWith("转到：")) {
                            extra=str.trim().substring(3).trim();
                        }  else {
                            int pos = str.lastIndexOf(' ');
                            // A line counts as "name amount" only when its last space is past
                            // index 10 and the amount's number is positive. Otherwise it is a
                            // continuation, appended to opt if it starts with "(", else to name.
                            if (pos > 10) {
                                String amount = str.substring(pos).trim();
                                if(KdsCenter.parseFloatOrZero(extractNumber(amount))>0){
                                    name = str.substring(0, pos).trim();
                                        
                                    int sp=name.lastIndexOf('(');
                                    // Example: "鱼(2食)" gives td "2" and name "鱼".
                                    if(sp>0&&name.endsWith("食)")){
                                        String mk=name.substring(sp+1,name.length()-2).trim();
                                        t.setTd(mk);
                                        name=name.substring(0,sp);
                                    }
                                   
                                    count = extractNumber(amount);
                                    // unit is the rest of amount after the first count.length()
                                    // characters.
                                    unit = amount.substring(count.length()).trim();
                                    continue;
                                }
                            }else if(title.contains("转台通知单")){
                                // Transfer notices may list an item as "name(qty unit)" without
                                // the wide spacing.
                                pos = str.lastIndexOf('(');
                                if (pos > 0&&str.endsWith(")")) {
                                    name = str.substring(0, pos).trim();
                                    count = str.substring(pos+1, str.length()-1).trim();                                    
                                    unit = count.substring(extractNumber(count).length()).trim();
                                    count = extractNumber(count);
                                    continue;
                                }
                            }
                            if(str.startsWith("("))
                                opt=opt+str;
                            else
                                name=name+str;
                        }
                    } else if (i > last) {//结尾

                       // Trailer lines over 30 characters are split at their last space: the tail
                       // is the bill id and the head becomes the category.
                       if ( txxt[i].length()> 30  ) {
                            int sp = txxt[i].lastIndexOf(' ');
                            if (sp > 10) {
                                t.setBillid(txxt[i].substring(sp).trim());
                                t.setCate(txxt[i].substring(0, sp).trim());
                            }
                       }
                    }
                }

                if (title.contains("催菜单")) {
                    t.setFs(54);
                    ev = applyStatusToDish(t, "急",false);
                } else if(title.contains("退菜单")) {
                    lastTd="";
                    // lastTd is cleared before the first refund and read after it. A value n above
                    // 1 repeats the refund n-1 more times; anything else gives one refund. Each
                    // call gets its own copy of t.
                    ev = refundDish(new Dish(t), null , false);
                    int td = KdsCenter.parseIntOrZero(lastTd);
                    for(int i=1;i<td;i++)
                        refundDish(new Dish(t), null , false);
                    // Refunds return here, so they never reach outputQueue, the changed flag or
                    // the logging below.
                    return ev;
                } else if (title.contains("叫起单")) {
                    t.setFs(51);
                    ev = applyStatusToDish(t, "叫",true);
                } else if (title.contains("起菜单")) {
                    t.setFs(57);
                    ev = applyStatusToDish(t, "起",false);
                } else if (title.contains("转台通知单")) {
                    // deskid takes the "原台" desk when that line is present, else the desk from
                    // line two; desk takes the "转到" target.
                    t.setDeskid(desk);
                    t.setDesk(extra);
                    ev  =  transferDishes(t,null);
                } else{ 
                    ev  = addDish2(t, null);              
                }

            }
            if (ev > 0) {
                // Covers the 51, 54, 57 and 70 codes set by this method and by transferDishes.
                if (t.getFs() >= 51)
                    outputQueue.offer(t);
                changed = true;
                // Logged even on success when a dish with fs below 61 has a blank name.
                if(t.getFs()<61&&t.getName().trim().isEmpty())
                    errorLog.append("无效菜品NMS：").append(t.getDishString());
                return ev;
            } else {
                // An unrecognised title leaves ev at 0 and ends up here.
                errorLog.append("解析NMS失败：").append(t.getDishString());
            }
        }catch (Exception ex){
            errorLog.append("解析NMS错误：").append(ex.getLocalizedMessage());
            return 0;
        }

        return ev;
    }

    /**
     * 标志单据已经离开
     * @param dishA 单据参考
     */
    public void markDishLeft(Dish dishA) {
        // fs 9 entries never go to LEFT. Union members change state but stay where they are; only
        // dishA moves from historyDishes to allDishes.
        if (dishA.getFs() == 9)
            return;
        dishA.setState(Dish.Status.LEFT);
        historyDishes.remove(dishA);
        allDishes.add(dishA);
        for(Dish dishB:dishA.getUnions()){
            dishB.setState(Dish.Status.LEFT);
        }
        rebuildDoneView();
        changed = true;
    }
    /**
     * 直接改变单据桌号顾客数
     * @param dishA 参考单据
     * @return 4：有更新  8：无更新
     */
    public int updatePersonForDesk(Dish dishA) {
        int ev = 8;
        for (Dish dishB : activeDishes2) {
            if (dishB.getDesk().equals(dishA.getDesk()) && !dishB.getPerson().equals(dishA.getPerson())) {
                dishB.setPerson(dishA.getPerson());
                changed = true;
                ev = 4;
            }
        }
        if (ev == 4)
            rebuildDoneView();
        return ev;
    }
    /**
     * @return  队列
     */
    public Queue<Dish> getWaitQueue() {
        return billQueue;
    }
    /** 
     * 处理菜品名开头的(状态)和备注中的【状态】
     * @param dsnm 菜品名
     * @param remark 备注
     * @return  菜品名
     */
    public final String parseNameAndRemark(Dish dish, String dsnm ,String remark) {
        int p1, p2;
            // Only a name starting exactly with "(" is examined. Any parenthesised prefix is
            // removed, but only "(等)" sets "叫".
            if ((p1 = dsnm.indexOf('(')) == 0 && (p2 = dsnm.indexOf(')')) > 0) {
                String status = dsnm.substring(p1 + 1, p2).trim();
                dsnm = dsnm.substring(p2 + 1).trim();
                if (!status.equals("退") && !status.equals("催") && !status.equals("起") && status.equals("等"))
                    dish.setFsStr("叫");
            }
            // Everything up to and including "】" is dropped from the remark. Without brackets,
            // "等叫" anywhere sets "叫" and the text is kept.
            if (((p1 = remark.indexOf('【')) >= 0) && (p2 = remark.indexOf('】')) > p1) {
                String status = remark.substring(p1 + 1, p2).trim();
                remark = remark.substring(p2 + 1).trim();
                if (!status.equals("退") && !status.equals("催") && !status.equals("起") && status.equals("等叫"))
                    dish.setFsStr("叫");
            } else if (remark.contains("等叫")) {
                dish.setFsStr("叫");
            }
            
            dish.setName(dsnm); 
            dish.addBz(remark); 
            return dsnm;
    }

    /**
     * 完成单据：套餐直接移除，其余单据转为RIGHT状态
     @param dishA 单据参考
     */
    public void completeDish(Dish dishA) {
        // For fs 9, a group held in dishes sends its members to DONE and out of activeDishes2;
        // otherwise the entry itself goes.
        if (dishA.getFs() == 9) {
            if (dishes.contains(dishA)) {
                for(Dish tmp:dishA.getUnions()){
                    tmp.setState(Dish.Status.DONE);
                    activeDishes2.remove(tmp);
                }
                dishes.remove(dishA);
                allDishes.remove(dishA);
            } else {
                dishA.setState(Dish.Status.DONE);
                allDishes.remove(dishA);
                activeDishes2.remove(dishA);
            }
        } else if(autoAdvance){
            allDishes.remove(dishA);
            dishA.setState(Dish.Status.RIGHT);
            dishA.setDoing_time(System.currentTimeMillis());
            for(Dish tmp:dishA.getUnions()){
                tmp.setState(Dish.Status.RIGHT);
                tmp.setDoing_time(System.currentTimeMillis());
            }
            rebuildDoneView();
        }else if (dishes.contains(dishA)) {
            // Only members still in LEFT move to RIGHT and are inserted in order; the group entry
            // itself is dropped.
            for(Dish tmp:dishA.getUnions()){
                if(tmp.getState()==Dish.Status.LEFT){
                    tmp.setState(Dish.Status.RIGHT);
                    tmp.setDoing_time(System.currentTimeMillis());
                    insertSorted(tmp);
                }
            }
            dishes.remove(dishA);
            allDishes.remove(dishA);
        } else {
            dishA.setState(Dish.Status.RIGHT);
            dishA.setDoing_time(System.currentTimeMillis());
            allDishes.remove(dishA);
            insertSorted(dishA);
        }
        changed = true;
        markDirty();
    }
    /**
     * 标记桌台合并
     * @param dish   单据参考
     * @return 2：已合并  8：未合并
     */
    public final int markDeskChanged(Dish dish)
    {
        int ev;
        if (mergeDesk(dish.getDeskid(), dish.getDesk())) {
            rebuildDoneView();
            ev = 2;
        } else {
            ev = 8;
        }
        // fs becomes 72 whether or not the merge happened.
        dish.setFs(72);
        return ev;
    }
    /**
     * @return countR
     */
    public int getLevel(){
        return countR;
    }
    /**
     * 处理开头状态符，有多种形式，需要自动去除
     * @param dish 单据参考
     * @param dsnm 菜品名
     * @return dsnm 菜品名
     */
    public final String parseStatusPrefix(Dish dish, String dsnm) {
            // Substring lengths equal the tag lengths, e.g. "[等叫]" is 4 characters and "[取消等叫]" is
            // 6. Only one bracket tag is removed. The "退" prefixes are checked after it, so
            // "[催]退-鱼" yields "鱼" with status "退".
            if (dsnm.startsWith("[等叫]")) {
                dsnm = dsnm.substring(4).trim();
                dish.setFsStr("叫");
            } else if (dsnm.startsWith("[起菜]"))
                dsnm = dsnm.substring(4).trim();
            else if (dsnm.startsWith("[取消等叫]"))
                dsnm = dsnm.substring(6).trim();
            else if (dsnm.startsWith("[催菜]")) {
                dsnm = dsnm.substring(4).trim();
                dish.setFsStr("催");
            } else if (dsnm.startsWith("[起]"))
                dsnm = dsnm.substring(3).trim();
            else if (dsnm.startsWith("[催]")) {
                dsnm = dsnm.substring(3).trim();
                dish.setFsStr("催");
            } else if (dsnm.startsWith("[移菜]"))
                dsnm = dsnm.substring(4).trim();
            if (dsnm.startsWith("退-")) {
                dsnm = dsnm.substring(2).trim();
                dish.setFsStr("退");
            }
            if (dsnm.startsWith("(退)")||dsnm.startsWith("（退）")) {
                dsnm = dsnm.substring(3).trim();
                dish.setFsStr("退");
            }
            return dsnm;
    }

    /**
     * 按桌台设置调整单据的出菜顺序和超时时间
     * @param dish 单据参考
     */
    public void applyDeskSettings(Dish dish) {
        // desks must be set before this is called. The loop stops only at a matching desk with
        // all_time, so a later entry of the same name can still change fs if the first had no
        // all_time.
        for (XjkData.Desk desk : desks) {
            if (desk.getCook_order() > 0 && dish.getDesk().equals(desk.getName())) {
                dish.setFs(desk.getCook_order());
            }
            if (desk.getAll_time() > 0 && dish.getDesk().equals(desk.getName())) {
                dish.setTimeout(desk.getAll_time());
                break;
            }
        }
    }

    /**
     * 转台/移单：把单据移到新桌台
     * @param dish 单据参考，deskid为原台，desk为新台
     * @param list 多道菜时的菜品列表
     * @return 4：有更新  8：无更新
     */
    public final int transferDishes(Dish dish, List<Dish> list) {
        int ev = 8;
        // A one-item list is ignored and dish itself goes through the single-dish path below. Each
        // listed item is rewritten to fs 70 and the new desk even when no entry matches.
        if (list != null && list.size() > 1) {
            for (Dish item : list) {
                // Looks up by id first, then by name on the original desk.
                Dish target = findById(item.getId());
                if (target == null) {
                    target = findActiveDish(dish.getDeskid(), item.getName());
                }
                item.setFs(70);
                item.setDeskid(dish.getDeskid());
                item.setDesk(dish.getDesk());
                if (target != null) {
                    target.setDesk(dish.getDesk());
                    target.setIsPost(0);
                    // In this branch "at" and "cmm" both add 移单; below, only "at" does.
                    if (!atWord.equals("at") && !atWord.equals("cmm")) {
                        target.addBz(" " + dish.getDeskid() + "-转台");
                    } else {
                        target.addBz(" " + dish.getDeskid() + "-移单");
                    }
                    // The takeout flag is recomputed only in this branch; the single-dish path
                    // leaves it as it was.
                    if (isDeliveryPlatform(target.getDesk())) {
                        target.setIsTakout(1);
                    } else {
                        target.setIsTakout(0);
                    }
                    rebuildDoneView();
                    changed = true;
                    ev = 4;
                }
            }
            return ev;
        }
        Dish target = findById(dish.getId());
        if (target == null) {
            target = findActiveDish(dish.getDeskid(), dish.getName());
        }
        dish.setFs(70);
        if (target != null) {
            target.setDesk(dish.getDesk());
            target.setIsPost(0);
            if (atWord.equals("at")) {
                target.addBz(" " + dish.getDeskid() + "-移单");
            } else {
                target.addBz(" " + dish.getDeskid() + "-转台");
            }
            rebuildDoneView();
            changed = true;
            return 4;
        }
        return 8;
    }

    public List<Dish> getTakeoutDishes() {
        return takeoutDishes;
    }

    /**
     * 去除菜品名开头的打包、挂起、等叫、套餐、起菜等标记
     * @param dish 单据参考
     * @param dsnm 菜品名
     * @return dsnm 菜品名
     */
    public final String stripPackingTags(Dish dish, String dsnm) {
            // "（包）" is 3 characters and "(打包)" is 4. Packing tags are checked separately, so a
            // packing tag and one following status tag are both stripped. 挂 and 等 set fs 1, 起 sets
            // fs 7, and 套 is kept as a remark.
            if (dsnm.startsWith("（包）")) {
                dsnm = dsnm.substring(3).trim();
                dish.setIsTakout(1);
                dish.addBz("打包");
            }
            if (dsnm.startsWith("(打包)")) {
                dsnm = dsnm.substring(4).trim();
                dish.setIsTakout(1);
                dish.addBz("打包");
            }
            if (dsnm.startsWith("（挂）")||dsnm.startsWith("(挂)")) {
                dsnm = dsnm.substring(3).trim();
                dish.setFs(1);
            } else if (dsnm.startsWith("（等）")||dsnm.startsWith("(等)")) {
                dish.setFs(1);
                dsnm = dsnm.substring(3).trim();
            } else if (dsnm.startsWith("（套）")||dsnm.startsWith("(套)")) {
                dsnm = dsnm.substring(3).trim();
                dish.addBz("(套)");
            } else if (dsnm.startsWith("（起）")||dsnm.startsWith("(起)")) {
                dish.setFs(7);
                dsnm = dsnm.substring(3).trim();
            } else if (dsnm.startsWith("(上)")){
                dsnm = dsnm.substring(3).trim();
            } else if (dsnm.startsWith("(退)")||dsnm.startsWith("[退]")
                    ||dsnm.startsWith("（退）")){
                dsnm = dsnm.substring(3).trim();                
            } else if (dsnm.startsWith("(转)")){
                dsnm = dsnm.substring(3).trim(); 
            } else if (dsnm.startsWith("(催)")){
                dsnm = dsnm.substring(3).trim(); 
            }
            return dsnm;
    }
    /**
     * 更新相同菜品的备注，并把修改时间设为5分钟后
     * @param dish 单据参考
     * @return 4：有更新  8：无更新
     */
    public int updateRemark(Dish dish) {
        int ev = 8;

        for (Dish check : activeDishes2) {
            if (check.compareNoFs(dish)) {
                check.setBz( dish.getBz());
                // 300000 ms sets the modify time 5 minutes ahead of now.
                check.setModify(System.currentTimeMillis() + 300000L);
                changed = true;
                ev =  4;
            }
        }

        if (ev == 4) {
            rebuildDoneView();
        }
        return ev;
    }

    /**
     * @return 序号
     */
    public int getOffset(){
        return sequence;
    }
    /**
     * 提取菜品名末尾括号中的口味，括号后的内容加入备注
     * @param dish 单据参考
     * @param title 标题
     * @return 菜品名
     */
    public final String extractKeyword(Dish dish, String title) {
            // An ASCII bracket takes precedence; the full-width form is searched only when no
            // ASCII one exists. Example: "红烧鱼(微辣)少盐" gives kw "微辣", name "红烧鱼" and remark "少盐".
            // The "(" must be at index 2 or later, and an existing kw is never overwritten.
            int p2 = title.lastIndexOf("(");
            if (p2 == -1) // 兼容中文
                p2 = title.lastIndexOf("（");
            
            int p1 = title.lastIndexOf(")");
            if (p1 == -1) {
                p1 = title.lastIndexOf("）");
            }

            String dscp = title;
            if (p1 > p2 && p2 > 1 && dish.getKw().isEmpty()) {
                dish.setKw(title.substring(p2 + 1, p1).trim());
                dscp = title.substring(0, p2).trim();
                dish.addBz(title.substring(p1 + 1).trim());
            }
            return dscp;
    }
     /**
     * 添加或更新单据过滤器
     *
     * @param filter 参考性的过滤器
     */
    public void addOrUpdateFilter(KFilter filter) {
        // Desk and food together form the key. A match takes the new value and cmd; otherwise the
        // filter is appended.
        for (KFilter f : filters) {
            // 桌号和菜品都相同时更新
            if (f.getDesk().equals(filter.getDesk()) && f.getFood().equals(filter.getFood())) {
                f.setValue(filter.getValue());
                f.setCmd(filter.getCmd());
                return;
            }
        }
        if (filter != null) {
            filters.add(filter);
        }
    }
    /**
     * 直接改变匹配单据的状态
     *
     * @param oo  参考单据
     * @param ss  新的单据状态
     * @param ano 是否修改所有匹配的单据，否则只改第一个
     * @return 4：有更新  8：无更新
     */
    public int applyStatusToDish(Dish oo, String ss, boolean ano) {
        int ev = 8;
        for (Dish get : activeDishes2) {
            // Operator precedence makes a positive matching id enough on its own. Otherwise the
            // name (with or without a leading ">"), the quantity-unit and the desk must all match.
            // Combo entries (fs 9), DONE entries and entries already at ss are never touched.
            if ((get.getId()>0&&get.getId()==oo.getId()
                        ||(get.getName().equals(oo.getName())||get.getName().equals(">"+oo.getName()))
                        &&get.getQtyUnit().equals(oo.getQtyUnit())&&get.getDesk().equals(oo.getDesk()))
                    &&get.getFs()!=9&&get.getState()!=Dish.Status.DONE&&!get.getFsStr().equals(ss)){
                    // "起" only applies to fs 1, 6, 8 or 0, and "停" only to fs 4, 8, 7 or 0. Other
                    // statuses pass this gate for any fs.
                    if((!ss.equals("起")||get.getFs()==1||get.getFs()==6||get.getFs()==8||get.getFs()==0)
                        &&(!ss.equals("停")||get.getFs()==4||get.getFs()==8||get.getFs()==7||get.getFs()==0)){
                        if(get.getFs()==1&&!ss.equals("叫")){
                            get.setDuration(0);
                            if (get.getState() == Dish.Status.LEFT && autoPrint2)
                                completeDish(get);
                        } 
                        if (get.getFs() == 1&&ss.equals("急")) {
                                // ss itself is reassigned, so later matches in this loop and the
                                // updateDeskStatus call below also receive "起" instead of "急".
                                ss="起";
                        }
                        // "停" parks the running duration in done_time. Leaving fs 6 with anything
                        // but "停" restores it.
                        if(ss.equals("停"))
                            get.setDone_time(get.getDuration());
                        if(get.getFs()==6&&!ss.equals("停"))
                           get.setDuration((int)get.getDone_time());
                        get.setFsStr(ss);
                        changed = true;
                        ev = 4;
                        if (!ano)
                            break;
                    }
            }
        }   

        if (ev == 4)
            rebuildDoneView();
   
        // Runs even when nothing matched, and gets the possibly rewritten ss.
        updateDeskStatus(oo,ss);
        return ev;
    }

    /**
     * 从名字中去掉序号
     * @param dsnm 菜品名
     * @return  dsnm
     */
    public final String stripDishNumber(String dsnm) {
            // dsnm must be non-empty, and a name starting with "(" needs at least 3 characters.
            // Example: "(2.鱼" becomes "鱼". A plain number prefix is stripped only for "1.".
            if (dsnm.startsWith("-"))
                dsnm = dsnm.substring(1).trim();
            // 去掉序号
            if (dsnm.startsWith("1."))
                dsnm = dsnm.substring(2);
            if (dsnm.charAt(0) == '(' && dsnm.charAt(2) == '.')
                dsnm = dsnm.substring(3);
            // 去掉开头的(退)
            if(dsnm.startsWith("(退)"))
                dsnm = dsnm.substring(3);
            return dsnm;
    }

    /**
     * 把列表重新获取，并推送到原生
     */
    public void pushLists() {
        // While initFlag5 is set, nothing is pushed.
        if(initFlag5) return;
        try {
            Gson gson = new Gson();
            // 待出菜数组
            String orgJson = gson.toJson(activeDishes2);
            func.SetOrgList(orgJson);
            // Static, so the last pushed active list is shared by all instances.
            emptyJson = orgJson;

            // 已出菜数组
            if (mode == KDSMode.PRE)            // 如果为 PRE 模式，则直接赋值为空
                func.SetDoneList("[]");
            else {
                String doneJson = gson.toJson(finishedDishes);
                func.SetDoneList(doneJson);
            }

            // 原生界面的菜品码数列表
            ArrayList<Dish> stocks2 = new ArrayList<>();
            for (Dish dish : allDishes2) {
                Dish stock2 = new Dish(dish.getGds(), dish.getName(), 0.0f, dish.getUnit(), dish.getStock().floatValue());
                stocks2.add(stock2);
            }
            func.SetFoodList(gson.toJson(stocks2));
        }catch (Exception e){
            Sentry.clearBreadcrumbs();
            Sentry.captureException(e);
        }
    }

    /**
     * 标记菜品的操作状态（如“起”、“叫”）
     * @param dish 菜品
     * @param operation 操作
     * @param updateAll 是否更新所有匹配的菜品
     * @return 有更新返回 4，否则返回 8
     */
    public int markDishStatus(Dish dish, String operation, boolean updateAll) {
        int result = 8;
        for (Dish d : activeDishes2) {
            // Dishes that already carry this operation are skipped, so repeating it returns 8.
            if (!d.getName().equals(dish.getName()) || !d.getDesk().equals(dish.getDesk()) || d.getFs() == 9 || d.getState() == Dish.Status.DONE || d.getFsStr().equals(operation)) {
                continue;
            }
            if (operation.equals("起") && d.getFs() != 1 && d.getFs() != 0) {     // 记菜、起状态的才能起菜
                continue;
            }
            if (d.getFs() == 1 && !operation.equals("叫")) {
                d.setDuration(0);
            }
            // Auto-completion only runs for LEFT dishes with fs 1 and autoPrint2 on. It also
            // resets the duration.
            if (d.getState() == Dish.Status.LEFT && autoPrint2 && d.getFs() == 1) {    // 自动出菜
                completeDish(d);
                d.setDuration(0);
            }
            d.setFsStr(operation);
            // Quantity and unit are copied back into the caller's dish from the last dish updated.
            dish.setQty(d.getQty());
            dish.setUnit(d.getUnit());
            changed = true;
            result = 4;
            if (!updateAll) {
                break;
            }
        }
        // The done view is rebuilt only when something changed.
        if (result == 4)
            rebuildDoneView();
        return result;
    }

    public int getOvertimeMinutes() {
        return overtimeMinutes;
    }

    /**
     * 解析打印信息
     * @param ticketText   打印小票字符串
     * @return 处理结果，解析失败返回 0
     */
    public int parseTicket3(String ticketText) {
        int result = -1;
        int j = 0;
        int k = 0;
        String line = "";
        String[] ticketArr = new String[100];

        {
            // Returns 0 for blank input.
            if (ticketText.trim().equals(""))
                return 0;
            try {
                String[] lineArr = ticketText.trim().split("\n");
                for (int i = 0; i < lineArr.length; ++i) {
                    if (lineArr[i].trim().equals(""))
                        continue;
                    line += lineArr[i].trim() + "\n";
                    ticketArr[j] = lineArr[i].trim();
                    ++j;
                    // Keeps at most 100 non-empty trimmed lines.
                    if (j > 99)
                        break;
                }

                Dish dish = new Dish();

                if (ticketArr[0].trim().contains("换桌")) {
                    lineArr = ticketArr[1].split(" ");
                    if (lineArr.length > 2) {
                        String from = "";
                        // The source table is the text before "桌客户已换至" in the second token, and
                        // the target is the text before "桌" in the third. Because z must be above
                        // 0, an empty table name returns 0.
                        int z = lineArr[1].indexOf("桌客户已换至");
                        if (z > 0)
                            from = lineArr[1].substring(0, z);
                        z = lineArr[2].indexOf("桌");
                        String to = "";
                        if (z > 0)
                            to = lineArr[2].substring(0, z);
                        if (from.equals("") || to.equals(""))
                            result = 0;
                        else {
                            dish.setDesk(to);
                            dish.setDeskid(from);
                            result = transferTable(dish);
                        }
                    } else {
                        result = 0;
                    }
                } else {
                    String deskids = "";
                    // Scans the header up to the first line holding both "-" and "人". "厅名:"
                    // restarts the desk text, "台名:" saves it as deskid and restarts it, and "打印机:"
                    // saves it as desk and reads the category. Any other line is appended to the
                    // desk text.
                    for (k = 0; ; ++k) {
                        if (k >= 100) {
                            // 未找到单号行时从第二行开始读取
                            k = 1;
                            break;
                        }
                        int z;
                        if ((z = ticketArr[k].indexOf("厅名:")) >= 0) {
                            deskids = ticketArr[k].substring(z + 3).trim();
                        } else if ((z = ticketArr[k].indexOf("台名:")) >= 0) {
                            dish.setDeskid(deskids);
                            deskids = ticketArr[k].substring(z + 3).trim();
                        } else if ((z = ticketArr[k].indexOf("打印机:")) >= 0) {
                            dish.setDesk(deskids);
                            dish.setCate(ticketArr[k].substring(z + 4).trim());
                        } else
                            if (ticketArr[k].contains("-") && ticketArr[k].contains("人"))
                                break;
                            else
                                deskids += ticketArr[k].trim();
                    }

                    // The -1 limit keeps trailing empty fields, so the field count depends only on
                    // the dash count. More than 7 fields reads gds, waiter, time, persons and bill
                    // from fields 0, 2, 5, 6 and 7. Exactly 7 fields shifts time, persons and bill
                    // one place down, to fields 4, 5 and 6.
                    lineArr = ticketArr[k].split("-", -1);
                    if (lineArr.length > 7) {
                        dish.setGds(lineArr[0]);
                        dish.setWaiter(lineArr[2]);
                        dish.setBillid(lineArr[7]);
                        if (lineArr[6].contains("人")) {
                            dish.setPerson("" + KdsCenter.parseIntOrZero(lineArr[6].substring(0, lineArr[6].indexOf("人"))));
                        }
                        // The pattern gives "yyyy-MM-dd :ss". substring(0, 11) keeps the date and
                        // its space, and substring(11) keeps ":ss". With field "12:30" the result
                        // is "<date> 12:30:<ss>", so the ticket supplies the hours and minutes and
                        // the clock supplies the date and seconds.
                        SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd :ss");
                        String time = dateFmt.format(new Date());
                        dish.setTime(time.substring(0, 11) + lineArr[5] + time.substring(11));
                    } else if (lineArr.length > 6) {
                        dish.setGds(lineArr[0]);
                        dish.setWaiter(lineArr[2]);
                        dish.setBillid(lineArr[6]);
                        if (lineArr[5].contains("人"))
                            dish.setPerson("" + KdsCenter.parseIntOrZero(lineArr[5].substring(0, lineArr[5].indexOf("人"))));
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd :ss");
                        String time = df.format(new Date());
                        dish.setTime(time.substring(0, 11) + lineArr[4] + time.substring(11));
                    }

                    // The name, quantity and unit are the three lines right after the order line.
                    dish.setName(ticketArr[k + 1]);
                    String qty = ticketArr[k + 2];
                    dish.setQty(KdsCenter.parseFloatOrZero(qty));
                    dish.setUnit(ticketArr[k + 3]);

                    // Reads until the first unused slot. Lines holding both brackets are appended
                    // as notes.
                    for (int i = k + 4; i < 100; ++i) {
                        if (ticketArr[i] == null)
                            break;
                        else if (ticketArr[i].contains("(") && ticketArr[i].contains(")")) {
                            dish.addBz(ticketArr[i]);
                        }
                        // A refund line returns at once, so the dish is never added and any later
                        // CODE line is not read.
                        if (ticketArr[i].contains("退菜"))
                            return refundDish(dish, null, true);
                        else if (ticketArr[i].startsWith("CODE:")) {
                            String linecode = ticketArr[i + 1];
                            if (linecode != null) {
                                linecode = linecode.trim();
                                long l2 = KdsCenter.parseLongOrZero(extractDigits(linecode));
                                dish.setId(l2);
                            }
                        }
                    }

                    // Hold notes mark the dish with "叫" before it is added.
                    if (dish.getBz().contains("等叫") || dish.getBz().contains("热等") || dish.getBz().contains("叫起")) {
                        dish.setFsStr("叫");
                    }

                    result = addDish2(dish, null);
                }
                if (result > 0) {
                    // Only dishes with fs 51 or higher are queued for output.
                    if (dish.getFs() >= 51)
                        outputQueue.offer(dish);
                    changed = true;
                    if (dish.getFs() < 61 && dish.getName().trim().equals("")) {
                        errorLog.append("无效菜品SC：").append(dish.getDishString());
                    }
                }
                else {
                    errorLog.append("解析SC失败：").append(dish.getDishString());
                }
                return result;
            } catch (Exception e) {
                // Parse exceptions are logged and return 0.
                errorLog.append("解析SC错误：").append(e.getLocalizedMessage());
                return 0;
            }
        }
    }

    /**
     * 退票
     * @param desk 桌号
     * @param billId 单号
     * @param refundReason 退菜原因
     * @return 总是返回 true
     */
    public boolean refundDishes(String desk, String billId, String refundReason) {
        for (Dish d : activeDishes2) {
            // Returns true even when no dish matches.
            if (d.getDesk().equals(desk) && d.getBillid().equals(billId) && d.getFs() != 9 && d.getQty() > 0) {
                d.setFsStr("退");
                d.addBz(refundReason);
            }
        }

        return true;
    }

    /**
     * 按菜品ID或桌号、菜名、单位更新菜品数量
     * @param dish 菜品
     * @param updateAll 是否更新所有匹配的菜品
     * @return 有更新返回 4，否则返回 8
     */
    public int updateQty(Dish dish, boolean updateAll) {
        int result = 8;
        for (Dish d : activeDishes2) {
            // Matches on id only when the stored id is positive. Otherwise it matches on desk,
            // unit and name, accepting the name with a ">" prefix.
            if ((d.getId() > 0 && d.getId() == dish.getId()) || ((d.getName().equals(dish.getName()) || d.getName().equals(">" + dish.getName())) && d.getUnit().equals(dish.getUnit()) && d.getDesk().equals(dish.getDesk()))) {
                if (d.getFs() == 9 || d.getState() == Dish.Status.DONE) {
                    continue;
                }
                d.setQty(dish.getQty());
                changed = true;
                result = 4;
                if (!updateAll) {
                    break;
                }
            }
        }
        if (result == 4)
            rebuildDoneView();
        return result;
    }

    public int getWarnMinutes2() {
        return timeoutMinutes2;
    }

    /**
     * Parses one printed ticket. Returns 0 for blank text, an unhandled title or any exception;
     * otherwise the code of the branch taken, with 8 meaning a duplicate.
     */
    public int parseOrder2(String str){
        str=str.trim();
        if(str.trim().isEmpty())
            return 0;

        try
        {
            String[] strs=str.trim().split("\n");
            Dish dish = new Dish();
            // This local list shadows the field of the same name and only collects the earlier
            // items of a multi-item ticket.
            List<Dish> dishes = new ArrayList<Dish>();
            String billTime="";
            String title="";
            int begin=0;
            // header lines up to the item table
            for(int n=0;n<strs.length && strs[n]!=null;n++){
                if(strs[n].indexOf("人数：")>=0 ){
                    dish.setPerson(extractNumber(strs[n].substring(strs[n].indexOf("人数：") + 3).trim()));
                }
                else if (strs[n].indexOf("送达时间:")>=0){
                    // Must come before the plain "送达" branch, because this line also contains
                    // "送达". That branch reads billTime, so the delivery-time line must precede it.
                    billTime=strs[n].substring(strs[n].indexOf("送达时间:")+5).trim();
                    dish.setFsStr("预");
                } else if (strs[n].indexOf("送达")>0 && (!strs[n].contains("立即"))){
                    dish.setTake_time(billTime + " " + strs[n].trim());
                }
                else if (strs[n].indexOf("桌号")>=0){
                    dish.setDesk(strs[n].substring(strs[n].indexOf("桌号")+3).trim());
                }
                else if (strs[n].startsWith("[美团]") ){
                    dish.setDesk("美团"+strs[n].substring(4).trim());
                    dish.setIsTakout(1);
                }
                else if (strs[n].startsWith("[饿了么]") ){
                    dish.setDesk("饿了么"+strs[n].substring(5).trim());
                    dish.setIsTakout(1);
                }
                else if (strs[n].startsWith("饿了么流水号") ){
                    // Skips the 6-character prefix plus one separator character.
                    dish.setDesk("饿了么#"+strs[n].substring(7).trim());
                    dish.setIsTakout(1);
                }
                else if (strs[n].startsWith("美团外卖流水号") ){
                    dish.setDesk("美团#"+strs[n].substring(8).trim());
                    dish.setIsTakout(1);
                }
                else {
                    if (strs[n].contains("制作单") || strs[n].contains("退菜单") || strs[n].contains("催菜单") ||
                            strs[n].contains("后厨单") || strs[n].contains("取消等叫单") || strs[n].contains("转桌单") ||
                            strs[n].contains("移菜单") || strs[n].contains("起菜单")) {
                        title=strs[n];
                    }
                    if (strs[n].startsWith("备注：") || strs[n].startsWith("备注:")){
                        dish.addBz(strs[n].substring(3).trim());
                    }
                    else if (strs[n].startsWith("商品名称")){
                        begin=n;
                        break;
                    }
                }
            }

            int count=strs.length;
            int result=0;

            if(title.contains("催菜单") || title.contains("转桌单") || title.contains("制作单") ||
                title.contains("后厨单") || title.contains("退菜单") || title.contains("移菜单") ||
                title.contains("取消等叫单") || title.contains("等叫单")){

                String bz="",kw="",unit="",name="";
                String newDeskName="";
                String newDeskId="";
                int start=begin+1;
                for(int n=begin;n<strs.length && strs[n]!=null;n++){
                    if(strs[n].trim().isEmpty()) continue;

                    // A separator after the first dish name ends the item table; lines after it
                    // are read only by the footer branch below.
                    if(strs[n].indexOf("------------")>=0 && start>0){
                        if(!name.isEmpty())
                            count=n; // the rest of the lines are read as order details
                        continue;
                    }
                    // After a "整单备注" line sets start to 0, every remaining line lands here. Only
                    // lines past count are parsed as footer fields.
                    if(start<=0 || n>=count || strs[n].trim().equals("")){
                        if (n>count){ //主信息
                            if (strs[n].indexOf("开单:")>=0) {
                                // Takes exactly 16 characters after the label, e.g. "2024/01/02
                                // 10:30" becomes "2024-01-02 10:30:00". A shorter line throws, and
                                // the catch returns 0.
                                dish.setTime(strs[n].substring(strs[n].indexOf("开单:") + 3, strs[n].indexOf("开单:") + 19).trim().replaceAll("/", "-") + ":00");
                            }
                            else if (strs[n].indexOf("操作员")>=0)
                                dish.setWaiter(strs[n].substring(strs[n].indexOf("操作员")+4).trim());
                            else if (strs[n].indexOf("打印时间")>=0)
                                dish.setTime(strs[n].substring(strs[n].indexOf("打印时间")+5).trim().replaceAll("/", "-"));
                            else if (strs[n].indexOf("整单备注")>=0){
                                dish.addBz(strs[n].substring(strs[n].indexOf("整单备注")+5).trim());
                            }
                            else if (strs[n].indexOf("退菜原因")>=0){
                                dish.addBz(strs[n].substring(strs[n].indexOf("退菜原因")+5).trim());
                            }
                            else if (strs[n].indexOf("订单号")>=0)
                                dish.setBillid(strs[n].substring(strs[n].indexOf("订单号")+4).trim());
                            else if (strs[n].indexOf("原桌号")>=0)
                                newDeskId=strs[n].substring(strs[n].indexOf("原桌号")+4).trim();
                            else if (strs[n].indexOf("转桌至新桌号")>=0)
                                newDeskName=strs[n].substring(strs[n].indexOf("转桌至新桌号")+7).trim();
                        }
                        continue;
                    }
                    if(strs[n].trim().startsWith("-------")){
                        continue;
                    }
                    else if((strs[n].contains("商品") && strs[n].contains("数量")) || strs[n].trim().equals("商品") || strs[n].trim().equals("数量")){
                        name="";
                        unit="";
                        continue;
                    }
                    else if (strs[n].startsWith("整单备注：") || strs[n].startsWith("整单备注:")){
                        String x=strs[n].substring(5).trim();
                        if(!x.contains("收餐人隐私号") 
                        && !x.contains("需要附带餐具") 
                        && !x.contains("依据餐量提供")
                        && !(x.contains("无需餐具") && x.contains("手机号")))
                            bz = x;
                        name="";
                        unit="";
                        start=0;
                        continue;
                    }
                    else if (strs[n].startsWith("桌台:") || strs[n].startsWith("流水号:")){
                        continue;
                    }
                    else if (strs[n].startsWith("人数:")){
                        continue;
                    }

                    String tmp=strs[n].trim();
                    int dot=tmp.indexOf(".");
                    // Item numbers of one or two digits, e.g. "3.xxx" or "12.xxx". The dot must be
                    // at index 1 or 2.
                    if(dot>=1 && dot<=2){
                        // a numbered line starts a new dish, the previous one is stored
                        if(!name.isEmpty()){
                            Dish p=new Dish();
                            p.setUnit(unit.trim());
                            // The quantity was parsed into the shared dish, so it is copied here
                            // before the next item's quantity overwrites it.
                            p.setQty(dish.getQty());
                            p.setKw(kw);
                            p.setBz(bz);
                            p.setName(extractKeyword(dish, parseStatusPrefix(dish, name)));
                            dishes.add(p);
                            bz="";
                            kw="";
                            unit="";
                        }
                        name=tmp.substring(dot+1).trim();
                    }
                    else if(!name.isEmpty() && unit.isEmpty() && !extractNumber(tmp).isEmpty()){
                        String qtyStr = extractNumber(tmp);
                        dish.setQty(KdsCenter.parseFloatOrZero(qtyStr));
                        if(tmp.indexOf("/")>0)
                            unit=tmp.substring(tmp.indexOf("/")+1).trim();
                        else
                            unit=tmp.substring(tmp.indexOf(qtyStr)+qtyStr.length()).trim();
                        if(unit.isEmpty() && tmp.startsWith("X")){
                            // A non-empty unit stops later number lines from being read as this
                            // item's quantity again.
                            unit=".";
                        }
                    }
                    else if(tmp.startsWith("[备注:")){
                        // Joins lines until one contains "]". The outer n++ then moves past the
                        // closing line.
                        for(;n<strs.length;n++){
                            bz+=strs[n].trim();
                            if(strs[n].contains("]")){
                                break;
                            }
                        }
                    }
                    else if(tmp.startsWith("-做法")){
                        kw+=tmp.substring(4).trim();
                    }
                    else if(tmp.startsWith("-备注")){
                        bz+=tmp.substring(4).trim();
                    }
                    else if(tmp.startsWith("[退]")){
                        name=tmp.substring(3).trim();
                        title+="退单";
                    }
                    else if(tmp.startsWith("[")){
                        for(;n<strs.length;n++){
                            kw+=strs[n].trim();
                            if(strs[n].contains("]")){
                                break;
                            }
                        }
                    }
                    else if(tmp.startsWith("--") && name.startsWith("[套]")){
                        bz+=name+unit;
                        name=tmp.substring(2);
                        unit="";
                    }
                    else if(tmp.startsWith("--") && name.startsWith("退-[套]")){
                        bz+=name+unit;
                        name=tmp.substring(2);
                        unit="";
                    }
                    else if(tmp.startsWith("退菜原因:")){
                        dish.addBz(strs[n].substring(5).trim());
                    }
                    else if(tmp.startsWith("退货理由:")){
                        dish.addBz(strs[n].substring(5).trim());
                    }
                    else if(tmp.equals("(")){
                        continue;
                    }
                    else if (tmp.equals("份") || tmp.equals("个")){
                        unit+=tmp;
                    }
                    else{
                        // A single character after a short name is taken as a unit; anything else
                        // continues a wrapped name.
                        if(name.getBytes().length<16 && tmp.length()<2) unit+=tmp;
                        else name+=tmp;
                    }
                }

                dish.setUnit(unit);
                dish.setKw(kw);
                dish.addBz(bz);
                dish.setName(extractKeyword(dish, parseStatusPrefix(dish, name)));
                dish.setAmt("");
                // A single-item ticket leaves the list empty, and only the shared dish carries the
                // item.
                if(!dishes.isEmpty())
                    dishes.add(dish);
                dish.setDesk(dish.getDesk().replace("预订单", ""));
                dish.setTimeout(findFilterValue(dish.getDesk(), dish.getName()));

                if(title.contains("催菜单")){
                    dish.setFs(54);
                    result=applyStatusToDish(dish, "急", false);
                }
                else if(title.contains("起菜单")){
                    dish.setFs(57);
                    result=applyStatusToDish(dish, "起", false);
                }
                else if(title.contains("退菜单")){
                    // Returns directly, so the output queue and changed flag are left untouched.
                    return refundDish(dish, null, false);
                }
                else if(title.contains("取消等叫单")){
                    dish.setFs(50);
                    result=applyStatusToDish(dish, "即", false);
                }
                else if(title.contains("移菜单")){
                    dish.setDeskid(newDeskId);
                    dish.setDesk(newDeskName);
                    result=transferDishes(dish, dishes);
                }
                else if(title.contains("转桌单")){
                    if(!newDeskId.isEmpty() && !newDeskName.isEmpty()){
                        dish.setDesk(newDeskName);
                        dish.setDeskid(newDeskId);
                        result=transferTable(dish);
                    }
                }
                else if(markDuplicate(dish)){
                    errorLog.append("n收到重单：").append(dish.getDishString());
                    result=8;
                }
                else
                    result=addDish2(dish, dishes);
            }

            if(result>0){
                // Only status codes of 51 and above are queued for output.
                if(dish.getFs()>=51)
                    outputQueue.offer(dish);
                changed=true;
                // An empty name is logged but still returns success.
                if(dish.getFs()<61 && dish.getName().trim().isEmpty())
                    errorLog.append("无效菜品SQB：").append(dish.getDishString());
                return result;
            }
            errorLog.append("解析SQB失败：").append(dish.getDishString());
            return result;
        }
        catch(Exception ex)
        {
            errorLog.append("解析SQB错误：").append(ex.getLocalizedMessage());
        }
        return 0;

    }

      /**
       * Moves each changed dish whose matching food has a positive delay that its duration has
       * reached; returns 2 if any moved, else 8. foodList must be set first.
       */
      public int checkDelayedDishes() {
          int ret=8;
        for(Dish dish:changedDishes){
               // A food matches on equal unit and a name prefix; a delay of 0 or less never matches.
               for(XjkData.Food food:foodList){
                   if(food.getDelay()<=0||!dish.getUnit().equals(food.getUnit())||!dish.getName().startsWith(food.getName()))
                       continue;
                 if(dish.getDuration()>=food.getDelay()){
                     addDish(dish,false);
                     // Removing during the loop is allowed: CopyOnWriteArrayList iterates over a
                     // snapshot.
                     changedDishes.remove(dish);
                     ret=2;
                     changed=true; // the screens rebuild their lanes
                 }
               }
           }
        return ret;
      }

    //returns true when a dish was found and refunded
    public boolean refund(String idParam,String dateDesk,String dishName,float qty,String unit,String bz,int rev_sn){
        Dish dish=null;
        // An id of 0 or less means no id was given, so the dish is matched by desk, name, qty,
        // unit and sn.
        long id=KdsCenter.parseIntOrZero(idParam);
        if(id>0)
            dish=findById(id);
        if(dish==null)
            dish=findMatchingDish(dateDesk,dishName,qty,unit,rev_sn);
        if(dish!=null){
            lastTd=dish.getTd();
            // The remaining qty is taken from the dish before voidQty runs.
            float tqty=dish.getQty()-qty;
            dish.voidQty(0-qty);
            // A partial refund keeps the dish with the reduced qty; a full or larger one zeroes it
            // and marks it "退".
            if(tqty>0){
                dish.setQty(tqty);
                dish.addBz("/ 退"+qty+" "+unit);
            }else{
                KdsUtils.removeActiveDish(dish);
                dish.setFsStr("退");
                dish.setQty(0.0F);
                dish.addBz("/ 退"+qty+" "+unit);
                if(isNotDisplay()){
                    activeDishes2.remove(dish);
                }
            }
            // Cleared and queued so the change is sent again.
            dish.setIsPost(0);
            changeQueue.offer(dish);
            return true;
        }else{
            // Last fallback: the qty is reduced without the partial branch, so the dish is always
            // marked "退".
            dish=findDishWithQty(dateDesk, dishName,unit,0);
            if(dish!=null){
                KdsUtils.removeActiveDish(dish);
                dish.setQty(dish.getQty()-qty);
                dish.setFsStr("退");
                dish.addBz("/ 退"+qty+" "+unit);
                dish.voidQty(0-qty);
                dish.setIsPost(0);
                changeQueue.offer(dish);
                return true;
            }
        }
    
        return false;
    }
    
    public List<Dish>getDisplayDishes(){
        List<Dish>displayDishes = new ArrayList<Dish>();
        // Returns the live shared list, not a copy; with auto recall or advance every dish is
        // shown.
        if(autoRecall||autoAdvance)
            displayDishes = dishes;
        else
            displayDishes = activeDishes2;
        
        return displayDishes;
    }
    
    // Parses the text of a kitchen ticket into a dish and applies it; returns the resulting status, 0 on failure
    public int parseOrderText7(String detail) {
        int dishStatus = 0;
        // At most 100 non-empty lines are kept; any further lines are dropped, and every index
        // below stays under 100.
        String[]lines=new String[100];
        if(detail.trim().isEmpty())
            return dishStatus;
        try {			
            String[]lines0=detail.trim().split("\n");
            int c=0;
            boolean hasDot=false;
            for(String line:lines0){
                if(line.trim().isEmpty())
                    continue;
                // Tested on the raw line before the replacement below turns "- - " into dashes.
                if(line.startsWith("- - ")){
                    hasDot=true;	
                }
                // Full-width colons become ASCII and "====" or "- - " become "----", so the label
                // and dash tests below see one form.
                lines[c]=line.replace("：", ":").replace("====", "----").replace("- - ", "----").trim();
                if((++c)>99)
                    break;
            }
            Dish dish=new Dish();
            int makeMore=0;
            String dishName="";
            String orderType=lines[0];
            String nowDate7= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            String fromDate7="",toDate7="";
            boolean kpOrder=false,tblMode=false,makeMode=false,isCombo=false;
            int n=0,idx;
            while(true) {
                if(n>=100||lines[n]==null){
                    n=1;
                    break;
                }
                // Compares today's "MM-dd" (characters 5 to 10 of nowDate7) with the first five
                // characters of the line; on a match the time is set to now, not to the printed
                // time.
                if(lines[n].length()>5&&nowDate7.substring(5, 10).equals(lines[n].substring(0, 5))){					
                    dish.setTime(nowDate7);
                }else if(lines[n].startsWith("原桌位:")||lines[n].startsWith("从桌台")||lines[n].startsWith("原桌台:")||lines[n].startsWith("原桌名:")||lines[n].startsWith("原餐台")||lines[n].startsWith("原桌号:")){
                    fromDate7=lines[n].substring(4).trim();
                }else if(lines[n].contains("转桌位:")||lines[n].contains("转桌台:")||lines[n].contains("新餐台")||lines[n].contains("新桌名:")||lines[n].startsWith("转桌号:")){
                        toDate7=lines[n].substring(4).trim();
                }else if(lines[n].contains("转到桌台")){
                    toDate7=lines[n].substring(5).replace(']',' ').replace('[',' ').trim();
                }else if(lines[n].startsWith("From Table:")){
                    fromDate7=lines[n].substring(11).replace(']',' ').replace('[',' ').trim();
                }else if(lines[n].startsWith("To Table:")){
                        toDate7=lines[n].substring(9).replace(']',' ').replace('[',' ').trim();
                }else if((idx=lines[n].indexOf("餐桌:"))>=0){
                    dish.setDesk(lines[++n].trim());
                }else if((idx=lines[n].indexOf("单号:"))>=0){
                    dish.setBillid(lines[n].substring(idx+3).trim());
                } else if((idx=lines[n].indexOf("用餐人数"))>=0){
                    dish.setPerson(extractNumber(lines[n].substring(idx+4).trim()));
                }else if (lines[n].length()>10&&nowDate7.substring(0, 10).equals(lines[n].substring(0, 10))) {
                    dish.setTime(nowDate7);
                }else if (lines[n].startsWith("第")&&lines[n].contains("份/共")) {
                    orderType="制作单";					
                    makeMore=1;
                }else if (orderType.equals("制作单")&&lines[n].contains("减单")) {
                    orderType="分单-退菜";					
                }else if((idx=lines[n].indexOf("移桌到"))>0){
                    fromDate7=lines[n].substring(0,idx).trim();
                    toDate7=lines[n].substring(idx+3).trim();
                    orderType="换台单";
                }else{
                    if((idx=lines[n].indexOf("人数"))>3 && lines[n].startsWith("桌名")){
                        dish.setDesk(lines[n].substring(3, idx).trim());
                        dish.setPerson(extractNumber(lines[n].substring(idx+3).trim()));
                        makeMode=true;
                    }
                    if(lines[n].startsWith("挂起单")){
                        dish.setFs(1);
                        orderType="制作单";	
                    }
                    idx=lines[n].indexOf("点菜时间:");
                    if(lines[n].startsWith("整单备注")){
                        dish.setBz(lines[n].substring(5));
                    }else if (lines[n].startsWith("点菜员:")&& (idx > 0)) {
                        dish.setWaiter(lines[n].substring(4,idx).trim());
                        dish.setTime(lines[n].substring(idx+5).trim());
                        // the header ends here, the items are read from the second line on
                        n=1;
                        break;
                    }else{					
                        if(lines[n].contains("类型:厨房分单")){
                            orderType="制作单";
                            kpOrder=true;							
                        }
                        // && binds tighter than ||, so either pairing alone turns the ticket into
                        // a refund.
                        if(kpOrder&&lines[n].startsWith("[退]")||orderType.contains("退项单")&&lines[n].startsWith("(退)")){
                            orderType=("退 菜 单");
                        }else if((idx=lines[n].indexOf("人数:"))>=0)
                            dish.setPerson(extractNumber(lines[n].substring(idx+3).trim()));
                        else if((idx=lines[n].indexOf("人"))>0&&(dish.getPerson().isEmpty()))
                            dish.setPerson(extractNumber(lines[n].substring(0,idx).trim()));
                        else if(((idx=lines[n].indexOf("桌台:"))>=0)||(idx=lines[n].indexOf("台号:"))>=0)
                            dish.setDesk(lines[n].substring(idx+3).trim());
                        else{
                            idx=lines[n].indexOf("班别:");
                            int idx1=lines[n].indexOf("桌号:");
                            if(idx1>=0&&idx>idx1){
                                int i=lines[n].indexOf('-', idx1+3);
                                if(i>0)
                                    dish.setDesk(lines[n].substring(idx1+3,i).trim());
                                else
                                    dish.setDesk(lines[n].substring(idx1+3,idx).trim());
                            }else if(idx1>=0){
                                    int i=lines[n].lastIndexOf('-');
                                if(i>0)
                                    dish.setDesk(lines[n].substring(i+1).trim());
                                else
                                    dish.setDesk(lines[n].substring(idx1+3).trim());
                            }else if((idx=lines[n].indexOf("单注:"))>=0){
                                dish.setBz(lines[n].substring(idx+3).trim());
                                if(!lines[n+1].contains("-------"))
                                dish.addBz(lines[n+1].trim());
                            }else if((idx=lines[n].indexOf("Order Time:"))>=0){
                                dish.setTime(lines[n].substring(idx+11, idx+11+20).trim());	
                            }else if (fromDate7.isEmpty()&&dish.getDesk().isEmpty()&&lines[n].contains("-------")) {
                                lines[n]="";	
                            }else{
                                if(lines[n].startsWith("点菜员:")||lines[n].startsWith("操作员:")||lines[n].startsWith("退菜人:")){
                                    dish.setWaiter(lines[n].substring(4).trim());
                                }else if(lines[n].startsWith("人数:")){
                                    dish.setPerson(lines[n].substring(3).trim());
                                }else if(lines[n].startsWith("落单时间:")||lines[n].startsWith("退菜时间:")){
                                    dish.setTime(lines[n].substring(5).trim());
                                }else if(lines[n].startsWith("时间:")){
                                    dish.setTime(lines[n].substring(3).trim());
                                }else if(lines[n].startsWith("备注:")){
                                    dish.setBz(lines[n].substring(3).trim());
                                }else if(lines[n].startsWith("单注:")){
                                    dish.setBz(lines[n+1].trim());
                                }else if(lines[n].startsWith("牌号")&& dish.getDesk().isEmpty()){
                                    dish.setDesk(lines[n].substring(3).trim());
                                }else if(lines[n].startsWith("桌牌号")&& dish.getDesk().isEmpty()){
                                    dish.setDesk(lines[n].substring(4).trim());
                                }else if(lines[n].startsWith("流水号")&& dish.getDesk().isEmpty()){
                                    dish.setDesk(lines[n].substring(4).trim());
                                }else if(lines[n].startsWith("№")){
                                    
                                }else if (lines[n].equals("Waiter:")){
                                    dish.setWaiter(lines[n+1]);
                                }else if (lines[n].equals("TBL:")){
                                    dish.setDesk(lines[n+1]);
                                    tblMode=true;
                                }else if (lines[n].equals("GST:")){
                                    dish.setPerson(lines[n+1]);
                                }else if (lines[n].contains("Dine")){
                                    orderType="制作单";
                                    tblMode=true;
                                }else if (lines[n].contains("[Return]")){
                                    orderType="退 菜 单";
                                    tblMode=true;
                                }else if (lines[n].contains("[Table Trans]")){
                                    orderType="换台单";
                                    tblMode=true;
                                }
                                if((idx=lines[n].indexOf("【"))>=0){
                                    dish.addBz(lines[n].substring(idx).trim().replaceAll("立即送达/", "").replaceAll("送达", ""));
                                }else{
                                    if(lines[n].contains("后厨联"))
                                        orderType="制作单";
                                    if((idx=lines[n].indexOf("美团外卖"))>=0){
                                        if(lines[n].substring(idx+4).trim().isEmpty())
                                            dish.setDesk("美团"+lines[n].substring(0, idx).trim());
                                        else
                                            dish.setDesk("美团"+lines[n].substring(idx+4).trim());
                                        dish.setIsTakout(1);
                                        // Drops the four trailing dashes left when the dash line
                                        // was normalized.
                                        if(dish.getDesk().endsWith("----"))
                                            dish.setDesk(dish.getDesk().substring(0,dish.getDesk().length()-4));
                                        // Blanked so later tests do not match the platform text
                                        // again.
                                        lines[n]=" ";
                                    }else if((idx=lines[n].indexOf("[美团]"))>=0&& dish.getDesk().isEmpty()){
                                            dish.setDesk("美团"+lines[n].substring(idx+4).trim());
                                    }else if((idx=lines[n].indexOf("[自营外卖]"))>=0&&dish.getDesk().isEmpty()){
                                        dish.setDesk("外卖"+lines[n].substring(idx+6).trim());
                                        dish.setIsTakout(1);
                                        lines[n]=" ";
                                    }else if((idx=lines[n].indexOf("[淘宝闪购]"))>=0&&dish.getDesk().isEmpty()){
                                        dish.setDesk("淘宝"+lines[n].substring(idx+6).trim());
                                        dish.setIsTakout(1);
                                        lines[n]=" ";
                                    }else if((idx=lines[n].indexOf("淘宝闪购"))>=0&& dish.getDesk().isEmpty()){
                                        if(lines[n].substring(idx+4).trim().isEmpty())
                                            dish.setDesk("淘宝"+lines[n].substring(0, idx).trim());
                                        else
                                            dish.setDesk("淘宝"+lines[n].substring(idx+4).trim());
                                        dish.setIsTakout(1);
                                        lines[n]=" ";
                                    }else if((idx=lines[n].indexOf("订单号"))>=0){
                                        dish.setBillid(lines[n].substring(idx+4).trim());
                                    }else{
                                        // On "- - " tickets the header ends at the first ten-dash
                                        // line once the bill id is known.
                                        if((idx=lines[n].indexOf("叫号"))>=0&&hasDot&&dish.getDesk().isEmpty())
                                            dish.setDesk(lines[n].substring(idx+3).trim());
                                        // the items start from this line
                                        if(hasDot&&(!dish.getBillid().isEmpty())&&lines[n].startsWith("----------"))
                                            break;
                                    }
                                }
                            }
                        }

                    }
                }
                n++;
            }
            

            // Only these ticket types yield dishes; any other title leaves the status 0.
            if(orderType.contains("加 菜 单")||orderType.contains("厨 打 单")||orderType.contains("加菜单")||orderType.contains("厨打单")||orderType.contains("分单")||orderType.contains("催菜")||orderType.contains("退 菜 单")||orderType.contains("制作单")||orderType.contains("退菜单")||orderType.contains("转菜单")||orderType.contains("转台单")||orderType.contains("换台单")||orderType.contains("起菜单")){
                ArrayList<Dish>dishes2=new ArrayList<Dish> ();
                Dish dishx = null;
                int maxLine=100,billStart=0;
                String remark="",kw="",unit="";
                for(;n<100;n++) {
                    if(lines[n]== null)
                        break;
                    if(lines[n].startsWith("操作时间")){
                        dish.setTime(lines[n].substring(5).trim());
                        continue;
                    }
                    if(lines[n].contains("品项")&&lines[n].contains("数量")){
                        dishName="";
                        continue;
                    }
                    if(lines[n].contains("菜品")&&lines[n].contains("数量")){
                        dishName="";
                        if(makeMode)
                            billStart=0;
                        continue;
                    }else{
                        if(n>1&&lines[n-1].contains("品项")&&lines[n].contains("数量")){
                          dishName="";
                          continue;
                        }else if(lines[n].startsWith("下单时间")){
                            dish.setTime(lines[n].substring(5).trim());
                            if(dish.getTime().length()==16)
                                dish.setTime(dish.getTime()+":00");
                            continue;
                            
                        }else if(lines[n].startsWith("下单人")){
                            dish.setWaiter(lines[n].substring(4).trim());
                            continue;
                        }
                    }
                    idx=lines[n].indexOf("------------");
                    // The first line with twelve dashes opens the item block, but only if at least
                    // three lines remain (n at most 97).
                    if(billStart==0){
                        if(idx>=0&&100-n>=3){
                            billStart=n;
                        }
                        continue;
                    }
                    // Any later dash line closes the block; lines after it are footer and are read
                    // only in the branch below.
                    if(idx>=0&&billStart>0){
                        // a later dash line closes the item block
                        maxLine=n;
                        continue;
                    }
                    if(n>=maxLine||billStart<=0||lines[n].isEmpty()){						
                        if(n>maxLine){
                            if(lines[n].startsWith("退菜原因:")){
                                dish.addBz(lines[n].substring(5).trim());
                            }else if(lines[n].startsWith("合计:")){
                                dish.setAmt(lines[n+1].trim());
                            }else if(lines[n].startsWith("CODE:")){
                                // the id stands between the two '*' on the next line
                                String s=lines[n+1].trim();
                                // "*123*" yields id 123; without two asterisks the id is left
                                // unchanged.
                                int i=s.indexOf('*');
                                int j=s.indexOf('*',i+1);
                                if(j>i&&i>=0){
                                    dish.setId(KdsCenter.parseLongOrZero(s.substring(i+1, j)));
                                }
                            }else if (lines[n].startsWith("备注：")||lines[n].startsWith("备注:")){
                                // leave out the part from the privacy number up to the tableware note
                                String s=lines[n].substring(3).trim();
                                
                                int i=s.indexOf("收餐人隐私号");
                                int j=s.indexOf("餐具");
                                // Drops the text from "收餐人隐私号" up to and including "餐具";
                                // "A收餐人隐私号…餐具B" keeps "AB".
                                if((i>=0)&&(j>i)){
                                    if(i>0)
                                    remark+= s.substring(0,i);
                                    if(j>0)
                                    remark+= s.substring(j+2);

                                }else
                                remark+=s;
                            }
                            if(hasDot&&(!dishName.isEmpty())&&dishx!=null){
                                dishx.setName(dishx.getName()+dishName);
                                dishName="";
                            }
                        }
                        continue;
                        
                    }
                    String numStr=extractNumber(lines[n]);					
                    float dqty=KdsCenter.parseFloatOrZero(numStr);
                    // A line that starts with its own number completes the pending name; the rest
                    // is the unit, e.g. a name line then "2份" gives qty 2 and unit "份".
                    if((!dishName.isEmpty())&&dqty!=0&&lines[n].startsWith(numStr)){						
                        // The pending cooking note belongs to the previous item, so it is stored
                        // before a new item replaces dishx.
                        if(!kw.isEmpty()&&dishx!=null)
                            dishx.setKw(kw);
                        dishx = new Dish();
                        dishx.setName(stripPackingTags(dishx,dishName));
                        dishx.setUnit(lines[n].substring(numStr.length()).trim());
                        dishx.setQty(dqty);
                        dishx.addBz(remark);
                        if(hasDot)
                            dishx.setName(extractKeyword(dishx,dishx.getName()));
                        dishes2.add(dishx);
                        remark="";
                        kw="";
                        dishName="";
                        continue;
                    }
                    // A line holding only a number opens a new item with that qty.
                    if(tblMode&&lines[n].equals(numStr)){
                        dishx = new Dish();
                        dishx.setQty(KdsCenter.parseFloatOrZero(numStr));
                        continue;
                    }
                    String lineStripped=lines[n].trim();
                    // A combo header zeroes the ticket qty and keeps its text as remark for the
                    // next item.
                    if(!tblMode&&(!makeMode) && (lineStripped.contains("美团")||lineStripped.contains("抖音")||lineStripped.contains("套餐")||lineStripped.contains("人餐")) && (lineStripped.contains("人")||lineStripped.contains("餐")||lineStripped.contains("元"))){
                        remark=dishName+lineStripped;
                        dish.setQty(0.0F);
                        dishName="";
                        unit="";
                        isCombo=true;						
                    }else if(lines[n].startsWith("做法:")){
                        kw+=lines[n].substring(3).trim();
                        // One continuation line is appended unless it starts with dashes, and n
                        // moves past it.
                        int j=n+1;
                        if(lines[j]!=null&&!lines[j].startsWith("----")){
                            kw+=lines[j];
                            n=j;
                        }
                    }else if(lines[n].startsWith("* ")&&makeMode){
                        kw+=lines[n].substring(2);
                    }else if(lines[n].startsWith("---做法:")){
                        kw+=lines[n].substring(6);
                    }else if(lines[n].startsWith("菜品备注:")){
                        remark+=lines[n].substring(5);						
                    }else if(lines[n].startsWith("---备注:")){
                        remark+=lines[n].substring(6);						
                    }else if(lines[n].startsWith("-备注:")){
                        remark+=lines[n].substring(4);						
                    }else if((lines[n].startsWith("整单备注"))){
                        remark+=lines[n].substring(5);						
                    }else if(!makeMode&&lines[n].startsWith("(套)")){
                        isCombo=true;
                        remark+=lines[n].substring(3);						
                    }else if(tblMode&&lines[n].startsWith("*")&&!dishName.isEmpty()){
                        dish.addBz(lines[n].substring(1));		
                    }else if((lines[n].startsWith("留言(下单备注):"))){
                        remark+=lines[n].substring(9);					                                                                    	
                    }else if(lines[n].equals("(等叫)")){
                        dish.setFs(1);
                        if(dishx!=null)
                            dishx.setFs(1);
                    }else if(!kpOrder){
                        // Text builds up until a space, ")" or "）" after position 0 appears; what
                        // follows is qty and unit, e.g. "宫保鸡丁 2份" gives name "宫保鸡丁" and "2份".
                        dishName+=lineStripped;
                        int idx2=dishName.lastIndexOf(" ");
                        if(idx2<=0)
                            idx2=dishName.lastIndexOf(")");
                        if(idx2<=0)
                            idx2=dishName.lastIndexOf("）");
                        if(idx2<=0){
                            if(isCombo){
                                if(lineStripped.startsWith("(退)-")){
                                    lineStripped=lineStripped.substring(4);
                                }else if(!lineStripped.startsWith("(")){
                                    if(!lineStripped.startsWith("-")&&!lineStripped.startsWith("*")){
                                        remark+=lineStripped;
                                        continue;
                                    }
                                    lineStripped=lineStripped.substring(1);
                                }
                                dishName=lineStripped;
                                isCombo=false;
                            }
                            continue;
                        }
                        String qtyText=dishName.substring(idx2+1);
                        String	quty=extractNumber(qtyText);
                        // No number after the separator: keep building the name from the next
                        // line.
                        if(quty.isEmpty())
                            continue;
                        dishx = new Dish();
                        String unitName=dishName.substring(0,idx2+1).trim();
                        if(isCombo&&unitName.startsWith("-"))
                            unitName=unitName.substring(1);
                        if(hasDot) {
                            dishx.setName(stripPackingTags(dishx, unitName));
                            dishx.setName(extractKeyword(dishx,dishx.getName()));
                        }else if(makeMode){
                            dishx.setName(stripPackingTags(dishx, stripPackingTags(dishx, unitName)));
                        }else{
                            dishx.setName(stripPackingTags(dishx,unitName));
                        }
                        dishx.setQty(KdsCenter.parseFloatOrZero(quty));
                        dishx.setUnit(qtyText.substring(qtyText.indexOf(quty)+quty.length()));									
                        dishes2.add(dishx);
                        kw=dishName="";	
                    }else{
                        // On kitchen split tickets, once an item has a name every later line
                        // replaces its kw.
                        int idx2=findNumberIndex(lines[n]);
                        if(dishx!=null && !dishx.getName().isEmpty()){
                            dishx.setKw(lines[n].trim());
                            continue;
                        }
                        if(idx2<=0)
                            continue;
                        dishName=lines[n].substring(0,idx2).trim();	
                        String	quty=extractNumber(lines[n].substring(idx2));
                        if((lines[n].length()-3)>idx2)
                        unit=lines[n].substring(idx2+3).trim();
                        if(quty.isEmpty())
                            continue;
                        dishx = new Dish();
                        dishx.setName(stripPackingTags(dishx,dishName));
                        dishx.setQty(KdsCenter.parseFloatOrZero(quty));
                        dishx.setUnit(unit);
                        dishes2.add(dishx);
                        kw=dishName="";
                    }
                }
                
                // The ticket dish copies unit, qty, fs, kw and remark from the last parsed item
                // only; all items stay in dishes2.
                if(dishx!=null){
                    if(!kw.isEmpty())
                    dishx.setKw(kw);
                    if(!remark.isEmpty())
                    dishx.addBz(remark);
                    dish.setUnit(dishx.getUnit());
                    dish.setQty(dishx.getQty());
                    dish.setOrg_qty(dishx.getQty());	
                    dish.setFs(dishx.getFs());			
                    dish.setKw(dishx.getKw());
                    dish.addBz(dishx.getBz());
                    if(hasDot)
                        dish.setName(extractKeyword(dish, dishx.getName()));
                    else if(makeMore==1&&!dishName.isEmpty())
                        dish.setName(dishx.getName()+dishName);
                    else if(makeMode&&!dishName.isEmpty())
                        dish.setName(dishx.getName()+dishName);
                    else
                        dish.setName(dishx.getName());
                    if(kpOrder)
                        applyDeskSettings(dish);
                }
                if(tblMode&&!dishName.isEmpty())
                    dish.setName(dishName.replaceAll("\\(Void\\)", ""));
                if(tblMode&& dish.getQty()==0)
                    dish.setQty(1.0F);	
                dish.setTimeout(findFilterValue(dish.getDesk(),dish.getName()));	
                if(dish.getDesk().contains("外卖"))
                    dish.setIsTakout(1);
                // Refund tickets are queued for output and return at once, skipping the status
                // logging at the end.
                if(orderType.contains("退 菜 单")||orderType.contains("分单-退菜")) {
                    outputQueue.offer(dish);
                    return refundDish(dish,null,true);
                }
                if(orderType.contains("退菜单")){
                    outputQueue.offer(dish);
                    return refundDish(dish,null,makeMode);
                }
                if(orderType.contains("起菜单")){
                    dish.setFs(57);	
                    dishStatus=applyStatusToDish(dish,"起",false);
                }else if(orderType.contains("转菜单")){
                    dish.setDeskid(fromDate7);
                    dish.setDesk(toDate7);
                    dishStatus=transferDishes(dish, null);	
                }else if(orderType.contains("转台单")||orderType.contains("换台单")){
                    // A table change needs both tables; otherwise the status stays 0 and the
                    // ticket is logged as failed.
                    if(!fromDate7.isEmpty()&&!toDate7.isEmpty()){
                        dish.setDesk(toDate7);
                        dish.setDeskid(fromDate7);
                        dishStatus=transferTable(dish);
                    }
                }else if(orderType.contains("催菜")){
                    // With several items each one is urged at the ticket's desk, and the status
                    // returned is that of the last.
                    if(dishes2.size()>1){
                        for(Dish dish2:dishes2){
                            dish2.setDesk(dish.getDesk());
                            dish2.setFs(54);
                            dishStatus=applyStatusToDish(dish2,"急",false);
                        }
                    }else{
                    dish.setFs(54);	
                    dishStatus=applyStatusToDish(dish,"急",false);						
                    }
                }else
                    dishStatus=addDish2(dish,dishes2);	
            }		
            if(dishStatus>0){
                if(dish.getFs()>=51){
                    outputQueue.offer(dish);
                }										
                changed=true;
                // A status above 0 with an empty name is still logged as invalid when fs is below
                // 61.
                if(dish.getFs()<61&&dish.getName().trim().isEmpty()){
                    errorLog.append("无效菜品SX："+dish.getDishString());
                }	
            }
            else
                errorLog.append("解析SX失败："+dish.getDishString());
        } catch (Exception e) {
            // Any exception while parsing, e.g. a label on the last line read with the next one,
            // logs the message and returns 0.
            errorLog.append("解析SX错误："+e.getLocalizedMessage());
            return 0;
        }
        return dishStatus;
    }	
    
    
    //returns whether the matching finished dish was restored
    public boolean cancelMatchingDish(Dish dish){
        boolean found=false;
        for(Dish dish1:finishedDishes){
                if (dish1.getReceive_time() == dish.getReceive_time()) {
                    // A leading ">" on the finished dish's name still matches; only the first
                    // match is restored.
                    if((dish1.getName().equals(dish.getName())||dish1.getName().equals(">"+dish.getName()))&&dish1.getQtyUnit().equals(dish.getQtyUnit())){
                        if(dish1.getDesk().equals(dish.getDesk())){
                            found=restoreDone(dish1);								
                            break;
                        }
                    }
                }
      }
        return found;
    }
    
    public List<Dish> getUnfinishedDishes() {		
        List<Dish>dishes2 = new ArrayList<Dish>();		
        for(Dish dish:this.activeDishes2){
            if(dish.getFinish().equals("")||dish.getIsPost()==0)
                dishes2.add(dish);			
            // The check follows the add, so at most 16 dishes are returned.
            if(dishes2.size()>15)
                break;
        }
        return dishes2;		
    }

    /**
     * Returns 0 for blank input, for an unparsed ticket or on any exception. Failures are noted in
     * errorLog; blank input is not.
     */
    public int parseTicket4(String receiveText) {
        int result=0;

        receiveText = receiveText.trim();
        if (receiveText.trim().isEmpty()) {
            return 0;
        }

        try {

            String[] tickLines = receiveText.trim().split("\n");

            String tickTitle = "";
            String tickHead;
            String tickDesk = "";
            String tickBillno = "";
            String tickTakeout = "";
            String tickTime = "";
            String tickTakeTime;
            Dish d;
            int qty;
            int i,j;

            i = 0;
            tickTakeTime = "";
            // Header lines join the title until one contains "单", and later lines go to
            // tickTakeout. The scan stops at the first bill-number or desk line.
            while (i<tickLines.length) {
                qty = tickLines[i].indexOf("营业流水");
                if (qty >= 0) {
                    // "营业流水" is four characters, so +5 also skips one separator after it:
                    // "营业流水：A12" gives "A12".
                    tickBillno = tickLines[i].substring(qty + 5).trim();
                    break;
                }

                // The 营业流水 check comes first, so that line never joins the title, while NO lines
                // do.
                if(tickTitle.contains("单")) {
                    tickTakeout=tickTakeout+tickLines[i].trim();
                }
                else {
                    tickTitle = tickTitle + tickLines[i];
                }
                qty = tickLines[i].indexOf("NO：");
                if (qty >= 0) {
                    // "NO：" is three characters and "NO.：" four, so each offset skips exactly the
                    // marker.
                    tickBillno = tickLines[i].substring(qty + 3).trim();
                    break;
                }
                qty = tickLines[i].indexOf("NO.：");
                if (qty >= 0) {
                    tickBillno = tickLines[i].substring(qty + 4).trim();
                    break;
                }

                qty = tickLines[i].indexOf("台号：");
                if (qty >= 0) {
                    tickDesk = tickLines[i].substring(qty+3).trim();
                    i = 0;
                    break;
                }

                i++;
            }
            // Without a bill number line the header scan restarts after the first line
            if (i >= tickLines.length) {
                i = 0;
            }

            // A first line containing "单" or shorter than two characters is not used as the head.
            tickHead = tickLines[0].contains("单") || tickLines[0].length() < 2 ? "" : tickLines[0].trim();
            // Reads the header up to the item heading or the dashed rule. The first desk line ends
            // it.
            for (j = i + 1; j < tickLines.length; j++) {
                if (tickLines[j].contains("品项") || tickLines[j].contains("-------------------")) {
                    break;
                }

                // "送餐时间：" is tested before "时间：" because it contains it. Otherwise the delivery
                // time would land in tickTime.
                qty = tickLines[j].indexOf("送餐时间：");
                if (qty>=0) {
                    tickTakeTime = tickLines[j].substring(qty + 5).trim();
                }
                else {
                    // Each desk marker is three characters long, so one offset serves them all.
                    qty = tickLines[j].indexOf("客位：");
                    if (qty == -1) {
                        qty = tickLines[j].indexOf("桌台：");
                    }
                    if (qty == -1) {
                        qty = tickLines[j].indexOf("台号：");
                    }
                    if (qty == -1) {
                        qty = tickLines[j].indexOf("桌号：");
                    }
                    if (qty>=0) {
                        tickDesk = tickLines[j].substring(qty + 3).trim();
                        // i is not moved to the desk line, so later scans starting at i+1 see this
                        // line again.
                        break;
                    }

                    qty = tickLines[j].indexOf("时间：");
                    if (qty < 0) {
                        continue;
                    }
                    tickTime=tickLines[j].substring(qty + 3).trim();
                }
                // Only lines carrying a time move the header position
                i = j;
            }

            d = new Dish();
            try{
                d.setDeskid(tickHead);
            }
            catch (Exception ignored){}

            // Only the old and new desk together produce a result. If either is missing, result
            // stays 0 and the ticket falls through to the item path, whose title list also holds
            // "更换客位".
            if(tickTitle.contains("更换客位")) {
                String tmpDesk01;
                tmpDesk01 = "";
                // Scans to the end of the ticket, so the last line with each marker wins.
                for (j=i+1;j<tickLines.length;j++) {
                    qty = tickLines[j].indexOf("原客位：");
                    if (qty >= 0) tmpDesk01 = tickLines[j].substring(qty + 4).trim();
                    qty = tickLines[j].indexOf("新客位：");
                    if (qty >= 0) tickDesk = tickLines[j].substring(qty + 4).trim();
                }
                if (!tmpDesk01.isEmpty() && !tickDesk.isEmpty()) {
                    d.setDesk(tickDesk);
                    d.setDeskid(tmpDesk01);
                    result = transferTable(d);
                }
            }
            else if (tickTitle.contains("换台单")) {
                String tmpDesk01;
                tmpDesk01 = "";
                int tmpI = 0;
                for (j=i+1;j<tickLines.length;j++) {
                    if(tickLines[j].contains("换台")) {
                        tmpI=j;
                    }
                    else {
                        // Before any "换台" line, the first other line is the old desk. After one,
                        // the first other line becomes the new desk, unless a desk was already
                        // read from the header.
                        if (tmpI > 0 && tickDesk.isEmpty()) tickDesk = tickLines[j].trim();
                        else if (tmpDesk01.isEmpty()) tmpDesk01 = tickLines[j].trim();
                    }
                }
                if (!tmpDesk01.isEmpty() && !tickDesk.isEmpty()) {
                    d.setDesk(tickDesk);
                    d.setDeskid(tmpDesk01);
                    result = transferTable(d);
                }
            }
            else if (tickTitle.contains("结账单")||tickTitle.contains("结帐单")) {
                // Without a desk the checkout does nothing and is logged as failed further down.
                if(!tickDesk.isEmpty()) {
                    markDeskState(tickDesk, Dish.Status.DONE);

                    rebuildDoneView();

                    d.setDesk(tickDesk);
                    d.setBillid(tickBillno);
                    d.setFs(62);

                    result = 4;
                }
            }
            // result == 0 lets transfers with incomplete desk lines be handled here. Whole-table
            // stop and resume tickets are excluded and go to the else branch.
            if ( result == 0 &&
                    (tickTitle.contains("点单") || tickTitle.contains("加单") || tickTitle.contains("称重确认单") ||
                        tickTitle.contains("催单") || tickTitle.contains("退单") || tickTitle.contains("单品转台") ||
                        tickTitle.contains("更换客位") || tickTitle.contains("客位起菜单") || tickTitle.contains("后厨通知单") ||
                        (tickTitle.contains("取消停菜")&&!tickTitle.contains("整桌")) ||
                        (tickTitle.contains("停菜") && !tickTitle.contains("整桌")) ||
                        tickTitle.contains("起菜单")) ) {
                d.setCate(tickLines[0].trim());

                // "自" is set after "预", so it wins when both marks are present.
                if (tickTitle.contains("预订单")||tickTakeout.contains("预订单")) {
                    d.setFsStr("预");
                }
                if (tickTitle.contains("#ZT")|| tickTakeout.contains("#ZT")) {
                    d.setFsStr("自");
                }

                // "自提" overrides "外带" when both appear.
                if(tickTitle.contains("外带")) d.setBz("外带");
                if(tickTitle.contains("自提")) d.setBz("自提");

                String my_desk;
                my_desk = "";
                // Reads desk, transfer target, waiter and guest count before the item table. Desk
                // markers append; an unmarked line becomes the desk only while none is set.
                for (j=i+1;j<tickLines.length;j++) {
                    qty = tickLines[j].indexOf("客位：");
                    if (qty>=0) {
                        my_desk = my_desk + tickLines[j].substring(qty+ 3).trim();
                        continue;
                    }
                    else {
                        qty = tickLines[j].indexOf("客位:");
                        if (qty >= 0) {
                            my_desk = my_desk + tickLines[j].substring(qty + 3).trim();
                            continue;
                        }
                    }

                    qty = tickLines[j].indexOf("换台到：");
                    if (qty>=0) {
                        tickDesk = tickLines[j].substring(qty + 4).trim();
                        continue;
                    }

                    qty = tickLines[j].indexOf("转台到：");
                    if (qty>=0) {
                        tickDesk = tickLines[j].substring(qty + 4).trim();
                        continue;
                    }

                    qty = tickLines[j].indexOf("牌号：");
                    if (qty>=0) {
                        my_desk = my_desk + tickLines[j].substring(qty + 3).trim();
                        continue;
                    }

                    // "服务员：A 人数：4" gives waiter "A", and the text after "人数：" goes to
                    // extractNumber. "服务员：" is four characters and "人数：" three.
                    qty = tickLines[j].indexOf("服务员：");
                    int qty2 =tickLines[j].indexOf("人数：");
                    if (qty2 >= 0) {
                        d.setPerson(extractNumber(tickLines[j].substring(qty2 + 3)));
                        if (qty >= 0) d.setWaiter(tickLines[j].substring(qty + 4, qty2).trim());
                        i = j;
                        break;
                    }
                    else if(qty>=0) {
                        d.setWaiter(tickLines[j].substring(qty + 4).trim());
                        i = j;
                        continue;
                    }
                    if (tickLines[j].contains("-------------------")) {
                        // Stepping back one line lets the item loop meet this rule and open the
                        // table on it.
                        i = j-1;
                        break;
                    }
                    if (tickLines[j].contains("数量")){
                        i = j;
                        break;
                    }

                    if(my_desk.isEmpty()) my_desk=tickLines[j].trim();
                }

                // Takeout lines replace the desk when it is empty or contains "WM".
                if((my_desk.isEmpty()||my_desk.contains("WM"))&&!tickTakeout.isEmpty()) {
                    d.setDesk(tickTakeout);
                    d.setIsTakout(1);
                }
                else {
                    d.setDesk(my_desk);
                    if (d.getDesk().contains("外卖")) d.setIsTakout(1);
                    else d.setIsTakout(0);
                }
                // The final takeout flag is taken from isDeliveryPlatform on the resolved desk.
                if (isDeliveryPlatform(d.getDesk())) {
                    d.setIsTakout(1);
                }
                else {
                    d.setIsTakout(0);
                }

                // Items of the ticket
                List<Dish> dishes = new ArrayList<>();

                // Lines buffered until a quantity line completes an item
                String [] dishConditions;
                // Up to four text lines are buffered before a quantity line turns them into an
                // item.
                dishConditions = new String[]{"","","",""};
                String tmpDishName, tmpQty, tmpUnit, tmpKw;

                int numLine;
                int lineCut,lineRemark;
                int backTB;

                Dish td = null;
                numLine = tickLines.length;
                backTB = 0;
                lineCut = 0;
                // Until a closing rule is seen, every line after the opening rule counts as an
                // item line.
                lineRemark = numLine;
                for(i=i+1;i<tickLines.length;i++) {
                    qty= tickLines[i].indexOf("------------");
                    if (qty >= 0 && lineCut == 0) {
                        // A rule in the last two lines does not open the table. With 10 lines,
                        // rules at index 8 or 9 are skipped.
                        if (numLine - i < 3) continue;
                        lineCut = i;// start of the item table
                        continue;
                    }
                    // lineRemark only grows, so once the table is closed, no later line is read as
                    // an item.
                    if (qty >= 0 && lineCut>0) {
                        lineRemark = i;// end of the item table, remarks follow
                        continue;
                    }

                    if (lineCut > 0 && i < lineRemark) {
                        if(tickLines[i].trim().isEmpty()) continue;

                        // "厨单序号:" is five characters. A serial number before the first item is
                        // dropped.
                        qty = tickLines[i].indexOf("厨单序号:");
                        if (qty>=0) {
                            if(null!=td) td.setSn(KdsCenter.parseIntOrZero(tickLines[i].substring(qty+5)));
                            continue;
                        }
                        // Renames the item read last. An empty name leaves it unchanged.
                        qty = tickLines[i].indexOf("简化名称：");
                        if (qty>=0) {
                            String tmpName=tickLines[i].substring(qty+5).trim();
                            if(tmpName.isEmpty()||null==td) continue;
                            td.setName(tmpName);
                            continue;
                        }
                        // Tab layout "name<TAB>unit<TAB>qty": "A\tB\t2" gives name A, unit B and
                        // quantity 2. A tab at index 0 does not count.
                        qty = tickLines[i].indexOf("\t");
                        int tab2=tickLines[i].indexOf("\t",qty+1);

                        if (KdsCenter.isFloat(tickLines[i].trim())||
                                (qty>0&&tab2>qty)) {
                            if(qty>0&&tab2>qty) {
                                dishConditions[0] = tickLines[i].substring(0,qty).trim();
                                dishConditions[1] = tickLines[i].substring(qty+1,tab2).trim();
                                tmpQty = tickLines[i].substring(tab2+1).trim();
                                backTB = 2;
                            }
                            else {
                                if (backTB < 2) {
                                    // Looks at the nearest non-blank line after this number.
                                    int ic=i+1;
                                    String nextLine = "";
                                    while(ic<tickLines.length) {
                                        if(tickLines[ic].trim().isEmpty()) {
                                            ic += 1;
                                            continue;
                                        }
                                        nextLine = tickLines[ic].trim();
                                        break;
                                    }
                                    // A number followed by another number: the first one belongs to the item text
                                    if (KdsCenter.isFloat(nextLine)) {
                                        dishConditions[backTB] = tickLines[i].trim();
                                        backTB += 1;
                                        continue;
                                    }
                                }
                                tmpQty=tickLines[i].trim();
                            }

                            // Three buffered lines are remark, name and unit. With four, the first
                            // two are joined into the remark.
                            if (backTB > 2) {
                                tmpUnit=dishConditions[backTB - 1];
                                tmpDishName=dishConditions[backTB - 2];
                                tmpKw=dishConditions[backTB - 3];
                                if (backTB > 3) {
                                    tmpKw=dishConditions[0] + tmpKw;
                                }
                            } else {
                                // Two lines are name then unit, one line is the name alone, and
                                // none gives an empty name.
                                if (backTB > 1) {
                                    tmpUnit=dishConditions[backTB - 1];

                                    if ("".isEmpty()) {
                                        backTB=backTB - 2;
                                        tmpDishName=dishConditions[backTB];
                                        tmpKw="";
                                    } else {
                                        backTB=backTB - 2;
                                        tmpKw=dishConditions[backTB];
                                        tmpDishName="";
                                    }
                                } else if (backTB > 0) {
                                    backTB=backTB - 1;
                                    tmpDishName=dishConditions[backTB];
                                    tmpUnit="";
                                    tmpKw="";
                                } else {
                                    tmpUnit="";
                                    tmpDishName="";
                                    tmpKw="";
                                }
                            }

                            // Text buffered before this quantity is the remark of the previous
                            // item. It must be set before td is replaced.
                            if (!tmpKw.isEmpty()&&null!=td) td.setKw(tmpKw);
                            td = new Dish();

                            // "变 > " is tested before "变 " because the shorter prefix matches
                            // both: "变 > X" becomes "X".
                            if (tmpDishName.startsWith("[临]")) td.setName(tmpDishName.substring(3));
                            else if (tmpDishName.startsWith("会 ")) td.setName(tmpDishName.substring(2));
                            else if (tmpDishName.startsWith("变 > ")) td.setName(tmpDishName.substring(4));
                            else if (tmpDishName.startsWith("> ")) td.setName(tmpDishName.substring(2));
                            else if (tmpDishName.startsWith("变 ")) td.setName(tmpDishName.substring(2));
                            else td.setName(tmpDishName);

                            td.setUnit(tmpUnit);
                            td.setQty(KdsCenter.parseFloatOrZero(tmpQty));
                            dishes.add(td);

                            // Reset the buffered lines
                            dishConditions[3] = "";
                            dishConditions[2] = "";
                            dishConditions[1] = "";
                            dishConditions[0] = "";
                            backTB = 0;
                        } else if (backTB < 4) {
                            // Past four lines, the oldest line is dropped and the rest shift down.
                            dishConditions[backTB] = tickLines[i].trim();
                            backTB += 1;
                        } else {
                            dishConditions[0] = dishConditions[1];
                            dishConditions[1] = dishConditions[2];
                            dishConditions[2] = dishConditions[3];
                            dishConditions[3] = tickLines[i].trim();
                        }
                        continue;
                    }

                    // Remark lines are read only after the table has closed. Without an opening
                    // rule nothing here runs.
                    if (i > lineRemark) {
                        qty = tickLines[i].indexOf("整单备注");
                        if (qty >= 0)
                            d.addBz(" " + stripCustomerInfo(tickLines[i].substring(qty + 5)));
                        else {
                            // "整单备注" is tested first because it contains "备注".
                            qty = tickLines[i].indexOf("备注");
                            if (qty>=0) d.addBz(tickLines[i].substring(qty + 3).trim());
                            else {
                                qty = tickLines[i].indexOf("退单原因");
                                if (qty>=0) d.addBz(" " + tickLines[i].substring(qty + 5));
                                else {
                                    qty = tickLines[i].indexOf("目标客位");
                                    if (qty>=0) tickDesk = tickLines[i].substring(qty + 5);
                                    else {
                                        qty = tickLines[i].indexOf("条码");
                                        if (qty >= 0)
                                            d.setId(KdsCenter.parseLongOrZero(tickLines[i].substring(qty + 3).trim()));
                                    }
                                }
                            }
                        }
                    }
                }

                // Lines left in the buffer become the remark of the last item, or of the ticket
                if (backTB > 0) {
                    if(null!=td) {
                        if (backTB < 2) {
                            td.setKw(dishConditions[0]);
                        }
                        else if (backTB < 3) {
                            td.setKw(dishConditions[0] + " " + dishConditions[1]);
                        }
                        else {
                            td.setKw(dishConditions[0] + " " + dishConditions[1] + dishConditions[2] + dishConditions[3]);
                        }
                    }
                    else {
                        if (backTB < 2) {
                            d.setKw(dishConditions[0]);
                        }
                        else if (backTB < 3) {
                            d.setKw(dishConditions[0] + " " + dishConditions[1]);
                        }
                        else {
                            d.setKw(dishConditions[0] + " " + dishConditions[1] + dishConditions[2] + dishConditions[3]);
                        }
                    }
                }

                // The booking word is removed only after the desk was used for the booking mark.
                d.setDesk(d.getDesk().replace("预订单",""));

                d.setTimeout(findFilterValue(d.getDesk(),d.getName()));
                d.setTime(tickTime);
                d.setBillid(tickBillno);
                d.setTake_time(tickTakeTime);

                // The ticket takes over the last item read
                if (null!=td) {
                    tmpDishName=td.getName();
                    tmpUnit=td.getQtyUnit();

                    tmpQty=td.getKw();

                    d.setName(td.getName());
                    d.setUnit(td.getUnit());
                    d.setQty(td.getQty());
                    d.setOrg_qty(td.getQty());
                    d.setSn(td.getSn());

                    applyDeskSettings(d);

                    parseRemark(d,td.getKw());
                    // In "order" style, 酸菜鱼 sold by 条 or 份 is split into single portions. A
                    // quantity of 3 adds two copies of 1 and leaves td at 1, while d keeps 3
                    // because it was copied before the split.
                    if (KdsCenter.printStyle.equals("order") &&
                            td.getName().contains("酸菜鱼") &&
                            (td.getUnit().equals("条") || td.getUnit().equals("份"))) {
                        while (td.getQty() >= 2) {
                            Dish d2 = new Dish(td);
                            d2.setQty(1F);
                            td.setQty(td.getQty() - 1);
                            td.setOrg_qty(td.getQty());
                            dishes.add(d2);
                        }
                    }
                }

                // "不做" in the item remark or the ticket note sets isprint to 1.
                if ( d.getKw().contains("不做") ||  d.getBz().contains("不做") ) {
                    d.setIsprint( 1 );
                }

                // fs 3 stays below 51, so an added-items ticket is not queued for output unless a
                // later branch changes fs.
                if (tickTitle.contains("加单")) {
                    d.setFs(3);
                }

                // Branch order matters. "客位起菜单" contains "起菜单" and "取消停菜" contains "停菜", so the
                // longer titles are tested first.
                if (tickTitle.contains("催单")) {
                    d.setFs(54);
                    result = applyStatusToDish(d, "急", false);
                }
                else if (tickTitle.contains("退单")) {
                    // Returns straight away, so this ticket bypasses the output queue, the changed
                    // flag and errorLog.
                    return addDish(d,dishes);
                }
                else if (tickTitle.contains("客位起菜单")) {
                    // Moves the desk's dishes from 叫 to 起.
                    d.setFs(67);
                    result = updateFsStatus(d, "叫", "起");
                }
                else if (tickTitle.contains("后厨通知单")) {
                    // A kitchen notice carries its text in the remark, which becomes the name.
                    // Only "起主食" changes dish states; other notices succeed with result 4 without
                    // touching them.
                    d.setName(d.getKw());
                    d.setKw("");
                    if (d.getName().contains("起主食")) {
                        d.setFs(68);
                        result = updateFsStatus(d, "叫", "起");
                    } else {
                        d.setFs(55);
                        result = 4;
                    }
                }
                else if (tickTitle.contains("起菜单")) {
                    d.setFs(57);
                    result = applyStatusToDish(d, "起", false);
                }
                else if (tickTitle.contains("取消停菜")) {
                    d.setFs(50);
                    result = applyStatusToDish(d, "即", false);
                }
                else if (tickTitle.contains("停菜")) {
                    d.setFs(56);
                    result = applyStatusToDish(d, "停", false);
                }
                else if (tickTitle.contains("称重确认单")) {
                    d.setFs(78);
                    result = updateQty(d, false);
                }
                else if (tickTitle.contains("单品转台")||tickTitle.contains("更换客位")) {
                    // The parsed desk becomes the source, and tickDesk (from 目标客位, 换台到/转台到 or the
                    // header) becomes the target.
                    d.setDeskid(d.getDesk());
                    d.setDesk(tickDesk);
                    result = transferDishes(d, dishes);
                }
                else {
                    // An automatic reprint is added only if no entry in activeDishes2 matches it
                    // by compare, time, desk and quantity.
                    if (tickTitle.contains("自动重打")) {
                        boolean hasExists = false;
                        for (Dish myd : activeDishes2) {
                            if (!myd.compare(d)) continue;
                            if (!myd.getTime().equals(d.getTime())) continue;
                            if (!myd.getDesk().equals(d.getDesk())) continue;
                            if (!myd.getQty().equals(d.getQty())) continue;
                            hasExists = true;
                        }
                        if (!hasExists) {
                            result = addDish2(d, dishes);
                        }
                    } else {
                        result = addDish2(d, dishes);
                    }
                }
            }
            else {
                // Whole-table tickets: the desk is read from the lines after the header
                StringBuilder wholeDesk = new StringBuilder();
                // "客位:" with an ASCII colon is three characters. Other lines up to the rule are
                // appended as they are.
                for (j = i + 1; j < tickLines.length; j++) {
                    qty = tickLines[j].indexOf("客位:");
                    if (qty >= 0) {
                        wholeDesk.append(tickLines[j].substring(qty + 3).trim());
                    }
                    else {
                        if (tickLines[j].contains("-------------------")) {
                            break;
                        }
                        wholeDesk.append(tickLines[j].trim());
                    }
                }
                if (tickTitle.contains("整桌催菜")) {
                    d.setDesk(wholeDesk.toString());
                    if (!d.getDesk().isEmpty()) {
                        d.setFs(64);
                        d.setName("");
                        // 起→急 runs before 叫→起, so dishes just moved to 起 are not pushed on to 急 in
                        // the same ticket. Only the last call's result is kept.
                        updateFsStatus(d, "起", "急");
                        updateFsStatus(d, "叫", "起");
                        result = updateFsStatus(d, "即", "急");
                    }
                } else if (tickTitle.contains("整桌停菜")) {
                    d.setDesk(wholeDesk.toString());
                    if (!d.getDesk().isEmpty()) {
                        d.setFs(65);
                        // All three states go to 停, and the result reflects only the 即→停 call.
                        updateFsStatus(d, "急", "停");
                        updateFsStatus(d, "起", "停");
                        result = updateFsStatus(d, "即", "停");
                    }
                }
                else if (tickTitle.contains("整桌取消停菜")) {
                    d.setDesk(wholeDesk.toString());
                    if (!d.getDesk().isEmpty()) {
                        d.setFs(60);
                        result = updateFsStatus(d, "停", "即");
                    }
                }
            }
            // Only fs of 51 or more is queued for output. Queueing and the changed flag happen
            // before the name check below.
            if (result > 0) {
                if(d.getFs()>=51) {
                    outputQueue.offer(d);
                }
                changed = true;

                // A result below fs 60 with an empty name is logged as invalid and returns 0, even
                // though it was already queued.
                if ( d.getFs() >= 60 || ! d.getName().trim().isEmpty() ) {
                    return result;
                }
                else {
                    errorLog.append("无效菜品TC：").append(d.getDishString());
                }
            }
            else {
                errorLog.append("解析TC失败：").append(d.getDishString());
            }
        }
        catch(Exception e)
        {
            // Any exception during parsing is logged with its message, and the method returns 0.
            errorLog.append("解析TC错误：").append(e.getLocalizedMessage());
        }
        return 0;
    }
}
