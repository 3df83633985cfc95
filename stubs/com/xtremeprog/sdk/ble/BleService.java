// Stand-in for the xtremeprog BLE SDK (a device SDK that this machine lacks): answers through the SDK's broadcasts.
package com.xtremeprog.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.apache.commons.codec.binary.Hex;

import java.util.UUID;

public class BleService implements IBle {
    public static final String BLE_DEVICE_FOUND = "com.xtremeprog.sdk.ble.device_found";
    public static final String BLE_GATT_CONNECTED = "com.xtremeprog.sdk.ble.gatt_connected";
    public static final String BLE_GATT_DISCONNECTED = "com.xtremeprog.sdk.ble.gatt_disconnected";
    public static final String BLE_CHARACTERISTIC_READ = "com.xtremeprog.sdk.ble.characteristic_read";
    public static final String BLE_CHARACTERISTIC_CHANGED = "com.xtremeprog.sdk.ble.characteristic_changed";
    public static final String BLE_CHARACTERISTIC_NOTIFICATION = "com.xtremeprog.sdk.ble.characteristic_notification";
    public static final String BLE_CHARACTERISTIC_INDICATION = "com.xtremeprog.sdk.ble.characteristic_indication";

    public static final String EXTRA_DEVICE = "DEVICE";
    public static final String EXTRA_ADDR = "ADDRESS";
    public static final String EXTRA_UUID = "UUID";
    public static final String EXTRA_VALUE = "VALUE";

    private final Context context;

    public BleService(Context context) {
        this.context = context;
    }

    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BLE_DEVICE_FOUND);
        filter.addAction(BLE_GATT_CONNECTED);
        filter.addAction(BLE_GATT_DISCONNECTED);
        filter.addAction(BLE_CHARACTERISTIC_READ);
        filter.addAction(BLE_CHARACTERISTIC_CHANGED);
        filter.addAction(BLE_CHARACTERISTIC_NOTIFICATION);
        filter.addAction(BLE_CHARACTERISTIC_INDICATION);
        return filter;
    }

    @Override
    public void startScan() {
        // A real BLE scan reports devices it finds advertising over time; this stub instead
        // broadcasts a found event at once for each device already bonded to the adapter.
        for (BluetoothDevice device : BluetoothAdapter.getDefaultAdapter().getBondedDevices()) {
            Intent intent = new Intent(BLE_DEVICE_FOUND);
            intent.putExtra(EXTRA_DEVICE, device);
            intent.putExtra(EXTRA_ADDR, device.getAddress());
            context.sendBroadcast(intent);
        }
    }

    @Override
    public void stopScan() {
    }

    @Override
    public boolean requestConnect(String address) {
        Intent intent = new Intent(BLE_GATT_CONNECTED);
        intent.putExtra(EXTRA_ADDR, address);
        context.sendBroadcast(intent);
        return true;
    }

    @Override
    public BleGattService getService(String address, UUID uuid) {
        return new BleGattService();
    }

    @Override
    public boolean requestWriteCharacteristic(String address, BleGattCharacteristic characteristic, String remark) {
        // Only prints the value as hex and returns true; unlike a real characteristic write,
        // nothing reaches any device.
        System.out.println("[ble] write " + address + " " + Hex.encodeHexString(characteristic.getValue(), false));
        return true;
    }

    @Override
    public boolean requestCharacteristicNotification(String address, BleGattCharacteristic characteristic) {
        Intent intent = new Intent(BLE_CHARACTERISTIC_NOTIFICATION);
        intent.putExtra(EXTRA_ADDR, address);
        intent.putExtra(EXTRA_UUID, characteristic.getUuid().toString());
        intent.putExtra(EXTRA_VALUE, true);
        context.sendBroadcast(intent);
        return true;
    }
}
