/*
 * Click callback for NavigationBar's back and right-text buttons, given the view.
 */
package com.zalderia.health.action;

import android.view.View;

public interface MyOnClickListener {
    void onClick(View btn);
}
