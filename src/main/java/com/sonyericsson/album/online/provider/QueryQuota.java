/*
 * Fetches the remaining online storage space on a new background thread and reports it to a
 * QuotaListener on the activity's UI thread. If a fixed social plugin is not enabled, it asks for
 * it to be enabled and makes no callback. Otherwise it reads cached used and max space from this
 * provider's plugins row. If that yields zero, it signals start, then queries account details from
 * the social engine. The result arrives as finished with a byte count, or as failed when the
 * remote query returns nothing.
 */
package com.sonyericsson.album.online.provider;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.sonyericsson.album.dashboard.provider.DashboardUtils;
import com.sonyericsson.album.online.SocialEngineUriBuilder;

/**
 * Helper class that will run the quota query in a background thread.
 */
public class QueryQuota implements Runnable {
    /**
     * Marks failure: syncQuota returns it when its cursor is null or empty. Both paths clamp real
     * results to zero or more, so only this value reaches onGetQuotaFailed.
     */
    private static final int INVALID_RETURN_VALUE = -1;

    /**
     * Column names in the social engine's account-details result, which differ from this
     * provider's names in PROJECTION.
     */
    private static final String[] PROJECTION_SOCIAL_ENGINE_ACCOUNT_DETAILS = new String[] {
            "used_space",
            "max_space",
    };

    private static final String[] PROJECTION = new String[] {
            Plugins.Columns.USER_USED_SPACE,
            Plugins.Columns.USER_MAX_SPACE
    };

    private Activity mActivity;
    private QuotaListener mQuotaListener;

    /**
     * Private, so instances exist only through launchQuotaTask.
     */
    private QueryQuota(Activity activity, QuotaListener quotaListener) {
        mActivity = activity;
        mQuotaListener = quotaListener;
    }

    /**
     * Function that will launch a new thread to fetch the common quota status for the online albums service.
     *
     * @param activity the activity.
     * @param quotaListener the quota listener.
     */
    public static void launchQuotaTask(Activity activity, QuotaListener quotaListener) {
        // Each call starts a new unpooled thread, and there is no way to cancel it.
        Thread quotaThread = new Thread(new QueryQuota(activity, quotaListener));
        quotaThread.start();
    }

    @Override
    public void run() {
        // With a null activity, run does nothing and no callback follows.
        if (mActivity != null) {
            boolean isPluginEnabled = DashboardUtils.isSocialPluginEnabled(
                    "com.velnenor.socialengine.plugins.playmemories", mActivity
                            .getApplicationContext());
            if (isPluginEnabled) {
                ContentResolver contentResolver = mActivity.getContentResolver();

                Cursor cursor = contentResolver.query(Plugins.URI, PROJECTION, Plugins.Columns.ONLINE_ID
                        + " = ?", new String[] { "com.velnenor.socialengine.plugins.playmemories" },
                        null);
                if (cursor != null) {
                    try {
                        // With no matching row, spaceLeftTemp stays 0, which sends the flow to the
                        // remote fetch.
                        int nbrOfItems = cursor.getCount();
                        long spaceLeftTemp = 0;
                        if (nbrOfItems > 0 && cursor.moveToFirst()) {
                            long usedSpace = cursor.getLong(cursor
                                    .getColumnIndexOrThrow(Plugins.Columns.USER_USED_SPACE));
                            long maxSpace = cursor.getLong(cursor.getColumnIndexOrThrow(Plugins.Columns.USER_MAX_SPACE));
                            // Used 30 and max 100 gives 70; used 120 and max 100 gives 0.
                            if (usedSpace <= maxSpace) {
                                spaceLeftTemp = maxSpace - usedSpace;
                            } else {
                                spaceLeftTemp = 0;
                            }
                        }
                        if (spaceLeftTemp == 0) {
                            /*Only perform a sync if we have not yet synced this information*/
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (mQuotaListener != null) {
                                        mQuotaListener.onGetQuotaStarted();
                                    }
                                }
                            });

                            // A blocking query on this background thread.
                            spaceLeftTemp = syncQuota(mActivity.getApplicationContext());
                        }
                        // Copied into a final local so the anonymous Runnable can capture it.
                        final long spaceLeft = spaceLeftTemp;
                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                if (mQuotaListener != null) {
                                    // With -1, onGetQuotaFailed is called; 0 still counts as
                                    // finished, with 0 bytes left.
                                    if (spaceLeft > -1 /* != INVALID_RETURN_VALUE*/) {
                                        mQuotaListener.onGetQuotaFinished(spaceLeft);
                                    } else {
                                        mQuotaListener.onGetQuotaFailed();
                                    }
                                }
                            }
                        });
                    } finally {
                        // The posted Runnables capture only spaceLeft, so closing the cursor here
                        // does not affect them. A null cursor above means no callback at all.
                        cursor.close();
                    }
                }
            } else {
                // This run ends here without any listener callback.
                DashboardUtils.enableSocialPlugin("com.velnenor.socialengine.plugins.playmemories",
                        mActivity.getApplicationContext());
            }
        }
    }

    /**
     * Function that will place a synch request to the social engine to fetch the latest account details.
     *
     * @param context the current application context.
     */
    private long syncQuota(Context context) {
        Uri uri = SocialEngineUriBuilder
                .getAccountDetailsForPlugin("com.velnenor.socialengine.plugins.playmemories");
        ContentResolver contentResolver = context.getContentResolver();

        // No selection is given; only the first row is read.
        Cursor cursor = contentResolver.query(uri, PROJECTION_SOCIAL_ENGINE_ACCOUNT_DETAILS, null, null, null);
        long spaceLeft = INVALID_RETURN_VALUE;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    long usedSpace = cursor.getLong(cursor
                            .getColumnIndexOrThrow("used_space"));
                    long maxSpace = cursor.getLong(cursor.getColumnIndexOrThrow("max_space"));
                    // As in the local path, this is clamped. Used 120 and max 100 gives 0,
                    // which run() reports as finished with 0 bytes left.
                    spaceLeft = Math.max(0, maxSpace - usedSpace);
                }
            } finally {
                cursor.close();
            }
        }

        return spaceLeft;
    }
}
