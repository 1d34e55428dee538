package com.zalderia.health.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalderia.health.R;

/**
 * Alert holding a caller's view, with an optional title and up to two buttons. A button runs
 * its listener and then closes the dialog.
 */
public class MyAlertDialog {

    private Context context;
    private Dialog dialog;
    private TextView titlelal;
    private FrameLayout contentview;
    private Button negbtn;
    private Button posbtn;

    public MyAlertDialog(Context context) {
        this.context = context;
    }

    public MyAlertDialog builder() {
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_my_alert, null);
        titlelal = (TextView) view.findViewById(R.id.alert_title);
        contentview = (FrameLayout) view.findViewById(R.id.alert_content);
        negbtn = (Button) view.findViewById(R.id.alert_neg);
        posbtn = (Button) view.findViewById(R.id.alert_pos);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.getWindow().setLayout((int) (context.getResources().getDisplayMetrics().widthPixels * 0.85),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        return this;
    }

    public MyAlertDialog setTitle(String title) {
        titlelal.setText(title);
        titlelal.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
        return this;
    }

    public MyAlertDialog setView(View view) {
        contentview.removeAllViews();
        contentview.addView(view);
        return this;
    }

    public MyAlertDialog setNegativeButton(String text, View.OnClickListener listener) {
        setButton(negbtn, text, listener);
        return this;
    }

    public MyAlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        setButton(posbtn, text, listener);
        return this;
    }

    private void setButton(Button btn, String text, final View.OnClickListener listener) {
        btn.setText(text);
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dialog.dismiss();
            }
        });
    }

    public void show() {
        dialog.show();
    }
}
