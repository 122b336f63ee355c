package com.sonyericsson.album.amazon.download.facade;

import android.net.Uri;

import java.io.File;

/**
 * Download information class for action communication.
 */
public class DownloadInfo {

    /**
     * URI is used for download.
     */
    private Uri mUri;

    /**
     * Downloaded file name.
     */
    private String mDownloadFileName;

    /**
     * File identifier.
     */
    private String mCloudId;

    /**
     * Download destination directory.
     */
    private File mDirectory;

    /**
     * File modified date (retrieved and then to be written).
     */
    private long mDateModified;

    /**
     * Constructor.
     *
     * @param uri for download.
     * @param name for saving.
     * @param cloudId of the file.
     * @param directory to save file.
     * @param dateModified to update.
     */
    public DownloadInfo(Uri uri, String name, String cloudId, File directory, long dateModified) {
        // Values are stored as given, nulls included. There are no setters, so an instance keeps
        // these values for its whole life.
        super();
        this.mUri = uri;
        this.mDownloadFileName = name;
        this.mCloudId = cloudId;
        this.mDirectory = directory;
        this.mDateModified = dateModified;
    }

    /**
     * Getter for download uri.
     *
     * @return mUri
     */
    public Uri getUri() {
        // This returns the stored reference. No copy is made.
        return mUri;
    }

    /**
     * Getter for display name.
     *
     * @return mDownloadFileName
     */
    public String getDownloadFileName() {
        return mDownloadFileName;
    }

    /**
     * Getter for cloud id.
     *
     * @return mCloudId
     */
    public String getCloudId() {
        return mCloudId;
    }

    /**
     * Getter for download destination directory.
     *
     * @return mDirectory to save file.
     */
    public File getDirectory() {
        return mDirectory;
    }

    /**
     * Getter for modified date.
     *
     * @return mDateModified for update.
     */
    public long getDateModified() {
        return mDateModified;
    }
}
