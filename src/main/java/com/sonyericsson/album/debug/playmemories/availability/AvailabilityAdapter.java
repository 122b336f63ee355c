/*
 * Lists every availability override constant as a checkable row, ticking the row whose constant
 * equals the override currently held in the debug options store. Rows follow enum declaration
 * order, so a list position maps straight to one constant. The check marks are recomputed from the
 * store in each getView call, so after a store write the list changes only once
 * notifyDataSetChanged is called.
 */
package com.sonyericsson.album.debug.playmemories.availability;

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

public class AvailabilityAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<AvailabiltyOverride> mOverrideOptions;

    /**
     * Only constructor for creating an adapter.
     *
     * @param context A valid context.
     */
    public AvailabilityAdapter(Context context) {
        mContext = context;
        // The options are copied into the list once, and the enum order fixes the position of each
        // option for the adapter's lifetime.
        mOverrideOptions = new ArrayList<AvailabiltyOverride>();
        for (AvailabiltyOverride override : AvailabiltyOverride.values()) {
            mOverrideOptions.add(override);
        }
    }

    @Override
    public int getCount() {
        return mOverrideOptions.size();
    }

    @Override
    public AvailabiltyOverride getItem(int position) {
        return mOverrideOptions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, which holds because the list is never changed after
        // construction.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when the list view has no recycled row to reuse; otherwise the
        // given view is rebound.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_debug_details_row, parent, false);
        }
        AvailabiltyOverride override = mOverrideOptions.get(position);
        CheckedTextView textView = (CheckedTextView) convertView.findViewById(R.id.list_item_row_title);
        textView.setText(override.getText());
        // Enum constants can be compared by identity; if the store returns null, no row is
        // checked.
        textView.setChecked(DebugOptionsStore.PlayMemories.getAvailabilityOverride(mContext) == override);
        return convertView;
    }
}
