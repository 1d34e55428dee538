/*
 * Shows one day of step records from the local "sport" table: daily totals, the steps left to the
 * target, and a 24-slot hourly bar chart in the list header. indexTime is the day offset; the
 * arrow buttons change it and rerun loadMsg, which rebuilds everything. For today, the figures
 * passed in the intent override the stored totals, and steps not yet stored become an extra
 * half-hour record. Screenshot sharing and the onResume cleanup work as in the sleep screen.
 * loadNet replaces the table from the server.
 */
package com.zalderia.health.one;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalderia.health.BaseActivity;
import com.zalderia.health.R;
import com.zalderia.health.action.MyOnClickListener;
import com.zalderia.health.action.NetListener;
import com.zalderia.health.adapter.SportSecAdapter;
import com.zalderia.health.model.SportInfo;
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

public class SportSecActivity extends BaseActivity {
    TextView timelal;
    TjMainView tjMainView;
    ListView listview;
    SportSecAdapter adapter;
    TextView mblal;
    int indexTime = 0;
    /**
     * Refilled by loadMsg; notifyDataSetChanged is then called on the adapter built from this
     * list.
     */
    List<SportInfo> slist = new ArrayList<SportInfo>();
    int allStep = 0;
    /**
     * Today's live step, calorie and distance figures from the launching intent; each defaults to
     * 0.
     */
    int nowStep = 0;
    int nowkcal=0;
    int nowdesm=0;
    ProgressDialog progressDialog;
    String sharePath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sport_sec);
        changeTitle(getString(R.string.step));
        showBack();
        nowStep = getIntent().getIntExtra("nowStep", 0);
        nowdesm = getIntent().getIntExtra("nowdesm", 0);
        nowkcal = getIntent().getIntExtra("nowkcal", 0);
        listview = (ListView) findViewById(R.id.listview);
        adapter = new SportSecAdapter(_context, slist);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(adapter);
        View headview = getLayoutInflater().inflate(
                R.layout.head_sport_sec, null);
        listview.addHeaderView(headview);
        mblal = (TextView) findViewById(R.id.mblal);
        timelal = (TextView) findViewById(R.id.timelal);
        ImageView letfBtn = (ImageView) findViewById(R.id.letfBtn);
        ImageView rightBtn = (ImageView) findViewById(R.id.rightBtn);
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
        // The chart sits inside the header layout, so it is looked up on headview rather than on
        // the activity.
        tjMainView = (TjMainView) headview.findViewById(R.id.tjbsView);
        tjMainView.loadView(2);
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

            Uri uriToImage = Uri.parse(MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver(), Utils.myShot(this), null, null));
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
        if (!sharePath.equals("")) {
            String where = MediaStore.Images.Media.DATA + "=?";
            getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, new String[]{sharePath});
            Utils.deleteFile(sharePath);
            sharePath = "";
        }
    }

    public void loadMsg() {
        slist.clear();
        allStep = 0;
        int allkcal=0;
        float alldes=0;
        // Same day-offset arithmetic as the sleep screen; the L suffix keeps the product in long.
        long timel = System.currentTimeMillis() + (24 * 60 * 60 * 1000L) * indexTime;
        Date date = new Date(timel);
        SimpleDateFormat clock = new SimpleDateFormat("yyyy-MM-dd");//当前时间
        String DateTime = clock.format(date);
        timelal.setText(DateTime);
        // Newest records first.
        String sql = "select * from sport where timeFormet=? order by begindate desc";
        Cursor c = DBHelper.getInstance(getApplication()).rawQuery(sql, new String[]{DateTime});
        while (c.moveToNext()) {
            SportInfo i = new SportInfo();
            i.setCursor(c);
            slist.add(i);
            allStep += i.step;
            allkcal+=i.cakl;
            alldes+=i.des;
        }
        c.close();
        TextView asetp=(TextView)findViewById(R.id.asetp);
        TextView ades=(TextView)findViewById(R.id.ades);
        TextView akcal=(TextView)findViewById(R.id.akcal);
        // Only for today: steps above the stored sum become a record starting at the current time
        // floored to a 30-minute boundary and lasting 30 minutes. Example: 4000 stored steps and
        // nowStep 4500 add a 500-step record. Calories and distance are replaced by the live
        // values in either case.
        if(indexTime==0) {
            if (nowStep > allStep) {
                long dd = System.currentTimeMillis();
                dd = dd - (dd % (30 * 60 * 1000));
                SportInfo i = new SportInfo();
                i.step = nowStep - allStep;
                i.cakl=0;
                i.des=0;
                i.begindate = dd;
                i.enddate = dd + (30 * 60 * 1000);
                i.fameDate();
                slist.add(i);
                allStep = nowStep;
            }
            allkcal=nowkcal;
            alldes=nowdesm;
        }
        asetp.setText(""+allStep);
        akcal.setText(allkcal+getString(R.string.kcal));
        // The distance sum is divided by 1000 and shown with the km label.
        ades.setText(alldes/1000.0F+getString(R.string.km));
        // The remaining count is the target minus allStep. It replaces a lowercase x placeholder
        // if present, otherwise an uppercase X; if neither is present, the text is shown
        // unchanged.
        int ss=Tools.readStep(this);
        if(ss-allStep>0){
            String sd=getString(R.string.x_step_to_the_target);
            if(sd.contains("x")){
                sd=sd.replace("x",""+(ss-allStep));
            }else if(sd.contains("X")){
                sd=sd.replace("X",""+(ss-allStep));
            }
            mblal.setText(sd);
        }else{
            mblal.setText(getString(R.string.congratulation_target_completed));
        }
        DisplayMetrics metric = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;
        width=width-Tools.dip2px(getApplication(),80);
        // Each of the 24 hour slots is (screen width − 80dp) / 24 px wide, using integer division;
        // slot i starts at wwx × i.
        int wwx=width/24;
        List<Map<String,Object>> showlist=new ArrayList<Map<String, Object>>();
        // The chart scale never drops below 200 and rises to the largest hourly sum. For example,
        // a peak of 150 keeps 200, while a peak of 900 gives 900.
        int maxVal=200;
        for(int i=0;i<24;i++) {
            int step=0;
            for (SportInfo sport : slist) {
                if(i==sport.hour){
                    step+=sport.step;
                }
            }
            if(maxVal<step)
                maxVal=step;
            Map<String,Object> mlist=new HashMap<String, Object>();
            mlist.put("x",""+wwx*i);
            mlist.put("y",step+"");
            showlist.add(mlist);
        }
        tjMainView.refview(showlist,maxVal);
        adapter.notifyDataSetChanged();
    }

    /**
     * Posts the user id to /sportlist. Once NetMsgHelper accepts the reply, it clears the table
     * only if the data array is non-empty, inserts each entry and reloads the day.
     */
    public void loadNet() {
        progressDialog = ProgressDialog.show(this, getString(R.string.prompt), getString(R.string.l_loading), true, false);
        JSONObject object = new JSONObject();
        try {
            object.put("userId", UserUdid.getudid(getApplicationContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NetTools.getInstance().postMsgAsynHttp(this, "/sportlist", object, new NetListener() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                if (response != null) {
                    // The success alert appears only once showNetMessage has accepted the response.
                    System.out.println(response);
                    if (NetMsgHelper.showNetMessage(getApplicationContext(), response)) {
                        Tools.showAlert3(SportSecActivity.this, "同步成功");
                        try {
                            JSONArray mlist = response.getJSONArray("data");
                            if (mlist.length() > 0) {
                                String sql = "DELETE FROM sport";
                                DBHelper.getInstance(null).execSQL(sql);
                            }
                            for (int i = 0; i < mlist.length(); i++) {
                                JSONObject dlist = mlist.getJSONObject(i);
                                SportInfo info = new SportInfo();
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
