package bst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import androidx.preference.PreferenceManager;

import com.jaltavio.kds2.KdsJDPreStockActivity;
import com.jaltavio.kds2.vo.Cate;
import com.jaltavio.kds2.vo.Dish;

import app.support.ResultCallback;
import stubs.host.BackOffice;
import stubs.host.BstPosHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The BST POS client (J32, J33) against BstPosHost on 7990, from the pre-stock screen. */
@RunWith(RobolectricTestRunner.class)
public class BSTClientTest {
    static class Reply implements ResultCallback {
        volatile Object ok, err;
        public void onSuccess(Object o) { ok = o; }
        public void error(Object o) { err = o; }
    }

    /**
     * Up to 400 rounds of idling the main looper and sleeping 25 ms, about 10 s, then the test
     * fails if done is still false; idling is what lets callbacks posted to the main thread run
     * under Robolectric.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void refundReasonsRefundAndPreStockFromThePos() throws Exception {
        BackOffice office = BackOffice.load(Paths.get("stubs/host/data"));
        BstPosHost pos = BstPosHost.start(office, "127.0.0.1", 7990);
        BSTClient.serverHost = "127.0.0.1";
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("next_ip", "127.0.0.1:1").commit(); // the screen's own REST poll finds nobody
        try {
            KdsJDPreStockActivity screen = Robolectric.buildActivity(KdsJDPreStockActivity.class).setup().get();
            BSTClient client = new BSTClient(screen);
            Reply reasons = new Reply();
            // tuidyy names the refund-reason table; the reply is a list of Cate rows, cast
            // unchecked below.
            client.queryTable("tuidyy", reasons);
            await(() -> reasons.ok != null);
            List<Cate> list = (List<Cate>) reasons.ok;
            assertEquals(4, list.size());
            assertEquals("等待时间太长", list.get(1).getName());
            assertEquals("01", list.get(2).getParentCode());

            Dish rice = new Dish();
            rice.setId(2);
            rice.setQty(4f);
            Reply refund = new Reply();
            // Refunding dish 2 with qty 4 posts the given reason to the office's refund record and
            // leaves one cook order at A01.
            client.deleteDish(rice, "客人不要了", refund);
            await(() -> refund.ok != null);
            assertEquals("客人不要了", office.posted("refund").get(0).getAsJsonObject().get("reason").getAsString());
            assertEquals(1, office.cook("", "A01").size()); // 宫保鸡丁 is left

            // the POS refuses: its reason is shown with retry / cancel; cancel reports the error
            Reply refused = new Reply();
            // The same refund again finds no dish 2 left, so instead of replying at once the
            // client shows the POS's message in a dialog.
            client.deleteDish(rice, "客人不要了", refused);
            // The progress dialog shows while the request runs; the wait ends once the latest
            // dialog is the alert that replaces it.
            await(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("没有此菜品 2", shadowOf(dialog).getMessage().toString());
            // The negative button is cancel, which ends the request by setting refused.err.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            await(() -> refused.err != null);

            // loadPreStockList fills screen.stockList asynchronously, hence the wait until it is
            // non-empty.
            screen.loadPreStockList();
            await(() -> !screen.stockList.isEmpty());
            assertEquals("凉菜间", screen.stockList.get(0).getDeptName());
            assertEquals(80, screen.stockList.get(0).getPpleDinner());
            assertEquals("馒头", screen.stockList.get(1).getDetails().get(1).getFoodName());
            assertTrue(screen.stockList.get(1).getDetails().get(0).isReady());
        } finally {
            // Stopping the host in finally frees port 7990 even after a failed assertion.
            pos.stop();
        }
    }
}
