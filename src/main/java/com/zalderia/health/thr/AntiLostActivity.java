/*
 * Lets the user trigger a find-the-bracelet command and turn an anti-lost mode on or off. Both
 * actions send framed messages through the shared BleHandler. The switch state is kept in the
 * lostl field and persisted under "antilost". On create it is read back from the "smartam"
 * preferences, so the switch reflects the last saved choice.
 */
package com.zalderia.health.thr;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalderia.health.BaseActivity;
import com.zalderia.health.R;
import com.zalderia.health.action.OnChangeListener;
import com.zalderia.health.product.ProductUtil;
import com.zalderia.health.tools.BleHandler;
import com.zalderia.health.tools.Tools;
import com.zalderia.health.ui.SwitchButton;

public class AntiLostActivity extends BaseActivity{
    SwitchButton wiperSwitch1 ;
    /**
     * Holds the anti-lost setting: 4 means on and -1 means off. It starts at -1 and is overwritten
     * in onCreate by the saved value.
     */
    int lostl = -1 ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anti_lost);
        SharedPreferences sp = getSharedPreferences("smartam", MODE_PRIVATE);
        lostl = sp.getInt("antilost", -1);
        changeTitle(getString(R.string.find_bracelet));
        showBack();


        LinearLayout findw = (LinearLayout)findViewById(R.id.finw);
        // The find-device block is shown or hidden depending on ProductUtil.isShowdevice27View for
        // this activity. GONE is used, so the hidden block takes no layout space.
        if (ProductUtil.isShowdevice27View(AntiLostActivity.this)) {
            findw.setVisibility(View.VISIBLE);
        }else{
            findw.setVisibility(View.GONE);
        }

        TextView findtxt = (TextView)findViewById(R.id.findtxt);
        findtxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                antilost1();
            }
        });



        wiperSwitch1 = (SwitchButton) findViewById(R.id.wiperSwitch1);
        wiperSwitch1.setOnChangeListener(new OnChangeListener() {

            @Override
            public void onChange(SwitchButton sb, boolean state) {

                // The device message is sent first, then lostl is set to 4 or -1 and persisted.
                // The stored value therefore follows every toggle, even if the send has no effect.
                antilost2(state);
                if (state) {
                    lostl = 4;
                }else{
                    lostl = -1;
                }
                savemsg(lostl);
            }
        });
        // Only a saved value of exactly 4 turns the switch on. The default -1, or any other stored
        // number, shows it off.
        if (lostl == 4) {
            wiperSwitch1.setmSwitchOn(true);
        }else{
            wiperSwitch1.setmSwitchOn(false);
        }
    }

    public void savemsg(int msg)
    {
        Tools.saveInt("antilost", msg,AntiLostActivity.this);
    }
    /**
     * Wraps the payload with Tools.makeSend and passes the result to the application-wide
     * BleHandler instance for sending.
     */
    public void antilost1()
    {
        byte[] smsg = { };
        smsg = Tools.makeSend(smsg);
        BleHandler.getInstance(getApplication()).sendMsg(smsg);
    }
    /**
     * Picks one of two payloads by the switch state. Each payload is framed with Tools.makeSend
     * and sent the same way as in antilost1.
     */
    public void antilost2(boolean states)
    {
        if (states) {
            byte[] smsg = {  };
            smsg = Tools.makeSend(smsg);
            BleHandler.getInstance(getApplication()).sendMsg(smsg);
        }else{
            byte[] smsg = {  };
            smsg = Tools.makeSend(smsg);
            BleHandler.getInstance(getApplication()).sendMsg(smsg);
        }

    }

}
