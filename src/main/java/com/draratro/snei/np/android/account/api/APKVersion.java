/*
 * Looks up a fixed version code by API level from a table filled once at class load, and throws
 * AccountManagerException for any level outside 1 to 7.
 */
package com.draratro.snei.np.android.account.api;

import android.annotation.SuppressLint;

import com.draratro.snei.np.android.account.exception.AccountManagerException;

import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public final class APKVersion {

    private static final HashMap<Integer, Integer> sApkVersionCodeMap = new HashMap<Integer, Integer>();
    static {
        sApkVersionCodeMap.put(1, 100);
        sApkVersionCodeMap.put(2, 110);
        sApkVersionCodeMap.put(3, 130);
        sApkVersionCodeMap.put(4, 150);
        // 1 * 16777216 + 8 * 65536 = 17301504, that is 0x01080000; levels 6 and 7 give 0x02000000
        // and 0x02020000.
        sApkVersionCodeMap.put(5, 1 * 256 * 256 * 256 + 8 * 256 * 256);
        sApkVersionCodeMap.put(6, 2 * 256 * 256 * 256);
        sApkVersionCodeMap.put(7, 2 * 256 * 256 * 256 + 2 * 256 * 256);
    }

    public static int getInitialVersionCode(int apiLevel) throws AccountManagerException {
        // Checking the key first avoids unboxing a null from get, so level 0 or 8 throws with
        // NPAM_ERROR_CLIENT_INTERNAL.
        if (!sApkVersionCodeMap.containsKey(apiLevel)) {
            throw new AccountManagerException(APIResults.NPAM_ERROR_CLIENT_INTERNAL);
        }
        return sApkVersionCodeMap.get(apiLevel);
    }
}
