/*
 * Builds the seek and pause capabilities for an engine from the media player's metadata.
 */
package com.sonyericsson.album.video.player.engine.states;

import com.sonyericsson.mediaproxy.player.Metadata;

/**
 * Handles the retrieval of meta data from mediaplayer.
 */
final class SemcMetadataRetriever {

    private SemcMetadataRetriever() {
    }

    static SemcMetaData getMetaData(IEngineControl engine) {
        if (engine == null) {
            throw new IllegalArgumentException("IEngineControl not allowed to be null.");
        }
        // Both capabilities default to available, and that default is the result when the player
        // returns no metadata.
        SemcMetaData metaData = new SemcMetaData(true, true);
        Metadata mpMetaData = (Metadata) engine.getMediaPlayer().getMetadata(false, false);
        if (mpMetaData != null) {
            metaData = new SemcMetaData(mpMetaData.isSeekAvailable(), mpMetaData.isPauseAvailable());
        }
        return metaData;
    }
}
