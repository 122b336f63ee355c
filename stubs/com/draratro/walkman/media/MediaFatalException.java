// Stand-in for the phone's Walkman media-service library (com.draratro.walkman.media, not served by any registry): the service never connects on this device.
package com.draratro.walkman.media;

/**
 * Thrown when the Walkman media service failed beyond recovery.
 */
public class MediaFatalException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message What went wrong
     */
    public MediaFatalException(String message) {
        super(message);
    }
}
