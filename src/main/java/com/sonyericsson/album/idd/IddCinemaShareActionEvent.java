/*
 * Builds a share event for the cinema archive and hands it to DataSenderManager. create gives an
 * instance with every field at its fallback. from, to and contents each overwrite fields and
 * return this, so calls can be chained before trackEvent. Fields are stored under their
 * @SerializedName keys, and the instance itself is wrapped as the data of an inner IddEvent.
 */
package com.sonyericsson.album.idd;

import android.content.ComponentName;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

public class IddCinemaShareActionEvent {

    private static final String EVENT_NAME = "CinemaArchiveShareEvent";

    private static final String UNKNOWN_PACKAGE = "unknown";

    @SerializedName("screen")
    private String mScreenName;

    @SerializedName("share_to")
    private String mPackageName;

    @SerializedName("content_type")
    private String mContentType;

    @SerializedName("number_of_contents")
    private int mNumberOfContents;

    public static IddCinemaShareActionEvent create() {
        return new IddCinemaShareActionEvent(null, null, null, 0);
    }

    /**
     * Each nullable argument is turned into a string by IddCinemaHelper.toString, which is given
     * the matching UNKNOWN value, or "unknown" for the package, as its fallback.
     */
    public IddCinemaShareActionEvent(@Nullable IddCinemaScreenName screenName,
                @Nullable String packageName, @Nullable IddCinemaContentType type,
                int numberOfContents) {
        mScreenName = IddCinemaHelper.toString(screenName, IddCinemaScreenName.UNKNOWN);
        mPackageName = IddCinemaHelper.toString(packageName, UNKNOWN_PACKAGE);
        mContentType = IddCinemaHelper.toString(type, IddCinemaContentType.UNKNOWN);
        mNumberOfContents = numberOfContents;
    }

    public IddCinemaShareActionEvent from(@Nullable IddCinemaScreenName screen) {
        mScreenName = IddCinemaHelper.toString(screen, IddCinemaScreenName.UNKNOWN);
        return this;
    }

    public IddCinemaShareActionEvent to(@Nullable ComponentName component) {
        // Only the package name of the target component is kept, and a null component records
        // "unknown".
        mPackageName = component != null ? component.getPackageName() : UNKNOWN_PACKAGE;
        return this;
    }

    public IddCinemaShareActionEvent contents(@Nullable IddCinemaContentType type,
                int numberOfMedia) {
        mContentType = IddCinemaHelper.toString(type, IddCinemaContentType.UNKNOWN);
        mNumberOfContents = numberOfMedia;
        return this;
    }

    public void trackEvent() {
        // A new wrapper is made on each call, so calling trackEvent twice sends two events that
        // share this same data object.
        DataSenderManager.getInstance().sendEvent(new IddEvent(EVENT_NAME, this));
    }

    /**
     * Inner class that wraps the outer share event as its payload under the key data, with
     * EVENT_NAME as its type.
     */
    public class IddEvent extends BaseEvent {
        @SerializedName("data")
        private final Object mData;

        IddEvent(@Nullable String type, Object data) {
            super(type);
            mData = data;
        }
    }
}
