// Replacement for the landatia BLE SDK (no registry serves it): BleGattCharacteristic, a characteristic
// of a connected device, wrapping android.bluetooth.BluetoothGattCharacteristic.
package com.landatia.sdk.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.UUID;

public class BleGattCharacteristic {
    final BluetoothGattCharacteristic characteristic;

    BleGattCharacteristic(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    public UUID getUuid() {
        return characteristic.getUuid();
    }

    public boolean setValue(byte[] value) {
        return characteristic.setValue(value);
    }
}
