package com.sonyericsson.album.common.util;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;

/**
 * Utility for handler threads. This class wraps HandlerThread to
 * avoid accessing it on an old platform.
 */
public class HandlerThreadCompat {

    /**
     * Quits the handler threads in <var>handlerThread</var> .
     *
     * @param handler Handler for the worker thread.
     * @param handlerThread Handler thread to be quit.
     * @return Returns true if the nominal case, or false if the object
     * is quitting but the message loop was not started.
     */
    public static boolean quitSafely(@NonNull final Handler handler, @NonNull final HandlerThread handlerThread) {
        // quitSafely() needs API 18; on older platforms quit() is posted so that
        // already queued messages are handled first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return handlerThread.quitSafely();
        } else {
            // Only messages queued before this call still run. Anything posted after the quit
            // runnable runs is dropped.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handlerThread.quit();
                }
            });
            // Always true here, since the outcome of the posted quit is not known.
            return true;
        }
    }
}
