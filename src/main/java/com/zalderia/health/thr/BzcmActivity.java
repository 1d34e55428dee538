/*
 * Edits a standard morning heart rate value. The field is filled from the stored value, which
 * defaults to 60. The Save action runs saveAction: it accepts only whole numbers from 30 to 200
 * and passes them to saveBle and saveMode. Anything else, or an empty field, shows an alert naming
 * that range. The explanatory text under the field is one of two fixed paragraphs, chosen by
 * comparing the R.string.e resource.
 */
package com.zalderia.health.thr;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalderia.health.BaseActivity;
import com.zalderia.health.R;
import com.zalderia.health.action.MyOnClickListener;
import com.zalderia.health.tools.Tools;

import java.util.ArrayList;
import java.util.List;

public class BzcmActivity extends BaseActivity {
    EditText editText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bzcm);
        changeTitle(getString(R.string.std_morning_hr));
        showBack();
        showRightText(getString(R.string.save), new MyOnClickListener() {
            @Override
            public void onClick(View btn) {
                saveAction();
            }
        });
        editText = (EditText) findViewById(R.id.edittxt);
        editText.setText(""+getModel());


        TextView cmnot = (TextView)findViewById(R.id.cmnot);
        // The choice between the English and Chinese explanation depends only on the R.string.e
        // resource. It does not use the value in the edit field.
        if (getString(R.string.e).equals("")) {
            cmnot.setText("STD morning HR is your heart rate which be measured when you just woke up and still lying on bed, and you must be healthy and relax at that time.\n" +
                    "\n" +
                    "Morning HR can be refined to reflect the change of physical state, Through continuous morning HR monitoring can master the subtle changes in the body state.");
        }else{
            cmnot.setText("标准晨脉是指在身心健康，睡眠充足，清晨刚醒来，尚未起床或坐起活动情况下，静躺测得的心率值。\n" +
                    "\n" +
                    "持续的晨脉监测，可以直观反应身体状态的细微变化，是特殊保健人群和专业运动员普遍采用的身体监测手段。");
        }
    }


    public void saveAction() {
        // An empty field takes the same alert path as an out-of-range number. For example, empty
        // input and 250 both show "30-200".
        if (editText.getText()!= null && !editText.getText().toString().equals("")) {
            // Integer.parseInt throws NumberFormatException on text that is not a plain integer.
            // There is no catch here, so such text is not turned into an alert.
            int val=  Integer.parseInt(editText.getText().toString());
            // Both bounds are inclusive: 30 and 200 are saved, while 29 and 201 show the alert.
            if (val >= 30 && val <= 200) {
                // The BLE step runs before the preference write. Both run only for values that
                // pass the range check.
                saveBle(val);
                saveMode(val);
            }else{
                Tools.showAlert3(this,getString(R.string.input)+"30-200");
            }
        }else{
            Tools.showAlert3(this,getString(R.string.input)+"30-200");
        }

    }
    public void saveBle(int val)
    {

        byte[]test = {};
        // Computes a CRC16 over the payload with Tools.makeCRC16 and puts the result into a
        // one-element message list.
        byte[] crc = Tools.makeCRC16(test);
        List<byte[]> msglist = new ArrayList<byte[]>();
        msglist.add(crc);


    }
    public void saveMode(int val)
    {
        SharedPreferences sp = getSharedPreferences("smartam", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("", val);
        editor.commit();
    }
    public int getModel()
    {
        SharedPreferences sp = getSharedPreferences("smartam", MODE_PRIVATE);
        // Returns 60 when no value has been stored yet. This is what onCreate shows the first time
        // the screen opens.
        return sp.getInt("", 60);
    }
}
