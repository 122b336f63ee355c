package com.sonyericsson.album.online.plugins.flickr.xml;

import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.Debug.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Utility class to parse file
 *
 */
public class ParserUtils {

    private static final String TOKEN_PARAMETER = "&oauth_token=";

    private static final String TOKEN_SECRET_PARAMETER = "&oauth_token_secret=";

    private static final String SEPARATOR_PARAMETER = "&";

    private static final String EQUAL_PARAMETER = "=";

    private static final String USERNAME_PARAMETER = "&username=";

    private static final String USERID_PARAMETER = "&user_nsid=";

    /**
    * Parses the raw data retrieved from oauth provider response
    * and return the oauth token.
    *
    * @param response raw data in request
    * @return the oauth token for response
    */
    public static String parseOAuthToken(String response) {
        String token = null;

        Logger.d(Log.format(ParserUtils.class,
                "parseOAuthToken"));

        // The +1 skips the leading '&'. The value then runs from the first '=' to the next '&' or
        // to the end. For example, "a=1&oauth_token=abc&oauth_token_secret=xyz" yields "abc". The
        // '=' inside the key keeps "&oauth_token_secret=" from matching. When oauth_token is the
        // first parameter there is no leading '&', so indexOf gives -1, parsing starts at 0 and
        // that first value is returned.
        token = response.substring(response.indexOf(TOKEN_PARAMETER) + 1);

        if (token.contains(SEPARATOR_PARAMETER)) {
            token = token.substring((token.indexOf(EQUAL_PARAMETER) + 1), token
                    .indexOf(SEPARATOR_PARAMETER));
        } else {
            token = token.substring((token.indexOf(EQUAL_PARAMETER) + 1));
        }


        Logger.d(Log.format(ParserUtils.class,
                "parseOAuthToken, token parsed"));

        return token;
    }

    /**
     * Parses the raw data retrieved from oauth provider response
     * and return the oauth token secret.
     *
     * @param response raw data in request
     * @return the oauth token secret for response
     */
    public static String parseOAuthTokenSecret(String response) {
        String tokenSecret = null;

        Logger.d(Log.format(ParserUtils.class,
                "parseOAuthTokenSecret"));

        // Uses the same scheme as parseOAuthToken. For example,
        // "oauth_token=abc&oauth_token_secret=xyz" yields "xyz", and a following parameter would
        // be cut off at its '&'.
        tokenSecret = response.substring(response
                .indexOf(TOKEN_SECRET_PARAMETER) + 1);

        if (tokenSecret.contains(SEPARATOR_PARAMETER)) {
            tokenSecret = tokenSecret.substring((tokenSecret
                    .indexOf(EQUAL_PARAMETER) + 1), tokenSecret
                    .indexOf(SEPARATOR_PARAMETER));
        } else {
            tokenSecret = tokenSecret
                    .substring((tokenSecret.indexOf(EQUAL_PARAMETER) + 1));
        }

        Logger.d(Log.format(ParserUtils.class,
               "parseOAuthTokenSecret, token parsed"));

        return tokenSecret;
    }

    /**
     * Parses the raw data retrieved from oauth provider response
     * and return the oauth verifier.
     *
     * @param response raw data in request
     * @return the oauth verifier for response
     */
    public static String parseOAuthVerifier(String response) {
        String verifier = null;

        // Takes everything after the last '=', so the verifier must be the final parameter. For
        // example, "oauth_token=abc&oauth_verifier=v1" yields "v1".
        verifier = response.substring(response.lastIndexOf(EQUAL_PARAMETER) + 1);

        return verifier;
    }

    /**
     * Returns the response string from the server
     *
     * @param httpResponse the returned response from the server
     * @return  the response string
     * @throws IllegalStateException
     * @throws IOException
     */
    public static String getStringResponse(HttpResponse httpResponse) throws IllegalStateException,
            IOException {
        final InputStream inputStream = httpResponse.getEntity().getContent();
        final InputStreamReader iReader = new InputStreamReader(inputStream, "UTF-8");
        final BufferedReader reader = new BufferedReader(iReader);
        final StringBuilder total = new StringBuilder();
        String line;
        try {
            // readLine drops line terminators, so a multi-line body is joined with no separator.
            while ((line = reader.readLine()) != null) {
                total.append(line);
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            reader.close();
            iReader.close();
        }

        return total.toString();
    }

    /**
    * Parses the raw data retrieved from oauth provider response
    * and return the user name.
    *
    * @param response raw data in request
    * @return the user name for response
    */
    public static String parseUserName(String response) {
        String userName = null;

        Logger.d(Log.format(ParserUtils.class,
                "parseUserName"));

        userName = response.substring(response.indexOf(USERNAME_PARAMETER) + 1);

        if (userName.contains(SEPARATOR_PARAMETER)) {
            userName = userName.substring((userName.indexOf(EQUAL_PARAMETER) + 1), userName
                    .indexOf(SEPARATOR_PARAMETER));
        } else {
            userName = userName.substring((userName.indexOf(EQUAL_PARAMETER) + 1));
        }
        // Only "%20" is decoded here; other percent escapes stay as received.
        userName = userName.replace("%20", " ");
        Logger.d(Log.format(ParserUtils.class,
                "parseUserName, username: " + userName));

        return userName;
    }

    /**
     * Parses the raw data retrieved from oauth provider response
     * and return the user id.
     *
     * @param response raw data in request
     * @return the user id for response
     */
    public static String parseUserId(String response) {
        String userId = null;

        Logger.d(Log.format(ParserUtils.class,
                "parseUserId"));

        // Uses the same key/value scheme as parseOAuthToken, keyed on "&user_nsid=".
        userId = response.substring(response.indexOf(USERID_PARAMETER) + 1);

        if (userId.contains(SEPARATOR_PARAMETER)) {
            userId = userId.substring((userId.indexOf(EQUAL_PARAMETER) + 1), userId
                    .indexOf(SEPARATOR_PARAMETER));
        } else {
            userId = userId.substring((userId.indexOf(EQUAL_PARAMETER) + 1));
        }


        Logger.d(Log.format(ParserUtils.class,
                "parseUserId, userId: " + userId));

        return userId;
    }

    /**
     * Checks whether the json response reports a successful status.
     *
     * @param rawMessage the raw string
     * @return true if the status is "ok", false otherwise
     * @throws JSONException
     */
    public static boolean checkJSONResponse(String rawMessage)
            throws JSONException {
        boolean response = false;
        // A null message gives false without any parsing. A missing "stat", or a "fail" response
        // lacking "code" or "message", throws JSONException. Any stat other than "ok" gives false.
        if (rawMessage != null) {

            final JSONObject jsonObj = new JSONObject(rawMessage);
            String stat = jsonObj.getString("stat");
            if ("ok".equals(stat)) {
                response = true;
            } else if ("fail".equals(stat)) {
                Logger.d(Log.format(ParserUtils.class,
                        "checkJSONResponse errorCode = " + jsonObj.getString("code")
                        + "\nerrorMessage = " + jsonObj.getString("message")));
                response = false;
            }
        }
        Logger.d(Log.format(ParserUtils.class,
                "response = " + response));

        return response;
    }

    /**
     * Returns the content read from the stream
     *
     * @param stream the stream of parsing
     * @return  the string read from the bufferf
     * @throws IOException
     */
    public static String readFromStream(InputStream stream) throws IOException {
        BufferedReader reader = null;
        try {
            // Decodes as UTF-8 and joins lines without separators. The finally block closes both
            // the reader and the stream, even when reading fails.
            reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            StringBuffer buffer = new StringBuffer();
            String str;
            while ((str = reader.readLine()) != null) {
                buffer.append(str);
            }
            return buffer.toString();
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Getting the photo set id from the response
     *
     * @param json the string  response
     * @return the photosetId
     * @throws JSONException
     */
    public static String parsePhotosetId(String json) throws JSONException {
        String photosetID = null;

        // Returns null when the status is not "ok". The string is parsed once for the check and
        // again here.
        if (checkJSONResponse(json)) {
            JSONObject root = new JSONObject(json);
            JSONObject getPhotoset = root.getJSONObject("photoset");
            photosetID = getPhotoset.getString("id");
            Logger.d(Log.format(ParserUtils.class,
                    "returning new album id " + photosetID));
        }

        return photosetID;
    }

    /**
     * Getting the comment id from the response
     *
     * @param json the string  response returned from the server
     * @return the comment id
     * @throws JSONException
     */
    public static String parseCommentId(String json) throws JSONException {
        String commentId = null;

        // Works like parsePhotosetId but reads the "comment" object, and likewise returns null
        // unless stat is "ok".
        if (checkJSONResponse(json)) {
            JSONObject root = new JSONObject(json);
            JSONObject getPhotoset = root.getJSONObject("comment");
            commentId = getPhotoset.getString("id");
            Logger.d(Log.format(ParserUtils.class,
                    "returning comment " + commentId));
        }

        return commentId;
    }
}
