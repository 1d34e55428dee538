/*
 * Holds the sedentary-reminder settings and keeps them in the private "smartam" SharedPreferences
 * under "ls_"-prefixed keys. The field initializers act as defaults whenever a key is missing. The
 * four getters turn the two reminder windows into HH:mm strings.
 */
package com.zalderia.health.model;

import android.content.Context;
import android.content.SharedPreferences;

//久坐提醒设置
public class LongSitInfo {
    public boolean open = false;
    //1-4 为 15-60 分钟
    public int remindGap = 4;
    public String valueArray = "1,2,3,4,5";
    /**
     * First window runs from s_hour1:s_min1 to e_hour1:e_min1, which is 09:00 to 12:00 by default.
     */
    public int s_hour1 = 9, s_min1 = 0, e_hour1 = 12, e_min1 = 0;
    /**
     * Second window, 14:00 to 18:00 by default.
     */
    public int s_hour2 = 14, s_min2 = 0, e_hour2 = 18, e_min2 = 0;

    /**
     * Each read falls back to the field's current value, so a missing key keeps the default (or an
     * earlier value) and never resets it.
     */
    public void setValue(Context context) {
        SharedPreferences sp = context.getSharedPreferences("smartam", Context.MODE_PRIVATE);
        open = sp.getBoolean("ls_open", open);
        remindGap = sp.getInt("ls_gap", remindGap);
        valueArray = sp.getString("ls_week", valueArray);
        s_hour1 = sp.getInt("ls_s_hour1", s_hour1);
        s_min1 = sp.getInt("ls_s_min1", s_min1);
        e_hour1 = sp.getInt("ls_e_hour1", e_hour1);
        e_min1 = sp.getInt("ls_e_min1", e_min1);
        s_hour2 = sp.getInt("ls_s_hour2", s_hour2);
        s_min2 = sp.getInt("ls_s_min2", s_min2);
        e_hour2 = sp.getInt("ls_e_hour2", e_hour2);
        e_min2 = sp.getInt("ls_e_min2", e_min2);
    }

    /**
     * All eleven keys go into one editor, and commit() writes them synchronously before returning.
     */
    public void saveValue(Context context) {
        context.getSharedPreferences("smartam", Context.MODE_PRIVATE).edit()
                .putBoolean("ls_open", open)
                .putInt("ls_gap", remindGap)
                .putString("ls_week", valueArray)
                .putInt("ls_s_hour1", s_hour1)
                .putInt("ls_s_min1", s_min1)
                .putInt("ls_e_hour1", e_hour1)
                .putInt("ls_e_min1", e_min1)
                .putInt("ls_s_hour2", s_hour2)
                .putInt("ls_s_min2", s_min2)
                .putInt("ls_e_hour2", e_hour2)
                .putInt("ls_e_min2", e_min2)
                .commit();
    }

    private String time(int hour, int min) {
        // For example, time(9, 5) gives "09:05".
        return String.format("%02d:%02d", hour, min);
    }

    public String getTime1() {
        return time(s_hour1, s_min1);
    }

    /**
     * Returns the end of the first window, not the start of the second; the getters run start1,
     * end1, start2, end2.
     */
    public String getTime2() {
        return time(e_hour1, e_min1);
    }

    public String getTime3() {
        return time(s_hour2, s_min2);
    }

    public String getTime4() {
        return time(e_hour2, e_min2);
    }
}
