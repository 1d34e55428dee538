/*
 * Drives the settings tab of the main screen on Robolectric. Each test opens the tab, taps a row
 * and follows the screen or dialog it opens, then checks the frame written to the bound watch and
 * what is stored and shown once the watch answers. openTab fills the main and rows fields that
 * tap, shown and enterSteps read, so it has to run before them. Screens started through open are
 * kept in opened and torn down after each test. Answers carry a command byte and a status: the
 * tests treat 0 as success and 1 as failure.
 */
package com.zalderia.health.thr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalderia.health.AppTest;
import com.zalderia.health.MainActivity;
import com.zalderia.health.R;
import com.zalderia.health.event.SyncData;
import com.zalderia.health.login.LoginActivity;
import com.zalderia.health.one.DevListActivity;
import com.zalderia.health.tools.BleHandler;
import com.zalderia.health.tools.MySharedPf;
import com.zalderia.health.tools.Tools;
import com.zalderia.health.watch.WatchStandIn;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class SettingsTabTest extends AppTest {
    /**
     * Every controller built by open, so that closeScreens can take each of those screens down
     * after the test.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
    private MainActivity main;
    /**
     * Set by openTab from the ThrFragment's list; it stays null if no such fragment is attached.
     */
    private ListView rows;

    /** Counts the SyncData events, as the data tab would receive them. */
    public static class SyncCounter {
        /**
         * Number of SyncData events delivered since this counter was registered on the bus.
         */
        public int count;

        @Subscribe
        public void on(SyncData e) {
            count++;
        }
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> c : opened) {
            // Pause, stop and destroy run in lifecycle order, so each screen's teardown finishes
            // before the next test starts.
            c.pause().stop().destroy();
        }
    }

    // The main screen with the tips already dismissed for good, Bluetooth on, then the settings tab.
    private void openTab() {
        // Granted up front so that no permission request interrupts the screens the tests open.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_CONTACTS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MySharedPf.getInstance(app).putBoolean("", true);
        main = open(MainActivity.class, new Intent(app, MainActivity.class));
        // tab3 shows the settings fragment, and the idle lets its transaction commit before the
        // fragments are searched.
        main.findViewById(R.id.tab3).performClick();
        idle();
        // If several ThrFragments are attached, the last one's list wins.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ThrFragment) {
                rows = (ListView) f.getView().findViewById(R.id.listview);
            }
        }
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create through resume and makes the screen visible, and the idle then runs
        // any work the screen posted on start.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        idle();
        return c.get();
    }

    // Taps a row of the tab: the screen it starts.
    private Intent tap(int row) {
        // No row view is passed, so position and id are both the row number the tab's listener
        // reads.
        rows.performItemClick(null, row, row);
        idle();
        // getNextStartedActivity takes the intent off the queue, so each start is seen once; the
        // result is null if the row started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    // Taps a row of the tab and returns the screen it opened, started as Android would.
    private <T extends Activity> T tapOpens(int row, Class<T> type) {
        Intent next = tap(row);
        // Checking the class first makes a wrong screen fail here, with both names, instead of
        // later in the test.
        assertEquals(type.getName(), next.getComponent().getClassName());
        // The screen is built from the very intent the row started, so its extras reach it.
        return open(type, next);
    }

    // The value a list row shows on screen, once the list is laid out again.
    private static String shown(ListView list, int row) {
        // Runs the relayout the list posts after its data changes, before the row's child is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // getChildAt counts only on-screen children, so the row is offset by the first visible
        // position. For example, row 2 with row 0 at the top is child 2.
        TextView value = (TextView) list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.comtxt);
        // A hidden value reads as "", so a hidden row and an empty one look the same here.
        return value.getVisibility() == View.VISIBLE ? value.getText().toString() : "";
    }

    // In the picker on screen: tap the item (null: keep the preselected one), then the submit text.
    private void pick(String item) {
        View picker = dialogView();
        if (item != null) {
            ListView list = findView(picker, ListView.class);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Every item equal to the text is clicked, not only the first one.
                if (item.equals(list.getAdapter().getItem(i))) {
                    list.performItemClick(null, i, i);
                }
            }
        }
        clickText(picker, app.getString(R.string.ok));
    }

    // The step goal dialog of the tab: type, then OK.
    private void enterSteps(String text) {
        // Row 2 is the step goal row. Its dialog is fetched again for each step because the click
        // created it.
        rows.performItemClick(null, 2, 2);
        idle();
        findView(dialogView(), EditText.class).setText(text);
        clickText(dialogView(), app.getString(R.string.ok));
    }

    private void save(Activity screen) {
        screen.findViewById(R.id.nav_right).performClick();
        idle();
    }

    private static void answer(WatchStandIn watch, int sub, int status) {
        // status 0 is the confirmation the tests expect to store the change, and 1 is the failure.
        watch.send(frame(1, sub, status));
        idle();
    }

    // ---- one test per job ----

    @Test
    public void profileStartsFromTheSavedValuesAndIsStoredWhenTheWatchConfirms() {
        // A saved age of 30 is what the age picker should preselect, so pick(null) keeps it.
        Tools.saveAge(30, app);
        WatchStandIn watch = bind();
        openTab();
        UserActivity user = tapOpens(0, UserActivity.class);
        ListView list = (ListView) user.findViewById(R.id.listview);
        list.performItemClick(null, 0, 0);
        pick(null);
        list.performItemClick(null, 1, 1);
        idle();
        clickText(dialogView(), app.getString(R.string.female));
        list.performItemClick(null, 2, 2);
        pick("180cm");
        list.performItemClick(null, 3, 3);
        pick("75kg");
        assertEquals("30", shown(list, 0));

        // Registered before saving so that the event sent on confirmation is counted. The finally
        // block takes it off the default bus so later tests do not feed it.
        SyncCounter sync = new SyncCounter();
        EventBus.getDefault().register(sync);
        try {
            save(user);
            // The profile frame carries height, weight, sex (female is 1) and age, in that order.
            assertTrue(wrote(watch, frame(1, 3, 180, 75, 1, 30)));
            answer(watch, 3, 0);
            // One SyncData per confirmed profile.
            assertEquals(1, sync.count);
        } finally {
            EventBus.getDefault().unregister(sync);
        }
        assertTrue(user.isFinishing());
        assertEquals(30, Tools.readAge(app));
        assertEquals(1, Tools.readSex(app));
        assertEquals(180, Tools.readCm(app));
        assertEquals(75, Tools.readKg(app));
    }

    @Test
    public void equipmentRowShowsTheWatchAndOpensTheDeviceListOrItsSettings() {
        openTab();
        assertEquals(app.getString(R.string.unconnected), shown(rows, 1));
        assertEquals(DevListActivity.class.getName(), tap(1).getComponent().getClassName());

        // Binding after the tab is open must still refresh row 1 to the watch's name.
        bind();
        assertEquals(WatchStandIn.NAME, shown(rows, 1));
        assertEquals(SetActivity.class.getName(), tap(1).getComponent().getClassName());
    }

    @Test
    public void stepGoalIsSentAndShownOnceTheWatchConfirms() {
        WatchStandIn watch = bind();
        openTab();
        enterSteps("12000");
        // The goal 12000 goes out as 0x2E, 0xE0 high byte first: 0x2E*256+0xE0 = 11776+224 =
        // 12000.
        assertTrue(wrote(watch, frame(1, 2, 0, 0, 0, 0x2E, 0xE0, 0, 0)));
        // Until the watch confirms, the row keeps the old goal.
        assertEquals("10000", shown(rows, 2));
        answer(watch, 2, 0);
        assertEquals(12000, Tools.readStep(app));
        assertEquals("12000", shown(rows, 2));
    }

    @Test
    public void goalRowsRecycledFromARowWithoutValueShowTheirGoal() {
        openTab();
        // Rows 2 and 3 are rebuilt from the views of rows 4 and 7, so their value views start out
        // in whatever state those rows left them.
        View row2 = rows.getAdapter().getView(2, rows.getAdapter().getView(4, null, rows), rows);
        View row3 = rows.getAdapter().getView(3, rows.getAdapter().getView(7, null, rows), rows);
        assertEquals(View.VISIBLE, row2.findViewById(R.id.comtxt).getVisibility());
        assertEquals(View.VISIBLE, row3.findViewById(R.id.comtxt).getVisibility());
        assertEquals(Tools.readSleep(app) + "", text(row3, R.id.comtxt));
    }

    @Test
    public void sleepGoalIsPickedInHoursAndStoredWhenTheWatchConfirms() {
        WatchStandIn watch = bind();
        openTab();
        rows.performItemClick(null, 3, 3);
        idle();
        pick("7:00");
        // The 7-hour sleep goal sits at position 7 of the command 2 frame, where the step goal
        // frame has 0x2E.
        assertTrue(wrote(watch, frame(1, 2, 3, 0, 0, 0, 0, 7, 0)));
        answer(watch, 2, 0);
        assertEquals(7, Tools.readSleep(app));
        assertEquals("7", shown(rows, 3));
    }

    @Test
    public void unitsAreSentAndStoredWhenTheWatchConfirms() {
        // Saved beforehand, so the weight unit that readUnit(2) checks must be kept by a save that
        // only touches the other rows.
        Tools.saveUnit(2, 1, app); // lb
        WatchStandIn watch = bind();
        openTab();
        UnitSelectActivity units = tapOpens(4, UnitSelectActivity.class);
        ListView list = (ListView) units.findViewById(R.id.listview);
        list.performItemClick(null, 1, 1); // mile
        list.performItemClick(null, 5, 5); // 12-hour
        save(units);
        // The unit frame is sent only after save; the stored units change only after the answer.
        assertTrue(wrote(watch, frame(1, 4, 1, 1, 0, 1)));
        answer(watch, 4, 0);
        assertTrue(units.isFinishing());
        assertEquals(1, Tools.readUnit(1, app));
        assertEquals(1, Tools.readUnit(2, app));
        assertEquals(1, Tools.readUnit(3, app));
    }

    @Test
    public void deviceLanguageIsSentAndStoredWhenTheWatchConfirms() {
        WatchStandIn watch = bind();
        openTab();
        LauSelectActivity lang = tapOpens(5, LauSelectActivity.class);
        ((ListView) lang.findViewById(R.id.listview)).performItemClick(null, 2, 2);
        save(lang);
        // Command 0x12 carries the picked row index, 2, which is also what readUnit(4) stores.
        assertTrue(wrote(watch, frame(1, 0x12, 2)));
        answer(watch, 0x12, 0);
        assertTrue(lang.isFinishing());
        assertEquals(2, Tools.readUnit(4, app));
    }

    @Test
    public void aboutShowsTheVersionAndOpensTheFirmwareRecovery() throws Exception {
        openTab();
        AboutaActivity about = tapOpens(6, AboutaActivity.class);
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // findtxt shows the package's versionName.
        assertEquals(version, ((TextView) about.findViewById(R.id.findtxt)).getText().toString());
        about.findViewById(R.id.restore).performClick();
        assertEquals(RecoveryActivity.class.getName(),
                shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logOutDropsTheWatchAndGoesBackToTheLogin() {
        Tools.saveLogin(true, app);
        bind();
        openTab();
        assertEquals(LoginActivity.class.getName(), tap(7).getComponent().getClassName());
        assertTrue(main.isFinishing());
        // The default true means false can only come from a value written to the "smartam" file.
        assertFalse(app.getSharedPreferences("smartam", 0).getBoolean("login", true));
        assertFalse(BleHandler.getInstance(app).iscon);
        assertNull(Tools.readBleAddress(app));
    }

    // ---- the rules and error paths those jobs rest on ----

    @Test
    public void stepGoalDialogRefusesAValueThatIsNotANumber() {
        WatchStandIn watch = bind();
        openTab();
        enterSteps("12a");
        assertEquals(app.getString(R.string.enter_number), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // toArray copies the written frames, so the loop reads a fixed list. No frame may start
        // with command 1, 2, which is the goal command.
        for (byte[] b : watch.written.toArray(new byte[0][])) {
            assertFalse(b[0] == 1 && b[1] == 2);
        }
    }

    @Test
    public void sleepPickerOpensAtTheSavedGoal() {
        Tools.saveSleep(7, app);
        WatchStandIn watch = bind();
        openTab();
        rows.performItemClick(null, 3, 3);
        idle();
        // Nothing is picked, so the frame's 7 must come from the goal the picker preselected.
        pick(null);
        assertTrue(wrote(watch, frame(1, 2, 3, 0, 0, 0, 0, 7, 0)));
    }

    @Test
    public void aFailedAnswerStoresNothingAndKeepsTheScreenOpen() {
        WatchStandIn watch = bind();
        openTab();
        UserActivity user = tapOpens(0, UserActivity.class);
        ((ListView) user.findViewById(R.id.listview)).performItemClick(null, 2, 2);
        pick("180cm");
        save(user);
        // Status 1 on the profile command: a toast, the screen stays open and the height keeps
        // 170.
        answer(watch, 3, 1);
        assertEquals(app.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(user.isFinishing());
        assertEquals(170, Tools.readCm(app));

        // The same main screen is reused, so each later row is tapped from the same tab.
        UnitSelectActivity units = tapOpens(4, UnitSelectActivity.class);
        ((ListView) units.findViewById(R.id.listview)).performItemClick(null, 1, 1);
        save(units);
        answer(watch, 4, 1);
        assertFalse(units.isFinishing());
        assertEquals(0, Tools.readUnit(1, app));

        LauSelectActivity lang = tapOpens(5, LauSelectActivity.class);
        ((ListView) lang.findViewById(R.id.listview)).performItemClick(null, 1, 1);
        save(lang);
        answer(watch, 0x12, 1);
        assertFalse(lang.isFinishing());
        assertEquals(0, Tools.readUnit(4, app));
    }

    @Test
    public void profileOpenedAfterAFirstBindHasNoWayBackButStaysOpen() {
        // "ttttt" = 1 opens the profile with its back arrow hidden.
        Intent intent = new Intent(app, UserActivity.class).putExtra("ttttt", 1);
        UserActivity user = open(UserActivity.class, intent);
        assertEquals(View.GONE, user.findViewById(R.id.nav_back).getVisibility());
        // Back is sent as a down and up key pair, as a device would send it, and the screen must
        // not finish.
        user.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        user.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertFalse(user.isFinishing());
    }
}
