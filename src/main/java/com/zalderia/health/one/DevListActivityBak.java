/*
 * Shows device names for the user to rescan or choose. A choice calls conBle and shows a progress
 * dialog, or calls recBle when the starting intent carried rec true. Results come back through
 * update as numbered SubObserver events. These are received only while the activity is started,
 * since onStart registers it and onStop unregisters it. A 103 event shows a success alert and
 * closes the screen without opening any other screen.
 */
package com.zalderia.health.one;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalderia.health.BaseActivity;
import com.zalderia.health.MyApplication;
import com.zalderia.health.R;
import com.zalderia.health.action.MyOnClickListener;
import com.zalderia.health.adapter.DevListAdapter;
import com.zalderia.health.observer.SubObserver;
import com.zalderia.health.tools.BleHandler;
import com.zalderia.health.tools.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class DevListActivityBak extends BaseActivity implements Observer {

    ListView listview;

    List<String> msglist = new ArrayList<String>();

    DevListAdapter adapter;

    /**
     * Read once in onCreate from the rec extra, defaulting to false; the item click handler uses
     * it to choose between conBle and recBle.
     */
    boolean rec;

    @Override
    public void update(Observable observable, Object obdata) {
        // The payload must be a Map with a key entry and, for 700, a msg entry; a key that does
        // not parse as an int throws, and unknown values fall through every branch.
        int key = Integer.parseInt(((Map<String, Object>) obdata).get("key")
                .toString());
        if (key == 700) {
            msglist.clear();
            String dev_ids = ((Map<String, Object>) obdata).get("msg")
                    .toString();
            System.out.print("bbbb====" + dev_ids);
            // Each 700 event replaces the whole list: msg X,Y,Z gives three rows, and an empty msg
            // gives a single empty row.
            String[] devs = dev_ids.split(",");
            for (String dev : devs) {
                msglist.add(dev);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else if (key == 101) {
            setRightEnable(true);
        } else if (key == 102) {
            // 102 only dismisses the dialog and leaves the screen open.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } else if (key == 103) {

            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // 103 closes the screen after the alert; 104 closes it without one.
            Tools.showAlert3(_context, getString(R.string.success));
            finish();
        } else if (key == 104) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            finish();
        }
    }

    private ProgressDialog progressDialog;

    @Override
    protected void onStart() {
        super.onStart();
        // Registration here pairs with removal in onStop, so the shared SubObserver does not keep
        // this activity after it stops.
        SubObserver.getInstance().addObs(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SubObserver.getInstance().delObs(DevListActivityBak.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_list);
        rec = getIntent().getBooleanExtra("rec", false);

        // disBle runs on every creation, before the permission check and list setup.
        BleHandler.getInstance(_context).disBle();

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)) {
                // Asked again after an earlier refusal; the setup below runs either way.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
            } else {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            1);
                }
            }
        }

        changeTitle(getString(R.string.connect_equipment));

        showRightText(getString(R.string.refresh), new MyOnClickListener() {

            @Override
            public void onClick(View btn) {
                msglist.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                BleHandler.getInstance(_context).searchDev();
                setRightEnable(false);
            }
        });
        showBack();
        // Starts from the names already in MyApplication's devList, added into msglist; later 700
        // events replace them.
        msglist.addAll(MyApplication.getInstance().devList);

        listview = (ListView) findViewById(R.id.listview);
        adapter = new DevListAdapter(_context, msglist);
        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                    long id) {
                String dev_name = msglist.get(position);

                if (!rec) {
                    BleHandler.getInstance(_context).conBle(dev_name);
                    // The dialog cannot be cancelled by the user; in this class it is dismissed
                    // only by a 102, 103 or 104 event.
                    progressDialog = ProgressDialog.show(DevListActivityBak.this,
                            getString(R.string.prompt),
                            getString(R.string.connect_equipment), true, false);
                } else {
                    BleHandler.getInstance(_context).recBle(dev_name);
                }

            }
        });
    }
}
