/*
 * Runs one socket connection. The constructor wraps the socket's streams in an IoSession and fires
 * the handler's open and create callbacks. run() then starts two single-thread scheduled pools
 * that tick every millisecond. The write task sends at most one queued payload per tick from
 * QUEN_RED behind a length header. The read task appends incoming bytes to the shared buffer temp
 * and cuts complete frames from its front for onReceived, keeping temp, packLength and tag across
 * ticks. Either task may call close(), which uses both pools that run() creates, so run() must
 * have been called before close().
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

public class ClientHandler implements Runnable {
    /**
     * isClosed() on this socket is the flag close() checks so that its teardown runs only once.
     */
    Socket socket;
    private InputStream in;
    private OutputStream out;
    private EventHandler handler;
    /**
     * Built with this handler in the third IoSession slot and null in the fourth, the reverse of
     * MiniHandler.
     */
    private IoSession mSession;
    int start = 0;
    /**
     * Bytes received but not yet delivered, beginning at the next frame's header; null means
     * nothing is buffered, and that is what sends the read task into a blocking single-byte read.
     */
    byte[] temp = null;
    /**
     * Payload length from the most recent header, kept as a field so the exception path can skip
     * packLength + 4 bytes of the frame that failed.
     */
    int packLength = 0;
    /**
     * The last 4-byte payload decoded as a string, used only for the heartbeat test.
     */
    String tag = "";
    private ScheduledExecutorService readThreadPool = null;
    private ScheduledExecutorService writeThreadPool = null;
    /**
     * Outgoing payloads; entries must be byte[] arrays, because the write task casts each one it
     * polls.
     */
    public BlockingQueue QUEN_RED = new LinkedBlockingQueue();
    /**
     * @param socket       外部Socket
     * @param eventHandler 事件集合处理
     */
    public ClientHandler(Socket socket, EventHandler eventHandler) {
        // Any exception in this block is ignored, so the callbacks below run only if both streams
        // were obtained; they run on the caller's thread before run() starts.
        this.socket = socket;
        try {
            this.in = socket.getInputStream();
            this.out = socket.getOutputStream();
            this.handler = eventHandler;
            this.mSession = new IoSession(out, handler, this, null);
            if (this.handler != null) {
                // The handler gets the session before any callback, so its send() already works
                // inside onOpened; onOpened then fires before onCreate.
                this.handler.setSession(this.mSession);
                this.handler.onOpened(this.mSession);
                this.handler.onCreate(this.mSession);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Concatenates into a new array, e.g. {1,2} and {3} give {1,2,3}; if either argument is null
     * the other array itself is returned, not a copy, and two nulls give null.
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
     * The write task reads this field on every tick, so a queue set here is drained from the next
     * tick on.
     */
    public void setQUEN_RED(BlockingQueue QUEN_RED) {
        this.QUEN_RED = QUEN_RED;
    }

    @Override
    public void run() {
        try {
            // A single thread means writes never overlap; with a 1 ms period at most one queued
            // payload goes out per millisecond.
            writeThreadPool = Executors.newScheduledThreadPool(1);
            writeThreadPool.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    if(!QUEN_RED.isEmpty()){
                        try {
                            byte[] vs=(byte[]) QUEN_RED.poll();
                            // Puts a header that PackAgeUtils builds from the payload length in
                            // front of the payload, so the peer can split frames the way the read
                            // task below does.
                            byte[] send = PackAgeUtils.byteMerger(PackAgeUtils.intToByteArray(6, vs.length), vs);
                            out.write(send);
                        } catch (IOException e) {
                            // A failed write is reported and the connection is torn down; close()
                            // returns early once the socket is closed, so a close from the read
                            // task as well does no double teardown.
                            if (handler != null) {
                                handler.onException(mSession, e);
                            }
                            close();
                        }
                    }

                }
            },1, 1, TimeUnit.MILLISECONDS);

            readThreadPool = Executors.newScheduledThreadPool(1);
            // The read pool is stored on the session, and close() reaches it through
            // mSession.getService() to shut it down.
            mSession.setService(readThreadPool);
            // Reassembles frames of a 4-byte length header plus payload; a 4-byte "keep" payload is a heartbeat and is not delivered.
            readThreadPool.scheduleAtFixedRate(new Runnable() {
                // These fields belong to this one runnable and persist between its ticks.
                int available;
                // Scratch space for the 4 header bytes; it shadows the outer buffer, so this.temp
                // is the header and ClientHandler.this.temp is the stream buffer.
                byte[] temp = new byte[4];
                byte[] data;
                byte[] data1;
                byte[] data2;

                public void run() {
                    try {
                        // available() counts only bytes readable without blocking, so the branches
                        // below read only when data is known to be waiting.
                        this.available = in.available();
                        byte[] tem = ClientHandler.this.temp;
                        // With nothing waiting and nothing buffered, a blocking read of one byte
                        // replaces spinning, and that byte starts a new buffer; the rest arrives
                        // on later ticks.
                        if (this.available <= 0 && tem == null) {
                            int first = in.read();//没有数据时阻塞等待，-1表示对方已关闭
                            if (first < 0) {
                                throw new EOFException();
                            }
                            ClientHandler.this.temp = new byte[]{(byte) first};
                            return;
                        }
                        // No new bytes, but the buffer may still hold whole frames from an earlier
                        // read; one frame is delivered per tick until the buffer holds less than a
                        // whole frame.
                        if (this.available <= 0) {
                            // More than 4 bytes are required, so a header with nothing after it
                            // waits for more input.
                            if (tem != null && tem.length > 4) {
                                System.arraycopy(ClientHandler.this.temp, 0, this.temp, 0, 4);
                                packLength = ByteUtils.byteArrayToInt(this.temp);
                                // Exact fit: header value 3 with a 7-byte buffer delivers 3 bytes
                                // and resets the buffer to null.
                                if (ClientHandler.this.temp.length == packLength + 4) {
                                    if (ClientHandler.this.handler != null) {
                                        this.data = new byte[packLength];
                                        System.arraycopy(ClientHandler.this.temp, 4, this.data, 0, packLength);
                                        // Only a 4-byte payload can be the heartbeat; it is
                                        // decoded with the platform default charset.
                                        if (this.data.length != 4) {
                                            handler.onReceived(mSession, this.data);
                                        } else {
                                            tag = new String(this.data);
                                            if (!"keep".equals(tag)) {
                                                handler.onReceived(mSession, this.data);
                                            }
                                        }
                                    }
                                    ClientHandler.this.temp  = null;
                                } else if (ClientHandler.this.temp.length > packLength + 4) {
                                    if (ClientHandler.this.handler != null) {
                                        this.data2 = new byte[packLength];
                                        System.arraycopy(ClientHandler.this.temp, 4, this.data2, 0, packLength);
                                        if (this.data2.length != 4) {
                                            handler.onReceived(mSession, this.data2);
                                        } else {
                                            tag = new String(this.data2);
                                            if (!"keep".equals(tag)) {
                                                handler.onReceived(mSession, this.data2);
                                            }
                                        }
                                    }
                                    byte[] temp2 = new byte[(ClientHandler.this.temp.length - packLength) - 4];
                                    System.arraycopy(ClientHandler.this.temp, packLength + 4, temp2, 0, (ClientHandler.this.temp.length - packLength) - 4);
                                    ClientHandler.this.temp = temp2;
                                }
                            }
                            return;
                        }
                        // Reads the bytes reported available, appends them to the buffer, then
                        // tries to cut one frame from its front.
                        this.data1 = new byte[this.available];
                        in.read(this.data1, 0, this.available);
                        ClientHandler.this.temp = ClientHandler.addBytes(ClientHandler.this.temp, this.data1);
                        if (ClientHandler.this.temp.length > 4) {
                            System.arraycopy(ClientHandler.this.temp, 0, this.temp, 0, 4);
                            packLength = PackAgeUtils.byteArrayToInt(6, this.temp);
                            if (ClientHandler.this.temp.length == packLength + 4) {
                                if (ClientHandler.this.handler != null) {
                                    this.data2 = new byte[packLength];
                                    System.arraycopy(ClientHandler.this.temp, 4, this.data2, 0, packLength);
                                    if (this.data2.length != 4) {
                                        handler.onReceived(mSession, this.data2);
                                    } else {
                                        tag = new String(this.data2);
                                        if (!"keep".equals(tag)) {
                                            handler.onReceived(mSession, this.data2);
                                        }
                                    }
                                }
                                ClientHandler.this.temp = null;
                            } else if (ClientHandler.this.temp.length > packLength + 4) {
                                if (ClientHandler.this.handler != null) {
                                    this.data2 = new byte[packLength];
                                    System.arraycopy(ClientHandler.this.temp, 4, this.data2, 0, packLength);
                                    if(data2.length!= 4){
                                        handler.onReceived(mSession, this.data2);
                                    }else {
                                        tag = new String(this.data2);
                                        if (!"keep".equals(tag)) {
                                            handler.onReceived(mSession, this.data2);
                                        }
                                    }
                                }
                                // The bytes after this frame become the new buffer; further
                                // complete frames in it are delivered by the idle branch on later
                                // ticks.
                                byte[] temp2 = new byte[(ClientHandler.this.temp.length - packLength) - 4];
                                System.arraycopy(ClientHandler.this.temp, packLength + 4, temp2, 0, (ClientHandler.this.temp.length - packLength) - 4);
                                ClientHandler.this.temp = temp2;
                            }
                        }
                        // Releases the per-tick arrays so they are not held until the next tick.
                        this.data = null;
                        this.data1 = null;
                        this.data2 = null;
                    } catch (Exception e) {
                        // Read failures, the EOFException raised above and exceptions thrown from
                        // onReceived all arrive here.
                        if (handler != null) {
                            handler.onException(mSession, e);
                        }
                        if (e instanceof IOException || packLength < 0) {//读失败、对方关闭或长度错误，无法再分帧
                            close();
                            return;
                        }
                        // Any other failure drops the current frame by skipping its packLength + 4
                        // bytes, e.g. a 12-byte buffer with packLength 3 keeps its last 5 bytes.
                        byte[] temp2 = new byte[(ClientHandler.this.temp.length - packLength) - 4];
                        System.arraycopy(ClientHandler.this.temp, packLength + 4, temp2, 0, (ClientHandler.this.temp.length - packLength) - 4);
                        ClientHandler.this.temp = temp2;

                    }
                }
            }, 1, 1, TimeUnit.MILLISECONDS);

        } catch (Exception e) {
            // Only failures while creating or scheduling the tasks reach here; exceptions inside
            // the tasks are handled within them.
            e.printStackTrace();
        }
    }

    /**
     * 关闭连接：关闭socket，停止读写线程，移除会话，只通知一次onClosed
     */
    public synchronized void close() {
        // synchronized plus this test let both pool threads call close() while teardown runs once;
        // closing the socket first also wakes a read task blocked in in.read() with an exception.
        if (socket.isClosed()) {
            return;
        }
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (handler != null) {
            handler.onClosed(mSession);
        }
        // shutdown() stops new ticks from starting but does not interrupt a tick already running.
        mSession.getService().shutdown();
        MiniConnector.SESSIONS.remove(mSession);
        writeThreadPool.shutdown();
    }
}
