package com.sonyericsson.album.tracker;

import com.sonyericsson.album.util.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The gagtm keys and default values that are used in Album.
 */
public final class GaGtmValues {

    /**
     * These strings are the keys passed to AlbumGaGtm, so changing one changes which value is
     * read.
     */
    private static final String GA_GTM_GENERIC_INFO_VERSION_KEY = "gagtm-generic-info-version";
    private static final String GA_GTM_GENERIC_INFO_URI_KEY = "gagtm-generic-info-uri";
    private static final String GA_GTM_GENERIC_INFO_URI_JAPAN_KEY = "gagtm-generic-info-uri-japan";
    private static final String GA_GTM_LATEST_APP_VERSION_CODE_KEY = "gagtm-latest-app-version-code";
    private static final String GA_GTM_GA_ENABLED_APP_VERSION_CODE_KEY = "gagtm-ga-enabled-app-version-code";
    private static final String GA_GTM_APP_UPDATE_NOTICE_DATE_KEY = "gagtm-app-update-notice-date";
    private static final String GA_GTM_APP_UPDATE_NOTICE_DAY_INTERVAL = "gagtm-app-update-notice-day-interval";
    private static final String GA_GTM_APP_UPDATE_FORCE = "gagtm-app-update-force";
    private static final String GA_GTM_PMO_FUNCTION_TERMINATE = "gagtm-pmo-function-terminate";

    /**
     * Minute precision with a literal 'T' and no seconds or zone, e.g. "2016-03-01T09:30", read in
     * the device's default time zone.
     */
    private static final String GA_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm";

    /**
     * The default value for boolean GAGTM values.
     */
    public static final boolean GA_GTM_DEFAULT_VALUE_BOOLEAN = false;

    /**
     * The Default value for long GAGTM values.
     */
    public static final long GA_GTM_DEFAULT_VALUE_LONG = 0;

    /**
     * The default value for string GAGTM values.
     */
    public static final String GA_GTM_DEFAULT_VALUE_STRING = "";

    private GaGtmValues() {
        // Not meant to be instantiated
    }

    /**
     * Get the generic info version.
     *
     * @return generic info version.
     */
    public static long getGenericInfoVersion() {
        return AlbumGaGtm.getLongValue(GA_GTM_GENERIC_INFO_VERSION_KEY);
    }

    /**
     * Get the GenericInfo Uri.
     *
     * @return generic info Uri.
     */
    public static String getGenericInfoUri() {
        return AlbumGaGtm.getStringValue(GA_GTM_GENERIC_INFO_URI_KEY);
    }

    /**
     * Get the GenericInfo Uri for Japan.
     *
     * @return genericinfo Uri for Japan.
     */
    public static String getGenericInfoUriJapan() {
        return AlbumGaGtm.getStringValue(GA_GTM_GENERIC_INFO_URI_JAPAN_KEY);
    }

    /**
     * Get the latest app version code.
     *
     * @return latest app version code.
     */
    public static long getLatestAppVersionCode() {
        return AlbumGaGtm.getLongValue(GA_GTM_LATEST_APP_VERSION_CODE_KEY);
    }

    /**
     * Get the GA enabled app version code.
     *
     * @return ga enabled app version code.
     */
    public static long getGaEnabledAppVersionCode() {
        return AlbumGaGtm.getLongValue(GA_GTM_GA_ENABLED_APP_VERSION_CODE_KEY);
    }

    /**
     * Get the notice date.
     *
     * @return the notice date.
     */
    public static Date getNoticeDate() {
        // SimpleDateFormat is not thread-safe, so each call builds its own instance instead of
        // sharing a static one.
        DateFormat simpleDateFormat = new SimpleDateFormat(GA_DATE_FORMAT);
        // Non-lenient, so out-of-range fields such as month 13 fail instead of rolling over into
        // the next year.
        simpleDateFormat.setLenient(false);
        Date date;
        String gaDate = AlbumGaGtm.getStringValue(GA_GTM_APP_UPDATE_NOTICE_DATE_KEY);
        try {
            date = simpleDateFormat.parse(gaDate);
        } catch (ParseException e) {
            // Any unparseable value gives the fallback date from Utils, so this method does not
            // throw ParseException to callers.
            date = Utils.getDefaultDate();
        }
        return date;
    }

    /**
     * Get the app update day interval.
     *
     * @return the app update day interval.
     */
    public static long getAppUpdateNoticeDayInterval() {
        return AlbumGaGtm.getLongValue(GA_GTM_APP_UPDATE_NOTICE_DAY_INTERVAL);
    }

    /**
     * Get if the app update is force. True means force.
     *
     * @return if the app update is force.
     */
    public static boolean isAppUpdateNoticeForce() {
        return AlbumGaGtm.getBooleanValue(GA_GTM_APP_UPDATE_FORCE);
    }

    /**
     * @return true if the tag manager reports that the online photo service's functions are
     *         terminated
     */
    public static boolean isPmoFunctionTerminated() {
        return AlbumGaGtm.getBooleanValue(GA_GTM_PMO_FUNCTION_TERMINATE);
    }
}
