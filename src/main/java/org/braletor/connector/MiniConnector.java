package org.braletor.connector;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.braletor.connector.bean.IoSession;
import org.braletor.connector.handler.EventHandler;
import org.braletor.connector.handler.MiniHandler;

/** Server side: accepts connections on loopback and runs a MiniHandler for each. */
public class MiniConnector {
    public static final List<IoSession> SESSIONS = new CopyOnWriteArrayList<IoSession>();
    private EventHandler handler;
    private ServerSocket serverSocket;

    public MiniConnector(EventHandler handler) {
        this.handler = handler;
    }

    /** port 0 = a free port; returns the bound port */
    public int bind(int port) throws IOException {
        // Backlog of 50; binding only the loopback address keeps the port unreachable from other
        // hosts.
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        final ServerSocket server = serverSocket;
        Thread accept = new Thread("MiniConnector accept " + server.getLocalPort()) {
            @Override
            public void run() {
                while (!server.isClosed()) {
                    try {
                        Socket socket = server.accept();
                        // run() executes on the accept thread, so the next accept waits until it
                        // returns.
                        new MiniHandler(socket, handler).run();
                    } catch (IOException e) {
                        // closed
                    }
                }
            }
        };
        // Daemon so this thread does not keep the JVM alive.
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    public void close() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
