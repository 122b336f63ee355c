package com.sonyericsson.album.online;

import java.util.List;

/**
 * Listener interface that informs when likes/comments/etc have been updated.
 */
public interface OnlineDataUpdateListener {

    /**
     * Inform listener that the likes have been loaded into
     * {@link OnlineMetadata OnlineMetadata}.
     *
     * @param onlineMetaData The updated likes.
     */
    public void onLikesUpdated(LikesData onlineMetaData);

    /**
     * Inform listener that the comments have been loaded into
     * {@link OnlineMetadata OnlineMetadata}.
     *
     * @param comments The updated comments.
     */
    public void onCommentsUpdated(List<Comment> comments);

    /**
     * Callback when add/remove like is done.
     * @param success true if the like added/removed successfully.
     */
    public void onLikeAddRemoved(boolean success);

    /**
     * Callback when comment is successfully posted.
     * @param success true if comment is successfully posted.
     */
    public void onCommentPosted(boolean success);

}
