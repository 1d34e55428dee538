package com.zalderia.health.ui;

import android.app.Dialog;
import android.content.Context;

/**
 * Plain dialog in a given theme; callers add their own content view.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context, int themeResId) {
        super(context, themeResId);
    }
}
