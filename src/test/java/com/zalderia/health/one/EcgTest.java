package com.zalderia.health.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.zalderia.health.AppTest;
import com.zalderia.health.R;
import com.zalderia.health.server.StandInServer;
import com.zalderia.health.tools.Tools;
import com.zalderia.health.ui.CardiographView;
import com.zalderia.health.watch.WatchStandIn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class EcgTest extends AppTest {
    /** path -> body of the last request the server got there */
    private final Map<String, String> got = new ConcurrentHashMap<String, String>();

    @Before
    public void setUp() throws Exception {
        // Started before each test so that paths routed by answer() can be reached at server.url()
        // when the screens make their requests.
        startServer();
    }

    /**
     * One full run: start, two watch frames, the stop question, the save question, then the stored
     * record and its upload, all checked against the same two plotted points.
     */
    @Test
    public void measuringShowsSamplesAndResultThenAConfirmedStopSavesAndUploads() throws Exception {
        // The upload endpoint answers with code 100000 and empty data; the test checks what was
        // posted, not how the screen treats this reply.
        answer("/saveHeartline", "application/json", "{\"code\":100000,\"data\":\"\"}".getBytes("UTF-8"));
        WatchStandIn watch = bind();
        // Stores the wearing hand as 1 before the screen opens; on start the screen sends it as
        // the frame 1, 8, 1 checked below.
        Tools.saveHan(1, app);
        HeartLineActivity ecg = Robolectric.buildActivity(HeartLineActivity.class).setup().get();
        idle();
        assertTrue(wrote(watch, Tools.makeSend(new byte[]{1, 8, 1}))); // the wearing hand

        // beginBtn only shows the notview panel; the run starts from beginGo, which hides the
        // panel again.
        ecg.findViewById(R.id.beginBtn).performClick();
        assertEquals(View.VISIBLE, ecg.findViewById(R.id.notview).getVisibility());
        ecg.findViewById(R.id.beginGo).performClick();
        assertEquals(View.GONE, ecg.findViewById(R.id.notview).getVisibility());
        // Two frames in one send: six samples (three zeros, then three at -100000) and a 06 03
        // frame. The screen shows that frame's bytes 120, 80, 72 as 120/80 and 72, and later
        // uploads them as maxb, minb and hhhh.
        watch.send(samples(0, 0, 0, -100000, -100000, -100000), Tools.makeSend(new byte[]{6, 3, 120, 80, 72}));
        TextView progress = (TextView) ecg.findViewById(R.id.jdlal);
        // Progress starts at 0% and moves with the run's timer; this polls for up to 60 × 50 ms =
        // 3 s until the first tick changes it.
        for (int i = 0; i < 60 && "0%".equals(progress.getText().toString()); i++) {
            waitFor(50);
        }
        assertEquals("1%", progress.getText().toString());
        assertEquals(ecg.getString(R.string.blood_pressure) + ":120/80", text(ecg, R.id.xylal));
        assertEquals(ecg.getString(R.string.heart_hr) + ":72", text(ecg, R.id.xllal));
        // Taking the six samples one in three leaves two points at the end of the strip. As the
        // decoding test shows, the second comes from the step to -100000 and is negative.
        List<Integer> strip = ((CardiographView) ecg.findViewById(R.id.cardiographView)).plist;
        List<Integer> shown = new ArrayList<Integer>(strip.subList(strip.size() - 2, strip.size()));
        assertTrue(shown.get(1) < 0);

        ecg.onBackPressed(); // during a run: asks first
        // Stop answers the question and opens the save dialog, whose Save stores the points under
        // the current time.
        clickText(ShadowDialog.getLatestDialog(), ecg.getString(R.string.stop));
        clickText(ShadowDialog.getLatestDialog(), ecg.getString(R.string.save));
        List<String> saved = Tools.readHrList(app);
        assertEquals(1, saved.size());
        // The record key is the save time in the pattern yyyy-MM-dd HH:mm:ss.
        assertTrue(saved.get(0).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // The stored data equals exactly the two points that were on screen.
        assertEquals(shown, Tools.readHrData(saved.get(0), app));
        // The upload finishes later; this polls up to 100 × 50 ms = 5 s until the handler has
        // recorded a body for the path.
        for (int i = 0; i < 100 && !got.containsKey("/saveHeartline"); i++) {
            waitFor(50);
        }
        // The posted JSON carries the 06 03 values (hhhh 72, maxb 120, minb 80) and the same two
        // points as its data array.
        JSONObject rec = new JSONObject(got.get("/saveHeartline"));
        assertEquals(72, rec.getInt("hhhh"));
        assertEquals(120, rec.getInt("maxb"));
        assertEquals(80, rec.getInt("minb"));
        assertEquals(new JSONArray(shown).toString(), rec.getJSONArray("data").toString());
    }

    @Test
    public void recordsListOpensARecordingAndDeletesOneAfterAsking() {
        // Two recordings are stored under their timestamps. Position 0 of the list holds the later
        // one, so rows run newest first.
        Tools.saveHrList(Arrays.asList(1, 2), "2024-05-01 08:00:00", app);
        Tools.saveHrList(Arrays.asList(3, 4), "2024-05-02 09:30:00", app);
        HeartLineActivity ecg = Robolectric.buildActivity(HeartLineActivity.class).setup().get();
        // nav_right only records the start intent; the list screen is built from that intent so it
        // gets the same extras.
        ecg.findViewById(R.id.nav_right).performClick();
        Intent open = shadowOf(ecg).getNextStartedActivity();
        HeartListActivity records = Robolectric.buildActivity(HeartListActivity.class, open).setup().get();
        ListView list = (ListView) records.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("2024-05-02 09:30:00", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.tv_dev_name)).getText().toString());

        // Tapping row 0 starts HeartMsgActivity with that row's timestamp as the timeStr extra.
        list.performItemClick(null, 0, 0);
        Intent msg = shadowOf(records).getNextStartedActivity();
        assertEquals(HeartMsgActivity.class.getName(), msg.getComponent().getClassName());
        assertEquals("2024-05-02 09:30:00", msg.getStringExtra("timeStr"));

        // A long press on position 1, the older recording, asks first. Only the positive button
        // deletes, and it removes both the list row and the stored points for that key.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(Arrays.asList("2024-05-02 09:30:00"), Tools.readHrList(app));
        assertTrue(Tools.readHrData("2024-05-01 08:00:00", app).isEmpty());
    }

    @Test
    public void aRecordingShowsItsTrace() {
        // Values up to ±300 are stored and plotted unchanged; 300 is the value the decoder gives
        // for leads off.
        Tools.saveHrList(Arrays.asList(0, 120, -80, 300, -300), "2024-05-02 09:30:00", app);
        Intent intent = new Intent(app, HeartMsgActivity.class).putExtra("timeStr", "2024-05-02 09:30:00");
        HeartMsgActivity msg = Robolectric.buildActivity(HeartMsgActivity.class, intent).setup().get();
        assertEquals("2024-05-02 09:30:00", text(msg, R.id.nav_title));
        assertEquals(Arrays.asList(0, 120, -80, 300, -300),
                ((CardiographView) msg.findViewById(R.id.cardiographView)).plist);
    }

    @Test
    public void analysisResultShowsItsValuesAndLoadsTheFirstImage() throws Exception {
        // Both image paths serve the same bytes, decoded with Base64 flags 0 and served as
        // image/png.
        byte[] png = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==", 0);
        answer("/ecg1.png", "image/png", png);
        answer("/ecg2.png", "image/png", png);
        Intent intent = new Intent(app, HreatImgActivity.class).putExtra("msg", "{\"predict_result\":\"normal\",\"HRV\":\"42\",\"hr\":\"70\",\"image\":[\""
                + server.url() + "/ecg1.png\",\"" + server.url() + "/ecg2.png\"]}");
        assertNotNull(app.getPackageManager().resolveActivity(intent, 0)); // declared
        HreatImgActivity result = Robolectric.buildActivity(HreatImgActivity.class, intent).setup().get();
        // The three values are joined as result:HRVvalue:HRvalue, giving normal:HRV42:HR70.
        assertEquals("normal:HRV42:HR70", text(result, R.id.htxt));
        ImageView img = (ImageView) result.findViewById(R.id.himg);
        // The image loads asynchronously, so this polls up to 5 s for the ImageView to get a
        // drawable.
        for (int i = 0; i < 100 && img.getDrawable() == null; i++) {
            waitFor(50);
        }
        assertNotNull(img.getDrawable());
        // got holds a key for every path that was requested, even one with an empty body, so these
        // checks show that only the first URL was fetched.
        assertTrue(got.containsKey("/ecg1.png"));
        assertFalse(got.containsKey("/ecg2.png"));
    }

    @Test
    public void samplesDecodeSignedLittleEndianFilteredOneInThreeAndLeadsOffMarked() {
        // perGcdMsg is called directly with a built frame and no watch bound, so only decoding,
        // filtering and the leads-off marker are tested.
        HeartLineActivity ecg = Robolectric.buildActivity(HeartLineActivity.class).setup().get();
        // a step down to -100000 counts after three zeros, then a sample at the ADC's limit (leads off)
        ecg.perGcdMsg(samples(0, 0, 0, -100000, -100000, -100000, 0x7FFFFF));
        // 0, the step after the 0.5 Hz high-pass (-98454) averaged over 4 samples, x0.007; then the marker
        assertEquals(Arrays.asList(0, -172, 300), ecg.blist);
    }

    @Test
    public void backAsksDuringARunTheRunEndsAtSixtySecondsAndCancelSavesNothing() {
        HeartLineActivity ecg = Robolectric.buildActivity(HeartLineActivity.class).setup().get();
        ecg.findViewById(R.id.beginBtn).performClick();
        ecg.findViewById(R.id.beginGo).performClick();
        // Back during the run must show the is_stop question; cancel closes it and leaves both the
        // run and the activity alive.
        ecg.onBackPressed();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertNotNull(findText(ask.getWindow().getDecorView(), ecg.getString(R.string.is_stop)));
        clickText(ask, ecg.getString(R.string.cancel));
        assertFalse(ask.isShowing());
        assertFalse(ecg.isFinishing());

        // Setting makeTime directly to 59 leaves one tick until the sixty-second end, so the test
        // waits seconds instead of a minute.
        ecg.makeTime = 59; // the run goes on: its last second
        TextView progress = (TextView) ecg.findViewById(R.id.jdlal);
        // Polls up to 3 s for the last tick to set 100%.
        for (int i = 0; i < 60 && !"100%".equals(progress.getText().toString()); i++) {
            waitFor(50);
        }
        assertEquals("100%", progress.getText().toString());
        // Reaching 100% opens the savex question without any tap, and cancelling there stores
        // nothing.
        Dialog save = ShadowDialog.getLatestDialog();
        assertNotNull(findText(save.getWindow().getDecorView(), ecg.getString(R.string.savex)));
        clickText(save, ecg.getString(R.string.cancel));
        assertTrue(Tools.readHrList(app).isEmpty());
        ecg.onBackPressed(); // idle now: leaves
        assertTrue(ecg.isFinishing());
    }

    /** A 06 05 frame of 3-byte little-endian samples. */
    private static byte[] samples(int... values) {
        // The frame has two header bytes (06 05), then three bytes per sample, low byte first,
        // keeping bits 0-23. For example, -100000 is 0xFFFE7960 as an int and is written 60 79 FE,
        // and 0x7FFFFF is written FF FF 7F.
        byte[] cmd = new byte[2 + 3 * values.length];
        cmd[0] = 6;
        cmd[1] = 5;
        for (int i = 0; i < values.length; i++) {
            cmd[2 + 3 * i] = (byte) values[i];
            cmd[3 + 3 * i] = (byte) (values[i] >> 8);
            cmd[4 + 3 * i] = (byte) (values[i] >> 16);
        }
        // Wrapped by Tools.makeSend, the same wrapping the test uses for the frames it expects the
        // screen to write.
        return Tools.makeSend(cmd);
    }

    /** Serves body at path and keeps what was posted there. */
    private void answer(final String path, final String type, final byte[] body) {
        server.route(path, new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // The body is read to its end before replying. A request with no body, such as an
                // image fetch, is still recorded as an empty string, and the containsKey checks
                // rely on that.
                InputStream in = ex.getRequestBody();
                ByteArrayOutputStream posted = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    posted.write(buf, 0, n);
                }
                got.put(path, posted.toString("UTF-8"));
                // The body is stored before the response goes out, so once the client has the
                // reply, got already holds the request.
                StandInServer.send(ex, type, body);
            }
        });
    }
}
