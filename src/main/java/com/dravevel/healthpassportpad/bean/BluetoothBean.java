/*
 * Plain holder for the paired Bluetooth device: its address plus the service and characteristic
 * UUID strings used to reach it. LanYaFragment fills it on connection, and ShareCookie stores it
 * as Gson JSON.
 */
package com.dravevel.healthpassportpad.bean;

/**
 * 绑定的蓝牙设备（枕头）
 */
public class BluetoothBean {
    private String deviceAddress;
    private String serviceUid;
    private String characteristicUid;

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public String getServiceUid() {
        return serviceUid;
    }

    public void setServiceUid(String serviceUid) {
        this.serviceUid = serviceUid;
    }

    public String getCharacteristicUid() {
        return characteristicUid;
    }

    public void setCharacteristicUid(String characteristicUid) {
        this.characteristicUid = characteristicUid;
    }
}
