// Replacement for the wevey selector dialog library (com.wevey.selector.dialog), which no registry
// serves: only the members this app calls.
package com.wevey.selector.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

/** A title, a text field over a coloured line and two buttons; the buttons call the listener and do not dismiss. */
public class MDEditDialog {
    private final Dialog dialog;
    private final EditText edit;

    private MDEditDialog(Builder b) {
        Context c = b.context;
        LinearLayout root = b.root();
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
        dialog = b.dialog(root, this);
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

    public static class Builder extends MDAlertDialog.BaseBuilder<MDEditDialog, Builder> {
        private int maxLength;
        private String hintText;
        private int maxLines = 1;
        private int lineColor = Color.GRAY;
        private int inputType = InputType.TYPE_CLASS_TEXT;

        public Builder(Context context) {
            super(context, Color.BLACK);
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
            this.lineColor = color(colorRes);
            return this;
        }

        /** An android.text.InputType value, given to the field as is. */
        public Builder setInputTpye(int inputType) {
            this.inputType = inputType;
            return this;
        }

        public MDEditDialog build() {
            return new MDEditDialog(this);
        }
    }
}
