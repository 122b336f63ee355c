package com.sonyericsson.album.ui.banner;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.sonyericsson.album.R;
import com.sonyericsson.album.mediaprovider.SomcMediaStore;
import com.sonyericsson.album.mediaprovider.SomcMediaStoreHelper;
import com.sonyericsson.album.online.playmemories.PlayMemoriesState;
import com.sonyericsson.album.online.playmemories.autoupload.common.QueueBuilder;
import com.sonyericsson.album.online.playmemories.common.AllSyncSetting;
import com.sonyericsson.album.util.MultiThreadedExecutor;

import java.util.Arrays;
import java.util.List;

/**
 * Verifies the criteria from where All Sync Promotion are shown. Criteria to be verified, user
 * should not use All Sync. The number of times that All Sync promotion has been showed should be
 * less than {{@link #MAX_NBR_OF_SHOWS}}. The time since last showed promotion must be at least
 * {@link #sWaitTime}.
 */
public final class AllSyncPromotionSettings {
    /**
     * Equal to the number of photo criteria, so every allowed show has a threshold.
     */
    private static final int MAX_NBR_OF_SHOWS = 2;
    /**
     * 14 * 86,400,000 ms.
     */
    private static final long TWO_WEEKS_IN_MILLIS = 1209600000L;
    /**
     * Indexed by the number of promotions already shown. The first show needs 100 photos and the
     * second 200, each counted since the stored timestamp.
     */
    private static final Integer[] DEFAULT_PHOTOS_CRITERIA = new Integer[]{100, 200};
    private static final Object LOCK = new Object();
    private static final String[] PROJECTION = {
        MediaStore.Files.FileColumns._ID};
    /**
     * date_added is compared in seconds, which is why the timestamp is divided by 1000 below.
     */
    private static final String SONY_SELECTION = QueueBuilder.SONY_MEDIASTORE_UPLOAD_SELECTION
            + " AND date_added>=?";
    private static final String VANILLA_SELECTION = QueueBuilder.VANILLA_MEDIASTORE_UPLOAD_SELECTION
            + " AND date_added>=?";
    private static List<Integer> sCritera = Arrays.asList(DEFAULT_PHOTOS_CRITERIA);
    private static long sWaitTime = TWO_WEEKS_IN_MILLIS;

    private AllSyncPromotionSettings() {
        // Static usages only, constructor not needed
    }

    /**
     * Check if criteria are valid and start a task to verify the criteria for the number
     * of taken pictures
     *
     * @param context The context
     */
    public static void checkCriteria(Context context) {
        // isTimeCriteriaValid comes last because it writes the timestamp on first call.
        // Short-circuiting means the wait only starts once all other conditions hold.
        if (PlayMemoriesState.getState(context) == PlayMemoriesState.SIGNED_IN && !AllSyncSetting
                .isTurnedOn(context)
                && !isPromotionShowing(context)
                && getNbrOfShownPromotions(context) < MAX_NBR_OF_SHOWS
                && isTimeCriteriaValid(context)) {
            MultiThreadedExecutor.INSTANCE.execute(new ImageCountTask(context));
        }
    }

    /**
     * Clear the stored number of shown promotions and timestamp
     *
     * @param context The context
     */
    public static void clear(Context context) {
        // Removing the timestamp restarts the wait from the next check.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .remove(context.getString(R.string.prefs_banner_all_sync_promo_nbr_checks))
                .remove(context.getString(R.string.prefs_banner_all_sync_promo_timestamp))
                .apply();
    }

    /**
     * Disable the All Sync Promotion. Sets the number of times the promotion has been showed to
     * the maximum value to block it
     *
     * @param context The context
     */
    public static void disablePromotion(Context context) {
        // Storing the maximum makes the count check in checkCriteria fail from now on.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putInt(context.getString(R.string.prefs_banner_all_sync_promo_nbr_checks),
                        MAX_NBR_OF_SHOWS)
                .putBoolean(
                        context.getString(R.string.prefs_banner_all_sync_promo_visible), false)
                .apply();
    }

    /**
     * Set the timestamp from when to check the criteria for taken pictures. If this is not set,
     * then it is set to now on the next criteria check.
     *
     * @param context The context
     */
    public static void setTimeStamp(Context context, long timeStamp) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putLong(context.getString(R.string.prefs_banner_all_sync_promo_timestamp),
                        timeStamp)
                .apply();
    }

    /**
     * Get the timestamp from when the criteria is verified
     *
     * @param context For getting shared preferences
     * @return From when the criteria is verified
     */
    private static long getTimeStamp(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(
                context.getString(R.string.prefs_banner_all_sync_promo_timestamp), 0);
    }

    /**
     * Not allowed on production builds.
     *
     * @param criteria The criteria to be set
     * @param waitTime The time range from when the pictures has been taken
     */
    public static void setCriteria(List<Integer> criteria, long waitTime) {
        throw new IllegalStateException("Not allowed to call this method on production builds.");
    }

    /**
     * Not allowed on production builds.
     */
    public static void resetCriteria(Context context) {
        throw new IllegalStateException("Not allowed to call this method on production builds.");
    }

    /**
     * Get the number of shown All Sync promotion
     *
     * @return Number of shown All Sync promotions
     */
    private static int getNbrOfShownPromotions(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(
                context.getString(R.string.prefs_banner_all_sync_promo_nbr_checks), 0);
    }

    /**
     * Checks if the All Sync promotion is showing. This is used to avoid that the promotion is
     * shown multiple times.
     *
     * @return True if the banner is visible
     */
    private static boolean isPromotionShowing(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean(
                        context.getString(R.string.prefs_banner_all_sync_promo_visible), false);
    }

    /**
     * Checks if at least {{@link #sWaitTime}} milliseconds have passed since the saved timestamp.
     * If no timestamp is saved, it is set to now.
     *
     * @return True if at least {{@link #sWaitTime}} milliseconds have passed
     */
    private static boolean isTimeCriteriaValid(Context context) {
        boolean result = false;
        long now = System.currentTimeMillis();
        long currentSavedTimeStamp = getTimeStamp(context);
        // The first check only stores now and returns false, so the promotion is never shown
        // sooner than sWaitTime after it.
        if (currentSavedTimeStamp == 0) {
            setTimeStamp(context, now);
        } else if (now - currentSavedTimeStamp >= sWaitTime) {
            result = true;
        }
        return result;
    }

    /**
     * Do a media store query to see how many pictures that has been taken after last time the
     * criterion has been verified.
     */
    private static class ImageCountTask implements Runnable {
        private final Context mContext;

        ImageCountTask(Context context) {
            mContext = context;
        }

        private static int getNbrOfTakenPhotos(ContentResolver resolver, long lastTimeStamp) {
            final int nbrOfPhotos;
            boolean useSomcMediaColumn = SomcMediaStore.isFileTypeAvailable();
            String selection = useSomcMediaColumn ? SONY_SELECTION : VANILLA_SELECTION;
            Cursor cursor = resolver.query(SomcMediaStoreHelper.getContentUri(),
                    PROJECTION, selection, new String[]{String.valueOf(lastTimeStamp / 1000)} , null);
            if (cursor != null) {
                try {
                    nbrOfPhotos = cursor.getCount();
                } finally {
                    cursor.close();
                }
            } else {
                // A failed query counts as zero photos, so nothing is shown.
                nbrOfPhotos = 0;
            }
            return nbrOfPhotos;
        }

        @Override
        public void run() {
            long lastTimeStamp = getTimeStamp(mContext);
            int nbrOfTakenPhotos = getNbrOfTakenPhotos(mContext.getContentResolver(), lastTimeStamp);
            int nbrOfShownPromotions = getNbrOfShownPromotions(mContext);
            boolean visible = false;
            synchronized (LOCK) {
                // Guards the index: once the shown count reaches the list size, no threshold
                // applies.
                if (sCritera.size() > nbrOfShownPromotions) {
                    if (nbrOfTakenPhotos >= sCritera.get(nbrOfShownPromotions)) {
                        visible = true;
                    }
                    if (visible) {
                        // commit() writes synchronously on this worker thread. The count is stored
                        // before the visible flag is set.
                        PreferenceManager.getDefaultSharedPreferences(mContext)
                                .edit()
                                .putInt(
                                        mContext.getString(R.string.prefs_banner_all_sync_promo_nbr_checks),
                                        nbrOfShownPromotions + 1)
                                .commit();
                        // Resetting the timestamp starts both the next wait and the next photo
                        // count from now.
                        setTimeStamp(mContext, System.currentTimeMillis());
                        PreferenceManager.getDefaultSharedPreferences(mContext)
                                .edit()
                                .putBoolean(
                                        mContext.getString(R.string.prefs_banner_all_sync_promo_visible),
                                        visible)
                                .commit();
                    }
                }
            }
        }
    }
}
