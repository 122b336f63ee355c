// Stand-in for the phone's Walkman media database client (com.draratro.walkman.mediadb, not served
// by any registry). The Walkman media database does not exist on this device: the client answers
// as an unavailable database, and the conditions only describe what would be asked.
package com.draratro.walkman.mediadb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Lyrics with the time of each line.
 */
public class SyncLyric extends Lyric {

    private final List<SyncLyricLine> mLines = new ArrayList<SyncLyricLine>();

    /**
     * @return The lines in time order
     * @throws InvalidLicenseException if the lyric may not be shown
     * @throws InvalidDataException if the lyric cannot be read
     */
    public Iterator<SyncLyricLine> getSyncLyricLineIterator()
            throws InvalidLicenseException, InvalidDataException {
        return mLines.iterator();
    }

    /**
     * One line of lyrics and its time.
     */
    public static class SyncLyricLine {
        private final String mValue;
        private final long mTime;

        SyncLyricLine(String value, long time) {
            mValue = value;
            mTime = time;
        }

        /**
         * @return The text of the line
         */
        public String getValue() {
            return mValue;
        }

        /**
         * @return The time of the line in milliseconds
         */
        public long getTime() {
            return mTime;
        }
    }
}
