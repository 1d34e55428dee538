/*
 * Handles the broadcasts routed to this receiver. Actions other than SMS-received and
 * outgoing-call make it check the telephony call state. When the phone is ringing, sync is off and
 * the call switch is on, it broadcasts a type-6 SENDMSG intent with the caller's contact name or
 * number and pushmsg "phone". getName looks up a display name in the contacts provider and serves
 * the inline PhoneStateListener, which sends a similar type-6 broadcast with the raw number as
 * pushmsg. Both paths read the call switch at index 1 of Tools.readNoti.
 */
package com.zalderia.health.service;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zalderia.health.MyApplication;
import com.zalderia.health.tools.Tools;
import com.zalderia.health.tools.Utils;

import java.util.List;

public class PhoneReceiver extends BroadcastReceiver {
	private static final String TAG = PhoneReceiver.class.getSimpleName();
	/**
	 * Replaced on every onReceive; getName and the listener both read it.
	 */
	Context context;
	/**
	 * Reused by the listener only, so extras from an earlier call stay on it until overwritten.
	 */
	private Intent intent = new Intent( "com.example.communication.SENDMSG");

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		Log.i(TAG, "onceive: " + intent.getAction());

		// SMS and outgoing-call actions are accepted but do nothing; every other action goes to
		// sendPhoneState.
		if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {// 接收到短信
		} else if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {// 去电
			// 暂时监听不了
		} else {
			sendPhoneState(context, intent);
		}

	}
	void sendPhoneState(Context context, Intent intent) {
		String incomingNumber = "";
		TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Reads the current state from TelephonyManager rather than from the broadcast's extras;
		// only the ringing state sends anything.
		switch (tManager.getCallState()) {
		case TelephonyManager.CALL_STATE_RINGING:
			if (MyApplication.isSyncing) {
				return;
			}

			/*
			 * TelephonyManager.CALL_STATE_IDLE ：空闲
			 * TelephonyManager.CALL_STATE_OFFHOOK：摘机
			 * TelephonyManager.CALL_STATE_RINGING：响铃
			 */
			List<Integer> openList = Tools.readNoti(context);
			// Index 1 is the call switch; 0 turns off call forwarding.
			if(openList.get(1)==0)
				return;

			try {
				// If the name lookup throws, incomingNumber keeps the raw number; if reading the
				// extra throws, it stays "".
				incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
				incomingNumber = Utils.getContactNameFromPhoneNum(context, incomingNumber);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A fresh Intent each time, so no extras carry over from earlier calls.
			Intent intent1 = new Intent( "com.example.communication.SENDMSG");//发送广播
			intent1.putExtra("pushname", incomingNumber);
			intent1.putExtra("pushmsg","phone");
			intent1.putExtra("type", 6);
			intent1.setPackage(context.getPackageName());
			context.sendBroadcast(intent1);

			break;

		default:
			break;
		}
	}
	public String getName(String mNumber){
	String name="Phone";
	// The lookup runs only below API 23 or when WRITE_CONTACTS is granted; otherwise the result is
	// "Phone".
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.checkSelfPermission(
				Manifest.permission.WRITE_CONTACTS)
				== PackageManager.PERMISSION_GRANTED) {

			String[] projection = new String[]{
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.Phone.NUMBER

			};
			Cursor cursor = context.getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					projection, ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?",
					new String[]{String.valueOf(mNumber)}, null);

			if (cursor == null)
				System.out.print("getPeople null");
			else{
				// Every matching row is read, so the last row's name is returned.
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					int nameFieldColumnIndex = cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
					name = cursor.getString(nameFieldColumnIndex);
					Log.i("Contacts", name + " .... " + nameFieldColumnIndex);
				}
				cursor.close();
			}
	}
	return name;}

	/**
	 * 监听来电
	 */
	PhoneStateListener listener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);

			// Only the ringing state sends; the idle and off-hook states do nothing.
			switch (state) {
			// 电话等待接听
			case TelephonyManager.CALL_STATE_RINGING:
				List<Integer> openList = Tools.readNoti(context);
				if(openList.get(1)!=0){
				// pushname carries the contact name from getName, and pushmsg carries the raw
				// number.
				intent.putExtra("pushname", getName(incomingNumber));		
				intent.putExtra("pushmsg",incomingNumber);
				intent.putExtra("type", 6);
				intent.setPackage(context.getPackageName());
				context.sendBroadcast(intent);
				System.out.println("cell"+incomingNumber);
				}
				break;
			// TelephonyManager.CALL_STATE_IDLE：空闲
			case TelephonyManager.CALL_STATE_IDLE:
				break;
			// 电话接听
			case TelephonyManager.CALL_STATE_OFFHOOK:

				break;
			}
		}

	};
}
