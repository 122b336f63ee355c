package com.sonyericsson.album.amazon.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

/**
 * The IDD event that is transmitted on ACTION_VIEW of introduction activity.
 */
public class IddAmazonIntroductionViewEvent extends BaseEvent {

    /**
     * Event type name handed to BaseEvent to identify this event kind.
     */
    private static final String TYPE = "AlbumAmazonIntroductionView";

    /**
     * Enumeration of Action when using IDD in AmazonIntroductionActivity.
     */
    public enum Action {
        /**
         * The action value that Amazon prime Photos page is displayed.
         */
        AMAZON_PHOTOS("amazon_photos"),
        /**
         * The action value that Amazon Account sign in flow is displayed.
         */
        SIGN_IN("sign_in"),
        /**
         * The action value that Amazon Account sign in flow is canceled and Album photos is
         * displayed.
         */
        NOT_NOW("not_now"),
        /**
         * The action value that BACK key of Amazon sign in notice is pressed.
         */
        BACK_KEY("back_key"),
        /**
         * The lone semicolon lets constants be added above without editing the terminator.
         */
        ;

        private final String mAction;

        Action(String action) {
            mAction = action;
        }

        /**
         * Returns the lowercase label; the Data payload stores this string.
         */
        String getString() {
            return mAction;
        }
    }

    /**
     * Gson writes the payload under the "data" key.
     */
    @SerializedName("data")
    private final Data mData;

    private static class Data {
        @SerializedName("action")
        private final String mAction;

        Data(Action action) {
            mAction = action != null ? action.getString() : null;
        }
    }

    private IddAmazonIntroductionViewEvent(Action action) {
        super(TYPE);
        mData = new Data(action);
    }

    /**
     * Send IDD.
     * @param action The value of action.
     */
    public static void trackEvent(Action action) {
        // One event is sent per call; action is not checked for null.
        final IddAmazonIntroductionViewEvent event = new IddAmazonIntroductionViewEvent(action);
        DataSenderManager.getInstance().sendEvent(event);
    }
}
