/*
 * Stand-in for Toasty (es.dmoral.toasty), which no registry serves: error, info, success and warning
 * make an Android Toast with the given text and duration (the caller shows it). No icon or colour is
 * drawn; the Config chain sets the text size (in sp, applied to the text) and whether a new toast
 * waits for the previous one (allowQueue true) or replaces it.
 */
package es.dmoral.toasty;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.widget.Toast;

public class Toasty {
    /** Text size in sp; 0 keeps the system's size. */
    private static int textSize = 0;
    private static boolean allowQueue = true;
    private static Toast lastToast;

    public static Toast error(Context context, CharSequence message) {
        return make(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast error(Context context, CharSequence message, int duration) {
        return make(context, message, duration);
    }

    public static Toast error(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration);
    }

    public static Toast info(Context context, CharSequence message) {
        return make(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast info(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration);
    }

    public static Toast success(Context context, CharSequence message) {
        return make(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast success(Context context, CharSequence message, int duration) {
        return make(context, message, duration);
    }

    public static Toast success(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration);
    }

    public static Toast warning(Context context, CharSequence message) {
        return make(context, message, Toast.LENGTH_SHORT);
    }

    public static Toast warning(Context context, CharSequence message, int duration) {
        return make(context, message, duration);
    }

    public static Toast warning(Context context, CharSequence message, int duration, boolean withIcon) {
        return make(context, message, duration);
    }

    private static Toast make(Context context, CharSequence message, int duration) {
        CharSequence text = message;
        if (textSize > 0 && message != null) {
            SpannableString sized = new SpannableString(message);
            sized.setSpan(new AbsoluteSizeSpan(textSize, true), 0, sized.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            text = sized;
        }
        Toast toast = Toast.makeText(context, text, duration);
        if (!allowQueue) {
            if (lastToast != null) lastToast.cancel();
            lastToast = toast;
        }
        return toast;
    }

    /** Settings for the toasts made after apply(). */
    public static class Config {
        private int textSize = Toasty.textSize;
        private boolean allowQueue = Toasty.allowQueue;

        private Config() {
        }

        public static Config getInstance() {
            return new Config();
        }

        public Config setTextSize(int sizeInSp) {
            this.textSize = sizeInSp;
            return this;
        }

        public Config allowQueue(boolean allowQueue) {
            this.allowQueue = allowQueue;
            return this;
        }

        public void apply() {
            Toasty.textSize = textSize;
            Toasty.allowQueue = allowQueue;
        }
    }
}
