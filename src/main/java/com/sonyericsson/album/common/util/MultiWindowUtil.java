package com.sonyericsson.album.common.util;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.NonNull;

public final class MultiWindowUtil {
    /**
     * see {@link Activity#isInMultiWindowMode()}
     * @param activity the activity to check
     * @return true if activity is in Multi Window mode.
     */
    public static boolean isInMultiWindowMode(@NonNull Activity activity) {
        // isInMultiWindowMode exists only from API 24. The short-circuit keeps older devices from
        // calling it and reports false on them.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode();
    }
}
