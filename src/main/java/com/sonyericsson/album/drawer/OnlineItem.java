package com.sonyericsson.album.drawer;

/**
 * An online item.
 */
public interface OnlineItem {

    /**
     * Get the stored icon URI.
     * @return The URI.
     */
    String getIconUri();

    /**
     * Get the stored plugin id.
     * @return The plugin id.
     */
    String getPluginId();

    /**
     * Get the stored title.
     * @return The title.
     */
    String getTitle();

    /**
     * Get the stored user id.
     * @return The user id.
     */
    String getUserId();

    /**
     * Set the icon URI.
     * @param iconUri The URI.
     */
    void setIconUri(String iconUri);

    /**
     * Set the plugin id.
     * @param pluginId The plugin id.
     */
    void setPluginId(String pluginId);

    /**
     * Set the user id.
     * @param userId The user id.
     */
    void setUserId(String userId);
}
