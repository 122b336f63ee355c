/*
 * Supplies the rows of a debug list, one per constant of the nested Action enum, each drawn as a
 * single platform text row showing that constant's label. The constructor copies the enum values
 * into a list in declaration order, so getCount, getItem and getItemId all index that list, and
 * the fragment that shows it maps a clicked position back to its Action through getItem.
 */
package com.sonyericsson.album.debug.recovery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter class for RecoveryDebug
 */
public class RecoveryDebugAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<Action> mList;

    /**
     * Constructor for this class.
     *
     * @param context
     *            The context for this application.
     */
    RecoveryDebugAdapter(Context context) {
        mContext = context;
        mList = new ArrayList<Action>();
        // The list follows the declaration order of Action, so adding a constant adds a row at
        // that position.
        for (Action action : Action.values()) {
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

    /**
     * A single view type lets any recycled row be reused for any position, which holds only while
     * every Action is drawn with the same text layout.
     */
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Action action = mList.get(position);
        switch (action) {
            case RECOVERY_DEBUG:
                // A recycled view is reused as is; only a fresh one is inflated, and the cast
                // below relies on the platform single-line layout having a TextView at its root.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) mContext
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(android.R.layout.simple_list_item_1,
                            parent, false);
                }

                TextView tv = (TextView) convertView;
                tv.setText(action.mText);
                break;
            // Any constant without its own case here fails loudly, so a new Action needs a case
            // before it can be shown.
            default:
                throw new IllegalArgumentException("Did not recognize action: " + action);
        }
        return convertView;
    }

    /**
     * A list of the possible actions to perform.
     */
    enum Action {
        RECOVERY_DEBUG("Find and fix problems");

        private final String mText;

        Action(String text) {
            mText = text;
        }
    }
}
