/*
 * Holds one heart-rate reading, filled from the watch record, a database cursor or server JSON.
 * Each loader then derives the day, HH:mm time and hour from rtime through fameDate. sqlinster
 * saves rtime, day and rate to the heart table, and objectToDictionary also carries hour for
 * upload.
 */
package com.zalderia.health.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalderia.health.MyApplication;
import com.zalderia.health.tools.DBHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * One heart-rate reading. Watch record (6 bytes): time(4, Unix s, little-endian) heartTimes(1) pad(1).
 */
public class HeartInfo {
    public long rtime;
    public String rtimeFormat;
    public int heartTimes;
    public int hour;
    public String timeStr;

    public void initWithData(byte[] data) {
        rtime = SportInfo.leTime(data, 0);
        // Read unsigned, so the rate spans 0 to 255 bpm.
        heartTimes = data[4] & 0xFF;
        fameDate();
    }

    private void fameDate() {
        rtimeFormat = SportInfo.format(rtime, "yyyy-MM-dd");
        timeStr = SportInfo.format(rtime, "HH:mm");
        // hour is not saved by sqlinster, so after a reload it exists only because setCursor calls
        // fameDate.
        hour = SportInfo.hourOf(rtime);
    }

    public void setCursor(Cursor c) {
        rtime = c.getLong(c.getColumnIndex("rtime"));
        heartTimes = c.getInt(c.getColumnIndex("heartTimes"));
        fameDate();
    }

    public void setValue(JSONObject obj) throws JSONException {
        rtime = obj.getLong("rtime");
        heartTimes = obj.getInt("heartTimes");
        fameDate();
    }

    public void sqlinster() {
        ContentValues values = new ContentValues();
        values.put("rtime", rtime);
        values.put("rtimeFormat", rtimeFormat);
        values.put("heartTimes", heartTimes);
        // Inserts into the "heart" table. A null from a failed insert is not checked here.
        DBHelper.getInstance(MyApplication.getInstance()).insert("heart", null, values);
    }

    public Map<String, Object> objectToDictionary() {
        Map<String, Object> map = new HashMap<>();
        map.put("rtime", rtime);
        map.put("rtimeFormat", rtimeFormat);
        map.put("heartTimes", heartTimes);
        map.put("hour", hour);
        return map;
    }
}
