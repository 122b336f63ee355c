package com.sonyericsson.album.video.player.controller;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.sonyericsson.album.video.database.IVideoMetadataListener;
import com.sonyericsson.album.video.database.VideoMetadataManager;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;
import com.sonyericsson.album.video.player.IPlaylist;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Handles retrieval and monitoring of Video Metadata. If no metadata arrives in time for a
 * synchronous read, fake metadata instance will be created from playlist information. This
 * object offers synchronous and asynchronous way of reading video metadata.
 */
class VideoMetadataMonitor implements IVideoMetadataListener {

    /**
     * In seconds. Bounds how long a synchronous getVideoMetadata(true) can block.
     */
    private static final long METADATA_TIMEOUT = 5; // timeout in secs

    private VideoMetadata mVideoMetadata = null;
    private OnVideoMetadataUpdatedListener mListener;
    private final Uri mUri;
    private final String mMimeType;
    private final boolean mIsOnlineContent;
    private final VideoMetadataManager mMediaDataManager;
    private volatile boolean mIsForceUpdate;
    /**
     * Starts with no permits. onVideoMetadataCreated releases one for each created metadata, and a
     * synchronous read consumes one.
     */
    private final Semaphore mReadySemaphore = new Semaphore(0);

    /**
     * Callback that will be invoked whenever already known metadata is updated.
     */
    interface OnVideoMetadataUpdatedListener {
        void onVideoMetadataUpdated(VideoMetadata metadata);
    }

    /**
     * Instantiate VideoMetadataMonitor.
     *
     * @param context Context
     * @param playlist Associated playlist
     */
    VideoMetadataMonitor(Context context, IPlaylist playlist) {
        mUri = playlist.getUri();
        mIsOnlineContent = playlist.isOnlineContent();
        mMimeType = playlist.getMimeType();

        mMediaDataManager = new VideoMetadataManager(context, mUri, mMimeType, this);
        if (playlist.isOnlineContent()) {
            mMediaDataManager.setContentUri(playlist.getContentUri());
        }
    }

    /**
     * Adds OnVideoMetadataUpdated listener. It is called when metadata that was already known
     * gets replaced by an updated instance.
     *
     * @param listener (nullable)
     */
    void setOnVideoMetadataUpdatedListener(OnVideoMetadataUpdatedListener listener) {
        mListener = listener;
    }

    /**
     * Returns the currently known metadata. Passing true makes the call synchronous: it will
     * BLOCK current thread execution until metadata is available or the timeout expires, in
     * which case fake metadata is created.
     *
     * @param uriAvailable Synchronous or asynchronous read
     * @return Metadata instance. (Non-null for synchronous read)
     */
    VideoMetadata getVideoMetadata(boolean uriAvailable) {
        if (uriAvailable) {
            waitForAcuiringVideoMetadata();
        }
        return mVideoMetadata;
    }

    VideoMetadata getVideoMetadata() {
        return getVideoMetadata(false);
    }

    private void waitForAcuiringVideoMetadata() {
        try {
            // Once any metadata is known, the read returns at once without touching the semaphore.
            if (mVideoMetadata == null) {
                if (!mReadySemaphore.tryAcquire(METADATA_TIMEOUT, TimeUnit.SECONDS)) {
                    // On timeout, fallback metadata is built from the URI: a content URI passes no
                    // source string, any other passes the full URI string. Real metadata arriving
                    // later replaces it only if forced, or if its title or duration differ.
                    String sourceUri = "content".equals(mUri.getScheme()) ? null : mUri.toString();
                    mVideoMetadata = new VideoMetadata(mUri, sourceUri);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            if (mVideoMetadata == null) {
                String sourceUri = "content".equals(mUri.getScheme()) ? null : mUri.toString();
                mVideoMetadata = new VideoMetadata(mUri, sourceUri);
            }
        }
    }

    /**
     * Requests an asynchronous metadata read. The next created metadata is forced to replace
     * the known one and the listener is notified.
     */
    void getVideoMetadataAsync() {
        mMediaDataManager.getMediaDataAsync(mIsOnlineContent);
        // The next created metadata then replaces the current one even when title and duration are
        // equal.
        mIsForceUpdate = true;
    }

    /**
     * Writes most recent known version of metadata asynchronously.
     */
    void setVideoMetadataAsync() {
        mMediaDataManager.setVideoMetadataAsync(mVideoMetadata);
    }

    /**
     * Shuts down monitor and related entities.
     */
    void shutdown() {
        mMediaDataManager.shutdown();
    }

    /**
     * Gets notified when video metadata is created.
     *
     * @param metadata which was created.
     */
    @Override
    public void onVideoMetadataCreated(VideoMetadata metadata) {
        // The first created metadata is stored without notifying; the listener hears only about
        // replacements of already known metadata.
        if (mVideoMetadata != null) {
            // A replacement is taken when a refresh was requested or the title or duration
            // changed. Otherwise the newer instance is dropped.
            if (mIsForceUpdate || isNeedToUpdate(mVideoMetadata, metadata)) {
                // Must run before the swap so that size, bookmark, track and scene values carry
                // over into the new instance.
                updateMetadata(mVideoMetadata, metadata);
                mVideoMetadata = metadata;
                if (mListener != null) {
                    mListener.onVideoMetadataUpdated(mVideoMetadata);
                }
            }
        } else {
            mVideoMetadata = metadata;
        }

        // Cleared after every arrival, so one async request forces at most one replacement. The
        // permit is released in every case to wake a blocked synchronous read.
        mIsForceUpdate = false;
        mReadySemaphore.release();
    }

    /**
     * Copies player related values from the current metadata into the updated one.
     * @param current The old video metadata.
     * @param updated The new updated video metadata.
     */
    private static void updateMetadata(VideoMetadata current, VideoMetadata updated) {
        updated.setIsLiveContent(current.isLiveContent());
        updated.setIsDrmContent(current.isDrmContent());
        updated.setWidth(current.getWidth());
        updated.setHeight(current.getHeight());
        updated.setTrackNumber(current.getTrackNumber());
        updated.setNumOfAllTracks(current.getNumOfAllTracks());
        updated.setBookmark(current.getBookmark());
        updated.setSceneInfo(current.getSceneInfo());
    }

    /**
     * Checks if the metadata instance needs to be updated to the player.
     * @param currentMetadata Metadata kept in the player.
     * @param updatedMetadata Latest metadata from database.
     * @return True when is needed and false otherwise.
     */
    private boolean isNeedToUpdate(VideoMetadata currentMetadata, VideoMetadata updatedMetadata) {
        // Missing metadata on either side always counts as a change.
        if (currentMetadata == null || updatedMetadata == null) {
            return true;
        } else if(!TextUtils.equals(currentMetadata.getTitle(), updatedMetadata.getTitle())) {
            return true;
        } else if (currentMetadata.getDuration() != updatedMetadata.getDuration()) {
            return true;
        }
        return false;
    }

    /**
     * Gets notified when video metadata is set in database.
     *
     * @param success True when successful. False when not successful.
     */
    @Override
    public void onVideoMetadataSet(boolean success) {
        // Ignore
    }

}
