package org.braletor.connector;

import java.io.IOException;
import java.net.Socket;

import org.braletor.connector.handler.ClientHandler;
import org.braletor.connector.handler.EventHandler;

public class MiniClient {
    private boolean autoReconnect;
    private int reConnectTimes;
    private EventHandler handler;
    private volatile boolean closed;
    private volatile ClientHandler clientHandler;

    public void setAutoReconnect(boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
    }

    public void setReConnectTimes(int reConnectTimes) {
        this.reConnectTimes = reConnectTimes;
    }

    public void setHandler(EventHandler handler) {
        this.handler = handler;
    }

    /**
     * Connects and starts the handler's threads. A failed connect is tried again every second,
     * up to reConnectTimes more times, when auto reconnect is on and until close(); this blocks the caller meanwhile.
     */
    public void connect(String host, int port) {
        // tries counts failures. With reConnectTimes 3 there are up to 4 attempts, and none after
        // close().
        for (int tries = 0; !closed; tries++) {
            try {
                Socket socket = new Socket(host, port);
                clientHandler = new ClientHandler(socket, handler);
                // run() is called directly on the caller's thread, and connect returns when it
                // does.
                clientHandler.run();
                return;
            } catch (IOException e) {
                if (!autoReconnect || tries >= reConnectTimes) {
                    System.out.println("connect " + host + ":" + port + " failed: " + e);
                    return;
                }
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Interrupting the caller during the one-second wait ends reconnecting.
                return;
            }
        }
    }

    /** Stops reconnecting and closes the connection, if there is one. */
    public void close() {
        // Set first, so a waiting connect loop stops at its next check.
        closed = true;
        if (clientHandler != null) {
            clientHandler.close();
        }
    }
}
