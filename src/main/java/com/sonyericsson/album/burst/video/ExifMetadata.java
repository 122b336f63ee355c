/*
 * Reads the capture time of a JPEG from its Exif DateTimeOriginal and SubSecTimeOriginal tags
 * using Apache Commons Imaging. The constructor parses the file once. A read or IO failure is
 * logged and leaves the metadata null, and each public method checks that first.
 * getDateTimeUtcMillis parses the date-time as UTC, then adds the first three sub-second digits as
 * milliseconds. It falls back to whole seconds when the sub-second tag is absent or unusable, and
 * returns -1 when the date-time cannot be read.
 */
package com.sonyericsson.album.burst.video;

import android.text.TextUtils;

import com.sonyericsson.album.debug.Logger;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.common.bytesource.ByteSourceFile;
import org.apache.commons.imaging.formats.jpeg.JpegImageParser;
import org.apache.commons.imaging.formats.tiff.TiffImageMetadata;
import org.apache.commons.imaging.formats.tiff.TiffImagingParameters;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;

/**
 * Extract Exif metadata from the file.
 */
class ExifMetadata {

    /**
     * Number of leading SubSecTimeOriginal digits read as milliseconds.
     */
    private static final int LENGTH_MILLISECOND_BIT = 3;

    private static final String TIMEZONE_ID_UTC = "UTC";

    private static final String EXIF_DATE_TIME_FORMAT = "yyyy:MM:dd HH:mm:ss";

    /**
     * Sentinel used both as the public error result and internally for "tag missing or
     * unparsable".
     */
    private static final long INVALID_DATE_TIME = -1L;

    /**
     * Matches the Exif layout of a colon-separated date, a space, then a colon-separated time.
     * Locale.US keeps parsing independent of the device locale. This single formatter is reused,
     * and its time zone is reset before each parse.
     */
    private final DateFormat mFormatter = new SimpleDateFormat(EXIF_DATE_TIME_FORMAT, Locale.US);

    private final TiffImageMetadata mMetadata;

    /**
     * Initialize the instance.
     *
     * @param file the image file.
     */
    public ExifMetadata(File file) {
        mMetadata = parseMetadata(file);
    }

    /**
     * Initialize the instance.
     *
     * @param path the file path of the image file.
     */
    public ExifMetadata(String path) {
        this(new File(path));
    }

    /**
     * Parse metadata of the file.
     *
     * @param file the file of the image file.
     * @return the metadata of image file.
     */
    private TiffImageMetadata parseMetadata(File file) {
        ByteSourceFile byteSource = new ByteSourceFile(file);
        TiffImagingParameters params = new TiffImagingParameters();
        JpegImageParser parser = new JpegImageParser();
        TiffImageMetadata result = null;
        try {
            result = parser.getExifMetadata(byteSource, params);
        } catch (ImageReadException e) {
            Logger.w("Failed to read image : " + file);
        } catch (IOException e) {
            Logger.w("Failed to parse file : " + file);
        }
        return result;
    }

    /**
     * Returns true if Exif metadata for precise date-time can be found.
     *
     * @return true if extracted.
     */
    public boolean hasPreciseDateTime() {
        // Both tags must be present; DateTimeOriginal alone only gives whole-second precision.
        if (mMetadata == null) {
            return false;
        }

        if (TextUtils.isEmpty(getDateTimeOriginalValue())) {
            return false;
        }

        return !TextUtils.isEmpty(getSubSecTimeOriginalValue());
    }

    /**
     * Get date time from UTC.
     * @return UTC time. {@code -1} is returned if error occurs.
     */
    public long getDateTimeUtcMillis() {
        return getDateTimeMillis(TIMEZONE_ID_UTC);
    }

    /**
     * Get date time millisecond.
     *
     * @param timeZoneId TimeZone ID.
     * @return date time in millisecond. {@code -1} is returned if error occurs.
     */
    private long getDateTimeMillis(String timeZoneId) {
        // Required, because the tag getters below dereference mMetadata without checking it.
        if (mMetadata == null) {
            return INVALID_DATE_TIME;
        }
        long timeMillis = parseDateTimeOriginal(timeZoneId);
        if (timeMillis == INVALID_DATE_TIME) {
            return INVALID_DATE_TIME;
        }

        // The sub-second part is optional; without it the whole-second time is returned unchanged.
        long secTime = parseSubSecTimeOriginal();
        if (secTime == INVALID_DATE_TIME) {
            return timeMillis;
        }

        // For example, a parsed time T with SubSecTimeOriginal "456789" gives T + 456.
        return timeMillis + secTime;
    }

    private long parseDateTimeOriginal(String timeZoneId) {
        String dateTime = getDateTimeOriginalValue();
        if (TextUtils.isEmpty(dateTime)) {
            return INVALID_DATE_TIME;
        }

        mFormatter.setTimeZone(TimeZone.getTimeZone(timeZoneId));

        Date date;
        try {
            date = mFormatter.parse(dateTime);
        } catch (ParseException e) {
            return INVALID_DATE_TIME;
        }
        return date.getTime();
    }

    private long parseSubSecTimeOriginal() {
        String milliSecond = getSubSecTimeOriginalValue();
        if (TextUtils.isEmpty(milliSecond)) {
            return INVALID_DATE_TIME;
        }
        // A value shorter than three characters, such as "5", is not used, so the caller falls
        // back to whole seconds.
        if (milliSecond.length() < LENGTH_MILLISECOND_BIT) {
            return INVALID_DATE_TIME;
        }

        // get first 3 digits from SubSecTimeOriginal tag
        milliSecond = milliSecond.substring(0, LENGTH_MILLISECOND_BIT);

        // Stays -1 when the three characters are not a number, so the caller treats the tag as
        // absent.
        long secTime = INVALID_DATE_TIME;
        try {
            secTime = Long.parseLong(milliSecond);
        } catch (NumberFormatException e) {
        }
        return secTime;
    }

    /**
     * A failure to read the tag is logged and treated as a missing value.
     */
    private String getDateTimeOriginalValue() {
        String[] datas = null;
        try {
            datas = mMetadata.getFieldValue(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL);
        } catch (ImageReadException e) {
            Logger.w("Failed to read image");
        }
        return getStringValue(datas);
    }

    private String getSubSecTimeOriginalValue() {
        String[] datas = null;
        try {
            datas = mMetadata.getFieldValue(ExifTagConstants.EXIF_TAG_SUB_SEC_TIME_ORIGINAL);
        } catch (ImageReadException e) {
            Logger.w("Failed to read image");
        }
        return getStringValue(datas);
    }

    /**
     * Only the first value is used. Null or empty becomes null, which callers test with
     * TextUtils.isEmpty.
     */
    private String getStringValue(String[] datas) {
        if (datas == null) {
            return null;
        }

        String value = datas[0];
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        return value;
    }
}
