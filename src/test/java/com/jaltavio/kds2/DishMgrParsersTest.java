/*
 * Runs one sample slip per front code through DishMgr.handleJsonCommand as raw text and checks the
 * single dish it should yield. KdsCenter.frontSn is static state set before loadPrinterType on
 * each manager, and clearFront resets it after every test. The first test gathers every mismatch
 * before asserting, so one run reports all failing printer types together with their error logs.
 * The second test reuses one manager across two front codes for tickets that change dishes already
 * shown.
 */
package com.jaltavio.kds2;

import static org.junit.Assert.assertEquals;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.util.KdsCenter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J10: a POS slip of each printer type, handed to handleJsonCommand as TcpReader's listener does,
 * goes through the parser that the type (front code → loadPrinterType → atWord) selects.
 */
@RunWith(RobolectricTestRunner.class)
public class DishMgrParsersTest {
    /**
     * Dash rule that many slip layouts use to fence their item lines; the ACW slip writes out a
     * longer one inline.
     */
    private static final String SEP = "------------";

    /** front code, slip, expected name, kw, bill id (desk A08, qty 2 份 in every slip). */
    private static final String[][] SLIPS = {
        {"AT", "热菜\n2024-05-01 12:00:00 CNo:1\n即\nT1[A08]\n服务员:张三\n宫保鸡丁\n数量:2份\n人数:4\n单号:B1001",
            "宫保鸡丁", "", "B1001"},
        {"TC", "热菜点单\nNO：B1001\n客位：A08\n服务员：张三 人数：4\n" + SEP + "\n宫保鸡丁\n份\n2\n" + SEP,
            "宫保鸡丁", "", "B1001"},
        {"JD", "热菜\n出品单\nA08(4人)\n张三          12:30\n" + SEP + "\n2份 宫保鸡丁(微辣) 38\n" + SEP,
            "宫保鸡丁", "(微辣)", ""},
        {"CMM", "制作单\n热菜\n点菜员：张三\nA08(4人)\n宫保鸡丁(微辣) 2份\n单号:B1001",
            "宫保鸡丁", "(微辣)", "B1001"},
        {"MT", "制作单\n桌号:A08\n单号:B1001\n品名 数量\n宫保鸡丁(微辣) 2份\n" + SEP,
            "宫保鸡丁(微辣)", "", "B1001"},
        {"SQB", "制作单\n桌号:A08\n单号:B1001\n品名 数量\n宫保鸡丁(微辣) 2份\n" + SEP,
            "宫保鸡丁", "微辣", "B1001"},
        {"EWH", "加单 摊位A08\n单号：B1001\n宫保鸡丁\n2份\n服务员:张三", "宫保鸡丁", "", "B1001"},
        {"HB", "2024-05-01 12:00:00\n热菜\n4人\n制作\n台号:A08\n宫保鸡丁\n2份\n点菜:张三", "宫保鸡丁", "", ""},
        {"YS", "餐桌传菜单\n餐桌:A08 4人\n服务员:张三\n" + SEP + "\n宫保鸡丁 2 份\n" + SEP, "宫保鸡丁", "", ""},
        {"NK", "厨打单\n桌台:A08\n单号:B1001\n" + SEP + "\n宫保鸡丁 2份\n" + SEP + "\n点菜员:张三",
            "宫保鸡丁", "", "B1001"},
        {"HLL", "A08\n热菜-制作单-堂食\n2人\n单号:B1001 落单时间:12:30\n" + SEP + "\n2 份 宫保鸡丁\n" + SEP,
            "宫保鸡丁", "", "B1001"},
        {"WM", "加菜单 #A08#\n账单编号：B1001\nCODE\n1001\n2024-05-01 12:00\n客数：4\n" + SEP
            + "\n宫保鸡丁\n2/份\n" + SEP + "\n服务员：张三", "宫保鸡丁", "", "B1001"},
        {"SX", "厨打单\n桌台:A08\n单号:B1001\n" + SEP + "\n宫保鸡丁 2份\n" + SEP, "宫保鸡丁", "", "B1001"},
        {"YST", "A08餐桌传菜单\n" + SEP + "\n菜品:宫保鸡丁 数量:2份\nCODE:1001\n" + SEP
            + "\n服务员:张三\n下单:2024-05-01 12:00:00", "宫保鸡丁", "", ""},
        {"ZR", "后厨单\n桌台：A08\n食品 数量\n" + SEP + "\n宫保鸡丁\n2份\n" + SEP, "宫保鸡丁", "", ""},
        {"NMS", "点菜单\nA08(4人)\n张三              12:30:00\n" + SEP + "\n宫保鸡丁          2份\n" + SEP
            + "\n热菜                            B1001", "宫保鸡丁", "", "B1001"},
        {"SC", "厅名:大厅\n台名:A08\n打印机:热菜\nG1-01-张三-x-12:30-4人-B1001\n宫保鸡丁\n2\n份",
            "宫保鸡丁", "", "B1001"},
        {"KRY", "堂口单\n桌台号:A区-A08\n流水号:1001\n页码:1/1\n" + SEP + "\n1.宫保鸡丁\n2/份\n" + SEP
            + "\n操作员:张三", "宫保鸡丁", "", "1001"},
        {"ACW", "***点菜单***\n桌台：\nA08\n就餐人数：\n4\n---------------------\n宫保鸡丁\n2\n份\n"
            + "---------------------\n单号:B1001", "宫保鸡丁", "", "B1001"},
        {"CW", "点菜单\n桌台：A08\n账单号：B1001\n品名 数量\n宫保鸡丁 2份", "宫保鸡丁", "", "B1001"},
    };

    @After
    public void clearFront() {
        // frontSn is static, so a value left over would select the parser for whichever test runs
        // next.
        KdsCenter.frontSn = "";
    }

    @Test
    public void eachPrinterTypeParsesItsSlipIntoTheDish() {
        // The caches are loaded once, but each slip gets its own manager, so activeDishes2 holds
        // only that slip's dish.
        KdsUtils.loadXjkCaches();
        StringBuilder failures = new StringBuilder();
        for (String[] s : SLIPS) {
            DishMgr mgr = new DishMgr(15, 5);
            KdsCenter.frontSn = s[0];
            // Every case passes the same "at"; the printer type differs only through the frontSn
            // set just before.
            mgr.loadPrinterType("at");
            int ret = mgr.handleJsonCommand(s[1].trim());
            // got starts as count|return, so a slip that yields no dish or two dishes still shows
            // up in the report.
            String got = mgr.activeDishes2.size() + "|" + ret;
            if (mgr.activeDishes2.size() == 1) {
                Dish d = mgr.activeDishes2.get(0);
                got += "|" + d.getName() + "|" + d.getKw() + "|" + d.getQty() + "|" + d.getUnit()
                        + "|" + d.getDesk() + "|" + d.getBillid();
            }
            // Expected: one dish, code 2, the row's name and kw, qty 2.0, 份 and A08 common to
            // every slip, then the row's bill id. For example, the JD row expects
            // 1|2|宫保鸡丁|(微辣)|2.0|份|A08| with an empty bill id.
            String want = "1|2|" + s[2] + "|" + s[3] + "|2.0|份|A08|" + s[4];
            // A mismatch records the front code, what was got and the manager's error log instead
            // of failing at once.
            if (!want.equals(got)) failures.append(s[0]).append(": ").append(got).append(' ')
                    .append(mgr.errorLog).append('\n');
        }
        // An empty report means every front code produced its expected dish.
        assertEquals("", failures.toString());
    }

    /** Tickets that act on dishes already shown: an AT desk swap, a ZR start-dish ticket. */
    @Test
    public void swapAndStartTicketsChangeTheDishesShown() {
        DishMgr mgr = new DishMgr(15, 5);
        KdsCenter.frontSn = "AT";
        mgr.loadPrinterType("at");
        // Plain JSON dishes, one per desk, added in order so that positions 0, 1 and 2 are A08,
        // 外卖3 and A09.
        for (String desk : new String[] {"A08", "外卖3", "A09"}) {
            mgr.handleJsonCommand("{\"fs\":0,\"desk\":\"" + desk + "\",\"name\":\"鱼\",\"qty\":1,\"unit\":\"份\"}");
        }
        Dish a08 = mgr.activeDishes2.get(0), takeout = mgr.activeDishes2.get(1), a09 = mgr.activeDishes2.get(2);
        // The AT swap slip naming [A08] and [外卖3] returns 4 and exchanges the desks on the
        // existing Dish objects held in a08 and takeout.
        assertEquals(4, mgr.handleJsonCommand("热菜\n2024-05-01 12:00:00 CNo:2\n即\n换台\n服务员:张三\n-\n[A08]与[外卖3]互换\n-"));
        assertEquals("外卖3|A08", a08.getDesk() + "|" + takeout.getDesk());
        // The takeout flag follows the desk: the dish now on 外卖3 reads 1, while the dish moved to
        // A08 and the untouched A09 dish read 0.
        assertEquals("1|0|0", a08.getIsTakout() + "|" + takeout.getIsTakout() + "|" + a09.getIsTakout());

        // After frontSn changes, loadPrinterType must run again on the same manager for the ZR
        // layout to be parsed.
        KdsCenter.frontSn = "ZR";
        mgr.loadPrinterType("at");
        // The 后厨单 slip adds the A10 dish at position 3; the 起菜单 slip with the same desk and dish
        // returns 4 and marks that dish 起 rather than adding another.
        mgr.handleJsonCommand("后厨单\n桌台：A10\n食品 数量\n" + SEP + "\n宫保鸡丁\n2份\n" + SEP);
        assertEquals(4, mgr.handleJsonCommand("起菜单\n桌台：A10\n食品 数量\n" + SEP + "\n宫保鸡丁\n2份\n" + SEP));
        assertEquals("起", mgr.activeDishes2.get(3).getFsStr());
    }
}
