/*
 * Lets the user pick one of four work modes and edit a list of up to five stages, each a title, a
 * time and an xl1~xl2 range, shown in fixed row views that are found by numeric view tags. The
 * stage list lives in the JSONArray mlist, which is loaded from and saved to the "smartam"
 * preferences as JSON text; the chosen mode is stored there as an int. Row clicks open dialogs
 * whose wheel pickers write into shared fields (time, xl1, xl2) that the dialog's save button then
 * copies into the row's JSONObject. Pressing Save stores the mode and the stages, then builds a
 * byte packet: a mode-only packet for modes 1 to 3, or a packet listing every stage for mode 4.
 */
package com.zalderia.health.thr;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gghl.view.wheelcity.OnWheelChangedListener;
import com.gghl.view.wheelcity.WheelView;
import com.gghl.view.wheelcity.adapters.AbstractWheelTextAdapter;
import com.zalderia.health.BaseActivity;
import com.zalderia.health.R;
import com.zalderia.health.action.MyOnClickListener;
import com.zalderia.health.tools.Tools;
import com.zalderia.health.ui.CustomDialog;
import com.zalderia.health.ui.MyAlertDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkModeActivity extends BaseActivity {

    /**
     * Container searched for every tagged row and mode view below.
     */
    LinearLayout conview;
    /**
     * Stage list edited in place by the dialogs; it is replaced as a whole on delete and written
     * to preferences only by savework.
     */
    JSONArray mlist;
    /**
     * selectTag and selectType are the row and field of the last clicked cell; xl1, xl2 and time
     * hold the current wheel picks; model is the selected mode, 1 to 4.
     */
    int selectTag = 0, selectType = 0, xl1, xl2, model = 1, time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_mode);
        conview = (LinearLayout) findViewById(R.id.conview);

        changeTitle(getString(R.string.mode_select));
        showBack();
        // Edits made on this screen reach preferences only here, because both orderSend and
        // savemsg call savework first.
        showRightText(getString(R.string.save), new MyOnClickListener() {
            @Override
            public void onClick(View btn) {
                saveMode();
                if (model < 4) {
                    orderSend(model);
                } else {
                    savemsg();
                }


            }
        });

        // Mode views carry tags 10000, 20000, 30000 and 40000, so dividing a tag by 10000 gives
        // the mode number, for example 30000 becomes mode 3.
        for (int i = 0; i < 4; i++) {
            int tag = ((i + 1) * 10000);
            LinearLayout layout = (LinearLayout) conview.findViewWithTag("" + tag);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    model = Integer.parseInt(v.getTag().toString()) / 10000;
                    refSelect();
                }
            });
        }

        TextView addtxt = (TextView) findViewById(R.id.addtxt);
        addtxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Five is the number of row views that refview can fill, so no row is added once
                // the list has five entries.
                if (mlist.length() != 5) {
                    JSONObject dlist = new JSONObject();
                    try {
                        dlist.put("title", getString(R.string.exercise_stage));
                        dlist.put("time", "20");
                        dlist.put("xl1", "50");
                        dlist.put("xl2", "120");
                        mlist.put(dlist);
                        refview();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // mlist must be loaded before refview reads it, and model must be loaded before refSelect
        // marks it.
        model = getModel();
        readwork();
        refview();
        makeAction();
        refSelect();
    }

    /**
     * Each mode view holds a check image tagged one above its own tag (10001, 20001 and so on);
     * all four are hidden and only the one for the current model is shown.
     */
    public void refSelect() {
        for (int i = 0; i < 4; i++) {
            int tag = ((i + 1) * 10000);
            LinearLayout layout = (LinearLayout) conview.findViewWithTag("" + tag);
            ImageView dagou = (ImageView) layout.findViewWithTag("" + (tag + 1));
            dagou.setVisibility(View.INVISIBLE);
            if (i + 1 == model) {
                dagou.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Row i has tag 200 + 100*i, and its title, time and range texts have that tag plus 1, 2 and
     * 3; for example row 2 uses 400, 401, 402 and 403. All three texts of every row get a tap
     * listener and a long-press listener.
     */
    public void makeAction() {

        for (int i = 0; i < 5; i++) {
            int tag = (i * 100 + 200);
            LinearLayout layout = (LinearLayout) conview.findViewWithTag("" + tag);
            TextView title = (TextView) conview.findViewWithTag("" + (tag + 1));
            TextView time = (TextView) conview.findViewWithTag("" + (tag + 2));
            TextView lxtxt = (TextView) conview.findViewWithTag("" + (tag + 3));
            title.setOnClickListener(new Myclick());
            time.setOnClickListener(new Myclick());
            lxtxt.setOnClickListener(new Myclick());
            title.setOnLongClickListener(new MyLongClick());
            time.setOnLongClickListener(new MyLongClick());
            lxtxt.setOnLongClickListener(new MyLongClick());
        }
    }

    /**
     * Long press asks for confirmation, then drops the row from the list.
     */
    class MyLongClick implements View.OnLongClickListener {
        public boolean onLongClick(final View v) {

            Tools.showAlert2(WorkModeActivity.this,
                    getString(R.string.delete) + "？",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            System.out.println(v.getTag());
                            // The row comes from the tag, as with taps: tag 302 gives 102, then
                            // row 1, whichever of the three texts was pressed.
                            int index = Integer.parseInt(v.getTag().toString()) - 200;
                            index = index / 100;

                            // A new array is built without the chosen row, so later rows shift
                            // down by one, and refview then hides the row view that is now unused.
                            JSONArray array = new JSONArray();
                            for (int o = 0; o < mlist.length(); o++) {
                                if (o != index) {
                                    try {
                                        array.put(mlist.get(o));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            mlist = array;
                            refview();
                            dialog.dismiss();


                        }
                    });
            // Returning true consumes the long press, so no tap is fired as well.
            return true;
        }
    }

    /**
     * The tapped view's tag gives both the row and the field: tag 403 gives 203, so selectTag 2
     * (third row) and selectType 3 (range). Type 1 edits the title in a text dialog, type 2 the
     * time, and type 3 the range.
     */
    class Myclick implements View.OnClickListener {
        public void onClick(View v) {
            int index = Integer.parseInt(v.getTag().toString()) - 200;

            selectTag = index / 100;
            selectType = index % 100;

            try {
                // jsonObject is the live entry inside mlist, so a put on it changes the list
                // without replacing anything.
                final JSONObject jsonObject = mlist.getJSONObject(selectTag);
                if (selectType == 1) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    final CustomDialog dialog = new CustomDialog(WorkModeActivity.this, R.style.mystyle);
                    View layout = inflater.inflate(R.layout.customdialog2, null);

                    dialog.addContentView(layout, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    final EditText message = (EditText) layout.findViewById(R.id.message);
                    message.setText(jsonObject.getString("title"));
                    Button cancel_btn = (Button) layout.findViewById(R.id.cancel_btn);
                    cancel_btn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    Button confirm_btn = (Button) layout.findViewById(R.id.confirm_btn);
                    confirm_btn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {
                                // The new title is stored as typed, including when the text is
                                // empty.
                                jsonObject.put("title", message.getText().toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            dialog.dismiss();
                            refview();
                        }
                    });

                    dialog.show();
                } else if (selectType == 2) {
                    // the wheel starts at 0, so the picked value starts there too
                    time = 0;
                    View view = dialogm2();
                    MyAlertDialog dialog = new MyAlertDialog(WorkModeActivity.this).builder().setTitle(getString(R.string.ntime)).setView(view).
                            setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            });
                    dialog.setPositiveButton(getString(R.string.save),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // time is stored as an int here, while default rows hold
                                        // strings; the getString calls in refview and savemsg
                                        // return text for both.
                                        jsonObject.put("time", time);
                                        refview();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    dialog.show();
                } else if (selectType == 3) {
                    // Both bounds start at 40 to match the wheels, whose first item is 40, so
                    // saving without scrolling stores 40~40.
                    xl1 = 40;
                    xl2 = 40;
                    View view = dialogm();
                    MyAlertDialog dialog = new MyAlertDialog(WorkModeActivity.this).builder().setTitle(getString(R.string.heart)).setView(view).
                            setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            });
                    dialog.setPositiveButton(getString(R.string.save),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        jsonObject.put("xl1", xl1);
                                        jsonObject.put("xl2", xl2);
                                        refview();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    dialog.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Fills rows 0 to 4 from the list and hides each row view that has no entry; a JSON error in
     * one row only skips that row.
     */
    public void refview() {
        for (int i = 0; i < 5; i++) {
            int tag = (i * 100 + 200);
            LinearLayout lview = (LinearLayout) conview.findViewWithTag("" + tag);

            try {

                if (i < mlist.length()) {
                    lview.setVisibility(View.VISIBLE);
                    JSONObject jsonObject = mlist.getJSONObject(i);
                    TextView title = (TextView) conview.findViewWithTag("" + (tag + 1));
                    title.setText(jsonObject.getString("title"));
                    TextView time = (TextView) conview.findViewWithTag("" + (tag + 2));
                    // The time is shown with the minz string appended.
                    time.setText(jsonObject.getString("time") + getString(R.string.minz));
                    TextView lxtxt = (TextView) conview.findViewWithTag("" + (tag + 3));
                    lxtxt.setText(getString(R.string.heart) + jsonObject.getString("xl1") + "~" + jsonObject.getString("xl2"));
                } else {
                    lview.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Reads the saved stage list; if no value is stored yet, it seeds three default stages and
     * writes them back at once, so the seeded defaults are stored from then on.
     */
    public void readwork() {
        SharedPreferences sp = this.getSharedPreferences("smartam", Context.MODE_PRIVATE);
        String modeJson = sp.getString("workmode", null);
        if (modeJson != null) {
            try {
                mlist = new JSONArray(modeJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            mlist = new JSONArray();

            try {
                JSONObject dlist = new JSONObject();
                dlist.put("title", getString(R.string.warm_up_stage));
                dlist.put("time", "10");
                dlist.put("xl1", "40");
                dlist.put("xl2", "100");
                mlist.put(dlist);

                JSONObject dlist2 = new JSONObject();
                dlist2.put("title", getString(R.string.exercise_stage));
                dlist2.put("time", "20");
                dlist2.put("xl1", "50");
                dlist2.put("xl2", "120");
                mlist.put(dlist2);

                JSONObject dlist3 = new JSONObject();
                dlist3.put("title", getString(R.string.completion_stage));
                dlist3.put("time", "15");
                dlist3.put("xl1", "55");
                dlist3.put("xl2", "90");
                mlist.put(dlist3);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            savework();
        }
    }

    public void savework() {

        SharedPreferences sp = this.getSharedPreferences("smartam", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // The whole list is stored as one JSON string under "workmode", the same key readwork
        // reads.
        editor.putString("workmode", mlist.toString());
        editor.commit();
    }

    /**
     * Builds two wheels over the values 40 to 200 (161 items), one for xl1 and one for xl2; item
     * index n maps to value n + 40, so index 60 gives 100.
     */
    private View dialogm() {
        // wheelcity_cities_layout
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < 161; i++) {
            list.add(i + 40);
        }
        View contentView = LayoutInflater.from(this).inflate(R.layout.wheelcity_cities_layout, null);
        final WheelView country = (WheelView) contentView.findViewById(R.id.wheelcity_country);

        country.setVisibleItems(1);
        country.setViewAdapter(new CountryAdapter(this, list));
        final WheelView city = (WheelView) contentView.findViewById(R.id.wheelcity_city);
        city.setVisibleItems(0);
        city.setViewAdapter(new CountryAdapter(this, list));
        country.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // The value is read from the wheel's current item, not from newValue, and is
                // offset by 40 to match the list.
                xl1 = country.getCurrentItem() + 40;

            }
        });

        city.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                xl2 = city.getCurrentItem() + 40;

            }
        });
        country.setCurrentItem(0);
        city.setCurrentItem(0);
        return contentView;
    }


    /**
     * Builds one wheel over 0 to 60, where item index equals the value, and each scroll writes the
     * pick into time.
     */
    private View dialogm2() {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < 61; i++) {
            list.add(i);
        }
        View contentView = LayoutInflater.from(this).inflate(R.layout.wheelcity_cities_layout2, null);
        final WheelView country = (WheelView) contentView.findViewById(R.id.wheelcity_country);

        country.setVisibleItems(0);
        country.setViewAdapter(new CountryAdapter(this, list));
        country.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                time = country.getCurrentItem();

            }
        });


        country.setCurrentItem(0);

        return contentView;
    }

    /**
     * Wheel adapter that shows each Integer of its list as text; the item count is the list size.
     */
    private class CountryAdapter extends AbstractWheelTextAdapter {
        List<Integer> list = new ArrayList<>();

        protected CountryAdapter(Context context, List<Integer> list) {
            super(context, R.layout.wheelcity_country_layout, 0);
            this.list = list;
            setItemTextResource(R.id.wheelcity_country_name);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            return super.getItem(index, cachedView, parent);
        }

        @Override
        public int getItemsCount() {
            return list.size();
        }

        @Override
        protected CharSequence getItemText(int index) {

            return String.valueOf(list.get(index));
        }
    }

    public void perMsg(byte[] aa) {

    }

    /**
     * On any message, sets result code 501 with an empty intent and closes this screen.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Intent it = new Intent();
            setResult(501, it);
            finish();
        }
    };


    /**
     * Packet layout: byte 0 is 0xd7, byte 1 the total length, byte 2 the stage count, then three
     * bytes per stage (time, xl1, xl2). For three stages the length is 3*3 + 3 = 12.
     */
    public void savemsg() {
        savework();

        int len = (mlist.length() * 3) + 3;

        byte[] test = new byte[len];
        test[0] = (byte) 0xd7;
        test[1] = (byte) (len & 0xff);
        test[2] = (byte) (mlist.length() & 0xff);
        for (int i = 0; i < mlist.length(); i++) {
            try {
                JSONObject jsonObject = mlist.getJSONObject(i);
                // Each value is cut to its low 8 bits; times up to 60 and bounds up to 200 fit in
                // one unsigned byte.
                test[i * 3 + 3] = (byte) (Integer.parseInt(jsonObject.getString("time")) & 0xff);
                test[i * 3 + 3 + 1] = (byte) (Integer.parseInt(jsonObject.getString("xl1")) & 0xff);
                test[i * 3 + 3 + 2] = (byte) (Integer.parseInt(jsonObject.getString("xl2")) & 0xff);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Tools.makeCRC16 receives the filled packet, and its result goes into msglist.
        byte[] crc = Tools.makeCRC16(test);
        List<byte[]> msglist = new ArrayList<>();
        msglist.add(crc);


    }

    /**
     * Sends only the mode: a three-byte packet of 0xd7, length 3 and a code of model minus 1, so
     * mode 2 gives 0x01. No packet is built for other values.
     */
    public void orderSend(int type) {
        Log.i("xxxxxx", "" + type);
        savework();

        if (type == 1) {

            byte[] test = new byte[3];
            test[0] = (byte) 0xd7;
            test[1] = 3;
            test[2] = 0x00;

            byte[] crc = Tools.makeCRC16(test);
            List<byte[]> msglist = new ArrayList<>();
            msglist.add(crc);

        } else if (type == 2) {

            byte[] test = new byte[3];
            test[0] = (byte) 0xd7;
            test[1] = 3;
            test[2] = 0x01;

            byte[] crc = Tools.makeCRC16(test);
            List<byte[]> msglist = new ArrayList<>();
            msglist.add(crc);

        } else if (type == 3) {

            byte[] test = new byte[3];
            test[0] = (byte) 0xd7;
            test[1] = 3;
            test[2] = 0x02;

            byte[] crc = Tools.makeCRC16(test);
            List<byte[]> msglist = new ArrayList<>();
            msglist.add(crc);
        }


    }

    /**
     * Builds a two-byte packet of 0xd1 and its length 2, then runs Tools.makeCRC16 on it.
     */
    public void openair() {
        byte[] test = new byte[2];
        test[0] = (byte) 0xd1;
        test[1] = 2;
        byte[] crc = Tools.makeCRC16(test);
        List<byte[]> msglist = new ArrayList<>();
        msglist.add(crc);
    }

    /**
     * Stores model under "wmode", the key getModel reads.
     */
    public void saveMode() {
        SharedPreferences sp = this.getSharedPreferences("smartam", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("wmode", model);
        editor.commit();
    }

    public int getModel() {
        SharedPreferences sp = this.getSharedPreferences("smartam", Context.MODE_PRIVATE);
        // Mode 1 is used when no mode has been saved yet.
        return sp.getInt("wmode", 1);
    }
}
