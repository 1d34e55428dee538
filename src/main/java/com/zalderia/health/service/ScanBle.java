/*
 * Wraps BLE scanning in a shared instance. initBle stores the context, IBle and listener and
 * registers for the library's broadcasts; scanLeDevice starts or stops the scan. Each device_found
 * broadcast goes through mHandler, which adds new devices to devlist and reports the whole list to
 * the listener with type 1. Ten seconds after a start, the handler stops the scan and reports -1
 * with a null list.
 */
package com.zalderia.health.service;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.landatia.sdk.ble.BleService;
import com.landatia.sdk.ble.IBle;
import com.zalderia.health.MyApplication;
import com.zalderia.health.action.BleScanListener;

import java.util.ArrayList;
import java.util.List;

public class ScanBle {

	static ScanBle scanBle=null;
	/**
	 * Scan length in milliseconds: 10000 ms is 10 seconds.
	 */
	private static final long SCAN_PERIOD = 10000;

	private static final int REQUEST_ENABLE_BT = 1;
	private boolean mScanning;
	public IBle mBle;
	private Context context;

	
	BleScanListener bleScanListener;
	public static synchronized ScanBle getInstance() {
		if (scanBle == null) {
			scanBle = new ScanBle();
		}
		return scanBle;
	}
	
	public void initBle( Context context, IBle mBle,BleScanListener bleScanListener) {
		this.context = context;
		this.mBle = mBle;
		this.bleScanListener = bleScanListener;
		reg();
		
	}

	public void reg() {
		// Only senders holding the app's receiver permission can deliver the library's actions
		// here.
		context.registerReceiver(mBleReceiver, BleService.getIntentFilter(), MyApplication.RECEIVER_PERMISSION, null);
	} 
	private final BroadcastReceiver mBleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.landatia.sdk.ble.not_supported".equals(action)) {
			} else if ("com.landatia.sdk.ble.device_found".equals(action)) {
				BluetoothDevice device = intent.getExtras().getParcelable(
						"DEVICE");
				// Passed to the handler so that list updates and listener calls run on the
				// handler's thread.
				Message m = new Message();
				m.what = 1;
				m.obj = device;
				mHandler.sendMessage(m);
			} else if ("com.landatia.sdk.ble.no_bt_adapter".equals(action)) {

			}
		}
	};

	List<BluetoothDevice> devlist = new ArrayList<BluetoothDevice>();
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// BluetoothDevice equality compares addresses, so a device found twice is stored
				// only once.
				if (!devlist.contains(msg.obj)) {
					devlist.add((BluetoothDevice) msg.obj);
				}
				// The listener is called on every found broadcast, duplicates included, and always
				// receives the same list object.
				bleScanListener.onChange(1,devlist);
				/*加载数据到设备列表*/
			} else if (msg.what == 2) {
				scanLeDevice(false);
			}
		};
	};	
	
	
	public void scanLeDevice(final boolean enable) {
		// Does nothing when no IBle has been set or when the scan is already in the requested
		// state.
		if (mBle == null || enable == mScanning)
			return;
		if (enable) {
			// 10秒后停止扫描
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					// Message 2 makes the handler call scanLeDevice(false).
					mHandler.sendEmptyMessage(2);
				}
			}, SCAN_PERIOD);
			mScanning = true;
			// Cleared at each start, so the list holds only devices from the current scan.
			devlist.clear();
			if (mBle != null) {
				mBle.startScan();
			}
		} else {
			mScanning = false;
			if (mBle != null) {
				mBle.stopScan();
				// The listener is told -1 only when a running scan actually stops.
				bleScanListener.onChange(-1,null);
			}
		}
	}
}
