/*
 * Shows one saved ECG record. The "timeStr" extra is both the screen title and the key passed to
 * Tools.readHrData. The samples returned are loaded into the CardiographView.
 */
package com.zalderia.health.one;

import android.os.Bundle;

import com.zalderia.health.BaseActivity;
import com.zalderia.health.R;
import com.zalderia.health.tools.Tools;
import com.zalderia.health.ui.CardiographView;

import java.util.List;

//一条已保存的心电记录, 可左右滑动查看
public class HeartMsgActivity extends BaseActivity {

    CardiographView cardiographView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heart_msg);
        String timeStr = getIntent().getStringExtra("timeStr");
        changeTitle(timeStr);
        showBack();

        cardiographView = (CardiographView)findViewById(R.id.cardiographView);
        List<Integer> data = Tools.readHrData(timeStr, _context);
        // With fewer than two samples the view keeps its current points. Otherwise, 600 samples,
        // for example, make it at least dip2px(600) pixels wide.
        if(data.size() > 1){
            //每个点1dp宽
            cardiographView.plist.clear();
            cardiographView.plist.addAll(data);
            cardiographView.setMinimumWidth(Tools.dip2px(_context, data.size()));
        }
    }
}
