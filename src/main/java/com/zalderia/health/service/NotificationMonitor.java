/*
 * Listens to notifications as they are posted and removed, keeps a static snapshot of the active
 * ones, and forwards the ticker text from chosen apps. The forwarded text goes out as a type-4
 * broadcast on the SENDMSG action, which MyBleService333 also registers for. Each post or removal
 * first refreshes the snapshot through updateCurrentNotifications; onCreate also triggers one
 * refresh through the handler. A posted notification is dropped when it has no ticker text, when
 * MyApplication.isSyncing is set, or when it comes from the phone or messaging package; otherwise
 * the per-app switches from Tools.readNoti decide whether it is sent. A separate receiver on
 * ACTION_NLS_CONTROL can cancel the newest notification or all of them.
 */
package com.zalderia.health.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import com.zalderia.health.MyApplication;
import com.zalderia.health.tools.Tools;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 这个类只负责监控是否有notification 产生并且提供了两个方法来获取或者取消所有notification
 * 
 *
 */
public class NotificationMonitor extends NotificationListenerService {

	private static final String TAG_PRE = "["
			+ NotificationMonitor.class.getSimpleName() + "] ";
	private static final String TAG = "SevenNLS";
	/**
	 * The last posted and last removed notifications are held in statics, shared across instances.
	 */
	public static StatusBarNotification mPostedNotification;
	public static StatusBarNotification mRemovedNotification;

	public static final String ACTION_NLS_CONTROL = "com.zalderia.BizzaroHealth.NLSCONTROL";

	private static final int EVENT_UPDATE_CURRENT_NOS = 0;

	/**
	 * Holds at most one element: the latest active-notification array, at index 0.
	 */
	public static List<StatusBarNotification[]> mCurrentNotifications = new ArrayList<StatusBarNotification[]>();

	/**
	 * Length of that array, used by cancel_last as the index bound.
	 */
	public static int mCurrentNotificationsCounts = 0;

	private CancelNotificationReceiver mReceiver = new CancelNotificationReceiver();
	// 发送广播
	private Intent intent = new Intent( "com.example.communication.SENDMSG"); 
	@Override
	public void onCreate() {
		super.onCreate();
		logNLS("onCreate...");
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_NLS_CONTROL);
		registerReceiver(mReceiver, filter, MyApplication.RECEIVER_PERMISSION, null);
		// Queued on the handler so that the first snapshot is taken after onCreate has returned.
		mMonitorHandler.sendMessage(mMonitorHandler
				.obtainMessage(EVENT_UPDATE_CURRENT_NOS));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
		logNLS("onDestroy");
	}

	@Override
	public IBinder onBind(Intent intent) {
		logNLS("onBind...");
		return super.onBind(intent);
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		// The refresh runs before any filtering, so the count stays current even for notifications
		// that are skipped later.
		updateCurrentNotifications();
		
		if (sbn == null || sbn.getNotification() == null || sbn.getNotification().tickerText == null) {
            return;
        }
        
        Log.i(TAG, "fileName: " + fileName);
        
		String conmsg = sbn.getNotification().tickerText.toString();
		logNLS(sbn.getNotification().tickerText);
		// While syncing, nothing is forwarded, but the snapshot above has still been refreshed.
		if (MyApplication.isSyncing) {
			return;
		}
		
		String pagename ="";
		logNLS("onNotificationPosted...");
		logNLS(sbn.getPackageName());
		logNLS("have " + mCurrentNotificationsCounts + " active notifications");
		mPostedNotification = sbn;
		PackageManager pm = getPackageManager();
		// Every installed package is checked with endsWith. The label of the last match wins, so a
		// notification from "a.b" could take the label of "x.a.b" if that package comes later;
		// with no match, pagename stays empty.
		List<PackageInfo> pakageinfos = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		for (PackageInfo packageInfo : pakageinfos) {
			if(packageInfo.packageName.endsWith(sbn.getPackageName())){
				System.out.println(packageInfo.applicationInfo.loadLabel(pm).toString());
				pagename = packageInfo.applicationInfo.loadLabel(pm).toString();
			}
		}
		System.out.println(pagename + "a@&8" +conmsg );
		// Notifications from these two packages are never forwarded from this point.
		if(sbn.getPackageName().equals("com.android.phone") || sbn.getPackageName().equals("com.android.mms") ){
			return;
		}
		System.out.println(pagename + "a@&8" +conmsg );
		// Element 2 of the list acts as a gate: when it is 0, nothing is sent. Each element from 2
		// to 12 that equals 1 lets the package paired with it below through; for example, element
		// 8 equal to 1 allows that package. The list must have at least 13 elements, or get
		// throws.
		List<Integer> openList = Tools.readNoti(getApplicationContext());
		if(openList.get(2)!=0){		
		if((openList.get(2)==1&&sbn.getPackageName().equals("com.android.mms"))   		
		||(openList.get(3)==1&&sbn.getPackageName().equals("com.tencent.mm"))
				||(openList.get(4)==1&&sbn.getPackageName().equals("com.tencent.mobileqq"))
				||(openList.get(5)==1&&sbn.getPackageName().equals("com.sina.weibo"))
				||(openList.get(6)==1&&sbn.getPackageName().equals("com.facebook.katana"))
				||(openList.get(7)==1&&sbn.getPackageName().equals("com.twitter.android"))
				||(openList.get(8)==1&&sbn.getPackageName().equals("com.whatsapp"))
				||(openList.get(9)==1&&sbn.getPackageName().equals("com.facebook.orca"))
				||(openList.get(10)==1&&sbn.getPackageName().equals("com.instagram.android"))
				||(openList.get(11)==1&&sbn.getPackageName().equals("com.linkedin.android"))
				||(openList.get(12)==1&&sbn.getPackageName().equals("com.skype.rover"))
				){
			// Sends the app label as pushname, the ticker text as pushmsg and type 4, to this
			// package only.
			intent.putExtra("pushname", pagename);
			intent.putExtra("pushmsg",conmsg);
			intent.putExtra("type", 4);
			intent.setPackage(getPackageName());
			sendBroadcast(intent);			
		}
		}
	}

	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * External-storage path that is only written to the log in onNotificationPosted.
     */
    String fileName = Environment.getExternalStorageDirectory() + "/Noticetest.txt";
	
	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
		updateCurrentNotifications();
		logNLS("removed...");
		logNLS("have " + mCurrentNotificationsCounts + " active notifications");
		// A removal only refreshes the snapshot and records the notification; nothing is
		// broadcast.
		mRemovedNotification = sbn;


	}

	private void updateCurrentNotifications() {
		// Exceptions are only logged; if one happens after the set, the snapshot is replaced but
		// the count keeps its previous value.
		try {
			StatusBarNotification[] activeNos = getActiveNotifications();
			// A placeholder is added once so that set(0, ...) has a slot to replace.
			if (mCurrentNotifications.size() == 0)
				mCurrentNotifications.add(null);

			mCurrentNotifications.set(0, activeNos);
			mCurrentNotificationsCounts = activeNos.length;
		} catch (Exception e) {
			logNLS("Should not be here!!");
			e.printStackTrace();
		}
	}

	public static StatusBarNotification[] getCurrentNotifications() {

		// Returns null until the first refresh has added the slot.
		if (mCurrentNotifications.size() == 0) {
			logNLS("mCurrentNotifications size is ZERO!!");
			return null;
		}
		return mCurrentNotifications.get(0);
	}

	/**
	 * Built without an explicit looper, so it uses the looper of the thread that creates the
	 * service.
	 */
	private Handler mMonitorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case EVENT_UPDATE_CURRENT_NOS:
				updateCurrentNotifications();
				break;
			}
		}
	};

	private static void logNLS(Object object) {
		Log.i(TAG, TAG_PRE+object);
	}

	class CancelNotificationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || intent.getAction() == null
					|| !intent.getAction().equals(ACTION_NLS_CONTROL))
				return;
			String command = intent.getStringExtra("command");
			// cancel_last cancels the final entry of the snapshot at index count - 1; with 3
			// active notifications, that is index 2. It needs a count of at least 1.
			if (TextUtils.equals(command, "cancel_last")) {
				if (mCurrentNotifications != null
						&& mCurrentNotificationsCounts >= 1) {
					StatusBarNotification sbnn = getCurrentNotifications()[mCurrentNotificationsCounts - 1];
					cancelNotification(sbnn.getPackageName(), sbnn.getTag(), sbnn.getId());
				}
			} else if (TextUtils.equals(command, "cancel_all")) {
				cancelAllNotifications();
			}
		}
	}

}
