/*
 * Ties the Scenic app lifecycle to a MainView that supplies the UI base to render. setMainView
 * must be called before DefaultStuff finishes initializing, because onDefaultStuffInitiated passes
 * DefaultStuff to the main view. onViewChanged swaps the rendered UI base under the renderer root,
 * points the dispatcher at it, and moves focus to it. Frame updates, pause, focus and reinit
 * notifications are forwarded to the main view or to the registered reinit listeners.
 */
package com.sonyericsson.album;

import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.sonyericsson.album.scenic.component.scroll.layout.LayoutSettings;
import com.sonyericsson.album.view.MainView;
import com.sonyericsson.album.view.ViewChangedListener;
import com.sonyericsson.scenic.render.ScenicEngine;
import com.sonyericsson.scenic.ui.input.UiDispatcher;

import java.util.HashSet;
import java.util.Set;

/**
 * Main Scenic class for the Album application. Used for creating and managing views.
 */
public class AlbumScenicApp extends AbstractAlbumScenicApp implements ViewChangedListener {

    private MainView mMainView;
    /**
     * A HashSet, so a listener added twice is held once, and the notification order is
     * unspecified.
     */
    private final Set<ReinitListener> mReinitListeners = new HashSet<>();

    /** constructor */
    public AlbumScenicApp(AppCompatActivity appCompatActivity, UiDispatcher uiDispatcher,
            LayoutSettings layoutSettings, EGLContextProvider eglContextProvider) {
        super(appCompatActivity, uiDispatcher, layoutSettings, eglContextProvider);
        mUiDispatcher = uiDispatcher;
    }

    @Override
    public void init(ScenicEngine scenicEngine) {
        super.init(scenicEngine);
        // Cleared after base init so that the next onViewChanged attaches a UI base even if it
        // matches the previous one.
        mActiveUiBase = null;
    }

    @Override
    public void reinit(boolean isColdStart) {
        super.reinit(isColdStart);
        // Listeners are not told about reinit until DefaultStuff has initialized.
        if (!mIsInitialized) {
            return;
        }
        for (ReinitListener listener : mReinitListeners) {
            listener.onReinit(isColdStart);
        }
    }

    @Override
    public void onDefaultStuffInitiated() {
        mMainView.init(mDefaultStuff);
        // Set before the base call, so callbacks notified there already see the app as
        // initialized.
        mIsInitialized = true;
        super.onDefaultStuffInitiated();
    }

    @Override
    public void update(long timeFromStartInNanos, float deltaSinceLastInSeconds) {
        super.update(timeFromStartInNanos, deltaSinceLastInSeconds);

        // Full-screen state is refreshed on every frame while it is active.
        if (mMainView.isInFullscreen()) {
            mMainView.updateFullScreen();
        }
    }

    @Override
    public void onPause() {
        // The main view pauses before the base class pauses DefaultStuff and the item requester.
        mMainView.pause();
        super.onPause();
    }

    @Override
    public void destroy() {
        // After this, update, onPause and onFocusChanged must not be called, because they
        // dereference mMainView, which becomes null.
        mMainView.removeViewChangedListener(this);
        mMainView.destroy();
        mMainView = null;
        mReinitListeners.clear();
        super.destroy();
    }

    @Override
    public void onFocusChanged(boolean hasFocus) {
        // Stored so that onViewChanged can hand focus to a newly attached view.
        mIsFocused = hasFocus;
        mMainView.onFocusChanged(hasFocus);
    }

    // Interface Implementations

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Input is not consumed here; it returns false so the event goes unhandled.
        return false;
    }

    @Override
    public void onFocusCancelled() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void onViewChanged(MainView mainView) {
        // A swap happens when the view object changes, or when the same view now returns a
        // different UI base.
        if ((mMainView != mainView) || (mActiveUiBase != mainView.getUiBase())) {
            if (mActiveUiBase != null) {
                if (mIsFocused && (mMainView != null)) {
                    mMainView.onFocusChanged(false);
                }
                // The old root is detached first, so only one UI base root sits under the renderer
                // root.
                getRendererRoot().removeChild(mActiveUiBase.getRoot());
            }

            mMainView = mainView;
            mActiveUiBase = mainView.getUiBase();
            getRendererRoot().addChild(mActiveUiBase.getRoot());
            // Touch and focus events are retargeted to the newly attached UI base.
            mUiDispatcher.setUiRoot(mActiveUiBase);

            if (mIsFocused) {
                mMainView.onFocusChanged(true);
            }
        }
    }

    public void setMainView(MainView mainView) {
        // Only stores the view; its UI base is attached when onViewChanged runs.
        mMainView = mainView;
    }

    /**
     * Adds a listener to be notified when the app is re-created.
     *
     * @param listener the listener to add.
     */
    public void addReinitListener(ReinitListener listener) {
        mReinitListeners.add(listener);
    }

    /**
     * Remove listener.
     * @param listener the listener to remove.
     */
    public void removeReinitListener(ReinitListener listener) {
        mReinitListeners.remove(listener);
    }
}
