// Replacement for the wevey selector dialog library (com.wevey.selector.dialog), which no registry
// serves: only the members this app calls.
package com.wevey.selector.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A title, a text field over a coloured line and two buttons; the buttons call the listener and do not dismiss. */
public class MDEditDialog {
    private final Dialog dialog;
    private final EditText edit;

    private MDEditDialog(final Builder b) {
        Context c = b.context;
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        if (b.titleVisible) {
            TextView title = MDAlertDialog.text(c, b.titleText, b.titleColor, b.titleSize, 20, 4);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            root.addView(title);
        }
        edit = new EditText(c);
        edit.setBackground(null);
        edit.setInputType(b.inputType);
        edit.setMaxLines(b.maxLines);
        if (b.maxLength > 0) {
            edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(b.maxLength)});
        }
        edit.setText(b.contentText);
        edit.setHint(b.hintText);
        edit.setTextColor(b.contentColor);
        edit.setTextSize(b.contentSize);
        edit.setPadding(0, MDAlertDialog.dp(c, 8), 0, MDAlertDialog.dp(c, 4));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = MDAlertDialog.dp(c, 20);
        lp.rightMargin = lp.leftMargin;
        root.addView(edit, lp);
        View line = new View(c);
        line.setBackgroundColor(b.lineColor);
        lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MDAlertDialog.dp(c, 1));
        lp.leftMargin = MDAlertDialog.dp(c, 20);
        lp.rightMargin = lp.leftMargin;
        root.addView(line, lp);
        TextView left = MDAlertDialog.text(c, b.leftText, b.leftColor, b.buttonSize, 12, 12);
        TextView right = MDAlertDialog.text(c, b.rightText, b.rightColor, b.buttonSize, 12, 12);
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (b.listener != null) {
                    b.listener.clickLeftButton(MDEditDialog.this, v);
                }
            }
        });
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (b.listener != null) {
                    b.listener.clickRightButton(MDEditDialog.this, v);
                }
            }
        });
        root.addView(MDAlertDialog.buttonRow(c, left, right));
        dialog = MDAlertDialog.newDialog(c, root, b.width);
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public String getEditTextContent() {
        return edit.getText().toString();
    }

    public static class Builder {
        private final Context context;
        private float width = 0.8f;
        private boolean titleVisible = true;
        private String titleText;
        private int titleColor = Color.BLACK;
        private int titleSize = 16;
        private String contentText;
        private int contentColor = Color.BLACK;
        private int contentSize = 14;
        private int maxLength;
        private String hintText;
        private int maxLines = 1;
        private int lineColor = Color.GRAY;
        private int inputType = 1;
        private String leftText;
        private int leftColor = Color.BLACK;
        private String rightText;
        private int rightColor = Color.BLACK;
        private int buttonSize = 14;
        private DialogInterface.OnLeftAndRightClickListener<MDEditDialog> listener;

        public Builder(Context context) {
            this.context = context;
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

        public Builder setTitleTextSize(int sp) {
            this.titleSize = sp;
            return this;
        }

        /** The field's initial text. */
        public Builder setContentText(String text) {
            this.contentText = text;
            return this;
        }

        public Builder setContentTextColor(int colorRes) {
            this.contentColor = context.getResources().getColor(colorRes);
            return this;
        }

        public Builder setContentTextSize(int sp) {
            this.contentSize = sp;
            return this;
        }

        public Builder setMaxLength(int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        public Builder setHintText(String hint) {
            this.hintText = hint;
            return this;
        }

        public Builder setMaxLines(int maxLines) {
            this.maxLines = maxLines;
            return this;
        }

        public Builder setLineColor(int colorRes) {
            this.lineColor = context.getResources().getColor(colorRes);
            return this;
        }

        /** An android.text.InputType value, given to the field as is. */
        public Builder setInputTpye(int inputType) {
            this.inputType = inputType;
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

        public Builder setButtonTextSize(int sp) {
            this.buttonSize = sp;
            return this;
        }

        public Builder setOnclickListener(DialogInterface.OnLeftAndRightClickListener<MDEditDialog> listener) {
            this.listener = listener;
            return this;
        }

        public MDEditDialog build() {
            return new MDEditDialog(this);
        }
    }
}
