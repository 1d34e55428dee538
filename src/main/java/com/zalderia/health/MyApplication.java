package com.zalderia.health;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;

import com.zalderia.health.action.NetListener;
import com.zalderia.health.service.MyBleService;
import com.zalderia.health.tools.BleHandler;
import com.zalderia.health.tools.NetTools;
import com.zalderia.health.tools.UserUdid;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MyApplication extends Application {
    private static MyApplication instance;

    //历史数据同步中
    public static boolean isSyncing = false;
    //没有已启动的界面时为true
    public static boolean isBackground = true;

    /** Signature permission that the app's receivers ask of a broadcast's sender. */
    public static final String RECEIVER_PERMISSION = "com.zalderia.health.permission.RECEIVER";

    //扫描到的设备名
    public List<String> devList = new ArrayList<>();

    private int startedCount = 0;

    public static MyApplication getInstance() {
        return instance;
    }

    //手表音乐控制 04 04 <action>: the watch's values are not fixed by the code; taken as 0 = play/pause, 1 = next, 2 = previous
    public void musicCon(byte action) {
        int keyCode;
        if (action == 0) {
            keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
        } else if (action == 1) {
            keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;
        } else if (action == 2) {
            keyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS;
        } else {
            return;
        }
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.dispatchMediaKeyEvent(down);
        audioManager.dispatchMediaKeyEvent(up);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        startService(new Intent(this, MyBleService.class));
        BleHandler.getInstance(this);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedCount++;
                isBackground = false;
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedCount--;
                isBackground = startedCount <= 0;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    //心电滤波: 一阶高通(0.5Hz)去基线漂移, 再对一个工频周期(50Hz)取滑动平均
    private double hpAlpha;
    private double hpLastIn;
    private double hpLastOut;
    private double[] maBuf = new double[1];
    private double maSum;
    private int maIndex;
    private int maCount;
    private boolean heartStarted = false;

    /** Sets the ECG filter up for this sample rate (Hz); the next sample starts it afresh. */
    public void initHeart(int sampleRate) {
        double rc = 1.0 / (2 * Math.PI * 0.5);
        hpAlpha = rc / (rc + 1.0 / sampleRate);
        maBuf = new double[Math.max(1, Math.round(sampleRate / 50f))];
        heartStarted = false;
    }

    /**
     * Filters one raw signed 24-bit ECG sample. The result is in ADC counts with the baseline
     * removed (the ECG screen scales it by 0.007 into its [-300, 300] strip); a sample at the
     * ADC's limits (leads off) gives -500000, invalid, and restarts the filter.
     */
    public int makeHeartVal(int raw) {
        if (raw >= 0x7FFFFF || raw <= -0x800000) {
            heartStarted = false;
            return -500000;
        }
        if (!heartStarted) {
            hpLastIn = raw;
            hpLastOut = 0;
            Arrays.fill(maBuf, 0);
            maSum = 0;
            maIndex = 0;
            maCount = 0;
            heartStarted = true;
        }
        hpLastOut = hpAlpha * (hpLastOut + raw - hpLastIn);
        hpLastIn = raw;
        maSum += hpLastOut - maBuf[maIndex];
        maBuf[maIndex] = hpLastOut;
        maIndex = (maIndex + 1) % maBuf.length;
        if (maCount < maBuf.length) {
            maCount++;
        }
        return (int) Math.max(-499999, Math.min(499999, Math.round(maSum / maCount)));
    }

    /** Sends one ECG recording (the ECG screen has already stored it on the phone) to the server. */
    public void saveHeartline(Map<String, Object> rec) {
        JSONObject object = new JSONObject(rec);
        try {
            object.put("userId", UserUdid.getudid(this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NetTools.getInstance().postMsgAsynHttp(this, "/saveHeartline", object, new NetListener() {
            @Override
            public void onResponse(JSONObject response) {
            }
        });
    }
}
