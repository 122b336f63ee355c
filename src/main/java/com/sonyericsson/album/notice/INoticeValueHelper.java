package com.sonyericsson.album.notice;

/**
 * Supplies the generic info URI and its version number.
 */
public interface INoticeValueHelper {
    String getGenericInfoUri();

    long getGenericInfoVersion();

    /**
     * Gets the version of the PlayMemories Online content download information.
     *
     * @return the version, or 0 or less if there is no such information.
     */
    long getPmoDownloadInfoVersion();
}
