package com.jaltavio.kds2;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.KFilter;
import com.jaltavio.rest.XjkData;
import com.jaltavio.util.KdsCenter;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class DishMgr {
	public static ArrayList<XjkData.Food> foodList;//系统菜品
    public static ArrayList<XjkData.Desk> desks;//桌位列表
    public static ArrayList<XjkData.Staff> staffList;//员工列表
    public static List<XjkData.SellOut> pendingItems;

    public  enum KDSMode {
        PRE,
        COOK,
        ALL,
        BILL;
    }

    public KDSMode mode;
    public int timeoutMinutes2 = 15;
    public boolean autoRecall = false;
    public boolean ready = false;
    public String orderType = "no";
    public String lastMessage = "";
    public String lastBillId = "";
    public final List<Dish> activeDishes = new CopyOnWriteArrayList<>();
    public final List<Dish> dishes = new CopyOnWriteArrayList<>();
    public final List<Dish> activeDishes2 = new CopyOnWriteArrayList<>();
    public final List<Dish> finishedDishes = new CopyOnWriteArrayList<>();
    public final List<Dish> allDishes2 = new CopyOnWriteArrayList<>();
    public final Queue<Dish> outputQueue = new ConcurrentLinkedQueue<>();
    public final Queue<Dish> retryQueue = new ConcurrentLinkedQueue<>();
    public final List<Dish> changedDishes = new CopyOnWriteArrayList<>();
    /**
     * Plain lists, unlike the copy-on-write ones above, give no protection against concurrent
     * modification.
     */
    public final List<Dish> allDishes = new ArrayList<>();
    public final List<Dish> historyDishes = new ArrayList<>();
    public List<KFilter> filters = new ArrayList<>();
    public static boolean filterPaid = false;
    public boolean changed = false;
    public boolean autoPrint = false;

    /**
     * Parse failures accumulate here and are not cleared by this class.
     */
    public StringBuffer errorLog = new StringBuffer();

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
                changeFs(aDish.getDesk(), "叫", "急");
                changeFs(aDish.getDesk(), "起", "急");
                changeFs(aDish.getDesk(), "即", "急");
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
                aDish.setFsStr("叫");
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
}
