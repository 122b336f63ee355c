package com.sonyericsson.album.video.player.subtitle;

import com.sonyericsson.album.video.common.SubtitleSetting;

/**
 * Draws subtitle data on a surface.
 */
public interface ISubtitleRenderer {

    /**
     * @param enable true to apply the user's subtitle settings
     */
    void enable(boolean enable);

    /**
     * @return true when the user's subtitle settings are applied
     */
    boolean isEnabled();

    /**
     * Draws the subtitle as it is at the position.
     *
     * @param subtitleData the subtitle
     * @param position playback position in milliseconds
     * @param setting the user's subtitle settings
     * @return the next position at which the drawing changes, or -1
     */
    int render(SubtitleData subtitleData, int position, SubtitleSetting setting);

    /**
     * Erases the surface.
     */
    void clear();
}
