/*
 * Lets the user edit one alarm's hour, minute, repeat days and label, then hands the edited
 * ClockInfo back to the calling screen. The ClockInfo arrives as the "clockInfo" intent extra, or
 * is created fresh when that extra is absent. Two wheels write its c_hour and c_min as they move.
 * The repeat row opens WeekActivity for a result, and onActivityResult stores the returned "week"
 * string in valueArray. Hour, minute and repeat leave this screen only when Save returns RESULT_OK
 * with "clockInfo" and "index".
 */
package com.zalderia.health.thr;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kankan.widget.OnWheelChangedListener;
import com.kankan.widget.OnWheelScrollListener;
import com.kankan.widget.WheelView;
import com.kankan.widget.adapters.ArrayWheelAdapter;
import com.zalderia.health.BaseActivity;
import com.zalderia.health.R;
import com.zalderia.health.action.MyOnClickListener;
import com.zalderia.health.model.ClockInfo;
import com.zalderia.health.tools.Tools;
import com.zalderia.health.ui.CustomDialog;

import java.util.Calendar;

public class ClockMakeActivity extends BaseActivity {
	/**
	 * The alarm being edited; every listener below mutates this one object, and Save returns it as
	 * is.
	 */
	ClockInfo clockInfo;
	/**
	 * Shared by both wheels: true while either one is being dragged, so change events during a
	 * drag are ignored and the value is read once the drag ends.
	 */
	private boolean scrolling = false;
	TextView repeattxt;
	TextView ltimetxt;
	/**
	 * Position of the alarm passed by the caller, -1 when the extra is missing; it keys the stored
	 * label and is returned with the result.
	 */
	int index;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clock_make);
		changeTitle(getString(R.string.set_alarm_clock));
		showBack();
		showRightText(getString(R.string.save), new MyOnClickListener() {

			@Override
			public void onClick(View btn) {
				Intent it = new Intent();
				it.putExtra("clockInfo", clockInfo);
				it.putExtra("index", index);
				setResult(RESULT_OK, it);
				finish();
			}
		});
		repeattxt = (TextView) findViewById(R.id.repeattxt);
		ltimetxt = (TextView) findViewById(R.id.ltimetxt);

		clockInfo = (ClockInfo) getIntent().getSerializableExtra("clockInfo");
		if (clockInfo == null) {
			clockInfo = new ClockInfo();
		}
		index = getIntent().getIntExtra("index", -1);
		repeattxt.setText(Tools.weekname(clockInfo.valueArray, this));
		ltimetxt.setText(Tools.readColckTitle(this, index));

		Calendar.getInstance();

		final WheelView hour = (WheelView) findViewById(R.id.hour);

		final WheelView min = (WheelView) findViewById(R.id.min);

		// Offset between wheel position and value, and also the item the adapter highlights; at 0,
		// position 5 on the hour wheel means hour 5 and item "0" is highlighted.
		int day = 0;
		
		String hourtxts[] = new String[24];
		for (int i = 0; i < 24; i++) {
			hourtxts[i] = i + "";
		}
		hour.setViewAdapter(new DateArrayAdapter(this, hourtxts, day));
		// Position equals value, so a c_hour of 7 selects the item "7".
		hour.setCurrentItem(day + clockInfo.c_hour);
		hour.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!scrolling) {
					clockInfo.c_hour = hour.getCurrentItem();
				}
			}
		});
		hour.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				scrolling = true;
			}

			// Reads the wheel's final position here because onChanged skipped the updates made
			// while scrolling was true.
			public void onScrollingFinished(WheelView wheel) {
				scrolling = false;
				clockInfo.c_hour = hour.getCurrentItem();
			}
		});
		String mintxts[] = new String[60];
		for (int i = 0; i < 60; i++) {
			mintxts[i] = i + "";
		}
		min.setViewAdapter(new DateArrayAdapter(this, mintxts, day));
		// Same mapping as the hour wheel: c_min 30 selects the item "30" out of "0" to "59".
		min.setCurrentItem(day + clockInfo.c_min);
		min.addChangingListener(new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!scrolling) {
					clockInfo.c_min = min.getCurrentItem();
				}
			}
		});
		min.addScrollingListener(new OnWheelScrollListener() {
			public void onScrollingStarted(WheelView wheel) {
				scrolling = true;
			}

			public void onScrollingFinished(WheelView wheel) {
				scrolling = false;
				clockInfo.c_min = min.getCurrentItem();
			}
		});

		LinearLayout repeatview = (LinearLayout) findViewById(R.id.repeatview);
		repeatview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ClockMakeActivity.this,
						WeekActivity.class);
				intent.putExtra("week", clockInfo.valueArray);
				// Request code 10 is not checked in onActivityResult, which accepts any RESULT_OK
				// reply that carries data.
				startActivityForResult(intent, 10);
			}
		});

		LinearLayout ltimeview = (LinearLayout) findViewById(R.id.ltimeview);
		ltimeview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final CustomDialog dialog = new CustomDialog(
						ClockMakeActivity.this, R.style.mystyle);

				View layout = inflater.inflate(R.layout.customdialog2, null);
				dialog.addContentView(layout, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

				final EditText message = (EditText) layout.findViewById(R.id.message);
				message.setText(Tools.readColckTitle(ClockMakeActivity.this, index));
				Button cancel_btn = (Button) layout
						.findViewById(R.id.cancel_btn);
				cancel_btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				Button confirm_btn = (Button) layout
						.findViewById(R.id.confirm_btn);
				confirm_btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						ltimetxt.setText(message.getText().toString());
						// The label is persisted right away under index, whether or not Save is
						// pressed afterwards.
						Tools.saveColckTitle(ClockMakeActivity.this, index, message.getText().toString());
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// super.onActivityResult is only reached when data is non-null.
		if (data != null) {
			if (resultCode == RESULT_OK) {
				clockInfo.valueArray = data.getStringExtra("week");
				repeattxt.setText(Tools.weekname(clockInfo.valueArray, this));
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Wheel adapter that draws items at 12dp in sans-serif and colors the item whose position
	 * matches currentValue.
	 */
	private class DateArrayAdapter extends ArrayWheelAdapter<String> {
		int currentValue;

		int currentItem;

		public DateArrayAdapter(Context context, String[] items, int current) {
			super(context, items);
			this.currentValue = current;
			int fsize = Tools.dip2px(ClockMakeActivity.this, 12);
			setTextSize(fsize);
		}

		@Override
		protected void configureTextView(TextView view) {
			super.configureTextView(view);
			if (currentItem == currentValue) {
				view.setTextColor(0xFF0000F0);
			}
			view.setTypeface(Typeface.SANS_SERIF);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			// Records the position being built so configureTextView can compare it with
			// currentValue.
			currentItem = index;
			return super.getItem(index, cachedView, parent);
		}
	}
}
