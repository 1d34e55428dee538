/*
 * Shows a test result that arrives as a JSON string in the msg extra: one line of text built from
 * predict_result, HRV and hr, and an image that Picasso loads from the first entry of the image
 * array.
 */
package com.zalderia.health.one;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zalderia.health.BaseActivity;
import com.zalderia.health.R;

import org.json.JSONException;
import org.json.JSONObject;

public class HreatImgActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hreat_img);
        changeTitle("测试结果");
        showBack();

        TextView htxt = (TextView) findViewById(R.id.htxt);
        ImageView himg = (ImageView) findViewById(R.id.himg);
        String msg = getIntent().getStringExtra("msg");

        // Without the extra, both views stay empty; bad JSON or a missing key is caught, and if
        // setText fails the image is not loaded.
        if(msg!=null){
            try {
                JSONObject jsonObject = new JSONObject(msg);
                htxt.setText(jsonObject.getString("predict_result")+":HRV"+jsonObject.getString("HRV")+":HR"+jsonObject.getString("hr"));
                Picasso.with(this).load(jsonObject.getJSONArray("image").get(0).toString()).into(himg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
}
