package com.jaltavio.kds2;

/**
 * Starts a new ServerTask on the typed port on the UI thread after ServerRestarter has stopped the
 * old one (a Thread starts only once).
 */
public class EchoServerActivity$ServerRestarter$ServerStarter implements Runnable {
    public final EchoServerActivity$ServerRestarter serverRestarter;

    public EchoServerActivity$ServerRestarter$ServerStarter(final EchoServerActivity$ServerRestarter restarter) {
        this.serverRestarter = restarter;
    }

    @Override
    public void run() {
        serverRestarter.serverActivity.runServer();
    }
}
