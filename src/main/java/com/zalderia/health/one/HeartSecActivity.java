/*
 * Shows one day's heart-rate records from the local heart table as a list and as a 24-point hourly
 * chart, and the arrow buttons step that day back or forward. loadMsg refills the shared slist
 * from the database for the day offset indexTime, averages the readings per hour for the chart and
 * then refreshes the adapter, which holds that same list. loadNet fetches records from the server,
 * replaces the table's contents and then calls loadMsg. Share puts a screenshot into the media
 * store, and onResume deletes it when the user comes back.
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
import com.zalderia.health.adapter.HeartSecAdapter;
import com.zalderia.health.model.HeartInfo;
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

public class HeartSecActivity extends BaseActivity {

    TextView timelal;

    ListView listview;

    /**
     * Day offset from today, where negative values are past days; the buttons change it without
     * any bound.
     */
    int indexTime = 0;

    TjMainView tjMainView3;

    /**
     * This same list instance is given to the adapter, so it is cleared and refilled in place,
     * never replaced.
     */
    List<HeartInfo> slist = new ArrayList<HeartInfo>();

    int allStep = 0;

    HeartSecAdapter adapter;

    ProgressDialog progressDialog;

    /**
     * Path of the screenshot from the last share, or empty when there is nothing to clean up.
     */
    String sharePath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heart_sec);
        changeTitle(getString(R.string.heart));
        showBack();

        listview = (ListView) findViewById(R.id.listview);
        adapter = new HeartSecAdapter(_context, slist);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(adapter);

        View headview = getLayoutInflater().inflate(R.layout.head_heart_sec, null);
        listview.addHeaderView(headview);

        TextView mblal = (TextView) findViewById(R.id.mblal);
        timelal = (TextView) findViewById(R.id.timelal);

        ImageView letfBtn = (ImageView) findViewById(R.id.letfBtn);
        ImageView rightBtn = (ImageView) findViewById(R.id.rightBtn);
        letfBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                indexTime--;
                loadMsg();
            }
        });
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                indexTime++;
                loadMsg();
            }
        });

        tjMainView3 = (TjMainView) headview.findViewById(R.id.tjbsView);
        tjMainView3.loadView(1);

        // This must run after timelal and tjMainView3 are assigned, because loadMsg writes to
        // both.
        loadMsg();

        bar.showShareButtonVisualable(true);
        bar.setRight2OnClickListener(new MyOnClickListener() {
            @Override
            public void onClick(View btn) {
                Share();
            }
        });
    }

    public void Share() {
        try {
            // The screenshot is put into the media store to get a content Uri other apps can read;
            // any failure here is caught, no chooser is shown and the user is told it failed.
            Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(HeartSecActivity.this.getApplicationContext().getContentResolver(), Utils.myShot(this), null, null));
            sharePath = Utils.getRealPathFromURI(getApplicationContext(), uri);
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.setType("image/*");
            startActivity(Intent.createChooser(shareIntent, this.getTitle()));
        } catch (Exception e) {
            e.printStackTrace();
            Tools.showAlert3(_context, getString(R.string.save_failed));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On return from the share chooser, the media store row for the file and the file itself
        // are removed, and the path is reset so this runs only once per share.
        if (!sharePath.equals("")) {
            String where = "_data=?";
            getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where, new String[]{sharePath});
            Utils.deleteFile(sharePath);
            sharePath = "";
        }
    }

    public void loadMsg() {
        slist.clear();

        // The offset is applied in whole days to the current time, e.g. indexTime -1 subtracts
        // 86,400,000 ms, which gives yesterday's date in the default time zone.
        long timel = System.currentTimeMillis() + (1000L * 3600 * 24 * indexTime);
        Date d = new Date(timel);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String DateTime = sdf.format(d);
        timelal.setText(DateTime);
        // Rows match only when the stored rtimeFormat has exactly the yyyy-MM-dd form built above;
        // the newest rows come first.
        String sql = "select * from heart where rtimeFormat=? order by rtime desc";

        Cursor c = DBHelper.getInstance(getApplication()).rawQuery(sql, new String[]{DateTime});
        while (c.moveToNext()) {
            HeartInfo info = new HeartInfo();
            info.setCursor(c);
            slist.add(info);
        }
        c.close();

        //折线图
        int maxVal = 150;
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;  // 屏幕宽度（像素）
        width = width - Tools.dip2px(getApplication(), 80);
        // The width left after an 80 dp margin is split into 24 slots, e.g. 840 px remaining gives
        // wwx 35, so hour 23 sits at x 805.
        int wwx = width / 24;
        List<Map<String, Object>> showlist = new ArrayList<Map<String, Object>>();
        for (int i = 0; i <= 23; i++) {
            int bpm = 0;
            int count = 0;
            for (HeartInfo pinfo : slist) {
                if (i == (pinfo.hour)) {
                    bpm = bpm + pinfo.heartTimes;
                    count = count + 1;
                }
            }
            // Hours without records keep bpm 0, which also avoids dividing by zero; the average
            // is an integer.
            if (count > 0) {
                bpm = (bpm / count);
            }
            if (maxVal < bpm) {
                maxVal = bpm;
            }

            Map<String, Object> mlist = new HashMap<String, Object>();
            mlist.put("x", "" + (wwx * i));
            // Each y value is offset by 10, so an hour with no records is plotted at 10; both
            // coordinates are stored as strings.
            mlist.put("y", "" + (10 + bpm));

            showlist.add(mlist);
        }
        tjMainView3.refview(showlist, maxVal);

        // The adapter is notified only after slist is refilled, so the list shows the new day's
        // rows.
        adapter.notifyDataSetChanged();
    }

    public void loadNet() {
        // The dialog cannot be cancelled; it is dismissed as soon as any response arrives,
        // including a null one.
        progressDialog = ProgressDialog.show(this, getString(R.string.prompt), getString(R.string.l_loading), true, false);
        JSONObject object = new JSONObject();
        try {
            object.put("userId", UserUdid.getudid(getApplicationContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NetTools.getInstance().postMsgAsynHttp(this, "/heartlist", object, new NetListener() {
            @Override
            public void onResponse(JSONObject json) {
                progressDialog.dismiss();
                if (json != null) {
                    System.out.println(json);

                    if (NetMsgHelper.showNetMessage(getApplicationContext(), json)) {
                        try {
                            JSONObject dlist = json.getJSONObject("data");
                            // The table is cleared only when the data object has at least one key;
                            // if that object has no heart array, getJSONArray throws, nothing is
                            // inserted and loadMsg is skipped.
                            if (dlist.length() > 0) {
                                String sql = "DELETE FROM heart";
                                DBHelper.getInstance(null).execSQL(sql);
                            }

                            JSONArray list = dlist.getJSONArray("heart");

                            for (int i = 0; i < list.length(); i++) {
                                JSONObject dlist2 = list.getJSONObject(i);
                                HeartInfo info = new HeartInfo();
                                info.setValue(dlist2);
                                info.sqlinster();
                            }
                            // The day currently selected is reloaded from the table that now holds
                            // the server data.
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
