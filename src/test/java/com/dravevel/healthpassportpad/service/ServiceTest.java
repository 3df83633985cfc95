package com.dravevel.healthpassportpad.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import org.braletor.connector.MiniConnector;
import org.braletor.connector.utils.PackAgeUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SocketServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * The action the service broadcasts its reports on.
     */
    static final String MONITOR = "com.dravevel.healthpassportpad.fragment.IntelligenceMonitorFragment";
    /**
     * The action the service takes commands from.
     */
    static final String SERVICE = "com.dravevel.healthpassportpad.MyService";

    /** Idles the main looper (where broadcasts are delivered) until done gives non-null, for at most 5 s. */
    static <T> T await(Callable<T> done) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // Broadcasts are delivered on the main looper, so each round idles it before checking.
            shadowOf(Looper.getMainLooper()).idle();
            T t = done.call();
            // Any non-null result except Boolean.FALSE counts as done, so a queue poll returns its
            // item and a condition returns TRUE.
            if (t != null && !Boolean.FALSE.equals(t)) {
                return t;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    // connect -> cmd 1 (data 0); a second start opens no second connection; cmd 1 out to the server once;
    // server packet -> cmd 2; cmd 0 stops the service, which closes its connection
    @Test
    public void relaysBothWaysAndStopsOnCmd0() throws Exception {
        SocketServer server = new SocketServer();
        Constants.SOCKET_HOST = "127.0.0.1";
        Constants.SOCKET_PORT = server.start();
        // A baseline, since other tests in the same JVM may leave sessions open.
        int before = MiniConnector.SESSIONS.size();
        BlockingQueue<Intent> monitor = new LinkedBlockingQueue<Intent>();
        Application app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager local = LocalBroadcastManager.getInstance(app);
        local.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                monitor.add(intent);
            }
        }, new IntentFilter(MONITOR));
        Intent start = new Intent(app, MyService.class);
        MyService service = Robolectric.buildService(MyService.class, start).create().get();
        // Called by hand with startId 1, because create() alone does not deliver the start intent.
        service.onStartCommand(start, 0, 1);
        try {
            Intent opened = await(monitor::poll);
            assertEquals(1, opened.getIntExtra("cmd", -1));
            // cmd 1 with data 0 reports that the connection is open.
            assertEquals(0, opened.getIntExtra("data", -1));
            // A second start. The session count checked below shows it opened no second
            // connection.
            service.onStartCommand(start, 0, 2);

            // A packet with type 1, uid 162, kind pillow, position 3 and body hello.
            byte[] out = PackAgeUtils.packHeadinfo(1, "162", "pillow", "3", "hello".getBytes(StandardCharsets.UTF_8));
            local.sendBroadcast(new Intent(SERVICE).putExtra("cmd", 1).putExtra("data", out));
            assertArrayEquals(out, await(server.received::poll));
            // Nothing more arriving within 300 ms shows the packet was sent exactly once.
            Thread.sleep(300);
            assertEquals(null, server.received.poll());
            assertEquals(before + 1, MiniConnector.SESSIONS.size());

            byte[] back = PackAgeUtils.packHeadinfo(2, "162", "pad", "null", "world".getBytes(StandardCharsets.UTF_8));
            // The newest session is taken to be the service's connection.
            await(() -> MiniConnector.SESSIONS.size() > before);
            // Sent from the server's side of that session back to the service.
            MiniConnector.SESSIONS.get(MiniConnector.SESSIONS.size() - 1).send(back);
            Intent got = await(monitor::poll);
            assertEquals(2, got.getIntExtra("cmd", -1));
            // The service passes the received bytes on unchanged.
            assertArrayEquals(back, got.getByteArrayExtra("data"));

            local.sendBroadcast(new Intent(SERVICE).putExtra("cmd", 0));
            // Robolectric only records stopSelf, so the test calls onDestroy itself before
            // checking that the session closed.
            await(() -> shadowOf(service).isStoppedBySelf());
            service.onDestroy();
            await(() -> MiniConnector.SESSIONS.size() == before);
        } finally {
            server.stop();
        }
    }
}
