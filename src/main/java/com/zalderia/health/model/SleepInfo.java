/*
 * Holds one night of sleep, filled from a raw watch record, a database row or a JSON object. Every
 * path sets the begin and end times, the per-type counts and totals, and the segment list, then
 * calls fameDate to derive the day key and clock strings. sqlinster writes the row to the "sleep"
 * table with mlist as JSON text. objectToDictionary returns the same fields with mlist as a list
 * of maps.
 */
package com.zalderia.health.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalderia.health.MyApplication;
import com.zalderia.health.tools.DBHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One night's sleep. Watch record (little-endian): AF FA, len(2, whole record), begin(4, Unix s),
 * end(4, Unix s), then 7-byte segments: stime(4, Unix s) sleepType(1: 1 deep, 2 light) sleepLong(2, s).
 */
public class SleepInfo {
    /**
     * Milliseconds since the epoch, since leTime scales the watch's seconds by 1000.
     */
    public long beginTime;
    public long endTime;
    /**
     * dsCount and dsTimes are the number and total seconds of type-1 segments; qsCount and qsTimes
     * cover every other type.
     */
    public int dsCount;
    public int qsCount;
    public int dsTimes;
    public int qsTimes;
    public List<SleepMegInfo> mlist = new ArrayList<>();
    //醒来那天 yyyy-MM-dd
    public String timeFormet;
    /**
     * Clock strings (HH:mm) for beginTime and endTime.
     */
    public String beginFormet;
    public String endFormet;

    /**
     * Bytes 0–3, the marker and length, are skipped; begin is read at offset 4, end at 8, and
     * segments start at 12.
     */
    public void initWithData(byte[] data) {
        beginTime = SportInfo.leTime(data, 4);
        endTime = SportInfo.leTime(data, 8);
        mlist.clear();
        // Only whole 7-byte segments are read and trailing bytes are ignored. For example, a
        // 26-byte record gives segments at 12 and 19.
        for (int i = 12; i + 7 <= data.length; i += 7) {
            SleepMegInfo info = new SleepMegInfo();
            info.stime = SportInfo.leTime(data, i);
            // The mask reads the type byte as unsigned, 0–255.
            info.sleepType = data[i + 4] & 0xFF;
            info.sleepLong = SportInfo.le(data, i + 5, 2);
            mlist.add(info);
        }
        // Totals are rebuilt from mlist, so values from an earlier load are not carried over.
        dsCount = 0;
        qsCount = 0;
        dsTimes = 0;
        qsTimes = 0;
        // Any type other than 1, including unexpected values, counts toward qsCount and qsTimes.
        for (SleepMegInfo info : mlist) {
            if (info.sleepType == 1) {
                dsCount++;
                dsTimes += info.sleepLong;
            } else {
                qsCount++;
                qsTimes += info.sleepLong;
            }
        }
        fameDate();
    }

    private void fameDate() {
        // SimpleDateFormat uses the device's default time zone and locale, so the day key depends
        // on where the phone is.
        timeFormet = SportInfo.format(endTime, "yyyy-MM-dd");
        beginFormet = SportInfo.format(beginTime, "HH:mm");
        endFormet = SportInfo.format(endTime, "HH:mm");
    }

    /**
     * Null or "" leaves mlist empty. Otherwise the text must be a JSON array of objects with
     * sleepType, sleepLong and stime, or a JSONException is thrown. Because mlist is cleared
     * first, a failure partway through leaves only the segments parsed so far.
     */
    private void setList(String text) throws JSONException {
        mlist.clear();
        if (text == null || text.equals("")) {
            return;
        }
        JSONArray array = new JSONArray(text);
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            SleepMegInfo info = new SleepMegInfo();
            info.sleepType = obj.getInt("sleepType");
            info.sleepLong = obj.getInt("sleepLong");
            info.stime = obj.getLong("stime");
            mlist.add(info);
        }
    }

    private List<Map<String, Object>> listToMaps() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (SleepMegInfo info : mlist) {
            Map<String, Object> map = new HashMap<>();
            map.put("sleepType", info.sleepType);
            map.put("sleepLong", info.sleepLong);
            map.put("stime", info.stime);
            list.add(map);
        }
        return list;
    }

    /**
     * The counts and totals come from stored columns and are not recomputed from mlist. A
     * malformed mlist is only logged, and the other fields still load. The cursor must already sit
     * on a row.
     */
    public void setCursor(Cursor c) {
        beginTime = c.getLong(c.getColumnIndex("beginTime"));
        endTime = c.getLong(c.getColumnIndex("endTime"));
        dsCount = c.getInt(c.getColumnIndex("dsCount"));
        qsCount = c.getInt(c.getColumnIndex("qsCount"));
        dsTimes = c.getInt(c.getColumnIndex("dsTimes"));
        qsTimes = c.getInt(c.getColumnIndex("qsTimes"));
        try {
            setList(c.getString(c.getColumnIndex("mlist")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        fameDate();
    }

    public void setValue(JSONObject obj) throws JSONException {
        beginTime = obj.getLong("beginTime");
        endTime = obj.getLong("endTime");
        dsCount = obj.getInt("dsCount");
        qsCount = obj.getInt("qsCount");
        dsTimes = obj.getInt("dsTimes");
        qsTimes = obj.getInt("qsTimes");
        //mlist 可以是数组或者数组文本
        setList(obj.optString("mlist"));
        fameDate();
    }

    public void sqlinster() {
        ContentValues values = new ContentValues();
        values.put("beginTime", beginTime);
        values.put("endTime", endTime);
        values.put("dsCount", dsCount);
        values.put("qsCount", qsCount);
        values.put("dsTimes", dsTimes);
        values.put("qsTimes", qsTimes);
        // Stored as JSON text so that setCursor can parse it back through setList.
        values.put("mlist", new JSONArray(listToMaps()).toString());
        // timeFormet is set only by fameDate, so the object must have been loaded before insert.
        values.put("timeFormet", timeFormet);
        DBHelper.getInstance(MyApplication.getInstance()).insert("sleep", null, values);
    }

    public Map<String, Object> objectToDictionary() {
        Map<String, Object> map = new HashMap<>();
        map.put("beginTime", beginTime);
        map.put("endTime", endTime);
        map.put("dsCount", dsCount);
        map.put("qsCount", qsCount);
        map.put("dsTimes", dsTimes);
        map.put("qsTimes", qsTimes);
        // Unlike the database row, mlist is kept here as a list of maps rather than text.
        map.put("mlist", listToMaps());
        map.put("timeFormet", timeFormet);
        return map;
    }
}
