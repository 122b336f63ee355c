package com.sonyericsson.album.aggregator.properties;

/**
 * A simple string manipulation class. For extending with filter functionality.
 */
public class AppendSelectionStrategy {

    /**
     * Appends a string onto the selection string
     * @param baseString  String to extend
     * @param appendable String to append
     * @return extended string
     */
    public String append(String baseString, String appendable) {
        String append;
        // A null appendable returns the base unchanged. Otherwise the two are joined by a single
        // space, with no SQL connective added.
        if (appendable != null) {
            append = baseString + " " + appendable;
        } else {
            append = baseString;
        }
        return append;
    }
}
