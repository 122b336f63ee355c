// Stand-in for the phone maker's Google Analytics/Tag Manager helper library
// (com.velnenor.gagtmhelper, not served by any registry). It loads its container through the Tag
// Manager of Play services, which this device lacks, so loading reports failure and nothing is
// sent.
package com.velnenor.gagtmhelper;

import android.content.Context;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;

import java.util.Map;

/**
 * Analytics through a Tag Manager container.
 */
public final class GaGtmUtils {

    /**
     * Told whether the container was loaded.
     */
    public interface OnContainerLoadedListener {

        /**
         * @param containerLoadedSuccessfully true if the container was loaded.
         */
        void onContainerLoaded(boolean containerLoadedSuccessfully);
    }

    private static GaGtmUtils sInstance;

    private ContainerHolder mContainerHolder;

    private boolean mLoaded;

    private GaGtmUtils() {
    }

    /**
     * @return the helper.
     */
    public static synchronized GaGtmUtils getInstance() {
        if (sInstance == null) {
            sInstance = new GaGtmUtils();
        }
        return sInstance;
    }

    /**
     * Loads the container.
     *
     * @param context a context.
     * @param containerId the container id.
     * @param defaultContainerResId raw resource of the default container.
     * @param preferFresh true to prefer a container from the network.
     * @param timeoutSeconds how long to wait for the container.
     * @param listener told of the outcome on the main thread.
     */
    public void init(Context context, String containerId, int defaultContainerResId,
            boolean preferFresh, int timeoutSeconds, final OnContainerLoadedListener listener) {
        TagManager.getInstance(context).loadContainerPreferFresh(containerId,
                defaultContainerResId).setResultCallback(new ResultCallback<ContainerHolder>() {
                    @Override
                    public void onResult(ContainerHolder holder) {
                        mContainerHolder = holder;
                        mLoaded = holder != null && holder.getStatus().isSuccess();
                        if (listener != null) {
                            listener.onContainerLoaded(mLoaded);
                        }
                    }
                });
    }

    /**
     * @return the container holder, or null before loading.
     */
    public ContainerHolder getContainerHolder() {
        return mContainerHolder;
    }

    /**
     * Pushes values to the data layer; dropped unless a container was loaded.
     *
     * @param values the values.
     */
    public void pushToDataLayer(Map<String, Object> values) {
        // No tag manager runs on this device to take the data.
    }

    /**
     * Sends an event; dropped unless a container was loaded.
     *
     * @param category the category.
     * @param action the action.
     * @param label the label.
     * @param value the value.
     */
    public void pushEvent(String category, String action, String label, long value) {
        // No tag manager runs on this device to take the data.
    }

    /**
     * Sends a screen view; dropped unless a container was loaded.
     *
     * @param screenName the screen name.
     */
    public void pushAppView(String screenName) {
        // No tag manager runs on this device to take the data.
    }
}
