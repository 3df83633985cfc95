/*
 * Serves one socket connection with the same framing as ClientHandler: a 1 ms write task sends
 * queued payloads behind a length header, and a 1 ms read task buffers incoming bytes in temp and
 * hands each complete frame to the handler's onReceived. Unlike ClientHandler, the constructor
 * registers the session in MiniConnector.SESSIONS at once and calls only onCreate, not onOpened or
 * setSession. close() reports onClosed, shuts down both pools created by run() and removes the
 * session from SESSIONS, so run() must have been called before close().
 */
package org.braletor.connector.handler;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.braletor.connector.MiniConnector;
import org.braletor.connector.bean.IoSession;
import org.braletor.connector.utils.ByteUtils;
import org.braletor.connector.utils.PackAgeUtils;

public class MiniHandler implements Runnable {
    /**
     * close() checks isClosed() on this socket so that its teardown happens only once.
     */
    private Socket socket;
    private EventHandler handler;
    private InputStream in;
    private OutputStream out;
    /**
     * Built with this handler in the fourth IoSession slot and null in the third, the reverse of
     * ClientHandler.
     */
    private IoSession session;
    private ScheduledExecutorService writeThreadPool = null;
    /**
     * Outgoing payloads; each entry must be a byte[], since the write task casts what it polls.
     */
    public BlockingQueue QUEN_RED = new LinkedBlockingQueue();
    private ScheduledExecutorService readThreadPool = null;
    int start = 0;
    /**
     * Bytes received but not yet delivered, starting at the next frame's header; null means empty
     * and makes the read task block on a single byte.
     */
    byte[] temp = null;
    String tag = "";
    /**
     * Length read from the latest header, shared with the exception path so it can skip the failed
     * frame's packLength + 4 bytes.
     */
    int packLength = 0;

    public MiniHandler(Socket socket, EventHandler eventHandler) {
        this.socket = socket;
        this.handler = eventHandler;
        try {
            this.in = socket.getInputStream();
            this.out = socket.getOutputStream();
            // Nothing here calls setSession on the handler, so the handler's send() works only if
            // its session is set elsewhere.
            this.session = new IoSession(out, handler, null, this);
            if (this.handler != null) {
                this.handler.onCreate(this.session);
            }
            // Registration comes after onCreate and only when both streams were obtained; a
            // failure skips it and just prints the stack trace.
            MiniConnector.SESSIONS.add(session);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins two arrays into a new one, e.g. {7} and {8,9} give {7,8,9}; when one side is null the
     * other array is returned as is, and two nulls give null.
     */
    public static byte[] addBytes(byte[] data1, byte[] data2) {
        if (data1 != null) {
            if (data2 == null) {
                return data1;
            } else {
                byte[] data3 = new byte[data1.length + data2.length];
                System.arraycopy(data1, 0, data3, 0, data1.length);
                System.arraycopy(data2, 0, data3, data1.length, data2.length);
                return data3;
            }
        } else {
            return data2;
        }
    }

    public BlockingQueue getQUEN_RED() {
        return QUEN_RED;
    }

    /**
     * The write task reads the field on each tick, so a replacement queue is polled from the next
     * tick on.
     */
    public void setQUEN_RED(BlockingQueue QUEN_RED) {
        this.QUEN_RED = QUEN_RED;
    }

    @Override
    public void run() {
        try {
            // One thread keeps writes in order and unoverlapped; at a 1 ms period at most one
            // payload is sent per millisecond.
            writeThreadPool = Executors.newScheduledThreadPool(1);
            writeThreadPool.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    if(!QUEN_RED.isEmpty()){
                        try {
                            byte[] vs=(byte[]) QUEN_RED.poll();
                            // Puts a header that PackAgeUtils builds from the payload length in
                            // front of the payload, matching the header the read task expects.
                            byte[] send = PackAgeUtils.byteMerger(PackAgeUtils.intToByteArray(6, vs.length), vs);
                            out.write(send);
                        } catch (IOException e) {
                            // The failure is reported before the connection is torn down; a repeat
                            // close() from the read thread returns at once because the socket is
                            // already closed.
                            if (handler != null) {
                                handler.onException(session, e);
                            }
                            close();
                        }
                    }

                }
            },1, 1, TimeUnit.MILLISECONDS);

            readThreadPool = Executors.newScheduledThreadPool(1);
            // close() finds the read pool through session.getService(), so it must be stored here.
            session.setService(readThreadPool);
            // Reassembles frames of a 4-byte length header plus payload; a 4-byte "keep" payload is a heartbeat and is not delivered.
            readThreadPool.scheduleAtFixedRate(new Runnable() {
                // State of this runnable that survives from one tick to the next.
                int available;
                // Header scratch that shadows the outer buffer: this.temp holds 4 header bytes,
                // MiniHandler.this.temp holds the stream buffer.
                byte[] temp = new byte[4];
                byte[] data;
                byte[] data1;
                byte[] data2;

                public void run() {
                    try {
                        // available() is the count readable without blocking; reading only that
                        // many keeps the non-blocking paths from stalling.
                        this.available = in.available();
                        byte[] tem = MiniHandler.this.temp;

                        // Empty buffer and no waiting data: block for one byte rather than spin,
                        // and start the buffer with it.
                        if (this.available <= 0 && tem == null) {
                            int first = in.read();//没有数据时阻塞等待，-1表示对方已关闭
                            if (first < 0) {
                                throw new EOFException();
                            }
                            MiniHandler.this.temp = new byte[]{(byte) first};
                            return;
                        }
                        // No new input, yet the buffer may hold whole frames left over from an
                        // earlier read; each tick here delivers at most one of them.
                        if (this.available <= 0) {
                            // Needs more than the 4 header bytes; a bare header waits for more
                            // data.
                            if (tem != null && tem.length > 4) {
                                System.arraycopy(MiniHandler.this.temp, 0, this.temp, 0, 4);
                                packLength = ByteUtils.byteArrayToInt(this.temp);
                                // Exact fit: header value 5 with a 9-byte buffer delivers 5 bytes
                                // and empties the buffer to null.
                                if (MiniHandler.this.temp.length == packLength + 4) {
                                    if (MiniHandler.this.handler != null) {
                                        this.data = new byte[packLength];
                                        System.arraycopy(MiniHandler.this.temp, 4, this.data, 0, packLength);
                                        if (this.data.length != 4) {
                                            handler.onReceived(session, this.data);
                                        } else {
                                            // The 4-byte payload is decoded with the platform
                                            // default charset before the heartbeat comparison.
                                            tag = new String(this.data);
                                            if (!"keep".equals(tag)) {
                                                handler.onReceived(session, this.data);
                                            }
                                        }

                                    }
                                    MiniHandler.this.temp  = null;
                                } else if (MiniHandler.this.temp.length > packLength + 4) {
                                    if (MiniHandler.this.handler != null) {
                                        this.data2 = new byte[packLength];
                                        System.arraycopy(MiniHandler.this.temp, 4, this.data2, 0, packLength);
                                        if (this.data2.length != 4) {
                                            handler.onReceived(session, this.data2);
                                        } else {
                                            tag = new String(this.data2);
                                            if (!"keep".equals(tag)) {
                                                handler.onReceived(session, this.data2);
                                            }
                                        }

                                    }
                                    byte[] temp2 = new byte[(MiniHandler.this.temp.length - packLength) - 4];
                                    System.arraycopy(MiniHandler.this.temp, packLength + 4, temp2, 0, (MiniHandler.this.temp.length - packLength) - 4);
                                    MiniHandler.this.temp = temp2;
                                }
                            }
                            return;
                        }
                        // Takes the available bytes, appends them to the buffer, then cuts at most
                        // one frame from its front.
                        this.data1 = new byte[this.available];
                        in.read(this.data1, 0, this.available);
                        MiniHandler.this.temp = MiniHandler.addBytes(MiniHandler.this.temp, this.data1);
                        if (MiniHandler.this.temp.length > 4) {
                            System.arraycopy(MiniHandler.this.temp, 0, this.temp, 0, 4);
                            packLength = ByteUtils.byteArrayToInt(this.temp);
                            if (MiniHandler.this.temp.length == packLength + 4) {
                                if (MiniHandler.this.handler != null) {
                                    this.data2 = new byte[packLength];
                                    System.arraycopy(MiniHandler.this.temp, 4, this.data2, 0, packLength);
                                    if(data2.length!= 4){
                                        handler.onReceived(session, this.data2);
                                    }else {
                                        tag = new String(this.data2);
                                        if (!"keep".equals(tag)) {
                                            handler.onReceived(session, this.data2);
                                        }
                                    }

                                }
                                MiniHandler.this.temp = null;
                            } else if (MiniHandler.this.temp.length > packLength + 4) {
                                if (MiniHandler.this.handler != null) {
                                    this.data2 = new byte[packLength];

                                    System.arraycopy(MiniHandler.this.temp, 4, this.data2, 0, packLength);
                                    if(data2.length!= 4){
                                        handler.onReceived(session, this.data2);
                                    }else {
                                        tag = new String(this.data2);
                                        if (!"keep".equals(tag)) {
                                            handler.onReceived(session, this.data2);
                                        }

                                    }

                                }
                                // The bytes after the delivered frame become the new buffer; later
                                // ticks with no new input deliver any further whole frames in it.
                                byte[] temp2 = new byte[(MiniHandler.this.temp.length - packLength) - 4];
                                System.arraycopy(MiniHandler.this.temp, packLength + 4, temp2, 0, (MiniHandler.this.temp.length - packLength) - 4);
                                MiniHandler.this.temp = temp2;
                            }
                        }
                        // Drops the per-tick arrays so they are not kept alive until the next
                        // tick.
                        this.data = null;
                        this.data1 = null;
                        this.data2 = null;
                    } catch (Exception e) {
                        // Reached by read failures, the EOFException raised above and exceptions
                        // thrown from onReceived.
                        if (handler != null) {
                            handler.onException(session, e);
                        }
                        if (e instanceof IOException || packLength < 0) {//读失败、对方关闭或长度错误，无法再分帧
                            close();
                            return;
                        }
                        // Other failures discard the current frame: a 15-byte buffer with
                        // packLength 6 keeps its last 5 bytes.
                        byte[] temp2 = new byte[(MiniHandler.this.temp.length - packLength) - 4];
                        System.arraycopy(MiniHandler.this.temp, packLength + 4, temp2, 0, (MiniHandler.this.temp.length - packLength) - 4);
                        MiniHandler.this.temp = temp2;

                    }
                }
            }, 1,1, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // Only errors while setting up the two pools land here; each task handles its own
            // exceptions.
            e.printStackTrace();

        }
    }

    /**
     * 关闭连接：关闭socket，停止读写线程，移除会话，只通知一次onClosed
     */
    public synchronized void close() {
        // Both pool threads may call close(); synchronized plus this check give a single teardown,
        // and closing the socket first ends a blocked in.read() with an exception.
        if (socket.isClosed()) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (handler != null) {
            handler.onClosed(session);
        }
        // shutdown() prevents further ticks but lets one already running finish.
        session.getService().shutdown();
        MiniConnector.SESSIONS.remove(session);
        writeThreadPool.shutdown();
    }
}
