package com.sonyericsson.album.online.playmemories;

import android.media.ExifInterface;
import android.util.Pair;

import com.sonyericsson.album.debug.Logger;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helper methods for dealing with dates in PlayMemories files.
 */
public final class PlayMemoriesDateUtil {

    private static final String GMT = "GMT";
    /**
     * Date format in PlayMemories.
     */
    private static final String PLAYMEMORIES_RECORDED_DATE_FORMAT
            = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    /**
     * Date format used in Exif.
     */
    private static final String EXIF_DATETIME_FORMAT = "yyyy:MM:dd HH:mm:ss";

    /**
     * Synchronization object.
     */
    private static final Object sLock = new Object();

    /**
     * Used to convert the EXIF date time string of the camera to PlayMemories format.
     */
    private static final SimpleDateFormat sDateFormatForPlayMemories
            = new SimpleDateFormat(PLAYMEMORIES_RECORDED_DATE_FORMAT, Locale.getDefault());

    /**
     * Used to parse the EXIF date time string of the camera.
     */
    private static final SimpleDateFormat sDateFormatInExif
            = new SimpleDateFormat(EXIF_DATETIME_FORMAT, Locale.getDefault());

    /**
     * SimpleDateFormat and Calendar are not thread-safe. These shared instances, and the two
     * formatters, are only used while holding sLock.
     */
    private static final Calendar sCalendar = Calendar.getInstance();

    private PlayMemoriesDateUtil() {
    }

    /**
     * Get recorded_date of image from its Exif data.
     * If there is no Exif data present,
     * return the date passed in as an argument.
     *
     * @param filePath The path of the file to read.
     * @param defaultValue The value to return if there is no Exif DateTime.
     * @return The recorded_date string and the date in milliseconds.
     */
    public static Pair<Long, String> getRecordedDate(String filePath, long defaultValue) {
        String exifDateTime = null;
        Date date = null;

        try {
            // A file that cannot be opened is logged and treated like one without an Exif date.
            ExifInterface exifInterface = new ExifInterface(filePath);
            exifDateTime = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
        } catch (IOException e) {
            Logger.d("Could not open file " + filePath, e);
        }

        long realDate = defaultValue;
        synchronized (sLock) {
            if (exifDateTime != null) {
                try {
                    // Parsed in the formatter's default time zone.
                    date = sDateFormatInExif.parse(exifDateTime);
                } catch (java.text.ParseException e) {
                    Logger.d("Could not parse Exif DateTime '" + exifDateTime + "'", e);
                }
            }
            if (date != null) {
                realDate = date.getTime();
                // The output follows whatever time zone parsePlayMemoriesDate last set on this
                // shared formatter, since it is not reset here.
                exifDateTime = sDateFormatForPlayMemories.format(date);
            } else {
                // No usable Exif date. The milliseconds stay defaultValue, and the string is
                // formatted from that same value.
                sCalendar.setTimeInMillis(defaultValue);
                exifDateTime = sDateFormatForPlayMemories.format(sCalendar.getTime());
            }
        }

        return new Pair<>(realDate, exifDateTime);
    }

    /**
     * Parses the date silently. If any errors occur the date will be ignored and 0L will be
     * returned.
     *
     * @param date a date from Playmemories backend
     * @param useGMT true if the long value should reflect GMT date time
     * @return long representation of the date or 0L if date parsing failed
     */
    public static long parseDateSilently(String date, boolean useGMT) {
        // A parse failure returns 0L, which cannot be told apart from a date exactly at the epoch.
        long result = 0L;
        try {
            result = parsePlayMemoriesDate(date, useGMT);
        } catch (ParseException e) {
            // if anything goes wrong with the date we just ignore it
        }
        return result;
    }

    private static long parsePlayMemoriesDate(String date, boolean useGMT) throws ParseException {
        synchronized (sLock) {
            // Set on every call because the formatter is shared. GMT when useGMT is true,
            // otherwise the device default zone.
            sDateFormatForPlayMemories.setTimeZone(useGMT ? TimeZone.getTimeZone(GMT)
                    : TimeZone.getDefault());
            Date result = sDateFormatForPlayMemories.parse(date);
            return result != null ? result.getTime() : 0L;
        }
    }
}
