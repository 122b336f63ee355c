package com.sonyericsson.socialengine.api.metadata;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to be used on static string constants for the Social Engine API. This
 * annotation declares that the String value will be published as a path segment of a
 * content URI.
 *
 * @hide
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Path {

    /**
     * Class type for table to parse for the child paths, columns and parameters of the path
     */
    Class<?> table();

    /*
     * Operations the given path supports
     */
    /**
     * No operation
     */
    static final int NO_OPERATION = 0;

    /**
     * Path supports query ({@link ContentResolver#query})
     */
    static final int QUERY = 1 << 0;

    /**
     * Path supports (bulk) insert (
     * {@link ContentResolver#insert(android.net.Uri, android.content.ContentValues)
     * ContentResolver#insert} or {@link ContentResolver#bulkInsert(android.net.Uri,
     * android.content.ContentValues[]) ContentResolver#bulkInsert})
     */
    static final int INSERT = 1 << 1;

    /**
     * Path supports deletion
     * ({@link ContentResolver#delete(android.net.Uri, String, String[])})
     */
    static final int DELETE = 1 << 2;

    /**
     * Path supports update
     * ({@link ContentResolver#update(android.net.Uri, android.content.ContentValues, String,
     * String[])})
     */
    static final int UPDATE = 1 << 3;

    /**
     * Path supports open of File for read or ReadWrite
     * ({@link ContentResolver#openFileDescriptor(android.net.Uri, String)} or
     * {@link ContentResolver#openInputStream(android.net.Uri)})
     */
    static final int OPEN_FILE_READ = 1 << 4;

    /**
     * Path supports open of File for write or ReadWrite
     * ({@link ContentResolver#openOutputStream(android.net.Uri)}, or
     * {@link ContentResolver#openFileDescriptor(android.net.Uri, String)})
     */
    static final int OPEN_FILE_WRITE = 1 << 5;

    /**
     * Path supports special calls via the
     * {@link ContentResolver#call(android.net.Uri, String, String, Bundle)} method
     */
    static final int CALL = 1 << 6;

    /**
     * Operations this path supports.
     * See static fields {@link #QUERY}, {@link #INSERT}, {@link #DELETE}, {@link #UPDATE},
     * {@link #OPEN_FILE_READ}, {@link #OPEN_FILE_WRITE} & {@link #CALL} for details.
     * Path.NO_OPERATION equals no operation allowed at all.
     */
    int operations();

    /**
     * Maximum cardinality of path.
     * See static fields {@link #ONE}, {@link #ZERO_OR_ONE} & {@link #MANY} for options.
     */
    int cardinality();

    /**
     * The API version from which this path is available.
     */
    int fromApiVersion();

    /**
     * Mark a path that may hold multiple entries.
     */
    static final int MANY = 4;

    /**
     * Mark a path that holds a single entry or no entries.
     */
    static final int ZERO_OR_ONE = 1;

    /**
     * Mark a path that holds a single entry.
     */
    static final int ONE = 2;

}
