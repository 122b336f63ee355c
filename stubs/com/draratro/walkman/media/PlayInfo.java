// Stand-in for the phone's Walkman media-service library (com.draratro.walkman.media, not served by any registry): the state of a player as the service reports it.
package com.draratro.walkman.media;

/**
 * The state of a player and its track, as reported by the media service.
 */
public class PlayInfo {

    private final int mTrackIndexInList;
    private final int mDuration;
    private final int mChapterIdx;
    private final int mNumOfChapter;
    private final int mSubtitleStreamCount;
    private final int mAudioStreamCount;
    private final boolean mIsSeekable;

    PlayInfo(int trackIndexInList, int duration, int chapterIdx, int numOfChapter,
            int subtitleStreamCount, int audioStreamCount, boolean isSeekable) {
        mTrackIndexInList = trackIndexInList;
        mDuration = duration;
        mChapterIdx = chapterIdx;
        mNumOfChapter = numOfChapter;
        mSubtitleStreamCount = subtitleStreamCount;
        mAudioStreamCount = audioStreamCount;
        mIsSeekable = isSeekable;
    }

    /**
     * @return The index of the track in the play list
     */
    public int getTrackIndexInList() {
        return mTrackIndexInList;
    }

    /**
     * @return The duration in milliseconds
     */
    public int getDuration() {
        return mDuration;
    }

    /**
     * @return The current chapter
     */
    public int getChapterIdx() {
        return mChapterIdx;
    }

    /**
     * @return The number of chapters
     */
    public int getNumOfChapter() {
        return mNumOfChapter;
    }

    /**
     * @return The number of subtitle streams
     */
    public int getSubtitleStreamCount() {
        return mSubtitleStreamCount;
    }

    /**
     * @return The number of audio streams
     */
    public int getAudioStreamCount() {
        return mAudioStreamCount;
    }

    /**
     * @return Whether the track can be seeked
     */
    public boolean isSeekable() {
        return mIsSeekable;
    }
}
