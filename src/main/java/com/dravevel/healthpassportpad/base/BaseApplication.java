/*
 * Application subclass that, on creation, stores itself in a static field, initialises the xUtils
 * library and builds one BleService for the whole process. Other code reaches it through
 * getAppContext() and getIBle(), so both give usable values only after onCreate has run. getMac
 * reads the device's Wi-Fi hardware address, which identifies this pad to the backend.
 */
package com.dravevel.healthpassportpad.base;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.xtremeprog.sdk.ble.BleService;
import com.xtremeprog.sdk.ble.IBle;

import org.xutils.x;

import java.net.NetworkInterface;
import java.net.SocketException;

public class BaseApplication extends Application {
    private static BaseApplication instance;
    private IBle mBle;//蓝牙

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so that static helpers such as ShareCookie can get a Context from
        // getAppContext().
        instance = this;
        x.Ext.init(this);
        mBle = new BleService(this);
    }

    public static BaseApplication getAppContext() {
        return instance;
    }

    /**
     * 本机的WiFi MAC地址，用来标识这台pad；Android 6.0起WifiInfo只给02:00:00:00:00:00，所以先读wlan0网卡
     */
    public String getMac() {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
            if (mac != null) {
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    // Bytes are joined as lowercase two-digit hex with colons, e.g. {0x0a, 0x1b}
                    // gives "0a:1b"; a negative byte such as -1 prints as "ff".
                    sb.append(sb.length() == 0 ? "" : ":").append(String.format("%02x", b));
                }
                return sb.toString();
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        // Fallback when wlan0 is absent, has no hardware address, or the lookup throws.
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi.getConnectionInfo().getMacAddress();
    }

    public IBle getIBle() {
        return mBle;
    }
}
