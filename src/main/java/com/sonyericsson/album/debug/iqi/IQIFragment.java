package com.sonyericsson.album.debug.iqi;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

/**
 * Fragment listing the image quality (IQI) debug options; a click toggles the option.
 */
public class IQIFragment extends ListFragment {

    private IQIAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new IQIAdapter(getActivity());
        setListAdapter(mAdapter);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // The adapter only flips the stored value, so the rows are redrawn here.
        mAdapter.toggle(position);
        mAdapter.notifyDataSetChanged();
    }
}
