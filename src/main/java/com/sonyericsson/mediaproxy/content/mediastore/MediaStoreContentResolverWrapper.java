/*
 * Implements the content resolver wrapper on top of the platform ContentResolver and MediaStore,
 * passing most calls straight through and stubbing the write helpers it does not support. Under
 * the Japanese locale country with a sort order given, album and artist queries are rebuilt as a
 * YomiSortCursor. That cursor combines the normal rows, ordered by _id, with rows from the album
 * or artist yomi provider. Two Boolean fields cache, once per instance, whether title yomi and the
 * artist/album yomi provider exist. Other methods answer playlist, album art and artist image
 * questions with single-row queries, build a never-played track list, and delete track files
 * before removing their rows.
 */
package com.sonyericsson.mediaproxy.content.mediastore;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.sonyericsson.mediaextra.provider.MediaExtraStore;
import com.sonyericsson.mediaproxy.content.Capability;
import com.sonyericsson.mediaproxy.content.ContentResolverWrapper;
import com.sonyericsson.mediaproxy.content.lyrics.Lyric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Special handling for MediaStore ContentResolver.
 */
public class MediaStoreContentResolverWrapper extends ContentResolverWrapper {

    /** This URI is used to query album and yomi data. */
    private static final Uri URI_ALBUM_YOMI = MediaExtraStore.AlbumYomi.EXTERNAL_CONTENT_URI;

    /** Columns to query for album yomi info. */
    private static final String[] PROJECTION_ALBUM_YOMI = { "album_id",
            "album_yomi" };

    /** Album order by: Order by id. */
    private static final String ALBUM_ORDER_BY = "_id";

    /** Album yomi order by: Order by id. */
    private static final String ALBUM_YOMI_ORDER_BY = "album_id";

    /** This URI is used to query artist and yomi data. */
    private static final Uri URI_ARTIST_YOMI = MediaExtraStore.ArtistYomi.EXTERNAL_CONTENT_URI;

    /** Columns to query for artist yomi info. */
    private static final String[] PROJECTION_ARTIST_YOMI = { "artist_id",
            "artist_yomi" };

    /** Artist order by: Order by id.  */
    private static final String ARTIST_ORDER_BY = "_id";

    /** Artist yomi order by: Order by id. */
    private static final String ARTIST_YOMI_ORDER_BY = "artist_id";

    /** Album uri is of this type. */
    public static final int URI_TYPE_ALBUM = 1;

    /** Artist uri is of this type. */
    public static final int URI_TYPE_ARTIST = 2;

    /** Data path prefix of playlists created by the user. */
    private static final String USER_CREATED_PLAYLIST_DATA_PATH =
            Environment.getExternalStorageDirectory() + "/Playlists/";

    /* Used to match album and artist uris. */
    private static final UriMatcher sUriMatcher;
    static {
        // With NO_MATCH, any other URI makes match return -1 and falls to the plain query. The *
        // stands for one path segment, as in external/audio/albums.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(MediaStore.AUTHORITY, "*/audio/albums", URI_TYPE_ALBUM);
        sUriMatcher.addURI(MediaStore.AUTHORITY, "*/audio/artists", URI_TYPE_ARTIST);
    }

    private Capability mCapability = new MediaStoreCapability();

    /**
     * Null means not yet probed; isTitleYomiSupported sets it to true or false once and later
     * calls reuse it.
     */
    private Boolean mIsTitleYomiSupported;
    /**
     * Null until isArtistAlbumYomiSupported probes the provider; the result is kept for the life
     * of this instance.
     */
    private Boolean mIsArtistAlbumYomiSupported;
    /**
     * Binary name of a nested class looked up by reflection; the class together with a readable
     * TITLE_YOMI field marks title yomi as supported.
     */
    private static final String EXTENDED_MEDIA_STORE =
            "com.sonyericsson.provider.SemcMediaStore$ExtendedAudio$ExtendedAudioColumns";
    private static final String COLUMN_NAME_TITLE_YOMI = "TITLE_YOMI";

    private static final String[] PROJECTION_ALBUMART = new String[] {
        "album_art" };

    private static final String[] PROJECTION_ARTISTIMAGE = new String[] {
        "_data"};

    private final Context mContext;

    /**
     * @param context The context to use.
     */
    public MediaStoreContentResolverWrapper(Context context) {
        super(context.getContentResolver());
        mContext = context;
    }

    @Override
    public Capability getCapability() {
        return mCapability;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor cursor = null;
        Locale locale = Locale.getDefault();
        // All three conditions must hold for yomi handling, and the provider check runs last, so
        // outside Japan or without a sort order no probe query is made. Example: locale ja_JP with
        // sortOrder "album" on an albums URI takes the yomi path, while en_US always takes the
        // plain query.
        if (sortOrder != null && locale.getCountry().equals(Locale.JAPAN.getCountry())
                && isArtistAlbumYomiSupported()) {
            int type = sUriMatcher.match(uri);
            if (type == URI_TYPE_ALBUM) {
                // On the yomi path the caller's sortOrder is not passed on; rows are fetched
                // ordered by _id before being combined.
                cursor = queryAlbumWithYomiSort(uri, projection, selection, selectionArgs);
            } else if (type == URI_TYPE_ARTIST) {
                cursor = queryArtistWithYomiSort(uri, projection, selection, selectionArgs);
            } else {
                cursor = getContentResolver().query(uri, projection, selection, selectionArgs,
                        sortOrder);
            }
        } else {
            cursor = getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
        }

        return cursor;
    }

    @Override
    public Cursor queryWithSetCursorWindowWidth(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, int columnNumber) {

        // The column count hint is ignored here; the call behaves exactly as query.
        return query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public InputStream openInputStream(Uri uri) throws FileNotFoundException {
        return getContentResolver().openInputStream(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return getContentResolver().insert(uri, values);
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        return getContentResolver().delete(uri, where, whereArgs);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        return getContentResolver().bulkInsert(uri, values);
    }

    @Override
    public void notifyChange(Uri uri, ContentObserver observer) {
        getContentResolver().notifyChange(uri, observer);
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArg) {
        return getContentResolver().update(uri, values, where, whereArg);
    }

    @Override
    public boolean moveItem(long playlist, int from, int to) {
        return MediaStore.Audio.Playlists.Members.moveItem(getContentResolver(), playlist, from, to);
    }

    @Override
    public void registerContentObserver(Uri uri, boolean notifyForDescendents, ContentObserver observer) {
        getContentResolver().registerContentObserver(uri, notifyForDescendents, observer);
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        getContentResolver().unregisterContentObserver(observer);
    }

    @Override
    public String getType(Uri uri) {
        return getContentResolver().getType(uri);
    }

    @Override
    public void addAlbumArt(byte[] albumArt, long albumId) {
        // Not supported
    }

    @Override
    public void addArtistImage(String filename, long albumId) {
        // Not supported
    }

    @Override
    public void addArtistImage(byte[] artistImage, long albumId) {
        // Not supported
    }

    @Override
    public void addGenre(String genreName, long trackId) {
        // Not supported
    }

    @Override
    public void addSmfmfData(byte[] smfmfData, long trackId) {
        // Not supported
    }

    @Override
    public Lyric getSyncLyrics(int trackId) {
        // This source supplies no synchronized lyrics, matching isSyncLyricsSupported returning
        // false in MediaStoreCapability.
        return null;
    }

    @Override
    public String getColumnName(String columnName) {
        // Column names and URIs are used unchanged by this source.
        return columnName;
    }

    @Override
    public Uri getTrackUri(int trackId) {
        // Example: track 42 gives the external audio media URI with /42 appended.
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, trackId);
    }

    @Override
    public Uri getRawUri(Uri uri) {
        return uri;
    }

    @Override
    public void setPlayed(long trackId) {
        // Not supported
    }

    @Override
    public boolean isPlaylistUserCreated(long playlistId) {
        boolean isUserCreated = false;

        // Negative ids, including -1, skip the query and report false.
        if (playlistId > -1) {
            Uri uri = Uri.withAppendedPath(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    String.valueOf(playlistId));
            String[] projections = new String[]{ "_data" };
            Cursor cursor = getContentResolver().query(uri, projections, null, null, null);
            // A failed query also reports false.
            if (cursor == null) {
                return false;
            }

            try {
                if (cursor.moveToFirst()) {
                    String path = cursor.getString(cursor.getColumnIndex("_data"));
                    // A null or empty data path, or one under the Playlists folder of external
                    // storage, counts as user created; a playlist with no row stays false.
                    if (path == null) {
                        isUserCreated = true;
                    } else if (path != null && (path.length() == 0 ||
                            path.startsWith(USER_CREATED_PLAYLIST_DATA_PATH))) {
                        isUserCreated = true;
                    }
                }
            } finally {
                // Closed in finally so the cursor is released even if reading the column throws.
                cursor.close();
            }
        }

        return isUserCreated;
    }

    private Cursor queryAlbumWithYomiSort(Uri uri, String[] projection,
            String selection, String[] selectionArgs) {
        // _id is added to the projection because it is both the sort key here and the key column
        // name handed to YomiSortCursor.
        Cursor albumCursor = getContentResolver().query(uri,
                getProjectionWithColumn(projection, ALBUM_ORDER_BY), selection, selectionArgs,
                ALBUM_ORDER_BY);
        if (albumCursor == null) {
            return null;
        }

        // All album yomi rows are read, ordered by album_id, the column YomiSortCursor is given as
        // the yomi key.
        Cursor albumYomiCursor = getContentResolver().query(URI_ALBUM_YOMI, PROJECTION_ALBUM_YOMI,
                null, null, ALBUM_YOMI_ORDER_BY);
        Cursor cursor = new YomiSortCursor(albumCursor, albumYomiCursor,
                ALBUM_ORDER_BY, ALBUM_YOMI_ORDER_BY, "album_yomi",
                "album");
        return cursor;
    }

    /**
     * Adds the column to the input array and any missing values are returned.
     *
     * @param projection
     *            Array of Strings with column-names
     * @param newColumn
     *            String to add
     * @return The input projection with the new column added if non-existing, else
     *         the original projection is returned.
     */
    private String[] getProjectionWithColumn(String[] projection, String newColumn) {
        // A null projection already means all columns, so it is returned as it is.
        if (projection == null) {
            return null;
        }
        // Copied into a mutable list so the caller's array is not changed when the column is
        // appended.
        List<String> columns = new ArrayList<String>(Arrays.asList(projection));
        if (columns.contains(newColumn)) {
            // Example: {"album", "_id"} comes back as the same array, while {"album"} becomes a
            // new array {"album", "_id"}.
            return projection;
        }

        columns.add(newColumn);
        return columns.toArray(new String[columns.size()]);
    }

    private Cursor queryArtistWithYomiSort(Uri uri, String[] projection,
            String selection, String[] selectionArgs) {
        // Same scheme as the album case, using the artist yomi provider keyed by artist_id.
        Cursor cursor = getContentResolver().query(uri,
                getProjectionWithColumn(projection, "_id"), selection,
                selectionArgs, ARTIST_ORDER_BY);

        if (cursor == null) {
            return null;
        }

        Cursor artistYomiCursor = getContentResolver().query(URI_ARTIST_YOMI,
                PROJECTION_ARTIST_YOMI, null, null, ARTIST_YOMI_ORDER_BY);

        Cursor actualCursor = new YomiSortCursor(cursor, artistYomiCursor,
                "_id", "artist_id",
                "artist_yomi", "artist");
        return actualCursor;
    }

    @Override
    public boolean isTitleSortedByYomi() {
        Locale locale = Locale.getDefault();
        // Outside the Japanese country code the answer is always false and nothing is probed.
        // Inside it, the cached value is used when present; otherwise the reflection probe runs
        // once.
        if (locale.getCountry().equals(Locale.JAPAN.getCountry()) &&
                mIsTitleYomiSupported != null) {
            return mIsTitleYomiSupported.booleanValue();
        } else if (locale.getCountry().equals(Locale.JAPAN.getCountry())) {
            /* Query 'TITLE_YOMI' */
            return isTitleYomiSupported();
        } else {
            /* Return false when using other than Japanese settings. */
            return false;
        }
    }

    @Override
    public boolean isArtistAlbumSortedByYomi() {
        Locale locale = Locale.getDefault();
        // Same rule as isTitleSortedByYomi, but the probe checks for the artist/album yomi
        // provider.
        if (locale.getCountry().equals(Locale.JAPAN.getCountry()) &&
                mIsArtistAlbumYomiSupported != null) {
            return mIsArtistAlbumYomiSupported.booleanValue();
        } else if (locale.getCountry().equals(Locale.JAPAN.getCountry())) {
            /* Query 'artist and album yomi info' */
            return isArtistAlbumYomiSupported();
        } else {
            /* Return false when using other than Japanese settings. */
            return false;
        }
    }

    /**
     * Check if title_yomi exists or not.
     * @return true if it exists
     */
    private boolean isTitleYomiSupported() {
        if (mIsTitleYomiSupported == null) {
            try {
                // Succeeds only if the class loads and its static TITLE_YOMI field can be read;
                // the field's value itself is not used.
                Class<?> clazz = Class.forName(EXTENDED_MEDIA_STORE);
                clazz.getDeclaredField(COLUMN_NAME_TITLE_YOMI).get(null);
                mIsTitleYomiSupported = Boolean.valueOf(true);
            } catch (ClassNotFoundException e) {
                // Each listed reflection failure records false, so the probe is not repeated.
                mIsTitleYomiSupported = Boolean.valueOf(false);
            } catch (NoSuchFieldException e) {
                mIsTitleYomiSupported = Boolean.valueOf(false);
            } catch (IllegalArgumentException e) {
                mIsTitleYomiSupported = Boolean.valueOf(false);
            } catch (IllegalAccessException e) {
                mIsTitleYomiSupported = Boolean.valueOf(false);
            }
        }
        return mIsTitleYomiSupported.booleanValue();
    }

    /**
     * Check if album yomi and artist yomi provider exists or not.
     * @return true if exists
     */
    private boolean isArtistAlbumYomiSupported() {
        if (mIsArtistAlbumYomiSupported == null) {
            PackageManager pm = mContext.getPackageManager();
            // The provider must first resolve through PackageManager by the artist yomi authority;
            // if it does not, no query is attempted.
            boolean exists = pm.resolveContentProvider(URI_ARTIST_YOMI.getAuthority(), 0) != null;
            if (exists) {
                try {
                    /* query the artist album yomi provider to confirm its existence. */
                    Cursor cursor = getContentResolver().query(URI_ARTIST_YOMI,
                            PROJECTION_ARTIST_YOMI, null, null, null);
                    cursor.close();
                    mIsArtistAlbumYomiSupported = true;
                } catch (Exception e) {
                    mIsArtistAlbumYomiSupported = false;
                }
            } else {
                mIsArtistAlbumYomiSupported = false;
            }
        }
        // Auto-unboxed; by this point the field has been set on every path.
        return mIsArtistAlbumYomiSupported;
    }

    @Override
    public boolean hasAlbumArt(long albumId) {
        boolean hasAlbumArt = false;
        // The id is written into the where clause as a number.
        String where = "_id = " + albumId;
        // Goes through this class's query with a null sort order, so the yomi path is never taken.
        Cursor cursor = query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, PROJECTION_ALBUMART,
                where, null, null);
        if (cursor != null) {
            try {
                int albumArtIndex = cursor.getColumnIndex("album_art");
                if (cursor.moveToFirst()) {
                    String albumArt = cursor.getString(albumArtIndex);
                    // Only a non-null album_art value in the first matching row counts; no
                    // matching row gives false.
                    if (albumArt != null) {
                        hasAlbumArt = true;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return hasAlbumArt;
    }

    @Override
    public boolean hasArtistImage(long artistId) {
        String artistImage = null;
        String where = "_id = " + artistId;
        // Queries the extra store's artist image table; the result is true only when the first
        // matching row has a non-null _data value.
        Cursor cursor = query(MediaExtraStore.ArtistImageInfo.EXTERNAL_CONTENT_URI,
                PROJECTION_ARTISTIMAGE, where, null, null);
        if (cursor != null) {
            try {
                int artistImageIndex = cursor.getColumnIndex("_data");
                if (cursor.moveToFirst()) {
                    artistImage = cursor.getString(artistImageIndex);
                }
            } finally {
                cursor.close();
            }
        }

        return (artistImage != null);
    }

    @Override
    public Cursor getNeverPlayedPlaylistCursor(long playlistId, String[] projection) {
        String sortOrder = "title";
        String select = null;
        Cursor cursor = null;
        // With playlistId -1, or when the member query throws SQLiteException, select stays null
        // and the final query has no selection.
        if (playlistId != -1) {
            Uri uri = Uri.withAppendedPath(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    String.valueOf(playlistId) + "/members");
            String[] playlistProjection = {
                "audio_id"
            };
            try {
                // Only music members are collected; their audio_id values are excluded from the
                // final track query.
                cursor = query(uri, playlistProjection,
                        "is_music <> 0", null, null);
            } catch (SQLiteException e) {
                cursor = null;
            }
        }
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int idIndex = cursor.getColumnIndex("audio_id");
                    StringBuilder sb = new StringBuilder();
                    sb.append("is_music <> 0 AND ");
                    sb.append("_id");
                    sb.append(" NOT IN (");

                    // Example: members 5, 8 and 13 build the selection is_music <> 0 AND _id NOT
                    // IN (5,8,13), with no comma after the last row.
                    do {
                        sb.append(cursor.getInt(idIndex));
                        if (!cursor.isLast()) {
                            sb.append(",");
                        }
                    } while (cursor.moveToNext());

                    sb.append(")");
                    select = sb.toString();
                }
            } finally {
                cursor.close();
            }
        }

        // With no selection, every row of the media table is returned, including non-music ones,
        // sorted by title.
        cursor = query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, select, null,
                sortOrder);

        return cursor;
    }

    @Override
    public void removeTracks(Cursor tracks, RemoveListener listener) {
        // A null cursor is rejected; an empty one deletes nothing.
        if (tracks == null) {
            throw new IllegalArgumentException("null tracks cursor is not allowed");
        }

        List<Integer> deletedIds = new ArrayList<Integer>();

        if (tracks.moveToFirst()) {
            do {
                int trackId = tracks.getInt(tracks.getColumnIndex("_id"));
                String path = tracks.getString(tracks
                        .getColumnIndex("_data"));
                // With a listener, a track is deleted only if filter accepts its id, and onDeleted
                // or onFailed reports the outcome. Without a listener, every track is attempted
                // and failures are not reported.
                if (listener != null) {
                    if (listener.filter(trackId)) {
                        // Try deleting this track from filesystem.
                        if (new File(path).delete()) {
                            listener.onDeleted(trackId);
                            deletedIds.add(trackId);
                        } else {
                            listener.onFailed(trackId);
                        }
                    } else {
                        listener.onFailed(trackId);
                    }
                } else {
                    if (new File(path).delete()) {
                        deletedIds.add(trackId);
                    }
                }

            } while (tracks.moveToNext());
        }

        // Only ids whose files were deleted reach the database delete, so a track whose file
        // removal failed keeps its row.
        removeTracksFromDatabase(deletedIds);

    }

    /**
     * Remove the tracks from database that have been deleted from filesystem.
     *
     * @param deletedTrackIds ids of the track to be removed
     */
    private void removeTracksFromDatabase(List<Integer> deletedTrackIds) {
        // An empty list returns early, so no delete is issued with an empty IN list.
        if (deletedTrackIds.size() == 0) {
            return;
        }

        StringBuilder where = new StringBuilder();

        where.append("_id IN (");
        where.append(deletedTrackIds.remove(0));
        // The first id was taken out of the list to start the IN clause without a leading comma,
        // so the caller's list loses that element. Example: [4, 7, 9] yields _id IN (4,7,9).
        int n = deletedTrackIds.size();
        for (int i = 0; i < n; i++) {
            where.append("," + String.valueOf(deletedTrackIds.get(i)));
        }
        where.append(")");

        // Uses this class's delete, which passes straight to the content resolver.
        delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where.toString(), null);
    }
}
