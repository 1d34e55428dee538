/*
 * Drives the device settings screens end to end against the WatchStandIn that bind() returns. Each
 * test opens a screen, acts on its views, checks the exact frame the watch received and what was
 * stored, and feeds a reply with answer where the screen waits for one. assertSent and answer both
 * build frames with frame() from plain int values. Each passing assertSent clears the watch's
 * written list, so every check sees only frames sent since the previous one. follow and
 * returnResult do what Android does when a sub-screen starts and hands back its result, and idle
 * runs pending main-thread work before a view or preference is read.
 */
package com.zalderia.health.thr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.kankan.widget.WheelView;
import com.zalderia.health.AppTest;
import com.zalderia.health.R;
import com.zalderia.health.model.LongSitInfo;
import com.zalderia.health.service.NotificationMonitor;
import com.zalderia.health.tools.Tools;
import com.zalderia.health.watch.WatchStandIn;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Device settings (SetActivity and its sub-screens) against the watch stand-in. */
public class DeviceSettingsTest extends AppTest {
    /**
     * Set by bindWatch and used by answer and assertSent, so every test that calls those must bind
     * first, directly or through openSettings.
     */
    private WatchStandIn watch;

    // ------------------------------------------------------------------ jobs

    @Test
    public void notificationSwitchSendsTheAppMaskWhenOnAndItsCommandWhenOff() {
        // Index 0 of the stored list is the master switch and the later indices are single apps,
        // so these three entries are what the masks below encode.
        List<Integer> noti = Tools.readNoti(app);
        noti.set(1, 1); // calls
        noti.set(3, 1); // WeChat
        noti.set(8, 1); // WhatsApp
        Tools.saveNoti(noti, app);
        SetActivity set = openSettings();
        // Reading each mask from its highest bit, call (0x80) plus WeChat (0x10) gives 0x90 for
        // mask 1, and WhatsApp alone at the top of mask 2 gives 0x80.
        row(set, 0).findViewById(R.id.switchButton).performClick();
        // mask 1: call, SMS, a 0, WeChat, QQ, Weibo, Facebook, Twitter; mask 2: WhatsApp, Messenger, ...
        assertSent(1, 10, 1, 0x90, 0x80);
        // The master flag is stored at once, before the watch answers, while the success toast
        // appears only after the status 0 reply below.
        assertEquals(1, (int) Tools.readNoti(app).get(0));
        answer(1, 10, 0);
        assertEquals(app.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());

        // Switching off stores 0 at index 0 and leaves the per-app flags as they were.
        row(set, 0).findViewById(R.id.switchButton).performClick();
        assertSent(); // its command: a blank payload
        assertEquals(Arrays.asList(0, 1, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0), Tools.readNoti(app));
    }

    @Test
    public void perAppSwitchesOpenOnlyWithNotificationAccessAndAreStoredAfterTheMaster() {
        SetActivity set = openSettings();
        // Without notification-listener access for NotificationMonitor, the row sends the user to
        // the system listener settings instead of the app list.
        tapRow(set, 0);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(set).getNextStartedActivity().getAction());
        // Granting access the way the system records it, as a flattened component name in this
        // secure setting, lets the same tap open NotiActivity.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, NotificationMonitor.class).flattenToString());
        tapRow(set, 0);
        NotiActivity noti = follow(set, NotiActivity.class);
        ListView list = (ListView) noti.findViewById(R.id.listview);
        // The list shows 12 apps, one fewer than the 13 stored flags, because index 0 is the
        // master, so row 0 writes index 1.
        assertEquals(12, list.getCount());
        assertEquals(app.getString(R.string.call_prompt), shown(list.getChildAt(0), R.id.noti_name));
        list.getChildAt(0).findViewById(R.id.noti_switch).performClick();
        assertEquals(Arrays.asList(0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), Tools.readNoti(app));
        assertEquals(app.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sedentaryReminderIsStoredSentAndClosedWhenTheWatchConfirms() {
        SetActivity set = openSettings();
        tapRow(set, 1);
        LongSitActivity sit = follow(set, LongSitActivity.class);
        // The switch turns the reminder on, and the second item of the interval sheet sets 30
        // minutes.
        sit.findViewById(R.id.wiperSwitch1).performClick();
        sit.findViewById(R.id.ltimeview).performClick();
        ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.sheet_items)).getChildAt(1).performClick();
        assertEquals("30" + app.getString(R.string.minz), shown(sit, R.id.ltimetxt));
        // chooseDays returns the days the screen was opened with, weekdays 1 to 5, and leaves only
        // Monday and Wednesday ticked.
        assertEquals("1,2,3,4,5", chooseDays(sit, R.id.repeatview, 1, 3));
        pickTime(sit, R.id.begintxt1, 8, 30);
        assertEquals(app.getString(R.string.start) + " 08:30", shown(sit, R.id.begintxt1));

        sit.findViewById(R.id.nav_right).performClick();
        // 08:30-12:00, 14:00-18:00, every 30 min, Monday and Wednesday (bits 0, 2), on (bit 7)
        assertSent(1, 5, 8, 30, 12, 0, 14, 0, 18, 0, 30, 0x85);
        // The stored LongSitInfo keeps the days as the comma-separated string from the days
        // screen, not as the bit mask that was sent.
        LongSitInfo stored = new LongSitInfo();
        stored.setValue(app);
        assertEquals("1,3", stored.valueArray);
        assertEquals(8, stored.s_hour1);
        assertTrue(stored.open);
        // The screen stays open after sending and finishes only when the watch's status 0 reply
        // arrives.
        assertFalse(sit.isFinishing());
        answer(1, 5, 0);
        assertTrue(sit.isFinishing());
    }

    @Test
    public void alarmsAreAddedChangedSwitchedAndDeletedThroughTheWatch() {
        SetActivity set = openSettings();
        tapRow(set, 2);
        ClockActivity clock = follow(set, ClockActivity.class);
        assertSent(); // the read command: a blank payload
        ListView list = (ListView) clock.findViewById(R.id.listview);

        clock.findViewById(R.id.nav_right).performClick(); // add
        ClockMakeActivity make = follow(clock, ClockMakeActivity.class);
        ((WheelView) make.findViewById(R.id.hour)).setCurrentItem(7);
        ((WheelView) make.findViewById(R.id.min)).setCurrentItem(5);
        make.findViewById(R.id.nav_right).performClick();
        returnResult(clock, make);
        // Wheel positions 7 and 5 give 07:05, and a new alarm repeats every day and is on: the
        // seven day bits 0x7F plus the on bit 0x80 make 0xFF.
        assertSent(1, 1, 1, 0, 7, 5, 0xFF, 0); // every day, on
        assertEquals("07:05", shown(list.getChildAt(0), R.id.timingtime));

        list.performItemClick(list.getChildAt(0), 0, 0); // change
        make = follow(clock, ClockMakeActivity.class);
        ((WheelView) make.findViewById(R.id.min)).setCurrentItem(30);
        // The alarm's days arrive as all seven; keeping only 6 and 7 gives bits 5 and 6 (0x60),
        // which with the on bit makes 0xE0.
        assertEquals("1,2,3,4,5,6,7", chooseDays(make, R.id.repeatview, 6, 7));
        make.findViewById(R.id.ltimeview).performClick();
        Dialog label = ShadowDialog.getLatestDialog();
        ((EditText) label.findViewById(R.id.message)).setText("Run");
        label.findViewById(R.id.confirm_btn).performClick();
        make.findViewById(R.id.nav_right).performClick();
        returnResult(clock, make);
        // The change frame carries the old time 07:05 before the new 07:30, and the row shows the
        // typed label ahead of the day names.
        assertSent(1, 1, 3, 7, 5, 0, 7, 30, 0xE0, 0);
        assertEquals("07:30", shown(list.getChildAt(0), R.id.timingtime));
        assertEquals("Run Sat Sun", shown(list.getChildAt(0), R.id.timinglal));

        list.getChildAt(0).findViewById(R.id.wiperSwitch1).performClick(); // off
        // Switching off clears only the on bit, turning 0xE0 into 0x60, and old and new time are
        // both 07:30.
        assertSent(1, 1, 3, 7, 30, 0, 7, 30, 0x60, 0);

        // The row stays after the delete frame is sent and is removed only when the watch answers
        // op 2 with status 0.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        clickText(ShadowDialog.getLatestDialog(), app.getString(R.string.delete));
        assertSent(1, 1, 2, 7, 30);
        assertEquals(1, list.getCount());
        answer(1, 1, 2, 0);
        assertEquals(0, list.getCount());
        assertEquals(app.getString(R.string.success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void heartRateIntervalIsSentAndStoredWhenTheWatchConfirms() {
        SetActivity set = openSettings();
        // Item 3 of the dialog's list is 30 minutes; the row shows it at once, while
        // Tools.readAuto keeps 0 until the watch confirms.
        tapRow(set, 3);
        View picker = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ListView items = findView(picker, ListView.class);
        items.performItemClick(null, 3, 3);
        findText(picker, app.getString(R.string.ok)).performClick();
        assertSent(1, 12, 1, 30);
        assertEquals("30" + app.getString(R.string.minz), shown(row(set, 3), R.id.comtxt));
        assertEquals(0, Tools.readAuto(app));
        answer(1, 12, 0);
        assertEquals(30, Tools.readAuto(app));
    }

    @Test
    public void findWatchAndAntiLostSendTheirCommandsAndTheSwitchIsKept() {
        SetActivity set = openSettings();
        tapRow(set, 4);
        // AntiLostActivity is started for a result with request code 501.
        assertEquals(501, shadowOf(set).peekNextStartedActivityForResult().requestCode);
        AntiLostActivity lost = follow(set, AntiLostActivity.class);
        assertEquals(View.VISIBLE, lost.findViewById(R.id.finw).getVisibility());
        lost.findViewById(R.id.findtxt).performClick();
        assertSent(); // find: a blank payload
        lost.findViewById(R.id.wiperSwitch1).performClick();
        assertSent(); // anti-lost on: a blank payload
        // The switch state is kept in the smartam preferences: 4 after turning on, and -1 after a
        // tap on a freshly built screen that opened with the switch on.
        SharedPreferences prefs = app.getSharedPreferences("smartam", 0);
        assertEquals(4, prefs.getInt("antilost", 0));
        // opened again, the switch shows on: a tap turns it off
        Robolectric.buildActivity(AntiLostActivity.class).setup().get()
                .findViewById(R.id.wiperSwitch1).performClick();
        assertEquals(-1, prefs.getInt("antilost", 0));
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void sedentarySaveRefusesWindowsOutOfOrderAndTakesTouchingOnes() {
        bindWatch();
        LongSitActivity sit = Robolectric.buildActivity(LongSitActivity.class).setup().get();
        pickTime(sit, R.id.endtxt1, 8, 0); // window 1 ends before it starts (9:00)
        sit.findViewById(R.id.nav_right).performClick();
        idle();
        // A window whose end is before its start is refused before anything leaves: no frame
        // reaches the watch and no end hour is saved.
        assertEquals(app.getString(R.string.settings_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(watch.written.isEmpty());
        assertFalse(app.getSharedPreferences("smartam", 0).contains("ls_e_hour1"));

        pickTime(sit, R.id.endtxt1, 14, 0); // window 1 ends as window 2 starts
        sit.findViewById(R.id.nav_right).performClick();
        // An end equal to the next start is accepted; the default weekdays 1 to 5 give 0x1F with
        // the on bit clear, since the switch was never touched, and the interval is 60.
        assertSent(1, 5, 9, 0, 14, 0, 14, 0, 18, 0, 60, 0x1F);
    }

    @Test
    public void alarmListIsRebuiltFromTheWatchReadAnswer() {
        bindWatch();
        ClockActivity clock = Robolectric.buildActivity(ClockActivity.class).setup().get();
        assertSent(); // read on resume: a blank payload
        ListView list = (ListView) clock.findViewById(R.id.listview);
        // read answer: op 0, status 0, 2 records [?, hour, min, days + on bit, ?]
        answer(1, 1, 0, 0, 2, 0, 6, 30, 0x81, 0, 0, 22, 5, 0x60, 0);
        // Each 5-byte record becomes one row in order: 0x81 is Monday with the on bit, 0x60 is
        // Saturday and Sunday with it off, and an alarm with no label shows the alarm_clock text.
        assertEquals(2, list.getCount());
        assertEquals("06:30", shown(list.getChildAt(0), R.id.timingtime));
        assertEquals("22:05", shown(list.getChildAt(1), R.id.timingtime));
        assertEquals(app.getString(R.string.alarm_clock) + " Sat Sun", shown(list.getChildAt(1), R.id.timinglal));
        list.getChildAt(1).findViewById(R.id.wiperSwitch1).performClick(); // it was off
        // Turning the off alarm on sends a change whose old and new time are both 22:05, with days
        // 0x60 plus the on bit, 0xE0.
        assertSent(1, 1, 3, 22, 5, 0, 22, 5, 0xE0, 0);

        // A reply with a count of 0 empties the list rather than keeping the old rows.
        answer(1, 1, 0, 0, 0); // an empty list
        assertEquals(0, list.getCount());
    }

    // ------------------------------------------------------------------ helpers

    /** Binds the watch and lets the service greet it (the clock, then a blank command, 3 s after binding). */
    private void bindWatch() {
        watch = bind();
        // The greeting ends with a blank command frame; polling up to 100 times 50 ms, 5 s in all,
        // outlasts the 3 s delay, and the loop goes on whether or not the frame came.
        byte[] greeting = Tools.makeSend(new byte[]{});
        for (int i = 0; i < 100 && !wrote(watch, greeting); i++) {
            waitFor(50);
        }
        // Dropping the frames the service sent on its own keeps them from matching a later
        // assertSent.
        watch.written.clear();
    }

    /** Binds the watch, then opens the device settings as the settings tab does. */
    private SetActivity openSettings() {
        bindWatch();
        return Robolectric.buildActivity(SetActivity.class).setup().get();
    }

    private static View row(Activity a, int position) {
        idle();
        ListView list = (ListView) a.findViewById(R.id.listview);
        // getChildAt counts only rows on screen, so the adapter position is shifted by the first
        // visible one; the idle before it lets the list lay out its rows.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void tapRow(Activity a, int position) {
        ((ListView) a.findViewById(R.id.listview)).performItemClick(row(a, position), position, position);
        // Runs the click's main-thread work so a started activity or a shown dialog can be checked
        // next.
        idle();
    }

    /** The next started activity must be a cls: it opens from a copy of its intent, as Android passes it. */
    private static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent intent = assertStarted(cls, from);
        // Writing the Intent to a Parcel and reading it back gives the new activity copies of the
        // extras rather than the caller's objects; setDataPosition(0) rewinds before reading, and
        // recycle returns the Parcel to its pool.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return Robolectric.buildActivity(cls, copy).setup().get();
    }

    /** The finished sub-screen's result goes back to its caller. */
    private static void returnResult(Activity caller, Activity sub) {
        // The sub-screen must already have called finish; its result code and data reach the
        // caller with the sub-screen's own Intent as the request.
        assertTrue(sub.isFinishing());
        shadowOf(caller).receiveResult(sub.getIntent(), shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
        idle();
    }

    /** Opens the days screen from the caller's row, ticks exactly days, returns; gives the extra "week" it got. */
    private static String chooseDays(Activity caller, int rowId, int... days) {
        caller.findViewById(rowId).performClick();
        WeekActivity week = follow(caller, WeekActivity.class);
        ListView list = (ListView) week.findViewById(R.id.week_list);
        // Rows 0 to 6 stand for days 1 to 7, and a row is clicked only when its state differs from
        // the wanted one, because each click toggles it; for days 1 and 3, rows 0 and 2 end
        // checked and the rest clear.
        for (int i = 0; i < 7; i++) {
            boolean want = false;
            for (int d : days) {
                want |= d == i + 1;
            }
            if (list.isItemChecked(i) != want) {
                list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        week.findViewById(R.id.week_ok).performClick();
        returnResult(caller, week);
        // The extra comes from the days screen's own Intent, so it is what the caller passed in,
        // not the new choice.
        return week.getIntent().getStringExtra("week");
    }

    /** Taps the time text, turns the wheels of the picker and confirms. */
    private static void pickTime(Activity a, int textId, int hour, int minute) {
        a.findViewById(textId).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((WheelView) d.findViewById(R.id.hour)).setCurrentItem(hour);
        ((WheelView) d.findViewById(R.id.min)).setCurrentItem(minute);
        // alert_neg is the button that confirms the picked time in this dialog.
        d.findViewById(R.id.alert_neg).performClick();
    }

    /** The watch answers with the frame of cmd. */
    private void answer(int... cmd) {
        watch.send(frame(cmd));
        // Lets the app's handling of the reply run on the main thread before the test checks its
        // effects.
        idle();
    }

    /** The frame of cmd reached the watch since the last check. */
    private void assertSent(int... cmd) {
        // Runs pending main-thread work first so frames it writes are already in the list.
        idle();
        byte[] frame = frame(cmd);
        // The lock on written is held while searching and clearing, and a match clears every
        // frame, so an expected frame counts once and others sent with it are dropped.
        synchronized (watch.written) {
            if (wrote(watch, frame)) {
                watch.written.clear();
                return;
            }
            // On a miss the failure lists every frame received since the last clear, in
            // Tools.logbyte form.
            StringBuilder got = new StringBuilder();
            for (byte[] w : watch.written) {
                got.append(" [").append(Tools.logbyte(w)).append(']');
            }
            fail("not sent: " + Tools.logbyte(frame) + "; sent:" + got);
        }
    }

    /** The text of the TextView id once the main thread has run. */
    private static String shown(Activity a, int id) {
        // A text set by posted main-thread work is visible only after idle has run it.
        idle();
        return text(a, id);
    }

    private static String shown(View row, int id) {
        idle();
        return text(row, id);
    }
}
