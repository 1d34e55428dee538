/*
 * Shows distance, weight and time unit choices in a list whose adapter also handles the taps, so
 * the adapter's select1 to select3 fields hold the current picks. The Save button sends those
 * picks to the Bluetooth device, and the reply, received through the SubObserver registration held
 * between onStart and onStop, decides whether the picks are stored with Tools.saveUnit and the
 * screen closes.
 */
package com.zalderia.health.thr;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.zalderia.health.BaseActivity;
import com.zalderia.health.R;
import com.zalderia.health.action.MyOnClickListener;
import com.zalderia.health.adapter.UnitSelectAdapter;
import com.zalderia.health.observer.SubObserver;
import com.zalderia.health.tools.BleHandler;
import com.zalderia.health.tools.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * 单位设置
 */
public class UnitSelectActivity extends BaseActivity implements Observer {
    ListView listview;
    UnitSelectAdapter unitSelectAdapter;

    //处理蓝牙消息
    @Override
    public void update(Observable o, Object arg) {
        Map<String, Object> objs = (Map<String, Object>) arg;
        int key = Integer.parseInt(objs.get("key").toString());
        int charIndex = Integer.parseInt(objs.get("charIndex").toString());
        if (key == 1) {
            byte[] msgs = (byte[]) objs.get("smsg");
            // A reply starting with 1 and 4 answers the command from unitsave; byte 4 equal to
            // zero means the device accepted it, so the picks are saved as units 1 to 3 and the
            // activity finishes, while any other value leaves storage unchanged and keeps the
            // screen open.
            if (msgs[0] == 1 && msgs[1] == 4) {
                //保存单位
                if (msgs[4] == 00) {
                    //msgs[4] 为 0 成功 其他失败
                    Tools.showAlert3(this, getString(R.string.save_success));

                    Tools.saveUnit(1,unitSelectAdapter.select1,_context);
                    Tools.saveUnit(2,unitSelectAdapter.select2,_context);
                    Tools.saveUnit(3,unitSelectAdapter.select3,_context);
                    finish();

                } else {
                    Tools.showAlert3(this, getString(R.string.save_failed));
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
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
        setContentView(R.layout.activity_unit_select);
        changeTitle(getString(R.string.unit_settings));

        _context = this;

        showBack();
        showRightText(getString(R.string.save), new MyOnClickListener() {
            @Override
            public void onClick(View btn) {
                unitsave();
            }
        });

        listview = (ListView) this.findViewById(R.id.listview);

        List<String> unitNames = new ArrayList<String>();
        unitNames.add(getString(R.string.km));
        unitNames.add(getString(R.string.mile));
        unitNames.add(getString(R.string.kg));
        unitNames.add(getString(R.string.lb));
        unitNames.add(getString(R.string.xxh));
        unitNames.add(getString(R.string.xh));

        // Each group entry joins a label and a number with a colon and is handed to
        // UnitSelectAdapter along with the six unit names above.
        List<String> glist = new ArrayList<>();
        glist.add(getString(R.string.distance)+":0");
        glist.add(getString(R.string.weight)+":2");
        glist.add(getString(R.string.time)+":4");

        unitSelectAdapter = new UnitSelectAdapter(_context,unitNames,glist);
        listview.setAdapter(unitSelectAdapter);
        // The adapter is also the click listener, so taps update its select fields directly and
        // unitsave reads them from there.
        listview.setOnItemClickListener(unitSelectAdapter);




    }

    public void unitsave() {
        // Six-byte command: 1, 4, select1, select2, a fixed 0, select3, passed through
        // Tools.makeSend before sending; nothing is stored until the reply arrives in update.
        byte[] smsg = new byte[]{0x01, 0x04, (byte) unitSelectAdapter.select1, (byte) unitSelectAdapter.select2, 0x00, (byte) unitSelectAdapter.select3};
        smsg = Tools.makeSend(smsg);
        BleHandler.getInstance(getApplication()).sendMsg(smsg);

    }
}
