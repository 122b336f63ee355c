package com.sonyericsson.album.online.upload.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.provider.Albums;
import com.sonyericsson.album.online.provider.Plugins;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility for calling plugins and modules in SE.
 */
public class SocialEngineUtils {

    /**
     * Use static methods instead of instantiation.
     */
    private SocialEngineUtils() {
    }

    /**
     * Calls the Share Framework in order to share an image on an album.
     *
     * @param cr ContentResolver to use to access the SE provider.
     * @param imageUrl The url to the image to share.
     * @param albumId Id of the album to store the resource.
     * @param isMultiUpload Whether multiple images are uploaded (uses images parameter).
     * @return The URI returned by the insert, or null if cr is null.
     */
    public static Uri shareImages(ContentResolver cr, String imageUrl, String albumId,
            boolean isMultiUpload) {
        ContentValues cv = new ContentValues();
        Uri uri = Uri.parse(ShareFrameworkApi.SHARE_IMAGE_URI);
        // A multi upload leaves the content values empty. The album id, when given, is appended in
        // either mode.
        if (isMultiUpload) {
            uri = uri.buildUpon().appendQueryParameter(ShareFrameworkApi.Image.QUERY_PARAM_IMAGE,
                    imageUrl).build();
        } else {
            cv.put(ShareFrameworkApi.Image.Columns.IMAGE_URL,
                    imageUrl);
        }
        if (albumId != null) {
            uri = uri.buildUpon().appendQueryParameter(
                    ShareFrameworkApi.Albums.QUERY_PARAM_ALBUMS_ID, albumId).build();
        }
        // The uri is built even when cr is null. In that case no insert happens and null is
        // returned.
        return cr != null ? cr.insert(uri, cv) : null;
    }

    /**
     * Returns a list of all albums on the server, optionally preceded by a library only entry.
     *
     * @param addLibraryToList Whether to add the library only entry first in the list.
     * @return The list of album data, or null if a query fails.
     */
    public static List<AlbumData> getAlbums(Context context, boolean addLibraryToList) {
        // This stays null until every page has been read, so a failed page query returns null
        // rather than a partial list, even when the library entry was added.
        List<AlbumData> list = null;
        List<AlbumData> albumList = new ArrayList<AlbumData>();
        if (addLibraryToList) {
            albumList.add(new AlbumData(null, context.getString(R.string.album_library_only), null,
                    null));
        }
        Uri albumsUri = Uri.parse(ShareFrameworkApi.SHARE_ALBUMS_URI);
        Uri uri = albumsUri;
        // Pages through the albums. Each cursor's more_token extra yields the next uri, and the
        // loop ends when a cursor carries no token.
        while (uri != null) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    addAlbumsToList(cursor, albumList);
                    uri = fetchMoreUri(cursor, albumsUri);
                } finally {
                    cursor.close();
                }
            } else {
                return list;
            }
        }
        list = albumList;
        return list;
    }

    public static int getPMOPluginDatabaseId(ContentResolver contentResolver) {
        int ref_plugin = 0;

        String[] projection = new String[] {
            "_id"
        };
        String selection = "online_id=?";
        String[] selectionArgs = new String[] {
            "com.velnenor.socialengine.plugins.playmemories",
        };

        Cursor cursor = contentResolver.query(
                Plugins.URI,
                projection,
                selection,
                selectionArgs,
                null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Index 0 is _id because the projection holds only that column.
                    ref_plugin = cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }

        // This is 0 when the query returns null or finds no row. Callers treat 0 as not found.
        return ref_plugin;
    }

    public static int getAlbumDatabseId(ContentResolver contentResolver, String albumId) {
        /* Get Ref_Album for the Album Id in database */
        int ref_album = 0;

        String[] projection = new String[] {
            "_id"
        };
        String selection = "online_id=?";
        String[] selectionArgs = new String[] {
                albumId
        };

        Cursor cursor = contentResolver.query(Albums.URI, projection, selection, selectionArgs,
                null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    ref_album = cursor.getInt(cursor.getColumnIndex("_id"));
                }
            } finally {
                cursor.close();
            }
        }
        // This is 0 when the query returns null or no album has this online_id.
        return ref_album;
    }

    /**
     * The next uri is always built from the original albums uri plus only the latest token, so
     * tokens never accumulate across pages. Null ends paging.
     */
    private static Uri fetchMoreUri(Cursor cursor, Uri originalUri) {
        String moreToken;
        Uri uri;
        Bundle extras = cursor.getExtras();
        if (extras != null) {
            moreToken = extras.getString("more_token");
            if (moreToken != null) {
                uri = originalUri.buildUpon().appendQueryParameter("more_token", moreToken).build();
                return uri;
            }
        }
        uri = null;
        return uri;
    }

    private static List<AlbumData> addAlbumsToList(Cursor cursor, List<AlbumData> albumList) {
        // Reads from the cursor's current position to its end, adding to the list passed in and
        // returning that same list.
        while (cursor.moveToNext()) {
            String id = getString(cursor, "_id");
            String albumName = getString(cursor, "title");
            String desc = getString(cursor, "description");
            String uri = null; // Album has no image uri
            AlbumData albumData = new AlbumData(id, albumName, desc, uri);
            albumList.add(albumData);
        }
        return albumList;
    }

    private static String getString(Cursor cursor, String key) {
        return cursor.getString(cursor.getColumnIndex(key));
    }

    /**
     * Returns null without inserting when albumName is null. A null description is simply left out
     * of the values.
     */
    public static Uri createAlbum(ContentResolver cr, String albumName, String albumDescription) {
        ContentValues cv = new ContentValues();
        Uri uri = null;
        if (albumName != null) {
            cv.put(ShareFrameworkApi.Albums.Columns.TITLE, albumName);
            if (albumDescription != null) {
                cv.put(ShareFrameworkApi.Albums.Columns.DESCRIPTION, albumDescription);
            }
            uri = Uri.parse(ShareFrameworkApi.SHARE_ALBUMS_URI);
            uri = cr.insert(uri, cv);
        }
        return uri;
    }
}
