package com.zalderia.health;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.landatia.sdk.ble.BleService;
import com.zalderia.health.service.MyBleService;
import com.zalderia.health.tools.BleHandler;
import com.zalderia.health.watch.WatchStandIn;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the app's tests: the real MyApplication on Robolectric, the watch stand-in on request,
 * and the app's singletons cleared after each test (Robolectric keeps statics between tests).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app = RuntimeEnvironment.getApplication();
    protected MyBleService bleService;

    /** Bluetooth on, the BLE SDK's service bound, the watch powered on and the app's BLE service started. */
    protected WatchStandIn watchUp() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleService sdk = Robolectric.buildService(BleService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                sdk.onBind(new Intent()));
        WatchStandIn watch = new WatchStandIn();
        bleService = Robolectric.buildService(MyBleService.class).create().startCommand(0, 0).get();
        idle();
        return watch;
    }

    /** watchUp(), then binds the watch as the device list does, waiting until it answers as connected. */
    protected WatchStandIn bind() {
        WatchStandIn watch = watchUp();
        BleHandler.getInstance(app).conBle(WatchStandIn.NAME);
        for (int i = 0; i < 100 && !BleHandler.getInstance(app).iscon; i++) {
            waitFor(50);
        }
        return watch;
    }

    /** Runs what is posted to the main thread now. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets real time pass (the app's own threads sleep) while running the main thread. */
    protected static void waitFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        idle();
    }

    @After
    public void clearSingletons() throws Exception {
        String[][] statics = {{"com.zalderia.health.tools.BleHandler", "instance"},
                {"com.zalderia.health.observer.SubObserver", "instance"},
                {"com.zalderia.health.tools.DBHelper", "dbHelper"}};
        for (String[] s : statics) {
            Field field = Class.forName(s[0]).getDeclaredField(s[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        MyApplication.isSyncing = false;
    }
}
