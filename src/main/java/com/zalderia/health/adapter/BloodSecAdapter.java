package com.zalderia.health.adapter;

import android.content.Context;

import com.zalderia.health.R;
import com.zalderia.health.model.BloodInfo;

import java.util.List;

/**
 * One row per blood-pressure reading of the day: its "HH:mm" time and "DBP/SBP" mmHg, DBP being
 * the higher value in this app.
 */
public class BloodSecAdapter extends ReadingAdapter<BloodInfo> {

    public BloodSecAdapter(Context context, List<BloodInfo> list) {
        super(context, list);
    }

    @Override
    protected String time(BloodInfo info) {
        return info.timeStr;
    }

    @Override
    protected String value(BloodInfo info) {
        return info.DBP + "/" + info.SBP + " " + context.getString(R.string.adapter_mmhg);
    }
}
