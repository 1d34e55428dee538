package com.zalderia.health.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalderia.health.R;

import java.util.List;

/**
 * One row per reading of the day: its "HH:mm" time and its value, as the subclass writes them.
 * The activity refills the list passed here in place and then notifies.
 */
public abstract class ReadingAdapter<T> extends BaseAdapter implements AdapterView.OnItemClickListener {
    private List<T> list;
    private LayoutInflater mInflater;
    protected Context context;

    protected ReadingAdapter(Context context, List<T> list) {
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
            convertView = mInflater.inflate(R.layout.item_reading, null);
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            viewHolder.tvValue = (TextView) convertView.findViewById(R.id.tv_value);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        T info = list.get(position);
        viewHolder.tvTime.setText(time(info));
        viewHolder.tvValue.setText(value(info));
        return convertView;
    }

    /**
     * Positions here count the list header, so a row is not looked up; a tap does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    protected abstract String time(T info);

    protected abstract String value(T info);

    private final class ViewHolder {
        TextView tvTime;
        TextView tvValue;
    }
}
