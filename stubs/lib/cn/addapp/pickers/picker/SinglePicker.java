// Replacement for the cn.addapp pickers library, which no registry serves: only the members this
// app calls.
package cn.addapp.pickers.picker;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import cn.addapp.pickers.common.LineConfig;
import cn.addapp.pickers.listeners.OnItemPickListener;

/**
 * A bottom dialog: a top bar (cancel, title, submit) over a scrolling list of items. Tapping an
 * item selects it; submit dismisses and calls onItemPicked(index, item) for the selected one.
 * Sizes are in dp (bar and item width) and sp (texts); colours are ARGB.
 */
public class SinglePicker<T> {
    private static final int ROW_DP = 40;
    private static final int VISIBLE_ROWS = 5;

    private final Activity activity;
    private final List<T> items;
    private int selected;
    private int topBackgroundColor = 0xFFEEEEEE;
    private int topHeight = 40;
    private int topLineColor = 0xFF33B5E5;
    private int topLineHeight = 1;
    private CharSequence titleText = "";
    private int titleTextColor = Color.BLACK;
    private int titleTextSize = 14;
    private CharSequence submitText;
    private int submitTextColor = 0xFF33B5E5;
    private int submitTextSize = 14;
    private int cancelTextColor = 0xFF33B5E5;
    private int cancelTextSize = 14;
    private int selectedTextColor = Color.BLACK;
    private int unSelectedTextColor = Color.GRAY;
    private LineConfig lineConfig;
    private int itemWidth;
    private int backgroundColor = Color.WHITE;
    private OnItemPickListener<T> listener;

    public SinglePicker(Activity activity, List<T> items) {
        this.activity = activity;
        this.items = items;
    }

    /** A list never loops; accepted for the callers, who turn looping off. */
    public void setCanLoop(boolean canLoop) {
    }

    public void setTopBackgroundColor(int color) {
        this.topBackgroundColor = color;
    }

    public void setTopHeight(int dp) {
        this.topHeight = dp;
    }

    public void setTopLineColor(int color) {
        this.topLineColor = color;
    }

    public void setTopLineHeight(int dp) {
        this.topLineHeight = dp;
    }

    public void setTitleText(CharSequence text) {
        this.titleText = text;
    }

    public void setTitleTextColor(int color) {
        this.titleTextColor = color;
    }

    public void setTitleTextSize(int sp) {
        this.titleTextSize = sp;
    }

    public void setSubmitText(CharSequence text) {
        this.submitText = text;
    }

    public void setSubmitTextColor(int color) {
        this.submitTextColor = color;
    }

    public void setSubmitTextSize(int sp) {
        this.submitTextSize = sp;
    }

    public void setCancelTextColor(int color) {
        this.cancelTextColor = color;
    }

    public void setCancelTextSize(int sp) {
        this.cancelTextSize = sp;
    }

    public void setSelectedTextColor(int color) {
        this.selectedTextColor = color;
    }

    public void setUnSelectedTextColor(int color) {
        this.unSelectedTextColor = color;
    }

    public void setLineConfig(LineConfig config) {
        this.lineConfig = config;
    }

    public void setItemWidth(int dp) {
        this.itemWidth = dp;
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    /** An index outside the list is ignored. */
    public void setSelectedIndex(int index) {
        if (index >= 0 && index < items.size()) {
            selected = index;
        }
    }

    public void setOnItemPickListener(OnItemPickListener<T> listener) {
        this.listener = listener;
    }

    public void show() {
        final Dialog dialog = new Dialog(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(backgroundColor);

        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setBackgroundColor(topBackgroundColor);
        TextView cancel = barText(activity.getString(android.R.string.cancel), cancelTextColor, cancelTextSize);
        TextView title = barText(titleText, titleTextColor, titleTextSize);
        title.setGravity(Gravity.CENTER);
        TextView submit = barText(submitText != null ? submitText : activity.getString(android.R.string.ok),
                submitTextColor, submitTextSize);
        top.addView(cancel);
        top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        top.addView(submit);
        root.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(topHeight)));
        View line = new View(activity);
        line.setBackgroundColor(topLineColor);
        root.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(topLineHeight)));

        // The library's picker draws a scrolling wheel whose centred item is the pick. This stub
        // uses a plain ListView instead, so an item is chosen by tapping it, and the colours, line
        // config and item width are applied to list rows and dividers rather than to a wheel.
        final ListView list = new ListView(activity);
        final BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView t = convertView != null ? (TextView) convertView : new TextView(activity);
                t.setGravity(Gravity.CENTER);
                t.setMinHeight(dp(ROW_DP));
                t.setTextSize(16);
                t.setText(String.valueOf(items.get(position)));
                t.setTextColor(position == selected ? selectedTextColor : unSelectedTextColor);
                return t;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selected = position;
                adapter.notifyDataSetChanged();
            }
        });
        int width = itemWidth > 0 ? dp(itemWidth) : activity.getResources().getDisplayMetrics().widthPixels;
        if (lineConfig != null) {
            int color = (lineConfig.getAlpha() << 24) | (lineConfig.getColor() & 0x00FFFFFF);
            int inset = (int) (width * lineConfig.getRatio());
            list.setDivider(new InsetDrawable(new ColorDrawable(color), inset, 0, inset, 0));
            list.setDividerHeight(1);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, dp(ROW_DP * VISIBLE_ROWS));
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        root.addView(list, lp);
        list.setSelectionFromTop(selected, dp(ROW_DP * (VISIBLE_ROWS / 2)));

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (listener != null && selected < items.size()) {
                    listener.onItemPicked(selected, items.get(selected));
                }
            }
        });

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(backgroundColor));
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    private TextView barText(CharSequence text, int color, int sizeSp) {
        TextView t = new TextView(activity);
        t.setText(text);
        t.setTextColor(color);
        t.setTextSize(sizeSp);
        t.setPadding(dp(16), 0, dp(16), 0);
        return t;
    }

    private int dp(int v) {
        return (int) (v * activity.getResources().getDisplayMetrics().density + 0.5f);
    }
}
