// Stand-in for Google Play services cast (not served by any registry): the metadata of a media item sent to a receiver.
package com.google.android.gms.cast;

import android.os.Bundle;

/**
 * The metadata of a media item.
 */
public class MediaMetadata {
    /** A movie. */
    public static final int MEDIA_TYPE_MOVIE = 1;
    /** A photo. */
    public static final int MEDIA_TYPE_PHOTO = 4;
    /** The title key. */
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";

    private final int mMediaType;
    private final Bundle mValues = new Bundle();

    /** @param mediaType one of the MEDIA_TYPE_ values */
    public MediaMetadata(int mediaType) {
        mMediaType = mediaType;
    }

    /** @return the media type */
    public int getMediaType() {
        return mMediaType;
    }

    /** @param key the key @param value the value */
    public void putString(String key, String value) {
        mValues.putString(key, value);
    }

    /** @return the value of the key, or null */
    public String getString(String key) {
        return mValues.getString(key);
    }
}
