/*
 * Serves the Flickr share plugin as a content provider. URIs are matched against fixed share paths
 * and routed to a FlickrImplementation, and unmatched URIs are passed on to PluginProvider.
 * Queries return the user, albums, audiences and single albums, filling in a default projection
 * when the caller gives none. Inserts create albums, upload an image or post a comment, and
 * openFile streams an album icon through a pipe. The implementation is created in onCreate, so
 * every call routed to it relies on onCreate having run first.
 */
package com.sonyericsson.album.online.plugins.flickr;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.decoder.BitmapOptionsManager;
import com.sonyericsson.album.online.AlbumPluginApiCallbacks;
import com.sonyericsson.album.online.MediaStreamResult;
import com.sonyericsson.album.online.notification.ShareImageData;
import com.sonyericsson.album.online.notification.ShareNotification;
import com.sonyericsson.album.online.socialengine.PluginProvider;
import com.sonyericsson.album.util.Debug;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * Flickr ContentProvider to get data and do operations.
 */
public class FlickrPluginProvider extends PluginProvider {

    private static final String AUTHORITY = "com.sonyericsson.album.online.plugins.flickr";

    /**
     * Match codes returned by MATCHER; the switch statements below route on them.
     */
    private static final int SHARE_ALL_IMAGES = 0;
    private static final int SHARE_ME = 1;
    private static final int SHARE_ALBUMS = 2;
    private static final int FILE_ALBUM_ICON = 3;
    private static final int IMAGE_SHARE = 4;
    private static final int AUDIENCE = 5;
    private static final int DEFAULT_AUDIENCE = 6;
    private static final int DEFAULT_ALBUM = 7;
    private static final int SPECIFIC_ALBUM = 8;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    private static final String SHARE_DEFAULT_ALBUM = "default_album";
    private static final String COMMENTS = "comments";

    static {
        MATCHER.addURI(AUTHORITY, "share/image", SHARE_ALL_IMAGES);
        MATCHER.addURI(AUTHORITY, "share/me", SHARE_ME);
        MATCHER.addURI(AUTHORITY, "share/albums", SHARE_ALBUMS);
        // The icon pattern has four segments and the album pattern three, so share/albums/42/icon
        // matches only FILE_ALBUM_ICON and share/albums/42 matches only SPECIFIC_ALBUM.
        MATCHER.addURI(AUTHORITY, "share/albums/*/icon", FILE_ALBUM_ICON);
        MATCHER.addURI(AUTHORITY, "share/image", IMAGE_SHARE);
        MATCHER.addURI(AUTHORITY, "share/audience", AUDIENCE);
        MATCHER.addURI(AUTHORITY, "share/default_audience", DEFAULT_AUDIENCE);
        MATCHER.addURI(AUTHORITY, "share/default_album", DEFAULT_ALBUM);
        MATCHER.addURI(AUTHORITY, "share/albums/*", SPECIFIC_ALBUM);
    }

    /**
     * Null from construction until onCreate; this is also the object getImplementation hands to
     * the base class.
     */
    private FlickrImplementation mImplementation;

    public FlickrPluginProvider() {
        super(AUTHORITY);
        mImplementation = null;
    }

    @Override
    public boolean onCreate() {
        mImplementation = new FlickrImplementation();
        // A share can reach this provider before any screen of the app ran: the notification
        // thumbnails of the upload need the bitmap sizes set up first.
        BitmapOptionsManager.init(getContext());
        return super.onCreate();
    }

    @Override
    public String getType(Uri uri) {
        String type;
        switch (MATCHER.match(uri)) {
            case FILE_ALBUM_ICON:
                type = "image/*";
                break;
            default:
                type = super.getType(uri);
        }
        return type;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectorArgs, String sortOrder) {
        Cursor cursor = null;
        switch (MATCHER.match(uri)) {
            // The user and the album list are returned only when the account is authenticated;
            // otherwise the cursor stays null and null is the query result.
            case SHARE_ME:
                if (mImplementation.isAuthenticated(getContext())) {
                    // A null projection is replaced by the case's default column list, so callers
                    // that ask for all columns get exactly these names.
                    if (null == projection) {
                        projection = new String[] {
                                "_id",
                                "name",
                                "thumbnail_image",
                                "user_id",
                                "full_name",
                        };
                    }
                    cursor = mImplementation.getShareFrameworkMe(getContext(), projection);
                }
                break;
            case SHARE_ALBUMS:
                if (mImplementation.isAuthenticated(getContext())) {
                    if (null == projection) {
                        projection = new String[] {
                                "_id",
                                "title",
                                "description",
                                "thumbnail_image",
                                "current_audience_id",
                        };
                    }
                    cursor = mImplementation.getShareFrameworkAlbums(getContext(), uri, projection);
                }
                break;
            // Audience, default audience, default album and specific album are served without the
            // authentication check used by the two cases above.
            case AUDIENCE:
                if (null == projection) {
                    projection = new String[] {
                            "_id",
                            "audience_name",
                            "audience_level",
                    };
                }
                cursor = mImplementation.getFlickrAudienceValues(projection, getContext());
                break;
            case DEFAULT_AUDIENCE:
                if (null == projection) {
                    projection = new String[] {
                            "_id",
                            "audience_name",
                            "audience_level",
                    };
                }
                cursor = mImplementation.getDefaultUserAudienceLevel(projection, getContext());
                break;
            case DEFAULT_ALBUM:
                if (null == projection) {
                    projection = new String[] {
                            "_id",
                            "title",
                            "description",
                            "thumbnail_image",
                            "current_audience_id",
                    };
                }
                cursor = mImplementation.getShareFrameworkPhotostreamAlbum(getContext(), uri, projection);
                break;
            case SPECIFIC_ALBUM:
                if (null == projection) {
                    projection = new String[] {
                            "_id",
                            "title",
                            "current_audience_id",
                    };
                }
                cursor = mImplementation.getSpecificAlbum(getContext(), uri, projection);
                break;
            default:
                // Unmatched URIs, and matched codes with no case here, go to PluginProvider with
                // the original arguments.
                cursor = super.query(uri, projection, selection, selectorArgs, sortOrder);
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result = null;
        switch (MATCHER.match(uri)) {
            case SHARE_ALBUMS:
                // The returned URI is the request URI with a new_album segment added, for example
                // .../share/albums/new_album, regardless of anything addNewAlbum reports.
                mImplementation.addNewAlbum(getContext(), values);
                result = uri.buildUpon().appendPath("new_album").build();
                break;
            case IMAGE_SHARE:
                // The image URL and title come from the values, while the source images, target
                // album and audience come from query parameters of the URI; any of these may be
                // null.
                String fileUrl = values.getAsString("image_url");
                String fileTitle = values.getAsString("title");
                String fileUriAsString = uri.getQueryParameter("images");
                String albumId = uri.getQueryParameter("album_id");
                String audienceId = uri.getQueryParameter("audience_id");
                int instanceId = -1;
                // A supplied instance id is reused. Otherwise a new one is taken from
                // ShareNotification and written back into values, so the caller's ContentValues
                // carry the id used for the notification.
                if (values.containsKey("INSTANCE_ID")) {
                    instanceId = values.getAsInteger("INSTANCE_ID");
                } else {
                    instanceId = ShareNotification.getNewInstanceId();
                    values.put("INSTANCE_ID", instanceId);
                }
                ShareImageData shareImageData = new ShareImageData(
                        getContext(), instanceId, fileUrl, fileTitle, null, null,
                        albumId, audienceId, fileUriAsString, null, null);
                ShareNotification notification = new ShareNotification(getContext());
                try {
                    String[] imageIds = mImplementation.uploadPhoto(getContext(), shareImageData, notification);
                    // A null result from parseResultUrl, meaning no photo ids came back, is
                    // handled as a failed upload.
                    result = parseResultUrl(imageIds);
                    if (result != null) {
                        // The photos are moved to the album only when an album id was given, and
                        // the move happens before the success notification is shown.
                        if (!TextUtils.isEmpty(albumId)) {
                            mImplementation.moveMediaToAlbum(getContext(), imageIds, albumId);
                        }
                        mImplementation.showSuccessNotification(result, shareImageData,
                                notification, imageIds);
                    } else {
                        mImplementation.showFailNotification(shareImageData, notification);
                    }
                } catch (AlbumPluginApiCallbacks.PluginException e) {
                    Logger.d(Debug.Log.format(FlickrPluginProvider.class, "Failed to uploadPhoto. " + "Exception="
                            + e.toString()));
                    // A plugin exception is logged and shown as a failed share, and the returned
                    // URI stays null.
                    mImplementation.showFailNotification(shareImageData, notification);
                }
                break;
            default:
                // Any other URI whose last segment is comments posts a comment, and the new
                // comment id is appended; for example, .../comments becomes .../comments/<id>. A
                // failure leaves result null.
                if (checkIfUriMatchesComments(uri)) {
                    try {
                        String id = mImplementation.postComment(getContext(), uri, values);
                        result = uri.buildUpon().appendPath(id).build();
                    } catch (AlbumPluginApiCallbacks.PluginException e) {
                        Logger.d(Debug.Log
                                .format(FlickrPluginProvider.class, "Failed to comment. Exception=" + e.toString()));
                    }
                } else {
                    result = super.insert(uri, values);
                }
        }
        return result;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ParcelFileDescriptor result = null;
        // Only read mode is served; any other mode returns null instead of throwing
        // FileNotFoundException.
        if (!"r".equalsIgnoreCase(mode)) {
            return null;
        }
        switch (MATCHER.match(uri)) {
            case FILE_ALBUM_ICON:
                List<String> segments = uri.getPathSegments();
                // The album id is the second-to-last segment: for share/albums/42/icon the
                // segments are share, albums, 42 and icon, so index 4 - 2 = 2 gives 42.
                String albumId = segments.get(segments.size() - 2);
                try {
                    // The icon URL is the fixed REST base with albums, the album id and icon
                    // appended as path segments.
                    String url = Uri.parse("https://api.flickr.com/services/rest/?method=/2.5").buildUpon()
                            .appendPath("albums")
                            .appendPath(albumId)
                            .appendPath("icon")
                            .build().toString();
                    MediaStreamResult streamResult = mImplementation.openMediaStream(getContext(), url);
                    // The file is piped to the caller only when a stream result exists and reports
                    // 1; otherwise, or on a plugin exception, null is returned.
                    if (streamResult != null && streamResult.getResult() == 1) {
                        // Pipe the file
                        result = openPipeHelper(uri, null, null, null, streamResult.getPipeWriter());
                    }
                } catch (AlbumPluginApiCallbacks.PluginException e) {
                    Logger.d(Debug.Log.format(FlickrPluginProvider.class,
                            "Failed to open album icon. Exception=" + e.toString()));
                }
                break;
            default:
                result = super.openFile(uri, mode);
        }
        return result;
    }

    @Override
    protected AlbumPluginApiCallbacks getImplementation() {
        return mImplementation;
    }

    /**
     * Joins the photo ids into one edit URL with a comma after each id; for example, ids 5 and 7
     * give ...?ids=5,7, with a trailing comma. A null or empty array returns null.
     */
    private Uri parseResultUrl(String[] photoIds) throws AlbumPluginApiCallbacks.PluginException {
        Uri uri = null;
        if (photoIds != null && photoIds.length > 0) {
            StringBuilder url = new StringBuilder("http://www.flickr.com/photos/upload/edit/?ids=");
            for (String id : photoIds) {
                url.append(id + ",");
            }
            uri = Uri.parse(url.toString());
        }
        return uri;
    }

    /**
     * A null URI never matches; otherwise only the last path segment is compared,
     * case-sensitively, with comments.
     */
    private boolean checkIfUriMatchesComments(Uri uri) {
        return uri != null && COMMENTS.equals(uri.getLastPathSegment());
    }
}
