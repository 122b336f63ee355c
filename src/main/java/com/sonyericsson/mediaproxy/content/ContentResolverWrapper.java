package com.sonyericsson.mediaproxy.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.sonyericsson.mediaproxy.content.lyrics.Lyric;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Content Resolver part of Content Resolve Wrapper.
 */
public abstract class ContentResolverWrapper {

    /**
     * Every operation reaches the provider through this one resolver. It is fixed at construction
     * and shared with subclasses only through getContentResolver().
     */
    private final ContentResolver mResolver;

    /**
     * Constructs ContentResolverWrapper for the specified ContentResolver.
     * @param resolver The ContentResolver to use in this instance.
     */
    public ContentResolverWrapper(ContentResolver resolver) {
        // A null resolver is rejected here. getContentResolver() can then never return null, and
        // subclasses may use it without their own check. The exception carries no message, so a
        // stack trace is the only hint of which caller passed null.
        if (resolver == null) {
            throw new IllegalArgumentException();
        }
        mResolver = resolver;
    }

    /**
     * Get ContentResolver.
     * @return The ContentResolver which it uses.
     */
    protected ContentResolver getContentResolver() {
        // Returns the same instance that was given to the constructor. Subclasses build their
        // query, update, insert, delete and observer calls on it, so replacing it would change
        // which provider every operation talks to.
        return mResolver;
    }

    /**
     * Get capability.
     * @return The capability interface.
     */
    public abstract Capability getCapability();

    /**
     * Handles query, similar to {@link ContentResolver#query}.
     * @param uri The URI of the table.
     * @param projection The wanted columns.
     * @param selection The WHERE-clause.
     * @param selectionArgs You may include ?s in selection, which will be replaced by the values,
     * in the order that they appear in the selection. The values will be bound as Strings.
     * @param sortOrder How to order the rows.
     * @return A Cursor object with the results of the query. On a null argument or no rows fulfills
     * the query criteria an empty Cursor will be returned.
     */
    public abstract Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder);

    /**
     * Handles query, similar to {@link ContentResolver#query} but allows to set the
     * size of the cursor window.
     * @param uri The URI of the table.
     * @param projection The wanted columns.
     * @param selection The WHERE-clause.
     * @param selectionArgs You may include ?s in selection, which will be replaced by the values,
     * in the order that they appear in the selection. The values will be bound as Strings.
     * @param sortOrder How to order the rows.
     * @param cursorWindowWidth the size of the cursorwindow / batch size
     * @return A Cursor object with the results of the query. On a null argument or no rows fulfills
     * the query criteria an empty Cursor will be returned.
     */
    public abstract Cursor queryWithSetCursorWindowWidth(Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder, int cursorWindowWidth);

    /**
     * Updates record, similar to {@link ContentResolver#update}.
     * @param uri The URI of the table.
     * @param values The new values.
     * @param where The WHERE-clause.
     * @param whereArgs You may include ?s in where, which will be replaced by the values in
     * selectionArgs, in order that they appear in the selection. The values will be bound as
     * Strings
     * @return The number of rows updated.
     */
    public abstract int update(Uri uri, ContentValues values, String where, String[] whereArgs);

    /**
     * Handles insert of new values, similar to {@link ContentResolver#insert}.
     * @param uri The URI of the table.
     * @param values The new values.
     * @return The URI of the inserted row.
     */
    public abstract Uri insert(Uri uri, ContentValues values);

    /**
     * Handles deletion of values, similar to {@link ContentResolver#delete}.
     * @param uri The URI of the table.
     * @param where The WHERE-clause.
     * @param selectionArgs You may include ?s in where, which will be replaced by the
     * selectionArgs, in order that they appear in the selection. The values will be bound as
     * Strings.
     * @return The number of deleted rows.
     */
    public abstract int delete(Uri uri, String where, String[] selectionArgs);

    /**
     * Moves value in a playlist.
     * @param playlistId The Playlist ID.
     * @param from Original position.
     * @param to Final position.
     * @return True if move succeeded.
     */
    public abstract boolean moveItem(long playlistId, int from, int to);

    /**
     * Get the MIME type of the data, similar to {@link ContentResolver#getType}.
     * @param uri The URI of the table.
     * @return The MIME type of the data at the uri.
     */
    public abstract String getType(Uri uri);

    /**
     * Gets the URI of a track.
     * @param trackId The Track ID.
     * @return Corresponding URI or null on failure.
     */
    public abstract Uri getTrackUri(int trackId);

    /**
     * Adds and registers and ContentObserver, similar to
     * {@link ContentResolver#registerContentObserver}.
     * @param uri The URI of the table to observe.
     * @param notifyForDescendants When false, the observer will be notified whenever a change
     * occurs to the exact URI specified by uri. Unless isContentUri is true, the observer will
     * also get all changes that occur to paths under uri. When notifyForDescendants is true,
     * changes made to descendants of uri will also trigger the observer.
     * @param observer The ContentObserver that is to be notified.
     */
    public abstract void registerContentObserver(Uri uri, boolean notifyForDescendants,
            ContentObserver observer);

    /**
     * Removes and unregisters and ContentObserver, similar to
     * {@link ContentResolver#unregisterContentObserver}.
     * @param observer The ContentObserver that is to be notified.
     */
    public abstract void unregisterContentObserver(ContentObserver observer);

    /**
     * Similar to the media store call, copy art blob to artwork folder.
     * @param artwork The art byte array.
     * @param albumId The associated album id.
     */
    public abstract void addAlbumArt(byte[] artwork, long albumId);

    /**
     * Similar to the media store call, copy artist image to artist art folder.
     * @param uri the uri of the artist image.
     * @param artistId The associated artist id.
     */
    public abstract void addArtistImage(String uri, long artistId);

    /**
     * Similar to the media store call, copy artist image to artist art folder.
     * @param artistImage The artist image byte array.
     * @param artistId The associated artist id.
     */
    public abstract void addArtistImage(byte[] artistImage, long artistId);

    /**
     * Opens an InputStream on the data at {@link Uri}. This uses the standard ContentProvider
     * scheme ("content://", etc). Note that this may fail for some providers, but contract should
     * guarantee that it will at least work for file-based data.
     * Calls {@link ContentResolver#openInputStream(Uri)}.
     *
     * @param uri the desired content to open.
     * @return an InputStream with access to the desired content.
     * @throws FileNotFoundException if no file exists under the URI or the mode is invalid.
     */
    public abstract InputStream openInputStream(Uri uri) throws FileNotFoundException;

    /**
     * Notifies registered observers that rows under the given URI have changed. This will cause
     * them to receive calls to onChange(boolean) on ContentObserver across this process and other
     * applications. Calls {@link ContentResolver#notifyChange(Uri, ContentObserver)}.
     *
     * @param uri The uri that has changed.
     * @param observer The observer that originated the change, may be <code>null</code>.
     */
    public abstract void notifyChange(Uri uri, ContentObserver observer);

    /**
     * Bulk inserts given values.
     * Calls {@link ContentResolver#bulkInsert(Uri, ContentValues[])}.
     *
     * @param uri The uri to insert into
     * @param values The new values.
     * @return The number of values that were inserted.
     */
    public abstract int bulkInsert(Uri uri, ContentValues[] values);

    /**
     * Checks if the playlist is user created.
     * @param playlistId The playlist id.
     * @return True if the playlist is user created.
     */
    public abstract boolean isPlaylistUserCreated(long playlistId);

    /**
     * Add genre, similar to the media store call.
     * @param name The genre name.
     * @param id The genre id.
     */
    public abstract void addGenre(String name, long id);

    /**
     * Add smfmf data, similar to the media store call.
     * @param smfmfData The SMF/MF data byte array.
     * @param id The track id.
     */
    public abstract void addSmfmfData(byte[] smfmfData, long id);

    /**
     * Get sync lyrics, similar to the media store call.
     * @param trackId The track id.
     * @return lyrics.
     */
    public abstract Lyric getSyncLyrics(int trackId);

    /**
     * Has Album Art, similar to the media store call.
     * @param albumId The album id.
     * @return True if album art exists.
     */
    public abstract boolean hasAlbumArt(long albumId);

    /**
     * Has Artist image, similar to the media store call.
     * @param artistId The artist id.
     * @return True if artist image exists.
     */
    public abstract boolean hasArtistImage(long artistId);

    /**
     * Is Title sorted by Yomi, similar to the media store call.
     * @return True if title is to be sorted after Yomi.
     */
    public abstract boolean isTitleSortedByYomi();

    /**
     * Is Artist Album sorted by Yomi, similar to the media store call.
     * @return True if artist album is to be sorted after Yomi.
     */
    public abstract boolean isArtistAlbumSortedByYomi();

    /**
     * Get Never Played Playlist Cursor, similar to the media store call.
     * @param projection The projection to apply to the query.
     * @param id The ID.
     * @return A Cursor corresponding to this query.
     */
    public abstract Cursor getNeverPlayedPlaylistCursor(long id, String[] projection);

    /**
     * Get column names, similar to the media store call.
     * @param name The column name.
     * @return The corresponding column name for the current database.
     */
    public abstract String getColumnName(String name);

    /**
     * Get raw uri if possible. Not all types of uris can be resolved to a raw uri (which gives
     * it the possibility to access file data).
     * @param uri The source uri to find raw uri for.
     * @return The raw uri or null if not possible.
     */
    public abstract Uri getRawUri(Uri uri);

    /**
     * Interface for the Remove method in bulk mode.
     * Works like a backchannel. Used to handle callback after remove request
     * have been made.
     * @see ContentResolverWrapper#removeTracks(Cursor, RemoveListener).
     */
    public interface RemoveListener {

        /**
         * Called when an item have been deleted successfully.
         * @param id is the remoteId or localId respectively
         */
        void onDeleted(int id);

        /**
         * Called when an item have failed to be deleted.
         * @param id is the remoteId or localId respectively
         */
        void onFailed(int id);

        /**
         * Called to verify if an item to be deleted.
         * @param id is the remoteId or localId respectively
         * @return true if the item is allowed to be deleted, false otherwise
         */
        boolean filter(int id);

    };

    /**
     * Removes track.
     * @param cursor The Cursor with the tracks to remove.
     * @param listener A RemoveListener to decide if tracks should be removed or to take action on
     * failed or deleted tracks.
     */
    public abstract void removeTracks(Cursor cursor, RemoveListener listener);

    /**
     * Tells the Content Resolver that a track has been played.
     * @param trackId The played track id.
     */
    public abstract void setPlayed(long trackId);
}
