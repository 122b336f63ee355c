package com.sonyericsson.album;

/** Provides some information about how Ui elements should be set up. */
public class UiVisibilityInfo {
    /**
     * Set only in the constructor, so one instance can be shared from a static map; true means the
     * element should be visible.
     */
    private final boolean mShowActionLayer;
    private final boolean mShowTopBars;
    private final boolean mShowNavigationBar;

    /**
     * Create instance of UiVisibilityInfo.
     * @param showActionLayer Whether action layer should be shown.
     * @param showTopBars Whether top bars should be shown.
     * @param showNavigationBar Whether navigation bar should be shown.
     */
    public UiVisibilityInfo(final boolean showActionLayer, final boolean showTopBars,
            final boolean showNavigationBar) {
        mShowActionLayer = showActionLayer;
        mShowTopBars = showTopBars;
        mShowNavigationBar = showNavigationBar;
    }

    /**
     * Get action layer visibility state.
     * @return Whether action layer should be shown.
     */
    public boolean shouldShowActionLayer() {
        return mShowActionLayer;
    }

    /**
     * Get top bars visibility state.
     * @return Whether top bars should be shown.
     */
    public boolean shouldShowTopBars() {
        return mShowTopBars;
    }

    /**
     * Get navigation bar visibility state.
     * @return Whether navigation bar should be shown.
     */
    public boolean shouldShowNavigationBar() {
        return mShowNavigationBar;
    }
}
