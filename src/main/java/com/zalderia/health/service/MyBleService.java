/*
 * Runs the Bluetooth link to the watch. It binds the SDK's BleService, scans, connects to the
 * chosen or saved address, finds the write characteristic, then pushes commands and phone
 * notifications to it. Most work is posted to the main-thread handler by message code, and results
 * go out as broadcasts of one shared intent carrying a "type" extra. Requests arrive through
 * MsgReceiver, SMS changes through a content observer, and a polling thread posts 800 every 10 s.
 * A non-null my_gattCharacteristic means the link is ready to write.
 */
package com.zalderia.health.service;

import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.landatia.sdk.ble.BleGattCharacteristic;
import com.landatia.sdk.ble.BleGattService;
import com.landatia.sdk.ble.BleService;
import com.landatia.sdk.ble.IBle;
import com.landatia.sdk.ble.OnRssiListener;
import com.zalderia.health.MyApplication;
import com.zalderia.health.R;
import com.zalderia.health.tools.BLEsendMsg;
import com.zalderia.health.tools.BleHandler;
import com.zalderia.health.tools.Tools;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyBleService extends Service {
    private BluetoothAdapter mBluetoothAdapter;
    private BleService mService; // Service for BLE
    private IBle mBle;
    private String mDeviceName;
    private String mDeviceAddress;
    Handler handler2 = new Handler() {
        public void handleMessage(Message msg) {
            checkTime();

        }
    };

    /**
     * 绑定BleService
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // mBle stays null until this callback runs. If the adapter is already on, scanning
            // starts now; otherwise enable() is requested and the STATE_ON case of bluetoothState
            // calls beginBLE later.
            mService = ((BleService.LocalBinder) rawBinder).getService();
            mBle = mService.getBle();
            BluetoothAdapter mBluetoothAdapter =
                    BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter != null) {
                if (!mBluetoothAdapter.isEnabled()) {
                    mBluetoothAdapter.enable();
                } else {
                    beginBLE();
                }
            }
            // Each RSSI reading posts 200, which toggles islost.
            mService.setOnRssiListener(new OnRssiListener() {
                @Override
                public void readRssi(int rssi) {
                    System.out.println("rssi=====" + rssi);
                    handler.sendEmptyMessage(200);
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName classname) {
            mService = null;
            Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG).show();
        }
    };

    public MyBleService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so all requests arrive as broadcasts.
        return null;
    }

    /**
     * Does nothing until onServiceConnected has set mBle. It registers the SDK-event receiver with
     * the app's permission, then posts 100 to start a scan.
     */
    public void beginBLE() {
        if (mBle != null) {
            registerReceiver(mBleReceiver, BleService.getIntentFilter(), MyApplication.RECEIVER_PERMISSION, null);
            handler.sendEmptyMessage(100);

        }
    }

    @Override
    public void onCreate() {
        // Restricting the shared outgoing intent to this package keeps device data inside the app.
        intent.setPackage(getPackageName());
        disTime = 10;
        // The null check makes the observer, receiver and binding setup run once per service
        // instance.
        if (msgReceiver == null) {
            msgReceiver = new MsgReceiver();
            intentFilter = new IntentFilter();
            intentFilter.addAction("com.example.communication.SENDMSG");

            Uri mUri = Uri.parse("content://sms");    //对SMS内容监听
            mContentResolver = getContentResolver();
            smssReciever = new SmssReciever(new Handler());
            mContentResolver.registerContentObserver(mUri, true, smssReciever);

            bluetoothState = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    String stateExtra = BluetoothAdapter.EXTRA_STATE;
                    // A missing extra gives -1, which matches no case.
                    int state = intent.getIntExtra(stateExtra, -1);

                    switch (state) {
                        case BluetoothAdapter.STATE_TURNING_ON:
                            System.out.println("STATE_TURNING_ON");
                            break;

                        case BluetoothAdapter.STATE_ON:
                            beginBLE();
                            break;

                        case BluetoothAdapter.STATE_TURNING_OFF:
                            System.out.println("STATE_TURNING_OFF");
                            break;

                        // Broadcasts type 105 and drops the characteristic, so sendMsg will
                        // request a reconnect instead of writing.
                        case BluetoothAdapter.STATE_OFF:
                            System.out.println("STATE_OFF");
                            disBle();
                            my_gattCharacteristic = null;
                            break;
                    }
                }
            };
            // register BluetoothAdapter receiver
            registerReceiver(bluetoothState, new IntentFilter(
                    BluetoothAdapter.ACTION_STATE_CHANGED));
            // bind and start BleService
            Intent bindIntent = new Intent(this, BleService.class);
            // BIND_AUTO_CREATE creates the SDK service if needed; onServiceConnected follows
            // asynchronously on the main thread.
            bindService(bindIntent, mServiceConnection, BIND_AUTO_CREATE);

            // Registered with the app permission, so only senders holding it can reach
            // MsgReceiver.
            registerReceiver(msgReceiver, intentFilter, MyApplication.RECEIVER_PERMISSION, null);

        }

        super.onCreate();
    }


    private SmssReciever smssReciever;
    private BroadcastReceiver bluetoothState;

    /**
     * 隔10秒一次, until onDestroy
     */
    volatile boolean isConThread = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand may run many times, and the flag keeps a single polling thread. Because
        // the thread sleeps before posting, the first 800 arrives 10 s after start.
        if (!isConThread) {
            isConThread = true;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    while (isConThread) {
                        try {
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                        }
                        handler.sendEmptyMessage(800);
                    }
                }
            }).start();
        }

        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    class SmssReciever extends ContentObserver {

        private Uri mUri;

        public SmssReciever(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // Forwarding runs only when the third switch from Tools.readNoti is non-zero.
            List<Integer> openList = Tools.readNoti(getApplicationContext());
            if(openList.get(2)!=0) {

                mUri = Uri.parse("content://sms");
                String[] projection = new String[]{"_id", "address", "body", "type"};
                // Sorted by date, newest first; the loop reads only the first row and then breaks.
                Cursor cursor = mContentResolver.query(mUri, projection, null, null, "date desc");
                String sms = null;
                while (cursor.moveToNext()) {
                    String address = cursor.getString(cursor.getColumnIndex("address"));
                    String body = cursor.getString(cursor.getColumnIndex("body"));
                    int _id = cursor.getInt(cursor.getColumnIndex("_id"));
                    String type = cursor.getString(cursor.getColumnIndex("type"));
                    System.out.println("------> 收到新的短信:来自=" + address + "" + body + "" + _id + "" + type);
                    sms = body;
                    break;
                }
                cursor.close();
                if (sms != null) {
                    System.out.println("------> 收到新的短信:内容=" + sms);
                    String pushname = "SMS";
                    String pushmsg = sms;
                    // Trimmed to 30 UTF-16 chars before encoding, so a 40-char message sends its
                    // first 30.
                    if (pushmsg.length() > 30) {
                        pushmsg = pushmsg.substring(0, 30);
                    }

                    // The payload is these three bytes, then "SMS" in UTF-8, a 0, the body in
                    // UTF-8 and a final 0. For the body "hi", that is 10 bytes before
                    // Tools.makeSend wraps it.
                    byte[] smsg = new byte[3];
                    smsg[0] = 3;
                    smsg[1] = 8;
                    smsg[2] = 1;
                    // UTF-8 support is required of every Java platform, so this catch is not
                    // reached in practice.
                    try {
                        byte[] name = pushname.getBytes("utf-8");
                        byte[] msg = pushmsg.getBytes("utf-8");
                        byte[] senda = byteMerger(smsg, name);
                        byte[] by0 = {0};
                        senda = byteMerger(senda, by0);
                        senda = byteMerger(senda, msg);
                        senda = byteMerger(senda, by0);
                        senda = Tools.makeSend(senda);
                        sendMsg(senda);
                    } catch (UnsupportedEncodingException e) {
                    }
                }
            }
        }
    }


    IntentFilter intentFilter;
    private ContentResolver mContentResolver = null;
    MsgReceiver msgReceiver = null;

    /**
     * Dispatches on the "type" extra: 99 restarts BLE, 2 scans, 3 connects by name, 1 writes raw
     * bytes, 4–6 push a notification, 7 closes the link, and 8 returns a device by name.
     */
    public class MsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("type", 0);
            if (type == 99) {
                handler.sendEmptyMessage(99);
            } else if (type == 2) {
                handler.sendEmptyMessage(100);
            } else if (type == 3) {
                String dev_name = intent.getStringExtra("dev_name");
                con_Dev(dev_name);
            } else if (type == 1) {
                byte[] smsg = intent.getByteArrayExtra("smsg");
                sendMsg(smsg);
            } else if (type == 4) {
                String pushname = intent.getStringExtra("pushname");
                String pushmsg = intent.getStringExtra("pushmsg");
                if (pushmsg.length() > 30) {
                    pushmsg = pushmsg.substring(0, 30);
                }

                // Types 4, 5 and 6 build the same frame: name, 0, message, 0. Unlike the SMS path,
                // no fixed prefix is added.
                byte[] sms = {};
                try {
                    byte[] name = pushname.getBytes("utf-8");
                    byte[] msg = pushmsg.getBytes("utf-8");
                    byte[] senda = byteMerger(sms, name);
                    byte[] by0 = {0};
                    senda = byteMerger(senda, by0);
                    senda = byteMerger(senda, msg);
                    senda = byteMerger(senda, by0);
                    senda = Tools.makeSend(senda);
                    sendMsg(senda);
                } catch (UnsupportedEncodingException e) {
                }
                System.out.println("pushmsg:" + pushmsg);
            } else if (type == 5) {
                String pushname = intent.getStringExtra("pushname");
                String pushmsg = intent.getStringExtra("pushmsg");
                if (pushmsg.length() > 30) {
                    pushmsg = pushmsg.substring(0, 30);
                }

                byte[] sms = {};
                try {
                    byte[] name = pushname.getBytes("utf-8");
                    byte[] msg = pushmsg.getBytes("utf-8");
                    byte[] senda = byteMerger(sms, name);
                    byte[] by0 = {0};
                    senda = byteMerger(senda, by0);
                    senda = byteMerger(senda, msg);
                    senda = byteMerger(senda, by0);
                    senda = Tools.makeSend(senda);
                    sendMsg(senda);
                } catch (UnsupportedEncodingException e) {
                }
                System.out.println("pushmsg:" + pushmsg);
            } else if (type == 6) {
                String pushname = intent.getStringExtra("pushname");
                System.out.print(pushname);
                String pushmsg = intent.getStringExtra("pushmsg");
                if (pushmsg.length() > 30) {
                    pushmsg = pushmsg.substring(0, 30);
                }

                byte[] sms = {};
                try {
                    byte[] name = pushname.getBytes("utf-8");
                    byte[] msg = pushmsg.getBytes("utf-8");
                    byte[] senda = byteMerger(sms, name);
                    byte[] by0 = {0};
                    senda = byteMerger(senda, by0);
                    senda = byteMerger(senda, msg);
                    senda = byteMerger(senda, by0);
                    senda = Tools.makeSend(senda);
                    sendMsg(senda);
                } catch (UnsupportedEncodingException e) {
                }
                System.out.println("pushmsg:" + pushmsg);

            } else if (type == 7) {
                closeBle();
            } else if (type == 8) {
                String dev_name = intent.getStringExtra("dev_name");
                // Replies with type 104 and the first device whose name matches; nothing is sent
                // if no name matches.
                for (BluetoothDevice device : dev_list) {
                    if (!device.getName().equals(dev_name)) {
                        continue;
                    }
                    MyBleService.this.intent.putExtra("type", 104);
                    MyBleService.this.intent.putExtra("recDevice", device);
                    sendBroadcast(MyBleService.this.intent);
                    break;
                }
            }
        }
    }

    /**
     * Returns a new array of bt1 followed by bt2. For example, {3,8,1} and {0x53} give
     * {3,8,1,0x53}. Neither argument may be null.
     */
    public static byte[] byteMerger(byte[] bt1, byte[] bt2) {
        byte[] bt3 = new byte[bt1.length + bt2.length];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
        return bt3;
    }

    /**
     * Acts only once mBle exists. It broadcasts 105, disconnects, drops the characteristic and
     * target address, and clears the address in the same Tools store that the 800 poll reads back.
     */
    public void closeBle() {
        if (mBle != null) {
            disBle();
            if (mDeviceAddress != null) {
                mBle.disconnect(mDeviceAddress);
            }
            my_gattCharacteristic = null;
            mDeviceAddress = null;
            Tools.saveBleAddress(null, MyBleService.this);
        }
    }

    public synchronized void sendpushmsg(String pushmsg) {
        if (Tools.readNoti(this).get(0) != 0) {
            if (my_gattCharacteristic != null) {
                if (pushmsg.length() > 32) {
                    pushmsg = pushmsg.substring(0, 32);
                }
                System.out.println("pushmsg:" + pushmsg);
            }
        }

    }

    /**
     * BLE receive Intent
     */
    private final BroadcastReceiver mBleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            System.out.println("" + action);
            // The first three actions apply to any device; every other action is filtered by
            // address below.
            if ("com.landatia.sdk.ble.not_supported".equals(action)) { // Ble not support
                System.out.println("Ble not support");
            } else if ("com.landatia.sdk.ble.device_found"
                    .equals(action)) { // found Ble device
                Bundle extras = intent.getExtras();
                BluetoothDevice device = extras
                        .getParcelable("DEVICE");
                byte[] scanRecord = extras
                        .getByteArray("SCAN_RECORD");
                // Unnamed devices are skipped because dev_list is matched by name.
                if (device != null && device.getName() != null) {
                    add_Dev(device);
                }

            } else if ("com.landatia.sdk.ble.no_bt_adapter"
                    .equals(action)) { // No Bluetooth Adapter
                System.out.println("No bluetooth adapter");
            } else {
                Bundle bundle = intent.getExtras();

                // Events for any address other than the current target are ignored, as are all
                // events while there is no target.
                if (mDeviceAddress == null || !mDeviceAddress.equals(bundle.getString("ADDRESS"))) return;
                if ("com.landatia.sdk.ble.gatt_connected".equals(action)) {
                    btDevice = intent.getParcelableExtra("DEVICE");
                    System.out.println("BLE_GATT_CONNECTED");
                    // Service discovery runs as message 500, 500 ms after the connect event, on
                    // the main handler.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            handler.sendEmptyMessage(500);
                        }
                    }).start();

                } else if ("com.landatia.sdk.ble.gatt_disconnected"
                        .equals(action)) { // GATT disconnect
                    my_gattCharacteristic = null;
                    disBle();

                } else if ("com.landatia.sdk.ble.request_failed"
                        .equals(action)) {
                    // Retries only while no gatt_connected event has set btDevice. Each retry
                    // posts 300 after 1 s while conErrorTimes stays under 1000. con_Dev resets the
                    // count to 0, and the 102 timeout sets it to 10000, which ends retries.
                    if (btDevice == null) {
                        conErrorTimes++;

                        if (conErrorTimes < 1000) {
                            if(my_gattCharacteristic==null) {
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                    }
                                    handler.sendEmptyMessage(300);
                                }
                            }).start();}
                        }
                    }
                } else if ("com.landatia.sdk.ble.service_discovered"
                        .equals(action)) { // discovered service
                    displayGattServices(mBle
                            .getServices(mDeviceAddress));
                } else if ("com.landatia.sdk.ble.characteristic_read"
                        .equals(action)
                        || "com.landatia.sdk.ble.characteristic_changed"
                        .equals(action)) {
                    String str_c = bundle
                            .getString("UUID");
                    str_c = str_c.toUpperCase();

                    byte[] value_b = bundle
                            .getByteArray("VALUE");

                    // Each value from the watch is rebroadcast as type 1, with the bytes in "smsg"
                    // and "char" set to 3.
                    disTime = 10;
                    Log.i("", Tools.logbyte(value_b));
                    MyBleService.this.intent.putExtra("smsg", value_b);
                    MyBleService.this.intent.putExtra("type", 1);
                    MyBleService.this.intent.putExtra("char", 3);
                    sendBroadcast(MyBleService.this.intent);

                } else if ("com.landatia.sdk.ble.characteristic_notification"
                        .equals(action)) { // broadcast notification
                    System.out.println("BLE_CHARACTERISTIC_NOTIFICATION");
                }
            }

        }
    };

    /**
     * char0 is subscribed to and kept as the write target; char2 is only subscribed to.
     */
    private final String char0 = "a7c10002-5a1e-4d0e-9b2b-3f0c8e6d2a10";
    private final String char1 = "";
    private final String char2 = "a7c10003-5a1e-4d0e-9b2b-3f0c8e6d2a10";
    private final String char3 = "";

    /**
     * One intent is reused for every outgoing broadcast, and extras set by earlier broadcasts stay
     * on it unless overwritten.
     */
    private Intent intent = new Intent("com.example.communication.RECEIVER");

    int disTime;
    int conErrorTimes;

    /**
     * BLE device list
     */
    List<BluetoothDevice> dev_list = new ArrayList<BluetoothDevice>();
    /**
     * Scan state; it keeps repeated start requests from restarting the scan or adding extra 20 s
     * timers.
     */
    boolean isSacn = false;
    boolean iscon = false;
    boolean islost = false;
    /**
     * Counts resends through message 400; checkLogin resets it.
     */
    int timeout;
    /**
     * The last frame written, resent by message 400.
     */
    byte[] sendbyte = null;

    /**
     * Returns early when the requested state matches the current one. A started scan stops itself
     * after 20 s through message 101, which also broadcasts type 101.
     */
    private void scanLeDevice(final boolean enable) {
        if (mBle == null) {
            return;
        }
        if (enable == isSacn) {
            return;
        }
        if (enable) {
            isSacn = true;
            if (mBle != null) {
                dev_list.clear();
                System.out.println("");
                mBle.startScan();
            }
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        Thread.sleep(20000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    handler.sendEmptyMessage(101);
                }
            }).start();
        } else {
            isSacn = false;
            if (mBle != null) {
                mBle.stopScan();
            }
        }
    }

    /**
     * Created with the no-argument constructor during field setup, so it runs on the thread that
     * builds the service, normally the main thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 99) {
                beginBLE();
            } else if (msg.what == 100) {
                scanLeDevice(true);
            } else if (msg.what == 101) {
                scanLeDevice(false);
                intent.putExtra("type", msg.what);
                sendBroadcast(intent);

            } else if (msg.what == 102) {
                // Connection timeout. Setting conErrorTimes to 10000 stops request_failed retries
                // and iscon is released. If the link is still not ready, type 102 is broadcast and
                // disBle(mDeviceAddress) disconnects and forgets the target.
                iscon = false;
                conErrorTimes = 10000;
                if (my_gattCharacteristic == null) {
                    iscon = false;
                    intent.putExtra("type", msg.what);
                    sendBroadcast(intent);
                    disBle(mDeviceAddress);
                }
            } else if (msg.what == 103) {
                // Link ready. The device is broadcast, then time sync (10000) follows after 1.5 s
                // and step sync (10001) 1.5 s after that.
                iscon = false;
                intent.putExtra("type", msg.what);
                intent.putExtra("myDevice", btDevice);
                sendBroadcast(intent);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                        }
                        handler.sendEmptyMessage(10000);
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException e) {
                        }
                        handler.sendEmptyMessage(10001);
                    }
                }).start();
            } else if (msg.what == 200) {
                // islost flips on every RSSI reading, so sendpushmsg runs on every other one.
                if (!islost) {
                    islost = true;
                    String pushmsg = getString(R.string.lost) + "" + getString(R.string.reminder_against_lost);
                    sendpushmsg(pushmsg);
                } else {
                    islost = false;
                }
            } else if (msg.what == 300) {
                connBle(mDeviceAddress);
            } else if (msg.what == 10000) {
                checkTime();
            } else if (msg.what == 10001) {
                syncStep();
            } else if (msg.what == 400) {
                timeout++;
                sendMsg(sendbyte);
            } else if (msg.what == 500) {
                // Relies on btDevice having been set by the gatt_connected event.
                mBle.discoverServices(btDevice.getAddress());
            } else if (msg.what == 600) {
                if (my_gattCharacteristic == null) {
                    if (mDeviceAddress != null) {
                        connBle(mDeviceAddress);
                    }
                }
            } else if (msg.what == 700) {
                intent.putExtra("type", 700);
                intent.putExtra("dev_ids", pushDevlist());
                sendBroadcast(intent);
            } else if (msg.what == 800) {
                // Polling step, run only when the link is not ready. It loads the saved address if
                // there is no target, then scans; add_Dev connects once that address is found.
                if (my_gattCharacteristic == null) {
                    if (mDeviceAddress == null) {
                        mDeviceAddress = Tools.readBleAddress(getApplicationContext());
                    }
                    if (mDeviceAddress != null) {
                        System.out.println("");
                        scanLeDevice(true);
                    }
                }

            } else if (msg.what == 100000) {
                disBle(mDeviceAddress);
                disBle();
            } else if (msg.what == 200000) {
                checkTime();
            }
        }
    };

    BluetoothDevice btDevice;
    Dialog progressDialog = null;

    /**
     * Devices are deduplicated by name, so of two watches sharing a name only the first is kept.
     * Every find, duplicates included, rebroadcasts the list through 700. When the found address
     * is the target, scanning stops and the connection proceeds by name.
     */
    public void add_Dev(BluetoothDevice device) {
        boolean issame = false;
        for (BluetoothDevice odevice : dev_list) {
            if (odevice.getName().equals(device.getName())) {
                issame = true;
                break;
            }
        }
        if (!issame) {
            dev_list.add(device);
        }
        System.out.println("" + dev_list.size());
        handler.sendEmptyMessage(700);
        if (mDeviceAddress != null && mDeviceAddress.equals(device.getAddress())) {
            System.out.println("" + mDeviceAddress);
            scanLeDevice(false);
            con_Dev(device.getName());
        }
    }

    /**
     * For example, devices named W1 and W2 give "W1,W2"; an empty list gives "".
     */
    public String pushDevlist() {
        String dev_ids = "";
        for (BluetoothDevice odevice : dev_list) {
            if (dev_ids.equals("")) {
                dev_ids = odevice.getName();
            } else {
                dev_ids = dev_ids + "," + odevice.getName();
            }
        }
        return dev_ids;
    }

    /**
     * A null name is ignored. iscon blocks new attempts until 102 or 103 clears it. The current
     * link is dropped, and if the name is in dev_list its address becomes the target and 300
     * connects. Found or not, a 30 s timer ends in 102; when the name is not found, mDeviceAddress
     * keeps its previous value.
     */
    public void con_Dev(String dev_name) {

        if (dev_name != null) {
            if (iscon) {
                return;
            }
            iscon = true;
            if (mDeviceAddress != null) {
                mBle.disconnect(mDeviceAddress);
            }
            mDeviceName = dev_name;
            btDevice = null;
            for (BluetoothDevice device : dev_list) {
                if (!device.getName().equals(dev_name)) {
                    continue;
                }
                mDeviceAddress = device.getAddress();
                scanLeDevice(false);
                conErrorTimes = 0;
                handler.sendEmptyMessage(300);
                break;
            }

            contimeout = 0;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    while (contimeout < 30) {
                        contimeout++;
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                    }
                    handler.sendEmptyMessage(102);
                }
            }).start();
        }
    }

    int contimeout;

    /**
     * Subscribes to char0 and char2 and keeps char0 as the write target. When char0 is present,
     * 103 is posted and the address is saved for reconnection. Otherwise the link stays not ready
     * and the 102 timeout handles it.
     */
    private void displayGattServices(List<BleGattService> gattServices) {
        if (gattServices == null)
            return;
        String uuid = null;
        for (BleGattService gattService : gattServices) {

            HashMap<String, String> currentServiceData = new HashMap<String, String>();
            uuid = gattService.getUuid().toString().toLowerCase();
            System.out.println(uuid);
            List<BleGattCharacteristic> gattCharacteristics = gattService
                    .getCharacteristics();

            // Loops through available Characteristics.
            for (final BleGattCharacteristic gattCharacteristic : gattCharacteristics) {

                uuid = gattCharacteristic.getUuid().toString().toLowerCase();
                System.out.println(uuid);
                if (uuid.equals(char0.toLowerCase())) {
                    System.out.println(gattCharacteristic.getUuid().toString());
                    mBle.requestIndication(mDeviceAddress,
                            gattCharacteristic);
                    my_gattCharacteristic = gattCharacteristic;
                } else if (uuid.equals(char1.toLowerCase())) {
                    System.out.println(gattCharacteristic.getUuid().toString());

                } else if (uuid.equals(char2.toLowerCase())) {
                    System.out.println(gattCharacteristic.getUuid().toString());
                    mBle.requestIndication(mDeviceAddress,
                            gattCharacteristic);

                }
            }
        }
        if (my_gattCharacteristic != null) {
            handler.sendEmptyMessage(103);
            Tools.saveBleAddress(mDeviceAddress, getApplicationContext());
        }
        disTime = 10;

    }

    public void sendMsg(byte[] smsg) {

        // smsg needs at least two bytes. A frame starting with 1, 14 also clears the saved
        // address.
        if (smsg[0] == 1 && smsg[1] == 14) {
            Tools.saveBleAddress(null, MyBleService.this);
        }
        // When the link is not ready, a reconnect is requested and this frame is not written or
        // queued.
        if (my_gattCharacteristic == null) {
            if (mDeviceAddress != null) {
                connBle(mDeviceAddress);
            }
        } else {
            my_gattCharacteristic.setValue(smsg);
            mBle.requestWriteCharacteristic(mDeviceAddress,
                    my_gattCharacteristic, "");
            // Kept so that message 400 can resend it.
            sendbyte = smsg;
            System.out.println("" + Tools.logbyte(smsg));
        }
    }

    public void antilost2() {
        byte[] senda = Tools.makeCRC16(new byte[]{});
        sendMsg(senda);
    }


    public void antilost3() {
        byte[] senda = Tools.makeCRC16(new byte[]{});
        sendMsg(senda);
    }


    public void sendantilost() {
    }


    /**
     * Resets the resend counter before writing.
     */
    public void checkLogin() {
        byte[] senda = Tools.makeCRC16(new byte[]{});
        timeout = 0;
        sendMsg(senda);
    }


    public void checkTime() {
        // Writes the frame built by BLEsendMsg.syncTime.
        byte[] smsg = BLEsendMsg.syncTime();
        sendMsg(smsg);

    }

    public void syncStep() {
        // Goes through BleHandler rather than this service's sendMsg.
        byte[] smsg = Tools.makeSend(new byte[]{});
        BleHandler.getInstance(getApplication()).sendMsg(smsg);
    }


    /**
     * Uses the same "smartam" file as the settings models. A null mac removes the key, so
     * readBleMac then returns null.
     */
    public void saveBleMac(Context context, String mac) {
        // 获取SharedPreferences对象
        SharedPreferences sp = context.getSharedPreferences("smartam", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        if (mac == null) {
            editor.remove("blemac");
        } else {
            editor.putString("blemac", mac);
        }
        editor.commit();
    }

    public String readBleMac(Context context) {
        SharedPreferences sp = context.getSharedPreferences("smartam", MODE_PRIVATE);
        return sp.getString("blemac", null);
    }

    /**
     * Only broadcasts type 105 and takes no Bluetooth action.
     */
    public void disBle() {
        System.out.print("");
        intent.putExtra("type", 105);
        sendBroadcast(intent);
    }

    byte[] longByte = null;

    @Override
    public void onDestroy() {
        System.out.println("");
        // closeBle runs while mBle is still usable, before the service is unbound; clearing
        // isConThread ends the polling loop after its current sleep.
        closeBle();
        isConThread = false;
        unregisterReceiver(msgReceiver);
        unregisterReceiver(bluetoothState);
        try {
            unregisterReceiver(mBleReceiver);
        } catch (IllegalArgumentException e) {
            // beginBLE never ran: Bluetooth was never on while the SDK's service was bound
        }
        mContentResolver.unregisterContentObserver(smssReciever);
        unbindService(mServiceConnection);
        super.onDestroy();
    }

    private BleGattCharacteristic my_gattCharacteristic;
    int blenght;
    List<byte[]> smsglist = new ArrayList<byte[]>();

    /**
     * Requires mService from onServiceConnected; mBle is re-read from it each time.
     */
    public void connBle(String address) {
        if (address != null) {
            mBle = mService.getBle();
            mBle.requestConnect(address);
        }
    }

    /**
     * A null address does nothing. Otherwise it disconnects, forgets the target and broadcasts
     * 105.
     */
    public void disBle(String address) {
        if (address != null) {
            mBle.disconnect(address);
            mDeviceAddress = null;
            disBle();
        }
    }

}
