// Replacement for the gghl wheelcity (android-wheel) library, which no registry serves: only the members this app calls.
package com.gghl.view.wheelcity;

/** Told each time the current item of a wheel changes. */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
