package com.jaltavio.kds2;

/**
 * Restarts the activity's current ServerTask on the UI thread after ServerRestarter has stopped
 * it.
 */
public class EchoServerActivity$ServerRestarter$ServerStarter implements Runnable {
    public final EchoServerActivity$ServerRestarter serverRestarter;

    public EchoServerActivity$ServerRestarter$ServerStarter(final EchoServerActivity$ServerRestarter restarter) {
        this.serverRestarter = restarter;
    }

    @Override
    public void run() {
        EchoServerActivity.getServerTask(serverRestarter.serverActivity).start();
    }
}
