/*
 * Callback for scan results: a type code and the devices.
 */
package com.zalderia.health.action;

import android.bluetooth.BluetoothDevice;

import java.util.List;

public interface BleScanListener {
    void onChange(int type, List<BluetoothDevice> devices);
}
