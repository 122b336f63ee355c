package com.sonyericsson.album.video.common;

import android.view.View;

import java.util.ArrayList;

/**
 * Notify the listeners when the window size of the application has changed. <br>
 * This generally happens when theNavigation bars appears/disappears,
 * during split window mode Activity's get resized, or orientation changes.
 *
 */
public class WindowSizeChangeNotifier {
    /**
     * The constructor's listener comes first. Adding ignores null and duplicates.
     */
    private ArrayList<OnWindowSizeChangeListener> mListeners;

    private static final int SIZE_CHANGE = 1;
    private static final int ORIENTATION_CHANGE = 2;

    private View mRootView;
    private int mOrientation;

    /**
     * Callback interface for WindowSize changes.
     */
    public interface OnWindowSizeChangeListener {
        /**
         * Notifies when window size has changed.
         *
         * @param width Window width.
         * @param height Window height.
         */
        void onWindowSizeChanged(int width, int height);
    }

    private View.OnLayoutChangeListener mOnLayoutChangeListener = new View.OnLayoutChangeListener() {

        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                   int oldRight, int oldBottom) {
            // Bit flags: SIZE_CHANGE (1) and ORIENTATION_CHANGE (2).
            int changes = 0;

            if (didSizeChange(left, top, right, bottom, oldLeft, oldTop,
                    oldRight, oldBottom)) {
                changes |= SIZE_CHANGE;
            }
            // The stored orientation is updated as soon as a difference is seen, so each rotation
            // is reported once.
            int orientation = mRootView.getResources().getConfiguration().orientation;
            if (mOrientation != orientation) {
                changes |= ORIENTATION_CHANGE;
                mOrientation = orientation;
            }

            // Either kind of change notifies listeners with the new size, even when only the
            // orientation changed.
            if (changes != 0) {

                // Listeners must not add or remove listeners from inside this callback, because
                // that modifies the list during iteration.
                for (OnWindowSizeChangeListener listener : mListeners) {
                    listener.onWindowSizeChanged(right - left, bottom - top);
                }

            }

        }
    };


    /**
     * Constructor.
     *
     * @param rootView   View which should have add listener.
     * @param listener Listener to be added.
     */
    public WindowSizeChangeNotifier(
            View rootView, OnWindowSizeChangeListener listener) {

        if (rootView == null || listener == null) {
            throw new IllegalArgumentException("input must not be null");
        }
        mListeners = new ArrayList<>();
        mListeners.add(listener);

        mRootView = rootView;
        // Reading the orientation at construction sets the baseline, so the first layout does not
        // report a rotation.
        mRootView.addOnLayoutChangeListener(mOnLayoutChangeListener);
        mOrientation = mRootView.getResources().getConfiguration().orientation;
    }

    /**
     * Destroy.
     */
    public void destroy() {
        // After this call, no further callbacks are delivered and the listener list is empty.
        mRootView.removeOnLayoutChangeListener(mOnLayoutChangeListener);
        mListeners.clear();
    }

    /**
     * Add listener.
     *
     * @param listener Listener to be added.
     */
    public void addOnWindowSizeChangedListener(
            OnWindowSizeChangeListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /**
     * Remove listener.
     *
     * @param listener Listener to be removed.
     */
    public void removeOnWindowSizeChangedListener(
            OnWindowSizeChangeListener listener) {
        mListeners.remove(listener);
    }

    // A size change counts only if the old size was non-empty and differs from the new size.
    private boolean didSizeChange(int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                  int oldRight, int oldBottom) {
        // Example: the first layout from 0x0 to 1080x1920 is not reported as a size change.
        int oldHeight = oldBottom - oldTop;
        int oldWidth = oldRight - oldLeft;
        return (oldWidth > 0 && oldHeight > 0) &&
                (oldWidth != right - left || oldHeight != bottom - top);
    }
}
