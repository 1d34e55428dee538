/*
 * Edits the sedentary reminder: a reminder interval, repeat days, an on/off switch and two
 * start/end time windows, all held in one LongSitInfo. Each control writes into that model and
 * then calls refview, which redraws every view from it. Saving checks that the windows are in
 * order, stores the model with saveValue and sends a 12-byte frame through BleHandler. The
 * device's reply reaches update through SubObserver, which holds this screen only between onStart
 * and onStop; a zero status byte there closes the screen.
 */
package com.zalderia.health.thr;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gghl.view.wheelview.ScreenInfo;
import com.gghl.view.wheelview.WheelMain;
import com.zalderia.health.BaseActivity;
import com.zalderia.health.R;
import com.zalderia.health.action.MyOnClickListener;
import com.zalderia.health.action.OnChangeListener;
import com.zalderia.health.model.LongSitInfo;
import com.zalderia.health.observer.SubObserver;
import com.zalderia.health.tools.BleHandler;
import com.zalderia.health.tools.Tools;
import com.zalderia.health.ui.ActionSheetDialog;
import com.zalderia.health.ui.ActionSheetDialog.OnSheetItemClickListener;
import com.zalderia.health.ui.ActionSheetDialog.SheetItemColor;
import com.zalderia.health.ui.MyAlertDialog;
import com.zalderia.health.ui.SwitchButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class LongSitActivity extends BaseActivity implements Observer{

	/**
	 * The model every listener changes before calling refview, which reads all displayed text from
	 * it.
	 */
	LongSitInfo longSit;
	LinearLayout ltimeview,repeatview;
	SwitchButton wiperSwitch1;
	TextView ltimetxt,repeattxt,begintxt1,endtxt1,begintxt2,endtxt2;
	/**
	 * Which time label opened the picker: 1 and 2 are start and end of the first window, 3 and 4
	 * of the second; the confirm handler in maketime reads it.
	 */
	int timetype;
	@Override
	public void update(Observable observable, Object data) {
		Map<String, Object> objs = (Map<String, Object>) data;
		int key = Integer.parseInt(objs.get("key").toString());
		Integer.parseInt(objs.get("charIndex").toString());

		// Only key 1 carries a device frame. Of those, only frames starting 1, 5 answer the frame
		// built in saveLs, and byte 4 is their status.
		if(key==1){
			byte[] msgs = (byte[]) objs.get("smsg");
			if(msgs[0]==1&&msgs[1]==5){
				if(msgs[4]==0){
					Tools.showAlert3(this, getString(R.string.save_success));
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
		// Registered only while the screen is visible, so a save reply that arrives after onStop
		// is not handled here.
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
		setContentView(R.layout.activity_long_sit);

		longSit = new LongSitInfo();
		longSit.setValue(this);

		changeTitle(getString(R.string.sedentary_reminder));
		showBack();
		showRightText(getString(R.string.save), new MyOnClickListener(){

			@Override
			public void onClick(View btn) {
				savemsg();
			}

		});

		wiperSwitch1=(SwitchButton) findViewById(R.id.wiperSwitch1);
		ltimeview =(LinearLayout) findViewById(R.id.ltimeview);
		ltimetxt	=(TextView) findViewById(R.id.ltimetxt);
		repeatview=(LinearLayout) findViewById(R.id.repeatview);
		repeattxt	=(TextView) findViewById(R.id.repeattxt);
		begintxt1 =(TextView) findViewById(R.id.begintxt1);
		endtxt1	=(TextView) findViewById(R.id.endtxt1);
		begintxt2 =(TextView) findViewById(R.id.begintxt2);
		endtxt2 =(TextView) findViewById(R.id.endtxt2);

		ltimeview.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {

				new ActionSheetDialog(LongSitActivity.this)
				.builder()
				.setCancelable(true)
				.setCanceledOnTouchOutside(true)
				.addSheetItem("15"+getString(R.string.minz), SheetItemColor.Blue,
						new OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						// The choice is kept as 1 to 4. refview multiplies it by 15 and saveLs
						// maps it, so 2 becomes 30 minutes in both.
						longSit.remindGap=1;
						refview();
					}
				})
				.addSheetItem("30"+getString(R.string.minz), SheetItemColor.Blue,
						new OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						longSit.remindGap=2;
						refview();
					}
				})

				.addSheetItem("45"+getString(R.string.minz), SheetItemColor.Blue,
						new OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						longSit.remindGap=3;
						refview();
					}
				})

				.addSheetItem("60"+getString(R.string.minz), SheetItemColor.Blue,
						new OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						longSit.remindGap=4;
						refview();
					}
				})

				.show();
			}

		});

		repeatview.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent intent = new  Intent(LongSitActivity.this, WeekActivity.class);
				// The current repeat days go out as a comma string and come back under the same
				// key in onActivityResult.
				intent.putExtra("week", longSit.valueArray);
				startActivityForResult(intent, 10);
			}

		});

		wiperSwitch1.setOnChangeListener(new OnChangeListener(){
			@Override
			public void onChange(SwitchButton sb, boolean state) {
				// The flag is written first so that refview and opensit both see the new state.
				longSit.open=state;
				refview();
				opensit();
			}
		});

		begintxt1.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				timetype=1;
				maketime();
			}

		});
		
		endtxt1.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				timetype=2;
				maketime();
			}

		});
		
		begintxt2.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				timetype=3;
				maketime();
			}

		});
		
		endtxt2.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {
				timetype=4;
				maketime();
			}

		});
		
		refview();
	}

	//设置时间
	public void maketime(){
		// A fresh wheel picker is built on each call, starting at the current clock time rather
		// than at the value being edited.
		View timepickerview1 = LayoutInflater.from(this).inflate(
				R.layout.timepicker, null);
		ScreenInfo screenInfo1 = new ScreenInfo(this);
		final WheelMain wheelMain = new WheelMain(timepickerview1);
		wheelMain.context=this;
		wheelMain.screenheight = screenInfo1.getHeight();
		Calendar calendar1 = Calendar.getInstance();
		int hh = calendar1.get(Calendar.HOUR_OF_DAY);
		int mm = calendar1.get(Calendar.MINUTE);
		wheelMain.initDateTimePicker(hh,mm);

		final MyAlertDialog dialog =new MyAlertDialog(this).builder().setTitle("").setView(timepickerview1)
				.setNegativeButton(getString(R.string.confirm), new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// getTime is split on ':' and its first two parts become hour and minute,
						// so it has to return the hour first. timetype picks which pair of fields
						// receives them.
						String timestr = wheelMain.getTime();
						String[] timestrs = timestr.split(":");
						if (timetype==1){
							longSit.s_hour1=Integer.parseInt(timestrs[0]);
							longSit.s_min1=Integer.parseInt(timestrs[1]);
						}
						else if (timetype==2){
							longSit.e_hour1=Integer.parseInt(timestrs[0]);
							longSit.e_min1=Integer.parseInt(timestrs[1]);
						}
						else if (timetype==3){
							longSit.s_hour2=Integer.parseInt(timestrs[0]);
							longSit.s_min2=Integer.parseInt(timestrs[1]);
						}
						else if (timetype==4){
							longSit.e_hour2=Integer.parseInt(timestrs[0]);
							longSit.e_min2=Integer.parseInt(timestrs[1]);
						}
						refview();
					}

				});
		// The button labelled cancel has an empty handler, so the model is left unchanged.
		dialog.setPositiveButton(getString(R.string.cancel), new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}

		});
		dialog.show();
	}

	public void refview(){

		wiperSwitch1.setmSwitchOn(longSit.open);
		ltimetxt.setText((longSit.remindGap*15)+getString(R.string.minz));
		repeattxt.setText(Tools.weekname(longSit.valueArray,this));
		begintxt1.setText(getString(R.string.start)+" "+longSit.getTime1());
		endtxt1.setText(getString(R.string.end)+" "+longSit.getTime2());
		begintxt2.setText(getString(R.string.start)+" "+longSit.getTime3());
		endtxt2.setText(getString(R.string.end)+" "+longSit.getTime4());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result that carries data and RESULT_OK replaces the repeat days.
		if(data!=null){
			if(resultCode == RESULT_OK){
				longSit.valueArray=data.getStringExtra("week");
				refview();
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void perMsg(byte[] aa){
	}

	public void savemsg(){
		// Times become minutes since midnight so the four bounds can be compared. Saving needs
		// start1 <= end1 <= start2 <= end2, with equal values allowed. 08:00-12:00 and 14:00-18:00
		// give 480, 720, 840 and 1080 and pass; a second window starting at 11:00 fails because
		// 660 < 720.
		int start1 = longSit.s_hour1*60+longSit.s_min1;
		int end1 = longSit.e_hour1*60+longSit.e_min1;
		int start2 = longSit.s_hour2*60+longSit.s_min2;
		int end2 = longSit.e_hour2*60+longSit.e_min2;
		
		boolean isok=true;
		
		if(end1<start1){
			isok=false;
		}
		if(start2<end1){
			isok=false;
		}
		if(end2<start2){
			isok=false;
		}
		if(!isok){
			Tools.showAlert3(_context, getString(R.string.settings_failed));
		}else{
			
			// saveValue runs before the frame is sent, whatever the device later replies.
			longSit.saveValue(this);
			saveLs();
		}
	}

	public void opensit(){
		// Maps the switch to 1 for on and 2 for off and places it after 0xcd 0x03. The three bytes
		// go through makeCRC16, and the result is put in a list and logged.
		int sitss = 0;
		if (longSit.open) {
			sitss=1;
		}else{
			sitss=2;
		}
		byte[] test = { (byte) 0xcd,0x03,(byte) (sitss & 0xff)};
		byte[] crc =Tools.makeCRC16(test);
		List<byte[]> msglist = new ArrayList<byte[]>();
		msglist.add(crc);
		Tools.logbyte(crc);
	}

	public void saveLs(){
		// Builds an 8-bit day mask. Bit i is set when the comma list holds the number i+1, and bit
		// 7 follows the on/off switch. Each new digit is prefixed, so i=0 ends up as the lowest
		// bit. For "1,3" with the switch on, val becomes 10000101, which is 133. Every entry must
		// parse as an integer, or parseInt throws.
		String[] str = longSit.valueArray.split(",");
		String val = "";
		for(int i =0;i<8;i++){

			boolean on = false;
			for(String msg:str){

				if(i==Integer.parseInt(msg)-1){
					on =true;
					break;
				}
			}
			if(i==7){
				if(longSit.open){
					on =true;  
				}
			}
			if(on){
				val="1"+val;
			}else{
				val="0"+val;
			}
		}
		int week = Integer.parseInt(val, 2);

		int shour1 = longSit.s_hour1;
		int smin1 = longSit.s_min1;
		int ehour1 = longSit.e_hour1;
		int emin1 = longSit.e_min1;
		int shour2 = longSit.s_hour2;
		int smin2 = longSit.s_min2;
		int ehour2 = longSit.e_hour2;
		int emin2 = longSit.e_min2;
		
		// If remindGap is outside 1 to 4, the interval stays 0.
		int interval = 0;
		if(longSit.remindGap==1){
			interval=15;
		}else if(longSit.remindGap==2){
			interval=30;
		}else if(longSit.remindGap==3){
			interval=45;
		}else if(longSit.remindGap==4){
			interval=60;
		}
		// The frame holds 0x01 0x05, the hour and minute bytes of both windows, the interval in
		// minutes and the day mask. The cast keeps the mask's low 8 bits, so 133 is sent as 0x85.
		// makeSend wraps the frame before BleHandler sends it.
		byte[] smsg = { 0X01,0X05,(byte)shour1, (byte)smin1,(byte)ehour1,(byte)emin1,(byte)shour2, (byte)smin2,(byte)ehour2,(byte)emin2,(byte)interval, (byte) week};

		smsg = Tools.makeSend(smsg);

		BleHandler.getInstance(getApplication()).sendMsg(smsg);
	}

}
