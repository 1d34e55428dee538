/*
 * Gives every screen a shared frame. setContentView builds a vertical LinearLayout with a
 * NavigationBar on top and the screen's own layout below it. The title, back and right-text
 * helpers all forward to that bar, so a subclass must call setContentView before any of them,
 * because bar stays null until then.
 */
package com.zalderia.health;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalderia.health.action.MyOnClickListener;
import com.zalderia.health.ui.NavigationBar;

/**
 * Base of the app's screens: setContentView puts a NavigationBar above the screen's layout, and
 * both the bar's back arrow and the back key go to backAction.
 */
public class BaseActivity extends FragmentActivity {

    protected Context _context;
    protected NavigationBar bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets anonymous listeners in subclasses pass the activity as a Context without writing
        // Outer.this.
        _context = this;
    }

    @Override
    public void setContentView(int layoutResID) {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        bar = new NavigationBar(this, null);
        root.addView(bar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Passing root as the parent lets the layout's XML attributes resolve, while attachToRoot
        // false leaves the adding to the next line.
        View content = getLayoutInflater().inflate(layoutResID, root, false);
        // A height of 0 with weight 1 makes the content fill whatever height the bar leaves.
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        super.setContentView(root);
    }

    public void changeTitle(String title) {
        bar.setTitle(title);
    }

    public void showBack() {
        bar.showBack(new MyOnClickListener() {
            @Override
            public void onClick(View btn) {
                backAction();
            }
        });
    }

    public void showRightText(String text, MyOnClickListener listener) {
        bar.showRightText(text, listener);
    }

    public void setRightEnable(boolean enable) {
        bar.setRightEnable(enable);
    }

    /**
     * Overriding this changes both the bar's arrow and the back key, since both call it.
     */
    public void backAction() {
        finish();
    }

    @Override
    public void onBackPressed() {
        backAction();
    }
}
