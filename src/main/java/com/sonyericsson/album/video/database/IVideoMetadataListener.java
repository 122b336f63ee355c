package com.sonyericsson.album.video.database;

import com.sonyericsson.album.video.metadata.common.VideoMetadata;

/**
 * Told when the metadata of a video was read or written.
 */
public interface IVideoMetadataListener {

    /**
     * Called when the metadata of a video was read.
     *
     * @param metadata the metadata, null if it could not be read
     */
    void onVideoMetadataCreated(VideoMetadata metadata);

    /**
     * Called when the metadata of a video was written.
     *
     * @param successful true if it was written
     */
    void onVideoMetadataSet(boolean successful);
}
