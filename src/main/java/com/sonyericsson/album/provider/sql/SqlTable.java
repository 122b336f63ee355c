package com.sonyericsson.album.provider.sql;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates a table.
 */
public class SqlTable implements SqlValues {

    private final String mName;
    private final List<String> mColumns;
    private final List<String> mForeignKeys;
    private String mPrimaryKey;
    private final List<String> mConstraints;

    /**
     * Creates a table.
     *
     * @param name The name of the table
     * @throws IllegalArgumentException If the name is null or empty
     */
    public SqlTable(String name) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Name is empty!");
        }
        mName = name;
        mColumns = new ArrayList<>();
        mForeignKeys = new ArrayList<>();
        mConstraints = new ArrayList<>();
        // An empty primary key means getCreateTableString emits no table-level key clause.
        mPrimaryKey = EMPTY;
    }

    /**
     * Add a column to the table.
     *
     * @param column The column to add.
     * @return The table object, used to chain adds.
     */
    public SqlTable add(SqlColumn column) {
        // Columns are stored as SQL text when added, and the order of adding is the column order
        // in the table.
        mColumns.add(String.valueOf(column));
        return this;
    }

    /**
     * Add a constraint to the table.
     *
     * @param constraint The constraint to add.
     * @return The table object, used to chain adds.
     */
    public SqlTable add(SqlConstraint constraint) {
        mConstraints.add(String.valueOf(constraint));
        return this;
    }

    /**
     * Add a primary key to the table.
     * @param key primary key instance to add
     * @return The table object, used to chain adds.
     */
    public SqlTable set(SqlPrimaryKey key) {
        // A later call replaces the earlier key, so at most one primary-key clause is emitted.
        mPrimaryKey = String.valueOf(key);
        return this;
    }

    /**
     * Add a foreign key to the table.
     * @param key key instance to add
     * @return self reference to allow chaining
     */
    public SqlTable add(SqlForeignKey key) {
        mForeignKeys.add(String.valueOf(key));
        return this;
    }

    /**
     * Gets the string representation of this table used for creating the table.
     *
     * @return The string representation of this table used for creating the table.
     *
     * @throws IllegalStateException If no columns have been added to the table.
     */
    public String getCreateTableString() throws IllegalStateException {
        // Columns are required; constraints and keys are optional. The leading commas added for
        // them rely on at least one column coming first.
        if (mColumns.isEmpty()) {
            throw new IllegalStateException("No columns has been added to table: " + mName);
        }

        StringBuilder builder = new StringBuilder();

        builder.append(CREATE_TABLE);
        builder.append(SPACE);
        builder.append(mName);
        builder.append(PARENTHESES_START);

        // The clause order is columns, unique constraints, foreign keys, then primary key. For
        // example: "CREATE TABLE t(a INTEGER,b TEXT,UNIQUE (a)ON CONFLICT ABORT, PRIMARY KEY(a));"
        appendToBuilder(builder, mColumns, false);
        appendToBuilder(builder, mConstraints, true);
        appendToBuilder(builder, mForeignKeys, true);

        if (!mPrimaryKey.isEmpty()) {
            builder.append(COMMA);
            builder.append(SPACE);
            builder.append(mPrimaryKey);
        }

        builder.append(PARENTHESES_END);
        builder.append(SEMICOLON);

        return builder.toString();
    }

    /**
     * Create the SQL drop table string
     *
     * @return The drop table SQL string.
     */
    public String getDropTableString() {
        // IF EXISTS keeps a drop of a table that is already gone from throwing.
        StringBuilder builder = new StringBuilder();
        builder.append(DROP_TABLE);
        builder.append(SPACE);
        builder.append(IF_EXISTS);
        builder.append(SPACE);
        builder.append(mName);
        return builder.toString();
    }

    /**
     * Create the SQL alter table string, used for add columns to an existing table
     *
     * @param column The column to add to the table
     * @return The alter table SQL string
     */
    public String getAddColumnString(SqlColumn column) {
        // For example, adding column ("c", "INTEGER", "0", 2) to table t gives "ALTER TABLE t ADD
        // c INTEGER DEFAULT 0".
        StringBuilder builder = new StringBuilder();
        builder.append(ALTER_TABLE);
        builder.append(SPACE);
        builder.append(mName);
        builder.append(SPACE);
        builder.append(ADD);
        builder.append(SPACE);
        builder.append(column.toString());
        return builder.toString();
    }

    /**
     * Gets the name of the table.
     *
     * @return The name of the table.
     */
    public String getName() {
        return mName;
    }

    /**
     * With comma false, the first item has no separator. Every later item, and every item when
     * comma is true, gets a leading comma.
     */
    private static void appendToBuilder(StringBuilder builder, List<String> list, boolean comma) {
        String add = comma ? String.valueOf(COMMA) : EMPTY;
        for (String line : list) {
            builder.append(add);
            add = String.valueOf(COMMA);
            builder.append(line);
        }
    }
}
