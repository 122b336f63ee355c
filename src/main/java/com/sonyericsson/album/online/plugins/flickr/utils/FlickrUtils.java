package com.sonyericsson.album.online.plugins.flickr.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.AlbumPluginApiCallbacks.PluginException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;

/**
 * Helpers of the Flickr plugin: the signed-in account and its tokens, OAuth signing, and reading
 * replies and local images.
 */
public final class FlickrUtils {

    private static final String HMAC_SHA1 = "HmacSHA1";

    /** Format of the "datetaken" values in Flickr replies. */
    private static final String DATE_TAKEN_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final String JPEG_SUBTYPE = "jpeg";

    private static final int BUFFER_SIZE = 4096;

    private FlickrUtils() {
    }

    /**
     * @param context the context used for resources
     * @return the account type of Flickr accounts
     */
    public static String getAccountType(Context context) {
        return context.getResources().getString(R.string.flickr_account_type);
    }

    /**
     * Returns the OAuth access token (index 0) and token secret (index 1) of the one Flickr account.
     *
     * @param context the context
     * @return the two tokens
     * @throws PluginException when there is not exactly one Flickr account
     */
    public static String[] getTokens(Context context) throws PluginException {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(getAccountType(context));
        if (accounts.length != 1) {
            throw new PluginException("Expected one Flickr account, found " + accounts.length);
        }
        String[] tokens = new String[2];
        tokens[0] = accountManager.getUserData(accounts[0], FlickrConstants.EXTRAS_ACCESS_TOKEN);
        tokens[1] = accountManager.getUserData(accounts[0],
                FlickrConstants.EXTRAS_ACCESS_TOKEN_SECRET);
        return tokens;
    }

    /**
     * @param context the context
     * @return the Flickr user id of the signed-in account, or null without exactly one account
     */
    public static String getMyUserId(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(getAccountType(context));
        if (accounts.length == 1) {
            return accountManager.getUserData(accounts[0], FlickrConstants.EXTRAS_USER_ID);
        }
        return null;
    }

    /**
     * HMAC-SHA1 signs an OAuth base string with the key "consumerSecret&tokenSecret" and returns
     * the signature in Base64, or an empty string if none was produced.
     *
     * @param signatureBaseString the base string to sign
     * @param consumerSecret the api secret
     * @param tokenSecretKey the token secret, null before a token exists
     * @return the Base64 signature
     */
    public static String hmacsha1(String signatureBaseString, String consumerSecret,
            String tokenSecretKey) throws IllegalStateException, UnsupportedEncodingException,
            NoSuchAlgorithmException, InvalidKeyException {
        Mac mac = Mac.getInstance(HMAC_SHA1);
        String tokenSecret = tokenSecretKey == null ? "" : tokenSecretKey;
        mac.init(new SecretKeySpec((consumerSecret + "&" + tokenSecret).getBytes("UTF-8"),
                HMAC_SHA1));
        byte[] signature = mac.doFinal(signatureBaseString.getBytes("UTF-8"));
        if (signature == null) {
            return "";
        }
        return new String(Base64.encode(signature, Base64.NO_WRAP), "UTF-8");
    }

    /**
     * Joins parameters as a form body "name=value&..." with each value url-encoded.
     *
     * @param parameters the parameters
     * @return the encoded body
     */
    public static String encodePostParameters(List<Parameter> parameters) {
        StringBuilder body = new StringBuilder();
        for (Parameter parameter : parameters) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(parameter.getName());
            body.append('=');
            Object value = parameter.getValue();
            if (value != null) {
                body.append(UrlUtils.encode(value.toString()));
            }
        }
        return body.toString();
    }

    /**
     * Returns the display name of a local image, or the last path segment when the provider has
     * none.
     *
     * @param resolver the content resolver
     * @param context the context
     * @param uri the image uri
     * @return the file name
     */
    public static String getImageFileNameFromUri(ContentResolver resolver, Context context,
            Uri uri) {
        String name = null;
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            name = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        return name;
    }

    /**
     * Returns the image sub-type ("jpeg", "png", ...) of a local image, as written after "image/"
     * in the upload part header. An unknown type gives "jpeg".
     *
     * @param resolver the content resolver
     * @param uri the image uri
     * @return the sub-type
     */
    public static String getImageMimeType(ContentResolver resolver, Uri uri) {
        String type = resolver.getType(uri);
        if (type == null) {
            type = mimeTypeFromName(uri.toString());
        }
        if (type != null && type.indexOf('/') >= 0) {
            return type.substring(type.indexOf('/') + 1);
        }
        return JPEG_SUBTYPE;
    }

    /**
     * Returns the MIME type of an image on the server from its URL's extension.
     *
     * @param url the image url
     * @return the MIME type, "image/jpeg" when the extension is not known
     */
    public static String getImageMimeType(String url) {
        String type = mimeTypeFromName(url);
        return type != null ? type : "image/" + JPEG_SUBTYPE;
    }

    private static String mimeTypeFromName(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return null;
        }
        String extension = name.substring(dot + 1).toLowerCase(Locale.US);
        if ("jpg".equals(extension) || "jpeg".equals(extension)) {
            return "image/jpeg";
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * Converts a Flickr "datetaken" value ("yyyy-MM-dd HH:mm:ss", local time) to milliseconds.
     *
     * @param context the context
     * @param dateTaken the date text
     * @return the time in milliseconds since the epoch, as text
     * @throws ParseException when the text is not a date
     */
    public static String getTimeInMillis(Context context, String dateTaken) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(DATE_TAKEN_FORMAT, Locale.US);
        return String.valueOf(format.parse(dateTaken).getTime());
    }

    /**
     * Reads a stream to its end as UTF-8 text and closes it.
     *
     * @param stream the stream, may be null
     * @return the text, empty for a null stream
     * @throws IOException when reading fails
     */
    public static String readFromStream(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        try {
            return new String(readAll(stream), "UTF-8");
        } finally {
            stream.close();
        }
    }

    /**
     * Reads the whole content of a reply entity.
     *
     * @param entity the entity
     * @return the bytes, or null when the entity has no content or cannot be read
     */
    public static byte[] readResponse(HttpEntity entity) {
        if (entity == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = entity.getContent();
            return in != null ? readAll(in) : null;
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }
}
