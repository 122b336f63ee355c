package com.velnenor.picnic.disklrucache.sqlite.db;

/**
 * Base class for statement building. Inherited classes implements documented create methods
 * to compose statements.
 *
 * This is a very simple implementation where all properties are appended as a long string.
 *
 * This allows / uses as raw SQL string as possible for the sake of simplicity and transparency.
 */
public class StatementBuilder {

    /**
     * The statement string. Is cleared when the statement is prepared.
     */
    protected StringBuilder mStatement = new StringBuilder();

    /**
     * The prepared statement.
     */
    protected String mPrepared;

    /**
     * Prepares the statement, making it ready to execute.
     * After this function is called the statement cannot be modified anymore.
     * @return The prepared statement.
     */
    public String prepare() {
        // Only the first call takes a snapshot of the text. mStatement is then set to null, so
        // subclass appends after this point would fail. Later calls return the same string.
        if (mPrepared == null) {
            mPrepared = mStatement.toString();
            mStatement = null;
        }
        return mPrepared;
    }


    /**
     * Returns the statement as a string.
     * @return The statement.
     */
    @Override
    public String toString() {
        // Works both before and after prepare, reading whichever form currently exists.
        return (mPrepared == null ? mStatement.toString() : mPrepared);
    }

    /**
     * Creates a CreateTable builder.
     * @param tableName The name of the table to create.
     * @return A create table builder.
     */
    public static CreateTable createTable(String tableName) {
        // Constructors are package-private, so these factories are how callers outside the package
        // obtain builders.
        return new CreateTable(tableName);
    }

    /**
     * Creates an UpdateOrInsert builder.
     * @param tableName The table to update or insert.
     * @return An update or insert builder.
     */
    public static UpdateOrInsert updateOrInsert(String tableName) {
        return new UpdateOrInsert(tableName);
    }

    /**
     * Creates a trigger builder.
     * @param name The name of the trigger to create.
     * @return A trigger create statement builder.
     */
    public static Trigger createTrigger(String name) {
        return new Trigger(name);
    }

    // Instances are created through the static factory methods or subclasses.
    protected StatementBuilder() {
    }
}
