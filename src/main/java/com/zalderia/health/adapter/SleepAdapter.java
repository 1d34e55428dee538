/*
 * Shows one row per night of sleep, with total, deep and light durations and a begin–end time
 * label. getView sums the SleepMegInfo segments of each SleepInfo, and formatTime turns the deep
 * and light sums into "HH:MM". addDate appends more nights to the list the adapter was given.
 */
package com.zalderia.health.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalderia.health.R;
import com.zalderia.health.model.SleepInfo;
import com.zalderia.health.model.SleepMegInfo;

import java.util.List;

public class SleepAdapter extends BaseAdapter {
    private List<SleepInfo> list;
    private LayoutInflater mInflater;
    private Context context;

    public SleepAdapter(Context context, List<SleepInfo> list) {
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // Holder pattern: the four TextViews are looked up once per inflated row and stored as the
        // view's tag for reuse.
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_sleep_info, null);
            viewHolder.tvSleepLong =  convertView.findViewById(R.id.tv_sleep_long);
            viewHolder.tvSleepTime = convertView.findViewById(R.id.tv_sleep_time);
            viewHolder.tvSleepDeep = convertView.findViewById(R.id.tv_sleep_deep);
            viewHolder.tvSleepLight = convertView.findViewById(R.id.tv_sleep_light);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        SleepInfo info = list.get(position);

        // 睡眠总时间
        int allstime = 0;
        // 深睡时间
        int alldstime = 0;
        // 浅睡时间
        int allqstime = 0;

        // Segments of sleepType 1 count as deep sleep and every other type counts as light, so the
        // total always equals deep plus light.
        for (SleepMegInfo sminfo : info.mlist) {
            allstime = allstime + sminfo.sleepLong;
            if (sminfo.sleepType == 1) {
                alldstime = alldstime + sminfo.sleepLong;
            } else {
                allqstime = allqstime + sminfo.sleepLong;
            }
        }
        // The total is in seconds, as formatTime also assumes, shown as hours with one decimal. For
        // example, 27000 becomes "7.5". The default locale decides the decimal separator.
        viewHolder.tvSleepLong.setText(String.format("%.1f",(double)allstime/3600));
        viewHolder.tvSleepTime.setText(info.beginFormet + "-" + info.endFormet);
        viewHolder.tvSleepDeep.setText(formatTime(alldstime));
        viewHolder.tvSleepLight.setText(formatTime(allqstime));
        return convertView;
    }

    /**
     * Appends to the same list object passed to the constructor, so the caller's list grows too.
     * It then refreshes the view.
     */
    public void addDate(List<SleepInfo> infos){
        list.addAll(infos);
        notifyDataSetChanged();
    }

    /**
     * Converts seconds to zero-padded "HH:MM" and drops leftover seconds. For example, 5430 gives
     * ss=30, totalMinutes=90, mm=30 and hh=(5430-30-1800)/3600=1, so the result is "01:30". Hours
     * have no cap, so 360000 gives "100:00".
     */
    public String formatTime(int runTime) {
        int ss = runTime % 60;
        int totalMinutes = (runTime - ss) / 60;

        int mm = totalMinutes % 60;

        int hh = (runTime - ss - mm * 60) / 3600;

        return String.format("%02d:%02d",hh,mm);
    }
    /**
     * Holds the cached row views for one recycled item_sleep_info row.
     */
    private final class ViewHolder{
        TextView tvSleepLong;
        TextView tvSleepTime;
        TextView tvSleepDeep;
        TextView tvSleepLight;
    }
}
