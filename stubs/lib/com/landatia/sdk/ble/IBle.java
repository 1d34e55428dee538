// Replacement for the landatia BLE SDK (no registry serves it): IBle, the Bluetooth LE operations that
// BleService performs for the app. Results come back as com.landatia.sdk.ble.* broadcasts.
package com.landatia.sdk.ble;

import java.util.ArrayList;

public interface IBle {
    void startScan();

    void stopScan();

    boolean adapterEnabled();

    boolean requestConnect(String address);

    void disconnect(String address);

    boolean discoverServices(String address);

    ArrayList<BleGattService> getServices(String address);

    boolean requestIndication(String address, BleGattCharacteristic characteristic);

    boolean requestWriteCharacteristic(String address, BleGattCharacteristic characteristic, String remark);
}
