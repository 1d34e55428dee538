package com.zalderia.health.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalderia.health.R;
import com.zalderia.health.model.SportInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * One row per step record of the day: "HH:mm-HH:mm", steps, and kcal / km. The activity refills
 * the list passed here in place and then notifies.
 */
public class SportSecAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private List<SportInfo> list;
    private LayoutInflater mInflater;
    private Context context;
    private SimpleDateFormat format = new SimpleDateFormat("HH:mm");

    public SportSecAdapter(Context context, List<SportInfo> list) {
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
            convertView = mInflater.inflate(R.layout.item_sport_sec, null);
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_sport_time);
            viewHolder.tvStep = (TextView) convertView.findViewById(R.id.tv_sport_step);
            viewHolder.tvDetail = (TextView) convertView.findViewById(R.id.tv_sport_detail);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        SportInfo info = list.get(position);
        viewHolder.tvTime.setText(format.format(new Date(info.begindate)) + "-"
                + format.format(new Date(info.enddate)));
        viewHolder.tvStep.setText(info.step + " " + context.getString(R.string.step));
        // des is in metres, shown as km the way the activity's total does, so 2500 gives 2.5.
        viewHolder.tvDetail.setText(info.cakl + context.getString(R.string.kcal) + "  "
                + info.des / 1000.0F + context.getString(R.string.km));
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
        TextView tvStep;
        TextView tvDetail;
    }
}
