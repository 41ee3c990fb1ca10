package com.jaltavio.kds2;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.util.KdsCenter;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Parses kitchen ticket text into Dish records. The dish lists are copy-on-write and the output
 * queue is concurrent, so they can be read while a ticket is parsed.
 */
public class DishMgr {
    public static int dishSeq;

    public boolean ready = false;

    public String lastMessage = "";
    public String lastBillId = "";

    public int overtimeMinutes = 45;
    public String atWord = "at";

    public final List<Dish> activeDishes = new CopyOnWriteArrayList<>();
    public final List<Dish> activeDishes2 = new CopyOnWriteArrayList<>();
    public final List<Dish> finishedDishes = new CopyOnWriteArrayList<>();
    public final Queue<Dish> outputQueue = new ConcurrentLinkedQueue<>();

    public boolean changed = false;
    public StringBuffer errorLog = new StringBuffer();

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

                d.getDesk();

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

                    applyDeskConfig(d);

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

                Gson gson = new Gson();
                gson.z(d);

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
