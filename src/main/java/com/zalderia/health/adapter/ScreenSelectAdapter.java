/*
 * Single-choice list of screen-intensity options on the item_unit_select layout, with the check
 * mark on the row whose position equals select1. The starting selection is the stored
 * "screenintensity" int, defaulting to 1. Only row 0 gets a 40dp header with empty text; every
 * other row collapses it to zero height. Clicks on rows 0 to 2 move select1, while a click on any
 * row redraws the list.
 */
package com.zalderia.health.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalderia.health.R;
import com.zalderia.health.tools.Tools;

import java.util.List;

public class ScreenSelectAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private LayoutInflater mInflater;
    public int select1;
    private List<String> list;
    private List<String> glist;
    private Context context;

    public ScreenSelectAdapter(Context context, List<String> list,
                               List<String> glist) {
        this.list = list;
        this.glist = glist;
        this.context = context;
        mInflater = LayoutInflater.from(context);
        // SetAdapter reads the same key and shows 0, 1 and 2 as low, middle and high, so those
        // positions line up with the stored values.
        select1 = Tools.readInt("screenintensity", context, 1);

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
        if (convertview == null) {
            convertview = mInflater.inflate(R.layout.item_unit_select, null);
        }
        TextView notitle = (TextView) convertview.findViewById(R.id.notitle);
        boolean showbra = false;
        // The header is tied to position 0 here rather than to glist entries.
        if (position == 0) {
            showbra = true;
            notitle.setText("");
        }
        LinearLayout brader = (LinearLayout) convertview
                .findViewById(R.id.brader);
        if (showbra) {
            brader.setVisibility(View.VISIBLE);
        } else {
            brader.setVisibility(View.INVISIBLE);
        }
        // Height is set every bind, 40dp for row 0 and 0 otherwise, so a recycled row-0 view does
        // not keep its header elsewhere.
        LinearLayout.LayoutParams braderParams = (LinearLayout.LayoutParams) brader.getLayoutParams();
        if (showbra) {
            braderParams.height = Tools.dip2px(context, 40f);
        } else {
            braderParams.height = 0;
        }
        brader.setLayoutParams(braderParams);
        String msg = list.get(position);

        ImageView dagou = (ImageView) convertview.findViewById(R.id.dagou);
        if (position == select1) {
            dagou.setVisibility(View.VISIBLE);
        } else {
            dagou.setVisibility(View.INVISIBLE);
        }
        TextView title = (TextView) convertview.findViewById(R.id.title);
        title.setText(msg);
        return convertview;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Only positions 0, 1 and 2 can become the selection; clicking row 3 or later leaves
        // select1 as it was but still redraws.
        if (position < 3) {
            select1 = position;
        }

        notifyDataSetChanged();
    }

}
