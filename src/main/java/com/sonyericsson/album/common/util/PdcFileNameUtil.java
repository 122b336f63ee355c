package com.sonyericsson.album.common.util;

import android.net.Uri;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * PdcFileNameUtil holds various PDC file name related utility functionality.
 *
 */
public final class PdcFileNameUtil {

    /**
     * Seventeen characters, so every PDC date is a run of exactly 17 digits.
     */
    public static final String PDC_DATE_FORMAT = "yyyyMMddHHmmssSSS";
    public static final int PDC_DATE_LENGTH = PDC_DATE_FORMAT.length();
    private static final String PDC_DATE_REGEXP = "\\d{" + PDC_DATE_LENGTH + "}";
    private static final Pattern PATTERN_PDC_DATE = Pattern.compile(PDC_DATE_REGEXP);
    private static final Pattern PATTERN_PDC_INDEX =
            Pattern.compile("DSCPDC_(\\d{4})_BURST");
    /**
     * Accepts .jpg and .jpeg in any letter case, with an optional _COVER marker before the
     * extension.
     */
    private static final String PCD_FILENAME_SUFFIX_REGEXP = "(_COVER)?\\.([jJ][pP][eE]?[gG])$";
    private static final String LOCAL_PDC_FOLDER_NAME_PREFIX_REGEXP =
            "\\/DSC_";
    private static final String PDC_FOLDER_NAME_PREFIX_REGEXP =
            ".*" + LOCAL_PDC_FOLDER_NAME_PREFIX_REGEXP;
    private static final String PDC_FILENAME_PREFIX_REGEXP =
            "\\/DSCPDC_\\d{4}_BURST";
    /**
     * Full path form, e.g. ".../DSC_<17 digits>/DSCPDC_0001_BURST<17 digits>_COVER.JPG". Both
     * dates only need to be 17 digits here; isPredictiveCaptureUri also requires them to be equal.
     */
    public static final String PDC_REGEXP =
            PDC_FOLDER_NAME_PREFIX_REGEXP + PDC_DATE_REGEXP
            + PDC_FILENAME_PREFIX_REGEXP + PDC_DATE_REGEXP + PCD_FILENAME_SUFFIX_REGEXP;
    /**
     * Same shape as PDC_REGEXP but with no leading ".*", so a whole-string match must start at
     * "/DSC_".
     */
    public static final String LOCAL_PDC_REGEXP =
            LOCAL_PDC_FOLDER_NAME_PREFIX_REGEXP + PDC_DATE_REGEXP
            + PDC_FILENAME_PREFIX_REGEXP + PDC_DATE_REGEXP + PCD_FILENAME_SUFFIX_REGEXP;

    /**
     * Private constructor to prevent instantiation.
     */
    private PdcFileNameUtil() {
    }

    /**
     * Checks if uri is for PDC image file.
     *
     * @param uri the Uri to check.
     * @return true if the image is PDC image file, otherwise false.
     */
    public static boolean isPredictiveCaptureUri(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return false;
        }
        // String.matches needs the whole uri to fit. The second check below then requires the
        // folder date and the file date to be the same value.
        if (uri.matches(PDC_REGEXP)) {
            String regExpUri = convertToRegExpFileUri(uri);
            if (TextUtils.isEmpty(regExpUri)) {
                return false;
            }
            Pattern pattern = Pattern.compile(regExpUri);
            Matcher matcher = pattern.matcher(uri);
            return matcher.find();
        }
        return false;
    }

    /**
     * Uses regex to extract the date given a PDC file uri.
     *
     * @param uri the file Uri of the PDC capture.
     * @return the date String formatted according to {@link #PDC_DATE_FORMAT}.
     */
    public static String getDateString(String uri) {
        if (uri == null) {
            return null;
        }
        // Only the last "/" segment is searched. The 4-digit set index cannot match 17 digits, so
        // the first hit is the date after "BURST".
        String[] array = uri.split("/");
        Matcher matcher = PATTERN_PDC_DATE.matcher(array[array.length - 1]);
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }

    /**
     * Uses regex to extract the index String representing the index
     * within the set of a PDC file.
     *
     * @param uri the file Uri of the PDC capture.
     * @return the PDC set index String.
     */
    public static String getIndexString(String uri) {
        // Returns null for anything that is not a full PDC path, not only for null input.
        if (!isPredictiveCaptureUri(uri)) {
            return null;
        }
        Uri localFileUri = Uri.parse(uri);
        String lastName = localFileUri.getLastPathSegment();
        Matcher matcher = PATTERN_PDC_INDEX.matcher(lastName);
        if (matcher.find() && matcher.groupCount() > 0) {
            // Group 1 is the 4-digit index, e.g. "0001" from "DSCPDC_0001_BURST...".
            return matcher.group(1);
        }
        return null;
    }

    /**
     * Converts a PDC file uri to a regular expression used to make it possible to find
     * all files belonging to the same PDC file set.
     *
     * @param uri the file uri to convert into a regex file uri.
     * @return the regular expression uri.
     */
    public static String convertToRegExpFileUri(String uri) {
        String date = getDateString(uri);
        if (TextUtils.isEmpty(date)) {
            return null;
        }
        // The date is digits only, so it can be spliced into the pattern without quoting. Files of
        // one set share this date in both folder and file name.
        return PDC_FOLDER_NAME_PREFIX_REGEXP + date
                        + PDC_FILENAME_PREFIX_REGEXP + date + PCD_FILENAME_SUFFIX_REGEXP;
    }
}
