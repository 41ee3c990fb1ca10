package com.jaltavio.kds2;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.util.KdsCenter;
import com.google.gson.Gson;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the kitchen display's dish lists and turns printed order text into dish updates.
 */
public class DishMgr {
    public boolean autoRecall = false;
    public boolean autoAdvance = false;
    public boolean ready = false;
    public int alertMinutes = 15;
    public int warnMinutes = 5;
    public String lastMessage = "";
    public String lastBillId = "";

    public int overtimeMinutes = 45;
    public String atWord = "at";

    public enum KDSMode {
        PRE, COOK, ALL, BILL;
        public static KDSMode[] allModes() {
            return new KDSMode[] { PRE, COOK, ALL, BILL };
        }
    }

    /**
     * getSortedDishes reads this list when autoRecall or autoAdvance is set, and activeDishes2
     * otherwise.
     */
    public final List<Dish> dishes = new CopyOnWriteArrayList<>();
    public final List<Dish> activeDishes2 = new CopyOnWriteArrayList<>();
    public final Queue<Dish> outputQueue = new ConcurrentLinkedQueue<>();
    /**
     * Rebuilt by each getSortedDishes call and returned as the same instance, so a caller's
     * earlier result is cleared by the next call.
     */
    public final List<Dish> allDishes = new ArrayList<Dish>();
    public final Map<Long, String> idNameMap = new HashMap<>();

    public KDSMode mode;
    public static int dishSeq = 0;
    public static boolean filterPaid;
    public static boolean hideTakeout;
    public static boolean autoPrint3;
    public boolean changed = false;
    public StringBuffer errorLog = new StringBuffer();
    public List<Dish> callingDishes = new CopyOnWriteArrayList<>();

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
        Dish tmpDish = this.findDishById(dish.getId());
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
                            x = findNumberIndex(str);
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
                callingDishes.size();
                dish2.getDesk();
                dish2.getFs();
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

}
