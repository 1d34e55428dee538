package com.zalderia.health.thr;

import android.os.Bundle;

import com.zalderia.health.R;
import com.zalderia.health.tools.BleHandler;

/**
 * Firmware upgrade of the connected watch: the recovery screen with the connected watch
 * already chosen as the device to update.
 */
public class SoftUpdateActivity extends RecoveryActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        changeTitle(getString(R.string.upgrade_software));
        // onStart takes the chosen device from recDevice
        BleHandler.getInstance(_context).recDevice = BleHandler.getInstance(_context).myDevice;
    }
}
