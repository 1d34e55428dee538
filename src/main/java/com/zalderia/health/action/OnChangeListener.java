/*
 * Reports which SwitchButton changed and its new on/off state.
 */
package com.zalderia.health.action;

import com.zalderia.health.ui.SwitchButton;

public interface OnChangeListener {
    void onChange(SwitchButton sb, boolean state);
}
