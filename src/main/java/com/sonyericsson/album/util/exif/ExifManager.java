package com.sonyericsson.album.util.exif;

import android.text.TextUtils;
import android.text.format.Time;

import com.sonyericsson.album.common.util.exif.JpegMetadata;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.places.overlay.MarkerItem;
import com.sonyericsson.album.util.Debug;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.common.RationalNumber;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.constants.GpsTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;

/**
 * A convenience class for working with Exif in JPEG images.
 */
public final class ExifManager {

    private static final String NORTH = "N";
    private static final String SOUTH = "S";
    private static final String EAST = "E";
    private static final String WEST = "W";

    // For some reason the direction reference is not nullable in the exif.
    private static final String NO_DIRECTION = "\0";

    // If we should preserve the original jpeg compression or not.
    private static final boolean SKIP_LOSSY = true;

    /**
     * Suffix of the temporary file that rewriteInplace writes beside the target before swapping it
     * in.
     */
    private static final String SUFFIX_TEMP_FILE = ".rewrite-exif";

    /**
     * SimpleDateFormat is not thread-safe, so every use is synchronized on this instance. Exif
     * DateTime carries no zone, so it is parsed in the device's default time zone.
     */
    private static final SimpleDateFormat sDateTimeFormatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss",
            Locale.getDefault());

    /**
     * Writes latitude and longitude GPS Exif to a list of JPEG files.
     *
     * @param items List of files to update.
     * @param latitude Latitude to be set.
     * @param longitude Longitude to be set.
     * @return Updated all the files successfully.
     */
    public static boolean updateGeoExif(final List<MarkerItem> items,
            final double latitude, final double longitude) {
        // An empty list reports false. The loop carries on past a failed file so every file is
        // attempted, and a single failure makes the whole call false.
        boolean success = items.size() > 0;
        for (final MarkerItem item : items) {
            final boolean updated = updateGeoExif(item.getPath(), latitude, longitude,
                    item.getDateTaken());
            if (!updated) {
                success = false;
            }
        }
        return success;
    }

    /**
     * Writes latitude and longitude GPS Exif to a JPEG file.
     *
     * @param filepath JPEG file path to be modified.
     * @param latitude Latitude to be set.
     * @param longitude Longitude to be set.
     * @param dateTaken Date the image was taken.
     * @return Success if updated the Exif metadata.
     */
    public static boolean updateGeoExif(final String filepath, final double latitude, final double longitude,
            final long dateTaken) {

        try {
            if (TextUtils.isEmpty(filepath)) {
                return false;
            }

            final File file = new File(filepath);
            // File.length() is 0 for a missing file as well as an empty one, so both are rejected
            // before any parsing.
            if (file.length() == 0) {
                return false;
            }

            JpegMetadata jpegMetadata = new JpegMetadata(file);

            // Update time and date values
            updateGpsTimeAndDate(jpegMetadata, dateTaken);

            // Latitude.
            final RationalNumber[] gpsLatitudeDMS = toDMS(latitude);
            // toDMS drops the sign, so the hemisphere is carried only by this reference tag. For
            // example, -33.5 gives 33°30'0" with "S".
            final String latitudeRef = getCardinalDirection(latitude, true);

            jpegMetadata.set(GpsTagConstants.GPS_TAG_GPS_LATITUDE, gpsLatitudeDMS);
            // A coordinate of exactly 0 has no direction, and NO_DIRECTION is written in place of
            // leaving the tag out.
            if (!latitudeRef.isEmpty()) {
                jpegMetadata.set(GpsTagConstants.GPS_TAG_GPS_LATITUDE_REF, latitudeRef);
            } else {
                jpegMetadata.set(GpsTagConstants.GPS_TAG_GPS_LATITUDE_REF, NO_DIRECTION);
            }

            // Longitude.
            final RationalNumber[] gpsLongitudeDMS = toDMS(longitude);
            final String longitudeRef = getCardinalDirection(longitude, false);

            jpegMetadata.set(GpsTagConstants.GPS_TAG_GPS_LONGITUDE, gpsLongitudeDMS);
            if (!longitudeRef.isEmpty()) {
                jpegMetadata.set(GpsTagConstants.GPS_TAG_GPS_LONGITUDE_REF, longitudeRef);
            } else {
                jpegMetadata.set(GpsTagConstants.GPS_TAG_GPS_LONGITUDE_REF, NO_DIRECTION);
            }

            // Rewrite Exif.
            rewriteInplace(jpegMetadata, file);
            Logger.d("New EXIF tags set: " + filepath);
            return true;
        } catch (final IOException e) {
            // IOException is logged as a warning and the Imaging exceptions at debug level; every
            // failure returns false.
            Logger.w("Exception while setting EXIF", e);
        } catch (final ImageWriteException e) {
            Logger.d("Exception while setting EXIF", e);
        } catch (final ImageReadException e) {
            Logger.d("Exception while setting EXIF", e);
        }
        return false;
    }

    /**
     * Copies Exif from one jpeg file to another.
     *
     * @param inFile The input file.
     * @param outFile The output file.
     * @return Success if copied the Exif metadata.
     */
    public static boolean copyExif(final String inFile, final String outFile) {
        try {
            // Metadata is taken from inFile and image data from outFile. outFile is then replaced
            // by the merged result.
            final File inputMetadata = new File(inFile);
            final File fileWithImageData = new File(outFile);
            final JpegMetadata inJpegMetadata = new JpegMetadata(inputMetadata);

            // Rewrite Exif.
            rewriteInplace(inJpegMetadata, fileWithImageData);
            return true;
        } catch (IOException e) {
            Logger.w("Error while copying Exif", e);
        } catch (ImageReadException e) {
            Logger.d("Error while copying Exif", e);
        } catch (ImageWriteException e) {
            Logger.d("Error while copying Exif", e);
        }
        return false;
    }

    /**
     * Update the Exif orientation field.
     *
     * @param fileUri The input file.
     * @param rotation How much to rotate.
     * @return Success if updated the Exif metadata.
     */
    public static boolean updateOrientation(final String fileUri, final int rotation) {
        try {
            final File toModify = new File(fileUri);
            final JpegMetadata inJpegMetadata = new JpegMetadata(toModify);
            final short orientation;
            // Maps degrees to Exif orientation as 0→1, 90→6, 180→3, 270→8. Any other value throws
            // IllegalArgumentException, which is not caught here and reaches the caller.
            switch (rotation) {
                case 0:
                    orientation = (short) 1;
                    break;
                case 90:
                    orientation = (short) 6;
                    break;
                case 180:
                    orientation = (short) 3;
                    break;
                case 270:
                    orientation = (short) 8;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid rotation");
            }
            inJpegMetadata.set(TiffTagConstants.TIFF_TAG_ORIENTATION, orientation);
            rewriteInplace(inJpegMetadata, toModify);
            return true;
        } catch (IOException e) {
            Logger.w("Error while copying Exif", e);
        } catch (ImageReadException e) {
            Logger.d("Error while copying Exif", e);
        } catch (ImageWriteException e) {
            Logger.d("Error while copying Exif", e);
        }
        return false;
    }

    /**
     * Reads the DateTime from a JPEG file.
     *
     * @param filePath The file to read.
     * @return Date time in milliseconds.
     */
    public static long getDateTime(final String filePath) {
        // Returns 0 for an empty path, an empty or missing file, an absent DateTime tag, or a read
        // error.
        long dateTime = 0;

        try {
            if (!TextUtils.isEmpty(filePath)) {
                final File file = new File(filePath);
                if (file.length() != 0) {
                final JpegMetadata jpegMetadata = new JpegMetadata(file);
                final TiffField originalDatetimeField =
                        jpegMetadata.getOriginalInputField(TiffTagConstants.TIFF_TAG_DATE_TIME);

                if (originalDatetimeField != null) {
                        // asString yields null for a non-string value, and getUTCTime then returns
                        // a Time with no value set.
                        Time utcTime = getUTCTime(asString(originalDatetimeField));
                    dateTime = utcTime.toMillis(false);
                }
            }
            }
        } catch (ImageReadException e) {
            Logger.d("Error while reading Exif", e);
        } catch (IOException e) {
            Logger.d("Error while reading Exif", e);
        }

        return dateTime;
    }

    /**
     * Writes DateTime into a JPEG file.
     *
     * @param filepath The file to write.
     * @param dateTaken The date time in milliseconds.
     * @return Whether the DateTime was written.
     */
    public static boolean setDateTime(final String filepath, final long dateTaken) {
        boolean updated = false;

        try {
            if (!TextUtils.isEmpty(filepath)) {
                final File file = new File(filepath);
                if (file.length() != 0) {
                    JpegMetadata jpegMetadata = new JpegMetadata(file);
                    final Time time = new Time();
                    time.set(dateTaken);

                    // A dateTaken equal to the epoch counts as no date: nothing is written and
                    // false is returned.
                    if (!Time.isEpoch(time)) {
                        jpegMetadata.set(TiffTagConstants.TIFF_TAG_DATE_TIME, getDateTime(time));
                        rewriteInplace(jpegMetadata, file);
                        updated = true;
                    }
                }
            }
        } catch (ImageReadException e) {
            Logger.w("Exception while setting EXIF DateTime", e);
        } catch (IOException e) {
            Logger.w("Exception while setting EXIF DateTime", e);
        } catch (ImageWriteException e) {
            Logger.w("Exception while setting EXIF DateTime", e);
        }

        return updated;
    }

    /**
     * Translate from the Exif orientation integers to degrees.
     * @param exifOrientation See {@link ExifInterface#TAG_ORIENTATION}
     * @return 0, 90, 180 or 270
     */
    public static int exifOrientationToDegrees(int exifOrientation) {
        // CHECKSTYLE:OFF
        switch(exifOrientation) {
            // The mirrored orientations 4, 5 and 7 share the angle of 3, 6 and 8, so the flip is
            // lost. Values 1, 2 and anything unknown give 0.
            case 3:
            case 4:
                return 180;

            case 5:
            case 6:
                return 90;

            case 7:
            case 8:
                return 270;
        }
        return 0;
        // CHECKSTYLE:ON
    }

    /**
     * Translate from degrees to Exif orientation integers.
     * @param degrees 0, 90, 180 or 270
     * @return constant, see {@link ExifInterface#TAG_ORIENTATION}
     */
    public static int degreeOrientationToExif(int degrees) {
        // CHECKSTYLE:OFF
        switch(degrees) {
            // This is the inverse of the mapping above. Any value other than 90, 180 or 270
            // becomes 1, whereas updateOrientation throws for such values.
            case 90: return 6;
            case 180: return 3;
            case 270: return 8;
        }
        return 1;
        // CHECKSTYLE:ON
    }

    /**
     * Private constructor since this is a utility class.
     */
    private ExifManager() {
    }

    private static void rewriteInplace(final JpegMetadata jpegMetadata, final File inputFile)
            throws IOException, ImageReadException, ImageWriteException {
        // The time is read before writing so that the replaced file keeps its original
        // modification time.
        final long lastModTime = inputFile.lastModified();
        // The temporary file is created in the target's own directory so that renameTo replaces
        // the target within one file system.
        final File outFile = File.createTempFile(inputFile.getName(), SUFFIX_TEMP_FILE,
                inputFile.getParentFile());
        final FileOutputStream fos = new FileOutputStream(outFile);
        boolean success = false;
        try {
            // The stream is closed before the rename so that every byte is written when the files
            // are swapped.
            try {
                jpegMetadata.rewrite(inputFile, fos, SKIP_LOSSY);
                fos.flush();
            } finally {
                fos.close();
            }

            // success is set only by the rename. Any earlier exception leaves it false, and the
            // finally block then deletes the temporary file.
            success = outFile.renameTo(inputFile);
            if (!success) {
                throw new IOException("Could not replace file " + inputFile);
            }

            // A failure to restore the time is only logged; the rewrite still counts as done.
            if (!inputFile.setLastModified(lastModTime)) {
                Logger.w("Failed to set last modified time to " + inputFile.getAbsolutePath());
            }
        } finally {
            if (!success && !outFile.delete()) {
                Logger.w("Could not delete temporary file " + outFile.getAbsolutePath());
            }
        }
    }

    /**
     * Updates GPS date and time stamps and writes if needed or adds new ones if not available.
     *
     * @param jpegMetadata The metadata to update.
     * @param dateTaken The date taken in milliseconds
     * @throws ImageReadException
     * @throws ImageWriteException
     */
    private static void updateGpsTimeAndDate(final JpegMetadata jpegMetadata, final long dateTaken)
            throws ImageReadException, ImageWriteException {
        TiffField originalGpsDateField = jpegMetadata.getOriginalInputField(GpsTagConstants.GPS_TAG_GPS_DATE_STAMP);
        TiffField originalGpsTimeField = jpegMetadata.getOriginalInputField(GpsTagConstants.GPS_TAG_GPS_TIME_STAMP);

        // Existing GPS stamps are kept. New ones are written only when the date stamp or the time
        // stamp is missing.
        if ((originalGpsDateField == null) || (originalGpsTimeField == null)) {
            TiffField originalDatetimeField =
                    jpegMetadata.getOriginalInputField(TiffTagConstants.TIFF_TAG_DATE_TIME);

            Time time = new Time();

            // When a DateTime tag exists, the GPS stamps are derived from it after conversion to
            // UTC. DateTime itself is not changed.
            if (originalDatetimeField != null) {
                time = getUTCTime(asString(originalDatetimeField));

                // An unparsable DateTime yields a Time with no value set, and that case is skipped
                // here.
                if (!Time.isEpoch(time)) {
                    jpegMetadata.set(GpsTagConstants.GPS_TAG_GPS_DATE_STAMP, getGpsDate(time));
                    jpegMetadata.set(GpsTagConstants.GPS_TAG_GPS_TIME_STAMP, getGpsTimeRational(time));
                }

            } else {
                // Without DateTime, dateTaken supplies both values. DateTime is written in local
                // time first, and only then does the Time switch to UTC for the GPS stamps.
                // Reversing these steps would store DateTime in UTC.
                time.set(dateTaken);
                if (!Time.isEpoch(time)) {
                    jpegMetadata.set(TiffTagConstants.TIFF_TAG_DATE_TIME, getDateTime(time));
                    time.switchTimezone("UTC");

                    jpegMetadata.set(GpsTagConstants.GPS_TAG_GPS_DATE_STAMP, getGpsDate(time));
                    jpegMetadata.set(GpsTagConstants.GPS_TAG_GPS_TIME_STAMP, getGpsTimeRational(time));
                }
            }
        }
    }

    /**
     * @param field The field to read.
     * @return Field String value.
     * @throws ImageReadException
     */
    private static String asString(TiffField field) throws ImageReadException {
        Object v = field.getValue();
        // A non-string value gives null; instanceof already excludes null.
        return (v != null && v instanceof String) ? (String) v : null;
    }

    private static Time getUTCTime(String string) {
        Time time = new Time();

        if (!TextUtils.isEmpty(string)) {
            ParsePosition parsePosition = new ParsePosition(0);
            Date parsedTime;

            synchronized (sDateTimeFormatter) {
                parsedTime = sDateTimeFormatter.parse(string, parsePosition);
            }

            // On a parse failure the error is logged and the Time is returned as constructed, with
            // no value set.
            if (parsePosition.getErrorIndex() == -1) {
                // The string is parsed in the default zone and then switched to UTC, so the clock
                // fields shift by the zone offset. For example, 12:00 parsed at UTC+2 reads 10:00.
                time.set(parsedTime.getTime());
                time.switchTimezone("UTC");
            } else {
                Logger.d(Debug.Log.format(ExifManager.class,
                        "parse error at " + parsePosition.getErrorIndex() +
                        " from  " + string));
            }
        }

        return time;
    }

    /**
     * @param time The time to format.
     * @return A String with {@link android.text.format.Time} date.
     */
    private static String getGpsDate(Time time) {
        final StringBuilder gpsDate = new StringBuilder();
        final int year = time.year;
        final int month = time.month;
        final int day = time.monthDay;
        gpsDate.append(year);
        gpsDate.append(":");
        final String monthString;
        // Time.month is zero-based, so 1 is added. Month and day are both padded to two digits, so
        // month 2 and day 5 give "03:05".
        if (month + 1 < 10) {
            monthString = "0" + (month + 1);
        } else {
            monthString = String.valueOf(month + 1);
        }
        gpsDate.append(monthString);
        gpsDate.append(":");

        final String dayString;
        if (day < 10) {
            dayString = "0" + day;
        } else {
            dayString = String.valueOf(day);
        }
        gpsDate.append(dayString);
        return gpsDate.toString();
    }

    /**
     * Extract hours minutes and seconds.
     *
     * @param time The time to parse.
     * @return GPS timestamp format.
     */
    private static RationalNumber[] getGpsTimeRational(final Time time) {

        // Each part is a whole number over a denominator of 1, so sub-second precision is lost.
        return new RationalNumber[] {
                new RationalNumber(time.hour, 1),
                new RationalNumber(time.minute, 1),
                new RationalNumber(time.second, 1) };
    }

    /**
     * Extract hours minutes and seconds.
     *
     * @param time The time to parse.
     * @return GPS timestamp format.
     */
    private static String getGpsTime(final Time time) {
        final StringBuilder gpsTime = new StringBuilder();
        // Pad with a leading 0 if smaller than 10.
        if (time.hour < 10) {
            gpsTime.append("0");
        }
        gpsTime.append(time.hour);
        gpsTime.append(":");
        if (time.minute < 10) {
            gpsTime.append("0");
        }
        gpsTime.append(time.minute);
        gpsTime.append(":");
        if (time.second < 10) {
            gpsTime.append("0");
        }
        gpsTime.append(time.second);
        return gpsTime.toString();
    }

    /**
     * @param time The time to parse.
     * @return A String with {@link android.text.format.Time} date in Exif format.
     */
    private static String getDateTime(final Time time) {
        // Produces the Exif "yyyy:MM:dd HH:mm:ss" layout, which is the same pattern
        // sDateTimeFormatter parses.
        return getGpsDate(time) + " " + getGpsTime(time);
    }

    /**
     * Transforms degrees into rational degrees, minute and seconds to be used as Exif.
     *
     * @param coordinate Coordinate in degrees.
     * @return The coordinates in rational degrees, minute and seconds.
     */
    private static RationalNumber[] toDMS(final double coordinate) {
        // Worked example: 59.3293 gives 59 degrees. 0.3293 × 60 = 19.758 gives 19 minutes. 0.758 ×
        // 60 = 45.48 seconds, stored as 45480/1000.
        final double coord = Math.abs(coordinate);
        final int degrees = (int) coord;
        final double degreesFromDecimal = Math.abs(coord - degrees);
        final double minutesFromDecimals = Math.abs(degreesFromDecimal * 60);
        // Seconds are rounded to thousandths and kept as a count over a denominator of 1000.
        final double secondsFromDecimals = Math.round((minutesFromDecimals - (int) minutesFromDecimals) * 60 * 1000);

        final RationalNumber[] rationalDMS = { new RationalNumber(degrees, 1),
                new RationalNumber((int) minutesFromDecimals, 1),
                new RationalNumber((int) secondsFromDecimals, 1000) };
        return rationalDMS;
    }

    private static String getCardinalDirection(final double position, final boolean isLatitude) {
        String result = "";
        // A position of 0 maps to an empty string, which the callers replace with NO_DIRECTION.
        if (position != 0) {
            if (isLatitude) {
                if (position > 0) {
                    result = NORTH;
                } else {
                    result = SOUTH;
                }
            } else {
                if (position > 0) {
                    result = EAST;
                } else {
                    result = WEST;
                }
            }
        }
        return result;
    }

}
