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
    private final int mPlayTime;
    private final int mSubtitleStreamIndex;
    private final int mAudioStreamIndex;
    private final int[] mVideoSize;

    PlayInfo(int trackIndexInList, int duration, int chapterIdx, int numOfChapter,
            int subtitleStreamCount, int audioStreamCount, boolean isSeekable, int playTime,
            int subtitleStreamIndex, int audioStreamIndex, int[] videoSize) {
        mTrackIndexInList = trackIndexInList;
        mDuration = duration;
        mChapterIdx = chapterIdx;
        mNumOfChapter = numOfChapter;
        mSubtitleStreamCount = subtitleStreamCount;
        mAudioStreamCount = audioStreamCount;
        mIsSeekable = isSeekable;
        mPlayTime = playTime;
        mSubtitleStreamIndex = subtitleStreamIndex;
        mAudioStreamIndex = audioStreamIndex;
        mVideoSize = videoSize;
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

    /**
     * @return The play position in milliseconds
     */
    public int getPlayTime() {
        return mPlayTime;
    }

    /**
     * @return The selected subtitle stream
     */
    public int getSubtitleStreamIndex() {
        return mSubtitleStreamIndex;
    }

    /**
     * @return The selected audio stream
     */
    public int getAudioStreamIndex() {
        return mAudioStreamIndex;
    }

    /**
     * @return The video frame width
     */
    public int getVideoFrameWidth() {
        return mVideoSize[0];
    }

    /**
     * @return The video frame height
     */
    public int getVideoFrameHeight() {
        return mVideoSize[1];
    }

    /**
     * @return The width of the video's pixel aspect ratio
     */
    public int getVideoParWidth() {
        return mVideoSize[2];
    }

    /**
     * @return The height of the video's pixel aspect ratio
     */
    public int getVideoParHeight() {
        return mVideoSize[3];
    }
}
