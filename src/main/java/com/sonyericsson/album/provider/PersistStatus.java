package com.sonyericsson.album.provider;

/**
 * Status which represents the result of an attempt to persist
 * related with a BaseMedia item
 */
public enum PersistStatus {
    /**
     * The object cannot be found in the database
     */
    NOT_FOUND,
    /**
     * The object is persisted in the database but needs an update
     */
    DIRTY,
    /**
     * the object is persisted and up to date
     */
    UP_TO_DATE,
}
