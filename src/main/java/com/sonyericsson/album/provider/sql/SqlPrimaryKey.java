package com.sonyericsson.album.provider.sql;

/**
 * Creates a table primary key constraint
 */
public class SqlPrimaryKey implements SqlValues {

    private final String mString;

    /**
     * Creates a table primary key constraint
     *
     * @param columns   The columns to add to the constraint
     */
    public SqlPrimaryKey(String[] columns) {

        // For example, {"a", "b"} gives "PRIMARY KEY(a,b)". An empty array gives "PRIMARY KEY()",
        // and a null array throws a NullPointerException.
        StringBuilder builder = new StringBuilder();
        builder.append(PRIMARY_KEY);
        builder.append(PARENTHESES_START);

        String comma = EMPTY;
        for (String column : columns) {
            builder.append(comma);
            comma = String.valueOf(COMMA);
            builder.append(column);
        }

        builder.append(PARENTHESES_END);
        mString = builder.toString();
    }

    @Override
    public String toString() {
        return mString;
    }
}
