package com.sonyericsson.album.common.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Input/output helpers.
 */
public final class IOUtils {

    private IOUtils() {
    }

    /**
     * Closes a stream, cursor or other closeable, ignoring null and any exception thrown while
     * closing.
     *
     * @param closeable the object to close, may be null.
     */
    public static void closeSilently(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Nothing to do: the object is no longer used.
            } catch (RuntimeException e) {
                // Closing an already broken object must not disturb the caller.
            }
        }
    }
}
