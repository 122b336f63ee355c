package com.sonyericsson.album.video.player.engine.states;

/**
 * What the played content allows: seeking and pausing.
 */
public class SemcMetaData {

    private final boolean mSeekAvailable;

    private final boolean mPauseAvailable;

    /**
     * @param seekAvailable true if the content can be seeked
     * @param pauseAvailable true if the content can be paused
     */
    public SemcMetaData(boolean seekAvailable, boolean pauseAvailable) {
        mSeekAvailable = seekAvailable;
        mPauseAvailable = pauseAvailable;
    }

    /**
     * @return true if the content can be seeked
     */
    public boolean isSeekAvailable() {
        return mSeekAvailable;
    }

    /**
     * @return true if the content can be paused
     */
    public boolean isPauseAvailable() {
        return mPauseAvailable;
    }
}
