// Replacement for the kankan android-wheel library, which no registry serves: only the members this app calls.
package com.kankan.widget;

/** Told when a user scroll of a wheel starts and when the wheel has settled again. */
public interface OnWheelScrollListener {
    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
