package com.sonyericsson.album.video.player.subtitle;

/**
 * Source of the subtitle to show at a position (a timed text track or a CFF subtitle file).
 */
public interface ISubtitleAdapter {

    /**
     * Drops what the source holds.
     */
    void clear();

    /**
     * @param millis playback position in milliseconds
     * @return the subtitle active at that position, or null
     */
    SubtitleData getSubtitleData(int millis);

    /**
     * @return the kind of data this source gives
     */
    SubtitleData.Type getDataType();

    /**
     * @param number track number
     * @return true when the track holds closed captions rather than subtitles
     */
    boolean isClosedCaptionSubtitle(int number);
}
