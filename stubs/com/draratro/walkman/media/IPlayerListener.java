// Stand-in for the phone's Walkman media-service library (com.draratro.walkman.media, not served by any registry): what a player reports.
package com.draratro.walkman.media;

import android.graphics.Rect;

import java.util.Collection;

/**
 * Told about the results and events of a player.
 */
public interface IPlayerListener {

    /** @param setting The new setting */
    void onAudioOutputEffectChanged(AudioEffectSetting setting);

    /**
     * @param start Start of the buffered range
     * @param end End of the buffered range
     * @param isBuffering Whether buffering goes on
     */
    void onBufferingUpdate(int start, int end, boolean isBuffering);

    /** @param id The task id */
    void onClosed(int id);

    /**
     * @param player The connected player
     * @param pc A controller already open, or null
     * @param pi The state
     */
    void onConnected(IPlayer player, IPlaybackController pc, PlayInfo pi);

    /** Called when the player went away. */
    void onDisconnected();

    /**
     * @param pi The state
     * @param err The error
     */
    void onError(PlayInfo pi, MediaError err);

    /**
     * @param id The task id
     * @param position The position
     */
    void onFlash(int id, int position);

    /**
     * @param pc The controller
     * @param pi The state
     */
    void onInqured(IPlaybackController pc, PlayInfo pi);

    /**
     * @param tid The task id
     * @param tidx The track index
     * @param key The metadata key
     * @param hasData Whether there is data
     * @param container The data
     */
    void onMetaData(int tid, int tidx, String key, boolean hasData, IMetaDataContainer container);

    /**
     * @param id The task id
     * @param trackIndex The track
     * @param chapterIndex The chapter
     */
    void onNextChapter(int id, int trackIndex, int chapterIndex);

    /**
     * @param id The task id
     * @param from The track before
     * @param to The track now
     */
    void onNextTrack(int id, int from, int to);

    /**
     * @param pc The controller of the opened track
     * @param id The task id
     */
    void onOpen(IPlaybackController pc, int id);

    /** @param id The task id */
    void onPause(int id);

    /**
     * @param id The task id
     * @param speed The speed
     * @param paUpdated Whether the play area changed
     */
    void onPlay(int id, PlaySpeed speed, boolean paUpdated);

    /** @param streamIndex The audio stream now played */
    void onPlayAudioStreamChanged(int streamIndex);

    /**
     * @param id The task id
     * @param trackIndex The track
     * @param chapterIndex The chapter
     */
    void onPrevChapter(int id, int trackIndex, int chapterIndex);

    /**
     * @param id The task id
     * @param from The track before
     * @param to The track now
     */
    void onPreviousTrack(int id, int from, int to);

    /**
     * @param id The task id
     * @param position The position
     */
    void onSeek(int id, int position);

    /**
     * @param id The task id
     * @param trackIndex The track
     * @param chapterIndex The chapter
     */
    void onSeekChapter(int id, int trackIndex, int chapterIndex);

    /**
     * @param id The task id
     * @param from The track before
     * @param to The track now
     */
    void onSeekTrack(int id, int from, int to);

    /** @param pi The state */
    void onSequenceBegin(PlayInfo pi);

    /** @param pi The state */
    void onSequenceEnd(PlayInfo pi);

    /** @param pi The state */
    void onTrackChanged(PlayInfo pi);

    /**
     * @param pi The state
     * @param idlist The ids of the tasks completed
     */
    void onUpdated(PlayInfo pi, Collection<Integer> idlist);

    /**
     * @param width Display width
     * @param height Display height
     * @param panWidth Pan width
     * @param panHeight Pan height
     * @param zoom The zoomed area
     */
    void onVideoFrameChanged(int width, int height, int panWidth, int panHeight, Rect zoom);

    /**
     * @param id The task id
     * @param startPos Start of the range
     * @param endPos End of the range
     * @param withFade Whether it fades
     */
    void onApplyPlayRange(int id, int startPos, int endPos, boolean withFade);

    /** @param id The task id */
    void onClearPlayRange(int id);

    /** Called when a fade ended. */
    void onFadeEnd();

    /** @param streamIndex The subtitle stream now shown */
    void onPlaySubtitleStreamChanged(int streamIndex);

    /**
     * @param id The task id
     * @param startPos Start of the fade
     * @param endPos End of the fade
     */
    void onStartFade(int id, int startPos, int endPos);

    /** @param pi The state */
    void onTrackBegin(PlayInfo pi);

    /** @param pi The state */
    void onTrackEnd(PlayInfo pi);
}
