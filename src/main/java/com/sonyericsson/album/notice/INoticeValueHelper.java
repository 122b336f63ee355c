package com.sonyericsson.album.notice;

/**
 * Supplies the generic info URI and its version number.
 */
public interface INoticeValueHelper {
    String getGenericInfoUri();

    long getGenericInfoVersion();
}
