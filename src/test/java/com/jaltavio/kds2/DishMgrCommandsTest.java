/*
 * Drives DishMgr through handleJsonCommand with hand-built JSON and checks both the returned code
 * and the lists it leaves behind: activeDishes2, the merged view from getActiveDishes and the
 * finished list. setUp builds a fresh manager for every test, so dish positions in activeDishes2
 * follow the order of that test's add commands. cmd builds each command, and active reads a dish
 * back by its position.
 */
package com.jaltavio.kds2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltavio.kds2.vo.Dish;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J10/J14: JSON commands from peers, POS and MQTT, by fs code. The return value is what the
 * listeners keep in counter: 2 a new dish, 4 a changed view, 8 taken without change, 0 refused.
 */
@RunWith(RobolectricTestRunner.class)
public class DishMgrCommandsTest {
    private DishMgr mgr;

    @Before
    public void setUp() {
        // The shared caches are loaded before each new DishMgr, and because the manager is new per
        // test, positions in activeDishes2 count from 0.
        KdsUtils.loadXjkCaches();
        mgr = new DishMgr(15, 5);
    }

    /**
     * org_qty is always the absolute qty, so a refund sent with qty -1 still carries org_qty 1.0.
     * The unit is fixed to 份. more is spliced in raw before the closing brace, so it must be empty
     * or start with a comma.
     */
    private int cmd(int fs, String desk, String name, float qty, String more) {
        return mgr.handleJsonCommand("{\"fs\":" + fs + ",\"desk\":\"" + desk + "\",\"name\":\"" + name
                + "\",\"qty\":" + qty + ",\"org_qty\":" + Math.abs(qty) + ",\"unit\":\"份\"" + more + "}");
    }

    private Dish active(int i) {
        // Reads activeDishes2 directly, so a dish that leaves for the finished list shifts every
        // later dish down one place.
        return mgr.activeDishes2.get(i);
    }

    @Test
    public void addStoresDishAndSameRecordOnlyUpdatesIt() {
        // A08's add and its two later updates share this receive_time; the A09 add has none.
        String t = ",\"receive_time\":" + System.currentTimeMillis();
        assertEquals(2, cmd(0, "A08", "鱼", 1, t));
        assertEquals(2, cmd(0, "A09", "鱼", 1, ""));
        assertEquals(2, mgr.activeDishes2.size());
        // both desks' 鱼 show as one union line of 2
        assertEquals(1, mgr.getActiveDishes().size());
        assertEquals(2f, mgr.getActiveDishes().get(0).getQty(), 0);

        // fs 3 with state RIGHT returns 4 and leaves the count at 2, because the existing A08
        // record takes the new state and fs.
        assertEquals(4, cmd(3, "A08", "鱼", 1, t + ",\"state\":\"RIGHT\""));
        assertEquals(2, mgr.activeDishes2.size());
        assertEquals(Dish.Status.RIGHT, active(0).getState());
        assertEquals(3, active(0).getFs());

        // A DONE state moves the record from activeDishes2 to the finished list, so only A09 stays
        // active.
        assertEquals(4, cmd(0, "A08", "鱼", 1, t + ",\"state\":\"DONE\""));
        assertEquals(1, mgr.activeDishes2.size());
        assertEquals("A08", mgr.getFinishedDishes().get(0).getDesk());
    }

    @Test
    public void refundReducesThenVoidsTheDish() {
        cmd(0, "A08", "鱼", 2, "");
        // With 2 ordered, each -1 command returns 4 and takes one off: 2 becomes 1, then 1 becomes
        // 0. At 0 the dish is still listed, but its fs string shows 退.
        assertEquals(4, cmd(59, "A08", "鱼", -1, ""));
        assertEquals(1f, active(0).getQty(), 0);
        assertEquals(4, cmd(59, "A08", "鱼", -1, ""));
        assertEquals(0f, active(0).getQty(), 0);
        assertEquals("退", active(0).getFsStr());
    }

    @Test
    public void dishStatusCodesSetItsState() {
        cmd(0, "A08", "鱼", 1, "");
        // Each row is {fs sent, expected return, expected fs after}, applied in order to the same
        // dish. The second fs 57 arrives while the dish has fs 4, so it returns 8 and leaves fs at
        // 4.
        int[][] steps = {{51, 4, 1}, {57, 4, 7}, {54, 4, 4}, {57, 8, 4}, {56, 4, 6}, {50, 4, 0}, {58, 4, 8}};
        for (int[] s : steps) {
            assertEquals("fs " + s[0], s[1], cmd(s[0], "A08", "鱼", 1, ""));
            assertEquals("fs " + s[0], s[2], active(0).getFs());
        }
    }

    @Test
    public void deskStatusCodesChangeEveryDishOfTheDeskOnly() {
        cmd(0, "A08", "鱼", 1, "");
        cmd(0, "A08", "虾", 1, "");
        cmd(0, "A09", "蟹", 1, "");
        // Each row is {fs sent, expected fs}. The command names only desk A08, with an empty name
        // and zero qty. Both A08 dishes at positions 0 and 1 must take the fs, while A09's dish at
        // position 2 keeps 0.
        int[][] steps = {{61, 1}, {67, 7}, {64, 4}, {65, 6}, {60, 0}, {74, 4}};
        for (int[] s : steps) {
            assertTrue("fs " + s[0], cmd(s[0], "A08", "", 0, "") > 0);
            assertEquals("fs " + s[0], s[1], active(0).getFs());
            assertEquals("fs " + s[0], s[1], active(1).getFs());
        }
        assertEquals(0, active(2).getFs());
    }

    @Test
    public void moveTransferAndMergeChangeDesks() {
        cmd(0, "A08", "鱼", 1, "");
        cmd(0, "A08", "虾", 1, "");
        cmd(0, "A09", "蟹", 1, "");
        // fs 70 with deskid A08 and name 鱼 moves only that dish to B01, leaving 虾 on A08, and
        // notes the source desk in bz.
        assertEquals(4, cmd(70, "B01", "鱼", 1, ",\"deskid\":\"A08\""));
        assertEquals("B01|A08|A09", active(0).getDesk() + "|" + active(1).getDesk() + "|" + active(2).getDesk());
        assertTrue(active(0).getBz().contains("A08-移单"));
        // fs 71 moves what is left on A08 to B02 and returns 2, the same code as an add.
        assertEquals(2, cmd(71, "B02", "", 0, ",\"deskid\":\"A08\""));
        assertEquals("B02", active(1).getDesk());
        // fs 72 brings A09's dish onto B02, returns 4 and notes 并台 with the old desk.
        assertEquals(4, cmd(72, "B02", "", 0, ",\"deskid\":\"A09\""));
        assertEquals("B02", active(2).getDesk());
        assertTrue(active(2).getBz().contains("A09-并台"));
    }

    @Test
    public void doneCodesFinishTheMatchingDishPartOrDesk() {
        // The two 鱼 lines on A08 differ only by sn, so fs 42 with sn 2 must finish that line alone
        // and return 8.
        cmd(0, "A08", "鱼", 1, ",\"sn\":1");
        cmd(0, "A08", "鱼", 1, ",\"sn\":2");
        cmd(0, "A08", "虾", 3, "");
        cmd(0, "A09", "蟹", 1, "");
        assertEquals(8, cmd(42, "A08", "鱼", 1, ",\"sn\":2"));
        assertEquals(1, active(0).getSn());
        assertEquals(2, mgr.getFinishedDishes().get(0).getSn());

        // fs 43 with qty 1 on the 3-unit 虾 splits it: 2 stay active, and a finished record of 1
        // carrying fs 43 is made.
        cmd(43, "A08", "虾", 1, "");
        assertEquals(2f, active(1).getQty(), 0);
        assertEquals(1f, mgr.getFinishedDishes().get(0).getQty(), 0);
        assertEquals(43, mgr.getFinishedDishes().get(0).getFs());

        // fs 62 with only a desk finishes every A08 dish and leaves A09's.
        assertEquals(4, cmd(62, "A08", "", 0, ""));
        assertEquals(1, mgr.activeDishes2.size());
        assertEquals("A09", active(0).getDesk());
    }

    @Test
    public void revertBringsBackADoneDishAndDeleteRemovesOne() {
        cmd(0, "A08", "鱼", 1, ",\"receive_time\":1000");
        // fs 42 without a receive_time still finishes the only active dish.
        cmd(42, "A08", "鱼", 1, "");
        assertEquals(0, mgr.activeDishes2.size());
        // fs 47 with the first receive_time brings the dish back as RIGHT and empties the finished
        // list; fs 49 then removes it without finishing it.
        assertEquals(8, cmd(47, "A08", "鱼", 1, ",\"receive_time\":1000"));
        assertEquals(Dish.Status.RIGHT, active(0).getState());
        assertEquals(0, mgr.getFinishedDishes().size());
        assertEquals(8, cmd(49, "A08", "鱼", 1, ""));
        assertEquals(0, mgr.activeDishes2.size());
    }

    @Test
    public void personAndRemarkCodesUpdateTheDesk() {
        cmd(0, "A08", "鱼", 1, "");
        cmd(0, "A08", "虾", 1, "");
        // fs 75 sets person on every dish of the desk.
        assertEquals(4, cmd(75, "A08", "", 0, ",\"person\":\"6\""));
        assertEquals("6|6", active(0).getPerson() + "|" + active(1).getPerson());
        // fs 77 names 虾, so only its bz changes and 鱼 keeps an empty remark.
        assertEquals(4, cmd(77, "A08", "虾", 1, ",\"bz\":\"少辣\""));
        assertEquals("|少辣", active(0).getBz() + "|" + active(1).getBz());
    }

    @Test
    public void noticesRepeatsAndBadTextAreTakenWithoutDishes() {
        cmd(0, "A08", "鱼", 1, "");
        // fs 30 adds no dish, yet it is taken and sets changed2.
        assertEquals(8, cmd(30, "A08", "", 0, ""));
        assertTrue(mgr.changed2);
        assertEquals(4, cmd(55, "A08", "起凉菜", 0, ""));
        // The same fs 54 with the same receive_time is sent twice: the first is taken with 4 and
        // the repeat is refused with 0.
        assertEquals(4, cmd(54, "A08", "鱼", 1, ",\"receive_time\":7"));
        assertEquals(0, cmd(54, "A08", "鱼", 1, ",\"receive_time\":7"));
        // Unparsable JSON returns 0 and writes to errorLog; after everything above, still only the
        // first dish is active.
        assertEquals(0, mgr.handleJsonCommand("{\"fs\":oops}"));
        assertTrue(mgr.errorLog.toString().contains("解析错误"));
        assertEquals(1, mgr.activeDishes2.size());
    }
}
