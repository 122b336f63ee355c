/*
 * Loads who liked one online photo or video, and whether the current user liked it, on a
 * background thread, then hands the result to a listener on the UI thread. doInBackground fetches
 * only when the metadata reports like support. getLikes serves a copy of the cached likes if the
 * metadata has them; otherwise it queries the "likes" social engine URI and, when at least one
 * like comes back, the "my_like" URI. A finished, uncancelled fetch is written back as the
 * metadata's cache, so later tasks sharing that metadata skip the queries. Cancellation turns the
 * result into null, which onPostExecute drops.
 */
package com.sonyericsson.album.online;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.sonyericsson.album.online.provider.AlbumsProvider;
import com.sonyericsson.album.util.MediaType;

import java.util.ArrayList;

/**
 * Task to update likes for a photo/video.
 */
public class UpdateLikesTask extends AsyncTask<Void, Void, LikesData> {

    private static final String[] LIKES_PROJECTION = new String[] {
        "owner_name",
        "owner_thumb"
    };

    private static final String[] MY_LIKE_PROJECTION = new String[] {
        "is_liked"
    };

    private final ContentResolver mResolver;
    private final OnlineDataUpdateListener mListener;
    private final OnlineMetadata mOnlineMetadata;
    private final MediaType mMediaType;

    /**
     * Construct the task.
     * @param resolver the content resolver.
     * @param listener the listener for callbacks.
     * @param onlineMetadata the metadata for the plugins,album,photos etc.
     * @param mediaType the media type (image/video)
     */
    public UpdateLikesTask(final ContentResolver resolver, final OnlineDataUpdateListener listener,
            final OnlineMetadata onlineMetadata, final MediaType mediaType) {
        mResolver = resolver;
        mListener = listener;
        mOnlineMetadata = onlineMetadata;
        mMediaType = mediaType;
    }

    @Override
    protected LikesData doInBackground(final Void... params) {
        // Stays null when likes are unsupported, so onPostExecute skips the listener.
        LikesData like = null;
        if (mOnlineMetadata.getSupportsLikes()) {
            like = getLikes();
        }
        return like;
    }

    /**
     * @return likes data, or null if cancelled or unavailable
     */
    public LikesData getLikes() {
        LikesData ret;
        LikesData cachedLikesData = mOnlineMetadata.getCachedLikes();
        if (cachedLikesData != null) {
            // Copies the cached list so the receiver can change the returned list without touching
            // the cache.
            ret = new LikesData(new ArrayList<Like>(cachedLikesData.getLikes()),
                    cachedLikesData.isLikedByMe());
        } else {
            Uri likesUri = AlbumsProvider.getSocialEngineUri("likes", mMediaType,
                                mOnlineMetadata.getAlbumType(),
                                mOnlineMetadata.getPluginId(),
                                mOnlineMetadata.getAlbumOnlineId(),
                                mOnlineMetadata.getOnlineId());
            // Checked before querying so a task cancelled during URI building does no provider
            // work.
            if (isCancelled()) {
                ret = null;
            } else {
                Cursor cr = mResolver.query(likesUri, LIKES_PROJECTION, null, null, null);
                if (cr == null) {
                    ret = null;
                } else {
                    try {
                        // The list is presized from the cursor count; the liked-by-me flag starts
                        // false and only the my_like query can set it.
                        ret = new LikesData(new ArrayList<Like>(cr.getCount()), false);
                        int ownerNameIdx = cr.getColumnIndex("owner_name");
                        int ownerThumbIdx = cr.getColumnIndex("owner_thumb");
                        // Cancellation stops the loop early; the partial list is then thrown away
                        // below instead of being cached or delivered.
                        while (cr.moveToNext() && !isCancelled()) {
                            Like like = new Like(cr.getString(ownerNameIdx), cr.getString(ownerThumbIdx));
                            ret.getLikes().add(like);
                        }
                        // With zero likes the my_like query is skipped and the flag stays false.
                        if (ret.getLikes().size() > 0 && !isCancelled()) {
                            Uri myLikeUri = AlbumsProvider.getSocialEngineUri("my_like",
                                    mMediaType,
                                    mOnlineMetadata.getAlbumType(),
                                    mOnlineMetadata.getPluginId(),
                                    mOnlineMetadata.getAlbumOnlineId(),
                                    mOnlineMetadata.getOnlineId());
                            Cursor me = mResolver.query(myLikeUri, MY_LIKE_PROJECTION,
                                    null, null, null);
                            if (me != null) {
                                try {
                                    if (me.moveToFirst() && !isCancelled()) {
                                        int isLikedByMeIdx = me.getColumnIndex("is_liked");
                                        // Only the exact string AlbumsProvider.TRUE counts as
                                        // liked; any other string leaves the flag false.
                                        ret.setIsLikeByMe(me.getString(isLikedByMeIdx).equals(AlbumsProvider.TRUE));
                                    }
                                } finally {
                                    me.close();
                                }
                            }
                        }
                        if (!isCancelled()) {
                            // The cache gets its own copy of the list, so later changes to the
                            // returned list do not reach it.
                            mOnlineMetadata.setCachedLikes(new LikesData(new ArrayList<Like>(ret.getLikes()), ret.isLikedByMe()));
                        } else {
                            // A cancelled fetch is neither cached nor returned.
                            ret = null;
                        }
                    } finally {
                        // Runs on every exit from the try, including exceptions, so the likes
                        // cursor is always closed.
                        cr.close();
                    }
                }
            }
        }
        return ret;
    }

    @Override
    protected void onPostExecute(final LikesData likes) {
        // Null means unsupported, cancelled or no cursor from the resolver; in those cases the
        // listener hears nothing.
        if (likes != null) {
            mListener.onLikesUpdated(likes);
        }
    }
}
