/*
 * Shows a fixed list of twelve notification sources and keeps a 0/1 flag for each in openList. The
 * flags are read with Tools.readNoti on create and written back with Tools.saveNoti after every
 * change and again on back. The title-bar button opens the system notification listener settings
 * through its action string.
 */
package com.zalderia.health.thr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.zalderia.health.BaseActivity;
import com.zalderia.health.R;
import com.zalderia.health.action.MyOnClickListener;
import com.zalderia.health.adapter.NotiAdapter;
import com.zalderia.health.observer.SubObserver;
import com.zalderia.health.tools.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class NotiActivity extends BaseActivity implements Observer {

	ListView listview;
	NotiAdapter adapter;
	List<String> msglist=new ArrayList<String>();
	/**
	 * One 0/1 flag per position; onChange replaces a single entry in place.
	 */
	List<Integer> openList;

	@Override
	public void update(Observable observable, Object data) {

		Map<String, Object> objs = (Map<String, Object>) data;
		Integer.parseInt(objs.get("key").toString());
	}

	@Override
	protected void onStart() {
		super.onStart();
		// 把当前Activity作为观察者添加到中介者中
		SubObserver.getInstance().addObs(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// 将当前Activity从中介者中删除
		SubObserver.getInstance().delObs(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_noti);
		openList=Tools.readNoti(_context);
		changeTitle(getString(R.string.prompt_notice));
		showBack();
		showRightText(getString(R.string.authority), new MyOnClickListener(){
			@Override
			public void onClick(View btn) {
				startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
			}
		});

		msglist=new ArrayList<String>();
		msglist.add(getString(R.string.call_prompt));
		msglist.add(getString(R.string.info_prompt));
		msglist.add(getString(R.string.wechat));
		msglist.add("QQ");
		msglist.add(getString(R.string.sina_microblog));
		msglist.add("Facebook");
		msglist.add("Twitter");
		msglist.add("WhatsApp");
		msglist.add("Messenger");
		msglist.add("Instagram");
		msglist.add("Linked in");
		msglist.add("Skype");

		listview = (ListView)findViewById(R.id.listview);
		adapter=new NotiAdapter(_context,msglist);
		listview.setAdapter(adapter);

	}

	@Override
	public void backAction() {
		// Writes openList once more on leaving, even when nothing was toggled.
		save();
		finish();
	}

	public void save(){
		Tools.saveNoti(openList,_context);
	}
	
	public void onChange(int index,boolean isOpen){

		// With an int argument, remove drops the element at that position. add then reinserts at
		// the same index, so the list length stays the same. The index must already exist, or
		// remove throws.
		openList.remove(index);
		if(isOpen){
			openList.add(index, 1);
		}else{
			openList.add(index, 0);
		}
		
		save();
		Tools.showAlert3(this, getString(R.string.save_success));
	}
}
