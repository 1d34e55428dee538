// Replacement for the wevey selector dialog library (com.wevey.selector.dialog), which no registry
// serves: only the members this app calls.
package com.wevey.selector.dialog;

import android.view.View;

public interface DialogInterface {

    /** Called by the dialog's buttons; the dialog stays open until the listener dismisses it. */
    interface OnLeftAndRightClickListener<T> {
        void clickLeftButton(T dialog, View view);

        void clickRightButton(T dialog, View view);
    }
}
