package com.sonyericsson.album.online.plugins.flickr.xml;

import android.content.Context;
import android.text.TextUtils;

import com.sonyericsson.album.online.AlbumPluginApiCallbacks;
import com.sonyericsson.album.online.plugins.flickr.credential.KeyStoreCredentialManager;
import com.sonyericsson.album.online.plugins.flickr.model.UserDetails;
import com.sonyericsson.album.online.plugins.flickr.network.HttpClientConnections;
import com.sonyericsson.album.online.plugins.flickr.utils.FlickrUtils;
import com.sonyericsson.album.online.plugins.flickr.utils.NetworkUtils;
import com.sonyericsson.album.online.plugins.flickr.utils.Parameter;
import com.sonyericsson.album.online.plugins.flickr.utils.UrlUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Combines the buffered person response with two further signed requests into one UserDetails.
 */
public class UserParser extends FlickrParser {

    /**
     * The stored user id may contain "%40". It is decoded to "@" so it equals the plain id parsed
     * from the person response in getUserDetails.
     */
    private static final String USERID_ARROBA_ENCODED_PARAMETER = "%40";
    private static final String USERID_ARROBA_VALUE = "@";

    private String mId = null;

    private String mMax = null;

    private String mType = null;

    /**
     * These final fields stay null, so UserDetails always gets null for email, last name, status
     * and avatar date.
     */
    private final String mEmail = null;

    private String mFname = null;

    private final String mLname = null;

    private String mSpace = null;

    private final String mStatus = null;

    private String mFuname = null;

    private String mAvatar = null;

    private final String mAvatarDate = null;

    private String mUserId = null;

    private final Context mContext;

    private final String mApiKey;

    private final String mApiSecret;

    private StringBuilder mBuilder;

    /**
     * Instantiates a new {@link UserParser} class.
     *
     * @param in
     * The {@link BufferedReader} that will be parsed.
     *
     * @throws PluginException
     * If there is an error parsing the stream.
     * @param context The context to use
     */
    public UserParser(Context context, BufferedReader in) throws
                                                          AlbumPluginApiCallbacks.PluginException {
        mContext  = context;

        mUserId = FlickrUtils.getMyUserId(context);
        KeyStoreCredentialManager keyStore = new KeyStoreCredentialManager(context);
        mApiKey = keyStore.getApiKey();
        mApiSecret = keyStore.getApiSecret();

        if (!TextUtils.isEmpty(mUserId) && mUserId.contains(USERID_ARROBA_ENCODED_PARAMETER)) {
            mUserId = mUserId.replace(USERID_ARROBA_ENCODED_PARAMETER, USERID_ARROBA_VALUE);
        }

        mBuilder = new StringBuilder();
        // A null reader leaves the buffer empty.
        if (in != null) {
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    mBuilder.append(line);
                }
            } catch (IOException e) {
                throw new AlbumPluginApiCallbacks.PluginException("IOException response: " + e.getMessage());
            } finally {
                try {
                    // The reader is always closed here, and a failed close is ignored.
                    in.close();
                } catch (IOException e) {
                    // Nothing to do
                }
            }
        }
    }

    /**
     * Parse the User Details.
     *
     * @return The User Details object with all the user parsed information.
     *
     * @throws JSONException If an error occurs processing the JSON information.
     * @throws     UnsupportedEncodingException If an error occurs processing the JSON information.
     * @throws     IllegalStateException If an error occurs processing the JSON information.
     * @throws     IOException If an error occurs processing the JSON information.
     * @throws     InvalidKeyException If an error occurs processing the JSON information.
     * @throws     NoSuchAlgorithmException If an error occurs processing the JSON information.
     * @throws PluginException If an error occurs processing the JSON information.
     */
    public UserDetails getUserDetails() throws JSONException, UnsupportedEncodingException,
    IllegalStateException, IOException, InvalidKeyException, NoSuchAlgorithmException, 
    AlbumPluginApiCallbacks.PluginException {

        UserDetails userDetails = null;
        if (ParserUtils.checkJSONResponse(mBuilder.toString())) {
            // Order matters. parseAdvancedInformation replaces mBuilder with the second response,
            // so the person JSON must be parsed first.
            parseBasicInformation();
            parseAdvancedInformation();
            userDetails = new UserDetails(mId, mEmail, mFuname, mFname, mLname, mAvatar,
                    mAvatarDate, mSpace, mMax, mType, mStatus);

            // Default privacy is fetched only when the parsed person is the signed-in user. For
            // anyone else it keeps whatever UserDetails starts with.
            if (!TextUtils.isEmpty(mUserId) && mUserId.equals(mId)) {
                int defaultPrivacy = parseDefaultPrivacyInformation();
                userDetails.setDefaultUploadPrivacy(defaultPrivacy);
            }
        }
        return userDetails;
    }

    private void parseBasicInformation() throws JSONException {
        JSONObject jsonObject = new JSONObject(mBuilder.toString());
        JSONObject aux;
        aux = jsonObject.getJSONObject("person");
        mId = aux.getString("id");

        String buddyIconServer = aux.getString("iconserver");
        String buddyIconFarm = aux.getString("iconfarm");
        mAvatar = UrlUtils.getAvatarUrl(
                "https://farmFARM_VALUE.staticflickr.com/SERVER_VALUE/buddyicons/USER_ID.jpg",
                buddyIconFarm, buddyIconServer, mId);

        aux = aux.getJSONObject("username");
        // The username's _content is stored as the first name, and the realname's _content below
        // as the full name.
        mFname = aux.getString("_content");

        // Re-reads "person" because aux now points to the username object.
        aux = jsonObject.getJSONObject("person");
        aux = aux.getJSONObject("realname");
        mFuname = aux.getString("_content");
    }

    private void parseAdvancedInformation() throws UnsupportedEncodingException,
    IllegalStateException, IOException, JSONException {

        String stUrl = UrlUtils.getUploadStatusUrl(mContext, mApiKey,  mApiSecret);
        HttpClientConnections newClient = new HttpClientConnections(stUrl, 1);

        HttpResponse res = newClient.execute();
        int stsCode = NetworkUtils.getHttpResponse(res);
        BufferedReader reader = null;
        // Any status other than 200 returns quietly, leaving type, space and max null.
        if (stsCode == HttpURLConnection.HTTP_OK) {
            try {
                mBuilder = new StringBuilder();
                reader = new BufferedReader(new InputStreamReader(res.getEntity().getContent(),
                        "UTF-8"));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    mBuilder.append(line);
                }
                String content =  mBuilder.toString();

                if (ParserUtils.checkJSONResponse(content)) {
                    JSONObject mainObject;
                    JSONObject aux;
                    mainObject = new JSONObject(content);
                    aux = mainObject.getJSONObject("user");
                    // Compared as a string. Any value other than "1", including "0", gives "free".
                    if ("1".equals(aux.getString("ispro"))) {
                        mType =  "pro";
                    } else {
                        mType = "free";
                    }
                    aux = aux.getJSONObject("bandwidth");
                    // Both values are kept as decimal strings in KB. A non-numeric value throws
                    // JSONException.
                    mSpace = String.valueOf(aux
                            .getLong("usedkb"));
                    mMax = String.valueOf(aux
                            .getLong("remainingkb"));
                }

            } finally {
                if (reader != null) {
                    reader.close();
                }
            }
        }

    }

    /**
     * Retrieves default privacy information .
     *
     * @return The default privacy value, or 0 if the response holds none.
     *
     * @throws IOException
     *             If Connection Failed. Response Code: " + Response Code
     * @throws IllegalStateException
     *             If an error occurs during HttpClient.
     * @throws UnsupportedEncodingException
     *             If BasicNameValuePair cannot be created because of illegal characters.
     * @throws JSONException
     *             If an error occurs during JSON parsing.
     * @throws PluginException
     *             If the server response was invalid.
     * @throws NoSuchAlgorithmException
     *             If the signing algorithm is not available.
     * @throws InvalidKeyException
     *             If the signing key is invalid.
     */
    public int parseDefaultPrivacyInformation() throws UnsupportedEncodingException,
    IllegalStateException, IOException, JSONException, AlbumPluginApiCallbacks.PluginException,
    InvalidKeyException, NoSuchAlgorithmException {
        int mDefaultPrivacy = 0;

        // tokens must hold at least two entries. The first is sent as a request parameter, and the
        // second goes into the signing key.
        String[] tokens = FlickrUtils.getTokens(mContext);

        List<Parameter> parameters = UrlUtils.getDefaultPrivacyUrlParamenters(tokens[0], mApiKey);

        String baseUrl = UrlUtils.getRequestBaseString("POST",
                "https://www.flickr.com/services/rest/", parameters);

        // The signature covers the base string built from every other parameter. It must be
        // appended only afterwards, because adding it first would change the signed string.
        String nonEncodedSignature = FlickrUtils.hmacsha1(baseUrl, mApiSecret, tokens[1]);

        parameters.add(new Parameter("oauth_signature", nonEncodedSignature));

        HttpClientConnections response = new HttpClientConnections(
                "https://www.flickr.com/services/rest/", 2);

        int responseCode = 0;
        try {
            responseCode = response.executePost(parameters);
        } catch (IOException e) {
            // The IOException is rethrown with only a message prefix added.
            throw new IOException("IOException: " + e.getMessage());
        }

        if (responseCode == HttpURLConnection.HTTP_OK) {
            String content = null;
            final InputStream stream = response.getResponseStream();

            content = ParserUtils.readFromStream(stream);

            if (ParserUtils.checkJSONResponse(content)) {
                JSONObject mainObject = new JSONObject(content);
                JSONObject aux = mainObject.getJSONObject("person");
                // If the response check fails, 0 is returned. Any status other than 200 throws
                // instead.
                mDefaultPrivacy = aux.getInt("privacy");
            }
        } else {
            throw new IOException("Connection Failed. Response Code: " + responseCode);
        }
        return mDefaultPrivacy;
    }

}
