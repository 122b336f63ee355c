/*
 * Supplies generic-notice values from GtmValues, using the Japan-specific URI when LocaleUtils
 * reports a Japanese locale, plus the download-info version.
 */
package com.sonyericsson.album.notice;

import com.sonyericsson.album.tracker.GtmValues;
import com.sonyericsson.album.util.LocaleUtils;

class NoticeValueHelper implements INoticeValueHelper {
    @Override
    public long getGenericInfoVersion() {
        return GtmValues.getGenericInfoVersion();
    }

    @Override
    public long getPmoDownloadInfoVersion() {
        return GtmValues.getPmoDownloadInfoVersion();
    }

    @Override
    public String getGenericInfoUri() {
        if (LocaleUtils.isJapanese()) {
            return GtmValues.getGenericInfoUriJapan();
        }
        return GtmValues.getGenericInfoUri();
    }
}
