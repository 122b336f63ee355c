package com.velnenor.album.cinema.common.util;

/**
 * フラグ操作のためのヘルパークラス。
 */
public class Flags {

    /**
     * フラグを追加する。
     *
     * @param flags フラグ
     * @param flag 追加するフラグ
     * @return 追加後のフラグ
     */
    public static int add(int flags, int flag) {
        return calc(flags, flag, flag);
    }

    /**
     * フラグをクリアする。
     *
     * @param flags フラグ
     * @param flag クリアするフラグ
     * @return クリア後のフラグ
     */
    public static int clear(int flags, int flag) {
        return calc(flags, 0, flag);
    }

    /**
     * Bits in mask are replaced by those in values, and all other bits stay. Example:
     * clear(0b1011, 0b0010) gives 0b1001.
     */
    private static int calc(int flags, int values, int mask) {
        return (flags & (~mask)) | (values & mask);
    }
}
