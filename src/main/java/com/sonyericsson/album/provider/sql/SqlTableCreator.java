package com.sonyericsson.album.provider.sql;

/**
 * Classes that implements this interface creates a database table.
 */
public interface SqlTableCreator {

    /**
     * Creates a SQL table for creating a table inside the database.
     *
     * @return A SQL table object
     */
    SqlTable onCreateTable();

    /**
     * Creates SQL triggers for creating triggers inside the database.
     *
     * @return The SQL trigger objects
     */
    SqlTrigger[] onCreateTriggers();

    /**
     * Creates the SQL indices for the table.
     *
     * @return The SQL index objects
     */
    SqlIndex[] onCreateIndex();
}
