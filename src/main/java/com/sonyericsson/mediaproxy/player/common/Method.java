package com.sonyericsson.mediaproxy.player.common;

/**
 * The player methods whose support a player reports through isMethodSupported().
 */
public enum Method {
    /** setDataSource(). */
    SetDataSource,
    /** prepare(). */
    Prepare,
    /** prepareAsync(). */
    PrepareAsync,
    /** start(). */
    Start,
    /** stop(). */
    Stop,
    /** pause(). */
    Pause,
    /** reset(). */
    Reset,
    /** release(). */
    Release,
    /** seekTo(). */
    SeekTo,
    /** Seek that shows the frame at once while scrubbing. */
    Flash,
    /** isPlaying(). */
    IsPlaying,
    /** isLooping(). */
    IsLooping,
    /** setLooping(). */
    SetLooping,
    /** getCurrentPosition(). */
    GetCurrentPosition,
    /** getDuration(). */
    GetDuration,
    /** getErrorDetail(). */
    GetErrorDetail,
    /** getMetadata(). */
    GetMetadata,
    /** getAudioSessionId(). */
    GetAudioSessionId,
    /** getVideoWidth(). */
    GetVideoWidth,
    /** getVideoHeight(). */
    GetVideoHeight,
    /** setAudioStreamType(). */
    SetAudioStreamType,
    /** setDisplay(). */
    SetDisplay,
    /** setSubtitleSurfaceHolder(). */
    SetSubtitleSurfaceHolder,
    /** setMute(). */
    SetMute,
    /** setPlaySpeed(). */
    SetPlaySpeed,
    /** setScreenOnWhilePlaying(). */
    SetScreenOnWhilePlaying,
    /** Number of audio or subtitle streams. */
    GetNumOfStreams,
    /** Information of a stream. */
    GetStreamInfo,
    /** Index of the selected stream. */
    GetSelectedIndex,
    /** Selecting a stream. */
    SelectStream,
    /** Number of chapters. */
    GetNumOfChapter,
    /** Current chapter. */
    GetCurrentChapter,
    /** Jump to the next chapter. */
    NextChapter,
    /** Jump to the previous chapter. */
    PrevChapter
}
