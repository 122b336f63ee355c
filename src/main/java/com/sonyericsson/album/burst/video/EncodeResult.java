/*
 * Carries the outcome of one encode: status, output path, media Uri, cancel flag and a codec error
 * classification. The constructor picks the classifier by SDK level. Before Lollipop it reports
 * false for both error questions. From Lollipop it copies the recoverable and transient flags of a
 * MediaCodec.CodecException. Setters are package-private, and all but setUri return this for
 * chaining.
 */
package com.sonyericsson.album.burst.video;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Build;

/**
 * The result of encoding.
 */
public final class EncodeResult {

    /**
     * Null until setStatus is called; isSuccess is true only for COMPLETED.
     */
    private EncodeStatus mStatus;

    private String mOutputFilePath;

    private Uri mUri;

    private boolean mCancelled;

    private EncodeErrorStatus mErrorStatus;

    EncodeResult() {
        mErrorStatus = createErrorStatusCompat();
    }

    /**
     * MediaCodec.CodecException exists only from API 21, so the variant that inspects it is
     * created only there.
     */
    private EncodeErrorStatus createErrorStatusCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new EncodeErrorStatusLollipop();
        }
        return new EncodeErrorStatusFallback();
    }

    EncodeResult setStatus(EncodeStatus encodeStatus) {
        mStatus = encodeStatus;
        return this;
    }

    public EncodeStatus getStatus() {
        return mStatus;
    }

    public boolean isSuccess() {
        return mStatus == EncodeStatus.COMPLETED;
    }

    EncodeResult setCancelled(boolean cancelled) {
        mCancelled = cancelled;
        return this;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    EncodeResult setErrorStatus(IllegalStateException exception) {
        mErrorStatus.setErrorStatus(exception);
        return this;
    }

    public boolean isRecoverableError() {
        return mErrorStatus.isRecoverableError();
    }

    public boolean isTransientError() {
        return mErrorStatus.isTransientError();
    }

    EncodeResult setOutputFilePath(String filePath) {
        mOutputFilePath = filePath;
        return this;
    }

    public String getOutputFilePath() {
        return mOutputFilePath;
    }

    void setUri(Uri uri) {
        mUri = uri;
    }

    public Uri getUri() {
        return mUri;
    }

    /**
     * Ignores the exception, so both queries always answer false.
     */
    private static class EncodeErrorStatusFallback implements EncodeErrorStatus {

        @Override
        public void setErrorStatus(IllegalStateException exception) {
            // Do nothing
        }

        @Override
        public boolean isRecoverableError() {
            return false;
        }

        @Override
        public boolean isTransientError() {
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static class EncodeErrorStatusLollipop extends EncodeErrorStatusFallback
            implements EncodeErrorStatus {

        private boolean mRecoverableError;

        private boolean mTransientError;

        private EncodeErrorStatusLollipop() {
            super();
        }

        /**
         * Any IllegalStateException that is not a CodecException leaves the flags as they were:
         * false on a new result, or the values from an earlier call.
         */
        @Override
        public void setErrorStatus(IllegalStateException exception) {
            if (exception instanceof MediaCodec.CodecException) {
                MediaCodec.CodecException codecException = (MediaCodec.CodecException)exception;
                mRecoverableError = codecException.isRecoverable();
                mTransientError = codecException.isTransient();
            }
        }

        @Override
        public boolean isRecoverableError() {
            return mRecoverableError;
        }

        @Override
        public boolean isTransientError() {
            return mTransientError;
        }
    }

    private interface EncodeErrorStatus {

        void setErrorStatus(IllegalStateException exception);

        boolean isRecoverableError();

        boolean isTransientError();
    }
}
