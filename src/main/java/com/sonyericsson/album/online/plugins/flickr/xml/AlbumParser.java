/*
 * Reads one album from a Flickr JSON reply and adds it to the cursor as a single row. The
 * constructor wraps the stream in a UTF-8 JsonReader. parseAlbum walks the root object and hands
 * its first member's value to readAlbum, which fills a FlickrAlbum and uses readContent for the
 * title and description objects. It closes the reader on every path, so each instance parses only
 * once. populateResponseCursor copies the album and the owner's details into the projected columns
 * and adds a positive update date to the ETagCreator.
 */
package com.sonyericsson.album.online.plugins.flickr.xml;

import android.content.Context;
import android.util.JsonReader;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.AlbumPluginApiCallbacks;
import com.sonyericsson.album.online.plugins.flickr.model.FlickrAlbum;
import com.sonyericsson.album.online.plugins.flickr.model.UserDetails;
import com.sonyericsson.album.online.socialengine.provider.OnlineCursor;
import com.sonyericsson.album.util.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Interpret the json reply from Flickr api.
 */
public class AlbumParser extends FlickrParser {

    /**
     * Json reader instance
     */
    private JsonReader mReader;

    /**
     * Supplies the owner name and avatar written into the row; populateResponseCursor dereferences
     * it without a null check.
     */
    private final UserDetails mUserDetails;

    /**
     * Constructor
     *
     * @param albumInfoIs the response stream from the photosets endpoint
     * @throws AlbumPluginApiCallbacks.PluginException if can't create an inputstream reader
     */
    public AlbumParser(InputStream albumInfoIs, UserDetails user)
            throws AlbumPluginApiCallbacks.PluginException {
        super();
        mUserDetails = user;
        try {
            // The reader is built only here; parseAlbum closes it when it finishes.
            mReader = new JsonReader(new InputStreamReader(albumInfoIs, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            try {
                // The parser will not be created, so the stream is closed here because nothing
                // else would close it.
                albumInfoIs.close();
            } catch (IOException e1) {
                 Logger.e(Debug.Log.format(AlbumParser.class, "IOException closing album inputstream"), e1);
            }
            // Failures are reported to the caller as the plugin's own exception type, and the
            // original message is kept.
            throw new AlbumPluginApiCallbacks.PluginException("UnsupportedEncodingException parsing response: "
                    + e.getMessage());
        }
    }


    /**
     * Parses the album response from flickr.
     *
     * @param projection the columns/fields/keys that should have data in the cursor
     * @param cursor contain all of our albums
     * @param context the context (unused)
     * @param users users map
     * @param itemType media item type.
     * @param etag creates an etag for the album data.
     */
    public void parseAlbum(String[] projection, OnlineCursor cursor, Context context,
            Map<String, UserDetails> users, AlbumPluginApiCallbacks.MediaItemType unusedItemType,
            ETagCreator etag) {

        // Stays null if the reply is empty or reading fails, including a failure inside readAlbum,
        // because the assignment happens only after readAlbum returns.
        FlickrAlbum album = null;
        if (mReader != null) {
            try {
                if (mReader.hasNext()) {
                    mReader.beginObject();
                    // The root member's name is discarded, and its value is expected to be the
                    // album object itself.
                    mReader.nextName();
                    album = readAlbum(mReader);
                    // Two skipValue calls step over the tokens that follow the album object before
                    // the root object is closed.
                    mReader.skipValue();
                    mReader.skipValue();
                    mReader.endObject();
                }
            } catch (IOException ex) {
                // Parse errors are logged, not rethrown; the null check below then reports the
                // failure.
                Logger.e(Debug.Log.format(AlbumParser.class, "Got exception while parsing JSON data"), ex);
            } finally {
                try {
                    // Runs on success and on failure, so a second parseAlbum call on the same
                    // instance would use a closed reader.
                    mReader.close();
                } catch (IOException ex) {
                    Logger.e(Debug.Log.format(AlbumParser.class, "Got exception trying to close JSON reader"), ex);
                }
            }
        }

        if (album == null) {
            // An empty or unreadable reply ends here rather than adding an empty row.
            throw new IllegalArgumentException("Album can't be null");
        }

        populateResponseCursor(projection, cursor, etag, album);
    }

    /**
     * Readds the content of a specific album.
     *
     * @param reader JSON reader to use.
     * @return the album content.
     * @throws IOException in case the unknown names or values are skipped
     */
    private String readContent(JsonReader reader) throws IOException {
        // Defaults to the empty string when the object has no _content member.
        String content = "";
        reader.beginObject();
        while (reader.hasNext()) {
            String elemname = reader.nextName();
            // Title and description arrive as objects whose text is held in the _content member.
            if (elemname.equals("_content")) {
                content = reader.nextString();
                break;
            }
        }
        reader.endObject();
        return content;
    }

    /**
     * Return info about a specific album.
     *
     * @param reader JSON reader to use.
     * @return the album object.
     * @throws IOException in case the unknown names or values are skipped
     */
    private FlickrAlbum readAlbum(JsonReader reader) throws IOException {
        reader.beginObject();
        FlickrAlbum album = new FlickrAlbum();
        while (reader.hasNext()) {
            String elemname;
            // A failure reading a member name is logged, and the loop ends without passing the
            // exception up.
            try {
                elemname = reader.nextName();
            } catch (Exception ex) {
                Logger.e(Debug.Log.format(AlbumParser.class, "Exception reading response:"), ex);
                break;
            }
            if (elemname.equals("id")) {
                album.id = reader.nextString();
            } else if (elemname.equals("primary")) {
                album.primary = reader.nextString();
            } else if (elemname.equals("secret")) {
                album.secret = reader.nextString();
            } else if (elemname.equals("server")) {
                album.server = reader.nextString();
            } else if (elemname.equals("farm")) {
                // farm, videos, needs_interstitial, visibility_can_see_set and can_comment are
                // read as ints; the other fields are kept as strings.
                album.farm = reader.nextInt();
            } else if (elemname.equals(PHOTOS_TAG)) {
                album.photos = reader.nextString();
            } else if (elemname.equals("videos")) {
                album.videos = reader.nextInt();
            } else if (elemname.equals("title")) {
                album.title = readContent(reader);
            } else if (elemname.equals("description")) {
                album.description = readContent(reader);
            } else if (elemname.equals("needs_interstitial")) {
                album.needsInterstitial = reader.nextInt();
            } else if (elemname.equals("visibility_can_see_set")) {
                album.visibility = reader.nextInt();
            } else if (elemname.equals("count_views")) {
                album.countViews = reader.nextString();
            } else if (elemname.equals("count_comments")) {
                album.countComments = reader.nextString();
            } else if (elemname.equals("can_comment")) {
                album.canComment = reader.nextInt();
            } else if (elemname.equals("date_create")) {
                album.dateCreate = reader.nextString();
            } else if (elemname.equals("date_update")) {
                // Kept as a string here; populateResponseCursor later parses it as a long for the
                // ETag.
                album.dateUpdate = reader.nextString();
            } else {
                // skip the rest
                reader.skipValue();
            }
        }
        reader.endObject();
        return album;
    }

    /**
     * Puts the data in the response cursor.
     */
    private void populateResponseCursor(String[] projection, OnlineCursor cursor,
            ETagCreator etag, FlickrAlbum album) {

        // Any projection name not found gives an index of -1, and that column is simply not
        // filled.
        List<String> proj = Arrays.asList(projection);
        String albumOwnerName = mUserDetails.getFullName();
        // The full name is used unless it is null or empty, in which case the first name is used.
        if ((albumOwnerName == null) || albumOwnerName.length() <= 0) {
            albumOwnerName = mUserDetails.getFirstName();
        }

        String userAvatar = mUserDetails.getAvatar();
        int idCol = proj.indexOf("_id");
        int titleCol = proj.indexOf("title");
        int ownerCol = proj.indexOf("owner_name");
        int ownerIco = proj.indexOf("owner_thumb");
        int dateCre = proj.indexOf("date_created");
        int dateMod = proj.indexOf("date_updated");
        int nbrPhotos = proj.indexOf("nbr_photos");
        // thumb and icon look up the same name, so both resolve to one column and receive the same
        // cover value.
        int thumb = proj.indexOf("thumbnail_image");
        int icon = proj.indexOf("thumbnail_image");
        int descr = proj.indexOf("description");

        // Customize column order for any default projection being used
        int idx = proj.indexOf("_id");
        if ((idCol == -1) && (idx != -1)) {
            idCol = idx;
        }
        idx = proj.indexOf("title");
        if ((titleCol == -1) && (idx != -1)) {
            titleCol = idx;
        }


        // A value of 0 means no update date is known, and the ETag is then left unchanged.
        long created = 0;
        String[] columnValue = new String[projection.length];
        if (idCol != -1) {
            columnValue[idCol] = album.id;
        }
        if (titleCol != -1) {
            columnValue[titleCol] = album.title;
        }
        if (ownerCol != -1) {
            columnValue[ownerCol] = (albumOwnerName != null) ? albumOwnerName : "";
        }
        if (ownerIco != -1) {
            columnValue[ownerIco] = (userAvatar != null) ? userAvatar : "";
        }
        if (dateCre != -1) {
            columnValue[dateCre] = album.dateCreate;
        }
        if (dateMod != -1) {
            columnValue[dateMod] = album.dateUpdate;
            // Long.parseLong throws NumberFormatException if dateUpdate is null or not numeric,
            // and parseAlbum does not catch that exception.
            created = Long.parseLong(album.dateUpdate);
        }
        if (nbrPhotos != -1) {
            columnValue[nbrPhotos] = album.photos;
        }
        if (icon != -1) {
            columnValue[icon] = album.getAlbumCover();
        }
        if (thumb != -1) {
            columnValue[thumb] = album.getAlbumCover();
        }
        if (descr != -1) {
            columnValue[descr] = album.description;
        }

        // Only a positive date is counted. For example, dateUpdate "1400000000" calls
        // addDate(1400000000), which raises the count by one.
        if (etag != null && created > 0) {
            etag.addDate(created);
        }
        // Exactly one row is added for each parse.
        cursor.addRow(columnValue);
    }

}
