package com.sonyericsson.album.decoder.utils;

import java.util.zip.CRC32;

/**
 * A suite of string hashcode creators.
 *
 */
public class HashCode {

    static final int poolCapacity = 8;

    /**
     * One CRC32 seeds the pool and records its class, so getCreateObject can create more when all
     * pooled ones are in use.
     */
    static ConcurrentObjectPool<CRC32> sCRCs =
        new ObjectPool<CRC32>(poolCapacity, new CRC32()).getConcurrent();

    /**
     * Get a crc32 checksum of the input string,
     * usefull for generatation of a hash.
     * @param string The string to hash
     * @return the crc32 checksum of the string
     */
    public static long getCrc32(String string) {
        CRC32 crc = sCRCs.getCreateObject();
        // A pooled checksum still holds the previous string's state, so it must be reset.
        crc.reset();
        crc.update(getBytes(string));
        long ret = crc.getValue();
        // If the pool is full, this checksum is dropped.
        sCRCs.putObject(crc);
        return ret;
    }

    private static byte[] getBytes(final String in) {
        // Each UTF-16 char becomes two bytes, low byte first; "ab" gives 0x61, 0x00, 0x62, 0x00.
        byte[] result = new byte[in.length() * 2];
        int output = 0;
        for (char ch : in.toCharArray()) {
            result[output++] = (byte) (ch & 0xFF);
            result[output++] = (byte) (ch >> 8);
        }
        return result;
    }



}
