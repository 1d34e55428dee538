/*
 * Lets the user set a do-not-disturb window and switch it on or off on the Bluetooth device.
 * Toggling the switch sends the shown start and end times with the on/off flag through BleHandler.
 * The Observer registered with SubObserver between onStart and onStop receives the device reply,
 * and only a success reply persists the switch state and times via saveMsg. Times are edited
 * locally with a time picker and go to the device on the next switch change.
 */
package com.zalderia.health.thr;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zalderia.health.BaseActivity;
import com.zalderia.health.R;
import com.zalderia.health.action.OnChangeListener;
import com.zalderia.health.observer.SubObserver;
import com.zalderia.health.tools.BleHandler;
import com.zalderia.health.tools.Tools;
import com.zalderia.health.ui.SwitchButton;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * 勿扰模式
 */
public class UndisturbedActivity extends BaseActivity implements Observer, View.OnClickListener {

    private SwitchButton switchButton;

    private TextView tvStart;
    private TextView tvEnd;
    /**
     * Switch state awaiting confirmation: set by the switch listener, written to storage by
     * saveMsg only after the device accepts the command.
     */
    private int flag = 0;

    //处理蓝牙消息
    @Override
    public void update(Observable o, Object arg) {

        // Messages with key 1 carry reply bytes under "smsg"; bytes 0 and 1 equal to 1 and 0x0F
        // match the command built in sendMsg, and byte 4 equal to zero counts as success.
        Map<String, Object> objs = (Map<String, Object>) arg;
        int key = Integer.parseInt(objs.get("key").toString());
        int charIndex = Integer.parseInt(objs.get("charIndex").toString());
        if (key == 1) {
            byte[] msgs = (byte[]) objs.get("smsg");
            if (msgs[0] == 1 && msgs[1] == 0x0F) {
                if (msgs[4] == 00) {
                    saveMsg();
                    Tools.showAlert3(this, getString(R.string.save_success));
                } else {
                    Tools.showAlert3(this, getString(R.string.save_failed));
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with removal in onStop, so device replies are only handled while the activity is
        // visible.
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
        setContentView(R.layout.activity_undisturbed);
        changeTitle(getString(R.string.unbounded));

        _context = this;

        showBack();
        changeTitle(getString(R.string.undisturbed));
        initView();
    }

    private void initView(){
        tvStart = (TextView) findViewById(R.id.tv_undisturbed_start);
        tvEnd = (TextView) findViewById(R.id.tv_undisturbed_end);

        // Stored values fall back to 22:00, 07:00 and switch off (0) when nothing was saved; both
        // times must keep the hour:minute form because sendMsg and showTimePicker split them on
        // the colon.
        tvStart.setText(Tools.readString("undisturbed_start", _context,"22:00"));
        tvEnd.setText(Tools.readString("undisturbed_end", _context,"07:00"));

        tvStart.setOnClickListener(this);
        tvEnd.setOnClickListener(this);

        switchButton = (SwitchButton) findViewById(R.id.switchButton);
        int isSwitch = Tools.readInt("undisturbed_switch",_context,0);
        if (isSwitch == 1){
            switchButton.setmSwitchOn(true);
        }else {
            switchButton.setmSwitchOn(false);
        }
        switchButton.setOnChangeListener(new OnChangeListener() {
            @Override
            public void onChange(SwitchButton sb, boolean state) {
                // The new state goes straight into the command, so setting flag afterwards does
                // not change what is sent; flag is only read when the reply arrives.
                sendMsg(state);
                if (state){
                    flag = 1;
                }else {
                    flag = 0;
                }

            }
        });

    }

    private void showTimePicker(final TextView tv, String defaultTime) {
        String[] time = defaultTime.split(":");
        TimePickerDialog dialog = new TimePickerDialog(_context, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Zero-padded output, e.g. hour 7 minute 5 becomes "07:05", keeps the colon format
                // the rest of the class parses.
                tv.setText(String.format("%02d:%02d", hourOfDay, minute));
            }
        }, Integer.valueOf(time[0]), Integer.valueOf(time[1]), true);
        dialog.show();
    }

    private void saveMsg(){

        Tools.saveInt("undisturbed_switch",flag, _context);
        Tools.saveString("undisturbed_start", tvStart.getText().toString().trim(), _context);
        Tools.saveString("undisturbed_end", tvEnd.getText().toString().trim(), _context);

    }

    /**
     * Builds a seven-byte command: 1, 0x0F, 1 for on or 0 for off, then start hour, start minute,
     * end hour, end minute. With the switch on and 22:00 to 07:00 that is {1, 0x0F, 1, 22, 0, 7,
     * 0}, passed through Tools.makeSend before BleHandler sends it.
     */
    private void sendMsg(boolean b){
        String start = tvStart.getText().toString().trim();
        String[] sd = start.split(":");
        int sH = Integer.valueOf(sd[0]);
        int sM = Integer.valueOf(sd[1]);
        String end = tvEnd.getText().toString().trim();
        String[] ed = end.split(":");
        int eH = Integer.valueOf(ed[0]);
        int eM = Integer.valueOf(ed[1]);

        byte[] smsg;
        if (b){
            smsg = new byte[]{0x01,0x0F,0x01,(byte) sH,(byte) sM,(byte) eH,(byte) eM};
            smsg = Tools.makeSend(smsg);
            BleHandler.getInstance(getApplication()).sendMsg(smsg);

        }else {
            smsg = new byte[]{0x01,0x0F,0x00,(byte) sH,(byte) sM,(byte) eH,(byte) eM};
            smsg = Tools.makeSend(smsg);
            BleHandler.getInstance(getApplication()).sendMsg(smsg);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_undisturbed_start:
                showTimePicker(tvStart,tvStart.getText().toString().trim());
                break;
            case R.id.tv_undisturbed_end:
                showTimePicker(tvEnd,tvEnd.getText().toString().trim());
                break;

            default:
                break;
        }
    }
}
