/*
 * Hosts one chart view chosen by a type code, beside six axis labels. loadView must run first: for
 * types 1 to 4 it creates the chart, adds it to the muview layout and, a few milliseconds later,
 * runs refview through the handler. refview(list, maxvalue) then relabels the axis from the new
 * maximum and hands the data to the chart for the stored type, showing leftview for types 1 and 3.
 */
package com.zalderia.health.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalderia.health.R;
import com.zalderia.health.tools.Tools;

import java.util.List;
import java.util.Map;

public class TjMainView extends LinearLayout {


    Context context;

    LinearLayout linearLayout;

    LinearLayout leftview;
    int type;
    /**
     * Top of the axis scale; it is 400 until refview(list, maxvalue) replaces it.
     */
    int maxvalue = 400;
    public TjMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.tjbsview, this);

        linearLayout = (LinearLayout)findViewById(R.id.muview);
        leftview = (LinearLayout)findViewById(R.id.leftview);
        leftview.setVisibility(GONE);
    }
    TjbView tjbView = null;
    TjzView tjzView = null;
    TjqView tjqView = null;
    TjsView tjsView = null;
    public void loadView(int type)
    {
        this.type = type;
        if(type == 1){
            tjbView = new TjbView(context);
            linearLayout.addView(tjbView);
        }else if(type == 2){
            tjzView = new TjzView(context);
            linearLayout.addView(tjzView);
        }else if(type == 3){
            tjqView = new TjqView(context);
            linearLayout.addView(tjqView);
        }else if(type == 4){
            tjsView = new TjsView(context);
            linearLayout.addView(tjsView);
        }
        // The call is deferred, giving the new chart a layout pass before refview reads
        // getMeasuredHeight and sets its layout params.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }
        }, 5);

    }

    /**
     * Range passed to the type 4 chart through initTime; set both before calling refview(list,
     * maxvalue) for that type.
     */
    public String bTime;
    public String eTime;
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            refview();
        }
    };

    public void refview(){
        int height = getMeasuredHeight();
        int psize = Tools.dip2px(context,20);
        int xxh = (height - psize - psize*2)/4;
        // Labels step by maxvalue/5 in integer division. maxvalue 400 gives 0, 80, 160, 240, 320,
        // 400, and 403 also gives steps of 80.
        int maxh = maxvalue/5;
        for(int i = 0;i <6;i++){
            int top = psize/2 + xxh*i;
            int tag = 100 + i;
            // The layout must hold TextViews tagged "100" to "105"; a missing tag returns null and
            // setText would then throw.
            TextView textView = (TextView) findViewWithTag(""+tag);
            textView.setText(""+maxh*i);

        }
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        // The checks run in the order b, z, q, s and stop at the first chart that exists.
        if(tjbView != null){
            tjbView.setLayoutParams(lp);
        }else if(tjzView != null){
            tjzView.setLayoutParams(lp);
        }else if(tjqView != null){
            tjqView.setLayoutParams(lp);
        }else if(tjsView != null){
            tjsView.setLayoutParams(lp);
        }
    }
    public void refview(List<Map<String, Object>> list,int maxvalue)
    {
        this.maxvalue = maxvalue;
        list.size();
        refview();

        // The chart for this type must already exist from loadView. A type outside 1 to 4 only
        // updates the labels.
        if(type == 1){
            leftview.setVisibility(VISIBLE);
            tjbView.maxvalue = maxvalue;
            tjbView.refview(list);
        }else if(type == 2){

            tjzView.maxvalue = maxvalue;
            tjzView.refview(list);
        }else if(type == 3){
            leftview.setVisibility(VISIBLE);
            tjqView.maxvalue = maxvalue;
            tjqView.refview(list);
        }else if(type == 4){
            tjsView.maxvalue = maxvalue;
            tjsView.initTime(bTime,eTime);
            tjsView.refview(list);
        }
    }


}
