/*
 * Builds and parses a packet with a 16-bit type and a 16-bit length, both little-endian, followed
 * by that many payload bytes. Fill the three public fields with setCommand or fromRowBytes, then
 * toRowBytes writes them back out in the same layout. The static helpers convert ints, longs,
 * chars and fixed-width strings to and from little-endian bytes, for building or reading payloads.
 */
package com.mivarex.smartcharger.BLE;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BleScCommand implements Serializable {
    public static final int PACKET_MAGIC_CODE = 0xffff;
    public static final int PACKET_MAX_LEN = 1000;
    public static final boolean PACKET_LITTLE_ENDIAN = true;
    public static final int PACKET_MIN_LEN = 4;

    public static final int LITTLE_STR_LEN = 8;
    public static final int AVAGE_STR_LEN = 32;
    public static final int MIDDLE_STR_LEN = 128;
    public static final int MAX_STR_LEN = 256;
    public static final int MAC_ADDR_LEN = LITTLE_STR_LEN + 10;

    public static final int MAX_MSG_CONTENT_LEN = 32;

    public static final int CTRL_MAX_PATH = 256;
    public static final int APPS_NAME_STRING_SIZE   =   MAX_STR_LEN;
    public static final int MAX_NO_APPS = 400;

    /**
     * data_type and data_length are unsigned 16-bit chars, so a payload length runs from 0 to
     * 65535.
     */
    public char data_type;
    public char data_length;
    /**
     * Starts empty, so toRowBytes on a fresh instance writes only the 4 header bytes.
     */
    public byte[] data = new byte[0];

    public static final int FIELD_DATA_LENGTH_POSITION              = (48);
    /**
     * 996 is the 1000-byte buffer less the 4 header bytes, the most payload toRowBytes can fit.
     */
    public static final int FIELD_DATA_MAX_LEN                      = (PACKET_MAX_LEN - PACKET_MIN_LEN);



    public void setCommand(char msg_type,char msg_length,byte[] msg_content)
    {
        this.data_type = msg_type;
        this.data_length = msg_length;
        // msg_content must hold at least msg_length bytes or arraycopy throws, and data gets a
        // fresh array of exactly msg_length bytes.
        this.data = new byte[data_length];
        if ( data_length > 0 ) {
            System.arraycopy(msg_content, 0, this.data, 0, data_length);
        }
    }

    public byte[] toRowBytes(){
        // The buffer's own order stays big-endian, but the header arrives already little-endian
        // from char_to_row_bytes; a payload over 996 bytes throws BufferOverflowException on put.
        ByteBuffer buffer = ByteBuffer.allocate(PACKET_MAX_LEN);

        buffer.put(char_to_row_bytes(data_type));
        buffer.put(char_to_row_bytes(data_length));

        if ( data.length > 0 )
        {
            buffer.put(data);
        }

        // Only the written part is returned: type 7, length 2 and data {AA,BB} give 07 00 02 00 AA
        // BB.
        byte[] result = new byte[buffer.position()];

        System.arraycopy(buffer.array(), 0, result, 0, result.length);

        return result;
    }

    public boolean fromRowBytes(byte[] raw_bytes){
        boolean result = false;
        int position = 0;

        // Fewer than 4 bytes cannot hold both header chars.
        if ( raw_bytes.length < PACKET_MIN_LEN )
        {
            return result;
        }


        data_type = row_bytes_to_char(raw_bytes, position);

        position += Character.BYTES;

        data_length = row_bytes_to_char(raw_bytes, position);

        position += Character.BYTES;

        // A length beyond the bytes left fails, although data_type and data_length already hold
        // the header read; trailing bytes past the payload are ignored.
        if ( data_length > raw_bytes.length - position )
        {
            return result;
        }

        if ( data_length > 0 )
        {
            data = new byte[data_length];
            System.arraycopy(raw_bytes, position, data, 0, data_length);

            position += data_length;
        }
        else
        {
            data = new byte[0];
        }

        result = true;

        return result;
    }

    public static byte[] signed_int_to_row_bytes(int value)
    {
        ByteBuffer buff = ByteBuffer.allocate(Integer.BYTES);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        buff.putInt(value);
        return buff.array();
    }


    public static byte[] signed_long_to_row_bytes(long value)
    {
        ByteBuffer buff = ByteBuffer.allocate(Long.BYTES);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        buff.putLong(value);
        return buff.array();
    }

    public static byte[] char_to_row_bytes(char value)
    {
        ByteBuffer buff = ByteBuffer.allocate(Character.BYTES);
        buff.order(ByteOrder.LITTLE_ENDIAN);
        buff.putChar(value);
        return buff.array();
    }


    // Convert 2-byte array to unsigned char
    public static char row_bytes_to_char(byte[] unit,int start_index){
        ByteBuffer bb;
        bb = ByteBuffer.allocate(2);
        // put needs start_index + 2 <= unit.length; order only affects getChar, so setting it
        // after the put is enough, and {0x02,0x01} gives 0x0102.
        bb.put(unit,start_index,2);
        bb.position(0);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getChar();
    }

    // Convert 4-byte array to signed int
    public static int row_bytes_to_signed_int(byte[] unit,int start_index){
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.put(unit,start_index,4);
        bb.position(0);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getInt();
    }

    public static String bytes_to_hex(byte[] bytes) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // The mask turns a negative byte into 0-255, and the high nibble comes first, so
            // {0x0A,(byte)0xFF} gives "0AFF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static String bytes_to_string(byte[] bytes,int start_index,int max_len)
    {
        // Decodes with the platform default charset, and trim drops leading and trailing
        // characters up to space, NUL padding included.
        return new String(bytes,start_index,max_len).trim();
    }

    // Java has no unsigned int, so a long carries the unsigned value
    public static long bytes_to_unsignedInt(byte[] unit, int start_index) {
        ByteBuffer bb ;
        bb = ByteBuffer.allocate(4);
        bb.put(unit,start_index,4);
        bb.position(0);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        // The mask keeps the low 32 bits as a positive long: FF FF FF FF, read as -1 by getInt,
        // returns 4294967295.
        return bb.getInt()  & 0xFFFFFFFFL;
    }

}
