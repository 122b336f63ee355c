/*
 * Parses photo entries from a JSON response by extending LibraryParser and overriding only how one
 * photo element becomes a FlickrPhoto. readPhoto returns null for elements whose media kind
 * differs from the requested type. For matching elements it fills the identity and date fields and
 * looks up the owner's name and avatar through UserDetailsRequestor. It then hands the photo to
 * the inherited getLargestImageInfo and getThumbnailImageUrl in that order, each result replacing
 * the photo.
 */
package com.sonyericsson.album.online.plugins.flickr.xml;

import android.content.Context;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.AlbumPluginApiCallbacks;
import com.sonyericsson.album.online.plugins.flickr.model.FlickrPhoto;
import com.sonyericsson.album.online.plugins.flickr.model.UserDetails;
import com.sonyericsson.album.online.plugins.flickr.utils.FlickrUtils;
import com.sonyericsson.album.online.plugins.flickr.utils.UserDetailsRequestor;
import com.sonyericsson.album.util.Debug;

import java.io.BufferedReader;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that parses Flickr JSON response.
 */
public class PhotosOfMeParser extends LibraryParser {

    /**
     * Creates a new instance of {@link PhotosOfMeParser}
     *
     * @param stream The reader to read the JSON response.
     * @param context The context to use
     * @throws PluginException If there is an error.
     */
    public PhotosOfMeParser(final BufferedReader stream, final Context context)
        throws AlbumPluginApiCallbacks.PluginException {
        super(stream, context, null);
    }

    @Override
    public FlickrPhoto readPhoto(final JSONObject photosElement,
                                    final AlbumPluginApiCallbacks.MediaItemType type)
            throws JSONException, ParseException {
        FlickrPhoto photo = new FlickrPhoto();

        photo.media = photosElement.getString("media");
        // The match ignores case, so a type whose name is in capitals still matches a lowercase
        // media value in the response.
        if (!type.toString().equalsIgnoreCase(photo.media)) {
            // Callers get null for skipped elements, and none of the later fields are read for
            // them.
            photo = null;
        } else {
            photo.id = photosElement.getString("id");
            photo.title = photosElement.getString("title");
            String dateTaken = photosElement.getString("datetaken");
            photo.dateTaken =
                FlickrUtils.getTimeInMillis(mContext, dateTaken);
            photo.dateUpload = photosElement.getString("dateupload");
            photo.owner = photosElement.getString("owner");
            try {
                final UserDetails currentUserDetails;
                // A PluginException from this lookup is caught below and only logged, so the photo
                // is still returned with no owner name or avatar set.
                currentUserDetails = UserDetailsRequestor.getUserDetails(mContext, photo.owner);
                if (currentUserDetails != null) {
                    photo.ownerName = currentUserDetails.getFullName();
                    // An owner with a null or empty full name falls back to the first name.
                    if (photo.ownerName == null || photo.ownerName.length() <= 0) {
                        photo.ownerName = currentUserDetails.getFirstName();
                    }
                    photo.ownerThumb = currentUserDetails.getAvatar();
                }
            } catch (AlbumPluginApiCallbacks.PluginException e) {
                Logger.d(Debug.Log.format(UserDetailsRequestor.class,
                        "readPhoto() Could not get user details for user: " + photo.owner + ": "
                                + e));
            }

            photo.secret = photosElement.getString("secret");
            photo.server = photosElement.getString("server");
            // getInt throws a JSONException when farm or license is missing or not numeric, which
            // ends parsing of this element.
            photo.farm = photosElement.getInt("farm");
            photo.license = photosElement.getInt("license");
            // Both helpers receive the photo as built so far, and the object each returns is what
            // gets passed on and finally returned.
            photo = getLargestImageInfo(photo, photosElement);
            photo = getThumbnailImageUrl(photo, photosElement);
        }
        return photo;
    }
}
