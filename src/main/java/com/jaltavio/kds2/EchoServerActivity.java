package com.jaltavio.kds2;

import android.view.View;

import app.support.SocketClient;

import bst.func;

import com.jaltavio.util.NetworkUtil;

import java.io.UnsupportedEncodingException;

public class EchoServerActivity extends LogServerActivity {
    public ServerTask serverTask;
    public EchoServerActivity() {
        super(R.layout.activity_echo_server);
    }

    /**
     * Static accessor that ServerRestarter uses to read the running task's port.
     */
    public static ServerTask getServerTask(EchoServerActivity activity) {
        return activity.serverTask;
    }

    @Override
    public void runServer() {
        // A null port is logged as "port error" and no task is started.
        Integer port = getPort();
        if(port != null) {
            // Protocol is always 1 here, so the task takes the nativeT branch.
            serverTask = new ServerTask(port, 1);
            serverTask.start();
        }
        else{
            postLog("port error");
        }
    }

    public final void restartServer(View view) {
        new EchoServerActivity$ServerRestarter(this).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This sends the same ":qu" stop command as ServerRestarter to the local server on its
        // port. It runs on its own thread so socket I/O stays off the main thread.
        final ServerTask task = serverTask;
        // No server was started, so there is nothing to stop.
        if (task == null) {
            return;
        }
        new Thread(){@Override public void run() {
            SocketClient.getInstance().connect("127.0.0.1", task.port, 10);
            SocketClient.getInstance().send(":qu\n");
        }}.start();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Clicking start on each onStart starts the server without user input.
        startButton.performClick();
        findViewById(R.id.bt_wifi).setOnClickListener(this::restartServer);
    }

    public class ServerTask extends WorkThread {
        public final int port;
        public final int protocol;

        public ServerTask(int port, int protocol) {
            this.port = port;
            this.protocol = protocol;
        }

        /**
         * Data bytes are decoded as GBK, trimmed and logged. The closing log line is posted after
         * the native call returns or throws.
         */
        @Override
        public void doWork() {
            EchoServerActivity.this.postLog("* 启动服务 *");
            EchoServerActivity.this.postLog("本机IP地址 : " + NetworkUtil.getLocalIp(EchoServerActivity.this));
            try {
                if (this.protocol == 1) {
                    func.nativeT(this.port, new func.OnNativeListener() {
                        @Override
                        public int onData(byte[] bytes) {
                            try{
                                String msg = new String(bytes, "GBK");
                                EchoServerActivity.this.postLog("Data : " + msg.trim());
                            }catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            return 0;
                        }

                        @Override
                        public int onNotify(String s) {
                            EchoServerActivity.this.postLog("Notify : " + s);
                            return 0;
                        }
                    });
                } else if (this.protocol == 2) {
                    func.nativeStartUdpServer(this.port);
                }
                else{
                    EchoServerActivity.this.postLog("protocol error.");
                }
            } catch (Exception e) {
                EchoServerActivity.this.postLog(e.getMessage());
            }
            EchoServerActivity.this.postLog("！服务已终止！");
        }
    }
}
