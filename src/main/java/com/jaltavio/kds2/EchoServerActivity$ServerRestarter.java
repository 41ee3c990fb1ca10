package com.jaltavio.kds2;

import app.support.SocketClient;

public class EchoServerActivity$ServerRestarter extends Thread {
    public final EchoServerActivity serverActivity;

    public EchoServerActivity$ServerRestarter(final EchoServerActivity activity) {
        super();
        this.serverActivity = activity;
    }

    @Override
    public void run() {
        //关闭服务端口暂停服务
        SocketClient.getInstance().connect("127.0.0.1", EchoServerActivity.getServerTask(serverActivity).port, 10);
        // The pause gives the old server time to release the port before a new ServerTask is
        // started from the UI thread.
        SocketClient.getInstance().send(":qu\n");
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        serverActivity.runOnUiThread(new EchoServerActivity$ServerRestarter$ServerStarter(this));
    }
}
