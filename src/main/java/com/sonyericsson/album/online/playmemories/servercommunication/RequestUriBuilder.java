package com.sonyericsson.album.online.playmemories.servercommunication;

import android.content.Context;
import android.net.Uri;

import com.sonyericsson.album.online.playmemories.common.PlayMemoriesServer;

/**
 * A helper class to build the paths for our Playmemories calls
 */
public class RequestUriBuilder {

    /**
     * A single mutable builder is shared by all calls. Each call appends to the same path in call
     * order.
     */
    private final Uri.Builder mUriBuilder;
    private final Context mContext;

    /**
     * @param context The {@link Context}.
     */
    public RequestUriBuilder(final Context context) {
        // Keeps the application context, so the builder does not hold a shorter-lived one.
        mContext = context.getApplicationContext();
        mUriBuilder = Uri.parse(PlayMemoriesServer.getApiUrl(mContext)).buildUpon();
    }

    /**
     * Builds the URI path for a item's download resource link
     *
     * @param context The context of the call
     * @param itemId The ID of the item to download
     * @param quality The quality of the item to download
     * @return A string containing the full URI for the items picture
     */
    public static String buildItemsPictureUri(Context context, String itemId, String quality) {
        // appendPath encodes each segment, so itemId and quality may hold reserved characters. The
        // result is <api>/items/<itemId>/picture/<quality>.
        return Uri.parse(PlayMemoriesServer.getApiUrl(context)).buildUpon()
                .appendPath(RequestUriPaths.ITEMS)
                .appendPath(itemId)
                .appendPath(RequestUriPaths.PICTURE)
                .appendPath(quality)
                .build()
                .toString();
    }

    /**
     * Builds the URI path for a item's download resource link
     *
     * @param context The context of the call
     * @param itemId The ID of the item to download
     * @return A string containing the full URI to the items source
     */
    public static String buildItemsSourceUri(Context context, String itemId) {
        return Uri.parse(PlayMemoriesServer.getApiUrl(context)).buildUpon()
                .appendPath(RequestUriPaths.ITEMS)
                .appendPath(itemId)
                .appendPath("source")
                .build()
                .toString();
    }

    /**
     * @return This {@link RequestUriBuilder} as a collection builder
     */
    public RequestUriBuilder collections() {
        // appendEncodedPath inserts values unencoded. A '/' inside a value splits it into several
        // segments, which constants such as LOGIN_BY_TICKET depend on.
        mUriBuilder.appendEncodedPath(RequestUriPaths.ALBUMS);
        return this;
    }

    /**
     * Sets the ID of a collection to build uri for
     *
     * @param collectionId The collection id
     * @return This {@link RequestUriBuilder} with the collection ID appended to it
     */
    public RequestUriBuilder collection(String collectionId) {
        // collections() is already called here. Calling it beforehand as well gives
        // albums/albums/<id>.
        collections();
        mUriBuilder.appendEncodedPath(collectionId);
        return this;
    }

    /**
     * Adds the items path part to the URI
     *
     * @param collectionId The id of the collection to fetch items from
     * @return This {@link RequestUriBuilder} with the collection items appended to it
     */
    public RequestUriBuilder collectionItems(String collectionId) {
        // For example, collectionItems("42") appends albums/42/items.
        collection(collectionId);
        mUriBuilder.appendEncodedPath(RequestUriPaths.ITEMS);
        return this;
    }

    /**
     * @return {@link RequestUriBuilder} with the items path appended
     */
    public RequestUriBuilder items() {
        mUriBuilder.appendEncodedPath(RequestUriPaths.ITEMS);
        return this;
    }

    /**
     * @return {@link RequestUriBuilder} with the metadata path appended
     */
    public RequestUriBuilder metadata() {
        mUriBuilder.appendEncodedPath(RequestUriPaths.METADATA);
        return this;
    }

    public RequestUriBuilder appendPath(String path) {
        mUriBuilder.appendEncodedPath(path);
        return this;
    }

    /**
     * Appends the user path with the specific user ID
     *
     * @param userId The specific user ID
     * @return This {@link RequestUriBuilder} with the user information appended to it
     */
    public RequestUriBuilder user(String userId) {
        mUriBuilder.appendEncodedPath(RequestUriPaths.USER);
        mUriBuilder.appendEncodedPath(userId);
        return this;
    }

    /**
     * Appends the user path with the avatar picture path with a specific user ID
     *
     * @param userId The specific user ID
     * @return This {@link RequestUriBuilder} with the avatar of the user path appended
     */
    public RequestUriBuilder userAvatar(String userId) {
        user(userId);
        mUriBuilder.appendEncodedPath(RequestUriPaths.PICTURE);
        // This segment is a fixed value, giving user/<id>/picture/200.
        mUriBuilder.appendEncodedPath("200");
        return this;
    }

    /**
     * @return This {@link RequestUriBuilder} with the current user appended
     */
    public RequestUriBuilder me() {
        mUriBuilder.appendEncodedPath(RequestUriPaths.USER);
        mUriBuilder.appendEncodedPath(RequestUriPaths.ME);
        return this;
    }

    /**
     * @param collectionId The collection id for which to get the recipients for
     * @return This {@link RequestUriBuilder} with the information to get a collections recipients
     */
    public RequestUriBuilder recipients(String collectionId) {
        collections();
        // Unlike the other collection methods, this one encodes collectionId, giving
        // albums/<id>/recipients.
        mUriBuilder.appendPath(collectionId).appendPath(RequestUriPaths.RECIPIENTS);
        return this;
    }

    /**
     * Adds required parts to get login by ticket
     *
     * @return This {@link RequestUriBuilder} as a login by ticket URI
     */
    public RequestUriBuilder loginByTicket() {
        mUriBuilder.appendEncodedPath(RequestUriPaths.LOGIN_BY_TICKET);
        return this;
    }

    /**
     * @return This {@link RequestUriBuilder} with the path for accepting the terms of service
     */
    public RequestUriBuilder acceptTos() {
        mUriBuilder.appendEncodedPath(RequestUriPaths.ACCEPT_TOS_URL);
        return this;
    }

    /**
     * @param key The parameter key
     * @param value The parameter value
     * @return This {@link RequestUriBuilder} with an additional parameter
     */
    public RequestUriBuilder appendParameter(String key, String value) {
        // The key and value are encoded. A repeated key is added again rather than replaced.
        mUriBuilder.appendQueryParameter(key, value);
        return this;
    }

    /**
     * Get a uri string to use
     *
     * @return The string representation of the Uri
     */
    public String build() {
        // This does not reset the builder. Later calls keep appending to the same path.
        return mUriBuilder.build().toString();
    }
}
