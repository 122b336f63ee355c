/*
 * Recognises burst-shot JPEG paths shaped like ".../DCIM/XPERIA/BURST/DSC_<date>/DSC_<4
 * digits>_BURST<date>[_COVER].jpg" and extracts their 17-digit date. isManualBurstFileUri first
 * checks the general shape. It then reads the date from the parent folder and rebuilds the pattern
 * with that literal date, so the date in the file name must equal the folder's date.
 */
package com.sonyericsson.album.common.util;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ManualBurstUtil {

    public static final String DATE_FORMAT = "yyyyMMddHHmmssSSS";
    /**
     * DATE_FORMAT has 17 characters, so DATE_REGEXP becomes "\d{17}".
     */
    private static final int DATE_LENGTH = DATE_FORMAT.length();
    public static final String DATE_TIME_BLOCK_PREFIX = "_BURST";

    private static final String DATE_REGEXP = "\\d{" + DATE_LENGTH + "}";
    private static final String FOLDER_NAME_PREFIX_REGEXP = ".*\\/DCIM\\/XPERIA\\/BURST\\/DSC_";
    private static final String FILENAME_PREFIX_REGEXP = "\\/DSC_\\d{4}" + DATE_TIME_BLOCK_PREFIX;
    private static final String FILENAME_COVER_SUFFIX_REGEXP = "_COVER";
    /**
     * Each letter of the extension is matched case-insensitively, so "jpg", "JPEG" and "Jpg" all
     * pass. The "$" anchors the find() in the second step to the end of the path.
     */
    private static final String FILENAME_SUFFIX_REGEXP = "\\.([jJ][pP][eE]?[gG])$";
    private static final String REGEXP = FOLDER_NAME_PREFIX_REGEXP + DATE_REGEXP + FILENAME_PREFIX_REGEXP + DATE_REGEXP + FILENAME_SUFFIX_REGEXP;
    private static final String REGEXP_COVER = FOLDER_NAME_PREFIX_REGEXP + DATE_REGEXP
            + FILENAME_PREFIX_REGEXP + DATE_REGEXP + FILENAME_COVER_SUFFIX_REGEXP + FILENAME_SUFFIX_REGEXP;

    /**
     * This pattern is unanchored and is used with find(), so it picks the first run of 17 digits.
     */
    private static final Pattern PATTERN_MB_DATE = Pattern.compile(DATE_REGEXP);

    private ManualBurstUtil() {
        /* prevent instantiating this class */
    }

    /**
     * Take "/x/DCIM/XPERIA/BURST/DSC_20200101120000000/DSC_0001_BURST20200101120000000.JPG". It
     * passes the general check, and the folder date is embedded in both places, so it returns
     * true. If the file name instead held ...000001, it would fail. Null or empty input returns
     * false.
     */
    public static boolean isManualBurstFileUri(String uri) {
        if (!TextUtils.isEmpty(uri) && (uri.matches(REGEXP) || uri.matches(REGEXP_COVER))) {
            final String regExp;
            // Only a path that fits the cover pattern selects it; "_COVER" in a folder name does not.
            if (uri.matches(REGEXP_COVER)) {
                regExp = convertToCoverRegExpFileUri(uri);
            } else {
                regExp = convertToRegExpFileUri(uri);
            }
            if (TextUtils.isEmpty(regExp)) {
                return false;
            }
            Pattern p = Pattern.compile(regExp);
            return p.matcher(uri)
                    .find();
        }
        return false;
    }

    /**
     * The date is made only of digits, so it can go into the regex without escaping.
     */
    private static String convertToRegExpFileUri(String uri) {
        String date = getDateString(uri);
        if (TextUtils.isEmpty(date)) {
            return null;
        }
        return FOLDER_NAME_PREFIX_REGEXP + date + FILENAME_PREFIX_REGEXP + date + FILENAME_SUFFIX_REGEXP;
    }

    private static String convertToCoverRegExpFileUri(String uri) {
        String date = getDateString(uri);
        if (TextUtils.isEmpty(date)) {
            return null;
        }
        return FOLDER_NAME_PREFIX_REGEXP + date + FILENAME_PREFIX_REGEXP + date + FILENAME_COVER_SUFFIX_REGEXP + FILENAME_SUFFIX_REGEXP;
    }

    /**
     * Only the last segment of the parent directory is searched. A segment with 18 digits yields
     * its first 17, and no run of 17 digits yields null.
     */
    public static String getDateString(String uri) {
        File file = new File(uri);
        String parentLastSegment = Uri.parse(file.getParent())
                .getLastPathSegment();
        Matcher matcher = PATTERN_MB_DATE.matcher(parentLastSegment);
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }

    public static String getDateString(String uri, long timestamp) {
        String date = getDateString(uri);
        if (TextUtils.isEmpty(date)) {
            // Locale.US keeps the digits ASCII so they match "\d". The timestamp is in
            // milliseconds and is formatted in the default time zone.
            date = new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date(timestamp));
        }
        return date;
    }
}
