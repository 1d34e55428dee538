/*
 * Single-choice list built on item_unit_select: each row shows a string from list and a check mark
 * when its position equals select1. The initial selection comes from Tools.readUnit(4, context).
 * glist entries of the form "text:position" place a 40dp header carrying that text above the
 * matching row, and every other row's header collapses to zero height. A click only moves select1
 * and redraws; nothing here stores the choice, so callers read the public select1 field.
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

public class LauSelectAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private LayoutInflater mInflater;
    /**
     * Position of the checked row; it starts from the stored unit value and changes on each click.
     */
    public int select1;
    private List<String> list;
    private List<String> glist;
    private Context context;

    public LauSelectAdapter(Context context, List<String> list,
                            List<String> glist) {
        this.list = list;
        this.glist = glist;
        this.context = context;
        mInflater = LayoutInflater.from(context);
        select1 = Tools.readUnit(4, context);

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
        // Every glist entry is checked against every row: ss[1] must parse as an int, and with
        // "A:3" row 3 gets header "A". If several entries name the same row, the last one's text
        // is shown.
        for (String string : glist) {
            String[] ss = string.split(":");
            if (position == Integer.parseInt(ss[1])) {
                notitle.setText(ss[0]);
                showbra = true;
            }
        }
        LinearLayout brader = (LinearLayout) convertview
                .findViewById(R.id.brader);
        // Both visibility and height are reset on each bind because a recycled view may have been
        // a header row before.
        if (showbra) {
            brader.setVisibility(View.VISIBLE);
        } else {
            brader.setVisibility(View.INVISIBLE);
        }
        LinearLayout.LayoutParams braderParams = (LinearLayout.LayoutParams) brader.getLayoutParams();
        if (showbra) {
            braderParams.height = Tools.dip2px(context, 40f);
        } else {
            braderParams.height = 0;
        }
        brader.setLayoutParams(braderParams);
        String msg = list.get(position);

        ImageView dagou = (ImageView) convertview.findViewById(R.id.dagou);
        // Exactly one row, the one whose position equals select1, shows the check mark; all others
        // hide it but keep its space.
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
        select1 = position;
        notifyDataSetChanged();
    }

}
