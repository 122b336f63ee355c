/*
 * Parses a contacts-photos reply by reusing the photo-array reading and cursor filling inherited
 * from PhotosOfMeParser. It reads the page number from the photos object and sets the total to the
 * number of photos parsed.
 */
package com.sonyericsson.album.online.plugins.flickr.xml;

import android.content.Context;

import com.sonyericsson.album.online.AlbumPluginApiCallbacks;
import com.sonyericsson.album.online.plugins.flickr.model.FlickrPhoto;
import com.sonyericsson.album.online.plugins.flickr.model.UserDetails;
import com.sonyericsson.album.online.socialengine.provider.OnlineCursor;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for Contacts photos response.
 */
public class ContactsPhotosParser extends PhotosOfMeParser {
    /**
     * Constructor
     *
     * @param bufferedReader the response buffer reader from the photos endpoint
     * @param context the context
     * @throws AlbumPluginApiCallbacks.PluginException from the parent constructor
     */
    public ContactsPhotosParser(BufferedReader bufferedReader, Context context)
            throws AlbumPluginApiCallbacks.PluginException {
        // The parent constructor reads the response, and any PluginException it raises passes
        // straight through.
        super(bufferedReader, context);
    }


    @Override
    public void parsePhotos(String[] projection, OnlineCursor cursor, Context context,
            Map<String, UserDetails> users, AlbumPluginApiCallbacks.MediaItemType itemType, ETagCreator etag)
            throws IOException, JSONException, ParseException {
        String result = mBuilder.toString();
        // If the response check fails, nothing is added to the cursor and the paging fields keep
        // their earlier values.
        if (ParserUtils.checkJSONResponse(result)) {
            //get object "photos"
            JSONObject photos = new JSONObject(result).getJSONObject(FlickrParser.PHOTOS_TAG);

            //get page
            mCurrentPage = photos.getInt(FlickrParser.PAGE_TAG);

            //get object "photo"
            JSONArray array = photos.optJSONArray(FlickrParser.PHOTO_TAG);
            List<FlickrPhoto> photoList = readPhotoArray(array, itemType);
            // The total is not read from the reply. It is the count for this page; for example, 20
            // parsed photos give 20.
            mTotalItems = photoList.size();

            // Runs after both paging fields are set, because the inherited cursor filling comes
            // last.
            populateResponseCursor(projection, cursor, etag, photoList);
        }
    }
}
