/*
 * Base activity for a network test screen with a port field, a start button and a scrolling log.
 * The layout passed to the constructor must contain the four view ids looked up in onCreate.
 * Pressing start calls the subclass's runServer. WorkThread disables the button and stamps the log
 * when started, runs doWork in the background, then re-enables the button. postLog lets background
 * code append lines by moving to the UI thread.
 */
package com.jaltavio.kds2;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class LogServerActivity extends Activity implements View.OnClickListener{
    public EditText portEdit;
    public Button startButton;
    public ScrollView scrollView;
    public TextView logView;

    public static final int TYPE_SERVER = 1;
    public static final int TYPE_CLIENT = 2;

    public final int layoutResId;
    public LogServerActivity(int layoutId){
        layoutResId = layoutId;
    }
    public abstract void runServer();

    /**
     * Falls back to 9100 when the text is not a valid integer, e.g. empty or "abc"; the broad
     * catch also covers a field not yet bound by onCreate.
     */
    public Integer getPort() {
        try {
            return Integer.valueOf(portEdit.getText().toString());
        } catch(Exception e) {
            return 9100;
        }
    }

    /**
     * Callable from any thread: the text is captured in a final local and appended on the UI
     * thread.
     */
    public void postLog(String logstring) {
        final String log = logstring;
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                appendLog(log);
            }
        });
    }

    /**
     * Touches views directly, so it must run on the UI thread; scrolling to the bottom keeps the
     * newest line visible.
     */
    public void appendLog(String logstring){

        logView.append(logstring);
        logView.append("\n");

        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    public abstract class WorkThread extends Thread {

        /**
         * Created when the thread object is constructed, so it posts to that thread's looper;
         * constructing on the main thread lets enableStartButton touch the button.
         */
        public final Handler handler = new Handler();

        public void enableStartButton() {
            startButton.setEnabled(true);
        }

        /**
         * Runs on the thread that calls start, so start must be called on the UI thread.
         */
        public void beginLog(){
            startButton.setEnabled(false);
            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat format = new SimpleDateFormat("  MM月dd日  HH时mm分");
            String content = format.format(date);

            logView.append(content);
            logView.append("\n");
        }

        @Override
        public void run(){
            doWork();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    enableStartButton();
                }
            });
        }

        @Override
        public synchronized void start() {
            beginLog();
            super.start();
        }

        public abstract void doWork();
    }

    @Override
    public void onClick(View v) {
        if(v == startButton){
            runServer();
        }

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutResId);

        portEdit = (EditText) findViewById(R.id.port_edit);
        startButton = (Button) findViewById(R.id.start_button);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        logView = (TextView) findViewById(R.id.log_view);

        startButton.setOnClickListener(this);
    }
}
