package com.sonyericsson.album.util.location;

import android.content.ContentValues;
import android.net.Uri;

/**
 * Database location table helper class.
 */
public class Locations {

    /**
     * Table name.
     */
    protected static final String TABLE_NAME = "location";

    /**
     * Whole table content URI.
     */
    protected static final Uri CONTENT_URI = Uri.parse(LocationProvider.CONTENT_URI.toString()
            + "/" + TABLE_NAME);

    // SQL CREATE TABLE statement contents
    private static final String SQL_ROW_ID = Columns.ID + " INTEGER primary key autoincrement";
    /**
     * Latitude and longitude hold integer millionths of a degree, as written by
     * LocationProviderFacade.
     */
    private static final String SQL_ROW_LATITUDE = Columns.LATITUDE + " INTEGER not null";
    private static final String SQL_ROW_LONGITUDE = Columns.LONGITUDE + " INTEGER not null";
    private static final String SQL_ROW_ADDRESS_ID = Columns.ADDRESS_ID + " INTEGER";
    /**
     * Inserting coordinates that already exist deletes the old row and inserts a new one with a
     * fresh autoincrement _id. Anything holding the old id then points at nothing.
     */
    private static final String SQL_UNIQUE_CONSTRAINT = "UNIQUE (" + Columns.LATITUDE
            + ", " + Columns.LONGITUDE + ")" + " ON CONFLICT REPLACE";
    /**
     * SQLite enforces this reference only while foreign key support is switched on for the
     * connection.
     */
    private static final String SQL_FOREIGN_KEY_CONSTRAINT = "FOREIGN KEY(" + Columns.ADDRESS_ID
            + ") REFERENCES address(_id)";

    /**
     * SQL create table statement.
     */
    protected static final String SQL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME
            + " (" + SQL_ROW_ID
            + ", " + SQL_ROW_LATITUDE + ", " + SQL_ROW_LONGITUDE + ", "
            + SQL_ROW_ADDRESS_ID + ", "
            + SQL_UNIQUE_CONSTRAINT + ", "
            + SQL_FOREIGN_KEY_CONSTRAINT
            + ")";

    /**
     * Creates a {@link ContentValues} with the specified arguments.
     * Check the Bundle class for the key types!
     *
     * @param latitude the lat coordinate.
     * @param longitude the long coordinate.
     * @param addressId the unique id for a address.
     * @return an instance of {@link ContentValues} with the specified arguments.
     */
    public static ContentValues createValues(int latitude, int longitude, Integer addressId) {
        ContentValues values = new ContentValues();
        values.put(Locations.Columns.LATITUDE, latitude);
        values.put(Locations.Columns.LONGITUDE, longitude);
        // addressId may be null, which stores SQL NULL in the column.
        values.put(Locations.Columns.ADDRESS_ID, addressId);
        return values;
    }

    /**
     * Database columns available for {@link Locations}.
     */
    public interface Columns {
        /**
         * Primary key.
         */
        String ID = "_id";

        /**
         * Latitude coordinate of location info.
         * <p/>
         * <P>
         * Type: INTEGER latitude of location.
         * </P>
         */
        String LATITUDE = "latitude";

        /**
         * Longitude coordinate of location info.
         * <p/>
         * <P>
         * Type: INTEGER longitude of location.
         * </P>
         */
        String LONGITUDE = "longitude";

        /**
         * Address ID, foreign key for address table.
         * <p/>
         * <P>
         * Type: INTEGER address id.
         * </P>
         */
        String ADDRESS_ID = "address_id";
    }

    /**
     * Prepends the tablename to the given column.
     *
     * @param column the database column without tablename.
     * @return table name and the given column.
     */
    protected static String withTableName(String column) {
        // Qualified names are needed wherever a query joins tables that share column names such as
        // _id.
        return TABLE_NAME + "." + column;
    }
}
