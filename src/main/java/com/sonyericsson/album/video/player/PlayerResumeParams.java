/*
 * Holds playback values kept for resuming. Duration, play position and download percent use -1 to
 * mean not set, and the two flags default to false.
 */
package com.sonyericsson.album.video.player;

/**
 * The parameters to be restored when resuming.
 */
public class PlayerResumeParams {

    private int mDuration = -1;
    private int mPlayPosisiton = -1;
    private int mDownloadPercent = -1;
    private boolean mIsNeedToPlayPositionUpadte;
    private boolean mIsBuffering;

    PlayerResumeParams() {
    }

    void setDuration(int duration) {
        mDuration = duration;
    }

    int getDuration() {
        return mDuration;
    }

    void setPlayPosition(int playPosition) {
        mPlayPosisiton = playPosition;
    }

    int getPlayPosition() {
        return mPlayPosisiton;
    }

    void setIsNeedToPlayPositionUpadte(boolean isNeedToPlayPositionUpdate) {
        mIsNeedToPlayPositionUpadte = isNeedToPlayPositionUpdate;
    }

    boolean isNeedToPlayPositionUpadte() {
        return mIsNeedToPlayPositionUpadte;
    }

    void setDownloadPercent(int downloadPercent) {
        mDownloadPercent = downloadPercent;
    }

    int getDownloadPercent() {
        return mDownloadPercent;
    }

    void setIsBuffering(boolean isBuffering) {
        mIsBuffering = isBuffering;
    }

    boolean isBuffering() {
        return mIsBuffering;
    }

    /**
     * Resets the three numbers to -1 and buffering to false. The play-position-update flag is left
     * unchanged, so it keeps its value across this call.
     */
    void clearAll() {
        mDuration = -1;
        mPlayPosisiton = -1;
        mDownloadPercent = -1;
        mIsBuffering = false;
    }
}
