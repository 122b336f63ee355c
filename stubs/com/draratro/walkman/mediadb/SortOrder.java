// Stand-in for the phone's Walkman media database client (com.draratro.walkman.mediadb, not served
// by any registry). The Walkman media database does not exist on this device: the client answers
// as an unavailable database, and the conditions only describe what would be asked.
package com.draratro.walkman.mediadb;

import java.util.ArrayList;
import java.util.List;

/**
 * The sort order of a query.
 */
public class SortOrder {

    /**
     * Direction of one sort column.
     */
    public enum Order {
        /** Ascending. */
        ASCEND,
        /** Descending. */
        DESCEND
    }

    private final List<String> mTerms = new ArrayList<String>();

    /**
     * Adds a sort column.
     * @param column The column
     * @param order The direction
     */
    public void add(String column, Order order) {
        mTerms.add(column + (order == Order.DESCEND ? " DESC" : " ASC"));
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (String term : mTerms) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(term);
        }
        return builder.toString();
    }
}
