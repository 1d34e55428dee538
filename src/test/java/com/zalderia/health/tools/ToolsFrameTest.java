/*
 * Checks Tools' frame building: the two-byte total length after the command, the CRC-16/MODBUS
 * tail sent low byte first, the four-byte frame for an empty payload, and the split of a buffer
 * into fixed-size records. A buffer's remainder shorter than a record is dropped.
 */
package com.zalderia.health.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import com.zalderia.health.AppTest;

import org.junit.Test;

/** On Robolectric through AppTest, which clears the singletons that the app's start creates. */
public class ToolsFrameTest extends AppTest {

    @Test
    public void makeSendPutsTotalLengthAfterTheCommandAndEndsWithTheCrc() {
        byte[] frame = Tools.makeSend(new byte[]{1, 2, 5, 6});
        assertEquals(8, frame.length);
        // Total length 8 = 2 command bytes + 2 length bytes (8, 0, low byte first) + 2 data bytes
        // + 2 CRC bytes.
        assertArrayEquals(new byte[]{1, 2, 8, 0, 5, 6}, Arrays.copyOf(frame, 6));
        // makeCRC16 returns its input with the two CRC bytes added, so it rebuilds the whole frame
        // from its first six bytes.
        assertArrayEquals(Tools.makeCRC16(Arrays.copyOf(frame, 6)), frame);
        // CRC-16/MODBUS check value of "123456789" is 0x4B37, sent low byte first
        byte[] check = Tools.makeCRC16("123456789".getBytes());
        assertEquals(0x37, check[9] & 0xFF);
        assertEquals(0x4B, check[10] & 0xFF);
    }

    @Test
    public void makeSendTakesTheBlankPayload() {
        byte[] frame = Tools.makeSend(new byte[]{});
        assertEquals(4, frame.length);
        // With no bytes at all, the length is first: 2 length bytes + 2 CRC bytes = 4.
        assertEquals(4, frame[0]);
    }

    @Test
    public void makeSendMsgSplitsIntoRecordsAndDropsTheShortTail() {
        byte[] data = new byte[30];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        List<byte[]> records = Tools.makeSendMsg(data, 14);
        assertEquals(2, records.size());
        // 30 bytes in 14-byte records give records 0..13 and 14..27. Bytes 28 and 29 are too few
        // for a record and are dropped.
        assertArrayEquals(Arrays.copyOfRange(data, 14, 28), records.get(1));
    }
}
