package com.sonyericsson.album;

import android.content.Context;

import com.sonyericsson.album.online.SyncHelper;
import com.sonyericsson.album.online.common.ServiceTokenHandlerFactory;
import com.sonyericsson.album.online.socialcloud.syncer.SocialCloudSyncHelper;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * This task handles retrieving, for each service, the token off the main thread.
 * After retrieving the token, this will start individual sync operations for each
 * service.
 */
class SyncServicesTask extends AsyncTaskWrapper<Void, Void, List<ServiceHolder>> {

    /**
     * Every sync launched by this task is forced.
     */
    private static final boolean FORCED_SYNC = true;
    private final Context mContext;

    /**
     * Creates a new SyncServicesTask object.
     *
     * @param context A context.
     */
    public SyncServicesTask(Context context) {
        // Fails at construction if context is null, rather than later on the worker thread.
        mContext = Preconditions.checkNotNull(context);
    }

    @Override
    protected List<ServiceHolder> doInBackground(Void... ignore) {
        // Runs off the main thread, because token retrieval for each service may block.
        List<String> syncableServices = SyncHelper.getSyncableServices(mContext);
        List<ServiceHolder> syncingServices = new ArrayList<>();
        for (String service : syncableServices) {
            ServiceHolder sh = new ServiceHolder();
            sh.mServiceName = service;
            // The token is passed on exactly as returned, without any check.
            sh.mToken = ServiceTokenHandlerFactory
                    .create(sh.mServiceName, mContext)
                    .getToken();
            // One holder per syncable service. An empty list means no syncs are launched.
            syncingServices.add(sh);
        }
        return syncingServices;
    }

    @Override
    protected void onPostExecute(List<ServiceHolder> serviceHolderList) {
        for (ServiceHolder holder : serviceHolderList) {
            // Runs on the main thread once all tokens are fetched, so no sync starts until every
            // service's token lookup has returned.
            SocialCloudSyncHelper.launchContentSync(mContext, holder.mServiceName,
                    holder.mToken, FORCED_SYNC);
        }
    }
}
