package app.support;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Shows a progress dialog while onWork runs on a background thread, then closes it and calls
 * onDone on the UI thread.
 */
public class ProgressTask {

    public interface ProgressCallback {
        void onWork();

        void onDone();
    }

    private final Activity activity;

    public ProgressTask(Activity activity) {
        this.activity = activity;
    }

    public void show(String title, String message, final ProgressCallback callback) {
        final ProgressDialog dialog = ProgressDialog.show(activity, title, message);
        new Thread() {
            @Override
            public void run() {
                callback.onWork();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        callback.onDone();
                    }
                });
            }
        }.start();
    }
}
