package com.sonyericsson.album.online.plugins.flickr.xml;

/**
 * An object for keeping track of data for creating an etag.
 */

public class ETagCreator {
    /**
     * Separator between the count and the date.
     */
    private static final String TOKEN = "%23";

    /**
     * Starts at 0, so only positive dates can become the newest.
     */
    private long currentDate = 0;
    private int mCount = 0;


    /**
     * Adds an entry to the etag. This record the number of entries and the newest date of all
     * entries
     *
     * @param date the date of the entry
     */
    public void addDate(long date) {
        // Every call is counted, even when the date is not newer.
        ++mCount;
        if (date > currentDate) {
            currentDate = date;
        }
    }

    /**
     * Gets the etag value build up using the addDate method.
     *
     * @return An etag
     */
    public String getETag() {
        String eTagValue = null;
        // Null until a positive date was added. Example: dates 5, 9 and 7 give count 3 and date 9.
        if (currentDate > 0) {
            eTagValue = new StringBuilder().append(mCount+ TOKEN + currentDate).toString();
        }
        return eTagValue;
    }
}
