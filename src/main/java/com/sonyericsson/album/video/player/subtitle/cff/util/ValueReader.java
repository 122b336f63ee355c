package com.sonyericsson.album.video.player.subtitle.cff.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Reads the big-endian fields of ISO base media boxes from a buffer, advancing it.
 */
public final class ValueReader {

    /**
     * @param buf buffer at the field
     * @return an unsigned 8-bit value
     */
    public static int readUInt8(ByteBuffer buf) {
        return buf.get() & 0xff;
    }

    /**
     * @param buf buffer at the field
     * @return an unsigned 16-bit value
     */
    public static int readUInt16(ByteBuffer buf) {
        return buf.getShort() & 0xffff;
    }

    /**
     * @param buf buffer at the field
     * @return an unsigned 24-bit value (such as a full box's flags)
     */
    public static int readUInt24(ByteBuffer buf) {
        return (readUInt8(buf) << 16) | readUInt16(buf);
    }

    /**
     * @param buf buffer at the field
     * @return an unsigned 32-bit value
     */
    public static long readUInt32(ByteBuffer buf) {
        return buf.getInt() & 0xffffffffL;
    }

    /**
     * @param buf buffer at the field
     * @return a 64-bit value (values past Long.MAX_VALUE come out negative)
     */
    public static long readUInt64(ByteBuffer buf) {
        return buf.getLong();
    }

    /**
     * @param buf buffer at the field
     * @return a four-character code such as "moov"
     * @throws UnsupportedEncodingException never on a platform with US-ASCII
     */
    public static String readFourCC(ByteBuffer buf) throws UnsupportedEncodingException {
        byte[] code = new byte[4];
        buf.get(code);
        return new String(code, "US-ASCII");
    }

    private ValueReader() {
    }
}
