/*
 * Base for objects that run content-resolver queries through QueryWrapper. Subclasses must define
 * equals and hashCode, which are abstract here. Both query overloads return null instead of
 * throwing when the query raises IllegalStateException, so callers must handle a null cursor.
 */
package com.sonyericsson.album.aggregator.properties;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;

import com.sonyericsson.album.util.QueryWrapper;
import com.sonyericsson.scenic.util.Logger;

public abstract class QueryExecutor {

    @Override
    public abstract boolean equals(Object obj);

    @Override
    public abstract int hashCode();

    public Cursor query(ContentResolver contentResolver, Uri uri, String select[], String where, String[] args,
            String orderBy) {
        // Delegates with no cancellation signal.
        return query(contentResolver, uri, select, where, args, orderBy, null);
    }

    public Cursor query(ContentResolver contentResolver, Uri uri, String select[], String where, String[] args,
            String orderBy, CancellationSignal cancellationSignal) {
        try {
            return QueryWrapper.query(contentResolver, uri, select, where, args, orderBy, cancellationSignal);
        } catch (IllegalStateException e) {
            Logger.e("Got exception querying database. Uri: " + uri, e);
            return null;
        }
    }

}
