package com.sonyericsson.album.video.player.service;

import android.util.SparseArray;

import com.sonyericsson.album.video.player.PlaylistSeed;

/**
 * Keeps the playlist seeds saved by players that detach from the service, keyed by the id of
 * the player controller that played them. The saved seed follows the track changes of that
 * controller, so a player that comes back resumes the track that was playing.
 */
class PlaylistSeedHolder {

    private final SparseArray<PlaylistSeed> mSeeds = new SparseArray<PlaylistSeed>();

    /**
     * Saves a seed.
     * @param id The id of the player controller
     * @param seed The seed to save
     * @return The id to get the seed with, or -1 when there was no seed to save
     */
    synchronized int save(int id, PlaylistSeed seed) {
        if (seed == null) {
            return -1;
        }
        mSeeds.put(id, seed);
        return id;
    }

    /**
     * Gets a copy of a saved seed.
     * @param id The id returned by {@link #save}
     * @return The seed, or null when none is saved under the id
     */
    synchronized PlaylistSeed get(int id) {
        PlaylistSeed seed = mSeeds.get(id);
        return seed == null ? null : seed.copy();
    }

    /**
     * Removes a saved seed.
     * @param id The id returned by {@link #save}
     */
    synchronized void remove(int id) {
        mSeeds.remove(id);
    }

    /**
     * Moves the start of a saved seed to the track now playing.
     * @param id The id of the player controller
     * @param trackNumber The position of the track in the playlist
     * @param databaseId The database id of the track
     * @param data The URI string of the track
     */
    synchronized void update(int id, int trackNumber, int databaseId, String data) {
        PlaylistSeed seed = mSeeds.get(id);
        if (seed != null) {
            seed.getParams().updateStartPosition(trackNumber, databaseId, data);
        }
    }

    /**
     * Removes all saved seeds.
     */
    synchronized void clear() {
        mSeeds.clear();
    }
}
