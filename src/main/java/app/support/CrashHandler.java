package app.support;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends every uncaught exception, with its time and thread, to dir/KDS_2.log in GBK (MainActivity
 * reads that file at its next start, sends it to Sentry and deletes it), then hands the exception
 * on to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static final String LOG_FILE = "KDS_2.log";
    private static CrashHandler instance = null;

    private Thread.UncaughtExceptionHandler previousHandler;
    private String dir;

    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context context, String dir) {
        this.dir = dir;
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter text = new StringWriter();
        PrintWriter writer = new PrintWriter(text);
        writer.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date())
                + " [" + thread.getName() + "]");
        ex.printStackTrace(writer);
        writer.flush();
        try (OutputStream out = new FileOutputStream(new File(dir, LOG_FILE), true)) {
            out.write(text.toString().getBytes("GBK"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
