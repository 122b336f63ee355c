package com.sonyericsson.album.provider.sql;

/**
 * Class to create a index.
 */
public class SqlIndex implements SqlValues {
    private final String mString;

    /**
     * Creates a index for the given table.
     *
     * @param indexName The name of the index.
     * @param table The table/view to create the index on.
     * @param unique Mark the index as unique.
     * @param columns The columns to create the index on.
     */
    public SqlIndex(String indexName, String table, boolean unique, String... columns) {
        StringBuilder builder = new StringBuilder();
        // The comma is added only before the second and later columns. With no columns the list is
        // just "()".
        String comma = EMPTY;

        for (String col : columns) {
            builder.append(comma);
            comma = String.valueOf(COMMA);
            builder.append(col);
        }
        // For example, ("idx_a", "t", true, "a", "b") gives "CREATE UNIQUE INDEX IF NOT EXISTS
        // idx_a ON t (a,b);". IF NOT EXISTS lets creation be repeated.
        mString = new StringBuilder(unique ? CREATE_UNIQUE_INDEX : CREATE_INDEX)
                .append(SPACE).append(IF_NOT_EXISTS).append(SPACE).append(indexName).append(SPACE)
                .append(ON).append(SPACE).append(table).append(SPACE)
                .append(PARENTHESES_START).append(builder.toString()).append(PARENTHESES_END)
                .append(SEMICOLON)
                .toString();
    }

    @Override
    public String toString() {
        return mString;
    }
}
