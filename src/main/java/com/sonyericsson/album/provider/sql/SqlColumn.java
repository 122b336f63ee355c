package com.sonyericsson.album.provider.sql;

/**
 * Creates a column to a table
 */
public class SqlColumn implements SqlValues {

    private final String mName;
    private final String mType;
    private final int mIntroducedIn;
    private final String mDefaultValue;

    /**
     * Creates a column to a table
     *
     * @param name The name of the column
     * @param type The SQL type of the column
     * @param introducedIn The version that the column was introduced, used for upgrading
     * @throws IllegalArgumentException Trying to create a database with a empty name or type
     */
    public SqlColumn(String name, String type, int introducedIn) throws IllegalArgumentException {
        // An empty default means no DEFAULT clause is emitted.
        this(name, type, "", introducedIn);
    }
    /**
     * Creates a column to a table
     *
     * @param name The name of the column
     * @param type The SQL type of the column
     * @param defaultValue Default value for new rows
     * @param introducedIn The version that the column was introduced, used for upgrading
     * @throws IllegalArgumentException Trying to create a database with a empty name or type
     */
    public SqlColumn(String name, String type, String defaultValue, int introducedIn)
            throws IllegalArgumentException {
        // A null name or type throws a NullPointerException here instead. A null defaultValue is
        // accepted, but toString then throws.
        if (name.isEmpty() || type.isEmpty()) {
            throw new IllegalArgumentException("Name and type is not allowed to be empty");
        }
        mName = name;
        mType = type;
        mIntroducedIn = introducedIn;
        mDefaultValue = defaultValue;
    }

    /**
     * Gets the version which the column was introduced in
     * @return The version which the column was introduced in
     */
    public int getIntroducedIn() {
        return mIntroducedIn;
    }

    @Override
    public String toString() {
        // For example, ("count", "INTEGER", "0", 3) gives "count INTEGER DEFAULT 0". The version
        // number never appears in the SQL.
        return (mName + SPACE + mType)
                + (mDefaultValue.isEmpty() ? EMPTY : SPACE + DEFAULT + SPACE + mDefaultValue);
    }
}
