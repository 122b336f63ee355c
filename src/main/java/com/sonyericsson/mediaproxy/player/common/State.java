package com.sonyericsson.mediaproxy.player.common;

import java.util.EnumSet;

/**
 * States of a media player, as in the state diagram of android.media.MediaPlayer, with the
 * methods a player may be called with in each.
 */
public enum State {
    /** Created or reset, no data source. */
    Idle,
    /** Data source set. */
    Initialized,
    /** Being prepared asynchronously. */
    Preparing,
    /** Prepared. */
    Prepared,
    /** Playing. */
    Started,
    /** Paused. */
    Paused,
    /** Stopped. */
    Stopped,
    /** Played to the end. */
    PlaybackCompleted,
    /** Failed. */
    Error,
    /** Released. */
    End;

    private static final EnumSet<State> PLAYABLE = EnumSet.of(Prepared, Started, Paused,
            PlaybackCompleted);

    private static final EnumSet<State> STOPPABLE = EnumSet.of(Prepared, Started, Stopped, Paused,
            PlaybackCompleted);

    private static final EnumSet<State> NOT_IN_ERROR = EnumSet.of(Idle, Initialized, Preparing,
            Prepared, Started, Paused, Stopped, PlaybackCompleted);

    /**
     * Tells whether a method may be called on a player in this state.
     *
     * @param method the method
     * @return true if the method is valid in this state
     */
    public boolean isValid(Method method) {
        switch (method) {
            case SetDataSource:
                return this == Idle;
            case Prepare:
            case PrepareAsync:
                return this == Initialized || this == Stopped;
            case Start:
            case SeekTo:
            case Flash:
            case SetPlaySpeed:
            case GetMetadata:
            case GetNumOfStreams:
            case GetStreamInfo:
            case GetSelectedIndex:
            case SelectStream:
            case GetNumOfChapter:
            case GetCurrentChapter:
            case NextChapter:
            case PrevChapter:
                return PLAYABLE.contains(this);
            case Pause:
                return this == Started || this == Paused || this == PlaybackCompleted;
            case Stop:
            case GetDuration:
                return STOPPABLE.contains(this);
            case Reset:
                return this != End;
            case Release:
                return true;
            case GetErrorDetail:
                return this == Error;
            case SetAudioStreamType:
                return NOT_IN_ERROR.contains(this) && this != Preparing;
            case GetCurrentPosition:
            case GetVideoWidth:
            case GetVideoHeight:
            case IsPlaying:
                return NOT_IN_ERROR.contains(this);
            default:
                // Display, screen, looping, mute and audio session calls are valid until release.
                return this != End;
        }
    }
}
