package com.sonyericsson.mediaproxy.content;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;

/**
 * Customized CursorLoader
 */
public class CursorLoaderWrapper extends CursorLoader {

    /**
     * -1 marks that no never-played playlist is selected, and loadInBackground then runs the plain
     * query. Any other value switches to getNeverPlayedPlaylistCursor, including 0.
     */
    private long mPlayedPlaylistId = -1;
    private final ContentResolverWrapper mCrw;
    private final Loader<Cursor>.ForceLoadContentObserver mObserver;

    /**
     * Leaves URI, projection, selection and sort order unset. They come from the CursorLoader
     * setters, or the never-played playlist path is used instead.
     */
    public CursorLoaderWrapper(Context context, ContentResolverWrapper crw) {
        super(context);
        mCrw = crw;
        // A ForceLoadContentObserver makes the loader reload when the data behind a delivered
        // cursor changes.
        mObserver = new ForceLoadContentObserver();
    }

    /**
     * Creates a new CursorLoader.
     *
     * @param crw The content resolver wrapper used for the query.
     * @param uri The URI to query species the table to query.
     * @param projection An array of which columns to return. Passing null will return all columns.
     * @param selection A filter declaring which rows to return, formatted as an SQL WHERE clause
     * (excluding the WHERE itself). Passing null will return all rows for the given URI.
     * @param selectionArgs If the selection contains ?s, they will be replaced by the values from
     * selectionArgs, in order that they appear in the selection. The values will be bound as
     * Strings.
     * @param sortOrder How to order the rows, formatted as an SQL ORDER BY clause (excluding the
     * ORDER BY itself). Passing null will use the default sort order, which may be unordered.
     */
    public CursorLoaderWrapper(Context context, ContentResolverWrapper crw, Uri uri,
            String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
        if (crw == null) {
            throw new IllegalArgumentException("Content resolver wrapper cannot be null");
        }
        mCrw = crw;
        mObserver = new ForceLoadContentObserver();
    }

    /**
     * Runs on a worker thread, loading in our data. Delegates the real work to
     * {@link ContentResolverWrapper#query(Uri, String[],
     * String, String[], String) query}. Subclasses should generally not override this method
     * unless they have some customacess to the database.
     *
     * @see android.content.AsyncTaskLoader#loadInBackground()
     */
    @Override
    public Cursor loadInBackground() {
        Cursor returnCursor;
        // The playlist cursor takes only the projection. URI, selection, selection arguments and
        // sort order are ignored on this path.
        if (mPlayedPlaylistId != -1) {
            returnCursor = mCrw.getNeverPlayedPlaylistCursor(mPlayedPlaylistId, getProjection());
        } else {
            // The query goes through the wrapper rather than the platform resolver, so the backend
            // chosen for the wrapper handles it.
            returnCursor = mCrw.query(getUri(), getProjection(), getSelection(), getSelectionArgs(),
                    getSortOrder());
        }
        // A null cursor from the wrapper is passed on as is, with no observer attached, so no
        // reload will be triggered for it.
        if (returnCursor != null) {
            returnCursor.registerContentObserver(mObserver);
        }
        return returnCursor;
    }

    /**
     * Wrapper function to mark that the never played playlist cursor should be given in next
     * call to loadInBackground().
     * @param playedPlaylistId the ID of the playlist.
     */
    protected void setPlayedPlaylist(long playedPlaylistId) {
        // The id stays in effect for every later load, not just the next one. Setting -1 returns
        // the loader to the plain query.
        mPlayedPlaylistId = playedPlaylistId;
    }

}
