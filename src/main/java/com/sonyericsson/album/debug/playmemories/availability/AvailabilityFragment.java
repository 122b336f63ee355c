/*
 * Shows the availability override choices and, on a tap, writes the chosen constant to the debug
 * options store. It then shows a short toast naming the choice and asks the adapter to redraw so
 * the check mark moves to the new row.
 */
package com.sonyericsson.album.debug.playmemories.availability;

import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.sonyericsson.album.debug.DebugOptionsStore;

public class AvailabilityFragment extends ListFragment {
    private AvailabilityAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new AvailabilityAdapter(getActivity());
        setListAdapter(mAdapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Store chosen override and notify user.
        Context context = getActivity();
        AvailabiltyOverride option = mAdapter.getItem(position);
        DebugOptionsStore.PlayMemories.setAvailabilityOverride(context, option);
        String msg = "PMO Availability override is set to: " + option.getText();
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        // This is needed because the adapter reads the stored value only while drawing rows;
        // without it the previously chosen row would stay checked.
        mAdapter.notifyDataSetChanged();
    }
}
