/*
 * Declares the operations a plugin implements for the album's online features, together with the
 * types they share. Most onQuery methods return void and receive an OnlineCursor with the caller's
 * projection, and often a selection and sort order, so their output travels through that cursor;
 * onQueryMyLikeForAMediaItem instead returns a boolean. Mutating calls report through their return
 * value: a boolean, a String from onInsertAlbum and onInsertCommentOnAMediaItem, or an int from
 * onRemoveAccessToAlbum. Every call except isAuthenticated can throw PluginException.
 */
package com.sonyericsson.album.online;

import android.content.Context;

import com.sonyericsson.album.online.socialengine.provider.OnlineCursor;

import org.apache.http.Header;

public interface AlbumPluginApiCallbacks {

    /**
     * A checked exception, so callers must catch or declare it. The second constructor keeps the
     * underlying cause.
     */
    public static class PluginException extends Exception {
        /**
         * Fixed serialization version for this Serializable exception type.
         */
        private static final long serialVersionUID = 1L;

        public PluginException(final String message) {
            super(message);
        }

        public PluginException(final String message, final Throwable throwable) {
            super(message, throwable);
        }
    }

    /**
     * Selects which kind of album a call addresses. It is passed to the album, media, comment and
     * like calls.
     */
    public static enum AlbumType {
        NORMAL,
        PHOTOS_OF_ME,
        CONTACTS_RECENT,
        LIBRARY,
        CONTACT_SHARED,
        RECALL_PLAYBACK;
    }

    /**
     * The values for media item type.
     */
    public static enum MediaItemType {
        PHOTO,
        VIDEO
    }

    /**
     * The values for media item version.
     */
    public static enum MediaVersion {
        THUMBNAIL,
        CONTENT
    }

    void onQueryMetadata(Context context, OnlineCursor cursor, String[] projection) throws PluginException;

    void onQueryServiceAvailability(Context context, OnlineCursor cursor, String[] projection) throws PluginException;

    void onUpdateMetaData(Context context, boolean enable) throws PluginException;

    void onQueryMyAccountDetails(Context context, OnlineCursor cursor, String[] projection) throws PluginException;

    boolean isAuthenticated(Context context);

    /**
     * Takes a media type and version, but unlike onRequestMediaStream it takes no album type, user
     * or item id.
     */
    void onQueryMediaStream(Context context, OnlineCursor cursor, String[] projection, String selection, String sortOrder, MediaItemType type, final MediaVersion mediaVersion) throws PluginException;

    /**
     * Returns a MediaStreamResult carrying one of its FAIL, GOT_STREAM or NOT_MODIFIED codes, and
     * receives the caller's headers as input.
     */
    MediaStreamResult onRequestMediaStream(Context context, String userId, AlbumType albumType, MediaItemType mediaItemType, String itemId, final MediaVersion mediaVersion, Header[] headers) throws PluginException;

    void onQueryAlbums(Context context, OnlineCursor cursor, String[] projection, String selection, String sortOrder, AlbumType albumType, String userId) throws PluginException;

    /**
     * Also takes a page string, which the other cursor queries do not.
     */
    void onQueryMediaItemsOfAnAlbum(Context context, OnlineCursor cursor, String[] projection, String selection, String sortOrder, AlbumType albumType, String albumId, MediaItemType mediaType, final String page) throws PluginException;

    boolean onUpdateAlbum(Context context, AlbumType albumType, String albumId, String title) throws PluginException;

    boolean onDeleteMediaItemsOfAnAlbum(Context context, AlbumType albumType, String albumId, MediaItemType mediaType, String[] itemIds) throws PluginException;

    boolean onDeleteSingleMediaItemOfAnAlbum(Context context, AlbumType albumType, String albumId, MediaItemType mediaType, String itemId) throws PluginException;

    int onRemoveAccessToAlbum(Context context, String albumId, String[] accessTokens) throws PluginException;

    void onQueryAccessToAlbum(Context context, OnlineCursor cursor, String[] projection, String selection, String sortOrder, AlbumType albumType, String albumId) throws PluginException;

    boolean onAddAccessToAlbum(Context context, String albumId, String[] accessTokens) throws PluginException;

    String onInsertAlbum(Context context, AlbumType albumType, String title, String[] mediaItemIds) throws PluginException;

    boolean onInsertMediaItemsOfAnAlbum(Context context, AlbumType albumType, String albumId, MediaItemType mediaType, String[] mediaItemIds) throws PluginException;

    boolean onDeleteAlbum(Context context, AlbumType albumType, String albumId) throws PluginException;

    void onQueryCommentsForAMediaItem(Context context, OnlineCursor cursor, String[] projection, String selection, AlbumType albumType, MediaItemType mediaType, String albumId, String itemId, String sortOrder, String userId) throws PluginException;

    /**
     * The parameter order differs from onQueryCommentsForAMediaItem: here the sort order comes
     * before albumId and mediaItemId comes last, so arguments must be matched by position with
     * care.
     */
    void onQueryLikesForAMediaItem(Context context, OnlineCursor cursor, String[] projection, String selection, String sortOrder, String albumId, AlbumType albumType, MediaItemType mediaType, String userId, String mediaItemId) throws PluginException;

    /**
     * Takes an access token rather than an album id, as does onUpdateMyLikeOnAMediaItem.
     */
    String onInsertCommentOnAMediaItem(Context context, String accessToken, AlbumType albumType, MediaItemType mediaType, String itemId, String comment) throws PluginException;

    boolean onQueryMyLikeForAMediaItem(Context context, String userId, AlbumType albumType, MediaItemType mediaType, String albumId) throws PluginException;

    void onUpdateMyLikeOnAMediaItem(Context context, String accessToken, AlbumType albumType, MediaItemType mediaType, String itemId, boolean like) throws PluginException;

}
