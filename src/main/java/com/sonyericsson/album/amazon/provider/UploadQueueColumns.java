package com.sonyericsson.album.amazon.provider;

interface UploadQueueColumns {
    /**
     * The constant is named LOCAL_ID, but the column it names is "id".
     */
    String LOCAL_ID = "id";
    String SIZE = "size";
    /**
     * Auto flag
     * @see #AUTO_TRUE
     * @see #AUTO_FALSE
     */
    String AUTO = "auto";
    /** An item added to the upload queue automatically */
    int AUTO_TRUE = 1;
    /**
     * An item added to the upload queue as if the upload was triggered by the user
     */
    int AUTO_FALSE = 0;

    // Status of the upload
    String STATUS = "status";
    /**
     * Zero and above are waiting, done or skipped. Every negative value is an error or rejection
     * outcome.
     */
    int STATUS_WAITING = 0;
    int STATUS_DONE = 1;
    int STATUS_SKIPPED = 2;
    int STATUS_ERROR = -1;
    int STATUS_TOO_LARGE_LIMIT = -2;
    int STATUS_TOO_LARGE_AVAILABLE = -3;
    int STATUS_REMOVED = -4;
}
