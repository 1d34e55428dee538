// Replacement for the gghl wheelview library, which no registry serves: only the members this app calls.
package com.gghl.view.wheelview;

import android.app.Activity;
import android.util.DisplayMetrics;

/** The size of the activity's display. */
public class ScreenInfo {
    private final DisplayMetrics metrics = new DisplayMetrics();

    public ScreenInfo(Activity activity) {
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    /** Display height in pixels. */
    public int getHeight() {
        return metrics.heightPixels;
    }
}
