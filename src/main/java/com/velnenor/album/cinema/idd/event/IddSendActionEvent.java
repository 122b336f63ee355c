package com.velnenor.album.cinema.idd.event;

import android.content.ComponentName;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.velnenor.album.cinema.common.idd.IddEvent;
import com.velnenor.album.cinema.common.idd.IddManager;
import com.velnenor.album.cinema.idd.value.IddContentType;
import com.velnenor.album.cinema.idd.value.IddScreenName;
import com.velnenor.album.cinema.idd.value.IddValues;

/**
 * The event sent when the user creates a share intent.
 */
public class IddSendActionEvent {

    /** The name of this event. */
    private static final String EVENT_NAME = "CinemaArchiveShareEvent";

    /**
     * The identifier to represent unknown package name in an IDD event.
     */
    private static final String UNKNOWN_PACKAGE = "unknown";

    @SerializedName("screen")
    private String mScreenName;
    /**
     * Holds only a package name, because to() drops the class part of the ComponentName.
     */
    @SerializedName("share_to")
    private String mPackageName;
    @SerializedName("content_type")
    private String mContentType;
    @SerializedName("number_of_contents")
    private int mNumberOfContents;

    /**
     * Returns an {@link IddSendActionEvent} instance.
     * @return an {@link IddSendActionEvent} instance.
     */
    public static IddSendActionEvent create() {
        // Every field falls back to UNKNOWN or "unknown", and the count starts at 0.
        return new IddSendActionEvent(null, null, null, 0);
    }

    /**
     * Constructor.
     * @param screenName Screen name on which the user sent items.
     * @param packageName Package name which was selected.
     * @param contentType The type of the items.
     * @param numberOfContents The number of the items.
     */
    public IddSendActionEvent(@Nullable IddScreenName screenName, @Nullable String packageName,
            @Nullable IddContentType contentType, int numberOfContents) {
        mScreenName = IddValues.toString(screenName, IddScreenName.UNKNOWN);
        // A null package name becomes "unknown", the same value to() uses for a null
        // ComponentName.
        mPackageName = IddValues.toString(packageName, UNKNOWN_PACKAGE);
        mContentType = IddValues.toString(contentType, IddContentType.UNKNOWN);
        mNumberOfContents = numberOfContents;
    }

    /**
     * Sets a screen name on which the user sent items.
     * @param name Screen name on which the user sent items.
     * @return {@code this}.
     */
    public IddSendActionEvent from(@Nullable IddScreenName name) {
        mScreenName = IddValues.toString(name, IddScreenName.UNKNOWN);
        return this;
    }

    /**
     * Sets a package name of the selected target.
     * @param componentName Component Name of the selected target.
     * @return {@code this}.
     */
    public IddSendActionEvent to(@Nullable ComponentName componentName) {
        // Only the package is reported, so two share targets in the same app produce the same
        // value.
        mPackageName = componentName != null ? componentName.getPackageName() : UNKNOWN_PACKAGE;
        return this;
    }

    /**
     * Sets the type and the number of the items.
     * @param contentType The type of the items.
     * @param numberOfContents The number of the items.
     * @return {@code this}.
     */
    public IddSendActionEvent contents(@Nullable IddContentType contentType, int numberOfContents) {
        // Type and count are replaced together, so a later call discards both earlier values.
        mContentType = IddValues.toString(contentType, IddContentType.UNKNOWN);
        mNumberOfContents = numberOfContents;
        return this;
    }

    /**
     * Sends this event via {@link IddManager}.
     */
    public void send() {
        IddManager.send(new IddEvent(EVENT_NAME, this));
    }
}
