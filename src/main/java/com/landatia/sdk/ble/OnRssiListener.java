/*
 * Callback interface that receives one RSSI reading, as an int, per call.
 */
package com.landatia.sdk.ble;

public interface OnRssiListener {
    void readRssi(int rssi);
}
