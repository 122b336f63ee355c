package com.sonyericsson.album.online;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;

import com.sonyericsson.album.online.provider.AlbumsProvider;
import com.sonyericsson.album.util.MediaType;

/**
 * Task that handle adding and removing of likes.
 */
public class AddRemoveLikeTask extends AsyncTask<Void, Void, Boolean> {

    private final OnlineMetadata mOnlineMetaData;
    private ContentResolver mResolver;
    private OnlineDataUpdateListener mListener;
    private final MediaType mMediaType;
    private boolean mLikedByMe;

    public AddRemoveLikeTask(final ContentResolver resolver, final OnlineDataUpdateListener listener,
            final OnlineMetadata onlineMetaData, final MediaType mediaType, final boolean likedByMe) {
        mResolver = resolver;
        mListener = listener;
        mOnlineMetaData = onlineMetaData;
        mMediaType = mediaType;
        mLikedByMe = likedByMe;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Items without like support report failure without touching the provider.
        Boolean like = Boolean.valueOf(false);
        if (mOnlineMetaData.getSupportsLikes()) {
            // ask the provider to add or remove the like
            like = addRemoveLike(mLikedByMe);
        }
        return like;
    }

    @Override
    protected void onPostExecute(Boolean addRemoveSuccess) {
        // A cancelled task never calls the listener; otherwise exactly one onLikeAddRemoved call
        // is made, false for null or failed results.
        if (!isCancelled()) {
            if (addRemoveSuccess != null && addRemoveSuccess) {
                mListener.onLikeAddRemoved(true);
            } else {
                mListener.onLikeAddRemoved(false);
            }
        }
    }

    /**
     * add or remove like. Add like if the item is not liked by you yet and
     * remove like if the item is liked already.
     *
     * @param like true if the item is currently liked by you
     * @return true if the like was successfully added or removed, otherwise false
     */
    private boolean addRemoveLike(final boolean like) {
        boolean result = true;
        LikesData cachedLikes = mOnlineMetaData.getCachedLikes();
        // Create the uri to add likes
        Uri myLikeUri = AlbumsProvider.getSocialEngineUri("my_like", mMediaType,
                mOnlineMetaData.getAlbumType(), mOnlineMetaData.getPluginId(),
                mOnlineMetaData.getAlbumOnlineId(), mOnlineMetaData.getOnlineId());
        // ask the provider to add/remove like
        ContentValues cv = new ContentValues(1);
        // The value sent is the opposite of the current state: an item liked now is sent "false"
        // to remove the like.
        cv.put("is_liked", (like ? "false" : "true"));
        // Zero rows updated counts as failure.
        if (mResolver.update(myLikeUri, cv, null, null) <= 0) {
            result = false;
        }
        // After a successful change the cached likes are emptied and detached, so the old list
        // does not stay in the metadata.
        if (result && (cachedLikes != null)) {
            cachedLikes.clear();
            mOnlineMetaData.setCachedLikes(null);
        }
        return result;
    }

}
