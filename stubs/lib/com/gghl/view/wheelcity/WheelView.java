// Replacement for the gghl wheelcity (android-wheel) library, which no registry serves: only the members this app calls.
package com.gghl.view.wheelcity;

import android.content.Context;
import android.util.AttributeSet;

/** The same vertical wheel as com.kankan.widget.WheelView, with this package's listener type. */
public class WheelView extends com.kankan.widget.WheelView {
    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addChangingListener(final OnWheelChangedListener listener) {
        addChangingListener(new com.kankan.widget.OnWheelChangedListener() {
            @Override
            public void onChanged(com.kankan.widget.WheelView wheel, int oldValue, int newValue) {
                listener.onChanged(WheelView.this, oldValue, newValue);
            }
        });
    }
}
