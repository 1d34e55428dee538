/*
 * Lets the user choose one of three screen intensity levels and send the choice to the connected
 * device over Bluetooth. Replies arrive through the Observer callback, which is registered with
 * SubObserver only between onStart and onStop. When a reply with the expected first bytes reports
 * success, the chosen row index is saved under "screenintensity" and the activity finishes with
 * RESULT_OK.
 */
package com.zalderia.health.thr;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.zalderia.health.BaseActivity;
import com.zalderia.health.R;
import com.zalderia.health.action.MyOnClickListener;
import com.zalderia.health.adapter.ScreenSelectAdapter;
import com.zalderia.health.observer.SubObserver;
import com.zalderia.health.tools.BleHandler;
import com.zalderia.health.tools.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class ScreenSelectActivity extends BaseActivity implements Observer {

    ListView listview;
    ScreenSelectAdapter screenSelectAdapter;

    @Override
    public void update(Observable o, Object arg) {

        // The argument must be a map whose "key" and "charIndex" entries are present and numeric,
        // since parseInt runs on both before anything else.
        Map<String, Object> objs = (Map<String, Object>) arg;

        int key = Integer.parseInt(objs.get("key").toString());
        int charIndex = Integer.parseInt(objs.get("charIndex").toString());

        // Only key 1 carries received bytes under "smsg". A reply whose first two bytes are 0x01
        // and 0x14 must also have at least five bytes, because the status is read at index 4, and
        // zero there means success.
        if (key == 1) {
            byte[] msgs = (byte[]) objs.get("smsg");
            if (msgs[0] == 0x01 && msgs[1] == 0x14) {
                if (msgs[4] == 0x0) {
                    Tools.showAlert3(this, getString(R.string.save_success));
                    // Saves the adapter's select1, the row index from 0 to 2, rather than the text
                    // of the row.
                    Tools.saveInt("screenintensity", screenSelectAdapter.select1, _context);
                    setResult(RESULT_OK);
                    finish();
                } else
                    Tools.showAlert3(this, getString(R.string.save_failed));
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering in onStart and removing in onStop means replies that arrive while the screen
        // is stopped are not handled here.
        SubObserver.getInstance().addObs(this);
    }


    @Override
    protected void onStop() {
        super.onStop();
        SubObserver.getInstance().delObs(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_select);
        changeTitle(getString(R.string.screen_intensity));
        _context = this;
        showBack();
        showRightText(getString(R.string.save), new MyOnClickListener() {
            @Override
            public void onClick(View btn) {
                sendSelection();
            }
        });
        listview = (ListView) findViewById(R.id.listview);

        // The rows are added in the order low, middle, high, which gives row indexes 0, 1 and 2 as
        // used by sendSelection.
        List<String> levels = new ArrayList<>();
        levels.add(getString(R.string.screen_intensity_low));
        levels.add(getString(R.string.screen_intensity_middle));
        levels.add(getString(R.string.screen_intensity_high));
        List<String> glist = new ArrayList<>();

        screenSelectAdapter = new ScreenSelectAdapter(_context, levels, glist);

        listview.setAdapter(screenSelectAdapter);

        // The adapter handles row clicks itself, and sendSelection later reads its select1 field.
        listview.setOnItemClickListener(screenSelectAdapter);
    }


    public void sendSelection() {
        int select1 = screenSelectAdapter.select1;
        byte[] smsg;
        // A value of -1 means no row is chosen, so a toast is shown and nothing is sent. Values 0
        // to 2 each build a frame with Tools.makeSend and send it. Any other value sends nothing.
        switch (select1) {
            case -1:
                Toast.makeText(this, R.string._notset, Toast.LENGTH_LONG).show();
                break;
            case 0:
                smsg = Tools.makeSend(new byte[]{});
                BleHandler.getInstance(getApplication()).sendMsg(smsg);
                break;
            case 1:
                smsg = Tools.makeSend(new byte[]{});
                BleHandler.getInstance(getApplication()).sendMsg(smsg);
                break;
            case 2:
                smsg = Tools.makeSend(new byte[]{});
                BleHandler.getInstance(getApplication()).sendMsg(smsg);
                break;
        }
    }
}
