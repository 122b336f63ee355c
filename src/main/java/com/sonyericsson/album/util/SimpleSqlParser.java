package com.sonyericsson.album.util;

import java.util.Locale;

/**
 * A simple class for getting simple information from the plain SQL query. This class contains various helper
 * methods for common tasks one might need to handle with the plain SQL query, such as retrieving the
 * information from the query.
 */
public final class SimpleSqlParser {
    private static final String LIMIT = "LIMIT";
    private static final char COMMA = ',';
    private static final char SPACE = ' ';

    private SimpleSqlParser() {
        // static class
    }

    /**
     * Returns total number of rows residing in the query.
     *
     * @param query Query that has valid <i>LIMIT</i> statement. This method does not validate the query.
     * @return Total number of rows in query.
     */
    public static int getLimitDuration(String query) {
        // Upper-casing lets a lowercase "limit" match. Only the first LIMIT in the string is used.
        query = query.toUpperCase(Locale.US);
        int limitStartPosition = query.indexOf(LIMIT);
        if (limitStartPosition == -1) {
            return 0;
        }
        int commaPosition = query.indexOf(COMMA, limitStartPosition);
        int searchPosition;
        // Without a comma the number after LIMIT is the count. With a comma the number after the
        // comma is. For example, "LIMIT 5000" gives 5000 and "LIMIT 10, 20" gives 20.
        if (commaPosition == -1) {
            searchPosition = limitStartPosition + LIMIT.length();
        } else {
            searchPosition = commaPosition + 1;
        }
        // Only one space is skipped. Extra spaces make parseInt throw a NumberFormatException.
        if (query.charAt(searchPosition) == SPACE) {
            searchPosition++;
        }
        int nextGapPosition = query.indexOf(COMMA, searchPosition);
        if (nextGapPosition == -1) {
            nextGapPosition = query.indexOf(SPACE, searchPosition);
        }
        if (nextGapPosition == -1) {
            nextGapPosition = query.length();
        }
        return Integer.parseInt(query.substring(searchPosition, nextGapPosition));
    }

    /**
     * Returns the starting position for the query.
     *
     * @param query Query that has valid <i>LIMIT</i> statement. This method does not validate the query.
     * @return Starting offset of the <i>LIMIT</i> statement, or 0 if there is none.
     */
    public static int getLimitStartingPoint(String query) {
        query = query.toUpperCase(Locale.US);
        int limitStartPosition = query.indexOf(LIMIT);
        if (limitStartPosition == -1) {
            return 0;
        }
        int commaPosition = query.indexOf(COMMA, limitStartPosition);
        // A LIMIT without a comma has no offset, so 0 is returned.
        if (commaPosition == -1) {
            return 0;
        }
        int searchPosition = limitStartPosition + LIMIT.length();
        if (query.charAt(searchPosition) == SPACE) {
            searchPosition++;
        }
        // The text between LIMIT and the comma is the offset. For example, "LIMIT 10, 20" gives
        // 10.
        String subQuery = query.substring(searchPosition, commaPosition);
        return Integer.parseInt(subQuery);
    }
}
