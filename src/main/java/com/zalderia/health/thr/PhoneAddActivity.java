/*
 * Form for one new contact. Save rejects an empty name or number with an alert, and otherwise
 * stores the pair with Tools.addPhone and closes. PhoneActivity then reloads its list in
 * onRestart.
 */
package com.zalderia.health.thr;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zalderia.health.BaseActivity;
import com.zalderia.health.R;
import com.zalderia.health.action.MyOnClickListener;
import com.zalderia.health.model.PhoneModel;
import com.zalderia.health.tools.Tools;

public class PhoneAddActivity extends BaseActivity {

	EditText nametxt,phonetxt;
	PhoneModel phoneModel;
	Context context;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_phone_add);
		phoneModel=new PhoneModel();
		context=this;
		changeTitle(getString(R.string.add));
		showBack();
		showRightText(getString(R.string.save), new MyOnClickListener(){
			@Override
			public void onClick(View btn) {
				// The fields are looked up after this listener is set. That works because the
				// handler runs only on a click, after onCreate has finished.
				if(nametxt.getText()==null||nametxt.getText().toString().equals("")){
					Tools.showAlert3(context, "用户名不能为空");
				}else if(phonetxt.getText()==null||phonetxt.getText().toString().equals("")){
					Tools.showAlert3(context, "电话号码不能为空");
				}else{
					phoneModel.name=nametxt.getText().toString();
					phoneModel.phone=phonetxt.getText().toString();
					Tools.addPhone(context,phoneModel);
					Tools.showAlert3(context, getString(R.string.success));
					finish();
				}
			}
		});
		
		nametxt=(EditText) findViewById(R.id.nametxt);
		phonetxt=(EditText) findViewById(R.id.phonetxt);
		
	}

}
