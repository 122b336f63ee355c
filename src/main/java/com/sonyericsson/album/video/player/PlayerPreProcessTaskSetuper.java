package com.sonyericsson.album.video.player;

import android.app.Activity;

import com.sonyericsson.album.video.common.Customization;

/**
 * Sets up pre process tasks.
 */
public class PlayerPreProcessTaskSetuper {

    /**
     * Only the static addTasks is used; instances are not created.
     */
    private PlayerPreProcessTaskSetuper() {
    }

    /**
     * Adds tasks to the manager.
     *
     * @param manager {@link PreProcessTaskManager} to add task
     * @param activity {@link Activity} passed to the tasks.
     * @param playlistSeed {@link PlaylistSeed}, must not be null
     * @param capabilities {@link Capability}
     * @param isAutoPlay if {@code false}, a stamina mode check task is added.
     */
    static void addTasks(PreProcessTaskManager manager, Activity activity,
            PlaylistSeed playlistSeed, Capability capabilities, boolean isAutoPlay) {
        if (manager == null || activity == null || playlistSeed == null || capabilities == null) {
            throw new IllegalArgumentException("Params should not be null.");
        }

        // The data-usage check is added only for network playback, and only when the customization
        // asks for the warning.
        if (capabilities.usesNetwork() && Customization.showDataUsageWarning(activity)) {
            manager.add(new NetworkUsageCheckTask(activity));
        }

        // Added after the network check, so it follows that check in the manager's list.
        if (!isAutoPlay) {
            manager.add(new StaminaModeCheckTask(activity));
        }
    }
}
