/*
 * Counts media items in the device's media store and reports them once per process as a launch
 * event. sendLaunchEvent starts a SendLaunchEventTask the first time it is called. The task
 * queries the external files, images and video collections in the background and passes the counts
 * to IddLaunchEvent.trackEvent, together with the launcher package.
 */
package com.sonyericsson.album.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.MainThread;

import com.sonyericsson.album.aggregator.properties.PdcQueryHelper;
import com.sonyericsson.album.common.mediaprovider.SomcFileTypeHelper;
import com.sonyericsson.album.common.util.ActivityUtil;
import com.sonyericsson.album.common.util.SqlOps;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.idd.IddLaunchEvent;

/**
 * Class to send IDD events.
 */
public final class IddEventSendUtil {

    private static final IddEventSendUtil sInstance = new IddEventSendUtil();
    /**
     * Holds the running task from the moment it starts until onPostExecute clears it back to null.
     */
    private static AsyncTaskWrapper<Activity, Void, Void> sSendLaunchEventTask = null;
    /**
     * Set on the first call and never reset, so later calls do nothing. It is a plain static field
     * that is not synchronized, which is why the entry points are marked for the main thread.
     */
    private static boolean sLaunchEventAlreadySent = false;

    private IddEventSendUtil() {
    }

    /**
     * Gets the util.
     *
     * @return The {@link IddEventSendUtil}.
     */
    @MainThread
    public static IddEventSendUtil getInstance() {
        return sInstance;
    }

    /**
     * Sends IDD launch event once.
     *
     * @param parent The parent activity.
     */
    @MainThread
    public static void sendLaunchEvent(Activity parent) {
        // The flag is set right after execute(), so one call is enough to suppress every later
        // launch event, even if the counting later fails and yields zeros.
        if (!sLaunchEventAlreadySent) {
            sSendLaunchEventTask = new SendLaunchEventTask().execute(parent);
            sLaunchEventAlreadySent = true;
        }
    }

    private static class SendLaunchEventTask extends AsyncTaskWrapper<Activity, Void, Void> {

        private static final String IMAGE_ONLY =
                "datetaken NOT NULL AND mime_type != 'video/vnd.sony.mnv' AND media_type = 1";

        private static final String VIDEO_ONLY =
                "datetaken NOT NULL AND mime_type != 'video/vnd.sony.mnv' AND media_type = 3";

        private static final String ALL =
                "datetaken NOT NULL AND mime_type != 'video/vnd.sony.mnv'";

        private static final String IMAGE = "media_type = 1";

        private static final String VIDEO = "media_type = 3";

        private static final String FAVORITES = "is_favorite=1";

        public SendLaunchEventTask() {
        }

        @Override
        protected Void doInBackground(Activity... parent) {
            // Only the first activity passed to execute() is used.
            Activity activity = parent[0];

            // Each count is a separate blocking query on the background thread. The fourth value
            // is the private image count, which excludes burst and predictive-capture shots, plus
            // the private video count.
            IddLaunchEvent.trackEvent(
                    ActivityUtil.getLauncherPackage(activity),
                    getAlbumItemNumber(activity, MediaStore.Files.getContentUri("external"),
                            IMAGE_ONLY),
                    getAlbumItemNumber(activity, MediaStore.Files.getContentUri("external"),
                            VIDEO_ONLY),
                    getAlbumItemNumber(activity, MediaStore.Files.getContentUri("external"),
                            FAVORITES),
                    getAlbumItemNumber(activity,
                            MediaStore.Images.Media.getContentUri("external"),
                            SqlOps.and(SqlOps.isTrue("isprivate"),
                                    SqlOps.not(SomcFileTypeHelper.BURST_IMAGE.getFilterSql()),
                                    PdcQueryHelper.getExcludePredictiveCaptureSelection()))
                            + getAlbumItemNumber(activity,
                                    MediaStore.Video.Media.getContentUri("external"),
                                    SqlOps.isTrue("isprivate")));

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            sSendLaunchEventTask = null;
        }

        /**
         * Returns the number of rows matching selection, or 0 when the query returns null or
         * throws. Any exception is logged and swallowed, so a single failed count does not stop
         * the event from being sent.
         */
        private int getAlbumItemNumber(Context context, Uri uri, String selection) {
            int count = 0;

            // try-with-resources closes the cursor even when getCount throws.
            try (Cursor cursor = QueryWrapper.query(context.getContentResolver(), uri, null,
                    selection, null, null, null)) {

                if (cursor != null) {
                    count = cursor.getCount();
                }

            } catch (Exception e) {
                Logger.e("Failed to create album cursor", e);
            }
            return count;
        }
    }
}
