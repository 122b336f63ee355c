/*
 * Describes one item to upload by its URI, file size and whether it is DRM protected; a list of
 * these is passed to UploadFacade.start.
 */
package com.sonyericsson.album.amazon.facade;

import android.net.Uri;

public class UploadInfo {

    private Uri mUri;
    private long mFileSize;
    private boolean mIsDrm;

    public UploadInfo(Uri uri, long fileSize, boolean isDrm) {
        mUri = uri;
        mFileSize = fileSize;
        mIsDrm = isDrm;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public Uri getUri() {
        return mUri;
    }

    public boolean isDrm() {
        return mIsDrm;
    }
}
