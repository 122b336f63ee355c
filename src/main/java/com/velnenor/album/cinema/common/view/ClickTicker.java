/*
 * Throttles repeated actions across the whole process: the first tick in a window is allowed and
 * blocks later ticks for 500 ms, until a main-thread message resets the shared flag.
 */
package com.velnenor.album.cinema.common.view;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 連続操作を抑制する
 */
public class ClickTicker {
    private static final long RATIO = 500;
    private static boolean sDisallow = false;
    private static final Handler sHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            sDisallow = false;
        }
    };

    /**
     * 連続操作を抑制する
     *
     * @return 操作を許可しない(true)/許可する(false)
     */
    public static boolean tick() {
        // Returns the flag as it was before this call, so only the first tick in each window
        // returns false.
        boolean ret = sDisallow;
        if (!sDisallow) {
            sDisallow = true;
            sHandler.sendEmptyMessageDelayed(0, RATIO);
        }
        return ret;
    }
}
