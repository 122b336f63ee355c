package com.sonyericsson.album.video.common;

import android.content.Context;
import android.content.res.Resources;

import com.sonyericsson.album.video.R;

/**
 * Class that encapsulates String conversions (time and size).
 */
public final class StringConverter {

    /**
     * Converts a time (msec) to string (time remaining left).
     *
     * @param context the Context, should not be null.
     * @param time the time in msec.
     * @return time remaining left as a String
     */
    public static String convertRemainingTime(Context context, int time) {
        String remainingTime;
        final Resources res = context.getResources();
        // Below 60000 ms (one minute) the value is shown in seconds, otherwise in whole minutes.
        // The count from Utils is parsed so the plural form matches the number.
        if (time < 60000) {
            final int secondsRemaining = Integer.parseInt(Utils.getDurationAsSeconds(time));
            remainingTime = res.getQuantityString(R.plurals.mv_second_remaining_txt, secondsRemaining, secondsRemaining);
        } else {
            final int minutesRemaining = Integer.parseInt(Utils.getDurationAsMinutes(time));
            remainingTime = res.getQuantityString(R.plurals.mv_minute_remaining_txt,
                    minutesRemaining, minutesRemaining);
        }
        return remainingTime;
    }

    /**
     * Converts a time (msec) to string (elapsed play time).
     *
     * @param context the Context, should not be null.
     * @param time the time in msec.
     * @return time as a String
     */
    public static String convertPlayTime(Context context, int time) {
        // Zero or negative time gives an empty string, unlike convertRemainingTime, which formats
        // any value.
        if (time <= 0) {
            return "";
        }
        String playTime;
        final Resources resources = context.getResources();

        if (time < 60000) {
            final int seconds = Integer.parseInt(Utils.getDurationAsSeconds(time));
            playTime = resources.getQuantityString(R.plurals.mv_second_txt, seconds, seconds);
        } else {
            final int minutes = Integer.parseInt(Utils.getDurationAsMinutes(time));
            playTime = resources.getQuantityString(R.plurals.mv_minute_txt, minutes, minutes);
        }

        return playTime;
    }

    /**
     * Get the size string of the video.
     *
     * @param context the Context, should not be null.
     * @param itemSizeBytes The video file size in bytes.
     * @return the video size as a String.
     */
    public static String convertSize(Context context, long itemSizeBytes) {
        // One decimal place, used only for gigabyte values.
        return convertSizeString(context, itemSizeBytes, "%.1f");
    }

    /**
     * Converts size in byte to specific size string.
     *
     * @param context the Context, should not be null.
     * @param itemSizeBytes The video file size in bytes.
     * @param kbyteFormatStr The format string for gigabyte values.
     * @return the size string.
     */
    private static String convertSizeString(Context context, long itemSizeBytes, String kbyteFormatStr) {
        // Bytes are rounded to the nearest kilobyte: 1536 bytes gives 2 KB.
        final long fullSize = Math.round(itemSizeBytes / 1024.0);
        final String size;

        if (fullSize < 1024L) {
            // The "%1$d" placeholder is replaced as literal text rather than passed as a format
            // argument.
            size = context.getString(R.string.kilobyte).replace("%1$d", String.format("%d", fullSize));
        } else {
            /* fullSize in megabytes */
            final long fMs = fullSize / 1024L;
            // Megabytes are truncated: 1535 KB gives fMs 1, shown as 1 MB.
            if (fMs < 1024L) {
                size = context.getString(R.string.megabyte).replace("%1$d", String.format("%d", fMs));
            } else {
                /* fullSize in gigabytes */
                size = context.getString(R.string.gigabyte).replace("%1$d", String.format(kbyteFormatStr, fullSize / 1024.0 / 1024.0));
            }
        }
        return size;
    }
}
