/*
 * Reads the manifest, picks out the Application class and the activity whose intent filter opens
 * with the MAIN action, and exits with status 1 when either class cannot be loaded, before any
 * Robolectric run starts. It then runs the nested Launch test through JUnitCore, prints each
 * failure trace and exits 0 or 1 on the result. Launch seeds the default shared preferences from
 * KDS_PREFS and sets an ANDROID_ID. It builds the launcher activity from the package manager's
 * launch intent and advances the main looper, then walks the decor view for texts and draws it
 * into a PNG.
 */
package com.jaltavio.kds2.launch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the program under Robolectric the way Android does: the manifest's Application, then its
 * LAUNCHER activity. Lets the main looper run for some seconds, prints the texts of the visible
 * window and writes target/screenshots/launcher.png. Run: mvn -B test-compile exec:exec@launch
 */
public class LaunchMain {
    /**
     * Seconds of device time the paused main looper is advanced after setup, so delayed posts due
     * within that window run before the texts and the picture are taken.
     */
    static final int RUN_SECONDS = 12;

    public static void main(String[] args) throws Exception {
        String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), "UTF-8");
        // The second pattern only matches when the intent-filter's first child is the MAIN action,
        // with whitespace between them; find throws IllegalStateException out of main when either
        // pattern misses.
        for (String cls : new String[]{find(manifest, "<application[^>]*android:name=\"([^\"]+)\""),
                find(manifest, "<activity[^>]*android:name=\"([^\"]+)\"[^>]*>\\s*<intent-filter>\\s*<action android:name=\"android.intent.action.MAIN\"")}) {
            try {
                // initialize=false loads the class without running its static initializers, so the
                // check runs no app code outside Robolectric.
                Class.forName(cls, false, LaunchMain.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                System.out.println("The start stops at " + cls + ": it is not in the build yet (README, 'Out of the build').");
                System.exit(1);
            }
        }
        Result r = JUnitCore.runClasses(Launch.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.out.println("launcher run: " + (r.wasSuccessful() ? "OK" : "FAILED"));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /**
     * Returns group 1 of the first match only, so a manifest with several matching tags yields the
     * first in text order.
     */
    static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        if (!m.find()) throw new IllegalStateException("not in the manifest: " + regex);
        return m.group(1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w960dp-h540dp-land-mdpi")
    public static class Launch {
        @Test
        public void run() throws Exception {
            // the device clock is the real one (the instrumented classes read Robolectric's clock)
            android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
            Context ctx = RuntimeEnvironment.getApplication();
            // the device's saved settings, e.g. KDS_PREFS="next_ip=127.0.0.1 log_url=http://127.0.0.1:5000/"
            android.content.SharedPreferences.Editor saved =
                    androidx.preference.PreferenceManager.getDefaultSharedPreferences(ctx).edit();
            // An unset or blank variable splits to one empty token, which eq < 1 skips, as it does
            // tokens without '=' or starting with it. The split is at the first '=', so "a=b=c"
            // stores key a with "b=c"; only the exact words true and false become booleans,
            // numbers stay strings.
            for (String kv : System.getenv().getOrDefault("KDS_PREFS", "").trim().split("\\s+")) {
                int eq = kv.indexOf('=');
                if (eq < 1) continue;
                String k = kv.substring(0, eq), v = kv.substring(eq + 1);
                if (v.equals("true") || v.equals("false")) saved.putBoolean(k, Boolean.parseBoolean(v));
                else saved.putString(k, v);
            }
            // commit writes synchronously, so the values are in place before the activity below
            // reads them.
            saved.commit();
            // a device has an ANDROID_ID (Robolectric's has none): the licence calls send it
            android.provider.Settings.Secure.putString(ctx.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID, "5e1f0c2a9b3d7e41");
            Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls =
                    (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            // setup drives the activity through create, start, postCreate, resume and visible
            // before the looper is advanced.
            Activity a = Robolectric.buildActivity(cls, launch).setup().get();
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(RUN_SECONDS));
            System.out.println("started " + cls.getName() + " (app " + ctx.getClass().getName() + ")");
            View root = a.getWindow().getDecorView();
            printTexts(root);
            File f = new File("target/screenshots/launcher.png");
            f.getParentFile().mkdirs();
            // A width or height of 0 means the decor view was never laid out; the configured
            // screen size is used instead so createBitmap gets a positive size.
            int w = root.getWidth() > 0 ? root.getWidth() : 960, h = root.getHeight() > 0 ? root.getHeight() : 540;
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            try (FileOutputStream out = new FileOutputStream(f)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot " + f.getAbsolutePath());
        }

        /**
         * Depth-first, parent before children; an invisible or gone view hides its whole subtree,
         * and a text view without an id prints as "[]".
         */
        static void printTexts(View v) {
            if (v.getVisibility() != View.VISIBLE) return;
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                String id = v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId());
                System.out.println("  [" + id + "] " + ((TextView) v).getText());
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
