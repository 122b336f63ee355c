/*
 * Exposes a plugin's albums, media items, comments, likes, album access lists, metadata and
 * account details as a ContentProvider, and turns each request URI into a call on the
 * AlbumPluginApiCallbacks object that the subclass returns from getImplementation. The constructor
 * fills one UriMatcher with an integer code per path pattern. Each CRUD entry point then matches
 * the URI, reads album, media item, comment or like ids from fixed path-segment positions through
 * the helper switches, derives an AlbumType from the code and forwards the work. Queries return an
 * OnlineCursor built from the caller's projection or a per-code default, and call() serves
 * thumbnail and full-media streams as a Bundle that may carry a pipe descriptor. Most entry points
 * do nothing when the implementation reports it is not authenticated, and a PluginException from a
 * callback ends as a null or zero result instead of reaching the caller.
 */
package com.velnenor.socialengine.plugins.common;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.velnenor.socialengine.plugins.common.AlbumPluginApiCallbacks.AlbumType;
import com.velnenor.socialengine.plugins.common.AlbumPluginApiCallbacks.MediaItemType;
import com.velnenor.socialengine.plugins.common.AlbumPluginApiCallbacks.MediaVersion;
import com.velnenor.socialengine.plugins.common.AlbumPluginApiCallbacks.PluginException;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.ParseException;

/**
 * Subclasses pass their authority to the constructor and supply the callbacks. The matcher of one
 * instance only recognises URIs under that authority, so a subclass must use the same authority
 * string it is registered with.
 */
public abstract class PluginProvider extends ContentProvider {

    /**
     * Tag for the single Log.e call, made when listing the users who have access to an album
     * fails.
     */
    private static final String LOG_TAG = "PluginCommon";
    private static final boolean DEBUG = false;

    /**
     * Match codes 1 to 97, each registered to exactly one path pattern. The values only need to be
     * distinct and different from UriMatcher.NO_MATCH (-1). Nine codes per source (collection,
     * single item, comments, my like, single comment, likes, single like, thumbnail, content) are
     * registered through buildCommonMatcher, so the parameter position a code is passed in decides
     * which path it stands for.
     */
    private static final int ALL_ALBUMS = 1;
    private static final int SINGLE_ALBUM = 2;
    private static final int ALL_PHOTOS_OF_AN_ALBUM = 3;
    private static final int SINGLE_PHOTO_OF_AN_ALBUM = 4;
    private static final int MY_LIKE_FOR_A_PHOTO_OF_AN_ALBUM = 5;
    private static final int ALL_COMMENTS_FOR_A_PHOTO_OF_AN_ALBUM = 6;
    private static final int SINGLE_COMMENT_FOR_A_PHOTO_OF_AN_ALBUM = 7;
    private static final int ALL_LIKES_FOR_A_PHOTO_OF_AN_ALBUM = 8;
    private static final int SINGLE_LIKE_FOR_A_PHOTO_OF_AN_ALBUM = 9;
    private static final int ALL_VIDEOS_OF_AN_ALBUM = 10;
    private static final int SINGLE_VIDEO_OF_AN_ALBUM = 11;
    private static final int MY_LIKE_FOR_A_VIDEO_OF_AN_ALBUM = 12;
    private static final int ALL_COMMENTS_FOR_A_VIDEO_OF_AN_ALBUM = 13;
    private static final int SINGLE_COMMENT_FOR_A_VIDEO_OF_AN_ALBUM = 14;
    private static final int ALL_LIKES_FOR_A_VIDEO_OF_AN_ALBUM = 15;
    private static final int SINGLE_LIKE_FOR_A_VIDEO_OF_AN_ALBUM = 16;
    private static final int ALL_PHOTOS_OF_ME = 17;
    private static final int SINGLE_PHOTO_OF_ME = 18;
    private static final int ALL_COMMENTS_FOR_A_PHOTO_OF_ME = 19;
    private static final int MY_LIKE_FOR_A_PHOTO_OF_ME = 20;
    private static final int SINGLE_COMMENT_FOR_A_PHOTO_OF_ME = 21;
    private static final int ALL_LIKES_FOR_A_PHOTO_OF_ME = 22;
    private static final int SINGLE_LIKE_FOR_A_PHOTO_OF_ME = 23;
    private static final int ALL_VIDEOS_OF_ME = 24;
    private static final int SINGLE_VIDEO_OF_ME = 25;
    private static final int MY_LIKE_FOR_A_VIDEO_OF_ME = 26;
    private static final int ALL_COMMENTS_FOR_A_VIDEO_OF_ME = 27;
    private static final int SINGLE_COMMENT_FOR_A_VIDEO_OF_ME = 28;
    private static final int ALL_LIKES_FOR_A_VIDEO_OF_ME = 29;
    private static final int SINGLE_LIKE_FOR_A_VIDEO_OF_ME = 30;
    private static final int ALL_PHOTOS_OF_CONTACTS_RECENT = 31;
    private static final int SINGLE_PHOTO_OF_CONTACTS_RECENT = 32;
    private static final int MY_LIKE_FOR_A_PHOTO_OF_CONTACTS_RECENT = 33;
    private static final int SINGLE_COMMENT_FOR_A_PHOTO_OF_CONTACTS_RECENT = 34;
    private static final int ALL_COMMENTS_FOR_A_PHOTO_OF_CONTACTS_RECENT = 35;
    private static final int SINGLE_LIKE_FOR_A_PHOTO_OF_CONTACTS_RECENT = 36;
    private static final int ALL_LIKES_FOR_A_PHOTO_OF_CONTACTS_RECENT = 37;
    private static final int ALL_VIDEOS_OF_CONTACTS_RECENT = 38;
    private static final int SINGLE_VIDEO_OF_CONTACTS_RECENT = 39;
    private static final int MY_LIKE_FOR_A_VIDEO_OF_CONTACTS_RECENT = 40;
    private static final int SINGLE_COMMENT_FOR_A_VIDEO_OF_CONTACTS_RECENT = 41;
    private static final int ALL_COMMENTS_FOR_A_VIDEO_OF_CONTACTS_RECENT = 42;
    private static final int SINGLE_LIKE_FOR_A_VIDEO_OF_CONTACTS_RECENT = 43;
    private static final int ALL_LIKES_FOR_A_VIDEO_OF_CONTACTS_RECENT = 44;
    private static final int ALL_PHOTOS_OF_LIBRARY = 45;
    private static final int SINGLE_PHOTO_OF_LIBRARY = 46;
    private static final int ALL_COMMENTS_FOR_A_PHOTO_OF_LIBRARY = 47;
    private static final int MY_LIKE_FOR_A_PHOTO_OF_LIBRARY = 48;
    private static final int SINGLE_COMMENT_FOR_A_PHOTO_OF_LIBRARY = 49;
    private static final int ALL_LIKES_FOR_A_PHOTO_OF_LIBRARY = 50;
    private static final int SINGLE_LIKE_FOR_A_PHOTO_OF_LIBRARY = 51;
    private static final int ALL_VIDEOS_OF_LIBRARY = 52;
    private static final int SINGLE_VIDEO_OF_LIBRARY = 53;
    private static final int MY_LIKE_FOR_A_VIDEO_OF_LIBRARY = 54;
    private static final int ALL_COMMENTS_FOR_A_VIDEO_OF_LIBRARY = 55;
    private static final int SINGLE_COMMENT_FOR_A_VIDEO_OF_LIBRARY = 56;
    private static final int ALL_LIKES_FOR_A_VIDEO_OF_LIBRARY = 57;
    private static final int SINGLE_LIKE_FOR_A_VIDEO_OF_LIBRARY = 58;
    private static final int ALL_CONTACTS_SHARED_ALBUMS = 59;
    private static final int SINGLE_CONTACTS_SHARED_ALBUM = 60;
    private static final int ALL_PHOTOS_OF_CONTACTS_SHARED_ALBUM = 61;
    private static final int SINGLE_PHOTO_OF_CONTACTS_SHARED_ALBUM = 62;
    private static final int MY_LIKE_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM = 63;
    private static final int ALL_COMMENTS_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM = 64;
    private static final int SINGLE_COMMENT_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM = 65;
    private static final int ALL_LIKES_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM = 66;
    private static final int SINGLE_LIKE_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM = 67;
    private static final int ALL_VIDEOS_OF_CONTACTS_SHARED_ALBUM = 68;
    private static final int SINGLE_VIDEO_OF_CONTACTS_SHARED_ALBUM = 69;
    private static final int MY_LIKE_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM = 70;
    private static final int ALL_COMMENTS_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM = 71;
    private static final int SINGLE_COMMENT_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM = 72;
    private static final int ALL_LIKES_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM = 73;
    private static final int SINGLE_LIKE_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM = 74;
    /**
     * Fixed path with no ids. query answers it before the authentication check, and update
     * forwards it without one.
     */
    private static final int META_DATA = 75;
    /**
     * Thumbnail and content codes, 76 to 95, ten for photos and ten for videos. They are numbered
     * in no grouped order, so code switches below list them one by one rather than by range.
     */
    private static final int THUMB_FOR_A_VIDEO_OF_CONTACTS_RECENT = 76;
    private static final int CONTENT_FOR_A_VIDEO_OF_CONTACTS_RECENT = 77;
    private static final int THUMB_FOR_A_PHOTO_OF_AN_ALBUM = 78;
    private static final int CONTENT_FOR_A_PHOTO_OF_AN_ALBUM = 79;
    private static final int THUMB_FOR_A_VIDEO_OF_AN_ALBUM = 80;
    private static final int CONTENT_FOR_A_VIDEO_OF_AN_ALBUM = 81;
    private static final int THUMB_FOR_A_PHOTO_OF_ME = 82;
    private static final int CONTENT_FOR_A_PHOTO_OF_ME = 83;
    private static final int THUMB_FOR_A_VIDEO_OF_ME = 84;
    private static final int CONTENT_FOR_A_VIDEO_OF_ME = 85;
    private static final int THUMB_FOR_A_PHOTO_OF_CONTACTS_RECENT = 86;
    private static final int CONTENT_FOR_A_PHOTO_OF_CONTACTS_RECENT = 87;
    private static final int THUMB_FOR_A_PHOTO_OF_LIBRARY = 88;
    private static final int CONTENT_FOR_A_PHOTO_OF_LIBRARY = 89;
    private static final int THUMB_FOR_A_VIDEO_OF_LIBRARY = 90;
    private static final int CONTENT_FOR_A_VIDEO_OF_LIBRARY = 91;
    private static final int THUMB_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM = 92;
    private static final int CONTENT_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM = 93;
    private static final int THUMB_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM = 94;
    private static final int CONTENT_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM = 95;
    private static final int HAS_ACCESS = 96;
    private static final int ACCOUNT_DETAILS = 97;

    /**
     * Built once in the constructor and only read afterwards. Its root is NO_MATCH, so an unknown
     * URI yields -1 and falls to each switch's default handling.
     */
    private final UriMatcher mMatcher;
    /**
     * Kept so call() can rebuild a content URI under this provider's authority from the method
     * string.
     */
    private final String mAuthority;

    /**
     * Positions in Uri.getPathSegments(). Example: "albums/a1/photos/p9/likes/l4" splits into
     * [albums, a1, photos, p9, likes, l4], so the album id is at 1, the item at 3 and the like at
     * 5. The single-level sources, such as "library_photos/p9/comments/c2", put the item at 1 and
     * the comment at 3. Changing the depth of a registered pattern means changing the matching
     * constant here.
     */
    private static final int INDEX_OF_ALBUM_ID_SEGMENT = 1;
    private static final int INDEX_OF_ALBUM_PATH_LIKE_ID_SEGMENT = 5;
    private static final int INDEX_OF_ALBUM_PATH_COMMENT_ID_SEGMENT = 5;
    private static final int INDEX_OF_ALBUM_PATH_MEDIA_ITEM_ID_SEGMENT = 3;
    private static final int INDEX_OF_ME_PHOTOS_PATH_MEDIA_ITEM_ID_SEGMENT = 1;
    private static final int INDEX_OF_ME_MEDIA_ITEMS_PATH_LIKE_ID_SEGMENT = 3;
    private static final int INDEX_OF_ME_MEDIA_ITEMS_PATH_COMMENT_ID_SEGMENT = 3;
    private static final int INDEX_OF_CONTACTS_RECENT_PATH_LIKE_ID_SEGMENT = 3;
    private static final int INDEX_OF_CONTACTS_RECENT_PATH_COMMENT_ID_SEGMENT = 3;
    private static final int INDEX_OF_CONTACTS_RECENT_PATH_MEDIA_ITEM_ID_SEGMENT = 1;
    private static final int INDEX_OF_LIBRARY_PATH_LIKE_ID_SEGMENT = 3;
    private static final int INDEX_OF_LIBRARY_PATH_COMMENT_ID_SEGMENT = 3;
    private static final int INDEX_OF_LIBRARY_PATH_MEDIA_ITEM_ID_SEGMENT = 1;

    /**
     * Registers exactly 97 patterns, one per code: seven direct addURI calls plus ten
     * buildCommonMatcher calls of nine patterns each. In UriMatcher, "*" matches one path segment
     * of any text, so an album id or item id may be any non-slash string.
     */
    protected PluginProvider(String authority) {
        mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mMatcher.addURI(authority, "albums", ALL_ALBUMS);
        mMatcher.addURI(authority, "albums/*", SINGLE_ALBUM);
        // Album-based sources nest the items under "albums/<id>/photos", so the album id is
        // segment 1 and the item id is segment 3.
        buildCommonMatcher(authority, "albums/*/photos", ALL_PHOTOS_OF_AN_ALBUM, SINGLE_PHOTO_OF_AN_ALBUM, ALL_COMMENTS_FOR_A_PHOTO_OF_AN_ALBUM, MY_LIKE_FOR_A_PHOTO_OF_AN_ALBUM, SINGLE_COMMENT_FOR_A_PHOTO_OF_AN_ALBUM, ALL_LIKES_FOR_A_PHOTO_OF_AN_ALBUM, SINGLE_LIKE_FOR_A_PHOTO_OF_AN_ALBUM, THUMB_FOR_A_PHOTO_OF_AN_ALBUM, CONTENT_FOR_A_PHOTO_OF_AN_ALBUM);

        buildCommonMatcher(authority, "albums/*/videos", ALL_VIDEOS_OF_AN_ALBUM, SINGLE_VIDEO_OF_AN_ALBUM, ALL_COMMENTS_FOR_A_VIDEO_OF_AN_ALBUM, MY_LIKE_FOR_A_VIDEO_OF_AN_ALBUM, SINGLE_COMMENT_FOR_A_VIDEO_OF_AN_ALBUM, ALL_LIKES_FOR_A_VIDEO_OF_AN_ALBUM, SINGLE_LIKE_FOR_A_VIDEO_OF_AN_ALBUM, THUMB_FOR_A_VIDEO_OF_AN_ALBUM, CONTENT_FOR_A_VIDEO_OF_AN_ALBUM);

        // The me, contacts-recent and library sources have no album segment. The item id is their
        // second segment, and handlers that check the AlbumType leave the album id null for them.
        buildCommonMatcher(authority, "me_photos", ALL_PHOTOS_OF_ME, SINGLE_PHOTO_OF_ME, ALL_COMMENTS_FOR_A_PHOTO_OF_ME, MY_LIKE_FOR_A_PHOTO_OF_ME, SINGLE_COMMENT_FOR_A_PHOTO_OF_ME, ALL_LIKES_FOR_A_PHOTO_OF_ME, SINGLE_LIKE_FOR_A_PHOTO_OF_ME, THUMB_FOR_A_PHOTO_OF_ME, CONTENT_FOR_A_PHOTO_OF_ME);

        buildCommonMatcher(authority, "me_videos", ALL_VIDEOS_OF_ME, SINGLE_VIDEO_OF_ME, ALL_COMMENTS_FOR_A_VIDEO_OF_ME, MY_LIKE_FOR_A_VIDEO_OF_ME, SINGLE_COMMENT_FOR_A_VIDEO_OF_ME, ALL_LIKES_FOR_A_VIDEO_OF_ME, SINGLE_LIKE_FOR_A_VIDEO_OF_ME, THUMB_FOR_A_VIDEO_OF_ME, CONTENT_FOR_A_VIDEO_OF_ME);
        buildCommonMatcher(authority, "contacts_recent_photos", ALL_PHOTOS_OF_CONTACTS_RECENT, SINGLE_PHOTO_OF_CONTACTS_RECENT, ALL_COMMENTS_FOR_A_PHOTO_OF_CONTACTS_RECENT, MY_LIKE_FOR_A_PHOTO_OF_CONTACTS_RECENT, SINGLE_COMMENT_FOR_A_PHOTO_OF_CONTACTS_RECENT, ALL_LIKES_FOR_A_PHOTO_OF_CONTACTS_RECENT, SINGLE_LIKE_FOR_A_PHOTO_OF_CONTACTS_RECENT, THUMB_FOR_A_PHOTO_OF_CONTACTS_RECENT, CONTENT_FOR_A_PHOTO_OF_CONTACTS_RECENT);

        buildCommonMatcher(authority, "contacts_recent_videos", ALL_VIDEOS_OF_CONTACTS_RECENT, SINGLE_VIDEO_OF_CONTACTS_RECENT, ALL_COMMENTS_FOR_A_VIDEO_OF_CONTACTS_RECENT, MY_LIKE_FOR_A_VIDEO_OF_CONTACTS_RECENT, SINGLE_COMMENT_FOR_A_VIDEO_OF_CONTACTS_RECENT, ALL_LIKES_FOR_A_VIDEO_OF_CONTACTS_RECENT, SINGLE_LIKE_FOR_A_VIDEO_OF_CONTACTS_RECENT, THUMB_FOR_A_VIDEO_OF_CONTACTS_RECENT, CONTENT_FOR_A_VIDEO_OF_CONTACTS_RECENT);
        buildCommonMatcher(authority, "library_photos", ALL_PHOTOS_OF_LIBRARY, SINGLE_PHOTO_OF_LIBRARY, ALL_COMMENTS_FOR_A_PHOTO_OF_LIBRARY, MY_LIKE_FOR_A_PHOTO_OF_LIBRARY, SINGLE_COMMENT_FOR_A_PHOTO_OF_LIBRARY, ALL_LIKES_FOR_A_PHOTO_OF_LIBRARY, SINGLE_LIKE_FOR_A_PHOTO_OF_LIBRARY, THUMB_FOR_A_PHOTO_OF_LIBRARY, CONTENT_FOR_A_PHOTO_OF_LIBRARY);

        buildCommonMatcher(authority, "library_videos", ALL_VIDEOS_OF_LIBRARY, SINGLE_VIDEO_OF_LIBRARY, ALL_COMMENTS_FOR_A_VIDEO_OF_LIBRARY, MY_LIKE_FOR_A_VIDEO_OF_LIBRARY, SINGLE_COMMENT_FOR_A_VIDEO_OF_LIBRARY, ALL_LIKES_FOR_A_VIDEO_OF_LIBRARY, SINGLE_LIKE_FOR_A_VIDEO_OF_LIBRARY, THUMB_FOR_A_VIDEO_OF_LIBRARY, CONTENT_FOR_A_VIDEO_OF_LIBRARY);
        // Shared albums copy the layout of normal albums, so the same album-path index constants
        // apply to them.
        mMatcher.addURI(authority, "contacts_shared_albums", ALL_CONTACTS_SHARED_ALBUMS);
        mMatcher.addURI(authority, "contacts_shared_albums/*", SINGLE_CONTACTS_SHARED_ALBUM);
        buildCommonMatcher(authority, "contacts_shared_albums/*/photos", ALL_PHOTOS_OF_CONTACTS_SHARED_ALBUM, SINGLE_PHOTO_OF_CONTACTS_SHARED_ALBUM, ALL_COMMENTS_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM, MY_LIKE_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM, SINGLE_COMMENT_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM, ALL_LIKES_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM, SINGLE_LIKE_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM, THUMB_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM, CONTENT_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM);

        buildCommonMatcher(authority, "contacts_shared_albums/*/videos", ALL_VIDEOS_OF_CONTACTS_SHARED_ALBUM, SINGLE_VIDEO_OF_CONTACTS_SHARED_ALBUM, ALL_COMMENTS_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM, MY_LIKE_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM, SINGLE_COMMENT_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM, ALL_LIKES_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM, SINGLE_LIKE_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM, THUMB_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM, CONTENT_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM);
        // Single fixed paths with no ids; neither goes through buildCommonMatcher.
        mMatcher.addURI(authority, "meta_data", META_DATA);
        mMatcher.addURI(authority, "account_details", ACCOUNT_DETAILS);

        // The third segment is the literal "has_access", so the album id sits at the same position
        // 1 as in the media-item paths.
        mMatcher.addURI(authority, "albums/*/has_access", HAS_ACCESS);
        mAuthority = authority;
    }

    private void buildCommonMatcher(String authority, String allItems, int allItemsMatch, int singleItemMatch, int allComments, int myLike, int singleCommentMatch, int allLikes, int singleLikeMatch, int thumbMatch, int contentMatch) {
        mMatcher.addURI(authority, allItems, allItemsMatch);
        // Every deeper pattern is derived from singleItem. This keeps the item id exactly one
        // segment after the base path, which is where the index constants expect it.
        String singleItem = allItems + "/*";
        mMatcher.addURI(authority, singleItem, singleItemMatch);
        String comments = singleItem + "/comments";
        mMatcher.addURI(authority, comments, allComments);
        mMatcher.addURI(authority, singleItem + "/my_like", myLike);
        mMatcher.addURI(authority, comments + "/*", singleCommentMatch);
        String likes = singleItem + "/likes";
        mMatcher.addURI(authority, likes, allLikes);
        mMatcher.addURI(authority, likes + "/*", singleLikeMatch);
        mMatcher.addURI(authority, singleItem + "/thumbnail", thumbMatch);
        mMatcher.addURI(authority, singleItem + "/content", contentMatch);
    }

    /**
     * Deletes photos from a normal album or the library, deletes a whole normal album, or revokes
     * album access. The return value is the number of rows reported deleted. It is 0 when the
     * implementation is not authenticated, when the match is unknown, when a callback reports
     * failure, or when it throws PluginException.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int nbrOfRowsDeleted = 0;
        AlbumPluginApiCallbacks impl = getImplementation();
        if (!impl.isAuthenticated(getContext())) {
            return nbrOfRowsDeleted;
        }
        int match = mMatcher.match(uri);
        AlbumType albumType = null;
        String albumId = null;
        String[] mediaItemIds = null;
        try {
            // Fetched once for every branch. A successful match already guarantees the segment
            // count the index constants rely on.
            List<String> pathSegments = uri.getPathSegments();
            switch (match) {
                // The normal-album case sets the album id and type, then falls through into the
                // shared code below. The library case enters with albumType null, so the type is
                // derived from the match (LIBRARY) and albumId stays null.
                case ALL_PHOTOS_OF_AN_ALBUM:
                    albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                    albumType = AlbumType.NORMAL;
                    // falls through
                case ALL_PHOTOS_OF_LIBRARY:
                    if (albumType == null) {
                        albumType = getAlbumTypeFromMatch(match);
                    }
                    // The ids come from the "media_item_ids" query parameter, separated by commas,
                    // with every space removed before splitting. Example: "p1, p2,p3" becomes
                    // "p1,p2,p3" and then three ids, reported as 3 rows on success. A missing or
                    // empty parameter leaves mediaItemIds null, so nothing is deleted and 0 is
                    // returned. String.split drops trailing empty entries, so "p1,p2," yields two
                    // ids.
                    String mediaItemsIdsSegment = uri.getQueryParameter("media_item_ids");
                    if (!TextUtils.isEmpty(mediaItemsIdsSegment)) {
                        mediaItemIds = mediaItemsIdsSegment.replace(" ", "").split(",");
                    }
                    if (mediaItemIds != null) {
                        boolean success = impl.onDeleteMediaItemsOfAnAlbum(getContext(), albumType, albumId, MediaItemType.PHOTO, mediaItemIds);
                        if (success) {
                            // The count is the number of ids requested, not a count reported by
                            // the implementation.
                            nbrOfRowsDeleted = mediaItemIds.length;
                        }
                    }
                    break;
                // Same fall-through scheme as the photo collection. getMediaItemIdForMatch reads
                // the item from segment 3 for "albums/<id>/photos/<item>" and from segment 1 for
                // "library_photos/<item>".
                case SINGLE_PHOTO_OF_AN_ALBUM:
                    albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                    albumType = AlbumType.NORMAL;
                    // falls through
                case SINGLE_PHOTO_OF_LIBRARY:
                    if (albumType == null) {
                        albumType = getAlbumTypeFromMatch(match);
                    }
                    String itemId = getMediaItemIdForMatch(match, pathSegments);
                    // success is declared here in the scope of the whole switch block. The
                    // SINGLE_ALBUM case below assigns it again rather than declaring a new one.
                    boolean success = impl.onDeleteSingleMediaItemOfAnAlbum(getContext(), albumType, albumId, MediaItemType.PHOTO, itemId);
                    if (success) {
                        nbrOfRowsDeleted = 1;
                    }
                    break;
                case SINGLE_ALBUM:
                    // For "albums/a1" the last segment is "a1", the same value as segment 1.
                    albumId = uri.getLastPathSegment();
                    success = impl.onDeleteAlbum(getContext(), AlbumType.NORMAL, albumId);
                    if (success) {
                        nbrOfRowsDeleted = 1;
                    }
                    break;
                case HAS_ACCESS:
                    albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                    // The user ids come from the "user_ids" query parameter, split the same way as
                    // the media ids. A missing or empty parameter passes null to the
                    // implementation, whose returned count becomes the result unchanged.
                    String userIdsCSV = uri.getQueryParameter("user_ids");
                    String[] userIds = null;
                    if (!TextUtils.isEmpty(userIdsCSV)) {
                        userIds = userIdsCSV.replace(" ", "").split(",");
                    }
                    nbrOfRowsDeleted = impl.onRemoveAccessToAlbum(getContext(), albumId, userIds);
                    break;
                default:
                    nbrOfRowsDeleted = 0;
                    break;
            }
        } catch (PluginException e) {
        }
        // A PluginException leaves the count at 0, because every assignment above happens only
        // after its callback has returned.
        return nbrOfRowsDeleted;
    }

    /**
     * Only the 20 thumbnail and content codes get a type: the image item type for photo paths and
     * the video item type for video paths, with the same type for thumbnail and full content.
     * Every other URI, including unmatched ones, gets null.
     */
    @Override
    public String getType(Uri uri) {
        String mimeType = null;
        int match = mMatcher.match(uri);
        switch (match) {
            case THUMB_FOR_A_PHOTO_OF_AN_ALBUM:
            case CONTENT_FOR_A_PHOTO_OF_AN_ALBUM:
            case THUMB_FOR_A_PHOTO_OF_ME:
            case CONTENT_FOR_A_PHOTO_OF_ME:
            case THUMB_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case CONTENT_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case THUMB_FOR_A_PHOTO_OF_LIBRARY:
            case CONTENT_FOR_A_PHOTO_OF_LIBRARY:
            case THUMB_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case CONTENT_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
                mimeType = "vnd.sonymobile.contentstream.item/image";
                break;
            case THUMB_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case CONTENT_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case THUMB_FOR_A_VIDEO_OF_AN_ALBUM:
            case CONTENT_FOR_A_VIDEO_OF_AN_ALBUM:
            case THUMB_FOR_A_VIDEO_OF_ME:
            case CONTENT_FOR_A_VIDEO_OF_ME:
            case THUMB_FOR_A_VIDEO_OF_LIBRARY:
            case CONTENT_FOR_A_VIDEO_OF_LIBRARY:
            case THUMB_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
            case CONTENT_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
                mimeType = "vnd.sonymobile.contentstream.item/video";
                break;
        }
        return mimeType;
    }

    /**
     * Creates a normal album, adds photos to a normal album, posts a comment on any photo or
     * video, or grants album access. Returns a URI for the new row, or null when the
     * implementation is not authenticated, the match is not handled, the input is missing, a
     * callback fails, or a PluginException is thrown.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri uriToNewlyInsertedRow = null;
        try {
            AlbumPluginApiCallbacks implementation = getImplementation();
            if (!implementation.isAuthenticated(getContext())) {
                return null;
            }
            int match = mMatcher.match(uri);
            List<String> pathSegments = uri.getPathSegments();
            switch (match) {
                case ALL_ALBUMS:
                    // A null title is passed on to the implementation as it is. Photo ids for the
                    // new album are optional and come from the "media_item_ids" query parameter.
                    String title = values.getAsString("title");
                    String mediaItemIdsCSV = uri.getQueryParameter("media_item_ids");
                    String[] media = null;
                    if (!TextUtils.isEmpty(mediaItemIdsCSV)) {
                        media = mediaItemIdsCSV.replace(" ", "").split(",");
                    }
                    String newId = implementation.onInsertAlbum(getContext(), AlbumType.NORMAL, title, media);
                    if (newId != null) {
                        // The new id is appended and the query is replaced with an empty one, so
                        // the item list is not echoed back. Example:
                        // ".../albums?media_item_ids=p1,p2" with new id "a7" becomes
                        // ".../albums/a7" with an empty query.
                        uriToNewlyInsertedRow = uri.buildUpon().appendPath(newId).query("").build();
                    }
                    break;
                // Only photos of normal albums are handled. Inserting into other sources, or into
                // video collections, reaches no case and returns null.
                case ALL_PHOTOS_OF_AN_ALBUM:
                    String albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                    String mediaItemsId = uri.getQueryParameter("media_item_ids");
                    String[] mediaItems = null;
                    if (!TextUtils.isEmpty(mediaItemsId)) {
                        mediaItems = mediaItemsId.replace(" ", "").split(",");
                    }
                    if (mediaItems != null) {
                        boolean success = implementation.onInsertMediaItemsOfAnAlbum(getContext(), AlbumType.NORMAL, albumId, MediaItemType.PHOTO, mediaItems);
                        if (success) {
                            // No single new row id exists, so the collection URI itself, without
                            // its query, is returned.
                            uriToNewlyInsertedRow = uri.buildUpon().query("").build();
                        }
                    }
                    break;
                // Comment insertion needs a "message" value; without it nothing is called and null
                // is returned. The album type comes from the match and the item id from the
                // source-specific segment.
                case ALL_COMMENTS_FOR_A_PHOTO_OF_AN_ALBUM:
                case ALL_COMMENTS_FOR_A_PHOTO_OF_ME:
                case ALL_COMMENTS_FOR_A_PHOTO_OF_CONTACTS_RECENT:
                case ALL_COMMENTS_FOR_A_PHOTO_OF_LIBRARY:
                case ALL_COMMENTS_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
                    if (values.containsKey("message")) {
                        String comment = values.getAsString("message");
                        AlbumType albumType = getAlbumTypeFromMatch(match);
                        albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                        String itemId = getMediaItemIdForMatch(match, pathSegments);
                        String commentId = implementation.onInsertCommentOnAMediaItem(getContext(), albumId, albumType, MediaItemType.PHOTO, itemId, comment);
                        if (commentId != null) {
                            // The new comment id is appended to the comments URI, giving a path
                            // that matches the single-comment pattern of the same item. Example:
                            // ".../photos/p9/comments" plus "c5" gives
                            // ".../photos/p9/comments/c5". Unlike the album branches, the query is
                            // kept.
                            uriToNewlyInsertedRow = uri.buildUpon().appendPath(commentId).build();
                        }
                    }
                    break;
                case ALL_COMMENTS_FOR_A_VIDEO_OF_AN_ALBUM:
                case ALL_COMMENTS_FOR_A_VIDEO_OF_ME:
                case ALL_COMMENTS_FOR_A_VIDEO_OF_CONTACTS_RECENT:
                case ALL_COMMENTS_FOR_A_VIDEO_OF_LIBRARY:
                case ALL_COMMENTS_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
                    if (values.containsKey("message")) {
                        String comment = values.getAsString("message");
                        AlbumType albumType = getAlbumTypeFromMatch(match);
                        albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                        String itemId = getMediaItemIdForMatch(match, pathSegments);
                        String commentId = implementation.onInsertCommentOnAMediaItem(getContext(), albumId, albumType, MediaItemType.VIDEO, itemId, comment);
                        if (commentId != null) {
                            uriToNewlyInsertedRow = uri.buildUpon().appendPath(commentId).build();
                        }
                    }
                    break;
                // Unlike delete, insert reads the user ids from the _ID column of the values,
                // still as a comma-separated string with spaces removed. On success the request
                // URI itself is returned.
                case HAS_ACCESS:
                    albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                    String userIdsCSV = values.getAsString(BaseColumns._ID);
                    String[] userIds = null;
                    if (!TextUtils.isEmpty(userIdsCSV)) {
                        userIds = userIdsCSV.replace(" ", "").split(",");
                    }
                    boolean success = implementation.onAddAccessToAlbum(getContext(), albumId, userIds);
                    if (success) {
                        uriToNewlyInsertedRow = uri;
                    }
                    break;
            }
        } catch (PluginException e) {
        }
        return uriToNewlyInsertedRow;
    }

    /**
     * Nothing to prepare here. The matcher is built in the constructor, and the callbacks are
     * fetched anew in each request.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Resolves the projection first. A null projection takes the per-code default, and a code
     * without a default makes the whole query return null, as does an unmatched URI. The metadata
     * code is then answered before authentication is checked. Every other code needs
     * authentication and is dispatched to a callback that fills the cursor. Null is returned when
     * the implementation is not authenticated, for unhandled codes and on PluginException.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = mMatcher.match(uri);
        if (projection == null) {
            projection = getDefaultProjectionForMatch(match);
        }
        if (projection == null) {
            return null;
        }
        AlbumPluginApiCallbacks implementation = getImplementation();
        // The cursor's columns are fixed here from the final projection before any callback runs.
        // Callbacks only add rows to it.
        OnlineCursor onlCursor = new OnlineCursor(projection);
        try {
            // Metadata is answered even when the implementation reports it is not authenticated.
            if (match == META_DATA) {
                implementation.onQueryMetadata(getContext(), onlCursor, projection);
                return onlCursor;
            }
            if (!implementation.isAuthenticated(getContext())) {
                return null;
            }
            // Paging and caching values are passed on untouched, and each is null when its query
            // parameter is absent.
            String moreToken = uri.getQueryParameter("more_token");
            String etagIn = uri.getQueryParameter("etag_in");
            String albumId;
            String mediaItemId;
            String commentId;
            String likeId;
            switch (match) {
                // The single and list cases share one branch: a null albumId asks for every normal
                // album, and a non-null one asks for that album only.
                case SINGLE_ALBUM:
                case ALL_ALBUMS:
                    albumId = null;
                    if (match == SINGLE_ALBUM) {
                        albumId = uri.getPathSegments().get(INDEX_OF_ALBUM_ID_SEGMENT);
                    }
                    implementation.onQueryAlbums(getContext(), onlCursor, projection, etagIn, moreToken, AlbumType.NORMAL, albumId);
                    break;
                // Same as above for contacts' shared albums, which differ only in the AlbumType
                // passed.
                case SINGLE_CONTACTS_SHARED_ALBUM:
                case ALL_CONTACTS_SHARED_ALBUMS:
                    albumId = null;
                    if (match == SINGLE_CONTACTS_SHARED_ALBUM) {
                        albumId = uri.getPathSegments().get(INDEX_OF_ALBUM_ID_SEGMENT);
                    }
                    implementation.onQueryAlbums(getContext(), onlCursor, projection, etagIn, moreToken, AlbumType.CONTACT_SHARED, albumId);
                    break;
                case SINGLE_PHOTO_OF_AN_ALBUM:
                case SINGLE_PHOTO_OF_ME:
                case SINGLE_PHOTO_OF_CONTACTS_RECENT:
                case SINGLE_PHOTO_OF_LIBRARY:
                case SINGLE_PHOTO_OF_CONTACTS_SHARED_ALBUM:
                    // Only NORMAL and CONTACT_SHARED paths carry an album segment. For the me,
                    // contacts-recent and library sources albumId stays null, because their
                    // segment 1 is the item id.
                    List<String> pathSegments = uri.getPathSegments();
                    AlbumType albumType = getAlbumTypeFromMatch(match);
                    albumId = null;
                    if (albumType == AlbumType.NORMAL || albumType == AlbumType.CONTACT_SHARED) {
                        albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                    }
                    mediaItemId = getMediaItemIdForMatch(match, pathSegments);
                    implementation.onQueryMediaItemsOfAnAlbum(getContext(), onlCursor, projection, etagIn, moreToken, albumType, albumId, MediaItemType.PHOTO, mediaItemId);
                    break;
                // Collection branch: the item id passed to the callback is the literal null, which
                // asks for the whole list. getMediaItemIdForMatch also returns null for these
                // codes.
                case ALL_PHOTOS_OF_CONTACTS_SHARED_ALBUM:
                case ALL_PHOTOS_OF_AN_ALBUM:
                case ALL_PHOTOS_OF_ME:
                case ALL_PHOTOS_OF_CONTACTS_RECENT:
                case ALL_PHOTOS_OF_LIBRARY:
                    pathSegments = uri.getPathSegments();
                    albumType = getAlbumTypeFromMatch(match);
                    albumId = null;
                    if (albumType == AlbumType.NORMAL || albumType == AlbumType.CONTACT_SHARED) {
                        albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                    }
                    mediaItemId = getMediaItemIdForMatch(match, pathSegments);
                    implementation.onQueryMediaItemsOfAnAlbum(getContext(), onlCursor, projection, etagIn, moreToken, albumType, albumId, MediaItemType.PHOTO, null);
                    break;
                case SINGLE_VIDEO_OF_AN_ALBUM:
                case SINGLE_VIDEO_OF_ME:
                case SINGLE_VIDEO_OF_CONTACTS_RECENT:
                case SINGLE_VIDEO_OF_LIBRARY:
                case SINGLE_VIDEO_OF_CONTACTS_SHARED_ALBUM:
                    pathSegments = uri.getPathSegments();
                    albumType = getAlbumTypeFromMatch(match);
                    albumId = null;
                    if (albumType == AlbumType.NORMAL || albumType == AlbumType.CONTACT_SHARED) {
                        albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                    }
                    mediaItemId = getMediaItemIdForMatch(match, pathSegments);
                    implementation.onQueryMediaItemsOfAnAlbum(getContext(), onlCursor, projection, etagIn, moreToken, albumType, albumId, MediaItemType.VIDEO, mediaItemId);
                    break;
                case ALL_VIDEOS_OF_AN_ALBUM:
                case ALL_VIDEOS_OF_ME:
                case ALL_VIDEOS_OF_CONTACTS_RECENT:
                case ALL_VIDEOS_OF_LIBRARY:
                case ALL_VIDEOS_OF_CONTACTS_SHARED_ALBUM:
                    pathSegments = uri.getPathSegments();
                    albumType = getAlbumTypeFromMatch(match);
                    albumId = null;
                    if (albumType == AlbumType.NORMAL || albumType == AlbumType.CONTACT_SHARED) {
                        albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                    }
                    mediaItemId = getMediaItemIdForMatch(match, pathSegments);
                    implementation.onQueryMediaItemsOfAnAlbum(getContext(), onlCursor, projection, etagIn, moreToken, albumType, albumId, MediaItemType.VIDEO, null);
                    break;
                case MY_LIKE_FOR_A_PHOTO_OF_AN_ALBUM:
                case MY_LIKE_FOR_A_PHOTO_OF_ME:
                case MY_LIKE_FOR_A_PHOTO_OF_CONTACTS_RECENT:
                case MY_LIKE_FOR_A_PHOTO_OF_LIBRARY:
                case MY_LIKE_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
                    pathSegments = uri.getPathSegments();
                    albumType = getAlbumTypeFromMatch(match);
                    albumId = null;
                    if (albumType == AlbumType.NORMAL || albumType == AlbumType.CONTACT_SHARED) {
                        albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                    }
                    mediaItemId = getMediaItemIdForMatch(match, pathSegments);
                    // Here the provider fills the cursor itself, with exactly one row holding one
                    // Boolean. That row fits the one-column default projection {"is_liked"}.
                    boolean isLiked = implementation.onQueryMyLikeForAMediaItem(getContext(), albumId, albumType, MediaItemType.PHOTO, mediaItemId);
                    onlCursor.addRow(new Object[] { isLiked });
                    break;
                case MY_LIKE_FOR_A_VIDEO_OF_AN_ALBUM:
                case MY_LIKE_FOR_A_VIDEO_OF_ME:
                case MY_LIKE_FOR_A_VIDEO_OF_CONTACTS_RECENT:
                case MY_LIKE_FOR_A_VIDEO_OF_LIBRARY:
                case MY_LIKE_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
                    pathSegments = uri.getPathSegments();
                    albumType = getAlbumTypeFromMatch(match);
                    albumId = null;
                    if (albumType == AlbumType.NORMAL || albumType == AlbumType.CONTACT_SHARED) {
                        albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                    }
                    mediaItemId = getMediaItemIdForMatch(match, pathSegments);
                    isLiked = implementation.onQueryMyLikeForAMediaItem(getContext(), albumId, albumType, MediaItemType.VIDEO, mediaItemId);
                    onlCursor.addRow(new Object[] { isLiked });
                    break;
                // Single-comment and comment-list codes share one branch. getCommentIdForMatch
                // leaves commentId null for the list codes. Example:
                // "library_photos/p9/comments/c2" gives item "p9" and comment "c2", while
                // "library_photos/p9/comments" gives comment null. This callback takes moreToken
                // before etagIn, the reverse of the other query callbacks.
                case SINGLE_COMMENT_FOR_A_PHOTO_OF_AN_ALBUM:
                case SINGLE_COMMENT_FOR_A_PHOTO_OF_ME:
                case SINGLE_COMMENT_FOR_A_PHOTO_OF_CONTACTS_RECENT:
                case SINGLE_COMMENT_FOR_A_PHOTO_OF_LIBRARY:
                case SINGLE_COMMENT_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
                case ALL_COMMENTS_FOR_A_PHOTO_OF_AN_ALBUM:
                case ALL_COMMENTS_FOR_A_PHOTO_OF_ME:
                case ALL_COMMENTS_FOR_A_PHOTO_OF_CONTACTS_RECENT:
                case ALL_COMMENTS_FOR_A_PHOTO_OF_LIBRARY:
                case ALL_COMMENTS_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
                    commentId = null;
                    pathSegments = uri.getPathSegments();
                    albumType = getAlbumTypeFromMatch(match);
                    albumId = null;
                    if (albumType == AlbumType.NORMAL || albumType == AlbumType.CONTACT_SHARED) {
                        albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                    }
                    mediaItemId = getMediaItemIdForMatch(match, pathSegments);
                    commentId = getCommentIdForMatch(commentId, match, pathSegments);
                    implementation.onQueryCommentsForAMediaItem(getContext(), onlCursor, projection, albumId, albumType, MediaItemType.PHOTO, mediaItemId, commentId, moreToken, etagIn);
                    break;
                case SINGLE_COMMENT_FOR_A_VIDEO_OF_AN_ALBUM:
                case SINGLE_COMMENT_FOR_A_VIDEO_OF_ME:
                case SINGLE_COMMENT_FOR_A_VIDEO_OF_CONTACTS_RECENT:
                case SINGLE_COMMENT_FOR_A_VIDEO_OF_LIBRARY:
                case SINGLE_COMMENT_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
                case ALL_COMMENTS_FOR_A_VIDEO_OF_AN_ALBUM:
                case ALL_COMMENTS_FOR_A_VIDEO_OF_ME:
                case ALL_COMMENTS_FOR_A_VIDEO_OF_CONTACTS_RECENT:
                case ALL_COMMENTS_FOR_A_VIDEO_OF_LIBRARY:
                case ALL_COMMENTS_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
                    commentId = null;
                    pathSegments = uri.getPathSegments();
                    albumType = getAlbumTypeFromMatch(match);
                    albumId = null;
                    if (albumType == AlbumType.NORMAL || albumType == AlbumType.CONTACT_SHARED) {
                        albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                    }
                    mediaItemId = getMediaItemIdForMatch(match, pathSegments);
                    commentId = getCommentIdForMatch(commentId, match, pathSegments);
                    implementation.onQueryCommentsForAMediaItem(getContext(), onlCursor, projection, albumId, albumType, MediaItemType.VIDEO, mediaItemId, commentId, moreToken, etagIn);
                    break;
                // The like lookups mirror the comment branch. The like id comes from segment 5 on
                // album paths and from segment 3 on the single-level sources, and is null for the
                // list codes.
                case SINGLE_LIKE_FOR_A_PHOTO_OF_AN_ALBUM:
                case SINGLE_LIKE_FOR_A_PHOTO_OF_ME:
                case SINGLE_LIKE_FOR_A_PHOTO_OF_CONTACTS_RECENT:
                case SINGLE_LIKE_FOR_A_PHOTO_OF_LIBRARY:
                case SINGLE_LIKE_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
                case ALL_LIKES_FOR_A_PHOTO_OF_AN_ALBUM:
                case ALL_LIKES_FOR_A_PHOTO_OF_ME:
                case ALL_LIKES_FOR_A_PHOTO_OF_CONTACTS_RECENT:
                case ALL_LIKES_FOR_A_PHOTO_OF_LIBRARY:
                case ALL_LIKES_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
                    likeId = null;
                    pathSegments = uri.getPathSegments();
                    albumType = getAlbumTypeFromMatch(match);
                    albumId = null;
                    if (albumType == AlbumType.NORMAL || albumType == AlbumType.CONTACT_SHARED) {
                        albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                    }
                    mediaItemId = getMediaItemIdForMatch(match, pathSegments);
                    likeId = getLikeIdForMatch(likeId, match, pathSegments);
                    implementation.onQueryLikesForAMediaItem(getContext(), onlCursor, projection, etagIn, moreToken, albumId, albumType, MediaItemType.PHOTO, mediaItemId, likeId);
                    break;
                case SINGLE_LIKE_FOR_A_VIDEO_OF_AN_ALBUM:
                case SINGLE_LIKE_FOR_A_VIDEO_OF_ME:
                case SINGLE_LIKE_FOR_A_VIDEO_OF_CONTACTS_RECENT:
                case SINGLE_LIKE_FOR_A_VIDEO_OF_LIBRARY:
                case SINGLE_LIKE_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
                case ALL_LIKES_FOR_A_VIDEO_OF_AN_ALBUM:
                case ALL_LIKES_FOR_A_VIDEO_OF_ME:
                case ALL_LIKES_FOR_A_VIDEO_OF_CONTACTS_RECENT:
                case ALL_LIKES_FOR_A_VIDEO_OF_LIBRARY:
                case ALL_LIKES_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
                    likeId = null;
                    pathSegments = uri.getPathSegments();
                    albumType = getAlbumTypeFromMatch(match);
                    albumId = null;
                    if (albumType == AlbumType.NORMAL || albumType == AlbumType.CONTACT_SHARED) {
                        albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                    }
                    mediaItemId = getMediaItemIdForMatch(match, pathSegments);
                    likeId = getLikeIdForMatch(likeId, match, pathSegments);
                    implementation.onQueryLikesForAMediaItem(getContext(), onlCursor, projection, etagIn, moreToken, albumId, albumType, MediaItemType.VIDEO, mediaItemId, likeId);
                    break;
                // Stream rows are served only for photo thumbnails and photo content of normal
                // albums, shared albums and the library. These are the codes with the default
                // projection {"url"}. The other thumbnail and content codes reach the default case
                // and return null.
                case THUMB_FOR_A_PHOTO_OF_AN_ALBUM:
                case CONTENT_FOR_A_PHOTO_OF_AN_ALBUM:
                case THUMB_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
                case CONTENT_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
                case THUMB_FOR_A_PHOTO_OF_LIBRARY:
                case CONTENT_FOR_A_PHOTO_OF_LIBRARY:
                    albumType = getAlbumTypeFromMatch(match);
                    albumId = null;
                    if (albumType == AlbumType.NORMAL || albumType == AlbumType.CONTACT_SHARED) {
                        albumId = uri.getPathSegments().get(INDEX_OF_ALBUM_ID_SEGMENT);
                    }
                    MediaVersion version = MediaVersion.CONTENT;
                    // The version is CONTENT unless the match is one of the three photo thumbnail
                    // codes handled here.
                    if (match == THUMB_FOR_A_PHOTO_OF_AN_ALBUM || match == THUMB_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM || match == THUMB_FOR_A_PHOTO_OF_LIBRARY) {
                        version = MediaVersion.THUMBNAIL;
                    }
                    mediaItemId = getMediaItemIdForMatch(match, uri.getPathSegments());
                    implementation.onQueryMediaStream(getContext(), onlCursor, projection, albumId, mediaItemId, MediaItemType.PHOTO, version);
                    break;
                // This branch catches its own PluginException so the failure is logged before null
                // is returned. The outer catch would return null without logging.
                case HAS_ACCESS:
                    pathSegments = uri.getPathSegments();
                    albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                    try {
                        implementation.onQueryAccessToAlbum(getContext(), onlCursor, projection, etagIn, moreToken, AlbumType.NORMAL, albumId);
                    } catch (PluginException e) {
                        Log.e(LOG_TAG, "Failed to query for users with access to an Album. Exception=" + e.toString());
                        return null;
                    }
                    break;
                case ACCOUNT_DETAILS:
                    // Account details need no ids from the path. The callback fills the cursor
                    // directly.
                    implementation.onQueryMyAccountDetails(getContext(), onlCursor, projection);
                    break;
                default:
                    // Unhandled codes return null instead of an empty cursor. Examples are video
                    // thumbnails, photo streams of the me and contacts-recent sources, and every
                    // code without a case above.
                    return null;
            }
        } catch (PluginException e) {
            // Any PluginException from a callback discards the partly filled cursor and returns
            // null.
            return null;
        }
        return onlCursor;
    }

    /**
     * Maps a match code to its source. Album paths give NORMAL, me paths PHOTOS_OF_ME,
     * contacts-recent paths CONTACTS_RECENT, library paths LIBRARY and shared-album paths
     * CONTACT_SHARED, which covers 94 of the 97 codes. META_DATA, ACCOUNT_DETAILS, HAS_ACCESS and
     * NO_MATCH reach the default and throw, so callers must only pass per-item codes or album-root
     * codes.
     */
    private AlbumType getAlbumTypeFromMatch(int match) {
        AlbumType albumType;
        switch (match) {
            case ALL_ALBUMS:
            case SINGLE_ALBUM:
            case ALL_PHOTOS_OF_AN_ALBUM:
            case SINGLE_PHOTO_OF_AN_ALBUM:
            case MY_LIKE_FOR_A_PHOTO_OF_AN_ALBUM:
            case ALL_COMMENTS_FOR_A_PHOTO_OF_AN_ALBUM:
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_AN_ALBUM:
            case ALL_LIKES_FOR_A_PHOTO_OF_AN_ALBUM:
            case SINGLE_LIKE_FOR_A_PHOTO_OF_AN_ALBUM:
            case ALL_VIDEOS_OF_AN_ALBUM:
            case SINGLE_VIDEO_OF_AN_ALBUM:
            case MY_LIKE_FOR_A_VIDEO_OF_AN_ALBUM:
            case ALL_COMMENTS_FOR_A_VIDEO_OF_AN_ALBUM:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_AN_ALBUM:
            case ALL_LIKES_FOR_A_VIDEO_OF_AN_ALBUM:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_AN_ALBUM:
            case THUMB_FOR_A_PHOTO_OF_AN_ALBUM:
            case CONTENT_FOR_A_PHOTO_OF_AN_ALBUM:
            case THUMB_FOR_A_VIDEO_OF_AN_ALBUM:
            case CONTENT_FOR_A_VIDEO_OF_AN_ALBUM:
                albumType = AlbumType.NORMAL;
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
            case MY_LIKE_FOR_A_VIDEO_OF_ME:
            case ALL_COMMENTS_FOR_A_VIDEO_OF_ME:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_ME:
            case ALL_LIKES_FOR_A_VIDEO_OF_ME:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_ME:
            case THUMB_FOR_A_PHOTO_OF_ME:
            case CONTENT_FOR_A_PHOTO_OF_ME:
            case THUMB_FOR_A_VIDEO_OF_ME:
            case CONTENT_FOR_A_VIDEO_OF_ME:
                albumType = AlbumType.PHOTOS_OF_ME;
                break;
            case THUMB_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case CONTENT_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case ALL_PHOTOS_OF_CONTACTS_RECENT:
            case SINGLE_PHOTO_OF_CONTACTS_RECENT:
            case MY_LIKE_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case ALL_COMMENTS_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case SINGLE_LIKE_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case ALL_LIKES_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case ALL_VIDEOS_OF_CONTACTS_RECENT:
            case SINGLE_VIDEO_OF_CONTACTS_RECENT:
            case MY_LIKE_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case ALL_COMMENTS_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case ALL_LIKES_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case THUMB_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case CONTENT_FOR_A_PHOTO_OF_CONTACTS_RECENT:
                albumType = AlbumType.CONTACTS_RECENT;
                break;
            case THUMB_FOR_A_PHOTO_OF_LIBRARY:
            case CONTENT_FOR_A_PHOTO_OF_LIBRARY:
            case ALL_PHOTOS_OF_LIBRARY:
            case SINGLE_PHOTO_OF_LIBRARY:
            case ALL_COMMENTS_FOR_A_PHOTO_OF_LIBRARY:
            case MY_LIKE_FOR_A_PHOTO_OF_LIBRARY:
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_LIBRARY:
            case ALL_LIKES_FOR_A_PHOTO_OF_LIBRARY:
            case SINGLE_LIKE_FOR_A_PHOTO_OF_LIBRARY:
            case ALL_VIDEOS_OF_LIBRARY:
            case SINGLE_VIDEO_OF_LIBRARY:
            case MY_LIKE_FOR_A_VIDEO_OF_LIBRARY:
            case ALL_COMMENTS_FOR_A_VIDEO_OF_LIBRARY:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_LIBRARY:
            case ALL_LIKES_FOR_A_VIDEO_OF_LIBRARY:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_LIBRARY:
            case THUMB_FOR_A_VIDEO_OF_LIBRARY:
            case CONTENT_FOR_A_VIDEO_OF_LIBRARY:
                albumType = AlbumType.LIBRARY;
                break;
            case ALL_CONTACTS_SHARED_ALBUMS:
            case SINGLE_CONTACTS_SHARED_ALBUM:
            case ALL_PHOTOS_OF_CONTACTS_SHARED_ALBUM:
            case SINGLE_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case MY_LIKE_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case ALL_COMMENTS_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case ALL_LIKES_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case SINGLE_LIKE_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case ALL_VIDEOS_OF_CONTACTS_SHARED_ALBUM:
            case SINGLE_VIDEO_OF_CONTACTS_SHARED_ALBUM:
            case MY_LIKE_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
            case ALL_COMMENTS_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
            case ALL_LIKES_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
            case THUMB_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case CONTENT_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case THUMB_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
            case CONTENT_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
                albumType = AlbumType.CONTACT_SHARED;
                break;
            default:
                // The RuntimeException is unchecked and is not caught by any of the
                // PluginException handlers, so it reaches the caller of the provider method.
                throw new RuntimeException("Should not happend, unhandled match");
        }
        return albumType;
    }

    /**
     * Renames a normal album, sets or clears the caller's like on a photo or video, or forwards
     * the metadata enabled flag. Returns 1 for a performed album or like change and 0 otherwise.
     * Authentication is checked per branch, after the input has been validated. The metadata
     * branch runs without that check and always leaves the count at 0.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = mMatcher.match(uri);
        int nbrOfRowsUpdated = 0;
        AlbumPluginApiCallbacks implementation = getImplementation();
        try {
            switch (match) {
                case SINGLE_ALBUM:
                    // The rename needs a non-empty "title"; an empty or absent one leaves the
                    // count at 0 without calling anything. The album id is the last path segment.
                    String title = values.getAsString("title");
                    String id = uri.getLastPathSegment();
                    if (!TextUtils.isEmpty(title)) {
                        if (implementation.isAuthenticated(getContext())) {
                            boolean success = implementation.onUpdateAlbum(getContext(), AlbumType.NORMAL, id, title);
                            if (success) {
                                nbrOfRowsUpdated = 1;
                            }
                        }
                    }
                    break;
                case MY_LIKE_FOR_A_PHOTO_OF_AN_ALBUM:
                case MY_LIKE_FOR_A_PHOTO_OF_ME:
                case MY_LIKE_FOR_A_PHOTO_OF_CONTACTS_RECENT:
                case MY_LIKE_FOR_A_PHOTO_OF_LIBRARY:
                case MY_LIKE_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
                    // getAsBoolean yields null when "is_liked" is absent or cannot be read as a
                    // boolean, and then nothing is changed.
                    Boolean isLiked = values.getAsBoolean("is_liked");
                    if (isLiked != null) {
                        if (implementation.isAuthenticated(getContext())) {
                            List<String> pathSegments = uri.getPathSegments();
                            AlbumType albumType = getAlbumTypeFromMatch(match);
                            String albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                            String mediaItemId = getMediaItemIdForMatch(match, pathSegments);
                            implementation.onUpdateMyLikeOnAMediaItem(getContext(), albumId, albumType, MediaItemType.PHOTO, mediaItemId, isLiked);
                            // The row count becomes 1 as soon as the callback returns without
                            // throwing. Its outcome is not otherwise checked.
                            nbrOfRowsUpdated = 1;
                        }
                    }
                    break;
                case MY_LIKE_FOR_A_VIDEO_OF_AN_ALBUM:
                case MY_LIKE_FOR_A_VIDEO_OF_ME:
                case MY_LIKE_FOR_A_VIDEO_OF_CONTACTS_RECENT:
                case MY_LIKE_FOR_A_VIDEO_OF_LIBRARY:
                case MY_LIKE_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
                    isLiked = values.getAsBoolean("is_liked");
                    if (isLiked != null) {
                        if (implementation.isAuthenticated(getContext())) {
                            List<String> pathSegments = uri.getPathSegments();
                            AlbumType albumType = getAlbumTypeFromMatch(match);
                            String albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
                            String mediaItemId = getMediaItemIdForMatch(match, pathSegments);
                            implementation.onUpdateMyLikeOnAMediaItem(getContext(), albumId, albumType, MediaItemType.VIDEO, mediaItemId, isLiked);
                            nbrOfRowsUpdated = 1;
                        }
                    }
                    break;
                case META_DATA:
                    // The flag is read as a primitive boolean and passed to the implementation.
                    // Nothing is counted for this branch.
                    boolean enabled = values.getAsBoolean("enabled");
                    implementation.onUpdateMetaData(getContext(), enabled);
                    break;
            }
        } catch (PluginException e) {
        }
        return nbrOfRowsUpdated;
    }

    /**
     * Used only when query receives a null projection. Codes not listed here return null, which
     * makes query return null. Item lists differ by source: the list codes of the me and
     * contacts-recent sources and both library item codes add owner_name and owner_thumb, and
     * video projections add content_url after mime_type.
     */
    private String[] getDefaultProjectionForMatch(int match) {
        String[] projection = null;
        switch (match) {
            case META_DATA:
                projection = new String[] { "enabled" };
                break;
            case ACCOUNT_DETAILS:
                projection = new String[] { BaseColumns._ID, "name", "first_name", "last_name", "thumbnail_image", "user_id", "used_space", "max_space" };
                break;
            case HAS_ACCESS:
                projection = new String[] { BaseColumns._ID, "user_name", "first_name", "last_name", "user_thumb", "user_thumb_updated" };
                break;
            case SINGLE_ALBUM:
            case ALL_ALBUMS:
            case SINGLE_CONTACTS_SHARED_ALBUM:
            case ALL_CONTACTS_SHARED_ALBUMS:
                projection = new String[] { BaseColumns._ID, "title", "nbr_photos", "date_created", "date_updated", "owner_name", "owner_thumb" };
                break;
            case SINGLE_VIDEO_OF_AN_ALBUM:
            case SINGLE_VIDEO_OF_ME:
            case SINGLE_VIDEO_OF_CONTACTS_RECENT:
            case SINGLE_VIDEO_OF_CONTACTS_SHARED_ALBUM:
            case ALL_VIDEOS_OF_AN_ALBUM:
            case ALL_VIDEOS_OF_CONTACTS_SHARED_ALBUM:
                projection = new String[] { BaseColumns._ID, "title", "image_url", "thumb_url", "width", "height", "date_created", "date_updated", "rotation", "mime_type", "content_url" };
                break;
            case ALL_VIDEOS_OF_ME:
            case ALL_VIDEOS_OF_CONTACTS_RECENT:
            case ALL_VIDEOS_OF_LIBRARY:
            case SINGLE_VIDEO_OF_LIBRARY:
                projection = new String[] { BaseColumns._ID, "title", "image_url", "thumb_url", "width", "height", "date_created", "date_updated", "rotation", "mime_type", "content_url", "owner_name", "owner_thumb" };
                break;
            case SINGLE_PHOTO_OF_AN_ALBUM:
            case SINGLE_PHOTO_OF_ME:
            case SINGLE_PHOTO_OF_CONTACTS_RECENT:
            case SINGLE_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case ALL_PHOTOS_OF_AN_ALBUM:
            case ALL_PHOTOS_OF_CONTACTS_SHARED_ALBUM:
                projection = new String[] { BaseColumns._ID, "title", "image_url", "thumb_url", "width", "height", "date_created", "date_updated", "rotation", "mime_type" };
                break;
            case ALL_PHOTOS_OF_ME:
            case ALL_PHOTOS_OF_CONTACTS_RECENT:
            case ALL_PHOTOS_OF_LIBRARY:
            case SINGLE_PHOTO_OF_LIBRARY:
                projection = new String[] { BaseColumns._ID, "title", "image_url", "thumb_url", "width", "height", "date_created", "date_updated", "rotation", "mime_type", "owner_name", "owner_thumb" };
                break;
            case MY_LIKE_FOR_A_PHOTO_OF_AN_ALBUM:
            case MY_LIKE_FOR_A_VIDEO_OF_AN_ALBUM:
            case MY_LIKE_FOR_A_PHOTO_OF_ME:
            case MY_LIKE_FOR_A_VIDEO_OF_ME:
            case MY_LIKE_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case MY_LIKE_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case MY_LIKE_FOR_A_PHOTO_OF_LIBRARY:
            case MY_LIKE_FOR_A_VIDEO_OF_LIBRARY:
            case MY_LIKE_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case MY_LIKE_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
                projection = new String[] { "is_liked" };
                break;
            case SINGLE_LIKE_FOR_A_PHOTO_OF_AN_ALBUM:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_AN_ALBUM:
            case SINGLE_LIKE_FOR_A_PHOTO_OF_ME:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_ME:
            case SINGLE_LIKE_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case SINGLE_LIKE_FOR_A_PHOTO_OF_LIBRARY:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_LIBRARY:
            case SINGLE_LIKE_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
            case ALL_LIKES_FOR_A_PHOTO_OF_AN_ALBUM:
            case ALL_LIKES_FOR_A_VIDEO_OF_AN_ALBUM:
            case ALL_LIKES_FOR_A_PHOTO_OF_ME:
            case ALL_LIKES_FOR_A_VIDEO_OF_ME:
            case ALL_LIKES_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case ALL_LIKES_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case ALL_LIKES_FOR_A_PHOTO_OF_LIBRARY:
            case ALL_LIKES_FOR_A_VIDEO_OF_LIBRARY:
            case ALL_LIKES_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case ALL_LIKES_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
                projection = new String[] { BaseColumns._ID, "owner_name", "owner_thumb" };
                break;
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_AN_ALBUM:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_AN_ALBUM:
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_ME:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_ME:
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_LIBRARY:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_LIBRARY:
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
            case ALL_COMMENTS_FOR_A_PHOTO_OF_AN_ALBUM:
            case ALL_COMMENTS_FOR_A_VIDEO_OF_AN_ALBUM:
            case ALL_COMMENTS_FOR_A_PHOTO_OF_ME:
            case ALL_COMMENTS_FOR_A_VIDEO_OF_ME:
            case ALL_COMMENTS_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case ALL_COMMENTS_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case ALL_COMMENTS_FOR_A_PHOTO_OF_LIBRARY:
            case ALL_COMMENTS_FOR_A_VIDEO_OF_LIBRARY:
            case ALL_COMMENTS_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case ALL_COMMENTS_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
                projection = new String[] { BaseColumns._ID, "message", "owner_name", "owner_thumb", "date_created" };
                break;
            case THUMB_FOR_A_PHOTO_OF_AN_ALBUM:
            case CONTENT_FOR_A_PHOTO_OF_AN_ALBUM:
            case THUMB_FOR_A_PHOTO_OF_LIBRARY:
            case CONTENT_FOR_A_PHOTO_OF_LIBRARY:
            case THUMB_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case CONTENT_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
                projection = new String[] { "url" };
                break;
        }
        return projection;
    }

    /**
     * Returns the like id for single-like codes. For every other code it returns the passed-in
     * likeId unchanged, which query passes as null. Example: "albums/a1/videos/v3/likes/l8" gives
     * segment 5, "l8", and "me_videos/v3/likes/l8" gives segment 3, also "l8".
     */
    private String getLikeIdForMatch(String likeId, int match, List<String> pathSegments) {
        switch (match) {
            case SINGLE_LIKE_FOR_A_PHOTO_OF_AN_ALBUM:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_AN_ALBUM:
            case SINGLE_LIKE_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
                likeId = pathSegments.get(INDEX_OF_ALBUM_PATH_LIKE_ID_SEGMENT);
                break;
            case SINGLE_LIKE_FOR_A_PHOTO_OF_ME:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_ME:
                likeId = pathSegments.get(INDEX_OF_ME_MEDIA_ITEMS_PATH_LIKE_ID_SEGMENT);
                break;
            case SINGLE_LIKE_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_CONTACTS_RECENT:
                likeId = pathSegments.get(INDEX_OF_CONTACTS_RECENT_PATH_LIKE_ID_SEGMENT);
                break;
            case SINGLE_LIKE_FOR_A_PHOTO_OF_LIBRARY:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_LIBRARY:
                likeId = pathSegments.get(INDEX_OF_LIBRARY_PATH_LIKE_ID_SEGMENT);
                break;
            default:
                break;
        }
        return likeId;
    }

    /**
     * Works the same way for comments. Album and shared-album paths take segment 5, the
     * single-level sources take segment 3, and list codes return the passed-in value.
     */
    private String getCommentIdForMatch(String commentId, int match, List<String> pathSegments) {
        switch (match) {
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_AN_ALBUM:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_AN_ALBUM:
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
                commentId = pathSegments.get(INDEX_OF_ALBUM_PATH_COMMENT_ID_SEGMENT);
                break;
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_ME:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_ME:
                commentId = pathSegments.get(INDEX_OF_ME_MEDIA_ITEMS_PATH_COMMENT_ID_SEGMENT);
                break;
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_CONTACTS_RECENT:
                commentId = pathSegments.get(INDEX_OF_CONTACTS_RECENT_PATH_COMMENT_ID_SEGMENT);
                break;
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_LIBRARY:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_LIBRARY:
                commentId = pathSegments.get(INDEX_OF_LIBRARY_PATH_COMMENT_ID_SEGMENT);
                break;
            default:
                break;
        }
        return commentId;
    }

    /**
     * Returns the item id for any code addressing one item or something under it, and null for
     * collections, album roots and fixed paths. Example:
     * "contacts_shared_albums/s2/photos/p7/thumbnail" gives segment 3, "p7", and
     * "contacts_recent_videos/v5/content" gives segment 1, "v5".
     */
    private String getMediaItemIdForMatch(int match, List<String> pathSegments) {
        String mediaItemId = null;
        switch (match) {
            case SINGLE_PHOTO_OF_AN_ALBUM:
            case MY_LIKE_FOR_A_PHOTO_OF_AN_ALBUM:
            case ALL_COMMENTS_FOR_A_PHOTO_OF_AN_ALBUM:
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_AN_ALBUM:
            case ALL_LIKES_FOR_A_PHOTO_OF_AN_ALBUM:
            case SINGLE_LIKE_FOR_A_PHOTO_OF_AN_ALBUM:
            case SINGLE_VIDEO_OF_AN_ALBUM:
            case MY_LIKE_FOR_A_VIDEO_OF_AN_ALBUM:
            case ALL_COMMENTS_FOR_A_VIDEO_OF_AN_ALBUM:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_AN_ALBUM:
            case ALL_LIKES_FOR_A_VIDEO_OF_AN_ALBUM:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_AN_ALBUM:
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
            case THUMB_FOR_A_PHOTO_OF_AN_ALBUM:
            case CONTENT_FOR_A_PHOTO_OF_AN_ALBUM:
            case THUMB_FOR_A_VIDEO_OF_AN_ALBUM:
            case CONTENT_FOR_A_VIDEO_OF_AN_ALBUM:
            case THUMB_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case CONTENT_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
            case THUMB_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
            case CONTENT_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
                mediaItemId = pathSegments.get(INDEX_OF_ALBUM_PATH_MEDIA_ITEM_ID_SEGMENT);
                break;
            case SINGLE_PHOTO_OF_ME:
            case ALL_COMMENTS_FOR_A_PHOTO_OF_ME:
            case MY_LIKE_FOR_A_PHOTO_OF_ME:
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_ME:
            case ALL_LIKES_FOR_A_PHOTO_OF_ME:
            case SINGLE_LIKE_FOR_A_PHOTO_OF_ME:
            case SINGLE_VIDEO_OF_ME:
            case ALL_COMMENTS_FOR_A_VIDEO_OF_ME:
            case MY_LIKE_FOR_A_VIDEO_OF_ME:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_ME:
            case ALL_LIKES_FOR_A_VIDEO_OF_ME:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_ME:
            case THUMB_FOR_A_PHOTO_OF_ME:
            case CONTENT_FOR_A_PHOTO_OF_ME:
            case THUMB_FOR_A_VIDEO_OF_ME:
            case CONTENT_FOR_A_VIDEO_OF_ME:
                mediaItemId = pathSegments.get(INDEX_OF_ME_PHOTOS_PATH_MEDIA_ITEM_ID_SEGMENT);
                break;
            case SINGLE_PHOTO_OF_CONTACTS_RECENT:
            case SINGLE_LIKE_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case MY_LIKE_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case ALL_COMMENTS_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case ALL_LIKES_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case MY_LIKE_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case ALL_COMMENTS_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case ALL_LIKES_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case THUMB_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case CONTENT_FOR_A_VIDEO_OF_CONTACTS_RECENT:
            case THUMB_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case CONTENT_FOR_A_PHOTO_OF_CONTACTS_RECENT:
            case SINGLE_VIDEO_OF_CONTACTS_RECENT:
                mediaItemId = pathSegments.get(INDEX_OF_CONTACTS_RECENT_PATH_MEDIA_ITEM_ID_SEGMENT);
                break;
            case SINGLE_PHOTO_OF_LIBRARY:
            case SINGLE_LIKE_FOR_A_PHOTO_OF_LIBRARY:
            case MY_LIKE_FOR_A_PHOTO_OF_LIBRARY:
            case ALL_COMMENTS_FOR_A_PHOTO_OF_LIBRARY:
            case SINGLE_COMMENT_FOR_A_PHOTO_OF_LIBRARY:
            case ALL_LIKES_FOR_A_PHOTO_OF_LIBRARY:
            case SINGLE_LIKE_FOR_A_VIDEO_OF_LIBRARY:
            case MY_LIKE_FOR_A_VIDEO_OF_LIBRARY:
            case ALL_COMMENTS_FOR_A_VIDEO_OF_LIBRARY:
            case SINGLE_COMMENT_FOR_A_VIDEO_OF_LIBRARY:
            case ALL_LIKES_FOR_A_VIDEO_OF_LIBRARY:
            case SINGLE_VIDEO_OF_LIBRARY:
            case THUMB_FOR_A_VIDEO_OF_LIBRARY:
            case CONTENT_FOR_A_VIDEO_OF_LIBRARY:
            case THUMB_FOR_A_PHOTO_OF_LIBRARY:
            case CONTENT_FOR_A_PHOTO_OF_LIBRARY:
                mediaItemId = pathSegments.get(INDEX_OF_LIBRARY_PATH_MEDIA_ITEM_ID_SEGMENT);
                break;
        }
        return mediaItemId;
    }

    /**
     * The method string is a path relative to this provider's authority, for example
     * "albums/a1/photos/p9/thumbnail". It is matched with the same patterns as a real URI, and
     * only thumbnail and content paths are served. Returns the Bundle from handleCall, or null
     * when the implementation is not authenticated, the path is not a stream path, or a
     * PluginException or FileNotFoundException occurs.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle bundle = null;
        try {
            AlbumPluginApiCallbacks implementation = getImplementation();
            Context context = getContext();
            if (!implementation.isAuthenticated(context)) {
                return null;
            }
            Uri uri = new Uri.Builder().scheme("content").authority(mAuthority).path(method).build();
            int match = mMatcher.match(uri);
            switch (match) {
                case THUMB_FOR_A_PHOTO_OF_AN_ALBUM:
                case THUMB_FOR_A_PHOTO_OF_ME:
                case THUMB_FOR_A_PHOTO_OF_CONTACTS_RECENT:
                case THUMB_FOR_A_PHOTO_OF_LIBRARY:
                case THUMB_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
                    // The four groups differ only in the item type and media version handed to
                    // handleCall.
                    MediaItemType mediaItemType = MediaItemType.PHOTO;
                    MediaVersion version = MediaVersion.THUMBNAIL;
                    bundle = handleCall(context, implementation, extras, uri, match, mediaItemType, version);
                    break;
                case CONTENT_FOR_A_PHOTO_OF_AN_ALBUM:
                case CONTENT_FOR_A_PHOTO_OF_ME:
                case CONTENT_FOR_A_PHOTO_OF_CONTACTS_RECENT:
                case CONTENT_FOR_A_PHOTO_OF_LIBRARY:
                case CONTENT_FOR_A_PHOTO_OF_CONTACTS_SHARED_ALBUM:
                    mediaItemType = MediaItemType.PHOTO;
                    version = MediaVersion.CONTENT;
                    bundle = handleCall(context, implementation, extras, uri, match, mediaItemType, version);
                    break;
                case THUMB_FOR_A_VIDEO_OF_AN_ALBUM:
                case THUMB_FOR_A_VIDEO_OF_CONTACTS_RECENT:
                case THUMB_FOR_A_VIDEO_OF_LIBRARY:
                case THUMB_FOR_A_VIDEO_OF_ME:
                case THUMB_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
                    mediaItemType = MediaItemType.VIDEO;
                    version = MediaVersion.THUMBNAIL;
                    bundle = handleCall(context, implementation, extras, uri, match, mediaItemType, version);
                    break;
                case CONTENT_FOR_A_VIDEO_OF_AN_ALBUM:
                case CONTENT_FOR_A_VIDEO_OF_CONTACTS_RECENT:
                case CONTENT_FOR_A_VIDEO_OF_LIBRARY:
                case CONTENT_FOR_A_VIDEO_OF_ME:
                case CONTENT_FOR_A_VIDEO_OF_CONTACTS_SHARED_ALBUM:
                    mediaItemType = MediaItemType.VIDEO;
                    version = MediaVersion.CONTENT;
                    bundle = handleCall(context, implementation, extras, uri, match, mediaItemType, version);
                    break;
                default:
                    // A path that is not a stream path throws FileNotFoundException. The catch
                    // below swallows it, so the caller receives null.
                    throw new FileNotFoundException(uri.toString());
            }
        } catch (FileNotFoundException | PluginException ignore) {
        }
        // Stays null unless handleCall returned a Bundle.
        return bundle;
    }

    /**
     * Resolves the album type, album id and item id from the matched path. It then turns the
     * request headers in extras into Header objects, asks the implementation for the stream and
     * packs the outcome into a Bundle. extras must not be null, because both header lists are read
     * from it before any check.
     */
    private Bundle handleCall(Context context, AlbumPluginApiCallbacks implementation, Bundle extras, Uri uri, int match, MediaItemType mediaItemType, MediaVersion version) throws PluginException, FileNotFoundException {
        String albumId;
        List<String> pathSegments = uri.getPathSegments();
        AlbumType albumType = getAlbumTypeFromMatch(match);
        albumId = null;
        if (albumType == AlbumType.NORMAL || albumType == AlbumType.CONTACT_SHARED) {
            albumId = pathSegments.get(INDEX_OF_ALBUM_ID_SEGMENT);
        }
        String mediaItemId = getMediaItemIdForMatch(match, pathSegments);
        // Request headers arrive as two parallel string lists in which index i of each list forms
        // one header.
        ArrayList<String> headerNames = extras.getStringArrayList("request_header_names");
        ArrayList<String> headerValues = extras.getStringArrayList("request_header_values");
        Header[] headers = null;
        // Headers are built only when both lists are present; otherwise null headers are passed
        // on. Lists of different lengths return null without requesting the stream. Example: names
        // [Range] and values [bytes=0-] give one Header named Range with value bytes=0-.
        if (headerNames != null && headerValues != null) {
            int size = headerNames.size();
            if (size != headerValues.size()) {
                return null;
            }
            headers = new Header[size];
            for (int i = 0; i < headers.length; i++) {
                final String value = headerValues.get(i);
                final String name = headerNames.get(i);
                // A minimal Header returning the captured name and value. getElements returns an
                // empty array, so code that parses header elements sees none.
                Header header = new Header() {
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
                headers[i] = header;
            }
        }
        MediaStreamResult mediaStreamResult = implementation.onRequestMediaStream(context, albumId, albumType, mediaItemType, mediaItemId, version, headers);
        Bundle result = new Bundle();
        // The implementation's result code is always stored under "result", whatever its value.
        int code = mediaStreamResult.getResult();
        result.putInt("result", code);
        // result code 1 hands back a pipe the media is streamed through
        if (code == 1) {
            // openPipeHelper creates a pipe, runs the given writer on a background thread to write
            // into one end, and returns the reading end. The null mime type, options and argument
            // are handed to that writer.
            ParcelFileDescriptor pfd = openPipeHelper(uri, null, null, null, mediaStreamResult.getPipeWriter());
            result.putParcelable("file_descr", pfd);
        }
        // every result code except 0 passes on the response headers, when there are any
        if (code != 0) {
            // Response headers are flattened back into two parallel lists in their original order,
            // the same layout used for request headers.
            Header[] responseHeaders = mediaStreamResult.getResponseHeaders();
            if (responseHeaders != null) {
                ArrayList<String> responseHeaderNames = new ArrayList<>();
                ArrayList<String> responseHeaderValues = new ArrayList<>();
                for (Header h : responseHeaders) {
                    responseHeaderNames.add(h.getName());
                    responseHeaderValues.add(h.getValue());
                }
                result.putStringArrayList("response_header_names", responseHeaderNames);
                result.putStringArrayList("response_header_values", responseHeaderValues);
            }
        }
        return result;
    }

    /**
     * Called at the start of every request, so each operation uses whatever callbacks object the
     * subclass returns at that moment.
     */
    protected abstract AlbumPluginApiCallbacks getImplementation();
}
