/*
 * Adapts the EventHandler callbacks to four optional listener objects set through its setters:
 * close, create and open events and received payloads each go to their own listener, and a missing
 * listener turns that event into a no-op. onSend and onException are not overridden, so they keep
 * the base class's empty behaviour.
 */
package org.braletor.connector.handler;

import com.csw.listener.OnCloseListener;
import com.csw.listener.OnCreateListener;
import com.csw.listener.OnOpenedListener;
import com.csw.listener.OnReceiveListener;

import org.braletor.connector.bean.IoSession;

public class MyClientHandler  extends EventHandler {
    /**
     * Any of these may stay null; each override checks its listener before calling it.
     */
    private OnCloseListener onCloseListener;
    private OnCreateListener onCreatedListener;
    private OnOpenedListener onOpenListener;
    private OnReceiveListener onReceiveListener;

    public OnCloseListener getOnCloseListener() {
        return onCloseListener;
    }

    public OnCreateListener getOnCreatedListener() {
        return onCreatedListener;
    }

    public OnOpenedListener getOnOpenListener() {
        return onOpenListener;
    }

    public OnReceiveListener getOnReceiveListener() {
        return onReceiveListener;
    }

    @Override
    public void onClosed(IoSession session) {
        if (onCloseListener != null) {
            this.onCloseListener.onClose(session);
        }
    }

    @Override
    public void onCreate(IoSession session) {
        if (onCreatedListener != null) {
            this.onCreatedListener.onCreated(session);
        }
    }

    @Override
    public void onOpened(IoSession session) {
        if (onOpenListener != null) {
            this.onOpenListener.onOpened(session);
        }
        // Printed on every open, whether or not an open listener is set.
        System.out.println("connected");
    }

    @Override
    public void onReceived(IoSession session, byte[] message) {
        // Listener exceptions are printed and stopped here, so they do not reach the read task's
        // catch block, which would report them through onException and skip that frame's bytes in
        // the buffer.
        try {
            if (onReceiveListener != null) {
                this.onReceiveListener.onReceive(session,message);
            }
        } catch (Exception e) {
           e.printStackTrace();
        }

    }


    public void setOnCloseListener(OnCloseListener onCloseListener) {
        this.onCloseListener = onCloseListener;
    }

    public void setOnCreatedListener(OnCreateListener onCreatedListener) {
        this.onCreatedListener = onCreatedListener;
    }

    public void setOnOpenListener(OnOpenedListener onOpenListener) {
        this.onOpenListener = onOpenListener;
    }

    public void setOnReceiveListener(OnReceiveListener onReceiveListener) {
        this.onReceiveListener = onReceiveListener;
    }
}
