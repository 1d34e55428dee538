/*
 * Holds one blood-pressure reading in four forms: the watch's 8-byte record, a database row, a
 * server JSON object and an upload map. Each loader sets rtime and both values, then fameDate
 * derives the day and HH:mm strings from rtime. sqlinster and objectToDictionary therefore need a
 * loader to have run first.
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
 * One blood-pressure reading. Watch record (8 bytes): time(4, Unix s, little-endian)
 * high(1) low(1) pad(2). The screens show DBP/SBP with DBP as the high value.
 */
public class BloodInfo {
    public long rtime;
    public String rtimeFormat;
    public int SBP;
    public int DBP;
    public String timeStr;

    public void initWithData(byte[] data) {
        rtime = SportInfo.leTime(data, 0);
        // Masking with 0xFF reads the byte unsigned, so 0xB4 gives 180 rather than -76.
        DBP = data[4] & 0xFF;
        SBP = data[5] & 0xFF;
        fameDate();
    }

    private void fameDate() {
        // rtimeFormat is stored and sent. timeStr is for display only and is never saved.
        rtimeFormat = SportInfo.format(rtime, "yyyy-MM-dd");
        timeStr = SportInfo.format(rtime, "HH:mm");
    }

    public void setCursor(Cursor c) {
        rtime = c.getLong(c.getColumnIndex("rtime"));
        SBP = c.getInt(c.getColumnIndex("SBP"));
        DBP = c.getInt(c.getColumnIndex("DBP"));
        fameDate();
    }

    public void setValue(JSONObject obj) throws JSONException {
        rtime = obj.getLong("rtime");
        SBP = obj.getInt("SBP");
        DBP = obj.getInt("DBP");
        fameDate();
    }

    public void sqlinster() {
        ContentValues values = new ContentValues();
        values.put("rtime", rtime);
        values.put("rtimeFormat", rtimeFormat);
        values.put("SBP", SBP);
        values.put("DBP", DBP);
        // Writes to the "blood" table. There is no timeStr column, so fameDate rebuilds it on
        // reload.
        DBHelper.getInstance(MyApplication.getInstance()).insert("blood", null, values);
    }

    public Map<String, Object> objectToDictionary() {
        Map<String, Object> map = new HashMap<>();
        map.put("rtime", rtime);
        map.put("rtimeFormat", rtimeFormat);
        map.put("SBP", SBP);
        map.put("DBP", DBP);
        return map;
    }
}
