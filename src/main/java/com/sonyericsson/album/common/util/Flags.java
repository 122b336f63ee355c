package com.sonyericsson.album.common.util;

/**
 * Utility class with static helper methods for handling flags.
 */
public class Flags {
    /**
     * Add the flag to the flags.
     *
     * @param flags
     *            the flag, currently set
     * @param flag
     *            the flag want to add
     * @return the updated flag
     */
    public static int add(int flags, int flag) {
        return calc(flags, flag, flag);
    }

    /**
     * Clear the flag from the flags.
     *
     * @param flags
     *            the flag, currently set
     * @param flag
     *            the flag want to clear
     * @return the updated flag
     */
    public static int clear(int flags, int flag) {
        return calc(flags, 0, flag);
    }

    /**
     * Clears the mask bits, then sets the bits of values that fall inside mask. With flags 0b0101,
     * add 0b0010 gives 0b0111 and clear 0b0100 gives 0b0001. Repeating either call changes
     * nothing.
     */
    private static int calc(int flags, int values, int mask) {
        return (flags & ~mask) | (values & mask);
    }
}
