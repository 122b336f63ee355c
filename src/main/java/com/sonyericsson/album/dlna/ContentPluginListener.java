package com.sonyericsson.album.dlna;

/**
 * An interface of Content Plugin listener.
 */
public interface ContentPluginListener {
    /**
     * To know change in authority name and take suitable action.
     *
     * @param prevAuthority Old authority name.
     * @param newAuthority New authority name.
     */
    void onPluginAuthorityNameChanged(final String prevAuthority, final String newAuthority);
}
