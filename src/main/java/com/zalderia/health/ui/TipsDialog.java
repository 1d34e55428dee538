package com.zalderia.health.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.zalderia.health.R;
import com.zalderia.health.tools.MySharedPf;

/**
 * First-run tips. "Don't show again" stores the flag that MainActivity checks before showing
 * this dialog; OK only closes it.
 */
public class TipsDialog extends Dialog {

    public TipsDialog(final Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_tips);
        findViewById(R.id.tips_never).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same key as MainActivity's getBoolean.
                MySharedPf.getInstance(context.getApplicationContext()).putBoolean("", true);
                dismiss();
            }
        });
        findViewById(R.id.tips_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
