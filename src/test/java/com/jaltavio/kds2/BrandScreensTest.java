package com.jaltavio.kds2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltavio.util.KdsCenter;

import stubs.host.BackOffice;
import stubs.host.RestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** The brand screens: TAIRYO (J32, J33), CONTROL (J34) and SCREEN (J35), started as bt_client starts them. */
@RunWith(RobolectricTestRunner.class)
public class BrandScreensTest {
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue(done.getAsBoolean());
    }

    /** One message to a TCP port, GBK, and its whole reply. */
    static String send(int port, String text) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.getOutputStream().write(text.getBytes(Charset.forName("GBK")));
            s.shutdownOutput();
            return new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @After
    public void leaveStateAsAtStart() {
        KdsCenter.brand = "";
        KdsCenter.account = "";
        KdsCenter.modelCode = "";
        KdsCenter.deviceId = "";
    }

    @Test
    public void screenShowsWhatTheTcpListenerGets() throws Exception {
        KdsCenter.brand = "SCREEN";
        KdsCenter.modelCode = "2600"; // a 2600 display shows single dishes
        KdsCenter.deviceId = "dev1";
        RestHost images = RestHost.start(BackOffice.load(Paths.get("stubs/host/data")), "127.0.0.1", 5000);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        images.put("img/1.png", png.toByteArray());
        try {
            ScreenMainActivity screen = Robolectric.buildActivity(ScreenMainActivity.class).setup().get();
            TextView network = screen.findViewById(R.id.bt_network);
            await(() -> network.getText().toString().startsWith("地址:")); // the 9101 listener is up
            assertTrue(send(9101, ":info").contains("\"deviceid\":\"dev1\"")); // SetDeviceInfo

            send(9101, "[{\"name\":\"三文鱼\",\"prc\":\"38\",\"unit\":\"份\",\"sn\":1,\"desk\":\"http://127.0.0.1:5000/img/1.png\"},"
                    + "{\"name\":\"乌冬面\",\"prc\":\"22\",\"unit\":\"碗\",\"desk\":\"\"}]");
            RecyclerView grid = screen.findViewById(R.id.recycler_view_show);
            await(() -> grid.getChildCount() == 2);
            assertEquals("38/份", ((TextView) grid.getChildAt(0).findViewById(R.id.jd_item_dishPriceTv)).getText().toString());
            ImageView image = grid.getChildAt(0).findViewById(R.id.imageView_food);
            await(() -> image.getDrawable() != null); // fetched by Glide from the REST stand-in
            assertEquals(ImageView.ScaleType.CENTER_CROP, image.getScaleType());

            send(9101, "{\"fs\":0,\"name\":\"寿司拼盘\",\"prc\":\"88\",\"unit\":\"份\",\"desk\":\"\"}[CUT]\n");
            TextView name = screen.findViewById(R.id.tv_screen_name);
            await(() -> name.getText().toString().equals("寿司拼盘"));
            assertEquals("元/份", ((TextView) screen.findViewById(R.id.tv_screen_unit)).getText().toString());

            send(9101, "{\"fs\":7,\"cate\":\"wifi\",\"name\":\"KitchenNet\",\"bz\":\"12345678\"}[CUT]"
                    + "{\"fs\":7,\"cate\":\"register\",\"name\":\"S1\",\"prc\":\"888\",\"bz\":\"key1\"}[CUT]");
            WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
            assertEquals("\"KitchenNet\"", wifi.getConfiguredNetworks().get(0).SSID);
            await(() -> ShadowToast.getLatestToast() != null);
            assertEquals("请连接网络，设置账号授权", ShadowToast.getTextOfLatestToast()); // the licence refuses
            assertEquals("key1", PreferenceManager.getDefaultSharedPreferences(screen).getString("key", ""));
            assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_comm).getVisibility());

            network.performLongClick(); // closes the screen and its listener
            assertTrue(screen.isFinishing());
            await(() -> {
                try {
                    send(9101, ":info");
                    return false;
                } catch (IOException refused) {
                    return true;
                }
            });
        } finally {
            images.stop();
        }
    }
}
