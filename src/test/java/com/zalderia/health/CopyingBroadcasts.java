package com.zalderia.health;

import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Android parcels a broadcast's intent when it is sent; Robolectric delivers the caller's own object
 * later, so an app that reuses one Intent (MyBleService, BleHandler) would see only its last extras.
 * This sends a copy, as Android does. Registered in robolectric.properties.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class CopyingBroadcasts extends ShadowContextImpl {

    @Implementation
    @Override
    protected void sendBroadcast(Intent intent) {
        super.sendBroadcast(new Intent(intent));
    }
}
