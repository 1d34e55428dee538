/*
 * Shows an airplane-mode screen whose button calls openair, which passes the two-byte array {-47,
 * 2} through Tools.makeCRC16 and adds the result to a list local to that method.
 */
package com.zalderia.health.thr;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalderia.health.BaseActivity;
import com.zalderia.health.R;
import com.zalderia.health.tools.Tools;

import java.util.ArrayList;
import java.util.List;

public class FlyModelActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fly_model);
		changeTitle(getString(R.string.airplane_mode));
		showBack();
		TextView openbtn=(TextView) findViewById(R.id.openbtn);
		openbtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				openair();
			}
		});
	}
	public void openair(){	
		byte[] crc=new byte[]{-47,2};
		crc=Tools.makeCRC16(crc);
		List<byte[]> msglist=new ArrayList<byte[]>();
		msglist.add(crc);
	}
}
