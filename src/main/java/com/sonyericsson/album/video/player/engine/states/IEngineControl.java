package com.sonyericsson.album.video.player.engine.states;

import android.content.Context;

import com.sonyericsson.mediaproxy.player.IPlayer;

/**
 * What a {@link State} may ask of and do to the engine that holds it.
 */
public interface IEngineControl {

    /**
     * @return the player of the engine, null once released
     */
    IPlayer getMediaPlayer();

    /**
     * Moves the engine to a new state.
     *
     * @param stateType one of the state types of {@link State}
     */
    void createState(int stateType);

    /**
     * Moves the engine to a new state with two extra codes (the error codes for {@link State#ERROR}).
     *
     * @param stateType one of the state types of {@link State}
     * @param extra1 first extra code
     * @param extra2 second extra code
     */
    void createState(int stateType, int extra1, int extra2);

    /**
     * Drops the player of the engine and gives back the locks it holds.
     */
    void releaseMediaPlayer();

    /**
     * @return the context of the engine
     */
    Context getContext();

    /**
     * @return true if the player reported the start of buffering and not yet its end
     */
    boolean isBufferingStarted();

    /**
     * @return true if the user set the sound off
     */
    boolean isMute();

    /**
     * @return the data source set last, or null
     */
    DataSource getLastDataSource();

    /**
     * @return true if the player is to be paused while the user seeks
     */
    boolean isPauseBeforeSeek();
}
