/*
 * Starts background tasks that fetch or post the comments and likes of an album item, and hands
 * results to the listener given at construction. Each task field keeps only the last task of its
 * kind, and starting a new one cancels the old one first. Fetches run on two single-thread
 * executors of their own, one for comments and one for likes, so two fetches of the same kind
 * never run at once. Posting a comment or a like runs on the shared AsyncTask thread pool instead.
 * destroy must be the last call, since it shuts both executors down.
 */
package com.sonyericsson.album.actionlayer;

import android.content.Context;
import android.os.AsyncTask;

import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.online.AddRemoveLikeTask;
import com.sonyericsson.album.online.Comment;
import com.sonyericsson.album.online.LikesData;
import com.sonyericsson.album.online.OnlineDataUpdateListener;
import com.sonyericsson.album.online.PostNewCommentTask;
import com.sonyericsson.album.online.UpdateCommentsTask;
import com.sonyericsson.album.online.UpdateLikesTask;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * OnlineUiManager is responsible for updating comments and likes for an online image
 */
public class OnlineUiManager {
    /**
     * Null until the first task of that kind starts; the field is kept only so a later start or
     * cancelRequests can cancel it.
     */
    private AsyncTask<Void, Void, List<Comment>> mGetCommentsTask = null;
    private AsyncTask<Void, Void, LikesData> mGetLikesTask = null;
    private AsyncTask<Void, Void, Boolean> mMyCommentsTask = null;
    private AsyncTask<Void, Void, Boolean> mMyLikesTask = null;
    private Context mContext;

    private OnlineDataUpdateListener mListener;
    private Executor mCommentsExecutor = Executors.newSingleThreadExecutor();
    private Executor mLikesExecutor = Executors.newSingleThreadExecutor();

    public OnlineUiManager(Context context, OnlineDataUpdateListener listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * cancel(true) interrupts the old fetch, and AsyncTask then calls onCancelled rather than
     * onPostExecute for it, so the older fetch does not finish normally.
     */
    public void executeGetCommentsTask(AlbumItem item) {
        if (mGetCommentsTask != null) {
            mGetCommentsTask.cancel(true);
        }
        mGetCommentsTask = new UpdateCommentsTask(mContext.getContentResolver(), mListener,
                item.getOnlineMetadata(), item.getMediaType());
        mGetCommentsTask.executeOnExecutor(mCommentsExecutor);
    }

    public void executeGetLikesTask(AlbumItem item) {
        if (mGetLikesTask != null) {
            mGetLikesTask.cancel(true);
        }
        mGetLikesTask = new UpdateLikesTask(mContext.getContentResolver(), mListener, item.getOnlineMetadata(),
                item.getMediaType());
        mGetLikesTask.executeOnExecutor(mLikesExecutor);
    }

    public void executeMyCommentsTask(AlbumItem item, String message) {
        if (mMyCommentsTask != null) {
            mMyCommentsTask.cancel(true);
        }
        mMyCommentsTask = new PostNewCommentTask(mContext.getContentResolver(), mListener, item.getOnlineMetadata(),
                item.getMediaType(), message);
        // Posting uses the shared pool, so it never waits behind a queued fetch on the dedicated
        // executors.
        mMyCommentsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void executeMyLikeTask(AlbumItem item, boolean isLike) {
        if (mMyLikesTask != null) {
            mMyLikesTask.cancel(true);
        }
        mMyLikesTask = new AddRemoveLikeTask(mContext.getContentResolver(), mListener, item.getOnlineMetadata(),
                item.getMediaType(), isLike);
        mMyLikesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only cancels; the listener and executors stay, so tasks can still be started afterwards.
     */
    public void cancelRequests() {
        if (mGetCommentsTask != null) {
            mGetCommentsTask.cancel(true);
        }
        if (mGetLikesTask != null) {
            mGetLikesTask.cancel(true);
        }
        if (mMyCommentsTask != null) {
            mMyCommentsTask.cancel(true);
        }
        if (mMyLikesTask != null) {
            mMyLikesTask.cancel(true);
        }
    }

    /**
     * After shutdown the executors reject new work, so executeGetCommentsTask or
     * executeGetLikesTask must not be called again once this has run.
     */
    public void destroy() {
        cancelRequests();
        mListener = null;
        mGetCommentsTask = null;
        mGetLikesTask = null;
        mMyCommentsTask = null;
        ((ExecutorService) mCommentsExecutor).shutdown();
        ((ExecutorService) mLikesExecutor).shutdown();
    }
}
