/*
 * Supplies the fixed values the notices use: a support page chosen by locale, the photos app
 * package name, and its store listing link.
 */
package com.sonyericsson.album.amazon.notice;

import com.sonyericsson.album.util.LocaleUtils;

/**
 * Support variable values required for Notice information
 */
class AmazonNoticeValueHelper {
    public static String getSupportPageUrl() {
        if (LocaleUtils.isJapanese()) {
            return "https://www.support-jp.example/support/app/amazon/";
        } else {
            return "https://www.support.example/electronics/support/articles/00235008";
        }
    }

    public static String getAmazonPhotoPackageName() {
        return "com.amazon.clouddrive.photos";
    }

    /**
     * The id parameter of this link names the same package that getAmazonPhotoPackageName()
     * returns, so the two must change together.
     */
    public static String getGooglePlayUrl() {
        return "https://play.google.com/store/apps/details?id=com.amazon.clouddrive.photos";
    }
}
