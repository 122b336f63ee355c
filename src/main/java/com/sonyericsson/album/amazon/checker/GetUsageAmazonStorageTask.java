package com.sonyericsson.album.amazon.checker;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.amazon.clouddrive.AmazonCloudDrive;
import com.amazon.clouddrive.exceptions.CloudDriveException;
import com.amazon.clouddrive.model.GetAccountQuotaRequest;
import com.amazon.clouddrive.model.GetAccountQuotaResponse;
import com.sonyericsson.album.amazon.client.AmazonCloudDriveClientHolder;
import com.sonyericsson.album.amazon.debug.logging.Logger;

import java.lang.ref.WeakReference;

/**
 * This class gets usage amazon storage.
 */
public class GetUsageAmazonStorageTask extends AsyncTask<Void, Void, Void> {

    /**
     * 2^30 bytes, so usage is reported in binary gigabytes.
     */
    private static final long ONE_GB = 1073741824L;

    /**
     * Weak so the running task does not keep the context alive. get() can return null once the
     * context has been collected.
     */
    private final WeakReference<Context> mWeakContext;
    private final IddAmazonExpirationNotificationType mType;
    private final AmazonStorageListener mListener;

    /**
     * Process completion callbacks.
     */
    public interface AmazonStorageListener {
        /**
         * Called back when task finished.
         * @param type The IddAmazonExpirationNotificationType.
         * @param usage Amazon usage Storage in GB.
         */
        void onCompleted(@Nullable IddAmazonExpirationNotificationType type, long usage);

        /**
         * Called back when failed to get amazon storage data.
         * @param type The IddAmazonExpirationNotificationType.
         */
        void onFailed(@Nullable IddAmazonExpirationNotificationType type);
    }

    /**
     * Instantiates a new Get usage amazon storage task.
     *
     * @param context The context.
     * @param type The IddAmazonExpirationNotificationType.
     * @param listener The UsageAmazonStorageListener.
     */
    public GetUsageAmazonStorageTask(@NonNull Context context,
                                     @Nullable IddAmazonExpirationNotificationType type,
                                     @NonNull AmazonStorageListener listener) {
        mWeakContext = new WeakReference<>(context);
        mType = type;
        mListener = listener;
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        AmazonCloudDrive AmazonClient = AmazonCloudDriveClientHolder.get(mWeakContext.get());
        GetAccountQuotaRequest request = new GetAccountQuotaRequest();
        try {
            GetAccountQuotaResponse response = AmazonClient.getAccountQuota(request);
            if (response == null) {
                // A null response is reported as a failure, the same as an exception.
                mListener.onFailed(mType);
                return null;
            }

            long quotaByte = response.getQuota();
            long availableByte = response.getAvailable();
            // Used space is derived from the quota minus the available space.
            long usedByte = quotaByte - availableByte;
            // Integer division truncates, so 1.9 GB used reports 1 and anything under 1 GB reports
            // 0.
            long usedGB = usedByte / (ONE_GB);

            mListener.onCompleted(mType, usedGB);
        } catch (CloudDriveException | InterruptedException e) {
            Logger.w("Failed to get usage amazon storage");
            mListener.onFailed(mType);
        }
        return null;
    }
}
