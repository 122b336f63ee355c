// Stand-in for the phone's Walkman media-service library (com.draratro.walkman.media, not served by any registry): the controller of an opened track.
package com.draratro.walkman.media;

/**
 * Controls playback of an opened track. Requests return the id of the task; results come through
 * {@link IPlayerListener}.
 */
public interface IPlaybackController {

    /**
     * Where a seek position counts from.
     */
    enum SeekOrigin {
        /** From the start of the track. */
        BEGIN,
        /** From the end of the track. */
        END
    }

    /**
     * Closes the track and waits until it is closed.
     */
    void closeSync();

    /**
     * @param speed The speed
     * @param isMute Whether to play without sound
     * @return The task id
     * @throws MediaException if the request fails
     * @throws MediaFatalException if the player failed
     */
    int play(PlaySpeed speed, boolean isMute) throws MediaException, MediaFatalException;

    /**
     * @return The task id
     * @throws MediaException if the request fails
     * @throws MediaFatalException if the player failed
     */
    int pause() throws MediaException, MediaFatalException;

    /**
     * @return The task id
     * @throws MediaException if the request fails
     * @throws MediaFatalException if the player failed
     */
    int nextTrack() throws MediaException, MediaFatalException;

    /**
     * @param thresh Position below which the previous track starts instead of this one, -1 for
     *        the player's own
     * @return The task id
     * @throws MediaException if the request fails
     * @throws MediaFatalException if the player failed
     */
    int previousTrack(int thresh) throws MediaException, MediaFatalException;

    /**
     * @param chapterIdx The chapter
     * @return The task id
     * @throws MediaException if the request fails
     * @throws MediaFatalException if the player failed
     */
    int seekChapter(int chapterIdx) throws MediaException, MediaFatalException;

    /**
     * @param thresh Position below which the previous chapter starts instead of this one
     * @return The task id
     * @throws MediaException if the request fails
     * @throws MediaFatalException if the player failed
     */
    int previousChapter(int thresh) throws MediaException, MediaFatalException;

    /**
     * @param span How far to wind, in milliseconds
     * @return The task id
     * @throws MediaException if the request fails
     * @throws MediaFatalException if the player failed
     */
    int flash(int span) throws MediaException, MediaFatalException;

    /**
     * @param position The position in milliseconds
     * @param origin Where the position counts from
     * @return The task id
     * @throws MediaException if the request fails
     * @throws MediaFatalException if the player failed
     */
    int seek(int position, SeekOrigin origin) throws MediaException, MediaFatalException;

    /**
     * @param position The track in the list
     * @return The task id
     * @throws MediaException if the request fails
     * @throws MediaFatalException if the player failed
     */
    int seekTrack(int position) throws MediaException, MediaFatalException;

    /**
     * @param index The subtitle stream
     * @return The task id
     * @throws MediaException if the request fails
     */
    int selectSubtitleStreamIndex(int index) throws MediaException;

    /**
     * @param index The audio stream
     * @return The task id
     * @throws MediaException if the request fails
     */
    int selectAudioStreamIndex(int index) throws MediaException;
}
