package com.sonyericsson.album.online.plugins.flickr.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sonyericsson.album.online.AlbumPluginApiCallbacks.PluginException;
import com.sonyericsson.album.online.plugins.flickr.credential.KeyStoreCredentialManager;
import com.sonyericsson.album.online.plugins.flickr.model.FlickrPhotoSizes;
import com.sonyericsson.album.online.plugins.flickr.model.UserDetails;
import com.sonyericsson.album.online.plugins.flickr.network.HttpClientConnections;
import com.sonyericsson.album.online.plugins.flickr.xml.PhotoSizeParser;
import com.sonyericsson.album.online.plugins.flickr.xml.UserParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONException;

/**
 * Fetches the details of Flickr users (flickr.people.getInfo), keeping them per user id so that a
 * page of photos by one owner asks the server once, and the sizes of a photo or video
 * (flickr.photos.getSizes).
 */
public final class UserDetailsRequestor {

    private static final Map<String, UserDetails> sCache = new HashMap<String, UserDetails>();

    private UserDetailsRequestor() {
    }

    /**
     * Returns the details of a user.
     *
     * @param context the context
     * @param userId the Flickr user id
     * @return the details, or null when the server had none
     * @throws PluginException when the request or its reply fails
     */
    public static UserDetails getUserDetails(Context context, String userId)
            throws PluginException {
        if (userId == null) {
            throw new PluginException("No user id");
        }
        synchronized (sCache) {
            UserDetails cached = sCache.get(userId);
            if (cached != null) {
                return cached;
            }
        }
        String apiKey = new KeyStoreCredentialManager(context).getApiKey();
        String url = UrlUtils.getPeopleGetInfoUrl(
                FlickrConstants.PEOPLE_GET_INFO_URL.replace("API_KEY", UrlUtils.encode(apiKey)),
                userId);
        HttpResponse response = new HttpClientConnections(url,
                HttpClientConnections.GET_METHOD).execute();
        int status = NetworkUtils.getHttpResponse(response);
        if (status != HttpStatus.SC_OK) {
            throw new PluginException("Bad status code: " + status);
        }
        UserDetails details;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    response.getEntity().getContent(), "UTF-8"));
            details = new UserParser(context, reader).getUserDetails();
        } catch (IOException e) {
            throw new PluginException("IOException: " + e.getMessage(), e);
        } catch (JSONException e) {
            throw new PluginException("JSONException: " + e.getMessage(), e);
        } catch (InvalidKeyException e) {
            throw new PluginException("InvalidKeyException: " + e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            throw new PluginException("NoSuchAlgorithmException: " + e.getMessage(), e);
        }
        if (details != null) {
            synchronized (sCache) {
                sCache.put(userId, details);
            }
        }
        return details;
    }

    /**
     * Fetches the signed-in user's default upload privacy level and stores it in the default
     * preferences, where uploads without an audience read it.
     *
     * @param context the context
     * @return the privacy level
     * @throws PluginException when the user's details cannot be fetched
     */
    public static int getUserDefaultUploadPrivacyLevel(Context context) throws PluginException {
        String myUserId = FlickrUtils.getMyUserId(context);
        synchronized (sCache) {
            sCache.remove(myUserId);
        }
        UserDetails details = getUserDetails(context, myUserId);
        if (details == null) {
            throw new PluginException("No details for the signed-in user");
        }
        int level = details.getDefaultUploadPrivacy();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt(FlickrConstants.PREFS_USER_DEFAULT_UPLOAD_PRIVACY_LEVEL, level).apply();
        return level;
    }

    /**
     * Fetches the sizes (and for a video its stream urls) of one item.
     *
     * @param context the context
     * @param photoId the item's Flickr id
     * @return the sizes
     * @throws PluginException when the request or its reply fails
     */
    public static List<FlickrPhotoSizes> getMediaSizes(Context context, String photoId)
            throws PluginException {
        String[] tokens = FlickrUtils.getTokens(context);
        KeyStoreCredentialManager keyStore = new KeyStoreCredentialManager(context);
        try {
            List<Parameter> parameters = UrlUtils.getPhotoUrlParameters(tokens,
                    keyStore.getApiKey(), photoId);
            parameters.add(UrlUtils.getSignedUrlParameter(tokens, keyStore.getApiSecret(),
                    parameters, false));
            String url = UrlUtils.buildUrl(FlickrConstants.BASE_URL,
                    FlickrConstants.DEFAULT_HTTP_PORT, null, parameters);
            HttpResponse response = new HttpClientConnections(url,
                    HttpClientConnections.GET_METHOD).execute();
            int status = NetworkUtils.getHttpResponse(response);
            if (status != HttpStatus.SC_OK) {
                throw new PluginException("Bad status code: " + status);
            }
            return new PhotoSizeParser(new BufferedReader(new InputStreamReader(
                    response.getEntity().getContent(), "UTF-8"))).parseSizes();
        } catch (IOException e) {
            throw new PluginException("IOException: " + e.getMessage(), e);
        } catch (JSONException e) {
            throw new PluginException("JSONException: " + e.getMessage(), e);
        } catch (InvalidKeyException e) {
            throw new PluginException("InvalidKeyException: " + e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            throw new PluginException("NoSuchAlgorithmException: " + e.getMessage(), e);
        }
    }
}
