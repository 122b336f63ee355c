package com.sonyericsson.album.rating;

import android.net.Uri;

import com.sonyericsson.album.common.mediaprovider.Ratings;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.SomcMediaType;

import java.util.HashSet;

/**
 * A class to store the "to be rated" items and their changes.
 */
public class Rater {

    /**
     * Keyed by URI alone, because RatingRequest equality uses only the URI, so the set holds at
     * most one pending request per item.
     */
    private final HashSet<RatingRequest> mRatings = new HashSet<RatingRequest>();

    /**
     * Remove all ratings.
     */
    public void clear() {
        mRatings.clear();
    }

    /**
     * Set the rating for the item specified by the URI.
     *
     * @param uri The uri of the item.
     * @param ratings The rating to be set.
     * @param mediaType The media type.
     * @param somcMediaType SomcMediaType.
     */
    public void setRating(Uri uri, Ratings ratings, MediaType mediaType, SomcMediaType somcMediaType) {
        RatingRequest request = new RatingRequest(uri, ratings, mediaType, somcMediaType);

        // There is only one rating for a URI.
        // that is why if the value is already set, it means that the rating was toggled(reverse to previous state)
        // and in that case we will just remove the value from the set.
        if (mRatings.contains(request)) {
            // The match is by URI only, so a second call for the same item cancels the first
            // whatever ratings or types it passes.
            mRatings.remove(request);
        } else {
            mRatings.add(request);
        }
    }

    /**
     * Get the rating for the item specified by the URI.
     *
     * @param key The uri of the item.
     * @param fallbackValue The rating which will be returned if the rating for the uri in not set.
     * @return The rating.
     */
    public Ratings getRating(Uri key, Ratings fallbackValue) {
        // Linear scan, since a set lookup would need a whole RatingRequest; cost grows with the
        // number of pending changes.
        for (RatingRequest item : mRatings) {
            if (key.equals(item.getUri())) {
                return item.getRatings();
            }
        }
        return fallbackValue;
    }

    /**
     * @return Whether any changes have been made.
     */
    public boolean hasChanges() {
        return !mRatings.isEmpty();
    }

    /**
     * Returns the live set rather than a copy, so package callers see later changes and can modify
     * it.
     */
    HashSet<RatingRequest> getRatingRequests() {
        return mRatings;
    }
}
