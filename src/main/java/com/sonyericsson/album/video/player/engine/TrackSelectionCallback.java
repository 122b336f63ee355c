package com.sonyericsson.album.video.player.engine;

import com.sonyericsson.mediaproxy.player.SelectedTrack;
import com.sonyericsson.mediaproxy.player.TrackInfo;

/**
 * Told which tracks the player selected while it was prepared.
 */
public interface TrackSelectionCallback {

    /**
     * Called when the player has selected its tracks.
     *
     * @param selectedTracks the selected tracks, their indices point into trackInfos
     * @param trackInfos all tracks of the content
     */
    void onTrackSelected(SelectedTrack[] selectedTracks, TrackInfo[] trackInfos);
}
