package com.sonyericsson.album.online;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;

import com.sonyericsson.album.online.provider.AlbumsProvider;
import com.sonyericsson.album.util.MediaType;

import java.util.List;

/**
 * An async task for uploading a comment to the server.
 */
public class PostNewCommentTask extends AsyncTask<Void, Void, Boolean> {

    private ContentResolver mResolver;
    private OnlineDataUpdateListener mListener;
    private final OnlineMetadata mOnlineMetadata;
    private final MediaType mMediaType;
    private String mCommentText;

    /**
     * Creates a task object for posting a new comment.
     * @param resolver Content resolver to use
     * @param listener Comment listener
     * @param onlineMetadata OnlineMetadata of the media file
     * @param mediaType Type of media
     * @param commentText The text to upload
     */
    public PostNewCommentTask(ContentResolver resolver, OnlineDataUpdateListener listener,
                              OnlineMetadata onlineMetadata, MediaType mediaType,
                              String commentText) {
        mOnlineMetadata = onlineMetadata;
        mResolver = resolver;
        mListener = listener;
        mMediaType = mediaType;
        mCommentText = commentText;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // When the plugin does not support comments, nothing is inserted and the task reports
        // failure.
        return mOnlineMetadata.getSupportsComments() ? postComment(mCommentText) : false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A cancelled task never calls the listener, not even with a failure.
        if (!isCancelled()) {
            // A null result counts as a failure, just like false.
            if (result != null && result) {
                mListener.onCommentPosted(true);
            } else { // The post was null or unsuccessful
                mListener.onCommentPosted(false);
            }
        }
    }

    private boolean postComment(String message) {
        boolean ret = true;
        // The cache reference is read before the insert. Only this list is cleared afterwards.
        List<Comment> cache = mOnlineMetadata.getCachedComments();
        Uri comments = AlbumsProvider.getSocialEngineUri("comments", mMediaType,
                mOnlineMetadata.getAlbumType(), mOnlineMetadata.getPluginId(),
                mOnlineMetadata.getAlbumOnlineId(), mOnlineMetadata.getOnlineId());
        ContentValues v = new ContentValues(1);
        v.put("message", message);
        // A null Uri from the provider is the only failure signal. On failure the cache is left
        // untouched.
        Uri u = mResolver.insert(comments, v);
        ret = u != null;
        if (ret) { // Clears the cache if the upload was successful to include the new change
            // Emptying the list and dropping the reference makes UpdateCommentsTask fetch from the
            // server again. Without this it would return a copy without the new comment.
            if (cache != null) {
                cache.clear();
                mOnlineMetadata.setCachedComments(null);
            }
        }
        return ret;
    }
}
