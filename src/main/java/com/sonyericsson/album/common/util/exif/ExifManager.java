/*
 * Reads and rewrites date, time, timezone offset, GPS and orientation tags in image files. JPEGs
 * go through the JpegMetadata wrapper over Apache Commons Imaging, and Android's ExifInterface
 * handles non-JPEG offsets, single-tag lookups and location reads. Most writing methods follow one
 * path: check the path and that the file is non-empty, load JpegMetadata from it, set tags, then
 * pass the metadata to rewriteInplace, which writes a rewritten copy next to the original and
 * swaps it in. Date strings use the colon-separated yyyy:MM:dd HH:mm:ss form, built by hand from
 * android.text.format.Time fields and parsed with SimpleDateFormat. Read and write exceptions are
 * caught, logged and reported as false, null or an invalid offset.
 */
package com.sonyericsson.album.common.util.exif;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.text.format.Time;

import com.sonyericsson.album.common.io.FileUtils;
import com.sonyericsson.album.common.logging.Log;
import com.sonyericsson.album.common.util.DateTimeUtil;
import com.sonyericsson.album.common.util.DocumentProviderUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.common.RationalNumber;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.GpsTagConstants;
import org.apache.commons.imaging.formats.tiff.constants.TiffDirectoryType;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.taginfos.TagInfoAscii;

/**
 * Finds, creates and modifies Exif data in files.
 */
public final class ExifManager {

    /**
     * Suffix for the temporary copy that rewriteInplace writes in the same directory as the file
     * being rewritten.
     */
    private static final String SUFFIX_TEMP_FILE = ".rewrite-exif";

    private static final String TAG = "ExifManager";

    private static final boolean DEBUG = false;

    /**
     * Passed to JpegMetadata.rewrite on every rewrite, so all writers share the same setting.
     */
    private static final boolean SKIP_LOSSY = true;

    public static final long EPOCH = 0L;

    /**
     * A single NUL character, written as the latitude or longitude reference when the coordinate
     * is exactly zero and getCardinalDirection returns an empty string.
     */
    private static final String NO_DIRECTION = "\0";

    private static final String NORTH = "N";

    private static final String SOUTH = "S";

    private static final String EAST = "E";

    private static final String WEST = "W";

    /**
     * Shared parser for Exif date strings, using the default locale and the default time zone, so
     * parsed strings are read as device-local wall time. SimpleDateFormat keeps mutable parse
     * state, so getUTCTime locks on this instance. Writers build their strings by hand in
     * getDateTime(Time) and do not use it.
     */
    private static final SimpleDateFormat sDateTimeFormatter =
            new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault());

    /**
     * OffsetTime tag declared by hand for the Exif IFD with a fixed count of seven ASCII values.
     * That is enough for an offset such as +hh:mm plus its terminator. It is used by
     * setDateTimeOffset, getDateTimeOffset and the JPEG branch of setAllDateTimeAndOffset.
     */
    private static final TagInfoAscii sDateTimeOffsetInfo = new TagInfoAscii("OffsetTime",
            36880, 7, TiffDirectoryType.EXIF_DIRECTORY_EXIF_IFD);

    /**
     * Companion tag for the original-capture offset, written only by setAllDateTimeAndOffset.
     */
    private static final TagInfoAscii sDateTimeOffsetOriginalInfo = new TagInfoAscii("OffsetTimeOriginal",
            36881, 7,
            TiffDirectoryType.EXIF_DIRECTORY_EXIF_IFD);

    /**
     * Companion tag for the digitized offset, written only by setAllDateTimeAndOffset.
     */
    private static final TagInfoAscii sDateTimeOffsetDigitizedInfo = new TagInfoAscii("OffsetTimeDigitized",
            36882, 7,
            TiffDirectoryType.EXIF_DIRECTORY_EXIF_IFD);

    /**
     * getDateTimeOffset compares converted values against this, and reports a match as
     * DateTimeUtil.INVALID_OFFSET.
     */
    public static final long INVALID_OFFSET = -1L;

    /**
     * Every member is static, so no instances are created.
     */
    private ExifManager() {}

    /**
     * @param context
     * @param path
     * @param lat
     * @param lon
     * @param offset time used for the date and GPS time tags if the file has none
     * @return true if successful.
     */
    public static boolean updateGeoExif(Context context, String path, double lat, double lon, long offset) {
        // The GPS date and time are filled first (possibly also DateTime), then latitude,
        // longitude and their references, all in memory. A single rewriteInplace call at the end
        // writes everything to disk at once.
        try {
            if (TextUtils.isEmpty(path)) {
                return false;
            }
            File f = new File(path);
            // File.length is 0 both for an empty file and for one that does not exist, so this
            // check rejects both before parsing.
            if (f.length() == 0) {
                return false;
            }
            JpegMetadata metadata = new JpegMetadata(f);
            updateGpsTimeAndDate(metadata, offset);
            // Only the magnitude goes into the coordinate; the sign is carried by the N/S
            // reference tag.
            RationalNumber[] latRational = toDMS(lat);
            String latDirection = getCardinalDirection(lat, true);
            metadata.set(
                    GpsTagConstants.GPS_TAG_GPS_LATITUDE,
                    latRational);
            // A coordinate of exactly 0.0 has no hemisphere, so the NUL placeholder is written
            // instead of an empty reference string.
            if (!latDirection.isEmpty()) {
                metadata.set(
                        GpsTagConstants.GPS_TAG_GPS_LATITUDE_REF,
                        latDirection);
            } else {
                metadata.set(
                        GpsTagConstants.GPS_TAG_GPS_LATITUDE_REF,
                        NO_DIRECTION);
            }
            // Longitude repeats the latitude steps, but with east/west references chosen by
            // getCardinalDirection(lon, false).
            RationalNumber[] lonRational = toDMS(lon);
            String lonDirection = getCardinalDirection(lon, false);
            metadata.set(
                    GpsTagConstants.GPS_TAG_GPS_LONGITUDE,
                    lonRational);
            if (!lonDirection.isEmpty()) {
                metadata.set(
                        GpsTagConstants.GPS_TAG_GPS_LONGITUDE_REF,
                        lonDirection);
            } else {
                metadata.set(
                        GpsTagConstants.GPS_TAG_GPS_LONGITUDE_REF,
                        NO_DIRECTION);
            }
            rewriteInplace(context, metadata, f);
            return true;
        } catch (IOException ie) {
            Log.w(TAG, "Exception while setting EXIF", ie);
        } catch (ImageWriteException iw) {
            Log.d(TAG, "Exception while setting EXIF", iw);
        } catch (ImageReadException ir) {
            Log.d(TAG, "Exception while setting EXIF", ir);
        }
        return false;
    }

    /**
     * Copy Exif information to a new file
     * @param context
     * @param pathTo input path to Exif data
     * @param pathFrom input path to file to receive Exif data
     * @return true if successful.
     */
    public static boolean copyExif(Context context, String pathTo, String pathFrom) {
        try {
            // Metadata is read from the file at pathTo. The file at pathFrom is then rewritten
            // with that metadata around its own image data, because rewriteInplace passes its
            // target file to metadata.rewrite.
            File fileFrom = new File(pathTo);
            File fileTo = new File(pathFrom);

            JpegMetadata metadata = new JpegMetadata(fileFrom);

            // Unlike the other writers there is no empty-path or zero-length check, so a missing
            // source surfaces as an IOException or ImageReadException and gives false.
            rewriteInplace(context, metadata, fileTo);

            return true;
        } catch (IOException ie) {
            Log.w(TAG, "Error while copying Exif", ie);
        } catch (ImageReadException ir) {
            Log.d(TAG, "Error while copying Exif", ir);
        } catch (ImageWriteException iw) {
            Log.d(TAG, "Error while copying Exif", iw);
        }
        return false;
    }

    /**
     * Changes the orientation tag in the JPEG file
     * @param context
     * @param path path to the JPEG file
     * @param rotation the new rotation
     * @return true if successful.
     */
    public static boolean updateOrientation(Context context, String path, int rotation) {
        try {
            File f = new File(path);

            JpegMetadata metadata = new JpegMetadata(f);

            // Set the orientation in the EXIF data
            int degree;
            // Maps clockwise degrees to the standard Exif orientation codes: 0 to normal (1), 90
            // to rotate-90 (6), 180 to rotate-180 (3), 270 to rotate-270 (8). Any other value
            // throws IllegalArgumentException. That exception is not among the caught types, so it
            // propagates to the caller instead of returning false.
            switch (rotation) {
                case 0:
                    degree = 1;
                    break;
                case 90:
                    degree = 6;
                    break;
                case 180:
                    degree = 3;
                    break;
                case 270:
                    degree = 8;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid rotation");
            }

            // The orientation tag holds a short, hence the cast.
            metadata.set(TiffTagConstants.TIFF_TAG_ORIENTATION, (short)degree);

            rewriteInplace(context, metadata, f);

            return true;
        } catch (IOException ie) {
            Log.w(TAG, "Error while copying Exif", ie);
        } catch (ImageReadException ir) {
            Log.d(TAG, "Error while copying Exif", ir);
        } catch (ImageWriteException iw) {
            Log.d(TAG, "Error while copying Exif", iw);
        }
        return false;
    }

    /**
     * Returns the TIFF DateTime tag as epoch millis, reading the stored wall time in the device's
     * default zone. It returns null if the tag is absent or unparseable.
     */
    public static Long getDateTime(String filePath) {
        return getDateTime(filePath, /* utcTime= */ true);
    }

    /**
     * Returns the TIFF DateTime tag's wall-clock fields encoded as if they were UTC. This gives a
     * value free of the device zone, for display of local capture time.
     */
    public static Long getLocalDateTime(String filePath) {
        return getDateTime(filePath, /* utcTime= */ false);
    }

    private static Long getDateTime(String filePath, boolean utcTime) {
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        File f = new File(filePath);
        if (f.length() == 0) {
            return null;
        }
        try {
            JpegMetadata metadata = new JpegMetadata(f);
            // Only the TIFF DateTime tag is consulted; DateTimeOriginal and DateTimeDigitized are
            // ignored here.
            TiffField orgField = metadata.getOriginalInputField(TiffTagConstants.TIFF_TAG_DATE_TIME);
            if (orgField == null) {
                return null;
            }
            if (utcTime) {
                // getUTCTime parses in the default zone and only re-expresses the result in UTC
                // fields, so toMillis returns the same instant the default-zone parse produced.
                Time time = getUTCTime(asString(orgField));
                return null != time ? time.toMillis(false) : null;
            } else {
                String localDateTime = asString(orgField);
                // asString yields null when the field value is not a String, and that null is
                // passed through as the result.
                return null != localDateTime ? getLocalTime(localDateTime) : null;
            }
        } catch (ImageReadException e) {
            Log.d(TAG, "Error while reading Exif", e);
        } catch (IOException e) {
            Log.d(TAG, "Error while reading Exif", e);
        }
        return null;
    }

    @SuppressLint("SimpleDateFormat")
    private static Long getLocalTime(String dateTime) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        ParsePosition pp = new ParsePosition(0);
        Date date = formatter.parse(dateTime, pp);
        if (null == date) {
            return null;
        }
        // The parse fails if the ParsePosition records an error index; only a clean parse is
        // returned.
        if (pp.getErrorIndex() == -1) {
            return date.getTime();
        } else {
            return null;
        }

    }

    /**
     * Sets the DateTime tag in a JPEG file.
     */
    public static boolean setDateTime(Context context, String filePath, long dateTime) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File f = new File(filePath);
        if (f.length() == 0) {
            return false;
        }
        try {
            JpegMetadata m = new JpegMetadata(f);
            // Time.set(millis) fills fields in the device default zone, so the tag receives local
            // wall time in yyyy:MM:dd HH:mm:ss form.
            Time time = new Time();
            time.set(dateTime);
            m.set(TiffTagConstants.TIFF_TAG_DATE_TIME, getDateTime(time));
            rewriteInplace(context, m, f);
            return true;
        } catch (ImageReadException e) {
            Log.w(TAG, "Exception while setting EXIF DateTime", e);
        } catch (IOException e) {
            Log.w(TAG, "Exception while setting EXIF DateTime", e);
        } catch (ImageWriteException e) {
            Log.w(TAG, "Exception while setting EXIF DateTime", e);
        }
        return false;
    }

    /**
     * set all date and time related exif tags with the new time and timezone offset in Exif tags.
     * @param context
     * @param filePath
     * @param mediaItemTakenLocalMillis the epoch time in local timezone.
     * @param newOffsetMillis new offset in milliseconds
     * @return if succeed
     */
    public static boolean setAllDateTimeAndOffset(Context context,
                                                  @NonNull String filePath,
                                                  long mediaItemTakenLocalMillis,
                                                  long newOffsetMillis) {
        // Offsets rejected by DateTimeUtil return false before the file is touched. Accepted ones
        // are converted to the Exif offset string that the overload below writes verbatim.
        if (!DateTimeUtil.IsAvailableOffsetTime(newOffsetMillis)) {
            return false;
        }

        String newOffset = DateTimeUtil.convertTimeOffsetMillisToString(newOffsetMillis);
        return setAllDateTimeAndOffset(context, filePath, mediaItemTakenLocalMillis, newOffset);
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    private static boolean setAllDateTimeAndOffset(Context context,
                                                   @NonNull String filePath,
                                                   long mediaItemTakenLocalMillis,
                                                   @NonNull String newOffset) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File f = new File(filePath);
        if (f.length() == 0) {
            return false;
        }
        try {
            // The given millis are expanded into default-zone Time fields, and one formatted
            // string is reused for every date tag written.
            Time newDateTime = new Time();
            newDateTime.set(mediaItemTakenLocalMillis);
            String newDateTimeString = getDateTime(newDateTime);
            // Choosing the writer by file extension: JPEG names get all three date tags and all
            // three offset tags through JpegMetadata and rewriteInplace.
            if (FileUtils.isJpegFileExtension(filePath)) {
                JpegMetadata m = new JpegMetadata(f);
                m.set(TiffTagConstants.TIFF_TAG_DATE_TIME, newDateTimeString);
                m.set(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, newDateTimeString);
                m.set(ExifTagConstants.EXIF_TAG_DATE_TIME_DIGITIZED, newDateTimeString);
                m.set(sDateTimeOffsetInfo, newOffset);
                m.set(sDateTimeOffsetOriginalInfo, newOffset);
                m.set(sDateTimeOffsetDigitizedInfo, newOffset);
                rewriteInplace(context, m, f);
            } else {
                // For other files ExifInterface writes only DateTimeOriginal and
                // OffsetTimeOriginal and saves in place, without the temporary-file swap or the
                // last-modified restore.
                ExifInterface exifInterface = new ExifInterface(f);
                exifInterface.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, newDateTimeString);
                exifInterface.setAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL, newOffset);
                exifInterface.saveAttributes();
            }
            return true;
        } catch (ImageReadException e) {
            Log.w(TAG, "Exception while setting EXIF DateTime", e);
        } catch (IOException e) {
            Log.w(TAG, "Exception while setting EXIF DateTime", e);
        } catch (ImageWriteException e) {
            Log.w(TAG, "Exception while setting EXIF DateTime", e);
        }
        return false;
    }

    /**
     * Writes a rewritten copy of file into a temporary file in the same directory, then replaces
     * the original and restores its last-modified time. It throws IOException when the original
     * could not be replaced.
     */
    private static void rewriteInplace(Context context, JpegMetadata metadata, File file)
            throws IOException, ImageReadException, ImageWriteException {
        // Captured before any writing so the replaced file can get back its original timestamp.
        long lastModified = file.lastModified();
        boolean wasRemovableStorage = DocumentProviderUtils.needDocumentProcessing(file);
        File tempFile;
        Uri createDocument = null;
        FileOutputStream stream;
        if (wasRemovableStorage) {
            // On removable storage the temporary copy is a document created next to the original
            // through the document provider, so it gets a fixed name rather than the random one
            // from createTempFile. If the document or its stream cannot be created, the method
            // throws an IOException without rewriting.
            tempFile = new File(file.getParentFile(), file.getName() + SUFFIX_TEMP_FILE);
            createDocument = DocumentProviderUtils.createDocument(context, tempFile);
            if (createDocument == null) {
                throw new IOException("Could not create temporary file " + tempFile);
            }
            stream = DocumentProviderUtils.getOutputStream(context, createDocument);
            if (stream == null) {
                DocumentProviderUtils.deleteDocument(context, createDocument);
                throw new IOException("Could not open temporary file " + tempFile);
            }
        } else {
            // createTempFile in the same parent directory keeps the temporary file on the same
            // filesystem, which renameTo below relies on to replace the original.
            tempFile = File.createTempFile(file.getName(), SUFFIX_TEMP_FILE, file.getParentFile());
            stream = new FileOutputStream(tempFile);
        }

        boolean success = false;
        boolean deleteTemp = true;
        try {
            try {
                // The image data is read from file while the new metadata is written into the
                // stream. Closing the stream in the inner finally ensures the temporary copy is
                // complete before it replaces anything.
                metadata.rewrite(file, stream, SKIP_LOSSY);
                stream.flush();
            } finally {
                stream.close();
            }
            if (!wasRemovableStorage) {
                // On ordinary storage the rename itself is the replacement; if it fails, success
                // stays false and the temporary file is deleted in the outer finally.
                success = tempFile.renameTo(file);
            } else {
                boolean copySuccess = false;
                FileOutputStream originalFileOutputStream = null;
                // On removable storage the original cannot be renamed over, so its bytes are
                // overwritten by copying the temporary document into an output stream opened
                // through the document provider.
                Uri input = DocumentProviderUtils.convertTreeUri(context, file);
                if (input != null) {
                    originalFileOutputStream = DocumentProviderUtils.getOutputStream(context, input);
                }
                if (originalFileOutputStream != null) {
                    copySuccess = FileUtils.copyFile(tempFile, originalFileOutputStream);
                    success = copySuccess;
                }
                Uri tempDocument = null;
                // Only when the original's stream opened but the copy failed is the temporary
                // document renamed to the original's name and kept. If the stream never opened,
                // deleteTemp stays true and the temporary document is removed.
                if (originalFileOutputStream != null && !copySuccess) {
                    // Copy failed, keep the temporary document and give it the original name
                    tempDocument = DocumentProviderUtils.convertTreeUri(context, tempFile);
                    deleteTemp = false;
                }
                if (tempDocument != null) {
                    DocumentProviderUtils.renameDocument(context, tempDocument, file.getName());
                }
            }
            // Throwing here still runs the finally block below, so cleanup happens on every
            // failure path.
            if (!success) {
                throw new IOException("Could not replace file " + file);
            }
            if (!file.setLastModified(lastModified)) {
                Log.w(TAG, "Failed to set last modified time to " + file.getAbsolutePath());
            }
        } finally {
            // Removable storage deletes the temporary document whenever deleteTemp is set,
            // including after a successful copy, because its bytes already live in the original.
            // Ordinary storage deletes only on failure, since on success the temporary file has
            // been renamed into place.
            if (wasRemovableStorage) {
                if (deleteTemp) {
                    if (!DocumentProviderUtils.deleteDocument(context, createDocument)) {
                        Log.w(TAG, "Could not delete temporary file " + tempFile.getAbsolutePath());
                    }
                }
            } else {
                if (!success && !tempFile.delete()) {
                    Log.w(TAG, "Could not delete temporary file " + tempFile.getAbsolutePath());
                }
            }
        }
    }

    /**
     * GPS tags are filled only when the date stamp or the time stamp is missing; if both exist the
     * file is left as is.
     */
    private static void updateGpsTimeAndDate(JpegMetadata metadata, long timeStamp) throws ImageReadException,
            ImageWriteException {
        TiffField gpsDate = metadata.getOriginalInputField(GpsTagConstants.GPS_TAG_GPS_DATE_STAMP);
        TiffField gpsTime = metadata.getOriginalInputField(GpsTagConstants.GPS_TAG_GPS_TIME_STAMP);
        if (gpsDate == null || gpsTime == null) {
            TiffField time = metadata.getOriginalInputField(TiffTagConstants.TIFF_TAG_DATE_TIME);
            Time t = new Time();
            if (time != null) {
                // No GPS tag, but we have general date+time, use that (it is associated to the
                // files raw exif tags which came from the camera)
                Time timeUtc = getUTCTime(asString(time));
                // A DateTime string that does not parse leaves the GPS tags unset; timeStamp is
                // not used as a fallback in that case.
                if (timeUtc != null) {
                    metadata.set(GpsTagConstants.GPS_TAG_GPS_DATE_STAMP, getGpsDate(timeUtc));
                    metadata.set(GpsTagConstants.GPS_TAG_GPS_TIME_STAMP, getGpsTimeRational(timeUtc));
                }
            } else {
                // No timestamp exists, use the given timestamp
                // set the date of the add time
                t.set(timeStamp);
                // DateTime is written from timeStamp in the device default zone before the switch,
                // so it holds local wall time while the GPS tags hold UTC.
                metadata.set(TiffTagConstants.TIFF_TAG_DATE_TIME, getDateTime(t));

                // Switch to UTC to set GPS date+time tags
                t.switchTimezone("UTC");
                metadata.set(GpsTagConstants.GPS_TAG_GPS_DATE_STAMP, getGpsDate(t));
                metadata.set(GpsTagConstants.GPS_TAG_GPS_TIME_STAMP, getGpsTimeRational(t));
            }
        }
    }

    /**
     * Returns null for any non-String field value, so callers see a malformed tag the same way as
     * a missing one.
     */
    private static String asString(TiffField field) throws ImageReadException {
        Object value = field.getValue();
        if (value == null || !(value instanceof String)) {
            return null;
        }
        return (String)value;
    }

    /**
     * Parses an Exif date string as default-zone wall time and returns a Time holding that instant
     * with UTC fields. It returns null for empty input or a parse error.
     */
    private static Time getUTCTime(String dateTime) {
        if (TextUtils.isEmpty(dateTime)) {
            return null;
        }

        ParsePosition pp = new ParsePosition(0);
        Date date;
        // synchronise on the shared formatter so it isn't used in parallel,
        // otherwise parsing fails
        synchronized (sDateTimeFormatter) {
            date = sDateTimeFormatter.parse(dateTime, pp);
        }

        if (date == null) {
            return null;
        }

        if (pp.getErrorIndex() == -1) {
            Time t = new Time();
            t.set(date.getTime());
            // Move to UTC to prepare for GPS date+time tags
            t.switchTimezone("UTC");
            return t;
        } else {
            return null;
        }
    }

    /**
     * Time.month is zero-based, so it is incremented before formatting. Month field 2 with
     * monthDay 7 gives year followed by ":03:07". Month and day are zero-padded to two digits; the
     * year is appended unpadded.
     */
    private static String getGpsDate(Time t) {
        StringBuilder sb = new StringBuilder();
        int year = t.year;
        int month = t.month;
        int day = t.monthDay;
        month++;
        sb.append(year).append(":").append(month < 10 ? "0" + month : String.valueOf(month))
                .append(":").append(day < 10 ? "0" + day : String.valueOf(day));
        return sb.toString();
    }

    /**
     * Each of hour, minute and second becomes a whole-number rational over 1, the three-part form
     * of the GPS time stamp.
     */
    private static RationalNumber[] getGpsTimeRational(Time t) {
        return new RationalNumber[] {new RationalNumber(t.hour, 1),
                new RationalNumber(t.minute, 1), new RationalNumber(t.second, 1)};
    }

    /**
     * Zero-pads each field to two digits, so hour 9, minute 5, second 30 becomes "09:05:30".
     */
    private static String getGpsTime(Time t) {
        StringBuilder sb = new StringBuilder();
        if (t.hour < 10) {
            sb.append("0");
        }
        sb.append(t.hour);
        sb.append(":");
        if (t.minute < 10) {
            sb.append("0");
        }
        sb.append(t.minute);
        sb.append(":");
        if (t.second < 10) {
            sb.append("0");
        }
        sb.append(t.second);
        return sb.toString();
    }

    /**
     * Joins the date and time parts with a space, giving the same yyyy:MM:dd HH:mm:ss layout that
     * sDateTimeFormatter parses.
     */
    private static String getDateTime(Time t) {
        return getGpsDate(t) + " " + getGpsTime(t);
    }

    /**
     * Zero, including negative zero, yields an empty string. Otherwise the sign picks the
     * hemisphere, with positive values being north for latitude and east for longitude.
     */
    private static String getCardinalDirection(double latitude, boolean isLatitude) {
        if (latitude == 0.0) return "";
        if (isLatitude) {
            // Latitude is measured from 0° up to 90° north or south of the Equator.
            return latitude > 0 ? NORTH : SOUTH;
        } else { // Longitude
            // Longitude is measured up to 180° east or west from the prime meridian.
            return latitude > 0 ? EAST : WEST;
        }
    }

    /**
     * Splits the absolute value into whole degrees, whole minutes and seconds in thousandths,
     * dropping the sign. Example: 12.345678 gives 12 degrees. The fraction 0.345678 times 60 is
     * 20.74068, so 20 minutes. The remainder 0.74068 times 60 is 44.4408 seconds, and times 1000
     * that rounds to 44441, stored as 44441/1000.
     */
    private static RationalNumber[] toDMS(double position) {
        double absPos = Math.abs(position);
        int degrees = (int)absPos;
        int minutes = (int)(Math.abs((absPos - degrees) * 60));
        int seconds = (int)(Math.round(Math.abs((Math.abs((absPos - degrees) * 60) - minutes) * 60) * 1000));
        return new RationalNumber[] {new RationalNumber(degrees, 1),
                new RationalNumber(minutes, 1), new RationalNumber(seconds, 1000)};
    }

    /**
     * Reads the timezone offset (offset time in exif) tag in a file.
     */
    public static long getDateTimeOffset(String filePath) {
        // Every failure path, whether empty path, empty file, missing tag or read error, returns
        // DateTimeUtil.INVALID_OFFSET.
        if (TextUtils.isEmpty(filePath)) {
            return DateTimeUtil.INVALID_OFFSET;
        }
        File f = new File(filePath);
        if (f.length() == 0) {
            return DateTimeUtil.INVALID_OFFSET;
        }

        try {
            JpegMetadata metadata = new JpegMetadata(f);
            // Only the OffsetTime tag is read; OffsetTimeOriginal and OffsetTimeDigitized are not
            // consulted.
            TiffField orgField = metadata.getOriginalInputField(sDateTimeOffsetInfo);
            if (orgField == null) {
                return DateTimeUtil.INVALID_OFFSET;
            } else {
                long offset = DateTimeUtil.convertTimeOffsetStringToMillis(asString(orgField));
                return offset != INVALID_OFFSET ? offset : DateTimeUtil.INVALID_OFFSET;
            }
        } catch (ImageReadException e) {
            Log.d(TAG, "Error while reading Exif", e);
        } catch (IOException e) {
            Log.d(TAG, "Error while reading Exif", e);
        }
        return DateTimeUtil.INVALID_OFFSET;
    }

    /**
     * Sets the OffsetTime tag in a JPEG file.
     */
    public static boolean setDateTimeOffset(Context context, String filePath, String dateTimeOffset) {
        // An empty offset string is rejected up front, so an existing OffsetTime tag is never
        // overwritten with nothing.
        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(dateTimeOffset)) {
            return false;
        }
        File f = new File(filePath);
        if (f.length() == 0) {
            return false;
        }
        try {
            JpegMetadata m = new JpegMetadata(f);
            // Only OffsetTime is set, so the original and digitized offsets keep whatever values
            // the file already had.
            m.set(sDateTimeOffsetInfo, dateTimeOffset);
            rewriteInplace(context, m, f);
            return true;
        } catch (ImageWriteException e) {
            Log.w(TAG, "Exception while setting EXIF OffsetTime", e);
        } catch (IOException e) {
            Log.w(TAG, "Exception while setting EXIF OffsetTime", e);
        } catch (ImageReadException e) {
            Log.w(TAG, "Exception while setting EXIF OffsetTime", e);
        }
        return false;
    }

    /**
     * Check if an image contains Exif metadata or not.
     */
    public static boolean hasExifMetadata(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File f = new File(filePath);
        if (f.length() == 0) {
            return false;
        }
        try {
            JpegMetadata m = new JpegMetadata(f);
            // Reports the wrapper's own metadata check. Any read or parse error counts as having
            // no metadata.
            return m.hasMetadata();
        } catch (ImageReadException e) {
            Log.w(TAG, "Exception while setting EXIF DateTime", e);
        } catch (IOException e) {
            Log.w(TAG, "Exception while setting EXIF DateTime", e);
        }
        return false;
    }

    /**
     * Extract location from an image.
     *
     * @param filePath path of the image
     * @param latLong array where to save latitude/longitude
     */
    public static void getLatLong(@NonNull String filePath, float[] latLong) {
        // ExifInterface writes latitude to index 0 and longitude to index 1 when the file has
        // location data, so latLong needs room for at least two values. Its boolean result is not
        // used, and an I/O failure is only logged, leaving the array as passed in.
        try {
            ExifInterface exif = new ExifInterface(filePath);
            exif.getLatLong(latLong);
        } catch (IOException e) {
            Log.w(TAG, "Exception while fetching EXIF location data", e);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static boolean hasExifTag(String filePath, String tag) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File f = new File(filePath);
        if (f.length() == 0) {
            return false;
        }

        // Starts false so a constructor IOException, which is swallowed, reports the tag as
        // absent.
        boolean hasExifTag = false;
        try {
            ExifInterface exifInterface = new ExifInterface(f);
            // A tag present with an empty value counts as absent.
            hasExifTag = !TextUtils.isEmpty(exifInterface.getAttribute(tag));
        } catch (IOException e) {
            // do nothing
        }

        return hasExifTag;
    }

    public static int degreeOrientationToExif(int degrees) {
        // Unlike updateOrientation, unknown angles do not throw; anything other than 90, 180 or
        // 270, such as 45, maps to normal orientation.
        switch (degrees) {
            case 90:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case 180:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case 270:
                return ExifInterface.ORIENTATION_ROTATE_270;
            case 0:
            default:
                return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    public static int exifOrientationToDegrees(int exifOrientation) {
        // Mirrored orientations report only their rotation: flip-vertical counts as 180,
        // transverse as 270 and transpose as 90. Flip-horizontal, undefined and unknown codes give
        // 0.
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_NORMAL:
            case ExifInterface.ORIENTATION_UNDEFINED:
                return 0;
            case ExifInterface.ORIENTATION_ROTATE_180:
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return 270;
            case ExifInterface.ORIENTATION_ROTATE_90:
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return 90;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
            default:
                return 0;
        }
    }

}
