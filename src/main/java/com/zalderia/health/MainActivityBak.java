/*
 * Runs a three-tab screen and drives a request/reply exchange with a Bluetooth device. Replies
 * arrive through update, because the activity is an Observer registered in onStart and removed in
 * onStop. Replies are dispatched on their first two bytes: some set syncType and the expected
 * byteSize, and data replies accumulate into ravData. Once the expected count has arrived, perData
 * stores the buffer as sport, sleep, heart or blood records on a worker thread, and nextSend then
 * picks the next request. Outgoing frames are built by Tools.makeSend and sent through the
 * BleHandler singleton, partly through a main-thread Handler keyed by message number.
 */
package com.zalderia.health;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wevey.selector.dialog.DialogInterface;
import com.wevey.selector.dialog.MDAlertDialog;
import com.zalderia.health.model.BloodInfo;
import com.zalderia.health.model.HeartInfo;
import com.zalderia.health.model.SleepInfo;
import com.zalderia.health.model.SportInfo;
import com.zalderia.health.observer.SubObserver;
import com.zalderia.health.one.OneFragment;
import com.zalderia.health.thr.ThrFragment;
import com.zalderia.health.thr.UserActivity;
import com.zalderia.health.tools.BleHandler;
import com.zalderia.health.tools.DBHelper;
import com.zalderia.health.tools.HexHandler;
import com.zalderia.health.tools.Tools;
import com.zalderia.health.tools.TransUtils;
import com.zalderia.health.two.TwoFragmen;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Acts as the SubObserver listener, so update runs for each notification while the activity is
 * started, and as the click listener for the three tab views.
 */
public class MainActivityBak extends FragmentActivity implements Observer, View.OnClickListener {
    private static final String TAG = MainActivityBak.class.getSimpleName();
    /**
     * Request code shared by every location permission request; onRequestPermissionsResult handles
     * only this code itself and passes the others, such as 20 used for WRITE_CONTACTS in onStart,
     * to super.
     */
    private static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;
    private RelativeLayout tab1;
    private RelativeLayout tab2;
    private RelativeLayout tab3;
    private ImageView tab1_image;
    private ImageView tab2_image;
    private ImageView tab3_image;
    private TextView tab1_text;
    private TextView tab2_text;
    private TextView tab3_text;
    /**
     * setChioceItem creates the fragments lazily, and each stays null until its tab is first
     * shown, so update and onStart check them for null before calling into them.
     */
    private OneFragment oneFragment;
    private TwoFragmen twoFragment;
    private ThrFragment thrFragment;
    FragmentManager fManager;
    private FrameLayout flayout;

    @Override
    public void update(Observable observable, Object data) {
        // The notification map carries "key" and "charIndex"; both are read through toString and
        // parseInt, so any object whose text is an integer is accepted.
        Map<String, Object> objs = (Map<String, Object>)data;
        int key = Integer.parseInt(objs.get("key").toString());
        int charIndex = Integer.parseInt(objs.get("charIndex").toString());
        // Any notification, whatever its key, resets a positive timeOut on OneFragment to zero.
        if (oneFragment != null) {
            if (oneFragment.timeOut > 0) {
                oneFragment.timeOut = 0;
            }
        }
        // Key 1 carries a raw device reply; replies shorter than two bytes are dropped before any
        // routing.
        if (key == 1) {
            byte[] msgs = (byte[])objs.get("");
            if (msgs == null || msgs.length < 2) {
                return;
            }
            Log.i(TAG, "MainActivity: " + charIndex + "" + Tools.logbyte(msgs));
            // A sync-start reply: its second byte (2, 4, 6 or 8) becomes syncType, which later
            // selects both the parser in perData and the request sent by nextSend.
            if (msgs[0] == 5 && (msgs[1] == 2 || msgs[1] == 4 || msgs[1] == 6 || msgs[1] == 8)) {
                syncType = msgs[1];
                // A third byte of 8 skips the size reading: after 500 ms on a worker thread,
                // nextSend(false) runs on the UI thread without any sendMsgDel request.
                if (msgs.length > 2 && msgs[2] == 8) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    nextSend(false);
                                }
                            });
                        }
                    }).start();
                } else if (msgs.length >= 14) {
                    // Replies of at least 14 bytes carry two sizes. Bytes 4 and 5 form pageSize,
                    // and bytes 10 to 13 form byteSize, each placed in reversed order into the
                    // array given to TransUtils.Bytes2Dec. byteSize is the ravData length that
                    // marks the transfer complete.
                    pageSize = 0;
                    byte[] pageSizeB = {0,0,msgs[5],msgs[4]};
                    pageSize = TransUtils.Bytes2Dec(pageSizeB);
                    byteSize = 0;
                    byte[] byteSizeBytes = {msgs[13],msgs[12],msgs[11],msgs[10]};
                    byteSize = TransUtils.Bytes2Dec(byteSizeBytes);
                    // With both sizes zero, no data chunk is awaited, so the same delayed
                    // nextSend(false) moves on.
                    if (pageSize == 0 && byteSize == 0) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        nextSend(false);
                                    }
                                });
                            }
                        }).start();
                    }
                }
            } else if (msgs[0] == 5 && msgs[1] == 128) {
                // nothing to do for this reply
            } else if (msgs[0] == 5 && (msgs[1] == 64 || msgs[1] == 65 || msgs[1] == 66)) {
                // Replies 64, 65 and 66 send the handler message that matches the current syncType
                // (2 to 3, 4 to 4, 6 to 5), which sends sendMsg2, sendMsg3 or sendMsg4; any other
                // syncType sends nothing here.
                if (syncType == 2) {
                    handler.sendEmptyMessage(3);
                } else if (syncType == 4) {
                    handler.sendEmptyMessage(4);
                } else if (syncType == 6) {
                    handler.sendEmptyMessage(5);
                }
            } else if (msgs[0] == 1 && msgs[1] == 2) {
                // Confirms a save started by saveSetp or saveSleep. A zero fifth byte shows the
                // success alert and stores saveNum locally as steps or sleep according to
                // saveType, so saveType must have been set by the request this reply answers.
                if (msgs.length > 4 && msgs[4] == 0) {
                    Tools.showAlert3(this, getString(R.string.save_success));
                    if (saveType == 1) {
                        Tools.saveStep(saveNum, getApplication());
                    } else if (saveType == 2) {
                        Tools.saveSleep(saveNum, getApplication());
                    }
                    if (thrFragment != null) {
                        thrFragment.refView();
                    }
                }
            } else if (msgs[0] == 5 && msgs[1] == 67) {
                // Handler message 6 sends sendMsgOpen2.
                handler.sendEmptyMessage(6);
            } else if (msgs[0] == 6 && msgs[1] == 0 && msgs.length >= 10) {
                // A live reply of at least 10 bytes: byte pairs 4–5, 6–7 and 8–9 are each reversed
                // into a four-byte array and converted, giving the step, distance and kcal values
                // passed to OneFragment.
                byte[] stepBytes = {0,0,msgs[5],msgs[4]};
                int nowStep = TransUtils.Bytes2Dec(stepBytes);
                byte[] distBytes = {0,0,msgs[7],msgs[6]};
                int desm = TransUtils.Bytes2Dec(distBytes);
                byte[] calBytes = {0,0,msgs[9],msgs[8]};
                int kcal = TransUtils.Bytes2Dec(calBytes);
                if (oneFragment != null) {
                    oneFragment.refNowSetp(nowStep, desm, kcal);
                }
            } else if (msgs[0] == 5 && (msgs[1] == 17 || msgs[1] == 19
                    || msgs[1] == 21 || msgs[1] == 23)) {
                // A data chunk: the first four and the last two bytes are dropped, so a 20-byte
                // reply adds bytes 4 to 17 (14 bytes) to ravData; replies of 6 bytes or fewer add
                // nothing.
                if (msgs.length > 6) {
                    int count = msgs.length - 6;
                    byte[] command = new byte[count];
                    for (int i = 0; i < count; i++) {
                        command[i] = msgs[i + 4];
                    }
                    ravData = Tools.byteMerger(ravData, command);
                    System.out.println(Tools.logbyte(ravData));
                    System.out.println( ravData.length + ":" + byteSize);
                    // Only an exact match with byteSize ends the transfer. The device gets
                    // sendMsgOK, and perData parses ravData off the UI thread. 500 ms later the UI
                    // thread clears ravData through initData and calls nextSend(true).
                    if (ravData.length == byteSize) {
                        sendMsgOK();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                perData();
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        initData();
                                        nextSend(true);
                                    }
                                });
                            }
                        }).start();
                    }
                }
            }
        } else if (key == 103 || key == 105) {
            // Keys 103 and 105 re-run showUser and refresh both fragments against the current
            // BleHandler connection flag.
            showUser();
            if (oneFragment != null) {
                if (BleHandler.getInstance(getApplication()).iscon) {
                    oneFragment.hildCon(true);
                } else {
                    oneFragment.hildCon(false);
                }
            }
            if (thrFragment != null) {
                thrFragment.refView();
            }
        }
    }

    /**
     * Set to false on the first connected call, so showUser's check of the initial age happens at
     * most once per activity instance.
     */
    boolean isone = true;
    public void showUser() {
        if (BleHandler.getInstance(this).iscon) {
            if (isone) {
                isone = false;
                // With a stored initial age of zero, UserActivity is started with the extra ttttt
                // set to 1, and this activity finishes.
                if (Tools.readInitAge(this) == 0) {
                    Intent mainIntent = new Intent(this, UserActivity.class);
                    mainIntent.putExtra("ttttt", 1);
                    this.startActivity(mainIntent);
                    this.finish();
                }
            }
        }
    }

    protected void onStart() {
        super.onStart();
        // Registration here pairs with delObs in onStop, so device replies reach update only
        // between the two. The existing fragments are then refreshed, and OneFragment gets the
        // connection state.
        SubObserver.getInstance().addObs(this);
        showUser();
        if (twoFragment != null) {
             twoFragment.getValue();
        }
        if (oneFragment != null) {
            if (BleHandler.getInstance(getApplication()).iscon) {
                oneFragment.hildCon(true);
            } else {
                oneFragment.hildCon(false);
            }
        }
        if (thrFragment != null) {
            thrFragment.refView();
        }

        // On Android M and later, a missing WRITE_CONTACTS grant is requested with code 20 and
        // onStart returns early, so the location request below is left for a later onStart.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            final int hasWriteContactsPermission = checkSelfPermission(Manifest.permission.WRITE_CONTACTS);
            if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {Manifest.permission.WRITE_CONTACTS},20);
                return;
            }

        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
            ) {
                // The location permission is requested only when no rationale is due; if the
                // system says a rationale should be shown, nothing is requested here.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            REQUEST_CODE_ACCESS_COARSE_LOCATION);
                }
            }}
    }

    protected void onStop() {
        super.onStop();
        // The observer is removed first; if the device is still connected, sendMsgClose2 is then
        // sent as the activity stops.
        SubObserver.getInstance().delObs(this);
        if (BleHandler.getInstance(getApplication()).iscon) {
            sendMsgClose2();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Called with the activity here, before perData calls getInstance(null) from its worker
        // thread.
        DBHelper.getInstance(this);
        BleHandler.getInstance(getApplicationContext()).changeBack(false);

        fManager = getSupportFragmentManager();
        initViews();
        getBleA();
        BluetoothAdapter blueadapter= BluetoothAdapter.getDefaultAdapter();
        // If Bluetooth is off, a dialog offers to open the system enable screen through
        // ACTION_REQUEST_ENABLE; the left button only dismisses it.
        if (!blueadapter.isEnabled()) {
            MDAlertDialog bluetoothDialog = new MDAlertDialog.Builder(this)
                    .setHeight(0.21f)
                    .setWidth(0.7f)
                    .setTitleVisible(true)
                    .setTitleText(getString(R.string.prompt))
                    .setTitleTextColor(R.color.black_light)
                    .setContentText(getString(R.string.turn_on_bluetooth))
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
                            dialog.dismiss();
                            Intent in = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivity(in);
                        }
                    })
                    .build();

            bluetoothDialog.show();
        }
        // Same rationale-gated location request as in onStart; getBleA, called above, has already
        // requested it regardless of the rationale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
            ) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            REQUEST_CODE_ACCESS_COARSE_LOCATION);
                }
            }
        }
    }

    /**
     * Binds the three tab views, sends their clicks to onClick and shows the first tab.
     */
    public void initViews() {
        tab1_image = (ImageView) findViewById(R.id.tab1_image);
        tab2_image = (ImageView) findViewById(R.id.tab2_image);
        tab3_image = (ImageView) findViewById(R.id.tab3_image);
        tab1_text = (TextView) findViewById(R.id.tab1_text);
        tab2_text = (TextView) findViewById(R.id.tab2_text);
        tab3_text = (TextView) findViewById(R.id.tab3_text);
        tab1 = (RelativeLayout) findViewById(R.id.tab1);
        tab2 = (RelativeLayout) findViewById(R.id.tab2);
        tab3 = (RelativeLayout) findViewById(R.id.tab3);
        tab1.setOnClickListener(this);
        tab2.setOnClickListener(this);
        tab3.setOnClickListener(this);
        setChioceItem(0);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab1:
                setChioceItem(0);
                break;
            case R.id.tab2:
                setChioceItem(1);
                break;
            case R.id.tab3:
                setChioceItem(2);
                break;
        }
    }

    /**
     * Resets all tab styles and hides every existing fragment. It then adds the chosen fragment on
     * first use, or shows it and refreshes OneFragment and TwoFragmen through getValue, all in one
     * committed transaction. Index 0 to 2 maps to tab1 to tab3; any other index only hides
     * everything.
     */
    public void setChioceItem(int index) {
        FragmentTransaction transaction = fManager.beginTransaction();
        clearChioce();
        hideFragments(transaction);
        switch (index) {
            case 0:
                tab1_image.setImageResource(R.mipmap.tabicon1s);
                tab1_text.setTextColor(Color.parseColor(""));
                if (oneFragment == null) {
                    oneFragment = new OneFragment();
                    // OneFragment and ThrFragment get this activity through their context field
                    // when they are created.
                    oneFragment.context = this;
                    transaction.add(R.id.content, oneFragment);
                } else {
                    transaction.show(oneFragment);
                    oneFragment.getValue();
                }
                break;
            case 1:
                tab2_image.setImageResource(R.mipmap.tabicon2s);
                tab2_text.setTextColor(Color.parseColor(""));
                if (twoFragment == null) {
                    twoFragment = new TwoFragmen();
                    transaction.add(R.id.content, twoFragment);
                } else {
                    transaction.show(twoFragment);
                    twoFragment.getValue();
                }
                break;
            case 2:
                tab3_image.setImageResource(R.mipmap.tabicon3s);
                tab3_text.setTextColor(Color.parseColor(""));
                if (thrFragment == null) {
                    thrFragment = new ThrFragment();
                    thrFragment.context = this;
                    transaction.add(R.id.content, thrFragment);
                } else {
                    transaction.show(thrFragment);
                }
                break;

        }
        transaction.commit();
    }

    private void hideFragments(FragmentTransaction transaction) {
        if (oneFragment != null) {
            transaction.hide(oneFragment);
        }
        if (twoFragment != null) {
            transaction.hide(twoFragment);
        }
        if (thrFragment != null) {
            transaction.hide(thrFragment);
        }
    }

    /**
     * Puts all three tabs in their unselected look; setChioceItem applies this before highlighting
     * the chosen tab.
     */
    public void clearChioce() {
        tab1_image.setImageResource(R.mipmap.tabicon1);
        tab1_text.setTextColor(Color.LTGRAY);
        tab2_image.setImageResource(R.mipmap.tabicon2);
        tab2_text.setTextColor(Color.LTGRAY);
        tab3_image.setImageResource(R.mipmap.tabicon3);
        tab3_text.setTextColor(Color.LTGRAY);
    }


    /**
     * Created on the main thread along with the activity, so handleMessage and the sends it
     * triggers run on the UI thread. Messages 1 to 6 map to sendMsg1, sendMsg0, sendMsg2,
     * sendMsg3, sendMsg4 and sendMsgOpen2.
     */
    Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            Log.i(TAG, "handleMsg: " + msg.what);
            if (msg.what == 1) {
                sendMsg1();
            } else if (msg.what == 2) {
                sendMsg0();
            } else if (msg.what == 3) {
                sendMsg2();
            } else if (msg.what == 4) {
                sendMsg3();
            } else if (msg.what == 5) {
                sendMsg4();
            } else if (msg.what == 6) {
                sendMsgOpen2();
            }
        }
    };

    /**
     * Starts a sync round: the BleHandler cache is cleared before message 1 sends sendMsg1.
     */
    public void loadMsg() {
        BleHandler.getInstance(this).clearCache();
        handler.sendEmptyMessage(1);
    }

    public void sendMsg0() {
    }

    public void sendMsg1() {
        // Each send method frames its command with Tools.makeSend and hands the result to the
        // BleHandler singleton.
        byte[] smsg = Tools.makeSend(new byte[]{});
        BleHandler.getInstance(getApplication()).sendMsg(smsg);
    }

    public void sendMsg2() {
        byte[] smsg = Tools.makeSend(new byte[]{});
        BleHandler.getInstance(getApplication()).sendMsg(smsg);
    }

    public void sendMsg3() {
        byte[] smsg = Tools.makeSend(new byte[]{});
        BleHandler.getInstance(getApplication()).sendMsg(smsg);
    }

    public void sendMsg4() {
        byte[] smsg = Tools.makeSend(new byte[]{});
        BleHandler.getInstance(getApplication()).sendMsg(smsg);
    }

    /**
     * syncType holds the second byte of the latest sync-start reply, and byteSize the ravData
     * length expected for the current transfer.
     */
    byte syncType;
    int pageSize;
    int byteSize;

    /**
     * With isdel true, after a stored transfer, syncType 2, 4 or 6 sends sendMsgDel with index 1,
     * 2 or 3. With isdel false, it posts handler message 3, 4 or 5 for that type instead. Any
     * other syncType, such as 8, ends loading on OneFragment and sends sendMsgDel(4) whatever
     * isdel is.
     */
    public void nextSend(boolean isdel) {
        if (syncType == 2) {
            if (isdel) {
                sendMsgDel(1);
            } else {
                handler.sendEmptyMessage(3);
            }
            Log.i("", "");
        } else if (syncType == 4) {
            if (isdel) {
                sendMsgDel(2);
            } else {
                handler.sendEmptyMessage(4);
            }
            Log.i("", "");
        } else if (syncType == 6) {
            if (isdel) {
                sendMsgDel(3);
            } else {
                handler.sendEmptyMessage(5);
            }
            Log.i("", "");
        } else {
            Log.i("", "");
            oneFragment.showType(1);
            oneFragment.finishLoad();
            sendMsgDel(4);
        }
    }

    /**
     * Index 1 to 4 each sends one frame; any other index sends nothing.
     */
    public void sendMsgDel(int index) {
        if (index == 1) {
            byte[] smsg = Tools.makeSend(new byte[]{});
            BleHandler.getInstance(getApplication()).sendMsg(smsg);
        } else if (index == 2) {
            byte[] smsg = Tools.makeSend(new byte[]{});
            BleHandler.getInstance(getApplication()).sendMsg(smsg);
        } else if (index == 3) {
            byte[] smsg = Tools.makeSend(new byte[]{});
            BleHandler.getInstance(getApplication()).sendMsg(smsg);
        } else if (index == 4) {
            byte[] smsg = Tools.makeSend(new byte[]{});
            BleHandler.getInstance(getApplication()).sendMsg(smsg);
        }
    }

    public void sendMsgOK() {
        byte[] smsg = Tools.makeSend(new byte[]{});
        BleHandler.getInstance(getApplication()).sendMsg(smsg);
    }

    /**
     * Holds the data chunks of one transfer. Each append replaces it through Tools.byteMerger, and
     * initData resets it after perData has run.
     */
    byte[] ravData = new byte[]{};

    public void initData() {
        ravData = new byte[]{};
    }

    /**
     * Runs on a worker thread and parses ravData by syncType. Types 2, 6 and 8 split the buffer
     * through Tools.makeSendMsg with 14, 6 and 8 and build one multi-row INSERT. Type 4 is scanned
     * for variable-length frames, each stored through SleepInfo.
     */
    public void perData() {
        String sql = "";
        if (syncType == 2) {
            List<byte[]> blist = Tools.makeSendMsg(ravData, 14);
            for (byte[] smsg: blist) {
                SportInfo sportInfo = new SportInfo();
                sportInfo.initWithData(smsg);
                if (sql.equals("")) {
                    // The first record opens the INSERT and each later one appends another VALUES
                    // tuple, so three records give one statement with three tuples.
                    sql = "INSERT INTO sport (timeFormet,begindate,step,des,cakl,enddate) VALUES ('" +
                            sportInfo.timeFormet + "','" + sportInfo.begindate + "','" + sportInfo.step + "','" + sportInfo.des +"','" +
                            sportInfo.cakl + "','" + sportInfo.enddate + "')";
                } else {
                    sql = sql + ",('" + sportInfo.timeFormet + "','" + sportInfo.begindate + "','" + sportInfo.step + "','" + sportInfo.des +"','" +
                            sportInfo.cakl + "','" + sportInfo.enddate + "')";
                }
            }
            // Runs the statement only when at least one record was built, so an empty list runs no
            // SQL.
            if (blist.size() > 0) {
                DBHelper.getInstance(null).execSQL(sql);
            }
        } else if (syncType == 4) {
            List<byte[]> dlist = new ArrayList<>();
            int head = 0;
            int head1 = 0;
            // tlenght starts at 10000, so index+1 cannot match it before a frame opens; index -1
            // means no frame is open.
            int tlenght = 10000;
            byte[] mppData = null;
            int index = -1;
            for (int i = 0; i < ravData.length; i++) {
                head = ravData[i] & 0xFF;
                // head1 latches the first non-zero byte after a reset. A frame opens when that
                // byte is 0xAF and the current byte is 0xFA, with at least two more bytes left in
                // the buffer.
                if (head1 == 0) {
                    head1 = head & 0xFF;
                } else {
                    if (head1 == 0xaf && head == 0xfa && index == -1 && i + 2 < ravData.length) {
                        byte[] stepbyte = new byte[4];
                        stepbyte[0] = 0;
                        stepbyte[1] = 0;
                        stepbyte[2] = ravData[i+2];
                        stepbyte[3] = ravData[i+1];
                        // The two bytes after 0xFA, placed in reversed order, give the whole frame
                        // length, including the 0xAF and 0xFA bytes; a zero length opens no frame.
                        int len = TransUtils.Bytes2Dec(stepbyte);
                        if (len > 0) {
                            tlenght = len;
                            mppData = new byte[tlenght];
                            index = 0;
                            mppData[0] = (byte)head1;
                        }
                    }
                }
                // Once a frame is open, each byte, starting with the 0xFA that opened it, is
                // copied at the next index. With a length of 10, 0xAF sits at 0, 0xFA at 1, and
                // eight more bytes fill indices 2 to 9.
                if (index > -1 && mppData != null) {
                    index += 1;
                    if (index < mppData.length) {
                        mppData[index] = (byte)head;
                    }
                }
                // When index reaches tlenght-1, the frame is complete: it is kept, head1 is
                // cleared so the next non-zero byte is latched, and index returns to -1.
                if (index+1 == tlenght) {
                    dlist.add(mppData);
                    head1 = 0;
                    index = -1;
                }
            }
            // Frames are stored one at a time through SleepInfo.sqlinster rather than in one
            // combined INSERT.
            for (byte[] smsg: dlist) {
                if (smsg != null) {
                    SleepInfo sleepInfo = new SleepInfo();
                    sleepInfo.initWithData(smsg);
                    sleepInfo.sqlinster();
                } else {
                    return;
                }
            }
        } else if (syncType == 6) {
            // Heart records use the same single-statement pattern as sport, with makeSendMsg given
            // 6.
            List<byte[]> blist = Tools.makeSendMsg(ravData, 6);
            for (byte[] smsg: blist) {
                HeartInfo heartInfo = new HeartInfo();
                heartInfo.initWithData(smsg);
                if (sql.equals("")) {
                    sql = "INSERT INTO heart (rtime,rtimeFormat,heartTimes) VALUES ('" +
                            heartInfo.rtime + "','" + heartInfo.rtimeFormat + "','" + heartInfo.heartTimes + "')";
                } else {
                    sql = sql + ",('" + heartInfo.rtime + "','" + heartInfo.rtimeFormat + "','" + heartInfo.heartTimes + "')";
                }
            }
            if (blist.size() > 0) {
                DBHelper.getInstance(null).execSQL(sql);
            }
        } else if (syncType == 8) {
            // Blood records follow the same pattern, with makeSendMsg given 8.
            List<byte[]> blist = Tools.makeSendMsg(ravData, 8);
            for (byte[] smsg: blist) {
                BloodInfo bloodInfo = new BloodInfo();
                bloodInfo.initWithData(smsg);
                if (sql.equals("")) {
                    sql = "INSERT INTO blood (rtime,rtimeFormat,SBP,DBP) VALUES ('" +
                            bloodInfo.rtime + "','" + bloodInfo.rtimeFormat + "','" + bloodInfo.SBP + "','" + bloodInfo.DBP + "')";
                } else {
                    sql = sql + ",('" + bloodInfo.rtime + "','" + bloodInfo.rtimeFormat + "','" + bloodInfo.SBP + "','" + bloodInfo.DBP + "')";
                }
            }
            if (blist.size() > 0) {
                DBHelper.getInstance(null).execSQL(sql);
            }
        }
    }

    /**
     * Sent when reply 67 arrives, through handler message 6; sendMsgClose2 below is sent from
     * onStop while connected.
     */
    public void sendMsgOpen2() {
        byte[] smsg = Tools.makeSend(new byte[]{});
        BleHandler.getInstance(getApplication()).sendMsg(smsg);
    }

    public void sendMsgClose2() {
        byte[] smsg = Tools.makeSend(new byte[]{});
        BleHandler.getInstance(getApplication()).sendMsg(smsg);
    }

    int saveType;
    int saveNum;
    /**
     * Records saveType 1 and the value for the confirmation reply in update, then sends the step
     * count as eight hex digits. For example, 1000 gives "3e8", padded to "000003e8", and hex[0]
     * to hex[3] fill positions 3 to 6 of the command.
     */
    public void saveSetp(int step) {
        saveType = 1;
        saveNum = step;
        String hexStr = Integer.toHexString(step);
        // Integer.toHexString gives at most eight digits, so count is never negative; a negative
        // step gives "ffffffff" and no padding.
        int count = 8 - hexStr.length();
        for (int i = 0; i < count; i++) {
            hexStr = "0" + hexStr;
        }
        byte[] hex = HexHandler.toBytes(hexStr);
        byte[] command = {0x01, 0x02, 0x00, hex[0], hex[1], hex[2], hex[3],0x00, 0x00};
        byte[] smsg = Tools.makeSend(command);
        BleHandler.getInstance(getApplication()).sendMsg(smsg);
    }

    /**
     * saveType 2 marks a sleep save. The value is cast to one byte at position 7, so only its low
     * eight bits are sent: 300 becomes 44.
     */
    public void saveSleep(int sleep) {
        saveType = 2;
        saveNum = sleep;
        byte[] smsg = Tools.makeSend(new byte[]{0x01,0x02,0x03,0x00,0x00,0x00,0x00, (byte)sleep ,0x00});
        BleHandler.getInstance(getApplication()).sendMsg(smsg);
    }

    /**
     * A first Back press moves the whole task to the background instead of finishing, so the
     * activity and its fragments stay alive; repeated presses and other keys get the default
     * handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * On Android M and later, requests coarse location whenever it is not granted; the rationale
     * check has no effect on the result.
     */
    public void getBleA() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
            ) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
                }
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_CODE_ACCESS_COARSE_LOCATION);
            }
        }
    }

    /**
     * Only the location request code is handled here, and both grant and denial lead to no action;
     * other codes, including 20 from onStart, go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == REQUEST_CODE_ACCESS_COARSE_LOCATION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            } else {
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
