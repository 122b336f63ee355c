package com.sonyericsson.album.common.util;

import android.net.Uri;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ScreenshotUtil holds various screenshot file name related utility functionality.
 *
 */
public final class ScreenshotUtil {

    private final static String DATE_FORMAT = "yyyyMMdd";
    private final static String TIME_FORMAT = "HHmmss";
    /**
     * Yields "yyyyMMdd-HHmmss", matched below as 8 digits, a hyphen and 6 digits.
     */
    public static final String DATETIME_FORMAT = DATE_FORMAT + "-" + TIME_FORMAT;
    private final static int DATE_LENGTH = DATE_FORMAT.length();
    private final static int TIME_LENGTH = TIME_FORMAT.length();
    private final static String DATETIME_REGEXP = "\\d{" + DATE_LENGTH + "}-\\d{" + TIME_LENGTH + "}";
    private static final Pattern PATTERN_SCREENSHOT_DATE = Pattern.compile(DATETIME_REGEXP);
    /**
     * Matches anywhere in the path, e.g.
     * ".../Pictures/Screenshots/Screenshot_20170101-120000.png".
     */
    private static final String FOLDER_PATH_PREFIX_REGEXP =
            ".*\\/Pictures\\/Screenshots\\/Screenshot_";
    private static final String FILENAME_SUFFIX_REGEXP =
            "\\.([pP][nN][gG])$";

    /**
     * Private Constructor
     */
    private ScreenshotUtil() {
    }

    /**
     * Checks if uri is screenshot.
     *
     * @param uri the Uri to check.
     * @return true if the image is screenshot image, otherwise false.
     */
    public static boolean isScreenshotFileUri(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return false;
        }
        // The pattern is built from the file's own date. The date must therefore directly follow
        // "Screenshot_" inside a Screenshots folder and be followed only by the extension.
        String regExpUri = convertToRegExpFileUri(uri);
        if (TextUtils.isEmpty(regExpUri)) {
            return false;
        }
        Pattern pattern = Pattern.compile(regExpUri);
        Matcher matcher = pattern.matcher(uri);
        return matcher.find();
    }

    /**
     * Converts a screenshot file URI to a regular expression used to make it possible to find
     * files belonging to the same screenshot file series.
     *
     * @param uri the file URI to convert into a regex file URI.
     * @return the regular expression URI.
     */
    private static String convertToRegExpFileUri(String uri) {
        String date = getDateString(uri);
        if (TextUtils.isEmpty(date)) {
            return null;
        }
        // Digits and a hyphen outside brackets are literal in a regex, so the date needs no
        // quoting.
        return FOLDER_PATH_PREFIX_REGEXP + date + FILENAME_SUFFIX_REGEXP;
    }

    /**
     * Uses regex to extract the date given a screenshot file uri.
     *
     * @param uri the file Uri of the screenshot.
     * @return the date String formatted according to {@link #DATETIME_FORMAT}.
     */
    public static String getDateString(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return null;
        }
        Uri screenshotFileUri = Uri.parse(uri);
        // Only the last path segment is searched, so a date in a folder name is ignored.
        String lastName = screenshotFileUri.getLastPathSegment();
        Matcher matcher = PATTERN_SCREENSHOT_DATE.matcher(lastName);
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }
}
