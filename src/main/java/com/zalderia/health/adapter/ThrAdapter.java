/*
 * Drives a fixed settings menu whose rows are identified by position. getView adds a 20dp gap
 * above rows listed in glist, lays out the centred row at position 7 without an arrow, and fills a
 * value text for rows 1–3: connected device name, stored step value, stored sleep value.
 * onItemClick opens the user screen for row 0 and the set screen for row 1. All other rows are
 * ignored here.
 */
package com.zalderia.health.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalderia.health.R;
import com.zalderia.health.product.ProductUtil;
import com.zalderia.health.thr.SetActivity;
import com.zalderia.health.thr.UserActivity;
import com.zalderia.health.tools.BleHandler;
import com.zalderia.health.tools.Tools;

import java.util.List;

public class ThrAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private List<String> list;
    /**
     * Positions, as decimal strings, of rows that get a gap above them. Each entry must parse as
     * an int, or getView throws NumberFormatException.
     */
    private List<String> glist;
    private LayoutInflater mInflater;
    private Context context;

    public ThrAdapter(Context context, List<String> list, List<String> glist) {
        this.list = list;
        this.glist = glist;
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
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_thr, null);
        }
        // Scans the whole glist. Duplicate entries are harmless because they only set the flag to
        // true again.
        boolean showbra = false;
        for (String sb : glist) {
            if (position == Integer.parseInt(sb)) {
                showbra = true;
            }
        }

        View brader = convertView.findViewById(R.id.brader);
        if (showbra) {
            brader.setVisibility(View.VISIBLE);
        } else {
            brader.setVisibility(View.INVISIBLE);
        }
        LinearLayout.LayoutParams braderParams = (LinearLayout.LayoutParams) brader.getLayoutParams();
        if (showbra) {
            braderParams.height = Tools.dip2px(context, 20);
        } else {
            braderParams.height = 0;
        }
        brader.setLayoutParams(braderParams);

        ImageView imageView = (ImageView) convertView.findViewById(R.id.jiantou);

        TextView title = (TextView) convertView.findViewById(R.id.title);
        title.setText(list.get(position));

        TextView contxt = (TextView) convertView.findViewById(R.id.comtxt);


        // Row 7 centres its title and hides the arrow and value text. Every other row resets to
        // left gravity and shows the arrow, because recycled views can come from row 7.
        if (position == 7) {
            title.setGravity(Gravity.CENTER);
            imageView.setVisibility(View.GONE);
            contxt.setVisibility(View.GONE);
        } else {
            title.setGravity(Gravity.LEFT);
            imageView.setVisibility(View.VISIBLE);
        }
        if (position == 1) {
            contxt.setVisibility(View.VISIBLE);
            // Reads the shared BleHandler instance on each bind, so the label shows the current
            // connection state whenever the list redraws.
            if (BleHandler.getInstance(context).myDevice == null) {
                contxt.setText(context.getString(R.string.unconnected));
            } else {
                contxt.setText(BleHandler.getInstance(context).myDevice.getName());
            }
        } else if (position == 2) {
            contxt.setVisibility(View.VISIBLE);
            contxt.setText(Tools.readStep(context)+"");
        } else if (position == 3) {
            contxt.setVisibility(View.VISIBLE);
            contxt.setText(Tools.readSleep(context)+"");
        } else {
            contxt.setVisibility(View.GONE);
        }
        // Black is set first so a recycled greyed-out row does not stay grey. Row 5 turns light
        // grey only when ProductUtil.isShowSetting16View is false.
        title.setTextColor(0xff000000);
        if (position == 5 && !ProductUtil.isShowSetting16View(context)){
            title.setTextColor(0xffcccccc);
        }
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            Intent intent = new Intent(context, UserActivity.class);
            context.startActivity(intent);
        }else if (position == 1){
            Intent intent = new Intent(context, SetActivity.class);
            context.startActivity(intent);
        }
    }

    public void ExitOut() {

    }


}
