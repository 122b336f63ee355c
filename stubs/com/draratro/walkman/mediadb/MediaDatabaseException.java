// Stand-in for the phone's Walkman media database client (com.draratro.walkman.mediadb, not served
// by any registry). The Walkman media database does not exist on this device: the client answers
// as an unavailable database, and the conditions only describe what would be asked.
package com.draratro.walkman.mediadb;

/**
 * Thrown when the media database cannot do a request.
 */
public class MediaDatabaseException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Error code: the media database is not available. */
    public static final int ERROR_NOT_AVAILABLE = 1;

    private final int mError;

    /**
     * @param error The error code
     * @param message What went wrong
     */
    public MediaDatabaseException(int error, String message) {
        super(message);
        mError = error;
    }

    /**
     * @return The error code
     */
    public int getError() {
        return mError;
    }
}
