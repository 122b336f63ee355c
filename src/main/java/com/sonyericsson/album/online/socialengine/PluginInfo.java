package com.sonyericsson.album.online.socialengine;

/**
 * Class to hold information about the plugin.
 */
public class PluginInfo {
    /**
     * Id for the plugin, for example facebook, picasa etc.
     */
    private final String mPluginId;
    /**
     * Used to tell if it is possible to delete items with this plugin.
     */
    private final boolean mSupportsDelete;
    /**
     * Used to tell if it is possible to add items to albums with this plugin.
     */
    private final boolean mSupportsAddToAlbum;
    /**
     * Used to tell if the plugin supports recipients for video and photo content.
     */
    private final boolean mSupportsRecipients;

    /**
     * Constructor for plugin.
     *
     * @param pluginId The id of the plugin, for example facebook, picasa etc.
     * @param supportsDelete If it is possible to delete using this plugin. True for yes, false for
     *            no.
     * @param supportsAddToAlbum If is is possible to add items to albums. True for yes, false for
     *            no.
     * @param supportsSubscribers If the plugin has support for recipients.
     */
    public PluginInfo(String pluginId, boolean supportsDelete, boolean supportsAddToAlbum,
                        boolean supportsSubscribers) {
        // All fields are final and set only here, so an instance keeps these values for its whole
        // life.
        mPluginId = pluginId;
        mSupportsDelete = supportsDelete;
        mSupportsAddToAlbum = supportsAddToAlbum;
        // The supportsSubscribers argument is the flag that getSupportsRecipients later returns.
        mSupportsRecipients = supportsSubscribers;
    }

    /**
     * Gets the plugin id.
     *
     * @return The plugin id, for example facebook, picasa etc.
     */
    public String getPluginId() {
        // Returned as passed to the constructor, with no check, so it may be null.
        return mPluginId;
    }

    /**
     * Gets if the plugin supports deletion.
     *
     * @return True if items can be deleted, false if they can not.
     */
    public boolean getSupportsDelete() {
        return mSupportsDelete;
    }

    /**
     * Gets if the plugin supports adding items to albums.
     *
     * @return True for yes, false for no.
     */
    public boolean getSupportsAddToAlbum() {
        return mSupportsAddToAlbum;
    }

    /**
     * Gets if the plugin supports recipients.
     *
     * @return True if the plugin supports recipients, false if not.
     */
    public boolean getSupportsRecipients() {
        return mSupportsRecipients;
    }
}
