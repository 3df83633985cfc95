/*
 * Base callback class whose event methods do nothing, so subclasses override only the events they
 * need; send() forwards to the IoSession stored by setSession.
 */
package org.braletor.connector.handler;

import org.braletor.connector.bean.IoSession;

public class EventHandler {
    private IoSession session;

    public void onCreate(IoSession session) {
    }

    public void onOpened(IoSession session) {
    }

    public void onClosed(IoSession session) {
    }

    /**
     * Needs setSession first; otherwise session is null and this throws a NullPointerException.
     */
    public void send(byte[] message) {
        session.send(message);
    }


    public void onSend(IoSession session, byte[] message) {
    }

    public void onReceived(IoSession session, byte[] message) {
    }

    public void onException(IoSession session, Exception exception) {
    }

    public IoSession getSession() {
        return session;
    }

    public void setSession(IoSession session) {
        this.session = session;
    }

}
