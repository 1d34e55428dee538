/*
 * Lets the user pick one of two broadcast frequency modes and save the choice. The layout holds
 * two rows tagged "10000" and "20000", each with a check image tagged "10001" and "20001". A tap
 * sets model, and refSelect redraws the checks. The Save action in the title bar calls orderSend,
 * which stores model under "bbpdmode" in the "smartam" preferences.
 */
package com.zalderia.health.thr;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalderia.health.BaseActivity;
import com.zalderia.health.R;
import com.zalderia.health.action.MyOnClickListener;

public class BbpdActivity extends BaseActivity {
    LinearLayout conview ;
    /**
     * Selected mode: 1 for the first row and 2 for the second. It is replaced in onCreate by the
     * stored value, which defaults to 1.
     */
    int model = 1 ;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bbpd);
        conview = (LinearLayout) findViewById(R.id.conview);

        changeTitle(getString(R.string.broadcast_freq));
        showBack();
        showRightText(getString(R.string.save), new MyOnClickListener() {
            @Override
            public void onClick(View btn) {
                savemsg();
            }
        });
        model = getModel();

        for (int i = 0; i < 2; i++) {
            // Row tags are built as (i+1)*10000, so i=0 gives "10000" and i=1 gives "20000". Both
            // rows must exist in the layout, or the setOnClickListener call fails on null.
            int tag = (i+1)*10000;
            LinearLayout layout = (LinearLayout)conview.findViewWithTag(""+(tag));
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Recovers the mode from the tapped row's tag. For example, "20000" parsed and
                    // divided by 10000 gives model 2.
                    model = Integer.parseInt(v.getTag().toString())/10000;
                    refSelect();
                }
            });
        }
        TextView mode1txt = (TextView) findViewById(R.id.mode1txt);
        TextView mode2txt = (TextView) findViewById(R.id.mode2txt);
        mode1txt.setText(getString(R.string.sparse));
        mode2txt.setText(getString(R.string.intensive));

        refSelect();

    }
    public void savemsg()
    {
        orderSend(model);
    }



    /**
     * Saves the current model before branching on type. Callers pass model, so the stored mode and
     * the branch taken always match.
     */
    public void orderSend(int type)
    {
        saveMode();
        if (type == 1) {
            byte[]bs = {};

        }
        else if (type == 2) {
            byte[]bs = {};
        }
    }
    public void refSelect()
    {
        for (int i = 0; i < 2; i++) {
            int tag = (i+1)*10000;
            LinearLayout layout = (LinearLayout)conview.findViewWithTag(""+(tag));
            // The check image is looked up inside its row under the row tag plus one. For example,
            // row 10000 has check 10001.
            ImageView dagou = (ImageView)layout.findViewWithTag(""+(tag+1));
            // Every check is hidden first, and only the row whose index+1 equals model is shown. A
            // stored model outside 1–2 leaves no row checked.
            dagou.setVisibility(View.INVISIBLE);
            if (i+1 == model) {
                dagou.setVisibility(View.VISIBLE);
            }
        }
    }
    public void saveMode()
    {
        SharedPreferences sp = getSharedPreferences("smartam", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("bbpdmode", model);
        // commit writes synchronously. getModel therefore sees the new value as soon as this
        // returns.
        editor.commit();
    }
    public int getModel()
    {
        SharedPreferences sp = getSharedPreferences("smartam", MODE_PRIVATE);
        return sp.getInt("bbpdmode", 1);
    }
}
