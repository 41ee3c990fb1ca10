/*
 * Groups kitchen dish orders into display lists and draws them in a SmartTable grid, keeping the
 * results in static lists that every caller shares. partitionByState or mergeByDesk first splits
 * the incoming dishes into pendingDishes and forwardedDishes. buildSections builds sections and
 * categories from a category-ordered list, and rebuildSections or groupByCate then sum
 * pendingDishes into those sections. buildDisplayList separately groups dishes by desk or source
 * IP into a two-level tree for visibleDishes, and setupTable renders a fixed grid with a category
 * column. Wait times come from parseMillis, which returns 0 for unparsable text, and isOverdue and
 * the binders use them to pick colours.
 */
package com.jaltavio.kds2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.core.content.ContextCompat;

import com.bin.david.form.core.SmartTable;
import com.bin.david.form.core.TableConfig;
import com.bin.david.form.data.CellInfo;
import com.bin.david.form.data.CellRange;
import com.bin.david.form.data.column.Column;
import com.bin.david.form.data.format.bg.BaseBackgroundFormat;
import com.bin.david.form.data.format.bg.ICellBackgroundFormat;
import com.bin.david.form.data.format.draw.TextDrawFormat;
import com.bin.david.form.data.format.title.TitleDrawFormat;
import com.bin.david.form.data.style.FontStyle;
import com.bin.david.form.data.style.LineStyle;
import com.bin.david.form.data.table.ArrayTableData;
import com.bin.david.form.data.table.TableData;
import com.bin.david.form.utils.DensityUtils;
import com.bin.david.form.utils.DrawUtils;
import com.jaltavio.kds2.vo.Cate;
import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.FoodSection;
import com.chad.library.adapter.base.BaseViewHolder;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Every member is static and each builder clears its output lists before refilling them, so
 * results from an earlier call are lost unless the caller copied them out.
 */
public class KdsJDUtils {
    /**
     * Minute threshold that isOverdue applies when a dish has no timeout of its own; a wait equal
     * to it already counts as overdue.
     */
    public static int overtimeMinutes = 17;
    public static int defaultTextSize = 12;

    public enum ViewType {
        ALL, CURR, DONE, WAIT;

        /**
         * Builds a new array on every call, in the order ALL, CURR, DONE, WAIT, so a caller may
         * change it without affecting other callers.
         */
        public static ViewType[] asArray() {
            ViewType[] array = new ViewType[4];
            array[0] = ALL;
            array[1] = CURR;
            array[2] = DONE;
            array[3] = WAIT;
            return array;
        }
    }

    /**
     * Selects which groups buildDisplayList copies into visibleDishes; it is read at the end of
     * each call, so a change takes effect on the next call.
     */
    public static ViewType viewType = ViewType.CURR;
    /**
     * Filled by buildSections with a header entry before each run of same-category dishes;
     * rebuildSections later zeroes and refills the dish totals held in these same entries.
     */
    public static List<FoodSection> sections = new ArrayList<>();
    /**
     * Output of buildDisplayList: the top-level desk groups that pass the viewType filter.
     */
    public static List<Dish> visibleDishes = new ArrayList<>();
    /**
     * One entry for each header that buildSections creates, in the same order; groupByCate walks
     * this list to order its output.
     */
    public static List<Cate> categories = new ArrayList<>();


    /**
     * 按状态筛选后的菜品
     */
    public static List<Dish> pendingDishes = new ArrayList<>();
    /**
     * Holds dishes whose getbFwd() is 1, plus takeaway desks when mergeByDesk runs with RIGHT;
     * these dishes never enter pendingDishes.
     */
    public static ArrayList<Dish> forwardedDishes = new ArrayList<Dish>();
    /**
     * Dishes with getFs() == 1 that rebuildSections and groupByCate set aside instead of summing
     * into section totals.
     */
    public static ArrayList<Dish> specialDishes = new ArrayList<>();
    public static ArrayList<Dish> shownDishes = new ArrayList<Dish>();// 实际用户看到的菜品(非完成)
    public static String selectedDishName = ""; // 当前选中的类别

    /**
     * Pattern used by minutesBetween; the other time parsing in this class passes the same literal
     * pattern.
     */
    public static String datePattern = "yyyy-MM-dd HH:mm:ss";


    /**
     * 按状态筛选菜品, 转发的菜品单独存放
     *
     * @param dishes 菜品列表
     * @param STATE  需要的状态
     */
    public static void partitionByState(List<Dish> dishes, Dish.Status STATE) {
        // Both outputs are cleared first, so each call replaces the previous split rather than
        // adding to it.
        forwardedDishes.clear();
        pendingDishes.clear();
        for (Dish dish : dishes) {
            // The forwarded flag is checked before the state, so a forwarded dish goes to
            // forwardedDishes whatever its state is.
            if (dish.getbFwd() == 1) {
                forwardedDishes.add(dish);
            } else {
                if (dish.getState() == STATE) {
                    pendingDishes.add(dish);
                }
            }
        }
    }

    /**
     * 按菜品、台号合并同状态的菜品
     *
     * @param dishes 菜品列表
     * @param STATE  需要的状态
     */
    public static void mergeByDesk(List<Dish> dishes, Dish.Status STATE) {
        forwardedDishes.clear();
        pendingDishes.clear();

        boolean union = false;

        for (Dish dish : dishes) {
            if (dish.getbFwd() == 1) {
                forwardedDishes.add(dish);
            } else {
                // Only when STATE is RIGHT is a desk name containing "外卖" moved to forwardedDishes
                // without merging; with any other state such desks are merged like the rest.
                if (STATE == Dish.Status.RIGHT && dish.getDesk().contains("外卖")) {
                    forwardedDishes.add(dish);
                    continue;
                }
                if (dish.getState() == STATE) {
                    union = false;
                    // Entries are added only when nothing matched, so pendingDishes holds at most
                    // one entry per gds, desk and desk id, and at most one v2 matches here.
                    for (Dish v2 : pendingDishes) {
                        if (v2.getGds().equals(dish.getGds()) && v2.getDesk().equals(dish.getDesk()) && v2.getDeskid().equals(dish.getDeskid())) { // 有菜合并
                            union = true;
                            // 次数合并
                            v2.setQty(v2.getQty() + dish.getQty());
                            // 合并项目+
                            v2.addUnionItem(dish, dish.getQty());
                            // 超时
                            int timeoutClock = 0;
                            // A time that does not parse gives 0, which skips the wait update; the
                            // quantity and note merges still happen.
                            long dTimeMillis = parseMillis(dish.getTime(), "yyyy-MM-dd HH:mm:ss");// 毫秒
                            if (dTimeMillis > 0) {
                                // Minutes waited, truncated: a dish stamped 12:00:00 and read at
                                // 12:17:50 gives 1070000 ms, which is 1070 s and then 17 minutes.
                                timeoutClock = (int) ((System.currentTimeMillis() - dTimeMillis) / 1000 / 60);
                                // Duration keeps the longest wait among the merged dishes, and 0
                                // is treated as not yet set.
                                if (v2.getDuration() == 0 || v2.getDuration() < timeoutClock) {
                                    v2.setDuration(timeoutClock);
                                }
                            }

                            // 备注合并+
                            v2.addBz(dish.getBz());
                        }
                    }
                    if (!union) { // 无菜+
                        // The first occurrence becomes a new Dish built from the input, with the
                        // input recorded as its first union item, so later merges change this
                        // object rather than the input dish.
                        Dish dish2 = new Dish(dish);
                        dish2.addUnionItem(dish, dish.getQty());
                        pendingDishes.add(dish2);
                    }
                }
            }
        }
    }


    /**
     * 按类别分段汇总菜品
     *
     * @param mSections  输出的分段列表
     * @param cateFilter 类别过滤, 为空时显示全部类别
     */
    public static void rebuildSections(ArrayList<FoodSection> mSections, String cateFilter) {
        // Section dishes are reused between calls, so their quantity, notes, waiting time and
        // union items are reset before totals are rebuilt from pendingDishes. Without this, each
        // call would add onto the previous totals.
        KdsJDUtils.sections.forEach((section) -> {
            // Only dish entries are reset; header entries are skipped.
            if (!section.isHeader) {
                Dish dish = section.getDish();
                dish.setBz("");
                dish.setQty(0f);
                dish.setTime_start(System.currentTimeMillis());
                dish.clearUnion();
            }
        });

        // specialDishes is rebuilt from scratch on each call.
        KdsJDUtils.specialDishes.clear();
        for (Dish _dish : KdsJDUtils.pendingDishes) {
            // DONE dishes are never counted, so a section whose dishes are all done ends with
            // quantity 0 and is left out of mSections below.
            if (_dish.getState() == Dish.Status.DONE) continue;

            if (_dish.getFs() == 1) {
                KdsJDUtils.specialDishes.add(_dish);
                continue;
            } else {
                // The scan does not stop at the first match: every non-header section whose dish
                // has the same gds and state receives the quantity.
                for (FoodSection _section : KdsJDUtils.sections) {
                    if (_section.isHeader) continue;

                    Dish _sect = _section.getDish();
                    if (_sect.getGds().equals(_dish.getGds()) && _sect.getState() == _dish.getState()) { // 有菜合并-CATE
                        // A section dish marked fs 1 is never summed into.
                        if (_sect.getFs() != 1) {
                            // 次数合并
                            _sect.setQty(_sect.getQty() + _dish.getQty());
                            // 合并项目+
                            _sect.addUnionItem(_dish, _dish.getQty());

                            // The section takes the category of the last dish merged into it.
                            _sect.setCate(_dish.getCate());
                            // 超时
                            int timeoutClock = 0;
                            long dTimeMillis = parseMillis(_dish.getTime(), "yyyy-MM-dd HH:mm:ss");// 毫秒
                            // Notes are appended only inside this branch, so a dish whose time
                            // does not parse adds quantity but no note.
                            if (dTimeMillis > 0) {
                                timeoutClock = (int) ((System.currentTimeMillis() - dTimeMillis) / 1000 / 60);
                                if (_sect.getDuration() == 0 || _sect.getDuration() < timeoutClock) {
                                    _sect.setDuration(timeoutClock);
                                }

                                // 备注合并++
                                _sect.addBz(_dish.getBz());

                            }
                        }
                    }
                }
            }
        }

        // With a null mSections only the totals inside sections are refreshed, and shownDishes
        // keeps its earlier contents.
        if (mSections != null) {
            mSections.clear();
            KdsJDUtils.shownDishes.clear();
            for (FoodSection _section : KdsJDUtils.sections) {
                if (_section.isHeader) {
                    // Only headers are filtered: cateFilter is tested as a containing string, so a
                    // filter naming several categories keeps all their headers, and an empty
                    // filter keeps every header. Dish entries are kept by quantity alone, whatever
                    // their category, and a header stays even when none of its dishes remain.
                    if (cateFilter.equals("") || cateFilter.contains(_section.header)) {
                        mSections.add(_section);
                    }
                } else {
                    // A quantity above 0 means at least one pending dish was summed into this
                    // entry during this call.
                    if (_section.getDish().getQty() > 0) {
                        mSections.add(_section);
                        KdsJDUtils.shownDishes.add(_section.getDish()); // 实际用户看到的菜品
                    }
                }
            }
        }
    }

    /**
     * 按类别组装分段, 相同菜品合并
     *
     * @param mSections  输出的分段列表
     * @param cateFilter 类别过滤
     */
    public static void groupByCate(ArrayList<FoodSection> mSections, String cateFilter) {
        // Both outputs are cleared first; mSections is built fresh here rather than reusing the
        // static sections.
        KdsJDUtils.shownDishes.clear();// 实际用户看到的菜品
        mSections.clear();

        // Output follows the order of categories, not the order of pendingDishes.
        for (Cate cate : KdsJDUtils.categories) {
            // Cleared once per category, so after the call specialDishes holds only the special
            // dishes of the last category.
            KdsJDUtils.specialDishes.clear();

            boolean isFirst = true;

            // The outter label lets a merge skip the header and new-section steps below for that
            // dish.
            outter:
            for (Dish dish : KdsJDUtils.pendingDishes) { // 合并相同
                if (dish.getState() == Dish.Status.DONE) continue;
                if (!dish.getCate().equals(cate.getName())) continue;
                // A special dish is recorded in specialDishes, skips the merge scan, and falls
                // through to get a section of its own, so special dishes are never combined.
                if (dish.getFs() == 1) { // 特殊
                    KdsJDUtils.specialDishes.add(dish);
                } else {
                    // The scan covers every section already in mSections, including those of
                    // earlier categories, and matches on gds and state only.
                    for (FoodSection _section : mSections) {
                        if (!_section.isHeader) {
                            Dish _sect = _section.getDish();
                            if ((_sect.getGds().equals(dish.getGds()) && _sect.getState() == dish.getState()) && _sect.getFs() != 1) { // 有菜合并
                                // 次数合并
                                _sect.setQty(_sect.getQty() + dish.getQty());
                                // 合并项目+
                                _sect.addUnionItem(dish, dish.getQty());

                                int timeoutClock = 0;
                                long dTimeMillis = parseMillis(dish.getTime(), "yyyy-MM-dd HH:mm:ss");// 毫秒
                                if (dTimeMillis > 0) {
                                    timeoutClock = (int) ((System.currentTimeMillis() - dTimeMillis) / 1000 / 60);
                                    if (_sect.getDuration() == 0 || _sect.getDuration() < timeoutClock) {
                                        _sect.setDuration(timeoutClock);
                                    }
                                    // 备注合并++
                                    _sect.addBz(dish.getBz());
                                }
                                // The input dish, not the section's copy, goes into shownDishes,
                                // so each shown input dish is listed once whether it was merged or
                                // added.
                                KdsJDUtils.shownDishes.add(dish); // 实际用户看到的菜品
                                continue outter;
                            }
                        }
                    }
                }

                // The header is added just before the first new section of a category, so a
                // category whose dishes are all done or all merged into earlier sections gets no
                // header.
                if (isFirst) {
                    mSections.add(new FoodSection(true, cate.getName()));// 添加标题
                    isFirst = false;
                }

                // A new Dish built from the input, holding the input as its first union item, so
                // merged totals accumulate on this object.
                Dish dish2 = new Dish(dish);
                dish2.addUnionItem(dish, dish.getQty());

                // 添加项目
                mSections.add(new FoodSection(dish2));
                KdsJDUtils.shownDishes.add(dish); // 实际用户看到的菜品
            }
        }
    }

    /**
     * 寿司菜品按品名合并到分段, 其他菜品按台号合并
     *
     * @param dishes              菜品列表
     * @param sections            寿司菜品的分段列表, 可为空
     * @param sushiCateMergeClock 合并允许的最大时间差(分钟), 不大于0时不限制
     * @param sushiMergeDesk      是否同时按台号id合并
     */
    public static void buildDisplayList(List<Dish> dishes, ArrayList<FoodSection> sections, int sushiCateMergeClock, boolean sushiMergeDesk) {
        boolean union;
        // Collects top-level groups: each group's unions hold per-item entries, and those entries'
        // unions hold the input dishes, which gives a two-level tree.
        ArrayList<Dish> allDishes = new ArrayList<Dish>();

        // When sections is null, sushi dishes are not treated apart and are grouped by desk like
        // the rest.
        if (sections != null) sections.clear();
        // Next insertion index for takeaway groups, which are kept in arrival order ahead of every
        // other group.
        int Position_Insert_Foodiy = 0;
        for (Dish dish : dishes) {
            // 寿司(未完成) 相同菜品合并
            if (sections != null && dish.getState() != Dish.Status.DONE && dish.getExpt().equals("sushi")) {
                union = false;
                for (FoodSection _section : sections) {
                    if (_section.isHeader) continue;
                    Dish _sect = _section.getDish();
                    if ((_sect.getGds().equals(dish.getGds()) && _sect.getState() == dish.getState()) && _sect.getFs() != 1) { // 有菜合并
                        union = true;
                        // 次数合并
                        _sect.setQty(_sect.getQty() + dish.getQty());
                        // 合并项目+
                        _sect.addUnionItem(dish, dish.getQty());

                        int timeoutClock = 0;
                        long dTimeMillis = parseMillis(dish.getTime(), "yyyy-MM-dd HH:mm:ss");// 毫秒
                        if (dTimeMillis > 0) {
                            timeoutClock = (int) ((System.currentTimeMillis() - dTimeMillis) / 1000 / 60);
                            if (_sect.getDuration() == 0 || _sect.getDuration() < timeoutClock) {
                                _sect.setDuration(timeoutClock);
                            }
                            // 备注合并++
                            _sect.addBz(dish.getBz());
                        }
                        // This continue moves on to the next section only, so a dish that matches
                        // two sections is added to both; union still prevents a new section from
                        // being made.
                        continue;
                    }
                }
                if (!union) { // 无菜 添加树2
                    Dish dish2 = new Dish(dish);
                    dish2.addUnionItem(dish, dish.getQty());
                    sections.add(new FoodSection(dish2));
                }
                // Skips the desk grouping for sushi dishes that were handled above.
                continue;
            }

            // 其他菜品按台号合并
            union = false;
            // An empty source IP marks a local dish; only non-local dishes can also be grouped by
            // a matching IP.
            boolean isLocal = dish.getSrcIP().equals("");
            // Changes the input dish: every dish reaching this point that is not LEFT is set to
            // DONE, so the state comparisons below see only LEFT or DONE.
            if (dish.getState() != Dish.Status.LEFT) dish.setState(Dish.Status.DONE);
            for (Dish pDish : allDishes) {
                // 判断合并
                if (pDish.getDesk().equals(dish.getDesk()) && (!sushiMergeDesk || pDish.getDeskid().equals(dish.getDeskid()))
                        || (!isLocal && pDish.getSrcIP().equals(dish.getSrcIP()))) {
                    // The gap is measured from the group's time, which is the time of the dish
                    // that created it. With a limit of 15, a group stamped 12:00:00 and a dish at
                    // 12:20:00 are 20 minutes apart, so the dish skips that group. A dish earlier
                    // than the group gives a negative gap and is never skipped.
                    if (sushiCateMergeClock > 0) {
                        long tdClockMinutes = KdsJDUtils.minutesBetween(pDish.getTime(), dish.getTime());
                        if (tdClockMinutes > sushiCateMergeClock) { // 时间相差太远不合并
                            continue;
                        }
                    }
                    // 判断同台,品名,状态 次数合并
                    boolean dishMatch = false;
                    // Inside a group, entries match only on gds, state and identical note text, so
                    // the same item with a different note gets an entry of its own.
                    for (Dish pDish2 : pDish.getUnions()) {
                        if (pDish2.getGds().equals(dish.getGds()) && pDish2.getState() == dish.getState() && pDish2.getBz().equals(dish.getBz())) {
                            dishMatch = true;
                            pDish2.setQty(pDish2.getQty() + dish.getQty()); // 次数合并++
                            // 合并项目+
                            pDish2.addUnionItem(dish, dish.getQty());
                            // 备注合并++
                            pDish2.addBz(dish.getBz());
                        }
                    }
                    // No entry matched, so a new entry wrapping the input dish is added under the
                    // group.
                    if (!dishMatch) { // 添加树2
                        Dish dish2 = new Dish(dish);
                        dish2.addUnionItem(dish, dish.getQty());
                        pDish.addUnionItem(dish2, dish.getQty()); // 树1
                    }
                    // 同IP不同台 台号改为IP
                    if (!isLocal && pDish.getSrcIP().equals(dish.getSrcIP()) && !pDish.getDesk().equals(dish.getDesk())) {
                        pDish.setDesk(pDish.getSrcIP());
                        pDish.setDeskid("");
                    }
                    // Set for every matching group; the loop does not stop, so one dish can be
                    // added to more than one group.
                    union = true;
                }
            }
            // No group matched: a new group wraps a new entry that wraps the input dish, the same
            // shape built above.
            if (!union) {
                Dish dish2 = new Dish(dish);
                Dish dish3 = new Dish(dish);
                dish3.addUnionItem(dish, dish.getQty()); // 树1
                dish2.addUnionItem(dish3, dish.getQty()); // 树1
                // 外卖菜品靠前
                if (dish2.getDesk().contains("外卖")) {
                    // Takeaway groups go in at the running index, the first at 0 and the second at
                    // 1, so they keep their arrival order ahead of groups appended at the end.
                    allDishes.add(Position_Insert_Foodiy, dish2);
                    Position_Insert_Foodiy += 1;
                } else {
                    allDishes.add(dish2); // 添加树1 菜品集合
                }
            }
        }

        visibleDishes.clear();
        // CURR keeps groups whose getUnionItemSize exceeds getDoneCount and DONE keeps the rest,
        // so those two split allDishes with no overlap; WAIT also requires fs 1 on the group
        // itself.
        switch (viewType) {
            case ALL:
                visibleDishes.addAll(allDishes);
                break;
            case CURR:
                for (Dish tmp1 : allDishes) {
                    if (tmp1.getUnionItemSize() > tmp1.getDoneCount()) {
                        visibleDishes.add(tmp1);
                    }
                }
                break;
            case DONE:
                for (Dish tmp2 : allDishes) {
                    if (tmp2.getUnionItemSize() <= tmp2.getDoneCount()) {
                        visibleDishes.add(tmp2);
                    }
                }
                break;
            case WAIT:
                for (Dish tmp3 : allDishes) {
                    if (tmp3.getFs() == 1 && tmp3.getUnionItemSize() > tmp3.getDoneCount()) {
                        visibleDishes.add(tmp3);
                    }
                }
                break;
        }
    }

    // 日期转毫秒
    public static long toMillis(Date date) {
        return date.getTime();
    }


    /**
     * 绑定菜品列表项
     *
     * @param context    上下文
     * @param viewHolder 列表项
     * @param dish       菜品
     */
    public static void bindDishItem(Context context, BaseViewHolder viewHolder, Dish dish) {
        // For special dishes (fs 1) the name is prefixed with the desk, joined by "- ".
        if (dish.getFs() == 1) {
            viewHolder.setText(R.id.jd_item_dishNameTv, dish.getDesk() + "- " + dish.getName());
        } else {
            viewHolder.setText(R.id.jd_item_dishNameTv, dish.getName());
        }
        viewHolder.setText(R.id.jd_item_dishCountTv, dish.getQtyStr());

        // The visibility calls follow the quantity: true is passed to setGone for name, count and
        // memo when it is above 0, and false for all three otherwise.
        if (dish.getQty() > 0) {
            viewHolder.setGone(R.id.jd_item_dishNameTv, true);
            viewHolder.setGone(R.id.jd_item_dishCountTv, true);

            // Red applies only to non-special dishes, so a special dish is always blue even when
            // overdue.
            if (isOverdue(dish)
                    && dish.getFs() != 1
            ) {
                viewHolder.setTextColor(R.id.jd_item_dishNameTv, context.getResources().getColor(R.color.red));
            } else {
                if (dish.getFs() == 1) {
                    viewHolder.setTextColor(R.id.jd_item_dishNameTv, context.getResources().getColor(R.color.blue));
                } else {
                    viewHolder.setBackgroundRes(R.id.jd_item_dishNameTv, R.color.light_gray);
                    viewHolder.setTextColor(R.id.jd_item_dishNameTv, context.getResources().getColor(R.color.dark_blue));
                    viewHolder.setTextColor(R.id.jd_item_dishCountTv, context.getResources().getColor(R.color.dark_blue));
                }
            }

            viewHolder.setGone(R.id.jd_item_dishMemoTv, true);
            viewHolder.setText(R.id.jd_item_dishMemoTv, dish.getBz());
        } else {
            viewHolder.setGone(R.id.jd_item_dishMemoTv, false);
            viewHolder.setGone(R.id.jd_item_dishNameTv, false);
            viewHolder.setGone(R.id.jd_item_dishCountTv, false);
        }
    }

    // 两个时间相差的分钟数
    public static long minutesBetween(String start, String end) {
        // The difference is truncated toward zero, so 12:00:00 to 12:45:59 gives 45, and an end
        // before the start gives a negative count. An unparsable value counts as 0 ms.
        long times = parseMillis(end, datePattern) - parseMillis(start, datePattern);
        return times / 1000 / 60;
    }

    public static String deskLabel(Dish dish) {
        // A leading "铁板" is shortened to "T", and a non-empty desk id is added in parentheses, so
        // "铁板3" with id "2" becomes "T3(2)".
        String desk = dish.getDesk();
        if (desk.startsWith("铁板")) {
            desk = desk.replaceFirst("铁板", "T");
        }
        String deskid = dish.getDeskid();
        if (!deskid.equals("")) {
            return desk + '(' + deskid + ')';
        } else {
            return desk;
        }
    }

    public static String fsDisplayText(Dish dish) {
        // Returns getFsStr unchanged, except that "即" gives an empty string.
        String fsStr = dish.getFsStr();
        return fsStr.equals("即") ? "" : fsStr;
    }

    public static String fsCodeLabel(Dish dish) {
        // Codes -1, 0 and 7, and any code not listed, give an empty string; 9 and 59 share one
        // label.
        switch (dish.getFs()) {
            case -1:
            case 0:
                return "";
            case 1:
                return "停";
            case 3:
                return "加";
            case 4:
                return "催";
            case 7:
                return "";
            case 8:
                return "慢";
            case 9:
            case 59:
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
            case 64:
                return "整桌催菜";
            case 67:
                return "整桌起菜";
            case 71:
                return "换台";
            default:
                return "";
        }
    }

    public static String screenName(String meal) {
        // Any key not listed gives an empty string.
        switch (meal) {
            case "desk":
                return "铁板屏";
            case "pre":
                return "配菜屏";
            case "food":
                return "料理屏";
            case "all":
                return "出品屏";
            case "sushi":
                return "寿司屏";
        }
        return "";
    }


    public static int categorySortKey(String category) {
        // 类别排序
        if (category.trim().contains("海鲜")) {
            return 0;
        } else if (category.trim().contains("肉类")) {
            return 5;
        } else if (category.trim().contains("主食")) {
            return 10;
        } else if (category.trim().contains("蔬菜")) {
            return 13;
        }
        return 0;
    }

    public static void buildSections(ArrayList<Dish> visible_s) {
        // Rebuilds sections and categories from scratch, and expects visible_s to be ordered by
        // category.
        sections.clear();
        categories.clear();
        String lastparentCate = "";
        for (Dish dish : visible_s) {
            // A header is added whenever the category differs from the previous dish's, so a
            // category split into two runs appears twice. A leading dish with an empty category
            // gets no header, because lastparentCate starts empty.
            if (!lastparentCate.equals(dish.getCate())) {
                lastparentCate = dish.getCate();
                sections.add(new FoodSection(true, lastparentCate));

                // The category entry is built from the first dish of each run, using that dish's
                // note and category.
                Cate cate = new Cate(dish.getBz(), dish.getCate(), "");
                categories.add(cate);
            }
            sections.add(new FoodSection(dish));
        }
    }


    /**
     * 初始化菜品表格
     *
     * @param ctx             上下文
     * @param table           表格
     * @param userColumnNames 列名
     * @param dishArray       表格数据
     */
    public static void setupTable(Context ctx, SmartTable table, String[] userColumnNames, Dish[][] dishArray) {
        // The newline in each label puts one character per line in the narrow first column.
        Dish vegDish = new Dish("", "蔬\n菜", 0, "", 0);
        Dish stapleDish = new Dish("", "主\n食", 0, "", 0);
        Dish meatDish = new Dish("", "肉\n类", 0, "", 0);
        Dish seafoodDish = new Dish("", "海\n鲜", 0, "", 0);
        // Fills the 16 entries of dishArray[0], the cells the click handler treats as column 0:
        // entries 0-4, 5-9, 10-12 and 13-15 each share one label Dish, matching the four merged
        // ranges set at the end.
        for (int col = 0; col < 16; col++) {
            if (col >= 13) {
                dishArray[0][col] = vegDish;
            } else if (col >= 10) {
                dishArray[0][col] = stapleDish;
            } else if (col >= 5) {
                dishArray[0][col] = meatDish;
            } else {
                dishArray[0][col] = seafoodDish;
            }
        }

        ArrayTableData tableData = ArrayTableData.create("", userColumnNames, dishArray, new TextDrawFormat<Dish>() {

            @Override
            public void draw(Canvas c, Rect rect, CellInfo<Dish> cellInfo, TableConfig config) {
                Paint mPaint = config.getPaint();
                // Empty cells draw nothing.
                if (cellInfo.data == null) return;

                // Forwarded and SEND cells get a light blue fill inset by 5 px on each side; when
                // both apply, the same fill is drawn twice.
                if (cellInfo.data.getbFwd() == 1) {
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(ContextCompat.getColor(ctx, R.color.light_blue));
                    c.drawRect(rect.left + 5, rect.top + 5, rect.right - 5, rect.bottom - 5, mPaint);
                }


                if (cellInfo.data.getState() == Dish.Status.SEND) { // 传送后-背景浅蓝色
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setStrokeWidth(3);

                    mPaint.setColor(ContextCompat.getColor(ctx, R.color.light_blue));
                    c.drawRect(rect.left + 5, rect.top + 5, rect.right - 5, rect.bottom - 5, mPaint);
                }

                int txtBackColor;
                // Text colour priority: overdue non-special is red, then special (fs 1) is blue,
                // and anything else is brown.
                if ((isOverdue(cellInfo.data) && cellInfo.data.getFs() != 1)) {
                    // 超时(红)
                    txtBackColor = R.color.red;
                } else if (cellInfo.data.getFs() == 1) {
                    // 特殊(蓝)
                    txtBackColor = R.color.blue;
                } else {
                    // 否则(褐色)
                    txtBackColor = R.color.dark_brown;
                }

                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(ContextCompat.getColor(ctx, txtBackColor));
                mPaint.setTextSize(30);

                // The category column draws only the label, large and centred.
                if (cellInfo.col == 0) {
                    mPaint.setTextSize(50);
                    mPaint.setTextAlign(Paint.Align.CENTER);
                    drawText(c, cellInfo.data.getName(), rect, mPaint);
                } else {
                    // A box about 18 by 17 px in the top-left corner holds the short fs marker
                    // from fsDisplayText.
                    Rect fsRect = new Rect(rect.left + 6, rect.top + 7,
                            rect.left + 24,
                            rect.top + 24);
                    mPaint.setTextSize(16);
                    mPaint.setTextAlign(Paint.Align.LEFT);

                    drawText(c, KdsJDUtils.fsDisplayText(cellInfo.data), fsRect, mPaint);

                    mPaint.setTextSize(30);
                    mPaint.setColor(ContextCompat.getColor(ctx, txtBackColor));
                    mPaint.setTextAlign(Paint.Align.LEFT);
                    // These shifts change the rect object passed in: the name starts 25 px right
                    // and 10 px down, and the quantity starts 195 px further right, 220 px from
                    // the cell's left edge.
                    rect.left += 25;
                    rect.top += 10;
                    drawText(c, cellInfo.data.getName(), rect, mPaint);

                    // 显示个数
                    if (cellInfo.data.getQty() > 0) {
                        mPaint.setColor(ContextCompat.getColor(ctx, R.color.dark_blue));
                        rect.left += 195;
                        drawText(c, cellInfo.data.getQtyStr(), rect, mPaint);
                    }
                }
            }

            @Override
            public int measureHeight(Column<Dish> column, int position, TableConfig config) {
                // Every row is a fixed 40 dp high.
                return DensityUtils.dp2px(ctx, 40);
            }

            @Override
            public int measureWidth(Column<Dish> column, int position, TableConfig config) {
                // The column named "类别" is fixed at 60 dp, and every other column is 230 dp.
                if (column.getColumnName().equals("类别")) {
                    column.setFixed(true);
                    return DensityUtils.dp2px(ctx, 60);
                }
                return DensityUtils.dp2px(ctx, 230);
            }
        });

        tableData.setOnItemClickListener(new TableData.OnItemClickListener<Dish>() {
            @Override
            public void onClick(Column column, String cellString, Dish cellData, int col, int row) {
                if (col == 0) { // 类别
                    // With no selection, a click writes the clicked label into entry 0, stores its
                    // name without newlines ("海\n鲜" becomes "海鲜"), and merges all 16 cells into
                    // one range so only that label shows.
                    if (KdsJDUtils.selectedDishName.equals("")) {
                        dishArray[0][0] = cellData;
                        KdsJDUtils.selectedDishName = cellData.getName().replace("\n", "").trim();

                        List<CellRange> ranges = new ArrayList<CellRange>();
                        ranges.add(new CellRange(0, 15, 0, 0));
                        tableData.setUserCellRange(ranges);
                        tableData.setMinWidth(30);
                        table.setTableData(tableData);

                        if (ctx instanceof KdsJDDeskFoodsActivity) {
                            ((KdsJDDeskFoodsActivity) ctx).refreshDeskTable(KdsJDUtils.selectedDishName);
                        }
                    } else {
                        // A second click puts the first group's label back in entry 0, clears the
                        // selection and restores the four ranges.
                        dishArray[0][0] = seafoodDish;
                        KdsJDUtils.selectedDishName = "";

                        List<CellRange> ranges = new ArrayList<CellRange>();
                        ranges.add(new CellRange(0, 4, 0, 0));
                        ranges.add(new CellRange(5, 9, 0, 0));
                        ranges.add(new CellRange(10, 12, 0, 0));
                        ranges.add(new CellRange(13, 15, 0, 0));
                        tableData.setUserCellRange(ranges);
                        tableData.setMinWidth(30);
                        table.setTableData(tableData);

                        if (ctx instanceof KdsJDDeskFoodsActivity) {
                            ((KdsJDDeskFoodsActivity) ctx).refreshDeskTable(KdsJDUtils.selectedDishName);
                        }
                    }
                } else {
                    // A click on a dish cell cycles its state: SEND goes to RIGHT, LEFT or RIGHT
                    // goes to SEND, and any other state is left unchanged.
                    if (cellData != null) {
                        if (cellData.getState() == Dish.Status.SEND) {
                            cellData.setState(Dish.Status.RIGHT);
                        } else if (cellData.getState() == Dish.Status.LEFT || cellData.getState() == Dish.Status.RIGHT) {
                            cellData.setState(Dish.Status.SEND);
                        }
                        // Redraws the table so the new state's background shows.
                        table.invalidate();
                    }
                }
            }
        });

        table.getConfig().setShowTableTitle(false);
        table.getConfig().setShowXSequence(false);
        table.getConfig().setShowYSequence(false);
        table.getConfig().setColumnTitleBackground(new BaseBackgroundFormat(ContextCompat.getColor(ctx, R.color.dark_gray)));

        table.getConfig().setColumnTitleStyle(new FontStyle(28, Color.WHITE));
        table.getConfig().setColumnTitleHorizontalPadding(10);
        table.getConfig().setHorizontalPadding(10);

        table.getConfig().setFixedTitle(true);

        // These are static setters on LineStyle, not settings on this table object.
        LineStyle.setDefaultLineColor(Color.LTGRAY);
        LineStyle.setDefaultLineSize(1);

        tableData.setTitleDrawFormat(new TitleDrawFormat() {

            @Override
            public int measureHeight(TableConfig config) {
                return 60;
            }

            @Override
            public void draw(Canvas c, Column column, Rect rect, TableConfig config) {
                // A title containing two spaces is drawn as two parts; a title without them uses
                // the default drawing.
                String[] strArray = column.getColumnName().split("  ");
                if (strArray.length <= 1) {
                    super.draw(c, column, rect, config);
                    return;
                }

                Paint mPaint = config.getPaint();
                boolean isDrawBg = drawBackground(c, column, rect, config);
                config.getColumnTitleStyle().fillPaint(mPaint);
                ICellBackgroundFormat<Column> columnCellBackgroundFormat = config.getColumnCellBackgroundFormat();
                mPaint.setTextSize(mPaint.getTextSize() * config.getZoom());

                if (isDrawBg && columnCellBackgroundFormat.getTextColor(column) != 0) {
                    mPaint.setColor(columnCellBackgroundFormat.getTextColor(column));
                }
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(ContextCompat.getColor(ctx, R.color.white));
                mPaint.setTextSize(32);
                mPaint.setTextAlign(Paint.Align.CENTER);
                if (column.getTitleAlign() != null) {
                    mPaint.setTextAlign(column.getTitleAlign());
                }
                // The first part is drawn at 32 px, centred in a span that ends 50 px short of the
                // right edge.
                c.drawText(strArray[0],
                        DrawUtils.getTextCenterX(rect.left, rect.right - 50, mPaint),
                        DrawUtils.getTextCenterY((rect.bottom + rect.top) / 2, mPaint), mPaint);

                // The second part is drawn at 24 px, centred in a span that starts 100 px from the
                // left, and sits 10 px below the vertical middle.
                mPaint.setTextSize(24);
                c.drawText(strArray[1],
                        DrawUtils.getTextCenterX(rect.left + 100, rect.right, mPaint),
                        DrawUtils.getTextCenterY((rect.bottom + rect.top + 20) / 2, mPaint), mPaint);
            }
        });

        // The initial merged ranges group the category column as 0-4, 5-9, 10-12 and 13-15.
        List<CellRange> ranges = new ArrayList<CellRange>();
        ranges.add(new CellRange(0, 4, 0, 0));
        ranges.add(new CellRange(5, 9, 0, 0));
        ranges.add(new CellRange(10, 12, 0, 0));
        ranges.add(new CellRange(13, 15, 0, 0));

        tableData.setUserCellRange(ranges);
        tableData.setMinWidth(30);
        table.setTableData(tableData);
    }

    public static boolean isOverdue(Dish dish) {
        // A dish with its own timeout is overdue only when its duration is strictly greater than
        // that timeout.
        if (dish.getTimeout() > 0) {
            return dish.getDuration() > dish.getTimeout();
        } else {
            // Without a timeout, the dish is overdue as soon as any union item has waited
            // overtimeMinutes or more. For example, an item stamped 12:00:00 and read at 12:17:10
            // gives 17, which is at least 17, so the result is true. An item whose time does not
            // parse uses its own duration, and a dish with no union items is never overdue.
            for (Dish unionItem : dish.getUnions()) {
                int timeoutClock = 0; //超时
                long dTimeMillis = parseMillis(unionItem.getTime(), "yyyy-MM-dd HH:mm:ss");// 毫秒
                if (dTimeMillis > 0) {
                    timeoutClock = (int) ((System.currentTimeMillis() - dTimeMillis) / 1000 / 60);
                } else {
                    timeoutClock = unionItem.getDuration();
                }
                if (timeoutClock
                        >= KdsJDUtils.overtimeMinutes
                ) {
                    return true;
                }
            }
        }
        return false;
    }

    // 字符串转日期
    public static Date parseDate(String sValue, String sFormat) throws ParseException {
        // A new formatter is built on every call, using the device's default locale and time zone,
        // so no formatter instance is shared between calls.
        SimpleDateFormat sdf = new SimpleDateFormat(sFormat);
        Date date = sdf.parse(sValue);
        return date;
    }

    public static long parseMillis(String dateString, String datePattern) {
        // Returns 0 when the text does not parse; callers test for a value above 0 to tell a real
        // time from a missing one.
        long millis = 0;
        try {
            Date pDate = parseDate(dateString, datePattern);
            if (pDate != null) {
                millis = toMillis(pDate);
            }
        } catch (ParseException ex) {
            millis = 0;
        }
        return millis;
    }
}
