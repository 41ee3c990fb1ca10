/*
 * A smoke test that starts every activity listed in the manifest and shows each dialog, failing if
 * any layout cannot inflate. Ticker scheduling is stubbed and the REST base address is set from
 * preferences first. The finally block undoes the static state that MainActivity and the REST
 * screens set.
 */
package com.jaltavio.kds2;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.jaltavio.kds2.vo.Dish;
import com.jaltavio.kds2.vo.KFilter;
import com.jaltavio.util.KdsRestClient;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** Every screen of the manifest and every dialog opens with its layout (no missing view). */
@RunWith(RobolectricTestRunner.class)
public class ScreensSmokeTest {
    @Test
    public void everyScreenAndDialogInflates() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        RxJavaPlugins.setComputationSchedulerHandler(s -> new TestScheduler()); // tickers stay still
        Context app = RuntimeEnvironment.getApplication();
        // the back office that the REST screens need (MainActivity, first in the manifest, sets it from next_ip)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("next_ip", "127.0.0.1")
                .putBoolean("test_disable_9100", true).putBoolean("test_disable_mqtt", true).commit();
        try {
            // Each screen is started with an explicit Intent and no extras, so screens must cope
            // with missing extras.
            for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                // asSubclass throws if a manifest entry is not an Activity.
                Class<? extends Activity> cls = Class.forName(info.name).asSubclass(Activity.class);
                Activity a;
                try {
                    a = Robolectric.buildActivity(cls, new Intent(app, cls)).setup().get();
                } catch (RuntimeException e) {
                    // Wraps a start failure in an AssertionError named after the screen, so the
                    // report says which screen failed.
                    throw new AssertionError(info.name, e);
                }
                // An empty content frame means the screen set no layout.
                assertTrue(info.name, ((ViewGroup) a.findViewById(android.R.id.content)).getChildCount() > 0);
                if (a instanceof ScreenMainActivity) a.finish(); // its 9101 listener would outlive the test
            }
            // A started KdsHistoryActivity hosts the dialogs through its fragment manager.
            FragmentActivity host = Robolectric.buildActivity(KdsHistoryActivity.class).setup().get();
            ChefSelectDialog chef = new ChefSelectDialog();
            // Each dialog gets the smallest data it needs before show: empty strings, empty lists,
            // new objects and null callbacks.
            chef.setData("", DishMgr.staffList);
            FilterDialog filter = new FilterDialog();
            filter.configure(new KFilter(), null);
            FlavorSelectDialog flavor = new FlavorSelectDialog();
            flavor.setData("", "", null);
            DelaysDialog delays = new DelaysDialog();
            delays.setData(new ArrayList<>(), null);
            KClientSelectDialog clients = new KClientSelectDialog();
            clients.setData("", new ArrayList<>());
            DishRFDialog dish = new DishRFDialog();
            dish.setup(new Dish(), 0, null);
            DeskControlDialog desk = new DeskControlDialog();
            desk.setData(new Dish(), 0, null);
            for (DialogFragment d : new DialogFragment[]{chef, filter, flavor, delays, clients, dish, desk}) {
                d.show(host.getSupportFragmentManager(), null);
                // Runs the show transaction now, so onCreateView has run before getView is
                // checked.
                host.getSupportFragmentManager().executePendingTransactions();
                assertNotNull(d.getClass().getName(), d.getView());
                // Dismissing each dialog before the next keeps the fragment manager to one dialog
                // at a time.
                d.dismiss();
            }
            // InputDialog is a plain Dialog, so its inflation is checked through its OK button.
            new InputDialog(host, "", "", null).show();
            assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.B_ok));
        } finally {
            RxJavaPlugins.reset();
            // Clears the base address taken from next_ip, so later tests start without it.
            KdsRestClient.baseUrl = "";
            ForwardTask.getInstance().stopForwarding(); // MainActivity turned it on: it would send later tests' dishes to their peers
        }
    }
}
