/*
 * Drives MainActivity on Robolectric against a WatchStandIn, checking tabs, dialogs, dashboard
 * charts, tile navigation, pull-to-refresh sync, live steps, and goal and version answers. Each
 * test opens screens through open(), which records them in opened so that closeScreens can destroy
 * them. Tests that need a connected watch call boundWatch first, which sets answered to the writes
 * already made. Then answer raises answered by the writes a step expects, waits for them and plays
 * back the watch's frames. Records are built as little-endian byte arrays by sport, sleep, heart
 * and blood, then either stored through their models or framed with pageInfo and data for a sync.
 */
package com.zalderia.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalderia.health.model.BloodInfo;
import com.zalderia.health.model.HeartInfo;
import com.zalderia.health.model.SleepInfo;
import com.zalderia.health.model.SportInfo;
import com.zalderia.health.one.BloodSecActivity;
import com.zalderia.health.one.DevListActivity;
import com.zalderia.health.one.HeartLineActivity;
import com.zalderia.health.one.HeartSecActivity;
import com.zalderia.health.one.SleepSecActivity;
import com.zalderia.health.one.SportSecActivity;
import com.zalderia.health.ui.SportConView;
import com.zalderia.health.ui.TipsDialog;
import com.zalderia.health.ui.TjqView;
import com.zalderia.health.ui.TjsView;
import com.zalderia.health.ui.TjzView;
import com.zalderia.health.tools.DBHelper;
import com.zalderia.health.tools.Tools;
import com.zalderia.health.watch.WatchStandIn;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTest {
    /**
     * The text colour of the selected tab and date. Unselected ones are checked against
     * Color.LTGRAY or Color.BLACK.
     */
    private static final int SELECTED = Color.parseColor("#647cfd");
    private WatchStandIn watch;
    /**
     * Counts the entries of watch.written that the test has accounted for. answer compares it with
     * the real size, so any extra write fails the next assertEquals.
     */
    private int answered; // writes of the app that the watch has answered
    private final List<ActivityController<MainActivity>> opened = new ArrayList<ActivityController<MainActivity>>();

    /** Closes the screens: their dashboards leave EventBus, which outlives a test. */
    @After
    public void closeScreens() {
        // A test that closes a screen itself removes it from opened first, so no controller is
        // destroyed twice.
        for (ActivityController<MainActivity> screen : opened) {
            screen.destroy();
        }
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void mainScreenHasThreeTabsAndAsksToTurnBluetoothOn() {
        // Bluetooth is off before the screen opens, so the first shown dialog is expected to be
        // the enable prompt.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity main = open();
        assertTab(main, R.id.tab1_image, R.id.tab1_text, R.mipmap.tabicon1s, R.string.data_panel, SELECTED);
        assertTab(main, R.id.tab2_image, R.id.tab2_text, R.mipmap.tabicon2, R.string.movement, Color.LTGRAY);
        assertTab(main, R.id.tab3_image, R.id.tab3_text, R.mipmap.tabicon3, R.string.settings, Color.LTGRAY);
        main.findViewById(R.id.tab3).performClick();
        idle();
        assertTab(main, R.id.tab1_image, R.id.tab1_text, R.mipmap.tabicon1, R.string.data_panel, Color.LTGRAY);
        assertTab(main, R.id.tab3_image, R.id.tab3_text, R.mipmap.tabicon3s, R.string.settings, SELECTED);
        // Once the settings tab is selected, the dashboard's refresh layout is no longer shown.
        assertFalse(main.findViewById(R.id.swiperefreshlayout).isShown());

        Dialog prompt = ShadowDialog.getShownDialogs().get(0);
        assertTrue(prompt.isShowing());
        assertTrue(hasText(prompt.getWindow().getDecorView(), main.getString(R.string.turn_on_bluetooth)));
        findText(prompt.getWindow().getDecorView(), main.getString(R.string.ok)).performClick();
        assertFalse(prompt.isShowing());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void tipsShowAtEveryStartUntilDontShowAgain() {
        // No bind is needed here. Enabling Bluetooth only keeps MainActivity from showing its
        // prompt.
        watchUp();
        open();
        Dialog tips = ShadowDialog.getLatestDialog();
        assertTrue(tips instanceof TipsDialog && tips.isShowing());
        assertEquals(1, ShadowDialog.getShownDialogs().size()); // Bluetooth on: no prompt
        tips.findViewById(R.id.tips_ok).performClick();
        assertFalse(tips.isShowing());
        // OK only closes the dialog, so the next screen shows the tips again.
        open();
        tips = ShadowDialog.getLatestDialog();
        assertTrue(tips.isShowing());
        tips.findViewById(R.id.tips_never).performClick();
        // After tips_never stores its flag, the third screen shows no new dialog, so the latest
        // dialog is still the one already closed.
        open();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void dashboardShowsTheDaysRecordsFromTheDatabase() throws Exception {
        // The 8000-step goal is shown after R.string.target.
        Tools.saveStep(8000, app);
        store(new SportInfo(), sport(at(0, 9, 10), 1200));
        store(new SportInfo(), sport(at(0, 9, 40), 800));
        store(new SportInfo(), sport(at(0, 14, 0), 500));
        // Segments of 10800, 7200 and 7200 s add up to 25200 s, which is the 7.0h shown.
        store(new SleepInfo(), sleep(at(-1, 23, 0), 1, 10800, 2, 7200, 1, 7200));
        store(new HeartInfo(), heart(at(0, 8, 5), 70));
        store(new HeartInfo(), heart(at(0, 8, 35), 80));
        // The 13:20 reading is today's latest heart rate, hence 90bpm and 13:20. Likewise the
        // 17:45 reading gives 135/85 and is blood point 1.
        store(new HeartInfo(), heart(at(0, 13, 20), 90));
        store(new BloodInfo(), blood(at(0, 9, 0), 120, 80));
        store(new BloodInfo(), blood(at(0, 17, 45), 135, 85));
        // These records belong to the previous day: one heart reading, and a night of 3600 + 14400
        // s = 5 h from 22:30 two days back.
        store(new HeartInfo(), heart(at(-1, 10, 0), 66));
        store(new SleepInfo(), sleep(at(-2, 22, 30), 2, 3600, 1, 14400));

        MainActivity main = open();
        waitFor(1200); // the dashboard loads its charts a second after it opens
        assertEquals(main.getString(R.string.target) + 8000, text(main, R.id.mbstep));
        assertEquals("2000", point(main, R.id.tjbsView, 9, "y")); // 09:10 and 09:40 in one hour
        assertEquals("500", point(main, R.id.tjbsView, 14, "y"));
        assertEquals("7.0h", text(main, R.id.sleepTimelal));
        assertEquals("100", point(main, R.id.tjbsView2, 0, "y")); // deep, light, deep
        assertEquals("50", point(main, R.id.tjbsView2, 1, "y"));
        assertEquals("85", point(main, R.id.tjbsView3, 8, "y")); // the hour's mean 75, drawn 10 up
        assertEquals("90bpm", text(main, R.id.xllal));
        assertEquals("13:20", text(main, R.id.xltime));
        assertEquals("135/85", text(main, R.id.xylal));
        assertEquals("17:45", text(main, R.id.xytime));
        assertEquals("135", point(main, R.id.tjbsView4, 1, "y2"));

        View tabs = main.findViewById(R.id.swiperefreshlayout);
        // After the view tagged 2000 is clicked, the one tagged 2001 is expected in SELECTED and
        // 1001 in black. The figures also switch to yesterday's: 66bpm, no steps in hour 9, and
        // the 5.0h night.
        tabs.findViewWithTag("2000").performClick();
        assertEquals(SELECTED, ((TextView) tabs.findViewWithTag("2001")).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) tabs.findViewWithTag("1001")).getCurrentTextColor());
        assertEquals("66bpm", text(main, R.id.xllal));
        assertEquals("0", point(main, R.id.tjbsView, 9, "y"));
        assertEquals("5.0h", text(main, R.id.sleepTimelal)); // the night that ended yesterday
    }

    @Test
    public void tilesFollowTheWatchConnectionAndOpenTheirScreens() {
        MainActivity main = open();
        // With no watch bound, the device tile shows and the blood and ECG entries are gone.
        assertEquals(View.VISIBLE, main.findViewById(R.id.devView).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.bloodview).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.headLineBtn).getVisibility());
        // assertOpens consumes the next started intent each time, so these checks run in click
        // order.
        assertOpens(main, R.id.devView, DevListActivity.class);
        assertOpens(main, R.id.sportview, SportSecActivity.class);
        assertOpens(main, R.id.sleepview, SleepSecActivity.class);
        assertOpens(main, R.id.heartview, HeartSecActivity.class);

        boundWatch(1); // P3 watches have blood pressure and ECG
        idle();
        // After the bind, the device tile hides and the P3-only entries appear.
        assertEquals(View.GONE, main.findViewById(R.id.devView).getVisibility());
        assertOpens(main, R.id.bloodview, BloodSecActivity.class);
        assertOpens(main, R.id.headLineBtn, HeartLineActivity.class);
    }

    @Test
    public void pullToRefreshSyncsEveryKindOfRecordAndTheDashboardShowsThem() throws Exception {
        MainActivity main = open();
        boundWatch(1);
        pull(main);
        // Each answer(n, ...) waits for n new writes, then sends the frames. A type's request
        // takes one write, and its data takes two (acknowledge and delete).
        assertTrue(refreshing(main));
        answer(1, frame(3, 9, 0)); // the realtime stream closed
        byte[] sport = join(sport(at(0, 7, 0), 3000), sport(at(0, 7, 30), 1500));
        // sport is 28 bytes, two 14-byte records. pageInfo(2, 28) declares (28 + 99) / 100 = 1
        // page, sent as one data frame of type 0x11.
        answer(1, pageInfo(2, sport.length), data(0x11, sport));
        answer(2, frame(5, 0x40)); // the data acknowledged, then deleted
        // sleep records differ in length (three segments, one segment) and cross the frames
        byte[] sleep = join(sleep(at(-1, 23, 0), 1, 3600, 2, 3600, 1, 3600), sleep(at(0, 2, 0), 2, 16200));
        // The records are 12 + 21 = 33 and 12 + 7 = 19 bytes, 52 in all. They arrive as frames of
        // 20, 20 and 12 bytes under a one-page pageInfo.
        answer(1, pageInfo(4, sleep.length), data(0x13, part(sleep, 0, 20)), data(0x13, part(sleep, 20, 40)),
                data(0x13, part(sleep, 40, sleep.length)));
        answer(2, frame(5, 0x41));
        byte[] heart = join(heart(at(0, 6, 0), 58), heart(at(0, 7, 15), 96));
        answer(1, pageInfo(6, heart.length), data(0x15, heart));
        answer(2, frame(5, 0x42));
        byte[] blood = join(blood(at(0, 7, 20), 128, 82));
        answer(1, pageInfo(8, blood.length), data(0x17, blood));
        answer(2, frame(5, 0x43)); // all deleted
        answer(1, frame(3, 9, 0)); // the realtime stream opened again
        idle();

        assertEquals(main.getString(R.string.synchronization_completed), ShadowToast.getTextOfLatestToast());
        assertFalse(refreshing(main));
        assertEquals(2, count("sport"));
        assertEquals(2, count("sleep"));
        assertEquals(2, count("heart"));
        assertEquals(1, count("blood"));
        // The 3000 and 1500 steps at 07:00 and 07:30 fall in hour 7, giving 4500.
        assertEquals("4500", point(main, R.id.tjbsView, 7, "y"));
        // Three 3600 s segments plus one of 16200 s make 3 h + 4.5 h = 7.5h.
        assertEquals("7.5h", text(main, R.id.sleepTimelal));
        // The 07:15 reading of 96 is the latest heart rate, and 128/82 is the only blood reading.
        assertEquals("96bpm", text(main, R.id.xllal));
        assertEquals("128/82", text(main, R.id.xylal));
    }

    @Test
    public void liveStepsMoveTheGaugeAndFigures() {
        Tools.saveStep(8000, app);
        MainActivity main = open();
        boundWatch(1);
        watch.send(frame(6, 0, 0x70, 0x17, 0xB8, 0x0B, 0xF0, 0x00)); // 6000 steps, 3000 m, 240 kcal
        idle();
        assertEquals("6000", text(main, R.id.nowsetplal));
        assertEquals(135, ((SportConView) main.findViewById(R.id.sportConView)).startAngle);
        main.findViewById(R.id.sportview).performClick();
        // The sport tile passes the live distance and calories as the nowdesm and nowkcal extras.
        Intent sec = shadowOf(main).getNextStartedActivity();
        assertEquals(3000, sec.getIntExtra("nowdesm", 0));
        assertEquals(240, sec.getIntExtra("nowkcal", 0));
        // 0x28, 0x23 is 0x2328 = 9000, read low byte first.
        watch.send(frame(6, 0, 0x28, 0x23, 0, 0, 0, 0)); // 9000 steps: past the goal
        idle();
        assertEquals(180, ((SportConView) main.findViewById(R.id.sportConView)).startAngle);
    }

    @Test
    public void goalAnswersStoreTheGoalsAndRefreshTheSettingsTab() {
        MainActivity main = open();
        boundWatch(1);
        main.findViewById(R.id.tab3).performClick();
        idle();
        // The write checked below carries 8000 as 0x1F, 0x40, high byte first, unlike the
        // little-endian record fields.
        main.saveSetp(8000); // what the settings tab's step picker calls
        idle();
        assertTrue(wrote(watch, frame(1, 2, 0, 0, 0, 0x1F, 0x40, 0, 0)));
        // An answer ending in 1 leaves readStep at 10000. One ending in 0 stores 8000 and shows
        // save_success.
        watch.send(frame(1, 2, 1)); // refused
        idle();
        assertEquals(10000, Tools.readStep(app));
        watch.send(frame(1, 2, 0));
        idle();
        assertEquals(main.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
        assertEquals(8000, Tools.readStep(app));
        // waitFor gives the settings list time to refresh before its text is searched.
        waitFor(100);
        assertTrue(hasText(main.findViewById(R.id.listview), "8000"));

        // The sleep goal is confirmed by the same 1, 2, 0 answer as the step goal.
        main.saveSleep(7);
        watch.send(frame(1, 2, 0));
        idle();
        assertEquals(7, Tools.readSleep(app));
        waitFor(100);
        assertTrue(hasText(main.findViewById(R.id.listview), "7"));
    }

    @Test
    public void versionAnswerStoresWhetherTheFirmwareIsPast44() {
        open();
        boundWatch(1);
        // Each readInt default differs from the expected value, so every assertion proves that
        // over44 was written. A last byte of 44 gives 0, and 45 gives 1.
        watch.send(frame(2, 0, 0, 0, 44));
        idle();
        assertEquals(0, Tools.readInt("over44", app, 1));
        watch.send(frame(2, 0, 0, 0, 45));
        idle();
        assertEquals(1, Tools.readInt("over44", app, 0));
        // Resetting to 0 means the next answer must store 1 again. Its last byte 2 is below 44, so
        // the earlier byte decides.
        Tools.saveInt("over44", 0, app);
        watch.send(frame(2, 0, 0, 1, 2));
        idle();
        assertEquals(1, Tools.readInt("over44", app, 0));
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void typesWithNoPagesGoOnToTheNextTypeWithoutADelete() throws Exception {
        MainActivity main = open();
        boundWatch(1);
        pull(main);
        answer(1, frame(3, 9, 0));
        // Zero page counts, or the short answer for sleep, get no acknowledge or delete. That is
        // why each of these steps waits for one write.
        answer(1, pageInfo(2, 0)); // no sport pages
        answer(1, frame(5, 4, 0, 0)); // the short answer: no sleep
        answer(1, pageInfo(6, 0));
        answer(1, pageInfo(8, 0));
        answer(1, frame(5, 0x43)); // only the final delete
        answer(1, frame(3, 9, 0));
        idle();
        assertEquals(main.getString(R.string.synchronization_completed), ShadowToast.getTextOfLatestToast());
        // The app wrote nothing beyond the writes the test waited for and answered.
        assertEquals(answered, watch.written.size());
    }

    @Test
    public void withoutAWatchAPullAsksForOneAndASilentWatchFailsTheSync() throws Exception {
        MainActivity main = open();
        // With no watch bound, the pull only shows please_connect_the_device and the spinner
        // stops.
        pull(main);
        assertEquals(main.getString(R.string.please_connect_the_device), ShadowToast.getTextOfLatestToast());
        assertFalse(refreshing(main));

        boundWatch(1);
        pull(main);
        answer(1, frame(3, 9, 0));
        byte[] sport = join(sport(at(0, 7, 0), 3000), sport(at(0, 7, 30), 1500));
        answer(1, pageInfo(2, sport.length), data(0x11, part(sport, 0, 14))); // then the watch is gone
        // Only main-looper time advances here, so the sync's timeout fires with 14 of the 28
        // declared bytes received.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(main.getString(R.string.synchronization_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(refreshing(main));
        assertFalse(MyApplication.isSyncing);

        pull(main); // the next sync starts afresh
        answer(1, frame(3, 9, 0));
        // This run declares 14 bytes and sends only the second record. So count("sport") is 1 and
        // the partial first run stored nothing.
        answer(1, pageInfo(2, 14), data(0x11, part(sport, 14, 28)));
        answer(2); // its acknowledgement and delete
        waitFor(100);
        assertEquals(1, count("sport"));
    }

    @Test
    public void leavingTheMainScreenDuringASyncEndsItQuietly() throws Exception {
        MainActivity main = open();
        boundWatch(1);
        pull(main);
        assertTrue(MyApplication.isSyncing);
        // Removing the controller from opened keeps closeScreens from destroying it again.
        opened.remove(0).pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)); // past the sync's timeout
        assertFalse(MyApplication.isSyncing);
    }

    @Test
    public void chartsInflatedWithoutTimeLabelsDraw() {
        // The views get a null AttributeSet and are measured, laid out and drawn on a 300 by 200
        // bitmap. The test passes if no draw throws.
        Canvas canvas = new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
        Map<String, Object> point = new HashMap<String, Object>();
        point.put("x", "10");
        point.put("y", "100");
        point.put("y2", "60");
        point.put("w", "20");
        TjqView range = new TjqView(app, null);
        range.refview(Arrays.asList(point));
        TjsView bars = new TjsView(app, null);
        bars.refview(Arrays.asList(point));
        TjzView columns = new TjzView(app, null);
        columns.refview(Arrays.asList(point));
        for (View chart : new View[]{range, bars, columns}) {
            chart.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
            chart.layout(0, 0, 300, 200);
            chart.draw(canvas);
        }
    }

    @Test
    public void aSyncStartsByItselfOneAndAHalfSecondsAfterABind() {
        Tools.saveAge(30, app); // the profile is set
        MainActivity main = open();
        boundWatch(2); // the sync's first request 1.8 s after the bind, the bind's step request at 3 s
        // No answer is sent, so the sync is still running when checked.
        assertTrue(refreshing(main));
        assertTrue(MyApplication.isSyncing);
    }

    @Test
    public void theBackgroundTimerSyncsWhenTheAppWasHiddenEightMinutes() {
        open();
        ActivityController<MainActivity> controller = opened.get(0);
        boundWatch(1);
        // pause and stop hide the activity while the bound watch stays connected.
        controller.pause().stop();
        controller.get().invisiableTime -= 480; // hidden eight minutes before the timer's next tick
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(602));
        assertTrue(MyApplication.isSyncing);
        assertEquals(answered + 1, watch.written.size()); // the first request, without the close
    }

    // ------------------------------------------------------------------ helpers

    private MainActivity open() {
        // setup() takes the activity through create, start and resume. idle then runs what it
        // posted.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(screen);
        idle();
        return screen.get();
    }

    /**
     * bind(), then waits for what the bind sends by itself: the clock at 1.5 s and the given
     * number of blank commands (its step request at 3 s, a sync's first command), so that a test
     * counts only its own writes and none reaches the next test.
     */
    private void boundWatch(int blanks) {
        watch = bind();
        // Waits up to 200 times 50 ms, about 10 s. The assertEquals then fails if more blank
        // writes arrived than expected.
        for (int i = 0; i < 200 && blanksOnceClocked() < blanks; i++) {
            waitFor(50);
        }
        assertEquals(blanks, blanksOnceClocked());
        answered = watch.written.size();
    }

    /** The blank commands written, or -1 while the clock has not been. */
    private int blanksOnceClocked() {
        int clock = 0;
        int blank = 0;
        // A copy of written is read because the app's own threads may add to it meanwhile. A clock
        // write starts 1, 0, and a blank write is 4 bytes long.
        for (byte[] b : new ArrayList<byte[]>(watch.written)) {
            clock += b[0] == 1 && b[1] == 0 ? 1 : 0;
            blank += b.length == 4 ? 1 : 0;
        }
        // -1 keeps boundWatch waiting until the clock is written, even if enough blanks have
        // already arrived.
        return clock == 0 ? -1 : blank;
    }

    /** Waits for the app's next `writes` commands, then sends the watch's answer to them. */
    private void answer(int writes, byte[]... frames) {
        // answered is raised before waiting, so it also serves as the expected total of writes.
        answered += writes;
        for (int i = 0; i < 100 && watch.written.size() < answered; i++) {
            waitFor(50);
        }
        assertEquals(answered, watch.written.size());
        // assertTrue requires send to return true for these frames.
        assertTrue(watch.send(frames));
        idle();
    }

    /**
     * A pull down on the dashboard, as a finger does. The widget calls its listener when its
     * spinner animation ends, which Robolectric doesn't draw: the test makes that call.
     */
    private static void pull(MainActivity main) throws Exception {
        SwipeRefreshLayout view = (SwipeRefreshLayout) main.findViewById(R.id.swiperefreshlayout);
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // One down, ten moves of 40 px each and an up drag the layout 400 px, from y 10 to y 410.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, 10 + 40 * i, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, 410, 0));
        // The listener is read from the private mListener field by reflection. It is called only
        // when the drag actually started a refresh.
        if (view.isRefreshing()) {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(view)).onRefresh();
        }
        idle();
    }

    private static boolean refreshing(MainActivity main) {
        return ((SwipeRefreshLayout) main.findViewById(R.id.swiperefreshlayout)).isRefreshing();
    }

    private void assertTab(MainActivity main, int image, int text, int icon, int label, int colour) {
        TextView tab = (TextView) main.findViewById(text);
        assertEquals(main.getString(label), tab.getText().toString());
        assertEquals(colour, tab.getCurrentTextColor());
        // Constant states are compared because each getDrawable call gives a new Drawable object.
        assertEquals(main.getDrawable(icon).getConstantState(),
                ((ImageView) main.findViewById(image)).getDrawable().getConstantState());
    }

    private static void assertOpens(MainActivity main, int tile, Class<?> screen) {
        main.findViewById(tile).performClick();
        assertStarted(screen, main);
    }

    /** A value of the i-th point the dashboard gave a chart to draw. */
    @SuppressWarnings("unchecked")
    private static String point(MainActivity main, int chart, int i, String key) throws Exception {
        // The drawn chart is the first child of R.id.muview. Its points come from its msglist
        // field by reflection and are compared as strings.
        View drawn = ((ViewGroup) main.findViewById(chart).findViewById(R.id.muview)).getChildAt(0);
        Field points = drawn.getClass().getDeclaredField("msglist");
        points.setAccessible(true);
        return ((List<Map<String, Object>>) points.get(drawn)).get(i).get(key).toString();
    }

    private int count(String table) {
        Cursor c = DBHelper.getInstance(app).rawQuery("select count(*) from " + table, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    /** Stores a watch record through its model, as a sync does. */
    private static void store(Object model, byte[] record) {
        // The branch follows the model's type. Anything not sport, sleep or heart is cast to
        // BloodInfo.
        if (model instanceof SportInfo) {
            ((SportInfo) model).initWithData(record);
            ((SportInfo) model).sqlinster();
        } else if (model instanceof SleepInfo) {
            ((SleepInfo) model).initWithData(record);
            ((SleepInfo) model).sqlinster();
        } else if (model instanceof HeartInfo) {
            ((HeartInfo) model).initWithData(record);
            ((HeartInfo) model).sqlinster();
        } else {
            ((BloodInfo) model).initWithData(record);
            ((BloodInfo) model).sqlinster();
        }
    }

    // ---- the watch's bytes (layouts as in RecordParsingTest)

    /** Unix seconds of h:m, days from today. */
    private static long at(int days, int h, int m) {
        // days -1 with 23, 0 gives yesterday at 23:00 local time. Milliseconds are not cleared,
        // but dividing by 1000 drops them.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    /**
     * Writes the low len bytes of v, least significant first. For example, 600 with len 2 gives
     * 0x58, 0x02.
     */
    private static void le(byte[] b, int off, long v, int len) {
        for (int i = 0; i < len; i++) {
            b[off + i] = (byte) (v >> (8 * i));
        }
    }

    private static byte[] sport(long begin, int steps) {
        // The 14 bytes are begin and begin + 600 as 4-byte fields, then steps, steps * 7 / 10 and
        // steps / 25 as 2-byte fields. For 3000 steps these give 2100 and 120.
        byte[] r = new byte[14];
        le(r, 0, begin, 4);
        le(r, 4, begin + 600, 4);
        le(r, 8, steps, 2);
        le(r, 10, steps * 7 / 10, 2);
        le(r, 12, steps / 25, 2);
        return r;
    }

    private static byte[] heart(long time, int bpm) {
        // Time then bpm. The last byte stays 0.
        byte[] r = new byte[6];
        le(r, 0, time, 4);
        r[4] = (byte) bpm;
        return r;
    }

    private static byte[] blood(long time, int high, int low) {
        // Time, high and low, then two zero bytes.
        byte[] r = new byte[8];
        le(r, 0, time, 4);
        r[4] = (byte) high;
        r[5] = (byte) low;
        return r;
    }

    /** AF FA, length, begin, end, then (type, seconds) segments laid end to end. */
    private static byte[] sleep(long begin, int... segments) {
        // Each segment adds 7 bytes to a 12-byte head. The length field counts the whole record,
        // each segment starts where the previous one ended, and the end time is written after all
        // are summed.
        byte[] r = new byte[12 + 7 * segments.length / 2];
        r[0] = (byte) 0xAF;
        r[1] = (byte) 0xFA;
        le(r, 2, r.length, 2);
        long t = begin;
        for (int i = 0; i < segments.length; i += 2) {
            int at = 12 + 7 * i / 2;
            le(r, at, t, 4);
            r[at + 4] = (byte) segments[i];
            le(r, at + 5, segments[i + 1], 2);
            t += segments[i + 1];
        }
        le(r, 4, begin, 4);
        le(r, 8, t, 4);
        return r;
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    private static byte[] part(byte[] b, int from, int to) {
        return Arrays.copyOfRange(b, from, to);
    }

    /** 05 0x: page count at [4..5], byte count at [10..13]. */
    private static byte[] pageInfo(int type, int bytes) {
        // Rounds up to 100-byte pages: 52 bytes give 1 page and 0 gives 0. The byte count goes in
        // low byte first.
        int pages = (bytes + 99) / 100;
        return frame(5, type, pages, 0, 0, 0, 0, 0, bytes, bytes >> 8, 0, 0);
    }

    private static byte[] data(int type, byte[] payload) {
        // Prefixes 5 and the data type to the payload before framing. So a data frame carries
        // 0x11, 0x13 and so on, while its pageInfo carries 2, 4 and so on.
        return Tools.makeSend(join(new byte[]{5, (byte) type}, payload));
    }
}
