// Stand-in for the phone's Walkman media database client (com.draratro.walkman.mediadb, not served
// by any registry). The Walkman media database does not exist on this device: the client answers
// as an unavailable database, and the conditions only describe what would be asked.
package com.draratro.walkman.mediadb;

/**
 * Lyrics stored in the media database.
 */
public class Lyric {

    /**
     * Thrown when the lyric may not be shown under its licence.
     */
    public static class InvalidLicenseException extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Thrown when the lyric data cannot be read.
     */
    public static class InvalidDataException extends Exception {
        private static final long serialVersionUID = 1L;
    }
}
