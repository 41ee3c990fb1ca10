package com.jaltavio.kds2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.jaltavio.rest.XjkData;
import com.jaltavio.util.KdsCenter;
import com.jaltavio.util.KdsRestClient;
import com.jaltavio.util.PostgresDatabase;
import com.jaltavio.util.RestClient;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;
import stubs.host.Hosts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** J28-J31: the desk, stock TV, shelf-life and sell-out screens, started by Intent as the gate or the power menu starts them. */
@RunWith(RobolectricTestRunner.class)
public class SideScreensTest {
    final TestScheduler clock = new TestScheduler();
    final List<Throwable> errors = new CopyOnWriteArrayList<>();

    Hosts hosts;

    /** The back office on 127.0.0.1 as next_ip names it, and the lists MainActivity fetches from it at start. */
    @Before
    public void start() throws Exception {
        hosts = Hosts.start();
        RestClient.baseUrl = "http://127.0.0.1:5000/";
        KdsCenter.account = "888";
        BackOfficeDataTest.Reply lists = new BackOfficeDataTest.Reply();
        KdsUtils.fetchXjkData("", lists);
        lists.await();
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock); // the screens' tickers
        RxJavaPlugins.setErrorHandler(errors::add);
    }

    @After
    public void stop() throws Exception {
        RxJavaPlugins.reset();
        RestClient.baseUrl = KdsRestClient.baseUrl = KdsCenter.account = PostgresDatabase.host = "";
        DishMgr.getInstance().reset(); // the orders and lists of this test go, as a new account's
        hosts.stop();
        assertEquals("[]", errors.toString());
    }

    /** Lets the tickers run for the given seconds, one at a time, and the main thread catch up. */
    void run(int seconds) throws InterruptedException {
        Thread.sleep(200); // the tickers subscribe on an io thread
        for (int i = 0; i < seconds; i++) {
            Thread.sleep(30);
            clock.advanceTimeBy(1, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
        }
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Presses the keys of a number dialog. */
    static void key(Dialog d, int... ids) {
        for (int id : ids) d.findViewById(id).performClick();
    }

    /** The text a user sees under v. */
    static String seen(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText().length() == 0 ? "" : ((TextView) v).getText() + " ";
        StringBuilder b = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) b.append(seen(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    static void prefs(String... kv) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i < kv.length; i += 2) e.putString(kv[i], kv[i + 1]);
        e.commit();
    }

    /** J28: the desk board of dept K1 polls the kdsapi (food, then cook every 7 s); a group's number pad serves and prints. */
    @Test
    public void desksPollTheKdsApiAndServeByNumber() throws Exception {
        prefs("next_ip", "127.0.0.1", "device_name", "K1");
        KdsDesksActivity screen = Robolectric.buildActivity(KdsDesksActivity.class, new Intent()).setup().get();
        run(8);
        assertEquals("宫保鸡丁 1 鱼香肉丝 2 ", seen(screen.historyList)); // 麻婆豆腐 is cooking, not waiting

        screen.historyList.findViewHolderForAdapterPosition(1).itemView.performClick();
        screen.findViewById(R.id.B2).performClick();
        await(() -> seen(screen.historyList).equals("宫保鸡丁 1 "));
        assertTrue(shadowOf(screen).getNextStartedService().getStringExtra("text").contains("A02\n鱼香肉丝  x2份"));
    }

    /** J29: the stock TV board: dishes by food with their stock, served by number, stock editor, held dishes, toggles and spinners. */
    @Test
    public void stockTvServesFoodsByNumberAndEditsStock() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putInt("tv_left_view_type", 5).commit(); // the TV board's TV view, under the same key
        KdsCenter.writeInternalFile("DelayList.json", "[{\"desk\":\"A03\",\"name\":\"米饭\",\"qty\":2,\"unit\":\"碗\"}]");
        DishMgr mgr = DishMgr.getInstance();
        mgr.restoreState();
        for (String order : new String[]{"\"A01\",\"qty\":1", "\"A02\",\"qty\":2"}) {
            mgr.handleJsonCommand("{\"fs\":0,\"name\":\"鱼香肉丝\",\"unit\":\"份\",\"desk\":" + order + "}");
        }
        mgr.counter = 0; // taken by the screen before
        KdsStockTvActivity screen = Robolectric.buildActivity(KdsStockTvActivity.class, new Intent()).setup().get();
        run(7);
        assertEquals("宫保鸡丁 鱼香肉丝 3 份 麻婆豆腐 拍黄瓜 米饭 ", seen(screen.foodRecycler));
        assertEquals("暂缓1 ", seen(screen.findViewById(R.id.title_items_delay)));

        int sent = mgr.getOutboundQueue().size();
        screen.foodRecycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        screen.findViewById(R.id.B2).performClick(); // A01's one whole, one of A02's two
        ShadowLooper.idleMainLooper();
        assertEquals("[A02]  鱼香肉丝 x 1份 剩余:1份", ShadowToast.getTextOfLatestToast());
        assertEquals("宫保鸡丁 鱼香肉丝 1 份 -2 麻婆豆腐 拍黄瓜 米饭 ", seen(screen.foodRecycler));
        await(() -> mgr.getOutboundQueue().size() == sent + 2); // to the peers

        screen.foodRecycler.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        screen.findViewById(R.id.food_set_stock_button).performClick();
        key(ShadowDialog.getLatestDialog(), R.id.B2, R.id.B0, R.id.B_ok);
        assertEquals("20", screen.foods.get(1).getStockStr());

        screen.findViewById(R.id.title_items_delay).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(seen(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("米饭"));
        screen.speakImage.performClick();
        screen.viewTypeSpinner.selectItemByIndex(1);
        screen.itemSizeSpinner.selectItemByIndex(2);
        assertEquals("false 3 2", prefs.getBoolean("speak", true) + " " + prefs.getInt("tv_left_view_type", 0) + " " + prefs.getInt("tv_left_item_size", 0));
        assertEquals(View.VISIBLE, screen.billRecycler.getVisibility());
    }

    /** J30: shelf-life labels by category and search, from the downloaded template, for the chosen person; the 7-day history's tabs. */
    @Test
    public void shelfLifeLabelsPrintAndListTheirHistory() throws Exception {
        String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));
        float hours = (System.currentTimeMillis() - new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(yesterday + " 12:30").getTime()) / 3600000f;
        KdsCenter.writeInternalFile("ShelfLifeHistory.json", "[{\"name\":\"拍黄瓜\",\"qty\":1,\"seq\":1,\"shelf_life\":" + (hours + 6)
                + ",\"print_time\":\"" + yesterday + " 12:30:00\"}]"); // printed yesterday at 12:30, good for 6 more hours
        KdsShelfLifeActivity screen = Robolectric.buildActivity(KdsShelfLifeActivity.class, new Intent()).setup().get();
        await(new File(KdsCenter.downloadDir, "shelflife.txt")::exists);
        RecyclerView cates = screen.findViewById(R.id.recycler_view_cates);
        RecyclerView history = screen.findViewById(R.id.recycler_view_history);
        assertEquals("全部 卤味 凉菜 酱料 ", seen(cates));
        assertTrue(seen(history).contains("拍黄瓜"));
        screen.searchEdit.setText("黄");
        ShadowLooper.idleMainLooper();
        assertEquals("拍黄瓜 份 4小时 ", seen(screen.foodsRecycler));
        cates.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("卤牛肉 份 48小时 ", seen(screen.foodsRecycler));

        screen.findViewById(R.id.select_user_labeltv).performClick();
        ShadowLooper.idleMainLooper();
        ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view_dishs)).findViewHolderForAdapterPosition(1).itemView.performClick();
        screen.foodsRecycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        key(ShadowDialog.getLatestDialog(), R.id.B2, R.id.B_ok);
        ShadowLooper.idleMainLooper();
        assertEquals("王师傅 ", seen(screen.findViewById(R.id.select_user_labeltv)));
        String labels = shadowOf(screen).getNextStartedService().getStringExtra("text");
        assertTrue(labels, labels.contains("卤牛肉 1份\n存储：冷藏 0-4℃") && labels.contains("王师傅 第1份") && labels.contains("王师傅 第2份"));
        XjkData.ShelfLife[] saved = new Gson().fromJson(KdsCenter.readInternalFile("ShelfLifeHistory.json"), XjkData.ShelfLife[].class);
        assertEquals("卤牛肉 1 2", saved[1].getName() + " " + saved[1].getSeq() + " " + saved[2].getSeq());
        assertEquals(3, history.getAdapter().getItemCount());
        screen.findViewById(R.id.text_expired).performClick();
        assertEquals(0, history.getAdapter().getItemCount());
    }

    /** J31: sold-out and remaining quantities from the POS database (printer type tc) or else the back office; edits kept in SellOut.json. */
    @Test
    public void selloutListsThePosDatabaseAndKeepsEdits() throws Exception {
        prefs("fronttype", "tc", "next_ip", "127.0.0.1");
        DishMgr.getInstance().loadPrinterType("tc"); // as MainActivity sets both from the prefs
        PostgresDatabase.host = "127.0.0.1";
        KdsSelloutActivity screen = Robolectric.buildActivity(KdsSelloutActivity.class, new Intent()).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler_view_history);
        await(() -> list.getAdapter().getItemCount() > 0);
        ShadowLooper.idleMainLooper();
        assertEquals("12-16 10:00 宫保鸡丁 沽清 当餐 12-16 10:05 鱼香肉丝 沽清 当天 12-16 10:11 酸辣汤 沽清 ", seen(list));
        screen.findViewById(R.id.text_left_qty_list).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("12-16 10:10 扬州炒饭 剩余 3 ", seen(list));

        screen.foodsList.findViewHolderForAdapterPosition(2).itemView.performClick();
        key(ShadowDialog.getLatestDialog(), R.id.B5, R.id.B_ok);
        ShadowLooper.idleMainLooper();
        assertTrue(seen(list).endsWith(" 麻婆豆腐 剩余 5份 "));
        assertTrue(KdsCenter.readInternalFile("SellOut.json").contains("\"foodName\":\"麻婆豆腐\",\"unit3\":\"份\",\"soldQty\":5.0"));

        DishMgr.getInstance().loadPrinterType("at");
        screen.findViewById(R.id.refresh_labeltv).performClick();
        await(() -> seen(list).contains("米饭 剩余 20碗 限量"));
    }
}
