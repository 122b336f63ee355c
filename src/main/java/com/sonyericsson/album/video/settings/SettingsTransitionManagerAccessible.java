package com.sonyericsson.album.video.settings;

/**
 * Interface for providing access to the {@link SettingsTransitionManager}.
 */
interface SettingsTransitionManagerAccessible {

    /**
     * Gets the {@link SettingsTransitionManager}.
     * @return the {@link SettingsTransitionManager}
     */
    SettingsTransitionManager getSettingsTransitionManager();

}
