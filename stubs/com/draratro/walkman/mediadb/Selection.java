// Stand-in for the phone's Walkman media database client (com.draratro.walkman.mediadb, not served
// by any registry). The Walkman media database does not exist on this device: the client answers
// as an unavailable database, and the conditions only describe what would be asked.
package com.draratro.walkman.mediadb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A where clause of a condition, with its arguments.
 */
public final class Selection {

    private final String mClause;
    private final List<Object> mArgs;

    private Selection(String clause, List<Object> args) {
        mClause = clause;
        mArgs = args;
    }

    private static Selection of(String clause, Object arg) {
        List<Object> args = new ArrayList<Object>();
        args.add(arg);
        return new Selection(clause, args);
    }

    /**
     * @param column The column
     * @param value The value
     * @return column = value
     */
    public static Selection eq(String column, Object value) {
        return of(column + " = ?", value);
    }

    /**
     * @param column The column
     * @param value The value
     * @return column != value
     */
    public static Selection ne(String column, Object value) {
        return of(column + " != ?", value);
    }

    /**
     * @param column The column
     * @param pattern The LIKE pattern
     * @return column LIKE pattern
     */
    public static Selection like(String column, String pattern) {
        return of(column + " LIKE ?", pattern);
    }

    /**
     * @param column The column
     * @return column IS NULL
     */
    public static Selection isNull(String column) {
        return new Selection(column + " IS NULL", new ArrayList<Object>());
    }

    /**
     * @param other Another selection
     * @return (this) OR (other)
     */
    public Selection or(Selection other) {
        List<Object> args = new ArrayList<Object>(mArgs);
        args.addAll(other.mArgs);
        return new Selection("(" + mClause + ") OR (" + other.mClause + ")", args);
    }

    /**
     * @return The where clause with ? for each argument
     */
    public String getClause() {
        return mClause;
    }

    /**
     * @return The arguments in order
     */
    public List<Object> getArgs() {
        return Collections.unmodifiableList(mArgs);
    }
}
