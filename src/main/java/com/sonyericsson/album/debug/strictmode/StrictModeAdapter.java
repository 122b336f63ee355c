/*
 * Backs the strict mode debug list with one row per Penalty constant, in declaration order, and
 * checks the row equal to the penalty StrictMode.getPenalty currently reports.
 */
package com.sonyericsson.album.debug.strictmode;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.util.StrictMode;
import com.sonyericsson.album.util.StrictMode.Penalty;

public class StrictModeAdapter extends BaseAdapter {

    private final Context mContext;
    private final Penalty[] mPenalties;

    public StrictModeAdapter(Context context) {
        mContext = context;
        mPenalties = Penalty.values();
    }

    @Override
    public int getCount() {
        return mPenalties.length;
    }

    /**
     * Returns Penalty instead of Object, so callers such as the fragment get the typed value
     * without a cast.
     */
    @Override
    public Penalty getItem(int position) {
        return mPenalties[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater)mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_item_debug_details_row, parent, false);
        }

        Penalty penalty = mPenalties[position];

        CheckedTextView title = (CheckedTextView)view.findViewById(R.id.list_item_row_title);
        title.setText(penalty.name());

        // Read on every bind, so after the penalty changes a notifyDataSetChanged moves the
        // checkmark; at most one row is checked, since enum constants are compared by identity.
        title.setChecked(StrictMode.getPenalty(mContext) == penalty);

        return view;
    }

}
