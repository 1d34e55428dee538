/*
 * Drives the dashboard tab that summarises sport, sleep, heart-rate and blood-pressure records
 * stored in the local database for one day. When the view is built, every widget is bound and a
 * background thread waits one second before loading day tab 1 on the UI thread. After that,
 * showType reloads all four charts for the chosen day. A sync starts from a pull-to-refresh or a
 * SyncData event and goes through UpdateListener and loadTimeOut, which begin a one-second poll on
 * handler. The sync ends in one of two ways: finishLoad stops it, or after about thirty ticks the
 * poll posts SYNC_FAILED. The poll, finishLoad, the handler and onDestroy share isok, timeOut and
 * the global MyApplication.isSyncing flag to agree on whether a sync is still running.
 */
package com.zalderia.health.one;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalderia.health.MainActivity;
import com.zalderia.health.MyApplication;
import com.zalderia.health.R;
import com.zalderia.health.event.SyncData;
import com.zalderia.health.model.BloodInfo;
import com.zalderia.health.model.HeartInfo;
import com.zalderia.health.model.SleepInfo;
import com.zalderia.health.model.SleepMegInfo;
import com.zalderia.health.model.SportInfo;
import com.zalderia.health.product.ProductUtil;
import com.zalderia.health.tools.BleHandler;
import com.zalderia.health.tools.DBHelper;
import com.zalderia.health.tools.OrderNo;
import com.zalderia.health.tools.Tools;
import com.zalderia.health.ui.NavigationBar;
import com.zalderia.health.ui.SportConView;
import com.zalderia.health.ui.TjMainView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class OneFragment extends Fragment {
    private static final String TAG = OneFragment.class.getSimpleName();
    /**
     * Never assigned in this class, yet UpdateListener casts it to MainActivity. It must hold that
     * activity before any refresh runs, or the cast fails.
     */
    public Context context;
    View view;
    SportConView sportConView;
    TjMainView tjMainView;
    TjMainView tjMainView2;
    TjMainView tjMainView3;
    TjMainView tjMainView4;


    SwipeRefreshLayout swipeRefreshLayout;
    UpdateListener updateListener;

    /**
     * Last step, distance and calorie values pushed in through refNowSetp. goSportSec passes them
     * on as extras, and getValue redraws from them.
     */
    public int nowStep;
    public int nowdesm;
    public int nowkcal;
    TextView mbstep;
    TextView nowsetplal;
    TextView sleepTimelal;
    TextView xylal;
    TextView xytime;
    TextView xllal;
    TextView xltime;
    LinearLayout devView;
    LinearLayout bloodview;
    LinearLayout headLineBtn;//心电按钮

    /**
     * True once the current sync has ended through finishLoad or a disconnect. The SYNC_FAILED
     * branch checks it so that it does not report a failure for a sync that already finished.
     */
    boolean isok;

    /**
     * Accumulated only by loadMsg1, and only when it is called with 0. The other loaders reset it
     * to zero under the same condition.
     */
    int allStep;

    public OneFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so onRefreshData receives SyncData events for
        // as long as the fragment exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_one, container, false);
        NavigationBar bar = (NavigationBar) view.findViewById(R.id.navigationbar);
        bar.setTitle(getString(R.string.data_panel));

        mbstep = (TextView) view.findViewById(R.id.mbstep);
        // The goal comes from stored settings. getValue rewrites this label after the goal
        // changes.
        mbstep.setText(getString(R.string.target)+Tools.readStep(getContext()));
        nowsetplal = (TextView) view.findViewById(R.id.nowsetplal);
        sleepTimelal = (TextView) view.findViewById(R.id.sleepTimelal);
        sleepTimelal.setText("0"+getString(R.string.h));
        xylal = (TextView) view.findViewById(R.id.xylal);
        xytime = (TextView) view.findViewById(R.id.xytime);
        xylal.setText("0/0");
        xytime.setText("00:00");
        xllal = (TextView) view.findViewById(R.id.xllal);
        xltime = (TextView) view.findViewById(R.id.xltime);
        xllal.setText("0bpm");
        xltime.setText("00:00");


        sportConView = (SportConView) view.findViewById(R.id.sportConView);
        // Starts the progress arc empty; refNowSetp later sets the angle from the step ratio.
        sportConView.startAngle = 0;
        sportConView.type = 1;
        sportConView.invalidate();

        tjMainView = (TjMainView) view.findViewById(R.id.tjbsView);
        // Each chart is set to a different mode number before refview supplies its data: the step
        // chart gets 2, sleep 4, heart rate 1 and blood pressure 3.
        tjMainView.loadView(2);

        tjMainView2 = (TjMainView) view.findViewById(R.id.tjbsView2);
        tjMainView2.loadView(4);

        tjMainView3 = (TjMainView) view.findViewById(R.id.tjbsView3);
        tjMainView3.loadView(1);

        tjMainView4 = (TjMainView) view.findViewById(R.id.tjbsView4);
        tjMainView4.loadView(3);


        LinearLayout sportview = (LinearLayout) view.findViewById(R.id.sportview);
        sportview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goSportSec();
            }
        });

        LinearLayout heartview = (LinearLayout) view.findViewById(R.id.heartview);
        heartview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goHearhSec();
            }
        });

        LinearLayout sleepview = (LinearLayout) view.findViewById(R.id.sleepview);
        sleepview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goSleepSec();
            }
        });

        bloodview = (LinearLayout) view.findViewById(R.id.bloodview);
        bloodview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBloodSec();
            }
        });

        devView = (LinearLayout) view.findViewById(R.id.devView);
        devView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), DevListActivity.class);
                startActivity(intent);
            }
        });

        // Kept in a field so that onRefreshData can start the same refresh path that a pull
        // gesture triggers.
        updateListener = new UpdateListener();
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefreshlayout);
        swipeRefreshLayout.setOnRefreshListener(updateListener);

        headLineBtn = (LinearLayout) view.findViewById(R.id.headLineBtn); //心电入口按钮
        headLineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHeartLine();
            }
        });

        // Waits one second off the UI thread, then loads day tab 1 on the UI thread. The
        // getActivity check skips the load if the fragment was detached while it waited.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }

                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showType(1);
                    }
                });
            }
        }).start();

        nowsetplal.setText("0");
        return view;
    }


    /**
     * Has no thread mode, so it runs on the posting thread. Because it touches views, the event
     * must be posted from the main thread. Connected and idle starts a refresh, connected and
     * already refreshing only shows a notice, and disconnected shows a notice and stops the
     * spinner.
     */
    @Subscribe
    public void onRefreshData(SyncData syncData) {
        Log.i(TAG, "onRefreshData....");
        if (BleHandler.getInstance(getContext()).iscon && swipeRefreshLayout.isRefreshing() == false) {
            swipeRefreshLayout.setRefreshing(true);
            updateListener.onRefresh();
        } else if (BleHandler.getInstance(getContext()).iscon && swipeRefreshLayout.isRefreshing() == true) {
            Tools.showAlert3(getContext(), getString(R.string.syncing));
        } else {
            Tools.showAlert3(getContext(), getString(R.string.please_connect_the_device));
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Clears anything still queued on handler, including an earlier poll or a pending SYNC_FAILED,
     * then starts the poll right away with its counter at zero.
     */
    public void loadTimeOut() {
        timeOut = 0;
        isok = false;
        handler.removeCallbacksAndMessages(null);
        handler.post(syncRunnable);
    }

    /**
     * Setting isok before anything else makes a SYNC_FAILED that is already queued return without
     * an alert. Removing syncRunnable stops further polling.
     */
    public void finishLoad() {
        isok = true;
        timeOut = 6;

        swipeRefreshLayout.setRefreshing(false);
        handler.removeCallbacks(syncRunnable);
        MyApplication.isSyncing = false;

        // Shows the completion alert only while the app is in the foreground; the sync flag is
        // cleared in either case.
        if (!MyApplication.isBackground) {
            Tools.showAlert3(getContext(), getString(R.string.synchronization_completed));
        }
    }


    public void goSportSec() {
        Intent intent = new Intent(getContext(), SportSecActivity.class);
        intent.putExtra("nowStep", nowStep);
        intent.putExtra("nowdesm", nowdesm);
        intent.putExtra("nowkcal", nowkcal);
        startActivity(intent);
    }

    public void goSleepSec() {
        Intent intent = new Intent(getContext(), SleepSecActivity.class);
        startActivity(intent);
    }

    public void goHearhSec() {
        Intent intent = new Intent(getContext(), HeartSecActivity.class);
        startActivity(intent);
    }

    public void goBloodSec() {
        Intent intent = new Intent(getContext(), BloodSecActivity.class);
        startActivity(intent);
    }

    /**
     * Starts a device sync through the activity and the failure timer together. With no device
     * connected it shows a notice and stops the spinner.
     */
    class UpdateListener implements SwipeRefreshLayout.OnRefreshListener {
        public void onRefresh() {
            if (BleHandler.getInstance(getContext()).iscon) {
                ((MainActivity) context).loadMsg();
                loadTimeOut();
            } else {
                Tools.showAlert3(getContext(), getString(R.string.please_connect_the_device));
                swipeRefreshLayout.setRefreshing(false);
            }

        }
    }

    /**
     * True means a device is connected: the device entry is hidden and the optional panels follow
     * the product flags. False hides those panels, shows the device entry and ends any running
     * spinner. It also sets isok so that the pending timeout does not report a failure.
     */
    public void hildCon(boolean ishid) {
        Log.i(TAG, " hildCon " + ishid + " isOk: " + isok + " isRef: " + swipeRefreshLayout.isRefreshing());
        if (ishid) {
            devView.setVisibility(View.GONE);
            showView(1);
        } else {
            showView(0);
            devView.setVisibility(View.VISIBLE);
            if (swipeRefreshLayout.isRefreshing() == true) {
                swipeRefreshLayout.setRefreshing(false);
                isok = true;
            }
        }
    }

    /**
     * Mode 1 sets each optional panel from its product flag. Any other value hides both the
     * blood-pressure panel and the ECG entry.
     */
    private void showView( int i ) {
        if (i == 1) {
            boolean bloodFlag = ProductUtil.isShowBloodView(getContext());
            Log.e("tlq","OneFragment bloodFlag="+bloodFlag);
            if(bloodFlag){
                bloodview.setVisibility(View.VISIBLE);
            }else{
                bloodview.setVisibility(View.GONE);
            }
            boolean headFlag = ProductUtil.isShowelEctrocardiogramView(getContext());
            Log.e("tlq","OneFragment headFlag="+headFlag);
            if(headFlag){
                headLineBtn.setVisibility(View.VISIBLE);
            }else{
                headLineBtn.setVisibility(View.GONE);
            }
        } else {
            bloodview.setVisibility(View.GONE);
            headLineBtn.setVisibility(View.GONE); //心电入口按钮
        }
    }

    /**
     * Sets the same two panels as showView, but from OrderNo instead of ProductUtil.
     */
    public void showOrderNo() {
        if (OrderNo.getInstance().ishadBoold(context)) {
            bloodview.setVisibility(View.VISIBLE);
        } else {
            bloodview.setVisibility(View.GONE);
        }
        if (OrderNo.getInstance().ishadHeardD(context)) {
            headLineBtn.setVisibility(View.VISIBLE);
        } else {
            headLineBtn.setVisibility(View.GONE);
        }
    }


    /**
     * A day type of 1 is today, 2 is yesterday and 3 is the day before yesterday. The tab row is
     * updated first, then all four charts are reloaded for that day.
     */
    public void showType(int type) {
        changeTab(type);
        loadMsg1(type);
        loadMsg2(type);
        loadMsg3(type);
        loadMsg4(type);
    }

    /**
     * Finds three tabs by string tags 1000, 2000 and 3000, and inside each one the label (tag + 1)
     * and the underline (tag + 2). A click divides the tag by 1000, so "2000" becomes showType(2).
     * Listeners are set again on every call, replacing the previous ones.
     */
    public void changeTab(int type) {
        for (int i = 0; i < 3; i++) {
            int tag = (i + 1) * 1000;
            LinearLayout tabView = (LinearLayout) view.findViewWithTag("" + tag);
            tabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int inx = Integer.parseInt(view.getTag().toString());
                    inx = inx / 1000;
                    showType(inx);
                }
            });
            TextView txt = (TextView) tabView.findViewWithTag("" + (tag + 1));
            RelativeLayout bview = (RelativeLayout) tabView.findViewWithTag("" + (tag + 2));
            if (i + 1 == type) {
                txt.setTextColor(Color.parseColor("#647cfd"));
                bview.setVisibility(View.VISIBLE);
            } else {
                txt.setTextColor(Color.BLACK);
                bview.setVisibility(View.INVISIBLE);
            }
        }
    }


    public void loadMsg1(int data) {
        List<SportInfo> slist = new ArrayList<>();

        Date date = new Date();
        // Moves the query date back by whole 24-hour steps. Any other value keeps today.
        if (data == 2) {
            long timel = date.getTime() - 86400000L;
            date = new Date(timel);
        } else if (data == 3) {
            long timel = date.getTime() - 86400000L * 2;
            date = new Date(timel);
        }
        // The date is formatted in the device's default time zone, and the text must match the
        // timeFormet column exactly.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String DateTime = format.format(date);

        if (data == 0) allStep = 0;
        String sql = "select * from sport where timeFormet=? order by begindate asc";
        Cursor c = DBHelper.getInstance(getContext()).rawQuery(sql, new String[]{DateTime});
        // Rows come out ordered by start date. They are only collected here and grouped by hour
        // further down.
        while (c.moveToNext()) {
            SportInfo info = new SportInfo();
            info.setCursor(c);
            slist.add(info);

            if (data == 0) allStep += info.step;
        }
        c.close();


        DisplayMetrics metric = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;
        // 80dp of padding is taken off the screen width and the rest is split into 24 hourly
        // slots. For example, a 1080px screen at density 3 leaves 1080 - 240 = 840px, which is
        // 35px per slot, so hour 5 is drawn at x = 175.
        width = width - Tools.dip2px(getContext(), 80);
        int wwx = width / 24;

        List<Map<String, Object>> showlist = new ArrayList<>();
        // The chart scale never goes below 200. If the busiest hour has 150 steps, the scale stays
        // 200; if it has 900 steps, the scale becomes 900.
        int maxVal = 200;
        for (int i = 0; i < 24; i++) {
            int step = 0;
            // Sums every record whose hour matches the slot, so records split within an hour add
            // up into one bar.
            for (SportInfo sport : slist) {
                if (i == sport.hour) {
                    step += sport.step;
                }
            }
            if (maxVal < step) maxVal = step;

            Map<String, Object> mlist = new HashMap<>();
            mlist.put("x", "" + (wwx * i));
            mlist.put("y", step + "");
            showlist.add(mlist);
        }
        tjMainView.refview(showlist, maxVal);
    }


    public void loadMsg2(int data) {
        List<SleepInfo> slist = new ArrayList<>();

        Date date = new Date();
        if (data == 2) {
            long timel = date.getTime() - 86400000L;
            date = new Date(timel);
        } else if (data == 3) {
            long timel = date.getTime() - 86400000L * 2;
            date = new Date(timel);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String DateTime = format.format(date);

        String sql = "select * from sleep where timeFormet=? order by endTime asc";
        Cursor c = DBHelper.getInstance(getContext()).rawQuery(sql, new String[]{DateTime});
        while (c.moveToNext()) {
            SleepInfo info = new SleepInfo();
            info.setCursor(c);
            slist.add(info);
        }
        c.close();

        // drop records that share the same start time
        if (!slist.isEmpty()) {
            for (int i = 0; i < slist.size(); i++) {
                for (int j = slist.size() - 1; j > i; j--) {
                    if (slist.get(i).beginFormet.equals(slist.get(j).beginFormet)) {
                        slist.remove(j);
                    }
                }
            }
        }

        long allSleepTimes = 0;
        String bTime = "00:00";
        String eTime = "00:00";
        // If the day has no records, both time labels stay "00:00".
        if (slist.size() > 0) {
            SleepInfo binfo = slist.get(0);
            SleepInfo einfo = slist.get(slist.size() - 1);
            bTime = binfo.beginFormet;
            eTime = einfo.endFormet;
        }
        tjMainView2.bTime = bTime;
        tjMainView2.eTime = eTime;
        long beginTime = 0;
        long endTime = 0;
        if (slist.size() > 0) {
            SleepInfo fsinfo = slist.get(0);
            beginTime = fsinfo.beginTime;
            SleepInfo esinfo = slist.get(slist.size() - 1);
            endTime = esinfo.endTime;
        }

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int width = wm.getDefaultDisplay().getWidth();
        int height = wm.getDefaultDisplay().getHeight();
        // 125dp of padding is taken off the screen width. The bars together fill at most this
        // width in proportion to their share of allTime.
        float xxw = width - Tools.dip2px(getContext(), 125);


        long lastEnd = 0;
        float barX = 0;
        List<Map<String, Object>> tjlist = new ArrayList<>();
        // total span in seconds: sleep segments plus gaps between records
        long allTime = 0;
        for (int i = 0; i < slist.size(); i++) {
            SleepInfo sinfo = slist.get(i);
            // dsTimes plus qsTimes is treated as seconds, since the total is divided by 3600
            // below. For example, 27000 seconds shows as "7.5" hours.
            allSleepTimes = allSleepTimes + sinfo.dsTimes + sinfo.qsTimes;
            for (SleepMegInfo sminfo : sinfo.mlist) {
                allTime = allTime + sminfo.sleepLong;
            }
            // A gap is counted only after the first record and only when the next record starts
            // after the previous one ended.
            if (lastEnd > 0) {
                if (sinfo.endTime != lastEnd) {
                    long activityTime = (sinfo.beginTime - lastEnd) / 1000;
                    if (activityTime > 0) allTime += activityTime;
                }
            }
            lastEnd = sinfo.endTime;
        }

        System.out.println("xxxx==" + allTime);
        // The label shows the time asleep: the awake gaps between records are left out.
        double xx = allSleepTimes / 3600.0;
        // Formatted with the default locale, so the decimal separator follows the device settings.
        sleepTimelal.setText(String.format("%.1f", xx) + getString(R.string.h));


        // A second pass turns the same segments and gaps into bars, each placed at the running
        // barX.
        lastEnd = 0;
        long laidOutTime = 0;
        for (int i = 0; i < slist.size(); i++) {
            SleepInfo sinfo = slist.get(i);
            if (lastEnd > 0) {
                long activityTime = (sinfo.beginTime - lastEnd) / 1000;
                // An awake gap is drawn at height 0 and is given its share of the width.
                if (activityTime > 0) {
                    Map<String, Object> dlist = new HashMap<>();
                    dlist.put("x", barX + "");
                    dlist.put("y", "0");
                    {
                        // The width is the gap's share of allTime times the drawing width. For
                        // example, a 3600s gap out of 28800s with 955px available gives about
                        // 119.4px.
                        float ww = activityTime * 1.0f / allTime * xxw;
                        barX = barX + ww;
                        dlist.put("w", ww + "");
                        tjlist.add(dlist);
                    }
                }
                laidOutTime = laidOutTime + activityTime;
            }

            for (SleepMegInfo sminfo : sinfo.mlist) {
                laidOutTime = laidOutTime + sminfo.sleepLong;
                Map<String, Object> dlist = new HashMap<>();
                // Sleep type 1 is drawn at height 100 and every other type at 50, against the
                // fixed scale of 150 passed below.
                if (sminfo.sleepType == 1) {
                    dlist.put("y", "100");
                } else {
                    dlist.put("y", "50");
                }
                dlist.put("x", barX + "");
                float ww = sminfo.sleepLong * 1.0f / allTime * xxw;
                barX = barX + ww;
                dlist.put("w", ww + "");
                tjlist.add(dlist);
            }
            lastEnd = sinfo.endTime;
        }

        tjMainView2.refview(tjlist, 150);

    }

    public void loadMsg3(int data) {
        List<HeartInfo> slist = new ArrayList<>();

        Date date = new Date();
        if (data == 2) {
            long timel = date.getTime() - 86400000L;
            date = new Date(timel);
        } else if (data == 3) {
            long timel = date.getTime() - 86400000L * 2;
            date = new Date(timel);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String DateTime = format.format(date);

        if (data == 0) allStep = 0;
        // The query uses the rtimeFormat column, not timeFormet as the sport and sleep queries do.
        // Rows are in ascending rtime order.
        String sql = "select * from heart where rtimeFormat=? order by rtime asc";
        Cursor c = DBHelper.getInstance(getContext()).rawQuery(sql, new String[]{DateTime});
        while (c.moveToNext()) {
            HeartInfo info = new HeartInfo();
            info.setCursor(c);
            slist.add(info);

            // The labels are overwritten on every row, so they end up showing the latest reading
            // of the day, or keep their defaults if there is none.
            xllal.setText(info.heartTimes + "bpm");
            xltime.setText(info.timeStr);
        }
        c.close();


        DisplayMetrics metric = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;
        // Uses 105dp of padding, not the step chart's 80dp, and the same 24 hourly slots.
        width = width - Tools.dip2px(getContext(), 105);
        int wwx = width / 24;

        List<Map<String, Object>> showlist = new ArrayList<>();
        int maxVal = 150;
        for (int i = 0; i < 24; i++) {
            int bpm = 0;

            int count = 0;
            for (HeartInfo heart : slist) {
                if (i == heart.hour) {
                    bpm += heart.heartTimes;
                    count++;
                }
            }
            // Averages the readings in each hour with integer division, and an hour with no
            // readings stays 0. For example, readings of 70 and 75 in hour 8 give 145 / 2 = 72.
            if (count > 0) {
                bpm = bpm / count;
            }

            // The scale floor is 150 and is raised by the averaged value without the +10 that is
            // added to the plotted point below.
            if (maxVal < bpm) maxVal = bpm;

            Map<String, Object> mlist = new HashMap<>();
            mlist.put("x", "" + (wwx * i));
            // Every point is raised by 10, so an empty hour is plotted at 10 and the 72 bpm
            // example is plotted at 82.
            mlist.put("y", (bpm + 10) + "");
            showlist.add(mlist);
        }
        tjMainView3.refview(showlist, maxVal);

    }

    public void loadMsg4(int data) {
        List<BloodInfo> slist = new ArrayList<>();

        Date date = new Date();
        if (data == 2) {
            long timel = date.getTime() - 86400000L;
            date = new Date(timel);
        } else if (data == 3) {
            long timel = date.getTime() - 86400000L * 2;
            date = new Date(timel);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String DateTime = format.format(date);

        if (data == 0) allStep = 0;
        String sql = "select * from blood where rtimeFormat=? order by rtime asc";
        Cursor c = DBHelper.getInstance(getContext()).rawQuery(sql, new String[]{DateTime});
        while (c.moveToNext()) {
            BloodInfo info = new BloodInfo();
            info.setCursor(c);
            slist.add(info);

        }
        c.close();


        DisplayMetrics metric = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;
        width = width - Tools.dip2px(getContext(), 105);
        int wwx = width / 24;

        List<Map<String, Object>> showlist = new ArrayList<>();
        // The scale has a floor of 150 and is raised by the highest systolic value.
        int maxVal = 150;
        int count = 0;
        // Readings are placed one after another at slot positions by their order, not by the hour
        // they were taken. Each point carries systolic as y and diastolic as y2.
        for (BloodInfo mfo : slist) {
            if (mfo.SBP > maxVal) maxVal = mfo.SBP;

            Map<String, Object> mlist = new HashMap<>();
            mlist.put("x", "" + (wwx * (count)));
            mlist.put("y", mfo.SBP + "");
            mlist.put("y2", mfo.DBP + "");
            count++;

            // Shows diastolic before systolic. Since rows are in ascending time order, the last
            // reading stays on screen.
            xylal.setText(mfo.DBP + "/" + mfo.SBP);
            xytime.setText(mfo.timeStr);

            showlist.add(mlist);
        }
        tjMainView4.refview(showlist, maxVal);

    }


    public void refNowSetp(int step, int desm, int kcal) {
        nowStep = step;
        nowdesm = desm;
        nowkcal = kcal;
        nowsetplal.setText("" + step);
        // Step progress against the stored goal, capped at 1 and mapped to 0–180 degrees. For
        // example, 6000 of 8000 is 0.75, which gives 135. With a goal of 0, a non-zero step count
        // gives Infinity, which the cap turns into 180. Zero steps gives NaN, which casts to 0.
        float xx = step * 1.0f / Tools.readStep(getContext());
        if (xx > 1) xx = 1;
        sportConView.startAngle = (int) (180 * xx);
        sportConView.invalidate();
    }


    /**
     * Counts poll ticks. loadTimeOut resets it to 0 and finishLoad sets it to 6.
     */
    public int timeOut;
    final int SYNC_OK = 10;
    final int SYNC_FAILED = 11;

    // polls once a second while syncing; reports failure after 30 ticks
    Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            // The first run is immediate, so the counter reaches 30 after about 29 seconds and the
            // failure is sent on the run after that. Polling stops early without any message as
            // soon as the global sync flag is cleared.
            if (timeOut < 30) {
                timeOut++;
                if (MyApplication.isSyncing) {
                    handler.postDelayed(this, 1000);
                }
            } else {
                if (MyApplication.isSyncing) {
                    handler.sendEmptyMessage(SYNC_FAILED);
                }
            }
        }
    };
    /**
     * Created without a Looper argument, so it runs on the thread that built the fragment. It also
     * carries syncRunnable, which is why loadTimeOut and finishLoad can cancel the poll through
     * it.
     */
    Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);

            switch (msg.what) {
                case SYNC_OK://同步成功
                    break;
                case SYNC_FAILED://同步失败
                    // The spinner is stopped even when isok is set. The alert is shown and the
                    // flag cleared only if a sync is still marked as running.
                    swipeRefreshLayout.setRefreshing(false);
                    if (isok) {
                        break;
                    }
                    if (MyApplication.isSyncing) {
                        Tools.showAlert3(getContext(), getString(R.string.synchronization_failed));
                        MyApplication.isSyncing = false;
                    }
                    break;
            }
        }
    };

    public void showHeartLine() {
        Intent intent = new Intent(getContext(), HeartLineActivity.class);
        startActivity(intent);
    }

    /**
     * Refreshes state after the fragment comes back into view. It rewrites the goal label, redraws
     * progress from the stored values and applies the current connection state through hildCon.
     */
    public void getValue() {
        mbstep.setText(getString(R.string.target)+Tools.readStep(getContext()));
        refNowSetp(nowStep, nowdesm, nowkcal);
        if (BleHandler.getInstance(getContext()).iscon) {
            hildCon(true);
        } else {
            hildCon(false);
        }
    }

    /**
     * Unregisters from EventBus so that no more SyncData events reach views that have been
     * destroyed.
     */
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // The screen that ran the sync is gone: its poll and timeout end here, and so does the sync.
        handler.removeCallbacksAndMessages(null);
        MyApplication.isSyncing = false;
    }
}
