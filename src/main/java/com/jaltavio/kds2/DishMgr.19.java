package com.jaltavio.kds2;

import bst.func;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.util.KdsCenter;
import com.google.gson.Gson;

import io.sentry.u3_2;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class DishMgr {
    public static boolean initFlag5;

    public enum KDSMode {
        PRE,
        COOK,
        ALL,
        BILL;

        public static KDSMode[] allModes() {
            return new KDSMode[] { PRE, COOK, ALL, BILL };
        }
    }

    public KDSMode mode;                                           // 菜品的处理窗口的模式
    public int timeoutMinutes2 = 15;
    public boolean autoPrint2 = false;
    public boolean optionFlag = false;
    public String noteText = "";
    public String tagText = "";
    public int overtimeMinutes = 45;

    /**
     * These lists are iterated over snapshots. Setters called on elements change the shared Dish
     * objects, but additions made during a loop are not seen by that loop.
     */
    public final List<Dish> activeDishes2 = new CopyOnWriteArrayList<>();
    public final List<Dish> finishedDishes = new CopyOnWriteArrayList<>();
    public final List<Dish> allDishes2 = new CopyOnWriteArrayList<>();
    public final Queue<Dish> outputQueue = new ConcurrentLinkedQueue<>();
    public final Queue<Dish> pendingQueue = new ConcurrentLinkedQueue<>();

    public boolean changed = false;
    public StringBuffer errorLog = new StringBuffer();

    public static String emptyJson;

    /**
     * 把列表重新获取，并推送到原生
     */
    public void pushLists() {
        // While initFlag5 is set, nothing is pushed.
        if(initFlag5) return;
        activeDishes2.size();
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
            u3_2.z();
            u3_2.q(e);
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
        dish.getDesk();
        dish.getName();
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

                    dish.getDesk();
                    dish.getTime();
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
        dish.getDesk();
        dish.getName();
        dish.getQtyStr();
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
}
