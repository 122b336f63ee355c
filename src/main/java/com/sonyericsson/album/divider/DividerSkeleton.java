/*
 * Implements the divider interface with no dividers. Adds are ignored, list and cursor positions
 * are identical, it reports itself finished and disabled, and only position 0 counts as a road
 * sign.
 */
package com.sonyericsson.album.divider;

/**
 * Divider handler does nothing. Provides empty divider as default state.
 */
public class DividerSkeleton implements DividerHandler {

    /**
     * One shared empty array is returned to every caller.
     */
    private static final int[] sDividerPositions = new int[] {
    };

    /**
     * Creates the skeleton.
     */
    protected DividerSkeleton() {
    }

    @Override
    public boolean isDivider(final int pos) {
        return false;
    }

    @Override
    public int getNoOfDividers() {
        return 0;
    }

    @Override
    public boolean isFinished() {
        return true;
    }

    @Override
    public int[] getDividerPositions() {
        return sDividerPositions;
    }

    @Override
    public Divider getDivider(final int pos) {
        return null;
    }

    @Override
    public void addDivider(final long date, final int pos, final boolean last) {
    }

    @Override
    public int getCursorPosition(final int ix) {
        return ix;
    }

    @Override
    public boolean isRoadSign(final int pos) {
        return pos == 0;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
