/*
 * Backs a grid or list of skin-colour swatches in which one swatch carries a check mark. The
 * constructor loads the checked index from the stored "skincolor" setting, getView draws each
 * swatch from its drawable resource id, and onItemClick moves the check and redraws. Only the
 * first row gets a visible header strip.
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

import com.zalderia.health.R;
import com.zalderia.health.tools.Tools;

import java.util.List;

public class SkinSelectAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private List<Integer> list;
    private LayoutInflater mInflater;
    private Context context;
    /**
     * Index of the checked swatch. It starts from the stored "skincolor" value, or 2 when none is
     * stored, and later changes only in memory through onItemClick.
     */
    public int select1;
    public SkinSelectAdapter(Context context, List<Integer> list) {
        this.list = list;
        this.context = context;
        mInflater = LayoutInflater.from(context);
        select1 = Tools.readInt("skincolor",context,2);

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
            convertView = mInflater.inflate(R.layout.item_skin_select, null);
        }

        // Only position 0 gets the header strip. Both branches set visibility and height because
        // recycled rows may still hold the other state.
        boolean showbra = false;
        if (position == 0) {
            showbra = true;
        }

        LinearLayout brader = convertView.findViewById(R.id.brader);
        if (showbra){
            brader.setVisibility(View.VISIBLE);
        }else {
            brader.setVisibility(View.INVISIBLE);
        }
        LinearLayout.LayoutParams braderParams = (LinearLayout.LayoutParams) brader.getLayoutParams();
        if (showbra){
            // The strip is 40dp tall when shown and 0 otherwise, so hidden strips take no space
            // even though they are only INVISIBLE.
            braderParams.height = Tools.dip2px(context,40);
        }else {
            braderParams.height = 0;
        }
        brader.setLayoutParams(braderParams);


        int skin = list.get(position);

        ImageView dagou = (ImageView) convertView.findViewById(R.id.dagou);
        // The check mark follows select1, so after a click every visible row is redrawn to move
        // it.
        if (position == select1){
            dagou.setVisibility(View.VISIBLE);
        }else {
            dagou.setVisibility(View.INVISIBLE);
        }
        ImageView ivSkin = (ImageView) convertView.findViewById(R.id.iv_skin_color);
        ivSkin.setImageResource(skin);
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Clicks at position 6 or beyond leave the selection as it is, but the list still
        // refreshes.
        if (position < 6) {
            select1 = position;
        }
        notifyDataSetChanged();
    }

}
