/*
 * Holds one step record and provides the static helpers for little-endian decoding and date
 * formatting that SleepInfo also uses. It is filled from a 14-byte watch record, a database row or
 * a JSON object. Each path ends in fameDate, which derives the day key and start hour. sqlinster
 * writes the row to the "sport" table.
 */
package com.zalderia.health.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalderia.health.MyApplication;
import com.zalderia.health.tools.DBHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One step record. Watch record (14 bytes, little-endian):
 * begin(4, Unix s) end(4, Unix s) step(2) des metres(2) cakl(2).
 */
public class SportInfo {
    public String timeFormet;
    public long begindate;
    public long enddate;
    public int step;
    public int des;
    public int cakl;
    /**
     * Hour of day of begindate. It is not stored by sqlinster and is recomputed on every load.
     */
    public int hour;

    //读取小端数值
    static int le(byte[] data, int off, int len) {
        // Walks from the highest byte down, shifting left each time. For example, bytes 0x34, 0x12
        // give 0x1234 = 4660. A len above 4 would overflow int.
        int val = 0;
        for (int i = len - 1; i >= 0; i--) {
            val = (val << 8) | (data[off + i] & 0xFF);
        }
        return val;
    }

    //4字节秒转毫秒
    static long leTime(byte[] data, int off) {
        // Masking to 32 bits keeps a value with its top bit set positive. For example, FF FF FF FF
        // gives 4294967295 s instead of -1.
        return (le(data, off, 4) & 0xFFFFFFFFL) * 1000L;
    }

    /**
     * Uses the device's default time zone.
     */
    static int hourOf(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    static String format(long time, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    /**
     * data needs at least 14 bytes, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public void initWithData(byte[] data) {
        begindate = leTime(data, 0);
        enddate = leTime(data, 4);
        step = le(data, 8, 2);
        des = le(data, 10, 2);
        cakl = le(data, 12, 2);
        fameDate();
    }

    public void fameDate() {
        timeFormet = format(begindate, "yyyy-MM-dd");
        hour = hourOf(begindate);
    }

    public void setCursor(Cursor c) {
        begindate = c.getLong(c.getColumnIndex("begindate"));
        enddate = c.getLong(c.getColumnIndex("enddate"));
        step = c.getInt(c.getColumnIndex("step"));
        des = c.getInt(c.getColumnIndex("des"));
        cakl = c.getInt(c.getColumnIndex("cakl"));
        fameDate();
    }

    public void setValue(JSONObject obj) throws JSONException {
        begindate = obj.getLong("begindate");
        enddate = obj.getLong("enddate");
        step = obj.getInt("step");
        des = obj.getInt("des");
        cakl = obj.getInt("cakl");
        fameDate();
    }

    public void sqlinster() {
        ContentValues values = new ContentValues();
        // timeFormet must already be set by fameDate; hour is not stored.
        values.put("timeFormet", timeFormet);
        values.put("begindate", begindate);
        values.put("step", step);
        values.put("des", des);
        values.put("cakl", cakl);
        values.put("enddate", enddate);
        DBHelper.getInstance(MyApplication.getInstance()).insert("sport", null, values);
    }

    public Map<String, Object> objectToDictionary() {
        Map<String, Object> map = new HashMap<>();
        map.put("timeFormet", timeFormet);
        map.put("begindate", begindate);
        map.put("enddate", enddate);
        map.put("step", step);
        map.put("des", des);
        map.put("cakl", cakl);
        map.put("hour", hour);
        return map;
    }
}
