// Stand-in for the phone maker's Google Analytics/Tag Manager helper library
// (com.velnenor.gagtmhelper, not served by any registry). The subscriber follows the phone's
// system "send usage data" setting; this device has no such setting, so there is nothing to
// follow and the subscription only records its state.
package com.velnenor.gagtmhelper;

import android.content.Context;

/**
 * Follows changes of the system analytics setting while subscribed.
 */
public class GaGtmSubscriber {

    private final Context mContext;
    private boolean mSubscribed;

    /**
     * @param context A context
     */
    public GaGtmSubscriber(Context context) {
        mContext = context;
    }

    /**
     * Starts following the system analytics setting.
     */
    public void subscribeGaSettingChanges() {
        mSubscribed = true;
    }

    /**
     * Stops following the system analytics setting.
     */
    public void unsubscribeGaSettingChanges() {
        mSubscribed = false;
    }
}
