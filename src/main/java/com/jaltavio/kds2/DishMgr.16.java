package com.jaltavio.kds2;

import com.jaltavio.kds2.vo.Dish;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DishMgr {

    public static String emptyJson;

    /**
     * This flag is static, so it applies to every DishMgr at once.
     */
    public static boolean filterPaid;
    public int overtimeMinutes = 45;

    public static enum KDSMode {
        PRE, COOK , ALL, BILL;
        public static KDSMode[] allModes() {
            return new KDSMode[]{PRE, COOK, ALL , BILL};
        }
    }

    public KDSMode mode;
    public boolean autoRecall = false;
    public boolean autoPrint2 = false;
    public boolean autoAdvance = false;

    /**
     * Loops over these lists iterate a snapshot, so they don't fail if dishes are added or removed
     * meanwhile.
     */
    public final List<Dish> dishes = new CopyOnWriteArrayList<Dish>();
    public final List<Dish> activeDishes2 = new CopyOnWriteArrayList<Dish>();
    // 当前显示的菜品列表
    public final List<Dish> historyDishes = new ArrayList<>();
    // 变更标记
    public boolean changed = false;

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
        dish.getDesk();
        dish.getName();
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
}
