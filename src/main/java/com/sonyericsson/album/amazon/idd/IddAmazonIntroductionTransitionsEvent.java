package com.sonyericsson.album.amazon.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

/**
 * The Idd event transmission from Amazon Auto Upload introduction (e.g. recommend review button and
 * drawer icon).
 */
public class IddAmazonIntroductionTransitionsEvent extends BaseEvent {

    /**
     * Event type name handed to BaseEvent; it identifies this event kind to DataSenderManager.
     */
    private static final String TYPE = "AlbumAmazonIntroductionTransitions";

    /**
     * The key of each data elements.
     */
    public static final String TRANSITION_SOURCE = "transition_source";

    /**
     * The action values of the launching auto upload introduction from notification popup.
     */
    public static final String RECOMMEND_POPUP = "recommend_popup";

    /**
     * The action values of the launching auto upload introduction from drawer icon.
     */
    public static final String DRAWER_MENU = "drawer_menu";

    /**
     * The action values of the launching auto upload introduction from settings page.
     */
    public static final String BACKUP_SETTINGS = "backup_settings";

    /**
     * Gson writes the payload under the "data" key of the sent event.
     */
    @SerializedName("data")
    private final Data mData;

    private static class Data {
        /**
         * TRANSITION_SOURCE is both this JSON key and the Intent extra name used by
         * AmazonRecommendPopupHelper, so renaming it changes both.
         */
        @SerializedName(TRANSITION_SOURCE)
        private final String mTransitionSource;

        Data(String transitionSource) {
            mTransitionSource = transitionSource;
        }
    }

    private IddAmazonIntroductionTransitionsEvent(String transitionSource) {
        super(TYPE);
        mData = new Data(transitionSource);
    }

    /**
     * Send IDD.
     * @param transitionSource The entry point to start the intent to AutoBackupIntroductionActivity
     */
    public static void trackEvent(String transitionSource) {
        // The source is not checked; any string, including null, is passed through to the payload.
        final IddAmazonIntroductionTransitionsEvent event
                = new IddAmazonIntroductionTransitionsEvent(transitionSource);
        DataSenderManager.getInstance().sendEvent(event);
    }
}
