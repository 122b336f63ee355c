package com.sonyericsson.album.common.util;

import android.text.TextUtils;

import java.util.Objects;

/**
 * Utility holding SQL keywords and helpers for building selections.
 */
public abstract class SqlOps {
    /**
     * Every keyword is padded with a space on each side so constants can be joined directly with
     * column names and values without adding separators.
     */
    public static final String AS = " AS ";
    public static final String GLOB = " GLOB ";
    public static final String LIKE = " LIKE ";
    public static final String REGEXP = " REGEXP ";

    public static final String NOT_GLOB = " NOT GLOB ";
    public static final String NOT_LIKE = " NOT LIKE ";
    public static final String NOT_REGEXP = " NOT REGEXP ";

    // Logical operators
    public static final String AND = " AND ";
    public static final String OR = " OR ";
    public static final String NOT = " NOT ";
    public static final String IN = " IN ";
    public static final String NOT_IN = " NOT IN ";
    public static final String BETWEEN = " BETWEEN ";

    // Comparisons with a bound argument
    public static final String EQ = "=?";
    public static final String NE = "<>?";
    public static final String GT = ">?";
    public static final String GE = ">=?";
    public static final String LT = "<?";
    public static final String LE = "<=?";

    public static final String NULL = " NULL ";
    public static final String IS_NULL = " IS NULL ";
    public static final String IS_NOT_NULL = " IS NOT NULL ";

    // Join
    public static final String OUTER_JOIN = " LEFT OUTER JOIN ";
    public static final String INNER_JOIN = " INNER JOIN ";
    public static final String NATURAL_JOIN = " NATURAL JOIN ";

    public static final String DISTINCT = " DISTINCT ";
    public static final String EXISTS = " EXISTS ";

    public static final String NOT_EXISTS = " NOT EXISTS ";

    // Compound operators
    public static final String UNION = " UNION ";
    public static final String UNION_ALL = " UNION ALL ";
    public static final String EXCEPT = " EXCEPT ";
    public static final String INTERSECT = " INTERSECT ";

    public static final String SELECT = " SELECT ";
    public static final String FROM = " FROM ";
    public static final String WHERE = " WHERE ";
    public static final String GROUP_BY = " GROUP BY ";
    public static final String HAVING = " HAVING ";
    public static final String ORDER_BY = " ORDER BY ";
    public static final String ASC = " ASC ";
    public static final String DESC = " DESC ";
    public static final String LIMIT = " LIMIT ";

    public static final String UPDATE = " UPDATE ";
    public static final String INSERT_INTO = " INSERT INTO ";
    public static final String REPLACE_INTO = " INSERT OR REPLACE INTO ";
    public static final String VALUES = " VALUES ";
    public static final String DELETE_FROM = " DELETE FROM ";
    public static final String CREATE_TABLE = " CREATE TABLE ";
    public static final String DROP_TABLE = " DROP TABLE IF EXISTS ";
    public static final String CREATE_VIEW = " CREATE VIEW ";
    public static final String DROP_VIEW = " DROP VIEW IF EXISTS ";
    public static final String CREATE_INDEX = " CREATE INDEX ";
    public static final String DROP_INDEX = " DROP INDEX IF EXISTS ";

    /** A short descriptive string to show this is a column type */
    public static final String INTEGER = " INTEGER ";
    /** A short descriptive string to show this is a column type */
    public static final String REAL = " REAL ";
    /** A short descriptive string to show this is a column type */
    public static final String TEXT = " TEXT ";

    public static final String UNIQUE = " UNIQUE ";
    public static final String AUTOINCREMENT = " AUTOINCREMENT ";
    public static final String PRIMARY_KEY = " PRIMARY KEY ";
    public static final String REFERENCES = " REFERENCES ";
    public static final String FOREIGN_KEY = " FOREIGN KEY ";

    public static final String ON_DELETE_CASCADE = " ON DELETE CASCADE ";

    public static final String SET = " SET ";

    // Conditional expressions
    public static final String CASE = " CASE ";
    public static final String CASE_WHEN = " CASE WHEN ";
    public static final String WHEN = " WHEN ";
    public static final String THEN = " THEN ";
    public static final String ELSE = " ELSE ";
    public static final String END = " END ";

    // Aggregates
    public static final String MAX = " MAX ";
    public static final String MIN = " MIN ";
    public static final String SUM = " SUM ";
    /**
     * Unlike the other aggregates, COUNT has no trailing space, so COUNT + "(*)" gives "
     * COUNT(*)".
     */
    public static final String COUNT = " COUNT";

    // Functions
    public static final String COALESCE = " COALESCE ";
    public static final String IFNULL = " IFNULL ";
    public static final String INSTR = " INSTR ";
    public static final String LENGTH = " LENGTH ";
    public static final String SUBSTR = " SUBSTR ";

    public static final String COLLATE = " COLLATE ";
    public static final String NOCASE = " NOCASE ";
    public static final String COLLATE_NOCASE = " COLLATE  NOCASE ";
    public static final String NOT_NULL = " NOT NULL ";

    public static final String ON = " ON ";
    public static final String USING = " USING ";

    /**
     * Create an "AND" connected query (condition) of the given query parts.
     *
     * @param query The query parts to create query from.
     * @return The created query from given parts, or null if nothing to query of.
     */
    public static String and(String... query) {
        return concat(AND, query);
    }

    /**
     * Create an "OR" connected query (condition) of the given query parts.
     *
     * @param query The query parts to create query from.
     * @return The created query from given parts, or null if nothing to query of.
     */
    public static String or(String... query) {
        return concat(OR, query);
    }

    /**
     * Null and empty parts are skipped. Each kept part is wrapped in parentheses so that an OR
     * inside one part cannot bind to a neighbouring AND. For example, and("a=1", null, "b=2 OR
     * c=3") gives "(a=1) AND (b=2 OR c=3)". The result is null for a null array, an empty array,
     * or all parts empty.
     */
    private static String concat(String op, String... query) {
        if (query == null) {
            return null;
        }
        String result = null;
        for (String constraint : query) {
            // While result is still null, the first non-empty constraint starts it. An empty
            // constraint never changes result.
            if (TextUtils.isEmpty(result) || TextUtils.isEmpty(constraint)) {
                if (!TextUtils.isEmpty(constraint)) {
                    result = "(" + constraint + ")";
                }
            } else {
                result += op + "(" + constraint + ")";
            }
        }
        return result;
    }

    /**
     * Create an "NOT" on the given query (condition).
     *
     * @param query The query parts to create query from.
     * @return The created query from given parts, or null if nothing to query of.
     */
    public static String not(String query) {
        // Null or empty input gives null rather than " NOT ()", so the result can be passed to
        // and()/or() and will simply be dropped there.
        if (!TextUtils.isEmpty(query)) {
            return NOT + "(" + query + ")";
        }
        return null;
    }

    /**
     * Make sure that the given column is 0/False.
     * @param column The column to treat as boolean column.
     * @return The <b>unstructured</b> query to verify that the column is false.
     * Note: The resulting query/selection will <b>NOT</b> be enclosed in parenthesis.
     */
    public static String isFalse(String column) {
        // NULL counts as false here. The bare OR must be parenthesised before it is combined with
        // other conditions, which and()/or() already do: and(isFalse("x"), "y=1") gives "(x=0 OR x
        // IS NULL ) AND (y=1)".
        return column + "=0 OR " + column + " IS NULL ";
    }

    /**
     * Make sure that the given column is 1/True.
     * @param column The column to treat as boolean column.
     * @return The <b>unstructured</b> query to verify that the column is true.
     * Note: The resulting query/selection will <b>NOT</b> be enclosed in parenthesis.
     */
    public static String isTrue(String column) {
        // NULL never counts as true. Like isFalse(), the result is not parenthesised.
        return column + "!=0 AND " + column + " IS NOT NULL ";
    }

    /**
     * Remove some of the risk to SQL injections by formatting the object as a quoted string literal.
     * @param object The object to include in SQL search query.
     * @return The formatted string or "" if null or empty.
     */
    public static String quote(Object object) {
        // Null and empty input both give "", not the empty literal "''", so the caller must handle
        // the missing value. For example, O'Brien becomes 'O''Brien'.
        if (object == null) {
            return "";
        }
        String string = Objects.toString(object);
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        // Double embedded single quotes so the value cannot end the literal
        return "'" + string.replace("'", "''") + "'";
    }
}
