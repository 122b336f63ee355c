/*
 * Opens content URIs directly from the Android ContentResolver with no caching, and wraps an
 * IOException in a PicnicException. close does nothing.
 */
package com.velnenor.picnic.content;

import android.content.ContentResolver;
import android.net.Uri;

import com.velnenor.picnic.ErrorInfo;
import com.velnenor.picnic.PicnicException;
import com.velnenor.picnic.datasource.DataReadLock;
import com.velnenor.picnic.datasource.InputStreamDataReadLock;

import java.io.IOException;

public class ContentUriResolver implements CachedContentResolver {
    private final ContentResolver mResolver;

    public ContentUriResolver(final ContentResolver resolver) {
        mResolver = resolver;
    }

    @Override
    public DataReadLock openUri(final String uri, String cacheKey) throws PicnicException {
        if (cacheKey == null) {
            cacheKey = Integer.toString(uri.hashCode());
        }

        final Uri contentUri = Uri.parse(uri);

        try {
            // The read lock gets no mime type and no metadata.
            return new InputStreamDataReadLock(mResolver.openInputStream(contentUri), null, null);
        } catch (IOException e) {
            throw new PicnicException(new ErrorInfo(ErrorInfo.ErrorTypes.IO_ERROR, "Opening content.", e));
        }
    }

    @Override
    public void close() {
        /* Not used. */
    }

    /**
     * Returning true for every input means a caller checking expiry never treats content from this
     * resolver as still fresh.
     */
    @Override
    public boolean isExpired(final String uri, final String itemIdentifier, final long expiresAt) {
        // The URI itself does not dictate whether a resource is expired or not.
        // Hence, the resource is always considered expired.
        return true;
    }
}
