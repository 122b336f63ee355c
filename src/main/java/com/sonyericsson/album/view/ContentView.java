package com.sonyericsson.album.view;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import com.sonyericsson.album.ReinitListener;
import com.sonyericsson.album.UserInputListener;
import com.sonyericsson.album.adapter.AdapterListener;
import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.fullscreen.DrmListener;
import com.sonyericsson.album.fullscreen.FullscreenListener;
import com.sonyericsson.album.fullscreen.FullscreenViewer;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.selection.SelectionListener;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.util.StorageException;
import com.sonyericsson.scenic.ui.UiBase;

import java.util.List;

/**
 * Interface for all content view implementations.
 */
public interface ContentView extends UserInputListener, ReinitListener {

    /**
     * Shared by every implementation. As an interface field it is implicitly public, static and
     * final, so this compile-time constant is inlined into the classes that use it, and changing
     * it means recompiling them. Implementations also extend UserInputListener and ReinitListener,
     * so they receive those callbacks in addition to the methods below. Both init and showView can
     * throw StorageException, so callers must handle a view that cannot be shown. Calling showView
     * on a view that is already shown rebuilds it rather than doing nothing. Listeners added
     * through addViewChangedListener or addAdapterListener stay registered until they are passed
     * to the matching remove method. Selection mode can be changed either through
     * enterSelectionMode and leaveSelectionMode or through setSelectionMode, so an implementation
     * has to keep these paths consistent.
     */
    static final int MIN_VIEW_DEPTH = 1;

    /**
     * Sets the current action bar reference.
     * 
     * @param actionBar The action bar.
     */
    void setActionBar(ActionBar actionBar);

    /**
     * Gets the number of selectable items in view
     * @return The number of selectable items in view.
     */
    int getSelectableItemCount();

    /**
     * Set the size of the action bar.
     * @param actionBarHeight Height in pixels.
     */
    void setActionBarHeight(int actionBarHeight);

    /**
     * Init view.
     * 
     */
    void init(DefaultStuff defaultStuff) throws StorageException;

    /**
     * Sets the view callback.
     * @param callback The callback.
     */
    void setViewCallback(ViewCallback callback);

    /**
     * Shows this view and triggers it to refresh its content and show loading
     * view if any. Calling show when it's already shown will rebuild/reload it.
     * @throws StorageException Thrown when trying to show a view that depends
     *             on that the player is mounted.
     */
    void showView() throws StorageException;

    /**
     * Returns the current state this view is at.
     * @return state
     */
    State getCurrentState();

    /**
     * Called from host activity during onPause.
     */
    void pause();

    /**
     * Called from host activity during onDestroy.
     */
    void destroy();

    /**
     * Forwards onStartSlideShow.
     * @param startPos Start position.
     */
    void startSlideShow(int startPos);

    /**
     * Return whether the View is in fullscreen mode or not.
     * @return true if is in fullscreen.
     */
    boolean isInFullscreen();

    /**
     * Updates the metadata onscreen since the current metadata might be
     * outdated.
     */
    void updateFullScreen();

    /**
     * Forwards onStartMusicSlideshow.
     */
    void startMusicSlideshow(Context context);

    /**
     * Forwards createAnimationFromBurst.
     */
    void createAnimationFromBurst();

    /**
     * Forwards enterSelectionMode.
     * @param triggerContextMenu Flag indicating whether the App menu should
     *            also be triggered.
     */
    void enterSelectionMode(boolean triggerContextMenu);

    /**
     * Checks whether selection mode is applicable.
     * @return true if selection mode is applicable.
     */
    boolean isSelectionModeApplicable();

    /**
     * Forwards leaveSelectionMode.
     */
    void leaveSelectionMode();

    /**
     * Forwards selectAll.
     */
    void selectAll();

    /**
     * Checks whether the current view supports online options.
     * @return true if online options are supported, false if not.
     */
    boolean supportsOnlineOptions();

    /**
     * Forwards showSocialContent.
     * @param network Network type.
     * @param contentId Content id.
     */
    void showSocialContent(final String network, final String contentId);

    /**
     * Forwards showContent.
     */
    void showContent(ContentTypes aFilterType);

    /**
     * Forwards showDevices.
     * @param filter Types of filtering to apply.
     */
    void showDevices(ContentTypes filter);

    /**
     * Show folder picker.
     */
    void showFolderPicker();

    /**
     * Forwards setHint.
     * @param startupHint Hint.
     */
    void setHint(StartupHint startupHint);

    /**
     * Returns the zoom level of this view.
     * @return The depth of this view.
     */
    int getViewDepth();

    /**
     * Sets the DRM listener.
     * @param listener The DRM listener.
     */
    void setDrmListener(DrmListener listener);

    /**
     * Handle option menu item selected event.
     * @param menuItem The selected menu item.
     * @return true if handled.
     */
    boolean handleOptionsItemSelected(MenuItem menuItem);

    /**
     * Forwards show burst.
     * @param ghostVersion Ghost version to show.
     */
    boolean showBurst(int ghostVersion);

    /**
     * Forwards show specified unnamed faces.
     */
    void showSpecifiedUnnamedFaces();

    /**
     * Forwards goHome.
     * @return true if handled.
     */
    boolean goHome();

    /**
     * Forwards prepareMenu.
     * @param menu Menu.
     */
    void prepareMenu(Menu menu);

    /**
     * Starts burst playback.
     */
    void startBurstPlayback();

    /**
     * Launch activity.
     * @param callback Callback.
     */
    void launchActivity(BaseActivityLauncher callback);

    /**
     * Forwards selection mode.
     * @return True if enabled.
     */
    boolean inSelectionMode();

    /**
     * Adds a listener to be notified when the view changes.
     * @param viewChangedListener The ViewChangedListener
     */
    void addViewChangedListener(ViewChangedListener viewChangedListener);

    /**
     * Remove a listener previously added with addViewChangedListener.
     * @param viewChangedListener The ViewChangedListener
     */
    void removeViewChangedListener(ViewChangedListener viewChangedListener);

    /**
     * Get the fullscreen viewer.
     * @return The fullscreen viewer of the current view.
     */
    FullscreenViewer getFullscreenViewer();

    /**
     * Get the currently selected album. May be null.
     * @return The current Album.
     */
    Album getSelectedAlbum();

    /**
     * Get the current album. May be null.
     * @return The current Album.
     */
    Album getCurrentAlbum();

    /**
     * Pass on touch info.
     * @param ev The touch event.
     * @return true if handled
     */
    boolean dispatchTouchEvent(MotionEvent ev);

    /**
     * Get the selection list.
     * @return selection list.
     */
    List<AlbumItem> getSelectedList();

    /**
     * Launch fullscreen.
     */
    void launchFullScreen();

    /**
     * @return UiBase that holds the content view
     */
    UiBase getUiBase();

    /**
     * Get the current list of selected albums
     * @return selected albums
     */
    List<Album> getSelectedAlbumList();

    /**
     * Sets the listener for selection events.
     * @param l Listener to notify.
     */
    void setSelectionListener(SelectionListener l);

    /**
     * Enable or disable selection mode.
     * @param enable True to enable selection mode, false to disable.
     * @param animate if true, use animations to transition.
     */
    void setSelectionMode(boolean enable, boolean animate);

    /**
     * Set a listener for fullscreen changes.
     * @param listener The listener.
     */
    void setFullscreenListener(FullscreenListener listener);

    /**
     * Add a listener to listen for changes in the content of the view.
     *
     * @param l Listener to add.
     */
    void addAdapterListener(AdapterListener l);

    /**
     * Remove an AdapterListener.
     *
     * @param l The listener to remove.
     */
    void removeAdapterListener(AdapterListener l);

}
