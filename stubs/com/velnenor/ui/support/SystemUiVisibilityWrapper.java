// Stand-in for the phone's UI support library (com.velnenor.ui.support, not served by any
// registry): collects system UI visibility flags for a view and applies them in one call. The
// phone's rounded screen corners do not exist here, so they are reported as unsupported.
package com.velnenor.ui.support;

import android.view.View;

/**
 * Collects system UI visibility flags for a view.
 */
public final class SystemUiVisibilityWrapper {

    private final View mView;

    private int mFlags;

    private boolean mRoundedCorners;

    private SystemUiVisibilityWrapper(View view) {
        mView = view;
        mFlags = view.getSystemUiVisibility();
    }

    /**
     * Creates a wrapper starting from the current flags of a view.
     *
     * @param view the view, usually a window's decor view
     * @return the wrapper
     */
    public static SystemUiVisibilityWrapper newInstance(View view) {
        return new SystemUiVisibilityWrapper(view);
    }

    /**
     * Sets or clears flags.
     *
     * @param flag the {@code View.SYSTEM_UI_FLAG_*} flags
     * @param set true to set them, false to clear them
     * @return this wrapper
     */
    public SystemUiVisibilityWrapper setVisibilityFlag(int flag, boolean set) {
        if (set) {
            mFlags |= flag;
        } else {
            mFlags &= ~flag;
        }
        return this;
    }

    /**
     * @return true if the screen has rounded corners that can be switched; never here
     */
    public boolean supportsRoundedCorners() {
        return false;
    }

    /**
     * Asks for rounded screen corners, which only take effect where supported.
     *
     * @param rounded true for rounded corners
     * @return this wrapper
     */
    public SystemUiVisibilityWrapper setRoundedCorners(boolean rounded) {
        mRoundedCorners = rounded && supportsRoundedCorners();
        return this;
    }

    /**
     * Applies the collected flags to the view.
     */
    public void apply() {
        mView.setSystemUiVisibility(mFlags);
    }
}
