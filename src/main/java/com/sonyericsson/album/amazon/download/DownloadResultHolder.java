/*
 * Carries the outcome of one download (success, failure or cancellation) with an optional file
 * path and error reason. It also translates cloud drive SDK exceptions into a failed result with
 * an ErrorMetadata reason. Instances cannot change once built.
 */
package com.sonyericsson.album.amazon.download;

import com.amazon.clouddrive.exceptions.ActionRequiredException;
import com.amazon.clouddrive.exceptions.AuthorizationException;
import com.amazon.clouddrive.exceptions.BadToken;
import com.amazon.clouddrive.exceptions.CloudDriveException;
import com.amazon.clouddrive.exceptions.ConflictError;
import com.amazon.clouddrive.exceptions.Forbidden;
import com.amazon.clouddrive.exceptions.InvalidParameter;
import com.amazon.clouddrive.exceptions.PreConditionFailure;
import com.amazon.clouddrive.exceptions.RebuildRequestException;
import com.amazon.clouddrive.exceptions.ResourceNotFound;
import com.amazon.clouddrive.exceptions.SystemFault;
import com.amazon.clouddrive.exceptions.SystemUnavailable;

/**
 * Result Holder for download process.
 *
 */
public class DownloadResultHolder {

    /**
     * Download result enum.
     */
    public enum DownloadResult {
        /**
         * Success.
         */
        SUCCESS,

        /**
         * Fail.
         */
        FAIL,

        /**
         * The operation was cancelled.
         */
        CANCEL
    }

    private final DownloadResult mResult;

    private final String mFilePath;

    private final ErrorMetadata.ErrorReason mError;

    public DownloadResultHolder(DownloadResult result, String path, ErrorMetadata.ErrorReason error) {
        mResult = result;
        mFilePath = path;
        mError = error;
    }

    public ErrorMetadata.ErrorReason getDownloadError() {
        return mError;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public DownloadResult getResult() {
        return mResult;
    }

    /**
     * Every branch builds a FAIL result with a null path; only the reason varies. The instanceof
     * tests run in order and the first match wins, so if one listed type extends another, the
     * earlier test decides. A type not listed, or a null argument, keeps the GENERIC default set
     * before the tests.
     */
    public static DownloadResultHolder toDownloadResult(CloudDriveException e) {
        DownloadResultHolder result = new DownloadResultHolder(DownloadResult.FAIL, null,
                ErrorMetadata.ErrorReason.GENERIC);
        if (e instanceof InvalidParameter) {
            result = new DownloadResultHolder(DownloadResult.FAIL, null,
                    ErrorMetadata.ErrorReason.GENERIC);
        } else if (e instanceof Forbidden) {
            // Forbidden is reported as a connection error, not as an account error.
            result = new DownloadResultHolder(DownloadResult.FAIL, null,
                    ErrorMetadata.ErrorReason.SERVER_CONNECT_ERROR);
        } else if (e instanceof ResourceNotFound) {
            result = new DownloadResultHolder(DownloadResult.FAIL, null,
                    ErrorMetadata.ErrorReason.FILE_NOT_FOUND);
        } else if (e instanceof RebuildRequestException) {
            // A rebuild request becomes TIMEOUT, which the notification helper shows as a server
            // connection error.
            result = new DownloadResultHolder(DownloadResult.FAIL, null,
                    ErrorMetadata.ErrorReason.TIMEOUT);
        } else if (e instanceof ConflictError) {
            result = new DownloadResultHolder(DownloadResult.FAIL, null,
                    ErrorMetadata.ErrorReason.GENERIC);
        } else if (e instanceof PreConditionFailure) {
            result = new DownloadResultHolder(DownloadResult.FAIL, null,
                    ErrorMetadata.ErrorReason.GENERIC);
        } else if (e instanceof SystemFault) {
            // Both server fault types map to SERVER_ERROR.
            result = new DownloadResultHolder(DownloadResult.FAIL, null,
                    ErrorMetadata.ErrorReason.SERVER_ERROR);
        } else if (e instanceof SystemUnavailable) {
            result = new DownloadResultHolder(DownloadResult.FAIL, null,
                    ErrorMetadata.ErrorReason.SERVER_ERROR);
        } else if (e instanceof BadToken || e instanceof AuthorizationException) {
            // Token and authorization failures both become ACCOUNT_ERROR, which the notification
            // helper turns into its account error dialog.
            result = new DownloadResultHolder(DownloadResult.FAIL, null,
                    ErrorMetadata.ErrorReason.ACCOUNT_ERROR);
        } else if (e instanceof ActionRequiredException) {
            result = new DownloadResultHolder(DownloadResult.FAIL, null,
                    ErrorMetadata.ErrorReason.GENERIC);
        }
        return result;
    }
}
