/*
 * Builds and parses the little-endian binary packets of the socket protocol: four int header
 * fields, a 32-byte phone serial, a data length, the data bytes and a trailing CRC. setCommand
 * fills the fields, toRowBytes serializes them in that order, and fromRowBytes reads a received
 * packet back into the same public fields. Static helpers convert 4-byte integers both ways and
 * format hex and chars.
 */
package com.mivarex.smartcharger.SocketServer;

import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SCSCommand implements Serializable {
    public static final int TINY_STR_LEN = 4;
    public static final int LITTLE_STR_LEN = 8;
    public static final int SMALL_STR_LEN = 16;
    public static final int AVAGE_STR_LEN = 32;
    public static final int GENERAL_STR_LEN = 64;
    public static final int MIDDLE_STR_LEN = 128;
    public static final int MAX_STR_LEN = 256;
    public static final int LIST_STR_LEN = 512;

    public static final int PACKET_MAGIC_CODE = 0xFFFF;
    /**
     * The header (4 ints, 16 bytes), the 32-byte serial, the 4-byte length and the 4-byte CRC add
     * up to 56, the size of a packet with no data.
     */
    public static final int PACKET_MIN_LEN = 56;
    public static final int PACKET_MAX_LEN = 150000; // large enough
    public static final int FIELD_DATA_MAX_LEN = PACKET_MAX_LEN - PACKET_MIN_LEN; // large enough
    /**
     * The length field comes after 16 header bytes and the 32-byte serial, at offset 48.
     */
    public static final int FIELD_DATA_LENGTH_POSITION = 48;

    public static final boolean PACKET_LITTLE_ENDIAN = true;
    public static final int CTRL_MAX_PATH = 256;

    public static final int MAX_NO_APPS = 100; // Max APPs number
    public static final int APPS_NAME_STRING_SIZE = MAX_STR_LEN; // 256

    public static final int MAC_ADDR_LEN = 18; // "xx:xx:xx:xx:xx:xx"

    public int magic;
    public int seq_no;
    public int adb_skt_cmd; // Smart Charger Server Commands
    public int adb_skt_subcmd;

    public byte[] phone_serialno;
    public int data_length;
    public byte[] data;

    public int crc;

    public SCSCommand() {
        magic = 0;
        seq_no = 0;
        adb_skt_cmd = 0;
        adb_skt_subcmd = 0;
        phone_serialno = new byte[32];
        data_length = 0;
        data = new byte[0];
        crc = 0;
    }

    public void setCommand(int seq_no, SCSCommandType adb_skt_cmd, int adb_skt_subcmd, byte[] phone_serialno,
            int data_length, byte[] data) {
        this.magic = PACKET_MAGIC_CODE;
        this.seq_no = seq_no;
        this.adb_skt_cmd = adb_skt_cmd.ordinal();
        this.adb_skt_subcmd = adb_skt_subcmd;

        // Copies the caller's serial into the fixed 32-byte array, cutting off longer serials and
        // zero-filling shorter ones, so the packet layout never shifts.
        for (int i = 0; i < this.phone_serialno.length; i++) {
            this.phone_serialno[i] = (i < phone_serialno.length) ? phone_serialno[i] : 0;
        }

        this.data_length = data_length;
        // Only the first data_length bytes are kept, and the caller's array must hold at least
        // that many.
        this.data = new byte[data_length];

        if (data_length > 0) {
            System.arraycopy(data, 0, this.data, 0, data_length);
        }
        this.crc = 0;
    }

    public byte[] toRowBytes() {
        // The staging buffer is sized to the largest packet, and only the bytes actually written,
        // up to position(), are returned.
        ByteBuffer buf = ByteBuffer.allocate(PACKET_MAX_LEN);
        buf.put(signed_int_to_row_bytes(magic));
        buf.put(signed_int_to_row_bytes(seq_no));
        buf.put(signed_int_to_row_bytes(adb_skt_cmd));
        buf.put(signed_int_to_row_bytes(adb_skt_subcmd));
        buf.put(phone_serialno);
        buf.put(signed_int_to_row_bytes(data_length));

        if (data.length > 0) {
            buf.put(data);
        }
        buf.put(signed_int_to_row_bytes(crc));

        byte[] bytes = new byte[buf.position()];

        System.arraycopy(buf.array(), 0, bytes, 0, bytes.length);
        return bytes;
    }

    public boolean fromRowBytes(byte[] bytes) {
        boolean bRet = false;
        if (bytes.length < PACKET_MIN_LEN) {
            ;
        } else {
            int index = 0;
            magic = row_bytes_to_signed_int(bytes, index);
            index += 4;
            seq_no = row_bytes_to_signed_int(bytes, index);
            index += 4;
            adb_skt_cmd = row_bytes_to_signed_int(bytes, index);
            index += 4;
            adb_skt_subcmd = row_bytes_to_signed_int(bytes, index);
            index += 4;

            System.arraycopy(bytes, index, phone_serialno, 0, phone_serialno.length);
            index += phone_serialno.length;

            data_length = row_bytes_to_signed_int(bytes, index);
            index += 4;

            // data_length must leave room for the fixed 56 bytes so the CRC read after the data
            // stays in bounds; a 60-byte packet allows at most 4 data bytes. When this check
            // fails, false is returned, but the header fields read above have already been
            // overwritten.
            if (data_length <= bytes.length - PACKET_MIN_LEN) {
                if (data_length > 0) {
                    data = new byte[data_length];
                    System.arraycopy(bytes, index, data, 0, data_length);
                    index += data_length;
                } else {
                    data = new byte[0];
                }
                crc = row_bytes_to_signed_int(bytes, index);
                bRet = true;
            }
        }
        return bRet;
    }

    /***
     * Integer type to Row bytes format (4 Bytes)
     * 
     ***/
    public static byte[] signed_int_to_row_bytes(int signed) {
        // Writes the int low byte first, so 0xFFFF becomes FF FF 00 00.
        ByteBuffer buff = ByteBuffer.allocate(4);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        buff.putInt(signed);
        return buff.array();
    }

    public static int row_bytes_to_signed_int(byte[] bytes, int start_index) {
        // Reads the 4 bytes at start_index as a little-endian int, the inverse of
        // signed_int_to_row_bytes; start_index + 4 must not exceed the array length.
        ByteBuffer buff = ByteBuffer.allocate(4);
        buff.put(bytes, start_index, 4);
        ((Buffer) buff).position(0);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        return buff.getInt();
    }

    public static String bytes_to_hex(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns the signed byte into 0..255, so the shifted high nibble is a
            // valid index; 0x9C gives "9C".
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static char row_bytes_to_char(byte[] bytes, int start_index) {
        // Unlike the int helpers, this keeps ByteBuffer's default big-endian order, so bytes 00 41
        // give 'A'.
        ByteBuffer buff = ByteBuffer.allocate(2);
        buff.put(bytes, start_index, 2);
        ((Buffer) buff).position(0);
        return buff.getChar();
    }
}
