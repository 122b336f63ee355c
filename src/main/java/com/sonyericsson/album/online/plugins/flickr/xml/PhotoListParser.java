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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Class for Parsing the returned string json objects
 *  specific for the Flickr PhotoSet response(photos and videos per each album)
 *
 */
public class PhotoListParser extends FlickrParser {

    protected Context mContext;
    protected StringBuilder mBuilder;

    /**
     * the constructor of the parser
     * the raw response gets built
     * @param buffered  the response from server
     */
    public PhotoListParser(BufferedReader buffered, Context context)
            throws AlbumPluginApiCallbacks.PluginException {
        // The whole response is buffered in the constructor, so parsePhotos works from the stored
        // string later. Line terminators are dropped, and an IOException is rethrown as
        // PluginException carrying its message.
        mContext = context;
        mBuilder = new StringBuilder();
        String line;
        try {
            // Reading the raw response and saving it to the string Builder
            while ((line = buffered.readLine()) != null) {
               mBuilder.append(line);
            }
        } catch (IOException e) {
            throw new AlbumPluginApiCallbacks.PluginException("IOException response: "
                    + e.getMessage());
        }
    }

    /**
     * Parses the photoset response and adds its photos/videos to the cursor
     */
    public void parsePhotos(String[] projection, OnlineCursor response,
            Context context, Map<String, UserDetails> details,
            final AlbumPluginApiCallbacks.MediaItemType type,
            final ETagCreator eTagCreator)
            throws IOException, JSONException, ParseException {
        String stringResponse = mBuilder.toString();
        // The cursor is left untouched unless stat is "ok". A missing "photoset", "page" or
        // "total" throws JSONException.
        if (ParserUtils.checkJSONResponse(stringResponse)) {
            final JSONObject root = new JSONObject(stringResponse);
            final JSONObject photos = root.getJSONObject("photoset");
            mCurrentPage = photos.getInt("page");
            mTotalItems = photos.getInt("total");
            final JSONArray photo = photos.optJSONArray("photo");
            List<FlickrPhoto> list = readPhotoArray(photo, type);
            populateResponseCursor(projection, response, eTagCreator, list);
        }
    }

   /**
    * parse json objects representing the photos and/or videos for each album
    *
    * @param array  the objects to be parsed
    * @param type the type of the media : photo or video
    * @return list of Flickr objects representing the parsed objects
    * @throws JSONException
    * @throws ParseException
    */
    public List<FlickrPhoto> readPhotoArray(JSONArray array, AlbumPluginApiCallbacks.MediaItemType type)
            throws JSONException, ParseException {
        final List<FlickrPhoto> list = new ArrayList<FlickrPhoto>();

        // A null array gives an empty list. Every index gets an entry, including null for items
        // readPhoto filters out. So list.size() is the number of items on the page, not the number
        // of rows later added to the cursor.
        for (int i = 0; i < (array != null ? array.length() : 0); i++) {
            final JSONObject element = array.getJSONObject(i);
            list.add(readPhoto(element, type));
        }
        return list;
    }

    /**
     * parse one json object representing the photo/video for each album
     *
     * @param element  the objects to be parsed
     * @param type the type of the media : photo or video
     * @return Flickr object representing the parsed object
     * @throws JSONException
     * @throws ParseException
     */
    public FlickrPhoto readPhoto(JSONObject element, AlbumPluginApiCallbacks.MediaItemType type)
            throws JSONException, ParseException {
        String mediaType = element.getString("media");
        FlickrPhoto picture = null;
        // Only items whose media value equals type, ignoring case, are built; all others return
        // null. A null type matches only an empty media value.
        if (mediaType.equalsIgnoreCase(type != null ? type.toString() : "")) {
            picture = new FlickrPhoto();
            picture.media = mediaType;
            picture.id = element.getString("id");
            picture.primary = element.getString("isprimary");
            picture.secret = element.getString("secret");
            picture.server = element.getString("server");
            picture.farm = element.getInt("farm");
            picture.title = element.getString("title");
            String datetaken = element.getString("datetaken");
            picture.dateTaken = FlickrUtils.getTimeInMillis(mContext, datetaken);
            picture.dateUpload = element.getString("dateupload");
            // License arrives as a string here and is parsed, so non-numeric text throws
            // NumberFormatException. "isprimary" is read above and is required, so a missing key
            // throws JSONException.
            picture.license = Integer.parseInt(element.getString("license"));
            picture = getLargestImageInfo(picture, element);
            picture = getThumbnailImageUrl(picture, element);
        }
        return picture;
    }

    /**
     * help method for populating the reponse with the flickr objects list
     * (used in reading photoset/video for each album)
     * @param projection list of attributes for flickr objects
     * @param response  the cursor to be populated
     * @param eTagCreator helper object for creating the items tags
     * @param list  list of photo/videos objects for each ablum
     */
    protected void populateResponseCursor(String[] projection, OnlineCursor response,
            ETagCreator eTagCreator, List<FlickrPhoto> list) {
        final List<String> columns = Arrays.asList(projection);
        int idColumn = columns.indexOf("_id");
        int titleColumn = columns.indexOf("title");
        int dateCreatedColumn = columns.indexOf("date_created");
        int dateUpdatedColumn = columns.indexOf("date_updated");

        int imageUrlColumn = columns.indexOf("image_url");
        int contentUrlColumn = columns.indexOf("content_url");

        int imageThumbUrlColumn = columns.indexOf("thumb_url");
        int imageWidthColumn = columns.indexOf("width");
        int imageHeightColumn = columns.indexOf("height");
        int mimeType = columns.indexOf("mime_type");
        int rotationColumn = columns.indexOf("rotation");

        idColumn = columns.indexOf("_id");
        idColumn = idColumn != -1 ? idColumn
                : columns.indexOf("_id");
        titleColumn = titleColumn != -1 ? titleColumn
                : columns.indexOf("title");

        // Calculating the next token to add as "more_token" in the response
        int lastPage = mCurrentPage - 1;
        // The page size is fixed at 50 here. For example, page 1 with 50 entries gives token 0 +
        // 50 = 50, and page 2 with 20 entries gives 50 + 20 = 70. The token is added only when the
        // list is non-empty and the token is below total, so the last page sets no "more_token".
        int sizeOfPage = Integer.parseInt("50");
        int numPhotosReadBefore = lastPage * sizeOfPage;
        int tokenForNextPage = numPhotosReadBefore + list.size();
        if (list.size() > 0 && tokenForNextPage < mTotalItems) {
            response.getExtras().putString("more_token",
                    Integer.toString(tokenForNextPage));
        }

        for (FlickrPhoto photo : list) {
            if (photo != null) {
                // Holds one slot per projection column. Columns not filled in below stay null.
                String[] result = new String[projection.length];

                if (idColumn != -1) {
                    result[idColumn] = photo.id;
                }
                if (titleColumn != -1) {
                    result[titleColumn] = photo.title;
                }
                // The mime type is first guessed from the image URL. For videos it is replaced
                // below once a video size has been chosen.
                if (mimeType != -1) {
                    result[mimeType] = FlickrUtils.getImageMimeType(photo.imageUrl);
                }
                if (dateCreatedColumn != -1) {
                    result[dateCreatedColumn] = photo.dateTaken;
                }
                if (dateUpdatedColumn != -1) {
                    result[dateUpdatedColumn] = photo.dateUpload;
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
                if (rotationColumn != -1) {
                    // Rotation is always reported as "0".
                    result[rotationColumn] = "0";
                }

                // Each video costs one getMediaSizes call. On PluginException the row is still
                // added with only its image fields, and the mime type keeps its image-based value.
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
                        e.printStackTrace();
                    }
                }

                response.addRow(result);
            }
        }
    }

    /**
     * Help method to find the biggest image size url for the photo
     * @param photo  the photo to be updated
     * @param element the json object representing the photo
     * @return the photo with the biggest size url
     * @throws JSONException
     */
    protected FlickrPhoto getLargestImageInfo(FlickrPhoto photo,
            JSONObject element) throws JSONException {
        // Prefers the largest available size, in the order k, h, l, c, z, m, n, s, t, q, sq. The
        // first url key present wins, and its matching height and width keys must also exist or
        // getString throws JSONException. With no url key present, the photo is returned
        // unchanged.
        if (element.optString("url_k", null) != null) {
            photo.imageUrl = element.getString("url_k");
            photo.imageHeight = element.getString("height_k");
            photo.imageWidth = element.getString("width_k");
        } else if (element.optString("url_h", null) != null) {
            photo.imageUrl = element.getString("url_h");
            photo.imageHeight = element.getString("height_h");
            photo.imageWidth = element.getString("width_h");
        } else if (element.optString("url_l", null) != null) {
            photo.imageUrl = element.getString("url_l");
            photo.imageHeight = element.getString("height_l");
            photo.imageWidth = element.getString("width_l");
        } else if (element.optString("url_c", null) != null) {
            photo.imageUrl = element.getString("url_c");
            photo.imageHeight = element.getString("height_c");
            photo.imageWidth = element.getString("width_c");
        } else if (element.optString("url_z", null) != null) {
            photo.imageUrl = element.getString("url_z");
            photo.imageHeight = element.getString("height_z");
            photo.imageWidth = element.getString("width_z");
        } else if (element.optString("url_m", null) != null) {
            photo.imageUrl = element.getString("url_m");
            photo.imageHeight = element.getString("height_m");
            photo.imageWidth = element.getString("width_m");
        } else if (element.optString("url_n", null) != null) {
            photo.imageUrl = element.getString("url_n");
            photo.imageHeight = element.getString("height_n");
            photo.imageWidth = element.getString("width_n");
        } else if (element.optString("url_s", null) != null) {
            photo.imageUrl = element.getString("url_s");
            photo.imageHeight = element.getString("height_s");
            photo.imageWidth = element.getString("width_s");
        } else if (element.optString("url_t", null) != null) {
            photo.imageUrl = element.getString("url_t");
            photo.imageHeight = element.getString("height_t");
            photo.imageWidth = element.getString("width_t");
        } else if (element.optString("url_q", null) != null) {
            photo.imageUrl = element.getString("url_q");
            photo.imageHeight = element.getString("height_q");
            photo.imageWidth = element.getString("width_q");
        } else if (element.optString("url_sq", null) != null) {
            photo.imageUrl = element.getString("url_sq");
            photo.imageHeight = element.getString("height_sq");
            photo.imageWidth = element.getString("width_sq");
        }
        return photo;
    }

    /**
     * Help method to find the video with the best quality
     * @param list  the list of  video with different sizes/qualities
     * @return the best video with the highest quality
     */
    protected FlickrPhotoSizes getBestVideoInfo(List<FlickrPhotoSizes> list) {
        FlickrPhotoSizes bestVideo = null;

        // Ranks "HD MP4" over "Mobile MP4" over "Site MP4", with labels matched exactly. HD ends
        // the search at once. A later Mobile replaces an earlier Site or Mobile, and Site is taken
        // only if nothing was chosen yet. For example, [Site, Mobile] and [Mobile, Site] both give
        // Mobile. An empty list or no matching label gives null.
        for (FlickrPhotoSizes video : list) {
            if (video.label.equals("HD MP4")) {
                bestVideo = video;
                break;
            } else if (video.label.equals("Mobile MP4")) {
                bestVideo = video;
            } else if (bestVideo == null && video.label.equals("Site MP4")) {
                bestVideo = video;
            }
        }
        return bestVideo;
    }

    /**
     * Help method to find the thumbnail url for the photo
     * @param photo  the photo to be updated
     * @param element the json object representing the photo
     * @return the photo with the thumbnail url
     * @throws JSONException
     */
    protected FlickrPhoto getThumbnailImageUrl(FlickrPhoto photo,
            JSONObject element) throws JSONException {
        // Prefers t, then q, then sq, and the first key present wins. The thumbnail stays unset if
        // none of them are present.
        if (element.optString("url_t", null) != null) {
            photo.imageThumbUrl = element.getString("url_t");
        } else if (element.optString("url_q", null) != null) {
            photo.imageThumbUrl = element.getString("url_q");
        } else if (element.optString("url_sq", null) != null) {
            photo.imageThumbUrl = element.getString("url_sq");
        }
        return photo;
    }

 }
