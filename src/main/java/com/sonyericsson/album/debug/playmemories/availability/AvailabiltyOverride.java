package com.sonyericsson.album.debug.playmemories.availability;

/**
 * Debug options for overriding the PlayMemories availability.
 */
public enum AvailabiltyOverride {
    /**
     * Declaration order sets the row order and positions in AvailabilityAdapter.
     */
    DO_NOTHING("Do nothing"),
    OVERRIDE_WITH_ENABLED("Override with enabled"),
    OVERRIDE_WITH_DISABLED("Overrride with disabled");

    /**
     * Display text only. The adapter matches the selection by identity, not by this text.
     */
    private final String mText;

    /**
     * Constructor. Not accessible.
     *
     * @param text The text to show to the user in lists.
     */
    AvailabiltyOverride(String text) {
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
