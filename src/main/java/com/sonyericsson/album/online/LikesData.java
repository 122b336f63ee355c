package com.sonyericsson.album.online;

import java.util.List;

/**
 * Class for saving likes data.
 */
public class LikesData {

    /**
     * List of {@link Like} objects.
     */
    private List<Like> mLikes;
    /**
     * Boolean if the item is like by me.
     */
    private boolean mLikedByMe;

    /**
     * Public constructor of LikesData Object.
     * @param likes list of Like objects data.
     * @param isLikedByMe boolean telling if the item is liked by me.
     */
    public LikesData(final List<Like> likes, final boolean isLikedByMe) {
        // The list is kept by reference, so changes through clear also reach the caller's list.
        mLikes = likes;
        mLikedByMe = isLikedByMe;
    }

    /**
     * Get the list of likes.
     * @return List of Like objects.
     */
    public List<Like> getLikes() {
        return mLikes;
    }

    /**
     * Get a boolean value telling if the item is liked by me.
     * @return boolean true if item is liked by me.
     */
    public boolean isLikedByMe() {
        return mLikedByMe;
    }

    /**
     * Set the isLiked flag value.
     * @param isLikedByMe boolean if item is liked by me.
     */
    public void setIsLikeByMe(boolean isLikedByMe) {
        mLikedByMe = isLikedByMe;
    }

    /**
     * Clear the values in a LikesData object.
     */
    public void clear() {
        // Empties the list in place; a null list throws NullPointerException and an unmodifiable
        // list throws UnsupportedOperationException.
        mLikes.clear();
        mLikedByMe = false;
    }
}
