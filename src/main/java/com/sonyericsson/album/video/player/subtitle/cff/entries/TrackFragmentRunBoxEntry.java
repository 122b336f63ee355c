package com.sonyericsson.album.video.player.subtitle.cff.entries;

/**
 * One sample of a track fragment run (trun). Fields the run does not carry are 0.
 */
public final class TrackFragmentRunBoxEntry {

    /**
     * @param sampleDuration duration in units of the movie's time scale
     * @param sampleSize size in bytes
     */
    public TrackFragmentRunBoxEntry(long sampleDuration, long sampleSize) {
        mSampleDuration = sampleDuration;
        mSampleSize = sampleSize;
    }

    /**
     * @return duration in units of the movie's time scale
     */
    public long getSampleDuration() {
        return mSampleDuration;
    }

    /**
     * @return size in bytes
     */
    public long getSampleSize() {
        return mSampleSize;
    }

    private final long mSampleDuration;
    private final long mSampleSize;
}
