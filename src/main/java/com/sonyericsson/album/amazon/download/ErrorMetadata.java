package com.sonyericsson.album.amazon.download;

/**
 * Error Metadata.
 * This class stores the attributes of a download error.
 *
 */
public class ErrorMetadata {
    /**
     * Error Reason.
     */
    public enum ErrorReason {
        /**
         * Account error.
         */
        ACCOUNT_ERROR(false),
        /**
         * Server error.
         */
        SERVER_ERROR(false),
        /**
         * Server connect error for network connection.
         */
        SERVER_CONNECT_ERROR(false),
        /**
         * Permission denied.
         */
        PERMISSION_DENIED(false),
        /**
         * Storage full error.
         */
        STORAGE_FULL(false),
        /**
         * Server timeout error.
         */
        TIMEOUT(false),
        /**
         * Internal error.
         */
        INTERNAL_ERROR(true),
        /**
         * File not found.
         */
        FILE_NOT_FOUND(true),
        /**
         * Illegal status.
         * The download status does not allow the download to start.
         */
        ILLEGAL_STATUS(true),
        /**
         * Generic error.
         */
        GENERIC(false),
        /**
         * No error.
         */
        NONE(true);

        /**
         * The flag is fixed per constant. It is true only for INTERNAL_ERROR, FILE_NOT_FOUND,
         * ILLEGAL_STATUS and NONE.
         */
        final private boolean mIsEnableContinue;
        ErrorReason(boolean isEnableContinue) {
            this.mIsEnableContinue = isEnableContinue;
        }

        boolean isEnableContinue() {
            return mIsEnableContinue;
        }
    }

    /**
     * The values -1 and "none" mark metadata that is not tied to any transaction or node.
     */
    final private static long INVALID_TRANSACTION_ID = -1;
    final private static String INVALID_NODE_ID = "none";

    final private long mTransactionId;
    final private String mNodeId;
    final private ErrorReason mErrorReason;

    ErrorMetadata(long transactionId, String nodeId, ErrorReason errorReason) {
        this.mTransactionId = transactionId;
        this.mNodeId = nodeId;
        this.mErrorReason = errorReason;
    }

    /**
     * For errors that do not belong to one download. The transaction and node ids are set to the
     * invalid markers.
     */
    ErrorMetadata(ErrorReason errorReason) {
        this.mTransactionId = INVALID_TRANSACTION_ID;
        this.mNodeId = INVALID_NODE_ID;
        this.mErrorReason = errorReason;
    }

    ErrorReason getErrorReason() {
        return mErrorReason;
    }

    String getNodeId() {
        return mNodeId;
    }

    long getTransactionId() {
        return mTransactionId;
    }
}
