/*
 * Lists the multiple screen debug options through MultiScreenAdapter, and a click toggles the
 * option at that position through the adapter.
 */
package com.sonyericsson.album.debug.multiscreen;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

/**
 * Fragment listing the multiple screen (presentation, mirroring, 4K) debug options; a click
 * toggles the option.
 */
public class MultiScreenFragment extends ListFragment {

    private MultiScreenAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new MultiScreenAdapter(getActivity());
        setListAdapter(mAdapter);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        mAdapter.toggle(position);
        // Redraws the rows after the toggle so that they are bound again from the adapter.
        mAdapter.notifyDataSetChanged();
    }
}
