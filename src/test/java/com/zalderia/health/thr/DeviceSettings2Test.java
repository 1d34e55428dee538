package com.zalderia.health.thr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalderia.health.AppTest;
import com.zalderia.health.R;
import com.zalderia.health.login.LoginActivity;
import com.zalderia.health.server.StandInServer;
import com.zalderia.health.tools.BLEsendMsg;
import com.zalderia.health.tools.BleHandler;
import com.zalderia.health.tools.DownloadUtil;
import com.zalderia.health.tools.Tools;
import com.zalderia.health.watch.WatchStandIn;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Device settings jobs 7-13: heart-rate warning, wrist/hand, skin and brightness, do not disturb, reset, upgrade, disconnect. */
@Config(qualifiers = "w360dp-h1000dp")
public class DeviceSettings2Test extends AppTest {
    private WatchStandIn watch;
    private int mark; // writes before this index came before the settings hub opened
    /**
     * Read when the test instance is built, before any test changes it, so restoreFirmwareServer
     * can put the static value back.
     */
    private final String firmwareServer = DownloadUtil.server;

    @After
    public void restoreFirmwareServer() {
        DownloadUtil.server = firmwareServer;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void dangerWarningSwitchAndThresholdAreSentAndStoredWhenTheWatchConfirms() {
        // Row 5 opens the heart-rate warning screen, and drValueBtn opens its value picker.
        DangerActivity danger = open(tapRow(openSettings(), 5), DangerActivity.class);
        danger.findViewById(R.id.drValueBtn).performClick();
        pick(30); // 130
        assertEquals("130", ((TextView) danger.findViewById(R.id.con)).getText().toString());
        danger.findViewById(R.id.wiperSwitch1).performClick();
        // Two frames must appear in this order: 130 with the switch byte 0, then 130 with 1. The
        // value 130 goes out as the byte 0x82.
        assertSent(frame(1, 0x0b, 0, 130), frame(1, 0x0b, 1, 130));
        assertFalse(Tools.readDvo(app)); // nothing stored before the watch answers
        // Status 0 on command 1, 0x0b confirms. Only then are the value 130 and the switch stored,
        // with a save_success toast.
        reply(1, 0x0b, 0);
        assertToast(R.string.save_success);
        assertEquals(130, Tools.readDv(app));
        assertTrue(Tools.readDvo(app));
    }

    @Test
    public void raiseToWakeSwitchAndWearingHandReachTheWatch() {
        SetActivity set = openSettings();
        // The raise-to-wake switch stores its flag at once, with no reply from the watch.
        row(set, 6).findViewById(R.id.switchButton).performClick();
        assertTrue(Tools.readFw(app));
        assertSent(Tools.makeSend(new byte[]{})); // the raise-to-wake payload is blank in the code

        // Row 7 opens the hand sheet. Left hand sends 1, 8, 1, and the row shows the new hand
        // before the watch replies; the success toast only follows the reply.
        tapRow(set, 7);
        assertTrue(findText(latestDialog(), app.getString(R.string.left_hand)).performClick());
        idle();
        assertSent(frame(1, 8, 1));
        assertEquals(app.getString(R.string.left_hand), comtxt(set, 7));
        reply(1, 8, 0);
        assertToast(R.string.save_success);
    }

    @Test
    public void skinColourAndBrightnessAreStoredWhenTheWatchConfirmsAndTheRowsShowThem() {
        SetActivity set = openSettings();
        Intent skinIntent = tapRow(set, 8);
        SkinSelectActivity skin = open(skinIntent, SkinSelectActivity.class);
        ((ListView) skin.findViewById(R.id.listview)).performItemClick(null, 4, 4);
        skin.findViewById(R.id.nav_right).performClick();
        assertSent(Tools.makeSend(new byte[]{})); // the skin payloads are blank in the code
        // Status 0 on 0x15 confirms the skin: the screen finishes and stores the tapped position,
        // 4. The default -9 tells a stored value from none.
        reply(1, 0x15, 0);
        assertTrue(skin.isFinishing());
        assertEquals(4, Tools.readInt("skincolor", app, -9));
        // The result is passed to the hub by hand because the two activities were built
        // separately; the row then shows skin_color_05 for position 4.
        shadowOf(set).receiveResult(skinIntent, shadowOf(skin).getResultCode(), null);
        idle();
        ImageView swatch = (ImageView) row(set, 8).findViewById(R.id.iv_content);
        assertEquals(R.drawable.skin_color_05, shadowOf(swatch.getDrawable()).getCreatedFromResId());

        Intent screenIntent = tapRow(set, 9);
        ScreenSelectActivity screen = open(screenIntent, ScreenSelectActivity.class);
        ((ListView) screen.findViewById(R.id.listview)).performItemClick(null, 2, 2);
        screen.findViewById(R.id.nav_right).performClick();
        // Position 2 on the brightness screen is confirmed with a 0x14 reply, and row 9 then shows
        // it as screen_intensity_high.
        reply(1, 0x14, 0);
        assertTrue(screen.isFinishing());
        shadowOf(set).receiveResult(screenIntent, shadowOf(screen).getResultCode(), null);
        idle();
        assertEquals(app.getString(R.string.screen_intensity_high), comtxt(set, 9));
    }

    @Test
    public void doNotDisturbTimesAndSwitchAreSentAndStoredWhenTheWatchConfirms() {
        UndisturbedActivity dnd = open(tapRow(openSettings(), 10), UndisturbedActivity.class);
        dnd.findViewById(R.id.tv_undisturbed_start).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker is set to 23:05 and confirmed with its positive button, and the start field
        // then shows 23:05.
        picker.updateTime(23, 5);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("23:05", ((TextView) dnd.findViewById(R.id.tv_undisturbed_start)).getText().toString());

        dnd.findViewById(R.id.switchButton).performClick();
        // The switch sends switch 1, start 23:05 and end 7:00. The end time, never touched here,
        // is stored as 07:00 after the confirming reply.
        assertSent(frame(1, 0x0f, 1, 23, 5, 7, 0));
        reply(1, 0x0f, 0);
        assertToast(R.string.save_success);
        assertEquals(1, Tools.readInt("undisturbed_switch", app, 0));
        assertEquals("23:05", Tools.readString("undisturbed_start", app, null));
        assertEquals("07:00", Tools.readString("undisturbed_end", app, null));
    }

    @Test
    public void factoryResetAsksThenSendsTheCommandAndOpensTheLoginScreen() {
        SetActivity set = openSettings();
        // Row 12 asks before a factory reset. Confirming with the app's ok string sends the blank
        // reset frame, starts LoginActivity and finishes the hub.
        tapRow(set, 12);
        assertTrue(findText(latestDialog(), app.getString(R.string.ok)).performClick());
        idle();
        assertSent(Tools.makeSend(new byte[]{})); // the reset payload is blank in the code
        assertStarted(LoginActivity.class, set);
        assertTrue(set.isFinishing());
    }

    @Test
    public void firmwareUpgradeDownloadsTheFirmwareAndStartsDfuForTheConnectedWatch() throws Exception {
        // The firmware bytes begin with the ZIP signature PK 03 04, and assertDfuStarted is given
        // the same array to compare with.
        final byte[] firmware = {'P', 'K', 3, 4, 1, 2, 3};
        StandInServer server = new StandInServer().start().firmware(firmware);
        try {
            // Points downloads at the local server; restoreFirmwareServer puts the old value back
            // even if the test fails.
            DownloadUtil.server = server.url();

            SoftUpdateActivity update = open(tapRow(openSettings(), 13), SoftUpdateActivity.class);
            assertEquals(WatchStandIn.NAME, ((TextView) update.findViewById(R.id.findtxt)).getText().toString());
            // Clears the services started so far, so only the one started by rectxt is seen.
            shadowOf(app).clearStartedServices();
            update.findViewById(R.id.rectxt).performClick();
            assertDfuStarted(firmware);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFirmwareDescriptionThatCannotBeFetchedEndsInAFailureNotice() throws Exception {
        StandInServer server = new StandInServer().start(); // no firmware paths
        try {
            DownloadUtil.server = server.url();
            SoftUpdateActivity update = open(tapRow(openSettings(), 13), SoftUpdateActivity.class);
            shadowOf(app).clearStartedServices();
            // With no firmware path on the server, the description request fails; the test polls
            // up to 10 s for the failure toast and checks that no service started.
            update.findViewById(R.id.rectxt).performClick();
            String failed = app.getString(R.string.upgrading_failed);
            for (int i = 0; i < 100 && !failed.equals(ShadowToast.getTextOfLatestToast()); i++) {
                waitFor(100);
            }
            assertToast(R.string.upgrading_failed);
            assertNull(shadowOf(app).getNextStartedService());
        } finally {
            server.stop();
        }
    }

    @Test
    public void disconnectDropsTheWatchAndClosesTheSettings() {
        SetActivity set = openSettings();
        // Row 14 disconnects: the hub finishes, iscon is false and the stored address is gone.
        tapRow(set, 14);
        idle();
        assertTrue(set.isFinishing());
        assertFalse(BleHandler.getInstance(app).iscon);
        assertNull(Tools.readBleAddress(app));
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void refusedOrForeignRepliesStoreNothingAndKeepTheScreenOpen() {
        SetActivity set = openSettings();
        DangerActivity danger = open(tapRow(set, 5), DangerActivity.class);
        danger.findViewById(R.id.wiperSwitch1).performClick();
        // The 0x0f reply belongs to another command and is ignored. The 0x0b reply with status 1
        // is a refusal, giving save_failed and storing nothing.
        reply(1, 0x0f, 0); // another command's reply
        reply(1, 0x0b, 1); // refused
        assertToast(R.string.save_failed);
        assertFalse(Tools.readDvo(app));

        SkinSelectActivity skin = open(tapRow(set, 8), SkinSelectActivity.class);
        ((ListView) skin.findViewById(R.id.listview)).performItemClick(null, 0, 0);
        skin.findViewById(R.id.nav_right).performClick();
        // Status 1 for the skin keeps the screen open and leaves skincolor at the default -9.
        reply(1, 0x15, 1);
        assertToast(R.string.save_failed);
        assertFalse(skin.isFinishing());
        assertEquals(-9, Tools.readInt("skincolor", app, -9));
    }

    @Test
    public void cancellingTheResetOrTheHandSheetSendsNothing() {
        SetActivity set = openSettings();
        tapRow(set, 12);
        // Cancelling both the reset question and the hand sheet writes nothing past mark and
        // leaves the hand row at right hand.
        assertTrue(findText(latestDialog(), app.getString(R.string.cancel)).performClick());
        tapRow(set, 7);
        assertTrue(findText(latestDialog(), app.getString(R.string.cancel)).performClick());
        idle();
        assertEquals(mark, watch.written.size());
        assertFalse(set.isFinishing());
        assertEquals(app.getString(R.string.right_hand), comtxt(set, 7));
    }

    @Test
    public void onAWatchWithoutTheseFeaturesTheRowsAreGreyedAndDoNothing() {
        connect();
        // The device is renamed to P6-Watch after binding and before the hub opens. With that
        // name, row 7's title is light grey, row 6 has no switch, tapping row 7 opens no dialog
        // and row 5 starts no activity.
        shadowOf(BleHandler.getInstance(app).myDevice).setName("P6-Watch");
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        idle();
        assertEquals(Color.LTGRAY, ((TextView) row(set, 7).findViewById(R.id.title)).getCurrentTextColor());
        assertEquals(View.GONE, row(set, 6).findViewById(R.id.switchButton).getVisibility());
        Dialog before = ShadowDialog.getLatestDialog();
        tapRow(set, 7);
        assertTrue(ShadowDialog.getLatestDialog() == before);
        assertNull(tapRow(set, 5)); // the heart-rate warning does not open either
    }

    @Test
    public void aRowRecycledFromTheHiddenOrTheCentredRowShowsItsSettingAgain() {
        SetActivity set = openSettings();
        ListView list = (ListView) set.findViewById(R.id.listview);
        // Row 11 is built fresh and passed as the recycled view for row 14, and that view then for
        // row 3, so row 3 starts from whatever rows 11 and 14 changed. It must come back visible
        // and wrap-content high, with comtxt shown and equal to the laid-out row 3.
        View recycled = list.getAdapter().getView(14, list.getAdapter().getView(11, null, list), list);
        View row3 = list.getAdapter().getView(3, recycled, list);
        assertEquals(View.VISIBLE, row3.getVisibility());
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, row3.getLayoutParams().height);
        assertEquals(View.VISIBLE, row3.findViewById(R.id.comtxt).getVisibility());
        assertEquals(comtxt(set, 3), text(row3, R.id.comtxt));
    }

    // ------------------------------------------------------------------ helpers

    private SetActivity openSettings() {
        // Binds and waits out the service's post-bind writes before the hub opens.
        connect();
        SetActivity set = Robolectric.buildActivity(SetActivity.class).setup().get();
        idle();
        return set;
    }

    /**
     * Binds the watch and lets the service's own commands after a bind go out (the clock, then a blank
     * one, 1.5 s apart) so that the writes from mark on are the test's.
     */
    private void connect() {
        watch = bind();
        assertTrue(BleHandler.getInstance(app).iscon);
        byte[] clock = BLEsendMsg.syncTime();
        int clockAt = -1;
        // Polls up to 60 × 100 ms = 6 s for the clock frame and, at or after it, the blank frame.
        for (int i = 0; i < 60; i++) {
            // Scans under the list's lock, as indexSince does, because the watch records writes
            // while the test runs.
            synchronized (watch.written) {
                for (int j = 0; j < watch.written.size() && clockAt < 0; j++) {
                    byte[] w = watch.written.get(j);
                    // A match is judged by length and first two bytes only, since the clock bytes
                    // change; the clockAt < 0 condition stops the scan at the first match.
                    clockAt = w.length == clock.length && w[0] == clock[0] && w[1] == clock[1] ? j : -1;
                }
            }
            if (clockAt >= 0 && indexSince(clockAt, Tools.makeSend(new byte[]{})) >= 0) {
                break;
            }
            waitFor(100);
        }
        // Everything before mark was written by the service, so assertSent only sees the test's
        // frames.
        mark = watch.written.size();
    }

    private View row(SetActivity set, int position) {
        ListView list = (ListView) set.findViewById(R.id.listview);
        // getChildAt counts from the first visible row, so the position is offset by
        // getFirstVisiblePosition.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " not laid out", row);
        return row;
    }

    private String comtxt(SetActivity set, int position) {
        return text(row(set, position), R.id.comtxt);
    }

    /** Taps a settings row; returns the activity it started, if any. */
    private Intent tapRow(SetActivity set, int position) {
        ListView list = (ListView) set.findViewById(R.id.listview);
        // Clicks with the row's own view, passing its position as both position and id; the return
        // is the next started activity, or null when the row started none.
        list.performItemClick(row(set, position), position, position);
        idle();
        return shadowOf(set).getNextStartedActivity();
    }

    private <T extends Activity> T open(Intent intent, Class<T> type) {
        // Fails early when the row started nothing or started a different screen.
        assertNotNull(intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Chooses item index in the open SinglePicker and submits it. */
    private void pick(int index) {
        View root = latestDialog();
        findView(root, ListView.class).performItemClick(null, index, index);
        // The picker's button is found by the platform string android.R.string.ok, not the app's
        // ok string.
        assertTrue(findText(root, app.getString(android.R.string.ok)).performClick());
        idle();
    }

    private static View latestDialog() {
        idle();
        return dialogView();
    }

    /** Each frame reached the watch since the hub opened, in this order. */
    private void assertSent(byte[]... frames) {
        idle();
        for (byte[] f : frames) {
            int at = indexSince(mark, f);
            assertTrue("not sent: " + Tools.logbyte(f), at >= 0);
            // mark moves past each match, so a later frame must follow the earlier one, and one
            // written frame cannot match two expected ones. With frames A and B, if A is at index
            // 10, B is looked for from 11.
            mark = at + 1;
        }
    }

    /**
     * Returns the first exact byte match at or after from, or -1.
     */
    private int indexSince(int from, byte[] frame) {
        synchronized (watch.written) {
            for (int i = from; i < watch.written.size(); i++) {
                if (Arrays.equals(frame, watch.written.get(i))) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void reply(int cmd, int sub, int status) {
        // send must accept the reply; idle then lets the screen handle it before the checks.
        assertTrue(watch.send(frame(cmd, sub, status)));
        idle();
    }

    private void assertToast(int res) {
        // Only the most recent toast is checked, so an earlier one is not seen.
        assertEquals(app.getString(res), ShadowToast.getTextOfLatestToast());
    }
}
