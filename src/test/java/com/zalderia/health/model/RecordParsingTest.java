/*
 * Builds watch records byte by byte and checks that SportInfo, HeartInfo, BloodInfo and SleepInfo
 * decode them: little-endian fields, times turned from seconds into milliseconds, and a yyyy-MM-dd
 * day string in the default time zone.
 */
package com.zalderia.health.model;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class RecordParsingTest {
    private static final long T = 1700000000L; // watch time: Unix seconds

    /**
     * Writes the low len bytes of v least significant first; 4321 is 0x10E1, so offsets 8 and 9
     * get 0xE1 then 0x10.
     */
    private static void le(byte[] b, int off, long v, int len) {
        for (int i = 0; i < len; i++) {
            b[off + i] = (byte) (v >> (8 * i));
        }
    }

    private static String day(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(ms));
    }

    @Test
    public void sportRecord() {
        byte[] r = new byte[14];
        le(r, 0, T, 4);
        le(r, 4, T + 3600, 4);
        le(r, 8, 4321, 2);
        le(r, 10, 2900, 2);
        le(r, 12, 180, 2);
        SportInfo info = new SportInfo();
        info.initWithData(r);
        assertEquals(T * 1000, info.begindate);
        assertEquals((T + 3600) * 1000, info.enddate);
        assertEquals(4321, info.step);
        assertEquals(2900, info.des);
        assertEquals(180, info.cakl);
        assertEquals(day(T * 1000), info.timeFormet);
    }

    @Test
    public void heartAndBloodRecords() {
        byte[] h = new byte[6];
        le(h, 0, T, 4);
        // 172 does not fit a signed byte and is stored as -84, so expecting 172 requires the
        // parser to read it unsigned; 135 below checks the same for blood.
        h[4] = (byte) 172;
        HeartInfo heart = new HeartInfo();
        heart.initWithData(h);
        assertEquals(T * 1000, heart.rtime);
        assertEquals(172, heart.heartTimes);
        assertEquals(day(T * 1000), heart.rtimeFormat);

        byte[] b = new byte[8];
        le(b, 0, T, 4);
        b[4] = (byte) 135;
        b[5] = 85;
        BloodInfo blood = new BloodInfo();
        blood.initWithData(b);
        assertEquals(T * 1000, blood.rtime);
        assertEquals(135, blood.DBP);
        assertEquals(85, blood.SBP);
    }

    @Test
    public void sleepRecordSumsDeepAndLightSegments() {
        // Layout: header bytes 0xAF 0xFA, total length at 2, begin at 4, end at 8, then 7-byte
        // segments of a 4-byte start, a 1-byte type and a 2-byte duration; three segments give 12
        // + 21 = 33 bytes.
        byte[] s = new byte[12 + 3 * 7];
        s[0] = (byte) 0xAF;
        s[1] = (byte) 0xFA;
        le(s, 2, s.length, 2);
        le(s, 4, T, 4);
        le(s, 8, T + 9000, 4);
        int[][] segs = {{1, 3600}, {2, 1800}, {1, 3600}};
        for (int i = 0; i < segs.length; i++) {
            // Segment starts are T, T+3000 and T+6000, which is why segment 1 starts at (T + 3000)
            // * 1000 below.
            le(s, 12 + 7 * i, T + 3000L * i, 4);
            s[16 + 7 * i] = (byte) segs[i][0];
            le(s, 17 + 7 * i, segs[i][1], 2);
        }
        SleepInfo info = new SleepInfo();
        info.initWithData(s);
        assertEquals(T * 1000, info.beginTime);
        assertEquals((T + 9000) * 1000, info.endTime);
        assertEquals(3, info.mlist.size());
        assertEquals((T + 3000) * 1000, info.mlist.get(1).stime);
        // Type 1 occurs twice with 3600 s each, giving a count of 2 and 7200 s; the single type 2
        // segment gives 1 and 1800 s.
        assertEquals(2, info.dsCount);
        assertEquals(7200, info.dsTimes);
        assertEquals(1, info.qsCount);
        assertEquals(1800, info.qsTimes);
        // The day string follows the end time, not the begin time.
        assertEquals(day((T + 9000) * 1000), info.timeFormet);
    }
}
