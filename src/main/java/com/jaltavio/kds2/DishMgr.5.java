package com.jaltavio.kds2;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.KFilter;
import com.jaltavio.rest.XjkData;
import com.jaltavio.util.KdsCenter;
import com.google.gson.Gson;

import io.sentry.Sentry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

// This file is one section of the DishMgr class. Members that live in other sections
// and are used here:
//   public DishMgr()
//   public static int getCateCode(String text)
//   public final int addDish(Dish dish, List<Dish> list)
//   public int parseWmText(String text)
//   public int parseReceipt(String text)
//   public int parseYstText(String text)
//   public void finishDish(Dish dish)
//   public int parseZrText(String text)
//   public void markDirty()
//   public Dish findActiveDish(String desk, String name)
//   public Dish findDishById(long id)
//   public void rebuildDoneView()
//   public void saveOrgList()
//   public int parseTicket(String text)
//   public boolean updateDishStatus(Dish dish, Dish.Status status)
//   public int parseOrderText(String text)
//   public int parseTicket2(String text)
//   public boolean mergeDesk(String deskId, String desk)
//   public int parseOrderText2(String text)
//   public int parseEwhOrder(String text)
//   public int parseHbOrder(String text)
//   public int parseOrder(String text)
//   public boolean cancelDish(Dish dish)
//   public int parseOrderText3(String text)
//   public int parseOrderText4(String text)
//   public final int transferTable(Dish dish)
//   public int parseMt2(String text)
//   public int updateFsStatus(Dish dish, String fsStr, String fsStr2)
//   public int parseOrderText5(String text)
//   public int replaceDishFs(Dish dish, String fsStr, String fsStr2)
//   public int parseOrderText6(String text)
//   public int updatePersonForDesk(Dish dish)
//   public void completeDish(Dish dish)
//   public final int transferDishes(Dish dish, List<Dish> list)
//   public int updateRemark(Dish dish)
//   public int applyStatusToDish(Dish dish, String fsStr, boolean flag)
//   public int parseTicket3(String text)
//   public int parseOrderText7(String text)
//   public boolean cancelMatchingDish(Dish dish)
//   public int parseTicket4(String text)
public class DishMgr {
    public static final int FLAG_4 = 4;
    public static final int FLAG_2 = 2;
    public static final int FLAG_1 = 1;
    public static ArrayList<XjkData.Desk> desks;
    public static final DishMgr INSTANCE = new DishMgr();
    public static int callingMaxDuration;
    public static int maxDuration;
    public static int dishSeq;
    public static int notifyMaxDuration;
    public static boolean hideTakeout;
    public static boolean autoPrint3;
    public static boolean debugEnabled;
    public KDSMode mode;
    public boolean applyAlias = false;
    public int timeoutMinutes = 15;
    public int timeoutMinutes2 = 15;
    public boolean autoRecall = false;
    public boolean autoPrint2 = false;
    public boolean autoStart = false;
    public boolean autoAdvance = false;
    public boolean ready = false;
    public String orderType = "no";
    public int alertMinutes = 15;
    public int warnMinutes = 5;
    public String lastMessage = "";
    public boolean billingMode = false;
    public String lastBillId = "";
    public int overtimeMinutes = 45;
    public int sequence = 0;
    public int countR = 1;
    public String atWord = "at";
    /**
     * The copy-on-write lists give every loop a snapshot, so dishes added or removed during a loop
     * are not seen by that loop.
     */
    public final List<Dish> activeDishes = new CopyOnWriteArrayList<>();
    public final List<Dish> dishes = new CopyOnWriteArrayList<>();
    public final List<Dish> activeDishes2 = new CopyOnWriteArrayList<>();
    public final List<Dish> finishedDishes = new CopyOnWriteArrayList<>();
    public final List<Dish> allDishes2 = new CopyOnWriteArrayList<>();
    public final List<Dish> spareDishes = new CopyOnWriteArrayList<>();
    public final Queue<Dish> outputQueue = new ConcurrentLinkedQueue<>();
    public final Queue<Dish> retryQueue = new ConcurrentLinkedQueue<>();
    public final Queue<String> messageQueue = new ConcurrentLinkedQueue<>();
    public final List<Dish> changedDishes = new CopyOnWriteArrayList<>();
    public final List<Dish> allDishes = new ArrayList<>();
    public final List<Dish> historyDishes = new ArrayList<>();
    public List<KFilter> filters = new ArrayList<>();
    public final Map<Long, String> idNameMap = new HashMap<>();
    public boolean changed = false;
    public boolean newDataFlag = false;
    public boolean changed2 = false;
    public StringBuffer errorLog = new StringBuffer();
    public List<Dish> callingDishes = new CopyOnWriteArrayList<>();
    public Dish tempDish = new Dish();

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
        Dish existingDish = findDishById(incomingDish.getId());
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
                            dish2.getName();
                            dish2.getQty();
                            dish.getQty();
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
                        String msg = dish.getName();
                    }
                    // 同一接收时间的相同指令只处理一次
                    if (this.idNameMap.containsKey(dish.getReceive_time()) && this.idNameMap.get(dish.getReceive_time()).equals(dish.getFsStr() + dish.getName())) {
                        String str = dish.getFsStr() + dish.getName();
                        long j = dish.getReceive_time();
                        handleJsonCommandResult = 0;
                        return handleJsonCommandResult;
                    }
                    // The command is queued and then remembered under its receive_time, so a
                    // repeat with the same fsStr and name returns 0 before it is queued again.
                    this.outputQueue.offer(dish);
                    this.idNameMap.put(Long.valueOf(dish.getReceive_time()), dish.getFsStr() + dish.getName());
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
                            return replaceDishFs(dish, "", "急");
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
                                        localDish.getName();
                                        Objects.toString(dish.getState());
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
                            dish.getName();
                            Objects.toString(dish.getState());
                            if (dish.getbFwd() == 0) {
                                dish.setIsPost(0);
                            }
                            // An empty name is only logged. The dish is still merged and stored
                            // below.
                            if (dish.getName().trim().equals("")) {
                                StringBuffer stringBuffer = errorLog;
                                stringBuffer.append("无效菜品：").append(trimmedCmd);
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

    public enum KDSMode {
        PRE,
        COOK,
        ALL,
        BILL;

        public static KDSMode[] allModes() {
            return new KDSMode[]{PRE, COOK, ALL, BILL};
        }
    }
}
