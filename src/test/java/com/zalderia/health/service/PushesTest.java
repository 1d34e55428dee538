package com.zalderia.health.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.zalderia.health.AppTest;
import com.zalderia.health.MyApplication;
import com.zalderia.health.server.StandInServer;
import com.zalderia.health.tools.Tools;
import com.zalderia.health.watch.WatchStandIn;
import com.zalderia.health.weathers.WeatherUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Phone events pushed to the watch: app notifications, calls, SMS, music control from the watch, weather. */
public class PushesTest extends AppTest {

    /**
     * Switches 2 and 3 are turned on; the last test shows that with only switch 2 on, this
     * notification is not pushed. The name WeChat comes from the label post() installs for the
     * package.
     */
    @Test
    public void anAppNotificationGoesToTheWatchAsNameAndText() {
        WatchStandIn watch = bind();
        switchesOn(2, 3);
        post("com.tencent.mm", "Lin: dinner at 7?");
        assertTrue(wrote(watch, frame("WeChat", 0, "Lin: dinner at 7?", 0)));
    }

    /**
     * Switch 1 alone lets calls through. Registering PhoneStore for the contacts authority makes
     * 5550101 resolve to Alice, while 5550199 has no contact and goes out as the bare number.
     */
    @Test
    public void aRingingCallGoesToTheWatchAsTheContactsNameOrTheNumber() {
        WatchStandIn watch = bind();
        switchesOn(1);
        Robolectric.setupContentProvider(PhoneStore.class, ContactsContract.AUTHORITY);
        ring("5550101");
        assertTrue(wrote(watch, frame("Alice", 0, "phone", 0)));
        ring("5550199");
        assertTrue(wrote(watch, frame("5550199", 0, "phone", 0)));
    }

    @Test
    public void aNewSmsGoesToTheWatch() {
        WatchStandIn watch = bind();
        switchesOn(2);
        newSms("Your code is 4711");
        // The frame carries the newer message's body after the bytes 3, 8, 1 and the word SMS.
        assertTrue(wrote(watch, frame(3, 8, 1, "SMS", 0, "Your code is 4711", 0)));
    }

    @Test
    public void theWatchsMusicKeysPlayPauseSkipAndGoBack() {
        WatchStandIn watch = bind();
        // Three 04 04 frames with key bytes 0, 1 and 2 map to play/pause, next and previous, each
        // dispatched as a key down followed by a key up.
        watch.send(Tools.makeSend(new byte[]{4, 4, 0}), Tools.makeSend(new byte[]{4, 4, 1}),
                Tools.makeSend(new byte[]{4, 4, 2}));
        idle();
        List<Integer> keys = new ArrayList<Integer>();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        for (KeyEvent e : shadowOf(audio).getDispatchedMediaKeyEvents()) {
            // Down is kept as +code and up as -code, so one list checks both order and action.
            keys.add(e.getAction() == KeyEvent.ACTION_DOWN ? e.getKeyCode() : -e.getKeyCode());
        }
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, -KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
                KeyEvent.KEYCODE_MEDIA_NEXT, -KeyEvent.KEYCODE_MEDIA_NEXT,
                KeyEvent.KEYCODE_MEDIA_PREVIOUS, -KeyEvent.KEYCODE_MEDIA_PREVIOUS), keys);
    }

    @Test
    public void todaysWeatherForTheCityReachesTheWatch() throws Exception {
        WatchStandIn watch = bind();
        final String[] asked = new String[1];
        StandInServer server = new StandInServer();
        server.route("/weather_mini", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                asked[0] = ex.getRequestURI().getQuery();
                // One forecast day is returned. fengli comes wrapped in a CDATA marker, but the
                // expected frame holds the bare 3-4, so the wrapper must be stripped before
                // sending.
                StandInServer.send(ex, "application/json", ("{\"data\":{\"city\":\"Hangzhou\",\"forecast\":[{"
                        + "\"date\":\"17 Thu\",\"high\":\"high 12C\",\"low\":\"low 3C\",\"fengxiang\":\"NE\","
                        + "\"fengli\":\"<![CDATA[3-4]]>\",\"type\":\"sunny\"}]}}").getBytes("UTF-8"));
            }
        });
        server.start();
        String url = WeatherUtils.weatherUrl;
        // weatherUrl is a static format whose %s takes the city. It is pointed here and restored
        // in finally so other tests keep the old value.
        WeatherUtils.weatherUrl = server.url() + "/weather_mini?city=%s";
        try {
            WeatherUtils.weatherFunction();
            // Two seconds are allowed for the location fix and the request; if nothing has arrived
            // by then, the listener is fed a fix by hand.
            waitFor(2000);
            // AMap's servers can't be reached here: the fix comes with the city the test gives
            if (asked[0] == null) {
                AMapLocation fix = new AMapLocation("lbs");
                fix.setCity("Hangzhou");
                // mListener is a private static field, so reflection opens it and get(null) reads
                // it without an instance.
                Field listener = WeatherUtils.class.getDeclaredField("mListener");
                listener.setAccessible(true);
                ((AMapLocationListener) listener.get(null)).onLocationChanged(fix);
            }
            // The expected layout is 3, 13, 0, then six fields each ended by a 0 byte, the second
            // to sixth preceded by their index 1-5: date, high, low, wind direction, wind force,
            // weather type.
            byte[] expected = frame(3, 13, 0, "17 Thu", 0, 1, "high 12C", 0, 2, "low 3C", 0, 3, "NE", 0, 4, "3-4",
                    0, 5, "sunny", 0);
            // Polls up to 100 × 100 ms = 10 s for the frame.
            for (int i = 0; i < 100 && !wrote(watch, expected); i++) {
                waitFor(100);
            }
            // %s is filled with the city, so the query is city=Hangzhou.
            assertEquals("city=Hangzhou", asked[0]);
            assertTrue(wrote(watch, expected));
        } finally {
            WeatherUtils.weatherUrl = url;
            server.stop();
        }
    }

    @Test
    public void nothingIsPushedWhileASyncRuns() {
        WatchStandIn watch = bind();
        switchesOn(1, 2, 3);
        // With the sync flag up, neither the notification nor the call reaches the watch, although
        // switches 1-3 are on.
        MyApplication.isSyncing = true;
        post("com.tencent.mm", "Lin: dinner at 7?");
        ring("5550199");
        assertFalse(wrote(watch, frame("WeChat", 0, "Lin: dinner at 7?", 0)));
        assertFalse(wrote(watch, frame("5550199", 0, "phone", 0)));
    }

    @Test
    public void nothingIsPushedWithItsSwitchOff() {
        WatchStandIn watch = bind();
        // The call and the SMS come before any switch is turned on, and switch 2 alone is not
        // enough for the WeChat notification. None of the three frames may be written.
        ring("5550199");
        newSms("Your code is 4711");
        switchesOn(2);
        post("com.tencent.mm", "Lin: dinner at 7?");
        assertFalse(wrote(watch, frame("5550199", 0, "phone", 0)));
        assertFalse(wrote(watch, frame(3, 8, 1, "SMS", 0, "Your code is 4711", 0)));
        assertFalse(wrote(watch, frame("WeChat", 0, "Lin: dinner at 7?", 0)));
    }

    private void switchesOn(int... indexes) {
        // Reads the stored switches, sets each given index to 1 and saves the whole list back; an
        // index outside the list makes List.set throw.
        List<Integer> list = Tools.readNoti(app);
        for (int i : indexes) {
            list.set(i, 1);
        }
        Tools.saveNoti(list, app);
    }

    /** WeChat is installed, and the system posts one of its notifications to the listener. */
    private void post(String pkg, String ticker) {
        // Installs the package with the label WeChat so the monitor can look up a display name for
        // it.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = "WeChat";
        shadowOf(app.getPackageManager()).installPackage(info);
        // Only create() runs, so the notification is handed to the monitor directly, as the system
        // would on a post.
        NotificationMonitor monitor = Robolectric.buildService(NotificationMonitor.class).create().get();
        Notification n = new Notification();
        n.tickerText = ticker;
        // The shadow keeps the notification as active, and getActiveNotifications wraps it in the
        // StatusBarNotification that onNotificationPosted takes.
        shadowOf(monitor).addActiveNotification(pkg, 1, n);
        StatusBarNotification[] active = monitor.getActiveNotifications();
        monitor.onNotificationPosted(active[0]);
        idle();
    }

    /** The phone rings: the system's PHONE_STATE broadcast. */
    private void ring(String number) {
        // The shadow's call state is set to ringing with the number, and the broadcast extras
        // carry it too, so the number is there whichever source the receiver reads.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        idle();
    }

    /** An older and a newer SMS arrive in the phone's SMS store, which tells its observers. */
    private void newSms(String body) {
        Robolectric.setupContentProvider(PhoneStore.class, "sms");
        Uri sms = Uri.parse("content://sms");
        // The older row has date 1000. The newer row copies it with date 2000 and the test's body,
        // so a query returns the new message first.
        ContentValues old = new ContentValues();
        old.put("address", "5550101");
        old.put("body", "an older message");
        old.put("type", 1);
        old.put("date", 1000L);
        app.getContentResolver().insert(sms, old);
        ContentValues values = new ContentValues(old);
        values.put("body", body);
        values.put("date", 2000L);
        app.getContentResolver().insert(sms, values);
        app.getContentResolver().notifyChange(sms, null);
        idle();
    }

    /** The frame makeSend builds from these parts (numbers as bytes, text as UTF-8). */
    private static byte[] frame(Object... parts) {
        // Numbers become a single byte via byteValue and strings their UTF-8 bytes, joined in
        // order. For example, frame(3, 8, 1, "SMS", 0) gives the payload 03 08 01 53 4D 53 00
        // before makeSend.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object p : parts) {
            byte[] b = p instanceof String ? ((String) p).getBytes(Charset.forName("UTF-8"))
                    : new byte[]{((Integer) p).byteValue()};
            out.write(b, 0, b.length);
        }
        return Tools.makeSend(out.toByteArray());
    }

    /**
     * The phone's own stores. Contacts: Alice at 5550101. SMS: rows newest first (Android's default
     * order); a column it doesn't have throws, as Android's does.
     */
    public static class PhoneStore extends ContentProvider {
        /**
         * These are the columns an SMS query may ask for.
         */
        private static final List<String> COLUMNS = Arrays.asList("_id", "address", "body", "type", "date");
        private final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor takes the caller's projection as its columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            // A contacts lookup is matched on the URI's last segment, the number. The Alice row
            // holds one value, so it fits a one-column projection, and any other number gets an
            // empty cursor.
            if (ContactsContract.AUTHORITY.equals(uri.getAuthority())) {
                if ("5550101".equals(uri.getLastPathSegment())) {
                    cursor.addRow(new Object[]{"Alice"});
                }
                return cursor;
            }
            // For SMS, every stored row is returned in list order, newest first; selection, its
            // arguments and sortOrder are not applied.
            for (ContentValues row : rows) {
                List<Object> values = new ArrayList<Object>();
                for (String column : projection) {
                    if (!COLUMNS.contains(column)) {
                        throw new IllegalArgumentException("no such column: " + column);
                    }
                    values.add(row.get(column));
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            ContentValues row = new ContentValues(values);
            // _id is the row count after adding: 1 for the first row and 2 for the second.
            row.put("_id", rows.size() + 1);
            int at = 0;
            // Skips rows dated strictly later, so the new row lands before older or equal ones:
            // with a row at 1000, a row at 2000 goes to index 0. Every inserted row needs a date,
            // because getAsLong is unboxed here.
            while (at < rows.size() && rows.get(at).getAsLong("date") > row.getAsLong("date")) {
                at++;
            }
            rows.add(at, row);
            // The returned URI ends in the row count, which equals the new row's _id.
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
