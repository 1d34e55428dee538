/*
 * Settings list on the item_set layout that mixes switch rows, value rows and plain rows, each
 * chosen by fixed position. glist holds row positions as integer strings, and each matching row
 * gets a 20dp spacer above it. Rows 0 and 6 carry a switch whose changes go to the hosting
 * SetActivity, so the context must be a SetActivity. Titles turn grey when ProductUtil reports
 * that the device lacks the feature. Rows 3, 7, 8 and 9 show a current value read from
 * SetActivity.autoH or from Tools. Row 11 is collapsed out of sight, and row 14 is drawn centred
 * with no arrow or value.
 */
package com.zalderia.health.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalderia.health.R;
import com.zalderia.health.action.OnChangeListener;
import com.zalderia.health.product.ProductUtil;
import com.zalderia.health.thr.SetActivity;
import com.zalderia.health.tools.Tools;
import com.zalderia.health.ui.SwitchButton;

import java.util.List;

public class SetAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private LayoutInflater mInflater;
    private List<String> list;
    private List<String> glist;
    private Context context;

    public SetAdapter(Context context, List<String> list, List<String> glist) {
        this.list = list;
        this.glist = glist;
        this.context = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertview, ViewGroup parent) {
        if (convertview == null) {
            convertview = mInflater.inflate(R.layout.item_set, null);
        }
        boolean showbra = false;
        // Each glist entry must parse as an int; e.g. entries "0" and "4" put spacers above rows 0
        // and 4.
        for (String string : glist) {
            if (position == Integer.parseInt(string)) {
                showbra = true;
            }
        }
        View brader = convertview.findViewById(R.id.brader);
        // Visibility and height are both set on every bind because a recycled view may still carry
        // a spacer from an earlier row.
        if (showbra) {
            brader.setVisibility(View.VISIBLE);
        } else {
            brader.setVisibility(View.INVISIBLE);
        }
        LinearLayout.LayoutParams braderParams = (LinearLayout.LayoutParams) brader.getLayoutParams();
        if (showbra) {
            braderParams.height = Tools.dip2px(context, 20f);
        } else {
            braderParams.height = 0;
        }
        brader.setLayoutParams(braderParams);

        ImageView imageView = (ImageView) convertview
                .findViewById(R.id.jiantou);

        final SwitchButton switchButton = (SwitchButton) convertview
                .findViewById(R.id.switchButton);
        switchButton.setOnChangeListener(new OnChangeListener() {

            @Override
            public void onChange(SwitchButton sb, boolean state) {
                // The tag set below tells the two switch rows apart: tag "0" is the notification
                // row, and the only other tag set is "6", which goes to saveFw.
                if (sb.getTag().toString().equals("0")) {
                    if (state) {
                        ((SetActivity) context).sendNotopen();
                    } else {
                        ((SetActivity) context).sendNotclose();
                    }
                } else {
                    ((SetActivity) context).saveFw(state);
                }
            }
        });
        // Only rows 0 and 6 show the switch; every other row hides it with GONE so a recycled view
        // never brings a switch into a plain row.
        if (position == 0) {
            switchButton.setVisibility(View.VISIBLE);
            switchButton.setTag(position + "");
            // Element 0 of readNoti is the notification flag, and only exactly 1 counts as on.
            if (Tools.readNoti(context).get(0).intValue() == 1) {
                switchButton.setmSwitchOn(true);
            } else {
                switchButton.setmSwitchOn(false);
            }
        } else if (position == 6) {
            switchButton.setTag(position + "");
            switchButton.setVisibility(View.VISIBLE);
            // The stored boolean from readFw is used directly as the switch state.
            switchButton.setmSwitchOn(Tools.readFw(context));
        } else {
            switchButton.setVisibility(View.GONE);
        }

        TextView title = (TextView) convertview.findViewById(R.id.title);
        title.setText(list.get(position));
        // Black is restored first so a recycled, greyed row does not stay grey; the checks below
        // then grey only unsupported rows, and rows 4, 5 and those past 10 are never greyed.
        title.setTextColor(Color.BLACK);
        if (position == 0) {//消息通知
            if (!ProductUtil.isShowdevice20View(context)) {
                title.setTextColor(Color.LTGRAY);
                // An unsupported notification row also loses its switch, overriding the VISIBLE
                // set above.
                switchButton.setVisibility(View.GONE);
            }
        } else if (position == 1) {
            if (!ProductUtil.isShowdevice21View(context)) {
                title.setTextColor(Color.LTGRAY);
            }
        } else if (position == 2) {
            if (!ProductUtil.isShowdevice22View(context)) {
                title.setTextColor(Color.LTGRAY);
            }
        } else if (position == 3) {
            if (!ProductUtil.isShowdevice24View(context)) {
                title.setTextColor(Color.LTGRAY);
            }
        } else if (position == 6) {
            if (!ProductUtil.isShowdevice29View(context)) {
                title.setTextColor(Color.LTGRAY);
                switchButton.setVisibility(View.GONE);
            }
        } else if (position == 7) {//惯用手
            if (!ProductUtil.isShowdevice30View(context)) {
                title.setTextColor(Color.LTGRAY);
            }
        } else if (position == 8) {//皮肤颜色
            if (!ProductUtil.isShowdevice31View(context)) {
                title.setTextColor(Color.LTGRAY);
            }
        } else if (position == 9) {//屏幕亮度
            if (!ProductUtil.isShowdevice32View(context)) {
                title.setTextColor(Color.LTGRAY);
            }
        } else if (position == 10) {
            if (!ProductUtil.isShowdevice33View(context)) {
                title.setTextColor(Color.LTGRAY);
            }
        }

        TextView contxt = (TextView) convertview.findViewById(R.id.comtxt);
        // The value text is cleared and the skin image hidden on every bind, so only rows 3, 7, 8
        // and 9 end up showing a value.
        contxt.setText("");
        ImageView skinColor = (ImageView) convertview.findViewById(R.id.iv_content);
        skinColor.setVisibility(View.GONE);
        if (position == 3) {
            // Shows the activity's autoH followed by the R.string.minz text, e.g. autoH 5 gives
            // "5" plus that string.
            contxt.setText(((SetActivity) context).autoH
                    + contxt.getResources()
                    .getString(R.string.minz));
        } else if (position == 7) {//惯用手
            // Stored value 0 means right hand; any other value shows left hand.
            if (Tools.readHan(context) == 0) {
                contxt.setText(context.getString(R.string.right_hand));
            } else {
                contxt.setText(context.getString(R.string.left_hand));
            }
        } else if (position == 8) {//皮肤颜色
            // Defaults to 2 when unset; -1 shows the not-set text, 0 to 5 pick one of six swatches
            // (e.g. 3 shows skin_color_04), and any other value shows neither text nor image.
            int value = Tools.readInt("skincolor", context, 2);
            switch (value) {
                case -1:
                    contxt.setText(context.getString(R.string._notset));
                    break;
                case 0:
                    skinColor.setImageResource(R.drawable.skin_color_01);
                    skinColor.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    skinColor.setImageResource(R.drawable.skin_color_02);
                    skinColor.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    skinColor.setImageResource(R.drawable.skin_color_03);
                    skinColor.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    skinColor.setImageResource(R.drawable.skin_color_04);
                    skinColor.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    skinColor.setImageResource(R.drawable.skin_color_05);
                    skinColor.setVisibility(View.VISIBLE);
                    break;
                case 5:
                    skinColor.setImageResource(R.drawable.skin_color_06);
                    skinColor.setVisibility(View.VISIBLE);
                    break;
            }
        } else if (position == 9) {//屏幕亮度
            // Defaults to 1 (middle); -1 shows not set, and values outside -1 to 2 leave the value
            // blank.
            int value = Tools.readInt("screenintensity", context, 1);
            switch (value) {
                case -1:
                    contxt.setText(context.getString(R.string._notset));
                    break;
                case 0:
                    contxt.setText(context.getString(R.string.screen_intensity_low));
                    break;
                case 1:
                    contxt.setText(context.getString(R.string.screen_intensity_middle));
                    break;
                case 2:
                    contxt.setText(context.getString(R.string.screen_intensity_high));
                    break;
            }

        }

        //隐藏属性
        if (position == 11) {
            // Position 11 is hidden and given 0 by 1 layout params so it takes up no visible
            // space. The else branch shows a recycled row again at full size.
            convertview.setVisibility(View.GONE);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, 1);
            convertview.setLayoutParams(param);
        } else {
            convertview.setVisibility(View.VISIBLE);
            convertview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        if (position == 14) {// 居中处理
            // Position 14 is centred with no arrow or value. The else branch restores left gravity,
            // the arrow and the value for recycled rows.
            title.setGravity(Gravity.CENTER);
            imageView.setVisibility(View.GONE);
            contxt.setVisibility(View.GONE);// 不显示数字等信息
        } else {
            title.setGravity(Gravity.LEFT);
            imageView.setVisibility(View.VISIBLE);
            contxt.setVisibility(View.VISIBLE);
        }

        return convertview;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

    }

    public void ExitOut() {
    }
}
