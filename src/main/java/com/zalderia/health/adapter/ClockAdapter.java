/*
 * Backs a list of alarm entries, where each row shows the entry's time, a title and weekday text
 * built by Tools, and an on/off switch. Flipping a row's switch writes the new state into that
 * row's ClockInfo in the shared list and hands it to the hosting ClockActivity's openClock. The
 * context passed in must therefore be a ClockActivity, not just any Activity. Tapping a row starts
 * ClockMakeActivity for a result (request code 10), passing the entry and its list index.
 */
package com.zalderia.health.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalderia.health.R;
import com.zalderia.health.action.OnChangeListener;
import com.zalderia.health.model.ClockInfo;
import com.zalderia.health.thr.ClockActivity;
import com.zalderia.health.thr.ClockMakeActivity;
import com.zalderia.health.tools.Tools;
import com.zalderia.health.ui.SwitchButton;

import java.util.List;

public class ClockAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private LayoutInflater mInflater;
    private List<ClockInfo> list;
    private Context context;

    public ClockAdapter(Context context, List<ClockInfo> list) {
        this.list = list;
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertview, ViewGroup parent) {
        // Recycled rows are reused as they are, so every field below is rewritten on each bind.
        if (convertview == null) {
            convertview = mInflater.inflate(R.layout.item_clock, null);
        }
        final ClockInfo clockInfo = list.get(position);

        //提取出组件
        TextView timingtime = (TextView) convertview.findViewById(R.id.timingtime);
        TextView timinglal = (TextView) convertview.findViewById(R.id.timinglal);
        SwitchButton button = (SwitchButton) convertview.findViewById(R.id.wiperSwitch1);

        // Hour and minute are each zero-padded to two digits, e.g. hour 7 and minute 5 give
        // "07:05", and hour 12 and minute 30 give "12:30".
        String time = "";
        if (clockInfo.c_hour < 10) {
            time += "0" + clockInfo.c_hour;
        } else {
            time += "" + clockInfo.c_hour;
        }
        time += ":";
        if (clockInfo.c_min < 10) {
            time += "0" + clockInfo.c_min;
        } else {
            time += clockInfo.c_min;
        }
        timingtime.setText(time);
        // The title is looked up by row position, so it follows the entry's place in the list.
        timinglal.setText(Tools.readColckTitle(context, position) + " " + Tools.weekname(clockInfo.valueArray, context));
        if (clockInfo.t_open) {
            button.setmSwitchOn(true);
        } else {
            button.setmSwitchOn(false);
        }

        // A fresh listener is attached on each bind so it captures this position's clockInfo
        // rather than the entry a recycled view was last bound to.
        button.setOnChangeListener(new OnChangeListener() {
            @Override
            public void onChange(SwitchButton sb, boolean state) {
                // Mutates the list element in place, so the adapter's data already reflects the
                // new state before openClock runs.
                clockInfo.t_open = state;
                ((ClockActivity) context).openClock(clockInfo);
            }
        });

        return convertview;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final ClockInfo clockInfo = list.get(position);
        Intent intent = new Intent(context, ClockMakeActivity.class);
        // The entry travels with the index so the editing screen's result can be matched back to
        // this list position.
        intent.putExtra("clockInfo", clockInfo);
        intent.putExtra("index", position);
        ((Activity) context).startActivityForResult(intent, 10);

    }
}
