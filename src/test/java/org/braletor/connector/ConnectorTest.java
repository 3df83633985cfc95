/*
 * Exercises the connector end to end over loopback sockets: a MiniConnector server with an
 * EchoHandler, MiniClient clients driven through MyClientHandler listeners, and raw sockets that
 * write hand-built frames. Servers bind port 0 and use the port that bind returns, so no test
 * needs a fixed free port. Results travel from I/O threads back to the test thread through
 * blocking queues or latches with timeouts, so a missing message fails an assertion instead of
 * hanging. Each connector is closed in a finally block, and session counts are read from the
 * static MiniConnector.SESSIONS, which all connectors share.
 */
package org.braletor.connector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.braletor.connector.bean.IoSession;
import org.braletor.connector.handler.EventHandler;
import org.braletor.connector.handler.MyClientHandler;
import org.braletor.connector.utils.PackAgeUtils;
import org.junit.Test;

import com.csw.listener.OnCloseListener;
import com.csw.listener.OnOpenedListener;
import com.csw.listener.OnReceiveListener;

public class ConnectorTest {

    /** server side: records what arrives and answers "pong" to "ping" */
    static class EchoHandler extends EventHandler {
        /**
         * Filled on connector threads and read by the test with timed polls, so it has to be a
         * thread-safe blocking queue; every message is kept, including "ping".
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<String>();

        @Override
        public void onReceived(IoSession session, byte[] message) {
            received.add(new String(message));
            // Only an exact "ping" gets a reply, sent back on the same session that delivered it;
            // any other message is just recorded.
            if ("ping".equals(new String(message))) {
                session.send("pong".getBytes());
            }
        }
    }

    static byte[] frame(String payload) {
        byte[] body = payload.getBytes();
        // Prefixes the body with the header that intToByteArray(6, length) produces, the same
        // header the broken-frame test writes by hand with a negative length.
        return PackAgeUtils.byteMerger(PackAgeUtils.intToByteArray(6, body.length), body);
    }

    static List<String> drain(BlockingQueue<String> queue, long millis) throws InterruptedException {
        List<String> got = new ArrayList<String>();
        long end = System.currentTimeMillis() + millis;
        String s;
        // The poll timeout is the time left, so the loop ends at the first wait that reaches the
        // deadline with nothing queued; with 1500 ms and messages at 10 ms and 20 ms, both are
        // taken and the third poll waits out the rest. Items already queued are still taken after
        // the deadline, because poll returns a waiting element even for a non-positive timeout.
        while ((s = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            got.add(s);
        }
        return got;
    }

    @Test
    public void clientAndServerExchangeFramedMessages() throws Exception {
        EchoHandler server = new EchoHandler();
        MiniConnector connector = new MiniConnector(server);
        int port = connector.bind(0);
        try {
            final BlockingQueue<String> clientGot = new LinkedBlockingQueue<String>();
            MyClientHandler handler = new MyClientHandler();
            handler.setOnReceiveListener(new OnReceiveListener() {
                @Override
                public void onReceive(IoSession ios, byte[] bs) {
                    clientGot.add(new String(bs));
                }
            });
            MiniClient client = new MiniClient();
            client.setHandler(handler);
            client.connect("127.0.0.1", port);

            handler.send("ping".getBytes());
            // Polling consumes the "ping", so server.received is empty again before the raw-socket
            // part starts.
            assertEquals("ping", server.received.poll(3, TimeUnit.SECONDS));
            assertEquals("pong", clientGot.poll(3, TimeUnit.SECONDS));

            // two frames and a heartbeat in one write: both frames arrive, "keep" does not
            Socket raw = new Socket("127.0.0.1", port);
            OutputStream out = raw.getOutputStream();
            out.write(PackAgeUtils.byteMerger(PackAgeUtils.byteMerger(frame("one"), frame("keep")), frame("three")));
            out.flush();
            // drain waits the full 1.5 s because the absence of "keep" can only be shown by
            // waiting; the list comparison also checks that "one" arrives before "three".
            assertEquals(Arrays.asList("one", "three"), drain(server.received, 1500));
            raw.close();
        } finally {
            connector.close();
        }
    }

    @Test
    public void autoReconnectConnectsOnceTheServerAppears() throws Exception {
        // Opening and then closing a ServerSocket on port 0 gives a port that is free right now,
        // so nothing listens there when the client starts.
        ServerSocket probe = new ServerSocket(0);
        final int port = probe.getLocalPort();
        probe.close();
        final MiniConnector connector = new MiniConnector(new EventHandler());
        new Thread() {
            @Override
            public void run() {
                try {
                    // Delaying the bind makes the client's first attempts fail, so it can only
                    // succeed by reconnecting; a bind failure is only printed and then shows up as
                    // the latch assertion failing.
                    Thread.sleep(1500);
                    connector.bind(port);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

        final CountDownLatch opened = new CountDownLatch(1);
        MyClientHandler handler = new MyClientHandler();
        handler.setOnOpenListener(new OnOpenedListener() {
            @Override
            public void onOpened(IoSession ios) {
                opened.countDown();
            }
        });
        MiniClient client = new MiniClient();
        client.setAutoReconnect(true);
        client.setReConnectTimes(5);
        client.setHandler(handler);
        long start = System.currentTimeMillis();
        client.connect("127.0.0.1", port);   // blocks while it retries
        try {
            assertEquals(0, opened.getCount());
            // An elapsed time of at least one second shows the connection came from a retry, not
            // the first attempt.
            assertTrue(System.currentTimeMillis() - start >= 1000);
        } finally {
            connector.close();
        }
    }

    static void awaitSessions(int size) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        // Polls every 20 ms for up to 3 s because sessions open and close on connector threads; on
        // timeout, the final assertion reports the real count.
        while (MiniConnector.SESSIONS.size() != size && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(size, MiniConnector.SESSIONS.size());
    }

    // a peer that goes away, or a frame with a negative length, ends the session on either side
    @Test
    public void closedPeerOrBrokenFrameClosesTheSession() throws Exception {
        MiniConnector connector = new MiniConnector(new EchoHandler());
        int port = connector.bind(0);
        // SESSIONS is static and may hold sessions from other connectors, so the test compares
        // against this starting size rather than zero.
        int before = MiniConnector.SESSIONS.size();
        try {
            Socket gone = new Socket("127.0.0.1", port);
            awaitSessions(before + 1);
            gone.close();
            awaitSessions(before);

            Socket broken = new Socket("127.0.0.1", port);
            broken.getOutputStream().write(PackAgeUtils.byteMerger(PackAgeUtils.intToByteArray(6, -5), "junk".getBytes()));
            // Without a timeout, a server that kept the session open would block the read forever;
            // -1 means the server closed the connection.
            broken.setSoTimeout(3000);
            assertEquals(-1, broken.getInputStream().read());
            awaitSessions(before);
        } finally {
            connector.close();
        }

        ServerSocket server = new ServerSocket(0);
        final CountDownLatch closed = new CountDownLatch(1);
        MyClientHandler handler = new MyClientHandler();
        handler.setOnCloseListener(new OnCloseListener() {
            @Override
            public void onClose(IoSession ios) {
                closed.countDown();
            }
        });
        MiniClient client = new MiniClient();
        client.setHandler(handler);
        client.connect("127.0.0.1", server.getLocalPort());
        // connect returns once the connection sits in the listen backlog, so accept picks it up
        // afterwards; closing it at once makes the peer vanish from the client's side.
        server.accept().close();
        server.close();
        assertTrue(closed.await(3, TimeUnit.SECONDS));
    }

    @Test
    public void packetHeadAndBodyComeBack() throws Exception {
        byte[] packet = PackAgeUtils.packHeadinfo(110, "162", "pad", "3", "hello".getBytes("UTF-8"));
        // The int field comes back as its decimal string, followed by the three string fields in
        // the order they were packed.
        assertArrayEquals(new String[]{"110", "162", "pad", "3"}, PackAgeUtils.getHeadinfo(packet));
        assertEquals("hello", new String(PackAgeUtils.getBody(packet), "UTF-8"));

        // nobody logged in yet: a null uid must not crash
        byte[] anonymous = PackAgeUtils.packHeadinfo(1, null, "pad", "", "1".getBytes());
        // Only fields 0 and 2 and the body are checked here; what the null uid reads back as is
        // not asserted.
        assertEquals("1", PackAgeUtils.getHeadinfo(anonymous)[0]);
        assertEquals("pad", PackAgeUtils.getHeadinfo(anonymous)[2]);
        assertEquals("1", new String(PackAgeUtils.getBody(anonymous)));
    }
}
