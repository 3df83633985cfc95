package org.braletor.connector.bean;

import java.io.OutputStream;
import java.util.concurrent.ScheduledExecutorService;

import org.braletor.connector.handler.ClientHandler;
import org.braletor.connector.handler.EventHandler;
import org.braletor.connector.handler.MiniHandler;

/**
 * One connection. The owning handler's writer thread frames and writes what send() queues,
 * so the stream and the event handler are not kept here.
 */
public class IoSession {
    private ClientHandler clientHandler;
    private MiniHandler miniHandler;
    private ScheduledExecutorService service;

    /**
     * out and handler are accepted but not kept.
     */
    public IoSession(OutputStream out, EventHandler handler, ClientHandler clientHandler, MiniHandler miniHandler) {
        this.clientHandler = clientHandler;
        this.miniHandler = miniHandler;
    }

    @SuppressWarnings("unchecked")
    public void send(byte[] message) {
        // Goes to whichever handler created the session. Only queues the message; that handler's
        // writer thread does the writing.
        if (clientHandler != null) {
            clientHandler.QUEN_RED.add(message);
        } else {
            miniHandler.QUEN_RED.add(message);
        }
    }

    public ScheduledExecutorService getService() {
        return service;
    }

    public void setService(ScheduledExecutorService service) {
        // Only stored for callers; this class never uses it.
        this.service = service;
    }
}
