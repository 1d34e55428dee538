/*
 * Lists the user profile fields age, sex, height and weight. Each value is read straight from the
 * UserActivity passed as context every time a row is bound, so the context must be a UserActivity
 * or getView throws ClassCastException. Rows whose positions are listed in glist get a 20dp gap
 * above them.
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
import com.zalderia.health.thr.UserActivity;
import com.zalderia.health.tools.Tools;

import java.util.List;

public class UserAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private List<String> list;
    private List<String> glist;
    private LayoutInflater mInflater;
    private Context context;

    public UserAdapter(Context context, List<String> list, List<String> glist) {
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
            convertView = mInflater.inflate(R.layout.item_user, null);
        }
        boolean showbra = false;
        // Each glist entry must be a decimal position string. A row gets the gap if any entry
        // matches it.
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

        ImageView view = convertView.findViewById(R.id.jiantou);

        TextView title = convertView.findViewById(R.id.title);
        title.setText(list.get(position));

        TextView contxt = convertView.findViewById(R.id.comtxt);
        contxt.setVisibility(View.VISIBLE);

        // Values are read from UserActivity's fields on each bind, so a redraw picks up edits made
        // there. A sex value of 0 shows male and any other value shows female.
        if (position == 0) {
            contxt.setText(((UserActivity) context).age + "");
        } else if (position == 1) {
            if (((UserActivity) context).sex == 0) {
                contxt.setText(context.getString(R.string.male));
            } else {
                contxt.setText(context.getString(R.string.female));
            }
        } else if (position == 2) {
            // Height and weight are shown as the raw field value followed by the localized cm or
            // kg unit string.
            contxt.setText(((UserActivity) context).cm + context.getResources().getString(R.string.cm));
        } else if (position == 3) {
            contxt.setText(((UserActivity) context).kg + context.getResources().getString(R.string.kg));
        }
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    public void ExitOut() {

    }


}
