package com.sonyericsson.album.view;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;

import com.sonyericsson.album.R;
import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.adapter.FaceListAdapter;
import com.sonyericsson.album.aggregator.ContentFlags;
import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.albumcommon.IThemeManager;
import com.sonyericsson.album.common.util.dependency.DependencyManager;
import com.sonyericsson.album.debug.Logger;
import com.sonyericsson.album.debug.monkey.MonkeySetting;
import com.sonyericsson.album.debug.monkey.MonkeyUtils;
import com.sonyericsson.album.face.FaceUtils;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.list.AlbumActions;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.list.AlbumItemActions;
import com.sonyericsson.album.list.FaceAlbum;
import com.sonyericsson.album.list.FaceListTypes;
import com.sonyericsson.album.list.ListItem;
import com.sonyericsson.album.list.ListItemTypes;
import com.sonyericsson.album.musicslideshow.MusicSlideshowUtil;
import com.sonyericsson.album.online.socialcloud.provider.SocialCloudProviderFacade;
import com.sonyericsson.album.playon.PlayOnManagerFactoryInterface;
import com.sonyericsson.album.playon.PlayOnManagerInterface;
import com.sonyericsson.album.settings.AppPermissionSettings;
import com.sonyericsson.album.settings.Permission;
import com.sonyericsson.album.ui.AlbumThemeManager;
import com.sonyericsson.album.util.AsyncTaskWrapper;
import com.sonyericsson.album.util.IntentHelper;
import com.sonyericsson.album.util.SomcMediaType;
import com.sonyericsson.album.util.Utils;
import com.sonyericsson.album.util.dependency.AlbumDependency;

/**
 * Handler managing the menu options.
 */
public class MenuHandler {
    protected AppCompatActivity mActivity;
    private final boolean mIsFullscreenActivity;
    private final boolean mIsGoogleMapsInstalled;
    private final boolean mIsCreateAnimationFromBurstInstalled;
    private AsyncTaskWrapper<Void, Void, Boolean> mMoreFaceSuggestionMenuTask;
    private AsyncTaskWrapper<Void, Void, Boolean> mCloudMenuOptionsTask;
    private MenuOwner mMenuOwner;
    private boolean mIsMoreFaceSuggestionsVisible;
    private boolean mIsCloudMenuRefreshOptionsVisible;
    private boolean mIsCloudMenuRemoveOptionsVisible;

    /**
     * Creates a new instance.
     *
     * @param activity           The activity containing the menu.
     * @param menuOwner          The owner of the menu
     * @param isFullscreenActivity True if the handler is part of the full screen view
     */
    public MenuHandler(@NonNull AppCompatActivity activity, MenuOwner menuOwner, boolean isFullscreenActivity) {
        mActivity = activity;
        mMenuOwner = menuOwner;
        mIsFullscreenActivity = isFullscreenActivity;
        // Both dependency checks run once at construction, so an install or removal afterwards is
        // not reflected until a new handler is created.
        mIsGoogleMapsInstalled = DependencyManager.isAvailable(mActivity, AlbumDependency.MAPS);
        mIsCreateAnimationFromBurstInstalled = DependencyManager.isAvailable(mActivity, AlbumDependency.PHOTO_EDITOR);
    }

    /**
     * Updates the set of options with the specified id only if
     * it's previously visible.
     *
     * @param setOfVisibleIds The set of visible options
     * @param optionId        The option id
     * @param visible         The new visible state
     */
    private static void setOption(SparseBooleanArray setOfVisibleIds, int optionId,
            boolean visible) {
        // An id that is already false is never switched back to true here, while an id not yet in
        // the set reads as true, so its first write always lands. Only a clear of the set can make
        // a hidden option visible again.
        if (setOfVisibleIds.get(optionId, true)) {
            setOfVisibleIds.put(optionId, visible);
        }
    }

    /**
     * Tells if the type is <code>SOCIAL_CLOUD</code> or no.
     *
     * @param type The content type to be checked
     * @return TRUE If the type is Social Cloud
     */
    private static boolean isSocialContentType(ContentTypes type) {
        return type == ContentTypes.SOCIAL_CLOUD;
    }

    /**
     * Tells if the type is <code>CLOUD_AMAZON</code> or <code>CLOUD_AMAZON_BURST</code>.
     *
     * @param type The content type.
     * @return The flag that indicates if it is an amazon content type
     */
    private static boolean isAmazonContentType(ContentTypes type) {
        return type == ContentTypes.CLOUD_AMAZON || type == ContentTypes.CLOUD_AMAZON_BURST;
    }

    /**
     * Both tasks are cancelled before mActivity is cleared. After this call, no method that reads
     * mActivity may run, including prepare, forceShowCloudMenuOptions and the task callbacks.
     */
    public void destroy() {
        if (mCloudMenuOptionsTask != null) {
            mCloudMenuOptionsTask.cancel(false);
        }
        if (mMoreFaceSuggestionMenuTask != null) {
            mMoreFaceSuggestionMenuTask.cancel(false);
        }
        mActivity = null;
    }

    /**
     * Call this when a menu option needs to be prepared.
     *
     * @param context          The context
     * @param setOfVisibleIds  The set of visible ids
     * @param menu             The menu containing the options
     * @param selectedAlbumItem The album item selected by long click
     */
    public void doPrepare(Context context,
            SparseBooleanArray setOfVisibleIds, Menu menu, AlbumItem selectedAlbumItem) {
        // Without an action bar the set is neither cleared nor refilled, so prepareMenu then
        // reapplies whatever the set held from the previous call.
        if (mActivity.getSupportActionBar() != null) {
            setOfVisibleIds.clear();
            updateItemOptions(context, menu, setOfVisibleIds, selectedAlbumItem);
        } else {
            Logger.w("Action bar not yet initialized");
        }
    }

    /**
     * Prepares the menu options.
     *
     * @param context                   The context
     * @param setOfVisibleIds           The set of visible options
     * @param menu                      The menu containing the options
     * @param selectedAlbumItem         The album item selected by long click
     */
    public void prepareMenu(Context context, SparseBooleanArray setOfVisibleIds, Menu menu,
            AlbumItem selectedAlbumItem) {
        doPrepare(context, setOfVisibleIds, menu, selectedAlbumItem);
        // Only ids present in the set are touched. Menu items absent from the set keep their
        // current visibility, and ids with no matching item in this menu are skipped.
        for (int i = 0, size = setOfVisibleIds.size(); i < size; i++) {
            MenuItem item = menu.findItem(setOfVisibleIds.keyAt(i));
            if (item != null) {
                item.setVisible(setOfVisibleIds.valueAt(i));
            }
        }
    }

    /**
     * Shows the more face suggestion menu option asynchronous
     */
    protected void showMoreFaceSuggestionsMenuOption() {
        // Runs on the thread pool executor so it does not wait behind tasks on AsyncTask's default
        // serial executor. Visibility only changes when the result arrives and the menu is
        // invalidated.
        mMoreFaceSuggestionMenuTask = new MoreFaceSuggestionsTask();
        mMoreFaceSuggestionMenuTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Hides the more face suggestion menu option.
     */
    protected void hideMoreFaceSuggestionsMenuOption() {
        // No menu invalidation here; the hidden state takes effect on the next prepare.
        mIsMoreFaceSuggestionsVisible = false;
    }

    /**
     * Shows the cloud menu options (refresh or remove plugin), asynchronous.
     * @param providerId The id of the provider for which the options should be shown
     */
    protected void showCloudMenuOptions(String providerId) {
        mCloudMenuOptionsTask = new ShowCloudMenuOptionsTask(providerId);
        mCloudMenuOptionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows the cloud menu options (refresh or remove plugin).
     * @param providerId The id of the provider for which the options should be shown
     */
    protected void forceShowCloudMenuOptions(String providerId) {
        // Both options are set without querying the provider, and the menu is rebuilt at once.
        mIsCloudMenuRefreshOptionsVisible = true;
        mIsCloudMenuRemoveOptionsVisible = true;
        mActivity.invalidateOptionsMenu();
    }

    /**
     * Hides the cloud menu options (refresh or remove plugin).
     */
    protected void hideCloudMenuOptions() {
        // No invalidation here; the change shows on the next prepare.
        mIsCloudMenuRefreshOptionsVisible = false;
        mIsCloudMenuRemoveOptionsVisible = false;
    }

    /**
     * Updates the menu options.
     *
     * @param context         The context
     * @param menu            The menu containing the options
     * @param setOfVisibleIds The set of visible options
     * @param selectedAlbumItem The album item selected by long click
     */
    private void updateItemOptions(Context context, Menu menu, SparseBooleanArray setOfVisibleIds,
            AlbumItem selectedAlbumItem) {
        setOption(setOfVisibleIds, R.id.option_playon,
                isPlayOnOptionVisible(PlayOnManagerInterface.Type.LEGACY, selectedAlbumItem));
        setOption(setOfVisibleIds, R.id.album_playon_menu_item_cast_dynamic,
                isPlayOnOptionVisible(PlayOnManagerInterface.Type.CAST, selectedAlbumItem));
        setOption(setOfVisibleIds, R.id.option_musicslideshow, isMusicSlideshowVisible(selectedAlbumItem));
        setOption(setOfVisibleIds, R.id.option_create_animation,
                selectedAlbumItem != null && selectedAlbumItem.hasActionSupport(AlbumItemActions.CREATE_BURST_ANIMATION));
        setOption(setOfVisibleIds, R.id.option_slideshow, isSlideShowVisible(selectedAlbumItem));
        setOption(setOfVisibleIds, R.id.option_trim_video, isTrimVideoVisible(selectedAlbumItem));
        setOption(setOfVisibleIds, R.id.option_use_as,
                selectedAlbumItem != null && selectedAlbumItem.hasActionSupport(AlbumItemActions.ATTACH));
        setOption(setOfVisibleIds, R.id.option_rotate, isRotateVisible(selectedAlbumItem));
        setOption(setOfVisibleIds, R.id.option_hide, isHideVisible(selectedAlbumItem));
        setOption(setOfVisibleIds, R.id.option_unhide, isUnhideVisible(selectedAlbumItem));
        setOption(setOfVisibleIds, R.id.option_details,
                selectedAlbumItem != null && selectedAlbumItem.hasActionSupport(AlbumItemActions.SHOW_DETAILS));
        setOption(setOfVisibleIds, R.id.option_remove_plugin, isRemovePluginVisible(selectedAlbumItem, menu));
        setOption(setOfVisibleIds, R.id.option_refresh_cloud, isRefreshPluginVisible(selectedAlbumItem, menu));
        setOption(setOfVisibleIds, R.id.option_edit_name_tags, isEditNameTagsVisible(selectedAlbumItem));
        setOption(setOfVisibleIds, R.id.option_show_geo_tag, isShowGeoTagVisible(selectedAlbumItem));
        setOption(setOfVisibleIds, R.id.option_add_geo_tag, isAddGeoTagVisible(selectedAlbumItem));
        setOption(setOfVisibleIds, R.id.option_edit_geo_tag, isEditGeoTagVisible(selectedAlbumItem));
        setOption(setOfVisibleIds, R.id.option_face_recognition_suggestions_available, isMoreFaceSuggestionsMenuOptionVisible());
        setOption(setOfVisibleIds, R.id.option_face_detection_setting, isFaceDetectionSettingVisible(selectedAlbumItem));
        setOption(setOfVisibleIds, R.id.option_save_image_separately, isSaveBurstImageSeparatelyVisible(selectedAlbumItem));
        setOption(setOfVisibleIds, R.id.option_save_image, isSaveImageVisible(selectedAlbumItem));
        setOption(setOfVisibleIds, R.id.option_edit_name, isEditNameVisible(selectedAlbumItem));
        setOption(setOfVisibleIds, R.id.option_create_animation_from_burst, isCreateAnimationFromBurstVisible(selectedAlbumItem));
        setOption(setOfVisibleIds, R.id.option_print, isPrintVisible(selectedAlbumItem));
        setOption(setOfVisibleIds, R.id.option_create_shortcut, isCreateShortcutVisible());
        boolean isCreateFolder = isCreateFolderVisible();
        setOption(setOfVisibleIds, R.id.option_create_folder, isCreateFolder);
        // The icon is only set while the option is visible; it is chosen to match the app theme.
        if (isCreateFolder) {
            setIcon(menu, R.id.option_create_folder, R.drawable.ic_ab_newfolder_bk, R.drawable.ic_ab_newfolder);
        }
        setOption(setOfVisibleIds, R.id.option_create_folder_in_move, isCreateFolderInMoveVisible());
    }

    /**
     * Check if removing a plugin is applicable or no.
     *
     * @param selectedAlbumItem The item in selection mode, if exist
     * @param menu              The menu
     * @return true  If removing a plugin is applicable and there is no item selected
     * otherwise returns false
     */
    private boolean isRemovePluginVisible(AlbumItem selectedAlbumItem, Menu menu) {
        // The monkey setting overrides every other condition and keeps this option hidden.
        if (MonkeyUtils.isDisabled(MonkeySetting.DISCONNECT_SERVICE)) {
            return false;
        }
        // Shown only with no selection, while the cloud remove flag is set and the state is LIST.
        // The title is rewritten with the view title as a side effect of this check.
        if (selectedAlbumItem == null && mIsCloudMenuRemoveOptionsVisible
                && mMenuOwner.getCurrentState().getType().equals(StateType.LIST)) {
            MenuItem item = menu.findItem(R.id.option_remove_plugin);
            if (item != null) {
                item.setTitle(mActivity.getResources().getString(R.string.album_options_remove_albums_txt,
                        mMenuOwner.getViewTitle()));
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Check if refreshing a plugin is applicable or no.
     *
     * @param selectedAlbumItem The item in selection mode, if exist
     * @param menu              The menu.
     * @return true  If refreshing a plugin is applicable and there is no item selected
     * otherwise returns false
     */
    private boolean isRefreshPluginVisible(AlbumItem selectedAlbumItem, Menu menu) {
        if (selectedAlbumItem == null && mIsCloudMenuRefreshOptionsVisible
                && (mMenuOwner.getCurrentState().getType().equals(StateType.LIST)
                || mMenuOwner.getCurrentState().getType().equals(StateType.ALBUM))) {
            // The owner is cast to OnlineMenuOwner whenever the refresh flag is set in a LIST or
            // ALBUM state. Any owner that can reach this branch must implement that interface, or
            // a ClassCastException follows. The sync state is reloaded on every prepare while the
            // option is shown.
            MenuItem item = menu.findItem(R.id.option_refresh_cloud);
            if (item != null) {
                ((OnlineMenuOwner)mMenuOwner).setRefreshClickListener(item);
            }
            ((OnlineMenuOwner)mMenuOwner).reloadSyncState();
            return true;
        }
        return false;
    }

    /**
     * Tells if the create animation option should be visible or not.
     *
     * @param selectedAlbumItem The item in selection mode, if any
     * @return True if create animation from burst should be visible
     */
    private boolean isCreateAnimationFromBurstVisible(AlbumItem selectedAlbumItem) {
        if (mIsCreateAnimationFromBurstInstalled) {
            Adapter adapter = mMenuOwner.getAdapter();
            int size = adapter.getSize();
            int dividerSize = adapter.getDividerPositions().length;

            // At least two non-divider entries are required. When dividers exist, position 0 is
            // taken to be one of them and the first real entry is read from position 1. For
            // example, size 5 with 1 divider gives 4 items, and entry 1 is checked. Only that
            // first entry decides whether the option is shown.
            if (selectedAlbumItem == null && size - dividerSize > 1) {
                Object object = adapter.getItem(dividerSize > 0 ? 1 : 0);
                if (object instanceof ListItem) {
                    ListItem item = (ListItem) object;
                    if (item.getListType() == ListItemTypes.ITEM) {
                        // An entry whose list type is ITEM is cast to AlbumItem, so such entries
                        // must be album items.
                        return ((AlbumItem) item).getSomcMediaType().equals(SomcMediaType.BURST_IMAGE);
                    }
                }
            }
        }
        return false;
    }

    /**
     * Tells if the trim video option should be visible or not.
     *
     * @param selectedAlbumItem The item in selection mode, if any
     * @return True if trim video should be visible
     */
    private boolean isTrimVideoVisible(AlbumItem selectedAlbumItem) {
        // Also requires an activity that can handle the trim intent for this item's URI and MIME
        // type.
        if (selectedAlbumItem != null && selectedAlbumItem.hasActionSupport(AlbumItemActions.EDIT_VIDEO)) {
            Intent srcIntent = IntentHelper.getVideoTrimIntent(selectedAlbumItem.getContentUri(),
                    selectedAlbumItem.getMimeType());
            return IntentHelper.isIntentAvailable(mActivity, srcIntent);
        }
        return false;
    }

    /**
     * Tells if the slideshow option should be visible or no.
     *
     * @param selectedAlbumItem The item in selection mode, if any
     * @return True if slideshow should be visible
     */
    private boolean isSlideShowVisible(AlbumItem selectedAlbumItem) {
        return selectedAlbumItem != null
                && selectedAlbumItem.hasActionSupport(AlbumItemActions.SLIDESHOW) && getAlbumItemSize() > 1;
    }

    /**
     * Tells if the MusicSlideshow option should be visible or no.
     *
     * @param selectedAlbumItem The item in selection mode, if any
     * @return True if MusicSlideshow should be visible
     */
    private boolean isMusicSlideshowVisible(AlbumItem selectedAlbumItem) {
        // Without a selection, this is shown only in the ALBUM state with a non-empty adapter and
        // a playable current album. Any other state hides it.
        if (!MusicSlideshowUtil.isMusicSlideshowAvailable(mActivity)) {
            return false;
        }
        if (selectedAlbumItem != null) {
            return selectedAlbumItem.hasActionSupport(AlbumItemActions.SENSME_SLIDESHOW);
        } else {
            boolean hasItems = !mMenuOwner.getAdapter().isEmpty();
            switch (mMenuOwner.getCurrentState().getType()) {
                case ALBUM:
                    Album currentAlbum = mMenuOwner.getCurrentAlbum();
                    if (currentAlbum == null || !hasItems) {
                        return false;
                    }
                    return MusicSlideshowUtil.isAlbumPlayable(mActivity, currentAlbum);
                case LIST:
                default:
                    return false;
            }
        }
    }

    /**
     * Tells if the specified PlayOn option should be visible or not.
     *
     * @param type              The type of PlayOn option
     * @param selectedAlbumItem The item in selection mode, if any
     * @return True if the PlayOn option should be visible
     */
    private boolean isPlayOnOptionVisible(PlayOnManagerInterface.Type type, AlbumItem selectedAlbumItem) {
        // Only the option whose type matches the current PlayOn manager can show, so LEGACY and
        // CAST are never visible together.
        if (!getPlayOnManager().isAvailable() || !type.equals(getPlayOnManager().getType())) {
            return false;
        }
        Album currentAlbum = mMenuOwner.getCurrentAlbum();
        // A missing album or a missing selection does not block the option; each one only
        // restricts it when present and lacking THROW support.
        return (currentAlbum == null || currentAlbum.hasActionSupport(AlbumActions.THROW))
                && (selectedAlbumItem == null || selectedAlbumItem.hasActionSupport(AlbumItemActions.THROW));
    }

    /**
     * Get PlayOnManager for the current application type.
     * @return PlayOnManager for this application
     */
    private PlayOnManagerInterface getPlayOnManager() {
        // The application object must implement PlayOnManagerFactoryInterface.
        return ((PlayOnManagerFactoryInterface)mActivity.getApplication()).getPlayOnManager();
    }

    /**
     * Tells if the face detection setting option should be visible or not.
     *
     * @param selectedAlbumItem The item in selection mode, if any
     * @return True if the face detection setting option should be visible
     */
    private boolean isFaceDetectionSettingVisible(AlbumItem selectedAlbumItem) {
        // Only offered with no selection, on a face list adapter, and when some activity can
        // handle the settings intent.
        if (selectedAlbumItem != null) {
            return false;
        }
        if (!(mMenuOwner.getAdapter() instanceof FaceListAdapter)) {
            return false;
        }
        Intent intent = FaceUtils.createSettingScreenIntent();
        return IntentHelper.isIntentAvailable(mActivity, intent);
    }

    /**
     * Tells if more face recognition suggestion menu option should be visible or not.
     *
     * @return True if the more face recognition suggestion option should be visible
     */
    private boolean isMoreFaceSuggestionsMenuOptionVisible() {
        return mIsMoreFaceSuggestionsVisible;
    }

    /**
     * Tells if the Edit Name Tags option should be visible or not.
     *
     * @param selectedAlbumItem The item in selection mode, if any.
     * @return True If the Edit Name Tags option should be visible.
     */
    private boolean isEditNameTagsVisible(AlbumItem selectedAlbumItem) {
        // Both contact permissions are required along with face recognition and NAMETAG support on
        // the selected item.
        return FaceUtils.isFaceRecognitionInstalled(mActivity)
                && AppPermissionSettings.isAuthorized(mActivity, Permission.READ_CONTACTS,
                Permission.MODIFY_CONTACTS)
                && selectedAlbumItem != null && selectedAlbumItem.hasActionSupport(AlbumItemActions.NAMETAG);
    }

    private boolean isGeoTagEnabled() {
        // The Maps check uses the value cached at construction; map availability and the data
        // permission are re-read on every call.
        if (!mIsGoogleMapsInstalled) {
            return false;
        }
        if (!Utils.isMapAvailable(mActivity)) {
            return false;
        }
        return AppPermissionSettings.isAuthorized(mActivity, Permission.WIFI_MOBILE_DATA);
    }

    /**
     * Tells if the Add Geo Tag option should be visible or not.
     *
     * @param selectedAlbumItem The item in selection mode, if any.
     * @return True If the Add Geo Tag option should be visible.
     */
    private boolean isAddGeoTagVisible(AlbumItem selectedAlbumItem) {
        if (selectedAlbumItem == null) {
            return false;
        }
        // Add is offered only for items without a geo tag. Show and Edit require one, so Add is
        // never visible together with them.
        if (selectedAlbumItem.hasGeoTag()) {
            return false;
        }
        if (!selectedAlbumItem.hasActionSupport(AlbumItemActions.EDIT_GEOTAG)) {
            return false;
        }
        return isGeoTagEnabled();
    }

    /**
     * Tells if the Show Geo Tag option should be visible or not.
     *
     * @param selectedAlbumItem The item in selection mode, if any.
     * @return True If the Show Geo Tag option should be visible.
     */
    private boolean isShowGeoTagVisible(AlbumItem selectedAlbumItem) {
        if (selectedAlbumItem == null) {
            return false;
        }
        if (!selectedAlbumItem.hasGeoTag()) {
            return false;
        }
        // Showing needs DISPLAY_GEOTAG support, while adding and editing need EDIT_GEOTAG.
        if (!selectedAlbumItem.hasActionSupport(AlbumItemActions.DISPLAY_GEOTAG)) {
            return false;
        }
        return isGeoTagEnabled();
    }

    /**
     * Tells if the Edit Geo Tag option should be visible or not.
     *
     * @param selectedAlbumItem The item in selection mode, if any.
     * @return True if the Edit Geo Tag option should be visible.
     */
    private boolean isEditGeoTagVisible(AlbumItem selectedAlbumItem) {
        if (selectedAlbumItem == null) {
            return false;
        }
        if (!selectedAlbumItem.hasGeoTag()) {
            return false;
        }
        if (!selectedAlbumItem.hasActionSupport(AlbumItemActions.EDIT_GEOTAG)) {
            return false;
        }
        return isGeoTagEnabled();
    }

    /**
     * Tells if the edit name feature should be enabled.
     *
     * @param selectedAlbumItem The item in selection mode, if any.
     * @return True If the edit name feature should be enabled.
     */
    private boolean isEditNameVisible(AlbumItem selectedAlbumItem) {
        // Only without a selection, and only for a face album whose list type is NAMED.
        if (selectedAlbumItem == null) {
            if (FaceUtils.isFaceRecognitionInstalled(mActivity)) {
                Album currentAlbum = mMenuOwner.getCurrentAlbum();
                return currentAlbum instanceof FaceAlbum && ((FaceAlbum) currentAlbum).getFaceListType() == FaceListTypes.NAMED;
            }
        }
        return false;
    }

    /**
     * Tells if a save image option should be visible.
     *
     * @param selectedAlbumItem The item in selection mode, if any
     * @return True If a save image option should be visible
     */
    private static boolean isSaveImageVisible(AlbumItem selectedAlbumItem) {
        return selectedAlbumItem != null && selectedAlbumItem.hasActionSupport(AlbumItemActions.SAVE);
    }

    private static boolean isSaveBurstImageSeparatelyVisible(AlbumItem selectedAlbumItem) {
        return selectedAlbumItem != null && selectedAlbumItem.hasActionSupport(AlbumItemActions.SAVE_BURST_SEPERATELY);
    }

    /**
     * @param selectedAlbumItem The item in selection mode, if any
     * @return True If the print option should be visible
     */
    private boolean isPrintVisible(AlbumItem selectedAlbumItem) {
        return selectedAlbumItem != null && selectedAlbumItem.hasActionSupport(AlbumItemActions.PRINT)
                && DependencyManager.isAvailable(mActivity, AlbumDependency.PRINT);
    }

    /**
     * Tells if the create shortcut option should be visible or no.
     *
     * @return True if the create shortcut option should be visible
     */
    private boolean isCreateShortcutVisible() {
        State currentState = mMenuOwner.getCurrentState();
        // A null state is tolerated here and simply hides the option.
        StateType stateType = currentState != null ? currentState.getType() : null;
        if (StateType.ALBUM.equals(stateType) && !mMenuOwner.getAdapter().isEmpty()) {
            Album currentAlbum = mMenuOwner.getCurrentAlbum();
            if (currentAlbum != null) {
                return currentAlbum.hasActionSupport(AlbumActions.CREATE_SHORTCUT);
            }
        }
        return false;
    }

    /**
     * @param selectedAlbumItem The item in selection mode, if any
     * @return True if should be visible
     */
    private boolean isRotateVisible(AlbumItem selectedAlbumItem) {
        return false;
    }

    /**
     * @param selectedAlbumItem The item in selection mode, if any
     * @return True if hide option should be visible
     */
    private boolean isHideVisible(AlbumItem selectedAlbumItem) {
        // Hide and Unhide differ only in isPrivate, so at most one of them is visible. Neither is
        // shown in the full screen activity. isInFullscreen guarantees a non-null item for the
        // calls that follow.
        return !mIsFullscreenActivity && isInFullscreen(selectedAlbumItem) &&
                selectedAlbumItem.hasActionSupport(AlbumItemActions.HIDE) &&
                !selectedAlbumItem.isPrivate();
    }

    /**
     * @param selectedAlbumItem The item in selection mode, if any
     * @return True if unhide option should be visible
     */
    private boolean isUnhideVisible(AlbumItem selectedAlbumItem) {
        return !mIsFullscreenActivity && isInFullscreen(selectedAlbumItem) &&
                selectedAlbumItem.hasActionSupport(AlbumItemActions.HIDE) &&
                selectedAlbumItem.isPrivate();
    }

    private static boolean isInFullscreen(AlbumItem selectedAlbumItem) {
        // Returns true exactly when an item is selected.
        return selectedAlbumItem != null;
    }

    /**
     * Tells if create folder option should be visible or not.
     *
     * @return true if it should be visible otherwise false.
     */
    private boolean isCreateFolderVisible() {
        Album currentAlbum = mMenuOwner.getCurrentAlbum();
        ContentTypes contentType = currentAlbum != null ? currentAlbum.getType() : null;
        // A null album maps to a null type and hides the option. LOCAL_ALL and LOCAL_ALL_FOLDERS
        // keep this option and the move variant from showing together.
        return contentType == ContentTypes.LOCAL_ALL;
    }

    /**
     * @return true if it's in move mode from All Folder
     */
    private boolean isCreateFolderInMoveVisible() {
        Album currentAlbum = mMenuOwner.getCurrentAlbum();
        ContentTypes contentType = currentAlbum != null ? currentAlbum.getType() : null;
        return contentType == ContentTypes.LOCAL_ALL_FOLDERS;
    }

    /**
     * Gets the number of items in the current album (Ignoring the banner and dividers)
     * @return The current number of items in the album
     */
    private int getAlbumItemSize() {
        Adapter adapter = mMenuOwner.getAdapter();
        int size = adapter.getSize();
        if (adapter.getContentFlags().contains(ContentFlags.SHOW_BANNER)) {
            size--;
        }
        int dividerSize = adapter.getDividerPositions().length;
        return size - dividerSize;
    }

    /**
     * Sets icon for the specified option based on the app theme
     * @param menu the menu whose option needs to be set
     * @param menuItemId the id of the option item
     * @param lightTheme the drawable which is used for light theme
     * @param darkTheme the drawable which is used for dark theme
     */
    private void setIcon(Menu menu, @IdRes int menuItemId, @DrawableRes int lightTheme,
                         @DrawableRes int darkTheme) {
        MenuItem item = menu.findItem(menuItemId);
        if (item == null) {
            return;
        }
        IThemeManager.AppTheme theme = AlbumThemeManager.getAppTheme(mActivity);
        // Any theme other than LIGHT, null included, gets the dark drawable.
        if (IThemeManager.AppTheme.LIGHT.equals(theme)) {
            item.setIcon(lightTheme);
        } else {
            item.setIcon(darkTheme);
        }
    }

    /**
     * Async task to check if unnamed faces are available for a face album in the background
     */
    private class MoreFaceSuggestionsTask extends AsyncTaskWrapper<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Cancellation is checked once, before the content query; a task cancelled after that
            // point still runs the query.
            AppCompatActivity activity = mActivity;
            if (activity != null && !isCancelled()) {
                Album album = mMenuOwner.getCurrentAlbum();
                if (!(album instanceof FaceAlbum)) {
                    return false;
                }
                FaceAlbum faceAlbum = (FaceAlbum) album;
                // A cluster with at least one unnamed face makes the suggestions option visible.
                int unnamedFacesNum = FaceUtils.getUnnamedFacesNumBySpecifiedClusterId(
                        activity.getContentResolver(), faceAlbum.getClusterId());
                return unnamedFacesNum > 0;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The menu is invalidated only when visibility actually changes, which avoids
            // rebuilding it after every run with the same answer.
            if (result != mIsMoreFaceSuggestionsVisible) {
                mIsMoreFaceSuggestionsVisible = result;
                mActivity.invalidateOptionsMenu();
            }
        }
    }

    /**
     * Async task to check if remove/refresh cloud options should be visible.
     */
    private class ShowCloudMenuOptionsTask extends AsyncTaskWrapper<Void, Void, Boolean> {
        private final String mId;

        ShowCloudMenuOptionsTask(String providerId) {
            mId = providerId;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // The application context's resolver is used for the provider lookup.
            AppCompatActivity activity = mActivity;
            return activity != null && !isCancelled() && SocialCloudProviderFacade.hasService(
                    activity.getApplicationContext().getContentResolver(),
                    mId);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Only the refresh flag is compared with the result. The remove flag always mirrors
            // the refresh flag here, so the two never differ after this task runs. A true service
            // result still leaves both flags false unless the album is social cloud or Amazon
            // content.
            if (result != mIsCloudMenuRefreshOptionsVisible) {
                Album currentAlbum = mMenuOwner.getCurrentAlbum();
                // With no current album both options are hidden, whatever the provider check
                // returned.
                if (currentAlbum != null) {
                    ContentTypes albumType = mMenuOwner.getCurrentAlbum().getType();
                    mIsCloudMenuRefreshOptionsVisible = result
                            && (isSocialContentType(albumType) || isAmazonContentType(albumType));
                    mIsCloudMenuRemoveOptionsVisible = mIsCloudMenuRefreshOptionsVisible;
                } else {
                    mIsCloudMenuRefreshOptionsVisible = false;
                    mIsCloudMenuRemoveOptionsVisible = false;
                }
                mActivity.invalidateOptionsMenu();
            }
        }
    }
}
