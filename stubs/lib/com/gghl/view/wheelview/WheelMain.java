// Replacement for the gghl wheelview library, which no registry serves: only the members this app calls.
package com.gghl.view.wheelview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.kankan.widget.WheelView;
import com.kankan.widget.adapters.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * An hour and a minute wheel inside the given view. The first two com.kankan.widget.WheelView found
 * in it (any ids, in tree order) are the hour and minute wheels; missing ones are created in code
 * and added side by side to the view when it is a ViewGroup.
 */
public class WheelMain {
    public Context context;
    /** Screen height in pixels; the wheel text size is taken from it. */
    public int screenheight;
    private final View view;
    private WheelView hours;
    private WheelView minutes;

    public WheelMain(View view) {
        this.view = view;
    }

    public void initDateTimePicker(int hour, int minute) {
        Context ctx = context != null ? context : view.getContext();
        List<WheelView> wheels = new ArrayList<WheelView>();
        findWheels(view, wheels);
        if (wheels.size() < 2) {
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            while (wheels.size() < 2) {
                WheelView wheel = new WheelView(ctx);
                row.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                wheels.add(wheel);
            }
            if (view instanceof ViewGroup) {
                ((ViewGroup) view).addView(row, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        int textSize = screenheight > 0 ? screenheight / 40
                : (int) (18 * ctx.getResources().getDisplayMetrics().scaledDensity);
        hours = wheels.get(0);
        minutes = wheels.get(1);
        hours.setViewAdapter(numbers(ctx, 24, textSize));
        hours.setCurrentItem(hour);
        minutes.setViewAdapter(numbers(ctx, 60, textSize));
        minutes.setCurrentItem(minute);
    }

    /** The chosen time as "hour:minute", both unpadded numbers. */
    public String getTime() {
        return hours.getCurrentItem() + ":" + minutes.getCurrentItem();
    }

    private static ArrayWheelAdapter<String> numbers(Context ctx, int count, int textSize) {
        String[] labels = new String[count];
        for (int i = 0; i < count; i++) {
            labels[i] = String.format("%02d", i);
        }
        ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(ctx, labels);
        adapter.setTextSize(textSize);
        return adapter;
    }

    private static void findWheels(View v, List<WheelView> found) {
        if (v instanceof WheelView) {
            found.add((WheelView) v);
        } else if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount() && found.size() < 2; i++) {
                findWheels(group.getChildAt(i), found);
            }
        }
    }
}
