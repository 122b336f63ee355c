package com.sonyericsson.mediaproxy.player;

/**
 * A collection of information about a media stream.
 */
public class Metadata {
    /**
     * Both flags are final, so an instance never changes after construction and can be shared.
     */
    private final boolean mIsSeekAvailable;
    private final boolean mIsPauseAvailable;

    /**
     * Create a new Metadata instance.
     *
     * @param seekAvailable true if seeking is available
     * @param pauseAvailable true if the stream can be paused
     */
    public Metadata(boolean seekAvailable, boolean pauseAvailable) {
        mIsSeekAvailable = seekAvailable;
        mIsPauseAvailable = pauseAvailable;
    }

    /**
     * @return true if pausing is available in this stream
     */
    public boolean isPauseAvailable() {
        return mIsPauseAvailable;
    }

    /**
     * @return true if seeking is available in this stream
     */
    public boolean isSeekAvailable() {
        return mIsSeekAvailable;
    }
}
