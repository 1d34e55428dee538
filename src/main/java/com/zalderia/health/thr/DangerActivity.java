/*
 * Lets the user set a dangerous heart-rate threshold between 100 and 239 and switch the alert on
 * or off, sending each change to the device over Bluetooth. Every switch toggle or picker
 * selection calls saveDv, which frames the flag and value with Tools.makeSend and sends them
 * through BleHandler. The screen listens to SubObserver between onStart and onStop. update saves
 * the value and flag locally only when a matching reply reports success.
 */
package com.zalderia.health.thr;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.addapp.pickers.common.LineConfig;
import cn.addapp.pickers.listeners.OnItemPickListener;
import cn.addapp.pickers.picker.SinglePicker;

import com.zalderia.health.BaseActivity;
import com.zalderia.health.R;
import com.zalderia.health.action.OnChangeListener;
import com.zalderia.health.observer.SubObserver;
import com.zalderia.health.tools.BleHandler;
import com.zalderia.health.tools.Tools;
import com.zalderia.health.ui.SwitchButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class DangerActivity extends BaseActivity implements Observer {
	TextView con;
	int danValue;
	boolean isOpen = false;
	SwitchButton wiperSwitch1;
	@Override
	public void update(Observable observable, Object o){
		// Notifications are maps with "key" and "charIndex", plus the received bytes under "smsg"
		// when key is 1.
		Map<String, Object> objs=(Map<String, Object>)o;
		int key=Integer.parseInt(objs.get("key").toString());
		Integer.parseInt(objs.get("charIndex").toString());
		if(key==1){
			byte[] msgs=(byte[]) objs.get("smsg");
			// 0x01 0x0b is the same header saveDv sends. Only a zero at byte 4 leads to danValue
			// and isOpen being saved through saveDv and saveDvo, so a failed reply leaves the
			// stored settings unchanged.
			if(msgs[0]==1&&msgs[1]==0x0b) {
				if (msgs[4] == 0) {
					Tools.showAlert3(this, getString(R.string.save_success));
					Tools.saveDv(danValue,_context);
					Tools.saveDvo(isOpen,_context);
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
		setContentView(R.layout.activity_danger);
		con=(TextView) findViewById(R.id.con);

		changeTitle(getString(R.string.dangerous_heart_rate_warning));
		showBack();
		// Starts from the last values that a successful reply caused to be saved.
		danValue=Tools.readDv(_context);
		isOpen=Tools.readDvo(_context);
		con.setText(""+danValue);

		wiperSwitch1=(SwitchButton) findViewById(R.id.wiperSwitch1);
		wiperSwitch1.setOnChangeListener(new OnChangeListener() {

			@Override
			public void onChange(SwitchButton sb, boolean state) {
				isOpen=state;
				saveDv();
			}
		});
		wiperSwitch1.setmSwitchOn(isOpen);

		LinearLayout drValueBtn=(LinearLayout) findViewById(R.id.drValueBtn);
		drValueBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
		        List<String> alist = new ArrayList<String>();
		        // Picker entries are "100" through "239", so list index = value - 100; for
		        // example, danValue 120 preselects index 20, and picking index 35 sets danValue to
		        // 135.
		        for(int j=100;j<240;j++){
		        	alist.add(""+j);	
		        }
		        SinglePicker<String> picker=new SinglePicker<String>(DangerActivity.this,alist);
		        picker.setCanLoop(false);
		        picker.setTopBackgroundColor(0xFFEEEEEE);
		        picker.setTopHeight(50);
		        picker.setTopLineColor(0xFF33B5E5);
		        picker.setTopLineHeight(1);
		        picker.setTitleText(getString(R.string.pls_select));
		        picker.setTitleTextColor(0xFF999999);
		        picker.setTitleTextSize(12);
		        picker.setCancelTextColor(0xFF33B5E5);
		        picker.setCancelTextSize(13);
		        picker.setSubmitTextColor(0xFF33B5E5);
		        picker.setSubmitTextSize(13);
		        picker.setSelectedTextColor(0xFFEE0000);
		        picker.setUnSelectedTextColor(0xFF999999);
		        LineConfig config = new LineConfig();
		        config.setColor(0xFFEE0000);//线颜色
		        config.setAlpha(140);//线透明度
		        config.setRatio((float) (1.0/8.0));//线比率
		        picker.setLineConfig(config);
		        picker.setItemWidth(200);
		        picker.setBackgroundColor(0xFFE1E1E1);
		        picker.setSelectedIndex(danValue-100);
		        picker.setOnItemPickListener(new OnItemPickListener<String>() {
					@Override
					public void onItemPicked(int index, String item) {
						danValue=index+100;
						con.setText(""+danValue);
						saveDv();
					}
				});
		        picker.show();
			}
			
		});
	}
	/**
	 * Sends 0x01 0x0b, then 1 or 0 for the on/off state, then the threshold; the threshold goes
	 * out even when the alert is switched off.
	 */
	public void saveDv(){
		if(isOpen){
			// The (byte) cast keeps the low eight bits: 200 becomes the Java byte -56, bit pattern
			// 0xC8, so every value up to 239 fits in one unsigned byte.
			byte[] smsg=new byte[]{0x01, 0x0b, 0x01, (byte)danValue};
			smsg=Tools.makeSend(smsg);
			BleHandler.getInstance(getApplication()).sendMsg(smsg);
		}else{
			byte[] smsg=new byte[]{0x01, 0x0b, 0x00, (byte)danValue};
			smsg=Tools.makeSend(smsg);
			BleHandler.getInstance(getApplication()).sendMsg(smsg);
		}

	}
}
