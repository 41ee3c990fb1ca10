/*
 * At process start, publishes the application context and file paths into static holders, then
 * starts crash handling, Sentry, the sound pool and text-to-speech. It also keeps the most
 * recently resumed activity in a weak reference. The AppStartMetrics calls bracket onCreate, so
 * startup timing covers every step in between.
 */
package com.jaltavio.kds2;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import androidx.multidex.MultiDexApplication;

import bst.func;

import com.jaltavio.util.ActivityTracker;
import com.jaltavio.util.KdsCenter;
import com.jaltavio.util.TtsManager;

import app.support.CrashHandler;

import io.sentry.android.core.SentryAndroid;
import io.sentry.android.core.performance.AppStartMetrics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class KDS_2_App extends MultiDexApplication {
    /**
     * Null until the first activity resumes, and the referent can be cleared once that activity is
     * garbage collected.
     */
    public static WeakReference<Activity> currentActivity;
    public static KDS_2_App  instance;

    static public void setCurrentActivity(WeakReference activity) {
        KDS_2_App.currentActivity = activity;
    }

    static public KDS_2_App getInstance() {
        return instance;
    }

    /**
     * Builds a new list holding the same five fixed entries on every call.
     */
    public static ArrayList<TextHolder> createSampleItems(int dataCount) {
        ArrayList<TextHolder> mItems = new ArrayList<TextHolder>();
        mItems.add(new TextHolder("sfsdfsf"));
        mItems.add(new TextHolder("sfsdfsdsff"));
        mItems.add(new TextHolder("sfsdfsfsadf"));
        mItems.add(new TextHolder("sfsdfssdfgf"));
        mItems.add(new TextHolder("sfsdf集电视剧大奖2sf"));
        return mItems;
    }

    static public WeakReference<Activity> getCurrentActivity() {
        return currentActivity;
    }

    public void exitApp() {
        ActivityManager activityMgr = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        // Ends the process immediately with exit status zero.
        System.exit(0);
    }
    public void showErrorToast(){
        Toast.makeText(this, "KDS遇到问题，请重新启动程序。", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate() {
        AppStartMetrics.onApplicationCreate(this);
        super.onCreate();
        KDS_2_App.instance = this;
        // downloadDir is set before CrashHandler.init, which receives it as its directory.
        KdsCenter.downloadDir = getFilesDir().getPath();
        bst.func.appContext = this;
        KdsCenter.appContext = this;
        ActivityTracker.INSTANCE.attach(new WeakReference<>(this));
        // String concatenation turns the File into its path text. On API 26 and above, the app's
        // own documents folder replaces shared external storage, and a null result from
        // getExternalFilesDir becomes the text "null".
        KdsCenter.cloudHost = "" + Environment.getExternalStorageDirectory();
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O){
            KdsCenter.cloudHost = "" + getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        }
        CrashHandler.getInstance().init(getApplicationContext(), KdsCenter.downloadDir);
        SentryAndroid.init(this); // DSN and options from the manifest's io.sentry.* meta-data
        KdsCenter.initSoundPool();
        // Only the resume callback does any work, so currentActivity names whichever activity
        // resumed last, even after that activity pauses.
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                KDS_2_App.setCurrentActivity(new WeakReference(activity));
            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
        TtsManager.getInstance().init(this, "YOUR_APP_ID");
        AppStartMetrics.onApplicationPostCreate(this);
    }

}
