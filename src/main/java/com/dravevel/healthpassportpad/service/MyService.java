/*
 * Keeps a TCP connection open from a started service and relays traffic over local broadcasts.
 * onStartCommand starts a connection through doJob only when no client exists. The handler's open,
 * receive and close callbacks become broadcasts on the monitor fragment's action, with "cmd" set
 * to 1, 2 or 999. In the other direction, CommandReceiver listens on the service's own action: cmd
 * 1 writes the byte payload to the connection, and cmd 0 stops the service, whose onDestroy
 * unregisters the receiver and closes the client.
 */
package com.dravevel.healthpassportpad.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.csw.listener.OnCloseListener;
import com.csw.listener.OnOpenedListener;
import com.csw.listener.OnReceiveListener;

import org.braletor.connector.MiniClient;
import org.braletor.connector.bean.IoSession;
import org.braletor.connector.handler.MyClientHandler;

public class MyService extends Service implements OnOpenedListener, OnReceiveListener, OnCloseListener {
    boolean flag;
    //广播接受者
    CommandReceiver cmdReceiver;
    //tcp客户端
    MyClientHandler clientHandler = new MyClientHandler();
    //当前的连接，断开后为空
    MiniClient client;

    public void doJob() {
        final MiniClient client = new MiniClient();
        // The field is set before the thread starts, so a repeated onStartCommand sees a non-null
        // client and does not open a second connection.
        this.client = client;
        new Thread() {
            @Override
            public void run() {
                // Reconnect settings and the handler are applied before connect, so retries and
                // events go through the listeners registered in onCreate.
                client.setAutoReconnect(true);
                client.setReConnectTimes(200000);
                client.setHandler(clientHandler);
                client.connect(Constants.SOCKET_HOST, Constants.SOCKET_PORT);
            }
        }.start();

    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        // Runs once per service instance, before the first onStartCommand, so the receiver and
        // listeners are in place before doJob connects.
        flag = true;
        cmdReceiver = new CommandReceiver();
        IntentFilter cmdFilter = new IntentFilter();
        cmdFilter.addAction("com.dravevel.healthpassportpad.MyService");
        LocalBroadcastManager.getInstance(this).registerReceiver(cmdReceiver, cmdFilter);
        clientHandler.setOnCloseListener(this);
        clientHandler.setOnOpenListener(this);
        clientHandler.setOnReceiveListener(this);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cmdReceiver);
        clientHandler.setOnCloseListener(null);
        if (client != null) {
            client.close();
        }
        super.onDestroy();
    }

    @Override
    public void onClose(IoSession ios) {
        // Clearing the field lets the next onStartCommand reconnect; cmd 999 tells the monitor
        // that the link is down.
        client = null;
        LocalBroadcastManager.getInstance(this).sendBroadcast(toMonitor(999));
    }

    @Override
    public void onOpened(IoSession ios) {
        System.out.print("connect!!!!!");
        // cmd 1 with data 0 reports that the connection is open.
        LocalBroadcastManager.getInstance(this).sendBroadcast(toMonitor(1).putExtra("data", 0));
    }

    @Override
    public void onReceive(IoSession ios, byte[] bs) {
        // cmd 2 forwards the received bytes unchanged under "data".
        LocalBroadcastManager.getInstance(this).sendBroadcast(toMonitor(2).putExtra("data", bs));
    }

    //发给监测页的DataReceiver
    private Intent toMonitor(int cmd) {
        // Every outgoing broadcast shares this action and carries its event code in the int extra
        // "cmd".
        Intent intent = new Intent("com.dravevel.healthpassportpad.fragment.IntelligenceMonitorFragment");
        return intent.putExtra("cmd", cmd);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (client == null) {//已连接或正在连接时不再重复连接
            doJob();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private class CommandReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "cmd" extra defaults to 0, so a broadcast without it stops the service.
            int cmd = intent.getIntExtra("cmd", 0);
            if (cmd == 1) {
                // The "data" byte array is passed to the handler exactly as received, including
                // null when the extra is absent.
                clientHandler.send(intent.getByteArrayExtra("data"));
            } else if (cmd == 0) {
                System.out.println("停止服务");
                stopSelf();
            }
        }
    }
}
