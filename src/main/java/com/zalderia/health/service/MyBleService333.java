/*
 * Runs as a sticky started service that binds to the BLE library's BleService. Once the binder
 * arrives and Bluetooth is enabled, it hands the IBle to ScanBle so that ScanBle can look for
 * devices. Commands arrive as SENDMSG broadcasts, and type 2 starts a scan. Scan results come back
 * through the listener: found devices are logged, and a stop (type -1) is rebroadcast on the
 * RECEIVER action, limited to this package, through send. onCreate binds and registers, and
 * onDestroy undoes both.
 */
package com.zalderia.health.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.landatia.sdk.ble.BleService;
import com.landatia.sdk.ble.IBle;
import com.zalderia.health.MyApplication;
import com.zalderia.health.action.BleScanListener;
import com.zalderia.health.tools.Tools;

import java.util.List;

public class MyBleService333 extends Service {
	
	private BleService mService;
    private IBle mBle;
    /**
     * One Intent is reused for every send call, so extras added by earlier calls stay on it unless
     * a later call overwrites them.
     */
    private Intent intent = new Intent( "com.example.communication.RECEIVER");
	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service cannot be bound; it is driven by broadcasts.
		return null;
	}

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
                                       IBinder rawBinder) {
			// The cast expects the local binder that BleService returns in this process.
			mService = ((BleService.LocalBinder) rawBinder).getService();
			mBle = mService.getBle();
			// Scanning is set up only when the library supplies an IBle and the adapter is on;
			// otherwise ScanBle is not initialised from here.
			if (mBle != null && mBle.adapterEnabled()) {
				refScan();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName classname) {
			// Only mService is cleared; mBle keeps its last value.
			mService = null;
		}
	};
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		Intent bindIntent = new Intent(getApplication(),
				BleService.class);
		bindService(bindIntent, mServiceConnection,
				Context.BIND_AUTO_CREATE);
		msgReceiver = new MsgReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.communication.SENDMSG");
		registerReceiver(msgReceiver, intentFilter, MyApplication.RECEIVER_PERMISSION, null);
	}

	private MsgReceiver msgReceiver;

	@Override
	public void onDestroy() {
		unregisterReceiver(msgReceiver);
		unbindService(mServiceConnection);
		super.onDestroy();
	}
	
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// START_STICKY asks the system to recreate the service after it is killed; the start
    	// intent itself is not read.
    	return START_STICKY;
    }
    
    public void refScan() {
        ScanBle.getInstance().initBle(getApplication(), mBle, new BleScanListener() {
			@Override
			public void onChange(int type,
					List<BluetoothDevice> olist) {
				// ScanBle reports 1 with the device list each time a device is found and -1 when
				// the scan stops. Positive types only log names; any other type is forwarded, so
				// -1 becomes a broadcast with type -1 and no extra key.
				if(type>0){
					for (BluetoothDevice s : olist) {
					Log.i("devname == ", "" + s.getName());
					}
				}else{
					send(type,null,null);
				}
			}
		});
    }
    
    public class MsgReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			int type = intent.getIntExtra("type", 0);
			// Type 2 starts a scan; ScanBle ignores the request if it is already scanning or has
			// no IBle yet.
			if (type == 2) {
				Tools.showAlert3(getApplication(), "开始"+"111");
				ScanBle.getInstance().scanLeDevice(true);
			}else if (type == 3) {
				String devname = intent.getStringExtra("dev_name");
			}else if (type == 1) {
				byte[] b = new byte[1]; b[0]=0;
				b = intent.getByteArrayExtra("smsg");
			}
		}
	}

	public void send(int type,String key,String msg){
		intent.putExtra("type", type);
		if(key!=null){
			intent.putExtra(key, msg);
		}
		// Restricts delivery to receivers in this app's package.
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
}
