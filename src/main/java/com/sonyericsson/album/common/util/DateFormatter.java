/*
 * Formats timestamps as localized date, time, month and year strings, and measures the widest
 * month name in pixels. The constructor builds every formatter once: the long date format follows
 * the given locale, while the month, year and month-year formats follow the default locale. The
 * month-year format is left null for Chinese, Japanese and Korean, so those fall back to the
 * platform date formatting. Month widths are cached in static maps per locale and shared by all
 * instances.
 */
package com.sonyericsson.album.common.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Paint;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.sonyericsson.album.common.logging.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.TimeZone;

public class DateFormatter {
    private static final String TAG = "DateFormatter";
    /**
     * LLLL is the stand-alone full month name, which in some languages differs from the form used
     * inside a full date.
     */
    private static final String MONTH_FORMAT = "LLLL";
    private static final String YEAR_FORMAT = "yyyy";
    private static final String MONTH_YEAR_FORMAT = MONTH_FORMAT + " " + YEAR_FORMAT;
    private final DateFormat mDateFormat;
    private final DateFormat mTimeFormat;
    /**
     * These two format in UTC, so a timestamp shows its UTC wall-clock time with no local offset;
     * for example, 0 shows as January 1, 1970 at midnight whatever the device time zone is.
     */
    private final DateFormat mLocalDateFormat;
    private final DateFormat mLocalTimeFormat;
    private SimpleDateFormat mMonthFormat;
    private SimpleDateFormat mYearFormat;
    private SimpleDateFormat mMonthYearFormat;

    /**
     * Parallel maps keyed by locale: the measured width in pixels, and the dimen resource id it
     * was measured with.
     */
    private static Map<Locale, Integer> sMonthLengthMap = new HashMap<Locale, Integer>();
    private static Map<Locale, Integer> sMonthLengthResIdMap = new HashMap<Locale, Integer>();

    public DateFormatter(Context context, Locale locale) {
        mDateFormat = DateFormat.getDateInstance(DateFormat.LONG, locale);
        mTimeFormat = android.text.format.DateFormat.getTimeFormat(context);

        mLocalDateFormat = DateFormat.getDateInstance(DateFormat.LONG);
        mLocalDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        mLocalTimeFormat = android.text.format.DateFormat.getTimeFormat(context);
        mLocalTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        mMonthFormat = new SimpleDateFormat(MONTH_FORMAT, Locale.getDefault());
        mYearFormat = new SimpleDateFormat(YEAR_FORMAT, Locale.getDefault());
        mMonthYearFormat = null;
        String iso3Language = "";

        // When the locale has no ISO3 code the empty string stays, and the explicit month-year
        // pattern below is used.
        try {
            iso3Language = locale.getISO3Language();
        } catch (MissingResourceException ex) {
            Log.w(TAG, "Cannot get ISO3 language for locale: " + locale, ex);
        }
        if(TextUtils.isEmpty(iso3Language)
                || !(iso3Language.equals(Locale.CHINESE.getISO3Language())
                    || iso3Language.equals(Locale.JAPANESE.getISO3Language())
                    || iso3Language.equals(Locale.KOREAN.getISO3Language()))) {
            mMonthYearFormat = new SimpleDateFormat(MONTH_YEAR_FORMAT, Locale.getDefault());
        }
    }

    public DateFormatter(Context context) {
        this(context, Locale.getDefault());
    }

    public String getDateTime(long time) {
        return mDateFormat.format(time) + " " + mTimeFormat.format(time);
    }

    public String getDateTimeWithoutTimezone(long time) {
        return mLocalDateFormat.format(time) + " " + mLocalTimeFormat.format(time);
    }

    public String getDate(String time) {
        // A non-numeric string throws NumberFormatException.
        long t = Long.parseLong(time);
        return mDateFormat.format(t);
    }

    public String getDate(long time) {
        return mDateFormat.format(time);
    }

    /**
     * @param time the timestamp to format, in milliseconds
     * @return a String with localized month and year based on current locale
     */
    public String getLocalizedMonthYear(Context context, long time) {
        // Null only for Chinese, Japanese and Korean locales, which get DateUtils output showing
        // month and year but no day.
        if (mMonthYearFormat != null) {
            return mMonthYearFormat.format(time);
        }
        return DateUtils.formatDateTime(context, time,
                DateUtils.FORMAT_NO_MONTH_DAY|DateUtils.FORMAT_SHOW_YEAR);
    }

    /**
     * @param time the timestamp to format in milliseconds
     * @return a String with localized month based on current locale
     */
    public String getLocalizedMonth(long time) {
        return mMonthFormat.format(time);
    }

    /**
     * @param context the applications context
     * @param textSizeDimenResId a dimen resource id
     * @return the longest possible month width for provided resource id in
     *         pixels, or 0 if something goes wrong.
     */
    public int getLongestMonthPixels(Context context, int textSizeDimenResId) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale currentLocale = configuration.locale;
        // The static cache holds one width per locale, reused only for the dimen id it was
        // measured with.
        if(sMonthLengthMap.containsKey(currentLocale)
                && Integer.valueOf(textSizeDimenResId).equals(
                        sMonthLengthResIdMap.get(currentLocale))) {
            return sMonthLengthMap.get(currentLocale);
        }
        Calendar calendar = Calendar.getInstance(currentLocale);
        Map<String, Integer> monthNames = calendar.getDisplayNames(
                Calendar.MONTH, Calendar.LONG, currentLocale);
        // getDisplayNames can return null when the locale has no month names; 0 is returned and
        // nothing is cached.
        if(monthNames == null) {
            return 0;
        }
        // Each long month name is measured at the dimen's pixel size, and the widest is kept and
        // truncated to int, so a width of 93.7 becomes 93.
        int fontSize = resources.getDimensionPixelSize(textSizeDimenResId);
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        Set<Map.Entry<String, Integer>> entries = monthNames.entrySet();
        float maxWidth = 0;
        for(Map.Entry<String, Integer> entry : entries) {
            String monthName = entry.getKey();
            float currentWidth = paint.measureText(monthName);
            if(currentWidth > maxWidth) {
                maxWidth = currentWidth;
            }
        }
        // Replaces any earlier entry for this locale, so alternating between two dimen ids
        // recomputes the width on every call.
        sMonthLengthMap.put(currentLocale, (int)maxWidth);
        sMonthLengthResIdMap.put(currentLocale, textSizeDimenResId);
        return (int)maxWidth;
    }

    /**
     * @param time the timestamp in milliseconds
     * @return a String with localized year based on current locale
     */
    public String getLocalizedYear(long time) {
        return mYearFormat.format(time);
    }

    public String formatTime(long time) {
        return mTimeFormat.format(time);
    }

    public String getLongDateFormatFromPattern(String pattern, String date) {
        // The pattern is read in the default locale; a bad pattern throws IllegalArgumentException
        // from the constructor, unparseable input is rethrown as IllegalArgumentException, and the
        // result uses the long date format.
        DateFormat df = new SimpleDateFormat(pattern);
        Date inputDate = null;
        try {
            inputDate = df.parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalidate date");
        }
        return mDateFormat.format(inputDate);
    }
}
