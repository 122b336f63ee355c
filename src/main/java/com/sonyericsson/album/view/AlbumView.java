/*
 * Contract each album screen implements so AlbumViews can create it, hand it shared collaborators,
 * drive its lifecycle and forward menu, key, focus and selection calls to it; onFocusChanged,
 * onKeyDown and goBack come through UserInputListener. AlbumViews calls init first, then
 * setSelectionManager, setViewCallback and the listener add methods. It checks isResumed before
 * each pause or resume call, so those calls come from it only when the state actually changes.
 */
package com.sonyericsson.album.view;

import android.app.ActionBar;
import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import com.prirevik.album.Source;
import com.sonyericsson.album.UserInputListener;
import com.sonyericsson.album.adapter.AdapterListener;
import com.sonyericsson.album.adapter.FullscreenAdapter;
import com.sonyericsson.album.camera.SelectionManager;
import com.sonyericsson.album.list.Album;
import com.sonyericsson.album.list.AlbumItem;
import com.sonyericsson.album.scenic.component.scroll.ItemPools;
import com.sonyericsson.album.scenic.component.scroll.ScrollUiBase;
import com.sonyericsson.album.ui.DefaultStuff;
import com.sonyericsson.album.ui.UiItemRequester;
import com.sonyericsson.album.util.StorageException;
import com.sonyericsson.scenic.ui.UiBase;

public interface AlbumView extends UserInputListener {
    boolean isSelectionModeApplicable();

    void setSelectionManager(SelectionManager selectionManager);

    void prepareMenu(Menu menu, AlbumItem fullScreenItem, boolean playOnDeviceIsConnected);

    void init(DefaultStuff defaultStuff, Activity activity, ItemPools pools,
            UiItemRequester viewListener) throws StorageException;

    void destroy();

    void setViewCallback(ViewCallback viewCallback);

    void addViewChangedListener(ViewChangedListener stateChangedListener);

    void removeViewChangedListener(ViewChangedListener stateChangedListener);

    void setActionBar(ActionBar actionBar);

    Source getItemSource(String uri, long dateModified);

    State getCurrentState();

    ScrollUiBase<?> getCurrentScrollUiBase();

    /**
     * AlbumViews passes its lost-GL-context flag through resumeViews, while showView always passes
     * false.
     */
    void resume(boolean contextLost);

    void addAdapterListener(AdapterListener adapterListener);

    void removeAdapterListener(AdapterListener adapterListener);

    void reinit();

    void surfaceChanged();

    void pause();

    void setSelectionMode(boolean selectionMode);

    UiBase getUiBase();

    void launchFullScreen(FullscreenAdapter adapter, int startImage, boolean atomic);

    boolean isResumed();

    /*
     * Options menu.
     */
    boolean handleOptionsItemSelected(MenuItem item);

    void setActionBarHeight(int height);

    boolean showBurst(int bucketId);

    boolean supportsOnlineOptions();

    boolean isAlbumShared();

    Album getSelectedAlbum();

    void showSpecifiedUnnamedFaces();
}
