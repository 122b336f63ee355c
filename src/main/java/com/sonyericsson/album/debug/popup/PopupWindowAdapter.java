/*
 * Supplies a list of debug actions, one row per Action constant in declaration order. Each row is
 * a simple_list_item_1 TextView showing the constant's toString(), which for an enum without an
 * override is its name. The fragment reads the clicked Action back through getItem(position).
 */
package com.sonyericsson.album.debug.popup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter to show all actions for the popup window.
 */
public class PopupWindowAdapter extends BaseAdapter {
    private final List<Action> mList;
    private final Context mContext;

    private enum ViewType {
        TEXT_VIEW(0);

        private final int mType;

        ViewType(int type) {
            mType = type;
        }
    }

    enum Action {
        CLEAR_CAST_POPUP_SHOWN_FLAG("CLEAR_CAST_POPUP_SHOWN_FLAG", ViewType.TEXT_VIEW);

        private final String mText;
        private final ViewType mViewType;

        Action(String text, ViewType viewType) {
            mText = text;
            mViewType = viewType;
        }
    }

    /**
     * Creates new instance of {@link PopupWindowAdapter}.
     *
     * @param context the context.
     */
    public PopupWindowAdapter(Context context) {
        mContext = context;
        // Copies Action.values() once, so the list's size and order are fixed for the adapter's
        // lifetime and getItemId can simply return the position.
        mList = new ArrayList<Action>();
        Collections.addAll(mList, Action.values());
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
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // If no inflater service is available, null is returned instead of a row.
            if (inflater == null) {
                return null;
            }
            row = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        String item = getItem(position).toString();
        // The cast holds because simple_list_item_1 has a TextView as its root, and with a single
        // view type every recycled row comes from this same layout.
        TextView textView = (TextView) row;
        textView.setText(item);
        return row;
    }
}
