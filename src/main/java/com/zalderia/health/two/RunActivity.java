/*
 * Runs a live workout screen or replays a saved one on an AMap 2D map. On a new run it starts
 * RunService and drives it with broadcasts on the "Send" action, using run=1 to start and run=2 to
 * stop. It takes back track points, GPS accuracy and time ticks on the "Rev" action, and these
 * feed the distance, speed, pace, calorie and time labels and a red polyline. Heart-rate
 * notifications arrive through SubObserver, and BLE start and stop commands go out through
 * BleHandler. Stopping saves the RunInfo and its point list with Tools, keyed by listUuid, which
 * is how a saved run is read back when a RunInfo extra is passed in.
 */
package com.zalderia.health.two;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.PolylineOptions;
import com.wevey.selector.dialog.DialogInterface;
import com.wevey.selector.dialog.MDAlertDialog;
import com.zalderia.health.BaseActivity;
import com.zalderia.health.MyApplication;
import com.zalderia.health.R;
import com.zalderia.health.action.MyOnClickListener;
import com.zalderia.health.model.RunInfo;
import com.zalderia.health.observer.SubObserver;
import com.zalderia.health.service.RunService;
import com.zalderia.health.tools.BleHandler;
import com.zalderia.health.tools.LocationUtils;
import com.zalderia.health.tools.Tools;
import com.zalderia.health.tools.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class RunActivity extends BaseActivity implements LocationSource,
        AMapLocationListener ,Observer{
    /**
     * Map taken from mMapView in onCreate; all markers, polylines and the location layer go
     * through it.
     */
    AMap aMap;

    /**
     * Result labels: runtime shows hh:mm:ss from makeTime, kmlal, sdlal, pslal and kllal are
     * written by makeLine, heardlal by update and gpslal by changeGPS.
     */
    TextView runtime;
    TextView kmlal;
    TextView heardlal;
    TextView sdlal;
    TextView pslal;
    TextView kllal;
    TextView gpslal;

    Button runBtn;
    /**
     * Either the RunInfo passed in for replay or a new one for a live run; its runTime, desSize
     * and heartTimes are changed in place and written out by saveAction.
     */
    RunInfo runInfo;
    /**
     * One Intent reused for every command to RunService; the "run" extra is overwritten before
     * each send, 1 on start and 2 on stop.
     */
    private Intent intentSend = new Intent("com.example.RunService.Send");
    /**
     * Last accepted track point; null until the first point, then used by addPoint both for the
     * distance step and to drop repeated coordinates.
     */
    LatLng lastPoint;
    /**
     * 定位的小蓝点位置更新监听器
     */
    OnLocationChangedListener mListener;

    /**
     * Read from the "over44" preference with default 1; when it is 1 and sportType is set, openALL
     * and closeALL send the sport-type command instead of an empty payload.
     */
    private int over44;

    /**
     * True only when the context and LocationManager are non-null and the GPS provider is enabled;
     * network location alone gives false.
     */
    public static boolean isOpenGpsService(Context context) {
        if(context != null){
            LocationManager locationManager = (LocationManager) context.getSystemService(LOCATION_SERVICE);
            boolean isOpen = false;
            if(locationManager != null) {
                isOpen = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            }
            if (isOpen){ //有开启的时候直接返回true
                return true;
            }
        }
        return false;
    }

    /**
     * The settings button opens the system location settings, while cancel finishes the activity,
     * so the screen is left with GPS still off. onResume calls this on every resume while GPS
     * stays off.
     */
    public void showLocation(){ //定位功能没打开，显示打开的提示框。让用户选择
        AlertDialog.Builder builder =new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(getString(R.string.gpsNotOpen));
        builder.setMessage(getString(R.string.gpsTip));
        builder.setPositiveButton(getString(R.string.goSetting), new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                dialog.cancel();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                dialog.cancel();
                finish();
            }
        });
        builder.create().show();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Builds the screen in one of two modes chosen by the "runInfo" extra. With none, a fresh
     * RunInfo typed by sportType is created and the map's location layer is enabled. With one, the
     * start button and GPS label are hidden and the stored track is redrawn. RunService is started
     * and the receiver registered in both modes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run);
        changeTitle(getString(R.string.map));
        showBack();
        // Registers for BLE notifications delivered to update; removed again in onDestroy.
        SubObserver.getInstance().addObs(this);
        sportType = getIntent().getIntExtra("sportType" ,-1);
        over44 = Tools.readInt("over44", this, 1);
        runBtn = (Button) findViewById(R.id.runBtn);
        runtime = (TextView) findViewById(R.id.runtime);
        kmlal = (TextView) findViewById(R.id.kmlal);

        heardlal =(TextView) findViewById(R.id.heardlal);
        heardlal.setText(getString(R.string.heart)+":0");
        sdlal = (TextView) findViewById(R.id.sdlal);
        pslal = (TextView) findViewById(R.id.pslal);
        kllal = (TextView) findViewById(R.id.kllal);
        gpslal = (TextView) findViewById(R.id.gpslal);
        pslal.setText("0'0\"");

        Intent intent = new Intent(this, RunService.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startService(intent);
        mMapView = (MapView) findViewById(R.id.map);
        // MapView needs its lifecycle forwarded: onCreate here, onDestroy in this activity's
        // onDestroy.
        mMapView.onCreate(savedInstanceState);
        aMap = mMapView.getMap();
        if (getString(R.string.lan).equals("")){
            aMap.setMapLanguage("");
        }else{
            aMap.setMapLanguage("");
        }
        
        aMap.moveCamera( CameraUpdateFactory.zoomTo(17));
        runBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first press starts: it flips isRun, relabels the button, tells the service
                // run=1 and sends the BLE start command. Any later press asks for confirmation
                // before stopRun.
                if (!isRun){
                        isRun = !isRun;
                        runBtn.setText(getString(R.string.end));
                        intentSend.putExtra("run", 1);
                        sendBroadcast(intentSend);
                        openALL();
                    // A background thread waits 500 ms and then posts openHeard to the UI thread,
                    // so the second BLE message goes out half a second after openALL's without
                    // blocking the UI.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    openHeard();
                                }
                            });
                        }
                    }).start();
                }else {

                    MDAlertDialog stopDialog = new MDAlertDialog.Builder(RunActivity.this)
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
                                    stopRun();
                                    dialog.dismiss();
                                }
                            })
                            .build();
                    stopDialog.show();

                }
            }
        });
        runInfo = (RunInfo) getIntent().getSerializableExtra("runInfo");
        if (runInfo == null) {
            runInfo = new RunInfo();
            runInfo.type = sportType;
            aMap.setLocationSource(this);// 设置定位监听
            aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
        } else {

            runBtn.setVisibility(View.GONE);
            gpslal.setVisibility(View.GONE);

            // Points are loaded by the run's listUuid, the same key saveAction writes them under.
            plist.addAll(Tools.readRunMsg(runInfo.listUuid,_context));
            makeLine();
            makeTime();
            // With points, the camera centres on the first one and markers go on the first and
            // last. An empty saved track falls back to the live location layer.
            if (plist.size() > 0) {
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(plist.get(0), 17f));
                makePoint(plist.get(0), 0);
                makePoint(plist.get(plist.size() - 1), 1);
            }else{
                aMap.setLocationSource(this);// 设置定位监听
                aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
            }
            heardlal.setText(getString(R.string.heart) + ":" + runInfo.heartTimes);
        }
        runRev();
        // The share button in the title bar captures the screen through Share.
        bar.showShareButtonVisualable(true);
        bar.setRight2OnClickListener(new MyOnClickListener() {
            @Override
            public void onClick(View btn) {
                Share();
            }
        });
    }
    /**
     * Path of the last shared screenshot; empty means there is nothing to clean up in onResume.
     */
    String sharePath = "";
    /**
     * Saves a screenshot from Utils.myShot into the MediaStore, keeps its file path in sharePath
     * and opens a chooser with the content Uri. Any exception shows the save_failed alert instead.
     */
    public void Share(){
        try {
            Uri uriToImage = Uri.parse(MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver(), Utils.myShot(this), null, null));
            sharePath = Utils.getRealPathFromURI(getApplicationContext() ,uriToImage);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uriToImage);
            shareIntent.setType("image/*");
            // Launch sharing dialog for image
            startActivity(Intent.createChooser(shareIntent,this.getTitle()));
        }catch (Exception e){
            e.printStackTrace();
            Tools.showAlert3(_context, getString(R.string.save_failed));
        }
    }

    /**
     * Handles SubObserver maps carrying "key" and "charIndex"; only key 1 with a heart-rate packet
     * is used. The label shows the latest reading, while runInfo.heartTimes keeps a halving
     * running average: 80 then 100 gives 90, then 70 gives 80.
     */
    @Override
    public void update(Observable observable, Object data) {
        Map<String ,Object> objs = (Map<String ,Object>)data;
        int key = Integer.parseInt(objs.get("key").toString());
        Integer.parseInt(objs.get("charIndex").toString());
        if (key == 1){ //通知
            byte [] msgs = (byte [])objs.get("smsg");
            if (msgs[0] == (byte)0x06 && msgs[1] == (byte)0x01){ //接收到了心率
                // & 0xFF reads the signed byte as 0 to 255, so 0xB4 becomes 180 rather than -76.
                int headVal = msgs[4] & 0xFF;
                if (runInfo.heartTimes == 0){
                    runInfo.heartTimes = headVal;
                }else{
                    runInfo.heartTimes = (runInfo.heartTimes + headVal) / 2;
                }
                heardlal.setText(getString(R.string.heart)+":"+headVal);
            }
        }
    }

    /**
     * Always tells the service run=2 and sends the BLE close command, so leaving the screen
     * without stopRun still stops both; after stopRun they are sent a second time. It also removes
     * the receiver registered in runRev.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        intentSend.putExtra("run", 2);
        sendBroadcast(intentSend);
        unregisterReceiver(broadcastReceiver);
        closeALL();
        mMapView.onDestroy();
        if (null != mlocationClient) {
            mlocationClient.onDestroy();
        }
        SubObserver.getInstance().delObs(this);
    }


    /**
     * Checks GPS on every resume. When GPS is on and a screenshot was shared, its MediaStore row
     * and file are deleted and sharePath is cleared. While GPS is off, the prompt is shown instead
     * and cleanup waits for a later resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!isOpenGpsService(getApplicationContext())){
            showLocation();
        }else if (!sharePath.equals("")){
            String where = MediaStore.Images.Media.DATA + "=?";
            getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, new String[]{sharePath});
            Utils.deleteFile(sharePath);
            sharePath = "";
        }
    }

    MapView mMapView = null;
    /**
     * Read from the "sportType" extra, -1 when absent; -1 makes openALL and closeALL send the
     * empty payload and is copied into a new RunInfo's type.
     */
    private int sportType = -1;

    /**
     * While running, back asks the same stop confirmation as the button; otherwise it leaves at
     * once without saving.
     */
    @Override
    public void backAction(){
        if (isRun){
            MDAlertDialog stopDialog = new MDAlertDialog.Builder(this)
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
                            stopRun();
                            dialog.dismiss();
                        }
                    })
                    .build();
            stopDialog.show();
        }else{
            finish();
        }
    }

    /**
     * Flips isRun, stops the service, sends the BLE close command, saves, then finishes. Saving
     * comes before finish, so runInfo and plist are written before onDestroy runs.
     */
    public void stopRun(){
        isRun = !isRun;
        runBtn.setText(getString(R.string.start));
        intentSend.putExtra("run", 2);
        sendBroadcast(intentSend);
        closeALL();
        saveAction();
        finish();
    }


    /**
     * 地图定位client
     */
    AMapLocationClient mlocationClient;
    /**
     * 地图定位参数
     */
    AMapLocationClientOption mLocationOption;

    /**
     * Feeds only the blue dot and the GPS label; track points come from the service broadcast, not
     * from this listener. Updates are ignored once deactivate clears mListener, and a non-zero
     * error code is only logged.
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        if (mListener != null && amapLocation != null) {
            if (amapLocation != null
                    && amapLocation.getErrorCode() == 0) {
                mListener.onLocationChanged(amapLocation);// 显示系统蓝点
                changeGPS(amapLocation.getAccuracy());
            } else {
                String errText = "" + amapLocation.getErrorCode() + ": "
                        + amapLocation.getErrorInfo();
                Log.e("AmapErr", errText);
            }
        }
    }

    /**
     * Called by AMap once setMyLocationEnabled(true) is set. The client is created and started
     * only when none exists, so a repeat call just replaces the listener.
     */
    @Override
    public void activate(OnLocationChangedListener listener) {
        mListener = listener;
        if (mlocationClient == null) {
            mlocationClient = new AMapLocationClient(this);
            mLocationOption = new AMapLocationClientOption();
            mlocationClient.setLocationListener(this);
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            mlocationClient.setLocationOption(mLocationOption);
            mlocationClient.startLocation();
        }
    }

    /**
     * Stops, destroys and nulls the client, so the next activate builds a new one.
     */
    @Override
    public void deactivate() {
        mListener = null;
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    /**
     * Writes the run summary and its points; listUuid ties the two together for the replay path in
     * onCreate.
     */
    public void saveAction() {
        Tools.addRun(runInfo, _context);
        Tools.addRunMsg(plist , runInfo.listUuid, _context);
    }

    /**
     * Listens for the service's "Rev" broadcasts, accepting only senders holding
     * MyApplication.RECEIVER_PERMISSION; this pairs with unregisterReceiver in onDestroy.
     */
    public void runRev() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.RunService.Rev");
        registerReceiver(broadcastReceiver, intentFilter, MyApplication.RECEIVER_PERMISSION, null);
    }
    /**
     * Takes the accuracy in metres. 300 or more shows gps_bad, above 0 and under 300 shows
     * gps_good, and 0 or less shows gps_none. Zero is also the receiver's default when "accuracy"
     * is missing. Example: 45.0 gives good, 320.0 gives bad.
     */
    public void changeGPS(float size) {
        if (size > 0) {
            if (size >= 800) {
                gpslal.setText(getString(R.string.gps_bad));
            } else if (size >= 300 && size < 800) {
                gpslal.setText(getString(R.string.gps_bad));
            } else {
                gpslal.setText(getString(R.string.gps_good));
            }
        } else {
            gpslal.setText(getString(R.string.gps_none));
        }
    }

    /**
     * Formats runInfo.runTime as seconds into hh:mm:ss, each part padded to two digits. For 3725:
     * ss = 5, mm = 3720/60 % 60 = 2, hh = (3725 - 5 - 120)/3600 = 1, giving 01:02:05. Hours past
     * 99 print in full.
     */
    public void makeTime() {
        int ss = runInfo.runTime % 60;
        int mm = ((runInfo.runTime - ss)  / 60) % 60;
        int hh = (runInfo.runTime - ss - (mm * 60)) / 3600;
        String timeStr = "";
        if (ss < 10){
            timeStr += ":0"+ss;
        }else{
            timeStr += ":"+ss;
        }
        if (mm < 10){
            timeStr = ":0"+mm+timeStr;
        }else{
            timeStr = ":"+mm+timeStr;
        }
        if (hh < 10){
            timeStr = "0"+hh+timeStr;
        }else{
            timeStr = hh+timeStr;
        }
        runtime.setText(timeStr);
    }
    /**
     * Drops (0,0), which is what the receiver builds when the point extras are missing, and skips
     * an exact repeat of lastPoint. The first point is measured against itself, so it adds 0 km
     * but still starts the list. Each distance step is divided by 1000 and added to desSize.
     */
    public void addPoint(LatLng point) {
        if (point.latitude != 0.0 || point.longitude != 0.0) {
            if (lastPoint == null) {
                lastPoint = new LatLng(point.latitude, point.longitude);
            } else {
                if (lastPoint.latitude == point.latitude
                        && lastPoint.longitude == point.longitude)
                    return;
            }
            runInfo.desSize += ((float) LocationUtils.getDistance(point.latitude,
                    point.longitude, lastPoint.latitude, lastPoint.longitude) / 1000);
            DecimalFormat df = new DecimalFormat("0.00");
            // This unitless text is replaced with the km-suffixed value by the makeLine call
            // below.
            kmlal.setText(df.format(runInfo.desSize) + "");
            plist.add(point);
            makeLine();
            lastPoint = new LatLng(point.latitude, point.longitude);
        }
    }
    /**
     * Refreshes every derived label from runInfo and draws the whole plist as one red polyline of
     * width 5 once there are two points. makeKmh runs first because kmh and ps are read right
     * after it. Calories are desSize × 60 × 1.036 truncated: 5 km gives 310.8, shown as 310.
     */
    public void makeLine() {
        DecimalFormat df = new DecimalFormat("0.00");
        kmlal.setText(df.format(runInfo.desSize) + getString(R.string.km));
        runInfo.makeKmh();
        sdlal.setText(df.format(runInfo.kmh) + getString(R.string.km)+"/"+getString(R.string.h));
        pslal.setText(runInfo.ps);
        kllal.setText((int) (runInfo.desSize * 60 * 1.036) + getString(R.string.kcal));
        if (plist.size() > 1) {
            PolylineOptions polylineOpt = new PolylineOptions();
            polylineOpt.addAll(plist);
            polylineOpt.width(5);
            polylineOpt.color(Color.RED);
            aMap.addPolyline(polylineOpt);
        }
    }

    /**
     * Any icon value other than 0 gets the end-marker image; both markers are draggable.
     */
    public void makePoint(LatLng point, int icon) {
        // 0开始 1结束
        if (icon == 0){
            aMap.addMarker(new MarkerOptions().position(point)
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(this.getResources(), R.mipmap.run_icon4))).draggable(true));
        }else{
            aMap.addMarker(new MarkerOptions().position(point)
                    .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(this.getResources(), R.mipmap.run_icon3))).draggable(true));
        }
    }

    /**
     * Sends the four bytes 03 0c 01 plus sportType, framed by Tools.makeSend, when over44 is 1 and
     * a sport type is known; otherwise it sends a framed empty payload.
     */
    public void openALL(){
        if (over44 ==1 && sportType != -1){
            byte []smsg = new byte[]{0x03 , 0x0c , 0x01 , (byte)sportType};
            smsg = Tools.makeSend(smsg);
            BleHandler.getInstance(getApplication()).sendMsg(smsg);
        }else{
            byte []smsg = Tools.makeSend(new byte[]{});
            BleHandler.getInstance(getApplication()).sendMsg(smsg);
        }
    }
    /**
     * Mirrors openALL with 00 as the third byte; called from stopRun and again from onDestroy.
     */
    public void closeALL(){
        if (over44 ==1 && sportType != -1){
            byte []smsg = new byte[]{0x03 , 0x0c , 0x00 , (byte)sportType};
            smsg = Tools.makeSend(smsg);
            BleHandler.getInstance(getApplication()).sendMsg(smsg);
        }else{
            byte []smsg = Tools.makeSend(new byte[]{});
            BleHandler.getInstance(getApplication()).sendMsg(smsg);
        }
    }

    /**
     * Sends a framed empty payload through BleHandler; the start button runs it on the UI thread
     * 500 ms after openALL.
     */
    public void openHeard(){
        byte [] smsg = Tools.makeSend(new byte []{});
        BleHandler.getInstance(getApplication()).sendMsg(smsg);
    }

    /**
     * True between a start press and stopRun; decides whether the run button and back ask for
     * confirmation.
     */
    boolean isRun = false;
    /**
     * Track points, either loaded for replay or appended by addPoint during a run; saveAction
     * writes them out.
     */
    List<LatLng> plist = new ArrayList<LatLng>();

    /**
     * Type 1 carries a point as pointx (latitude) and pointy (longitude) plus its accuracy. Type 2
     * adds one to runTime and redraws the clock. Other types are ignored.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            int key = intent.getIntExtra("type", 0);
            if (key == 1) { // type==1 是后台推送到前台的位置
                double x = intent.getDoubleExtra("pointx", 0);
                double y = intent.getDoubleExtra("pointy", 0);
                LatLng tp = new LatLng(x, y);
                addPoint(tp);
                float accuracy = intent.getFloatExtra("accuracy", 0f);
                changeGPS(accuracy);
            }else if (key == 2){
                runInfo.runTime += 1;
                makeTime();
            }
        }
    };

}
