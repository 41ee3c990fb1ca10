package com.jaltavio.kds2;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.rest.XjkData;
import com.jaltavio.util.KdsCenter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Parses printed kitchen-order text into Dish records and holds the active dishes, finished dishes
 * and output queues that the parsed orders feed.
 */
public class DishMgr {

    /**
     * Static, so the counter is shared by every DishMgr instance.
     */
    public static int dishSeq;

    public boolean enabled = true;
    public boolean ready = false;
    public String lastMessage = "";
    public String lastBillId = "";

    public int overtimeMinutes = 45;
    public String atWord = "at";
    /**
     * Static and shared by all instances; isDelayedDish iterates it, so it must be assigned before
     * that call.
     */
    public static ArrayList<XjkData.Food> foodList;
    /**
     * Copy-on-write lists and concurrent queues let other threads read while a parse adds or
     * removes entries.
     */
    public final List<Dish> dishes = new CopyOnWriteArrayList<>();
    public final List<Dish> finishedDishes = new CopyOnWriteArrayList<>();
    public final Queue<Dish> outputQueue = new ConcurrentLinkedQueue<>();
    public final Queue<Dish> retryQueue = new ConcurrentLinkedQueue<>();

    /**
     * Set to true only after a parsed order has been applied with a positive result.
     */
    public boolean changed = false;

    /**
     * Accumulates parse failures and exceptions without separators between entries, and is never
     * cleared here.
     */
    public StringBuffer errorLog = new StringBuffer();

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
                dish.getDesk();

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
                    dish.getDishString();
                    dish.getKw();
                    dish.getBz();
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

}
