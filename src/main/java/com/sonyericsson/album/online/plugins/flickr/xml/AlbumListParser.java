package com.sonyericsson.album.online.plugins.flickr.xml;

import android.content.Context;
import android.os.Bundle;
import android.util.JsonReader;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.online.AlbumPluginApiCallbacks;
import com.sonyericsson.album.online.plugins.flickr.model.FlickrAlbum;
import com.sonyericsson.album.online.plugins.flickr.model.UserDetails;
import com.sonyericsson.album.online.socialengine.provider.OnlineCursor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Album list parser.
 */
public class AlbumListParser extends FlickrParser {

    /**
     * Wraps the whole response stream. parseAlbum closes it when done, so each instance can parse
     * only once.
     */
    private JsonReader mReader;

    /**
     * The same owner name and avatar are written on every album row.
     */
    private final UserDetails mUserDetails;

    /**
     * Constructor
     *
     * @param albumListIs the response stream from the photosets endpoint
     * @param user user details.
     * @throws AlbumPluginApiCallbacks.PluginException if can't create an inputstream reader
     */
    public AlbumListParser(InputStream albumListIs, UserDetails user)
            throws AlbumPluginApiCallbacks.PluginException {
        mUserDetails = user;
        try {
            // Decodes the response as UTF-8.
            mReader = new JsonReader(new InputStreamReader(albumListIs, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // The stream is closed here because the caller never gets a parser that could close
            // it.
            try {
                albumListIs.close();
            } catch (IOException e1) {
                // Can't do anything but jump out of the constructor
                // and let the PluginException be thrown
            }
            throw new AlbumPluginApiCallbacks.PluginException("UnsupportedEncodingException parsing response: "
                    + e.getMessage());
        }
    }

    /**
     * Parses the albums list response from flickr.
     *
     * The list will be inserted in the cursor in the same order that it was parsed from the
     * response.
     *
     * @param projection the columns/fields/keys that should have data in the cursor
     * @param cursor contain all of our albums
     * @param context the context (unused)
     * @param etag creates an etag for the album data.
     */
    public void parseAlbum(String[] projection, OnlineCursor cursor, Context context,
            Map<String, UserDetails> unused, AlbumPluginApiCallbacks.MediaItemType unusedItemType,
            ETagCreator etag) {

        // Starts empty, so an empty stream or an early parse failure still fills the cursor, just
        // with no rows and no more_token.
        List<FlickrAlbum> albumList = new ArrayList<FlickrAlbum>();
        if (mReader != null) {
            try {
                if (mReader.hasNext()) {
                    // Expected layout: a root object whose first member holds the photosets
                    // object, then exactly one more member. The two skipValue calls below consume
                    // that member's name and then its value.
                    mReader.beginObject();
                    mReader.nextName();
                    mReader.beginObject();
                    // Assigned only when the photosets object is read in full. A failure inside it
                    // leaves the list empty, while a failure in the trailing member keeps the
                    // albums already read.
                    albumList = readPhotosetsItem();
                    mReader.endObject();
                    mReader.skipValue();
                    mReader.skipValue();
                    mReader.endObject();
                }
            } catch (IOException e) {
                // Only IOException is caught; the cursor is still populated below with whatever
                // list was obtained.
                Logger.w("Got exception while parsing JSON data", e);
            } finally {
                try {
                    // Closed on both paths, which also releases the underlying stream.
                    mReader.close();
                } catch (IOException e) {
                    Logger.w("Got exception trying to close JSON reader", e);
                }
            }
        }
        // Runs even after a parse failure.
        populateResponseCursor(projection, cursor, etag, albumList);
    }

    /**
     * Reads the objects in the photosets item.
     *
     * @return the list of the parsed albums.
     * @throws IOException in case the unknown names or values are skipped
     */
    private List<FlickrAlbum> readPhotosetsItem() throws IOException {
        List<FlickrAlbum> albumList = new ArrayList<FlickrAlbum>();
        // Members may come in any order. Unknown ones are skipped so extra fields don't break
        // parsing. If page or total is absent, the field keeps its previous value (0 by default).
        while (mReader.hasNext()) {
            String elemname = mReader.nextName();
            if (elemname.equals(PAGE_TAG)) {
                mCurrentPage = mReader.nextInt();
            } else if (elemname.equals(TOTAL_TAG)) {
                mTotalItems = mReader.nextInt();
            } else if (elemname.equals(PHOTOSET_TAG)) {
                // A second photoset array would replace the first one rather than append to it.
                albumList = readAlbumArray(mReader);
            } else {
                mReader.skipValue();
            }
        }
        return albumList;
    }

    /**
     * Return the parsed albums.
     *
     * @param reader JSON reader to use.
     * @return the list of albums.
     * @throws IOException in case the unknown names or values are skipped
     */
    private List<FlickrAlbum> readAlbumArray(JsonReader reader) throws IOException {
        List<FlickrAlbum> albumList = new ArrayList<FlickrAlbum>();
        // Albums stay in response order, which is the order the rows reach the cursor.
        reader.beginArray();
        while (reader.hasNext()) {
            FlickrAlbum album = readAlbum(reader);
            if (album != null) {
                albumList.add(album);
            }
        }
        reader.endArray();
        return albumList;
    }

    /**
     * Return info about a specific album.
     *
     * @param reader JSON reader to use.
     * @return the album object.
     * @throws IOException in case the unknown names or values are skipped
     */
    private FlickrAlbum readAlbum(JsonReader reader) throws IOException {
        // Fields absent from the object keep the FlickrAlbum defaults. JsonReader's nextString
        // also returns numeric literals as text, so ids and counts may arrive either quoted or as
        // numbers.
        reader.beginObject();
        FlickrAlbum album = new FlickrAlbum();
        while (reader.hasNext()) {
            String elemname = reader.nextName();
            if (elemname.equals("id")) {
                album.id = reader.nextString();
            } else if (elemname.equals("primary")) {
                album.primary = reader.nextString();
            } else if (elemname.equals("secret")) {
                album.secret = reader.nextString();
            } else if (elemname.equals("server")) {
                album.server = reader.nextString();
            } else if (elemname.equals("farm")) {
                album.farm = reader.nextInt();
            } else if (elemname.equals(PHOTOS_TAG)) {
                album.photos = reader.nextString();
            } else if (elemname.equals("videos")) {
                album.videos = reader.nextInt();
            } else if (elemname.equals("title")) {
                // Title and description arrive as objects wrapping a _content member.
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
     * Readds the content of a specific album.
     *
     * @param reader JSON reader to use.
     * @return the album content.
     * @throws IOException in case the unknown names or values are skipped
     */
    private String readContent(JsonReader reader) throws IOException {
        // Returns an empty string when there is no _content member. The object is expected to hold
        // just that member, because the names read before it have no value skipped.
        String content = "";
        reader.beginObject();
        while (reader.hasNext()) {
            String elemname = reader.nextName();
            if (elemname.equals("_content")) {
                content = reader.nextString();
                break;
            }
        }
        reader.endObject();
        return content;
    }

    /**
     * Puts the data in the response cursor.
     */
    private void populateResponseCursor(String[] projection, OnlineCursor cursor, ETagCreator etag,
            List<FlickrAlbum> albumList) {

        // Each index is that column's position in the projection. -1 means the column was not
        // requested and is left out of the row.
        List<String> proj = Arrays.asList(projection);
        // Falls back to the first name when the full name is null or empty. If that is also null,
        // an empty string is written below.
        String albumOwnerName = mUserDetails.getFullName();
        if ((albumOwnerName == null) || albumOwnerName.length() <= 0) {
            albumOwnerName = mUserDetails.getFirstName();
        }

        String userAvatar = mUserDetails.getAvatar();
        // Generate columns indexes for the cursor using the projection array
        int idCol = proj.indexOf("_id");
        int titleCol = proj.indexOf("title");
        int ownerCol = proj.indexOf("owner_name");
        int ownerIco = proj.indexOf("owner_thumb");
        int dateCre = proj.indexOf("date_created");
        int dateMod = proj.indexOf("date_updated");
        int nbrPhotos = proj.indexOf("nbr_photos");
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

        // Offer a token for the next page while more items remain
        int currentItem = (mCurrentPage - 1)
                * Integer.parseInt("50");
        int nextPage = currentItem + albumList.size();
        if ((albumList.size() > 0) && (nextPage < mTotalItems)) {
            String pageToken = Integer.toString(nextPage);
            Bundle extras = cursor.getExtras();
            extras.putString("more_token", pageToken);
        }

        Iterator<FlickrAlbum> it = albumList.iterator();
        long created = 0;
        while (it.hasNext()) {
            FlickrAlbum album = it.next();
            // A fresh array per row; columns not filled stay null.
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
                // A missing or non-numeric date_update throws NumberFormatException out of
                // parseAlbum, after earlier rows were already added.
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

            // Only rows with a positive update date feed the etag. It counts them and keeps the
            // newest date.
            if (etag != null && created > 0) {
                etag.addDate(created);
                created = -1;
            }
            cursor.addRow(columnValue);
        }
    }

}
