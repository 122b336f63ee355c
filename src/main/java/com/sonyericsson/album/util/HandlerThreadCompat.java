package com.sonyericsson.album.util;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;

public class HandlerThreadCompat {

    /**
     * Compat function for {@link HandlerThread#quitSafely()}
     *
     * @param handler
     * @param handlerThread
     * @return the result of {@link HandlerThread#quitSafely()}, or true on older versions
     */
    public static boolean quitSafely(@NonNull final Handler handler,
            @NonNull final HandlerThread handlerThread) {
        // From API 18, quitSafely() lets messages that are already due run before the thread
        // stops.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return handlerThread.quitSafely();
        } else {
            // On older versions, quit() is posted behind messages already queued on the given
            // handler. True is returned without checking whether the post succeeded.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    handlerThread.quit();
                }
            });

            return true;
        }
    }
}
