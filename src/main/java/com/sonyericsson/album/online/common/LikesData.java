package com.sonyericsson.album.online.common;

import java.util.List;

public class LikesData {

    /** Likes data. */
    private final List<Like> mLikes;

    /** Like by me indicator. */
    private boolean mLikedByMe;

    /**
     *
     * @param likes The data to set.
     * @param islikedByme flag indicating that a like has been set.
     */
    public LikesData(final List<Like> likes, final boolean islikedByme) {
        // The list is kept by reference, not copied, so clear() also empties the caller's list,
        // and that list must be mutable.
        mLikes = likes;
        mLikedByMe = islikedByme;
    }

    /**
     * Get all likes referring to the current photo.
     *
     * @return List of all likes.
     */
    public List<Like> getLikes() {
        return mLikes;
    }

    /**
     * Check if current photo has been liked by the user.
     *
     * @return true if the current photo has been liked by the user
     */
    public boolean isLikedByMe() {
        return mLikedByMe;
    }

    /**
     * Sets like by me indicator.
     *
     * Note : If using this model be careful. Updating this information does not update the list in
     * any way.
     *
     * @param isLikedByMe indicating that a like has been set.
     */
    public void setIsLikeByMe(final boolean isLikedByMe) {
        // Only the flag changes. The likes list keeps its entries, so the flag and the list can
        // disagree.
        mLikedByMe = isLikedByMe;
    }

    /**
     * Clear the list of likes.
     *
     * Note : Removing the likes from this model will not clear the list from the server.
     */
    public void clear() {
        mLikes.clear();
        // The flag is reset together with the list so an empty model never reports a like by me.
        mLikedByMe = false;
    }
}
