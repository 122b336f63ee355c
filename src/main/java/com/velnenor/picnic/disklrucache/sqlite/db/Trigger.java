package com.velnenor.picnic.disklrucache.sqlite.db;

/**
 * Statement builder for create trigger statements.
 */
public class Trigger extends StatementBuilder {

    /**
     * Create instances of the class using the
     * StatementBuilder base class.
     */
    Trigger(String name) {
        // Every token method appends a trailing space, so calls can be chained in SQL order
        // without handling separators.
        mStatement.append("CREATE TRIGGER ");
        mStatement.append(name);
        mStatement.append(" ");
    }

    /**
     * Adds an AFTER declaration to the trigger.
     * @return The builder.
     */
    public Trigger after() {
        mStatement.append("AFTER ");
        return this;
    }

    /**
     * Add a DELETE declaration to the trigger.
     * @return The builder.
     */
    public Trigger delete() {
        mStatement.append("DELETE ");
        return this;
    }

    /**
     * Adds a ON declaration to the trigger.
     * @param table The table the action is performed on.
     * @return The builder.
     */
    public Trigger on(String table) {
        mStatement.append("ON ");
        mStatement.append(table);
        mStatement.append(" ");
        return this;
    }

    /**
     * Starts a new BEGIN Block.
     * @return The builder.
     */
    public Trigger begin() {
        mStatement.append("BEGIN ");
        return this;
    }

    /**
     * Adds a FROM declaration to the trigger.
     * @param table The table to select from.
     * @return The builder.
     */
    public Trigger from(String table) {
        mStatement.append("FROM ");
        mStatement.append(table);
        mStatement.append(" ");
        return this;
    }

    /**
     * Adds a WHERE declaration to the trigger.
     * @return The builder.
     */
    public Trigger where() {
        mStatement.append("WHERE ");
        return this;
    }

    /**
     * Declares a column in the old row as seen from a trigger.
     * @param col The column to access.
     * @return The builder.
     */
    public Trigger oldCol(String col) {
        // "old." refers to the row being deleted or updated, as seen from inside the trigger body.
        mStatement.append("old.");
        mStatement.append(col);
        mStatement.append(" ");
        return this;
    }

    /**
     * Adds an = token to the trigger.
     * @return The builder.
     */
    public Trigger eq() {
        mStatement.append("= ");
        return this;
    }

    /**
     * Adds an AND token to the trigger.
     * @return The builder.
     */
    public Trigger and() {
        mStatement.append("AND ");
        return this;
    }

    /**
     * Adds an SELECT token to the trigger.
     * @return The builder.
     */
    public Trigger select() {
        mStatement.append("SELECT ");
        return this;
    }

    /**
     * Adds an column declaration to the trigger.
     * @param col The column to select.
     * @return The builder.
     */
    public Trigger col(String col) {
        mStatement.append(col);
        mStatement.append(" ");
        return this;
    }

    /**
     * Appends raw SQL to the trigger.
     * @param sql The sql to append.
     * @return The builder.
     */
    public Trigger raw(String sql) {
        mStatement.append(sql);
        mStatement.append(" ");
        return this;
    }


    /**
     * Prepares the statement.
     *
     * @see StatementBuilder#prepare()
     */
    @Override
    public String prepare() {
        // Only before the first prepare. A second call must not add another "; END".
        if (mStatement != null) {
            // Ends the last body statement and closes the BEGIN block. Example:
            // createTrigger("t").after().delete().on("a").begin().raw("DELETE").from("b").where().col("x").eq().oldCol("x")
            // prepares to "CREATE TRIGGER t AFTER DELETE ON a BEGIN DELETE FROM b WHERE x = old.x
            // ; END".
            mStatement.append("; END");
        }
        return super.prepare();
    }
}
