/*
 * One alarm, converted both ways between the watch's week byte and a comma list of days 1 to 7.
 * The byte constructor unpacks the bits into valueArray, and getweek packs them back with the on
 * flag.
 */
package com.zalderia.health.model;

import java.io.Serializable;

/**
 * One alarm. Watch record (5 bytes): ?, hour, minute, week mask (day n = bit n-1, on = bit 7), ?.
 */
public class ClockInfo implements Serializable {
    public int c_hour;
    public int c_min;
    //重复的星期, 如 "1,2,3"
    public String valueArray = "1,2,3,4,5,6,7";
    public boolean t_open = true;

    public ClockInfo() {
    }

    public ClockInfo(byte[] data) {
        c_hour = data[1] & 0xFF;
        c_min = data[2] & 0xFF;
        int week = data[3] & 0xFF;
        t_open = (week & 0x80) != 0;
        valueArray = "";
        for (int i = 0; i < 7; i++) {
            if ((week & (1 << i)) != 0) {
                valueArray += (valueArray.equals("") ? "" : ",") + (i + 1);
            }
        }
    }

    public int getweek() {
        int week = t_open ? 0x80 : 0;
        for (String day : valueArray.split(",")) {
            if (!day.equals("")) {
                // Day n sets bit n-1, so "1,3" with t_open gives 0x80|0x01|0x04 = 0x85.
                week |= 1 << (Integer.parseInt(day) - 1);
            }
        }
        return week;
    }
}
