/*
 * Presents each value of the nested Action enum as a list row and lets a caller flip the setting
 * behind a row through toggle. For DEBUG_PARAMS, both the check mark drawn in getView and toggle
 * read the flag from DebugOptionsStore.IQI, so the store holds the state, not the adapter. After
 * toggle the caller must refresh the list to see the new check mark. Each Action records which
 * ViewType enum value it uses.
 */
package com.sonyericsson.album.debug.iqi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.DebugOptionsStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides actions for IQI experiments.
 */
public final class IQIAdapter extends BaseAdapter {

    private final Context mContext;
    private final List<Action> mList = new ArrayList<IQIAdapter.Action>();

    /**
     * Creates a new {@link IQIAdapter}.
     * @param context the context to use and reference
     */
    public IQIAdapter(Context context) {
        mContext = context;
        Action[] actions = Action.values();
        for (Action action : actions) {
            mList.add(action);
        }
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Action getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the ordinal of the ViewType the action was built with. Since getViewTypeCount
        // returns the number of ViewType values, every type returned lies in the range 0 to count
        // minus one that list views require.
        Action action = getItem(position);
        return action.mViewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View gridView;
        Action action = mList.get(position);
        switch (action) {
            case DEBUG_PARAMS:
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) mContext
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    gridView = inflater.inflate(R.layout.list_item_debug_details_row, parent, false);
                } else {
                    gridView = convertView;
                }
                CheckedTextView debugArgsText = (CheckedTextView) gridView
                        .findViewById(R.id.list_item_row_title);
                debugArgsText.setText(action.mText);
                final boolean isActive = DebugOptionsStore.IQI.getUseDebugParams(mContext);
                debugArgsText.setChecked(isActive);
                break;
            // An action with no case here has no layout, so it fails at once instead of returning
            // an unbound view.
            default:
                throw new IllegalArgumentException("Did not recognize action: " + action);
        }
        return gridView;
    }

    @Override
    public int getViewTypeCount() {
        return ViewType.values().length;
    }

    /**
     * Toggles a row in the view.
     * @param position the adapter position
     */
    public void toggle(int position) {
        // Negative positions are ignored; a position past the end still throws from List.get.
        if (position >= 0) {
            Action action = mList.get(position);
            switch (action) {
                case DEBUG_PARAMS:
                    final boolean isActive = DebugOptionsStore.IQI.getUseDebugParams(mContext);
                    DebugOptionsStore.IQI.setUseDebugParams(mContext, !isActive);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Known view types.
     */
    private static enum ViewType {
        CHECKED_TEXTVIEW;
    }

    /**
     * Actions.
     */
    protected static enum Action {
        DEBUG_PARAMS("Use debug params", ViewType.CHECKED_TEXTVIEW);

        private final String mText;
        private final int mViewType;

        Action(String text, ViewType viewType) {
            mText = text;
            // Stores the ordinal rather than the enum, so getItemViewType can return it directly.
            mViewType = viewType.ordinal();
        }
    }
}
