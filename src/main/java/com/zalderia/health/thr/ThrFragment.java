/*
 * Builds the settings screen: a list of eight menu rows whose tap handler, chosen by row position,
 * opens a detail activity, shows an input dialog or picker, or logs the user out. Step and sleep
 * targets entered here are handed to the hosting MainActivity through saveSetp and saveSleep, so
 * the fragment must be attached to a MainActivity. The BleHandler singleton's current device
 * decides whether the device row leads to the device list or to device settings. refView lets the
 * host redraw the list after those values change.
 */
package com.zalderia.health.thr;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.addapp.pickers.common.LineConfig;
import cn.addapp.pickers.listeners.OnItemPickListener;
import cn.addapp.pickers.picker.SinglePicker;

import com.wevey.selector.dialog.DialogInterface;
import com.wevey.selector.dialog.MDEditDialog;
import com.zalderia.health.MainActivity;
import com.zalderia.health.R;
import com.zalderia.health.adapter.ThrAdapter;
import com.zalderia.health.login.LoginActivity;
import com.zalderia.health.one.DevListActivity;
import com.zalderia.health.product.ProductUtil;
import com.zalderia.health.tools.BleHandler;
import com.zalderia.health.tools.Tools;
import com.zalderia.health.ui.NavigationBar;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 设置
 */
public class ThrFragment extends Fragment {

    /**
     * Context used for the BleHandler singleton, ProductUtil and the MainActivity casts in the
     * click handler; those casts need it to refer to a MainActivity instance.
     */
    public Context context;
    View view;
    ListView listview;
    List<String> menuItems;
    ThrAdapter setAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_thr, container, false);

        NavigationBar bar = (NavigationBar) view.findViewById(R.id.navigationbar);
        bar.setTitle(getString(R.string.settings));

        // Row order here fixes the positions the click handler tests, from 0 for personal info to
        // 7 for log out, so inserting or reordering items means changing the index checks too.
        listview = (ListView) view.findViewById(R.id.listview);
        menuItems = new ArrayList<String>();
        menuItems.add(getString(R.string.personal_info));
        menuItems.add(getString(R.string.connected_equipment));
        menuItems.add(getString(R.string.sport_target));
        menuItems.add(getString(R.string.sleep_target));
        menuItems.add(getString(R.string.unit_settings));
        menuItems.add(getString(R.string.language));
        menuItems.add(getString(R.string.about_us));
        menuItems.add(getString(R.string.login_out));

        // Passed unchanged to ThrAdapter along with the menu titles; any edit must stay consistent
        // with what the adapter does with these five strings.
        List<String> glist = new ArrayList<>();
        glist.add("0");
        glist.add("1");
        glist.add("2");
        glist.add("4");
        glist.add("7");

        setAdapter = new ThrAdapter(getContext(), menuItems, glist);
        listview.setAdapter(setAdapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0) {
                    Intent intent = new Intent(getContext(), UserActivity.class);
                    startActivity(intent);
                } else if (i == 1) {
                    // With no device held by the BleHandler singleton the user is sent to pick one
                    // first; with one present the row opens device settings.
                    if (BleHandler.getInstance(context).myDevice == null) {
                        Intent intent = new Intent(getContext(), DevListActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(getContext(), SetActivity.class);
                        startActivity(intent);
                    }
                } else if (i == 2) {
                    // Step target dialog: single line, numeric input, at most seven characters;
                    // the left button only closes it, the right button validates before saving.
                    new MDEditDialog.Builder(getActivity())
                            .setTitleVisible(true)
                            .setTitleText(getString(R.string.number_of_exercise_steps))
                            .setTitleTextSize(16)//标题字体大小   sp
                            .setTitleTextColor(R.color.black_light)//标题字体颜色
                            .setContentText("")
                            .setContentTextSize(15)
                            .setMaxLength(7)
                            .setHintText(getString(R.string.enter_number_of_steps))
                            .setMaxLines(1)
                            .setContentTextColor(R.color.colorPrimary)
                            .setButtonTextSize(14)
                            .setLeftButtonTextColor(R.color.colorPrimary)
                            .setLeftButtonText(getString(R.string.cancel))
                            .setRightButtonTextColor(R.color.colorPrimary)
                            .setRightButtonText(getString(R.string.ok))
                            .setLineColor(R.color.colorPrimary)   //分割线颜色
                            .setInputTpye(1)
                            .setOnclickListener(new DialogInterface.OnLeftAndRightClickListener<MDEditDialog>() {
                                @Override
                                public void clickLeftButton(final MDEditDialog dialog, View view) {
                                    dialog.getEditTextContent();
                                    dialog.dismiss();
                                }

                                @Override
                                public void clickRightButton(final MDEditDialog dialog, View view) {
                                    // Only digit-only text reaches parseInt, so input such as
                                    // "12a" shows an alert and leaves the dialog open. With at
                                    // most seven digits the value stays below Integer.MAX_VALUE,
                                    // so parsing cannot overflow. On success MainActivity.saveSetp
                                    // receives the number and the dialog closes.
                                    if (isNumeric(dialog.getEditTextContent())) {

                                        ((MainActivity) context).saveSetp(Integer.parseInt(dialog.getEditTextContent()));
                                        dialog.getEditTextContent();
                                        dialog.dismiss();
                                    } else {
                                        Tools.showAlert3(getContext(), getString(R.string.enter_number));
                                    }

                                }
                            })
                            .setWidth(0.8f) //宽度设置 0~1
                            .build()
                            .show();
                } else if (i == 3) {
                    // Sleep target choices run from "1:00" to "24:00": list position i holds hour
                    // i + 1, so index 0 is "1:00" and index 23 is "24:00".
                    List<String> alist = new ArrayList<String>();
                    for (int i1 = 0; i1 < 24; i1++) {
                        alist.add((i1 + 1) + ":00");
                    }
                    SinglePicker<String> picker = new SinglePicker<String>(getActivity(), alist);
                    picker.setCanLoop(false);
                    picker.setTopBackgroundColor(0xFFEEEEEE);
                    picker.setTopHeight(50);
                    picker.setSubmitText(getString(R.string.ok));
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
                    // The stored sleep hour is 1-based while picker indices are 0-based; a stored
                    // 8 selects index 7, "8:00".
                    picker.setSelectedIndex(Tools.readSleep(getContext()) - 1);
                    picker.setOnItemPickListener(new OnItemPickListener<String>() {
                        // Converts back to the 1-based hour: picking index 22 ("23:00") passes 23
                        // to MainActivity.saveSleep.
                        @Override
                        public void onItemPicked(int index, String item) {

                            ((MainActivity) context).saveSleep(index + 1);
                        }
                    });
                    picker.show();
                } else if (i == 4) {
                    Intent intent = new Intent(getContext(), UnitSelectActivity.class);
                    startActivity(intent);
                } else if (i == 5) {
                    // The language row only opens its screen when ProductUtil enables it for this
                    // context; otherwise the tap does nothing.
                    if (ProductUtil.isShowSetting16View(context)) {
                        Intent intent = new Intent(getContext(), LauSelectActivity.class);
                        startActivity(intent);
                    }
                } else if (i == 6) {
                    Intent intent = new Intent(getContext(), AboutaActivity.class);
                    startActivity(intent);
                } else if (i == 7) {
                    // Logout clears the saved login flag and drops the Bluetooth link before
                    // opening the login screen, then finishes the hosting MainActivity so Back
                    // does not return to the signed-in screens.
                    Tools.saveLogin(false, getContext());
                    BleHandler.getInstance(context).disBle();
                    Intent intent = new Intent(getContext(), LoginActivity.class);
                    startActivity(intent);
                    ((MainActivity) context).finish();
                }
            }
        });
        return view;
    }

/**
 * 利用正则表达式判断字符串是否是数字
 */
    public static boolean isNumeric(String str) {
        // Null or empty text is rejected first, since the pattern [0-9]* would otherwise match an
        // empty string.
        if (str == null || str.equals("")) return false;
        // Digits only: "120" passes, while "-5", "1.5" and " 12" fail because matches() needs the
        // whole string to fit the pattern.
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * Redraws the menu rows from the adapter; setAdapter is only created in onCreateView, so this
     * must not be called before the view exists.
     */
    public void refView() {
        setAdapter.notifyDataSetChanged();
    }
}
