/*
 * Pins the byte layout of BleScCommand packets: an encoded command must decode to the same type
 * and data, and packets that are cut short must be rejected.
 */
package com.mivarex.smartcharger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivarex.smartcharger.BLE.BleScCommand;

import org.junit.Test;

public class BleScCommandTest {
    @Test
    public void packetsRoundTripAndCutOnesAreRejected() {
        BleScCommand out = new BleScCommand();
        out.setCommand((char) 0x0102, (char) 3, new byte[]{7, 8, 9});
        byte[] raw = out.toRowBytes();
        // Layout: the type 0x0102 as two little-endian bytes (2, 1), the length 3 as two
        // little-endian bytes (3, 0), then the data bytes.
        assertArrayEquals(new byte[]{2, 1, 3, 0, 7, 8, 9}, raw);
        BleScCommand in = new BleScCommand();
        assertTrue(in.fromRowBytes(raw));
        assertEquals(0x0102, in.data_type);
        assertArrayEquals(new byte[]{7, 8, 9}, in.data);

        // Three bytes is shorter than the four-byte header, so it is rejected.
        assertFalse(new BleScCommand().fromRowBytes(new byte[]{2, 1, 3}));
        // The header declares 4 data bytes but only 3 follow, so it is rejected.
        assertFalse(new BleScCommand().fromRowBytes(new byte[]{2, 1, 4, 0, 7, 8, 9}));
    }
}
