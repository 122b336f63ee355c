/*
 * Reports whether the shopping app exists as an analytics event of type AlbumAmazonLoginBenefit.
 * trackEvent wraps the flag in Data, nested under the "data" key, and passes the event to the
 * DataSenderManager singleton.
 */
package com.sonyericsson.album.idd;

import com.google.gson.annotations.SerializedName;
import com.sonyericsson.album.idd.common.BaseEvent;
import com.sonyericsson.album.idd.common.DataSenderManager;

/**
 * The Id Album Amazon Login Benefit of Event.
 */
public class IddAmazonLoginBenefitEvent extends BaseEvent {

    private static final String TYPE = "AlbumAmazonLoginBenefit";
    @SerializedName("data")
    private final Data mData;

    /**
     * The constructor is private, so each event is built and sent in one step through trackEvent.
     */
    private IddAmazonLoginBenefitEvent(final boolean existsShoppingApp) {
        super(TYPE);
        mData = new Data(existsShoppingApp);
    }

    /**
     * TrackEvent method.
     *
     * @param existsShoppingApp whether the shopping app exists.
     */
    public static void trackEvent(final boolean existsShoppingApp) {
        IddAmazonLoginBenefitEvent
                event = new IddAmazonLoginBenefitEvent(existsShoppingApp);
        DataSenderManager.getInstance().sendEvent(event);
    }

    private static class Data {

        @SerializedName("exists_shopping_app")
        private final boolean mExistsShoppingApp;

        Data(final boolean existsShoppingApp) {
            mExistsShoppingApp = existsShoppingApp;
        }
    }

}
