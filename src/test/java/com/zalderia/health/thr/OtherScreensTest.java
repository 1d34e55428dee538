/*
 * Checks five settings screens that need no bound watch: each test builds its activity directly,
 * acts on its views, and reads back what was kept in the smartam SharedPreferences or, for the
 * phone book, through Tools.getPhone. save taps nav_right, the saving button on these screens, and
 * prefs opens the same preferences file the screens write.
 */
package com.zalderia.health.thr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalderia.health.AppTest;
import com.zalderia.health.R;
import com.zalderia.health.model.PhoneModel;
import com.zalderia.health.tools.Tools;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class OtherScreensTest extends AppTest {

    private SharedPreferences prefs() {
        return app.getSharedPreferences("smartam", 0);
    }

    private static void save(Activity activity) {
        activity.findViewById(R.id.nav_right).performClick();
    }

    @Test
    public void broadcastFrequencyStoresTheChosenMode() {
        BbpdActivity activity = Robolectric.buildActivity(BbpdActivity.class).setup().get();
        View conview = activity.findViewById(R.id.conview);
        // After choosing the view tagged 20000, its partner 20001 shows and 10001 hides, and the
        // number saved is 2 rather than any tag value.
        conview.findViewWithTag("20000").performClick();
        assertEquals(View.VISIBLE, conview.findViewWithTag("20001").getVisibility());
        assertEquals(View.INVISIBLE, conview.findViewWithTag("10001").getVisibility());
        save(activity);
        assertEquals(2, prefs().getInt("bbpdmode", 0));
    }

    @Test
    public void morningHeartRateKeepsOnlyValuesFrom30To200() {
        BzcmActivity activity = Robolectric.buildActivity(BzcmActivity.class).setup().get();
        EditText edit = (EditText) activity.findViewById(R.id.edittxt);
        // The field opens at 60 when nothing is stored; 250 lies above the 30-200 range, so saving
        // only shows the range toast, and a freshly built screen showing 72 proves the later
        // in-range value was kept.
        assertEquals("60", edit.getText().toString());
        edit.setText("250");
        save(activity);
        assertEquals(app.getString(R.string.input) + "30-200", ShadowToast.getTextOfLatestToast());
        edit.setText("72");
        save(activity);
        BzcmActivity again = Robolectric.buildActivity(BzcmActivity.class).setup().get();
        assertEquals("72", ((EditText) again.findViewById(R.id.edittxt)).getText().toString());
    }

    @Test
    public void airplaneModeButtonStoresNothing() {
        FlyModelActivity activity = Robolectric.buildActivity(FlyModelActivity.class).setup().get();
        activity.findViewById(R.id.openbtn).performClick();
        // Tapping openbtn writes no preference at all and keeps the screen open.
        assertTrue(prefs().getAll().isEmpty());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void trainingModeStoresTheModeAndTheStages() throws Exception {
        WorkModeActivity activity = Robolectric.buildActivity(WorkModeActivity.class).setup().get();
        // Opening the screen already stores three stages under workmode, so the default list
        // exists before any save.
        assertEquals(3, new JSONArray(prefs().getString("workmode", "[]")).length());
        View conview = activity.findViewById(R.id.conview);
        activity.findViewById(R.id.addtxt).performClick();
        // addtxt adds a stage and shows the view tagged 500; saving after choosing 40000 stores
        // mode 4 and a fourth stage whose time is the string 20.
        assertEquals(View.VISIBLE, conview.findViewWithTag("500").getVisibility());
        conview.findViewWithTag("40000").performClick();
        save(activity);
        assertEquals(4, prefs().getInt("wmode", 0));
        JSONArray stages = new JSONArray(prefs().getString("workmode", "[]"));
        assertEquals(4, stages.length());
        assertEquals("20", stages.getJSONObject(3).getString("time"));
    }

    @Test
    public void phoneBookAddsAContactThroughItsFooter() {
        ActivityController<PhoneActivity> book = Robolectric.buildActivity(PhoneActivity.class).setup();
        ListView list = (ListView) book.get().findViewById(R.id.listview);
        // The adapter also counts the footer, so footers are subtracted to get the number of
        // contacts, and the book starts empty.
        assertEquals(0, list.getAdapter().getCount() - list.getFooterViewsCount());
        book.get().findViewById(R.id.addbtn).performClick();
        Intent add = shadowOf(book.get()).getNextStartedActivity();
        assertEquals(PhoneAddActivity.class.getName(), add.getComponent().getClassName());

        PhoneAddActivity adding = Robolectric.buildActivity(PhoneAddActivity.class, add).setup().get();
        ((EditText) adding.findViewById(R.id.nametxt)).setText("Ann");
        save(adding);
        // A contact with a name but no phone number is not saved and the screen stays open.
        assertFalse(adding.isFinishing());
        ((EditText) adding.findViewById(R.id.phonetxt)).setText("5550100");
        save(adding);
        assertTrue(adding.isFinishing());

        // The stop, restart and resume cycle makes the book reload into the same ListView, which
        // then holds the one stored contact.
        book.stop().restart().start().resume();
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
        PhoneModel stored = Tools.getPhone(app).get(0);
        assertEquals("Ann", stored.name);
        assertEquals("5550100", stored.phone);
        assertEquals("Ann", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.tv_phone_name)).getText().toString());
    }
}
