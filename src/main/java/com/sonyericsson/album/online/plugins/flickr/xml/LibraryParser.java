/*
 * Turns a Flickr JSON response listing a user's photos and videos into rows of an OnlineCursor,
 * with the owner's name and avatar taken from one UserDetails for every item. The parent
 * constructor reads the whole response into mBuilder before any parsing. parsePhotos then checks
 * the status, stores page and total, and builds the list through the inherited readPhotoArray,
 * which calls this class's readPhoto. It then fills the cursor, where page and total decide
 * "more_token". Each video item also makes its own getMediaSizes request.
 */
package com.sonyericsson.album.online.plugins.flickr.xml;

import android.content.Context;

import com.sonyericsson.album.online.AlbumPluginApiCallbacks;
import com.sonyericsson.album.online.plugins.flickr.model.FlickrPhoto;
import com.sonyericsson.album.online.plugins.flickr.model.FlickrPhotoSizes;
import com.sonyericsson.album.online.plugins.flickr.model.UserDetails;
import com.sonyericsson.album.online.plugins.flickr.utils.FlickrUtils;
import com.sonyericsson.album.online.plugins.flickr.utils.UserDetailsRequestor;
import com.sonyericsson.album.online.socialengine.provider.OnlineCursor;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Class for Parsing the returned string json objects
 *  specific for the Flickr Media response(photos and videos of the user)
 *
 */
public class LibraryParser extends PhotoListParser {

    /**
     * Source of ownerName and ownerThumb for every parsed item, because readPhoto does not read
     * owner details from the JSON entries.
     */
    private final UserDetails mUserDetails;

    /**
     * the constructor of the parser
     *
     * @param buffered the response to be parsed
     */
    public LibraryParser(BufferedReader buffered, Context context, UserDetails details)
            throws AlbumPluginApiCallbacks.PluginException {
        // The parent drains the whole reader into mBuilder and turns an IOException into a
        // PluginException, so the full response is held before parsePhotos runs.
        super(buffered, context);
        // readPhoto dereferences this for every item whose media type matches, so it must be
        // non-null whenever such items exist.
        mUserDetails = details;
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.album.online.plugins.flickr.xml.PhotoListParser
     * #parsePhotos(java.lang.String[], com.sonyericsson.album.online.socialengine.provider.OnlineCursor,
     * android.content.Context, java.util.Map,
     * com.sonyericsson.album.online.AlbumPluginApiCallbacks.MediaItemType,
     * com.sonyericsson.album.online.plugins.flickr.xml.ETagCreator)
     */
    @Override
    public void parsePhotos(String[] projection, OnlineCursor response,
            Context context, Map<String, UserDetails> details,
            final AlbumPluginApiCallbacks.MediaItemType type,
            final ETagCreator eTagCreator)
            throws IOException, JSONException, ParseException {
        String stringResponse = mBuilder.toString();
        // If "stat" is not "ok", nothing is added and the page and total fields keep their old
        // values. If "stat" is absent, checkJSONResponse throws a JSONException.
        if (ParserUtils.checkJSONResponse(stringResponse)) {
            final JSONObject root = new JSONObject(stringResponse);
            final JSONObject photos = root.getJSONObject("photos");
            // Page and total must be stored before populateResponseCursor runs, because its
            // "more_token" arithmetic reads them.
            mCurrentPage = photos.getInt("page");
            mTotalItems = photos.getInt("total");
            // A missing "photo" key gives null here, and readPhotoArray treats that as an empty
            // array.
            final JSONArray photo = photos.optJSONArray("photo");
            // The list keeps one slot per JSON entry, including null slots for entries of another
            // media type.
            List<FlickrPhoto> list = readPhotoArray(photo, type);
            populateResponseCursor(projection, response, eTagCreator, list);
        }
    }

    /* (non-Javadoc)
     * @see com.sonyericsson.album.online.plugins.flickr.xml.PhotoListParser
     * #readPhoto(org.json.JSONObject, com.sonyericsson.album.online.AlbumPluginApiCallbacks.MediaItemType)
     */
    @Override
    public FlickrPhoto readPhoto(JSONObject element, AlbumPluginApiCallbacks.MediaItemType type)
            throws JSONException, ParseException {
        String mediaType = element.getString("media");
        FlickrPhoto picture = null;
        // A null type is compared with "", so no non-empty media value matches it. An item is kept
        // only when its media string equals type.toString() ignoring case.
        if (mediaType.equalsIgnoreCase(type != null ? type.toString() : "")) {
            picture = new FlickrPhoto();
            picture.media = mediaType;
            picture.id = element.getString("id");
            picture.title = element.getString("title");
            String datetaken = element.getString("datetaken");
            picture.dateTaken = FlickrUtils.getTimeInMillis(mContext, datetaken);
            picture.dateUpload = element.getString("dateupload");
            picture.ownerName = mUserDetails.getFullName();
            // Falls back to the first name when the full name is null or empty.
            if (picture.ownerName == null || picture.ownerName.length() <= 0) {
                picture.ownerName = mUserDetails.getFirstName();
            }
            picture.ownerThumb = mUserDetails.getAvatar();
            picture.owner = element.getString("owner");
            picture.secret = element.getString("secret");
            picture.server = element.getString("server");
            picture.farm = element.getInt("farm");
            // The parent picks the largest size present, from url_k down to url_sq, and the
            // thumbnail from url_t, url_q or url_sq. The URL fields stay null if none of these
            // keys exist.
            picture = getLargestImageInfo(picture, element);
            picture = getThumbnailImageUrl(picture, element);
            picture.license = element.getInt("license");
        }
        // A null result marks an item of another type. populateResponseCursor skips it, but it
        // still counts in list.size().
        return picture;
    }

    /*
     * (non-Javadoc)
     * @see com.sonyericsson.album.online.plugins.flickr.xml.PhotoListParser
     * #populateResponseCursor(java.lang.String[], com.sonyericsson.album.online.socialengine.provider.OnlineCursor,
     * com.sonyericsson.album.online.plugins.flickr.xml.ETagCreator, java.util.List)
     */
    @Override
    protected void populateResponseCursor(String[] projection, OnlineCursor response,
            ETagCreator eTagCreator, List<FlickrPhoto> list) {
        // indexOf returns -1 for a column not in the projection. Each write below is guarded by
        // that check, so unrequested columns are skipped and unset cells stay null.
        final List<String> columns = Arrays.asList(projection);
        int idColumn = columns.indexOf("_id");
        int titleColumn = columns.indexOf("title");
        int imageUrlColumn = columns.indexOf("image_url");
        int contentUrlColumn = columns.indexOf("content_url");
        int imageThumbUrlColumn = columns.indexOf("thumb_url");
        int imageWidthColumn = columns.indexOf("width");
        int imageHeightColumn = columns.indexOf("height");
        int mimeType = columns.indexOf("mime_type");
        int dateCreatedColumn = columns.indexOf("date_created");
        int dateUpdatedColumn = columns.indexOf("date_updated");
        int ownerNameColumn = columns.indexOf("owner_name");
        int ownerThumbColumn = columns.indexOf("owner_thumb");
        int rotationColumn = columns.indexOf("rotation");

        idColumn = columns.indexOf("_id");
        idColumn = idColumn != -1 ? idColumn
                : columns.indexOf("_id");
        titleColumn = titleColumn != -1 ? titleColumn
                : columns.indexOf("title");

        // Calculating the next token to add as "more_token" in the response
        int lastPage = mCurrentPage - 1;
        // Example: page 3 with 20 list entries gives lastPage 2, 100 items read before, and a
        // token of 120. With a total of 150, "more_token" is "120"; with a total of 120, no token
        // is set. Null entries for other media types are counted too.
        int sizeOfPage = Integer.parseInt("50");
        int numPhotosReadBefore = lastPage * sizeOfPage;
        int tokenForNextPage = numPhotosReadBefore + list.size();
        // An empty list never sets a token, whatever the total says.
        if (list.size() > 0 && tokenForNextPage < mTotalItems) {
            response.getExtras().putString("more_token",
                    Integer.toString(tokenForNextPage));
        }

        for (FlickrPhoto photo : list) {
            if (photo != null) {
                String[] result = new String[projection.length];

                if (idColumn != -1) {
                    result[idColumn] = photo.id;
                }
                if (titleColumn != -1) {
                    result[titleColumn] = photo.title;
                }
                if (imageUrlColumn != -1) {
                    result[imageUrlColumn] = photo.imageUrl;
                }
                if (imageThumbUrlColumn != -1) {
                    result[imageThumbUrlColumn] = photo.imageThumbUrl;
                }
                if (imageWidthColumn != -1) {
                    result[imageWidthColumn] = photo.imageWidth;
                }
                if (imageHeightColumn != -1) {
                    result[imageHeightColumn] = photo.imageHeight;
                }

                if (mimeType != -1) {
                    // The MIME type is first derived from the image URL. For videos it is replaced
                    // with "video/mp4" below, but only if a video size is found.
                    result[mimeType] = FlickrUtils.getImageMimeType(photo.imageUrl);
                }

                if (dateCreatedColumn != -1) {
                    result[dateCreatedColumn] = photo.dateTaken;
                }
                if (dateUpdatedColumn != -1) {
                    result[dateUpdatedColumn] = photo.dateUpload;
                }
                if (ownerNameColumn != -1) {
                    result[ownerNameColumn] = photo.ownerName;
                }
                if (ownerThumbColumn != -1) {
                    result[ownerThumbColumn] = photo.ownerThumb;
                }
                if (rotationColumn != -1) {
                    result[rotationColumn] = "0";
                }

                // getBestVideoInfo returns the first "HD MP4" size if any exist. Otherwise it
                // returns the last "Mobile MP4", and otherwise the first "Site MP4". With no
                // match, content_url stays null and the image MIME type is kept.
                if (photo.media.contains("video")) {
                    try {
                        List<FlickrPhotoSizes> listOfSizes = UserDetailsRequestor
                                .getMediaSizes(mContext, photo.id);
                        FlickrPhotoSizes bestVideo = getBestVideoInfo(listOfSizes);

                        if (bestVideo != null && contentUrlColumn != -1) {
                            result[contentUrlColumn] = bestVideo.imageUrl;
                        }
                        if (bestVideo != null && mimeType != -1) {
                            result[mimeType] = "video/mp4";
                        }
                    } catch (AlbumPluginApiCallbacks.PluginException e) {
                        // A failed size request is only printed, and the row is still added
                        // without a video URL.
                        e.printStackTrace();
                    }
                }

                // One row is added per non-null item, in the order of the response array.
                response.addRow(result);
            }
        }
    }

}
