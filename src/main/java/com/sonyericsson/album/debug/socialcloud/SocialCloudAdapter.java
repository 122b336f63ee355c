/*
 * Backs the social cloud debug menu with one row per Action, in the order the enum declares them.
 * Each row's view type comes from the action's ViewType. getView builds a plain one-line text row
 * for the two actions it handles.
 */
package com.sonyericsson.album.debug.socialcloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SocialCloudAdapter extends BaseAdapter {

    /**
     * Filled once from Action.values() and never changed afterwards.
     */
    private final List<Action> mList;

    private final LayoutInflater mLayoutInflater;

    public SocialCloudAdapter(Context context) {
        mList = new ArrayList<Action>();
        for (Action action : Action.values()) {
            mList.add(action);
        }
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // The result must lie between 0 and getViewTypeCount() - 1. The declared types are 0 and 1
        // against a count of 2.
        return mList.get(position).mViewType.mType;
    }

    @Override
    public int getViewTypeCount() {
        // Counts every ViewType, even one no action uses, so every type id stays within range.
        return ViewType.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Action action = mList.get(position);
        View itemView = convertView;
        // Both actions use TEXT_VIEW, so any reused convertView is a simple_list_item_1 TextView
        // and the cast holds.
        switch (action) {
            case CHANGE_SERVER:
            case INVALIDATE_TOKENS:
                if (itemView == null) {
                    itemView = mLayoutInflater.inflate(android.R.layout.simple_list_item_1, null);
                }
                TextView text = (TextView) itemView;
                text.setText(action.mText);
                break;
            default:
                // An Action added without a case here makes getView throw for its row.
                throw new IllegalArgumentException("Did not recognize action: " + action);
        }
        return itemView;
    }

    protected enum Action {

        CHANGE_SERVER("Switch Social Cloud server", ViewType.TEXT_VIEW),
        INVALIDATE_TOKENS("Invalidate tokens", ViewType.TEXT_VIEW);

        private final String mText;

        private final ViewType mViewType;

        Action(String text, ViewType checkStyle) {
            mText = text;
            mViewType = checkStyle;
        }
    }

    private enum ViewType {

        TEXT_VIEW(0), CHECKED_TEXT_VIEW(1);

        private final int mType;

        ViewType(int type) {
            mType = type;
        }
    }
}
