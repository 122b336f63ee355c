package com.sonyericsson.album.util.location;

import android.content.ContentValues;
import android.net.Uri;

/**
 * Countries table configuration.
 */
public class Countries {
    /**
     * Internal use, please ignore...
     */
    protected static final String TABLE_NAME = "country";

    /**
     * The content:// style URL for this table
     */
    protected static final Uri CONTENT_URI = Uri.parse(LocationProvider.CONTENT_URI.toString()
            + "/" + TABLE_NAME);

    /**
     * The SQL used to create the ID row. Internal use, ignore...
     */
    private static final String SQL_ROW_ID = Columns.ID + " INTEGER primary key autoincrement";

    /**
     * The columns for the Countries table.
     */
    public interface Columns {

        /**
         * The country ID
         * <p>
         * Type: INTEGER
         * </p>
         */
        String ID = "_id";
        /**
         * The country name
         * <p>
         * Type: TEXT
         * </p>
         */
        String NAME = "name";
        /**
         * TRUE if country is considered valid, for example not a random long lat
         * <p>
         * Type: BOOLEAN
         * </p>
         */
        String IS_VALID = "is_valid";
        /**
         * The country code
         * <p>
         * Type: TEXT
         * </p>
         */
        String CODE = "code";
        /**
         * The locale in which the name is given (and is addressed)
         * <p>
         * Type: TEXT
         * </p>
         */
        String LOCALE = "locale";
    }

    /**
     * The SQL used to create the country name row. Internal use, ignore...
     */
    private static final String SQL_ROW_NAME = Columns.NAME + " TEXT not null";

    /**
     * The SQL used to create the country code row. Internal use, ignore...
     */
    private static final String SQL_ROW_CODE = Columns.CODE + " TEXT not null";

    /**
     * The SQL used to create the valid is row. Internal use, ignore...
     */
    private static final String SQL_ROW_IS_VALID = Columns.IS_VALID + " BOOLEAN DEFAULT true";

    /**
     * The SQL used to create the locale row. Internal use, ignore...
     */
    private static final String SQL_ROW_LOCALE = Columns.LOCALE + " TEXT";

    /**
     * The SQL used to create the unique constraint. Internal use, ignore...
     */
    private static final String SQL_UNIQUE_CONSTRAINT = "UNIQUE ("
                    + Columns.CODE + ", "
                    + Columns.LOCALE + ")"
                    + " ON CONFLICT REPLACE"; // If conflict - replace instead of fail or ignore.

    /**
     * The create table script for this table. Internal use, ignore...
     */
    protected static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + SQL_ROW_ID + ", "
            + SQL_ROW_NAME + ", "
            + SQL_ROW_CODE + ", "
            + SQL_ROW_IS_VALID + ", "
            + SQL_ROW_LOCALE + ", "
            + SQL_UNIQUE_CONSTRAINT
            + ")";

    /**
     * Internal use, ignore...
     *
     * @param column the column name
     * @return the column name with the table prefixed
     */
    protected static String withTableName(String column) {
        // Qualifies a column, e.g. "_id" becomes "country._id". This keeps it distinct from
        // address._id in joined queries.
        return TABLE_NAME + "." + column;
    }

    /**
     * Create content values with the provided data set.
     *
     * @param name the country name
     * @param code the country code
     * @param locale the locale currently being used to get the country name
     * @return the content value object
     */
    public static ContentValues createValues(String name, String code, String locale) {
        // Name and code are NOT NULL in the schema, so a null here makes the insert fail.
        // UNIQUE(code, locale) ON CONFLICT REPLACE means a second insert for the same code and
        // locale replaces the earlier row, and the replacement gets a new _id. Rows with a NULL
        // locale never conflict, since SQLite treats NULLs as distinct.
        ContentValues values = new ContentValues();
        values.put(Columns.NAME, name);
        values.put(Columns.CODE, code);
        values.put(Columns.LOCALE, locale);
        return values;
    }

}
