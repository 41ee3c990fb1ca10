/*
 * Checks what DishMgr keeps beyond its active list: the lists that saveState writes and
 * restoreState reads back into a second manager, and the forward queues filled as commands arrive.
 * setUp sets the sandbox clock and the static recovery windows before each manager is built. cmd
 * sends plain JSON dishes with no org_qty or extra fields.
 */
package com.jaltavio.kds2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.KFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** J8 save and restore of the engine's lists, and J12 the queues ForwardTask drains. */
@RunWith(RobolectricTestRunner.class)
public class DishMgrStateTest {
    private DishMgr mgr;

    @Before
    public void setUp() {
        KdsUtils.loadXjkCaches();
        // DishMgr is instrumented (its native library), so its clock is the sandbox's: set it to now
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // the recovery windows MainActivity sets from its preferences' defaults
        DishMgr.maxDuration = 300;
        DishMgr.callingMaxDuration = 420;
        DishMgr.notifyMaxDuration = 60;
        mgr = new DishMgr(15, 5);
    }

    private int cmd(int fs, String desk, String name, float qty) {
        return mgr.handleJsonCommand("{\"fs\":" + fs + ",\"desk\":\"" + desk + "\",\"name\":\"" + name
                + "\",\"qty\":" + qty + ",\"unit\":\"份\"}");
    }

    private static String list(Collection<Dish> dishes) {
        List<String> out = new ArrayList<>();
        // getDishString gives desk|name xqty unit, for example A08|鱼 x1份, so a whole list compares
        // as one comma-joined string.
        for (Dish d : dishes) out.add(d.getDishString());
        return String.join(",", out);
    }

    @Test
    public void savedListsComeBackInANewManager() {
        cmd(0, "A08", "鱼", 1);
        cmd(0, "A08", "虾", 2);
        cmd(0, "A09", "蟹", 1);
        // fs 42 finishes 蟹, so A09's dish is expected in the restored finished list.
        cmd(42, "A09", "蟹", 1);
        mgr.rebuildFoodSummary();
        KFilter filter = new KFilter();
        filter.setDesk("");
        filter.setFood("鱼");
        filter.setValue("20");
        // A filter with an empty desk, food 鱼 and value 20; after restore it is expected to give
        // 20 for desk A08 and the dish 酸菜鱼.
        mgr.addOrUpdateFilter(filter);
        mgr.getHoldDishes().add(new Dish("", "汤", 1f, "碗", 0f));
        // This last event comes before the save. After restore, the refund list is expected to
        // hold both A08 dishes, and applyCallingInfo gives a new A08 dish the fs string 起.
        cmd(67, "A08", "", 0);
        mgr.saveState();

        // A second manager built with the same arguments reads back what saveState wrote.
        DishMgr back = new DishMgr(15, 5);
        back.restoreState();
        assertEquals("A08|鱼 x1份,A08|虾 x2份", list(back.getRefundDishes()));
        assertEquals("A09|蟹 x1份", list(back.getFinishedDishes()));
        assertEquals("|鱼 x0份,|虾 x0份", list(back.getPendingDishes()));
        assertEquals("|汤 x1碗", list(back.getHoldDishes()));
        assertEquals(20, back.findFilterValue("A08", "酸菜鱼"));
        Dish later = new Dish();
        later.setDesk("A08");
        back.applyCallingInfo(later);
        assertEquals("起", later.getFsStr());
    }

    @Test
    public void eachForwardQueueFillsFromItsEvents() {
        cmd(0, "A09", "蟹", 1);
        assertTrue(mgr.getOutboundQueue().isEmpty());   // a peer's dish is not sent on again
        // A raw AT slip, sent without loadPrinterType being called, is queued both outbound and
        // for urge, but not for print.
        mgr.handleJsonCommand("热菜\n2024-05-01 12:00:00 CNo:1\n即\nT1[A08]\n服务员:张三\n鱼\n数量:1份\n人数:4");
        assertEquals("A08|鱼 x1份", list(mgr.getOutboundQueue()));
        assertEquals("A08|鱼 x1份", list(mgr.getUrgeQueue()));
        assertTrue(mgr.getPrintQueue2().isEmpty());
        // Both queues are emptied, so the polls below see only the later events.
        mgr.getOutboundQueue().clear();
        mgr.getUrgeQueue().clear();

        // fs 54 puts the dish on printQueue2. fs 42 puts it on the urge queue and leaves the print
        // and wait queues empty.
        cmd(54, "A08", "鱼", 1);
        assertEquals(54, mgr.getPrintQueue2().poll().getFs());
        cmd(42, "A08", "鱼", 1);
        assertEquals(42, mgr.getUrgeQueue().poll().getFs());
        assertTrue(mgr.getPrintQueue2().isEmpty());
        assertTrue(mgr.getWaitQueue().isEmpty());

        // In pre mode, a -1 command with fs 59 lands on the wait, outbound and print queues alike.
        mgr.parseKdsMode("pre");
        cmd(59, "A08", "鱼", -1);
        assertEquals(59, mgr.getWaitQueue().poll().getFs());
        assertEquals(59, mgr.getOutboundQueue().poll().getFs());
        assertEquals(59, mgr.getPrintQueue2().poll().getFs());
    }
}
