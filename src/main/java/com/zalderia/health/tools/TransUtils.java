package com.zalderia.health.tools;

import java.util.Arrays;

public class TransUtils {

    /** 4 bytes, big-endian, two's complement, to int. */
    public static int Bytes2Dec(byte[] b) {
        return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }

    /** The bytes cut to at most 32. */
    public static byte[] get32Bytes(byte[] b) {
        return b.length > 32 ? Arrays.copyOf(b, 32) : b;
    }
}
