package com.sonyericsson.album.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.sonyericsson.album.debug.Logger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.TimeZone;

/**
 * Class for formatting time and date strings.
 */
public class DateFormatter {

    private final DateFormat mDateFormat;
    private final DateFormat mTimeFormat;
    private final DateFormat mLocalDateFormat;
    private final DateFormat mLocalTimeFormat;
    private SimpleDateFormat mMonthFormat;
    private SimpleDateFormat mYearFormat;
    private SimpleDateFormat mMonthYearFormat;
    private static final String MONTH_FORMAT = "LLLL";
    private static final String MONTH_YEAR_FORMAT = "LLLL yyyy";
    private static final String YEAR_FORMAT = "yyyy";
    /**
     * Shared by all instances and keyed by locale; a width is reused only for the text size id
     * it was measured with.
     */
    private static Map<Locale, Integer> sMonthLengthMap = new HashMap<Locale, Integer>();
    private static Map<Locale, Integer> sMonthLengthResIdMap = new HashMap<Locale, Integer>();

    /**
     * Constructor for DateFormatter using the default locale
     * @param context the Context
     */
    public DateFormatter(Context context) {
        this(context, Locale.getDefault());
    }

    /**
     * Constructor for DateFormatter
     * @param context the Context
     * @param locale the Locale
     */
    public DateFormatter(Context context, Locale locale) {

        // Uses the locale parameter and the default time zone.
        mDateFormat = DateFormat.getDateInstance(DateFormat.LONG, locale);
        // Follows the system 12/24-hour setting taken from the context.
        mTimeFormat = android.text.format.DateFormat.getTimeFormat(context);
        // This formatter uses the default locale, not the locale parameter. With UTC, the
        // millisecond value prints unshifted: 0 shows as 1 January 1970 00:00 in every device
        // zone.
        mLocalDateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        mLocalDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        mLocalTimeFormat = android.text.format.DateFormat.getTimeFormat(context);
        mLocalTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // "LLLL" is the stand-alone full month name, and month and year use the default locale,
        // not the locale parameter.
        mMonthFormat = new SimpleDateFormat(MONTH_FORMAT, Locale.getDefault());
        mYearFormat = new SimpleDateFormat(YEAR_FORMAT, Locale.getDefault());

        // Null means getLocalizedMonthYear falls back to DateUtils.
        mMonthYearFormat = null;
        String iso3Language = "";
        // getISO3Language throws MissingResourceException when there is no three-letter code; the
        // name then stays empty and the pattern below is used.
        try {
            iso3Language = locale.getISO3Language();
        } catch (MissingResourceException e) {
            Logger.w("Cannot get ISO3 language for locale: " + locale, e);
        }
        // Chinese, Japanese and Korean use the system-provided month and year format
        if (TextUtils.isEmpty(iso3Language)
                || !(iso3Language.equals(Locale.CHINESE.getISO3Language())
                || iso3Language.equals(Locale.JAPANESE.getISO3Language())
                || iso3Language.equals(Locale.KOREAN.getISO3Language()))) {
            // For example, "March 2016".
            mMonthYearFormat = new SimpleDateFormat(MONTH_YEAR_FORMAT, Locale.getDefault());
        }
    }

    /**
     * Get the local date and time.
     *
     * @param date Date in msec
     * @return The date and time string
     */
    public String getDateTime(long date) {
        return mDateFormat.format(date) + " " + mTimeFormat.format(date);
    }

    /**
     * Get the local date and time without timezone offset taken into account.
     *
     * @param date Date in msec
     * @return The date and time date string
     */
    public String getDateTimeWithoutTimezone(long date) {
        return mLocalDateFormat.format(date) + " " + mLocalTimeFormat.format(date);
    }

    /**
     * Gets the date
     *
     * @param dateMillis The string containing the date in milliseconds
     * @return The date string
     */
    public String getDate(String dateMillis) {
        // Long.parseLong throws NumberFormatException on non-numeric text.
        return mDateFormat.format(Long.parseLong(dateMillis));
    }

    /**
     * Gets the date
     *
     * @param dateMillis The date in milliseconds
     * @return The date string
     */
    public String getDate(long dateMillis) {
        return mDateFormat.format(dateMillis);
    }

    /**
     * Get a localized month and year string, or for Chinese, Japanese and Korean fall back
     * to a system-provided month and year string.
     * @param context Context for the resources.
     * @param time The time in milliseconds.
     * @return The month and year name.
     */
    public String getLocalizedMonthYear(Context context, long time) {
        // SHOW_YEAR with NO_MONTH_DAY gives only the month and year.
        return mMonthYearFormat != null
                ? mMonthYearFormat.format(time)
                : DateUtils.formatDateTime(context, time,
                        DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NO_MONTH_DAY);
    }

    /**
     * Get a localized month string matching the current UI locale.
     * @param time The time in milliseconds.
     * @return The month name.
     */
    public String getLocalizedMonth(long time) {
        return mMonthFormat.format(time);
    }

    /**
     * Gets the length in pixels of the longest possible month name for the current locale.
     * @param context Context for the resources.
     * @param id resource id of text size.
     * @return The month name's length in pixels.
     */
    public int getLongestMonthPixels(Context context, int id) {
        // Uses the resource configuration locale, not the constructor's locale. A result of 0 is
        // not cached, so that lookup runs again on every call.
        int localMax;
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = configuration.locale;
        if (sMonthLengthMap.containsKey(locale)
                && Integer.valueOf(id).equals(sMonthLengthResIdMap.get(locale))) {
            localMax = sMonthLengthMap.get(locale);
        } else {
            // getDisplayNames returns null when the calendar has no names for that field and
            // style. Map keys are the month names.
            Map<String, Integer> monthMap = Calendar.getInstance(locale).getDisplayNames(
                    Calendar.MONTH, Calendar.LONG, locale);
            if (monthMap == null) {
                localMax = 0;
            } else {
                int textSize = resources.getDimensionPixelSize(id);
                Paint paint = new Paint();
                paint.setTextSize(textSize);
                float max = 0;
                for (Map.Entry<String, Integer> month : monthMap.entrySet()) {
                    String key = month.getKey();
                    float size = paint.measureText(key);
                    if (size > max) {
                        max = size;
                    }
                }
                // Truncates the width, e.g. 87.6 pixels gives 87.
                localMax = (int)max;
                sMonthLengthMap.put(locale, localMax);
                sMonthLengthResIdMap.put(locale, id);
            }
        }
        return localMax;
    }

    /**
     * Get a localized year string matching the current UI locale.
     * @param time The time in milliseconds.
     * @return The year.
     */
    public String getLocalizedYear(long time) {
        return mYearFormat.format(time);
    }

    /**
     * Formats time according to locale in system setting.
     *
     * @param date Date in milliseconds since 1970-01-01 00:00:00 UTC
     * @return String representing the time positioned in the
     *         current locale.
     */
    public String formatTime(long date) {
        return mTimeFormat.format(date);
    }

    /**
     * Gets Long date format from a certain data and pattern
     *
     * @param pattern the String contains the pattern of the dateString (Ex: yyyy-MM-dd)
     *        parameter.
     * @param dateString the String contains the date.
     * @return Long date format of the parameter. Same
     *         format with {@link #getDate(long dateMillis)}
     * @throws IllegalArgumentException if the parameters are invalidate date or pattern
     */
    public String getLongDateFormatFromPattern(String pattern, String dateString) {
        // Lenient by default, so "2016-13-01" with yyyy-MM-dd parses as 1 January 2017. An invalid
        // pattern throws IllegalArgumentException from this constructor.
        DateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        Date date;
        try {
            date = simpleDateFormat.parse(dateString);
        } catch (ParseException ex) {
            // Parse failures are rethrown as IllegalArgumentException, so callers need no checked
            // exception.
            throw new IllegalArgumentException("Invalidate date");
        }
        return mDateFormat.format(date);
    }
}
