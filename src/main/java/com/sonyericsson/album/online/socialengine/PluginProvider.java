/*
 * Maps content URIs for albums, photos, videos, comments, likes, access lists, account details and
 * metadata onto calls on a plugin implementation that a subclass supplies through
 * getImplementation. The constructor fills one UriMatcher with an integer route code per URI
 * shape. Each provider operation matches the URI to its code, reads album, media item, comment or
 * like ids from fixed path-segment positions, and calls the implementation. Results come back as a
 * row count, a new URI, an OnlineCursor or a Bundle. Media streams are requested through call(),
 * which turns the method string into a URI under the same authority and returns a pipe plus
 * response headers. PluginException from the implementation is caught and logged and becomes 0 or
 * null.
 */
package com.sonyericsson.album.online.socialengine;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.AlbumPluginApiCallbacks;
import com.sonyericsson.album.online.AlbumPluginApiCallbacks.AlbumType;
import com.sonyericsson.album.online.AlbumPluginApiCallbacks.MediaItemType;
import com.sonyericsson.album.online.AlbumPluginApiCallbacks.MediaVersion;
import com.sonyericsson.album.online.AlbumPluginApiCallbacks.PluginException;
import com.sonyericsson.album.online.MediaStreamResult;
import com.sonyericsson.album.online.socialengine.provider.OnlineCursor;
import com.sonyericsson.album.util.CancellationUtil;

import java.io.FileNotFoundException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.ParseException;

/**
 * ContentProvider for supporting implementations of social networks in
 * Album.
 */
public abstract class PluginProvider extends ContentProvider {
    // Indices used for accessing url path-segments
    private static final int INDEX_OF_ALBUM_ID_SEGMENT = 1;
    /**
     * For album paths, albums/{albumId}/photos/{itemId} splits into segments 0 "albums", 1
     * albumId, 2 "photos", 3 itemId, so the media item id sits at index 3. The same index is used
     * for contacts_shared_albums/{albumId}/videos/{itemId}, which has the same shape.
     */
    private static final int INDEX_OF_ALBUM_PATH_MEDIA_ITEM_ID_SEGMENT = 3;
    /**
     * Library paths have no album segment: library_photos/{itemId} gives 0 "library_photos" and 1
     * itemId, so the media item id is at index 1.
     */
    private static final int INDEX_OF_LIBRARY_PATH_MEDIA_ITEM_ID_SEGMENT = 1;
    /**
     * me_photos/{itemId} and me_videos/{itemId} put the media item id at index 1, as in the
     * library paths.
     */
    private static final int INDEX_OF_ME_PHOTOS_PATH_MEDIA_ITEM_ID_SEGMENT = 1;
    /**
     * contacts_recent_photos/{itemId} and contacts_recent_videos/{itemId} also carry the media
     * item id at index 1.
     */
    private static final int INDEX_OF_CONTACTS_RECENT_PATH_MEDIA_ITEM_ID_SEGMENT = 1;
    /**
     * albums/{albumId}/photos/{itemId}/comments/{commentId} gives segments 0 to 5, and the comment
     * id is the last one, at index 5.
     */
    private static final int INDEX_OF_ALBUM_PATH_COMMENT_ID_SEGMENT = 5;
    /**
     * library_photos/{itemId}/comments/{commentId} has four segments, so the comment id is at
     * index 3; the me and recent-contacts paths below have the same shape.
     */
    private static final int INDEX_OF_LIBRARY_PATH_COMMENT_ID_SEGMENT = 3;
    private static final int INDEX_OF_ME_MEDIA_ITEMS_PATH_COMMENT_ID_SEGMENT = 3;
    private static final int INDEX_OF_CONTACTS_RECENT_PATH_COMMENT_ID_SEGMENT = 3;
    /**
     * Like ids follow the same layout as comment ids:
     * albums/{albumId}/photos/{itemId}/likes/{likeId} puts the like id at index 5, and the three
     * shorter path families put it at index 3.
     */
    private static final int INDEX_OF_ALBUM_PATH_LIKE_ID_SEGMENT = 5;
    private static final int INDEX_OF_LIBRARY_PATH_LIKE_ID_SEGMENT = 3;
    private static final int INDEX_OF_ME_MEDIA_ITEMS_PATH_LIKE_ID_SEGMENT = 3;
    private static final int INDEX_OF_CONTACTS_RECENT_PATH_LIKE_ID_SEGMENT = 3;

    // a list of albums
    private static final int ALL_ALBUMS = 1;
    // a particular album
    private static final int SINGLE_ALBUM = 2;
    // a list of photos for an album
    private static final int ALL_PHOTOS_OF_AN_ALBUM = 3;
    // a particular photo
    private static final int SINGLE_PHOTO_OF_AN_ALBUM = 4;
    // my like, comments and likes for a photo of an album
    private static final int MY_LIKE_FOR_A_PHOTO_OF_AN_ALBUM = 5;
    /**
     * The route codes are only labels handed to UriMatcher and tested in the switches below. They
     * must be distinct from each other and from UriMatcher.NO_MATCH, but their numeric order means
     * nothing. Some families are numbered out of order, for example 33 to 37 in the
     * recent-contacts photo family.
     */
    private static final int ALL_COMMENTS_FOR_A_PHOTO_OF_AN_ALBUM = 6;
    private static final int SINGLE_COMMENT_FOR_A_PHOTO_OF_AN_ALBUM = 7;
    private static final int ALL_LIKES_FOR_A_PHOTO_OF_AN_ALBUM = 8;
    private static final int SINGLE_LIKE_FOR_A_PHOTO_OF_AN_ALBUM = 9;
    // paths for videos of an album
    private static final int ALL_VIDEOS_OF_AN_ALBUM = 10;
    /**
     * Video routes of a normal album match albums/{albumId}/videos/... with the same nine
     * sub-paths as the photo family, registered by buildCommonMatcher.
     */
    private static final int SINGLE_VIDEO_OF_AN_ALBUM = 11;
    private static final int MY_LIKE_FOR_A_VIDEO_OF_AN_ALBUM = 12;
    private static final int ALL_COMMENTS_FOR_A_VIDEO_OF_AN_ALBUM = 13;
    private static final int SINGLE_COMMENT_FOR_A_VIDEO_OF_AN_ALBUM = 14;
    private static final int ALL_LIKES_FOR_A_VIDEO_OF_AN_ALBUM = 15;
    private static final int SINGLE_LIKE_FOR_A_VIDEO_OF_AN_ALBUM = 16;

    // pathes for photos of/about me
    private static final int ALL_PHOTOS_OF_ME = 17;
    /**
     * Routes under me_photos, for example me_photos/{itemId}/likes, resolve to
     * AlbumType.PHOTOS_OF_ME in getAlbumTypeFromMatch and carry no album id.
     */
    private static final int SINGLE_PHOTO_OF_ME = 18;
    private static final int ALL_COMMENTS_FOR_A_PHOTO_OF_ME = 19;
    private static final int MY_LIKE_FOR_A_PHOTO_OF_ME = 20;
    private static final int SINGLE_COMMENT_FOR_A_PHOTO_OF_ME = 21;
    private static final int ALL_LIKES_FOR_A_PHOTO_OF_ME = 22;
    private static final int SINGLE_LIKE_FOR_A_PHOTO_OF_ME = 23;
    // pathes for videos of/about me
    private static final int ALL_VIDEOS_OF_ME = 24;
    private static final int SINGLE_VIDEO_OF_ME = 25;
    private static final int MY_LIKE_FOR_A_VIDEO_OF_ME = 26;
    private static final int ALL_COMMENTS_FOR_A_VIDEO_OF_ME = 27;
    private static final int SINGLE_COMMENT_FOR_A_VIDEO_OF_ME = 28;
    private static final int ALL_LIKES_FOR_A_VIDEO_OF_ME = 29;
    private static final int SINGLE_LIKE_FOR_A_VIDEO_OF_ME = 30;
    // paths for photos of contacts, shared with me
    private static final int ALL_PHOTOS_OF_CONTACTS_RECENT = 31;
    /**
     * Routes under contacts_recent_photos resolve to AlbumType.CONTACTS_RECENT and, like the me
     * and library routes, carry no album id in the path.
     */
    private static final int SINGLE_PHOTO_OF_CONTACTS_RECENT = 32;
    private static final int ALL_COMMENTS_FOR_A_PHOTO_OF_CONTACTS_RECENT = 35;
    private static final int MY_LIKE_FOR_A_PHOTO_OF_CONTACTS_RECENT = 33;
    private static final int SINGLE_COMMENT_FOR_A_PHOTO_OF_CONTACTS_RECENT = 34;
    private static final int ALL_LIKES_FOR_A_PHOTO_OF_CONTACTS_RECENT = 37;
    private static final int SINGLE_LIKE_FOR_A_PHOTO_OF_CONTACTS_RECENT = 36;
    // paths for videos of contacts, shared with me
    private static final int ALL_VIDEOS_OF_CONTACTS_RECENT = 38;
    private static final int SINGLE_VIDEO_OF_CONTACTS_RECENT = 39;
    private static final int ALL_COMMENTS_FOR_A_VIDEO_OF_CONTACTS_RECENT = 42;
    private static final int MY_LIKE_FOR_A_VIDEO_OF_CONTACTS_RECENT = 40;
    private static final int SINGLE_COMMENT_FOR_A_VIDEO_OF_CONTACTS_RECENT = 41;
    private static final int ALL_LIKES_FOR_A_VIDEO_OF_CONTACTS_RECENT = 44;
    private static final int SINGLE_LIKE_FOR_A_VIDEO_OF_CONTACTS_RECENT = 43;
    // paths for photos in your library
    private static final int ALL_PHOTOS_OF_LIBRARY = 45;
    /**
     * Routes under library_photos resolve to AlbumType.LIBRARY; delete handles the whole list and
     * single items for this family as well as for normal albums.
     */
    private static final int SINGLE_PHOTO_OF_LIBRARY = 46;
    private static final int ALL_COMMENTS_FOR_A_PHOTO_OF_LIBRARY = 47;
    private static final int MY_LIKE_FOR_A_PHOTO_OF_LIBRARY = 48;
    private static final int SINGLE_COMMENT_FOR_A_PHOTO_OF_LIBRARY = 49;
    private static final int ALL_LIKES_FOR_A_PHOTO_OF_LIBRARY = 50;
    private static final int SINGLE_LIKE_FOR_A_PHOTO_OF_LIBRARY = 51;
    // paths for videos in your library
    private static final int ALL_VIDEOS_OF_LIBRARY = 52;
    private static final int SINGLE_VIDEO_OF_LIBRARY = 53;
    private static final int ALL_COMMENTS_FOR_A_VIDEO_OF_LIBRARY = 55;
    private static final int MY_LIKE_FOR_A_VIDEO_OF_LIBRARY = 54;
    private static final int SINGLE_COMMENT_FOR_A_VIDEO_OF_LIBRARY = 56;
    private static final int ALL_LIKES_FOR_A_VIDEO_OF_LIBRARY = 57;
    private static final int SINGLE_LIKE_FOR_A_VIDEO_OF_LIBRARY = 58;

    // paths for photos in a shared contact album
    private static final int ALL_PHOTOS_OF_CONTACTS_SHARED_ALBUM = 61;
    /**
     * Routes under contacts_shared_albums/{albumId}/photos use the same segment positions as
     * normal albums, so album id and media item id are read from indices 1 and 3.
     */
    private static final int SINGLE_PHOTO_OF_CONTACTS_SHARED_ALBUM = 62;
    private static final int ALL_COMMENTS_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM = 64;
    private static final int MY_LIKE_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM = 63;
    private static final int SINGLE_COMMENT_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM = 65;
    private static final int ALL_LIKES_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM = 66;
    private static final int SINGLE_LIKE_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM = 67;
    // paths for videos in a shared contact albumm
    private static final int ALL_VIDEOS_OF_CONTACTS_SHARED_ALBUM = 68;
    private static final int SINGLE_VIDEO_OF_CONTACTS_SHARED_ALBUM = 69;
    private static final int ALL_COMMENTS_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM = 71;
    private static final int MY_LIKE_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM = 70;
    private static final int SINGLE_COMMENT_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM = 72;
    private static final int ALL_LIKES_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM = 73;
    private static final int SINGLE_LIKE_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM = 74;

    // A list of contacts shared albums
    private static final int ALL_CONTACTS_SHARED_ALBUMS = 59;
    // A single shared contacts album
    private static final int SINGLE_CONTACTS_SHARED_ALBUM = 60;

    // the meta data configuration
    private static final int META_DATA = 75;

    // Video content in recent contacts
    private static final int THUMB_FOR_A_VIDEO_OF_CONTACTS_RECENT = 76;
    /**
     * The thumbnail and content codes mark the .../thumbnail and .../content sub-paths of every
     * media item family. getType gives them stream MIME types, and call() serves them as pipes.
     */
    private static final int CONTENT_FOR_A_VIDEO_OF_CONTACTS_RECENT = 77;
    // Photo content embedded in album
    private static final int THUMB_FOR_A_PHOTO_OF_AN_ALBUM = 78;
    private static final int CONTENT_FOR_A_PHOTO_OF_AN_ALBUM = 79;
    // Video content embedded in album
    private static final int THUMB_FOR_A_VIDEO_OF_AN_ALBUM = 80;
    private static final int CONTENT_FOR_A_VIDEO_OF_AN_ALBUM = 81;
    // Photo content embedded in me photos
    private static final int THUMB_FOR_A_PHOTO_OF_ME = 82;
    private static final int CONTENT_FOR_A_PHOTO_OF_ME = 83;
    // Video content embedded in me videos
    private static final int THUMB_FOR_A_VIDEO_OF_ME = 84;
    private static final int CONTENT_FOR_A_VIDEO_OF_ME = 85;
    // Photo content embedded in recent contacts
    private static final int THUMB_FOR_A_PHOTO_OF_CONTACTS_RECENT = 86;
    private static final int CONTENT_FOR_A_PHOTO_OF_CONTACTS_RECENT = 87;
    // Photo content embedded in library
    private static final int THUMB_FOR_A_PHOTO_OF_LIBRARY = 88;
    private static final int CONTENT_FOR_A_PHOTO_OF_LIBRARY = 89;
    // Video content embedded in library
    private static final int THUMB_FOR_A_VIDEO_OF_LIBRARY = 90;
    private static final int CONTENT_FOR_A_VIDEO_OF_LIBRARY = 91;
    // Photo content embedded in shared contact
    private static final int THUMB_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM = 92;
    private static final int CONTENT_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM = 93;
    // Video content embedded in shared contact
    private static final int THUMB_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM = 94;
    private static final int CONTENT_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM = 95;
    // Access details for an album
    private static final int HAS_ACCESS = 96;
    // User information for an user
    private static final int ACCOUNT_DETAILS = 97;

    // A URI matcher for finding the correct URI
    private final UriMatcher mMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    // The authority string for this ContentProvider
    private final String mAuthority;

    /**
     * Registers every URI shape under the given authority before the provider can serve a request,
     * and keeps the authority so call() can rebuild URIs. A URI that matches none of these returns
     * UriMatcher.NO_MATCH, which every switch in this class treats as its default case.
     */
    protected PluginProvider(final String authority) {
        String pathToAlbums = "albums";
        mMatcher.addURI(authority, pathToAlbums, ALL_ALBUMS);
        String pathToSingleAlbum = pathToAlbums + "/*";
        mMatcher.addURI(authority, pathToSingleAlbum, SINGLE_ALBUM);
        String pathToPhotos = pathToSingleAlbum + "/photos";
        buildCommonMatcher(authority, pathToPhotos, ALL_PHOTOS_OF_AN_ALBUM,
                SINGLE_PHOTO_OF_AN_ALBUM, ALL_COMMENTS_FOR_A_PHOTO_OF_AN_ALBUM,
                MY_LIKE_FOR_A_PHOTO_OF_AN_ALBUM, SINGLE_COMMENT_FOR_A_PHOTO_OF_AN_ALBUM,
                ALL_LIKES_FOR_A_PHOTO_OF_AN_ALBUM, SINGLE_LIKE_FOR_A_PHOTO_OF_AN_ALBUM,
                THUMB_FOR_A_PHOTO_OF_AN_ALBUM, CONTENT_FOR_A_PHOTO_OF_AN_ALBUM);
        String pathToVideos = pathToSingleAlbum + "/videos";
        buildCommonMatcher(authority, pathToVideos, ALL_VIDEOS_OF_AN_ALBUM,
                SINGLE_VIDEO_OF_AN_ALBUM, ALL_COMMENTS_FOR_A_VIDEO_OF_AN_ALBUM,
                MY_LIKE_FOR_A_VIDEO_OF_AN_ALBUM, SINGLE_COMMENT_FOR_A_VIDEO_OF_AN_ALBUM,
                ALL_LIKES_FOR_A_VIDEO_OF_AN_ALBUM, SINGLE_LIKE_FOR_A_VIDEO_OF_AN_ALBUM,
                THUMB_FOR_A_VIDEO_OF_AN_ALBUM, CONTENT_FOR_A_VIDEO_OF_AN_ALBUM);

        // a path to a list of photos of the user
        String pathToPhotosOfMe = "me_photos";
        // me_photos is a top-level path, so its single-item routes look like me_photos/{itemId}
        // and the item id is at index 1.
        buildCommonMatcher(authority, pathToPhotosOfMe, ALL_PHOTOS_OF_ME, SINGLE_PHOTO_OF_ME,
                ALL_COMMENTS_FOR_A_PHOTO_OF_ME, MY_LIKE_FOR_A_PHOTO_OF_ME,
                SINGLE_COMMENT_FOR_A_PHOTO_OF_ME, ALL_LIKES_FOR_A_PHOTO_OF_ME,
                SINGLE_LIKE_FOR_A_PHOTO_OF_ME, THUMB_FOR_A_PHOTO_OF_ME, CONTENT_FOR_A_PHOTO_OF_ME);
        // a path to a list of videos of the user
        String pathToVideosOfMe = "me_videos";
        buildCommonMatcher(authority, pathToVideosOfMe, ALL_VIDEOS_OF_ME, SINGLE_VIDEO_OF_ME,
                ALL_COMMENTS_FOR_A_VIDEO_OF_ME, MY_LIKE_FOR_A_VIDEO_OF_ME,
                SINGLE_COMMENT_FOR_A_VIDEO_OF_ME, ALL_LIKES_FOR_A_VIDEO_OF_ME,
                SINGLE_LIKE_FOR_A_VIDEO_OF_ME, THUMB_FOR_A_VIDEO_OF_ME, CONTENT_FOR_A_VIDEO_OF_ME);

        // path to list photos that have been shared by contacts
        String pathToRecentPhotosOfContacts = "contacts_recent_photos";
        buildCommonMatcher(authority, pathToRecentPhotosOfContacts, ALL_PHOTOS_OF_CONTACTS_RECENT,
                SINGLE_PHOTO_OF_CONTACTS_RECENT, ALL_COMMENTS_FOR_A_PHOTO_OF_CONTACTS_RECENT,
                MY_LIKE_FOR_A_PHOTO_OF_CONTACTS_RECENT, SINGLE_COMMENT_FOR_A_PHOTO_OF_CONTACTS_RECENT,
                ALL_LIKES_FOR_A_PHOTO_OF_CONTACTS_RECENT, SINGLE_LIKE_FOR_A_PHOTO_OF_CONTACTS_RECENT,
                THUMB_FOR_A_PHOTO_OF_CONTACTS_RECENT, CONTENT_FOR_A_PHOTO_OF_CONTACTS_RECENT);
        // path to list videos that have been shared by contacts
        String pathToRecentVideosOfContacts = "contacts_recent_videos";
        buildCommonMatcher(authority, pathToRecentVideosOfContacts, ALL_VIDEOS_OF_CONTACTS_RECENT,
                SINGLE_VIDEO_OF_CONTACTS_RECENT, ALL_COMMENTS_FOR_A_VIDEO_OF_CONTACTS_RECENT,
                MY_LIKE_FOR_A_VIDEO_OF_CONTACTS_RECENT, SINGLE_COMMENT_FOR_A_VIDEO_OF_CONTACTS_RECENT,
                ALL_LIKES_FOR_A_VIDEO_OF_CONTACTS_RECENT, SINGLE_LIKE_FOR_A_VIDEO_OF_CONTACTS_RECENT,
                THUMB_FOR_A_VIDEO_OF_CONTACTS_RECENT, CONTENT_FOR_A_VIDEO_OF_CONTACTS_RECENT);

        // path to your own photos
        String pathToLibraryPhotos = "library_photos";
        buildCommonMatcher(authority, pathToLibraryPhotos, ALL_PHOTOS_OF_LIBRARY,
                SINGLE_PHOTO_OF_LIBRARY, ALL_COMMENTS_FOR_A_PHOTO_OF_LIBRARY,
                MY_LIKE_FOR_A_PHOTO_OF_LIBRARY, SINGLE_COMMENT_FOR_A_PHOTO_OF_LIBRARY,
                ALL_LIKES_FOR_A_PHOTO_OF_LIBRARY, SINGLE_LIKE_FOR_A_PHOTO_OF_LIBRARY,
                THUMB_FOR_A_PHOTO_OF_LIBRARY, CONTENT_FOR_A_PHOTO_OF_LIBRARY);
        // path to your own videos
        String pathToLibraryVideos = "library_videos";
        buildCommonMatcher(authority, pathToLibraryVideos, ALL_VIDEOS_OF_LIBRARY,
                SINGLE_VIDEO_OF_LIBRARY, ALL_COMMENTS_FOR_A_VIDEO_OF_LIBRARY,
                MY_LIKE_FOR_A_VIDEO_OF_LIBRARY, SINGLE_COMMENT_FOR_A_VIDEO_OF_LIBRARY,
                ALL_LIKES_FOR_A_VIDEO_OF_LIBRARY, SINGLE_LIKE_FOR_A_VIDEO_OF_LIBRARY,
                THUMB_FOR_A_VIDEO_OF_LIBRARY, CONTENT_FOR_A_VIDEO_OF_LIBRARY);

        // path to list contacts shared albums
        String pathToContactsSharedAlbums = "contacts_shared_albums";
        // The shared-albums family mirrors the albums family: a list path, a single-album path
        // with a wildcard, then photo and video sub-trees below the album.
        mMatcher.addURI(authority, pathToContactsSharedAlbums, ALL_CONTACTS_SHARED_ALBUMS);
        String pathToSingleContactsSharedAlbum = pathToContactsSharedAlbums + "/*";
        mMatcher.addURI(authority, pathToSingleContactsSharedAlbum, SINGLE_CONTACTS_SHARED_ALBUM);
        String pathToSharedContactsPhotos = pathToSingleContactsSharedAlbum + "/photos";
        buildCommonMatcher(authority, pathToSharedContactsPhotos, ALL_PHOTOS_OF_CONTACTS_SHARED_ALBUM,
                SINGLE_PHOTO_OF_CONTACTS_SHARED_ALBUM, ALL_COMMENTS_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM,
                MY_LIKE_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM, SINGLE_COMMENT_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM,
                ALL_LIKES_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM, SINGLE_LIKE_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM,
                THUMB_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM, CONTENT_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM);
        String pathToSharedContactsVideos = pathToSingleContactsSharedAlbum + "/videos";
        buildCommonMatcher(authority, pathToSharedContactsVideos, ALL_VIDEOS_OF_CONTACTS_SHARED_ALBUM,
                SINGLE_VIDEO_OF_CONTACTS_SHARED_ALBUM, ALL_COMMENTS_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM,
                MY_LIKE_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM, SINGLE_COMMENT_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM,
                ALL_LIKES_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM, SINGLE_LIKE_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM,
                THUMB_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM, CONTENT_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM);

        // the meta data configuration endpoint
        mMatcher.addURI(authority, "meta_data", META_DATA);

        // account information
        mMatcher.addURI(authority, "account_details", ACCOUNT_DETAILS);

        // access details
        mMatcher.addURI(authority, "albums/*/has_access", HAS_ACCESS);

        // call() needs the authority to build a content URI from its method string, so it is kept
        // after all routes are registered.
        mAuthority = authority;
    }

    private void buildCommonMatcher(final String authority, final String pathToPhotos,
            final int ALL_PHOTOS_OF_AN_ALBUM, final int SINGLE_PHOTO_OF_AN_ALBUM,
            final int ALL_COMMENTS_FOR_A_PHOTO_OF_AN_ALBUM, final int MY_LIKE_FOR_A_PHOTO_OF_AN_ALBUM,
            final int SINGLE_COMMENT_FOR_A_PHOTO_OF_AN_ALBUM, final int ALL_LIKES_FOR_A_PHOTO_OF_AN_ALBUM,
            final int SINGLE_LIKE_FOR_A_PHOTO_OF_AN_ALBUM, final int THUMB_FOR_A_PHOTO_OF_AN_ALBUM,
            final int CONTENT_FOR_A_PHOTO_OF_AN_ALBUM) {
        mMatcher.addURI(authority, pathToPhotos, ALL_PHOTOS_OF_AN_ALBUM);
        // The single-item wildcard is the base for every deeper route, so the media item id always
        // sits directly after the list segment.
        String pathToSinglePhoto = pathToPhotos + "/*";
        mMatcher.addURI(authority, pathToSinglePhoto, SINGLE_PHOTO_OF_AN_ALBUM);
        String pathToPhotoComments = pathToSinglePhoto + "/comments";
        mMatcher.addURI(authority, pathToPhotoComments, ALL_COMMENTS_FOR_A_PHOTO_OF_AN_ALBUM);
        String pathToPhotoMyLike = pathToSinglePhoto + "/my_like";
        mMatcher.addURI(authority, pathToPhotoMyLike, MY_LIKE_FOR_A_PHOTO_OF_AN_ALBUM);
        // The comment wildcard is appended to the comments path, so a single-comment URI is one
        // segment longer than the list of comments.
        String pathToPhotoACommments = pathToPhotoComments + "/*";
        mMatcher.addURI(authority, pathToPhotoACommments, SINGLE_COMMENT_FOR_A_PHOTO_OF_AN_ALBUM);
        String pathToPhotoLikes = pathToSinglePhoto + "/likes";
        mMatcher.addURI(authority, pathToPhotoLikes, ALL_LIKES_FOR_A_PHOTO_OF_AN_ALBUM);
        // Same pattern for likes: the like id is the segment after "likes".
        String pathToPhotoASLike = pathToPhotoLikes + "/*";
        mMatcher.addURI(authority, pathToPhotoASLike, SINGLE_LIKE_FOR_A_PHOTO_OF_AN_ALBUM);
        // The thumbnail and content sub-paths are what getType, query and call() treat as
        // streamable media.
        String pathToPhotoThumb = pathToSinglePhoto + "/thumbnail";
        mMatcher.addURI(authority, pathToPhotoThumb, THUMB_FOR_A_PHOTO_OF_AN_ALBUM);
        String pathToPhotoContent = pathToSinglePhoto + "/content";
        mMatcher.addURI(authority, pathToPhotoContent, CONTENT_FOR_A_PHOTO_OF_AN_ALBUM);
    }

    /**
     * Deletes only when the implementation reports an authenticated user. Otherwise, and for any
     * route not handled below, it returns 0. It handles photo lists and single photos of normal
     * albums and of the library, whole albums, and removal of user access. The count returned is
     * the number of ids sent when a bulk delete succeeds, 1 for a single item or album, or
     * whatever the implementation reports for access removal.
     */
    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        int nbrOfRowsDeleted = 0;
        AlbumPluginApiCallbacks impl = getImplementation();
        // The authentication check comes before matching, so an unauthenticated caller gets 0
        // without the URI being parsed.
        if (impl.isAuthenticated(getContext())) {
            int match = mMatcher.match(uri);
            AlbumType albumType = null;
            String albumId = null;
            String[] ids = null;
            try {
                List<String> pathSegments = uri.getPathSegments();
                switch (match) {
                    // This case falls through on purpose into the library case: the album id and
                    // the NORMAL type are set here, and the null check below keeps NORMAL. For the
                    // library route albumId stays null.
                    case ALL_PHOTOS_OF_AN_ALBUM:
                        albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                        albumType = AlbumType.NORMAL;
                    case ALL_PHOTOS_OF_LIBRARY:
                        if (albumType == null) {
                            // if we haven't set an album type from the match
                            // yet, i.e. this is a delete for ALL_PHOTOS_OF_LIBRARY
                            albumType = AlbumType.LIBRARY;
                        }
                        // The ids come from the media_item_ids query parameter as a
                        // comma-separated list. For example "p1, p2,p3" becomes "p1,p2,p3" once
                        // spaces are removed, and then the array {p1, p2, p3}. If the parameter is
                        // missing or empty, ids stays null.
                        String photoIds = uri.getQueryParameter("media_item_ids");
                        if (!TextUtils.isEmpty(photoIds)) {
                            // normlize the list of ids
                            photoIds = photoIds.replace(" ", "");
                            ids = photoIds.split(",");
                        }
                        // With no ids nothing is sent to the implementation and the count stays 0.
                        if (ids != null) {
                            // if we have a list of ids, delete the list of photos
                            if (impl.onDeleteMediaItemsOfAnAlbum(getContext(), albumType, albumId,
                                    MediaItemType.PHOTO,
                                    ids)) {
                                // The count reports how many ids were requested, not how many
                                // items the implementation actually removed; a false result leaves
                                // it at 0.
                                nbrOfRowsDeleted = ids.length;
                            }
                        }
                        break;
                    // Falls through into the library case in the same way as the list delete
                    // above, so one call site serves both album types.
                    case SINGLE_PHOTO_OF_AN_ALBUM:
                        albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                        albumType = AlbumType.NORMAL;
                    case SINGLE_PHOTO_OF_LIBRARY:
                        if (albumType == null) {
                            // if we haven't set an album type from the match
                            // yet, i.e. this is a delete for SINGLE_PHOTO_OF_LIBRARY
                            albumType = AlbumType.LIBRARY;
                        }
                        // The item id position depends on the match: for albums/a1/photos/p9 it is
                        // segment 3 ("p9"), and for library_photos/p9 it is segment 1.
                        String mediaItemId = getMediaItemIdForMatch(match, pathSegments);
                        // delete a single photo of an album
                        if (impl.onDeleteSingleMediaItemOfAnAlbum(getContext(), albumType,
                                albumId, MediaItemType.PHOTO, mediaItemId)) {
                            nbrOfRowsDeleted = 1;
                        }
                        break;
                    // For albums/{albumId} the album id is the last segment, so getLastPathSegment
                    // is enough here.
                    case SINGLE_ALBUM:
                        // delete a single album
                        albumId = uri.getLastPathSegment();
                        if (impl.onDeleteAlbum(getContext(), AlbumType.NORMAL, albumId)) {
                            nbrOfRowsDeleted = 1;
                        }
                        break;
                    // albums/{albumId}/has_access: segment 1 is the album id. User ids come from
                    // the user_ids query parameter, are stripped of spaces and split on commas. If
                    // the parameter is missing or empty, ids stays null and is passed on as null.
                    case HAS_ACCESS:
                        albumId = pathSegments.get(1);
                        String userIds = uri.getQueryParameter("user_ids");
                        if (!TextUtils.isEmpty(userIds)) {
                            // normalize the list of user ids
                            userIds = userIds.replace(" ", "");
                            ids = userIds.split(",");
                        }
                        // The implementation's return value is used directly as the number of rows
                        // deleted.
                        nbrOfRowsDeleted = impl.onRemoveAccessToAlbum(getContext(), albumId, ids);
                        break;
                    default:
                        break;
                }
            } catch (PluginException e) {
                // A PluginException is logged at debug level and the method still returns whatever
                // count was set before the failure, normally 0.
                Logger.d(MessageFormat.format("Failed to delete {0}, Exception: {1}",
                        uri.toString(), e.getMessage()));
            }
        }
        return nbrOfRowsDeleted;
    }

    /**
     * Only the thumbnail and content routes have a MIME type: image routes report an image stream
     * type and video routes a video stream type. Every other route, and any unmatched URI, gets
     * null. No authentication check is made here.
     */
    @Override
    public String getType(final Uri uri) {
        String mimeType = null;
        int match = mMatcher.match(uri);
        switch (match) {
            // The type for the image payload
            case CONTENT_FOR_A_PHOTO_OF_AN_ALBUM:
            case CONTENT_FOR_A_PHOTO_OF_ME:
            case CONTENT_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case CONTENT_FOR_A_PHOTO_OF_LIBRARY:
            case CONTENT_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case THUMB_FOR_A_PHOTO_OF_AN_ALBUM:
            case THUMB_FOR_A_PHOTO_OF_ME:
            case THUMB_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case THUMB_FOR_A_PHOTO_OF_LIBRARY:
            case THUMB_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
                mimeType = "vnd.sonymobile.contentstream.item/image";
                break;
            // The type used for the video payload
            case CONTENT_FOR_A_VIDEO_OF_AN_ALBUM:
            case CONTENT_FOR_A_VIDEO_OF_ME:
            case CONTENT_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case CONTENT_FOR_A_VIDEO_OF_LIBRARY:
            case CONTENT_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
            case THUMB_FOR_A_VIDEO_OF_AN_ALBUM:
            case THUMB_FOR_A_VIDEO_OF_ME:
            case THUMB_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case THUMB_FOR_A_VIDEO_OF_LIBRARY:
            case THUMB_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
                mimeType = "vnd.sonymobile.contentstream.item/video";
                break;
            default:
                break;
        }
        return mimeType;
    }

    /**
     * Creates albums, adds photos to a normal album, posts comments on photos or videos, and
     * grants album access. It returns the URI of the new row, or null when the user is not
     * authenticated, the route is not handled, the implementation reports failure or throws
     * PluginException.
     */
    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        Uri uriToNewlyInsertedRow = null;
        try {
            AlbumPluginApiCallbacks impl = getImplementation();
            if (impl.isAuthenticated(getContext())) {
                int match = mMatcher.match(uri);
                List<String> pathSegments = uri.getPathSegments();
                String albumId = null;
                // ids starts as an empty array rather than null, so the implementation always
                // receives an array even when no ids were supplied.
                String[] ids = new String[0];
                String commentText;
                String commentId;
                AlbumType albumType;
                switch (match) {
                    case ALL_PHOTOS_OF_AN_ALBUM:
                        // ALL_PHOTOS_OF_AN_ALBUM has {albumId} as path-segment
                        // at index 1
                        albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                        // Ids are read from the media_item_ids query parameter, not from the
                        // ContentValues; " a, b" becomes {a, b} after spaces are removed and the
                        // string is split.
                        String photoIdsAsString = uri
                                .getQueryParameter("media_item_ids");
                        if (!TextUtils.isEmpty(photoIdsAsString)) {
                            // normalize the list of ids
                            photoIdsAsString = photoIdsAsString.replace(" ", "");
                            ids = photoIdsAsString.split(",");
                        }
                        // Add MEDIA_ITEM_IDS if it was found
                        boolean photosAdded = impl.onInsertMediaItemsOfAnAlbum(getContext(),
                                AlbumType.NORMAL,
                                albumId, MediaItemType.PHOTO, ids);
                        if (photosAdded) {
                            // On success the same URI is returned with its query replaced by an
                            // empty one, so the media_item_ids parameter is not echoed back to the
                            // caller.
                            uriToNewlyInsertedRow =
                                    uri.buildUpon().query("").build();
                        }
                        break;
                    // A new album needs a "title" value in the ContentValues; the initial photo
                    // ids come from the media_item_ids query parameter, as for adding photos.
                    case ALL_ALBUMS:
                        // ALL_ALBUMS is the base for creating an album
                        String newAlbumTitle = values.getAsString("title");
                        String photoIdsList = uri.getQueryParameter(
                                "media_item_ids");
                        if (!TextUtils.isEmpty(photoIdsList)) {
                            // normalize the list of ids
                            photoIdsList = photoIdsList.replace(" ", "");
                            ids = photoIdsList.split(",");
                        }
                        // Add TITLE and MEDIA_ITEM_IDS if exists.
                        String createdAlbumId = impl.onInsertAlbum(getContext(), AlbumType.NORMAL,
                                newAlbumTitle, ids);
                        if (createdAlbumId != null) {
                            // The new album's URI is the list URI with the created id appended,
                            // for example albums plus "a42" gives albums/a42, with the query
                            // cleared. A null id from the implementation means failure and leaves
                            // the result null.
                            uriToNewlyInsertedRow = uri
                                    .buildUpon()
                                    .appendPath(createdAlbumId)
                                    .query("")
                                    .build();
                        }
                        break;
                    case ALL_COMMENTS_FOR_A_PHOTO_OF_AN_ALBUM:
                    case ALL_COMMENTS_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
                    case ALL_COMMENTS_FOR_A_PHOTO_OF_CONTACTS_RECENT:
                    case ALL_COMMENTS_FOR_A_PHOTO_OF_LIBRARY:
                    case ALL_COMMENTS_FOR_A_PHOTO_OF_ME:
                        // Without a "message" value nothing is posted and the method returns null.
                        if (values.containsKey("message")) {
                            // ALL_COMMENTS_FOR_A_PHOTO_OF_AN_ALBUM expects
                            // { "message" = Comment text }
                            commentText = values.getAsString("message");
                            // The album type comes from the route family, and the media item id
                            // comes from the family's own segment position through
                            // getMediaItemIdForMatch.
                            albumType = getAlbumTypeFromMatch(match);
                            albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                            commentId = impl.onInsertCommentOnAMediaItem(getContext(), albumId,
                                    albumType, MediaItemType.PHOTO,
                                    getMediaItemIdForMatch(match, pathSegments), commentText);
                            if (commentId != null) {
                                // The comment's URI is the comments list URI with the returned
                                // comment id appended, which matches the single-comment route of
                                // the same family.
                                uriToNewlyInsertedRow =
                                        uri.buildUpon()
                                                .appendPath(commentId)
                                                .build();
                            }
                        }
                        break;
                    case ALL_COMMENTS_FOR_A_VIDEO_OF_AN_ALBUM:
                    case ALL_COMMENTS_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
                    case ALL_COMMENTS_FOR_A_VIDEO_OF_CONTACTS_RECENT:
                    case ALL_COMMENTS_FOR_A_VIDEO_OF_LIBRARY:
                    case ALL_COMMENTS_FOR_A_VIDEO_OF_ME:
                        if (values.containsKey("message")) {
                            // ALL_COMMENTS_FOR_A_VIDEO_OF_AN_ALBUM expects
                            // { "message" = Comment text }
                            commentText = values.getAsString("message");
                            albumType = getAlbumTypeFromMatch(match);
                            albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                            commentId = impl.onInsertCommentOnAMediaItem(getContext(), albumId,
                                    albumType, MediaItemType.VIDEO,
                                    getMediaItemIdForMatch(match, pathSegments), commentText);
                            if (commentId != null) {
                                uriToNewlyInsertedRow =
                                        uri.buildUpon()
                                                .appendPath(commentId)
                                                .build();
                            }
                        }
                        break;
                    case HAS_ACCESS:
                        // HAS_ACCESS ends in {albumId}/has_access with userIds
                        // as a CSV string in the "_id" value
                        albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                        // The user ids arrive as one comma-separated string in the "_id" value;
                        // "u1, u2" becomes {u1, u2}. A missing value leaves the empty array from
                        // above.
                        String userIdList = values.getAsString("_id");
                        if (!TextUtils.isEmpty(userIdList)) {
                            // trim away spaces in list of user id:s
                            userIdList = userIdList.replace(" ", "");
                            // split the string into a list to handle alone
                            ids = userIdList.split(",");
                        }
                        if (impl.onAddAccessToAlbum(getContext(), albumId,
                                ids)) {
                            // On success the has_access URI itself is returned, since access
                            // entries have no separate row URI.
                            uriToNewlyInsertedRow = uri;
                        }
                }
            }
        } catch (PluginException e) {
            Logger.d(MessageFormat.format("Failed to insert {0}, Exception: {1}",
                    uri.toString(), e.getMessage()));
        }
        return uriToNewlyInsertedRow;
    }

    /**
     * No setup is needed at creation; routes are registered in the constructor, and the
     * implementation is fetched on each request through getImplementation.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Delegates to the cancellable overload with no cancellation signal, so both entry points
     * behave the same.
     */
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        return query(uri, projection, selection, selectionArgs, sortOrder, null);
    }

    /**
     * Builds an OnlineCursor for the resolved projection and lets the implementation fill it for
     * the matched route. It returns null when no projection can be resolved, when the user is not
     * authenticated (except for metadata), when the route is not handled, or when the
     * implementation throws PluginException. In each of those cases, once the cursor exists it is
     * closed before null is returned.
     */
    @Override
    public Cursor query(final Uri uri, String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder,
            final CancellationSignal cancellationSignal) {
        // Cancellation is checked once, before any work; a request already cancelled never reaches
        // the implementation.
        CancellationUtil.throwIfCanceled(cancellationSignal);

        int match = mMatcher.match(uri);
        // A null projection is replaced by the route's default columns. Routes with no default,
        // such as the video thumbnail and content routes or unmatched URIs, leave it null, and the
        // method then returns null.
        if (projection == null) {
            projection = getDefaultProjectionForMatch(match);
        }
        OnlineCursor cursor = null;
        if (projection != null) {
            AlbumPluginApiCallbacks impl = getImplementation();
            cursor = new OnlineCursor(projection);
            try {
                // Metadata is answered before the authentication check, so it can be read while
                // the user is signed out.
                if (match == META_DATA) {
                    // the meta data change is a specific case
                    impl.onQueryMetadata(getContext(), cursor, projection);
                } else {
                    if (impl.isAuthenticated(getContext())) {
                        List<String> pathSegments;
                        // The more_token and etag_in query parameters are passed to the
                        // implementation unchanged; each is null when the URI does not carry it.
                        String moreToken = uri.getQueryParameter("more_token");
                        String etagIn = uri.getQueryParameter("etag_in");
                        switch (match) {
                            case ALL_ALBUMS:
                            case ALL_CONTACTS_SHARED_ALBUMS:
                                // Both album lists use the same callback and differ only in album
                                // type; a null album id asks for the whole list.
                                AlbumType albumType = match == ALL_CONTACTS_SHARED_ALBUMS ?
                                        AlbumType.CONTACT_SHARED : AlbumType.NORMAL;
                                impl.onQueryAlbums(getContext(), cursor,
                                        projection, etagIn, moreToken, albumType, null);
                                break;
                            case SINGLE_CONTACTS_SHARED_ALBUM:
                            case SINGLE_ALBUM:
                                pathSegments = uri.getPathSegments();
                                // For albums/{albumId} and contacts_shared_albums/{albumId} the
                                // album id is segment 1, and it is passed to narrow the album
                                // query to one album.
                                String alId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                                impl.onQueryAlbums(getContext(), cursor,
                                        projection, etagIn, moreToken, match == SINGLE_CONTACTS_SHARED_ALBUM ?
                                                AlbumType.CONTACT_SHARED : AlbumType.NORMAL, alId);
                                break;
                            case ALL_PHOTOS_OF_CONTACTS_RECENT:
                            case ALL_PHOTOS_OF_CONTACTS_SHARED_ALBUM:
                            case ALL_PHOTOS_OF_AN_ALBUM:
                            case ALL_PHOTOS_OF_ME:
                            case ALL_PHOTOS_OF_LIBRARY:
                                String albumId = null;
                                pathSegments = uri.getPathSegments();
                                // Only normal and contact-shared albums have an album id in the
                                // path; for me, library and recent-contacts lists albumId stays
                                // null, because segment 1 there would not be an album id.
                                AlbumType projectedAlbumType = getAlbumTypeFromMatch(match);
                                if (projectedAlbumType == AlbumType.NORMAL
                                    || projectedAlbumType == AlbumType.CONTACT_SHARED) {
                                    albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                                }

                                getMediaItemIdForMatch(match, pathSegments);
                                impl.onQueryMediaItemsOfAnAlbum(getContext(), cursor,
                                        projection, etagIn, moreToken,
                                        projectedAlbumType, albumId, MediaItemType.PHOTO, null);
                                break;
                            case SINGLE_PHOTO_OF_CONTACTS_RECENT:
                            case SINGLE_PHOTO_OF_CONTACTS_SHARED_ALBUM:
                            case SINGLE_PHOTO_OF_AN_ALBUM:
                            case SINGLE_PHOTO_OF_ME:
                            case SINGLE_PHOTO_OF_LIBRARY:
                                albumId = null;
                                pathSegments = uri.getPathSegments();
                                projectedAlbumType = getAlbumTypeFromMatch(match);
                                if (projectedAlbumType == AlbumType.NORMAL
                                    || projectedAlbumType == AlbumType.CONTACT_SHARED) {
                                albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                                }

                                String mediaItemId = getMediaItemIdForMatch(match, pathSegments);
                                impl.onQueryMediaItemsOfAnAlbum(getContext(), cursor,
                                        projection, etagIn, moreToken,
                                        projectedAlbumType, albumId,
                                        MediaItemType.PHOTO, mediaItemId);
                                break;
                            case MY_LIKE_FOR_A_PHOTO_OF_CONTACTS_RECENT:
                            case MY_LIKE_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
                            case MY_LIKE_FOR_A_PHOTO_OF_AN_ALBUM:
                            case MY_LIKE_FOR_A_PHOTO_OF_ME:
                            case MY_LIKE_FOR_A_PHOTO_OF_LIBRARY:
                                albumId = null;
                                pathSegments = uri.getPathSegments();
                                projectedAlbumType = getAlbumTypeFromMatch(match);
                                if (projectedAlbumType == AlbumType.NORMAL
                                    || projectedAlbumType == AlbumType.CONTACT_SHARED) {
                                albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                                }
                                mediaItemId = getMediaItemIdForMatch(match, pathSegments);
                                // The like state is returned as a boolean from the callback, not
                                // written into the cursor by the implementation, so this code adds
                                // the single row itself.
                                boolean myLike = impl.onQueryMyLikeForAMediaItem(getContext(),
                                        albumId, projectedAlbumType, MediaItemType.PHOTO, mediaItemId);
                                // The cursor gets exactly one row with one Boolean value, which
                                // fits the default one-column projection {"is_liked"}.
                                cursor.addRow(new Object[] {Boolean.valueOf(myLike) });
                                break;
                            case MY_LIKE_FOR_A_VIDEO_OF_CONTACTS_RECENT:
                            case MY_LIKE_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
                            case MY_LIKE_FOR_A_VIDEO_OF_AN_ALBUM:
                            case MY_LIKE_FOR_A_VIDEO_OF_ME:
                            case MY_LIKE_FOR_A_VIDEO_OF_LIBRARY:
                                albumId = null;
                                pathSegments = uri.getPathSegments();
                                projectedAlbumType = getAlbumTypeFromMatch(match);
                                if (projectedAlbumType == AlbumType.NORMAL
                                    || projectedAlbumType == AlbumType.CONTACT_SHARED) {
                                albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                                }
                                mediaItemId = getMediaItemIdForMatch(match, pathSegments);
                                boolean videoLike = impl.onQueryMyLikeForAMediaItem(getContext(),
                                        albumId, projectedAlbumType, MediaItemType.VIDEO, mediaItemId);
                                cursor.addRow(new Object[] {Boolean.valueOf(videoLike) });
                                break;
                            case ALL_COMMENTS_FOR_A_PHOTO_OF_CONTACTS_RECENT:
                            case ALL_COMMENTS_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
                            case ALL_COMMENTS_FOR_A_PHOTO_OF_AN_ALBUM:
                            case ALL_COMMENTS_FOR_A_PHOTO_OF_ME:
                            case ALL_COMMENTS_FOR_A_PHOTO_OF_LIBRARY:
                                albumId = null;
                                pathSegments = uri.getPathSegments();
                                projectedAlbumType = getAlbumTypeFromMatch(match);
                                if (projectedAlbumType == AlbumType.NORMAL
                                    || projectedAlbumType == AlbumType.CONTACT_SHARED) {
                                albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                                }
                                mediaItemId = getMediaItemIdForMatch(match, pathSegments);
                                // The null comment id asks for all comments on the item. moreToken
                                // and etagIn go last in this callback, unlike the media and likes
                                // callbacks.
                                impl.onQueryCommentsForAMediaItem(getContext(), cursor,
                                        projection, albumId, projectedAlbumType,
                                        MediaItemType.PHOTO, mediaItemId, null, moreToken, etagIn);
                                break;
                            case ALL_COMMENTS_FOR_A_VIDEO_OF_CONTACTS_RECENT:
                            case ALL_COMMENTS_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
                            case ALL_COMMENTS_FOR_A_VIDEO_OF_AN_ALBUM:
                            case ALL_COMMENTS_FOR_A_VIDEO_OF_ME:
                            case ALL_COMMENTS_FOR_A_VIDEO_OF_LIBRARY:
                                albumId = null;
                                pathSegments = uri.getPathSegments();
                                projectedAlbumType = getAlbumTypeFromMatch(match);
                                if (projectedAlbumType == AlbumType.NORMAL
                                    || projectedAlbumType == AlbumType.CONTACT_SHARED) {
                                albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                                }
                                mediaItemId = getMediaItemIdForMatch(match, pathSegments);
                                impl.onQueryCommentsForAMediaItem(getContext(), cursor,
                                        projection, albumId, projectedAlbumType,
                                        MediaItemType.VIDEO, mediaItemId, null, moreToken, etagIn);
                                break;
                            case SINGLE_COMMENT_FOR_A_PHOTO_OF_CONTACTS_RECENT:
                            case SINGLE_COMMENT_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
                            case SINGLE_COMMENT_FOR_A_PHOTO_OF_AN_ALBUM:
                            case SINGLE_COMMENT_FOR_A_PHOTO_OF_ME:
                            case SINGLE_COMMENT_FOR_A_PHOTO_OF_LIBRARY:
                                String commentId = null;
                                albumId = null;
                                pathSegments = uri.getPathSegments();
                                projectedAlbumType = getAlbumTypeFromMatch(match);
                                if (projectedAlbumType == AlbumType.NORMAL
                                    || projectedAlbumType == AlbumType.CONTACT_SHARED) {
                                albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                                }
                                mediaItemId = getMediaItemIdForMatch(match, pathSegments);
                                // getCommentIdForMatch returns the comment segment for
                                // single-comment routes: albums/a1/photos/p2/comments/c3 gives
                                // "c3" from index 5, and me_photos/p2/comments/c3 gives "c3" from
                                // index 3.
                                commentId = getCommentIdForMatch(commentId, match, pathSegments);
                                impl.onQueryCommentsForAMediaItem(getContext(), cursor,
                                        projection, albumId, projectedAlbumType,
                                        MediaItemType.PHOTO, mediaItemId, commentId, moreToken, etagIn);
                                break;
                            case SINGLE_COMMENT_FOR_A_VIDEO_OF_CONTACTS_RECENT:
                            case SINGLE_COMMENT_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
                            case SINGLE_COMMENT_FOR_A_VIDEO_OF_AN_ALBUM:
                            case SINGLE_COMMENT_FOR_A_VIDEO_OF_ME:
                            case SINGLE_COMMENT_FOR_A_VIDEO_OF_LIBRARY:
                                commentId = null;
                                albumId = null;
                                pathSegments = uri.getPathSegments();
                                projectedAlbumType = getAlbumTypeFromMatch(match);
                                if (projectedAlbumType == AlbumType.NORMAL
                                    || projectedAlbumType == AlbumType.CONTACT_SHARED) {
                                albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                                }
                                mediaItemId = getMediaItemIdForMatch(match, pathSegments);
                                commentId = getCommentIdForMatch(commentId, match, pathSegments);
                                impl.onQueryCommentsForAMediaItem(getContext(), cursor,
                                        projection, albumId, projectedAlbumType,
                                        MediaItemType.VIDEO, mediaItemId, commentId, moreToken, etagIn);
                                break;
                            case ALL_LIKES_FOR_A_PHOTO_OF_CONTACTS_RECENT:
                            case ALL_LIKES_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
                            case ALL_LIKES_FOR_A_PHOTO_OF_AN_ALBUM:
                            case ALL_LIKES_FOR_A_PHOTO_OF_ME:
                            case ALL_LIKES_FOR_A_PHOTO_OF_LIBRARY:
                                albumId = null;
                                pathSegments = uri.getPathSegments();
                                projectedAlbumType = getAlbumTypeFromMatch(match);
                                if (projectedAlbumType == AlbumType.NORMAL
                                    || projectedAlbumType == AlbumType.CONTACT_SHARED) {
                                albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                                }
                                mediaItemId = getMediaItemIdForMatch(match, pathSegments);
                                // Passing null as the like id asks for all likes; the single-like
                                // cases below pass the id read from the path instead.
                                impl.onQueryLikesForAMediaItem(getContext(), cursor,
                                        projection, etagIn, moreToken,
                                        albumId, projectedAlbumType,
                                        MediaItemType.PHOTO, mediaItemId, null);
                                break;
                            case ALL_LIKES_FOR_A_VIDEO_OF_CONTACTS_RECENT:
                            case ALL_LIKES_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
                            case ALL_LIKES_FOR_A_VIDEO_OF_AN_ALBUM:
                            case ALL_LIKES_FOR_A_VIDEO_OF_ME:
                            case ALL_LIKES_FOR_A_VIDEO_OF_LIBRARY:
                                albumId = null;
                                pathSegments = uri.getPathSegments();
                                projectedAlbumType = getAlbumTypeFromMatch(match);
                                if (projectedAlbumType == AlbumType.NORMAL
                                    || projectedAlbumType == AlbumType.CONTACT_SHARED) {
                                albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                                }
                                mediaItemId = getMediaItemIdForMatch(match, pathSegments);
                                impl.onQueryLikesForAMediaItem(getContext(), cursor,
                                        projection, etagIn, moreToken,
                                        albumId, projectedAlbumType,
                                        MediaItemType.VIDEO, mediaItemId, null);
                                break;
                            case SINGLE_LIKE_FOR_A_PHOTO_OF_CONTACTS_RECENT:
                            case SINGLE_LIKE_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
                            case SINGLE_LIKE_FOR_A_PHOTO_OF_AN_ALBUM:
                            case SINGLE_LIKE_FOR_A_PHOTO_OF_ME:
                            case SINGLE_LIKE_FOR_A_PHOTO_OF_LIBRARY:
                                albumId = null;
                                pathSegments = uri.getPathSegments();
                                projectedAlbumType = getAlbumTypeFromMatch(match);
                                if (projectedAlbumType == AlbumType.NORMAL
                                    || projectedAlbumType == AlbumType.CONTACT_SHARED) {
                                albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                                }
                                mediaItemId = getMediaItemIdForMatch(match, pathSegments);
                                String likeId = null;
                                // For albums/a1/videos/v2/likes/l7 the like id is "l7" at index 5;
                                // for library_videos/v2/likes/l7 it is at index 3.
                                likeId = getLikeIdForMatch(likeId, match, pathSegments);
                                impl.onQueryLikesForAMediaItem(getContext(), cursor,
                                        projection, etagIn, moreToken,
                                        albumId, projectedAlbumType,
                                        MediaItemType.PHOTO, mediaItemId, likeId);
                                break;
                            case SINGLE_LIKE_FOR_A_VIDEO_OF_CONTACTS_RECENT:
                            case SINGLE_LIKE_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
                            case SINGLE_LIKE_FOR_A_VIDEO_OF_AN_ALBUM:
                            case SINGLE_LIKE_FOR_A_VIDEO_OF_ME:
                            case SINGLE_LIKE_FOR_A_VIDEO_OF_LIBRARY:
                                albumId = null;
                                pathSegments = uri.getPathSegments();
                                projectedAlbumType = getAlbumTypeFromMatch(match);
                                if (projectedAlbumType == AlbumType.NORMAL
                                    || projectedAlbumType == AlbumType.CONTACT_SHARED) {
                                albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                                }
                                mediaItemId = getMediaItemIdForMatch(match, pathSegments);
                                likeId = null;
                                likeId = getLikeIdForMatch(likeId, match, pathSegments);
                                impl.onQueryLikesForAMediaItem(getContext(), cursor,
                                        projection, etagIn, moreToken,
                                        albumId, projectedAlbumType,
                                        MediaItemType.VIDEO, mediaItemId, likeId);
                                break;
                            case ALL_VIDEOS_OF_AN_ALBUM:
                            case ALL_VIDEOS_OF_CONTACTS_RECENT:
                            case ALL_VIDEOS_OF_CONTACTS_SHARED_ALBUM:
                            case ALL_VIDEOS_OF_ME:
                            case ALL_VIDEOS_OF_LIBRARY:
                                albumId = null;
                                pathSegments = uri.getPathSegments();
                                projectedAlbumType = getAlbumTypeFromMatch(match);
                                if (projectedAlbumType == AlbumType.NORMAL
                                    || projectedAlbumType == AlbumType.CONTACT_SHARED) {
                                albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                                }

                                getMediaItemIdForMatch(match, pathSegments);
                                impl.onQueryMediaItemsOfAnAlbum(getContext(), cursor,
                                        projection, etagIn, moreToken,
                                        projectedAlbumType, albumId, MediaItemType.VIDEO, null);
                                break;
                            case SINGLE_VIDEO_OF_AN_ALBUM:
                            case SINGLE_VIDEO_OF_CONTACTS_RECENT:
                            case SINGLE_VIDEO_OF_CONTACTS_SHARED_ALBUM:
                            case SINGLE_VIDEO_OF_ME:
                            case SINGLE_VIDEO_OF_LIBRARY:
                                albumId = null;
                                pathSegments = uri.getPathSegments();
                                projectedAlbumType = getAlbumTypeFromMatch(match);
                                if (projectedAlbumType == AlbumType.NORMAL
                                    || projectedAlbumType == AlbumType.CONTACT_SHARED) {
                                albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                                }
                                mediaItemId = getMediaItemIdForMatch(match, pathSegments);
                                impl.onQueryMediaItemsOfAnAlbum(getContext(), cursor,
                                        projection, etagIn, moreToken,
                                        projectedAlbumType, albumId,
                                        MediaItemType.VIDEO, mediaItemId);
                                break;
                            // Media stream rows are served only for photo thumbnails and content
                            // in normal albums, the library and contact-shared albums. The other
                            // thumbnail and content routes reach the default case below and return
                            // null.
                            case CONTENT_FOR_A_PHOTO_OF_AN_ALBUM:
                            case CONTENT_FOR_A_PHOTO_OF_LIBRARY:
                            case THUMB_FOR_A_PHOTO_OF_AN_ALBUM:
                            case THUMB_FOR_A_PHOTO_OF_LIBRARY:
                            case CONTENT_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
                            case THUMB_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
                                albumId = null;
                                pathSegments = uri.getPathSegments();
                                projectedAlbumType = getAlbumTypeFromMatch(match);
                                if (projectedAlbumType == AlbumType.NORMAL
                                    || projectedAlbumType == AlbumType.CONTACT_SHARED) {
                                albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                                }
                                // The version defaults to the thumbnail and switches to full
                                // content only for the three content routes; for example
                                // albums/a1/photos/p2/content asks for MediaVersion.CONTENT.
                                MediaVersion version = MediaVersion.THUMBNAIL;
                                if (match == CONTENT_FOR_A_PHOTO_OF_AN_ALBUM
                                    || match == CONTENT_FOR_A_PHOTO_OF_LIBRARY || match == CONTENT_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM) {
                                    version = MediaVersion.CONTENT;
                                }
                                // NOTE: require the match position
                                // to retreive underlying id
                                mediaItemId = getMediaItemIdForMatch(match, pathSegments);
                                impl.onQueryMediaStream(getContext(), cursor,
                                        projection, albumId, mediaItemId, MediaItemType.PHOTO, version);
                                break;
                            case HAS_ACCESS:
                                // If viewing who (user) has access to an album
                                pathSegments = uri.getPathSegments();
                                albumId = pathSegments.get(1);
                                // A PluginException here is handled locally: it is logged at error
                                // level and a null cursor is returned, instead of going to the
                                // debug log in the outer handler.
                                try {
                                    impl.onQueryAccessToAlbum(getContext(), cursor, projection,
                                            etagIn,
                                            moreToken, AlbumType.NORMAL, albumId);
                                } catch (PluginException e) {
                                    Logger.e("Failed to query for users with access to an "
                                            + "Album. Exception=" + e.toString());
                                    cursor.close();
                                    cursor = null;
                                }
                                break;
                            case ACCOUNT_DETAILS:
                                // If looking for account details
                                impl.onQueryMyAccountDetails(getContext(), cursor, projection);
                                break;
                            // Unhandled routes, including unmatched URIs that still have a
                            // projection, release the cursor and return null.
                            default: // fall out
                                cursor.close();
                                cursor = null;
                        }
                    } else {
                        // Unauthenticated users get null for every route except metadata.
                        cursor.close();
                        cursor = null;
                    }
                }
            } catch (PluginException e) {
                // Any other PluginException is logged at debug level, and the partly filled cursor
                // is closed so that no half-built result is returned.
                Logger.d(MessageFormat.format("Failed to query {0}: {1}",
                        uri.toString(), e.getMessage()));
                cursor.close();
                cursor = null;
            }
        }
        return cursor;
    }

    /**
     * Maps each route code to the album family its path belongs to. Callers use the result to
     * choose the album type for the implementation and to decide whether segment 1 holds an album
     * id, which is true only for NORMAL and CONTACT_SHARED. Metadata, access, account and
     * unmatched codes are not listed and throw, so callers only pass codes from the families
     * below.
     */
    private AlbumType getAlbumTypeFromMatch(final int match) {
        AlbumType type = null;
        switch (match) {
            case ALL_ALBUMS:
            case SINGLE_ALBUM:
            case MY_LIKE_FOR_A_PHOTO_OF_AN_ALBUM:
            case ALL_PHOTOS_OF_AN_ALBUM:
            case SINGLE_PHOTO_OF_AN_ALBUM:
            case ALL_COMMENTS_FOR_A_PHOTO_OF_AN_ALBUM:
            case ALL_LIKES_FOR_A_PHOTO_OF_AN_ALBUM:
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_AN_ALBUM:
            case SINGLE_LIKE_FOR_A_PHOTO_OF_AN_ALBUM:
            case ALL_VIDEOS_OF_AN_ALBUM:
            case SINGLE_VIDEO_OF_AN_ALBUM:
            case MY_LIKE_FOR_A_VIDEO_OF_AN_ALBUM:
            case ALL_COMMENTS_FOR_A_VIDEO_OF_AN_ALBUM:
            case ALL_LIKES_FOR_A_VIDEO_OF_AN_ALBUM:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_AN_ALBUM:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_AN_ALBUM:
            case THUMB_FOR_A_PHOTO_OF_AN_ALBUM:
            case CONTENT_FOR_A_PHOTO_OF_AN_ALBUM:
            case THUMB_FOR_A_VIDEO_OF_AN_ALBUM:
            case CONTENT_FOR_A_VIDEO_OF_AN_ALBUM:
                type = AlbumType.NORMAL;
                break;
            case ALL_PHOTOS_OF_CONTACTS_RECENT:
            case SINGLE_PHOTO_OF_CONTACTS_RECENT:
            case ALL_COMMENTS_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case MY_LIKE_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case ALL_LIKES_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case SINGLE_LIKE_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case ALL_VIDEOS_OF_CONTACTS_RECENT:
            case SINGLE_VIDEO_OF_CONTACTS_RECENT:
            case ALL_COMMENTS_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case MY_LIKE_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case ALL_LIKES_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case CONTENT_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case THUMB_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case THUMB_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case CONTENT_FOR_A_PHOTO_OF_CONTACTS_RECENT:
                type = AlbumType.CONTACTS_RECENT;
                break;
            case ALL_PHOTOS_OF_LIBRARY:
            case SINGLE_PHOTO_OF_LIBRARY:
            case ALL_COMMENTS_FOR_A_PHOTO_OF_LIBRARY:
            case MY_LIKE_FOR_A_PHOTO_OF_LIBRARY:
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_LIBRARY:
            case ALL_LIKES_FOR_A_PHOTO_OF_LIBRARY:
            case SINGLE_LIKE_FOR_A_PHOTO_OF_LIBRARY:
            case ALL_VIDEOS_OF_LIBRARY:
            case SINGLE_VIDEO_OF_LIBRARY:
            case ALL_COMMENTS_FOR_A_VIDEO_OF_LIBRARY:
            case MY_LIKE_FOR_A_VIDEO_OF_LIBRARY:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_LIBRARY:
            case ALL_LIKES_FOR_A_VIDEO_OF_LIBRARY:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_LIBRARY:
            case THUMB_FOR_A_PHOTO_OF_LIBRARY:
            case THUMB_FOR_A_VIDEO_OF_LIBRARY:
            case CONTENT_FOR_A_PHOTO_OF_LIBRARY:
            case CONTENT_FOR_A_VIDEO_OF_LIBRARY:
                type = AlbumType.LIBRARY;
                break;
            case ALL_PHOTOS_OF_ME:
            case SINGLE_PHOTO_OF_ME:
            case ALL_COMMENTS_FOR_A_PHOTO_OF_ME:
            case MY_LIKE_FOR_A_PHOTO_OF_ME:
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_ME:
            case ALL_LIKES_FOR_A_PHOTO_OF_ME:
            case SINGLE_LIKE_FOR_A_PHOTO_OF_ME:
            case ALL_VIDEOS_OF_ME:
            case SINGLE_VIDEO_OF_ME:
            case ALL_COMMENTS_FOR_A_VIDEO_OF_ME:
            case MY_LIKE_FOR_A_VIDEO_OF_ME:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_ME:
            case ALL_LIKES_FOR_A_VIDEO_OF_ME:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_ME:
            case THUMB_FOR_A_PHOTO_OF_ME:
            case THUMB_FOR_A_VIDEO_OF_ME:
            case CONTENT_FOR_A_PHOTO_OF_ME:
            case CONTENT_FOR_A_VIDEO_OF_ME:
                type = AlbumType.PHOTOS_OF_ME;
                break;
            case ALL_CONTACTS_SHARED_ALBUMS:
            case SINGLE_CONTACTS_SHARED_ALBUM:
            case ALL_PHOTOS_OF_CONTACTS_SHARED_ALBUM:
            case SINGLE_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case ALL_COMMENTS_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case MY_LIKE_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case ALL_LIKES_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case SINGLE_LIKE_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case ALL_VIDEOS_OF_CONTACTS_SHARED_ALBUM:
            case SINGLE_VIDEO_OF_CONTACTS_SHARED_ALBUM:
            case ALL_COMMENTS_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
            case MY_LIKE_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
            case ALL_LIKES_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
            case THUMB_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case CONTENT_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case THUMB_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
            case CONTENT_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
                type = AlbumType.CONTACT_SHARED;
                break;
            default:
                // Reaching here means a caller passed a code outside the families above; the
                // unchecked exception goes straight to the provider's caller.
                throw new RuntimeException("Should not happend, unhandled match");
        }

        return type;
    }

    /**
     * Renames a normal album, sets the user's like on a photo or video, or switches metadata
     * publishing. It returns 1 for a successful rename or like change and 0 otherwise, including
     * for metadata and for unhandled routes. Authentication is checked per case, not up front.
     */
    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        int match = mMatcher.match(uri);
        int nbrOfRowsUpdated = 0;

        AlbumPluginApiCallbacks impl = getImplementation();
        try {
            String title;
            switch (match) {
                case SINGLE_ALBUM:
                    title = values.getAsString("title");
                    String albumId = uri.getLastPathSegment();
                    // A rename needs a non-empty "title" and an authenticated user; otherwise the
                    // implementation is not called and 0 is returned.
                    if (!TextUtils.isEmpty(title) && impl.isAuthenticated(getContext())) {
                        if (impl.onUpdateAlbum(getContext(), AlbumType.NORMAL, albumId, title)) {
                            nbrOfRowsUpdated = 1;
                        }
                    }
                    break;
                case MY_LIKE_FOR_A_PHOTO_OF_CONTACTS_RECENT:
                case MY_LIKE_FOR_A_PHOTO_OF_LIBRARY:
                case MY_LIKE_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
                case MY_LIKE_FOR_A_PHOTO_OF_ME:
                case MY_LIKE_FOR_A_PHOTO_OF_AN_ALBUM:
                    // MY_LIKE expects {like} as true or false
                    // with { "is_liked" = TRUE / FALSE }
                    Boolean isLiked = values.getAsBoolean("is_liked");
                    // A missing or unparsable "is_liked" value gives null from getAsBoolean and
                    // skips the update. The album id is read from segment 1 for every family.
                    if (isLiked != null && impl.isAuthenticated(getContext())) {
                        List<String> pathSegments = uri.getPathSegments();
                        AlbumType albumType = getAlbumTypeFromMatch(match);
                        albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                        // update my like on a photo
                        impl.onUpdateMyLikeOnAMediaItem(getContext(), albumId, albumType,
                                MediaItemType.PHOTO,
                                getMediaItemIdForMatch(match, pathSegments), isLiked);
                        // One row is reported as soon as the callback returns without throwing
                        // PluginException.
                        nbrOfRowsUpdated = 1;
                    }
                    break;
                case MY_LIKE_FOR_A_VIDEO_OF_CONTACTS_RECENT:
                case MY_LIKE_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
                case MY_LIKE_FOR_A_VIDEO_OF_ME:
                case MY_LIKE_FOR_A_VIDEO_OF_LIBRARY:
                case MY_LIKE_FOR_A_VIDEO_OF_AN_ALBUM:
                    isLiked = values.getAsBoolean("is_liked");
                    if (isLiked != null && impl.isAuthenticated(getContext())) {
                        List<String> pathSegments = uri.getPathSegments();
                        AlbumType albumType = getAlbumTypeFromMatch(match);
                        albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                        // update my like on a video
                        impl.onUpdateMyLikeOnAMediaItem(getContext(), albumId, albumType,
                                MediaItemType.VIDEO,
                                getMediaItemIdForMatch(match, pathSegments), isLiked);
                        nbrOfRowsUpdated = 1;
                    }
                    break;
                case META_DATA:
                    // The "enabled" value must be present: getAsBoolean returns a Boolean, and
                    // unboxing a missing value throws NullPointerException. This case does not
                    // check authentication and leaves the row count at 0.
                    boolean publishMetaData = values.getAsBoolean("enabled");
                    impl.onUpdateMetaData(getContext(), publishMetaData);
                    break;
                default:
                    break;
            }
        } catch (PluginException e) {
            Logger.d(MessageFormat.format("Failed to delete {0}, Exception: {1}",
                    uri.toString(), e.getMessage()));
        }
        return nbrOfRowsUpdated;
    }

    /**
     * Supplies the default column list that query uses when the caller passes no projection. Album
     * lists and single albums share one layout. Media lists from me, library and recent contacts
     * add owner columns, and video layouts add content_url. Routes that return null here cannot be
     * queried without an explicit projection.
     */
    private String[] getDefaultProjectionForMatch(final int match) {
        String[] projection = null;
        switch (match) {
            case ALL_ALBUMS:
            case ALL_CONTACTS_SHARED_ALBUMS:
                projection = new String[] {"_id",
                        "title",
                        "nbr_photos",
                        "date_created",
                        "date_updated",
                        "owner_name",
                        "owner_thumb" };
                break;
            case SINGLE_ALBUM:
            case SINGLE_CONTACTS_SHARED_ALBUM:
                projection = new String[] {"_id",
                        "title",
                        "nbr_photos",
                        "date_created",
                        "date_updated",
                        "owner_name",
                        "owner_thumb"};
                break;
            case ALL_PHOTOS_OF_AN_ALBUM:
            case ALL_PHOTOS_OF_CONTACTS_SHARED_ALBUM:
            case SINGLE_PHOTO_OF_AN_ALBUM:
            case SINGLE_PHOTO_OF_CONTACTS_RECENT:
            case SINGLE_PHOTO_OF_ME:
            case SINGLE_PHOTO_OF_CONTACTS_SHARED_ALBUM:
                projection = new String[] {
                        "_id",
                        "title",
                        "image_url",
                        "thumb_url",
                        "width",
                        "height",
                        "date_created",
                        "date_updated",
                        "rotation",
                        "mime_type"};
                break;
            case ALL_PHOTOS_OF_CONTACTS_RECENT:
            case ALL_PHOTOS_OF_ME:
            case ALL_PHOTOS_OF_LIBRARY:
            case SINGLE_PHOTO_OF_LIBRARY:
                projection = new String[] {
                        "_id",
                        "title",
                        "image_url",
                        "thumb_url",
                        "width",
                        "height",
                        "date_created",
                        "date_updated",
                        "rotation",
                        "mime_type",
                        "owner_name",
                        "owner_thumb"};
                break;
            case THUMB_FOR_A_PHOTO_OF_AN_ALBUM:
            case THUMB_FOR_A_PHOTO_OF_LIBRARY:
            case CONTENT_FOR_A_PHOTO_OF_AN_ALBUM:
            case CONTENT_FOR_A_PHOTO_OF_LIBRARY:
            case THUMB_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case CONTENT_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
                // Photo thumbnail and content queries return a single url column, which
                // onQueryMediaStream fills for the matching version.
                projection = new String[] {"url"};
                break;
            case ALL_VIDEOS_OF_AN_ALBUM:
            case ALL_VIDEOS_OF_CONTACTS_SHARED_ALBUM:
            case SINGLE_VIDEO_OF_AN_ALBUM:
            case SINGLE_VIDEO_OF_CONTACTS_RECENT:
            case SINGLE_VIDEO_OF_ME:
            case SINGLE_VIDEO_OF_CONTACTS_SHARED_ALBUM:
                projection = new String[] {
                        "_id",
                        "title",
                        "image_url",
                        "thumb_url",
                        "width",
                        "height",
                        "date_created",
                        "date_updated",
                        "rotation",
                        "mime_type",
                        "content_url"};
                break;
            case ALL_VIDEOS_OF_CONTACTS_RECENT:
            case ALL_VIDEOS_OF_ME:
            case ALL_VIDEOS_OF_LIBRARY:
            case SINGLE_VIDEO_OF_LIBRARY:
                projection = new String[] {
                        "_id",
                        "title",
                        "image_url",
                        "thumb_url",
                        "width",
                        "height",
                        "date_created",
                        "date_updated",
                        "rotation",
                        "mime_type",
                        "content_url",
                        "owner_name",
                        "owner_thumb"};
                break;
            case META_DATA:
                projection = new String[] {"enabled"};
                break;
            case MY_LIKE_FOR_A_PHOTO_OF_AN_ALBUM:
            case MY_LIKE_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case MY_LIKE_FOR_A_PHOTO_OF_LIBRARY:
            case MY_LIKE_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case MY_LIKE_FOR_A_PHOTO_OF_ME:
            case MY_LIKE_FOR_A_VIDEO_OF_AN_ALBUM:
            case MY_LIKE_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case MY_LIKE_FOR_A_VIDEO_OF_LIBRARY:
            case MY_LIKE_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
            case MY_LIKE_FOR_A_VIDEO_OF_ME:
                // The like state is a single column because query adds exactly one value per row
                // for these routes.
                projection = new String[] {"is_liked"};
                break;
            case ALL_COMMENTS_FOR_A_PHOTO_OF_AN_ALBUM:
            case ALL_COMMENTS_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case ALL_COMMENTS_FOR_A_PHOTO_OF_LIBRARY:
            case ALL_COMMENTS_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case ALL_COMMENTS_FOR_A_PHOTO_OF_ME:
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_AN_ALBUM:
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_LIBRARY:
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_ME:
            case ALL_COMMENTS_FOR_A_VIDEO_OF_AN_ALBUM:
            case ALL_COMMENTS_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case ALL_COMMENTS_FOR_A_VIDEO_OF_LIBRARY:
            case ALL_COMMENTS_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
            case ALL_COMMENTS_FOR_A_VIDEO_OF_ME:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_AN_ALBUM:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_LIBRARY:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_ME:
                projection = new String[] {"_id",
                        "message",
                        "owner_name",
                        "owner_thumb",
                        "date_created" };
                break;
            case ALL_LIKES_FOR_A_PHOTO_OF_AN_ALBUM:
            case ALL_LIKES_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case ALL_LIKES_FOR_A_PHOTO_OF_LIBRARY:
            case ALL_LIKES_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case ALL_LIKES_FOR_A_PHOTO_OF_ME:
            case SINGLE_LIKE_FOR_A_PHOTO_OF_AN_ALBUM:
            case SINGLE_LIKE_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case SINGLE_LIKE_FOR_A_PHOTO_OF_LIBRARY:
            case SINGLE_LIKE_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case SINGLE_LIKE_FOR_A_PHOTO_OF_ME:
            case ALL_LIKES_FOR_A_VIDEO_OF_AN_ALBUM:
            case ALL_LIKES_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case ALL_LIKES_FOR_A_VIDEO_OF_LIBRARY:
            case ALL_LIKES_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
            case ALL_LIKES_FOR_A_VIDEO_OF_ME:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_AN_ALBUM:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_LIBRARY:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_ME:
                projection = new String[] {"_id",
                        "owner_name",
                        "owner_thumb"};
                break;
            case THUMB_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case CONTENT_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case THUMB_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case CONTENT_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case CONTENT_FOR_A_VIDEO_OF_ME:
            case CONTENT_FOR_A_VIDEO_OF_LIBRARY:
            case CONTENT_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
            case THUMB_FOR_A_VIDEO_OF_ME:
            case THUMB_FOR_A_VIDEO_OF_LIBRARY:
            case THUMB_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
                // These stream routes have no default columns, so a query with a null projection
                // returns null; query does not serve them in any case.
                projection = null;
                break;
            case HAS_ACCESS:
                projection = new String[] { "_id",
                        "user_name",
                        "first_name",
                        "last_name",
                        "user_thumb",
                        "user_thumb_updated" };
                break;
            case ACCOUNT_DETAILS:
                projection = new String[] {"_id",
                        "name",
                        "first_name",
                        "last_name",
                        "thumbnail_image",
                        "user_id",
                        "used_space",
                        "max_space",
                };
                break;
            default:
                break;
        }
        return projection;
    }

    /**
     * Returns the like id from the path for single-like routes, or the likeId argument unchanged
     * for any other code. Album and shared-album paths hold it at index 5; the shorter families
     * hold it at index 3.
     */
    private String getLikeIdForMatch(final String likeId, final int match,
            final List<String> pathSegments) {
        String id = likeId;
        switch (match) {
            case SINGLE_LIKE_FOR_A_PHOTO_OF_AN_ALBUM:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_AN_ALBUM:
            case SINGLE_LIKE_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
                // Both photo and video variants share the index, because the videos sub-tree has
                // the same depth as photos.
                id = pathSegments.get(INDEX_OF_ALBUM_PATH_LIKE_ID_SEGMENT);
                break;
            case SINGLE_LIKE_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_CONTACTS_RECENT:
                id = pathSegments.get(INDEX_OF_CONTACTS_RECENT_PATH_LIKE_ID_SEGMENT);
                break;
            case SINGLE_LIKE_FOR_A_PHOTO_OF_LIBRARY:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_LIBRARY:
                id = pathSegments.get(INDEX_OF_LIBRARY_PATH_LIKE_ID_SEGMENT);
                break;
            case SINGLE_LIKE_FOR_A_PHOTO_OF_ME:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_ME:
                id = pathSegments.get(INDEX_OF_ME_MEDIA_ITEMS_PATH_LIKE_ID_SEGMENT);
                break;
            default:
                break;
        }
        return id;
    }

    /**
     * Same scheme as getLikeIdForMatch for comments: the comment id at index 5 for album and
     * shared-album paths, index 3 for the other families, and the passed-in value for any other
     * code.
     */
    private String getCommentIdForMatch(final String commentId, final int match,
            final List<String> pathSegments) {
        String id = commentId;
        switch (match) {
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_AN_ALBUM:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_AN_ALBUM:
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
                id = pathSegments.get(INDEX_OF_ALBUM_PATH_COMMENT_ID_SEGMENT);
                break;
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_CONTACTS_RECENT:
                id = pathSegments.get(INDEX_OF_CONTACTS_RECENT_PATH_COMMENT_ID_SEGMENT);
                break;
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_LIBRARY:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_LIBRARY:
                id = pathSegments.get(INDEX_OF_LIBRARY_PATH_COMMENT_ID_SEGMENT);
                break;
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_ME:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_ME:
                id = pathSegments.get(INDEX_OF_ME_MEDIA_ITEMS_PATH_COMMENT_ID_SEGMENT);
                break;
            default:
                break;
        }
        return id;
    }

    /**
     * Reads the media item id from the position fixed by the route family: index 3 for normal and
     * contact-shared album paths and index 1 for me, library and recent-contacts paths. Codes that
     * are not listed, such as the list routes and some content routes, return null. For example
     * albums/a1/videos/v5/likes gives "v5", and contacts_recent_photos/p8/my_like gives "p8".
     */
    private String getMediaItemIdForMatch(final int match, final List<String> pathSegments) {
        String mediaItemId = null;
        switch (match) {
            case SINGLE_LIKE_FOR_A_PHOTO_OF_AN_ALBUM:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_AN_ALBUM:
            case MY_LIKE_FOR_A_PHOTO_OF_AN_ALBUM:
            case MY_LIKE_FOR_A_VIDEO_OF_AN_ALBUM:
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_AN_ALBUM:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_AN_ALBUM:
            case SINGLE_PHOTO_OF_AN_ALBUM:
            case SINGLE_VIDEO_OF_AN_ALBUM:
            case CONTENT_FOR_A_VIDEO_OF_AN_ALBUM:
            case CONTENT_FOR_A_PHOTO_OF_AN_ALBUM:
            case ALL_LIKES_FOR_A_PHOTO_OF_AN_ALBUM:
            case ALL_LIKES_FOR_A_VIDEO_OF_AN_ALBUM:
            case ALL_COMMENTS_FOR_A_PHOTO_OF_AN_ALBUM:
            case ALL_COMMENTS_FOR_A_VIDEO_OF_AN_ALBUM:
            case THUMB_FOR_A_PHOTO_OF_AN_ALBUM:
            case THUMB_FOR_A_VIDEO_OF_AN_ALBUM:
            case THUMB_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case THUMB_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
            case CONTENT_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case CONTENT_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
                // Normal album routes and the shared-album thumbnail and content routes all put
                // the item at segment 3, after the album id and the media list name.
                mediaItemId = pathSegments.get(INDEX_OF_ALBUM_PATH_MEDIA_ITEM_ID_SEGMENT);
                break;
            case SINGLE_PHOTO_OF_CONTACTS_RECENT:
            case SINGLE_VIDEO_OF_CONTACTS_RECENT:
            case SINGLE_LIKE_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case MY_LIKE_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case MY_LIKE_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case ALL_COMMENTS_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case ALL_COMMENTS_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case ALL_LIKES_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case ALL_LIKES_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case THUMB_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case THUMB_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case CONTENT_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case CONTENT_FOR_A_VIDEO_OF_CONTACTS_RECENT:
                mediaItemId = pathSegments.get(INDEX_OF_CONTACTS_RECENT_PATH_MEDIA_ITEM_ID_SEGMENT);
                break;
            case SINGLE_PHOTO_OF_LIBRARY:
            case SINGLE_VIDEO_OF_LIBRARY:
            case CONTENT_FOR_A_VIDEO_OF_LIBRARY:
            case CONTENT_FOR_A_PHOTO_OF_LIBRARY:
            case SINGLE_LIKE_FOR_A_PHOTO_OF_LIBRARY:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_LIBRARY:
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_LIBRARY:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_LIBRARY:
            case MY_LIKE_FOR_A_PHOTO_OF_LIBRARY:
            case MY_LIKE_FOR_A_VIDEO_OF_LIBRARY:
            case ALL_COMMENTS_FOR_A_PHOTO_OF_LIBRARY:
            case ALL_COMMENTS_FOR_A_VIDEO_OF_LIBRARY:
            case ALL_LIKES_FOR_A_PHOTO_OF_LIBRARY:
            case ALL_LIKES_FOR_A_VIDEO_OF_LIBRARY:
            case THUMB_FOR_A_PHOTO_OF_LIBRARY:
            case THUMB_FOR_A_VIDEO_OF_LIBRARY:
                // Library paths have no album segment, so the item is segment 1, right after
                // library_photos or library_videos.
                mediaItemId = pathSegments.get(INDEX_OF_LIBRARY_PATH_MEDIA_ITEM_ID_SEGMENT);
                break;
            case SINGLE_PHOTO_OF_ME:
            case SINGLE_VIDEO_OF_ME:
            case CONTENT_FOR_A_PHOTO_OF_ME:
            case CONTENT_FOR_A_VIDEO_OF_ME:
            case SINGLE_LIKE_FOR_A_PHOTO_OF_ME:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_ME:
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_ME:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_ME:
            case MY_LIKE_FOR_A_PHOTO_OF_ME:
            case MY_LIKE_FOR_A_VIDEO_OF_ME:
            case ALL_COMMENTS_FOR_A_PHOTO_OF_ME:
            case ALL_COMMENTS_FOR_A_VIDEO_OF_ME:
            case ALL_LIKES_FOR_A_PHOTO_OF_ME:
            case ALL_LIKES_FOR_A_VIDEO_OF_ME:
            case THUMB_FOR_A_PHOTO_OF_ME:
            case THUMB_FOR_A_VIDEO_OF_ME:
                mediaItemId = pathSegments.get(INDEX_OF_ME_PHOTOS_PATH_MEDIA_ITEM_ID_SEGMENT);
                break;
            case SINGLE_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case MY_LIKE_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case ALL_COMMENTS_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case ALL_LIKES_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case SINGLE_LIKE_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case SINGLE_VIDEO_OF_CONTACTS_SHARED_ALBUM:
            case MY_LIKE_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
            case ALL_COMMENTS_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
            case ALL_LIKES_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
                // The remaining shared-album routes use the album layout, so the item is again at
                // index 3.
                mediaItemId = pathSegments.get(INDEX_OF_ALBUM_PATH_MEDIA_ITEM_ID_SEGMENT);
                break;
            default:
                break;
        }
        return mediaItemId;
    }

    /**
     * Serves thumbnail and content streams through the provider call mechanism. The method string
     * is a path such as albums/a1/photos/p2/thumbnail, and extras carry the request headers. It
     * returns a Bundle built by handleCall, or null when the user is not authenticated, the path
     * is not a stream route, or the implementation throws PluginException.
     */
    @Override
    public Bundle call(final String method, final String arg, final Bundle extras) {
        Bundle result = null;
        try {
            AlbumPluginApiCallbacks impl = getImplementation();
            Context context = getContext();
            if (impl.isAuthenticated(context)) {
                // The method string becomes the path of a content URI under this provider's
                // authority, so the same matcher and segment positions used for queries apply;
                // Uri.Builder.path keeps the slashes in the method string.
                Uri uri = new Uri.Builder()
                        .scheme(ContentResolver.SCHEME_CONTENT)
                        .authority(mAuthority)
                        .path(method)
                        .build();
                int match = mMatcher.match(uri);
                switch (match) {
                    case THUMB_FOR_A_PHOTO_OF_AN_ALBUM:
                    case THUMB_FOR_A_PHOTO_OF_CONTACTS_RECENT:
                    case THUMB_FOR_A_PHOTO_OF_LIBRARY:
                    case THUMB_FOR_A_PHOTO_OF_ME:
                    case THUMB_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
                        result = handleCall(context, impl, extras, uri, match,
                                MediaItemType.PHOTO, MediaVersion.THUMBNAIL);
                        break;
                    case CONTENT_FOR_A_PHOTO_OF_AN_ALBUM:
                    case CONTENT_FOR_A_PHOTO_OF_CONTACTS_RECENT:
                    case CONTENT_FOR_A_PHOTO_OF_LIBRARY:
                    case CONTENT_FOR_A_PHOTO_OF_ME:
                    case CONTENT_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
                        result = handleCall(context, impl, extras, uri, match,
                                MediaItemType.PHOTO, MediaVersion.CONTENT);
                        break;
                    case THUMB_FOR_A_VIDEO_OF_AN_ALBUM:
                    case THUMB_FOR_A_VIDEO_OF_CONTACTS_RECENT:
                    case THUMB_FOR_A_VIDEO_OF_LIBRARY:
                    case THUMB_FOR_A_VIDEO_OF_ME:
                    case THUMB_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
                        result = handleCall(context, impl, extras, uri, match,
                                MediaItemType.VIDEO, MediaVersion.THUMBNAIL);
                        break;
                    case CONTENT_FOR_A_VIDEO_OF_AN_ALBUM:
                    case CONTENT_FOR_A_VIDEO_OF_CONTACTS_RECENT:
                    case CONTENT_FOR_A_VIDEO_OF_LIBRARY:
                    case CONTENT_FOR_A_VIDEO_OF_ME:
                    case CONTENT_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
                        result = handleCall(context, impl, extras, uri, match,
                                MediaItemType.VIDEO, MediaVersion.CONTENT);
                        break;
                    default:
                        // Any non-stream path leaves through this exception, which the catch below
                        // absorbs, so the caller simply gets null.
                        throw new FileNotFoundException(uri.toString());
                }
            }
        } catch (FileNotFoundException e) {
            // Fail
        } catch (PluginException e) {
            // Fail
        }
        // result stays null on every failure path, including a header list mismatch inside
        // handleCall.
        return result;
    }

    /**
     * Resolves album type, album id and item id from the stream URI, turns the caller's header
     * name and value lists into Header objects, and asks the implementation for the stream. The
     * returned Bundle always has an int "result"; a result of 1 adds "file_descr", and any
     * non-zero result adds the response header lists when the implementation supplies headers.
     * extras must not be null, because it is read without a check.
     */
    private Bundle handleCall(final Context context, final AlbumPluginApiCallbacks impl,
            final Bundle extras, final Uri uri,
            final int match, final MediaItemType mediaItemType,
            final MediaVersion mediaVersion)
            throws PluginException, FileNotFoundException {
        List<String> pathSegments = uri.getPathSegments();
        AlbumType albumType = getAlbumTypeFromMatch(match);
        String albumId = null;
        // Only normal and contact-shared albums have an album id in the path; for the other
        // families albumId stays null.
        if (albumType == AlbumType.NORMAL || albumType == AlbumType.CONTACT_SHARED) {
            albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
        }
        String itemId = getMediaItemIdForMatch(match, pathSegments);
        Bundle retVal;
        // Header names and values travel as two parallel lists; if either is absent, no headers
        // are sent and the implementation receives null.
        ArrayList<String> headerNames = extras
                .getStringArrayList("request_header_names");
        ArrayList<String> headerValues = extras
                .getStringArrayList("request_header_values");
        Header[] headers = null;
        if (headerNames != null && headerValues != null) {
            int size = headerNames.size();
            int valuesSize = headerValues.size();
            // Lists of different lengths cannot be paired, so the request is dropped and null is
            // returned before the implementation is called.
            if (size != valuesSize) {
                return null;
            }
            headers = new Header[size];
            for (int i = 0; i < size; i++) {
                final String name = headerNames.get(i);
                final String value = headerValues.get(i);
                // Each header is a minimal Header carrying only a name and a value; getElements
                // returns an empty array, so no parsed header elements are available to the
                // implementation.
                headers[i] = new Header() {

                    @Override
                    public String getValue() {
                        return value;
                    }

                    @Override
                    public String getName() {
                        return name;
                    }

                    @Override
                    public HeaderElement[] getElements() throws ParseException {
                        return new HeaderElement[0];
                    }

                };
            }
        }
        // The implementation receives the album context, item type, version and headers, and
        // returns a MediaStreamResult holding a status, an optional pipe writer and optional
        // response headers.
        MediaStreamResult mediaStreamResult = impl.onRequestMediaStream(context, albumId, albumType, mediaItemType,
                itemId, mediaVersion, headers);
        // A null MediaStreamResult is reported as result 0, and the stream and header steps below
        // are then skipped.
        int result = mediaStreamResult != null ? mediaStreamResult.getResult() : 0;
        retVal = new Bundle();
        retVal.putInt("result", result);
        // Status 1 means data is available: openPipeHelper creates a pipe, runs the writer on a
        // background thread that writes into one end, and returns the read end, which goes into
        // the Bundle for the caller.
        if (result == 1) {
            // Open the pipe and set the file descriptor to the bundle
            ParcelFileDescriptor pipe = openPipeHelper(uri, null, null, null,
                    mediaStreamResult.getPipeWriter());
            retVal.putParcelable("file_descr", pipe);
        }
        // Response headers are copied for any non-zero status, not only for 1, so a caller can
        // read headers even when no stream is returned; names and values are stored as two lists
        // in the same order.
        if (result != 0) {
            Header[] xHeaders = mediaStreamResult.getResponseHeaders();
            if (xHeaders != null) {
                ArrayList<String> xHeaderNames = new ArrayList<String>();
                ArrayList<String> xHeaderValues = new ArrayList<String>();

                for (Header header : xHeaders) {
                    xHeaderNames.add(header.getName());
                    xHeaderValues.add(header.getValue());
                }
                retVal.putStringArrayList("response_header_names",
                        xHeaderNames);
                retVal.putStringArrayList(
                        "response_header_values", xHeaderValues);
            }
        }
        return retVal;
    }

    /**
     * @return the implementation of the {@link AlbumPluginApiCallbacks}
     *         interface.
     */
    protected abstract AlbumPluginApiCallbacks getImplementation();
}
