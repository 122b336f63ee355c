/*
 * Callback contract for the player controller view: a play/pause toggle with a rewind flag, and
 * one generic callback carrying an Event plus int and boolean extras.
 */
package com.sonyericsson.album.video.player;

public interface IPlayerControllerViewListener {

    public enum Event {
        EVENT_START_SEEK,
        EVENT_STOP_SEEK,
        EVENT_START_WIND,
        EVENT_STOP_WIND,
        EVENT_PROGRESS_CHANGE,
        EVENT_START_SCENE_SEARCH,
        EVENT_SHOW_CONTROLLER,
        EVENT_SHOW_PLAY_MODE,
        EVENT_KEEP_SHOWING_CONTROLLER,
        EVENT_MANUAL_ROTATE,
    }

    public void onTogglePlayPause(boolean isRewind);
    public void onEvent(Event event, int extra1, boolean extra2);
}
