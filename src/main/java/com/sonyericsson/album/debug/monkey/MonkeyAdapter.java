/*
 * Lists every MonkeySetting as a checkable row and keeps each row's checked state in a map keyed
 * by the constant's name. The caller passes in the map; MonkeyFragment passes MonkeyUtils' static
 * map, so a toggle here changes state seen across the process. Each toggle is also written to
 * default shared preferences through MonkeyUtils.persistValue, using apply. All rows use one view
 * type.
 */
package com.sonyericsson.album.debug.monkey;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.sonyericsson.album.R;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Adapter for data in Monkey Fragment.
 */
public final class MonkeyAdapter extends BaseAdapter {
    private enum ViewTypes {

        CHECKED_TEXTVIEW;
    }

    /**
     * Arrays.asList over values() fixes the order: position 0 is CREATE_SHORTCUTS, 1 is DELETE and
     * 2 is DISCONNECT_SERVICE.
     */
    private final List<MonkeySetting> mData = Arrays.asList(MonkeySetting.values());

    private final Context mContext;

    private final Map<String, Boolean> mKeyMap;

    /**
     * @param ctx Context.
     * @param map Map from setting name to its checked state.
     */
    public MonkeyAdapter(Context ctx, Map<String, Boolean> map) {
        mContext = ctx;
        mKeyMap = map;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_debug_details_row, parent, false);
        }

        final CheckedTextView title = (CheckedTextView)view.findViewById(R.id.list_item_row_title);
        MonkeySetting setting = getItem(position);
        // The checked state is set from the map on every bind, so a recycled row never keeps the
        // state of the row it showed before.
        title.setChecked(isChecked(setting));
        title.setText(setting.toString());
        return view;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public MonkeySetting getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return ViewTypes.CHECKED_TEXTVIEW.ordinal();
    }

    @Override
    public int getViewTypeCount() {
        return ViewTypes.values().length;
    }

    /**
     * Asks the adapter to toggle the position on the item.
     * I.e if it checked, it will become unchecked and vice versa.
     *
     * @param position The position to toggle.
     */
    public void tooglePosition(int position) {
        // Example: if DELETE is absent from the map it reads as false, so toggling position 1
        // stores true both in the map and in preferences.
        setValue(position, !isChecked(getItem(position)));
    }

    private boolean isChecked(MonkeySetting key) {
        Boolean value = mKeyMap.get(key.toString());
        // A key missing from the map, as before MonkeyUtils.loadData has filled it, counts as
        // unchecked.
        return value != null ? value : false;
    }

    private void setValue(int position, boolean value) {
        MonkeySetting key = getItem(position);
        // getView reads the map, not preferences, so this put is what makes the change show on the
        // next rebind.
        mKeyMap.put(key.toString(), value);
        MonkeyUtils.persistValue(key, value, mContext);
    }
}
