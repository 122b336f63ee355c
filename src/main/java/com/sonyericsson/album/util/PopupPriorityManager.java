package com.sonyericsson.album.util;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Manage priority of popup.
 */
public class PopupPriorityManager {
    /**
     * PopupType
     */
    public enum PopupType {
        /**
         * Cast Nearby
         */
        CAST(1),
        /**
         * Recommend
         */
        RECOMMEND(2),
        /**
         * Expiration notification
         */
        EXPIRATION(2);

        /**
         * Lower number means higher precedence. CAST (1) outranks RECOMMEND and EXPIRATION (2),
         * and those two tie with each other.
         */
        private int mPriority = 0;

        PopupType(int priority) {
            mPriority = priority;
        }

        /**
         * Return priority.
         * @return priority
         */
        public int getPriority() {
            return mPriority;
        }
    }
    /**
     * Popups currently on screen, in the order they were shown. Duplicates are kept, and the last
     * entry is the one treated as showing.
     */
    private List<PopupType> mShowingPopupTypeList = new ArrayList<>();
    /**
     * Popups waiting to be shown, keyed by type. Putting the same type again replaces its
     * listener.
     */
    private Map<PopupType, OnReadyToShowPopupListener> mReadyToShowPopupListenerMap = new LinkedHashMap<>();
    /**
     * Orders by ascending priority number, so the highest-precedence type sorts first.
     */
    private final Comparator<PopupType> mPopupTypeComparator = new Comparator<PopupType>() {
        @Override
        public int compare(PopupType lhs, PopupType rhs) {
            // Ties fall back to enum declaration order. Two different types therefore never
            // compare equal, and a TreeSet keeps all of them. Example: RECOMMEND sorts before
            // EXPIRATION.
            if (lhs.mPriority == rhs.mPriority) {
                return lhs.compareTo(rhs);
            } else {
                // Subtraction cannot overflow because the priorities are small positive constants.
                return lhs.mPriority - rhs.mPriority;
            }
        }
    };
    /**
     * Get showing popup type.
     * @return PopupType
     */
    public PopupType getShowingPopupType() {
        // Returns null when nothing is showing.
        if (mShowingPopupTypeList.isEmpty()) {
            return null;
        } else {
            return mShowingPopupTypeList.get(mShowingPopupTypeList.size() - 1);
        }
    }

    /**
     * Add showing popup type.
     * @param popupType
     */
    public void addShowingPopupType(PopupType popupType) {
        mShowingPopupTypeList.add(popupType);
    }

    /**
     * Remove showing popup type.
     * @param popupType
     */
    public void removeShowingPopupType(PopupType popupType) {
        // Nothing is showing, so there is nothing to remove and no waiting popup is notified.
        if (mShowingPopupTypeList.isEmpty()) {
            return;
        }

        // Removes only the first matching entry. If the type was added twice, it stays showing
        // until it is removed twice.
        mShowingPopupTypeList.remove(popupType);

        // Waiting popups are notified only once no popup at all remains on screen.
        if (!mShowingPopupTypeList.isEmpty()) {
            return;
        }

        // Notify to Activity to show popup when other popup is closed.
        if (!mReadyToShowPopupListenerMap.isEmpty()) {
            notifyOnReadyToShowPopup();
        }
    }

    /**
     * Remove all showing popup type.
     */
    public void removeAllShowingPopupType() {
        // Clearing does not notify waiting popups, unlike removeShowingPopupType.
        if (mShowingPopupTypeList.isEmpty()) {
            return;
        }

        mShowingPopupTypeList.clear();
    }

    /**
     * Add onReadyToShowPopupListener.
     * @param popupType
     * @param onReadyToShowPopupListener
     */
    public void addOnReadyToShowPopupListenerList(PopupType popupType, OnReadyToShowPopupListener onReadyToShowPopupListener) {
        mReadyToShowPopupListenerMap.put(popupType, onReadyToShowPopupListener);
    }

    /**
     * Remove onReadyToShowPopupListener.
     * @param popupType
     */
    public void removeOnReadyToShowPopupListener(PopupType popupType) {
        mReadyToShowPopupListenerMap.remove(popupType);
    }

    /**
     * Remove all onReadyToShowPopupListener.
     */
    public void removeAllOnReadyToShowPopupListener() {
        mReadyToShowPopupListenerMap.clear();
    }

    /**
     * Check whether specified popup type is showable or not.
     * @param popupType
     * @return {@code true} specified popup type is showable, otherwise {@code false}
     */
    public boolean isShowablePriority(PopupType popupType) {
        // Only the most recently shown popup is compared, not every showing one.
        PopupType showingPopupType = getShowingPopupType();

        // Any popups are not showing.
        if (showingPopupType == null) {
            return true;
        }

        // Don't override showing popup. Check priority.
        return showingPopupType.getPriority() <= popupType.getPriority() ? false : true;
    }

    /**
     * Notifies only the single highest-precedence waiting popup. The caller guarantees the map is
     * non-empty. The listener stays registered until removed.
     */
    private void notifyOnReadyToShowPopup() {
        final PopupType popupType = getSortedShowingPopupType();
        OnReadyToShowPopupListener listener = mReadyToShowPopupListenerMap.get(popupType);
        listener.onReadyToShowPopup(popupType);
    }

    /**
     * OnReadyToShowPopupListener.
     */
    public interface OnReadyToShowPopupListener {
        /**
         * Notify to Activity to show popup when another popup is closed.
         * @param popupType
         */
        void onReadyToShowPopup(PopupType popupType);
    }

    /**
     * PopupPriorityManagerAccessor.
     */
    public interface PopupPriorityManagerAccessor {
        /**
         * Return PopupPriorityManager.
         * @return PopupPriorityManager.
         */
        @Nullable
        PopupPriorityManager getPopupPriorityManager();
    }

    /**
     * Get instance.
     * @param context
     * @return PopupPriorityManager
     */
    @Nullable
    public static PopupPriorityManager getInstance(Context context) {
        // Resolves to a manager only when the context, typically the Activity, implements the
        // accessor. Otherwise it returns null.
        if (context instanceof PopupPriorityManagerAccessor) {
            return ((PopupPriorityManagerAccessor) context).getPopupPriorityManager();
        }
        return null;
    }

    private PopupType getSortedShowingPopupType() {
        // The map is unsorted (insertion order), so a sorted copy is built to find the winner.
        // first() would throw on an empty set.
        SortedSet<PopupType> sortedPopups = new TreeSet<>(mPopupTypeComparator);
        sortedPopups.addAll(mReadyToShowPopupListenerMap.keySet());
        return sortedPopups.first();
    }
}
