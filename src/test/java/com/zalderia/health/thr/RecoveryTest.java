package com.zalderia.health.thr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.zalderia.health.AppTest;
import com.zalderia.health.R;
import com.zalderia.health.one.DevListActivity;
import com.zalderia.health.server.StandInServer;
import com.zalderia.health.tools.DownloadUtil;
import com.zalderia.health.watch.WatchStandIn;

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
        recovery.findViewById(R.id.rectxt).performClick();
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                app.getString(R.string.select_equipment)));
    }

    @Test
    public void recoverTheChosenWatchDownloadsTheFirmwareAndStartsTheDfu() throws Exception {
        byte[] firmware = {'P', 'K', 3, 4, 7, 7};
        StandInServer server = new StandInServer().start().firmware(firmware);
        try {
            DownloadUtil.server = server.url();
            watchUp();
            ActivityController<RecoveryActivity> recovery = Robolectric.buildActivity(RecoveryActivity.class).setup();
            recovery.get().findViewById(R.id.seldev).performClick();
            Intent pick = shadowOf(recovery.get()).getNextStartedActivity();
            assertTrue(pick.getBooleanExtra("rec", false));
            DevListActivity list = Robolectric.buildActivity(DevListActivity.class, pick).setup().get();
            ((ListView) list.findViewById(R.id.listview)).performItemClick(null, 0, 0);
            idle();
            assertTrue(list.isFinishing());

            recovery.pause().stop().restart().start().resume();
            assertEquals(WatchStandIn.NAME,
                    ((TextView) recovery.get().findViewById(R.id.findtxt)).getText().toString());
            shadowOf(app).clearStartedServices();
            recovery.get().findViewById(R.id.rectxt).performClick();
            assertDfuStarted(firmware);
        } finally {
            server.stop();
        }
    }
}
