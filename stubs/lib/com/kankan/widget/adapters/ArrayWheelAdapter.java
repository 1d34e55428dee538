// Replacement for the kankan android-wheel library, which no registry serves: only the members this app calls.
package com.kankan.widget.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Shows each element of an array as a centred TextView. */
public class ArrayWheelAdapter<T> implements WheelViewAdapter {
    private final Context context;
    private final T[] items;
    private int textSize = 24;

    public ArrayWheelAdapter(Context context, T[] items) {
        this.context = context;
        this.items = items;
    }

    /** Text size in pixels. */
    public void setTextSize(int size) {
        textSize = size;
    }

    /** Called for every item view handed out; subclasses may restyle it after calling super. */
    protected void configureTextView(TextView view) {
        view.setTextColor(0xFF585858);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        view.setSingleLine(true);
    }

    @Override
    public int getItemsCount() {
        return items == null ? 0 : items.length;
    }

    @Override
    public View getItem(int index, View cachedView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        TextView view = cachedView instanceof TextView ? (TextView) cachedView : new TextView(context);
        view.setText(String.valueOf(items[index]));
        configureTextView(view);
        return view;
    }
}
