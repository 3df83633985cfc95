package com.dravevel.healthpassportpad.base;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.xtremeprog.sdk.ble.BleService;
import com.xtremeprog.sdk.ble.IBle;

import org.xutils.x;

public class BaseApplication extends Application {
    private static BaseApplication instance;
    private IBle mBle;//蓝牙

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        x.Ext.init(this);
        mBle = new BleService(this);
    }

    public static BaseApplication getAppContext() {
        return instance;
    }

    /**
     * 本机的WiFi MAC地址，用来标识这台pad
     */
    public String getMac() {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi.getConnectionInfo().getMacAddress();
    }

    public IBle getIBle() {
        return mBle;
    }
}
