package com.zalderia.health.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalderia.health.R;
import com.zalderia.health.action.OnChangeListener;
import com.zalderia.health.thr.NotiActivity;
import com.zalderia.health.tools.Tools;
import com.zalderia.health.ui.SwitchButton;

import java.util.List;

/**
 * App notification switches. Row r is entry r+1 of Tools.readNoti, because entry 0 is the master
 * switch. The context must be a NotiActivity, which saves every toggle at once.
 */
public class NotiAdapter extends BaseAdapter {
    private List<String> list;
    private LayoutInflater mInflater;
    private Context context;

    public NotiAdapter(Context context, List<String> list) {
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_noti, null);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.noti_name);
            viewHolder.switchButton = (SwitchButton) convertView.findViewById(R.id.noti_switch);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.tvName.setText(list.get(position));
        // Read from the saved switches on every bind, so a recycled row shows its own state.
        // setmSwitchOn does not call the listener.
        viewHolder.switchButton.setmSwitchOn(Tools.readNoti(context).get(position + 1) == 1);
        viewHolder.switchButton.setOnChangeListener(new OnChangeListener() {
            @Override
            public void onChange(SwitchButton sb, boolean state) {
                ((NotiActivity) context).onChange(position + 1, state);
            }
        });
        return convertView;
    }

    private final class ViewHolder {
        TextView tvName;
        SwitchButton switchButton;
    }
}
