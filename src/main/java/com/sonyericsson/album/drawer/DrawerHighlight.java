package com.sonyericsson.album.drawer;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.sonyericsson.album.debug.LogCat;
import com.sonyericsson.album.debug.Logger;

/**
 * Drawer highlight management.
 */
public class DrawerHighlight {

    /**
     * Also the lower bound in set(int, ListView): a position is used only if it is above this and
     * below the adapter count.
     */
    private static final int INVALID_POSITION = -1;

    /**
     * Types of actions.
     */
    public enum Action {
        START, NONE, PREVIOUS
    }

    private final DrawerType mStartType;

    /**
     * Set by clear() and reset by every accepted updateState(); while set, refresh() leaves the
     * list unchecked.
     */
    private boolean mIsTemporaryCleared;

    private DrawerType mCurrentType;
    private int mCurrentPosition;

    private DrawerType mPreviousType;
    private int mPreviousPosition;

    /**
     * Constructs a new instance.
     *
     * @param startType the default start drawer item.
     */
    public DrawerHighlight(DrawerType startType) {
        mStartType = startType;

        mCurrentType = DrawerType.NONE;
        mCurrentPosition = INVALID_POSITION;

        mPreviousType = DrawerType.NONE;
        mPreviousPosition = INVALID_POSITION;
    }

    /**
     * Sets an item as selected.
     *
     * @param action the {@link Action}.
     * @param listView the {@link ListView}.
     */
    public void set(Action action, ListView listView) {
        // NONE has no case and does nothing. PREVIOUS swaps current and previous, so two PREVIOUS
        // calls in a row return to the first item.
        switch (action) {
            case START:
                setStart(listView);
                break;
            case PREVIOUS:
                updateState(mPreviousPosition, mPreviousType, listView);
                break;
        }
    }

    /**
     * Sets an item as selected.
     *
     * @param position the list position.
     * @param listView the {@link ListView}.
     */
    public void set(int position, ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        // Out-of-range positions, including INVALID_POSITION from findPositionForType(), are
        // ignored without changing state.
        if (position > INVALID_POSITION && position < adapter.getCount()) {
            DrawerItem item = (DrawerItem)adapter.getItem(position);
            if (item != null) {
                updateState(position, item.getType(), listView);
            }
        }
    }

    /**
     * Sets an item as selected.
     *
     * @param type the {@link DrawerType}.
     * @param listView the {@link ListView}.
     */
    public void set(DrawerType type, ListView listView) {
        int position = findPositionForType(type, listView);
        set(position, listView);
    }

    /**
     * Clears the current item.
     *
     * @param listView the {@link ListView}.
     */
    public void clear(ListView listView) {
        mIsTemporaryCleared = true;
        // Only unchecks the row; mCurrentType and mCurrentPosition are kept, so PREVIOUS and a
        // later set() still save the cleared item as previous.
        listView.setItemChecked(mCurrentPosition, false);
    }

    /**
     * Updates the current item from type. It is needed if the drawer content has changed.
     *
     * @param listView the {@link ListView}.
     */
    public void refresh(ListView listView) {
        if (!mIsTemporaryCleared) {
            // Refresh current
            int position = findPositionForType(mCurrentType, listView);
            // If the current type has left the list, fall back to the start type; if that is
            // missing too, nothing is checked.
            if (position != INVALID_POSITION) {
                updateState(position, mCurrentType, listView);
            } else {
                // No current exists, switch to start
                setStart(listView);
            }
        }
    }

    private void setStart(ListView listView) {
        int startPosition = findPositionForType(mStartType, listView);
        if (startPosition != INVALID_POSITION) {
            set(startPosition, listView);
        }
    }

    /**
     * Finds list position for drawer type.
     *
     * @param type the drawer type.
     * @param listView the list view to search in.
     * @return list position for drawer type.
     */
    private static int findPositionForType(DrawerType type, ListView listView) {
        // The adapter must be a DrawerAdapter or this cast throws. The first item with a matching
        // type wins when types repeat.
        DrawerAdapter adapter = (DrawerAdapter)listView.getAdapter();
        int size = adapter.getCount();
        for (int position = 0; position < size; position++) {
            DrawerItem item = adapter.getItem(position);
            if (item.getType() == type) {
                return position;
            }
        }
        return INVALID_POSITION;
    }

    private void updateState(int newPosition, DrawerType newType, ListView listView) {
        // A NONE type or an invalid position is never stored, so PREVIOUS before any earlier
        // selection (previous still NONE) does nothing.
        if (newPosition != INVALID_POSITION && !newType.equals(DrawerType.NONE)) {
            Logger.d(LogCat.DRAWER, "Update highlight from [" + mCurrentPosition + ", "
                    + mCurrentType + "] -> [" + newPosition + ", " + newType + "]");
            mIsTemporaryCleared = false;
            // Save current to previous
            mPreviousPosition = mCurrentPosition;
            mPreviousType = mCurrentType;
            // Set new current
            mCurrentPosition = newPosition;
            mCurrentType = newType;
            listView.setItemChecked(newPosition, true);
        }
    }
}
