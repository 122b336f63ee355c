package com.sonyericsson.album.rating;

import android.net.Uri;

import com.sonyericsson.album.common.mediaprovider.Ratings;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.SomcMediaType;

/**
 * Class holding one rating request
 */
class RatingRequest {

    private final Uri mUri;
    private final Ratings mRatings;
    private final MediaType mMediaType;
    private final SomcMediaType mSomcMediaType;

    /**
     * Constructor
     *
     * @param uri The uri
     * @param ratings The ratings
     * @param mediaType The mediatype
     * @param somcMediaType The SomcMediaType
     */
    RatingRequest(Uri uri, Ratings ratings, MediaType mediaType, SomcMediaType somcMediaType) {
        mUri = uri;
        mRatings = ratings;
        mMediaType = mediaType;
        mSomcMediaType = somcMediaType;
    }

    /**
     * Get the URI
     *
     * @return The URI
     */
    Uri getUri() {
        return mUri;
    }

    /**
     * Get the ratings
     *
     * @return The ratings
     */
    Ratings getRatings() {
        return mRatings;
    }

    /**
     * Getter for media type.
     *
     * @return The media type.
     */
    MediaType getMediaType() {
        return mMediaType;
    }

    /**
     * Getter for SOMC media type.
     *
     * @return The SOMC media type.
     */
    SomcMediaType getSomcMediaType() {
        return mSomcMediaType;
    }

    /**
     * Hash and equality use only the URI, so requests for the same item with different ratings or
     * types are equal; Rater relies on this to toggle. mUri must be non-null or hashCode throws.
     */
    @Override
    public int hashCode() {
        return mUri.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null, so equals(null) returns false.
        if (obj instanceof RatingRequest) {
            return mUri.equals(((RatingRequest) obj).getUri());
        }

        return false;
    }
}
