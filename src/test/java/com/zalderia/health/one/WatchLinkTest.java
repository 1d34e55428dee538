package com.zalderia.health.one;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.zalderia.health.AppTest;
import com.zalderia.health.R;
import com.zalderia.health.observer.SubObserver;
import com.zalderia.health.thr.UserActivity;
import com.zalderia.health.tools.BLEsendMsg;
import com.zalderia.health.tools.BleHandler;
import com.zalderia.health.tools.Tools;
import com.zalderia.health.watch.WatchStandIn;

import java.util.Arrays;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class WatchLinkTest extends AppTest {

    /**
     * Grants coarse location first so the list screen can scan without a permission prompt, then
     * lets its start-up work run.
     */
    private DevListActivity openDeviceList() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        DevListActivity activity = Robolectric.buildActivity(DevListActivity.class).setup().get();
        idle();
        return activity;
    }

    @Test
    public void deviceListShowsTheWatchAndRefreshWaitsForTheScanEnd() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // A nameless result at another address comes first. The list still holds one entry, the
        // watch, so a result without a name is not listed.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"), null, -70, 0)); // found first, no name
        watchUp();
        DevListActivity activity = openDeviceList();
        ListView list = (ListView) activity.findViewById(R.id.listview);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(WatchStandIn.NAME, list.getAdapter().getItem(0));

        TextView refresh = (TextView) activity.findViewById(R.id.nav_right);
        // Refresh disables itself and clears the list while a scan runs; it is enabled again only
        // once the scan has ended.
        refresh.performClick();
        assertFalse(refresh.isEnabled());
        assertEquals(0, list.getAdapter().getCount());
        waitFor(21000); // the service scans for 20 s
        assertTrue(refresh.isEnabled());
        // A second refresh after the scan ends finds the watch again within 200 ms.
        refresh.performClick();
        waitFor(200);
        assertEquals(WatchStandIn.NAME, list.getAdapter().getItem(0));
    }

    @Test
    public void deviceListAsksAgainForLocationAfterARefusalAndListsTheWatch() {
        watchUp();
        // With the rationale flag set, as after an earlier refusal, the screen requests coarse
        // location again, and the watch is still listed.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_COARSE_LOCATION, true);
        DevListActivity activity = Robolectric.buildActivity(DevListActivity.class).setup().get();
        idle();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(WatchStandIn.NAME, ((ListView) activity.findViewById(R.id.listview)).getAdapter().getItem(0));
    }

    @Test
    public void theLinkListensOnceAndTheServiceReleasesWhatItHoldsWhenDestroyed() {
        watchUp();
        // Counts receivers for RECEIVER before a second startBle. The count must not change, so
        // starting twice registers only once.
        int listening = listeners("com.example.communication.RECEIVER");
        BleHandler.getInstance(app).startBle();
        assertEquals(listening, listeners("com.example.communication.RECEIVER"));
        bleService.onDestroy();
        assertEquals(0, listeners("com.example.communication.SENDMSG"));
        assertEquals(0, listeners(BluetoothAdapter.ACTION_STATE_CHANGED));
        assertEquals(0, listeners("com.landatia.sdk.ble.device_found"));
        assertTrue(shadowOf(bleService.getContentResolver()).getContentObservers(Uri.parse("content://sms")).isEmpty());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    /**
     * Counts registered receivers whose filter includes the action; a filter with several actions
     * still counts once.
     */
    private int listeners(String action) {
        int n = 0;
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            n += w.intentFilter.hasAction(action) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void tappingTheWatchBindsItSetsItsClockAndOpensTheProfileOnAFirstBind() {
        WatchStandIn watch = watchUp();
        DevListActivity activity = openDeviceList();
        ListView list = (ListView) activity.findViewById(R.id.listview);
        // Taps the watch, the only row. The 5 s wait covers the bind, after which the screen
        // toasts success, finishes, opens UserActivity for a first bind and saves the watch's
        // address.
        list.performItemClick(null, 0, 0);
        waitFor(5000);
        assertEquals(app.getString(R.string.success), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertEquals(UserActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(WatchStandIn.ADDRESS, Tools.readBleAddress(app));
        assertEquals(WatchStandIn.NAME, BleHandler.getInstance(app).myDevice.getName());
        // the clock command: the frame of BLEsendMsg.syncTime, its time within a few seconds of now
        byte[] clock = BLEsendMsg.syncTime();
        // Only the length and the first two bytes are compared, so the time bytes of the written
        // clock frame may differ from this fresh one.
        boolean sent = false;
        for (byte[] b : watch.written) {
            sent |= b.length == clock.length && b[0] == clock[0] && b[1] == clock[1];
        }
        assertTrue(sent);
    }

    @Test
    public void aWatchThatNeverAnswersEndsInTheTimeout() {
        WatchStandIn watch = watchUp();
        // A silent watch never answers, so the bind dialog stays up until the 33 s wait passes the
        // timeout. After that the dialog is gone, iscon is false and no address is stored.
        watch.silent = true;
        DevListActivity activity = openDeviceList();
        ((ListView) activity.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitFor(33000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(BleHandler.getInstance(app).iscon);
        assertNull(Tools.readBleAddress(app));
    }

    @Test
    public void theServiceReconnectsToTheSavedWatchByItself() {
        // Only a saved address is given; polling up to 45 s shows the service connects to it
        // without any tap.
        Tools.saveBleAddress(WatchStandIn.ADDRESS, app);
        watchUp();
        for (int i = 0; i < 45 && !BleHandler.getInstance(app).iscon; i++) {
            waitFor(1000);
        }
        assertTrue(BleHandler.getInstance(app).iscon);
    }

    @Test
    public void commandsReachTheWatchAndFramesComeBackJoined() {
        WatchStandIn watch = bind();
        byte[] cmd = Tools.makeSend(new byte[]{1, 2, 0, 100});
        // Exactly one copy of the command must be written, so a send that wrote it twice would
        // fail here.
        BleHandler.getInstance(app).sendMsg(cmd);
        idle();
        int times = 0;
        for (byte[] b : watch.written) {
            times += Arrays.equals(cmd, b) ? 1 : 0;
        }
        assertEquals(1, times);

        // A one-element array lets the anonymous observer hand back the frame.
        final byte[][] got = new byte[1][];
        Observer screen = new Observer() {
            @Override
            public void update(Observable o, Object data) {
                // Observers get a map whose smsg entry holds a frame once it has been joined.
                got[0] = (byte[]) ((Map<String, Object>) data).get("smsg");
            }
        };
        SubObserver.getInstance().addObs(screen);
        byte[] frame = Tools.makeSend(new byte[]{6, 0, 1, 2, 3, 4, 5, 6});
        // The frame is split after byte 5 and sent as two parts; the observer must get it whole
        // and equal to the original.
        watch.send(Arrays.copyOf(frame, 5), Arrays.copyOfRange(frame, 5, frame.length));
        idle();
        assertArrayEquals(frame, got[0]);

        // a frame longer than announced is dropped, and the next frame is read afresh
        got[0] = null;
        // Arrays.copyOf pads with three zero bytes, so the frame runs three bytes past its length.
        // Nothing reaches the observer, and the following good frame arrives whole.
        byte[] tooLong = Arrays.copyOf(frame, frame.length + 3);
        watch.send(Arrays.copyOf(tooLong, 5), Arrays.copyOfRange(tooLong, 5, tooLong.length));
        idle();
        assertNull(got[0]);
        watch.send(frame);
        idle();
        assertArrayEquals(frame, got[0]);
    }

    @Test
    public void disconnectDropsTheLinkAndForgetsTheWatch() {
        bind();
        assertEquals(WatchStandIn.ADDRESS, Tools.readBleAddress(app));
        // disBle drops the link and forgets the address; a later sendMsg only shows the
        // please-connect toast.
        BleHandler.getInstance(app).disBle();
        idle();
        assertNull(Tools.readBleAddress(app));
        assertFalse(BleHandler.getInstance(app).iscon);
        BleHandler.getInstance(app).sendMsg(new byte[]{1, 2});
        idle();
        assertEquals(app.getString(R.string.please_connect_the_device), ShadowToast.getTextOfLatestToast());
    }
}
