/*
 * Shows one day's blood pressure readings from the local blood table as a list, a chart in the
 * list header and lowest and highest summaries, with arrow buttons stepping the day back and
 * forward. loadMsg is the refresh path: onCreate, both arrows and a successful server sync in
 * loadNet call it. It refills the slist instance the adapter holds, then updates the header and
 * the chart. Share and onResume work through sharePath: Share stores a screenshot in the media
 * store, and onResume deletes it once the user comes back.
 */
package com.zalderia.health.one;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalderia.health.BaseActivity;
import com.zalderia.health.R;
import com.zalderia.health.action.MyOnClickListener;
import com.zalderia.health.action.NetListener;
import com.zalderia.health.adapter.BloodSecAdapter;
import com.zalderia.health.model.BloodInfo;
import com.zalderia.health.tools.DBHelper;
import com.zalderia.health.tools.NetMsgHelper;
import com.zalderia.health.tools.NetTools;
import com.zalderia.health.tools.Tools;
import com.zalderia.health.tools.UserUdid;
import com.zalderia.health.tools.Utils;
import com.zalderia.health.ui.TjMainView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BloodSecActivity extends BaseActivity {

	TjMainView tjMainView4;

	/**
	 * Day offset from today used by loadMsg; each arrow tap changes it by one with no lower or
	 * upper limit, so -3 means three days before now.
	 */
	int indexTime = 0;

	TextView timelal;

	ListView listview;

	List<BloodInfo> slist = new ArrayList<BloodInfo>();

	BloodSecAdapter adapter;

	int allStep = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blood_sec);
		changeTitle(getString(R.string.blood_pressure));
		showBack();

		listview = (ListView) findViewById(R.id.listview);
		adapter = new BloodSecAdapter(_context, slist);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(adapter);

		View headview = getLayoutInflater().inflate(R.layout.head_blood_sec,
				null);
		// The header holding the chart takes list position 0, so positions passed to the adapter's
		// item click handler count it as the first row.
		listview.addHeaderView(headview);

		TextView view1 = (TextView) findViewById(R.id.mblal);
		timelal = (TextView) findViewById(R.id.timelal);
		ImageView letfBtn = (ImageView) findViewById(R.id.letfBtn);
		ImageView rightBtn = (ImageView) findViewById(R.id.rightBtn);

		letfBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				indexTime--;
				loadMsg();
			}
		});

		rightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				indexTime++;
				loadMsg();
			}
		});

		tjMainView4 = (TjMainView) headview.findViewById(R.id.tjbsView);

		tjMainView4.loadView(3);

		loadMsg();
		bar.showShareButtonVisualable(true);
		bar.setRight2OnClickListener(new MyOnClickListener() {

			@Override
			public void onClick(View btn) {
				Share();

			}
		});
	}

	/**
	 * Path of the screenshot Share last stored; empty means nothing is waiting to be deleted in
	 * onResume.
	 */
	String sharePath = "";

	/**
	 * Any exception while saving the screenshot or starting the chooser is printed and shown as a
	 * failed save, and nothing is shared.
	 */
	public void Share() {
		try {
			// myShot captures the screen and insertImage stores it, returning a content URI
			// string; if that string is null, Uri.parse throws and the catch below reports the
			// failure. The real path is then kept so onResume can remove the image.
			Uri uriToImage = Uri
					.parse(android.provider.MediaStore.Images.Media
							.insertImage(getApplicationContext()
									.getContentResolver(), Utils
									.myShot(BloodSecActivity.this), null, null));
			sharePath = Utils.getRealPathFromURI(getApplicationContext(),
					uriToImage);
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			shareIntent.putExtra(Intent.EXTRA_STREAM, uriToImage);
			shareIntent.setType("image/*");
			startActivity(Intent.createChooser(shareIntent, getTitle()));
		} catch (Exception e) {
			e.printStackTrace();
			Tools.showAlert3(_context, getString(R.string.save_failed));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also runs on first start, when sharePath is still empty and nothing is deleted;
		// resetting it afterwards keeps later resumes from deleting the same path again.
		if (!sharePath.equals("")) {
			// remove the temporary screenshot inserted for sharing
			String where = MediaStore.Images.Media.DATA + "=?";
			getContentResolver().delete(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, where,
					new String[] { sharePath });
			Utils.deleteFile(sharePath);
			sharePath = "";
		}
	}

	/**
	 * Readings with the highest and lowest DBP of the shown day, with ties broken by SBP; both are
	 * null when the day has no readings.
	 */
	BloodInfo maxinfo;

	BloodInfo mininfo;

	public void loadMsg() {
		slist.clear();
		maxinfo = null;
		mininfo = null;
		long timel;
		// Shifts the current time by whole days, so indexTime -1 gives the same clock time
		// yesterday; the yyyy-MM-dd text must match stored rtimeFormat values for the query to
		// find rows.
		timel = System.currentTimeMillis() + 24L * 1000 * 60 * 60 * indexTime;
		Date date = new Date(timel);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String DateTime = dateFormat.format(date);
		timelal.setText(DateTime);
		String sql = "select * from blood where rtimeFormat=? order by rtime desc";
		Cursor c = DBHelper.getInstance(getApplication()).rawQuery(sql,
				new String[] { DateTime });

		while (c.moveToNext()) {
			BloodInfo info = new BloodInfo();
			info.setCursor(c);
			slist.add(info);
		}
		c.close();

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels;
		// The width left after subtracting Tools.dip2px of 80 is split into 24 equal slots; for
		// example, 840 remaining pixels give wwx 35, and rows come newest first, so the latest
		// reading sits at x 0.
		width = width - Tools.dip2px(getApplication(), 80.0F);
		int wwx = width / 24;

		List<Map<String, Object>> showlist = new ArrayList<Map<String, Object>>();
		Map<String, Object> mlist;
		// The chart scale starts at 150 and only rises when some SBP exceeds it, so a 172 reading
		// sets it to 172.
		int maxVal = 150;
		int count = 0;
		for (BloodInfo bloodInfo : slist) {
			if (bloodInfo.SBP > maxVal) {
				maxVal = bloodInfo.SBP;
			}
			// For readings 120/80 and 130/80 as SBP/DBP, the equal DBP lets SBP decide: 130/80
			// becomes maxinfo and 120/80 becomes mininfo.
			if (maxinfo == null) {
				maxinfo = bloodInfo;
			} else if (bloodInfo.DBP > maxinfo.DBP) {
				maxinfo = bloodInfo;
			} else if (bloodInfo.DBP == maxinfo.DBP) {
				if (bloodInfo.SBP > maxinfo.SBP) {
					maxinfo = bloodInfo;
				}
			}

			if (mininfo == null) {
				mininfo = bloodInfo;
			} else if (bloodInfo.DBP < mininfo.DBP) {
				mininfo = bloodInfo;
			} else if (bloodInfo.DBP == mininfo.DBP) {
				if (bloodInfo.SBP < mininfo.SBP) {
					mininfo = bloodInfo;
				}
			}

			mlist = new HashMap<String, Object>();
			mlist.put("x", "" + wwx * count);
			mlist.put("y", "" + bloodInfo.SBP);
			mlist.put("y2", "" + bloodInfo.DBP);
			count++;
			showlist.add(mlist);
		}
		// refHead reads maxinfo and mininfo, so it has to run after the loop has chosen them.
		refHead();
		tjMainView4.refview(showlist, maxVal);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Fills the header summaries from mininfo and maxinfo, showing DBP before SBP, and falls back
	 * to 0/0 and 00:00 when the day has no readings.
	 */
	public void refHead() {
		TextView minblood = (TextView) findViewById(R.id.minblood);
		TextView mintime = (TextView) findViewById(R.id.mintime);
		TextView maxblood = (TextView) findViewById(R.id.maxblood);
		TextView maxtime = (TextView) findViewById(R.id.maxtime);

		if (mininfo == null) {
			minblood.setText("0/0");
			mintime.setText(getString(R.string.measured_time)+" 00:00");
		} else {
			minblood.setText(mininfo.DBP + "/" + mininfo.SBP);
			mintime.setText(getString(R.string.measured_time)+" " + mininfo.timeStr);
		}

		if (maxinfo == null) {
			maxblood.setText("0/0");
			maxtime.setText(getString(R.string.measured_time)+" 00:00");
		} else {
			maxblood.setText(maxinfo.DBP + "/" + maxinfo.SBP);
			maxtime.setText(getString(R.string.measured_time)+" " + maxinfo.timeStr);
		}
	}

	ProgressDialog progressDialog;

	/**
	 * Shows a progress dialog the user cannot cancel, then posts the user id to /bloodlist; the
	 * callback dismisses the dialog before looking at the response, including a null one.
	 */
	public void loadNet() {
		progressDialog = ProgressDialog.show(this,
				getString(R.string.prompt), getString(R.string.l_loading),
				true, false);
		JSONObject object = new JSONObject();
		try {
			object.put("userId", UserUdid.getudid(getApplicationContext()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		NetTools.getInstance().postMsgAsynHttp(this, "/bloodlist",
				object, new NetListener() {
					@Override
					public void onResponse(JSONObject response) {
						progressDialog.dismiss();
						if (null != response) {
							System.out.println(response);
							if (NetMsgHelper.showNetMessage(
									getApplicationContext(), response)) {
								Tools.showAlert3(BloodSecActivity.this, "同步成功");
								try {
									JSONArray mlist = response
											.getJSONArray("data");
									// The local table is cleared only when the server sent at
									// least one row, so an empty data array leaves existing
									// readings in place; a JSONException after the delete stops
									// the loop with only the rows inserted so far.
									if (mlist.length() > 0) {
										String sql = "DELETE FROM blood";
										DBHelper.getInstance(null).execSQL(
												sql);
									}
									for (int i = 0; i < mlist.length(); i++) {
										JSONObject dlist = mlist
												.getJSONObject(i);
										BloodInfo info = new BloodInfo();
										info.setValue(dlist);
										info.sqlinster();
									}
									loadMsg();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
				});
	}

}
