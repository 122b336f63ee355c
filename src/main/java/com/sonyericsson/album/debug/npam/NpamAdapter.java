/*
 * Shows each NpamEnvironment as a two-row checked list item. The title is the readable name and
 * the subtitle is the environment string. A row is checked when the environment saved in
 * DebugOptionsStore equals that row's environment string, so calling notifyDataSetChanged after a
 * switch moves the check mark.
 */
package com.sonyericsson.album.debug.npam;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.sonyericsson.album.R;
import com.sonyericsson.album.debug.DebugOptionsStore;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter for presenting list of {@link com.sonyericsson.album.debug.npam.NpamEnvironment}.
 */
public class NpamAdapter extends BaseAdapter {

    private final Context mContext;

    private final List<NpamEnvironment> mEnvironments;

    /**
     * Creates a new adapter.
     *
     * @param context The application context.
     */
    public NpamAdapter(Context context) {
        mContext = context;
        // The list is filled once, in enum declaration order, so a position is also the index into
        // values(), and getItemId returns that same position.
        mEnvironments = new ArrayList<>();
        for (NpamEnvironment env : NpamEnvironment.values()) {
            mEnvironments.add(env);
        }
    }

    @Override
    public int getCount() {
        return mEnvironments.size();
    }

    @Override
    public NpamEnvironment getItem(int position) {
        return mEnvironments.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when no view is handed back for reuse. Every field is set
        // again below, so a reused row keeps nothing from its earlier item.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(
                    R.layout.list_item_debug_checked_item_two_rows,
                    parent, false);
        }

        final NpamEnvironment environment = mEnvironments.get(position);

        CheckedTextView npamNameTextView = (CheckedTextView) convertView
                .findViewById(R.id.list_item_row_title);
        npamNameTextView.setText(environment.getName());
        // The check compares environment strings, not enum constants. Any row whose string equals
        // the stored value is checked, and the store is read again each time a row is bound.
        npamNameTextView
                .setChecked(DebugOptionsStore.PlayMemories.getNpamEnvironment(mContext).equals(
                        environment.getEnvironment()));

        TextView npamEnvironmentTextView = (TextView) convertView
                .findViewById(R.id.list_item_row_subtitle);
        npamEnvironmentTextView.setText(environment.getEnvironment());

        return convertView;
    }

}
