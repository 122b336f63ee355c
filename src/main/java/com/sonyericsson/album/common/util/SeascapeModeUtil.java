package com.sonyericsson.album.common.util;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.Surface;

/**
 * This class helps a developer to do some operations related with Seascape mode.
 */
public final class SeascapeModeUtil {

    /**
     * Seascape mode is treated as available on API levels above
     * {@link Build.VERSION_CODES#N}(24).
     *
     * @return true meaning Seascape Mode is available
     */
    public static boolean isSeascapeModeEnabled() {
        // Strictly greater than N, so API 25 and up.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.N;
    }

    /**
     * Indicates if device is currently in seascape mode and that it's supported by platform.
     *
     * @param activity Current activity
     * @return true if currently in seascape mode
     */
    public static boolean isInSeascapeMode(@NonNull Activity activity) {
        // Below the required API level this always reports false, whatever the rotation.
        if (!isSeascapeModeEnabled()) {
            return false;
        }
        // ROTATION_270 means seascape mode.
        return activity.getWindowManager().getDefaultDisplay().getRotation()
                == Surface.ROTATION_270;
    }
}
