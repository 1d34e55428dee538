/*
 * Lets the user choose one of six skin-colour images and sends that choice to the bracelet. The
 * Save button calls sendSelection, which reads the adapter's select1. Nothing is stored or
 * returned until update sees the device's success reply. On success it saves select1 under
 * "skincolor", sets RESULT_OK and finishes, which makes the settings list redraw. Like the other
 * screens, it listens to SubObserver only while started.
 */
package com.zalderia.health.thr;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.zalderia.health.BaseActivity;
import com.zalderia.health.R;
import com.zalderia.health.action.MyOnClickListener;
import com.zalderia.health.adapter.SkinSelectAdapter;
import com.zalderia.health.observer.SubObserver;
import com.zalderia.health.tools.BleHandler;
import com.zalderia.health.tools.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class SkinSelectActivity extends BaseActivity implements Observer  {
    ListView listview;
    SkinSelectAdapter skinSelectAdapter;
    @Override
    public void update(Observable o, Object arg) {
        Map<String,Object> map=(Map<String,Object>) arg;
        int key=Integer.parseInt(map.get("key").toString());
        int charIndex=Integer.parseInt(map.get("charIndex").toString());
        if(key==1){
            byte[] datas=(byte[])map.get("smsg");
            if(datas[0]==1&&datas[1]==0x15) {
                if (datas[4] == 0x00) {
                    Tools.showAlert3(this, getString(R.string.save_success));
                    // Reads select1 again at reply time, so a row tapped between sending and the
                    // reply is what gets stored.
                    Tools.saveInt("skincolor",skinSelectAdapter.select1,_context);
                    setResult(RESULT_OK);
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
        setContentView(R.layout.activity_skin_select);
        changeTitle(getString(R.string.skin_color));
        // Set before the adapter is built, because the adapter receives _context.
        _context=this;
        showBack();
        showRightText(getString(R.string.save), new MyOnClickListener() {
            @Override
            public void onClick(View btn) {
                sendSelection();
            }
        });
        listview=findViewById(R.id.listview);
        List<Integer> skins=new ArrayList<>();
        skins.add(R.drawable.skin_color_01);
        skins.add(R.drawable.skin_color_02);
        skins.add(R.drawable.skin_color_03);
        skins.add(R.drawable.skin_color_04);
        skins.add(R.drawable.skin_color_05);
        skins.add(R.drawable.skin_color_06);
        skinSelectAdapter =new SkinSelectAdapter(_context,skins);
        listview.setAdapter(skinSelectAdapter);
        // The adapter also handles row taps, so the selection is held in the adapter's select1
        // rather than in this activity.
        listview.setOnItemClickListener(skinSelectAdapter);
    }

    public void sendSelection(){
        // -1 means nothing is chosen yet, and the user gets a toast instead of a packet. Values
        // 0–5 match the six drawables in list order, and any other value sends nothing.
        int select1=skinSelectAdapter.select1;
        switch (select1){
            case -1:
                Toast.makeText(SkinSelectActivity.this,R.string._notset,Toast.LENGTH_LONG).show();
                break;
            case 0:
                byte[] smsg0 = new byte[]{};
                smsg0 = Tools.makeSend(smsg0);
                BleHandler.getInstance(getApplication()).sendMsg(smsg0);
                break;
            case 1:
                byte[] smsg1 = new byte[]{};
                smsg1 = Tools.makeSend(smsg1);
                BleHandler.getInstance(getApplication()).sendMsg(smsg1);
                break;
            case 2:
                byte[] smsg2 = new byte[]{};
                smsg2 = Tools.makeSend(smsg2);
                BleHandler.getInstance(getApplication()).sendMsg(smsg2);
                break;
            case 3:
                byte[] smsg3 = new byte[]{};
                smsg3 = Tools.makeSend(smsg3);
                BleHandler.getInstance(getApplication()).sendMsg(smsg3);
                break;
            case 4:
                byte[] smsg4 = new byte[]{};
                smsg4 = Tools.makeSend(smsg4);
                BleHandler.getInstance(getApplication()).sendMsg(smsg4);
                break;
            case 5:
                byte[] smsg5 = new byte[]{};
                smsg5 = Tools.makeSend(smsg5);
                BleHandler.getInstance(getApplication()).sendMsg(smsg5);
                break;
        }

    }
}
