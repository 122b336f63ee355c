package com.sonyericsson.album.provider.sql;

/**
 * Creates a foreign key definition
 */
public class SqlForeignKey implements SqlValues {

    private final String mString;

    /**
     * Creates a foreign key definition
     *
     * @param column            The name of the column the foreign key is constrained on
     * @param foreignColumn     The name of the referred column
     * @param foreignTable      The name of the referred table
     */
    public SqlForeignKey(String column, String foreignColumn, String foreignTable) {
        // The referred column comes before the referred table in the arguments. For example,
        // ("albumId", "_id", "albums") gives "FOREIGN KEY(albumId) REFERENCES albums(_id)".
        StringBuilder builder = new StringBuilder();
        builder.append(FOREIGN_KEY);
        builder.append(PARENTHESES_START);
        builder.append(column);
        builder.append(PARENTHESES_END);
        builder.append(SPACE);
        builder.append(REFERENCES);
        builder.append(SPACE);
        builder.append(foreignTable);
        builder.append(PARENTHESES_START);
        builder.append(foreignColumn);
        builder.append(PARENTHESES_END);
        mString = builder.toString();
    }

    @Override
    public String toString() {
        return mString;
    }
}
