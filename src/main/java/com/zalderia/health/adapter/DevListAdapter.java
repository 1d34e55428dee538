/*
 * Binds a list of strings to single-text rows. getView inflates item_dev_list only when no
 * recycled view is given, and keeps its TextView in a ViewHolder tag, so a rebind only sets text.
 */
package com.zalderia.health.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalderia.health.R;

import java.util.List;

/**
 * One row per name (a scanned device, an ECG record). The activity changes the list passed here
 * in place and handles the taps itself.
 */
public class DevListAdapter extends BaseAdapter {
    private List<String> list;
    private LayoutInflater mInflater;
    private Context context;

    public DevListAdapter(Context context, List<String> list) {
        // The caller's list is held by reference, so the caller's edits show after
        // notifyDataSetChanged.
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
        // Ids are positions, so an id does not stay with its row when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // With a null parent, the root's layout params from the XML are dropped and the
            // ListView supplies its defaults.
            convertView = mInflater.inflate(R.layout.item_dev_list, null);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_dev_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.tvName.setText(list.get(position));
        return convertView;
    }

    private final class ViewHolder {
        TextView tvName;
    }
}
