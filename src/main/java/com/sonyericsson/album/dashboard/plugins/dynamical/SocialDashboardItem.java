/*
 * A dashboard tile for one social engine. It always reports subfolders and builds a
 * SocialListAdapter for its type child name. When the tile has no content, it runs a background
 * task that loads the plugin title and enabled flag, then chooses on the UI thread what to show.
 * If the plugin is enabled, that is a no-content message, or a no-network dialog when offline;
 * otherwise it is an activation dialog. Clicking the activation dialog starts a second background
 * task that enables the plugin, requests an albums sync and notifies the listener.
 */
package com.sonyericsson.album.dashboard.plugins.dynamical;

import android.content.Context;
import android.os.AsyncTask;

import com.sonyericsson.album.R;
import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.adapter.SocialListAdapter;
import com.sonyericsson.album.dashboard.plugins.AbstractDashboardItem;
import com.sonyericsson.album.dashboard.plugins.DashboardItemListener;
import com.sonyericsson.album.dashboard.provider.DashboardUtils;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.scenic.component.scroll.ScrollUiBase;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.ui.components.UiComponent;
import com.sonyericsson.album.ui.components.UiDialog;
import com.sonyericsson.album.ui.components.UiDialogFactory;
import com.sonyericsson.album.util.Utils;

/**
 * A dashboard item used for social engines.
 */
public class SocialDashboardItem extends AbstractDashboardItem {

    /**
     * Constructor.
     * @param title The title
     * @param typeChildName The item type child name
     */
    public SocialDashboardItem(String title, String typeChildName) {
        super(title, 1, typeChildName);
        // Every social tile is marked as having subfolders.
        setHasSubFolders(true);
    }

    @Override
    public Adapter createAdapter(UiItemRequester uiItemRequester, ItemPools itemPools, Context context) {
        // The adapter is tied to this item's type child name, so it changes if
        // setDashboardTypeChildName is called later.
        return new SocialListAdapter(context, uiItemRequester, itemPools, getDashboardTypeChildName());
    }

    @Override
    public void handleNoContent(final Context context, ScrollUiBase<?> scrollUiBase,
            DashboardItemListener listener) {
        // A fresh task is created on every call, because an AsyncTask instance can be executed
        // only once.
        new ShowSocialPluginDialogTask(context, scrollUiBase, listener).execute();
    }

    /**
     * Shows an UiDialog if the Social plugin has not been enabled
     * yet. Otherwise shows an UiMessage informing the user about
     * that there are no items in the current view.
     */
    private class ShowSocialPluginDialogTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Captured on the UI thread and used in both phases; mPluginName is written in
         * doInBackground and read in onPostExecute, whose effects AsyncTask makes visible on the
         * UI thread.
         */
        private Context mContext;
        private ScrollUiBase<?> mScrollUiBase;
        private DashboardItemListener mListener;
        private String mPluginName;

        public ShowSocialPluginDialogTask(Context context, ScrollUiBase<?> scrollUiBase,
                DashboardItemListener listener) {
            mScrollUiBase = scrollUiBase;
            mContext = context;
            mListener = listener;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Provider lookups run off the UI thread; the boolean result picks the branch in
            // onPostExecute.
            String id = getDashboardTypeChildName();
            mPluginName = DashboardUtils.getDashboardTitle(id, mContext);
            return DashboardUtils.isDashboardPluginEnabled(id, mContext);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The viewport size is passed to every dialog built below.
            int viewport = mScrollUiBase.getLayout().getViewport();
            final String id = getDashboardTypeChildName();
            String msgNoNetwork = mContext.getResources().getString(R.string.album_online_update_no_network_toast_txt);
            // Built once up front because both the offline-enabled branch and the activation click
            // listener may show it.
            final UiComponent noNetWorkDialog = new UiDialog(mScrollUiBase.getDefaultResources(), viewport,
                    msgNoNetwork);

            // Check if the plugin is already enabled
            if (result) {
                // Enabled plugin: with network, show the no-content message; without network,
                // clear the screen and show the no-network dialog instead.
                if (Utils.hasNetworkConnectivity(mContext)) {
                    String msgNoContent = mContext.getResources().getString(R.string.album_toast_no_content_txt);
                    // Show no content message
                    mScrollUiBase.showMessage(msgNoContent);
                } else {
                    mScrollUiBase.removeAllUiComponents();
                    mScrollUiBase.addUiComponent(noNetWorkDialog);
                }
            } else {
                // The listener captures id and noNetWorkDialog, so it acts on the plugin and
                // dialog of this run.
                UiComponent.OnClickListener listener =
                        new UiComponent.OnClickListener() {
                            @Override
                            public void onClick() {
                                // Enabling starts regardless of connectivity; the screen is
                                // cleared and, when offline, the no-network dialog replaces the
                                // activation dialog.
                                new EnableSocialPlugin().execute(id);
                                mScrollUiBase.removeAllUiComponents();
                                if (!Utils.hasNetworkConnectivity(mContext)) {
                                    mScrollUiBase.addUiComponent(noNetWorkDialog);
                                }
                            }
                         };
                // Show the Activate Social Engine UiDialog
                mScrollUiBase.removeAllUiComponents();
                UiComponent component = UiDialogFactory.createActivateSocialDialog(mContext,
                            mScrollUiBase.getDefaultResources(),
                            viewport, listener, id, mPluginName);
                mScrollUiBase.addUiComponent(component);
            }
        }

        /**
         * Persists the plugin enabled database setting.
         */
        private class EnableSocialPlugin extends AsyncTask<String, Void, String> {

            /**
             * Runs three provider updates in order for the plugin id given to execute: enable the
             * social plugin, enable its dashboard entry, then request an albums sync. The 0 sits
             * where SocialDashboardPlugin passes its minimum time between syncs.
             */
            @Override
            protected String doInBackground(String... params) {
                // Enables the social plugin
                DashboardUtils.enableSocialPlugin(params[0], mContext);
                DashboardUtils.enableDashboardPlugin(params[0], mContext);
                DashboardUtils.handleAlbumsProviderSync(params[0], mContext, 0, true);
                // The id is passed through so onPostExecute can report which plugin was enabled.
                return params[0];
            }

            @Override
            protected void onPostExecute(String id) {
                // The listener may be null, in which case enabling still happens but no one is
                // notified.
                if (mListener != null) {
                    mListener.onPluginEnabled(id);
                }
            }

        }
    }

}
