package com.sonyericsson.album.online.provider;

/**
 * Callback interface for listening to the quota.
 */
public interface QuotaListener {

    /**
     * Function that will be called when a quota task starts.
     */
    void onGetQuotaStarted();

    /**
     * Function that will be called when a quota task has successfully been executed.
     *
     * @param spaceLeft the number of bytes left of available storage space.
     */
    void onGetQuotaFinished(long spaceLeft);

    /**
     * Function that is called when a quota task is unable to receive a quota value.
     */
    void onGetQuotaFailed();
}
