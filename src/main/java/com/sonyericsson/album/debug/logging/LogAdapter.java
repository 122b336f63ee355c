/*
 * Shows every LogCat category as a checkable row and flips a category on request. Each time a row
 * is bound, its check mark is read from LogUtils. tooglePosition writes the new state both to
 * LogUtils' in-memory map and to shared preferences, so a caller must call notifyDataSetChanged
 * afterwards for the rows to redraw. Positions map one to one onto LogCat declaration order.
 */
package com.sonyericsson.album.debug.logging;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.LogCat;

import java.util.Arrays;
import java.util.List;

/**
 * Adapter showing logging categories.
 */
public final class LogAdapter extends BaseAdapter {

    private final Context mContext;
    /**
     * This list is built from LogCat.values(), so position 0 is the first declared category, and
     * Arrays.asList keeps its size fixed.
     */
    private final List<LogCat> mData = Arrays.asList(LogCat.values());

    /**
     * Instantiates a new log adapter.
     * @param context the context
     */
    public LogAdapter(Context context) {
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_debug_details_row, parent, false);
        }
        CheckedTextView checkedTextView = (CheckedTextView) convertView
                .findViewById(R.id.list_item_row_title);
        LogCat log = get(position);
        checkedTextView.setChecked(isEnabled(log));
        checkedTextView.setText(log.toString());
        return convertView;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public LogCat getItem(int position) {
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
     * Toggles the state of the {@code LogCat} at the specified position.
     * @param position the position of the {@code LogCat} whoes state is to be
     * toggled
     */
    public void tooglePosition(int position) {
        final LogCat log = get(position);
        // The new value is the negation of what LogUtils.isEnabled reports, not of the stored
        // preference.
        setValue(position, !isEnabled(log));
    }

    private boolean isEnabled(LogCat log) {
        return LogUtils.isEnabled(log);
    }

    /**
     * Updates LogUtils' in-memory map first, then queues a write to shared preferences, which is
     * where loadData reads values back from.
     */
    private void setValue(int position, boolean enabled) {
        final LogCat log = get(position);
        LogUtils.setEnabled(log, enabled);
        LogUtils.persistValue(log, enabled, mContext);
    }

    private LogCat get(int position) {
        return mData.get(position);
    }

    private static enum ViewTypes {
        CHECKED_TEXTVIEW
    }
}
