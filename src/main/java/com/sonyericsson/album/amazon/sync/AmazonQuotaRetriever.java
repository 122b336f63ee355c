/*
 * Fetches the account quota from Amazon Cloud Drive and turns client failures into the exceptions
 * the sync code handles.
 */
package com.sonyericsson.album.amazon.sync;

import android.content.Context;
import android.os.OperationCanceledException;

import com.amazon.clouddrive.exceptions.CloudDriveException;
import com.amazon.clouddrive.model.GetAccountQuotaRequest;
import com.amazon.clouddrive.model.GetAccountQuotaResponse;
import com.sonyericsson.album.amazon.client.AmazonCloudDriveClientHolder;

class AmazonQuotaRetriever {
    private final Context mContext;

    AmazonQuotaRetriever(Context context) {
        mContext = context;
    }

    /**
     * Gets Amazon account quota.
     * @return Amazon account quota.
     * @throws SyncException
     * @throws OperationCanceledException
     */
    GetAccountQuotaResponse getAccountQuota() throws SyncException, OperationCanceledException {
        GetAccountQuotaRequest request = new GetAccountQuotaRequest();
        try {
            return AmazonCloudDriveClientHolder.get(mContext).getAccountQuota(request);
        } catch (CloudDriveException e) {
            // Turns the client exception into a SyncError through CloudDriveExceptionUtil and
            // keeps the original as the cause.
            throw new SyncException(CloudDriveExceptionUtil.toSyncError(e), e);
        } catch (InterruptedException e) {
            // An interrupted request, such as one from the Future.cancel(true) in the uploader, is
            // reported as a cancel, so it follows the same path as a CancellationSignal.
            throw new OperationCanceledException();
        }
    }
}
