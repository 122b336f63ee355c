// Stand-in for the phone's Walkman media-service library (com.draratro.walkman.media, not served by any registry): the player interface the service hands out on connect.
package com.draratro.walkman.media;

/**
 * A player of the Walkman media service. Requests return the id of the task; results come
 * through {@link IPlayerListener}.
 */
public interface IPlayer {

    /**
     * Settings of a player.
     */
    interface IPreferenceController extends IRepeater {

        /**
         * @param config The configuration
         * @throws MediaException if it cannot be applied
         */
        void setConfig(PlayerConfig config) throws MediaException;

        /**
         * @return The audio session id of the player
         * @throws MediaException if the player cannot tell
         */
        int getAudioSessionId() throws MediaException;
    }

    /**
     * @return The settings of the player
     */
    IPreferenceController getPreferenceControllerIf();

    /**
     * @param selection What to open
     * @return The task id
     * @throws MediaException if the request fails
     * @throws MediaFatalException if the player failed
     */
    int openPlaybackController(PlayListSelectionInfo selection)
            throws MediaException, MediaFatalException;

    /**
     * @param output Where video is drawn
     * @throws MediaException if the request fails
     * @throws MediaFatalException if the player failed
     */
    void setVideoOutput(VideoSurfaceOutput output) throws MediaException, MediaFatalException;

    /**
     * @param output Where subtitles are drawn
     * @throws MediaException if the request fails
     * @throws MediaFatalException if the player failed
     */
    void setVideoOutput(SubtitleSurfaceOutput output) throws MediaException, MediaFatalException;

    /**
     * Asks for a fresh {@link PlayInfo}.
     * @return The task id
     * @throws MediaException if the request fails
     * @throws MediaFatalException if the player failed
     */
    int inquire() throws MediaException, MediaFatalException;

    /**
     * Asks for metadata; it comes through onMetaData.
     * @param key The metadata key
     * @return The task id
     * @throws MediaException if the request fails
     */
    int inquireMeta(String key) throws MediaException;
}
