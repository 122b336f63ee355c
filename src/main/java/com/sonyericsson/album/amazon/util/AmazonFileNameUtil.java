package com.sonyericsson.album.amazon.util;

import android.support.annotation.NonNull;

import com.sonyericsson.album.common.io.FileUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility class for Amazon Drive
 */
public class AmazonFileNameUtil {

    /**
     * Underscores replace the colons in the time part, and milliseconds are kept to tell close
     * timestamps apart.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH_mm_ss.SSS";

    private AmazonFileNameUtil() {
        //Not used
    }

    /**
     * Append *unique* date time stamp and return the new file name.
     * @param fileName Display name
     * @param date Original Date
     * @return File name with inserted timestamp
     */
    public static String appendSuffix(@NonNull String fileName, Date date) {
        // Locale.US and UTC make the suffix for a given instant the same on every device, whatever
        // its language or time zone.
        DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        //generate a unique file name.
        StringBuilder suffix = new StringBuilder();
        suffix.append(" ").append("(").append(dateFormat.format(date)).append(")");

        return FileUtils.appendSuffix(suffix.toString(), fileName);
    }
}
