package com.jaltavio.kds2;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.util.KdsCenter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class DishMgr {
    
    public int timeoutMinutes2 = 15;
    public boolean autoPrint2 = false;
    public boolean flagF = false;
    public boolean ready = false;
    public String lastMessage="";
    public int sequence=0;
    public final List<Dish> dishes = new CopyOnWriteArrayList<Dish>();
    public final List<Dish> activeDishes2 = new CopyOnWriteArrayList<Dish>(); // 活动订单中的菜品
    public final Queue<Dish> outputQueue = new ConcurrentLinkedQueue<Dish>(); // 待输出的菜品队列
    public final List<Dish> changedDishes = new CopyOnWriteArrayList<Dish>();
    public final List<Dish> allDishes = new ArrayList<Dish>();
    public final Map<Long, String> idNameMap = new HashMap<Long, String>();
    public boolean changed = false; // 全局变化标记
    public boolean autoPrint = false;
    public static int dishSeq = 0;
    public StringBuffer errorLog = new StringBuffer(); // 错误日志，记录解析过程中的问题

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
                    Dish dishtemp=findDishById(KdsCenter.parseIntOrZero(dishID));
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
    	dd=findDishById(dishtemp.getId());
    	if(dd==null) dd=findActiveDish(sou, dishtemp.getName());
    	if(dd!=null) {
    		dd.setDesk(dishtemp.getDesk());
    		dd.addBz(" "+sou+"-移单");
    		return true;
    	}else {
    		return false;
    	}
    }
}
