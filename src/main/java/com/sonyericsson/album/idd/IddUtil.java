package com.sonyericsson.album.idd;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Utility class IddUtil.
 */
public class IddUtil {

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ";

    /**
     * Return a positive integer.
     *
     * @param num Integer value.
     *
     * @return The given number if the number is positive; null otherwise.
     */
    public static Integer formatIntegerData(int num) {
        /**
         *  Return null when a parameter value is a negative value or zero instead of the given
         *  value to reduce IDD server cost.
         */
        return num > 0 ? num : null;
    }

    /**
     * Return a Not empty String.
     *
     * @param str String value.
     *
     * @return The given string if the string is not empty; null otherwise.
     */
    public static String formatStringData(String str) {
        /**
         *  Return null when a parameter value is empty instead of the given value to
         *  reduce IDD server cost.
         */
        return TextUtils.isEmpty(str) ? null : str;
    }

    /**
     * Format captured time to ISO_8601 format
     *
     * @param millis Time in milliseconds.
     *
     * @return Formatted date time string
     *         <p>
     *         Example:
     *          <code>2015-03-31T01:28:09.704+09:00</code>
     *         </p>
     */
    public static String formatTimeData(long millis) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. ZZZZZ
        // writes the offset with a colon, as in "+09:00".
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        // Only the instant is used. The offset in the output comes from the formatter's default
        // time zone.
        Calendar cal = Calendar.getInstance(Locale.getDefault());
        cal.setTimeInMillis(millis);
        return sdf.format(cal.getTime());
    }

    /**
     * Format a rational to a fraction string with numerator 1.
     *
     * @param rational Rational value.
     *
     * @return Formatted fraction string
     *         <p>
     *         Example:
     *          <code>1/30</code>
     *         </p>
     */
    public static String formatRationalAsFraction(float rational) {
        // Example: 0.0333f gives round(30.03) = 30, so the result is "1/30". Values above 2 give
        // "1/0", zero gives Integer.MAX_VALUE, and negative values give a negative denominator.
        int denominator = Math.round(1 / rational);
        return "1" + "/" + denominator;
    }
}
