/*
 * String values for the status column of the upload status table, plus the _id and _count columns
 * inherited from BaseColumns. Four error states have a matching variant with a retry_restrict_
 * prefix, and so does the storage full state.
 */
package com.sonyericsson.album.amazon.provider;

import android.provider.BaseColumns;

interface UploadStatusColumns extends BaseColumns {
    String STATUS = "status";

    String STATUS_IDLE = "idle";

    String STATUS_SERVICE_ERROR = "service_error";

    String STATUS_ACCOUNT_ERROR = "account_error";

    String STATUS_NO_PERMISSION_ERROR = "no_permission_error";

    String STATUS_ERROR = "error";

    String STATUS_NONE = "none";

    String STATUS_UPLOAD = "upload";

    String STATUS_WAIT = "wait";

    String STATUS_PAUSE = "pause";

    String STATUS_STORAGE_FULL = "storage_full";

    /**
     * Each retry_restrict_ value below names the same condition as one of the plain states above,
     * under its own distinct string.
     */
    String STATUS_RETRY_RESTRICT_STORAGE_FULL = "retry_restrict_storage_full";

    String STATUS_RETRY_RESTRICT_ERROR = "retry_restrict_error";

    String STATUS_RETRY_RESTRICT_SERVICE_ERROR = "retry_restrict_service_error";

    String STATUS_RETRY_RESTRICT_ACCOUNT_ERROR = "retry_restrict_account_error";

    String STATUS_RETRY_RESTRICT_NO_PERMISSION_ERROR =
            "retry_restrict_no_permission_error";
}
