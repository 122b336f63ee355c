/*
 * Builds the list of labelled details shown for one album item: path, storage, size, EXIF camera
 * data, duration, date, title and the place it was taken. setItem() clears the previous entries
 * and synchronously fills a TreeMap keyed by Key values. Meanwhile a GeoNameSearcher looks up city
 * and country in the background and adds them later through its callback, then notifies the
 * OnChangeListener. getDetails() copies the map's values in ascending key order. destroy() nulls
 * the context and listener and closes the searcher, so setItem() needs a manager that has not been
 * destroyed.
 */
package com.sonyericsson.album;

import android.content.Context;
import android.content.res.Resources;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.common.util.DateFormatter;
import com.sonyericsson.album.common.util.exif.ExifManager;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.GeoNameSearcher;
import com.sonyericsson.album.settings.AppPermissionSettings;
import com.sonyericsson.album.settings.Permission;
import com.sonyericsson.album.ui.AlbumThemeManager;
import com.sonyericsson.album.util.MediaMetadataUtils;
import com.sonyericsson.album.util.MediaType;
import com.sonyericsson.album.util.Preconditions;
import com.sonyericsson.album.util.StoragePaths;
import com.sonyericsson.album.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class DetailsManager {

    /**
     * Tolerance for treating a parsed float as a whole number in isInteger.
     */
    private static final float EPSILON = 1E-6f;
    /**
     * Marks an unknown storage location or an unparseable EXIF integer.
     */
    private static final int NOT_SET = -1;
    private static final String FSTOP = "f/";

    private final DateFormatter mDateFormatter;
    private final GeoNameSearcher mGeoSearch;
    private Context mContext;
    private OnChangeListener mListener;
    /**
     * A TreeMap, so getDetails() follows Key order rather than insertion order; a later put for
     * the same key replaces the earlier detail.
     */
    private final Map<Integer, ItemDetail> mDetails = new TreeMap<Integer, ItemDetail>();

    public DetailsManager(Context context) {
        mDateFormatter = new DateFormatter(context);
        mContext = context;
        mGeoSearch = new GeoNameSearcher(mContext, new GeoNameSearcher.Callback() {
            @Override
            public void onSearchSuccessful(double latitude, double longitude, String city, String country) {
                // Arrives asynchronously, after setItem() has returned; the listener is told so
                // the shown list can be rebuilt with these rows.
                mDetails.put(Key.CITY, new ItemDetail(R.string.album_city_txt, city));
                mDetails.put(Key.COUNTRY, new ItemDetail(R.string.album_country_txt, country));
                if (mListener != null) {
                    mListener.onChange();
                }
            }

            @Override
            public void onSearchFailed(double latitude, double longitude) {
                // A failed lookup still adds both rows, using the unknown-city and unknown-country
                // texts.
                Resources res = mContext.getResources();
                mDetails.put(Key.CITY,
                        new ItemDetail(R.string.album_city_txt, res.getString(R.string.album_details_unknown_city_txt)));
                mDetails.put(Key.COUNTRY,
                        new ItemDetail(R.string.album_country_txt, res.getString(R.string.album_details_unknown_country_txt)));
                if (mListener != null) {
                    mListener.onChange();
                }
            }

            @Override
            public void onCallingLocationService(double latitude, double longitude) {
                // No action needed
            }
        });
    }

    public void destroy() {
        mContext = null;
        mListener = null;
        mGeoSearch.close();
        mDetails.clear();
    }

    public List<ItemDetail> getDetails() {
        List<ItemDetail> list = new ArrayList<ItemDetail>();
        list.addAll(mDetails.values());
        return list;
    }

    public void setOnChangeListener(OnChangeListener listener) {
        mListener = listener;
    }

    public void setItem(AlbumItem item) {
        Preconditions.checkNotNull(item);

        mDetails.clear();
        double latitude;
        double longitude;
        // From Android Q on, location comes from the file's EXIF for images or from media metadata
        // for videos, not from the item's own fields; other media types keep the 0,0 defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            float[] latLongArray = {0f, 0f};
            if (item.getMediaType() == MediaType.IMAGE) {
                ExifManager.getLatLong(item.getFileUri(), latLongArray);
            } else if (item.getMediaType() == MediaType.VIDEO) {
                MediaMetadataUtils.getLatLong(item, latLongArray, mContext);
            }
            latitude = latLongArray[0];
            longitude = latLongArray[1];
        } else {
            latitude = item.getLatitude();
            longitude = item.getLongitude();
        }
        // Any lookup still running for a previous item is cancelled, whether or not a new one
        // starts below.
        mGeoSearch.cancelCurrent();
        // The geocoder is queried only with network permission, an available Geocoder and a
        // location that Utils accepts; otherwise no city or country row appears.
        if (AppPermissionSettings.isAuthorized(mContext, Permission.WIFI_MOBILE_DATA)) {
            if (Geocoder.isPresent() && Utils.isValidLocation(latitude, longitude)) {
                mGeoSearch.search(latitude, longitude, true);
            }
        }

        String path = item.getFileUri();
        if (!item.isLocal()) {
            // Non-local items use the high-res URI, unless it is a content URI
            path = item.getHighResUri();
            if (!TextUtils.isEmpty(path) && path.startsWith("content")) {
                path = null;
            }
        }

        // A null path skips the path, storage, size and EXIF rows entirely.
        if (path != null) {
            mDetails.put(Key.PATH, new ItemDetail(R.string.album_file_path_txt, path));

            int savedTo = getSavedToResId(path);
            if (savedTo != NOT_SET) {
                mDetails.put(Key.SAVED_TO, new ItemDetail(R.string.album_saved_to_txt, mContext.getResources()
                        .getString(savedTo)));
            }

            // File.length() returns 0 for a missing file or a path that is not a file, so no size
            // row is added then.
            long fileSize = new File(path).length();
            if (fileSize > 0) {
                mDetails.put(Key.SIZE, new ItemDetail(R.string.album_size_txt, Formatter.formatFileSize(
                        mContext, fileSize)));
            }

            try {
                if (item.isLocal()) {
                    // EXIF is only read for local items
                    setExifDetails(path, MediaType.IMAGE.equals(item.getMediaType()));
                }
            } catch (IOException e) {
                // An EXIF failure only drops camera rows; entries put before the exception remain,
                // and the rest of setItem() still runs.
                Logger.w("Got exception while parsing EXIF data", e);
            }
        }

        long duration;
        duration = item.getDuration();
        // A duration of 0 adds no duration row.
        if (duration != 0) {
            String durationText;
            durationText = getDuration(duration);
            mDetails.put(Key.DURATION, new ItemDetail(R.string.album_duration_txt, durationText));
        }

        ItemDetail dateDetail;
        long timeStamp = item.getDateTaken();
        String formattedDateTime = mDateFormatter.getDateTime(timeStamp);
        // Images get an edit icon matching the light or dark theme plus an accessibility text;
        // other items get plain text.
        if (MediaType.IMAGE.equals(item.getMediaType())) {
            IThemeManager.AppTheme appTheme = AlbumThemeManager.getAppTheme(mContext);
            boolean isLightThemeEnabled = IThemeManager.AppTheme.LIGHT.equals(appTheme);
            int date_edit_icon = isLightThemeEnabled ? R.drawable.ico_date_edit_light : R.drawable.ico_date_edit_dark;
            String edit_date_description =
                    mContext.getResources().getString(R.string.album_accessibility_edit_date_txt);
            dateDetail = new ItemDetail(R.string.album_date_taken_txt, formattedDateTime, date_edit_icon,
                    edit_date_description);
        } else {
            dateDetail = new ItemDetail(R.string.album_date_taken_txt, formattedDateTime);
        }
        mDetails.put(Key.DATETIME, dateDetail);

        if (item.hasOnlineMetadata()) {
            String title = item.getOnlineMetadata().getSummary();
            // A null or empty summary adds no title row.
            if (title != null && title.length() > 0) {
                mDetails.put(Key.TITLE, new ItemDetail(R.string.album_title_txt, title));
            }
        }
    }

    /**
     * Picks the storage label for a path. The external card path is checked first and gives the SD
     * card label. The primary storage path comes next; its label depends on whether that storage
     * is removable. Returns NOT_SET when neither prefix matches or both paths are empty.
     */
    private int getSavedToResId(String path) {
        int resId = NOT_SET;
        String extCardPath = StoragePaths.getInstance(mContext).getExtCardPath();
        if (!TextUtils.isEmpty(extCardPath) && (path.startsWith(extCardPath))) {
            resId = R.string.album_sd_card_txt;
        } else {
            String sdCardPath = StoragePaths.getInstance(mContext).getSdCardPath();
            if (!TextUtils.isEmpty(sdCardPath) && path.startsWith(sdCardPath)) {
                resId = Environment.isExternalStorageRemovable() ? R.string.album_sd_card_txt :
                        R.string.album_internal_memory_txt;
            }
        }
        return resId;
    }

    private void setExifDetails(String path, boolean isImage) throws IOException {
        ExifInterface exif = new ExifInterface(path);
        // Flash is reported only for images; other local items still get the remaining EXIF rows.
        if (isImage) {
            String flashValue = exif.getAttribute(ExifInterface.TAG_FLASH);
            if (flashValue != null) {
                int flash;
                flash = parseIntSafely(flashValue, NOT_SET);
                if (flash != NOT_SET) {
                    String flashOnOff;
                    // Only bit 0 of the EXIF flash value, the flash-fired bit, is tested: 25
                    // (binary 11001) reads as on, 16 (binary 10000) as off.
                    int flashResId = FlashState.isFlashFired(flash) ? R.string.album_on_txt
                            : R.string.album_off_txt;
                    flashOnOff = mContext.getResources().getString(flashResId);
                    mDetails.put(Key.FLASH, new ItemDetail(R.string.album_flash_txt, flashOnOff));
                }
            }
        }
        String exifAttribute = exif.getAttribute(ExifInterface.TAG_IMAGE_WIDTH);
        // Width and height must parse to a positive integer, but the raw EXIF string is what is
        // shown.
        if (exifAttribute != null && parseIntSafely(exifAttribute, NOT_SET) > 0) {
            mDetails.put(Key.WIDTH, new ItemDetail(R.string.album_width_txt, exifAttribute));
        }

        exifAttribute = exif.getAttribute(ExifInterface.TAG_IMAGE_LENGTH);
        if (exifAttribute != null && parseIntSafely(exifAttribute, NOT_SET) > 0) {
            mDetails.put(Key.HEIGHT, new ItemDetail(R.string.album_height_txt, exifAttribute));
        }

        exifAttribute = exif.getAttribute(ExifInterface.TAG_MAKE);
        if (exifAttribute != null) {
            mDetails.put(Key.MAKE, new ItemDetail(R.string.album_make_txt, exifAttribute));
        }

        exifAttribute = exif.getAttribute(ExifInterface.TAG_MODEL);
        if (exifAttribute != null) {
            mDetails.put(Key.MODEL, new ItemDetail(R.string.album_model_txt, exifAttribute));
        }

        exifAttribute = exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS);
        if (exifAttribute != null) {
            mDetails.put(Key.ISO, new ItemDetail(R.string.album_iso_txt, exifAttribute));
        }

        exifAttribute = exif.getAttribute(ExifInterface.TAG_F_NUMBER);
        if (exifAttribute != null) {
            // An F-number of "28/10" parses to 2.8 and shows as "f/2.8"; "2/1" shows as "f/2".
            exifAttribute = asAperture(formatRational(parseRational(exifAttribute)));
            mDetails.put(Key.APERTURE, new ItemDetail(R.string.album_aperture_txt, exifAttribute));
        }

        exifAttribute = exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME);
        if (exifAttribute != null) {
            // An exposure of "1/250" parses to 0.004 and shows as 1/250 plus the seconds unit;
            // "2/1" shows as 2 plus the unit.
            exifAttribute = asSeconds(formatRationalAsFraction(parseRational(exifAttribute)));
            mDetails.put(Key.EXPOSURE_TIME, new ItemDetail(R.string.album_exposure_time_txt, exifAttribute));
        }

        exifAttribute = exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH);
        if (exifAttribute != null) {
            // A focal length of "4500/1000" becomes 4.5 followed by the millimetre unit.
            exifAttribute = asMillimeter(formatRational(parseRational(exifAttribute)));
            mDetails.put(Key.FOCAL_LENGTH, new ItemDetail(R.string.album_focal_length_txt, exifAttribute));
        }
    }

    private String asSeconds(String value) {
        return value + mContext.getString(R.string.album_seconds_unit_txt);
    }

    private String asMillimeter(String value) {
        return value + mContext.getString(R.string.album_millimeter_unit_txt);
    }

    private String asAperture(String value) {
        return FSTOP + value;
    }

    /**
     * Returns values up to one half as a fraction of the form 1/x.
     */
    private static String formatRationalAsFraction(float value) {
        // Values above one half are formatted as numbers, since 1/x cannot express them.
        if (value <= 0.5f) {
            // For example, 0.004 gives 1/250, and 0.3 gives 1/3 because 3.33 rounds to 3.
            return "1/" + Math.round(1f / value);
        }

        return formatRational(value);
    }

    private static String formatRational(float value) {
        // 2.0000001 counts as an integer and prints "2"; 2.8 keeps Float.toString's form, "2.8".
        return isInteger(value) ? Integer.toString(Math.round(value)) : Float.toString(value);
    }

    private static boolean isInteger(float value) {
        return Math.abs(value - Math.round(value)) < EPSILON;
    }

    /**
     * Reads either "n/d" or a plain decimal; a zero denominator or any unparsable text gives 0.
     * Text with more than one slash fails the two-part check and then the float parse, so it also
     * gives 0.
     */
    private static float parseRational(String rational) {
        try {
            if (rational.contains("/")) {
                String[] split = rational.split("/");
                if (split.length == 2) {
                    int numerator = Integer.parseInt(split[0]);
                    int denominator = Integer.parseInt(split[1]);
                    if (denominator != 0) {
                        return 1.0f * numerator / denominator;
                    } else {
                        return 0;
                    }
                }
            }
            return Float.valueOf(rational);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String getDuration(long duration) {
        StringBuilder drt = new StringBuilder();
        long seconds = duration / 1000 % 60;
        // 3723000 ms gives hours 1, minutes 2, seconds 3, shown as "1:02:03"; 65000 ms has no hour
        // part and shows as "01:05".
        long minutes = duration / (60 * 1000) % 60;
        // Hours do not wrap, so 90000000 gives "25:00:00".
        long hours = duration / (60 * 60 * 1000);
        if (hours > 0) {
            drt.append(hours);
            drt.append(":");
        }
        // Locale.US keeps the digits ASCII whatever the device locale.
        drt.append(String.format(Locale.US, "%02d", minutes));
        drt.append(":");
        drt.append(String.format(Locale.US, "%02d", seconds));
        return drt.toString();
    }

    /**
     * Returns defaultValue for null or non-numeric text, logging the latter, so these EXIF reads
     * never throw NumberFormatException.
     */
    private static int parseIntSafely(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            Logger.w("invalid int: " + value, e);
            return defaultValue;
        }
    }

    public interface OnChangeListener {
        void onChange();
    }

    /**
     * Values set the display order in the TreeMap, so SIZE = 2 sorts between DATETIME and CITY
     * although it is declared last; each of 0 to 16 is used once.
     */
    private interface Key {
        int TITLE = 0;
        int DATETIME = 1;
        int CITY = 3;
        int COUNTRY = 4;
        int SAVED_TO = 5;
        int PATH = 6;
        int DURATION = 7;
        int WIDTH = 8;
        int HEIGHT = 9;
        int APERTURE = 10;
        int EXPOSURE_TIME = 11;
        int FLASH = 12;
        int FOCAL_LENGTH = 13;
        int ISO = 14;
        int MAKE = 15;
        int MODEL = 16;
        int SIZE = 2;
    }

    private static class FlashState {
        private static final int FLASH_FIRED_MASK = 1;

        static boolean isFlashFired(int flash) {
            return (flash & FLASH_FIRED_MASK) != 0;
        }
    }
}
