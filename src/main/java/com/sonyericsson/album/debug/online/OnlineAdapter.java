/*
 * Backs the online debug list with one row per Action; the only action is a row whose click clears
 * the social cloud provider database in OnlineFragment. Each row is a title-only layout carrying
 * the action's display text, and unlike the notice adapter that text is a label only, not a
 * preference key.
 */
package com.sonyericsson.album.debug.online;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.sonyericsson.album.R;

import java.util.ArrayList;
import java.util.List;

public class OnlineAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<Action> mList;

    public OnlineAdapter(Context context) {
        mContext = context;
        mList = new ArrayList<>();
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

    @Override
    public int getItemViewType(int position) {
        // Always 0 while TEXT_VIEW is the only type, which matches the count of one from
        // getViewTypeCount.
        return mList.get(position).mViewType.mType;
    }

    @Override
    public int getViewTypeCount() {
        return ViewType.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Action action = mList.get(position);
        View view = convertView;
        switch (action) {
            case DELETE_SOCIAL_CLOUD_PROVIDER:
                // A recycled view is reused as it is, since every row shares one layout.
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater)mContext
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.list_item_debug_online_provider, parent,
                            false);
                }
                TextView rowTitleText = (TextView)view.findViewById(R.id.list_item_row_title);
                rowTitleText.setText(action.mText);
                break;
            // Adding an Action without a case here makes getView throw as soon as that row is
            // drawn.
            default:
                throw new IllegalArgumentException("Did not recognize action: "
                        + action);
        }
        return view;
    }

    /**
     * Not private, so OnlineFragment in the same package can switch on the clicked action.
     */
    protected enum Action {
        DELETE_SOCIAL_CLOUD_PROVIDER("Clear social cloud provider db", ViewType.TEXT_VIEW);

        private final String mText;
        private final ViewType mViewType;

        Action(String text, ViewType viewType) {
            mText = text;
            mViewType = viewType;
        }
    }

    private enum ViewType {
        TEXT_VIEW(0);

        private final int mType;

        ViewType(int type) {
            mType = type;
        }
    }
}
