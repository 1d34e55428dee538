/*
 * Lists recorded workouts. Each row shows start time text, duration as "HH:MM:SS", distance in km
 * with two decimals, and a label and icon chosen by RunInfo.type. Tapping a row opens RunActivity
 * with that RunInfo passed as the "runInfo" intent extra.
 */
package com.zalderia.health.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalderia.health.R;
import com.zalderia.health.model.RunInfo;
import com.zalderia.health.two.RunActivity;

import java.text.DecimalFormat;
import java.util.List;

public class TwoAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private List<RunInfo> list;
    private LayoutInflater mInflater;
    private Context context;

    public TwoAdapter(Context context, List<RunInfo> list) {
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

    int selectindex;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_two, null);
        }
        TextView timelal = convertView.findViewById(R.id.timelal);
        TextView runtimelal = convertView.findViewById(R.id.runtimelal);
        TextView deslal = convertView.findViewById(R.id.deslal);
        TextView tvType = convertView.findViewById(R.id.tv_sport_type);
        ImageView ivType = convertView.findViewById(R.id.iv_sport_type);

        RunInfo runInfo = list.get(position);
        timelal.setText(runInfo.timeFormat);
        makeTime(runInfo, runtimelal);
        // Distance always shows two decimals, so 3.456 shows as "3.46" and 5 shows as "5.00",
        // followed by the localized km unit.
        DecimalFormat df = new DecimalFormat("0.00");
        deslal.setText(df.format(runInfo.desSize) + context.getResources().getString(R.string.km));

        // Types 0, 1, 3 and 4 have their own label and icon. Type 2 and any other value fall into
        // default and show the run label and icon.
        switch (runInfo.type) {
            case 0:
                tvType.setText(R.string.start_walk);
                ivType.setImageResource(R.mipmap.sport_walk);
                break;
            case 1:
                tvType.setText(R.string.start_run);
                ivType.setImageResource(R.mipmap.sport_run);
                break;
            case 3:
                tvType.setText(R.string.start_ride);
                ivType.setImageResource(R.mipmap.sport_ride);
                break;
            case 4:
                tvType.setText(R.string.start_fitness);
                ivType.setImageResource(R.mipmap.sport_fitness);
                break;
            default:
                tvType.setText(R.string.start_run);
                ivType.setImageResource(R.mipmap.sport_run);
                break;
        }
        return convertView;
    }

    /**
     * Splits runTime seconds into hours, minutes and seconds, then builds the string right to left
     * with two-digit padding. For example, 3725 gives ss=5, totalMinutes=62, mm=2 and
     * hh=(3725-5-120)/3600=1, so the text is "01:02:05". Hours of 10 or more are shown unpadded,
     * such as "12:00:00".
     */
    public void makeTime(RunInfo runInfo, TextView runtime) {
        int ss = runInfo.runTime % 60;
        int totalMinutes = (runInfo.runTime - ss) / 60;

        int mm = totalMinutes % 60;

        int hh = (runInfo.runTime - ss - mm * 60) / 3600;

        String timeStr = "";
        if (ss < 10) {
            timeStr = ":0" + ss;
        } else {
            timeStr = ":" + ss;
        }

        if (mm < 10) {
            timeStr = ":0" + mm + timeStr;
        } else {
            timeStr = ":" + mm + timeStr;
        }
        if (hh < 10) {
            timeStr = "0" + hh + timeStr;
        } else {
            timeStr = hh + timeStr;
        }
        runtime.setText(timeStr);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RunInfo runInfo = list.get(position);
        Intent intent = new Intent(context, RunActivity.class);
        // Passes the whole RunInfo object as an intent extra, which compiles only because RunInfo
        // is Serializable or Parcelable.
        intent.putExtra("runInfo",runInfo);
        context.startActivity(intent);
    }


    /**
     * Every row reports type 0, so any recycled convertView is treated as compatible with any
     * position.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

}
