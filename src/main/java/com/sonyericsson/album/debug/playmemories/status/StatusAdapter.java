/*
 * Lists every status override constant as a checkable row in declaration order, ticking the row
 * whose constant equals the status override currently held in the debug options store. The check
 * state is read from the store each time a row is drawn, so a changed setting shows only after
 * notifyDataSetChanged is called.
 */
package com.sonyericsson.album.debug.playmemories.status;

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

public class StatusAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<StatusOverride> mOverrideOptions;

    /**
     * Only constructor for creating an adapter.
     *
     * @param context A valid context.
     */
    public StatusAdapter(Context context) {
        mContext = context;
        // The options are copied once, so a position always maps to the same constant, and that
        // position also serves as the item id.
        mOverrideOptions = new ArrayList<StatusOverride>();
        for (StatusOverride option : StatusOverride.values()) {
            mOverrideOptions.add(option);
        }
    }

    @Override
    public int getCount() {
        return mOverrideOptions.size();
    }

    @Override
    public StatusOverride getItem(int position) {
        return mOverrideOptions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when there is no recycled view to rebind.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_debug_details_row, parent, false);
        }
        StatusOverride option = mOverrideOptions.get(position);
        CheckedTextView textView = (CheckedTextView) convertView.findViewById(R.id.list_item_row_title);
        textView.setText(option.getText());
        // Enum constants compare by identity; if the store returns null, no row is checked.
        textView.setChecked(DebugOptionsStore.PlayMemories.getStatusOverride(mContext) == option);
        return convertView;
    }
}
