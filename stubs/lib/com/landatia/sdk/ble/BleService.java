// Replacement for the landatia BLE SDK (no registry serves it): BleService, a bound Service that does the
// Bluetooth LE work over android.bluetooth (scan, GATT connect, discovery, CCC enable, writes, RSSI polling)
// and reports to the app with com.landatia.sdk.ble.* broadcasts (extras ADDRESS, DEVICE, SCAN_RECORD, UUID, VALUE).
package com.landatia.sdk.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BleService extends Service implements IBle {
    private static final String PREFIX = "com.landatia.sdk.ble.";
    private static final String[] ACTIONS = {"not_supported", "no_bt_adapter", "device_found",
            "gatt_connected", "gatt_disconnected", "request_failed", "service_discovered",
            "characteristic_read", "characteristic_changed", "characteristic_notification"};
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, BluetoothGatt> gatts = new HashMap<String, BluetoothGatt>();
    private final Set<String> connected = new HashSet<String>();
    private final LinkedList<Object[]> ops = new LinkedList<Object[]>();
    private boolean busy;
    private boolean supported;
    private BluetoothAdapter adapter;
    private Object scanCallback;
    private OnRssiListener rssiListener;

    public static IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(PREFIX + action);
        }
        return filter;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        adapter = BluetoothAdapter.getDefaultAdapter();
        supported = adapter != null
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        if (adapter == null) {
            broadcast(newIntent("no_bt_adapter", null));
        } else if (!supported) {
            broadcast(newIntent("not_supported", null));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        stopScan();
        synchronized (gatts) {
            for (BluetoothGatt gatt : gatts.values()) {
                gatt.close();
            }
            gatts.clear();
            connected.clear();
        }
        super.onDestroy();
    }

    public IBle getBle() {
        return supported ? this : null;
    }

    public void setOnRssiListener(OnRssiListener listener) {
        rssiListener = listener;
        handler.removeCallbacks(rssiPoll);
        if (listener != null) {
            handler.postDelayed(rssiPoll, 1000);
        }
    }

    private final Runnable rssiPoll = new Runnable() {
        @Override
        public void run() {
            synchronized (gatts) {
                for (String address : connected) {
                    gatts.get(address).readRemoteRssi();
                }
            }
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    public boolean adapterEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    @Override
    public void startScan() {
        if (!adapterEnabled() || scanCallback != null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner == null) {
                return;
            }
            ScanCallback callback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    found(result.getDevice(), result.getScanRecord() == null
                            ? null : result.getScanRecord().getBytes());
                }
            };
            scanCallback = callback;
            scanner.startScan(callback);
        } else {
            BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    found(device, scanRecord);
                }
            };
            scanCallback = callback;
            adapter.startLeScan(callback);
        }
    }

    @Override
    public void stopScan() {
        Object callback = scanCallback;
        scanCallback = null;
        if (callback == null || !adapterEnabled()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan((ScanCallback) callback);
            }
        } else {
            adapter.stopLeScan((BluetoothAdapter.LeScanCallback) callback);
        }
    }

    private void found(BluetoothDevice device, byte[] scanRecord) {
        Intent intent = newIntent("device_found", null);
        intent.putExtra("DEVICE", device);
        intent.putExtra("SCAN_RECORD", scanRecord);
        broadcast(intent);
    }

    @Override
    public boolean requestConnect(String address) {
        if (!adapterEnabled() || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        synchronized (gatts) {
            if (gatts.containsKey(address)) {
                return true;
            }
            BluetoothDevice device = adapter.getRemoteDevice(address);
            BluetoothGatt gatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
                    : device.connectGatt(this, false, gattCallback);
            if (gatt != null) {
                gatts.put(address, gatt);
            }
            return gatt != null;
        }
    }

    @Override
    public void disconnect(String address) {
        BluetoothGatt gatt;
        boolean live;
        synchronized (gatts) {
            gatt = gatts.get(address);
            live = connected.contains(address);
            if (gatt != null && !live) {
                gatts.remove(address);
            }
        }
        if (gatt != null && live) {
            gatt.disconnect();
        } else if (gatt != null) {
            gatt.close();
        }
    }

    private BluetoothGatt live(String address) {
        synchronized (gatts) {
            return connected.contains(address) ? gatts.get(address) : null;
        }
    }

    @Override
    public boolean discoverServices(String address) {
        BluetoothGatt gatt = live(address);
        if (gatt == null || !gatt.discoverServices()) {
            broadcast(newIntent("request_failed", address));
            return false;
        }
        return true;
    }

    @Override
    public ArrayList<BleGattService> getServices(String address) {
        ArrayList<BleGattService> list = new ArrayList<BleGattService>();
        BluetoothGatt gatt = live(address);
        if (gatt != null) {
            for (BluetoothGattService service : gatt.getServices()) {
                list.add(new BleGattService(service));
            }
        }
        return list;
    }

    @Override
    public boolean requestIndication(String address, BleGattCharacteristic characteristic) {
        BluetoothGatt gatt = live(address);
        BluetoothGattCharacteristic c = characteristic.characteristic;
        BluetoothGattDescriptor ccc = c.getDescriptor(CCC);
        if (gatt == null || ccc == null || !gatt.setCharacteristicNotification(c, true)) {
            broadcast(newIntent("request_failed", address));
            return false;
        }
        boolean indicate = (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
        enqueue(gatt, ccc, indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return true;
    }

    @Override
    public boolean requestWriteCharacteristic(String address, BleGattCharacteristic characteristic,
                                              String remark) {
        BluetoothGatt gatt = live(address);
        byte[] value = characteristic.characteristic.getValue();
        if (gatt == null || value == null) {
            broadcast(newIntent("request_failed", address));
            return false;
        }
        enqueue(gatt, characteristic.characteristic, value.clone());
        return true;
    }

    // GATT allows one outstanding write at a time: writes wait here until the previous one completes.
    private void enqueue(BluetoothGatt gatt, Object target, byte[] value) {
        synchronized (ops) {
            ops.add(new Object[]{gatt, target, value});
        }
        next(false);
    }

    private void next(boolean done) {
        Object[] op;
        synchronized (ops) {
            if (done) {
                busy = false;
            }
            if (busy || ops.isEmpty()) {
                return;
            }
            op = ops.removeFirst();
            busy = true;
        }
        BluetoothGatt gatt = (BluetoothGatt) op[0];
        boolean ok;
        if (op[1] instanceof BluetoothGattDescriptor) {
            BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) op[1];
            descriptor.setValue((byte[]) op[2]);
            ok = gatt.writeDescriptor(descriptor);
        } else {
            BluetoothGattCharacteristic c = (BluetoothGattCharacteristic) op[1];
            c.setValue((byte[]) op[2]);
            ok = gatt.writeCharacteristic(c);
        }
        if (!ok) {
            broadcast(newIntent("request_failed", gatt.getDevice().getAddress()));
            next(true);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String address = gatt.getDevice().getAddress();
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                synchronized (gatts) {
                    gatts.put(address, gatt);
                    connected.add(address);
                }
                Intent intent = newIntent("gatt_connected", address);
                intent.putExtra("DEVICE", gatt.getDevice());
                broadcast(intent);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED
                    || status != BluetoothGatt.GATT_SUCCESS) {
                boolean was;
                synchronized (gatts) {
                    was = connected.remove(address);
                    if (gatts.get(address) == gatt) {
                        gatts.remove(address);
                    }
                }
                synchronized (ops) {
                    ops.clear();
                    busy = false;
                }
                gatt.close();
                broadcast(newIntent(was ? "gatt_disconnected" : "request_failed", address));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            String address = gatt.getDevice().getAddress();
            broadcast(newIntent(status == BluetoothGatt.GATT_SUCCESS
                    ? "service_discovered" : "request_failed", address));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            String address = gatt.getDevice().getAddress();
            Intent intent = newIntent(status == BluetoothGatt.GATT_SUCCESS
                    ? "characteristic_notification" : "request_failed", address);
            intent.putExtra("UUID", descriptor.getCharacteristic().getUuid().toString());
            broadcast(intent);
            next(true);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                broadcast(newIntent("request_failed", gatt.getDevice().getAddress()));
            }
            next(true);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            onCharacteristicRead(gatt, c, c.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value,
                                         int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                value(gatt, "characteristic_read", c, value);
            } else {
                broadcast(newIntent("request_failed", gatt.getDevice().getAddress()));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            value(gatt, "characteristic_changed", c, c.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
            value(gatt, "characteristic_changed", c, value);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            OnRssiListener listener = rssiListener;
            if (listener != null && status == BluetoothGatt.GATT_SUCCESS) {
                listener.readRssi(rssi);
            }
        }
    };

    private void value(BluetoothGatt gatt, String action, BluetoothGattCharacteristic c, byte[] value) {
        Intent intent = newIntent(action, gatt.getDevice().getAddress());
        intent.putExtra("UUID", c.getUuid().toString());
        intent.putExtra("VALUE", value == null ? null : value.clone());
        broadcast(intent);
    }

    private Intent newIntent(String action, String address) {
        Intent intent = new Intent(PREFIX + action);
        if (address != null) {
            intent.putExtra("ADDRESS", address);
        }
        return intent;
    }

    private void broadcast(Intent intent) {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
