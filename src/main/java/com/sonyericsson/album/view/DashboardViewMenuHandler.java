/*
 * Decides which options-menu entries show for the dashboard view and sets up the action bar for
 * each state. Visibility checks read the menu owner's current state, current album and adapter.
 * Remove-album and share depend on online album and plugin support, while refresh and
 * remove-plugin depend on a social flag. That flag and the more-face-suggestions flag are raised
 * only by background tasks, which query a provider and invalidate the options menu when the value
 * changes; the hide methods clear them directly.
 */
package com.sonyericsson.album.view;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.MenuItem;

import com.sonyericsson.album.R;
import com.sonyericsson.album.adapter.FaceListAdapter;
import com.sonyericsson.album.adapter.OnlineAlbum;
import com.sonyericsson.album.dashboard.provider.DashboardUtils;
import com.sonyericsson.album.face.FaceUtils;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.list.FaceAlbum;
import com.sonyericsson.album.online.PluginInfo;
import com.sonyericsson.album.util.IntentHelper;

public class DashboardViewMenuHandler extends MenuHandler {

    /**
     * Set by ShowSocialMenuOptionsTask and cleared by hideSocialMenuOptions; it gates the refresh
     * and remove-plugin options in list states.
     */
    private boolean mIsSocialMenuOptionsVisible;
    private boolean mIsMoreFaceSuggestionsVisible;

    /**
     * Creates a menu handler.
     *
     * @param activity The activity.
     * @param parent The parent, that owns the menu.
     */
    public DashboardViewMenuHandler(Activity activity, MenuOwner parent) {
        super(activity, parent);
    }

    @Override
    protected void modifyActionBar() {
        ActionBar actionBar = mActivity.getActionBar();
        // The dashboard state uses tab navigation with no up affordance. Other states outside
        // fullscreen show up navigation in standard mode, and fullscreen hides the title and keeps
        // standard mode.
        int navigationModeType = ActionBar.NAVIGATION_MODE_STANDARD;
        if (!mIsFullScreen) {
            actionBar.setDisplayShowTitleEnabled(true);
            if (mMenuOwner.getCurrentState().getType().equals(StateType.DASHBOARD)) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setHomeButtonEnabled(false);
                navigationModeType = ActionBar.NAVIGATION_MODE_TABS;
            } else {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setHomeButtonEnabled(true);
            }
        } else {
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // The mode is set only when it differs, so repeated menu preparations leave the current
        // navigation untouched.
        if (actionBar.getNavigationMode() != navigationModeType) {
            actionBar.setNavigationMode(navigationModeType);
        }
    }

    @Override
    protected boolean isDownloadVisible() {
        // Evaluated only in fullscreen, where mItem is expected to be set; the short-circuit skips
        // it otherwise.
        return mIsFullScreen && mItem.isDownloadable();
    }

    @Override
    protected boolean isRefreshVisible() {
        boolean visible = false;
        // Visible only in a list state outside fullscreen after the social check has succeeded. As
        // a side effect it attaches the refresh click listener and starts a sync-state reload, so
        // each menu preparation refreshes the icon.
        if (!mIsFullScreen && mMenuOwner.getCurrentState().getType().equals(StateType.LIST)) {

            // Handle Social
            if (mIsSocialMenuOptionsVisible) {
                MenuItem refreshIcon = mMenu.findItem(R.id.option_refresh_social);
                if (refreshIcon != null) {
                    ((OnlineMenuOwner)mMenuOwner).setRefreshClickListener(refreshIcon);
                }

                ((OnlineMenuOwner)mMenuOwner).reloadSyncState();
                visible = true;
            }
        }
        return visible;
    }

    @Override
    protected boolean isRemovePluginVisible() {
        boolean visible = false;
        if (!mIsFullScreen && mMenuOwner.getCurrentState().getType().equals(StateType.LIST)) {

            // Handle Social
            if (mIsSocialMenuOptionsVisible) {
                // Set name
                MenuItem menuItem = mMenu.findItem(R.id.option_remove_plugin);
                if (menuItem != null) {
                    // The %1$s placeholder in the string is replaced with the view title; for
                    // example, a title of Trips turns the template into one that names Trips.
                    String currentAlbumTitle = mMenuOwner.getViewTitle();
                    menuItem.setTitle(mActivity.getResources().getString(
                            R.string.album_options_remove_albums_txt).replace(
                            "%1$s", currentAlbumTitle));
                }

                visible = true;
            }
        }
        return visible;
    }

    @Override
    protected boolean isShareAlbumVisible() {
        boolean visible = false;
        // Share shows only in an album state outside fullscreen, for an online album whose plugin
        // supports subscribers and which supports sharing itself.
        if (!mIsFullScreen && mMenuOwner.getCurrentState().getType().equals(StateType.ALBUM)) {
            // Share option

            Album album = mMenuOwner.getCurrentAlbum();
            if (album != null && !mIsFullScreen && album instanceof OnlineAlbum) {
                PluginInfo info = ((OnlineAlbum) album).getPluginInfo();
                if (info != null
                        && info.getSupportsSubscribers()
                        && ((OnlineAlbum) album).hasAlbumShareSupport()) {
                    visible = true;
                } else {
                    visible = false;
                }
            } else {
                visible = false;
            }
        }

        return visible;
    }

    @Override
    protected boolean isRemoveAlbumVisible() {
        boolean visible;
        Album album = mMenuOwner.getCurrentAlbum();
        StateType state = mMenuOwner.getCurrentState().getType();
        // Remove-album needs an album state outside fullscreen, an online album, plugin delete
        // support and album delete support; any missing piece hides it.
        if (album != null && !mIsFullScreen && album instanceof OnlineAlbum
                && state == StateType.ALBUM) {
            PluginInfo info = ((OnlineAlbum) album).getPluginInfo();
            if (info != null
                    && info.getSupportsDelete()
                    && ((OnlineAlbum)album).hasAlbumDeleteSupport()) {
                visible = true;
            } else {
                visible = false;
            }
        } else {
            visible = false;
        }
        return visible;
    }

    @Override
    protected boolean isFaceDetectionSettingVisible() {
        // Shown outside fullscreen when a face list adapter is on top and some activity can handle
        // the face settings intent.
        Intent intent = FaceUtils.createSettingScreenIntent();
        boolean checkIntentExist = IntentHelper.isIntentAvailable(mActivity, intent);
        return !mIsFullScreen && checkIntentExist && mMenuOwner.getAdapter()
                instanceof FaceListAdapter;
    }

    @Override
    protected boolean isMoreFaceSuggestionsMenuOptionVisible() {
        return mIsMoreFaceSuggestionsVisible;
    }

    /**
     * Update visibility of MoreFaceSuggestions MenuOption.
     */
    public void showMoreFaceSuggestionsMenuOption() {
        // Starts an async check; the flag changes only when the task finishes on the main thread.
        new MoreFaceSuggestionsTask().execute();
    }

    /**
     * Hides the MoreFaceSuggestions MenuOption
     */
    public void hideMoreFaceSuggestionsMenuOption() {
        mIsMoreFaceSuggestionsVisible = false;
    }

    /**
     * Updates visibility of Dashboard Plugin MenuOptions.
     * @param pluginId the Social Dashboard plugin Id.
     */
    public void showSocialMenuOptions(final String pluginId) {
        new ShowSocialMenuOptionsTask().execute(pluginId);
    }

    /**
     * Hides the specified Dashboard Plugin MenuOptions.
     */
    public void hideSocialMenuOptions() {
        mIsSocialMenuOptionsVisible = false;
    }

    private class ShowSocialMenuOptionsTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... pluginIds) {
            // Only the first id is checked; onPostExecute compares the result with the current
            // flag.
            return DashboardUtils.isDashboardPluginEnabled(pluginIds[0], mActivity);
        }

        @Override
        protected void onPostExecute(Boolean readyToShowMenu) {
            // Null results are ignored. The menu is invalidated only when the value actually
            // changes, which re-runs the visibility checks above.
            if (readyToShowMenu != null
                    && readyToShowMenu != mIsSocialMenuOptionsVisible) {
                mIsSocialMenuOptionsVisible = readyToShowMenu;
                mActivity.invalidateOptionsMenu();
            }
        }

    }

    private class MoreFaceSuggestionsTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(final Void... params) {
            // Reads the owner's current album on a background thread; an album that is not a face
            // album yields false.
            Album album = mMenuOwner.getCurrentAlbum();
            if (album instanceof FaceAlbum) {
                FaceAlbum face = (FaceAlbum)album;
                long clusterId = face.getAlbumId();
                int num = FaceUtils.getUnnamedFacesNumBySpecifiedClusterId(
                        mActivity.getContentResolver(), clusterId);
                // Any count above zero, for example 1, enables the option; 0 hides it.
                return num > 0;
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean newVisibility) {
            // Unboxes directly, which works because doInBackground returns either the comparison
            // result or false and never null.
            if (newVisibility.booleanValue() != mIsMoreFaceSuggestionsVisible) {
                mIsMoreFaceSuggestionsVisible = newVisibility;
                mActivity.invalidateOptionsMenu();
            }
        }

    }

}
