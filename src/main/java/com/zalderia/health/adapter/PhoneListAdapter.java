package com.zalderia.health.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalderia.health.R;
import com.zalderia.health.model.PhoneModel;

import java.util.List;

/**
 * Stored contacts, one row with name and number each. The activity refills the list passed here
 * in place and adds the "add" footer below the rows.
 */
public class PhoneListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    private List<PhoneModel> list;
    private LayoutInflater mInflater;
    private Context context;

    public PhoneListAdapter(Context context, List<PhoneModel> list) {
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
            convertView = mInflater.inflate(R.layout.item_phone_list, null);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_phone_name);
            viewHolder.tvPhone = (TextView) convertView.findViewById(R.id.tv_phone_num);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        PhoneModel phoneModel = list.get(position);
        viewHolder.tvName.setText(phoneModel.name);
        viewHolder.tvPhone.setText(phoneModel.phone);
        return convertView;
    }

    /**
     * A tap on a contact, or on the footer at position list.size(), does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    /**
     * Long presses are not used; returning false lets the list treat it as not handled.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    private final class ViewHolder {
        TextView tvName;
        TextView tvPhone;
    }
}
