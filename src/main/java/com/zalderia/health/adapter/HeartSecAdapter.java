package com.zalderia.health.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalderia.health.R;
import com.zalderia.health.model.HeartInfo;

import java.util.List;

/**
 * One row per heart-rate reading of the day: its "HH:mm" time and the bpm value. The activity
 * refills the list passed here in place and then notifies.
 */
public class HeartSecAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private List<HeartInfo> list;
    private LayoutInflater mInflater;
    private Context context;

    public HeartSecAdapter(Context context, List<HeartInfo> list) {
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
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_heart_sec, null);
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_heart_time);
            viewHolder.tvValue = (TextView) convertView.findViewById(R.id.tv_heart_value);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        HeartInfo info = list.get(position);
        viewHolder.tvTime.setText(info.timeStr);
        viewHolder.tvValue.setText(info.heartTimes + " " + context.getString(R.string.adapter_bpm));
        return convertView;
    }

    /**
     * Positions here count the list header, so a row is not looked up; a tap does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    private final class ViewHolder {
        TextView tvTime;
        TextView tvValue;
    }
}
