/*
 * Runs off the UI thread to decide whether the storage plan's expiration needs a notice, and
 * reports a Result or null to the listener on completion. A non-empty cached expiration string is
 * used directly. Otherwise the account quota is fetched and its grants are scanned for the plan
 * id, and any expiration found (or the debug override) is cached for later runs. The string goes
 * through AmazonExpirationChecker, and mResult is set only when the plan has expired or ends
 * within 31 days. All other outcomes, failures and missing data deliver null.
 */
package com.sonyericsson.album.amazon.checker;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.amazon.clouddrive.AmazonCloudDrive;
import com.amazon.clouddrive.exceptions.CloudDriveException;
import com.amazon.clouddrive.model.CloudDriveGrant;
import com.amazon.clouddrive.model.GetAccountQuotaRequest;
import com.amazon.clouddrive.model.GetAccountQuotaResponse;
import com.sonyericsson.album.amazon.client.AmazonCloudDriveClientHolder;
import com.sonyericsson.album.amazon.debug.AmazonDebugSettings;
import com.sonyericsson.album.amazon.debug.logging.Logger;
import com.sonyericsson.album.amazon.debug.notice.NoticeDebugUtil;
import com.sonyericsson.album.amazon.settings.AmazonSettings;
import com.sonyericsson.album.settings.StringValue;

import java.util.List;

/**
 * This class checks the Amazon's expiration date.
 */
public class ExpirationCheckTask extends AsyncTask<Void, Void, Void> {

    private static final String SONY_STORAGE_PLAN_ID = "WORLD_WIDE_SONY_ALBUMS_1Y_10GB";

    private final AmazonCloudDrive mAmazonCloudDrive;
    private final AmazonSettings mSettings;
    private final ExpirationCheckListener mListener;
    private final AmazonDebugSettings mAmazonDebugSettings;
    /**
     * Written on the background thread and read in onPostExecute; stays null unless
     * checkExpiration records an expired or near-expiry state.
     */
    private Result mResult;

    /**
     * Result of expiration check.
     */
    public static class Result {

        /**
         * True when expired, in which case the remaining days are INVALID_DAY.
         */
        private final boolean mIsExpiration;
        private final int mRemainingDays;

        Result(boolean isExpiration, int remainingDays) {
            mIsExpiration = isExpiration;
            mRemainingDays = remainingDays;
        }

        /**
         * @return remaining days.
         */
        public int getRemainingDays() {
            return mRemainingDays;
        }

        /**
         * @return {@code true} if expired.
         */
        public boolean isExpiration() {
            return mIsExpiration;
        }
    }

    /**
     * The interface Expiration check listener.
     */
    public interface ExpirationCheckListener {
        /**
         * Called when task is canceled.
         */
        void onCancelled();

        /**
         * Called back when task finished.
         * @param result Result of expiration check. {@code null} if there is no result.
         */
        void onCheckCompleted(@Nullable Result result);
    }

    /**
     * Default constructor.
     * @param context A context
     * @param listener A listener for this task.
     */
    public ExpirationCheckTask(@NonNull Context context, @NonNull ExpirationCheckListener listener) {
        mAmazonCloudDrive = AmazonCloudDriveClientHolder.get(context);
        mSettings = new AmazonSettings(context);
        mListener = listener;
        mAmazonDebugSettings = AmazonDebugSettings.create(context);
    }

    private void checkExpiration(@Nullable String expiration) {
        AmazonExpirationChecker checker = new AmazonExpirationChecker(expiration);
        // A null flag means the string was empty or unparseable, so mResult stays unset.
        if (checker.isExpirationWithinOneMonth() == null || checker.isExpired() == null) {
            return;
        }
        // Checked before the one-month window; an expired checker always has a remaining-day count
        // of INVALID_DAY, since both states come from the same count.
        if (checker.isExpired()) {
            // remaining days are not needed because it is expired.
            mResult = new Result(true, AmazonExpirationChecker.INVALID_DAY);
            return;
        }
        // An expiration more than 31 days away falls through with no result.
        if (checker.isExpirationWithinOneMonth()) {
            mResult = new Result(false, checker.getRemainingDays());
        }
    }

    private void checkGrant(@NonNull CloudDriveGrant grant) {
        // Grants for any other plan are ignored entirely, including their expiration.
        if (!SONY_STORAGE_PLAN_ID.equals(grant.getGrantId())) {
            return;
        }

        String expiration = grant.getExpiration();
        // A debug expiration replaces the server value before caching, so the override is also
        // stored and then read from the cache on later runs.
        if (NoticeDebugUtil.isAmazonExpirationDebugAvailable(mAmazonDebugSettings)) {
            expiration = NoticeDebugUtil.getDebugExpirationDate(mAmazonDebugSettings);
        }
        // Only non-empty values are cached, matching the empty check doInBackground applies before
        // trusting the cache.
        if (!TextUtils.isEmpty(expiration)) {
            Logger.d("Cache expiration date");
            mSettings.set("has_expiration_date_cache", new StringValue(expiration), true);
        }
        Logger.d("Use the expiration which is gotten by the could drive grant api");
        checkExpiration(expiration);
    }

    @Nullable
    private String getExpirationFromCache() {
        return mSettings.get("has_expiration_date_cache", new StringValue(null)).get();
    }

    private void getExpirationFromCloudDriveGrant() {
        GetAccountQuotaRequest request = new GetAccountQuotaRequest();

        try {
            GetAccountQuotaResponse response = mAmazonCloudDrive.getAccountQuota(request);
            if (response == null) {
                return;
            }
            List<CloudDriveGrant> grants = response.getGrants();
            if (grants == null || grants.isEmpty()) {
                return;
            }
            for (CloudDriveGrant grant : grants) {
                checkGrant(grant);
                // Stops scanning at the first grant that produced a result; a matching grant whose
                // expiration is far off leaves mResult null, and scanning continues.
                if (mResult != null) {
                    // this means the plan id is found
                    return;
                }
            }
        } catch (CloudDriveException | InterruptedException e) {
            // On a network failure or interruption nothing is set, so the listener receives null.
            Logger.w("Failed to get expiration");
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        NoticeDebugUtil.addDebugPopupDelayIfNeeded(mAmazonDebugSettings);
        String expiration = getExpirationFromCache();
        // Once a non-empty expiration is cached, this task does not call the grant API again.
        if (!TextUtils.isEmpty(expiration)) {
            Logger.d("Use the cached expiration");
            checkExpiration(expiration);
            return null;
        }

        getExpirationFromCloudDriveGrant();
        return null;
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute after cancellation, so onCheckCompleted is
        // not delivered.
        mListener.onCancelled();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Runs on the main thread after doInBackground; mResult may be null here.
        mListener.onCheckCompleted(mResult);
    }
}
