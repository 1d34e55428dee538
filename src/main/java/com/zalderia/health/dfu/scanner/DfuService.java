package com.zalderia.health.dfu.scanner;

import android.app.Activity;

import com.zalderia.health.thr.RecoveryActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * The Nordic DFU service that RecoveryActivity starts; its notification opens RecoveryActivity.
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return RecoveryActivity.class;
    }
}
