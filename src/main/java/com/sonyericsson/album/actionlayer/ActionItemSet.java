/*
 * Forwards each ActionItem lifecycle and setter call to every item in an ordered list, so the set
 * can stand in for all its items. The album item, listener and keyguard helper are cached on every
 * set call. The mIsCreated flag decides whether calls reach the items. Before onCreate, calls are
 * only stored or dropped; onCreate then creates the items and replays the cached non-null values.
 */
package com.sonyericsson.album.actionlayer;

import android.view.LayoutInflater;
import android.view.View;

import com.sonyericsson.album.list.AlbumItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of action items that will have their lifecycle connected to the set.
 * That is, when the set is created, the items will also be created. Along with certain properties
 * to manage, like {@link AlbumItem}.
 */
class ActionItemSet implements ActionItem {

    /**
     * Kept in insertion order; items are only appended, never removed, and duplicates are kept.
     */
    private final List<ActionItem> mItems = new ArrayList<ActionItem>();

    /**
     * True between onCreate and onDestroy; every forwarding method checks it so items get no calls
     * before their views exist.
     */
    private boolean mIsCreated;
    private AlbumItem mAlbumItem;
    private ActionListener mListener;
    private KeyguardHelper mKeyguardHelper;

    /**
     * Adds actionItems to the ActionItemSet. See {@link #mItems}
     *
     * @param newItems to be added to {@link #mItems}
     */
    public void add(List<ActionItem> newItems) {
        // Items added after onCreate are not created until the next onCreate call.
        mItems.addAll(newItems);
    }

    @Override
    public void setAlbumItem(AlbumItem albumItem) {
        mAlbumItem = albumItem;
        // Before creation the value is only cached; onCreate replays it to the items.
        if (mIsCreated) {
            for (ActionItem actionItem : mItems) {
                actionItem.setAlbumItem(albumItem);
            }
        }
    }

    @Override
    public void setActionListener(ActionListener actionListener) {
        mListener = actionListener;
        if (mIsCreated) {
            for (ActionItem actionItem : mItems) {
                actionItem.setActionListener(actionListener);
            }
        }
    }

    @Override
    public void setKeyguardHelper(KeyguardHelper keyguardHelper) {
        mKeyguardHelper = keyguardHelper;
        if (mIsCreated) {
            for (ActionItem actionItem : mItems) {
                actionItem.setKeyguardHelper(keyguardHelper);
            }
        }
    }

    @Override
    public void onCreate(LayoutInflater inflater, View parentView) {
        // A second onCreate without an onDestroy in between is rejected.
        if (mIsCreated) {
            throw new IllegalStateException("Action items already created.");
        }
        // Set before the replay below so that the setters forward to the items instead of only
        // caching.
        mIsCreated = true;
        for (ActionItem actionItem : mItems) {
            actionItem.onCreate(inflater, parentView);
        }
        // Null values are not replayed, so a listener cleared before creation leaves the items'
        // own state as it is.
        if (mAlbumItem != null) {
            setAlbumItem(mAlbumItem);
        }
        if (mListener != null) {
            setActionListener(mListener);
        }
        if (mKeyguardHelper != null) {
            setKeyguardHelper(mKeyguardHelper);
        }
    }

    @Override
    public void onResume() {
        if (mIsCreated) {
            for (ActionItem actionItem : mItems) {
                actionItem.onResume();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (mIsCreated) {
            for (ActionItem actionItem : mItems) {
                actionItem.onDestroy();
            }
        }
        // Reset even when not created, which allows a later onCreate. The cached values are kept
        // for that next creation.
        mIsCreated = false;
    }

    @Override
    public void update() {
        if (mIsCreated) {
            for (ActionItem actionItem : mItems) {
                actionItem.update();
            }
        }
    }

    @Override
    public void onStop() {
        if (mIsCreated) {
            for (ActionItem actionItem : mItems) {
                actionItem.onStop();
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean used = false;
        if (mIsCreated) {
            for (ActionItem actionItem : mItems) {
                // The first item that consumes the press stops the loop. With items A, B, C where
                // B returns true, C is never asked and the result is true. The result is false
                // when the set is empty or not created.
                used = actionItem.onBackPressed();
                if (used) {
                    break;
                }
            }
        }
        return used;
    }

    @Override
    public void onOrientationChange() {
        if (mIsCreated) {
            for (ActionItem actionItem : mItems) {
                actionItem.onOrientationChange();
            }
        }
    }

    @Override
    public void setRatingAndRedraw() {
        if (mIsCreated) {
            for (ActionItem actionItem : mItems) {
                actionItem.setRatingAndRedraw();
            }
        }
    }
}
