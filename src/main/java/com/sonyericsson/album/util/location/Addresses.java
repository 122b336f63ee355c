package com.sonyericsson.album.util.location;

import android.content.ContentValues;
import android.net.Uri;

/**
 * Addresses table configuration.
 */
public class Addresses {
    /**
     * Internal use, please ignore...
     */
    protected static final String TABLE_NAME = "address";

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
     * The columns for the Addresses table.
     */
    public interface Columns {

        /**
         * The address ID
         * <p>
         * Type: INTEGER
         * </p>
         */
        String ID = "_id";
        /**
         * The city name
         * <p>
         * Type: TEXT
         * </p>
         */
        String CITY = "city";
        /**
         * TRUE if city is considered valid, for example not a random long lat
         * <p>
         * Type: BOOLEAN
         * </p>
         */
        String IS_VALID = "is_valid";
        /**
         * The locale in which the city is addressed
         * <p>
         * Type: TEXT
         * </p>
         */
        String LOCALE = "locale";
        /**
         * The country ID of the country that the city is connected to
         * <p>
         * Type: INTEGER
         * </p>
         */
        String COUNTRY_ID = "country_id";

    }

    /**
     * The SQL used to create the city name row. Internal use, ignore...
     */
    private static final String SQL_ROW_CITY = Columns.CITY + " TEXT";

    /**
     * The SQL used to create the valid is row. Internal use, ignore...
     */
    private static final String SQL_ROW_IS_VALID = Columns.IS_VALID + " BOOLEAN DEFAULT true";

    /**
     * The SQL used to create the locale row. Internal use, ignore...
     */
    private static final String SQL_ROW_LOCALE = Columns.LOCALE + " TEXT";

    /**
     * The SQL used to create the country id row. Internal use, ignore...
     */
    private static final String SQL_ROW_COUNTRY_ID = Columns.COUNTRY_ID + " INTEGER";

    /**
     * Internal use, ignore...
     */
    private static final String SQL_FOREIGN_KEY_CONSTRAINT = "FOREIGN KEY("
            + Columns.COUNTRY_ID + ")"
            + " REFERENCES " + Countries.TABLE_NAME + "(" + Countries.Columns.ID + ")";

    /**
     * The create table script for this table. Internal use, ignore...
     */
    protected static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " ("
            + SQL_ROW_ID + ", "
            + SQL_ROW_CITY + ", "
            + SQL_ROW_IS_VALID + ", "
            + SQL_ROW_LOCALE + ", "
            + SQL_ROW_COUNTRY_ID + ", "
            + SQL_FOREIGN_KEY_CONSTRAINT
            + ")";

    /**
     * Internal use, ignore...
     *
     * @param column the column name
     * @return the column name with the table prefixed
     */
    protected static String withTableName(String column) {
        // Qualifies a column, e.g. "city" becomes "address.city". This is needed in joins with
        // country, because both tables have _id, is_valid and locale.
        return TABLE_NAME + "." + column;
    }

    /**
     * Create content values object with the provided data set.
     *
     * @param city the city
     * @param locale the locale in which the city is addressed
     * @param countryId the ID of the country that this city lays in
     * @return the content values object
     */
    public static ContentValues createValues(String city, String locale, Integer countryId) {
        ContentValues values = new ContentValues();
        // A null city is stored as "" so the provider's is_valid check always gets a string. An
        // empty city then yields is_valid false.
        if (city == null) {
            city = "";
        }
        values.put(Columns.CITY, city);
        // Locale and country ID may be null and are then stored as NULL. is_valid is not set here;
        // the provider fills it in on insert.
        values.put(Columns.LOCALE, locale);
        values.put(Columns.COUNTRY_ID, countryId);
        return values;
    }

}
