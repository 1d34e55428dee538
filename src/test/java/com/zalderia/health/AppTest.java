package com.zalderia.health;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landatia.sdk.ble.BleService;
import com.zalderia.health.dfu.scanner.DfuService;
import com.zalderia.health.server.StandInServer;
import com.zalderia.health.service.MyBleService;
import com.zalderia.health.tools.BleHandler;
import com.zalderia.health.tools.NetTools;
import com.zalderia.health.tools.Tools;
import com.zalderia.health.watch.WatchStandIn;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Base of the app's tests: the real MyApplication on Robolectric, the watch stand-in on request,
 * and the app's singletons cleared after each test (Robolectric keeps statics between tests).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app = RuntimeEnvironment.getApplication();
    protected MyBleService bleService;
    protected StandInServer server; // set by startServer(), stopped after the test
    private long connectedAt; // when the BLE service last reported a connection (type 103)

    /** Bluetooth on, the BLE SDK's service bound, the watch powered on and the app's BLE service started. */
    protected WatchStandIn watchUp() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleService sdk = Robolectric.buildService(BleService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                sdk.onBind(new Intent()));
        WatchStandIn watch = new WatchStandIn();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getIntExtra("type", 0) == 103) {
                    connectedAt = System.currentTimeMillis();
                }
            }
        }, new IntentFilter("com.example.communication.RECEIVER"));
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
        // After a connection the service writes the clock and a step query from its own thread
        // (1.5 s and 3 s later): let that happen in this test, not in the next one.
        long pending = connectedAt + 3500 - System.currentTimeMillis();
        if (connectedAt > 0 && pending > 0) {
            waitFor(pending);
        }
        String[][] statics = {{"com.zalderia.health.tools.BleHandler", "instance"},
                {"com.zalderia.health.observer.SubObserver", "instance"},
                {"com.zalderia.health.tools.DBHelper", "dbHelper"},
                {"org.greenrobot.eventbus.EventBus", "defaultInstance"}};
        for (String[] s : statics) {
            Field field = Class.forName(s[0]).getDeclaredField(s[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        MyApplication.isSyncing = false;
    }

    /** Starts the stand-in server and points the app's server calls (NetTools.baseUrl) at it. */
    protected void startServer() throws IOException {
        server = new StandInServer().start();
        NetTools.baseUrl = server.url();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** The text that the TextView id shows. */
    protected static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text that the TextView id under view shows. */
    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The first TextView under root (root included) that shows exactly text, or null. */
    protected static TextView findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Whether a TextView under root shows exactly text. */
    protected static boolean hasText(View root, String text) {
        return findText(root, text) != null;
    }

    /** The first view under root (root included) that is a type, or null. */
    protected static <T extends View> T findView(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = findView(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the first TextView under root that shows text (it must be there), then runs the main thread. */
    protected static void clickText(View root, String text) {
        TextView view = findText(root, text);
        assertNotNull(text, view);
        view.performClick();
        idle();
    }

    /** clickText(root, text) in the dialog's window. */
    protected static void clickText(Dialog dialog, String text) {
        clickText(dialog.getWindow().getDecorView(), text);
    }

    /** The window of the latest dialog, which must be showing. */
    protected static View dialogView() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    /** The next activity that from started must be a type; gives its intent. */
    protected static Intent assertStarted(Class<?> type, Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** The frame Tools.makeSend builds from these bytes. */
    protected static byte[] frame(int... bytes) {
        byte[] cmd = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            cmd[i] = (byte) bytes[i];
        }
        return Tools.makeSend(cmd);
    }

    /** Whether the app has written this frame to the watch. */
    protected static boolean wrote(WatchStandIn watch, byte[] frame) {
        synchronized (watch.written) {
            for (byte[] b : watch.written) {
                if (Arrays.equals(frame, b)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits up to 10 s for the app to start the DFU service; checks it updates the stand-in watch with firmware; gives its intent. */
    protected Intent assertDfuStarted(byte[] firmware) throws IOException {
        for (int i = 0; i < 100 && shadowOf(app).peekNextStartedService() == null; i++) {
            waitFor(100);
        }
        Intent dfu = shadowOf(app).getNextStartedService();
        assertNotNull(dfu);
        assertEquals(DfuService.class.getName(), dfu.getComponent().getClassName());
        assertEquals(WatchStandIn.ADDRESS, dfu.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        File file = new File(dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        assertArrayEquals(firmware, Files.readAllBytes(file.toPath()));
        return dfu;
    }
}
