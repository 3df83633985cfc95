// Stand-in for the xtremeprog BLE SDK (a device SDK that this machine lacks): a GATT characteristic.
package com.xtremeprog.sdk.ble;

import java.util.UUID;

public class BleGattCharacteristic {
    private final UUID uuid;
    private byte[] value;

    public BleGattCharacteristic(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }

    public boolean setValue(byte[] value) {
        this.value = value;
        return true;
    }

    public byte[] getValue() {
        return value;
    }
}
