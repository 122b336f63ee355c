/*
 * An immutable, Serializable snapshot of downloader state that travels as an intent extra to the
 * status dialog. Instances come only from the static factories, which decide which fields mean
 * something for each state.
 */
package com.sonyericsson.album.online.downloader;

import java.io.Serializable;

/**
 * Status information for the downloader.
 */
public class DownloaderStatus implements Serializable {

    public static final String BUNDLE_KEY_DOWNLOADER_STATUS = "downloader_status";

    private final Status mStatus;
    /**
     * Null unless the instance came from createError.
     */
    private final ErrorReason mErrorReason;
    /**
     * Counts are non-zero only when built by createProgress or createPaused; every other factory
     * passes 0 for both.
     */
    private final int mCompletedCount;
    private final int mTotalCount;


    public enum ErrorReason {
        STORAGE_FULL,
        SD_CARD_UNAVAILABLE,
        NETWORK_ERROR,
        PMO_SIGN_OUT,
        PMO_SERVER_UNAVAILABLE,
        OTHER
    }

    public enum Status {
        PREPARE,
        STARTED,
        PAUSED,
        COMPLETED,
        CANCELED,
        ERROR
    }

    public static DownloaderStatus createPrepare() {
        return new DownloaderStatus(Status.PREPARE, null, 0, 0);
    }

    /**
     * Parameter order is (completed, total), the reverse of
     * DownloaderNotificationHelper.showProgress.
     */
    public static DownloaderStatus createProgress(final int completedCount, final int totalCount) {
        return new DownloaderStatus(Status.STARTED, null, completedCount, totalCount);
    }

    public static DownloaderStatus createPaused(final int completedCount, final int totalCount) {
        return new DownloaderStatus(Status.PAUSED, null, completedCount, totalCount);
    }

    /**
     * For states with no counts and no reason, such as CANCELED; the error reason stays null.
     */
    public static DownloaderStatus createStatusInfo(final Status status) {
        return new DownloaderStatus(status, null, 0, 0);
    }

    /**
     * The status comes from the caller, so nothing forces it to be ERROR even though a reason is
     * attached.
     */
    public static DownloaderStatus createError(final Status status, final ErrorReason error) {
        return new DownloaderStatus(status, error, 0, 0);
    }

    private DownloaderStatus(final Status status, final ErrorReason errorReason,
                             final int completedCount, final int totalCount) {
        mStatus = status;
        mErrorReason = errorReason;
        mCompletedCount = completedCount;
        mTotalCount = totalCount;
    }

    public Status getStatus() {
        return mStatus;
    }

    public ErrorReason getErrorReason() {
        return mErrorReason;
    }

    public int getCompletedCount() {
        return mCompletedCount;
    }

    public int getTotalCount() {
        return mTotalCount;
    }
}
