package com.sonyericsson.album.online;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.sonyericsson.album.online.provider.AlbumsProvider;
import com.sonyericsson.album.util.MediaType;

import java.util.ArrayList;
import java.util.List;

/**
 * An async task for getting comments from the server.
 */
public class UpdateCommentsTask extends AsyncTask<Void, Void, List<Comment>> {

    /**
     * Column order here does not matter, because indices are looked up by name in getComments.
     */
    private static final String[] COMMENTS_PROJECTION = {
            "message", "owner_name",
            "owner_thumb", "date_created" };
    private final ContentResolver mResolver;
    private final OnlineDataUpdateListener mListener;
    private final OnlineMetadata mOnlineMetadata;
    private final MediaType mMediaType;

    /**
     * Creates a task object for fetching comments.
     * @param resolver Content resolver to use
     * @param listener Comment listener
     * @param onlineMetadata OnlineMetadata of the media file
     * @param mediaType Type of media
     */
    public UpdateCommentsTask(ContentResolver resolver, OnlineDataUpdateListener listener,
            OnlineMetadata onlineMetadata, MediaType mediaType) {
        mResolver = resolver;
        mListener = listener;
        mOnlineMetadata = onlineMetadata;
        mMediaType = mediaType;
    }

    @Override
    protected List<Comment> doInBackground(Void... params) {
        // Null when comments are unsupported. onPostExecute then skips the listener, so the caller
        // gets no callback at all.
        return mOnlineMetadata.getSupportsComments() ? getComments() : null;
    }

    @Override
    protected void onPostExecute(List<Comment> result) {
        // A null result covers unsupported comments, cancellation and a null cursor. None of these
        // notify the listener.
        if (result != null) {
            mListener.onCommentsUpdated(result);
        }
    }

    private List<Comment> getComments() {
        ArrayList<Comment> ret = null;
        List<Comment> cache = mOnlineMetadata.getCachedComments();
        // On a cache hit the server is not queried. The copy keeps the returned list separate from
        // the cache, which PostNewCommentTask may clear. The Comment objects themselves are
        // shared.
        if (cache != null) {
            // Returns a shallow copy of the cached list
            ret = new ArrayList<Comment>(cache);
        } else { // Fetch the comments from the server
            Uri cursor = AlbumsProvider.getSocialEngineUri("comments", mMediaType,
                    mOnlineMetadata.getAlbumType(), mOnlineMetadata.getPluginId(),
                    mOnlineMetadata.getAlbumOnlineId(), mOnlineMetadata.getOnlineId());
            // Cancellation is checked before the query, so a cancelled task does no provider work.
            if (!isCancelled()) {
                Cursor c = mResolver.query(
                        cursor, COMMENTS_PROJECTION,
                        null, null, null);
                if (c != null) {
                    try {
                        // The list is presized to the row count, so zero rows give an empty,
                        // non-null list.
                        ret = new ArrayList<Comment>(c.getCount());
                        int cMessage = c.getColumnIndex("message");
                        int cName = c.getColumnIndex("owner_name");
                        int cUrl = c.getColumnIndex("owner_thumb");
                        int cTime = c.getColumnIndex("date_created");
                        // The loop stops early on cancel. That partial list is then discarded
                        // below and never cached.
                        while (c.moveToNext() && !isCancelled()) {
                            // Constructor arguments are name, time, message and thumb. This
                            // differs from the projection order.
                            ret.add(new Comment(c.getString(cName), c.getLong(cTime), c
                                    .getString(cMessage), c.getString(cUrl)));
                        }
                        // The items were successfully fetched. Change cached comments
                        if (!isCancelled()) {
                            // The cache gets its own copy, so the listener's list and the cache
                            // can change independently.
                            mOnlineMetadata.setCachedComments(new ArrayList<Comment>(ret));
                        } else { // The task was cancelled
                            ret = null;
                        }
                    } finally {
                        c.close();
                    }
                }
            } else { // The task was cancelled
                ret = null;
            }
        }
        return ret;
    }
}
