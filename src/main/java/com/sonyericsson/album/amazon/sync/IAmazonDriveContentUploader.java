package com.sonyericsson.album.amazon.sync;

/**
 * A class implements this interface controls Amazon drive media upload.
 */
public interface IAmazonDriveContentUploader {
    /**
     * Start uploading media. To stop the upload call {@link #stopMediaUpload()}
     */
    void startMediaUpload();

    /**
     * Stop uploading media. To resume uploads call {@link #startMediaUpload()}.
     */
    void stopMediaUpload();

    /**
     * Clear the media to upload.
     */
    void clearUploadMedia();

    /**
     * Add one media to upload.
     *
     * @param contentId media id to upload
     */
    void addUploadMedia(long contentId);

    /**
     * Add delta of media to upload.
     *
     * @return the number of medias added.
     */
    int addUploadDelta();
}
