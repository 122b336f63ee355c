package com.sonyericsson.album.provider.sql;

/**
 * Contains constants that may be useful for database handling.
 */
public interface SqlValues {

    /** 0 . */
    String BOOLEAN_FALSE = "0";
    /** 1 . */
    String BOOLEAN_TRUE = "1";
    /** 0 . */
    String NUMERIC_ZERO = BOOLEAN_FALSE;
    /** -1 . */
    String INVALID_ID = "-1";

    /** Constant that indicates that something empty. */
    String EMPTY = "";
    /** Constant that indicates a 'space'. */
    char SPACE = ' ';
    /** Constant that indicates a 'semicolon'. */
    char SEMICOLON = ';';
    /** Constant that indicates a left parentheses. */
    char PARENTHESES_START = '(';
    /** Constant that indicates a right parentheses. */
    char PARENTHESES_END = ')';
    /** Constant that indicates a 'comma'. */
    char COMMA = ',';

    /** "ADD" */
    String ADD = "ADD";
    /** "ALTER TABLE" */
    String ALTER_TABLE = "ALTER TABLE";
    /** "AFTER" */
    String AFTER = "AFTER";
    /** "BEGIN" */
    String BEGIN = "BEGIN";
    /** "BEFORE" */
    String BEFORE = "BEFORE";
    /** "CREATE" */
    String CREATE = "CREATE";
    /** "CREATE INDEX" */
    String CREATE_INDEX = CREATE + SPACE + "INDEX";
    /** "CREATE TABLE" */
    String CREATE_TABLE = CREATE + SPACE + "TABLE";
    /** "CREATE TRIGGER" */
    String CREATE_TRIGGER = CREATE + SPACE + "TRIGGER";
    /** "CREATE UNIQUE INDEX" */
    String CREATE_UNIQUE_INDEX = CREATE + SPACE + "UNIQUE INDEX";
    /** "DEFAULT" */
    String DEFAULT = "DEFAULT";
    /** "DELETE" */
    String DELETE = "DELETE";
    /** "DROP TABLE" */
    String DROP_TABLE = "DROP TABLE";
    /** "DROP TRIGGER" */
    String DROP_TRIGGER = "DROP TRIGGER";
    /** "END" */
    String END = "END";
    /** "FOR EACH ROW" */
    String FOR_EACH_ROW = "FOR EACH ROW";
    /** "FOREIGN KEY" */
    String FOREIGN_KEY = "FOREIGN KEY";
    /** "FROM" */
    String FROM = "FROM";
    /** "INDEX" */
    String INDEX = "INDEX";
    /** "IF EXISTS" */
    String IF_EXISTS = "IF EXISTS";
    /** "IF NOT EXISTS" */
    String IF_NOT_EXISTS = "IF NOT EXISTS";
    /** "NOT NULL" */
    String NOT_NULL = "NOT NULL";
    /** "ON" */
    String ON = "ON";
    /** "PRIMARY KEY" */
    String PRIMARY_KEY = "PRIMARY KEY";
    /** "REFERENCES" */
    String REFERENCES = "REFERENCES";
    /** "UNIQUE" */
    String UNIQUE = "UNIQUE";
    /** WHERE */
    String WHERE = "WHERE";
}
