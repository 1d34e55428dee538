/*
 * Runs the sports features on Robolectric. It covers the saved-run list on the main screen's tab
 * 2, a live run in RunActivity fed by RunService's GPS fixes and the watch's heart rate, the view
 * of a saved run, sharing it as a picture, the back and GPS-off dialogs, and the distance formula.
 * startNewRun sets the gps and service fields that fix and the stop checks use, so it must come
 * first in a run test. The figures asserted follow from the 500.4 m between A and B and the
 * seconds fix and idleFor advance.
 */
package com.zalderia.health.two;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps2d.CoordinateConverter;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.zalderia.health.AppTest;
import com.zalderia.health.MainActivity;
import com.zalderia.health.R;
import com.zalderia.health.model.RunInfo;
import com.zalderia.health.service.RunService;
import com.zalderia.health.tools.BleHandler;
import com.zalderia.health.tools.LocationUtils;
import com.zalderia.health.tools.Tools;
import com.zalderia.health.watch.WatchStandIn;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class RunTest extends AppTest {
    /** 0.0045 degree of latitude apart: 500.4 m on the app's earth. */
    private static final LatLng A = new LatLng(31.0, 121.0);
    private static final LatLng B = new LatLng(31.0045, 121.0);
    /**
     * Set by startNewRun; fix reads it, so calling fix before startNewRun would fail.
     */
    private LocationManager gps;
    /**
     * The RunService built from the intent the run screen started, kept so a test can check that
     * it stopped itself.
     */
    private RunService service;

    @Test
    public void sportsTabListsSavedRunsAndALongPressDeletesOne() {
        // Saved runs 0 (Walk) and 1 (Run); the list shows the later one first, as row 0.
        RunInfo walk = saveRun(0, A, B);
        RunInfo run = saveRun(1, B, A);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tab = openSportsTab(main);
        ListView list = (ListView) tab.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Run", text(row, R.id.tv_sport_type));
        // 1.112 km shows as "1.11km" and 300 s as "00:05:00", both from saveRun.
        assertEquals("1.11km", text(row, R.id.deslal));
        assertEquals("00:05:00", text(row, R.id.runtimelal));
        row = list.getAdapter().getView(1, null, list);
        assertEquals("Walk", text(row, R.id.tv_sport_type));

        // A long press on row 1, the walk. Cancel must leave both runs saved; Delete drops the
        // walk and its track but keeps the run's two points.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 1);
        clickText(dialogView(), "Cancel");
        assertEquals(2, Tools.getRunList(app).size());
        list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 1);
        clickText(dialogView(), "Delete");
        assertEquals(1, list.getAdapter().getCount());
        List<RunInfo> kept = Tools.getRunList(app);
        assertEquals(1, kept.size());
        assertEquals(run.listUuid, kept.get(0).listUuid);
        assertTrue(Tools.readRunMsg(walk.listUuid, app).isEmpty());
        assertEquals(2, Tools.readRunMsg(run.listUuid, app).size());

        int[] buttons = {R.id.walkBtn, R.id.runBtn, R.id.rideBtn, R.id.fitnessBtn};
        // Sport type sent by each button in turn: ride is 3 and fitness is 4, with no 2 among
        // them.
        int[] types = {0, 1, 3, 4};
        assertEquals(View.VISIBLE, tab.findViewById(R.id.runfbtn).getVisibility());
        assertEquals(View.GONE, tab.findViewById(R.id.btn_runBtn).getVisibility());
        for (int i = 0; i < buttons.length; i++) {
            tab.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(RunActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(types[i], started.getIntExtra("sportType", -1));
        }
    }

    @Test
    public void leavingTheMainScreenBeforeTheRunListLoadsCrashesNothing() throws Exception {
        final List<Throwable> crashes = new ArrayList<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Catches exceptions thrown on other threads, which would not fail the test by themselves.
        // The old handler comes back in finally.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                crashes.add(e);
            }
        });
        try {
            ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
            main.get().findViewById(R.id.tab2).performClick();
            idle();
            main.pause().stop().destroy(); // within the list's 100 ms delay
            // Waits past the 100 ms delay in real time, so a delayed list load has had the chance
            // to run against the destroyed screen.
            Thread.sleep(300);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(new ArrayList<Throwable>(), crashes);
    }

    @Test
    public void aNewRunRecordsTheServiceFixesAndTheWatchHeartThenEndSavesIt() {
        WatchStandIn watch = bind();
        RunActivity screen = startNewRun(new Intent(app, RunActivity.class).putExtra("sportType", 1), true);
        assertTrue(screen.aMap.isMyLocationEnabled());
        TextView button = (TextView) screen.findViewById(R.id.runBtn);
        button.performClick();
        idle();
        assertEquals("End", button.getText().toString());
        // Start command 0x03 0x0c with 0x01 as its first value byte; the stop frame has 0x00
        // there.
        assertWritten(watch, new byte[]{0x03, 0x0c, 0x01, 0x01});

        fix(A, 5f);
        // 1 s from each fix plus these 118 s puts the run at 120 s, shown as "00:02:00".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(118));
        fix(B, 5f);
        // Two heart readings, 72 and 80. The screen shows the latest, and the saved heartTimes is
        // their mean, 76.
        watch.send(Tools.makeSend(new byte[]{0x06, 0x01, 72}));
        watch.send(Tools.makeSend(new byte[]{0x06, 0x01, 80}));
        idle();
        assertEquals("00:02:00", text(screen, R.id.runtime));
        assertEquals("0.50km", text(screen, R.id.kmlal));
        // Speed is 0.5007 km over 120 s: 0.5007 / (120/3600) = 15.02 km/h. Pace is 120 / 0.5007 =
        // 239.7 s per km, shown truncated as 3'59".
        assertEquals("15.02km/h", text(screen, R.id.sdlal));
        assertEquals("3'59\"", text(screen, R.id.pslal));
        assertEquals("31kcal", text(screen, R.id.kllal));
        assertEquals("GPS: good", text(screen, R.id.gpslal));
        assertEquals("Heart rate:80", text(screen, R.id.heardlal));

        button.performClick();
        clickText(dialogView(), "Stop");
        idle();
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertWritten(watch, new byte[]{0x03, 0x0c, 0x00, 0x01});
        RunInfo saved = Tools.getRunList(app).get(0);
        assertEquals(1, saved.type);
        assertEquals(120, saved.runTime);
        assertEquals(76, saved.heartTimes);
        // 0.5007 km rather than the 500.4 m between A and B, because the distance is measured on
        // the converted points.
        assertEquals(0.5007, saved.desSize, 0.0001); // between the points on the map
        // the fixes reach the track in the map's coordinates, as AMap's converter gives them
        assertEquals(Arrays.asList(onMap(A), onMap(B)), Tools.readRunMsg(saved.listUuid, app));
        // Shows the conversion really moves the point, so the track check above could not pass on
        // raw fixes.
        assertFalse(A.equals(onMap(A)));
    }

    @Test
    public void tappingASavedRunShowsItsTrackAndFigures() {
        LatLng end = new LatLng(31.0004, 121.0);
        // A three-point track of about 44 m, saved with the fixed 300 s and 1.112 km from saveRun.
        saveRun(3, A, new LatLng(31.0002, 121.0), end);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) openSportsTab(main).findViewById(R.id.listview);
        list.performItemClick(null, 0, 0);
        RunActivity screen = Robolectric.buildActivity(RunActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(View.GONE, screen.findViewById(R.id.runBtn).getVisibility());
        assertEquals("00:05:00", text(screen, R.id.runtime));
        assertEquals("1.11km", text(screen, R.id.kmlal));
        // 1.112 / (300/3600) = 13.34 km/h. Pace is 300 / 1.112 = 269.8 s per km, truncated to 269
        // s = 4'29".
        assertEquals("13.34km/h", text(screen, R.id.sdlal));
        assertEquals("4'29\"", text(screen, R.id.pslal));
        assertEquals("Heart rate:76", text(screen, R.id.heardlal));
        assertEquals(A, screen.aMap.getCameraPosition().target);
        List<LatLng> markers = new ArrayList<LatLng>();
        for (Marker m : screen.aMap.getMapScreenMarkers()) {
            markers.add(m.getPosition());
        }
        // Only the start and the end of the track get markers, not the middle point.
        assertEquals(2, markers.size());
        assertTrue(markers.contains(A) && markers.contains(end));
    }

    @Test
    public void shareSendsTheRunScreenAsAPicture() {
        RunInfo run = saveRun(1, A, B);
        RunActivity screen = Robolectric.buildActivity(RunActivity.class,
                new Intent(app, RunActivity.class).putExtra("runInfo", run)).setup().get();
        // Robolectric's media store writes through a FileDescriptor that JDK 17 keeps closed to it:
        // the picture goes to a stream registered for the uri of the first insert.
        Uri image = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        shadowOf(app.getContentResolver()).registerOutputStream(image, picture);
        screen.findViewById(R.id.nav_right2).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(image, send.getParcelableExtra(Intent.EXTRA_STREAM));
        byte[] jpeg = picture.toByteArray();
        // At least 100 bytes that begin with the JPEG start-of-image marker FF D8.
        assertTrue(jpeg.length > 100 && jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
    }

    @Test
    public void aWatchWithoutSportModesGetsTheSingleRunButtonAndAPlainStart() {
        WatchStandIn watch = bind();
        // With this device name the tab shows only the single run button, and starting a run sends
        // no 0x03 0x0c command.
        shadowOf(BleHandler.getInstance(app).myDevice).setName("P6-Watch");
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tab = openSportsTab(main);
        assertEquals(View.GONE, tab.findViewById(R.id.runfbtn).getVisibility());
        tab.findViewById(R.id.btn_runBtn).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertFalse(intent.hasExtra("sportType"));
        RunActivity screen = startNewRun(intent, true);
        // Cleared so that only frames written by the start are checked. The start writes the
        // four-byte empty-payload frame.
        watch.written.clear();
        screen.findViewById(R.id.runBtn).performClick();
        idle();
        assertWritten(watch, new byte[]{});
        for (byte[] b : watch.written) {
            assertFalse(b[0] == 0x03 && b[1] == 0x0c);
        }
    }

    @Test
    public void gpsQualityFollowsEachFixAndOnlyAStartedRunRecordsThem() {
        RunActivity screen = startNewRun(new Intent(app, RunActivity.class).putExtra("sportType", 0), true);
        // AMap's own location client also picks up the host's GPS fixes and sets the label on its
        // own timing: the map's location layer is turned off to read what the service brings.
        screen.aMap.setMyLocationEnabled(false);
        fix(B, 5f);
        // A fix before the run is started adds no distance.
        assertEquals("0.00", text(screen, R.id.kmlal));
        screen.findViewById(R.id.runBtn).performClick();
        idle();
        // Accuracy 900 m reads as weak and 10 m as good.
        fix(A, 900f);
        assertEquals("GPS: weak", text(screen, R.id.gpslal));
        fix(B, 10f);
        assertEquals("GPS: good", text(screen, R.id.gpslal));
        assertEquals("0.50km", text(screen, R.id.kmlal));
        // Accuracy 0 reads as none, yet the fix still counts: 31.009 is 0.0045 degrees past B,
        // adding another 500 m for 1.00 km.
        fix(new LatLng(31.009, 121.0), 0f);
        assertEquals("GPS: none", text(screen, R.id.gpslal));
        assertEquals("1.00km", text(screen, R.id.kmlal));
    }

    @Test
    public void backClosesAnIdleScreenButAsksDuringARun() {
        RunActivity idleScreen = startNewRun(new Intent(app, RunActivity.class).putExtra("sportType", 1), true);
        idleScreen.onBackPressed();
        assertTrue(idleScreen.isFinishing());
        // Leaving before the run starts saves nothing; stopping a started run saves exactly one.
        assertTrue(Tools.getRunList(app).isEmpty());

        RunActivity screen = startNewRun(new Intent(app, RunActivity.class).putExtra("sportType", 1), true);
        screen.findViewById(R.id.runBtn).performClick();
        idle();
        screen.onBackPressed();
        clickText(dialogView(), "Cancel");
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        clickText(dialogView(), "Stop");
        assertTrue(screen.isFinishing());
        assertEquals(1, Tools.getRunList(app).size());
    }

    @Test
    public void gpsOffAsksToOpenTheLocationSettings() {
        // With GPS off, the screen opens a dialog at once. Settings opens the location settings
        // and keeps the screen open, while Cancel closes it.
        RunActivity screen = startNewRun(new Intent(app, RunActivity.class).putExtra("sportType", 1), false);
        clickText(dialogView(), "Settings");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(screen).getNextStartedActivity().getAction());
        assertFalse(screen.isFinishing());
        screen = startNewRun(new Intent(app, RunActivity.class).putExtra("sportType", 1), false);
        clickText(dialogView(), "Cancel");
        assertTrue(screen.isFinishing());
    }

    @Test
    public void getDistanceGivesGreatCircleMetres() {
        // One degree of latitude is 111194.9 m, which is 6371000 * pi / 180: a 6371 km sphere.
        // Ninety degrees along the equator is a quarter of its circumference.
        assertEquals(111194.9, LocationUtils.getDistance(0, 0, 1, 0), 0.1);
        assertEquals(10007543.4, LocationUtils.getDistance(0, 0, 0, 90), 0.1);
    }

    private RunActivity startNewRun(Intent intent, boolean gpsOn) {
        // Granted so the screen and service can ask for GPS fixes without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        // Emptied so that the next started service is the one this screen starts.
        shadowOf(app).clearStartedServices();
        RunActivity screen = Robolectric.buildActivity(RunActivity.class, intent).setup().get();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RunService.class.getName(), started.getComponent().getClassName());
        // Only create() runs, with the same intent, so the service is live for fixes and can later
        // stop itself.
        service = Robolectric.buildService(RunService.class, started).create().get();
        return screen;
    }

    /** Tab 2 of the main screen, once its list (loaded 100 ms after it shows) holds the saved runs. */
    private View openSportsTab(Activity main) {
        main.findViewById(R.id.tab2).performClick();
        idle();
        View tab = null;
        for (Fragment f : ((MainActivity) main).getSupportFragmentManager().getFragments()) {
            // The last TwoFragmen among the attached fragments gives the tab; tab stays null if
            // there is none.
            tab = f instanceof TwoFragmen ? f.getView() : tab;
        }
        ListView list = (ListView) tab.findViewById(R.id.listview);
        int runs = Tools.getRunList(app).size();
        // Polls for up to 60 * 50 = 3000 ms until the list holds every saved run, then waits 150
        // ms more for the tab to settle.
        for (int i = 0; i < 60 && list.getAdapter().getCount() != runs; i++) {
            waitFor(50);
        }
        waitFor(150);
        return tab;
    }

    private RunInfo saveRun(int type, LatLng... track) {
        RunInfo info = new RunInfo();
        info.type = type;
        info.runTime = 300;
        // 1.112 km over 300 s with a heart figure of 76: the values the list and the saved-run
        // screen show.
        info.desSize = 1.112f;
        info.heartTimes = 76;
        Tools.addRun(info, app);
        // The track is stored under the run's listUuid, the key that deleting and readRunMsg use.
        Tools.addRunMsg(Arrays.asList(track), info.listUuid, app);
        return info;
    }

    /** A GPS fix a second after the last (the service asks for one a second). */
    private void fix(LatLng p, float accuracy) {
        // The main looper is advanced first, so fixes come at least a second apart and the run's
        // clock moves with them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(p.latitude);
        l.setLongitude(p.longitude);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        // Realtime and wall time are set to the current clocks, so the fix counts as fresh.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(gps).simulateLocation(l);
        idle();
    }

    private static LatLng onMap(LatLng gps) {
        // AMap's converter turns a GPS coordinate into the map's coordinate system, the one the
        // run track is stored in.
        return new CoordinateConverter().from(CoordinateConverter.CoordType.GPS).coord(gps).convert();
    }

    private static void assertWritten(WatchStandIn watch, byte[] command) {
        byte[] frame = Tools.makeSend(command);
        // A failure prints the expected frame as Tools.logbyte formats it.
        assertTrue("not sent: " + Tools.logbyte(frame), wrote(watch, frame));
    }
}
