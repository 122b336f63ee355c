package com.sonyericsson.mediaproxy.playerservice.common;

/**
 * Stores constants which are used in common use.
 */
public class Constants {

    /**
     * MediaProxyPlayerService log tag.
     */
    public static final String LOG_TAG = "MediaProxyPlayerService";
}
