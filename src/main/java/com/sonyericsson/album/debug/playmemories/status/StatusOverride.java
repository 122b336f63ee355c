package com.sonyericsson.album.debug.playmemories.status;

/**
 * Debug options for overriding the PlayMemories online status.
 */
public enum StatusOverride {
    /**
     * Declaration order sets the row order and positions in StatusAdapter.
     */
    DO_NOTHING("Do nothing"),
    OVERRIDE_WITH_ONLINE("Override with online"),
    OVERRIDE_WITH_OFFLINE("Override with offline");

    /**
     * Display text only. The adapter matches the selection by identity.
     */
    private final String mText;

    /**
     * Constructor. Not accessible.
     *
     * @param text The text to show to the user in lists.
     */
    StatusOverride(String text) {
        mText = text;
    }

    /**
     * Gets the text that can be shown in lists.
     *
     * @return The text. Will not be null.
     */
    public String getText() {
        return mText;
    }

}
