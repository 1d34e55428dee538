/*
 * Keeps one shared helper that asks the BLE library to connect to a single device address and then
 * follows the library's broadcasts for that address. conBle moves the receiver onto the new
 * context, stores the address and IBle, registers through reg and only then requests the
 * connection. The receiver sets the connected flag on connect and disconnect events and walks the
 * discovered services once discovery finishes. conBle has to run before reg or the receiver, since
 * both read the stored context, address and IBle.
 */
package com.zalderia.health.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.landatia.sdk.ble.BleGattCharacteristic;
import com.landatia.sdk.ble.BleGattService;
import com.landatia.sdk.ble.BleService;
import com.landatia.sdk.ble.IBle;
import com.zalderia.health.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class ConBle {

	/**
	 * Single lazily created instance, shared through getInstance.
	 */
	static ConBle conBle=null;
	/**
	 * Set true by a connected broadcast for the stored address; set false by a disconnect, or when
	 * reg finds no services.
	 */
	private boolean mConnected = false;
	
	public IBle mBle;
	public String mDeviceAddress;
	private Context context;

	private String mDeviceName;

	
	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized ConBle getInstance() {
		if (conBle == null) {
			conBle = new ConBle();
		}
		return conBle;
	}
	
	
	public void conBle( Context context, String address,IBle mBle) {
		// Unregisters from the previous context before it is replaced, so the receiver is not left
		// registered on an old context when the app reconnects.
		if (this.context != null) {
			this.context.unregisterReceiver(mBleReceiver);
		}
		this.context = context;
		this.mDeviceAddress = address;
		this.mBle = mBle;
		reg();
		mBle.requestConnect(mDeviceAddress);
		
	}

	public void reg() {
		// Only senders holding the app's receiver permission can deliver the library's actions
		// here.
		context.registerReceiver(mBleReceiver, BleService.getIntentFilter(), MyApplication.RECEIVER_PERMISSION, null);
		ArrayList<BleGattService> bgs = mBle.getServices(mDeviceAddress);
		// A null list and an empty list both mean not connected; a non-empty list leaves the flag
		// as it was.
		if (bgs == null || bgs.size() == 0) {
			mConnected = false;
		}
	}

	private final BroadcastReceiver mBleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bdl = intent.getExtras();
			// Broadcasts whose ADDRESS extra differs from the stored address are ignored.
			if (mDeviceAddress.equals(bdl.getString("ADDRESS"))) {
				String action = intent.getAction();
				if ("com.landatia.sdk.ble.gatt_connected".equals(action)) {
					mConnected = true;
				} else if ("com.landatia.sdk.ble.gatt_disconnected".equals(action)) {
					mConnected = false;
				} else if ("com.landatia.sdk.ble.service_discovered"
						.equals(action)) {
					// 显示远程蓝牙设备所支持的服务和Characteristics
					displayGattServices(mBle.getServices(mDeviceAddress));
				}
			}
		}
	};

	private void displayGattServices(List<BleGattService> gattServices) {
		if (gattServices == null)
			return;
		String uuid = null;
		for (BleGattService gattService : gattServices) {
			uuid = gattService.getUuid().toString().toUpperCase();
			List<BleGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();
			for (BleGattCharacteristic gattCharacteristic : gattCharacteristics) {
				uuid = gattCharacteristic.getUuid().toString().toUpperCase();
			}
		}
	}
}
