package com.zalderia.health.adapter;

import android.content.Context;

import com.zalderia.health.R;
import com.zalderia.health.model.HeartInfo;

import java.util.List;

/**
 * One row per heart-rate reading of the day: its "HH:mm" time and the bpm value.
 */
public class HeartSecAdapter extends ReadingAdapter<HeartInfo> {

    public HeartSecAdapter(Context context, List<HeartInfo> list) {
        super(context, list);
    }

    @Override
    protected String time(HeartInfo info) {
        return info.timeStr;
    }

    @Override
    protected String value(HeartInfo info) {
        return info.heartTimes + " " + context.getString(R.string.adapter_bpm);
    }
}
