package com.sonyericsson.album.burst;

import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for Manual Burst image related things.
 */
final class ManualBurstUtil {
    /**
     * The pattern is 17 characters long, so dates are matched as exactly 17 digits. Changing it
     * changes both the path match and the fallback string in getDateString(String, long).
     */
    static final String DATE_FORMAT = "yyyyMMddHHmmssSSS";
    static final String DATE_TIME_BLOCK_PREFIX = "_BURST";
    private static final String FILENAME_SUFFIX_REGEXP = "\\.([jJ][pP][eE]?[gG])$";
    /**
     * Length of date time string.
     */
    private static final int DATE_LENGTH = DATE_FORMAT.length();
    private static final String FOLDER_NAME_PREFIX_REGEXP = ".*\\/DCIM\\/XPERIA\\/BURST\\/DSC_";
    private static final String FILENAME_PREFIX_REGEXP = "\\/DSC_\\d{4}_BURST";
    /**
     * Date regular expression.
     */
    private static final String DATE_REGEXP = "\\d{" + DATE_LENGTH + "}";
    /**
     * Manual burst file name regular expression.
     */
    private static final String REGEXP = FOLDER_NAME_PREFIX_REGEXP + DATE_REGEXP + FILENAME_PREFIX_REGEXP +
            DATE_REGEXP + FILENAME_SUFFIX_REGEXP;
    /**
     * Compiled pattern for the date string.
     */
    private static final Pattern PATTERN_MB_DATE = Pattern.compile(DATE_REGEXP);

    private ManualBurstUtil() {
        // Not used.
    }

    /**
     * True only when the folder date and the file name date are the same. For example,
     * .../DCIM/XPERIA/BURST/DSC_20120208184234590/DSC_0001_BURST20120208184234590.jpg matches, but
     * the same file inside DSC_20120208184234591 does not.
     */
    static boolean isManualBurstFileUri(String fileUri) {
        boolean isBurstMedia = false;

        // matches() needs the whole string to fit the generic shape. This cheap check keeps other
        // files away from the per-call pattern compile below.
        if (!TextUtils.isEmpty(fileUri) && fileUri.matches(REGEXP)) {
            // This is very expensive call since the regexp is compiled at this point!
            String fileUriRegExp = convertToRegExpFileUri(fileUri);

            if (!TextUtils.isEmpty(fileUriRegExp)) {
                Pattern pattern = Pattern.compile(fileUriRegExp);
                Matcher m = pattern.matcher(fileUri);
                isBurstMedia = m.find();
            }
        }
        return isBurstMedia;
    }

    /**
     * Returns a regular expression based on the date in the directory.
     * @param fileUri File Uri
     * @return null if unable to construct the regular expression, valid reg. exp. otherwise.
     */
    private static String convertToRegExpFileUri(String fileUri) {
        String dateString = getDateString(fileUri);
        // The date holds digits only, so putting it into the pattern unescaped matches it
        // literally.
        return TextUtils.isEmpty(dateString) ? null :
            FOLDER_NAME_PREFIX_REGEXP + dateString + FILENAME_PREFIX_REGEXP + dateString
                    + FILENAME_SUFFIX_REGEXP;
    }

    /**
     * Retrieves date string from the directory name, based on a regular expression.
     * E.g. /phone/DCIM/XPERIA/BURST/DSC_20120208184234590 returns 20120208184234590
     * @param fileUri File URI
     * @return Date String in format {@link ManualBurstUtil#DATE_FORMAT DATE_FORMAT}.
     *          null is returned if the match is not successfully found.
     */
    private static String getDateString(String fileUri) {
        File file = new File(fileUri);
        String directoryPath = file.getParent();
        // Get the leaf node from the path:
        String fileName = Uri.parse(directoryPath).getLastPathSegment();
        // The first run of 17 digits in the leaf name is taken. A leaf with no such run gives
        // null.
        Matcher m = PATTERN_MB_DATE.matcher(fileName);
        return m.find() ? m.group() : null;
    }

    /**
     * Retrieves date string from the directory name, based on a regular expression. If there is no match,
     * a formatted date string is returned using the lastModifiedTime.
     * @param fileUri File URI
     * @param lastModifiedTime If there is no date string to retrieve, we use this as last modified time
     * for the date string.
     * @return Always return a valid date string.
     */
    static String getDateString(String fileUri, long lastModifiedTime) {
        String dateTime = getDateString(fileUri);
        // Locale.US keeps the digits ASCII so the result still fits DATE_REGEXP. The default time
        // zone is used.
        if (TextUtils.isEmpty(dateTime)) {
           /*
            * Fallback solution, if we cannot get DSC_... folder name from fileUri.
            */
           DateFormat convertDate = new SimpleDateFormat(DATE_FORMAT, Locale.US);
           dateTime = convertDate.format(new Date(lastModifiedTime));
        }

        return dateTime;
    }
}
