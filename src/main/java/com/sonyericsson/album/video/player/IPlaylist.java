package com.sonyericsson.album.video.player;

import android.net.Uri;

/**
 * The class of playlist which contains one or more contents.
 */
public interface IPlaylist {

    /**
     * Opens the playlist.
     *
     * @throws PlaylistOpenException initialization for playlist has failed.
     */
    public abstract void open() throws PlaylistOpenException;

    /**
     * Closes the playlist.
     */
    public abstract void close();

    /**
     * Returns whether the playlist is opened or not.
     *
     * @return true if playlist is opened
     */
    public abstract boolean isOpened();

    /**
     * Returns the number of items in the playlist.
     *
     * @return the item count of the playlist
     */
    public abstract int getCount();

    /**
     * Moves the data pointer to the next item.
     *
     * @return true if data pointer is moved to next one.
     */
    public abstract boolean next();

    /**
     * Moves the data pointer to the previous item.
     * @return true if data pointer is moved to previous one.
     */
    public abstract boolean prev();

    /**
     * Moves data pointer to the position of the given value.
     *
     * @param position The position where data pointer should move to.
     */
    public abstract void setPosition(int position);

    /**
     * Returns the current position of the data pointer.
     *
     * @return the current data pointer position.
     */
    public abstract int getPosition();

    /**
     * Returns the content URI of the current content.
     *
     * @return the content URI of the current content.
     */
    public abstract Uri getContentUri();

    /**
     * Returns the URI of the current content.
     * This returns URI not only for local content but also for online one.
     *
     * @return the URI of the current content. Returns null if it can't be obtained.
     */
    public abstract Uri getUri();

    /**
     * Returns the mime type of the current content.
     *
     * @return the mime type of the current content. Returns null if it can't be obtained.
     */
    public abstract String getMimeType();

    /**
     * Return the data of the current content.
     *
     * @return the data of the current content. Returns null if it can't be obtained.
     */
    public abstract String getData();

    /**
     * Returns the title of the current content.
     *
     * @return the title of the current content. Returns null if it can't be obtained.
     */
    public abstract String getTitle();

    /**
    * Returns the duration of the current content.
    *
    * @return the duration of the current content. Returns -1 if it can't be obtained.
    */
    public abstract long getDuration();

    /**
     * Returns whether the current content is online content or not.
     * Some playlist might not support this function.
     *
     * @return true it's online content. false if it's local content.
     */
    public abstract boolean isOnlineContent();

    /**
     * Returns PlaylistSeed for current content.
     *
     * @return PlaylistSeed
     */
    public abstract PlaylistSeed getOneContentPlaylistSeed();

}
