// Stand-in for the xtremeprog BLE SDK (a device SDK that this machine lacks): the members the app calls.
package com.xtremeprog.sdk.ble;

import java.util.UUID;

public interface IBle {
    void startScan();

    void stopScan();

    boolean requestConnect(String address);

    BleGattService getService(String address, UUID uuid);

    boolean requestWriteCharacteristic(String address, BleGattCharacteristic characteristic, String remark);

    boolean requestCharacteristicNotification(String address, BleGattCharacteristic characteristic);
}
