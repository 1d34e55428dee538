/*
 * Tests the firmware recovery screen: with no watch chosen it asks for one, and with one it
 * downloads a firmware zip from a StandInServer and starts DfuService with it. DownloadUtil.server
 * is a static field, so restoreServer puts back, after each test, the value read when JUnit built
 * that test's instance.
 */
package com.zalderia.health.thr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zalderia.health.AppTest;
import com.zalderia.health.R;
import com.zalderia.health.dfu.scanner.DfuService;
import com.zalderia.health.one.DevListActivity;
import com.zalderia.health.server.StandInServer;
import com.zalderia.health.tools.DownloadUtil;
import com.zalderia.health.watch.WatchStandIn;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class RecoveryTest extends AppTest {
    private final String firmwareServer = DownloadUtil.server;

    @After
    public void restoreServer() {
        DownloadUtil.server = firmwareServer;
    }

    @Test
    public void recoverWithNoWatchChosenAsksForOne() {
        RecoveryActivity recovery = Robolectric.buildActivity(RecoveryActivity.class).setup().get();
        // Tapping recover before any watch is picked opens a dialog with the select_equipment text
        // instead of starting a download.
        recovery.findViewById(R.id.rectxt).performClick();
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                app.getString(R.string.select_equipment)));
    }

    @Test
    public void recoverTheChosenWatchDownloadsTheFirmwareAndStartsTheDfu() throws Exception {
        // The firmware is a zip built in memory with a single application.bin entry; these bytes
        // are what the server hands out and what the DFU start must carry.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(zip);
        out.putNextEntry(new ZipEntry("application.bin"));
        out.write(new byte[]{7, 7, 7, 7});
        out.close();
        byte[] firmware = zip.toByteArray();
        StandInServer server = new StandInServer().start().firmware(firmware);
        try {
            // Pointing DownloadUtil at the local server's url sends the download there, and the
            // finally block stops the server even when an assertion fails.
            DownloadUtil.server = server.url();
            watchUp();
            ActivityController<RecoveryActivity> recovery = Robolectric.buildActivity(RecoveryActivity.class).setup();
            recovery.get().findViewById(R.id.seldev).performClick();
            Intent pick = shadowOf(recovery.get()).getNextStartedActivity();
            // The device list is opened with the rec extra set, and choosing row 0 closes it.
            assertTrue(pick.getBooleanExtra("rec", false));
            DevListActivity list = Robolectric.buildActivity(DevListActivity.class, pick).setup().get();
            ((ListView) list.findViewById(R.id.listview)).performItemClick(null, 0, 0);
            idle();
            assertTrue(list.isFinishing());

            // Cycling the screen through pause and resume makes it show the chosen watch's name.
            recovery.pause().stop().restart().start().resume();
            assertEquals(WatchStandIn.NAME,
                    ((TextView) recovery.get().findViewById(R.id.findtxt)).getText().toString());
            // Clearing the services started so far leaves only those the recover tap starts.
            shadowOf(app).clearStartedServices();
            recovery.get().findViewById(R.id.rectxt).performClick();
            Intent dfu = assertDfuStarted(firmware);

            // The stand-in is no watch in its bootloader: the library finds no DFU service on it,
            // reports the error, and the screen closes its progress dialog.
            Robolectric.buildService(DfuService.class, dfu).create().startCommand(0, 1);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress.isShowing());
            // Polls up to 100 times 100 ms, 10 s in all, for the reported error to close the
            // dialog.
            for (int i = 0; i < 100 && progress.isShowing(); i++) {
                waitFor(100);
            }
            assertFalse(progress.isShowing());
        } finally {
            server.stop();
        }
    }
}
