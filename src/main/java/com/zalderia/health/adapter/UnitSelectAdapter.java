/*
 * Shows unit choices split into three groups by position: 0–1, 2–3, and 4 onward. Each group has
 * one checked row. The constructor loads the three choices via Tools.readUnit(1..3), getView draws
 * group headers from glist and the check marks, and onItemClick updates the choice of the clicked
 * row's group.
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

public class UnitSelectAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private List<String> list;
    /**
     * Header entries of the form "label:position". The label appears in a 40dp strip above the row
     * at that position.
     */
    private List<String> glist;
    private LayoutInflater mInflater;
    private Context context;
    /**
     * Each value is an index within its own group: select1 uses positions 0–1, select2 is offset
     * by 2 and select3 by 4.
     */
    public int select1,select2,select3;

    public UnitSelectAdapter(Context context, List<String> list, List<String> glist) {
        this.list = list;
        this.glist = glist;
        this.context = context;
        mInflater = LayoutInflater.from(context);
        select1 = Tools.readUnit(1, context);
        select2 = Tools.readUnit(2, context);
        select3 = Tools.readUnit(3, context);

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
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_unit_select, null);
        }
        TextView notitle = convertView.findViewById(R.id.notitle);

        boolean showbra = false;
        for (String s : glist) {
            // An entry without a colon throws ArrayIndexOutOfBoundsException at ss[1]. For
            // example, "A:2" shows header "A" above row 2.
            String ss[] = s.split(":");
            if (position == Integer.parseInt(ss[1])) {
                notitle.setText(ss[0]);
                showbra = true;
            }
        }

        LinearLayout brader = convertView.findViewById(R.id.brader);
        if (showbra){
            brader.setVisibility(View.VISIBLE);
        }else {
            brader.setVisibility(View.INVISIBLE);
        }
        LinearLayout.LayoutParams braderParams = (LinearLayout.LayoutParams) brader.getLayoutParams();
        if (showbra){
            braderParams.height = Tools.dip2px(context,40);
        }else {
            braderParams.height = 0;
        }
        brader.setLayoutParams(braderParams);


        String msg = list.get(position);
        ImageView dagou = (ImageView) convertView.findViewById(R.id.dagou);
        // Converts group indexes back to positions. For example, select2=1 checks row 3, and
        // select3=0 checks row 4.
        if (position == select1 || position == select2+2 || position == select3 + 4) {
            dagou.setVisibility(View.VISIBLE);
        } else {
            dagou.setVisibility(View.INVISIBLE);
        }
        TextView title = (TextView) convertView.findViewById(R.id.title);
        title.setText(msg);
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Inverse of the offset mapping: clicking row 5 sets select3=1 and clicking row 2 sets
        // select2=0. Only the in-memory fields change.
        if (position < 2) {
            select1 = position;
        }else if (position >= 2 && position <= 3){
            select2 = position - 2;
        }else if (position > 3){
            select3 = position - 4;
        }
        notifyDataSetChanged();
    }

}
