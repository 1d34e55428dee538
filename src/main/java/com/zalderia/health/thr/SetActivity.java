/*
 * Lists the bracelet's settings and acts on each entry. A tap opens another screen, shows a picker
 * or dialog, or sends a packet through the BleHandler singleton. Senders build their payload with
 * Tools.makeSend, usually save the setting locally, and then refresh the list. The device's
 * replies come back through update(), which is registered with SubObserver only between onStart
 * and onStop. Each reply matched there shows a success or failure alert. The auto-heart-rate
 * interval lives in the shared field autoH: onCreate reads it, the picker changes it, saveAutoH
 * sends it, and update persists it once the device confirms.
 */
package com.zalderia.health.thr;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.addapp.pickers.common.LineConfig;
import cn.addapp.pickers.listeners.OnItemPickListener;
import cn.addapp.pickers.picker.SinglePicker;

import com.baoyz.actionsheet.ActionSheet;
import com.wevey.selector.dialog.DialogInterface;
import com.wevey.selector.dialog.MDAlertDialog;
import com.zalderia.health.BaseActivity;
import com.zalderia.health.R;
import com.zalderia.health.adapter.SetAdapter;
import com.zalderia.health.login.LoginActivity;
import com.zalderia.health.observer.SubObserver;
import com.zalderia.health.product.ProductUtil;
import com.zalderia.health.tools.BleHandler;
import com.zalderia.health.tools.OrderNo;
import com.zalderia.health.tools.Tools;
import com.zalderia.health.weathers.WeatherUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class SetActivity extends BaseActivity implements Observer {
    /**
     * Shows the fifteen titles built in onCreate; a row's position picks the branch in the click
     * listener.
     */
    ListView listview;
    SetAdapter setAdapter;
    /**
     * Auto heart-rate interval, from 0 to 60 in steps of 10. The picker uses autoH/10 as its
     * index, and 0 switches the feature off in saveAutoH.
     */
    public int autoH=0;

    @Override
    public void update(Observable o, Object arg) {
        Map<String, Object> map = (Map<String, Object>) arg;
        int key = Integer.parseInt(map.get("key").toString());
        int charIndex = Integer.parseInt(map.get("charIndex").toString());
        if (key == 1) {
            byte[] datas = (byte[]) map.get("smsg");
            if(datas[0]==1&&datas[1]==10) {
                if (datas[4] == 0x00) {
                    Tools.showAlert3(this, getString(R.string.save_success));
                } else {
                    Tools.showAlert3(this, getString(R.string.save_failed));
                }
            }else if(datas[0]==1&&datas[1]==0x0c) {
                if (datas[4] == 0x00) {
                    Tools.showAlert3(this, getString(R.string.save_success));
                    // Stores autoH only after the device accepts it, so a failed send leaves the
                    // old value in storage. The 0x13, 0x08 and 3/0x0d branches store the current
                    // autoH in the same way.
                    Tools.saveAuto(autoH,_context);
                } else {
                    Tools.showAlert3(this, getString(R.string.save_failed));
                }
            }
            else if(datas[0]==1&&datas[1]==0x13) {
                if (datas[4] == 0x00) {
                    Tools.showAlert3(this, getString(R.string.save_success));
                    Tools.saveAuto(autoH,_context);
                } else {
                    Tools.showAlert3(this, getString(R.string.save_failed));
                }
            }
            else if(datas[0]==1&&datas[1]==0x08) {
                if (datas[4] == 0x00) {
                    Tools.showAlert3(this, getString(R.string.save_success));
                    Tools.saveAuto(autoH,_context);
                } else {
                    Tools.showAlert3(this, getString(R.string.save_failed));
                }
            }
            else if(datas[0]==3&&datas[1]==0x0d) {
                if (datas[4] == 0x00) {
                    Tools.showAlert3(this, getString(R.string.save_success));
                    Tools.saveAuto(autoH,_context);
                } else {
                    Tools.showAlert3(this, getString(R.string.save_failed));
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is tied to visibility. Replies that arrive while another screen is on top,
        // for example after opening NotiActivity, reach no alert here.
        SubObserver.getInstance().addObs(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Must pair with addObs in onStart so the singleton does not keep delivering to a stopped
        // activity.
        SubObserver.getInstance().delObs(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set);
        changeTitle(getString(R.string.my_equipment));
        showBack();
        listview = findViewById(R.id.listview);
        // The order of these titles is the contract with the click listener's position checks.
        // Moving one means renumbering the branches and the request codes that depend on them.
        List<String> titles = new ArrayList<>();
        titles.add(getString(R.string.prompt_notice));
        titles.add(getString(R.string.sedentary_reminder));
        titles.add(getString(R.string.alarm_clock));
        titles.add(getString(R.string.automatic_detection_of_heart_rate));
        titles.add(getString(R.string.find_bracelet));
        titles.add(getString(R.string.dangerous_heart_rate_warning));
        titles.add(getString(R.string.screen_lightening_when_the_wrist_is_raised));
        titles.add(getString(R.string.wearing_position));
        titles.add(getString(R.string.skin_color));
        titles.add(getString(R.string.screen_intensity));
        titles.add(getString(R.string.undisturbed));
        titles.add(getString(R.string.send_weather_forecast));
        titles.add(getString(R.string.restore_factory_settings));
        titles.add(getString(R.string.upgrade_software));
        titles.add(getString(R.string.disconnect_connection));
        List<String> glist = new ArrayList<>();
        glist.add("0");
        glist.add("12");
        glist.add("13");
        glist.add("14");
        // Read before the adapter and picker are built, so the first picker shows the stored
        // interval.
        autoH=Tools.readAuto(_context);
        setAdapter = new SetAdapter(this, titles,glist);
        listview.setAdapter(setAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Each branch runs only for its position and, for most rows, only when ProductUtil
                // or OrderNo reports that the connected product supports it. A tap on an
                // unsupported row, or on position 6, which has no branch, does nothing.
                if (position == 0&& ProductUtil.isShowdevice20View(_context)) {
                    // Opens the notification screen only when this app is already an enabled
                    // notification listener. Otherwise it sends the user to the system screen that
                    // grants that access.
                    if (notificationListenerEnable()) {
                        Intent intent = new Intent(_context, NotiActivity.class);
                        startActivity(intent);
                    }else {
                        startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                    }
                } else if (position == 1&& ProductUtil.isShowdevice21View(_context)) {
                    Intent intent = new Intent(_context, LongSitActivity.class);
                    startActivity(intent);

                } else if (position == 2&& ProductUtil.isShowdevice22View(_context)) {
                    Intent intent = new Intent(_context, ClockActivity.class);
                    startActivity(intent);

                } else if (position == 3&&ProductUtil.isShowdevice24View(_context)) {
                    List<String> alist = new ArrayList<>();
                    // Builds seven labels, 0, 10, …, 60, each followed by the minutes string, so
                    // index i stands for i*10.
                    for (int j = 0; j < 7; j++) {
                        alist.add(j * 10 + getString(R.string.minz));
                    }
                    SinglePicker<String> picker = new SinglePicker<>(SetActivity.this, alist);
                    picker.setCanLoop(false);//禁用循环
                    picker.setTopBackgroundColor(0xffeeeeee);
                    picker.setTopHeight(50);
                    picker.setTopLineColor(0xff33b5e5);
                    picker.setTopLineHeight(1);
                    picker.setTitleText(getString(R.string.pls_select));
                    picker.setSubmitText(getString(R.string.ok));
                    picker.setTitleTextColor(0xff999999);
                    picker.setTitleTextSize(12);
                    picker.setCancelTextColor(0xff33b5e5);
                    picker.setCancelTextSize(13);
                    picker.setSubmitTextColor(0xff33b5e5);
                    picker.setSubmitTextSize(13);
                    picker.setSelectedTextColor(0xffEE0000);//确定项的字体颜色
                    picker.setUnSelectedTextColor(0xff999999);
                    LineConfig config = new LineConfig();
                    config.setColor(0xffEE0000);//线颜色
                    config.setAlpha(140);//线透明度
                    config.setRatio(1.0f / 8.0f);//线比率
                    picker.setLineConfig(config);
                    picker.setItemWidth(200);
                    picker.setBackgroundColor(0xffE2E2E2);
                    // An interval that is not a multiple of 10 rounds down here, for example 35
                    // selects index 3.
                    picker.setSelectedIndex(autoH/10);
                    picker.setOnItemPickListener(new OnItemPickListener<String>() {
                        @Override
                        public void onItemPicked(int index, String item) {
                            // Picking index 4 sets autoH to 40. The list is redrawn and the value
                            // is sent at once, but it is stored only when update sees the device's
                            // success reply.
                            autoH=index*10;
                            setAdapter.notifyDataSetChanged();
                            saveAutoH();
                        }
                    });
                    picker.show();
                } else if (position == 4) {
                    Intent intent = new Intent(_context, AntiLostActivity.class);
                    startActivityForResult(intent,501);
                }else if(position==5){
                    if(OrderNo.getInstance().ishadDanHeard(_context)) {
                        Intent intent = new Intent(_context, DangerActivity.class);
                        startActivity(intent);
                    }
                }else if(position==7&&ProductUtil.isShowdevice30View(_context)){
                    // The sheet offers right hand as index 0 and left hand as index 1. That index
                    // is passed unchanged to saveHan, which stores it and puts it in the packet.
                    ActionSheet.createBuilder(getApplication(), getSupportFragmentManager())
                            .setCancelButtonTitle(getString(R.string.cancel))
                            .setOtherButtonTitles(getString(R.string.right_hand),getString(R.string.left_hand))
                            .setCancelableOnTouchOutside(true)
                            .setListener(new ActionSheet.ActionSheetListener() {
                                @Override
                                public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                                }

                                @Override
                                public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                    saveHan(index);
                                    setAdapter.notifyDataSetChanged();
                                }
                            }).show();
                }else if(position==12){
                    // Asks for confirmation before the factory reset. Only the right button calls
                    // initDev, and the left one just closes the dialog.
                    MDAlertDialog dialog4 = new MDAlertDialog.Builder(SetActivity.this)
                            .setHeight(0.21f)
                            .setWidth(0.7f)
                            .setTitleVisible(true)
                            .setTitleText(getString(R.string.prompt))
                            .setTitleTextColor(R.color.black_light)
                            .setContentText(getString(R.string.restore_the_factory_settings_of_the_bracelet))
                            .setContentTextColor(R.color.black_light)
                            .setLeftButtonText(getString(R.string.cancel))
                            .setLeftButtonTextColor(R.color.gray)
                            .setRightButtonText(getString(R.string.ok))
                            .setRightButtonTextColor(R.color.black_light)
                            .setTitleTextSize(16)
                            .setContentTextSize(14)
                            .setButtonTextSize(14)
                            .setOnclickListener(new DialogInterface.OnLeftAndRightClickListener<MDAlertDialog>() {
                                @Override
                                public void clickLeftButton(MDAlertDialog dialog, View view) {
                                    dialog.dismiss();
                                }

                                @Override
                                public void clickRightButton(MDAlertDialog dialog, View view) {
                                    dialog.dismiss();
                                    initDev();
                                }
                            })
                            .build();
                    dialog4.show();
                }else if(position==13){
                    Intent intent = new Intent(_context, SoftUpdateActivity.class);
                    startActivity(intent);
                }else if(position==14){
                    // Drops the Bluetooth link and then closes this screen.
                    BleHandler.getInstance(_context).disBle();
                    finish();
                }else if(position==8&&ProductUtil.isShowdevice31View(_context)){
                    Intent intent = new Intent(_context, SkinSelectActivity.class);
                    // The request code 1001 is matched in onActivityResult. SkinSelectActivity
                    // returns RESULT_OK only after the device confirms the new skin colour.
                    startActivityForResult(intent,1001);
                }else if(position==9&&ProductUtil.isShowdevice32View(_context)){
                    Intent intent = new Intent(_context, ScreenSelectActivity.class);
                    startActivityForResult(intent,1002);
                }else if(position==10&&ProductUtil.isShowdevice33View(_context)){
                    Intent intent = new Intent(_context, UndisturbedActivity.class);
                    startActivity(intent);
                }else if(position==11&&OrderNo.getInstance().ishadTianqi(_context)){
                    WeatherUtils.weatherFunction();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the skin-colour (1001) and screen-intensity (1002) screens trigger a redraw, and
        // only when they report RESULT_OK.
        if(requestCode==1001||requestCode==1002){
            if (resultCode == RESULT_OK) {
                setAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 打开提示消息
     */
    public void sendNotopen() {
        String val1 = "";
        String val2 = "";
        // Index 0 of the stored list is the master on/off flag and the rest are per-item switches.
        // Removing it here leaves only the item bits.
        List<Integer> alist = Tools.readNoti(_context);
        alist.remove(0);
        // Packs the switches into two 8-bit strings. val1 takes items 0–1, then a fixed 0, then
        // items 2–6. Once val1 has 8 characters, items 7–14 fill val2, padded with 0. Example:
        // items 0–6 = 1,1,0,0,0,0,1 give "11000001" = 193. Items 7–8 = 1,0 with no more items give
        // "10000000" = 128.
        for (int index = 0; index < 15; index++) {
            if (val1.length() < 8) {
                if (index < alist.size()) {
                    if (alist.get(index) == 1) {
                        val1 += "1";
                    } else {
                        val1 += "0";
                    }
                    if(index==1){//第二项后面插个0
                        val1 += "0";
                    }
                }
            } else {
                if (index < alist.size()) {
                    if (alist.get(index) == 1) {
                        val2 += "1";
                    } else {
                        val2 += "0";
                    }
                } else {
                    val2 += "0";
                }
            }
        }
        // Both strings are parsed in base 2, and the (byte) casts below keep the low 8 bits, so
        // 193 is sent as -63.
        int xv1 = Integer.parseInt(val1, 2);
        int xv2 = Integer.parseInt(val2, 2);
        byte[] xvalues = new byte[5];
        xvalues[0] = 1;
        xvalues[1] = 10;
        xvalues[2] = 1;
        xvalues[3] = (byte) xv1;
        xvalues[4] = (byte) xv2;
        byte[] smsg = Tools.makeSend(xvalues);
        BleHandler.getInstance(getApplication()).sendMsg(smsg);
        // Re-reads the full list so the master flag at index 0 can be replaced with 1 while the
        // per-item values stay as they were.
        List<Integer> openList = Tools.readNoti(_context);
        openList.remove(0);
        openList.add(0, 1);
        Tools.saveNoti(openList, _context);
        setAdapter.notifyDataSetChanged();
    }

    /**
     * 关闭提示消息
     */
    public void sendNotclose() {
        // Turns off only the master flag at index 0 and keeps the item switches, so a later
        // sendNotopen sends the same item bits again.
        List<Integer> openList = Tools.readNoti(_context);
        openList.remove(0);
        openList.add(0, 0);
        Tools.saveNoti(openList, _context);
        setAdapter.notifyDataSetChanged();
        byte[] smsg = new byte[]{};
        smsg = Tools.makeSend(smsg);
        BleHandler.getInstance(getApplication()).sendMsg(smsg);
    }

    /**
     * 保存自动心率检测
     */
    public void saveAutoH(){
            // Byte 2 is 0 when the interval is 0 and 1 otherwise, and byte 3 carries the interval
            // itself. The largest value, 60, fits in a byte. The device's reply is echoed as
            // 1/0x0c in update.
            if(autoH==0){
                byte[] xvalues = new byte[4];
                xvalues[0] = 1;
                xvalues[1] = 12;
                xvalues[2] = 0;
                xvalues[3] = (byte) autoH;
                byte[] smsg = Tools.makeSend(xvalues);
                BleHandler.getInstance(getApplication()).sendMsg(smsg);
            }else {
                byte[] xvalues = new byte[4];
                xvalues[0] = 1;
                xvalues[1] = 12;
                xvalues[2] = 1;
                xvalues[3] = (byte) autoH;
                byte[] smsg = Tools.makeSend(xvalues);
                BleHandler.getInstance(getApplication()).sendMsg(smsg);
            }
    }

    /**
     * 发送防丢
     */
    public void
    saveFw(boolean isfw) {
        // The choice is stored before anything is sent.
        Tools.saveFw(isfw, _context);
        if (isfw) {
            byte[] smsg = new byte[]{};
            smsg = Tools.makeSend(smsg);
            BleHandler.getInstance(getApplication()).sendMsg(smsg);
        } else {
            byte[] smsg = new byte[]{};
            smsg = Tools.makeSend(smsg);
            BleHandler.getInstance(getApplication()).sendMsg(smsg);
        }
    }

    /**
     * 保存用户左右手设置
     */
    public void saveHan(int index){
        // The choice is stored locally before sending, so the list shows it even if the device
        // later reports failure through update's 1/0x08 branch.
        Tools.saveHan(index,_context);
        byte[] xvalues = new byte[3];
        xvalues[0]=1;
        xvalues[1]=8;
        xvalues[2]=(byte)index;
        byte[] smsg = Tools.makeSend(xvalues);
        BleHandler.getInstance(getApplication()).sendMsg(smsg);
    }

    /**
     * 恢复出厂设置
     */
    public void initDev() {
        byte[] smsg = new byte[]{};
        smsg = Tools.makeSend(smsg);
        BleHandler.getInstance(getApplication()).sendMsg(smsg);
        // After the reset packet, the app returns to the login screen and removes this screen from
        // the back stack.
        Intent intent = new Intent(SetActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 权限
     *
     * @return 是否具有权限
     */
    private boolean notificationListenerEnable() {
        boolean enable = false;
        String packageName = getPackageName();
        // Check if this app is an enabled notification listener
        String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (int i = 0; i < names.length; i++) {
                // Entries that do not parse are skipped. The loop stops at the first component
                // whose package matches this app.
                final ComponentName cn = ComponentName.unflattenFromString(names[i]);
                if (cn != null) {
                    enable = TextUtils.equals(packageName, cn.getPackageName());
                    if (enable) {
                        break;
                    }
                }
            }
        }
        return enable;
    }

}
