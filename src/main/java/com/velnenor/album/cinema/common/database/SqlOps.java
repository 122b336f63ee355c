/*
 * Supplies SQL keywords and fragments as string constants for building statements by
 * concatenation, plus two helpers. concat joins two conditions with an operator and keeps each
 * side in parentheses. escapeGlob turns a literal value into a GLOB pattern that matches only that
 * value. Every member is static and nothing holds state.
 */
package com.velnenor.album.cinema.common.database;

import android.support.annotation.NonNull;
import android.text.TextUtils;

public class SqlOps {
    /**
     * Most keywords are padded with a space on each side, so pieces can be joined directly: SELECT
     * + "name" + FROM + "t" gives " SELECT name FROM t ".
     */
    public static final String SELECT = " SELECT ";
    public static final String CREATE_TABLE = " CREATE TABLE ";
    public static final String AND = " AND ";
    public static final String AS = " AS ";
    public static final String ASC = " ASC ";
    public static final String BETWEEN = " BETWEEN ";
    public static final String LIKE = " LIKE ";
    public static final String IN = " IN ";
    public static final String GLOB = " GLOB ";
    public static final String GLOB_PARAM = " GLOB ? ";
    public static final String EXISTS = " EXISTS ";
    public static final String FOREIGN_KEY = " FOREIGN KEY ";
    public static final String WHEN = " WHEN ";
    public static final String DELETE_FROM = " DELETE FROM ";
    public static final String FROM = " FROM ";
    public static final String WHERE = " WHERE ";
    public static final String DISTINCT = " DISTINCT ";
    /**
     * Only a leading space here, so the argument list follows at once, as in COUNT + "(id)".
     */
    public static final String COUNT = " COUNT";
    public static final String SUM = " SUM ";
    public static final String REFERENCES = " REFERENCES ";
    public static final String UNIQUE = " UNIQUE ";
    public static final String PRIMARY_KEY = " PRIMARY KEY ";
    public static final String NULL = " NULL ";
    public static final String AUTOINCREMENT = " AUTOINCREMENT ";
    /**
     * The IF EXISTS in these three makes dropping a missing object a no-op instead of an error.
     */
    public static final String DROP_VIEW = " DROP VIEW IF EXISTS ";
    public static final String DROP_TABLE = " DROP TABLE IF EXISTS ";
    public static final String DROP_INDEX = " DROP INDEX IF EXISTS ";
    /**
     * On a unique or primary key conflict, SQLite deletes the old row and then inserts the new
     * one.
     */
    public static final String REPLACE_INTO = " INSERT OR REPLACE INTO ";
    public static final String INSERT_INTO = " INSERT INTO ";
    public static final String CREATE_VIEW = " CREATE VIEW ";
    public static final String CREATE_INDEX = " CREATE INDEX ";
    public static final String INTEGER = " INTEGER ";
    public static final String TEXT = " TEXT ";
    public static final String REAL = " REAL ";
    public static final String LOWER = " LOWER ";
    /**
     * Each ? is a bind placeholder filled from the selection arguments, and BETWEEN needs two of
     * them.
     */
    public static final String BETWEEN_PARAM = " BETWEEN ? AND ? ";
    public static final String LIKE_PARAM = " LIKE ? ";
    public static final String NOT = " NOT ";
    public static final String NOT_GLOB = " NOT GLOB ";
    public static final String NOT_GLOB_PARAM = " NOT GLOB ? ";
    public static final String NOT_REGEXP = " NOT REGEXP ";
    public static final String NOT_REGEXP_PARAM = " NOT REGEXP ? ";
    public static final String REGEXP = " REGEXP ";
    public static final String REGEXP_PARAM = " REGEXP ? ";
    public static final String NOT_IN = " NOT IN ";
    public static final String NOT_EXISTS = " NOT EXISTS ";
    public static final String NOT_LIKE = " NOT LIKE ";
    public static final String NOT_LIKE_PARAM = " NOT LIKE ? ";
    public static final String INNER_JOIN = " INNER JOIN ";
    public static final String OUTER_JOIN = " LEFT OUTER JOIN ";
    public static final String NATURAL_JOIN = " NATURAL JOIN ";
    public static final String ON = " ON ";
    public static final String USING = " USING ";
    public static final String CASE_WHEN = " CASE WHEN ";
    public static final String UNION_ALL = " UNION ALL ";
    public static final String UNION = " UNION ";
    public static final String INTERSECT = " INTERSECT ";
    public static final String EXCEPT = " EXCEPT ";
    public static final String COUNT_ALL = "COUNT(*)";
    /**
     * These comparisons have no padding, so they attach straight to a column name: "year" +
     * GE_PARAM gives "year>=?".
     */
    public static final String LE_PARAM = "<=?";
    public static final String LT_PARAM = "<?";
    public static final String GE_PARAM = ">=?";
    public static final String GT_PARAM = ">?";
    public static final String NE_PARAM = "<>?";
    public static final String EQ_PARAM = "=?";
    public static final String END = " END ";
    public static final String CASE = " CASE ";
    public static final String THEN = " THEN ";
    public static final String ELSE = " ELSE ";
    public static final String COALESCE = " COALESCE ";
    public static final String UPDATE = " UPDATE ";
    public static final String MAX = " MAX ";
    public static final String MIN = " MIN ";
    public static final String SET = " SET ";
    /**
     * Flags are written as the text 1 and 0, which SQLite, having no separate boolean type, uses
     * for true and false.
     */
    public static final String FLAG_TRUE = "1";
    public static final String FLAG_FALSE = "0";
    public static final String VALUES = " VALUES ";
    public static final String OR = " OR ";
    public static final String ORDER_BY = " ORDER BY ";
    public static final String GROUP_BY = " GROUP BY ";
    public static final String LIMIT = " LIMIT ";
    public static final String HAVING = " HAVING ";
    public static final String INSTR = " INSTR ";
    public static final String SUBSTR = " SUBSTR ";
    public static final String LENGTH = " LENGTH ";
    public static final String LTRIM = " LTRIM ";
    public static final String NOT_NULL = " NOT NULL ";
    public static final String IS_NULL = " IS NULL ";
    public static final String IS_NOT_NULL = " IS NOT NULL ";
    public static final String DESC = " DESC ";
    public static final String ON_DELETE_CASCADE = " ON DELETE CASCADE ";
    public static final String PRAGMA = " PRAGMA ";
    /**
     * A full statement with its own semicolon that switches SQLite to the rollback-journal mode,
     * which deletes the journal at the end of each transaction.
     */
    public static final String PRAGMA_JOURNAL_MODE_DELETE = " PRAGMA journal_mode=delete;";

    /**
     * Parenthesising each side keeps operator precedence when results are chained: concat("a=?",
     * AND, "b=?") gives "((a=?) AND (b=?))", and concat of that with OR and "c=?" gives "(((a=?)
     * AND (b=?)) OR (c=?))".
     */
    public static String concat(@NonNull String one, @NonNull String op, @NonNull String other) {
        // TextUtils.isEmpty treats null like an empty string, so an empty side drops out along
        // with op; with both sides empty the result is "()".
        if (TextUtils.isEmpty(one)) {
            return "(" + other + ")";
        } else if (TextUtils.isEmpty(other)) {
            return "(" + one  + ")";
        } else {
            return "((" + one + ")" + op + "(" + other + "))";
        }
    }

    /**
     * Escapes '*', '?' and '[' so a path matches only itself in a GLOB pattern.
     */
    public static String escapeGlob(@NonNull String value) {
        // For example, "a*b?[c]" becomes "a[*]b[?][[]c]". A closing ] is copied as is because GLOB
        // reads it literally outside a bracket class, and an empty value yields an empty string.
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            if (c == '*' || c == '?' || c == '[') {
                sb.append('[').append(c).append(']');
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

}
