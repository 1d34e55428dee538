/*
 * Inflates the navigation_bar layout into this RelativeLayout and keeps its four child views, then
 * lets callers set the title, reveal buttons with click handlers, dim the right text, and toggle
 * the image button. Each click handler passes the clicked view on to the caller's
 * MyOnClickListener.
 */
package com.zalderia.health.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalderia.health.R;
import com.zalderia.health.action.MyOnClickListener;

/**
 * Title bar: a centred title, a back arrow on the left, and on the right a share button
 * ("right2") and a text button. Only the title shows until the others are asked for.
 */
public class NavigationBar extends RelativeLayout {

    TextView backbtn;
    TextView titlelal;
    TextView righttxt;
    ImageView right2btn;

    public NavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.navigation_bar, this);
        // A background set in the XML attributes is kept; only a bar without one gets this default
        // colour.
        if (getBackground() == null) {
            setBackgroundColor(0xff647cfd);
        }
        // These lookups need the inflate above to have run first, and the casts expect the layout
        // to hold these ids with these view types.
        backbtn = (TextView) findViewById(R.id.nav_back);
        titlelal = (TextView) findViewById(R.id.nav_title);
        righttxt = (TextView) findViewById(R.id.nav_right);
        right2btn = (ImageView) findViewById(R.id.nav_right2);
    }

    public void setTitle(String title) {
        titlelal.setText(title);
    }

    public void showBack(final MyOnClickListener listener) {
        backbtn.setVisibility(VISIBLE);
        // Each call replaces any earlier click handler on the back button.
        backbtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
            }
        });
    }

    public void showRightText(String text, final MyOnClickListener listener) {
        righttxt.setText(text);
        righttxt.setVisibility(VISIBLE);
        righttxt.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
            }
        });
    }

    public void setRightEnable(boolean enable) {
        righttxt.setEnabled(enable);
        // Half opacity marks the text as not clickable; passing true restores full opacity.
        righttxt.setAlpha(enable ? 1f : 0.5f);
    }

    public void showShareButtonVisualable(boolean show) {
        // GONE rather than INVISIBLE, so the hidden button takes no space.
        right2btn.setVisibility(show ? VISIBLE : GONE);
    }

    public void setRight2OnClickListener(final MyOnClickListener listener) {
        // Visibility is left unchanged, so the button shows only after
        // showShareButtonVisualable(true).
        right2btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
            }
        });
    }
}
