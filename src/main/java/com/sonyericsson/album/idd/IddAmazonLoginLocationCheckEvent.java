package com.sonyericsson.album.idd;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

/**
 * The Id Album Amazon Login Location Check Event.
 */
public class IddAmazonLoginLocationCheckEvent extends BaseEvent {

    /**
     * Error of the location check
     */
    public enum ErrorType {
        // A unique identifier for each error.
        NO_NETWORK("no_network"),
        /**
         * The strings, not the constant names, are what gets sent. Renaming a constant is
         * harmless, but editing its string changes the reported value.
         */
        AIRPLANE_MODE("airplane_mode"),
        TIMEOUT("timeout"),
        OTHER("other");

        private final String mErrorType;

        private ErrorType(final String errorType) {
            mErrorType = errorType;
        }

        /**
         * GetString
         *
         * @return Identifier of the error
         */
        public String getString() {
            return mErrorType;
        }
    }

    /**
     * Passed to BaseEvent to identify this event kind. Changing it changes what is sent.
     */
    private static final String TYPE = "AlbumAmazonLoginLocationCheck";
    @SerializedName("data")
    private final Data mData;

    private IddAmazonLoginLocationCheckEvent(final boolean isSupportedCountry,
            @Nullable final ErrorType error) {
        super(TYPE);
        // A null error stays null. Otherwise the identifier string is used, for example TIMEOUT
        // becomes "timeout", not the constant's name().
        String err = error == null ? null : error.getString();
        mData = new Data(isSupportedCountry, err);
    }

    /**
     * TrackEvent method.
     *
     * @param isSupportedCountry The Supported Country state.
     * @param error The Error State.
     */
    public static void trackEvent(final boolean isSupportedCountry,
            @Nullable final ErrorType error) {
        IddAmazonLoginLocationCheckEvent
                event = new IddAmazonLoginLocationCheckEvent(isSupportedCountry, error);
        DataSenderManager.getInstance().sendEvent(event);
    }

    private static class Data {

        @SerializedName("is_supported_country")
        private final boolean mIsSupportedCountry;

        /**
         * Null when no error was given. With Gson's default settings the "error" key is then left
         * out.
         */
        @SerializedName("error")
        private final String mError;

        /**
         * Data method.
         *
         * @param isSupportedCountry The Supported Country state.
         * @param error The Error State.
         */
        Data(final boolean isSupportedCountry, @Nullable final String error) {
            mIsSupportedCountry = isSupportedCountry;
            mError = error;
        }
    }

}
