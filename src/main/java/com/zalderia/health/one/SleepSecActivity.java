/*
 * Shows one day of sleep records from the local "sleep" table. It loads the rows for the chosen
 * day, drops duplicates, builds a proportional bar timeline for TjMainView, fills the summary
 * labels and list, and rates the night on five icons. indexTime holds the day offset; each arrow
 * button changes it and reruns loadMsg, which rebuilds every view from slist. Share saves a
 * screenshot to the media store and sends it, and the next onResume deletes that image. loadNet
 * replaces the local table with server rows and then reloads.
 */
package com.zalderia.health.one;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalderia.health.BaseActivity;
import com.zalderia.health.R;
import com.zalderia.health.action.MyOnClickListener;
import com.zalderia.health.action.NetListener;
import com.zalderia.health.adapter.SleepAdapter;
import com.zalderia.health.model.SleepInfo;
import com.zalderia.health.model.SleepMegInfo;
import com.zalderia.health.tools.DBHelper;
import com.zalderia.health.tools.NetMsgHelper;
import com.zalderia.health.tools.NetTools;
import com.zalderia.health.tools.Tools;
import com.zalderia.health.tools.UserUdid;
import com.zalderia.health.tools.Utils;
import com.zalderia.health.ui.TjMainView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SleepSecActivity extends BaseActivity {
    TjMainView tjMainView;
    ListView lvSleep;
    TextView timelal;
    TextView startlal;
    /**
     * Day offset from today in whole days, negative for past days; it has no bound in either
     * direction.
     */
    int indexTime = 0;
    /**
     * Records for the selected day; loadMsg refills it, and refView, the rating and the adapter
     * all read it.
     */
    List<SleepInfo> slist = new ArrayList<SleepInfo>();
    SleepAdapter sleepAdapter;
    ProgressDialog progressDialog;
    /**
     * Path of the last shared screenshot; the empty string means onResume has nothing to delete.
     */
    String sharePath="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sleep_sec);
        changeTitle(getString(R.string.sleep));
        showBack();
        timelal=(TextView)findViewById(R.id.timelal);
        lvSleep=(ListView)findViewById(R.id.lv_sleep);
        ImageView letfBtn=(ImageView)findViewById(R.id.letfBtn);
        ImageView rightBtn=(ImageView)findViewById(R.id.rightBtn);
        letfBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                indexTime--;
                loadMsg();
            }
        });
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                indexTime++;
                loadMsg();
            }
        });
        tjMainView=(TjMainView)findViewById(R.id.tjbsView);
        tjMainView.loadView(4);
        // Must run after tjMainView and the labels are found, because loadMsg writes to them.
        loadMsg();

        bar.showShareButtonVisualable(true);
        bar.setRight2OnClickListener(new MyOnClickListener() {
            @Override
            public void onClick(View btn) {
                Share();
            }
        });
    }

    // 分享截屏
    public void Share() {
        try {

            // Writes the screenshot bitmap into the media store and parses the returned URI
            // string; any exception from the shot, the insert or the parse ends in the save-failed
            // alert below.
            Uri uriToImage = Uri.parse(MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver(), Utils.myShot(this), null, null));
            // Kept so onResume can remove the temporary image once the user comes back from the
            // chooser.
            sharePath = Utils.getRealPathFromURI(getApplicationContext(), uriToImage);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uriToImage);
            shareIntent.setType("image/*");
            startActivity(Intent.createChooser(shareIntent, getTitle()));
        } catch (Exception e) {
            e.printStackTrace();
            Tools.showAlert3(_context, getString(R.string.save_failed));
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Deletes the media store row whose DATA column matches the path, then the file itself,
        // and clears the path so the deletion runs only once.
        if (!sharePath.equals("")) {
            String where = MediaStore.Images.Media.DATA + "=?";
            getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, new String[]{sharePath});
            Utils.deleteFile(sharePath);
            sharePath = "";
        }
    }
    public void loadMsg(){
        slist.clear();
        // Now plus indexTime days in milliseconds; the L suffix makes the product a long, so large
        // offsets do not overflow int. For example, indexTime = -2 gives a moment two days ago.
        long timel= System.currentTimeMillis()+(24*60*60*1000L)*indexTime;
        Date date =new Date(timel);
        SimpleDateFormat clock=new SimpleDateFormat("yyyy-MM-dd");//当前时间
        // The label shows the day before the day whose rows are queried. The int product here,
        // 86,400,000, fits in an int.
        Date ssdate =new Date(timel-(24*60*60*1000));
        String DateTimess=clock.format(ssdate);
        timelal.setText(DateTimess);
        String DateTime=clock.format(date);
        // Matches rows on the yyyy-MM-dd string of the target day, ordered by endTime ascending,
        // so index 0 is the earliest-ending record.
        String sql="select * from sleep where timeFormet=? order by endTime asc";
        Cursor c=DBHelper.getInstance(_context).rawQuery(sql,new String[]{DateTime});
        while (c.moveToNext()) {
            SleepInfo i=new SleepInfo();
            i.setCursor(c);
            slist.add(i);
        }
        c.close();
        // Removes later records whose beginFormet equals an earlier one. j runs downward from the
        // end, so removing at j leaves the indices still to be checked valid. Example: labels
        // [A,B,A,A] become [A,B] when i = 0 removes index 3 and then index 2.
        if(!slist.isEmpty()) {
            for (int i = 0; i < slist.size(); i++) {
                for (int j = slist.size() - 1; j > i; j--) {
                    if (slist.get(i).beginFormet.equals(slist.get(j).beginFormet)) {
                        slist.remove(j);// delete duplicate records
                    }
                }
            }
        }
        long allSleepTimes=0;
        int allDeepSleeo=0;
        if(slist.size()>0) {
            SleepInfo fsinfo = slist.get(0);
            long beginTime = fsinfo.beginTime;
            SleepInfo esinfo = slist.get(slist.size() -1);
            long endTime = esinfo.endTime;

        }

        //ref View
        //get the screen width
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        // Drawing width for the bars: screen width minus 90dp. All bar widths are fractions of
        // this.
        float xxw=width-Tools.dip2px(_context, 90);// The width of the scale!


        //get the start time and the end time
        long lastEnd=0;
        List<Map<String, Object>> tjlist=new ArrayList<Map<String, Object>>();
        float barX=0;

        long allTime=0;

        // Defaults passed to the chart when the day has no records.
        String bTime="00:00";
        String eTime="00:00";
        if(slist.size()>0){
            SleepInfo binfo = slist.get(0);
            SleepInfo einfo = slist.get(slist.size()-1);
            bTime=binfo.beginFormet;
            eTime=einfo.endFormet;
        }
        tjMainView.bTime=bTime;
        tjMainView.eTime=eTime;

        // First pass: allTime sums every phase's sleepLong plus each positive gap between
        // consecutive records (begin minus previous end, converted from ms to s). It is the
        // denominator for every bar width. A record ending exactly when the previous one ended
        // adds no gap.
        for (int i=0;i<slist.size();i++){
            SleepInfo sinfo=slist.get(i);
            for(SleepMegInfo sminfo:sinfo.mlist) {
                allTime+=sminfo.sleepLong;
            }
            if(lastEnd>0&&sinfo.endTime!=lastEnd){
                long activityTime=(sinfo.beginTime-lastEnd)/1000;
                if(activityTime>0) allTime+=activityTime;
            }
            lastEnd=sinfo.endTime;
        }
        System.out.println("allTime="+allTime);

        // Second pass lays out the bars left to right, with barX as the running x position.
        lastEnd=0;
        long laidOutTime=0;
        for (int i=0;i<slist.size();i++){
            SleepInfo sinfo=slist.get(i);
            // Deep plus light totals per record, used only by the rating below.
            allSleepTimes=sinfo.dsTimes+allSleepTimes+sinfo.qsTimes;
            if(lastEnd>0){
                long activityTime=(sinfo.beginTime-lastEnd)/1000;
                // Gaps become bars at height "0". Width = gap / allTime × xxw; for example, 1800 s
                // / 28800 s × 900 px = 56.25 px.
                if(activityTime>0) {
                    Map<String, Object> dlist = new HashMap<String, Object>();
                    dlist.put("x", barX + "");
                    dlist.put("y", "0");

                    float ww = (activityTime * 1.0f / allTime) * xxw;
                    System.out.println("aa===" + activityTime * 1.0f / allTime);
                    barX = barX + ww;
                    dlist.put("w", ww + "");
                    tjlist.add(dlist);
                }
                laidOutTime+=activityTime;
            }

            for(SleepMegInfo sminfo:sinfo.mlist) {
                laidOutTime+=sminfo.sleepLong;
                Map<String, Object> dlist = new HashMap<String, Object>();
                // sleepType 1 is drawn at "100" and added to allDeepSleeo; every other type is
                // drawn at "50".
                if (sminfo.sleepType == 1) {
                    dlist.put("y", "100");
                    allDeepSleeo += sminfo.sleepLong;
                } else {
                    dlist.put("y", "50");
                }
                dlist.put("x", barX + "");
                float ww = (sminfo.sleepLong * 1.0f / allTime) * xxw;
                System.out.println("aa===" + sminfo.sleepLong * 1.0f / allTime);
                barX = barX + ww;
                dlist.put("w", ww + "");
                tjlist.add(dlist);
            }
            lastEnd=sinfo.endTime;
        }
        System.out.println(tjlist.toString());
        tjMainView.refview(tjlist, 150);
        // Labels and list are refilled from the same slist the chart was just built from.
        refView();
        int start=-1;
        if(slist.size()>0) {
            // Thresholds are in hours (seconds / 3600), checked top-down. 5 needs at least 7 h of
            // dsTimes+qsTimes, exactly one record and at least 2.5 h deep. 4 needs 2 h deep and at
            // most 2 records. 3 needs 1.5 h deep and at most 3 records. 2 needs any deep sleep,
            // and 1 none. Example: 2 records with 2.2 h deep give 4. An empty day keeps -1.
            if (((allSleepTimes / 3600.0)) >= 7 && slist.size() == 1 && (allDeepSleeo / 3600.0) >= 2.5) {
                start = 5;
            } else if ((allDeepSleeo / 3600.0) >= 2 && slist.size() <= 2) {
                start = 4;
            } else if ((allDeepSleeo / 3600.0) >= 1.5 && slist.size() <= 3) {
                start = 3;
            } else if (allDeepSleeo > 0) {
                start = 2;
            } else if (allDeepSleeo == 0) {
                start = 1;
            }
        }
        refStart(start);
    }

    /**
     * index is the number of filled icons among the five views tagged "200" to "204". -1 shows the
     * no-data text and fills none; 5 is good, 3–4 ok, and 1–2 poor.
     */
    public void refStart(int index){
        startlal=(TextView)findViewById(R.id.startlal);
        if(index==-1){
            startlal.setText(getString(R.string.sleep_quality_none));
            index=0;
        }else if(index==5) {
            startlal.setText(getString(R.string.sleep_quality_good));
        }else if(index>=3&&index<5){
            startlal.setText(getString(R.string.sleep_quality_ok));
        }else{
            startlal.setText(getString(R.string.sleep_quality_poor));
        }
        LinearLayout toolHead=(LinearLayout)findViewById(R.id.toolHead);
        for(int i=0;i<5;i++){
            int tag=(200+i);
            ImageView icon=(ImageView)toolHead.findViewWithTag(""+tag);
            if(i<index){
                icon.setImageResource(R.mipmap.sleep_icon01);
            }else{
                icon.setImageResource(R.mipmap.sleep_icon00);
            }
        }
    }
    /**
     * Totals phase lengths by type over slist. lal1 is all sleep, lal2 the record count, lal3 and
     * lal4 the first begin and last end labels, lal5 deep, and lal6 every non-deep phase. A new
     * adapter is then attached.
     */
    public void refView(){
        TextView lal1=(TextView)findViewById(R.id.lal1);
        TextView lal2=(TextView)findViewById(R.id.lal2);
        TextView lal3=(TextView)findViewById(R.id.lal3);
        TextView lal4=(TextView)findViewById(R.id.lal4);
        TextView lal5=(TextView)findViewById(R.id.lal5);
        TextView lal6=(TextView)findViewById(R.id.lal6);
        int allstime=0;
        int alldstime=0;
        int allqstime=0;
        for(SleepInfo sinfo:slist){
            for(SleepMegInfo sminfo:sinfo.mlist){
                allstime+=sminfo.sleepLong;
                if(sminfo.sleepType==1){
                    alldstime+=sminfo.sleepLong;
                }else{
                    allqstime+=sminfo.sleepLong;
                }
            }
        }
        lal1.setText(formatTime(allstime));
        lal2.setText(""+slist.size());
        if(slist.size()>0) {
            SleepInfo binfo = slist.get(0);
            SleepInfo einfo = slist.get(slist.size() - 1);
            System.out.println("xxxx===" + binfo.beginTime);
            lal3.setText(binfo.beginFormet);
            lal4.setText(einfo.endFormet);
        }else{
            lal3.setText("00:00");
            lal4.setText("00:00");
        }
        lal5.setText(formatTime(alldstime));
        lal6.setText(formatTime(allqstime));
        sleepAdapter=new SleepAdapter(this, slist);
        lvSleep.setAdapter(sleepAdapter);
        // Grows the ListView to the height of all its rows, so it does not scroll on its own.
        setListViewHeightBasedOnChildren(lvSleep);
    }
    /**
     * Turns seconds into zero-padded hours and minutes and drops the seconds. Example: 3725 gives
     * ss 5, mm 2, hh 1, so the result is "01" h "02" m. Hours are not capped, so 360000 s gives
     * "100" h.
     */
    public String formatTime(int runTime){
        int ss=runTime%60;
        int mm=((runTime-ss)/60)%60;
        int hh=(runTime-ss-mm*60)/3600;
        String timeStr="";

        if(mm<10)
            timeStr="0"+ mm +getString(R.string.m)+timeStr;
        else
            timeStr= mm +getString(R.string.m)+timeStr;

        if(hh<10)
            timeStr="0"+ hh +getString(R.string.h)+timeStr;
        else
            timeStr= hh +getString(R.string.h)+timeStr;

        return timeStr;
    }
    public void setListViewHeightBasedOnChildren(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
            View listItem = listAdapter.getView(i, null, listView);
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight+= listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight +  listView.getDividerHeight() * (listAdapter.getCount() - 1);
        // listView.getDividerHeight()获取子项间分隔符占用的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }



    /**
     * Posts the user id to /sleeplist. Once NetMsgHelper accepts the reply, it clears the table,
     * inserts each entry of data.sleep and reloads the day.
     */
    public void loadNet(){
        progressDialog = ProgressDialog.show(this, getString(R.string.prompt), getString(R.string.l_loading), true, false);
        JSONObject object=new JSONObject();
        try {
            object.put("userId", UserUdid.getudid(getApplicationContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NetTools.getInstance().postMsgAsynHttp(this, "/sleeplist",object, new NetListener() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                if(response!=null) {
                    System.out.println(response);
                    if(NetMsgHelper.showNetMessage(getApplicationContext(), response)) {
                        try {
                            Tools.showAlert3(SleepSecActivity.this, "同步成功");
                            JSONObject mlist=response.getJSONObject("data");
                            // length() counts the keys of the data object, not the sleep entries,
                            // so the table is cleared whenever data has any field.
                            if(mlist.length()>0){
                                String sql="DELETE FROM sleep";
                                DBHelper.getInstance(null).execSQL(sql);
                            }
                            JSONArray list1=mlist.getJSONArray("sleep");
                            for(int i=0;i<list1.length();i++){
                                JSONObject dlist=list1.getJSONObject(i);
                                SleepInfo info=new SleepInfo();
                                info.setValue(dlist);
                                info.sqlinster();
                            }
                            loadMsg();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }


        });
    }
}
