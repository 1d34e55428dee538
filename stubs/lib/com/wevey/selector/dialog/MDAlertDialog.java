// Replacement for the wevey selector dialog library (com.wevey.selector.dialog), which no registry
// serves: only the members this app calls.
package com.wevey.selector.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A title, a message and two buttons; the buttons call the listener and do not dismiss. */
public class MDAlertDialog {
    private final Dialog dialog;

    private MDAlertDialog(final Builder b) {
        Context c = b.context;
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        if (b.titleVisible) {
            TextView title = text(c, b.titleText, b.titleColor, b.titleSize, 20, 4);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            root.addView(title);
        }
        root.addView(text(c, b.contentText, b.contentColor, b.contentSize, 12, 16),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView left = text(c, b.leftText, b.leftColor, b.buttonSize, 12, 12);
        TextView right = text(c, b.rightText, b.rightColor, b.buttonSize, 12, 12);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (b.listener != null) {
                    b.listener.clickLeftButton(MDAlertDialog.this, v);
                }
            }
        });
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (b.listener != null) {
                    b.listener.clickRightButton(MDAlertDialog.this, v);
                }
            }
        });
        root.addView(buttonRow(c, left, right));
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        root.setMinimumHeight((int) (dm.heightPixels * b.height));
        dialog = newDialog(c, root, b.width);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    static int dp(Context c, int v) {
        return (int) (v * c.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** A text with 20dp side padding and the given top and bottom padding in dp. */
    static TextView text(Context c, CharSequence s, int color, int sizeSp, int top, int bottom) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextColor(color);
        t.setTextSize(sizeSp);
        t.setPadding(dp(c, 20), dp(c, top), dp(c, 20), dp(c, bottom));
        return t;
    }

    static LinearLayout buttonRow(Context c, TextView left, TextView right) {
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.END);
        row.addView(left);
        row.addView(right);
        return row;
    }

    /** A dialog without a title bar, width a share of the screen (0: as wide as its content). */
    static Dialog newDialog(Context c, View root, float width) {
        Dialog d = new Dialog(c);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(root);
        int w = width > 0 ? (int) (c.getResources().getDisplayMetrics().widthPixels * width)
                : ViewGroup.LayoutParams.WRAP_CONTENT;
        d.getWindow().setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        return d;
    }

    public static class Builder {
        private final Context context;
        private float height;
        private float width = 0.8f;
        private boolean titleVisible = true;
        private String titleText;
        private int titleColor = Color.BLACK;
        private String contentText;
        private int contentColor = Color.DKGRAY;
        private String leftText;
        private int leftColor = Color.BLACK;
        private String rightText;
        private int rightColor = Color.BLACK;
        private int titleSize = 16;
        private int contentSize = 14;
        private int buttonSize = 14;
        private DialogInterface.OnLeftAndRightClickListener<MDAlertDialog> listener;

        public Builder(Context context) {
            this.context = context;
        }

        /** Minimum height, as a share of the screen height. */
        public Builder setHeight(float height) {
            this.height = height;
            return this;
        }

        /** Width, as a share of the screen width. */
        public Builder setWidth(float width) {
            this.width = width;
            return this;
        }

        public Builder setTitleVisible(boolean visible) {
            this.titleVisible = visible;
            return this;
        }

        public Builder setTitleText(String text) {
            this.titleText = text;
            return this;
        }

        public Builder setTitleTextColor(int colorRes) {
            this.titleColor = context.getResources().getColor(colorRes);
            return this;
        }

        public Builder setContentText(String text) {
            this.contentText = text;
            return this;
        }

        public Builder setContentTextColor(int colorRes) {
            this.contentColor = context.getResources().getColor(colorRes);
            return this;
        }

        public Builder setLeftButtonText(String text) {
            this.leftText = text;
            return this;
        }

        public Builder setLeftButtonTextColor(int colorRes) {
            this.leftColor = context.getResources().getColor(colorRes);
            return this;
        }

        public Builder setRightButtonText(String text) {
            this.rightText = text;
            return this;
        }

        public Builder setRightButtonTextColor(int colorRes) {
            this.rightColor = context.getResources().getColor(colorRes);
            return this;
        }

        public Builder setTitleTextSize(int sp) {
            this.titleSize = sp;
            return this;
        }

        public Builder setContentTextSize(int sp) {
            this.contentSize = sp;
            return this;
        }

        public Builder setButtonTextSize(int sp) {
            this.buttonSize = sp;
            return this;
        }

        public Builder setOnclickListener(DialogInterface.OnLeftAndRightClickListener<MDAlertDialog> listener) {
            this.listener = listener;
            return this;
        }

        public MDAlertDialog build() {
            return new MDAlertDialog(this);
        }
    }
}
