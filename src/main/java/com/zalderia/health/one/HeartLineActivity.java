/*
 * Runs a 60-second ECG measurement over Bluetooth and draws it live. Device packets arrive through
 * update, which is registered with SubObserver between onStart and onStop. perGcdMsg decodes
 * sample packets into blist; other packet types update the blood-pressure and heart-rate labels or
 * post follow-up commands through the handler. startMeasure sets isSatrt and starts two loops that
 * run while it stays true: a 20 ms loop that feeds blist points into the CardiographView, and a 1
 * s loop that advances the progress label and ends the run at 60 s. Ending, by timeout or by a
 * confirmed stop, goes through saveAction, which offers to store blist with the last pressure and
 * heart-rate values.
 */
package com.zalderia.health.one;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wevey.selector.dialog.DialogInterface;
import com.wevey.selector.dialog.MDAlertDialog;
import com.zalderia.health.BaseActivity;
import com.zalderia.health.MyApplication;
import com.zalderia.health.R;
import com.zalderia.health.action.MyOnClickListener;
import com.zalderia.health.action.NetListener;
import com.zalderia.health.observer.SubObserver;
import com.zalderia.health.tools.BleHandler;
import com.zalderia.health.tools.NetTools;
import com.zalderia.health.tools.Tools;
import com.zalderia.health.tools.TransUtils;
import com.zalderia.health.ui.CardiographView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeartLineActivity extends BaseActivity implements Observer {

    CardiographView cardiographView;

    ImageView beginBtn,bcionBtn;
    TextView beginGo,jdlal;
    TextView xylal,xllal;
    RelativeLayout notview;

    /**
     * Display points produced by perGcdMsg: one scaled value for every third sample, or 300 for a
     * sample below the cutoff. The handler reads it from position index, and it is the list that
     * gets saved and sent for analysis. It is cleared only by startMeasure.
     */
    List<Integer> blist = new ArrayList<>();

    /**
     * Every converted sample before scaling or thinning; cleared on each start.
     */
    List<Integer> testlist = new ArrayList<>();

    /**
     * Last heart rate and pressure pair from a 0x06 0x03 packet, kept for saveAction; they stay 0
     * if no such packet arrived.
     */
    int heartRate;
    int maxb;
    int minb;


    /**
     * Run flag shared by the UI thread and the worker loops in makeStart and sratrAction. Setting
     * it false is how those loops are stopped, each after its current sleep.
     */
    boolean isSatrt = false;

    /**
     * Read position in blist for the drawing handler; reset to 0 by stopHeart.
     */
    int index=0;

    PowerManager powerManager = null;
    PowerManager.WakeLock wakeLock = null;

    /**
     * Seconds elapsed in the current run, advanced by upTime.
     */
    int makeTime = 0;

    @Override
    public void update(Observable observable, Object o) {
        Map<String, Object> objs = (Map<String, Object>)o;
        int key = Integer.parseInt(objs.get("key").toString());
        int charIndex = Integer.parseInt(objs.get("charIndex").toString());
        if(key == 1){
            byte[] msgs = (byte[])objs.get("smsg");
            // Packets shorter than two bytes cannot be classified by their first two bytes and are
            // ignored.
            if(msgs == null || msgs.length < 2){
                return;
            }
            if(msgs[0] == 0x06 && msgs[1] == 0x05){
                perGcdMsg(msgs);
            }else if(msgs[0] == 0x06 && msgs[1] == 0x03 && msgs.length > 6){
                int mmHg1 = msgs[4]&0xff;
                int mmHg2 = msgs[5]&0xff;
                xylal.setText(getString(R.string.blood_pressure)+":"+mmHg1+"/"+mmHg2);
                int headVal = msgs[6]&0xff;
                xllal.setText(getString(R.string.heart_hr)+":"+headVal);
                heartRate = headVal;
                maxb = mmHg1;
                minb = mmHg2;
            }else if(msgs[0] == 0x03 && msgs[1] == 0x09){
                handler.sendEmptyMessage(3);
            }else if(msgs[0] == 0x03 && msgs[1] == 0x02&& msgs.length > 4 && msgs[4]==0x02){
                handler.sendEmptyMessage(2);
            }
            System.out.println(Tools.logbyte(msgs));
        }
    }

    // Decodes the 3-byte ECG samples of a packet into display points
    public void perGcdMsg(byte[] readData){
        // The count is (length - 6) / 3 although samples start at byte 4, so sample i occupies
        // bytes 4+3i to 6+3i. E.g. a 36-byte packet yields 10 samples over bytes 4..33, and a
        // trailing partial sample is ignored.
        int lenght = readData.length - 6;
        int headCount = 4;
        int allCount = lenght/3;
        // Packets under nine bytes hold no whole sample and are skipped, which also keeps the
        // division below from dividing by zero.
        if(allCount <= 0){
            return;
        }
        // 1000 divided by the samples per packet, e.g. 10 samples gives 100.
        msgSize = (1000/allCount);
        int makeS = 0;
        for(int i=0;i<allCount;i++){
            // Byte 6+3i is the most significant byte of sample i; its top bit, taken below through
            // an 8-character binary string, decides the fill byte.
            int newHex = readData[(i*3)+6]&0xff;
            String newHexStr = Integer.toBinaryString(newHex);
            // Integer.toBinaryString drops leading zeros, so the string is padded back to 8 digits
            // and its first character is bit 7. E.g. 0x05 gives "101", padded to "00000101", so
            // the flag is "0".
            int index = 8 - newHexStr.length();
            for(int x = 0;x<index;x++){
                newHexStr = "0" + newHexStr;
            }
            System.out.println(""+newHexStr);

            String erStr = "0";
            if(newHexStr.length()==8){
                erStr = newHexStr.substring(0,1);
            }

            int val;
            if(erStr.equals("1")){
                // The array holds the three sample bytes in reverse order after a fill byte: 0xFF
                // when the top bit is set and 0x00 otherwise. This is the 24-bit little-endian
                // sample sign-extended to four bytes.
                byte[] bval = {(byte)0xFF,readData[(i*3)+headCount+2],readData[(i*3)+headCount+1],readData[(i*3)+headCount]};
                val = TransUtils.Bytes2Dec(bval);
            }else{
                byte[] bval = {(byte)0x00,readData[(i*3)+headCount+2],readData[(i*3)+headCount+1],readData[(i*3)+headCount]};
                val = TransUtils.Bytes2Dec(bval);
            }

            makeS++;
            int range = 600;
            // The raw value passes through MyApplication's heart processing, set up by
            // initHeart(200) in onCreate, before scaling.
            int Ecg_val = MyApplication.getInstance().makeHeartVal(val);

            testlist.add(Ecg_val);

            System.out.println(""+allCount+":"+Ecg_val+":"+val);
            // Values at or below -500000 are not scaled and are plotted as 300 for every such
            // sample, not only every third.
            if(Ecg_val>-500000){

                // Scales by 0.007 and clamps to ±300 (half of range). E.g. 20000 gives 140; 60000
                // gives 420, clamped to 300; -50000 gives -350, clamped to -300.
                Ecg_val = (int)(Ecg_val*0.007);
                if(Ecg_val>300){
                    Ecg_val = range/2;
                }
                if(Ecg_val<-range/2){
                    Ecg_val = -range/2;
                }
                makeS = 0;
                // Only samples 0, 3, 6, ... of each packet are kept, so 10 samples give 4 points.
                if(i%3==0){
                    blist.add(Ecg_val);
                }
            }else{
                blist.add(300);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Packets are received only while the activity is started; onStop unregisters and also
        // ends any running measurement.
        SubObserver.getInstance().addObs(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SubObserver.getInstance().delObs(this);
        stopHeart();
    }

    public void stopHeart(){
        // Clearing the flag ends both loops, index returns to the start of blist, and closeAction
        // sends a command to the device.
        isSatrt = false;
        index = 0;
        closeAction();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Acquired here and released in onPause, so the full wake lock is held only while the
        // activity is in the foreground; the pair must stay balanced.
        wakeLock.acquire();
    }

    @Override
    protected void onPause() {
        super.onPause();
        wakeLock.release();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heart_line);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
        changeTitle(getString(R.string.electrocardiogram));
        showBack();
        showRightText(getString(R.string.record),new MyOnClickListener() {
            @Override
            public void onClick(View btn) {
                Intent intent = new Intent(_context,HeartListActivity.class);
                startActivity(intent);
            }
        });

        MyApplication.getInstance().initHeart(200);

        xylal = (TextView)findViewById(R.id.xylal);
        xllal= (TextView)findViewById(R.id.xllal);
        jdlal= (TextView)findViewById(R.id.jdlal);
        beginGo= (TextView)findViewById(R.id.beginGo);
        notview= (RelativeLayout)findViewById(R.id.notview);
        notview.setVisibility(View.GONE);

        cardiographView = (CardiographView)findViewById(R.id.cardiographView);

        bcionBtn = (ImageView)findViewById(R.id.bcionBtn);
        beginBtn = (ImageView)findViewById(R.id.beginBtn);

        beginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button starts nothing directly. When idle it shows the notview panel, whose
                // beginGo button starts the run; while measuring it asks whether to stop.
                if(!isSatrt) {
                    notview.setVisibility(View.VISIBLE);
                }else{
                    backAction();
                }
            }
        });

        beginGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notview.setVisibility(View.GONE);
                startMeasure();
            }
        });


        // Labels show 0 until a 0x06 0x03 packet updates them.
        xylal.setText(getString(R.string.blood_pressure)+":"+0+"/"+0);
        xllal.setText(getString(R.string.heart_hr)+":"+0);

        checkHead();

    }

    public void checkHead(){
        // The third byte of the command is 0 when Tools.readHan returns 0, and 1 for any other
        // value.
        int value = 1;
        if(Tools.readHan(this)==0){
            value = 0;
        }
        byte[] smsg = new byte[]{(byte)0x01,(byte)0x08,(byte)value};
        smsg = Tools.makeSend(smsg);
        BleHandler.getInstance(getApplication()).sendMsg(smsg);
    }

    public void startMeasure(){
        // The flag must be true before makeStart and sratrAction start their threads, or their
        // while loops would exit at once. Lists and the view are cleared first so a new run never
        // shows or saves data from the previous one.
        isSatrt = true;
        bcionBtn.setImageResource(R.mipmap.hrtesticon6);
        makeTime = 0;
        blist.clear();
        testlist.clear();
        cardiographView.initList();
        cardiographView.invalidate();
        jdlal.setText("0%");
        makeStart();
        sratrAction();
    }


    public void sratrAction(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isSatrt){
                    try {
                        // One tick per second; progress is updated on the UI thread because upTime
                        // touches views.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            upTime();
                        }
                    });
                }
            }
        }).start();
    }

    public void upTime(){
        // Checked again because a tick queued before a stop may still run.
        if(isSatrt){
            makeTime = makeTime+1;
            // E.g. makeTime 15 gives 25%, and 60 gives 100% and ends the run, so a measurement
            // lasts 60 ticks.
            int percent = (int)((makeTime/60.0f)*100.0f);
            jdlal.setText(percent+"%");
            if(makeTime>=60){
                isSatrt = false;
                saveAction();
            }
        }
    }

    public void saveAction(){
        // The run is stopped before the dialog opens, so no more points are drawn. blist is kept
        // whether the user saves or cancels, until the next startMeasure.
        isSatrt = false;
        stopHeart();
        bcionBtn.setImageResource(R.mipmap.hrtesticon5);
        MDAlertDialog dialog4 = new MDAlertDialog.Builder(this)
                .setHeight(0.21f)
                .setWidth(0.7f)
                .setTitleVisible(true)
                .setTitleText(getString(R.string.prompt))
                .setTitleTextColor(R.color.black_light)
                .setContentText(getString(R.string.savex))
                .setContentTextColor(R.color.black_light)
                .setLeftButtonText(getString(R.string.cancel))
                .setLeftButtonTextColor(R.color.gray)
                .setRightButtonText(getString(R.string.save))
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

                        // The formatted time string is the name Tools.saveHrList receives with
                        // blist; HeartListActivity passes the same form of string for downloaded
                        // records.
                        Date currentTime = new Date();
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String dateString = formatter.format(currentTime);

                        Tools.saveHrList(blist,dateString,_context);

                        // A second copy goes to MyApplication.saveHeartline, holding the
                        // epoch-millisecond time, last heart rate, pressure pair and the blist
                        // reference.
                        Map<String,Object> mlist = new HashMap<>();
                        mlist.put("time",currentTime.getTime());
                        mlist.put("",250);
                        mlist.put("hhhh",heartRate);
                        mlist.put("maxb",maxb);
                        mlist.put("minb",minb);
                        mlist.put("data",blist);
                        MyApplication.getInstance().saveHeartline(mlist);

                        dialog.dismiss();
                    }
                }).build();
        dialog4.show();
    }

    @Override
    public void backAction() {
        // During a run, back or the start button asks for confirmation, and choosing stop ends the
        // run and offers to save via saveAction; when idle the screen just closes.
        if(isSatrt){
            MDAlertDialog dialog4 = new MDAlertDialog.Builder(this)
                    .setHeight(0.21f)
                    .setWidth(0.7f)
                    .setTitleVisible(true)
                    .setTitleText(getString(R.string.prompt))
                    .setTitleTextColor(R.color.black_light)
                    .setContentText(getString(R.string.is_stop))
                    .setContentTextColor(R.color.black_light)
                    .setLeftButtonText(getString(R.string.cancel))
                    .setLeftButtonTextColor(R.color.gray)
                    .setRightButtonText(getString(R.string.stop))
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
                            saveAction();
                            dialog.dismiss();
                        }
                    }).build();
            dialog4.show();
        }else{
            finish();
        }
    }

    int msgSize = 0;

    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Messages 1 to 3 send device commands on the UI thread; 4 is the drawing tick posted
            // by makeStart.
            if(msg.what==1){
                sendMsgOpen1();
            }else if(msg.what==2){
                sendMsgOpen3();
            }else if(msg.what==3){
                sendMsgOpen2();
            }else if(msg.what==4){
                // Each tick moves up to two new points from blist into plist, removing the oldest
                // first so plist keeps its length and scrolls. When index catches up with blist
                // nothing moves, but the view is still redrawn. At 20 ms per tick this draws at
                // most 100 points a second.
                if(index<blist.size()){
                    cardiographView.plist.remove(0);
                    Integer ai = blist.get(index);
                    cardiographView.plist.add(ai);
                    index++;
                }
                if(index<blist.size()){
                    cardiographView.plist.remove(0);
                    Integer ai = blist.get(index);
                    cardiographView.plist.add(ai);
                    index++;
                }
                cardiographView.invalidate();
            }
        }
    };


    public void makeStart(){
        // Message 1 sends the first command before the drawing loop starts.
        handler.sendEmptyMessage(1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isSatrt){
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                    }
                    // Posts until isSatrt is cleared; each message is handled on the UI thread.
                    handler.sendEmptyMessage(4);
                }
            }
        }).start();
    }






    public void sendMsgOpen4(){
    }
    public void sendMsgOpen2(){
        byte[] smsg = new byte[]{};
        smsg = Tools.makeSend(smsg);
        BleHandler.getInstance(getApplication()).sendMsg(smsg);
    }
    public void sendMsgOpen3(){
        byte[] smsg = new byte[]{};
        smsg = Tools.makeSend(smsg);
        BleHandler.getInstance(getApplication()).sendMsg(smsg);
    }
    public void sendMsgOpen1(){
        byte[] smsg = new byte[]{};
        smsg = Tools.makeSend(smsg);
        BleHandler.getInstance(getApplication()).sendMsg(smsg);
    }
    public void closeAction(){
        byte[] smsg = new byte[]{};
        smsg = Tools.makeSend(smsg);
        BleHandler.getInstance(getApplication()).sendMsg(smsg);
    }

    //智能检测
    public void aicheck(){

        // On confirm, the current blist is sent to testzd.
        MDAlertDialog dialog4 = new MDAlertDialog.Builder(this)
                .setHeight(0.21f)
                .setWidth(0.7f)
                .setTitleVisible(true)
                .setTitleText(getString(R.string.prompt))
                .setTitleTextColor(R.color.black_light)
                .setContentText("是否进行智能检测")
                .setContentTextColor(R.color.black_light)
                .setLeftButtonText(getString(R.string.cancel))
                .setLeftButtonTextColor(R.color.gray)
                .setRightButtonText(getString(R.string.ok))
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
                        testzd(blist);
                        dialog.dismiss();
                    }
                }).build();
        dialog4.show();

    }

    ProgressDialog progressDialog;

    public void testzd(List<Integer> testlist2){

        // Non-cancelable progress dialog, closed only in the response callback.
        progressDialog = ProgressDialog.show(this,getString(R.string.prompt),"",true,false);

        JSONObject object = new JSONObject();
        try {
            object.put("name" , "test");
            object.put("age" , Tools.readAge(_context));
            object.put("gender" , "");
            object.put("cellphone" , Tools.readString("phonexxx",_context,"123456789"));

            object.put("lead_name" , "lead_name");
            // lead_data is the display points as JSON array text, e.g. [12,-40,300].
            object.put("lead_data",new JSONArray(testlist2).toString());

            object.put("scale_value" , 50);
            object.put("sample_base" , 83);

        } catch (JSONException e) {
            // The exception is only printed, and the request is still sent with whatever fields
            // were set.
            e.printStackTrace();
        }

        NetTools.getInstance().postAsynHttp(this,false,"", object, new NetListener() {
            @Override
            public void onResponse(JSONObject msg) {
                progressDialog.dismiss();

                // A non-null response goes to HreatImgActivity as JSON text under the extra msg;
                // null shows an alert instead.
                if(msg!=null) {

                    Intent intent = new Intent(HeartLineActivity.this, HreatImgActivity.class);
                    intent.putExtra("msg", msg.toString());
                    startActivity(intent);

                }else{
                    Tools.showAlert3(HeartLineActivity.this,"");
                }
            }
        });

    }


}
