/*
 * Lets the user edit age, sex, height and weight and sends them to the device as one command
 * through BleHandler. It keeps them with Tools only once a reply reports success. onCreate reads
 * the stored values into the public fields and builds a four-row list. Tapping a row opens a
 * picker or action sheet that rewrites one field. Save packs the fields, and update handles the
 * reply while the activity is started. On success it stores the fields, then either closes or,
 * during first setup, opens MainActivity before closing.
 */
package com.zalderia.health.thr;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.addapp.pickers.common.LineConfig;
import cn.addapp.pickers.listeners.OnItemPickListener;
import cn.addapp.pickers.picker.SinglePicker;

import com.baoyz.actionsheet.ActionSheet;
import com.zalderia.health.BaseActivity;
import com.zalderia.health.MainActivity;
import com.zalderia.health.R;
import com.zalderia.health.action.MyOnClickListener;
import com.zalderia.health.adapter.UserAdapter;
import com.zalderia.health.observer.SubObserver;
import com.zalderia.health.tools.BleHandler;
import com.zalderia.health.tools.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements java.util.Observer so device replies arrive in update; the public int fields are the
 * values being edited, sent by save and stored on success.
 */
public class UserActivityBak extends BaseActivity implements Observer {
    ListView listview;
    UserAdapter userAdapter;
    /**
     * Read from the "ttttt" extra, with 0 as the default; 1 is first setup, where back hides the
     * app and a successful save continues to MainActivity.
     */
    int firstSetup = 0;

    /**
     * Working copies seeded from Tools in onCreate; the pickers change only these, and storage is
     * touched only after a confirmed save.
     */
    public int age;
    public int sex;
    public int kg;
    public int cm;

    @Override
    public void update(Observable observable, Object o) {
        // Expects a Map whose "key" and "charIndex" values print as ints; a missing entry throws
        // NullPointerException and a non-numeric one NumberFormatException.
        Map<String, Object> objs = (Map<String, Object>) o;
        int key = Integer.parseInt(objs.get("key").toString());
        int charIndex = Integer.parseInt(objs.get("charIndex").toString());

        if (key == 1) {
            // Key 1 carries the reply bytes; requiring 0x01, 0x03 at the front matches the header
            // save sends, so replies to other commands are ignored.
            byte[] smsg = (byte[]) objs.get("smsg");
            //保存是否成功 1 失败 0 成功
            if (smsg[0] == 1 && smsg[1] == 3) {
                // A nonzero status byte at index 4 reports failure; the fields stay unsaved and
                // the screen stays open so Save can be tried again.
                if (smsg[4] == 0) {
                    Tools.showAlert3(this, getString(R.string.save_success));
                    // The four values are stored before the screen closes or MainActivity starts,
                    // so the next screen reads the confirmed profile.
                    Tools.saveAge(age, UserActivityBak.this);
                    Tools.saveSex(sex, UserActivityBak.this);
                    Tools.saveKg(kg, UserActivityBak.this);
                    Tools.saveCm(cm, UserActivityBak.this);
                    // Outside first setup the user came from another screen, so finishing returns
                    // there.
                    if (firstSetup == 0) {
                        finish();
                    } else {
                        // In first setup, MainActivity is started before this screen finishes, so
                        // the app moves on instead of going back to whatever launched setup.
                        Intent mainIntent = new Intent(UserActivityBak.this, MainActivity.class);
                        startActivity(mainIntent);
                        finish();
                    }
                } else {
                    Tools.showAlert3(this, getString(R.string.save_failed));
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and removing in onStop means replies are handled only while the
        // activity is started; one that comes while stopped is not seen here.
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
        setContentView(R.layout.activity_user);
        firstSetup = getIntent().getIntExtra("ttttt", 0);
        age = Tools.readAge(UserActivityBak.this);
        sex = Tools.readSex(UserActivityBak.this);
        kg = Tools.readKg(UserActivityBak.this);
        cm = Tools.readCm(UserActivityBak.this);
        changeTitle(getString(R.string.personal_info));
        showRightText(getString(R.string.save), new MyOnClickListener() {
            @Override
            public void onClick(View btn) {
                save();
            }
        });

        // The back control is hidden during first setup, in line with onKeyDown, which does not
        // let back close the screen then.
        if (firstSetup == 0) {
            showBack();
        }

        listview = findViewById(R.id.listview);

        List<String> titles = new ArrayList<>();
        titles.add(getString(R.string.age));
        titles.add(getString(R.string.sex));
        titles.add(getString(R.string.height));
        titles.add(getString(R.string.weight));

        List<String> glist = new ArrayList<>();
        glist.add("0");
        userAdapter = new UserAdapter(UserActivityBak.this, titles, glist);
        listview.setAdapter(userAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row position maps to the field in title order: 0 age, 1 sex, 2 height, 3
                // weight.
                if (i == 0) {
                    List<String> alist = new ArrayList<>();

                    // Ages 6 through 120, 115 entries, so a list index is the age minus 6.
                    for (int j = 6; j < 121; j++) {
                        alist.add(j + "");
                    }

                    SinglePicker<String> picker = new SinglePicker(UserActivityBak.this, alist);
                    picker.setCanLoop(false);

                    picker.setTopBackgroundColor(0xFFEEEEEE);
                    picker.setTopHeight(50);
                    picker.setTopLineColor(0xFF33B5E5);
                    picker.setTopLineHeight(1);
                    picker.setTitleText(getString(R.string.pls_select));
                    picker.setTitleTextColor(0xFF999999);
                    picker.setTitleTextSize(12);
                    picker.setCancelTextColor(0xFF33B5E5);
                    picker.setCancelTextSize(13);
                    picker.setSubmitTextColor(0xFF33B5E5);
                    picker.setSubmitTextSize(13);
                    picker.setSelectedTextColor(0xFFEE0000);
                    picker.setUnSelectedTextColor(0xFF999999);

                    LineConfig config = new LineConfig();
                    config.setColor(0xFFEE0000);//线颜色
                    config.setAlpha(140);//线透明度
                    config.setRatio(1.0f / 8.0f);//线比率
                    picker.setLineConfig(config);

                    picker.setItemWidth(200);
                    picker.setBackgroundColor(0xFFE1E1E1);

                    // The current age is preselected: age 40 gives index 34, the entry "40".
                    picker.setSelectedIndex(age - 6);
                    picker.setOnItemPickListener(new OnItemPickListener<String>() {
                        @Override
                        public void onItemPicked(int index, String item) {
                            // Index 34 becomes age 40 again; the list is redrawn, but nothing is
                            // sent until Save.
                            age = (index + 6);
                            userAdapter.notifyDataSetChanged();
                        }
                    });
                    picker.show();
                } else if (i == 1) {
                    // Besides Cancel there are two choices, indexed in the order given to
                    // setOtherButtonTitles, so male sets sex to 0 and female to 1. Cancel or an
                    // outside touch changes nothing, since onDismiss is empty.
                    ActionSheet.createBuilder(getApplication(), getSupportFragmentManager())
                            .setCancelButtonTitle(getString(R.string.cancel))
                            .setOtherButtonTitles(getString(R.string.male), getString(R.string.female))
                            .setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {
                        @Override
                        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                        }

                        @Override
                        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                            sex = index;
                            userAdapter.notifyDataSetChanged();
                        }
                    }).show();
                } else if (i == 2) {
                    List<String> alist = new ArrayList<>();

                    // Heights 100 to 250, 151 entries labelled with a literal "cm"; the index is
                    // cm minus 100.
                    for (int j = 100; j < 251; j++) {
                        alist.add(j + "cm");
                    }

                    SinglePicker<String> picker = new SinglePicker(UserActivityBak.this, alist);
                    picker.setCanLoop(false);

                    picker.setTopBackgroundColor(0xFFEEEEEE);
                    picker.setTopHeight(50);
                    picker.setTopLineColor(0xFF33B5E5);
                    picker.setTopLineHeight(1);
                    picker.setTitleText(getString(R.string.pls_select));
                    picker.setTitleTextColor(0xFF999999);
                    picker.setTitleTextSize(12);
                    picker.setCancelTextColor(0xFF33B5E5);
                    picker.setCancelTextSize(13);
                    picker.setSubmitTextColor(0xFF33B5E5);
                    picker.setSubmitTextSize(13);
                    picker.setSelectedTextColor(0xFFEE0000);
                    picker.setUnSelectedTextColor(0xFF999999);

                    LineConfig config = new LineConfig();
                    config.setColor(0xFFEE0000);//线颜色
                    config.setAlpha(140);//线透明度
                    config.setRatio(1.0f / 8.0f);//线比率
                    picker.setLineConfig(config);

                    picker.setItemWidth(200);
                    picker.setBackgroundColor(0xFFE1E1E1);

                    // A stored height of 180 selects index 80, and picking index 80 sets cm back
                    // to 180.
                    picker.setSelectedIndex(cm - 100);
                    picker.setOnItemPickListener(new OnItemPickListener<String>() {
                        @Override
                        public void onItemPicked(int index, String item) {
                            cm = (index + 100);
                            userAdapter.notifyDataSetChanged();
                        }
                    });
                    picker.show();
                } else if (i == 3) {
                    List<String> alist = new ArrayList<>();

                    // Weights 30 to 200, 171 entries labelled with a literal "kg"; the index is kg
                    // minus 30, so 72 kg sits at index 42.
                    for (int j = 30; j < 201; j++) {
                        alist.add(j + "kg");
                    }

                    SinglePicker<String> picker = new SinglePicker(UserActivityBak.this, alist);
                    picker.setCanLoop(false);

                    picker.setTopBackgroundColor(0xFFEEEEEE);
                    picker.setTopHeight(50);
                    picker.setTopLineColor(0xFF33B5E5);
                    picker.setTopLineHeight(1);
                    picker.setTitleText(getString(R.string.pls_select));
                    picker.setTitleTextColor(0xFF999999);
                    picker.setTitleTextSize(12);
                    picker.setCancelTextColor(0xFF33B5E5);
                    picker.setCancelTextSize(13);
                    picker.setSubmitTextColor(0xFF33B5E5);
                    picker.setSubmitTextSize(13);
                    picker.setSelectedTextColor(0xFFEE0000);
                    picker.setUnSelectedTextColor(0xFF999999);

                    LineConfig config = new LineConfig();
                    config.setColor(0xFFEE0000);//线颜色
                    config.setAlpha(140);//线透明度
                    config.setRatio(1.0f / 8.0f);//线比率
                    picker.setLineConfig(config);

                    picker.setItemWidth(200);
                    picker.setBackgroundColor(0xFFE1E1E1);

                    picker.setSelectedIndex(kg - 30);
                    picker.setOnItemPickListener(new OnItemPickListener<String>() {
                        @Override
                        public void onItemPicked(int index, String item) {
                            kg = (index + 30);
                            userAdapter.notifyDataSetChanged();
                        }
                    });
                    picker.show();
                }
            }
        });
    }

    public void save() {
        // The command is the 0x01 0x03 header followed by height, weight, sex and age, one byte
        // each. A cast keeps only the low eight bits, so a height of 200 is held as -56 with bit
        // pattern 0xC8, read as 200 when unsigned.
        byte[] smsg = {0x01, 0x03, (byte) cm, (byte) kg, (byte) (sex), (byte) age};
        // The raw six bytes are passed through Tools.makeSend, and its result is what BleHandler
        // sends.
        smsg = Tools.makeSend(smsg);
        BleHandler.getInstance(this.getApplication()).sendMsg(smsg);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press is acted on; repeats and other keys take the default path.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            // In first setup, back sends the whole task to the background instead of finishing
            // this activity; any other value uses the default back handling.
            if (firstSetup == 1) {
                moveTaskToBack(true);
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }

        // Returning true consumes the back press, so the default handler does not also finish the
        // activity.
        return true;
    }
}
