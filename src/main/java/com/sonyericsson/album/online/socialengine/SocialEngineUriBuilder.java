package com.sonyericsson.album.online.socialengine;

import android.net.Uri;

import com.sonyericsson.socialengine.api.AlbumPluginApi;
import com.sonyericsson.socialengine.api.SocialEngineUriApi;

/**
 * Keeps track of the SocialEngine Uri:s, and building sub Uri:s.
 */
public class SocialEngineUriBuilder implements UriBuilder {
    private static final String AUTHORITY = "com.sonyericsson.socialengine.album";
    public static final String CONNECT_DISCONNECT_ID =
            "com.sonyericsson.socialengine.album.cd.id";
    /**
     * Static fields initialize in textual order, and each derived uri below reads fields declared
     * above it. A field must stay after the ones it builds on, or compilation fails with an
     * illegal forward reference.
     */
    private static final Uri sImplUri = SocialEngineUriApi.getImplementorsUri(AUTHORITY);
    private static final Uri sImplAlbumsUri = sImplUri.buildUpon().appendEncodedPath("albums")
            .build();
    private static final Uri sImplPhotosUri = sImplAlbumsUri.buildUpon()
            .appendEncodedPath("photos").build();
    private static final String sAlbumPluginApi = AlbumPluginApi.class.getName();
    private static final Uri sPluginsUri = SocialEngineUriApi.getPluginsUri(AUTHORITY);
    /**
     * Plugin list filtered to plugins that declare the album API; the parameter value is the fully
     * qualified class name of AlbumPluginApi. It is built from a fresh getPluginsUri call, so
     * sPluginsUri itself carries no query parameter.
     */
    private static final Uri sAlbumUri = SocialEngineUriApi.getPluginsUri(AUTHORITY).buildUpon()
            .appendQueryParameter("apis_required", sAlbumPluginApi).build();
    private static String sImplAlbums = sImplAlbumsUri.toString();
    private static final String sImplPhotos = sImplPhotosUri.toString();
    private static final String sImplVideos = sImplAlbumsUri.buildUpon()
            .appendEncodedPath("videos").build().toString();
    /**
     * Example: the comments string is the implementors uri followed by /albums/photos/comments.
     */
    private static String sImplComments = sImplPhotosUri.buildUpon()
            .appendEncodedPath("comments").build().toString();
    private static final String sImplLikes = sImplPhotosUri.buildUpon()
            .appendEncodedPath("likes").build().toString();
    private static final String sImplMePhotos = sImplUri.buildUpon()
            .appendEncodedPath("me_photos").build().toString();
    private static String sImplMeVideos = sImplUri.buildUpon()
            .appendEncodedPath("me_videos").build().toString();
    private static final String sImplContactsRecentPhotos = sImplUri.buildUpon()
            .appendEncodedPath("contacts_recent_photos").build().toString();
    private static final String sImplContactsRecentVideos = sImplUri.buildUpon()
            .appendEncodedPath("contacts_recent_videos").build().toString();
    private static final Uri sImplContactsSharedAlbumsUri = sImplUri.buildUpon()
            .appendEncodedPath("contacts_shared_albums").build();
    private static final String sImplContactsSharedPhotos = sImplContactsSharedAlbumsUri
            .buildUpon().appendEncodedPath("photos").build().toString();
    private static final String sImplContactsSharedVideos = sImplContactsSharedAlbumsUri
            .buildUpon().appendEncodedPath("videos").build().toString();
    private static final String sImplLibraryPhotos = sImplUri.buildUpon()
            .appendEncodedPath("library_photos").build().toString();
    private static final String sImplLibraryVideos = sImplUri.buildUpon()
            .appendEncodedPath("library_videos").build().toString();
    private static final String sImplAccountDetails = sImplUri.buildUpon()
            .appendEncodedPath("account_details").build().toString();
    private static final String sImplConnectDisconnect = sImplUri.buildUpon()
            .appendEncodedPath("connection").build().toString();

    /**
     * Plugin id that every instance builder places after the plugins uri through getPluginUri.
     */
    private final String mPluginId;

    /**
     * Creates a new SocialEngineUriBuilder with a plugin identifier.
     *
     * @param pluginId The plugin id.
     */
    public SocialEngineUriBuilder(String pluginId) {
        mPluginId = pluginId;
    }

    /**
     * Gets the base for Social engine content providers.
     *
     * @return The uri for the base. Like: content://com.sonyericsson.socialengine.album
     */
    public static String getBase() {
        return "content://" + AUTHORITY;
    }

    /**
     * Gets the plugins root Uri, raw. To be useful it must have a plugin string added.
     *
     * @return The Uri for plugins, without plugin.
     */
    public static Uri getPluginsUri() {
        // Returned without any plugin segment; callers append the id themselves or use
        // getPluginUri.
        return sPluginsUri;
    }

    /**
     * Gets the plugin Uri for a specific plugin.
     *
     * @param pluginString The id.
     * @return The plugin Uri.
     */
    public static Uri getPluginUri(String pluginString) {
        // The id is appended without percent-encoding, so it must already be encoded; a '/' in it
        // yields extra path segments. With plugins uri P and id "x" the result is P/x, the base
        // every instance builder starts from.
        return sPluginsUri.buildUpon().appendEncodedPath(pluginString).build();
    }

    /**
     * Gets the generic album Uri.
     *
     * @return The generic album Uri.
     */
    public static Uri getAlbumUri() {
        return sAlbumUri;
    }

    /**
     * Gets the generic implementation album Uri.
     *
     * @return The implementation album Uri.
     */
    public static String getImplAlbum() {
        return sImplAlbums;
    }

    /**
     * Gets the generic implementation album photo Uri.
     *
     * @return The implementation album photo Uri.
     */
    public static String getImplPhotos() {
        return sImplPhotos;
    }

    /**
     * Gets the generic implementation album video Uri.
     *
     * @return The implementation album video Uri.
     */
    public static String getImplVideos() {
        return sImplVideos;
    }

    /**
     * Gets the generic implementation album comments Uri.
     *
     * @return The implementation album comment Uri.
     */
    public static String getImplComments() {
        return sImplComments;
    }

    /**
     * Gets the generic implementation album likes Uri.
     *
     * @return The implementation album like Uri.
     */
    public static String getImplLikes() {
        return sImplLikes;
    }

    /**
     * Gets the generic implementation album me photos Uri.
     *
     * @return The implementation album me photo Uri.
     */
    public static String getImplMePhotos() {
        return sImplMePhotos;
    }

    /**
     * Gets the generic implementation album me videos Uri.
     *
     * @return The implementation album me video Uri.
     */
    public static String getImplMeVideos() {
        return sImplMeVideos;
    }

    /**
     * Gets the generic implementation album contacts recent photos Uri.
     *
     * @return The generic implementation album contacts recent photo Uri.
     */
    public static String getImplContactsRecentPhotos() {
        return sImplContactsRecentPhotos;
    }

    /**
     * Gets the generic implementation album contacts recent videos Uri.
     *
     * @return The generic implementation album contacts recent video Uri.
     */
    public static String getImplContactsRecentVideos() {
        return sImplContactsRecentVideos;
    }

    /**
     * Gets the generic implementation album contacts shared albums Uri.
     *
     * @return The generic implementation album contacts shared albums Uri.
     */
    public static String getImplContactsSharedAlbums() {
        return sImplContactsSharedAlbumsUri.toString();
    }

    /**
     * Gets the generic implementation album contacts shared photos Uri.
     *
     * @return The generic implementation album contacts shared photos Uri.
     */
    public static String getImplContactsSharedPhotos() {
        return sImplContactsSharedPhotos;
    }

    /**
     * Gets the generic implementation album contacts shared videos Uri.
     *
     * @return The generic implementation album contacts shared videos Uri.
     */
    public static String getImplContactsSharedVideos() {
        return sImplContactsSharedVideos;
    }

    /**
     * Gets the generic implementation album library photos Uri.
     *
     * @return The generic implementation album library photos Uri.
     */
    public static String getImplLibraryPhotos() {
        return sImplLibraryPhotos;
    }

    /**
     * Gets the generic implementation album library videos Uri.
     *
     * @return The generic implementation album library videos Uri.
     */
    public static String getImplLibraryVideos() {
        return sImplLibraryVideos;
    }

    /**
     * Gets the generic implementation account details album Uri.
     *
     * @return The generic implementation account details album Uri.
     */
    public static String getImplAccountDetails() {
        return sImplAccountDetails;
    }

    /**
     * Gets the generic implementation connect/disconnect (GUI) Uri.
     *
     * @return The generic implementation connect/disconnect (GUI) Uri.
     */
    public static String getImplConnectDisconnect() {
        return sImplConnectDisconnect;
    }

    /**
     * Gets the Uri for connect/disconnect with a specific plugin id.
     *
     * @param pluginString The id.
     * @return The plugin Uri.
     */
    public static Uri getConnectDisconnectUri(String pluginString) {
        // Unlike the other builders, appendPath percent-encodes its segment; "connection" has no
        // reserved characters, so the result is P/connection, the same path appendEncodedPath
        // would give.
        return SocialEngineUriBuilder.getPluginUri(pluginString)
                .buildUpon().appendPath("connection").build();
    }

    @Override
    public Uri getAccountDetails() {
        Uri uri = getPluginUri(mPluginId);
        return uri.buildUpon().appendEncodedPath("account_details").build();
    }

    /**
     * A null etagIn leaves out the etag_in query parameter; the single-album and per-album
     * builders pass null so their uris carry none. Example: getAllAlbums("e1") gives
     * P/albums?etag_in=e1.
     */
    @Override
    public Uri getAllAlbums(String etagIn) {
        Uri uri = getPluginUri(mPluginId);
        uri = uri.buildUpon().appendEncodedPath("albums").build();
        if (etagIn != null) {
            uri = uri.buildUpon().appendQueryParameter("etag_in", etagIn)
                    .build();
        }
        return uri;
    }

    @Override
    public Uri getOneAlbum(String albumId) {
        // Example: getOneAlbum("a1") gives P/albums/a1. Ids here and below are appended unencoded,
        // like the plugin id.
        Uri uri = getAllAlbums(null);
        return uri.buildUpon().appendEncodedPath(albumId).build();
    }

    /**
     * Same pattern as getAllAlbums: P/me_photos, with etag_in added only for a non-null etagIn.
     */
    public Uri getMePhotos(String etagIn) {
        Uri uri = getPluginUri(mPluginId).buildUpon().appendEncodedPath("me_photos").build();
        if (etagIn != null) {
            uri = uri.buildUpon().appendQueryParameter("etag_in", etagIn)
                    .build();
        }
        return uri;
    }

    public Uri getMeVideos(String etagIn) {
        Uri uri = getPluginUri(mPluginId).buildUpon().appendEncodedPath("me_videos").build();
        if (etagIn != null) {
            uri = uri.buildUpon().appendQueryParameter("etag_in", etagIn)
                    .build();
        }
        return uri;
    }

    public Uri getContactsRecentPhotos(String etagIn) {
        Uri uri = getPluginUri(mPluginId).buildUpon().appendEncodedPath("contacts_recent_photos")
                .build();
        if (etagIn != null) {
            uri = uri.buildUpon().appendQueryParameter("etag_in", etagIn)
                    .build();
        }
        return uri;
    }

    public Uri getContactsRecentVideos(String etagIn) {
        Uri uri = getPluginUri(mPluginId).buildUpon().appendEncodedPath("contacts_recent_videos")
                .build();
        if (etagIn != null) {
            uri = uri.buildUpon().appendQueryParameter("etag_in", etagIn)
                    .build();
        }
        return uri;
    }

    @Override
    public Uri getLibraryPhotos(String etagIn) {
        Uri uri = getPluginUri(mPluginId).buildUpon().appendEncodedPath("library_photos").build();
        if (etagIn != null) {
            uri = uri.buildUpon().appendQueryParameter("etag_in", etagIn)
                    .build();
        }
        return uri;
    }

    @Override
    public Uri getLibraryVideos(String etagIn) {
        Uri uri = getPluginUri(mPluginId).buildUpon().appendEncodedPath("library_videos").build();
        if (etagIn != null) {
            uri = uri.buildUpon().appendQueryParameter("etag_in", etagIn)
                    .build();
        }
        return uri;
    }

    /**
     * Passing null keeps etag_in off the result: getLibraryPhoto("p1") gives P/library_photos/p1.
     */
    @Override
    public Uri getLibraryPhoto(String photoId) {
        Uri uri = getLibraryPhotos(null);
        return uri.buildUpon().appendEncodedPath(photoId).build();
    }

    @Override
    public Uri getAllPhotosForAlbum(String albumId) {
        Uri uri = getAllAlbums(null);
        return uri.buildUpon().appendEncodedPath(albumId)
                .appendEncodedPath("photos").build();
    }

    @Override
    public Uri getAllRecipientsForAlbum(String albumId) {
        Uri uri = getAllAlbums(null);
        return uri.buildUpon().appendEncodedPath(albumId)
                .appendEncodedPath("has_access").build();
    }

    /**
     * Builds the same uri as getOnePhotoForAlbum: P/albums/a1/photos/p1 for ("a1", "p1").
     */
    @Override
    public Uri getAlbumPhoto(String albumId, String photoId) {
        Uri uri = getAllPhotosForAlbum(albumId);
        return uri.buildUpon().appendEncodedPath(photoId)
                .build();
    }

    @Override
    public Uri getAllVideosForAlbum(String albumId) {
        Uri uri = getAllAlbums(null);
        return uri.buildUpon().appendEncodedPath(albumId)
                .appendEncodedPath("videos").build();
    }

    @Override
    public Uri getAllContactsSharedAlbums(String etagIn) {
        Uri uri = getPluginUri(mPluginId);
        uri = uri.buildUpon().appendEncodedPath("contacts_shared_albums").build();
        if (etagIn != null) {
            uri = uri.buildUpon().appendQueryParameter("etag_in", etagIn).build();
        }
        return uri;
    }

    /**
     * Example: ("a1") gives P/contacts_shared_albums/a1/photos, with no etag parameter even if one
     * was used to list the albums.
     */
    @Override
    public Uri getAllContactsSharedPhotos(String albumId) {
        Uri uri = getPluginUri(mPluginId);
        return uri.buildUpon().appendEncodedPath("contacts_shared_albums").appendEncodedPath(
                albumId).appendEncodedPath("photos").build();
    }

    @Override
    public Uri getAllContactsSharedVideos(String albumId) {
        Uri uri = getPluginUri(mPluginId);
        return uri.buildUpon().appendEncodedPath("contacts_shared_albums").appendEncodedPath(
                albumId).appendEncodedPath("videos").build();
    }

    @Override
    public Uri getContactsSharedPhoto(String albumId, String photoId) {
        Uri uri = getAllContactsSharedPhotos(albumId);
        return uri.buildUpon().appendEncodedPath(photoId).build();
    }

    @Override
    public Uri getOnePhotoForAlbum(String albumId, String photoId) {
        Uri uri = getAllPhotosForAlbum(albumId);
        return uri.buildUpon().appendEncodedPath(photoId)
                .build();
    }

    @Override
    public Uri getOneVideoForAlbum(String albumId, String videoId) {
        Uri uri = getAllVideosForAlbum(albumId);
        return uri.buildUpon().appendEncodedPath(videoId).build();
    }

    /**
     * Example: ("a1", "p1") gives P/albums/a1/photos/p1/comments; the video form has videos in
     * place of photos.
     */
    public Uri getPhotoComments(String albumId, String photoId) {
        Uri uri = getOnePhotoForAlbum(albumId, photoId);
        return uri.buildUpon().appendEncodedPath("comments")
                .build();
    }

    public Uri getVideoComments(String albumId, String videoId) {
        Uri uri = getOneVideoForAlbum(albumId, videoId);
        return uri.buildUpon().appendEncodedPath("comments")
                .build();
    }

    /**
     * Unlike getPhotoComments, no "albums" segment is added: albumSegment follows the plugin uri
     * directly, e.g. ("me_photos", "p1") gives P/me_photos/p1/comments. albumSegment goes in
     * unencoded, so a value with '/' adds several segments.
     */
    public Uri getSpecialComments(String albumSegment, String photoId) {
        return getPluginUri(mPluginId).buildUpon().appendEncodedPath(albumSegment)
                .appendEncodedPath(photoId).appendEncodedPath("comments")
                .build();
    }

    /**
     * Example: P/albums/a1/photos/p1/likes; getPhotoMyLike ends in my_like instead.
     */
    public Uri getPhotoLikes(String albumId, String photoId) {
        Uri uri = getOnePhotoForAlbum(albumId, photoId);
        return uri.buildUpon().appendEncodedPath("likes")
                .build();
    }

    public Uri getVideoLikes(String albumId, String videoId) {
        Uri uri = getOneVideoForAlbum(albumId, videoId);
        return uri.buildUpon().appendEncodedPath("likes")
                .build();
    }

    /**
     * Same layout as getSpecialComments, ending in likes.
     */
    public Uri getSpecialLikes(String albumSegment, String photoId) {
        return getPluginUri(mPluginId).buildUpon().appendEncodedPath(albumSegment)
                .appendEncodedPath(photoId).appendEncodedPath("likes")
                .build();
    }

    public Uri getPhotoMyLike(String albumId, String photoId) {
        Uri uri = getOnePhotoForAlbum(albumId, photoId);
        return uri.buildUpon().appendEncodedPath("my_like")
                .build();
    }

    public Uri getVideoMyLike(String albumId, String videoId) {
        Uri uri = getOneVideoForAlbum(albumId, videoId);
        return uri.buildUpon().appendEncodedPath("my_like")
                .build();
    }

    /**
     * Same layout as getSpecialComments, ending in my_like.
     */
    public Uri getSpecialMyLike(String albumSegment, String photoId) {
        return getPluginUri(mPluginId).buildUpon().appendEncodedPath(albumSegment)
                .appendEncodedPath(photoId).appendEncodedPath("my_like").build();
    }

}
