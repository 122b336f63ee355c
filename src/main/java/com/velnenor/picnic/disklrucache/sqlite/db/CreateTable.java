package com.velnenor.picnic.disklrucache.sqlite.db;

/**
 * Builder for create table statements.
 */
public class CreateTable extends StatementBuilder {

    /**
     * A separate cached version of the foreign keys.
     * This is intended to be set up as an ending to the created table
     * statement.
     */
    private StringBuilder mForeignKeys = new StringBuilder();

    /**
     * Holds the CREATE INDEX statements. prepare appends them after the table's closing ");", so
     * the prepared string can contain several statements.
     */
    private StringBuilder mIndex = new StringBuilder();

    /**
     * Column named by the most recent col() call. foreign() refers to it, so foreign() must follow
     * the col() it belongs to.
     */
    private String mCurrentCol;

    private String mTableName;

    /**
     * mParamCount decides where commas go. mConstraintNameCount numbers both UNIQUE constraints
     * and indexes, so names never repeat within one builder (constraint1, index2, ...).
     */
    private int mParamCount, mConstraintNameCount;

    /**
     * Creates a CreateTable builder.
     *
     * @param tableName The name of the table to create.
     */
    CreateTable(String tableName) {
        mStatement.append("CREATE TABLE ");
        mStatement.append(tableName);
        mStatement.append(" (");
        mTableName = tableName;
    }

    /**
     * Defines a new column for the table.
     *
     * @param col The name of the column.
     * @return The builder.
     */
    public CreateTable col(String col) {
        beginParam();
        mStatement.append(col);
        mStatement.append(" ");
        mCurrentCol = col;
        return this;
    }

    /**
     * Adds an INTEGER declaration to the latest column.
     *
     * @return The builder.
     */
    public CreateTable integer() {
        mStatement.append("INTEGER ");
        return this;
    }

    /**
     * Adds a BIGINT declaration to the latest column.
     *
     * @return The builder.
     */
    public CreateTable bigint() {
        mStatement.append("BIGINT ");
        return this;
    }

    /**
     * Adds a PRIMARY KEY declaration to the latest column.
     *
     * @return The builder.
     */
    public CreateTable primaryKey() {
        mStatement.append("PRIMARY KEY ");
        return this;
    }

    /**
     * Adds a UNIQUE constraint.
     *
     * @param cols The columns the constraint is for.
     * @return The builder.
     */
    public CreateTable unique(String... cols) {
        beginParam();

        // Example: a first call with "a", "b" gives "CONSTRAINT constraint1 UNIQUE (a, b)".
        mStatement.append("CONSTRAINT constraint");
        mStatement.append(++mConstraintNameCount);
        mStatement.append(" UNIQUE (");

        for (int i = 0; i < cols.length; i++) {
            if (i > 0) {
                mStatement.append(", ");
            }
            mStatement.append(cols[i]);
        }
        mStatement.append(")");

        return this;
    }

    /**
     * Creates an index on a set of columns.
     *
     * @param cols A set of column names.
     */
    public void index(String... cols) {
        // Returns void, so an index call ends a call chain.
        createIndex(false, cols);
    }

    /**
     * Creates an unique index on a set of columns.
     *
     * @param cols A set of column names.
     */
    public void uniqueIndex(String... cols) {
        createIndex(true, cols);
    }

    /**
     * Adds an AUTOINCREMENT declaration to the latest column.
     *
     * @return The builder.
     */
    public CreateTable autoIncrement() {
        mStatement.append("AUTOINCREMENT ");
        return this;
    }

    /**
     * Adds a TEXT declaration to the latest column.
     *
     * @return The builder.
     */
    public CreateTable text() {
        mStatement.append("TEXT ");
        return this;
    }

    /**
     * Adds a NOT NULL declaration to the latest column.
     *
     * @return The builder.
     */
    public CreateTable notNull() {
        mStatement.append("NOT NULL ");
        return this;
    }

    /**
     * Defines a foreign key for the latest column.
     *
     * @param table The referenced table.
     * @param col The column in the referenced table.
     * @return The builder.
     */
    public CreateTable foreign(String table, String col) {
        // Foreign keys are kept apart from the column text and emitted after all columns and
        // constraints in prepare.
        if (mForeignKeys.length() > 0) {
            mForeignKeys.append(", ");
        }

        mForeignKeys.append("FOREIGN KEY(" + mCurrentCol + ") REFERENCES " + table + "(" + col
                + ")");
        return this;
    }

    /**
     * Returns the prepared SQL create statement, ready to execute.
     * This function also appends the saved foreign key declarations.
     *
     * @return The SQL statement.
     */
    @Override
    public String prepare() {
        // mStatement is null after the first prepare, so a repeated call skips these appends and
        // does not add the suffix twice.
        if (mStatement != null) {
            if (mForeignKeys.length() > 0) {
                beginParam();
                mStatement.append(mForeignKeys.toString());
            }
            mStatement.append(");");
            // Example result: "CREATE TABLE t (a INTEGER , b TEXT , FOREIGN KEY(b) REFERENCES
            // u(x));CREATE INDEX index1 ON t (a); ".
            mStatement.append(mIndex.toString());
        }

        return super.prepare();
    }

    /**
     * Call before adding a parameter to the statement.
     * Makes sure there is an comma separator added between parameters.
     */
    private void beginParam() {
        // Every column, every UNIQUE constraint and the foreign-key block counts as one parameter.
        // Only the first one gets no leading comma.
        if (mParamCount > 0) {
            mStatement.append(", ");
        }

        mParamCount++;
    }

    /**
     * Each call adds one complete statement to mIndex. Its number comes from the same counter as
     * the constraints.
     */
    private void createIndex(boolean unique, String... cols) {
        mIndex.append("CREATE ");
        if (unique) {
            mIndex.append("UNIQUE ");
        }

        mIndex.append("INDEX index");
        mIndex.append(++mConstraintNameCount);
        mIndex.append(" ON ");
        mIndex.append(mTableName);

        mIndex.append(" (");

        for (int i = 0; i < cols.length; i++) {
            if (i > 0) {
                mIndex.append(", ");
            }
            mIndex.append(cols[i]);
        }

        mIndex.append("); ");
    }
}
