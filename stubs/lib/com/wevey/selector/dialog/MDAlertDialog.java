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

    private MDAlertDialog(Builder b) {
        Context c = b.context;
        LinearLayout root = b.root();
        root.addView(text(c, b.contentText, b.contentColor, b.contentSize, 12, 16),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        root.setMinimumHeight((int) (dm.heightPixels * b.height));
        dialog = b.dialog(root, this);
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

    public static class Builder extends BaseBuilder<MDAlertDialog, Builder> {
        private float height;

        public Builder(Context context) {
            super(context, Color.DKGRAY);
        }

        /** Minimum height, as a share of the screen height. */
        public Builder setHeight(float height) {
            this.height = height;
            return this;
        }

        public MDAlertDialog build() {
            return new MDAlertDialog(this);
        }
    }

    /** What both dialogs' Builders share; D is the dialog built, B the Builder, which the setters return. */
    abstract static class BaseBuilder<D, B extends BaseBuilder<D, B>> {
        final Context context;
        float width = 0.8f;
        boolean titleVisible = true;
        String titleText;
        int titleColor = Color.BLACK;
        int titleSize = 16;
        String contentText;
        int contentColor;
        int contentSize = 14;
        String leftText;
        int leftColor = Color.BLACK;
        String rightText;
        int rightColor = Color.BLACK;
        int buttonSize = 14;
        DialogInterface.OnLeftAndRightClickListener<D> listener;

        BaseBuilder(Context context, int contentColor) {
            this.context = context;
            this.contentColor = contentColor;
        }

        @SuppressWarnings("unchecked")
        B self() {
            return (B) this;
        }

        int color(int colorRes) {
            return context.getResources().getColor(colorRes);
        }

        /** Width, as a share of the screen width. */
        public B setWidth(float width) {
            this.width = width;
            return self();
        }

        public B setTitleVisible(boolean visible) {
            this.titleVisible = visible;
            return self();
        }

        public B setTitleText(String text) {
            this.titleText = text;
            return self();
        }

        public B setTitleTextColor(int colorRes) {
            this.titleColor = color(colorRes);
            return self();
        }

        public B setTitleTextSize(int sp) {
            this.titleSize = sp;
            return self();
        }

        /** The message, or the edit field's initial text. */
        public B setContentText(String text) {
            this.contentText = text;
            return self();
        }

        public B setContentTextColor(int colorRes) {
            this.contentColor = color(colorRes);
            return self();
        }

        public B setContentTextSize(int sp) {
            this.contentSize = sp;
            return self();
        }

        public B setLeftButtonText(String text) {
            this.leftText = text;
            return self();
        }

        public B setLeftButtonTextColor(int colorRes) {
            this.leftColor = color(colorRes);
            return self();
        }

        public B setRightButtonText(String text) {
            this.rightText = text;
            return self();
        }

        public B setRightButtonTextColor(int colorRes) {
            this.rightColor = color(colorRes);
            return self();
        }

        public B setButtonTextSize(int sp) {
            this.buttonSize = sp;
            return self();
        }

        public B setOnclickListener(DialogInterface.OnLeftAndRightClickListener<D> listener) {
            this.listener = listener;
            return self();
        }

        /** A white column, headed by the title if visible. */
        LinearLayout root() {
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.WHITE);
            if (titleVisible) {
                TextView title = text(context, titleText, titleColor, titleSize, 20, 4);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                root.addView(title);
            }
            return root;
        }

        /**
         * Ends root with the two buttons, which call the listener with d, and puts it in a dialog
         * without a title bar, width a share of the screen (0: as wide as its content).
         */
        Dialog dialog(LinearLayout root, final D d) {
            final TextView left = text(context, leftText, leftColor, buttonSize, 12, 12);
            TextView right = text(context, rightText, rightColor, buttonSize, 12, 12);
            View.OnClickListener click = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener == null) {
                        return;
                    }
                    if (v == left) {
                        listener.clickLeftButton(d, v);
                    } else {
                        listener.clickRightButton(d, v);
                    }
                }
            };
            left.setOnClickListener(click);
            right.setOnClickListener(click);
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.END);
            row.addView(left);
            row.addView(right);
            root.addView(row);
            Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(root);
            int w = width > 0 ? (int) (context.getResources().getDisplayMetrics().widthPixels * width)
                    : ViewGroup.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT);
            return dialog;
        }
    }
}
