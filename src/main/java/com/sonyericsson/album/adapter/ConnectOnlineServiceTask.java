package com.sonyericsson.album.adapter;

import android.content.Context;
import android.os.AsyncTask;

import com.sonyericsson.album.R;
import com.sonyericsson.album.online.socialengine.OnlineServiceUtils;
import com.sonyericsson.album.scenic.component.scroll.ScrollUiBase;
import com.sonyericsson.album.util.OnlineUtils;
import com.sonyericsson.album.util.Utils;

/**
 *  Task that silently connect to the OnlineService that is associted with the social View.
 *  @see {@link AsyncTask}
 */
public class ConnectOnlineServiceTask extends AsyncTask<String, Void, Boolean> {
    private final ScrollUiBase<?> mScrollUiBase;
    private final Context mContext;
    private final CollectionListener mListener;
    private String mPluginName;
    private final String mId;

    /**
     * Constructor
     * @param context A valid context
     * @param scrollUiBase The album's scrollUi base
     * @param listener A valid listener interface.
     * @param pluginName The name of the onlineService
     * @param id A unique id that corresponds to the OnlineService
     *
     */
    public ConnectOnlineServiceTask(Context context, ScrollUiBase<?> scrollUiBase,
            CollectionListener listener, String pluginName, String id) {
        super();
        mScrollUiBase = scrollUiBase;
        mContext = context;
        mListener = listener;
        mPluginName = pluginName;
        mId = id;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // The name is resolved from the id only when the caller passed none.
        if (mPluginName == null) {
            mPluginName = OnlineServiceUtils.getPluginName(mContext, mId);
        }
        // If the provider already has the plugin, only a sync is needed. Otherwise the task
        // connects first and syncs only on success. A false result means neither happened.
        if (OnlineUtils.onlineProviderHasPlugin(mId, mContext)) {
            OnlineUtils.syncSocialPlugin(mId, mContext, 0L, true);
            return true;
        } else if (OnlineUtils.connectToService(mId, mContext)) {
            OnlineUtils.syncSocialPlugin(mId, mContext, 0L, true);
            return true;
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Connectivity is checked again on the UI thread. With no network the error message is
        // shown whatever the result; with a network, a false result shows nothing.
        if (Utils.hasNetworkConnectivity(mContext)) {
            if (result) {
                final String toastMessage = mContext.getResources().getString(
                        R.string.album_toast_no_content_txt);
                mScrollUiBase.showMessage(toastMessage);
                // The listener is optional; only a successful connect notifies it, passing the
                // plugin id.
                if (mListener != null) {
                    mListener.onPluginEnabled(mId);
                }
            }
       } else {
            final String networkError = mContext.getResources()
                    .getString(R.string.album_online_update_no_network_toast_txt);
            mScrollUiBase.showMessage(networkError);
        }
    }
}
