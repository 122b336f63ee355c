package com.velnenor.mp4metadatamanager;

import android.util.Log;

/**
 * Logging of the MP4 metadata manager.
 */
final class Logger {

    private Logger() {
    }

    /**
     * Sends an error message.
     *
     * @param tag the tag of the message
     * @param msg the message
     */
    static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
