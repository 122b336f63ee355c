package com.sonyericsson.album.util;

import android.content.ContentResolver;
import android.net.Uri;

import com.draratro.sqhash.SonyQuickHashException;
import com.sonyericsson.album.debug.Logger;

import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Used to create hashes using {@link HashGenerator} for {@link Uri}s. Wraps error handling.
 */
public class HashCreator {

    /**
     * Creates a hash for the given content.
     *
     * @param contentResolver The instance of the resolver to use for querying the provider.
     * @param contentUri The {@link Uri} content identifier matching the content to hash.
     * @param contentSize Size of the content, might be required for some hashing algorithms.
     * @return the hash or null. The hash is always successfully created or null.
     */
    public String createHash(ContentResolver contentResolver, Uri contentUri, long contentSize) {
        // A missing content item or a hash error is logged and gives null instead of propagating
        // to the caller.
        String sqHash = null;
        InputStream in = null;
        try {
            in = contentResolver.openInputStream(contentUri);
            sqHash = HashGenerator.createHash(in, contentSize);
        } catch (FileNotFoundException e) {
            Logger.d("Failed to create hash for " + contentUri, e);
        } catch (SonyQuickHashException e) {
            Logger.d("Failed to create hash for " + contentUri, e);
        } finally {
            // Runs on success and on failure, so the stream opened from the resolver is always
            // released.
            IOUtils.closeSilently(in);
        }
        return sqHash;
    }
}
