// Stand-in for the phone's Walkman media-service library (com.draratro.walkman.media, not served by any registry): the service never connects on this device.
package com.draratro.walkman.media;

/**
 * Thrown when the Walkman media service failed beyond recovery.
 */
public class MediaFatalException extends Exception {

    private static final long serialVersionUID = 1L;

    private final MediaError mError;

    /**
     * @param error The result code
     * @param message What went wrong
     */
    public MediaFatalException(MediaError error, String message) {
        super(message);
        mError = error;
    }

    /**
     * @return The result code
     */
    public MediaError getError() {
        return mError;
    }
}
