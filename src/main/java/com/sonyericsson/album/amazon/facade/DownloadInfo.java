/*
 * Holds the details of one file to download, as handed to ActionCallback.onComplete and on to the
 * single download action; values are set once in the constructor and exposed only through getters.
 */
package com.sonyericsson.album.amazon.facade;

import android.net.Uri;

import java.io.File;

public class DownloadInfo {

    private Uri mUri;
    private String mDownloadFileName;
    private String mCloudId;
    private File mDirectory;
    private long mDateModified;

    public DownloadInfo(Uri uri, String downloadFileName, String cloudId, File directory, long dateModified) {
        mUri = uri;
        mDownloadFileName = downloadFileName;
        mCloudId = cloudId;
        mDirectory = directory;
        mDateModified = dateModified;
    }

    public String getCloudId() {
        return mCloudId;
    }

    public long getDateModified() {
        return mDateModified;
    }

    public File getDirectory() {
        return mDirectory;
    }

    public String getDownloadFileName() {
        return mDownloadFileName;
    }

    public Uri getUri() {
        return mUri;
    }
}
