package com.sonyericsson.album.video.common;

import android.content.Context;
import android.text.TextUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility class for formatting date strings.
 */
public class DateFormatter {

    private static final String STRING_SPACE = " ";

    private static final String STRING_TIME_DEFAULT_VALUE = "--:--";

    private static final String STRING_DATE_DEFAULT_VALUE = "--/--/--";

    /**
     * Formats a Date according to the user's locale.
     *
     * @param context Application context.
     * @param date Date to format.
     * @return A date string formatted according the supplied formatting string.
     */
    public static String formatDateAndTime(Context context, Date date) {
        return formatDateAndTime(context, date, null);
    }

    /**
     * Formats a Date according to the user's locale.
     *
     * @param context The application context.
     * @param date Date to format.
     * @param id TimeZone ID. For valid IDs, see {@link java.util.TimeZone#getAvailableIDs}.
     * @return A date string formatted according the supplied formatting string.
     */
    public static String formatDateAndTime(Context context, Date date, String id) {
        return formatDateAndTime(context, date, null, id);
    }

    /**
     * Null context or date yields "--/--/--". If either part falls back to its placeholder, the
     * whole result is "--/--/--", never a half-filled string. The public overloads always pass a
     * null pattern.
     */
    private static String formatDateAndTime(Context context, Date date, String dateTimeFormat, String id) {

        if (context == null || date == null) {
            return STRING_DATE_DEFAULT_VALUE;
        }

        String dateString = formatDate(context, date, dateTimeFormat, id);
        String timeString = formatTime(context, date, id);

        if (STRING_DATE_DEFAULT_VALUE.equals(dateString) || STRING_TIME_DEFAULT_VALUE.equals(timeString)) {
            return STRING_DATE_DEFAULT_VALUE;
        }

        // Result shape: locale date, space, "(weekday)", space, locale time.
        return dateString + STRING_SPACE + timeString;
    }

    private static String formatDate(Context context, Date date, String dateTimeFormat, String id) {
        DateFormat dateFormat;
        // A null or empty pattern means the user's system date format is used.
        if (TextUtils.isEmpty(dateTimeFormat)) {
            dateFormat = android.text.format.DateFormat.getDateFormat(context);
        } else {
            dateFormat = new SimpleDateFormat(dateTimeFormat, Locale.getDefault());
        }
        // The quotes make the parentheses literal, giving the abbreviated day name in brackets,
        // such as "(Mon)" in an English locale.
        SimpleDateFormat formatDateDay = new SimpleDateFormat("'('E')'", Locale.getDefault());

        // With no id the default time zone is kept. TimeZone.getTimeZone returns GMT for an
        // unknown id, so a bad id formats in GMT without any error.
        if (!TextUtils.isEmpty(id)) {
            TimeZone timeZone = TimeZone.getTimeZone(id);
            dateFormat.setTimeZone(timeZone);
            formatDateDay.setTimeZone(timeZone);
        }

        if (dateFormat == null || date == null) {
            return STRING_DATE_DEFAULT_VALUE;
        }

        return dateFormat.format(date) + STRING_SPACE + formatDateDay.format(date);
    }

     /**
     * Formats a Date time according to the user's locale.
     *
     * @param context The Application context.
     * @param date Date to format.
     * @param id TimeZone ID. For valid IDs, see {@link java.util.TimeZone#getAvailableIDs}.
     */
    public static String formatTime(Context context, Date date, String id) {

        // Follows the user's 12/24-hour system setting.
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);

        if (timeFormat == null || date == null) {
            return STRING_TIME_DEFAULT_VALUE;
        }

        if (!TextUtils.isEmpty(id)) {
            timeFormat.setTimeZone(TimeZone.getTimeZone(id));
        }
        return timeFormat.format(date);
    }
}
