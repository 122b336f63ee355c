/*
 * Runs a social cloud service sync-or-login step off the UI thread for one plugin authority, then
 * reports the outcome on the UI thread. The background step returns whether the service is
 * connected. Afterwards the result reaches the user only through a scroll UI message and the
 * listener, and only when the device has network.
 */
package com.sonyericsson.album.adapter;

import android.content.Context;
import android.os.AsyncTask;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.socialcloud.syncer.SocialCloudSyncHelper;
import com.sonyericsson.album.scenic.component.scroll.ScrollUiBase;
import com.sonyericsson.album.util.Preconditions;
import com.sonyericsson.album.util.Utils;

/**
 * AsyncTask for opening login dialog and get authentication token.
 * Must run on UI thread
 */
public class ConnectSocialCloudService extends AsyncTask<Void, Void, Boolean> {

    /**
     * {@link CollectionListener} that waits for callbacks of what happens in
     * the collection data.
     */
    private final CollectionListener mListener;
    private final Context mContext;
    private final String mAuthority;
    private final ScrollUiBase<?> mScrollUiBase;

    public ConnectSocialCloudService(final Context context,
            final ScrollUiBase<?> scrollUiBase,
            final CollectionListener listener,
            final String authority) {
        mContext = context;
        mScrollUiBase = scrollUiBase;
        // Listener and authority are checked here, so a null fails at construction rather than
        // later in onPostExecute.
        mListener = Preconditions.checkNotNull(listener);
        mAuthority = Preconditions.checkNotNull(authority);
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        // The false argument is passed through unchanged, and the returned Boolean arrives as
        // isConnected in onPostExecute.
        return SocialCloudSyncHelper.syncServiceOrLaunchLogin(mAuthority, mContext, false);
    }

    @Override
    protected void onPostExecute(final Boolean isConnected) {
        // Network is checked again after the background step. With no network the no-network
        // message is shown whatever the result; with network but isConnected false, nothing is
        // shown.
        if (Utils.hasNetworkConnectivity(mContext)) {
            if (isConnected) {
                // A connected service still shows the no-content message before the listener is
                // told the plugin is enabled.
                String msgNoContent =
                        mContext.getResources().getString(R.string.album_toast_no_content_txt);
                mScrollUiBase.showMessage(msgNoContent);
                mListener.onPluginEnabled(mAuthority);
            }
        } else {
            mScrollUiBase.showMessage(mContext.getResources().getString(
                    R.string.album_online_update_no_network_toast_txt));
        }
    }
}
