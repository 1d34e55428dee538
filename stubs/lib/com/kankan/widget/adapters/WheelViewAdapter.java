// Replacement for the kankan android-wheel library, which no registry serves: only the members this app calls.
package com.kankan.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

/** What a WheelView needs from its adapter: the item count and a view for each item. */
public interface WheelViewAdapter {
    int getItemsCount();

    View getItem(int index, View cachedView, ViewGroup parent);
}
