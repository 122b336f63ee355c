package com.sonyericsson.album.online;

import android.net.Uri;

import com.sonyericsson.socialengine.api.AlbumPluginApi;
import com.sonyericsson.socialengine.api.SocialEngineUriApi;

/**
 * Helper class for the URIs of SocialEngine.
 */
public class SocialEngineUriBuilder {

    /**
     * Authority for the socialengine.album provider
     */
    static final String AUTHORITY = "com.sonyericsson.socialengine.album";

    /**
     * Static fields initialize in textual order. Each derived URI below must stay after the one it
     * is built from, or class loading fails on a null base.
     */
    private static final Uri sImplUri = SocialEngineUriApi.getImplementorsUri(AUTHORITY);
    /**
     * appendEncodedPath inserts its text without escaping. The same holds for every id the methods
     * below append, so a '/' in an id adds extra path segments.
     */
    private static final Uri sImplAlbumsUri = sImplUri.buildUpon()
            .appendEncodedPath("albums").build();
    private static final Uri sImplPhotosUri = sImplAlbumsUri.buildUpon()
            .appendEncodedPath("photos").build();
    /**
     * The fully qualified class name is sent as the apis_required query value.
     */
    private static final String sAlbumPluginApi = AlbumPluginApi.class.getName();
    private static final Uri sPluginsUri = SocialEngineUriApi.getPluginsUri(AUTHORITY);
    /**
     * This is the plugins URI with apis_required=<AlbumPluginApi class name> added. Unlike
     * sPluginsUri, it asks only for album-capable plugins.
     */
    private static final Uri sAlbumUri = SocialEngineUriApi.getPluginsUri(AUTHORITY)
            .buildUpon()
            .appendQueryParameter("apis_required", sAlbumPluginApi).build();

    private static String sImplAlbums = sImplAlbumsUri.toString();
    /**
     * Resolves to <implementors>/albums/has_access. The per-album form is built in
     * getAllSubscribersForAlbum.
     */
    private static String sImplAlbumSubscribers = sImplAlbumsUri.buildUpon()
            .appendEncodedPath("has_access").build().toString();
    private static final String sImplPhotos = sImplPhotosUri.toString();
    private static final String sImplVideos = sImplAlbumsUri.buildUpon()
            .appendEncodedPath("videos").build().toString();
    /**
     * Comments and likes sit under the photos path: <implementors>/albums/photos/comments and
     * .../likes.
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
            .appendEncodedPath("contacts_recent_photos")
            .build().toString();
    private static final String sImplContactsRecentVideos = sImplUri.buildUpon()
            .appendEncodedPath("contacts_recent_videos")
            .build().toString();
    /**
     * Kept as a Uri so the shared photos and videos strings can be derived from it.
     */
    private static final Uri sImplContactsSharedAlbumsUri = sImplUri.buildUpon()
            .appendEncodedPath("contacts_shared_albums").build();
    private static final String sImplContactsSharedPhotos =
            sImplContactsSharedAlbumsUri.buildUpon()
            .appendEncodedPath("photos").build().toString();
    private static final String sImplContactsSharedVideos =
            sImplContactsSharedAlbumsUri.buildUpon()
            .appendEncodedPath("videos").build().toString();
    private static final String sImplLibraryPhotos = sImplUri.buildUpon()
            .appendEncodedPath("library_photos").build().toString();
    private static final String sImplLibraryVideos = sImplUri.buildUpon()
            .appendEncodedPath("library_videos").build().toString();
    /**
     * Queried by PmoAvailabilityManager with an _id selection. The per-plugin form is
     * getAccountDetailsForPlugin.
     */
    private static final String sImplAccountDetails = sImplUri.buildUpon()
            .appendEncodedPath("account_details").build().toString();

    private SocialEngineUriBuilder() {
    }

    /**
     * @return base URI of content provider
     */
    public static String getBase() {
        // This literal repeats AUTHORITY with the content scheme. It must be changed together with
        // AUTHORITY.
        return "content://com.sonyericsson.socialengine.album";
    }

    /**
     * @return URI of plugins
     */
    public static Uri getPluginsUri() {
        return sPluginsUri;
    }

    /**
     * @param pluginId plugin id
     * @return URI for given plugin
     */
    public static Uri getPluginUri(String pluginId) {
        // Builds a new Uri on every call. Example: getPluginUri("p") gives <plugins>/p.
        return sPluginsUri.buildUpon().appendEncodedPath(pluginId).build();
    }

    /**
     * Returns a URI for plugins with AlbumPluginApi.
     * @return a plugin URI object with the album API parameters.
     */
    public static Uri getAlbumUri() {
        return sAlbumUri;
    }

    /**
     * Get URI for fetching all albums that implement the album API.
     * @return URI of this PATH
     */
    public static String getImplAlbum() {
        return sImplAlbums;
    }

    /**
     * Get URI for fetching all album subscribers that implement the album API.
     * @return URI of this PATH
     */
    public static String getImplAlbumSubscribers() {
        return sImplAlbumSubscribers;
    }

    /***
     * Get URI for fetching all photos that can belong to the album API.
     * @return URI of this PATH
     */
    public static String getImplPhotos() {
        return sImplPhotos;
    }

    /***
     * Get URI for fetching all videos that can belong to the album API.
     * @return URI of this PATH
     */
    public static String getImplVideos() {
        return sImplVideos;
    }

    /**
     * Get URI for fetching all comments of a photo or video.
     * @return URI of this PATH
     */
    public static String getImplComments() {
        return sImplComments;
    }

    /**
     * Get URI for fetching all likes of a photo or video.
     * @return URI of this PATH
     */
    public static String getImplLikes() {
        return sImplLikes;
    }

    /**
     * Get URI for fetching all photos by me.
     * @return URI of this PATH
     */
    public static String getImplMePhotos() {
        return sImplMePhotos;
    }

    /**
     * Get URI for fetching all videos by me.
     * @return URI of this PATH
     */
    public static String getImplMeVideos() {
        return sImplMeVideos;
    }

    /**
     * Get URI for fetching recent photos from all contacts.
     * @return URI of this PATH
     */
    public static String getImplContactsRecentPhotos() {
        return sImplContactsRecentPhotos;
    }

    /**
     * Get URI for fetching recent videos from all contacts.
     * @return URI of this PATH
     */
    public static String getImplContactsRecentVideos() {
        return sImplContactsRecentVideos;
    }

    /**
     * Get URI for fetching shared albums of all contacts, not including photos or videos.
     * @return URI of this PATH
     */
    public static String getImplContactsSharedAlbums() {
        return sImplContactsSharedAlbumsUri.toString();
    }

    /**
     * Get URI for fetching shared photos of all contacts.
     * @return URI of this PATH
     */
    public static String getImplContactsSharedPhotos() {
        return sImplContactsSharedPhotos;
    }

    /**
     * Get URI for fetching shared videos of all contacts.
     * @return URI of this PATH
     */
    public static String getImplContactsSharedVideos() {
        return sImplContactsSharedVideos;
    }

    /**
     * Get URI for fetching photos of the library.
     * @return URI of this PATH
     */
    public static String getImplLibraryPhotos() {
        return sImplLibraryPhotos;
    }

    /**
     * Get URI for fetching videos of the library.
     * @return URI of this PATH
     */
    public static String getImplLibraryVideos() {
        return sImplLibraryVideos;
    }

    /**
     * Get account details to query PMO for its extended operations such as creating albums.
     * @return URI of this PATH
     */
    public static String getImplAccountDetails() {
        return sImplAccountDetails;
    }

    /**
     * @param pluginId plugin id
     * @return URI for specific account details
     */
    public static Uri getAccountDetailsForPlugin(String pluginId) {
        // Per-plugin details: <plugins>/<pluginId>/account_details. This is not the implementors
        // path used in getImplAccountDetails.
        Uri uri = getPluginUri(pluginId);
        return uri.buildUpon().appendEncodedPath("account_details")
                .build();
    }

    /**
     * @param pluginId plugin id
     * @param etagIn the etag
     * @return URI for specific albums
     */
    public static Uri getAllAlbumsForPlugin(String pluginId, String etagIn) {
        Uri uri = getPluginUri(pluginId);
        uri = uri.buildUpon().appendEncodedPath("albums").build();
        // A null etag leaves out the etag_in parameter entirely. A non-null value is added as a
        // query parameter, so it is encoded, unlike the path segments.
        if (etagIn != null) {
            uri = uri.buildUpon().appendQueryParameter("etag_in", etagIn)
                    .build();
        }
        return uri;
    }

    /**
     * @param pluginId plugin id
     * @param albumId the album id
     * @return URI for one specific album
     */
    public static Uri getOneAlbumForPlugin(String pluginId, String albumId) {
        // Passing null keeps etag_in out of single-album and deeper URIs. Every album-scoped
        // method builds on this one.
        Uri uri = getAllAlbumsForPlugin(pluginId, null);
        return uri.buildUpon().appendEncodedPath(albumId).build();
    }

    /**
     * Get URI for fetching all photos by me.
     * @param pluginId plugin id
     * @param etagIn the etag
     * @return URI for specific mePhotos
     */
    public static Uri getMePhotosForPlugin(String pluginId, String etagIn) {
        Uri uri = getPluginUri(pluginId);
        uri = uri.buildUpon().appendEncodedPath("me_photos")
                .build();
        if (etagIn != null) {
            uri = uri.buildUpon().appendQueryParameter("etag_in", etagIn)
                    .build();
        }
        return uri;
    }

    /**
     * Get URI for fetching all videos by me.
     * @param pluginId plugin id
     * @param etagIn the etag
     * @return URI for specific meVideos
     */
    public static Uri getMeVideosForPlugin(String pluginId, String etagIn) {
        Uri uri = getPluginUri(pluginId);
        uri = uri.buildUpon().appendEncodedPath("me_videos")
                .build();
        if (etagIn != null) {
            uri = uri.buildUpon().appendQueryParameter("etag_in", etagIn)
                    .build();
        }
        return uri;
    }

    /**
     * Get URI for fetching contacts recent photos.
     * @param pluginId plugin id
     * @param etagIn the etag
     * @return URI for specific contacts recent photos
     */
    public static Uri getContactsRecentPhotosForPlugin(String pluginId, String etagIn) {
        Uri uri = getPluginUri(pluginId);
        uri = uri.buildUpon().appendEncodedPath("contacts_recent_photos")
                .build();
        if (etagIn != null) {
            uri = uri.buildUpon().appendQueryParameter("etag_in", etagIn)
                    .build();
        }
        return uri;
    }

    /**
     * Get URI for fetching contacts recent videos.
     * @param pluginId plugin id
     * @param etagIn the etag
     * @return URI for specific contacts recent videos
     */
    public static Uri getContactsRecentVideosForPlugin(String pluginId, String etagIn) {
        Uri uri = getPluginUri(pluginId);
        uri = uri.buildUpon().appendEncodedPath("contacts_recent_videos")
                .build();
        if (etagIn != null) {
            uri = uri.buildUpon().appendQueryParameter("etag_in", etagIn)
                    .build();
        }
        return uri;
    }

    /**
     * Get URI for fetching library photos.
     * @param pluginId plugin id
     * @param etagIn the etag
     * @return URI for specific library photos
     */
    public static Uri getLibraryPhotosForPlugin(String pluginId, String etagIn) {
        Uri uri = getPluginUri(pluginId);
        uri = uri.buildUpon().appendEncodedPath("library_photos")
                .build();
        if (etagIn != null) {
            uri = uri.buildUpon().appendQueryParameter("etag_in", etagIn)
                    .build();
        }
        return uri;
    }

    /**
     * Get URI for fetching library videos.
     * @param pluginId plugin id
     * @param etagIn the etag
     * @return URI for specific library videos
     */
    public static Uri getLibraryVideosForPlugin(String pluginId, String etagIn) {
        Uri uri = getPluginUri(pluginId);
        uri = uri.buildUpon().appendEncodedPath("library_videos")
                .build();
        if (etagIn != null) {
            uri = uri.buildUpon().appendQueryParameter("etag_in", etagIn)
                    .build();
        }
        return uri;
    }

    /**
     * @param pluginId plugin id
     * @param photoId the photo id
     * @return URI for one specific photo in the library
     */
    public static Uri getLibraryPhoto(String pluginId, String photoId) {
        // Example: <plugins>/p/library_photos/<photoId>, with no etag_in.
        Uri uri = getLibraryPhotosForPlugin(pluginId, null);
        return uri.buildUpon().appendEncodedPath(photoId).build();
    }

    /**
     * @param pluginId plugin id
     * @param albumId the album id
     * @return URI for specific photos
     */
    public static Uri getAllPhotosForAlbum(String pluginId, String albumId) {
        Uri uri = getAllAlbumsForPlugin(pluginId, null);
        // Example: pluginId "p", albumId "a" gives <plugins>/p/albums/a/photos.
        return uri.buildUpon().appendEncodedPath(albumId)
                .appendEncodedPath("photos")
                .build();
    }

    /**
     * @param pluginId plugin id
     * @param albumId the album id
     * @return URI for specific subscribers
     */
    public static Uri getAllSubscribersForAlbum(String pluginId, String albumId) {
        Uri uri = getAllAlbumsForPlugin(pluginId, null);
        // Per-album subscribers: <plugins>/<pluginId>/albums/<albumId>/has_access.
        return uri.buildUpon().appendEncodedPath(albumId)
                .appendEncodedPath("has_access")
                .build();
    }

    /**
     * @param pluginId plugin id
     * @param albumId the album id
     * @param photoId the photo id
     * @return URI for one specific photo in an album
     */
    public static Uri getAlbumPhoto(String pluginId, String albumId, String photoId) {
        // Builds exactly the same URI as getOnePhotoForAlbum.
        Uri uri = getAllPhotosForAlbum(pluginId, albumId);
        return uri.buildUpon().appendEncodedPath(photoId).build();
    }

    /**
     * @param pluginId plugin id
     * @param albumId the album id
     * @return URI for specific videos
     */
    public static Uri getAllVideosForAlbum(String pluginId, String albumId) {
        Uri uri = getAllAlbumsForPlugin(pluginId, null);
        return uri.buildUpon().appendEncodedPath(albumId)
                .appendEncodedPath("videos")
                .build();
    }

    /**
     * Get URI for fetching all contacts shared albums for a user. Used for getting shared
     * albums.
     * @param pluginId plugin id
     * @param etagIn the etag
     * @return URI for specific sharedAlbums
     */
    public static Uri getAllContactsSharedAlbumsForPlugin(String pluginId, String etagIn) {
        Uri uri = getPluginUri(pluginId);
        uri = uri.buildUpon().appendEncodedPath("contacts_shared_albums")
                .build();
        if (etagIn != null) {
            uri = uri.buildUpon().appendQueryParameter("etag_in", etagIn)
                    .build();
        }
        return uri;
    }

    /**
     * Get URI for fetching all contacts shared photos from a specific contact.
     * @param pluginId plugin id
     * @param albumId the contact id
     * @return URI for fetching the contacts shared photos.
     */
    public static Uri getAllContactsSharedPhotosForPlugin(String pluginId, String albumId) {
        Uri uri = getPluginUri(pluginId);
        // Example: <plugins>/p/contacts_shared_albums/<albumId>/photos. There is no etag_in form
        // of this path.
        return uri.buildUpon().appendEncodedPath("contacts_shared_albums")
                .appendEncodedPath(albumId)
                .appendEncodedPath("photos")
                .build();
    }

    /**
     * Get URI for fetching all contacts shared videos from a specific contact.
     * @param pluginId plugin id
     * @param albumId the contact id
     * @return URI for fetching the contacts shared videos.
     */
    public static Uri getAllContactsSharedVideosForPlugin(String pluginId, String albumId) {
        Uri uri = getPluginUri(pluginId);
        return uri.buildUpon().appendEncodedPath("contacts_shared_albums")
                .appendEncodedPath(albumId)
                .appendEncodedPath("videos")
                .build();
    }

    /**
     * @param pluginId plugin id
     * @param albumId the album id
     * @param photoId the photo id
     * @return URI for one specific photo in an album
     */
    public static Uri getContactsSharedPhoto(String pluginId, String albumId, String photoId) {
        // Adds the photo id after the shared photos path:
        // .../contacts_shared_albums/<albumId>/photos/<photoId>.
        Uri uri = getAllContactsSharedPhotosForPlugin(pluginId, albumId);
        return uri.buildUpon().appendEncodedPath(photoId).build();
    }

    /**
     * @param pluginId plugin id
     * @param albumId the album id
     * @param photoId the photo id
     * @return URI for one specific photo in an album
     */
    public static Uri getOnePhotoForAlbum(String pluginId, String albumId, String photoId) {
        Uri uri = getAllPhotosForAlbum(pluginId, albumId);
        return uri.buildUpon().appendEncodedPath(photoId).build();
    }

    /**
     * @param pluginId plugin id
     * @param albumId the album id
     * @param videoId the video id
     * @return URI for one specific video in an album
     */
    public static Uri getOneVideoForAlbum(String pluginId, String albumId, String videoId) {
        Uri uri = getAllVideosForAlbum(pluginId, albumId);
        return uri.buildUpon().appendEncodedPath(videoId).build();
    }

    /**
     * Get URI for fetching all comments of a photo. Used for getting photo comments.
     * @param pluginId plugin id
     * @param albumId the album id
     * @param photoId the photo id
     * @return URI for specific photo comments
     */
    public static Uri getPhotoComments(String pluginId, String albumId, String photoId) {
        // Example: <plugins>/p/albums/a/photos/<photoId>/comments.
        Uri uri = getOnePhotoForAlbum(pluginId, albumId, photoId);
        return uri.buildUpon().appendEncodedPath("comments").build();
    }

    /**
     * Get URI for fetching all comments of a video. Used for getting video comments.
     * @param pluginId plugin id
     * @param albumId the album id
     * @param videoId the video id
     * @return URI for specific video comments
     */
    public static Uri getVideoComments(String pluginId, String albumId, String videoId) {
        // Same shape as photo comments, with videos in place of photos.
        Uri uri = getOneVideoForAlbum(pluginId, albumId, videoId);
        return uri.buildUpon().appendEncodedPath("comments").build();
    }

    /**
     * Get URI for fetching all comments of a photo or video under a given album segment.
     * @param pluginId plugin id
     * @param albumSegment the album segment
     * @param entryId the entry id
     * @return URI for specific comments
     */
    public static Uri getSpecialComments(String pluginId, String albumSegment, String entryId) {
        // No albums or photos segment is inserted here. The caller's albumSegment fills the whole
        // path between the plugin and the entry:
        // <plugins>/<pluginId>/<albumSegment>/<entryId>/comments. Since it is appended unescaped,
        // the segment may contain '/'.
        return getPluginUri(pluginId).buildUpon()
                .appendEncodedPath(albumSegment)
                .appendEncodedPath(entryId)
                .appendEncodedPath("comments").build();
    }

    /**
     * Get URI for fetching all likes of a photo.
     * @param pluginId plugin id
     * @param albumId the album id
     * @param photoId the photo id
     * @return URI for specific photo likes
     */
    public static Uri getPhotoLikes(String pluginId, String albumId, String photoId) {
        // Likes use the same single-photo path as comments, ending in likes.
        Uri uri = getOnePhotoForAlbum(pluginId, albumId, photoId);
        return uri.buildUpon().appendEncodedPath("likes").build();
    }

    /**
     * Get URI for fetching all likes of a video.
     * @param pluginId plugin id
     * @param albumId the album id
     * @param videoId the video id
     * @return URI for specific video likes
     */
    public static Uri getVideoLikes(String pluginId, String albumId, String videoId) {
        Uri uri = getOneVideoForAlbum(pluginId, albumId, videoId);
        return uri.buildUpon().appendEncodedPath("likes").build();
    }

    /**
     * Get URI for fetching all likes of a photo or video under a given album segment.
     * @param pluginId plugin id
     * @param albumSegment the album segment
     * @param entryId the entry id
     * @return URI for specific likes
     */
    public static Uri getSpecialLikes(String pluginId, String albumSegment, String entryId) {
        // Same path rule as getSpecialComments, ending in likes.
        return getPluginUri(pluginId).buildUpon()
                .appendEncodedPath(albumSegment)
                .appendEncodedPath(entryId)
                .appendEncodedPath("likes").build();
    }

    /**
     * Get URI for the current user's like of a photo.
     * @param pluginId plugin id
     * @param albumId the album id
     * @param photoId the photo id
     * @return URI for toggling photo likes
     */
    public static Uri getPhotoMyLike(String pluginId, String albumId, String photoId) {
        // my_like addresses the current user's own like, not the list of all likes.
        Uri uri = getOnePhotoForAlbum(pluginId, albumId, photoId);
        return uri.buildUpon().appendEncodedPath("my_like").build();
    }

    /**
     * Get URI for the current user's like of a video.
     * @param pluginId plugin id
     * @param albumId the album id
     * @param videoId the video id
     * @return URI for toggling video likes
     */
    public static Uri getVideoMyLike(String pluginId, String albumId, String videoId) {
        Uri uri = getOneVideoForAlbum(pluginId, albumId, videoId);
        return uri.buildUpon().appendEncodedPath("my_like").build();
    }

    /**
     * Get URI for the current user's like of a photo or video under a given album segment.
     * @param pluginId plugin id
     * @param albumSegment the album segment
     * @param entryId the entry id
     * @return URI for toggling like
     */
    public static Uri getSpecialMyLike(String pluginId, String albumSegment, String entryId) {
        // Same path rule as getSpecialComments, ending in my_like.
        return getPluginUri(pluginId).buildUpon()
            .appendEncodedPath(albumSegment)
            .appendEncodedPath(entryId)
            .appendEncodedPath("my_like").build();
    }
}
