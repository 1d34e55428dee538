/*
 * Footer view whose add button calls addPhone on the PhoneActivity that created it. Only the
 * one-argument constructor inflates phone_foot_view and sets the click handler, and its Context
 * must be a PhoneActivity, because the click casts _context to that type.
 */
package com.zalderia.health.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zalderia.health.R;
import com.zalderia.health.thr.PhoneActivity;

public class PhoneFootView  extends LinearLayout {
    /**
     * Kept so the click handler can reach the owning activity; only the one-argument constructor
     * sets it.
     */
    Context _context;
    public PhoneFootView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public PhoneFootView(Context context) {
        super(context);
        _context = context;
        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.phone_foot_view, this);

        Button addbtn = (Button)findViewById(R.id.addbtn);


        addbtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((PhoneActivity)_context).addPhone();
            }
        });

    }

}
