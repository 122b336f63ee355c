package com.sonyericsson.album.online.plugins.flickr.xml;

import android.text.Html;

import com.sonyericsson.album.online.AlbumPluginApiCallbacks;
import com.sonyericsson.album.online.plugins.flickr.model.FlickrComment;
import com.sonyericsson.album.online.plugins.flickr.utils.UrlUtils;
import com.sonyericsson.album.online.socialengine.provider.OnlineCursor;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse a comment json response from flickr.
 */
public class CommentsParser extends FlickrParser {
    private static final String COMMENTS_TAG = "comments";

    private static final String COMMENT_TAG = "comment";

    /**
     * Holds the entire response body, buffered by the constructor.
     */
    private final StringBuilder mBuilder;

    /**
     * Constructor
     *
     * @param bufferedReader the response stream from the comments endpoint
     * @throws AlbumPluginApiCallbacks.PluginException if the response can't be read
     */
    public CommentsParser(BufferedReader bufferedReader) throws AlbumPluginApiCallbacks.PluginException {
        // Reads to the end of the stream but does not close it. Lines are joined without
        // separators, which JSON tolerates because raw line breaks can only be whitespace between
        // tokens.
        mBuilder = new StringBuilder();
        try {
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                mBuilder.append(line);
            }
        } catch (IOException ioe) {
            throw new AlbumPluginApiCallbacks.PluginException("IOException response: " + ioe.getMessage());
        }
    }

    /**
     * Parse the JSON comments call response.
     *
     * @param projection the columns/fields/keys that should have data in the cursor
     * @param cursor the comment list
     * @throws AlbumPluginApiCallbacks.PluginException in case of invalid JSON response
     * @throws IOException can't read the network stream
     * @throws JSONException in case of corrupted JSON response
     */
    public void parseComments(String[] projection, OnlineCursor cursor) throws IOException,
            JSONException, AlbumPluginApiCallbacks.PluginException {
        String result = mBuilder.toString();
        // When the check fails, the cursor is left untouched and nothing is thrown.
        if (ParserUtils.checkJSONResponse(result)) {
            // parse the response root
            JSONObject comments = new JSONObject(result);
            // get array "comment" of object "comments"
            JSONArray array = comments.getJSONObject(COMMENTS_TAG)
                    .optJSONArray(COMMENT_TAG);
            List<FlickrComment> commentList = readCommentsArray(array);
            populateResponseCursor(projection, cursor, commentList);
        }
    }

    /**
     * Parse the JSON comments call response.
     *
     * @param jsonArray The json array containing comments.
     * @return the comments list
     * @throws JSONException in case of malformed json data
     */
    private List<FlickrComment> readCommentsArray(JSONArray jsonArray) throws JSONException {
        List<FlickrComment> commentList = new ArrayList<FlickrComment>();
        // A null array yields an empty list.
        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            FlickrComment comment = readComment(jsonObject);
            commentList.add(comment);
        }
        return commentList;
    }

    /**
     * Parse a single comment.
     *
     * @param jsonObject The json object containing exactly one comment.
     * @return the comment
     * @throws JSONException in case of malformed json data
     */
    private FlickrComment readComment(JSONObject jsonObject)
            throws JSONException {
        FlickrComment comment = new FlickrComment();

        // Every key is required. One missing field throws JSONException and aborts the whole
        // response, not just this comment.
        comment.id = jsonObject.getString("id");
        comment.authorId = jsonObject.getString("author");
        comment.authorName = jsonObject.getString("authorname");
        // FlicKr unix time stamps are in seconds and not in milli seconds as Java requires
        comment.date = String
                .valueOf(Long.parseLong(jsonObject.getString("datecreate")) * 1000L);
        comment.content = formatHtmlCharacters(jsonObject.getString("_content"));
        comment.iconServer = jsonObject.getString("iconserver");
        comment.iconFarm = jsonObject.getString("iconfarm");
        // The template's placeholders are filled from the icon farm, icon server and author id.
        comment.authorThumb = UrlUtils.getAvatarUrl(
                "https://farmFARM_VALUE.staticflickr.com/SERVER_VALUE/buddyicons/USER_ID.jpg",
                comment.iconFarm, comment.iconServer, comment.authorId);
        return comment;
    }

    /**
     * Populates the cursor with the objects from the comments list.
     *
     * @param projection the columns/fields/keys that should have data in the cursor
     * @param cursor the comment list
     * @param commentList the list of comments
     */
    private void populateResponseCursor(String[] projection, OnlineCursor cursor,
            List<FlickrComment> commentList) throws AlbumPluginApiCallbacks.PluginException {

        // Generate columns indexes for the cursor using the projection array
        List<String> proj = Arrays.asList(projection);
        int idCol = proj.indexOf("_id");
        int ownerCol = proj.indexOf("owner_name");
        int dateCre = proj.indexOf("date_created");
        int msgCol = proj.indexOf("message");
        int ownerIco = proj.indexOf("owner_thumb");

        Iterator<FlickrComment> it = commentList.iterator();
        while (it.hasNext()) {
            FlickrComment comment = it.next();
            // Columns that were not requested stay null.
            String[] columnValue = new String[projection.length];
            if (idCol != -1) {
                columnValue[idCol] = comment.id;
            }
            if (ownerCol != -1) {
                columnValue[ownerCol] = comment.authorName;
            }
            if (dateCre != -1) {
                columnValue[dateCre] = comment.date;
            }
            if (msgCol != -1) {
                columnValue[msgCol] = comment.content;
            }
            if (ownerIco != -1) {
                columnValue[ownerIco] = comment.authorThumb;
            }
            cursor.addRow(columnValue);
       }
    }

    /**
     * Helper that converts HTML characters to clear chars for some special cases.
     * (e.g &nbsp -> space, &agrave -> à, &gt; -> ...)
     * @param str string to process
     * @return the formatted string
     */
    private String formatHtmlCharacters(String str) {
        // Html.fromHtml also drops markup tags, not only entities.
        return Html.fromHtml(str).toString();
    }
}
