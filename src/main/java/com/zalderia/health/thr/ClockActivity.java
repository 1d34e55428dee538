/*
 * Keeps a list of device alarm clocks in step with the bracelet over BLE. onResume asks the device
 * for its clocks. Replies arrive through update, which SubObserver calls while the activity is
 * between onStart and onStop. A reply with byte 4 equal to 0 rebuilds msglist from 5-byte records.
 * Replies to delete (2) and change (3) commands show a status alert. Adding or editing goes
 * through ClockMakeActivity and onActivityResult. Deleting is a long press, a confirm dialog and
 * delClock. The confirmed removal happens only when the delete reply reports status 0, using the
 * shared delIndex.
 */
package com.zalderia.health.thr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.wevey.selector.dialog.DialogInterface;
import com.wevey.selector.dialog.MDAlertDialog;
import com.zalderia.health.BaseActivity;
import com.zalderia.health.R;
import com.zalderia.health.action.MyOnClickListener;
import com.zalderia.health.adapter.ClockAdapter;
import com.zalderia.health.model.ClockInfo;
import com.zalderia.health.observer.SubObserver;
import com.zalderia.health.tools.BleHandler;
import com.zalderia.health.tools.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class ClockActivity extends BaseActivity implements Observer {
    ListView listview;
    List<ClockInfo> msglist ;
    ClockAdapter clockAdapter ;
    Context context ;
    boolean isfrist = true ;

    /**
     * Only messages with key 1 and first two bytes 1,1 are handled. Byte 4 selects the reply kind
     * and byte 5 carries its status.
     */
    @Override
    public void update(Observable o, Object arg) {
        Map<String, Object> objs = (Map<String, Object>)arg;
        int key = Integer.parseInt(objs.get("key").toString()) ;
        int charIndex = Integer.parseInt(objs.get("charIndex").toString()) ;

        if (key == 1) {
            byte[] msgs = (byte[])objs.get("smsg");
            if (msgs[0] == 1 && msgs[1] == 1) {
                Log.i("aaa" , Tools.logbyte(msgs));
                if (msgs[4] == 2) {
                    if (msgs[5] == 0) {
                        // Removes the row chosen at long-press time. delIndex must still point at
                        // that row when the device answers; a list refresh in between can make it
                        // point elsewhere.
                        msglist.remove(delIndex);
                        clockAdapter.notifyDataSetChanged();
                        Tools.showAlert3(this,getString(R.string.success));
                    }else if (msgs[5] == 1) {
                        Tools.showAlert3(this,"");
                    }else if (msgs[5] == 2) {
                        Tools.showAlert3(this,"");
                    }
                }else if (msgs[4] == 0) {
                    msglist.clear();
                    // A list reply must be longer than 9 bytes before any record is read. Shorter
                    // replies leave the list empty after the clear above.
                    if (msgs.length > 9) {
                        int clockCount = (msgs[6]  & 0xff);
                        if (clockCount> 0) {
                            // Records start at byte 7 and are 5 bytes each. Record j uses bytes
                            // j*5+7 through j*5+11.
                            for(int j = 0 ; j < clockCount ;j++)
                            {
                                // Stops when a record would run past the array, even if byte 6
                                // claims more clocks. For example, with 17 bytes and a count of 3,
                                // records 0 (bytes 7–11) and 1 (bytes 12–16) are read, and record
                                // 2 would need byte 21, so the loop breaks.
                                if (j * 5 + 11 >= msgs.length) {
                                    break;
                                }
                                byte[] msga = { msgs[j * 5 + 7] , msgs[j * 5 + 8], msgs[j * 5 + 9] , msgs[j * 5 + 10] , msgs[j * 5 + 11] };
                                Log.i("aaa" , Tools.logbyte(msga));
                                ClockInfo clockInfo = new ClockInfo(msga);
                                msglist.add(clockInfo);
                            }
                        }
                    }
                    clockAdapter.notifyDataSetChanged();
                }else if (msgs[4] == 3) {
                    if (msgs[5] == 0) {
                        Tools.showAlert3(this,getString(R.string.success));
                    }else if (msgs[5] == 1) {
                        Tools.showAlert3(this,"");
                    }else if (msgs[5] == 2) {
                        Tools.showAlert3(this,"");
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registers for device messages only while the activity is visible. onStop removes the
        // registration, so replies arriving in the background never reach update.
        SubObserver.getInstance().addObs(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SubObserver.getInstance().delObs(this);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clock);

        changeTitle(getString(R.string.alarm_clock));
        showBack();
        showRightText(getString(R.string.add), new MyOnClickListener() {
            @Override
            public void onClick(View btn) {
                Intent intent = new Intent(context , ClockMakeActivity.class);
                // Request code 10 starts ClockMakeActivity to add a clock. onActivityResult does
                // not check the request code and decides add or edit from the returned "index"
                // extra.
                startActivityForResult(intent, 10);
            }
        });
        context = this;
        listview = (ListView)findViewById(R.id.listview);
        msglist  = new ArrayList<ClockInfo>();
        clockAdapter = new ClockAdapter(context , msglist);
        listview.setAdapter(clockAdapter);
        listview.setOnItemClickListener(clockAdapter);
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick (AdapterView < ? > adapterView, View view,final int i, long l){
                // The pressed position is stored in the shared delIndex. Both the dialog's delete
                // button and the later delete reply in update read it.
                delIndex = i;
                MDAlertDialog dialog4 = new MDAlertDialog.Builder(ClockActivity.this)
                        .setHeight(0.21f)
                        .setWidth(0.7f)
                        .setTitleVisible(true)
                        .setTitleText(getString(R.string.prompt))
                        .setTitleTextColor(R.color.black_light)
                        .setContentText(getString(R.string.is_sdelete))
                        .setContentTextColor(R.color.black_light)
                        .setLeftButtonText(getString(R.string.cancel))
                        .setLeftButtonTextColor(R.color.gray)
                        .setRightButtonText(getString(R.string.delete))
                        .setRightButtonTextColor(R.color.black_light)
                        .setTitleTextSize(16)
                        .setContentTextSize(14)
                        .setButtonTextSize(14)
                        .setOnclickListener(new DialogInterface.OnLeftAndRightClickListener<MDAlertDialog>() {
                            @Override
                            public void clickLeftButton(MDAlertDialog dialog, View view) {
                                dialog.dismiss();
                            }

                            @Override
                            public void clickRightButton(MDAlertDialog dialog, View view) {
                                // Only the delete command is sent here. The row stays in the list
                                // until update receives a delete reply with status 0.
                                ClockInfo clockInfo = msglist.get(delIndex);
                                delClock(clockInfo);
                                dialog.dismiss();
                            }
                        })
                        .build();
                dialog4.show();
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data!=null) {
            if (resultCode == Activity.RESULT_OK) {
                ClockInfo clockInfo = (ClockInfo) data.getSerializableExtra("clockInfo");
                int index = data.getIntExtra("index",0);
                // An index of -1 means a new clock: it is sent with setClock and appended. Any
                // other index replaces that row after changeClock sends the old and new times. A
                // missing extra defaults to 0, which edits the first row.
                if(index == -1 ){
                    setClock(clockInfo);
                    msglist.add(clockInfo);
                }else{
                    ClockInfo oInfo = msglist.get(index);
                    changeClock(oInfo , clockInfo);
                    msglist.remove(index);
                    msglist.add(index , clockInfo);
                }
                clockAdapter.notifyDataSetChanged();
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, including after ClockMakeActivity closes. The
        // device's list reply then replaces msglist in update, including rows added locally in
        // onActivityResult.
        readclock();
        clockAdapter.notifyDataSetChanged();
    }

    public void perMsg(byte[]aa)
    {
    }
    public void openClock(ClockInfo clockInfo)
    {
        // Passes the same clock as both old and new, so the device receives a change command for
        // that clock's own hour and minute.
        changeClock(clockInfo, clockInfo);
    }
    public void readclock()
    {
        byte[]sbyte = {};
        byte[]smsg = Tools.makeSend(sbyte);

        BleHandler.getInstance(getApplication()).sendMsg(smsg);


    }
    public void setClock(ClockInfo tim)
    {
        // Packs hour, minute and the value from getweek into single bytes. Each is cast with
        // (byte), so any value above 127 wraps to a negative byte.
        byte[]sbyte = { 1,1,1,0,(byte)tim.c_hour, (byte)tim.c_min , (byte)tim.getweek() , 0 };
        byte[] smsg = Tools.makeSend(sbyte);

        BleHandler.getInstance(getApplication()).sendMsg(smsg);

    }
    int delIndex ;
    public void delClock(ClockInfo tim)
    {
        // The device identifies the clock to delete only by hour and minute. The week value is not
        // part of this command.
        byte[]  sbyte = { 1,1,2,(byte)tim.c_hour ,(byte)tim.c_min};
        byte[] smsg = Tools.makeSend(sbyte);

        BleHandler.getInstance(getApplication()).sendMsg(smsg);

    }
    public void changeClock(ClockInfo otim ,  ClockInfo ntim)
    {
        // The old clock is addressed by its hour and minute, followed by the new hour, minute and
        // week value. All of them are truncated to bytes as in setClock.
        byte[] sbyte = { 1,1,3,(byte)otim.c_hour,(byte) otim.c_min ,0 , (byte)ntim.c_hour, (byte)ntim.c_min,(byte) ntim.getweek(),0};
        byte[] smsg = Tools.makeSend(sbyte);

        BleHandler.getInstance(getApplication()).sendMsg(smsg);

    }
}
