package com.velnenor.socialengine.plugins.common;

import android.content.Context;

import org.apache.http.Header;

/**
 * This interface defines the methods that a plug-in that operates with
 * {@link com.velnenor.socialengine.services.AlbumService Album Service} should implement.
 */
public interface AlbumPluginApiCallbacks {

    /**
     * Passed as mediaVersion to onQueryMediaStream and onRequestMediaStream. THUMBNAIL asks for
     * the small version, CONTENT for the full one.
     */
    enum MediaVersion {
    THUMBNAIL, CONTENT
}

    /**
     * Almost every album and media call carries one of these. A new constant reaches every
     * implementing plug-in, and a switch without a default branch will skip it without notice.
     */
    enum AlbumType {
    /**
     * The trailing comma after CONTACT_SHARED is legal Java and adds no constant.
     */
    NORMAL, PHOTOS_OF_ME, CONTACTS_RECENT, LIBRARY, CONTACT_SHARED,
}

    /**
     * PHOTO and VIDEO items go through the same query, insert and delete callbacks and are told
     * apart only by this value.
     */
    enum MediaItemType {
    PHOTO, VIDEO
}

    /**
    * Indicates that an error occurred somewhere in the plug-in code.
    */
    class PluginException extends Exception {
        /**
         * Exception is Serializable. A fixed UID keeps the serialized form stable while the fields
         * stay unchanged.
         */
        private static final long serialVersionUID = 1L;
        /**
         * The constructor never passes the message to super, so it is kept here and returned by
         * the overridden getMessage. Throwable.toString and getLocalizedMessage go through
         * getMessage, so they still see it.
         */
        private final String mMessage;

        /**
        * Constructs a new exception with the specified detail message.
        *
        * @param message the detail message. The detail message is saved for later retrieval by the
        *                {@link #getMessage()} method.
        */
        public PluginException(String message) {
            // message may be null, and getMessage then returns null. There is no constructor that
            // takes a cause; use initCause to keep the original exception when wrapping.
            mMessage = message;
        }

        /**
        * @see Exception#getMessage()
        * <p>
        * Returns the detail message string of this throwable.
        *
        * @return the detail message string of this {@code Throwable} instance (which may be {@code
        * null}).
        */
        @Override
        public String getMessage() {
            return mMessage;
        }
    }

    /**
    * Indicates if the user has an active session.
    *
    * @param context the context.
    * @return If the user is logged in.
    */
    boolean isAuthenticated(Context context);

    /**
    * Refreshes the meta data about an album. The information is queried from the remote server.
    *
    * @param context the context.
    * @param forceUpdate if the plug-in always should query the remote service or only periodically.
    * @throws PluginException if a plug-in specific error occurs, the exception will be propagated back to
    *         the caller
    */
    void onUpdateMetaData(Context context, boolean forceUpdate) throws PluginException;

    /**
    * Queries for the details about the account of the user that is currently signed in.
    *
    * @param context the context.
    * @param projection the columns that should be queried for.
    * @throws PluginException if a plug-in specific error occurs, the exception will be propagated back to
    *         the caller
    */
    void onQueryMyAccountDetails(Context context, OnlineCursor onlineCursor, String[] projection)
            throws PluginException;

    /**
    * Queries for meta data about an album.
    *
    * @param context the context.
    * @param projection the columns that should be queried for.
    * @throws PluginException if a plug-in specific error occurs, the exception will be propagated back to
    *         the caller
    */
    void onQueryMetadata(Context context, OnlineCursor onlineCursor, String[] projection)
            throws PluginException;

    /**
    * Queries for a list of albums that the user has access to.
    *
    * @param context the context.
    * @param projection the columns that should be queried for.
    * @param selection the selected WHERE statement.
    * @param sortOrder the order the result should be sorted as.
    * @param albumType the type of the result.
    * @param accountId only the account ID should be queried.
    * @throws PluginException if a plug-in specific error occurs, the exception will be propagated back to
    *         the caller
    */
    void onQueryAlbums(Context context, OnlineCursor onlineCursor, String[] projection,
            String selection,
            String sortOrder, AlbumType albumType, String accountId) throws PluginException;

    /**
    * Queries for a list of media item contained in an album.
    *
    * @param context the context.
    * @param projection the columns that should be queried for.
    * @param selection the selected WHERE statement.
    * @param sortOrder the order the result should be sorted as.
    * @param albumType the type of the result.
    * @param albumId only this album should be queried.
    * @param mediaItemType the type of the media items.
    * @param pageSize the number of entries returned in each query.
    * @throws PluginException if a plug-in specific error occurs, the exception will be propagated back to
    *         the caller
    */
    void onQueryMediaItemsOfAnAlbum(Context context, OnlineCursor onlineCursor, String[] projection,
            String selection, String sortOrder, AlbumType albumType, String albumId, MediaItemType mediaItemType,
            String pageSize)
            throws PluginException;

    /**
    * Queries for a list of users that has access to an album.
    *
    * @param context the context.
    * @param projection the columns that should be queried for.
    * @param selection the selected WHERE statement.
    * @param sortOrder the order the result should be sorted as.
    * @param albumType the type of the result.
    * @param albumId only this album should be queried.
    * @throws PluginException if a plug-in specific error occurs, the exception will be propagated back to
    *         the caller
    */
    void onQueryAccessToAlbum(Context context, OnlineCursor onlineCursor, String[] projection,
            String selection, String sortOrder, AlbumType albumType, String albumId) throws PluginException;

    /**
    * Queries for information if the current user has liked a media item.
    *
    * @param context the context.
    * @param accountId only this account should be queried.
    * @param albumType the type of the result.
    * @param mediaItemType the type of the media item.
    * @param mediaItemId the proprietary ID of the media item that is being queried.
    * @return if the media item is liked by the user.
    * @throws PluginException if a plug-in specific error occurs, the exception will be propagated back to
    *         the caller
    */
    boolean onQueryMyLikeForAMediaItem(Context context, String accountId, AlbumType albumType,
            MediaItemType mediaItemType, String mediaItemId)
            throws PluginException;

    /**
    * Queries for a list of users that has marked a media item as liked.
    *
    * @param context the context.
    * @param projection the columns that should be queried for.
    * @param selection the selected WHERE statement.
    * @param sortOrder the order the result should be sorted as.
    * @param accountId only this account should be queried.
    * @param albumType the type of the result.
    * @param albumId only this album should be queried.
    * @param mediaItemId only this media item should be queried.
    * @throws PluginException if a plug-in specific error occurs, the exception will be propagated back to
    *         the caller
    */
    void onQueryLikesForAMediaItem(Context context, OnlineCursor onlineCursor, String[] projection,
            String selection, String sortOrder, String accountId, AlbumType albumType, MediaItemType mediaItemType,
            String albumId,
            String mediaItemId) throws PluginException;

    /**
    * Queries for the comments on a media item.
    *
    * @param context the context.
    * @param projection the columns that should be queried for.
    * @param selection the selected WHERE statement.
    * @param albumType the type of the result.
    * @param mediaItemType the type of the media item.
    * @param albumId only this album should be queried.
    * @param mediaItemId the proprietary ID of the media item that is being queried.
    * @param pageToken the proprietary cursor ID of the next page.
    * @param pageSize the number of entries returned in each query.
    * @throws PluginException if a plug-in specific error occurs, the exception will be propagated back to
    *         the caller
    */
    void onQueryCommentsForAMediaItem(Context context, OnlineCursor onlineCursor, String[] projection,
            String selection, AlbumType albumType, MediaItemType mediaItemType, String albumId, String mediaItemId,
            String pageToken,
            String pageSize) throws PluginException;

    /**
    * Queries for a media item.
    *
    * @param context the context.
    * @param projection the columns that should be queried for.
    * @param selection the selected WHERE statement.
    * @param sortOrder the order the result should be sorted as.
    * @param mediaItemType the type of the media item.
    * @param mediaVersion only queries a media version (thumbnail or high-res photo).
    * @throws PluginException if a plug-in specific error occurs, the exception will be propagated back to
    *         the caller
    */
    void onQueryMediaStream(Context context, OnlineCursor onlineCursor, String[] projection,
            String selection, String sortOrder, MediaItemType mediaItemType, MediaVersion mediaVersion)
            throws PluginException;

    /**
    * Creates a new album.
    *
    * @param context the context.
    * @param albumType the type of the result.
    * @param albumName the name of the album.
    * @param accessIds the proprietary IDs of people who should initially have access to the album.
    * @return the proprietary ID of the new album.
    * @throws PluginException if a plug-in specific error occurs, the exception will be propagated back to
    *         the caller
    */
    String onInsertAlbum(Context context, AlbumType albumType, String albumName, String[] accessIds)
            throws PluginException;

    /**
    * Adds a comment to a media item.
    *
    * @param context the context.
    * @param accountId only this account should be queried.
    * @param albumType the type of the result.
    * @param mediaItemType the type of the media item.
    * @param mediaItemId the proprietary ID of the media item that is being queried.
    * @param comment the comment that should be added.
    * @return the proprietary ID of the new comment.
    * @throws PluginException if a plug-in specific error occurs, the exception will be propagated back to
    *         the caller
    */
    String onInsertCommentOnAMediaItem(Context context, String accountId, AlbumType albumType,
            MediaItemType mediaItemType,
            String mediaItemId, String comment) throws PluginException;

    /**
    * Adds media items to an album.
    *
    * @param context the context.
    * @param albumType the type of the result.
    * @param albumId only this album should be queried.
    * @param mediaItemType the type of the media item.
    * @param contactIds the IDs of the media items that should be added.
    * @return success or fail.
    * @throws PluginException if a plug-in specific error occurs, the exception will be propagated back to
    *         the caller
    */
    boolean onInsertMediaItemsOfAnAlbum(Context context, AlbumType albumType, String albumId,
            MediaItemType mediaItemType, String[] contactIds)
            throws PluginException;

    /**
    * Adds access to an album.
    *
    * @param context the context.
    * @param albumId only this album should be queried.
    * @param userIds the account IDs of the people who should have access to the album.
    * @return success or fail code.
    * @throws PluginException if a plug-in specific error occurs, the exception will be propagated back to
    *         the caller
    */
    boolean onAddAccessToAlbum(Context context, String albumId, String[] userIds)
            throws PluginException;

    /**
    * Marks a media item as liked by the user.
    *
    * @param context the context.
    * @param accountId only this account should be queried.
    * @param albumType the type of the result.
    * @param mediaItemType only this media item should be queried.
    * @param mediaItemId the proprietary ID of the media item that is being queried.
    * @param like if marked as liked or unliked.
    * @throws PluginException if a plug-in specific error occurs, the exception will be propagated back to
    *         the caller
    */
    void onUpdateMyLikeOnAMediaItem(Context context, String accountId, AlbumType albumType,
            MediaItemType mediaItemType, String mediaItemId, boolean like) throws PluginException;

    /**
    * Updates the name of an album.
    *
    * @param context the context.
    * @param albumType the type of the result.
    * @param albumId only this album should be queried.
    * @param albumName the new name for the album.
    * @return success or fail code.
    * @throws PluginException if a plug-in specific error occurs, the exception will be propagated back to
    *         the caller
    */
    boolean onUpdateAlbum(Context context, AlbumType albumType, String albumId, String albumName)
            throws PluginException;

    /**
    * Removes access from people to an album.
    *
    * @param context the context.
    * @param albumId only this album should be queried.
    * @param userIds the account IDs of the people who should have their access to the album
    *                revoked.
    * @throws PluginException if a plug-in specific error occurs, the exception will be propagated back to
    *         the caller
    */
    int onRemoveAccessToAlbum(Context context, String albumId, String[] userIds)
            throws PluginException;

    /**
    * Deletes an album.
    *
    * @param context the context.
    * @param albumType the type of the result.
    * @param albumId only this album should be queried.
    * @throws PluginException if a plug-in specific error occurs, the exception will be propagated back to
    *         the caller
    */
    boolean onDeleteAlbum(Context context, AlbumType albumType, String albumId) throws PluginException;

    /**
    * Removes media items from an album.
    *
    * @param context the context.
    * @param albumType the type of the result.
    * @param albumId only this album should be queried.
    * @param mediaItemType only this media item should be queried.
    * @param contactIds the IDs of the media items that should be deleted.
    * @return success or fail.
    * @throws PluginException if a plug-in specific error occurs, the exception will be propagated back to
    *         the caller
    */
    boolean onDeleteMediaItemsOfAnAlbum(Context context, AlbumType albumType, String albumId,
            MediaItemType mediaItemType, String[] contactIds)
            throws PluginException;

    /**
    * Removes just one media item from an album.
    *
    * @param context the context.
    * @param albumType the type of the result.
    * @param albumId only this album should be queried.
    * @param mediaItemType only this media item should be queried.
    * @param mediaItemId the proprietary ID of the media item that is being queried.
    * @return success or fail.
    * @throws PluginException if a plug-in specific error occurs, the exception will be propagated back to
    *         the caller
    */
    boolean onDeleteSingleMediaItemOfAnAlbum(Context context, AlbumType albumType, String albumId,
            MediaItemType mediaItemType, String mediaItemId) throws PluginException;

    /**
    * Requests a media item.
    *
    * @param context the context.
    * @param accountId only this account should be queried.
    * @param albumType the type of the result.
    * @param mediaItemType only this media item should be queried.
    * @param mediaItemId the proprietary ID of the media item that is being queried.
    * @param mediaVersion only the thumbnail or the high-res photo should be queried.
    * @return The stream and type.
    * @throws PluginException if a plug-in specific error occurs, the exception will be propagated back to
    *         the caller
    * @param currentHeaders current header essentially the last byte range for partial requests
    */
    MediaStreamResult onRequestMediaStream(Context context,
            String accountId,
            AlbumType albumType,
            MediaItemType mediaItemType,
            String mediaItemId,
            MediaVersion mediaVersion,
            Header[] currentHeaders) throws PluginException;

}
