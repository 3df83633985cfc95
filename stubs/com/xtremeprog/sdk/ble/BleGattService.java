// Stand-in for the xtremeprog BLE SDK (a device SDK that this machine lacks): the GATT service IBle.getService returns.
package com.xtremeprog.sdk.ble;

import java.util.UUID;

public class BleGattService {
    public BleGattCharacteristic getCharacteristic(UUID uuid) {
        return new BleGattCharacteristic(uuid);
    }
}
