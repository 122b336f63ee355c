package com.sonyericsson.album.common.util;

/**
 * Utility methods that compare strings by their raw bytes, without consulting a Collator.
 */
public final class StringComparator {

    private StringComparator() {
        // No-op
    }

    /**
     * Compares two strings by their encoded bytes, byte by byte. This will most likely not compare strings following
     * the lexicographic rules of what is represented to the user. In particular it can not handle any kind of locale.
     * However it is useful when it is only relative ordering that matters, e.g. when creating a cache where no strings
     * are exposed.
     *
     * @param lhs the first string.
     * @param rhs the second string.
     * @return a negative integer, zero, or a positive integer as the first string is less than, equal to, or greater
     * than the second string. If the entire common subsequence of bytes match this method returns 0 for equal
     * lengths, 1 if the first string is longer and -1 otherwise.
     */
    public static int compare(String lhs, String rhs) {
        // String.getBytes() uses the platform default charset, so the ordering depends on that
        // charset. Null arguments throw NullPointerException.
        return compare(lhs.getBytes(), rhs.getBytes());
    }

    private static int compare(byte[] lhs, byte[] rhs) {
        int n = Math.min(lhs.length, rhs.length);
        for (int i = 0; i < n; i++) {
            if (lhs[i] != rhs[i]) {
                // Java bytes are signed. Ranking negative bytes above non-negative ones makes the
                // result follow unsigned byte order. For example, 0xC3 (-61) against 'a' (97)
                // returns 1. Bytes of the same sign also subtract in unsigned order.
                if ((lhs[i] >= 0 && rhs[i] >= 0) || (lhs[i] < 0 && rhs[i] < 0)) {
                    return lhs[i] - rhs[i];
                } else if (lhs[i] < 0 && rhs[i] >= 0) {
                    return 1;
                } else if (rhs[i] < 0 && lhs[i] >= 0) {
                    return -1;
                }
            }
        }
        if (lhs.length == rhs.length) {
            return 0;
        } else if (lhs.length > rhs.length) {
            return 1;
        } else {
            return -1;
        }
    }
}
