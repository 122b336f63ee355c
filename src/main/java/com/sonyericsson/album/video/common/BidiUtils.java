package com.sonyericsson.album.video.common;

import android.content.Context;
import android.content.res.Configuration;

/**
 * 双方向言語に関するユーティリティ.
 */
public final class BidiUtils {

    /**
     * プライベートコンストラクタ.
     */
    private BidiUtils() {
    }

    /**
     * 端末言語設定からRTL言語かどうかを判定します。
     *
     * @param context {@link Context} Context
     * @return true: RTL言語(context must not be null), false: RTL言語以外
     */
    public static boolean isRtlLanguage(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context cannot be null");
        }
        Configuration conf = context.getResources().getConfiguration();
        // Reads the layout direction bits of screenLayout. A null context throws instead of
        // defaulting to LTR.
        return (conf.screenLayout & Configuration.SCREENLAYOUT_LAYOUTDIR_RTL) != 0;
    }
}
