/*
 * Lets the user pick a device language from English, Chinese and Russian and sends the choice over
 * Bluetooth when Save is tapped. sendSelection sends the adapter's select1 index in a frame built
 * by Tools.makeSend. The screen observes SubObserver between onStart and onStop. On a successful
 * reply, update stores select1 with Tools.saveUnit, passing 4 as the first argument, and closes
 * the screen. A failed reply shows an alert and keeps the screen open.
 */
package com.zalderia.health.thr;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.zalderia.health.BaseActivity;
import com.zalderia.health.R;
import com.zalderia.health.action.MyOnClickListener;
import com.zalderia.health.adapter.LauSelectAdapter;
import com.zalderia.health.observer.SubObserver;
import com.zalderia.health.tools.BleHandler;
import com.zalderia.health.tools.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class LauSelectActivity extends BaseActivity implements Observer {
	ListView listview;
	LauSelectAdapter languageAdapter;
	@Override
	public void update(Observable observable, Object o){
		// Notifications are maps with "key" and "charIndex", plus the received bytes under "smsg"
		// when key is 1.
		Map<String, Object> objs=(Map<String, Object>)o;
		int key=Integer.parseInt(objs.get("key").toString());
		Integer.parseInt(objs.get("charIndex").toString());
		if(key==1){
			byte[] msgs=(byte[]) objs.get("smsg");
			// The header bytes 0x01 0x12 match those sent by sendSelection. A zero at offset 4 counts
			// as success.
			if(msgs[0]==1&&msgs[1]==0x12) {
				if (msgs[4] == 0) {
					Tools.showAlert3(this, getString(R.string.save_success));
					Tools.saveUnit(4,languageAdapter.select1,_context);
					finish();
				}else{
					Tools.showAlert3(this, getString(R.string.save_failed));
				}
			}
		}
	}
	@Override
	protected void onStart(){
		super.onStart();
		SubObserver.getInstance().addObs(this);
	}
	@Override
	protected void onStop(){
		super.onStop();
		SubObserver.getInstance().delObs(this);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lan_select);
		changeTitle(getString(R.string.language_settings));
		// _context is assigned here before being passed to LauSelectAdapter below.
		_context=this;
		showBack();
		showRightText(getString(R.string.save), new MyOnClickListener(){

		@Override
		public void onClick(View btn) {
			sendSelection();
			}
		});
		listview=(ListView) findViewById(R.id.listview);
		// List order defines the index that is sent: 0 for English, 1 for the Chinese string, 2
		// for Russian.
		List<String> languages=new ArrayList<String>();
		languages.add("English");
		languages.add(getString(R.string.chinese));
		languages.add("Русский язык");
		List<String> glist=new ArrayList<String>();
		glist.add(getString(R.string.device_language)+":0");
		languageAdapter=new LauSelectAdapter(_context, languages,glist);
		listview.setAdapter(languageAdapter);
		listview.setOnItemClickListener(languageAdapter);
	}
	public void sendSelection(){
		int select1=languageAdapter.select1;
			// The frame is 0x01 0x12 followed by the selected index; for example, Russian gives
			// 0x01 0x12 0x02 before makeSend.
			byte[] smsg=new byte[]{0x01, 0x12, (byte)select1};
			smsg=Tools.makeSend(smsg);
			BleHandler.getInstance(getApplication()).sendMsg(smsg);
	}
}
