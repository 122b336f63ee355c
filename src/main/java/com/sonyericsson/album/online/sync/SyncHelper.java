package com.sonyericsson.album.online.sync;

import static com.sonyericsson.album.online.provider.AlbumsProvider.ALBUM_TYPE_SHARED_BY_FRIENDS;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.socialengine.SocialEngineUriBuilder;
import com.sonyericsson.album.online.socialengine.provider.Albums;
import com.sonyericsson.album.online.socialengine.provider.ConstraintException;
import com.sonyericsson.album.online.socialengine.provider.Media;
import com.sonyericsson.album.online.socialengine.provider.Plugins;
import com.sonyericsson.album.util.MediaType;

/**
 * Writes what the social engine plug-ins answer into the album's online database (plugins,
 * albums and media of {@link com.sonyericsson.album.online.socialengine.provider.OnlineProvider}).
 * Rows touched in a sync run carry that run's sync time; rows that keep an older time are stale.
 */
final class SyncHelper {

    /** Cursor extra of a plug-in answer: the ETag of the answered list. */
    private static final String ETAG_OUT = "etag_out";

    /** Cursor extra of a plug-in answer: the token that fetches the next page. */
    private static final String MORE_TOKEN = "more_token";

    /** Query parameter carrying the ETag of the list stored before. */
    private static final String ETAG_IN = "etag_in";

    /** The sync time albums are reset to before their list is fetched again. */
    private static final long DEFAULT_SYNC_TIME = 0L;

    private static final String[] PROJ_SOCIAL_ENGINE_ALBUMS = new String[] {
            "_id",
            "title",
            "date_updated",
            "owner_name",
            "owner_thumb"
    };

    private static final String[] PROJ_SOCIAL_ENGINE_PHOTOS = new String[] {
            "_id",
            "title",
            "image_url",
            "thumb_url",
            "width",
            "height",
            "mime_type",
            "date_created",
            "date_updated",
            "rotation",
            "owner_name",
            "owner_thumb"
    };

    private static final String[] PROJ_SOCIAL_ENGINE_VIDEOS = new String[] {
            "_id",
            "title",
            "image_url",
            "thumb_url",
            "width",
            "height",
            "mime_type",
            "date_created",
            "date_updated",
            "rotation",
            "owner_name",
            "owner_thumb",
            "content_url"
    };

    private static final String ALBUMS_OF_PLUGIN_AND_TYPE = "ref_plugin=? AND type=?";

    private static final String AND_ONLINE_ID = " AND online_id=?";

    private static final String MEDIA_OF_ALBUM_AND_TYPE = "ref_album=? AND mime_type LIKE ?";

    private SyncHelper() {
    }

    /**
     * Updates the row of the sync data stamped with the sync time, or inserts it if the data was
     * not found in the database. An insert sets the data's database id.
     *
     * @param cr the content resolver
     * @param uri the table uri; inserts go here so observers see new rows
     * @param uriSuppressNotify the same table without notifications, for updates
     * @param data the data, loaded from the database before
     * @param syncTime the time of this sync run
     * @throws ConstraintException if the row could not be inserted
     */
    static void updateOrInsert(ContentResolver cr, Uri uri, Uri uriSuppressNotify,
            SyncData data, long syncTime) throws ConstraintException {
        ContentValues values = data.getContentValues();
        values.put("sync_time", syncTime);
        if (data.mDatabaseId != -1) {
            cr.update(ContentUris.withAppendedId(uriSuppressNotify, data.mDatabaseId), values,
                    null, null);
        } else {
            Uri row = cr.insert(uri, values);
            if (row == null) {
                throw new ConstraintException(uri + " " + data.mOnlineId);
            }
            data.mDatabaseId = ContentUris.parseId(row);
        }
    }

    /**
     * Deletes a plug-in; the database's triggers delete its albums and their media.
     *
     * @param cr the content resolver
     * @param pluginOnlineId the plug-in's id in the social engine
     */
    static void deletePlugin(ContentResolver cr, String pluginOnlineId) {
        int count = cr.delete(Plugins.URI, "online_id=?", new String[] {
                pluginOnlineId
        });
        Logger.d("Deleted " + count + " plugin rows of " + pluginOnlineId);
    }

    /**
     * Stamps the albums of one type of a plug-in, or one of them, with a sync time.
     *
     * @param cr the content resolver
     * @param pluginDatabaseId the plug-in's row id
     * @param albumType the album type
     * @param albumOnlineId the album's online id, or null for all albums of the type
     * @param syncTime the time to set
     */
    static void updateAlbumsWithTimeStamp(ContentResolver cr, long pluginDatabaseId,
            int albumType, String albumOnlineId, long syncTime) {
        ContentValues values = new ContentValues();
        values.put("sync_time", syncTime);
        cr.update(Albums.URI_SUPPRESS_NOTIFY, values, albumSelection(albumOnlineId),
                albumSelectionArgs(pluginDatabaseId, albumType, albumOnlineId));
    }

    /**
     * Deletes the albums of one type of a plug-in, or one of them, that still carry the reset
     * sync time, i.e. that the last fetch of the album list did not name.
     *
     * @param cr the content resolver
     * @param pluginDatabaseId the plug-in's row id
     * @param albumType the album type
     * @param albumOnlineId the album's online id, or null for all albums of the type
     */
    static void deleteAlbumsWithDefaultSyncTime(ContentResolver cr, long pluginDatabaseId,
            int albumType, String albumOnlineId) {
        String[] args = albumSelectionArgs(pluginDatabaseId, albumType, albumOnlineId);
        String[] argsWithTime = new String[args.length + 1];
        System.arraycopy(args, 0, argsWithTime, 0, args.length);
        argsWithTime[args.length] = String.valueOf(DEFAULT_SYNC_TIME);
        int count = cr.delete(Albums.URI, albumSelection(albumOnlineId) + " AND sync_time=?",
                argsWithTime);
        Logger.d("Deleted " + count + " albums no longer online");
    }

    /**
     * Fetches the album list of a plug-in, page by page, and stores every album with its photos
     * and videos. When the list's ETag equals the stored one nothing changed and no album is
     * read.
     *
     * @param cr the content resolver
     * @param plugin the plug-in, stored in the database
     * @param ignoreETags true to fetch everything, sending no stored ETag
     * @param implementsPhotos true if the plug-in lists the photos of an album
     * @param implementsVideos true if the plug-in lists the videos of an album
     * @param albumType 1 for the plug-in's albums, 0 for the albums contacts share
     * @param eTagIn the ETag of the album list stored before, or null
     * @param syncTime the time of this sync run
     * @param uriBuilder the social engine uri builder of the plug-in
     * @return the ETag of the fetched album list
     * @throws SyncException if the social engine gives no answer
     * @throws ConstraintException if an album or medium could not be inserted
     */
    static String synchronizeAlbums(ContentResolver cr, PluginSyncData plugin,
            boolean ignoreETags, boolean implementsPhotos, boolean implementsVideos,
            int albumType, String eTagIn, long syncTime, SocialEngineUriBuilder uriBuilder)
            throws SyncException, ConstraintException {
        String sentETag = ignoreETags ? null : eTagIn;
        Uri listUri = albumType == ALBUM_TYPE_SHARED_BY_FRIENDS ? uriBuilder.getAllContactsSharedAlbums(sentETag)
                : uriBuilder.getAllAlbums(sentETag);
        String eTagOut = null;
        Uri pageUri = listUri;
        boolean firstPage = true;
        while (pageUri != null) {
            Cursor cursor = cr.query(pageUri, PROJ_SOCIAL_ENGINE_ALBUMS, null, null, null);
            if (cursor == null) {
                throw new SyncException(pageUri);
            }
            try {
                Bundle extras = cursor.getExtras();
                if (firstPage) {
                    eTagOut = extras != null ? extras.getString(ETAG_OUT) : null;
                    if (sentETag != null && sentETag.equals(eTagOut)) {
                        Logger.d("Album list not modified: " + eTagOut);
                        return eTagOut;
                    }
                    firstPage = false;
                }
                while (cursor.moveToNext()) {
                    AlbumSyncData album = new AlbumSyncData();
                    album.initialize(plugin, albumType, getString(cursor, "_id"),
                            getString(cursor, "title"), getString(cursor, "owner_name"),
                            getString(cursor, "owner_thumb"), getLong(cursor, "date_updated"));
                    synchronizeAlbum(cr, album, ignoreETags, implementsPhotos, implementsVideos,
                            syncTime, uriBuilder);
                }
                pageUri = nextPage(extras, listUri);
            } finally {
                cursor.close();
            }
        }
        return eTagOut;
    }

    /**
     * Fetches the media of one type of an album, page by page, and stores them. Media of that
     * type the answer no longer names are deleted. When the answer's ETag equals the album's
     * stored one, nothing changed and the stored media are only stamped. The answer's ETag is
     * kept in the album's outgoing ETags.
     *
     * @param cr the content resolver
     * @param album the album, stored in the database
     * @param syncTime the time of this sync run
     * @param mediaType the type of media to fetch
     * @param uri the social engine uri listing the media
     * @param projection the columns to ask for
     * @param uriBuilder the social engine uri builder of the plug-in
     * @return true if the media were fetched, false if the social engine gave no answer
     * @throws ConstraintException if a medium could not be inserted
     */
    static boolean fetchMedia(ContentResolver cr, AlbumSyncData album, long syncTime,
            MediaType mediaType, Uri uri, String[] projection,
            SocialEngineUriBuilder uriBuilder) throws ConstraintException {
        String eTagIn = album.getETagsIn().get(mediaType);
        String[] mediaArgs = new String[] {
                String.valueOf(album.mDatabaseId), mimeTypePattern(mediaType)
        };
        Uri pageUri = uri;
        boolean firstPage = true;
        MediaSyncData medium = new MediaSyncData();
        while (pageUri != null) {
            Cursor cursor = cr.query(pageUri, projection, null, null, null);
            if (cursor == null) {
                Logger.d("No answer for " + pageUri);
                return false;
            }
            try {
                Bundle extras = cursor.getExtras();
                if (firstPage) {
                    String eTagOut = extras != null ? extras.getString(ETAG_OUT) : null;
                    album.setETagsOut(mediaType, eTagOut);
                    if (eTagIn != null && eTagIn.equals(eTagOut)) {
                        ContentValues stamp = new ContentValues();
                        stamp.put("sync_time", syncTime);
                        cr.update(Media.URI_SUPPRESS_NOTIFY, stamp, MEDIA_OF_ALBUM_AND_TYPE,
                                mediaArgs);
                        return true;
                    }
                    firstPage = false;
                }
                while (cursor.moveToNext()) {
                    String id = getString(cursor, "_id");
                    // A medium without a content url is read through the social engine's
                    // content path of the medium; one without an owner belongs to the album's.
                    String contentUrl = getString(cursor, "content_url");
                    if (contentUrl == null) {
                        contentUrl = uri.buildUpon().clearQuery().appendEncodedPath(id)
                                .appendEncodedPath("content").build().toString();
                    }
                    String ownerName = getString(cursor, "owner_name");
                    String ownerThumb = getString(cursor, "owner_thumb");
                    medium.initialize(album, id,
                            getString(cursor, "title"), getString(cursor, "image_url"),
                            getString(cursor, "thumb_url"), contentUrl,
                            getString(cursor, "mime_type"), (int) getLong(cursor, "width"),
                            (int) getLong(cursor, "height"), getLong(cursor, "date_created"),
                            getLong(cursor, "date_updated"), (int) getLong(cursor, "rotation"),
                            ownerName != null ? ownerName : album.getOwnerName(),
                            ownerThumb != null ? ownerThumb : album.getOwnerThumb());
                    medium.loadFromDatabase(cr);
                    updateOrInsert(cr, Media.URI, Media.URI_SUPPRESS_NOTIFY, medium, syncTime);
                }
                pageUri = nextPage(extras, uri);
            } finally {
                cursor.close();
            }
        }
        String[] staleArgs = new String[] {
                mediaArgs[0], mediaArgs[1], String.valueOf(syncTime)
        };
        int count = cr.delete(Media.URI, MEDIA_OF_ALBUM_AND_TYPE + " AND sync_time<>?",
                staleArgs);
        Logger.d("Deleted " + count + " media no longer in album " + album.mOnlineId);
        return true;
    }

    /**
     * Stores one album of a list and, as the plug-in implements them, its photos and videos, then
     * keeps the ETags of the media lists fetched.
     */
    private static void synchronizeAlbum(ContentResolver cr, AlbumSyncData album,
            boolean ignoreETags, boolean implementsPhotos, boolean implementsVideos,
            long syncTime, SocialEngineUriBuilder uriBuilder) throws ConstraintException {
        album.loadFromDatabase(cr);
        if (ignoreETags) {
            album.getETagsIn().clear();
        }
        updateOrInsert(cr, Albums.URI, Albums.URI_SUPPRESS_NOTIFY, album, syncTime);
        ContentValues eTags = new ContentValues();
        boolean contactsShared = album.getType() == ALBUM_TYPE_SHARED_BY_FRIENDS;
        if (implementsPhotos) {
            Uri photos = contactsShared ? uriBuilder.getAllContactsSharedPhotos(album.mOnlineId)
                    : uriBuilder.getAllPhotosForAlbum(album.mOnlineId);
            if (fetchMedia(cr, album, syncTime, MediaType.IMAGE,
                    withETag(photos, album.getETagsIn().get(MediaType.IMAGE)),
                    PROJ_SOCIAL_ENGINE_PHOTOS, uriBuilder)) {
                eTags.put("photos_etag", album.getETagsOut().get(MediaType.IMAGE));
            }
        }
        if (implementsVideos) {
            Uri videos = contactsShared ? uriBuilder.getAllContactsSharedVideos(album.mOnlineId)
                    : uriBuilder.getAllVideosForAlbum(album.mOnlineId);
            if (fetchMedia(cr, album, syncTime, MediaType.VIDEO,
                    withETag(videos, album.getETagsIn().get(MediaType.VIDEO)),
                    PROJ_SOCIAL_ENGINE_VIDEOS, uriBuilder)) {
                eTags.put("videos_etag", album.getETagsOut().get(MediaType.VIDEO));
            }
        }
        if (eTags.size() > 0) {
            cr.update(ContentUris.withAppendedId(Albums.URI_SUPPRESS_NOTIFY, album.mDatabaseId),
                    eTags, null, null);
        }
    }

    private static Uri withETag(Uri uri, String eTag) {
        return eTag == null ? uri : uri.buildUpon().appendQueryParameter(ETAG_IN, eTag).build();
    }

    /**
     * The next page is the first page's uri with the answer's more token, or null at the end.
     */
    private static Uri nextPage(Bundle extras, Uri firstPage) {
        String moreToken = extras != null ? extras.getString(MORE_TOKEN) : null;
        return moreToken == null ? null
                : firstPage.buildUpon().appendQueryParameter(MORE_TOKEN, moreToken).build();
    }

    private static String mimeTypePattern(MediaType mediaType) {
        return mediaType == MediaType.IMAGE ? "image/%" : "video/%";
    }

    private static String albumSelection(String albumOnlineId) {
        return albumOnlineId == null ? ALBUMS_OF_PLUGIN_AND_TYPE
                : ALBUMS_OF_PLUGIN_AND_TYPE + AND_ONLINE_ID;
    }

    private static String[] albumSelectionArgs(long pluginDatabaseId, int albumType,
            String albumOnlineId) {
        return albumOnlineId == null
                ? new String[] {String.valueOf(pluginDatabaseId), String.valueOf(albumType)}
                : new String[] {String.valueOf(pluginDatabaseId), String.valueOf(albumType),
                        albumOnlineId};
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index == -1 ? null : cursor.getString(index);
    }

    private static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index == -1 || cursor.isNull(index) ? 0L : cursor.getLong(index);
    }
}
