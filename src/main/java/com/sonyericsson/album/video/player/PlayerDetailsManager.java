package com.sonyericsson.album.video.player;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.sonyericsson.album.common.util.DateFormatter;
import com.sonyericsson.album.common.util.ExternalStorageUtil;
import com.sonyericsson.album.video.R;
import com.sonyericsson.album.video.metadata.common.VideoMetadata;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The class offers details for the player.
 */
public class PlayerDetailsManager {
    /**
     * The trailing slash makes a path match only inside the storage directory, not a sibling whose
     * name starts the same way. The value is read once, when the class loads.
     */
    private static final String MOUNT_PATH_SDCARD = Environment.getExternalStorageDirectory()
            .toString() + "/";
    private static final int NOT_SET = -1;
    private final DateFormatter mDateFormatter;
    private Context mContext;
    /**
     * TreeMap keeps entries sorted by Key value, so getDetails returns datetime, size, saved-to,
     * path, duration in that order whatever the insertion order.
     */
    private final Map<Integer, PlayerDetailsItem> mDetails
            = new TreeMap<Integer, PlayerDetailsItem>();

    /**
     * Constructs a PlayerDetailsManager object.
     * @param context The context.
     */
    public PlayerDetailsManager(Context context) {
        mDateFormatter = new DateFormatter(context);
        mContext = context;
    }

    /**
     * Destroys this instance.
     */
    public void destroy() {
        mContext = null;
        mDetails.clear();
    }

    /**
     * Returns a copy of the list of the details, ordered by key.
     * @return The list of the details.
     */
    public List<PlayerDetailsItem> getDetails() {
        List<PlayerDetailsItem> details = new ArrayList<PlayerDetailsItem>();
        details.addAll(mDetails.values());
        return details;
    }

    /**
     * Set the metadata of the item to show the detailed information
     * @param metadata the metadata of the item
     */
    public void setMetadata(VideoMetadata metadata) {
        // Cleared first so a null metadata leaves an empty list instead of the previous item's
        // details.
        mDetails.clear();
        if (metadata == null) {
            return;
        }
        if (metadata.getUri() != null) {
            String path = Uri.decode(metadata.getUri().getPath());
            mDetails.put(Key.PATH, new PlayerDetailsItem(R.string.mv_file_path_txt, path));
            // NOT_SET means the path lies under neither storage root, and then no saved-to row is
            // added.
            int reSourceId = getSavedToResId(path);
            if (reSourceId != NOT_SET) {
                Resources res = mContext.getResources();
                mDetails.put(Key.SAVED_TO,
                        new PlayerDetailsItem(R.string.mv_saved_to_txt, res.getString(reSourceId)));
            }
            File file = new File(path);
            // File.length() returns 0 for a missing or unreadable file, so the size row is left
            // out in that case.
            long size = file.length();
            if (size > 0) {
                mDetails.put(PlayerDetailsManager.Key.SIZE, new PlayerDetailsItem(
                        R.string.mv_size_txt, Formatter.formatFileSize(mContext, size)));
            }
        }
        long duration = metadata.getDuration();
        // A zero duration adds no row. Any other value, including a negative one, is formatted.
        if (duration != 0) {
            String durationStr = getDuration(duration);
            mDetails.put(Key.DURATION,
                    new PlayerDetailsItem(R.string.mv_duration_txt, durationStr));

        }
        // The date row is always added, even when the date taken is 0.
        long datetime = metadata.getDateTaken();
        String datetimeStr = mDateFormatter.getDateTime(datetime);
        PlayerDetailsItem listItem = new PlayerDetailsItem(R.string.mv_date_taken_txt, datetimeStr);
        mDetails.put(Key.DATETIME, listItem);
    }

    /**
     * Returns the string resource id the detailed item of save to
     * @param path The path of the current media item.
     * @return The string resource id of save to
     */
    private int getSavedToResId(String path) {
        int reSourceId = NOT_SET;
        String externalStorageDir = ExternalStorageUtil.getExtCardPath(mContext);
        // The removable card path is tested before the primary storage path, so a card path that
        // also starts with the primary path still reports the SD card.
        if (!TextUtils.isEmpty(externalStorageDir) && path.startsWith(externalStorageDir)) {
            reSourceId = R.string.mv_sd_card_txt;
        } else if (!TextUtils.isEmpty(MOUNT_PATH_SDCARD) && path.startsWith(MOUNT_PATH_SDCARD)) {
            // Primary storage counts as SD card only when the platform reports it removable.
            // Otherwise it is internal memory.
            if (Environment.isExternalStorageRemovable()) {
                reSourceId = R.string.mv_sd_card_txt;
            } else {
                reSourceId = R.string.mv_internal_memory_txt;
            }
        }
        return reSourceId;
    }

    /**
     * Return the duration
     * @param duration the duration value
     * @return the formatted duration value
     */
    private static String getDuration(long duration) {
        //cal H:m:s
        StringBuilder newDuration = new StringBuilder();
        long mConvertedDuration = duration;
        // Example: 3,725,000 ms gives 3725 s, sec 5, min 62 % 60 = 2, hour 1, giving "1:02:05".
        long totalSeconds = mConvertedDuration / 1000;
        long sec = totalSeconds % 60;
        long totalMinutes = mConvertedDuration / 60000;
        long min = totalMinutes % 60;
        long totalHours = mConvertedDuration / 3600000;
        // Hours do not wrap, so 90,000,000 ms (25 h) shows as "25:00:00".
        long hour = totalHours;

        // The hour is not padded and is left out when zero, e.g. 65,000 ms gives "01:05".
        if (hour > 0) {
            newDuration.append(hour).append(":");
        }
        // Locale.US keeps ASCII digits whatever the device locale is.
        newDuration.append(String.format(Locale.US, "%02d", min)).append(":");
        newDuration.append(String.format(Locale.US, "%02d", sec));
        return newDuration.toString();
    }

    /**
     * The class offers an interface to define preference item keys.
     */
    private interface Key {
        /**
         * The title key.
         */
        public static final int TITLE = 0;
        /**
         * The date time key.
         */
        public static final int DATETIME = 1;
        /**
         * The file size.
         */
        public static final int SIZE = 2;
        /**
         * The media file save to.
         */
        public static final int SAVED_TO = 3;
        /**
         * The path of the media item.
         */
        public static final int PATH = 4;
        /**
         * The Duration of the video
         */
        public static final int DURATION = 5;
    }
}
