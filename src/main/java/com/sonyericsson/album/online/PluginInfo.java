/*
 * Value holder for a plugin's id and five capability flags, all set once in the constructor and
 * read back through plain getters.
 */
package com.sonyericsson.album.online;

/**
 * Contains info about a implementation supplied by a plugin.
 */
public class PluginInfo {

    /**
     * Stored exactly as passed, with no null check, so getPluginId returns null if the caller
     * passed null.
     */
    private final String mPluginId;
    private final boolean mSupportsComments;
    private final boolean mSupportsLikes;
    private final boolean mSupportsDelete;
    private final boolean mSupportsAddToAlbum;
    private final boolean mSupportsSubscribers;

    /**
     * The five booleans share one type and are assigned by position, so swapping two arguments
     * still compiles but records the wrong capabilities.
     */
    public PluginInfo(String pluginId, boolean supportsComments, boolean supportsLikes,
            boolean supportsDelete, boolean supportsAddToAlbum, boolean supportsSubscribers) {
        mPluginId = pluginId;
        mSupportsComments = supportsComments;
        mSupportsLikes = supportsLikes;
        mSupportsDelete = supportsDelete;
        mSupportsAddToAlbum = supportsAddToAlbum;
        mSupportsSubscribers = supportsSubscribers;
    }

    public String getPluginId() {
        return mPluginId;
    }

    public boolean getSupportsComments() {
        return mSupportsComments;
    }

    public boolean getSupportsLikes() {
        return mSupportsLikes;
    }

    public boolean getSupportsDelete() {
        return mSupportsDelete;
    }

    public boolean getSupportsAddToAlbum() {
        return mSupportsAddToAlbum;
    }

    public boolean getSupportsSubscribers() {
        return mSupportsSubscribers;
    }
}
