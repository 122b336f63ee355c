package com.sonyericsson.album.util;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class used for sending data to MediaMonger split depending on their Uri.
 */
public class UriSplitter {
    private final Map<Uri, List<Uri>> mMap;

    /**
     * Constructor for UriSplitter.
     * @param uris The URIs to split in batches.
     * @param baseUris The batches.
     */
    public UriSplitter(List<Uri> uris, Uri... baseUris) {
        mMap = new HashMap<Uri, List<Uri>>();
        for (Uri uri : uris) {
            for (int i = 0; i < baseUris.length; i++) {
                Uri baseUri = baseUris[i];
                // This is a substring match on the string form, not a prefix match. A Uri that
                // matches several bases is added to each batch, so getNumberOfElements can count
                // it more than once. Uris that match no base are dropped. For example,
                // ".../images/media/7" matches the base ".../images".
                if (uri.toString().contains(baseUri.toString())) {
                    // Batches are created only on the first match, so size() counts only bases
                    // that matched at least one Uri.
                    if (!mMap.containsKey(baseUri)) {
                        mMap.put(baseUri, new ArrayList<Uri>());
                    }
                    mMap.get(baseUri).add(uri);
                }
            }
        }
    }

    /**
     * Returns the number of URI batches.
     * @return The number of URI batches.
     */
    public int size() {
        return mMap.size();
    }

    /**
     * Returns the number of elements in the batches.
     * @return The number of elements in the batches.
     */
    public int getNumberOfElements() {
        int elements = 0;
        Set<Uri> keys = mMap.keySet();
        for (Uri uri : keys) {
            elements += mMap.get(uri).size();
        }
        return elements;
    }

    /**
     * Returns if the provided URI is among the batches.
     * @param baseUri The URI to look for.
     * @return True if the provided URI is among the batches, false if not.
     */
    public boolean containsBase(Uri baseUri) {
        return mMap.containsKey(baseUri);
    }

    /**
     * Returns the batch with the specified base URI.
     * @param baseUri The base URI.
     * @return The batch with the specified base URI.
     */
    public List<Uri> getUris(Uri baseUri) {
        // For a known base the internal list is returned, so changing it changes the batch.
        List<Uri> uris = mMap.get(baseUri);
        if (uris == null) {
            uris = new ArrayList<Uri>();
        }
        // For an unknown base a new empty list is returned and not stored, so adding to it does
        // not affect the splitter.
        return uris;
    }

}
