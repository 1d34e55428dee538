/*
 * Stores watch records through each model's initWithData and sqlinster, then opens the step,
 * sleep, heart-rate and blood-pressure day screens and checks the day's summary texts and list
 * rows. Times come from at(), so records land on today or a few days before whatever day the test
 * runs, and date() gives the label each screen should show. Each test also clicks letfBtn to go
 * back a day and rightBtn to come forward, checking that the screen reloads from the stored
 * records. The last test checks that sharing writes a JPEG screenshot and offers it through a send
 * chooser.
 */
package com.zalderia.health.one;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zalderia.health.AppTest;
import com.zalderia.health.R;
import com.zalderia.health.model.BloodInfo;
import com.zalderia.health.model.HeartInfo;
import com.zalderia.health.model.SleepInfo;
import com.zalderia.health.model.SportInfo;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DayScreensTest extends AppTest {

    /** Unix seconds of day (0 today, -1 yesterday...) at hh:mm. */
    private static int at(int day, int hh, int mm) {
        // Uses the default time zone, the same one date() formats in.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, hh);
        c.set(Calendar.MINUTE, mm);
        // Milliseconds are left as they were, but dividing by 1000 drops them, so the result is a
        // whole second.
        c.set(Calendar.SECOND, 0);
        // Unix seconds fit an int, which record() writes as a 4-byte field.
        return (int) (c.getTimeInMillis() / 1000);
    }

    private static String date(int day) {
        // Noon sits well inside the day, so the label matches the day the records were placed on.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(at(day, 12, 0) * 1000L));
    }

    /** A watch record: the values little-endian, sizes[i] the byte size of values[i]. */
    private static byte[] record(String sizes, int... values) {
        // Four bytes per size character is an upper bound; only the bytes written are copied out,
        // so "44222" yields 4+4+2+2+2 = 14 bytes. Any character other than '4' or '2' writes one
        // byte.
        ByteBuffer b = ByteBuffer.allocate(sizes.length() * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < values.length; i++) {
            char size = sizes.charAt(i);
            if (size == '4') {
                b.putInt(values[i]);
            } else if (size == '2') {
                b.putShort((short) values[i]);
            } else {
                b.put((byte) values[i]);
            }
        }
        byte[] out = new byte[b.position()];
        System.arraycopy(b.array(), 0, out, 0, out.length);
        return out;
    }

    private static void sport(int begin, int steps, int metres, int kcal) {
        SportInfo i = new SportInfo();
        // The end is 1800 s after the begin, which is why a 10:00 record shows as 10:00-10:30.
        i.initWithData(record("44222", begin, begin + 1800, steps, metres, kcal));
        i.sqlinster();
    }

    /** A night from begin to end: a deep segment then a light one (seconds). */
    private static void sleep(int begin, int end, int deep, int light) {
        SleepInfo i = new SleepInfo();
        // The sizes add up to 26 bytes, the length written in the header, and 0xFAAF written
        // little-endian gives the header bytes 0xAF 0xFA. The type 1 segment starts at begin and
        // the type 2 one at begin + deep.
        i.initWithData(record("2244412412", 0xFAAF, 26, begin, end, begin, 1, deep, begin + deep, 2, light));
        i.sqlinster();
    }

    private static void heart(int time, int bpm) {
        HeartInfo i = new HeartInfo();
        // The trailing zero pads the heart record to 6 bytes; blood's trailing 2-byte zero pads it
        // to 8, the sizes RecordParsingTest uses.
        i.initWithData(record("411", time, bpm, 0));
        i.sqlinster();
    }

    private static void blood(int time, int high, int low) {
        BloodInfo i = new BloodInfo();
        i.initWithData(record("4112", time, high, low, 0));
        i.sqlinster();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** The rows of a screen's list (header left out), row i's TextView id. */
    private static String row(ListView list, int i, int id) {
        // Unwrapping the header adapter makes index 0 the first data row, not the header.
        Adapter rows = list.getAdapter() instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
        return text(rows.getView(i, null, list), id);
    }

    private static int rows(ListView list) {
        return list.getCount() - list.getHeaderViewsCount();
    }

    @Test
    public void stepsShowTheDayTotalsTheLiveSurplusAndTheArrowsMoveADay() {
        // Today's stored records total 4000 steps, below the live 4500 passed in the intent, so
        // the screen shows the live figures plus a 500-step surplus row.
        sport(at(0, 8, 0), 3000, 2000, 100);
        sport(at(0, 9, 0), 1000, 700, 40);
        sport(at(-1, 10, 0), 12000, 9000, 500);
        Intent live = new Intent(app, SportSecActivity.class)
                .putExtra("nowStep", 4500).putExtra("nowdesm", 3200).putExtra("nowkcal", 150);
        SportSecActivity a = Robolectric.buildActivity(SportSecActivity.class, live).setup().get();
        idle();
        ListView list = (ListView) a.findViewById(R.id.listview);
        assertEquals(date(0), text(a, R.id.timelal));
        assertEquals("4500", text(a, R.id.asetp));
        assertEquals("150kcal", text(a, R.id.akcal));
        // 3200 metres shows as 3.2km, and 150 kcal comes straight from the intent.
        assertEquals("3.2km", text(a, R.id.ades));
        // 5500 left with 4500 taken puts the target at 10000, which yesterday's 12000 passes.
        assertEquals(a.getString(R.string.x_step_to_the_target).replace("x", "5500"), text(a, R.id.mblal));
        assertEquals(3, rows(list)); // newest first, then the 500 live steps not yet synced
        // Row 0 is the 9:00 record of 1000, row 1 the 8:00 one, row 2 the live surplus.
        assertEquals("1000 " + a.getString(R.string.step), row(list, 0, R.id.tv_sport_step));
        assertEquals("500 " + a.getString(R.string.step), row(list, 2, R.id.tv_sport_step));

        // A day back only the stored 12000-step record counts and no live surplus row is added.
        click(a, R.id.letfBtn);
        assertEquals(date(-1), text(a, R.id.timelal));
        assertEquals("12000", text(a, R.id.asetp));
        assertEquals("500kcal", text(a, R.id.akcal));
        assertEquals("9.0km", text(a, R.id.ades));
        assertEquals(a.getString(R.string.congratulation_target_completed), text(a, R.id.mblal));
        assertEquals(1, rows(list));
        assertEquals("10:00-10:30", row(list, 0, R.id.tv_sport_time));

        click(a, R.id.rightBtn);
        assertEquals("4500", text(a, R.id.asetp));
    }

    @Test
    public void sleepShowsTheNightTotalsAndStarsDropsARecordSyncedTwiceAndTheArrowsMoveADay() {
        // The same night stored twice must yield one list row, so the screen drops the copy.
        sleep(at(-1, 23, 0), at(0, 3, 0), 3600, 10800);
        sleep(at(-1, 23, 0), at(0, 3, 0), 3600, 10800); // the same night synced again
        sleep(at(0, 4, 0), at(0, 7, 0), 5400, 5400);
        sleep(at(-2, 22, 0), at(-1, 6, 0), 10800, 18000);
        SleepSecActivity a = Robolectric.buildActivity(SleepSecActivity.class).setup().get();
        idle();
        assertEquals(date(-1), text(a, R.id.timelal)); // the night is dated by its evening
        // The 23:00-03:00 night (4 h) and the 04:00-07:00 one (3 h) both fall under day -1, giving
        // 07h00m over 2 records from 23:00 to 07:00.
        assertEquals("07h00m", text(a, R.id.lal1));
        assertEquals("2", text(a, R.id.lal2));
        assertEquals("23:00", text(a, R.id.lal3));
        assertEquals("07:00", text(a, R.id.lal4));
        // Type 1 time 3600 + 5400 = 9000 s is 02h30m; type 2 time 10800 + 5400 = 16200 s is
        // 04h30m.
        assertEquals("02h30m", text(a, R.id.lal5));
        assertEquals("04h30m", text(a, R.id.lal6));
        assertEquals(a.getString(R.string.sleep_quality_ok), text(a, R.id.startlal));
        // Seven hours gives four stars and sleep_quality_ok, while the eight-hour night two days
        // back gives five and sleep_quality_good.
        assertStars(a, 4);
        ListView list = (ListView) a.findViewById(R.id.lv_sleep);
        assertEquals(2, list.getCount());
        assertEquals("23:00-03:00", row(list, 0, R.id.tv_sleep_time));
        // Row 0 is the 23:00 night, whose 14400 s show as 4.0 hours.
        assertEquals("4.0", row(list, 0, R.id.tv_sleep_long));

        click(a, R.id.letfBtn);
        assertEquals(date(-2), text(a, R.id.timelal));
        assertEquals("08h00m", text(a, R.id.lal1));
        assertEquals("1", text(a, R.id.lal2));
        assertEquals(a.getString(R.string.sleep_quality_good), text(a, R.id.startlal));
        assertStars(a, 5);

        // Three days back holds no night, so the count, the start time and the stars all fall to
        // zero.
        click(a, R.id.letfBtn);
        assertEquals("0", text(a, R.id.lal2));
        assertEquals("00:00", text(a, R.id.lal3));
        assertEquals(a.getString(R.string.sleep_quality_none), text(a, R.id.startlal));
        assertStars(a, 0);
        click(a, R.id.rightBtn);
        // Two clicks forward return to day -1 and its totals.
        click(a, R.id.rightBtn);
        assertEquals("07h00m", text(a, R.id.lal1));
    }

    private static void assertStars(Activity a, int full) {
        LinearLayout stars = (LinearLayout) a.findViewById(R.id.toolHead);
        for (int i = 0; i < 5; i++) {
            // Stars are found by the tags "200" to "204"; the first full ones must come from
            // sleep_icon01, the rest from sleep_icon00.
            ImageView star = (ImageView) stars.findViewWithTag("" + (200 + i));
            assertEquals(i < full ? R.mipmap.sleep_icon01 : R.mipmap.sleep_icon00,
                    shadowOf(star.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void heartListsTheDayReadingsNewestFirstAndTheArrowsMoveADay() {
        heart(at(0, 7, 10), 62);
        heart(at(0, 13, 40), 88);
        heart(at(-1, 9, 5), 71);
        HeartSecActivity a = Robolectric.buildActivity(HeartSecActivity.class).setup().get();
        idle();
        ListView list = (ListView) a.findViewById(R.id.listview);
        assertEquals(date(0), text(a, R.id.timelal));
        assertEquals(2, rows(list));
        // Newest first: 13:40 comes before 07:10.
        assertEquals("13:40", row(list, 0, R.id.tv_time));
        assertEquals("88 " + a.getString(R.string.adapter_bpm), row(list, 0, R.id.tv_value));
        assertEquals("07:10", row(list, 1, R.id.tv_time));

        click(a, R.id.letfBtn);
        assertEquals(date(-1), text(a, R.id.timelal));
        assertEquals(1, rows(list));
        assertEquals("71 " + a.getString(R.string.adapter_bpm), row(list, 0, R.id.tv_value));
        click(a, R.id.rightBtn);
        assertEquals(2, rows(list));
    }

    @Test
    public void bloodShowsTheLowestAndHighestReadingWithTheirTimesAndTheArrowsMoveADay() {
        blood(at(0, 8, 0), 120, 80);
        blood(at(0, 12, 30), 135, 88);
        blood(at(0, 18, 15), 110, 75);
        blood(at(0, 20, 0), 135, 85); // same high as 12:30, lower low: not the highest
        blood(at(-1, 9, 0), 128, 82);
        BloodSecActivity a = Robolectric.buildActivity(BloodSecActivity.class).setup().get();
        idle();
        String at = a.getString(R.string.measured_time) + " ";
        assertEquals(date(0), text(a, R.id.timelal));
        // The lowest reading of the day is 110/75 at 18:15.
        assertEquals("110/75", text(a, R.id.minblood));
        assertEquals(at + "18:15", text(a, R.id.mintime));
        // 12:30 and 20:00 share the high 135; the expected 12:30 shows the tie goes to the higher
        // low, 88 over 85.
        assertEquals("135/88", text(a, R.id.maxblood));
        assertEquals(at + "12:30", text(a, R.id.maxtime));
        ListView list = (ListView) a.findViewById(R.id.listview);
        assertEquals(4, rows(list));
        // The list holds all four readings of the day, newest first.
        assertEquals("20:00", row(list, 0, R.id.tv_time));

        click(a, R.id.letfBtn);
        assertEquals(date(-1), text(a, R.id.timelal));
        assertEquals("128/82", text(a, R.id.minblood));
        // With a single reading yesterday, it is both the lowest and the highest.
        assertEquals("128/82", text(a, R.id.maxblood));
        click(a, R.id.letfBtn);
        // A day without readings shows 0/0 at 00:00 and an empty list.
        assertEquals("0/0", text(a, R.id.maxblood));
        assertEquals(at + "00:00", text(a, R.id.maxtime));
        assertEquals(0, rows(list));
        click(a, R.id.rightBtn);
        click(a, R.id.rightBtn);
        assertEquals("135/88", text(a, R.id.maxblood));
    }

    @Test
    public void shareSavesAScreenshotToTheGalleryAndOffersItToShare() throws Exception {
        HeartSecActivity a = Robolectric.buildActivity(HeartSecActivity.class).setup().get();
        idle();
        click(a, R.id.nav_right2);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // The stream Uri is read back through the content resolver, proving the saved image is
        // reachable by it; 0xFF 0xD8 is the JPEG start-of-image marker.
        InputStream shot = app.getContentResolver().openInputStream((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(0xFF, shot.read()); // a JPEG
        assertEquals(0xD8, shot.read());
        shot.close();
    }
}
