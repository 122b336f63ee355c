package com.sonyericsson.album.view;

import com.sonyericsson.album.adapter.Adapter;
import com.sonyericsson.album.aggregator.properties.ContentTypes;
import com.sonyericsson.album.scenic.component.scroll.ScrollResumeInfo;
import com.sonyericsson.album.scenic.component.scroll.ScrollUiBase;
import com.sonyericsson.album.scenic.component.scroll.UiItem;

/**
 * State class represents the state of the current view.
 */
public class State {

    /**
     * Number of items if the count is unknown.
     */
    private static final int UNKNOWN_ITEM_COUNT = -1;

    private final StateType mType;
    private boolean mItemsNeedsResume = false;
    private Adapter mAdapter;
    private ScrollUiBase<? extends UiItem> mUiBase;
    private String mTitle;
    private final boolean mIsApplicableForSelectMode;
    private ContentTypes mContentTypeToBack;

    /**
     * Constructor.
     *
     * @param type The type of the state.
     * @param uiBase The main UI.
     * @param applicableForSelectMode True if the state is applicable for selection mode
     * (selected items count is shown).
     */
    public State(StateType type, ScrollUiBase<?> uiBase, boolean applicableForSelectMode) {
        mType = type;
        mUiBase = uiBase;
        mIsApplicableForSelectMode = applicableForSelectMode;
    }

    /**
     * Sets the adapter to understand the data set.
     *
     * @param adapter The adapter.
     */
    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
        // After destroy() mUiBase is null, so calling this then throws NullPointerException.
        mUiBase.setAdapter(adapter);
    }

    /**
     * Returns the adapter.
     *
     * @return The adapter.
     */
    public Adapter getAdapter() {
        return mAdapter;
    }

    /**
     * Set the title to be shown for this state.
     *
     * @param title The title sentence.
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Return the title of the screen to show.
     *
     * @return The title.
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Tells the state that we enter it.
     *
     * @param listener Listener to notify when the enter transition has ended.
     * @param animation The animation to do.
     */
    public void enter(ScrollUiBase.ScrollUiBaseListener listener, int animation) {
        // The adapter resumes before the UI, so the UI resumes against live data. leave() undoes
        // this in reverse order.
        if (mAdapter != null) {
            mAdapter.resume();
        }
        if (mUiBase != null) {
            // Item resume is a one-shot request from setItemsNeedsResume. The flag is cleared
            // here, so later enters skip it until it is set again.
            if (mItemsNeedsResume) {
                mUiBase.resumeItems();
                mItemsNeedsResume = false;
            }
            ScrollResumeInfo info = new ScrollResumeInfo().animation(animation).listener(listener);
            mUiBase.resume(info);
        }
    }

    /**
     * Tells the state that we leave it.
     *
     * @param listener Listener to notify when the leave transition has ended.
     * @param animation The animation to do.
     */
    public void leave(ScrollUiBase.ScrollUiBaseListener listener, int animation) {
        // The UI pauses first and the adapter second, the reverse of enter().
        if (mUiBase != null) {
            mUiBase.pause(listener, animation);
        }
        if (mAdapter != null) {
            mAdapter.pause();
        }
    }

    /**
     * Destroys the state, release all resources.
     * This method is called when the view and data should be destroyed
     * for good, not just when the activity is paused.
     */
    public void destroy() {
        // Fields are nulled, so a second destroy, enter or leave does nothing to the released
        // objects.
        if (mAdapter != null) {
            mAdapter.close();
            mAdapter = null;
        }
        if (mUiBase != null) {
            // Listeners are detached before the UI is destroyed, so the destroyed UI keeps no
            // reference to their owners.
            mUiBase.setOnItemClickedListener(null);
            mUiBase.setOnFastScrollListener(null);
            mUiBase.destroy();
            mUiBase = null;
        }
    }

    /**
     * Returns the UI object associated with the state.
     * @return The ScrollUiBase object.
     */
    public ScrollUiBase<? extends UiItem> getScrollUiBase() {
        return mUiBase;
    }

    /**
     * Returns true if the state is applicable for selection mode.
     * @return True if the state is applicable for selection mode.
     */
    public boolean isApplicableForSelectMode() {
        return mIsApplicableForSelectMode;
    }

    /**
     * Releases all resources used by this state.
     */
    public void release() {
        // Unlike destroy(), the UI is kept and only its items go back to the pool. This throws
        // after destroy(). enter() skips the closed adapter until setAdapter is called again.
        mUiBase.releaseItemsToPool();
        if (mAdapter != null) {
            mAdapter.close();
            mAdapter = null;
        }
    }

    /**
     * Returns the item count from the backing adapter.
     * @return the item count or UNKNOWN_ITEM_COUNT if the count can't be known.
     */
    public int getItemCount() {
        // Throws if no adapter is set or after release/destroy. A size of -1 maps to
        // UNKNOWN_ITEM_COUNT, which is also -1, so any size passes through unchanged.
        int size = mAdapter.getSize();
        return size == -1 ? UNKNOWN_ITEM_COUNT : size;
    }

    /**
     * Returns the state type.
     * @return The {@link StateType} of this state.
     */
    public StateType getType() {
        return mType;
    }

    /**
     * Sets whether this state needs to resume all it´s items when it´s resumed or not.
     */
    public void setItemsNeedsResume(boolean itemsNeedsResume) {
        mItemsNeedsResume = itemsNeedsResume;
    }
    /**
     * Sets the content type of items on the album view that should be used
     * when something on that album is pressed.
     *
     * @param contentTypeToBack The content type.
     */
    public void setContentTypeToBack(ContentTypes contentTypeToBack) {
        mContentTypeToBack = contentTypeToBack;
    }

    /**
     * Returns the content type of items on the album view that should be
     * used when something on that album is pressed.
     *
     * @return The content type.
     */
    public ContentTypes getContentTypeToBack() {
        return mContentTypeToBack;
    }
}
