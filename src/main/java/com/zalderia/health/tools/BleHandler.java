/*
 * Sends commands as broadcasts of one shared Intent with action com.example.communication.SENDMSG,
 * each tagged by an integer type, and listens for com.example.communication.RECEIVER broadcasts.
 * The type of each incoming broadcast decides which device state is updated and which SubObserver
 * targets are notified. A single instance is created on the first getInstance call, and its
 * constructor registers the receiver and broadcasts a search (type 2). iscon and myDevice are set
 * by incoming type 103 and cleared by type 105 or disBle, and sendMsg checks iscon before sending.
 * Incoming type 1 packets are joined into one frame, whose total length comes from the first
 * packet, and the frame then goes to musicCon or to the observers.
 */
package com.zalderia.health.tools;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.zalderia.health.MainActivity;
import com.zalderia.health.MyApplication;
import com.zalderia.health.R;
import com.zalderia.health.observer.SubObserver;
import com.zalderia.health.one.DevListActivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class BleHandler {
    private static BleHandler instance;
    private static final String TAG = "BleHandler";

    public BluetoothDevice recDevice;
    public BluetoothDevice myDevice;
    private Context context;
    /**
     * The same Intent object is reused for every outgoing command, so extras set by an earlier
     * call (smsg, dev_name, isback) stay on it and travel with later broadcasts.
     */
    public Intent sendIntent = new Intent("com.example.communication.SENDMSG");

    public boolean iscon = false;

    /**
     * Frame being rebuilt from incoming type 1 packets; it is null between frames.
     */
    byte[] databyte;
    /**
     * Expected total frame length read from the first packet; 0 means the next packet starts a new
     * frame.
     */
    int datalenght = 0;

    private BleHandler(Context context) {
        this.context = context;
        startBLE();
        searchDev();
    }

    /**
     * The receiver is registered at most once, but each call broadcasts another search request.
     */
    public void startBle(){
        startBLE();
        searchDev();
    }

    /**
     * Only the Context from the first call is kept; later calls return the same instance and
     * ignore their argument.
     */
    public static synchronized BleHandler getInstance(Context context) {
        if (instance == null) {
            instance = new BleHandler(context);
        }
        return instance;
    }

    public void sendMsg(byte[] smsg) {
        if (!iscon) {
            Tools.showAlert3(context, context.getString(R.string.please_connect_the_device));
        } else {
            // Resetting the length makes the next incoming packet count as the head of a new reply
            // frame, even if a partial frame was pending.
            datalenght = 0;
            sendIntent.putExtra("smsg", smsg);
            sendIntent.putExtra("type", 1);
            context.sendBroadcast(sendIntent);
        }
    }

    public void searchDev() {
        sendIntent.putExtra("type", 2);
        context.sendBroadcast(sendIntent);
    }

    public void beginBle(){
        sendIntent.putExtra("type", 99);
        context.sendBroadcast(sendIntent);
    }

    public void changeBack(boolean isBack) {
        sendIntent.putExtra("type", 9);
        sendIntent.putExtra("isback", isBack);
        context.sendBroadcast(sendIntent);
    }

    public void conBle(String dev_name) {
        sendIntent.putExtra("type", 3);
        sendIntent.putExtra("dev_name", dev_name);
        context.sendBroadcast(sendIntent);
    }

    public void recBle(String dev_name) {
        sendIntent.putExtra("type", 8);
        sendIntent.putExtra("dev_name", dev_name);
        context.sendBroadcast(sendIntent);
    }


    /**
     * Local state is cleared before the broadcast, so sendMsg refuses at once without waiting for
     * a type 105 reply.
     */
    public void disBle() {
        iscon = false;
        myDevice = null;

        sendIntent.putExtra("type", 7);
        context.sendBroadcast(sendIntent);
    }

    public void clearCache(){
        sendIntent.putExtra("type", 10);
        context.sendBroadcast(sendIntent);
    }

    private MsgReceiver msgReceiver;

    /**
     * A non-null msgReceiver marks the receiver as registered; only senders holding
     * MyApplication.RECEIVER_PERMISSION can reach it.
     */
    private void startBLE() {
        if (msgReceiver != null) {
            return;
        }
        msgReceiver = new MsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.communication.RECEIVER");
        context.registerReceiver(msgReceiver, intentFilter, MyApplication.RECEIVER_PERMISSION, null);
    }

    private class MsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getIntExtra("type", 0);
            int charIndex = intent.getIntExtra("char", 0);
            Map<String, Object> objects = new HashMap<>();
            objects.put("key", type);
            objects.put("charIndex", charIndex);
            // Every branch shares the objects map, which carries type under key and the char extra
            // under charIndex.
            if (type == 700) {
                String dev_ids = intent.getStringExtra("dev_ids");
                System.out.print("aaaa====" + dev_ids);
                objects.put("msg", dev_ids);
                // Device ids arrive comma-separated; an empty string gives a one-element list
                // holding an empty string.
                MyApplication.getInstance().devList = Arrays.asList(dev_ids.split(","));
                SubObserver.getInstance().nodifyObservers(DevListActivity.class, objects);
            } else if (type == 101) {
                SubObserver.getInstance().nodifyObservers(DevListActivity.class, objects);
            } else if (type == 102) {
                SubObserver.getInstance().nodifyObservers(DevListActivity.class, objects);
            } else if (type == 103) {
                // Types 103 and 105 set and clear the device and flag that sendMsg and OrderNo
                // read.
                myDevice = intent.getParcelableExtra("myDevice");
                iscon = true;
                SubObserver.getInstance().nodifyObservers(DevListActivity.class, objects);
                SubObserver.getInstance().nodifyObservers(MainActivity.class, objects);
            } else if (type == 104) {
                recDevice = intent.getParcelableExtra("recDevice");
                SubObserver.getInstance().nodifyObservers(DevListActivity.class, objects);
            } else if (type == 105) {
                datalenght = 0;
                iscon = false;
                myDevice = null;
                SubObserver.getInstance().nodifyObservers(MainActivity.class, objects);
            } else if (type == 800) {
                // ignored
            } else if (type == 1) {
                byte[] smsg = intent.getByteArrayExtra("smsg");
                if (smsg == null) {
                    return;
                }
                Log.i("123", Tools.logbyte(smsg));
                // the first packet carries the total length in bytes 2-3 (little endian);
                // following packets are appended until that length is reached
                if (datalenght == 0 || databyte == null) {
                    // A head packet shorter than 4 bytes cannot hold the length bytes, so
                    // reassembly is abandoned.
                    if (smsg.length < 4) {
                        datalenght = 0;
                        databyte = null;
                        return;
                    }
                    // Bytes 3 and 2 go, in that order, into the low half of a 4-byte array before
                    // conversion; a result of 0 makes the head packet exceed it, so it is dropped
                    // below.
                    byte[] countl = new byte[]{0, 0, smsg[3], smsg[2]};
                    datalenght = TransUtils.Bytes2Dec(countl);
                    databyte = smsg;
                } else {
                    databyte = byteMerger(databyte, smsg);
                }
                Log.i("123", datalenght + ":" + databyte.length);
                // With a length of 20, packets of 12 and 8 bytes reach exactly 20 and are
                // dispatched; 12 then 10 bytes give 22, and the frame is discarded.
                if (databyte.length > datalenght) {
                    datalenght = 0;
                    databyte = null;
                    return;
                }
                if (datalenght == databyte.length) {
                    datalenght = 0;
                    // Frames starting 0x04 0x04 pass their fifth byte to musicCon instead of going
                    // to the observers; frames of 4 bytes or fewer are discarded.
                    if (databyte[0] == 0x04 && databyte[1] == 0x04) {
                        if (databyte.length <= 4) {
                            databyte = null;
                            return;
                        }
                        MyApplication.getInstance().musicCon(databyte[4]);
                    } else {
                        objects.put("smsg", databyte);
                        // Other complete frames go to the SubObserver overload that takes no
                        // target class, with the bytes under smsg.
                        SubObserver.getInstance().nodifyObservers(objects);
                    }
                    databyte = null;
                }
            }
        }
    }

    /**
     * Returns a new array holding bt1 followed by bt2; neither input is changed.
     */
    public byte[] byteMerger(byte[] bt1, byte[] bt2) {
        byte[] bt3 = new byte[bt1.length + bt2.length];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
        return bt3;
    }
}
