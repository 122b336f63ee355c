package com.sonyericsson.album.provider.sql;

/**
 * Creates a trigger.
 */
public class SqlTrigger implements SqlValues {

    private final String mTriggerName;
    private final String mTrigger;

    /**
     * Creates a trigger.
     *
     * @param triggerName The name of the trigger
     * @param table The table this trigger should listen to for changes.
     * @param after If true, the trigger should be executed after the operation, otherwise before.
     * @param operationType What type of operation to listen for, insert, delete or update
     * @param statement What to do if the trigger is executed
     */
    public SqlTrigger(String triggerName, String table, boolean after, String operationType, String statement) {
        // Exactly one semicolon is appended, so statement holds one SQL statement without its own
        // trailing semicolon. For example, ("t_del", "a", true, "DELETE", "DELETE FROM b WHERE
        // x=old._id") gives "CREATE TRIGGER IF NOT EXISTS t_del AFTER DELETE ON a FOR EACH ROW
        // BEGIN DELETE FROM b WHERE x=old._id; END;".
        mTriggerName = triggerName;
        mTrigger = CREATE_TRIGGER + SPACE + IF_NOT_EXISTS + SPACE + triggerName + SPACE
                + (after ? AFTER : BEFORE) + SPACE
                + operationType + SPACE
                + ON + SPACE + table + SPACE
                + FOR_EACH_ROW + SPACE
                + BEGIN + SPACE
                + statement + SEMICOLON + SPACE
                + END + SEMICOLON;
    }

    /**
     * Create the SqlTrigger with a specific create trigger string. Use this constructor to have full
     * control over when the trigger should execute.
     *
     * @param triggerName The name of the trigger
     * @param trigger The sql string for creating the trigger
     */
    public SqlTrigger(String triggerName, String trigger) {
        // The SQL is used verbatim. The name must match the name inside it, because dropping uses
        // only triggerName.
        mTriggerName = triggerName;
        mTrigger = trigger;
    }

    /**
     * Gets the name of the trigger.
     *
     * @return The name of the trigger.
     */
    public String getName() {
        return mTriggerName;
    }

    @Override
    public String toString() {
        return mTrigger;
    }

    /**
     * Gets the string for dropping this trigger.
     *
     * @return Get the string for dropping this trigger
     */
    public String getDropTriggerString() {
        // IF EXISTS lets this run after the trigger was already removed, for example along with
        // its table.
        return DROP_TRIGGER + SPACE + IF_EXISTS + SPACE + mTriggerName;
    }
}
