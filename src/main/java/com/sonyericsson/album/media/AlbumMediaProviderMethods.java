package com.sonyericsson.album.media;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import java.io.Serializable;

/**
 * Contains various static methods to send and receive data to and from the Album Media Provider
 * to control the service outside of the normal content provider mechanism.
 */
public final class AlbumMediaProviderMethods {

    static final String METHOD_SCAN = "scan";
    static final String METHOD_EXCEPTION = "exception";

    /**
     * Asks the provider to scan the given path and add or update local media (local_medias)
     * with the scanned data.
     *
     * @param context Context to use for the provider get.
     * @param path Path of the desired scan.
     * @throws AlbumMediaProviderException If service was unable to complete the operation.
     */
    public static void scan(final Context context, final Uri path)
            throws AlbumMediaProviderException {
        // The request goes through ContentResolver.call on the provider root URI. The path travels
        // as the string argument and no extras Bundle is sent.
        ContentResolver resolver = context.getContentResolver();
        Uri uri = AlbumMediaStore.getContentUri(context);
        Bundle result = resolver.call(uri, METHOD_SCAN, path.toString(), null);
        checkException(result);
    }

    /**
     * A null result Bundle counts as success. A failure is reported as a Serializable under the
     * "exception" key, and the provider must store only this exception type there, or the cast
     * throws ClassCastException.
     */
    private static void checkException(final Bundle result)
            throws AlbumMediaProviderException {
        if (result == null) {
            return;
        }
        Serializable ex = result.getSerializable(METHOD_EXCEPTION);
        if (ex != null) {
            AlbumMediaProviderException mediaProviderException = (AlbumMediaProviderException)ex;
            throw mediaProviderException;
        }
    }
}
