package com.zalderia.health.adapter;

import android.content.Context;

import java.util.List;

/**
 * One row per saved ECG record, shown by its "yyyy-MM-dd HH:mm:ss" key: the same rows as the
 * device list. The activity removes deleted keys from the list passed here and handles the taps.
 */
public class HeartListAdapter extends DevListAdapter {

    public HeartListAdapter(Context context, List<String> list) {
        super(context, list);
    }
}
