package com.sonyericsson.album.util;

import android.net.Uri;

/**
 * Container with an Uri and a boolean flag.
 */
public class UriData {

    /**
     * An EMPTY URI data where the Uri is the EMPTY URI.
     */
    public static final UriData EMPTY = new UriData(Uri.EMPTY);

    private final Uri mUri;
    private final boolean mDescendents;

    /**
     * Constructor for UriData.
     * @param uri The URI.
     */
    public UriData(Uri uri) {
        this(uri, false);
    }

    /**
     * Constructor for UriData.
     * @param uri The URI.
     * @param descendents True if descendents' data should be included, false if not.
     */
    public UriData(Uri uri, boolean descendents) {
        // uri may be null. equals and hashCode both handle a null Uri.
        mUri = uri;
        mDescendents = descendents;
    }

    /**
     * Returns the URI.
     * @return The URI.
     */
    public Uri getUri() {
        return mUri;
    }

    /**
     * Returns the descendent flag.
     * @return True if descendents' data should be included, false if not.
     */
    public boolean getDescendents() {
        return mDescendents;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = prime * result + (mDescendents ? 1231 : 1237);
        // The hash uses the same two fields that equals compares, so equal objects hash alike. For
        // example, (null, false) gives 31 * (31 + 1237) = 39308.
        result = prime * result + ((mUri == null) ? 0 : mUri.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // getClass is used rather than instanceof, so a subclass instance never equals a plain
        // UriData, which keeps equals symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        UriData other = (UriData)obj;
        if (mDescendents != other.mDescendents) {
            return false;
        }
        if (mUri == null) {
            if (other.mUri != null) {
                return false;
            }
        } else if (!mUri.equals(other.mUri)) {
            return false;
        }
        return true;
    }
}
