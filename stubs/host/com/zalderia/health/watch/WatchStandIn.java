// Stand-in for the fitness watch (a device, not rebuilt), for Robolectric runs: through Robolectric's
// Bluetooth shadows it shows up in LE scans under NAME / ADDRESS, accepts the GATT connection, exposes
// SERVICE_UUID with WRITE_UUID (the app writes here; every byte array is kept in `written`) and NOTIFY_UUID
// (notifications that a test or run passes to send(...)). It does not parse the app's commands.
package com.zalderia.health.watch;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class WatchStandIn {
    public static final String NAME = "P3-Watch";
    public static final String ADDRESS = "C0:FF:EE:12:34:56";
    public static final String SERVICE_UUID = "a7c10001-5a1e-4d0e-9b2b-3f0c8e6d2a10";
    public static final String WRITE_UUID = "a7c10002-5a1e-4d0e-9b2b-3f0c8e6d2a10";
    public static final String NOTIFY_UUID = "a7c10003-5a1e-4d0e-9b2b-3f0c8e6d2a10";
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Every byte array the app wrote to WRITE_UUID, in order. */
    public final List<byte[]> written = Collections.synchronizedList(new ArrayList<byte[]>());

    /** A silent watch advertises but never answers a connection. */
    public boolean silent;

    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic notifyChar;
    private BluetoothGatt gatt;

    /** Powers the watch on: it advertises from now on (a scan that is already running sees it too). */
    public WatchStandIn() {
        service = new BluetoothGattService(UUID.fromString(SERVICE_UUID),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(WRITE_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        notifyChar = new BluetoothGattCharacteristic(UUID.fromString(NOTIFY_UUID),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyChar.addDescriptor(new BluetoothGattDescriptor(CCC,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyChar);

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(NAME);
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt newGatt) {
                accept(newGatt);
            }
        });

        byte[] name = NAME.getBytes(Charset.forName("UTF-8"));
        byte[] adv = new byte[name.length + 5];
        adv[0] = 2;
        adv[1] = 0x01; // flags
        adv[2] = 0x06;
        adv[3] = (byte) (name.length + 1);
        adv[4] = 0x09; // complete local name
        System.arraycopy(name, 0, adv, 5, name.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv), -60,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : new ArrayList<ScanCallback>(scanner.getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    // The phone opened a GATT client connection: offer the service, keep the writes, then report connected.
    private void accept(final BluetoothGatt newGatt) {
        if (silent) {
            return;
        }
        gatt = newGatt;
        final ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        notifyChar.getDescriptor(CCC).setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notifyChar);
        shadowGatt.setRssi(-60);
        shadowGatt.setGattCallback(new Relay(shadowGatt.getGattCallback()));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                shadowGatt.notifyConnection(ADDRESS);
            }
        });
    }

    /** Sends notifications on NOTIFY_UUID; false (nothing sent) unless connected with notifications enabled. */
    public boolean send(byte[]... frames) {
        byte[] ccc = notifyChar.getDescriptor(CCC).getValue();
        if (gatt == null || !shadowOf(gatt).isConnected() || ccc == null || ccc[0] == 0) {
            return false;
        }
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        for (byte[] frame : frames) {
            notifyChar.setValue(frame);
            callback.onCharacteristicChanged(gatt, notifyChar, frame.clone());
        }
        return true;
    }

    // Passes every callback on to the phone side's own callback, keeping the bytes written to the watch.
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Relay(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (c.getUuid().equals(UUID.fromString(WRITE_UUID)) && c.getValue() != null) {
                written.add(c.getValue().clone());
            }
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v) {
            app.onCharacteristicChanged(g, c, v);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }
    }
}
