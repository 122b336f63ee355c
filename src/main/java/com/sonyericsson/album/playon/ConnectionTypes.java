package com.sonyericsson.album.playon;

/**
 * Available connection types.
 */
public enum ConnectionTypes {
    /**
     * <b>DLNA media output.</b>
     */
    DLNA,

    /**
     * <b>Miracast media output.</b>
     */
    MIRACAST,

    /**
     * <b> Not Connected </b>
     */
    NOT_CONNECTED;

}
