/*
 * Decodes a share uri made of a provider id, an encrypted inner uri and an optional cache key into
 * a UriInformation. The first path segment selects a Provider, and the second is decrypted with
 * AlbumCryptor into an inner content uri. That uri is queried under this process's own identity,
 * and the first row is read through the provider's ProviderInformation column names. If the
 * display name has no extension, one derived from the MIME type is added.
 */
package com.sonyericsson.album.online.share;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.CancellationSignal;
import android.text.TextUtils;

import com.sonyericsson.album.common.io.FileUtils;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.util.AlbumCryptor;
import com.sonyericsson.album.util.QueryWrapper;
import com.sonyericsson.album.util.Utils;

import java.security.GeneralSecurityException;
import java.util.List;

/**
 * Component responsible for parsing content uris into UriInformation objects.
 *
 * <code>content://authority/ProviderId/EncrypedUri/CacheKey</code>.
 */
public class UriParser {

    /**
     * Default for the cache key and the text fields; when the query gives no row, those fields
     * keep this value.
     */
    private static final String EMPTY_STRING = "";

    /**
     * Used when the item has neither a display name nor a file name: the result is image.<ext>
     * when the MIME type maps to an extension, else this name.
     */
    private static final String DEFAULT_DISPLAY_NAME = "image.jpg";

    private static final String DEFAULT_DISPLAY_NAME_PREFIX = "image";

    /**
     * Indexes into the uri's path segments; only the cache key segment may be absent.
     */
    private static final int PROVIDER_ID_POSITION = 0;

    private static final int ENCRYPTED_URI_POSITION = 1;

    private static final int PROVIDER_CACHEKEY_ID_POSITION = 2;

    private final Context mContext;

    /**
     * CTOR.
     *
     * @param context The context.
     */
    public UriParser(Context context) {
        mContext = context;
    }

    /**
     * @param uri The uri to parse.
     * @param signal A signal to cancel the process.
     * @return The UriInformation for the path.
     */
    public UriInformation parse(Uri uri, CancellationSignal signal) {
        // A first segment that is not an integer, or a uri with fewer than two segments, throws
        // here; only a failed decryption makes the method return null.
        List<String> pathSegments = uri.getPathSegments();
        String encryptedData = null;
        int providerId = Integer.parseInt(pathSegments.get(PROVIDER_ID_POSITION));
        try {
            // Holds the decrypted inner uri text, or null when decryption fails and is logged.
            encryptedData = AlbumCryptor.getInstance().decrypt(
                    pathSegments.get(ENCRYPTED_URI_POSITION));
        } catch (GeneralSecurityException e) {
            Logger.w("Unable do decrypt uri.", e);
        }
        if (encryptedData == null) {
            return null;
        }
        Uri decryptedUri = Uri.parse(encryptedData);
        // With three or more segments, the third is the cache key; for example, /1/abc/k7 gives
        // k7. Otherwise the key is empty.
        String cacheKey = (pathSegments.size() >= 3) ?
                pathSegments.get(PROVIDER_CACHEKEY_ID_POSITION) : EMPTY_STRING;
        // An id outside the enum's range throws IndexOutOfBoundsException; ids follow declaration
        // order, so 0 is SOCIAL_CLOUD and 1 is VIDEO_THUMB.
        Provider provider = Provider.getProviderFromId(providerId);
        ProviderInformation providerInformation = provider.getProviderInformation();

        // The inner uri is queried as this process rather than the calling app, so this app's own
        // permissions apply; the caller's identity is restored right after the query, before the
        // cursor is read.
        long token = Binder.clearCallingIdentity();
        String decryptedData = EMPTY_STRING;
        String mimeType = EMPTY_STRING;
        String displayName = EMPTY_STRING;
        long size = 0;
        long id = 0;
        long dateTaken = 0;
        int width = 0;
        int height = 0;
        double latitude = 0.0;
        double longitude = 0.0;
        long orientation = 0;
        long thumbOrientation = 0;
        Cursor cursor = QueryWrapper.query(mContext.getContentResolver(),
                decryptedUri, signal);
        Binder.restoreCallingIdentity(token);
        if (cursor != null) {
            try {
                // Only the first row is read; an empty cursor leaves every value at its default.
                if (cursor.moveToFirst()) {
                    int dataColumn = cursor.getColumnIndex(providerInformation.getDataColumnName());
                    int mimeTypeColumn = cursor.getColumnIndex(
                            providerInformation.getMimeTypeColumnName());
                    int displayNameColumn = cursor.getColumnIndex(
                            providerInformation.getDisplayNameColumnName());
                    // Size is read only for providers that name a size column; SOCIAL_CLOUD names
                    // none, so its size stays zero.
                    if (providerInformation.isSizeSupported()) {
                        size = cursor.getLong(cursor.getColumnIndex(providerInformation.getSizeColumnName()));
                    }
                    decryptedData = cursor.getString(dataColumn);
                    mimeType = cursor.getString(mimeTypeColumn);
                    // Video thumbnails are served as rendered images, so the reported type is set
                    // to image/jpeg whatever the video's own type is.
                    if (provider == Provider.VIDEO_THUMB) {
                        mimeType = "image/jpeg";
                    }
                    displayName = cursor.getString(displayNameColumn);
                    String filename = EMPTY_STRING;
                    if (providerInformation.getFilenameColumnName() != null) {
                        filename = cursor.getString(
                                cursor.getColumnIndex(providerInformation.getFilenameColumnName()));
                    }
                    // For an empty display name with no file name and type image/png, the result
                    // is image.<ext> if the type maps to an extension. A name like "Beach" gets
                    // the mapped extension appended, while "Beach.jpg" is kept as it is.
                    if (TextUtils.isEmpty(displayName)) {
                        displayName = TextUtils.isEmpty(filename) ? fetchFileExtension(mimeType) : filename;
                    } else {
                        String extension = Utils.getFileExtensionFromMimeType(mimeType);
                        String fileExtension = FileUtils.getFileExtensionFromPath(displayName);
                        if (TextUtils.isEmpty(fileExtension) && !TextUtils.isEmpty(extension)) {
                            displayName = new StringBuilder(displayName).append('.').append(extension).toString();
                        }
                    }
                    if (providerInformation.getIdColumnName() != null) {
                        id = cursor.getLong(cursor.getColumnIndex(providerInformation.getIdColumnName()));
                    }
                    if (providerInformation.getDateTakenColumnName() != null) {
                        dateTaken = cursor.getLong(cursor.getColumnIndex(providerInformation.getDateTakenColumnName()));
                    }
                    if (providerInformation.getWidthColumnName() != null) {
                        width = cursor.getInt(cursor.getColumnIndex(providerInformation.getWidthColumnName()));
                    }
                    if (providerInformation.getHeightColumnName() != null) {
                        height = cursor.getInt(cursor.getColumnIndex(providerInformation.getHeightColumnName()));
                    }
                    if (providerInformation.getLatitudeColumnName() != null) {
                        latitude = cursor.getDouble(cursor.getColumnIndex(providerInformation.getLatitudeColumnName()));
                    }
                    if (providerInformation.getLongitudeColumnName() != null) {
                        longitude = cursor.getDouble(cursor.getColumnIndex(providerInformation.getLongitudeColumnName()));
                    }
                    if (providerInformation.getOrientationColumnName() != null) {
                        orientation = cursor.getLong(
                                cursor.getColumnIndex(providerInformation.getOrientationColumnName()));
                    }
                    // Read after the plain orientation, so when both columns are named the
                    // thumbnail value wins.
                    if (providerInformation.getThumbOrientationColumnName() != null) {
                        thumbOrientation = cursor.getLong(cursor.getColumnIndex(
                                providerInformation.getThumbOrientationColumnName()));
                        orientation = thumbOrientation;
                    }
                }
            } finally {
                // Closed in finally, so the cursor is released even if reading a column throws.
                cursor.close();
            }
        }
        return new UriInformation(decryptedData, mimeType, cacheKey, displayName,
                size, provider, id, dateTaken, width, height, latitude, longitude, orientation);
    }

    /**
     * Returns a whole fallback file name, not just an extension.
     */
    private static String fetchFileExtension(String mimeType) {
        String extension = Utils.getFileExtensionFromMimeType(mimeType);
        if (TextUtils.isEmpty(extension)) {
            return DEFAULT_DISPLAY_NAME;
        }
        return DEFAULT_DISPLAY_NAME_PREFIX + '.' + extension;
    }

    /**
     * @param uri The uri to parse.
     * @return The UriInformation for the path.
     */
    public UriInformation parse(Uri uri) {
        // Same parse with no cancellation signal; getType uses this form.
        return parse(uri, null);
    }
}
