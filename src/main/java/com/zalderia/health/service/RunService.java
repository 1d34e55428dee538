package com.zalderia.health.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.amap.api.maps2d.CoordinateConverter;
import com.amap.api.maps2d.model.LatLng;
import com.zalderia.health.MyApplication;

/**
 * 运动记录: 收到 com.example.RunService.Send (run=1 开始, run=2 结束并停止服务),
 * 记录中把 GPS 位置 (type=1: 转为高德地图坐标的 pointx 纬度, pointy 经度, accuracy) 和每秒计时 (type=2)
 * 通过 com.example.RunService.Rev 发给 RunActivity.
 */
public class RunService extends Service {
    private static final String TAG = "RunService";

    private LocationManager locationManager;
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean isRun = false;

    private Runnable tick = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent("com.example.RunService.Rev");
            intent.setPackage(getPackageName());
            intent.putExtra("type", 2);
            sendBroadcast(intent);
            handler.postDelayed(this, 1000);
        }
    };

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            Intent intent = new Intent("com.example.RunService.Rev");
            intent.setPackage(getPackageName());
            intent.putExtra("type", 1);
            LatLng point = new CoordinateConverter().from(CoordinateConverter.CoordType.GPS)
                    .coord(new LatLng(location.getLatitude(), location.getLongitude())).convert();
            intent.putExtra("pointx", point.latitude);
            intent.putExtra("pointy", point.longitude);
            intent.putExtra("accuracy", location.getAccuracy());
            sendBroadcast(intent);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private BroadcastReceiver sendReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int run = intent.getIntExtra("run", 0);
            if (run == 1) {
                startRun();
            } else if (run == 2) {
                stopSelf();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.RunService.Send");
        registerReceiver(sendReceiver, intentFilter, MyApplication.RECEIVER_PERMISSION, null);
    }

    private void startRun() {
        if (isRun) {
            return;
        }
        isRun = true;
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0,
                    locationListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            Log.e(TAG, "no location permission", e);
        }
        handler.postDelayed(tick, 1000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(sendReceiver);
        handler.removeCallbacks(tick);
        locationManager.removeUpdates(locationListener);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
