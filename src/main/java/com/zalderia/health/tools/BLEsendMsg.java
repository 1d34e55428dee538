package com.zalderia.health.tools;

import java.util.TimeZone;

public class BLEsendMsg {

    /**
     * Framed "set the watch clock" command 01 00: the current time as 4-byte little-endian Unix
     * seconds, then the time-zone offset in quarter hours as one signed byte.
     */
    public static byte[] syncTime() {
        long now = System.currentTimeMillis();
        int sec = (int) (now / 1000);
        int quarters = TimeZone.getDefault().getOffset(now) / (15 * 60 * 1000);
        byte[] cmd = {0x01, 0x00, (byte) sec, (byte) (sec >> 8), (byte) (sec >> 16), (byte) (sec >> 24),
                (byte) quarters};
        return Tools.makeSend(cmd);
    }
}
