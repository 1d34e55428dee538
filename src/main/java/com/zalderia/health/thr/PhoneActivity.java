/*
 * Lists up to five phonebook contacts loaded with Tools.getPhone. The list is reloaded on create
 * and on every restart, so a contact added in PhoneAddActivity appears on return. A footer view is
 * shown only while fewer than five contacts exist. Saving turns each contact into two CRC-checked
 * frames, one for the name and one for the number, collected in blist.
 */
package com.zalderia.health.thr;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.zalderia.health.BaseActivity;
import com.zalderia.health.R;
import com.zalderia.health.action.MyOnClickListener;
import com.zalderia.health.adapter.PhoneListAdapter;
import com.zalderia.health.model.PhoneModel;
import com.zalderia.health.tools.Tools;
import com.zalderia.health.tools.TransUtils;
import com.zalderia.health.ui.PhoneFootView;

import java.util.ArrayList;
import java.util.List;

public class PhoneActivity extends BaseActivity{

	Context context;
	/**
	 * The five empty models first given to the adapter are replaced by the stored contacts through
	 * getMsg before onCreate returns.
	 */
	List<PhoneModel> msglist = new ArrayList<PhoneModel>();
	PhoneListAdapter listAdapter;
	ListView listView;
	PhoneFootView phoneFootView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_phone);
		changeTitle(getString(R.string.mini_phonebook));
		showBack();
		showRightText(getString(R.string.save), new MyOnClickListener(){
			@Override
			public void onClick(View btn) {
				saveAction();
			}
		});
		context=this;
		for(int i=0;i<5;i++){
			PhoneModel phone = new PhoneModel();
			msglist.add(phone);
		}

		listView=(ListView) findViewById(R.id.listview);
		listAdapter = new PhoneListAdapter(context, msglist);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(listAdapter);
		listView.setOnItemLongClickListener(listAdapter);
		getMsg();
	}

	//保存操作
	public void saveAction(){
		List<byte[]> blist = new ArrayList<byte[]>();
		for(int i = 0;i<msglist.size();i++){

			PhoneModel phoneModel = msglist.get(i);
			// Name and number are encoded with the platform default charset and passed through
			// get32Bytes, then cut to at most 15 bytes below.
			byte[] name = TransUtils.get32Bytes(phoneModel.name.getBytes());
			byte[] phone = TransUtils.get32Bytes(phoneModel.phone.getBytes());
			
			byte[] nameByte=null;
			byte[] phoneByte=null;
			if(name.length>15){
				nameByte=new byte[15];
				System.arraycopy(name, 0, nameByte, 0, 15);
			}else{
				nameByte=new byte[name.length];
				System.arraycopy(name, 0, nameByte, 0, name.length);
			}
			if(phone.length>15){
				phoneByte=new byte[15];
				System.arraycopy(phone, 0, phoneByte, 0, 15);
			}else{
				phoneByte=new byte[phone.length];
				System.arraycopy(phone, 0, phoneByte, 0, phone.length);
			}
			byte by1=0;
			byte by2=0;
			// The tag's high nibble is the contact position, 1 to 5. Its low nibble is 1 for the
			// name and 2 for the number. A position past the fifth keeps tag 0.
			if(i==0){
				by1=0x11;
				by2=0x12;
			}else if(i==1){
				by1=0x21;
				by2=0x22;
			}else if(i==2){
				by1=0x31;
				by2=0x32;
			}else if(i==3){
				by1=0x41;
				by2=0x42;
			}else if(i==4){
				by1=0x51;
				by2=0x52;
			}
			
			// The length byte counts the 3 header bytes plus the payload, so a 5-byte name gives
			// de 08 11 followed by those 5 bytes.
			int lenght1 = nameByte.length+3;
			byte[] sendB1 = new byte[3];  
			sendB1[0]=(byte)0xde;
			sendB1[1]=(byte)(lenght1&0xFF);
			sendB1[2]=by1;
			byte[] sendB1OK = addBytes(sendB1, nameByte);
			
			
			int lenght2 = phoneByte.length+3;
			byte[] sendB2 = new byte[3];  
			sendB2[0]=(byte)0xde;
			sendB2[1]=(byte)(lenght2&0xFF);
			sendB2[2]=by2;
			byte[] sendB2OK = addBytes(sendB2, phoneByte);
			
			byte[] crc1 =Tools.makeCRC16(sendB1OK);
			byte[] crc2 =Tools.makeCRC16(sendB2OK);
			
			blist.add(crc1);
			blist.add(crc2);
		}
		if(blist.size()>0){
		}
	}

	/**
	 * Returns a new array holding data1 followed by data2.
	 */
	public byte[] addBytes(byte[] data1, byte[] data2) { 
		byte[] data3 = new byte[data1.length + data2.length]; 
		System.arraycopy(data1, 0, data3, 0, data1.length); 
		System.arraycopy(data2, 0, data3, data1.length, data2.length); 
		return data3; 
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		getMsg();
	}

	public void getMsg(){
		// The same list object is cleared and refilled because the adapter was built on it.
		// notifyDataSetChanged then redraws it.
		msglist.clear();
		msglist.addAll(Tools.getPhone(context));
		listAdapter.notifyDataSetChanged();
		refFoot();
	}

	public void refFoot(){
		// The old footer is removed first, so repeated reloads leave at most one footer.
		listView.removeFooterView(phoneFootView);
		if(msglist.size()<5){
			phoneFootView= new PhoneFootView(context);
			listView.addFooterView(phoneFootView);
		}
	}

	public void addPhone(){
		Intent intent = new Intent(context,PhoneAddActivity.class);
		startActivity(intent);
	}

}
