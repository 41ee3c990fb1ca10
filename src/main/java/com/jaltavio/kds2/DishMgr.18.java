package com.jaltavio.kds2;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.KFilter;
import com.jaltavio.rest.XjkData;
import com.jaltavio.util.KdsCenter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class DishMgr {

    /** 日志标签 */
    public static final String TAG = "DishMgr";
    /** 桌台设置列表 */
    public static ArrayList<XjkData.Desk> deskList;
    public boolean autoRecall=false;
    public boolean autoPrint2 =false;
    public boolean autoAdvance =false;
    public boolean ready=false;
    /** 单据已被修改 */
    public boolean changed = false;
    public boolean billingMode = false;
    public String lastMessage = "";
    public String lastBillId = "";
    public int sequence = 0;
    public int countR = 1;
    /** 移单/转台用语，at 或 cmm 时记为移单 */
    public String atWord="at";//at cmm

    public final List<Dish> activeDishes = new CopyOnWriteArrayList<Dish>();
    public final List<Dish> dishes = new CopyOnWriteArrayList<Dish>();
    /**  当前单据队列 */
    public final List<Dish> activeDishes2 = new CopyOnWriteArrayList<Dish>();
    public final List<Dish> finishedDishes = new CopyOnWriteArrayList<Dish>();
    public final List<Dish> allDishes2 = new CopyOnWriteArrayList<Dish>();
    public final List<Dish> takeoutDishes = new CopyOnWriteArrayList<Dish>();
    public final Queue<Dish> outputQueue = new ConcurrentLinkedQueue<Dish>();
    public final Queue<Dish> retryQueue = new ConcurrentLinkedQueue<Dish>();
    public final Queue<Dish> billQueue = new ConcurrentLinkedQueue<Dish>();
    public final Queue<Dish> changeQueue = new ConcurrentLinkedQueue<Dish>();
    public final List<Dish> allDishes = new ArrayList<Dish>();
    public final List<Dish> historyDishes = new ArrayList<Dish>();
    /** 过滤器列表 */
    public List<KFilter> filters = new ArrayList<KFilter>();
    public final Map<Long, String> idNameMap = new HashMap<Long, String>();

    public KDSMode mode;
    public String lastTd = "";

    /**  运行过程中的日志 */
    public StringBuffer errorLog = new StringBuffer();
    public List<Dish> callingDishes = new CopyOnWriteArrayList<Dish>();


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
        dishA.getDesk();
        dishA.getName();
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
            t.getDesk();
            t.getTime();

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
        dishA.getDesk();
        dishA.getName();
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
        dishA.getName();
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
        // deskList must be set before this is called. The loop stops only at a matching desk with
        // all_time, so a later entry of the same name can still change fs if the first had no
        // all_time.
        for (XjkData.Desk desk : deskList) {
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
                Dish target = findDishById(item.getId());
                if (target == null) {
                    target = findDish(dish.getDeskid(), item.getName());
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
                    if (isTakeoutDesk(target.getDesk())) {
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
        Dish target = findDishById(dish.getId());
        if (target == null) {
            target = findDish(dish.getDeskid(), dish.getName());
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
        dish.getDesk();
        dish.getName();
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
        oo.getDesk();
        oo.getName();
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
}
