/*
 * Feeds a list one row per DebugOption constant, in declaration order, showing each constant's
 * getName text in the platform's one-line row layout. Position, id and array index are the same
 * number.
 */
package com.sonyericsson.album.debug;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Adapter listing the debug options by name, in the order of {@link DebugOption}.
 */
class DebugOptionsAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;

    /**
     * values() is read once, and getItem throws ArrayIndexOutOfBoundsException for a position
     * outside 0 to count minus one.
     */
    private final DebugOption[] mOptions = DebugOption.values();

    /**
     * Creates the adapter.
     *
     * @param context a context.
     */
    DebugOptionsAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mOptions.length;
    }

    @Override
    public DebugOption getItem(int position) {
        return mOptions[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every row shares one layout, so a recycled view is reused as it is and only its text is
        // reset.
        View view = convertView != null ? convertView
                : mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getName());
        return view;
    }
}
