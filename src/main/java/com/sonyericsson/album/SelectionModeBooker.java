package com.sonyericsson.album;

import android.util.Pair;

import com.sonyericsson.album.aggregator.properties.ContentTypes;

/**
 * Class for selection mode reserve.
 */

public class SelectionModeBooker {
    /**
     * 0 stands for "no menu"; Android never assigns 0 as a resource ID.
     */
    private static final int INVALID_VALUE = 0;
    private ContentTypes mContentTypes = null;
    private SelectionMode mSelectionMode = null;
    private boolean mIsLandingLaunched;
    private int mMenuId = INVALID_VALUE;

    /**
     * Call when selection mode will be change
     * @param contentType The currently content type
     * @param mode The currently selection mode
     * @param isLandingLaunched flags that indicates if landing is launched
     * @see #setNextState(ContentTypes, SelectionMode, boolean, int)
     */
    public void setNextState(final ContentTypes contentType,
            final SelectionMode mode, final boolean isLandingLaunched) {
        // The three-argument form books no menu.
        setNextState(contentType, mode, isLandingLaunched, INVALID_VALUE);
    }

    /**
     * Call when selection mode will be change.
     * @param contentType The currently content type
     * @param mode The currently selection mode
     * @param isLandingLaunched flags that indicates if landing is launched
     * @param menuId menu resource ID
     */
    public void setNextState(final ContentTypes contentType,
            final SelectionMode mode, final boolean isLandingLaunched, final int menuId) {
        mContentTypes = contentType;
        mSelectionMode = mode;
        mIsLandingLaunched = isLandingLaunched;
        mMenuId = menuId;
    }

    /**
     * Call when selection mode will be not change
     */
    public void clearState() {
        mContentTypes = null;
        mSelectionMode = null;
        mIsLandingLaunched = false;
        mMenuId = INVALID_VALUE;
    }

    /**
     * Query the next selection mode
     */
    public Pair<SelectionMode, Integer> getNextSelectionMode(final ContentTypes contentTypes) {
      // If no content types are given and landing is not launched then return null
        if (contentTypes == null && !mIsLandingLaunched) {
            // With landing launched, a null argument returns the booked pair whatever content type
            // was booked.
            return null;
        }

        // If booked content types are different than the given content types then return null.
        if (contentTypes != null && contentTypes != mContentTypes) {
            // Compared by reference. After clearState the booked type is null and landing is
            // false, so every query returns null until setNextState is called again.
            return null;
        }

        // Reading does not clear the booking; the caller must call clearState.
        return new Pair<SelectionMode, Integer>(mSelectionMode, mMenuId);
    }
}
