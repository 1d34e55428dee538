/*
 * Hosts three tab fragments and runs a byte-message sync with a connected Bluetooth device, whose
 * replies reach update() through the SubObserver registration. loadMsg starts a sync. Page-info
 * replies set syncType and byteSize, and data packets collect in ravData until byteSize is
 * reached. perData then stores the data on a worker thread, and nextSend picks the next step. The
 * 05 43 reply ends the sync through handler message 6. While the activity is stopped, SyncTime
 * starts a new sync once the screen has been hidden for 480 seconds or more.
 */
package com.zalderia.health;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.zalderia.health.event.SyncData;
import com.zalderia.health.model.BloodInfo;
import com.zalderia.health.model.HeartInfo;
import com.zalderia.health.model.SleepInfo;
import com.zalderia.health.model.SleepMegInfo;
import com.zalderia.health.model.SportInfo;
import com.zalderia.health.observer.SubObserver;
import com.zalderia.health.one.OneFragment;
import com.zalderia.health.thr.ThrFragment;
import com.zalderia.health.tools.BleHandler;
import com.zalderia.health.tools.DBHelper;
import com.zalderia.health.tools.HexHandler;
import com.zalderia.health.tools.MySharedPf;
import com.zalderia.health.tools.Tools;
import com.zalderia.health.tools.TransUtils;
import com.zalderia.health.tools.UserUdid;
import com.zalderia.health.two.TwoFragmen;
import com.zalderia.health.ui.TipsDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements Observer, View.OnClickListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    //定义FragmentManager对象管理器
    FragmentManager fManager;
    private RelativeLayout tab1;
    private RelativeLayout tab2;
    private RelativeLayout tab3;
    private ImageView tab1_image;
    private ImageView tab2_image;
    private ImageView tab3_image;
    private TextView tab1_text;
    private TextView tab2_text;
    private TextView tab3_text;
    private FrameLayout flayout;
    private OneFragment oneFragment; //第一个界面Fragment界面
    private TwoFragmen twoFragment; //第二个界面Fragment界面
    private ThrFragment thrFragment; //第三个界面Fragment界面
    /**
     * Holds the payload of the current data type across packets; initData replaces it with an
     * empty array before each sync and after each type is parsed.
     */
    byte[] ravData = new byte[0];
    private static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;
    /**
     * True between onStart and onStop. loadMsg uses it to choose its first send, and handler
     * message 6 uses it to choose how a sync ends.
     */
    boolean isFront = false;
    /**
     * Countdown length and tick interval in milliseconds for SyncTime: 600,000,000 / 600,000 gives
     * 1000 ticks, one every 10 minutes.
     */
    private long FINISH_TIME = 600000000;
    private long ONE_TRY = 600000;

    /**
     * Posted 900 ms after a reply that reports no data for a type, so nextSend(false) runs without
     * a delete. Callers remove any pending copy first, so several such replies within 900 ms run
     * it once.
     */
    Runnable syncRunable = new Runnable() {
        @Override
        public void run() {
            nextSend(false);
        }
    };

    /**
     * Records which save was last requested (1 from saveSetp, 2 from saveSleep) and its value,
     * kept until update() sees the device's save confirmation.
     */
    int saveType;
    int saveNum;
    boolean isone = true;
    /**
     * Set by sendMsgClose2 and cleared by sendMsgOpen2 or by the 03 09 07 reply. It tells update()
     * whether that reply should go on to sendMsg1.
     */
    boolean isMsgClose = false;

    /**
     * Bound to the thread that builds the activity, so delayed sync steps run on the UI thread.
     * Every sending branch sets MyApplication.isSyncing, which keeps the timer from starting a
     * second sync.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG, "handleMsg: " + msg.what + " isSyning: " + MyApplication.isSyncing);
            // Message 0 only posts SyncData on the EventBus. It is a separate if, so the value 0
            // matches nothing in the chain below.
            if (msg.what == 0) {
                EventBus.getDefault().post(new SyncData());
                MyApplication.isSyncing = true;
            }
            if (msg.what == 1) {
                MyApplication.isSyncing = true;
                sendMsg1();
            } else if (msg.what == 2) {
                MyApplication.isSyncing = true;
                sendMsg0();
            } else if (msg.what == 3) {
                MyApplication.isSyncing = true;
                sendMsg2();
            } else if (msg.what == 4) {
                MyApplication.isSyncing = true;
                sendMsg3();
            } else if (msg.what == 5) {
                MyApplication.isSyncing = true;
                sendMsg4();
            } else if (msg.what == 6) {
                // Ends a sync only if one is flagged. In the background it stops the first tab's
                // loading state; in the foreground it sends sendMsgOpen2 instead. Either way
                // isSyncing is cleared.
                if (MyApplication.isSyncing) {
                        if (!isFront) {
                            oneFragment.showType(1);
                            oneFragment.finishLoad();
                            MyApplication.isSyncing = false;
                        } else {
                            sendMsgOpen2();
                            MyApplication.isSyncing = false;
                        }
                }
            }
        }
    };
    /**
     * Type byte from the last page-info reply (0x02, 0x04, 0x06 or 0x08). It selects the resend
     * for replies 0x40-0x42, the parser in perData and the branch in nextSend.
     */
    byte syncType;
    int pageSize;
    /**
     * Total payload length the device announced for the current type; ravData must reach exactly
     * this length before the type is parsed.
     */
    int byteSize;
    /**
     * Seconds since the epoch when the sync timer was last restarted; SyncTime measures its wait
     * from here.
     */
    long invisiableTime = 0;
    SyncTime syncTime;//定义定时器

    /**
     * Receives SubObserver messages as a map holding "key", "charIndex" and, for key 1, the raw
     * packet under "smsg". Any message first clears a positive oneFragment.timeOut. For key 1, the
     * leading bytes pick one branch below; keys 103 and 105 refresh the connection state.
     */
    @Override
    public void update(Observable observable, Object o) {
        Map<String, Object> objs = (Map<String, Object>) o;
        int key = Integer.parseInt(objs.get("key").toString());
        int charIndex = Integer.parseInt(objs.get("charIndex").toString());
        if (oneFragment != null) {
            if (oneFragment.timeOut > 0) {
                oneFragment.timeOut = 0;
            }
        }
        if (key == 1) {
            byte[] msgs = (byte[]) objs.get("smsg");
            Log.i(TAG, "" + Tools.logbyte(msgs) + " isMsgClose: " + isMsgClose + " isFront: " + isFront);
            // Reply 03 09 07. After sendMsgClose2 it starts the data request 200 ms later through
            // message 1. Otherwise the sync is over, so the first tab stops loading and the
            // hidden-time window restarts.
            if (msgs[0] == 0x03 && msgs[1] == 0x09 && msgs[2] == 0x07) {
                if (isMsgClose) {
                    handler.sendEmptyMessageDelayed(1, 200);
                    isMsgClose = false;
                } else {
                    oneFragment.showType(1);
                    oneFragment.finishLoad();
                    resetSyncTimer();
                }
            } else if (msgs[0] == 0x05 && (msgs[1] == 0x02 || msgs[1] == 0x04 || msgs[1] == 0x06 || msgs[1] == 0x08)) {//页数信息
                // Page-info reply: msgs[1] becomes syncType. Either msgs[2] equal to 0x08, or a
                // page count and byte count that are both zero, means this type has nothing to
                // send, so nextSend(false) is scheduled.
                syncType = msgs[1];
                if (msgs[2] == 0x08) {
                    handler.removeCallbacks(syncRunable);
                    handler.postDelayed(syncRunable, 900);
                } else {
                    // The page count is read from msgs[4..5] and the byte count from msgs[10..13].
                    // Each field is copied with its byte order reversed into a four-byte array for
                    // Bytes2Dec.
                    pageSize = 0;
                    byte[] pageSizeB = new byte[4];
                    pageSizeB[0] = 0;
                    pageSizeB[1] = 0;
                    pageSizeB[2] = msgs[5];
                    pageSizeB[3] = msgs[4];
                    pageSize = TransUtils.Bytes2Dec(pageSizeB);
                    byteSize = 0;
                    byte[] byteSizeBytes = new byte[4];
                    byteSizeBytes[0] = msgs[13];
                    byteSizeBytes[1] = msgs[12];
                    byteSizeBytes[2] = msgs[11];
                    byteSizeBytes[3] = msgs[10];
                    byteSize = TransUtils.Bytes2Dec(byteSizeBytes);
                    if (pageSize == 0 && byteSize == 0) {
                        handler.removeCallbacks(syncRunable);
                        handler.postDelayed(syncRunable, 900);
                    }
                }
            } else if (msgs[0] == 0x05 && msgs[1] == 0x80) {
            } else if (msgs[0] == 0x05 && (msgs[1] == 0x40 || msgs[1] == 0x41 || msgs[1] == 0x42)) {
                //进入同步
                if (syncType == 0x02) {
                    // Replies 0x40-0x42 resend the data request that matches syncType through
                    // messages 3, 4 or 5. For 0x08 or any other type, nothing is sent.
                    handler.sendEmptyMessage(3);
                } else if (syncType == 0x04) {
                    handler.sendEmptyMessage(4);
                } else if (syncType == 0x06) {
                    handler.sendEmptyMessage(5);
                }
            } else if (msgs[0] == 0x01 && msgs[1] == 0x02) {//保存结果
                // Only a zero status at msgs[4] counts as success. In that case saveNum is stored
                // locally through the Tools call that matches saveType, and the third tab is
                // redrawn.
                if (msgs[4] == 0x00) {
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
            } else if (msgs[0] == 0x05 && msgs[1] == 0x43) {
                // Reply 05 43 hands over to handler message 6, which ends the sync.
                handler.sendEmptyMessage(6);
            } else if (msgs[0] == 0x06 && msgs[1] == 0x00) {
                // Live reading: the fields at msgs[4..5], [6..7] and [8..9] are each reversed into
                // a four-byte array and passed to refNowSetp as step, distance and calorie values.
                byte[] stepBytes = new byte[4];
                stepBytes[0] = 0;
                stepBytes[1] = 0;
                stepBytes[2] = msgs[5];
                stepBytes[3] = msgs[4];
                int nowStep = TransUtils.Bytes2Dec(stepBytes);

                byte[] distBytes = new byte[4];
                distBytes[0] = 0;
                distBytes[1] = 0;
                distBytes[2] = msgs[7];
                distBytes[3] = msgs[6];
                int desm = TransUtils.Bytes2Dec(distBytes);

                byte[] calBytes = new byte[4];
                calBytes[0] = 0;
                calBytes[1] = 0;
                calBytes[2] = msgs[9];
                calBytes[3] = msgs[8];
                int kcal = TransUtils.Bytes2Dec(calBytes);

                if (oneFragment != null) {
                    oneFragment.refNowSetp(nowStep, desm, kcal);
                }
            } else if (msgs[0] == 0x05 && (msgs[1] == 0x11 || msgs[1] == 0x13 || msgs[1] == 0x15 || msgs[1] == 0x17)) {//接收同步数据
                // Data packet: the first four bytes and the last two are dropped. For a 20-byte
                // packet, count is 14 and msgs[4..17] are appended. Packets of six bytes or fewer
                // add nothing.
                if (msgs.length > 6) {
                    int count = msgs.length - 6;
                    byte[] command = new byte[count];
                    for (int i = 0; i < count; i++) {
                        command[i] = msgs[i + 4];
                    }
                    ravData = Tools.byteMerger(ravData, command);
                    System.out.println(Tools.logbyte(ravData));
                    System.out.println(ravData.length + ":" + byteSize);
                    // Only an exact match with byteSize completes a type. perData runs on a new
                    // thread, so its database writes stay off the UI thread. After 900 ms,
                    // initData and nextSend(true) run back on the UI thread, so ravData is cleared
                    // only after perData has read it.
                    if (ravData.length == byteSize) {
                        sendMsgOK();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                perData();
                                try {
                                    Thread.sleep(900);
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
            } else if (msgs[0] == 0x02 && msgs[1] == 0x00) {
                // Bytes 5 and 6 are read unsigned. over44 is 0 only when msgs[5] is 0 and msgs[6]
                // is at most 44. For example, 0 and 30 give 0, 0 and 45 give 1, and 1 and 0 give
                // 1.
                int sNo = msgs[6] & 0xff;
                int bNo = msgs[5] & 0xff;
                int over44 = 1;
                if (bNo == 0 && sNo <= 44) {
                    over44 = 0;
                }
                Tools.saveInt("over44", over44, this);
            }
        } else if (key == 103 || key == 105) {
            // Re-reads BleHandler.iscon. When connected, the first tab shows the link, and if
            // Tools.readInitAge is non-zero a sync starts 1.8 s later through message 0. When
            // disconnected, isSyncing is cleared so a later timer tick can start a sync.
            Log.i(TAG, " key: " + key);
            showUser();
            if (oneFragment != null) {
                if (BleHandler.getInstance(getApplication()).iscon) {
                    oneFragment.hildCon(true);
                    if (Tools.readInitAge(this) != 0) {
                        handler.sendEmptyMessageDelayed(0, 1800);
                    }
                } else {
                    MyApplication.isSyncing = false;
                    oneFragment.hildCon(false);
                }
            }
            if (thrFragment != null) {
                thrFragment.refView();
            }
        }
    }

    public void showUser() {
    }

    @Override
    protected void onStart() {
        // Entering the foreground cancels the timer, so automatic syncs run only while stopped.
        // syncTime already exists here, because onCreate creates it and always runs first.
        super.onStart();
        isFront = true;
        syncTime.cancel();
        if (twoFragment != null) {
            twoFragment.getValue();
        }
        if (oneFragment != null) {
            if (BleHandler.getInstance(getApplication()).iscon) {
                oneFragment.hildCon(true);
                if (!MyApplication.isSyncing) {
                }
            } else {
                oneFragment.hildCon(false);
            }
        }
        if (thrFragment != null) {
            thrFragment.refView();
        }
        //判断是否授权通讯录，来进行授权的申请
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later, a missing contacts permission is requested and the method
            // returns, so on that start the location request below is skipped.
            int hasWriteContactsPermission = checkSelfPermission(Manifest.permission.WRITE_CONTACTS);
            if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_CONTACTS}, 20);
                return;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            } else {
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_ACCESS_COARSE_LOCATION);
            }
        }
    }

    @Override
    protected void onStop() {
        // Leaving the foreground records the hide time and restarts the countdown. As a result, no
        // automatic sync can begin until at least 480 seconds have passed.
        super.onStop();
        isFront = false;
        resetSyncTimer();
    }

    /**
     * Stores the current time in seconds and restarts the full countdown. Calling cancel first
     * stops any running countdown before the new one starts.
     */
    public void resetSyncTimer() {
        invisiableTime = System.currentTimeMillis() / 1000;
        syncTime.cancel();
        syncTime.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registering with SubObserver lets replies reach update(). DBHelper.getInstance receives
        // this context here, before perData later calls it with null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        SubObserver.getInstance().addObs(this);
        DBHelper.getInstance(this);
        BleHandler.getInstance(getApplicationContext()).changeBack(false);
        //获取FragmentManager对象管理器
        fManager = getSupportFragmentManager();
        //调用初始化组件的方法
        initViews();
        //获取蓝牙的定位权限
        getBleA();
        // When Bluetooth is off, a dialog offers the system enable request; the left button only
        // dismisses it.
        BluetoothAdapter blueadapter = BluetoothAdapter.getDefaultAdapter();
        //判断当前蓝牙是否可用，如果不可用，取出提示框，提示用户打开蓝牙。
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
                    }).build();
            bluetoothDialog.show();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            } else {
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_ACCESS_COARSE_LOCATION);
            }
        }
        // If already connected, a sync begins 1.8 s after creation through handler message 0.
        if (BleHandler.getInstance(getApplication()).iscon) {
            handler.sendEmptyMessageDelayed(0, 1800);
        }
        // Created at the end of onCreate and before onStart cancels it; onStop, through
        // resetSyncTimer, is the first place it starts.
        syncTime = new SyncTime(FINISH_TIME, ONE_TRY);
        //标记未设置时显示提示对话框
        if (!MySharedPf.getInstance(getApplicationContext()).getBoolean("", false)) {
            TipsDialog tipsDialog = new TipsDialog(MainActivity.this);
            tipsDialog.show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops replies reaching a destroyed activity, and cancelling the timer
        // stops any later loadMsg call.
        SubObserver.getInstance().delObs(this);
        syncTime.cancel();
    }

    /**
     * 初始化组件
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
        // Selecting the first tab here creates oneFragment, which update() and the handler call
        // during sync.
        setChioceItem(0);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tab1:
                setChioceItem(0);
                break;
            case R.id.tab2:
                setChioceItem(1);
                break;
            case R.id.tab3:
                setChioceItem(2);
                break;

            default:
                break;
        }
    }

    /**
     * 界面切换动作代码
     */

    public void setChioceItem(int index) {
        // Every tab is reset to grey and every existing fragment is hidden before the chosen one
        // is shown, so one is visible after commit. A fragment is created and added on first
        // selection. Later selections show it again, and the first two also refresh through
        // getValue.
        FragmentTransaction transaction = fManager.beginTransaction();
        //初始化图片和文字的颜色
        clearChioce();
        //隐藏所有Fragment
        hideFragments(transaction);
        switch (index) {
            case 0:
                tab1_image.setImageResource(R.mipmap.tabicon1s);
                tab1_text.setTextColor(Color.parseColor("#647cfd"));
                if (oneFragment == null) {
                    oneFragment = new OneFragment();
                    oneFragment.context = this;
                    transaction.add(R.id.content, oneFragment);
                } else {
                    transaction.show(oneFragment);
                    oneFragment.getValue();
                }
                break;
            case 1:
                tab2_image.setImageResource(R.mipmap.tabicon2s);
                tab2_text.setTextColor(Color.parseColor("#647cfd"));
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
                tab3_text.setTextColor(Color.parseColor("#647cfd"));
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

    //界面隐藏事务，把界面都隐藏，再把需要的显示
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
     * 界面选项设置默认状态
     */
    public void clearChioce() {
        //未选中的图片
        tab1_image.setImageResource(R.mipmap.tabicon1);
        tab1_text.setTextColor(Color.LTGRAY);
        tab2_image.setImageResource(R.mipmap.tabicon2);
        tab2_text.setTextColor(Color.LTGRAY);
        tab3_image.setImageResource(R.mipmap.tabicon3);
        tab3_text.setTextColor(Color.LTGRAY);
    }

    /**
     * Starts a sync: clears the BleHandler cache and ravData and flags isSyncing. In the
     * foreground it first sends sendMsgClose2, and the 03 09 07 reply then continues into sendMsg1
     * because isMsgClose is set. In the background, message 1 calls sendMsg1 after one second.
     */
    public void loadMsg() {
        Log.i(TAG, "loadMsg............");
        BleHandler.getInstance(this).clearCache();
        MyApplication.isSyncing = true;
        initData();
        if (isFront) {//前台时直接发送
            sendMsgClose2();
        } else {//后台时延迟发送同步请求
            handler.sendEmptyMessageDelayed(1, 1000);
        }
    }

    public void sendMsg0() {
    }

    /**
     * sendMsg1 through sendMsg4 each frame a payload with Tools.makeSend and send it through the
     * BleHandler singleton. Handler messages 1, 3, 4 and 5 call them.
     */
    public void sendMsg1() {
        byte[] smsg = {};
        smsg = Tools.makeSend(smsg);
        BleHandler.getInstance(getApplication()).sendMsg(smsg);
    }

    public void sendMsg2() {
        byte[] smsg = {};
        smsg = Tools.makeSend(smsg);
        BleHandler.getInstance(getApplication()).sendMsg(smsg);
    }

    public void sendMsg3() {
        byte[] smsg = {};
        smsg = Tools.makeSend(smsg);
        BleHandler.getInstance(getApplication()).sendMsg(smsg);
    }

    public void sendMsg4() {
        byte[] smsg = {};
        smsg = Tools.makeSend(smsg);
        BleHandler.getInstance(getApplication()).sendMsg(smsg);
    }

    /**
     * Advances the sync after a type. With isdel true, types 0x02, 0x04 and 0x06 send
     * sendMsgDel(1), (2) or (3). With isdel false, they resend the request through messages 3-5.
     * Any other syncType, including 0x08, sends sendMsgDel(4), but only while a sync is flagged.
     */
    public void nextSend(boolean isdel) {
        Log.i(TAG, " nextSend: " + isdel + " syncType: " + syncType);
        if (syncType == 0x02) {
            if (isdel) {
                sendMsgDel(1);
            } else {
                handler.sendEmptyMessage(3);
            }
            Log.i("", "");
        } else if (syncType == 0x04) {
            if (isdel) {
                sendMsgDel(2);
            } else {
                handler.sendEmptyMessage(4);
            }
            Log.i("", "");
        } else if (syncType == 0x06) {
            if (isdel) {
                sendMsgDel(3);
            } else {
                handler.sendEmptyMessage(5);
            }
            Log.i(TAG, "");
        } else {
            Log.i(TAG, "");
            if (MyApplication.isSyncing) {
                sendMsgDel(4);
            }
        }
    }

    /**
     * Indexes 1 to 4 each send one framed message; any other index sends nothing.
     */
    public void sendMsgDel(int index) {
        if (index == 1) {
            byte[] smsg = {};
            smsg = Tools.makeSend(smsg);
            BleHandler.getInstance(getApplication()).sendMsg(smsg);
        } else if (index == 2) {
            byte[] smsg = {};
            smsg = Tools.makeSend(smsg);
            BleHandler.getInstance(getApplication()).sendMsg(smsg);
        } else if (index == 3) {
            byte[] smsg = {};
            smsg = Tools.makeSend(smsg);
            BleHandler.getInstance(getApplication()).sendMsg(smsg);
        } else if (index == 4) {
            byte[] smsg = {};
            smsg = Tools.makeSend(smsg);
            BleHandler.getInstance(getApplication()).sendMsg(smsg);
        }
    }

    /**
     * Sent as soon as ravData reaches byteSize, before perData begins.
     */
    public void sendMsgOK() {
        byte[] smsg = {};
        smsg = Tools.makeSend(smsg);
        BleHandler.getInstance(getApplication()).sendMsg(smsg);
    }

    public void initData() {
        ravData = new byte[0];
    }

    /**
     * Runs on the worker thread and parses ravData according to syncType. Sport, heart and blood
     * data are split by Tools.makeSendMsg with 14, 6 and 8, and written as one multi-row INSERT,
     * which is skipped when the split is empty. Sleep data is cut into framed records, and each
     * SleepInfo calls sqlinster.
     */
    public void perData() {
        String sql = "";
        //判断同步的类型，来进行不同的处理
        if (syncType == 0x02) {
            List<byte[]> blist = Tools.makeSendMsg(ravData, 14);
            List<SportInfo> sportList = new ArrayList<>();
            for (byte[] smsg : blist) {
                SportInfo sportInfo = new SportInfo();
                sportInfo.initWithData(smsg);
                sportList.add(sportInfo);
                // The first record opens the INSERT statement and each later one appends a
                // ",(...)" group, so n records make one statement with n value groups.
                if (sql.equals("")) {
                    sql = "INSERT INTO sport (timeFormet,begindate,step,des,cakl,enddate) VALUES ('" + sportInfo.timeFormet + "','" + sportInfo.begindate + "','" + sportInfo.step + "','" + sportInfo.des + "','" + sportInfo.cakl + "','" + sportInfo.enddate + "')";
                } else {
                    sql += ",('" + sportInfo.timeFormet + "','" + sportInfo.begindate + "','" + sportInfo.step + "','" + sportInfo.des + "','" + sportInfo.cakl + "','" + sportInfo.enddate + "')";
                }
            }
            if (blist.size() > 0) {
                DBHelper.getInstance(null).execSQL(sql);
            }
        } else if (syncType == 0x04) {
            // Sleep records vary in length. Each starts at the byte pair 0xAF 0xFA, and the two
            // bytes after that pair, reversed into a four-byte array, give the record's total
            // length.
            List<byte[]> dlist = new ArrayList<>();
            int head1 = 0;
            int tlenght = 10000;
            byte[] mppData = null;
            int index = -1;
            // head1 is the first byte read after the start or after each completed record. Example
            // with declared length 8: at 0xFA, mppData[0] gets 0xAF and the step below stores 0xFA
            // at [1]. The next six bytes fill [2..7], and when index reaches 7 the record is added
            // and the state resets.
            for (int i = 0; i < ravData.length; i++) {
                int head = ravData[i] & 0xFF;
                if (head1 == 0) {
                    head1 = head & 0xFF;
                } else {
                    if (head1 == 0xAF && head == 0xFA && index == -1) {
                        byte[] stepbyte = new byte[4];
                        stepbyte[0] = 0;
                        stepbyte[1] = 0;
                        stepbyte[2] = ravData[i + 2];
                        stepbyte[3] = ravData[i + 1];
                        tlenght = TransUtils.Bytes2Dec(stepbyte);
                        mppData = new byte[tlenght];
                        index = 0;
                        mppData[0] = (byte) head1;
                    }
                }
                if (index > -1 && mppData != null) {
                    index = index + 1;
                    if (index < mppData.length) {
                        mppData[index] = (byte) head;
                    }
                }
                if (index + 1 == tlenght) {
                    dlist.add(mppData);
                    head1 = 0;
                    index = -1;
                }
            }
            List<SleepInfo> sleepList = new ArrayList<>();
            for (byte[] smsg : dlist) {
                // A null entry ends perData, so any later sleep records are not inserted.
                if (smsg != null) {
                    SleepInfo sleepInfo = new SleepInfo();
                    sleepInfo.initWithData(smsg);
                    sleepInfo.sqlinster();
                    sleepList.add(sleepInfo);
                } else return;
            }
        } else if (syncType == 0x06) {
            List<HeartInfo> heartList = new ArrayList<>();
            List<byte[]> blist = Tools.makeSendMsg(ravData, 6);
            for (byte[] smsg : blist) {
                HeartInfo heartInfo = new HeartInfo();
                heartInfo.initWithData(smsg);
                heartList.add(heartInfo);
                if (sql.equals("")) {
                    sql = "INSERT INTO heart (rtime,rtimeFormat,heartTimes) VALUES ('" + heartInfo.rtime + "','" + heartInfo.rtimeFormat + "','" + heartInfo.heartTimes + "')";

                } else {
                    sql += ",('" + heartInfo.rtime + "','" + heartInfo.rtimeFormat + "','" + heartInfo.heartTimes + "')";

                }
            }
            if (blist.size() > 0) {
                DBHelper.getInstance(null).execSQL(sql);
            }
        } else if (syncType == 0x08) {
            List<BloodInfo> bloodList = new ArrayList<>();
            List<byte[]> blist = Tools.makeSendMsg(ravData, 8);
            for (byte[] smsg : blist) {
                BloodInfo bloodInfo = new BloodInfo();
                bloodInfo.initWithData(smsg);
                bloodList.add(bloodInfo);
                if (sql.equals("")) {
                    sql = "INSERT INTO blood (rtime,rtimeFormat,SBP,DBP) VALUES ('" + bloodInfo.rtime + "','" + bloodInfo.rtimeFormat + "','" + bloodInfo.SBP + "','" + bloodInfo.DBP + "')";

                } else {
                    sql += ",('" + bloodInfo.rtime + "','" + bloodInfo.rtimeFormat + "','" + bloodInfo.SBP + "','" + bloodInfo.DBP + "')";

                }
            }
            if (blist.size() > 0) {
                DBHelper.getInstance(null).execSQL(sql);
            }
        }
    }

    public void sendMsgOpen2() {
        isMsgClose = false;
        byte[] smsg = {};
        smsg = Tools.makeSend(smsg);
        Log.i(TAG, "sendMsgOpen2: " + Tools.logbyte(smsg));
        BleHandler.getInstance(getApplication()).sendMsg(smsg);
    }

    public void sendMsgClose2() {
        isMsgClose = true;
        byte[] smsg = {};
        smsg = Tools.makeSend(smsg);
        Log.i(TAG, "sendMsgClose2: " + Tools.logbyte(smsg));
        BleHandler.getInstance(getApplication()).sendMsg(smsg);
    }

    /**
     * Encodes step as four bytes. toHexString is left-padded to eight digits, so 1000 gives "3e8"
     * and then "000003e8", and the four bytes from HexHandler.toBytes go to positions 3-6. A
     * negative step already has eight digits and gets no padding.
     */
    public void saveSetp(int step) {
        saveType = 1;
        saveNum = step;
        String hexStr = Integer.toHexString(step);
        int count = 8 - hexStr.length();
        for (int i = 0; i < count; i++) {
            hexStr = "0" + hexStr;
        }
        byte[] hex = HexHandler.toBytes(hexStr);
        byte[] smsg = {0x01, 0x02, 0x00, hex[0], hex[1], hex[2], hex[3], 0x00, 0x00};
        smsg = Tools.makeSend(smsg);
        BleHandler.getInstance(getApplication()).sendMsg(smsg);
    }

    /**
     * Only the low eight bits of sleep are sent, at position 7: 300 becomes 44 and 200 becomes the
     * byte -56. saveNum keeps the full int for the local save after confirmation.
     */
    public void saveSleep(int sleep) {
        saveType = 2;
        saveNum = sleep;
        byte[] smsg = {0x01, 0x02, 0x03, 0x00, 0x00, 0x00, 0x00, (byte) sleep, 0x00};
        smsg = Tools.makeSend(smsg);
        BleHandler.getInstance(getApplication()).sendMsg(smsg);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Back sends the task to the background instead of finishing, so the activity and its sync
        // timer stay alive.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    public void getBleA() {
        // On API 23 and later, coarse location is requested whenever it is missing. onCreate and
        // onStart repeat the check but request only when no rationale is due.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            }
            // 请求权限
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_CODE_ACCESS_COARSE_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            //判断请求码，是否是刚刚的请求码。
            case REQUEST_CODE_ACCESS_COARSE_LOCATION:
                //判断授权结果
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                }
                break;
            default:
                //其他权限申请...
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    //心率日文档填写
    public void saveHeart(List<HeartInfo> mlist) {
        // Appends one HeartInfo with the current time and fixed values to the caller's list, so
        // the list changes. Each entry, tagged with the user id from UserUdid, goes into one JSON
        // array.
        HeartInfo heartInfo = new HeartInfo();
        heartInfo.rtime = new Date().getTime();
        heartInfo.heartTimes = 20;
        heartInfo.hour = 2;
        mlist.add(heartInfo);
        JSONArray array = new JSONArray();
        for (HeartInfo info : mlist) {
            JSONObject object = new JSONObject(info.objectToDictionary());
            try {
                object.put("userId", UserUdid.getudid(this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(object);
        }
        // The array is written to a new UUID-named .txt file in the heart folder, one of the four
        // folders FileDeleteListener accepts for deletion.
        String path = Tools.creatFile("heart");
        String filep = path + "/" + Tools.getUUID() + ".txt";
        Tools.writeToFile(filep, array.toString());
        List<String> flist = Tools.getFileList(path);
        for (String p : flist) {
            String msg = Tools.readFile(p);
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonArray != null) {
                JSONObject objectas = new JSONObject();
                try {
                    objectas.put("msg", jsonArray.toString());
                    objectas.put("filepath", p);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
        }
    }

    //体动日文档填写
    public void saveSport(List<SportInfo> slist) {
        // Adds one SportInfo with the current time and fixed counts to the given list. The whole
        // list, each entry tagged with the user id, is then written as JSON to a new UUID-named
        // file in the sport folder.
        SportInfo sportInfo = new SportInfo();
        sportInfo.begindate = new Date().getTime();
        sportInfo.enddate = new Date().getTime();
        sportInfo.step = 234234;
        sportInfo.des = 234;
        sportInfo.cakl = 203;
        sportInfo.hour = 10;
        slist.add(sportInfo);
        JSONArray array = new JSONArray();
        for (SportInfo sinfo : slist) {
            JSONObject object = new JSONObject(sinfo.objectToDictionary());
            try {
                object.put("userId", UserUdid.getudid(this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(object);
        }
        String path = Tools.creatFile("sport");
        String filep = path + "/" + Tools.getUUID() + ".txt";
        Tools.writeToFile(filep, array.toString());
        List<String> flist = Tools.getFileList(path);
        for (String p : flist) {
            String msg = Tools.readFile(p);
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonArray != null) {
                JSONObject objectas = new JSONObject();
                try {
                    objectas.put("msg", jsonArray.toString());
                    objectas.put("filepath", p);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
        }
    }

    //睡眠日文档填写
    public void saveSleep(List<SleepInfo> slist) {
        // Adds one SleepInfo holding a single SleepMegInfo segment to the given list. The whole
        // list, with user ids, is then written as a JSON array to a new UUID-named file in the
        // sleep folder.
        SleepInfo sleepInfo = new SleepInfo();
        sleepInfo.beginTime = new Date().getTime();
        sleepInfo.endTime = new Date().getTime();
        sleepInfo.dsCount = 20;
        sleepInfo.qsCount = 20;
        sleepInfo.dsTimes = 20;
        sleepInfo.qsTimes = 20;
        SleepMegInfo sleepMegInfo = new SleepMegInfo();
        sleepMegInfo.sleepType = 1;
        sleepMegInfo.sleepLong = 122;
        sleepMegInfo.stime = new Date().getTime();
        sleepInfo.mlist.add(sleepMegInfo);
        slist.add(sleepInfo);
        JSONArray array = new JSONArray();
        for (SleepInfo info : slist) {
            JSONObject object = new JSONObject(info.objectToDictionary());
            try {
                object.put("userId", UserUdid.getudid(this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(object);
        }
        String path = Tools.creatFile("sleep");
        String filep = path + "/" + Tools.getUUID() + ".txt";
        Tools.writeToFile(filep, array.toString());
        List<String> flist = Tools.getFileList(path);
        for (String p : flist) {
            String msg = Tools.readFile(p);
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonArray != null) {
                JSONObject objectas = new JSONObject();
                try {
                    objectas.put("msg", jsonArray.toString());
                    objectas.put("filepath", p);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            break;
        }
    }

    //血压日文档填写
    public void saveBlood(List<BloodInfo> slist) {
        // Adds one BloodInfo with the current time to the given list. The list, with user ids, is
        // then written as JSON to a new UUID-named file in the blood folder.
        BloodInfo bloodInfo = new BloodInfo();
        bloodInfo.SBP = 20;
        bloodInfo.DBP = 220;
        bloodInfo.rtime = new Date().getTime();
        slist.add(bloodInfo);
        JSONArray array = new JSONArray();
        for (BloodInfo info : slist) {
            JSONObject object = new JSONObject(info.objectToDictionary());
            try {
                object.put("userId", UserUdid.getudid(this));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            array.put(object);
        }
        String path = Tools.creatFile("blood");
        String filep = path + "/" + Tools.getUUID() + ".txt";
        Tools.writeToFile(filep, array.toString());
        List<String> flist = Tools.getFileList(path);
        for (String p : flist) {
            String msg = Tools.readFile(p);
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (jsonArray != null) {
                JSONObject objectas = new JSONObject();
                try {
                    objectas.put("msg", jsonArray.toString());
                    objectas.put("filepath", p);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            break;
        }
    }

    /**
     * Countdown whose ticks drive automatic sync while the activity is stopped; onStart cancels it
     * and resetSyncTimer restarts it.
     */
    public class SyncTime extends CountDownTimer {
        /**
         * @param millisInFuture    倒计时总时间
         * @param countDownInterval 回调间隔
         */
        public SyncTime(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Each tick calls loadMsg only if a sync may start; while one is flagged, ticks do
         * nothing. The tick that fires as the countdown starts sees about 0 elapsed seconds, so
         * the earliest sync comes at the next tick, about 600 s after onStop.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            //界面隐藏超过480秒、手表已连接且当前不在同步中时，开始同步数据
            if ((System.currentTimeMillis() / 1000) - invisiableTime >= 480 &&
                    BleHandler.getInstance(getApplicationContext()).iscon && !MyApplication.isSyncing) {
                loadMsg();
            }
        }

        @Override
        public void onFinish() {

        }
    }
}
