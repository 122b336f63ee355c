package com.velnenor.album.cinema.common.widget;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A class for selecting an item and saving it selected in the RecyclerView.
 */
public class ItemChoiceHelper {

    /**
     * No choices.
     */
    public static final int CHOICE_MODE_NONE = 0;
    /**
     * One item choiced.
     */
    public static final int CHOICE_MODE_SINGLE = 1;
    /**
     * Any number of items.
     */
    public static final int CHOICE_MODE_MULTIPLE = 2;

    /**
     * 対象が選択されていない場合の位置。
     */
    public static final int INVALID_POSITION = -1;

    /**
     * 未選択を示す値。選択順は0以上のため負の値を使う。
     */
    private static final int VALUE_OF_UNSELECTED = -1;

    @Retention(RetentionPolicy.SOURCE)
    public @interface ChoiceMode {
    }

    private RecyclerView.Adapter mAdapter;
    @ChoiceMode
    private int mChoiceMode = CHOICE_MODE_NONE;

    /**
     * 選択中の項目の位置（キー）と選択順（値）を保持する。
     */
    private SparseIntArray mCheckStates = new SparseIntArray();

    /**
     * アイテム選択状態の変更対象外とするViewType。
     */
    private final Set<Integer> mExcludeItemViewTypeSet = new HashSet<>();

    /**
     * Set the adapter to notify about changes of the selection state.
     * @param adapter The adapter to give notification about changing item data itself.
     */
    public void attachToAdapter(RecyclerView.Adapter adapter) {
        mAdapter = adapter;
    }

    /**
     * Release the adapter.
     */
    public void detachFromAdapter() {
        mAdapter = null;
    }

    /**
     * Change the choice mode.
     *
     * @param choiceMode The choice mode.
     */
    public void setChoiceMode(@ChoiceMode int choiceMode) {
        // Passes the current array, so existing selections are kept, subject to the trimming done
        // for the new mode.
        setChoiceMode(choiceMode, mCheckStates);
    }

    /**
     * Change the choice mode.
     *
     * @param choiceMode The choice mode.
     * @param checkStates Selection state to restore.
     */
    public void setChoiceMode(@ChoiceMode int choiceMode, @NonNull SparseIntArray checkStates) {
        // An unchanged mode returns here, ignoring checkStates and sending no notification.
        if (choiceMode == mChoiceMode) {
            return;
        }

        mChoiceMode = choiceMode;
        // The given array is kept by reference, not copied, so later changes here also show in the
        // caller's array.
        mCheckStates = checkStates;
        // NONE drops every selection. SINGLE drops all of them when more than one exists, rather
        // than keeping one. MULTIPLE keeps all.
        if (mChoiceMode == CHOICE_MODE_NONE && (mCheckStates.size() > 0)) {
            clearChoices();
        } else if (mChoiceMode == CHOICE_MODE_SINGLE && (mCheckStates.size() > 1)) {
            clearChoices();
        }

        if (mAdapter != null) {
            // Every item is notified, not only those whose selection changed.
            mAdapter.notifyItemRangeChanged(0, mAdapter.getItemCount());
        }
    }

    /**
     * Get the choice mode.
     * @return The choice mode.
     */
    @ChoiceMode
    public int getChoiceMode() {
        return mChoiceMode;
    }

    /**
     * Set item selection as opposite to current state.
     *
     * @param position The index of the item.
     */
    public void toggleItemChecked(int position) {
        setItemChecked(position, !isItemChecked(position));
    }

    /**
     * Set item selection state.
     *
     * @param position The index of the item.
     * @param checked The selection state.
     */
    public void setItemChecked(int position, boolean checked) {
        // In NONE mode all selection changes, including toggles, are ignored.
        if (mChoiceMode == CHOICE_MODE_NONE) {
            return;
        }
        if (isItemChecked(position) == checked) {
            return;
        }

        // A newly checked item gets the current count as its order; with orders 0 and 1 taken, it
        // gets 2. In SINGLE mode the old selection is cleared first, so the new item gets 0.
        if (checked) {
            if (mChoiceMode == CHOICE_MODE_SINGLE) {
                clearChoices();
            }

            // Set the selected value at the end of the existing select.
            mCheckStates.put(position, mCheckStates.size());
            notifyItemChanged(position);

        } else {
            // Lookup the existing select.
            int oldCheckedValue = mCheckStates.get(position);

            // Clear the item was checked.
            mCheckStates.delete(position);
            notifyItemChanged(position);

            // Shift down the order of the items checked after the cleared one.
            int itemCount = mCheckStates.size();
            // Keeps orders contiguous from 0: unchecking order 1 of 0, 1, 2, 3 leaves 0, 1, 2. put
            // on an existing key only replaces the value, so indices stay valid during the loop.
            for (int i = 0; i < itemCount; ++i) {
                int currentValue = mCheckStates.valueAt(i);
                if (currentValue > oldCheckedValue) {
                    int currentKey = mCheckStates.keyAt(i);
                    mCheckStates.put(currentKey, currentValue - 1);
                    notifyItemChanged(currentKey);
                }
            }
        }
    }

    /**
     * Clear about all selection states.
     */
    public void clearChoices() {
        // Keys are copied before clearing, and notifications follow the clear so that rebinding
        // items already read as unchecked.
        List<Integer> list = new ArrayList<>();
        for (int i = 0, size = mCheckStates.size(); i < size; ++i) {
            list.add(mCheckStates.keyAt(i));
        }

        mCheckStates.clear();

        for (Integer pos : list) {
            notifyItemChanged(pos);
        }
    }

    /**
     * Set all items as selected, except for the excluded view types.
     *
     * @param position The number of target items from the top.
     * @param reverse If true, items are selected from the last one to the first one.
     */
    public void allChoices(int position, boolean reverse) {
        // Requires an attached adapter, which is dereferenced here, and does not consult the
        // choice mode. Already-checked items keep their order, and new ones are numbered after
        // them.
        List<Integer> list = new ArrayList<>();

        // reverse only changes the numbering. With position 3 and nothing checked, forward gives
        // orders 0, 1, 2 to positions 0, 1, 2, while reverse gives them to positions 2, 1, 0.
        if (reverse) {
            for (int i = position - 1; i >= 0; --i) {
                if (!mExcludeItemViewTypeSet.contains(mAdapter.getItemViewType(i))) {
                    if (mCheckStates.get(i, INVALID_POSITION) == INVALID_POSITION) { // Omitting for an already selected state
                        mCheckStates.put(i, mCheckStates.size());
                        list.add(i);
                    }
                }
            }
        }
        else {
            for (int i = 0; i < position; ++i) {
                if (!mExcludeItemViewTypeSet.contains(mAdapter.getItemViewType(i))) {
                    if (mCheckStates.get(i, INVALID_POSITION) == INVALID_POSITION) { // Omitting for an already selected state
                        mCheckStates.put(i, mCheckStates.size());
                        list.add(i);
                    }
                }
            }
        }
        
        // Notifications are sent only after all orders are assigned.
        for (Integer num : list) {
            notifyItemChanged(num);
        }
    }

    /**
     * Get the checked state of the specified position.
     *
     * @param position The index of the item
     * @return The checked state of the specified position.
     */
    public boolean isItemChecked(int position) {
        // Works because stored orders are never negative.
        return mCheckStates.get(position, VALUE_OF_UNSELECTED) != VALUE_OF_UNSELECTED;
    }

    /**
     * 選択されている項目数を確認する。
     *
     * @return 選択されている項目数。
     */
    public int getCheckedItemCount() {
        return mCheckStates.size();
    }

    /**
     * 単一選択モードで選択されている項目の位置を取得する。
     *
     * @return 選択されている項目の位置。該当しない場合は{@link #INVALID_POSITION}。
     */
    public int getCheckedItemPosition() {
        // Only SINGLE mode reports a position. In MULTIPLE mode the result is INVALID_POSITION
        // even with one item checked.
        if (mChoiceMode == CHOICE_MODE_SINGLE && mCheckStates.size() == 1) {
            return mCheckStates.keyAt(0);
        }
        return INVALID_POSITION;
    }

    /**
     * 選択されている順番を取得する。
     *
     * @param position 対象の位置。
     * @return 選択されている順番。
     */
    public int getCheckedItemOrder(int position) {
        // Outside MULTIPLE mode the result is always INVALID_POSITION, even for a checked item.
        if (mChoiceMode == CHOICE_MODE_MULTIPLE) {
            return mCheckStates.get(position, VALUE_OF_UNSELECTED);
        }
        return INVALID_POSITION;
    }

    /**
     * 選択されているアイテムの位置と選択順の複製を取得する。
     *
     * @return 選択されているアイテムの位置と選択順。
     */
    public SparseIntArray getCheckedItems() {
        // Returns a clone, so callers cannot change the internal state. The clone can be passed
        // back to setChoiceMode to restore a selection.
        return mCheckStates.clone();
    }

    /**
     * With no adapter attached, changes are recorded but not announced.
     */
    private void notifyItemChanged(Integer position) {
        if (mAdapter != null) {
            mAdapter.notifyItemChanged(position);
        }
    }

    /**
     * 選択中の項目をviewTypeを元に変更しないようにする。
     *
     * @param viewType View type
     */
    public void addExcludeItemViewType(int viewType) {
        // View-type exclusions can change only in NONE mode. Only allChoices consults them;
        // setItemChecked does not.
        if (mChoiceMode != CHOICE_MODE_NONE) {
            throw new IllegalStateException("Can not this operation while choice mode");
        }
        mExcludeItemViewTypeSet.add(viewType);
    }

    /**
     * 選択中の項目変更しないようにする viewType を解除する。
     *
     * @param viewType View type
     */
    public void removeExcludeItemViewType(int viewType) {
        if (mChoiceMode != CHOICE_MODE_NONE) {
            throw new IllegalStateException("Can not this operation while choice mode");
        }
        mExcludeItemViewTypeSet.remove(viewType);
    }

    /**
     * 選択中の項目変更しないようにする viewType 全てを解除する。
     */
    public void clearExcludeItemViewType() {
        if (mChoiceMode != CHOICE_MODE_NONE) {
            throw new IllegalStateException("Can not this operation while choice mode");
        }
        mExcludeItemViewTypeSet.clear();
    }

}
